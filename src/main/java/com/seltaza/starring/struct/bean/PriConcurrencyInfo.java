/*
 * Holds one priority group's concurrency limit and its current value as short fields. Nothing here
 * keeps the current value at or below the maximum, and a short tops out at 32767.
 */
package com.seltaza.starring.struct.bean;

/**
 *  机器优先级组交易信息
 *
 */
public class PriConcurrencyInfo{
    /**
     * 优先级标识
     */
    private String priority;
    /**
     * 优先级最大并发数
     */
    private short maxConcurrency;
    /**
     * 当前并发值
     */
    private short currentConcurrency;
    
    public String getPriority() {
		return priority;
	}
	public void setPriority(String priority) {
		this.priority = priority;
	}
	public short getMaxConcurrency() {
		return maxConcurrency;
	}
	public void setMaxConcurrency(short maxConcurrency) {
		this.maxConcurrency = maxConcurrency;
	}
	public short getCurrentConcurrency() {
		return currentConcurrency;
	}
	public void setCurrentConcurrency(short currentConcurrency) {
		this.currentConcurrency = currentConcurrency;
	}

}
