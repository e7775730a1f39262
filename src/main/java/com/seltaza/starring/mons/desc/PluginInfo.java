package com.seltaza.starring.mons.desc;

/**
 * Holds per-plugin counters like DtaCountInfo, but every time is an int rather than a Long. It has
 * no toString(separator), so it cannot be written as a separated line the way the count classes
 * are.
 */
public class PluginInfo{
	/**
	 * 应用名称
	 */
	private String name;
	/**
	 * 交易总数
	 */
	private int tranNum;
	/**
	 * 交易总时间
	 */
	private int tranProcessTime;
	/**
	 * 最大交易时间
	 */
	private int maxProcessTime;
	/**
	 * 最小交易时间
	 */
	private int minTradeTime;
	/**
	 * 未处理结束交易数
	 */
	private int unfinishedNum;
	/**
	 * 最大实例个数
	 */
	private int maxInstNum;
	/**
	 * 活动实例个数
	 */
	private int workInstNum;
	/**
	 * 队列数量（堵塞数量）
	 */
	private int queueNum;
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @return the tranNum
	 */
	public int getTranNum() {
		return tranNum;
	}
	/**
	 * @param tranNum the tranNum to set
	 */
	public void setTranNum(int tranNum) {
		this.tranNum = tranNum;
	}
	/**
	 * @return the tranProcessTime
	 */
	public int getTranProcessTime() {
		return tranProcessTime;
	}
	/**
	 * @param tranProcessTime the tranProcessTime to set
	 */
	public void setTranProcessTime(int tranProcessTime) {
		this.tranProcessTime = tranProcessTime;
	}
	/**
	 * @return the maxProcessTime
	 */
	public int getMaxProcessTime() {
		return maxProcessTime;
	}
	/**
	 * @param maxProcessTime the maxProcessTime to set
	 */
	public void setMaxProcessTime(int maxProcessTime) {
		this.maxProcessTime = maxProcessTime;
	}
	/**
	 * @return the minTradeTime
	 */
	public int getMinTradeTime() {
		return minTradeTime;
	}
	/**
	 * @param minTradeTime the minTradeTime to set
	 */
	public void setMinTradeTime(int minTradeTime) {
		this.minTradeTime = minTradeTime;
	}
	/**
	 * @return the unfinishedNum
	 */
	public int getUnfinishedNum() {
		return unfinishedNum;
	}
	/**
	 * @param unfinishedNum the unfinishedNum to set
	 */
	public void setUnfinishedNum(int unfinishedNum) {
		this.unfinishedNum = unfinishedNum;
	}
	/**
	 * @return the maxInstNum
	 */
	public int getMaxInstNum() {
		return maxInstNum;
	}
	/**
	 * @param maxInstNum the maxInstNum to set
	 */
	public void setMaxInstNum(int maxInstNum) {
		this.maxInstNum = maxInstNum;
	}
	/**
	 * @return the workInstNum
	 */
	public int getWorkInstNum() {
		return workInstNum;
	}
	/**
	 * @param workInstNum the workInstNum to set
	 */
	public void setWorkInstNum(int workInstNum) {
		this.workInstNum = workInstNum;
	}
	/**
	 * @return the queueNum
	 */
	public int getQueueNum() {
		return queueNum;
	}
	/**
	 * @param queueNum the queueNum to set
	 */
	public void setQueueNum(int queueNum) {
		this.queueNum = queueNum;
	}
	 
}
