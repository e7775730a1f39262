/*
 * Display record of one node's runtime state. It adds a node name, the current service and two
 * byte counters to whatever BaseCountInfo holds.
 */
package com.seltaza.starring.struct.bean;

import java.io.Serializable;

/**
 * 控制台展示的节点运行信息。
 */
public class NodeInfo extends BaseCountInfo implements Serializable {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 节点名
	 */
	private String nodeName;
	/**
	 * 当前服务
	 */
	private String currentService;
	/**
	 * 发送字节数
	 */
	private long sendBytes;
	/**
	 * 接收字节数
	 */
	private long receiveBytes;

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getCurrentService() {
		return currentService;
	}

	public void setCurrentService(String currentService) {
		this.currentService = currentService;
	}

	public long getSendBytes() {
		return sendBytes;
	}

	/**
	 * The byte counters are long, so totals past the int limit of about 2.1 billion still fit.
	 * Values are set here, not accumulated.
	 */
	public void setSendBytes(long sendBytes) {
		this.sendBytes = sendBytes;
	}

	public long getReceiveBytes() {
		return receiveBytes;
	}

	public void setReceiveBytes(long receiveBytes) {
		this.receiveBytes = receiveBytes;
	}

}
