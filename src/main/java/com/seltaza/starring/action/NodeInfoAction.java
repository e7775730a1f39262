/*
 * Lists per-node runtime statistics for one adapter on the local machine. getInfoList takes the
 * adapter name from the adapterName request parameter, fetches node counters from
 * DtaRunProcess.getNodeInfo, copies each into a NodeInfo and stores the list in retMap with a
 * success message.
 */
package com.seltaza.starring.action;

import com.seltaza.starring.dta.plugin.DtaRunProcess;
import com.seltaza.starring.struct.bean.NodeInfo;
import com.seltaza.starring.struct.dta.NodeCountInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 获取节点信息列表
 */
public class NodeInfoAction extends BaseAction {
	private static final long serialVersionUID = 1L;
	private String dtaName;
	protected Map<String, Object> retMap = new HashMap<String, Object>();

	public String getInfoList() {
		List<NodeInfo> nodeInfoList = new ArrayList<NodeInfo>();
		// 得到适配器名称
		dtaName = (String) getParameter("adapterName");
		// 使用适配器名称去获取适配器的当前节点信息
		ArrayList<NodeCountInfo> list = DtaRunProcess.getNodeInfo(dtaName);
		// An adapter with no nodes yields an empty list and is still reported as a success.
		for (NodeCountInfo info : list) {
			// 将查询出来的信息填充到实体中
			NodeInfo sInfo = new NodeInfo();
			sInfo.setNodeName(info.getNodeName());
			sInfo.setCurrentService(info.getSvcName());
			sInfo.setSendBytes(info.getNetSend());
			sInfo.setReceiveBytes(info.getNetRecv());
			// Unlike the adapter view, the done count here is the node's transaction count, not
			// failures plus successes.
			sInfo.setDoneNum(info.getTranNum());
			sInfo.setAllTime(info.getProcessTime());
			sInfo.setMaxSecond(info.getMaxProcessTime());
			sInfo.setMinSecond(info.getMinProcessTime());
			sInfo.setSuccessNum(info.getSucessdNum());

			nodeInfoList.add(sInfo);
		}
		retMap = result("success", "获取机器[" + getLocalMachineName() + "]下适配器[" + dtaName + "]节点信息成功", nodeInfoList, retMap);
		return "success";
	}

	public String getDtaName() {
		return dtaName;
	}

	public void setDtaName(String dtaName) {
		this.dtaName = dtaName;
	}

	public Map<String, Object> getRetMap() {
		return retMap;
	}

}
