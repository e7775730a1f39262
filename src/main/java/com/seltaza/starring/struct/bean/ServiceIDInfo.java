/*
 * Serializable display record of one service identity: its adapter, in-flight count, recent
 * results and status, each stored exactly as given.
 */
package com.seltaza.starring.struct.bean;

import java.io.Serializable;

/**
 * 控制台展示的服务身份 ID 状态。
 * status 0 表示最近三次均失败（已入黑名单），1 表示正常。
 */
public class ServiceIDInfo implements Serializable {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 服务身份 ID
	 */
	private String serviceId;
	/**
	 * 适配器名
	 */
	private String adapterName;
	/**
	 * 在途请求数
	 */
	private int concurrency;
	/**
	 * 最近三次交易结果
	 */
	private int[] lastThreeTrans;
	/**
	 * 状态
	 */
	private int status;

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getAdapterName() {
		return adapterName;
	}

	public void setAdapterName(String adapterName) {
		this.adapterName = adapterName;
	}

	public int getConcurrency() {
		return concurrency;
	}

	public void setConcurrency(int concurrency) {
		this.concurrency = concurrency;
	}

	/**
	 * Returns the stored array itself, so a caller's changes to it show up here.
	 */
	public int[] getLastThreeTrans() {
		return lastThreeTrans;
	}

	/**
	 * Keeps the caller's array reference and does not check that its length is three.
	 */
	public void setLastThreeTrans(int[] lastThreeTrans) {
		this.lastThreeTrans = lastThreeTrans;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Any int is accepted; only 0 and 1 carry the meanings given above.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

}
