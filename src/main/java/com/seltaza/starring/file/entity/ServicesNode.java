/*
 * Caches one service node as plain text fields and turns its JSON payload into a ServicesData
 * object only when getNodeDataForObj is called, so a malformed payload fails at that call and not
 * when it is stored.
 */
package com.seltaza.starring.file.entity;

import com.alibaba.fastjson.JSON;

/**
 * 文件服务器节点：ZooKeeper节点/FS_Services/partId/svrName的缓存项。
 * nodeData为节点中的JSON文本，status为"run"、"dirty"或"nonexist"。
 */
public class ServicesNode {

	/** 分区标识 */
	private String partId;

	/** 服务名 */
	private String svrName;

	/** 节点数据（JSON） */
	private String nodeData;

	/** 节点状态 */
	private String status;

	public String getPartId() {
		return partId;
	}

	public void setPartId(String partId) {
		this.partId = partId;
	}

	public String getSvrName() {
		return svrName;
	}

	public void setSvrName(String svrName) {
		this.svrName = svrName;
	}

	public String getNodeData() {
		return nodeData;
	}

	public void setNodeData(String nodeData) {
		this.nodeData = nodeData;
	}

	/**
	 * 将节点JSON数据转换为服务器信息对象，无数据时返回null
	 */
	public ServicesData getNodeDataForObj() {
		// Blank or whitespace-only data counts as absent: "  " yields null instead of being handed
		// to the parser.
		if (nodeData == null || nodeData.trim().length() == 0) {
			return null;
		}
		return JSON.parseObject(nodeData, ServicesData.class);
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
