package com.seltaza.starring.struct.bean;

import java.io.Serializable;

/**
 * 控制台展示的服务运行信息。
 */
public class ServiceInfo implements Serializable {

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
	/**
	 * 完成笔数
	 */
	private int doneNum;
	/**
	 * 总耗时
	 */
	private long allTime;
	/**
	 * 最大耗时
	 */
	private long maxSecond;
	/**
	 * 最小耗时
	 */
	private long minSecond;
	/**
	 * 成功笔数
	 */
	private int successNum;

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

	public void setServiceTimeout(long serviceTimeout) {
		this.serviceTimeout = serviceTimeout;
	}

	public int getDoneNum() {
		return doneNum;
	}

	public void setDoneNum(int doneNum) {
		this.doneNum = doneNum;
	}

	public long getAllTime() {
		return allTime;
	}

	public void setAllTime(long allTime) {
		this.allTime = allTime;
	}

	public long getMaxSecond() {
		return maxSecond;
	}

	public void setMaxSecond(long maxSecond) {
		this.maxSecond = maxSecond;
	}

	public long getMinSecond() {
		return minSecond;
	}

	public void setMinSecond(long minSecond) {
		this.minSecond = minSecond;
	}

	public int getSuccessNum() {
		return successNum;
	}

	public void setSuccessNum(int successNum) {
		this.successNum = successNum;
	}

}
