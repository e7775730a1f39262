/*
 * Counts for one node group within a DTA. It holds the inherited transaction totals and timings
 * plus the node, DTA and service names, network send and receive counters and a begin time.
 * DtaRunInfo keeps these in its node map.
 */
package com.seltaza.starring.struct.dta;

import java.io.Serializable;

public class NodeCountInfo extends RuntimeCountInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 完整的Node分组名
	 */
	private String nodeName;
	/**
	 * 节点所属的dta名
	 */
	private String dtaName;
	/**
	 * 服务名
	 */
	private String svcName;
	
	/**
	 * netSend, netRecv and beginTime are stored as given; this class applies no units, updates or
	 * checks to them.
	 */
	private long netSend;
	
	private long netRecv;	
	
	private long beginTime;	
	
	public long getBeginTime() {
		return beginTime;
	}
	public void setBeginTime(long beginTime) {
		this.beginTime = beginTime;
	}
	public long getNetSend() {
		return netSend;
	}
	public void setNetSend(long netSend) {
		this.netSend = netSend;
	}
	public long getNetRecv() {
		return netRecv;
	}
	public void setNetRecv(long netRecv) {
		this.netRecv = netRecv;
	}
	public String getNodeName() {
		return nodeName;
	}
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
	public String getDtaName() {
		return dtaName;
	}
	public void setDtaName(String dtaName) {
		this.dtaName = dtaName;
	}
	public String getSvcName() {
		return svcName;
	}
	public void setSvcName(String svcName) {
		this.svcName = svcName;
	}
}
