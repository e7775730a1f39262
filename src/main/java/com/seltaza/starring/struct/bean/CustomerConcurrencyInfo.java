/*
 * Serializable display record of concurrency for one customer on one adapter, holding the current
 * and maximum counts as plain ints. Nothing here keeps current at or below maximum.
 */
package com.seltaza.starring.struct.bean;

import java.io.Serializable;

/**
 * 控制台展示的客户化并发信息。
 */
public class CustomerConcurrencyInfo implements Serializable {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 适配器名
	 */
	private String adapterName;
	/**
	 * 客户号
	 */
	private String customerId;
	/**
	 * 当前并发数
	 */
	private int currentConcurrency;
	/**
	 * 最大并发数
	 */
	private int maxConcurrency;

	public String getAdapterName() {
		return adapterName;
	}

	public void setAdapterName(String adapterName) {
		this.adapterName = adapterName;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public int getCurrentConcurrency() {
		return currentConcurrency;
	}

	/**
	 * The value is stored unchecked; both counts are 0 in a new instance.
	 */
	public void setCurrentConcurrency(int currentConcurrency) {
		this.currentConcurrency = currentConcurrency;
	}

	public int getMaxConcurrency() {
		return maxConcurrency;
	}

	public void setMaxConcurrency(int maxConcurrency) {
		this.maxConcurrency = maxConcurrency;
	}

}
