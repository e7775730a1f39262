/*
 * Holds statistics and state for one service within a DTA. It adds to the inherited counters a
 * service name, description, owning DTA, lifecycle state, reference type, timeout, instance ID and
 * service type. DtaRunInfo keeps these per service name and in per-request service traces.
 */
package com.seltaza.starring.struct.dta;

import java.io.Serializable;

public class ServiceCountInfo  extends RuntimeCountInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	private String ServiceName;
	private String svcDesc;
	/**
	 	服务所在的DTA名
	 */
	private String dtaName;
	
	/**
	 	该服务停止服务
	 */
	public static final int SVC_STOP = 0;
	
	/**
	 	该服务开始服务
	 */
	public static final int SVC_RUN = 1;
	
	/**
	 	该服务被请求删除中
	 */
	public static final int SVC_DELETE = 2;
	
	/**
	 * Meant to hold SVC_STOP, SVC_RUN, SVC_DELETE or SVC_ADD (0 to 3), but setState accepts any
	 * int.
	 */
	private int state;
	
	/**
	 	该服务被请求新增中
	 */
	public static final int SVC_ADD = 3;
	private int refType;	
	
	private int serviceTimeout;	

	private long instId;	
	
	public long getInstId() {
		return instId;
	}
	public void setInstId(long instId) {
		this.instId = instId;
	}
	public String getServiceName() {
		return ServiceName;
	}
	public void setServiceName(String serviceName) {
		ServiceName = serviceName;
	}
	public String getDtaName() {
		return dtaName;
	}
	public void setDtaName(String dtaName) {
		this.dtaName = dtaName;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public int getServiceTimeout() {
		return serviceTimeout;
	}
	public void setServiceTimeout(int serviceTimeout) {
		this.serviceTimeout = serviceTimeout;
	}
	public int getRefType() {
		return refType;
	}
	public void setRefType(int refType) {
		this.refType = refType;
	}
	public String getSvcDesc() {
		return svcDesc;
	}
	public void setSvcDesc(String svcDesc) {
		this.svcDesc = svcDesc;
	}
	/**
	 * Defaults to 0, the main-service type, until set.
	 */
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	/***服务类型 0为主服务；1为控制服务（PING）***/	
	private int type;	
}
