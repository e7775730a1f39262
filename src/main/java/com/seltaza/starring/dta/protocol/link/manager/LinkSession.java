/*
 * Holds one duplex request's routing data (request info, tpId, link name and service name)
 * together with its registration time and timeout. Instances are stored in and taken from
 * LinkManager's session map by session id.
 */
package com.seltaza.starring.dta.protocol.link.manager;

import com.seltaza.starring.struct.dta.DrqMsgInfo;

/**
 * @功能：用于处理双工模式通信，储存请求的通信对应的链路信息
 *
 */
public class LinkSession {
	
	private DrqMsgInfo drq;
	private String tpId;
	private String linkName;
	private String svcName;
	
	/** 注册时间 */
	private long regTime;
	/** 超时时间 */
	private long timeOut;
	
	
	public DrqMsgInfo getDrq() {
		return drq;
	}
	public void setDrq(DrqMsgInfo drq) {
		this.drq = drq;
	}
	public String getTpId() {
		return tpId;
	}
	public void setTpId(String tpId) {
		this.tpId = tpId;
	}
	public String getLinkName() {
		return linkName;
	}
	public void setLinkName(String linkName) {
		this.linkName = linkName;
	}
	public String getSvcName() {
		return svcName;
	}
	public void setSvcName(String svcName) {
		this.svcName = svcName;
	}
	public long getRegTime() {
		return regTime;
	}
	public void setRegTime(long regTime) {
		this.regTime = regTime;
	}
	public long getTimeOut() {
		return timeOut;
	}
	public void setTimeOut(long timeOut) {
		this.timeOut = timeOut;
	}

}
