/*
 * Display record of one service's runtime state. It adds name, description, status and timeout to
 * what BaseCountInfo holds, through plain getters and setters.
 */
package com.seltaza.starring.struct.bean;

import java.io.Serializable;

/**
 * 控制台展示的服务运行信息。
 */
public class ServiceInfo extends BaseCountInfo implements Serializable {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 服务名
	 */
	private String serviceName;
	/**
	 * 服务描述
	 */
	private String serviceDesc;
	/**
	 * 服务状态
	 */
	private int serviceStatus;
	/**
	 * 超时时间（毫秒）
	 */
	private long serviceTimeout;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceDesc() {
		return serviceDesc;
	}

	public void setServiceDesc(String serviceDesc) {
		this.serviceDesc = serviceDesc;
	}

	public int getServiceStatus() {
		return serviceStatus;
	}

	public void setServiceStatus(int serviceStatus) {
		this.serviceStatus = serviceStatus;
	}

	public long getServiceTimeout() {
		return serviceTimeout;
	}

	/**
	 * No range check is applied, so 0 or negative timeouts are stored as given.
	 */
	public void setServiceTimeout(long serviceTimeout) {
		this.serviceTimeout = serviceTimeout;
	}

}
