/*
 * Plain holder for one link's settings, which the link classes read to open sockets, size
 * connection counts and choose what happens on accept.
 */
package com.seltaza.starring.dta.protocol.link.comm;

public class LinkConf {
	private String ip;
	private Integer port;
	private int timeOut;
	private boolean longFlag;
	/**
	 * In the link code it sets the listen backlog (plus one), the number of outbound clients and
	 * the accept limit.
	 */
	private Integer maxConnNum;
	private Integer linkInst;
	// 链路模式（单余模式，全双工模式，单工模式)
	private int workMode;
	/**
	 * When srMode and workMode are both 0, handleKey refuses incoming messages on the link.
	 */
	private int srMode;
	// 管控模式（可配置项）按先进先出，不允许新的连接进入
	private int controlMode;
	// 链路名称
	private String linkName;
	// 对应的实例，便于进行关闭操作
	private ILink ilink;

	public boolean isLongFlag() {
		return longFlag;
	}

	public void setLongFlag(boolean longFlag) {
		this.longFlag = longFlag;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public String getLinkName() {
		return linkName;
	}

	public void setLinkName(String linkName) {
		this.linkName = linkName;
	}

	public Integer getMaxConnNum() {
		return maxConnNum;
	}

	public void setMaxConnNum(Integer maxConnNum) {
		this.maxConnNum = maxConnNum;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public int getWorkMode() {
		return workMode;
	}

	public void setWorkMode(int workMode) {
		this.workMode = workMode;
	}

	public int getSrMode() {
		return srMode;
	}

	public void setSrMode(int srMode) {
		this.srMode = srMode;
	}

	public int getControlMode() {
		return controlMode;
	}

	public void setControlMode(int controlMode) {
		this.controlMode = controlMode;
	}

	public Integer getLinkInst() {
		return linkInst;
	}

	public void setLinkInst(Integer linkInst) {
		this.linkInst = linkInst;
	}

	public ILink getIlink() {
		return ilink;
	}

	public void setIlink(ILink ilink) {
		this.ilink = ilink;
	}
}
