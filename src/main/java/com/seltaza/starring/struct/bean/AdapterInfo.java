/*
 * Holds one adapter's identity, status and settings, plus the transaction counters it inherits
 * from BaseCountInfo, as a plain bean filled by setters and read by getters. The type code follows
 * the list on the adapterType field, but no method here checks its range or any status value.
 */
package com.seltaza.starring.struct.bean;

public class AdapterInfo extends BaseCountInfo{
	/**
	 * 所属机器名
	 */
	private String machineName;
	/**
	 * 适配器名
	 */
	private String adapterName;
	/**
	 * 适配器工作状态
	 */
	private int adapterStatus;
	/**
	 * 适配器类型：
	 * 1：数据库
	 * 2：HTTP(服务端)
	 * 3：HTTP(客户端)
	 * 4：TCPS
	 * 5：TCPC
	 * 6：文件
	 */
	private int adapterType;
	/**
	 * 客户端超时时间设置
	 */
	private long timeout;
	/**
	 * ip地址+端口
	 */
	private String ipInfo;
	
	public String getIpInfo() {
		return ipInfo;
	}
	public void setIpInfo(String ipInfo) {
		this.ipInfo = ipInfo;
	}
	public String getMachineName() {
		return machineName;
	}
	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}
	public String getAdapterName() {
		return adapterName;
	}
	public void setAdapterName(String adapterName) {
		this.adapterName = adapterName;
	}
	public int getAdapterStatus() {
		return adapterStatus;
	}
	public void setAdapterStatus(int adapterStatus) {
		this.adapterStatus = adapterStatus;
	}
	public int getAdapterType() {
		return adapterType;
	}
	public void setAdapterType(int adapterType) {
		this.adapterType = adapterType;
	}
	/**
	 * The timeout is a bare long with no unit fixed here, and it reads 0 until setTimeout is
	 * called.
	 */
	public long getTimeout() {
		return timeout;
	}
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
	
}
