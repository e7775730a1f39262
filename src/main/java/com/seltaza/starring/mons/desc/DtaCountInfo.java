package com.seltaza.starring.mons.desc;

import com.seltaza.starring.global.SysDef;

/**
 * 
 * NMON 应用点信息，统计数据
 *
 */
public class DtaCountInfo{
	/**
	 * 应用名称
	 */
	private String name;
	/**
	 * 执行交易次数
	 */
	private int tranNum;
	/**
	 * 交易处理总时间
	 */
	private Long tranProcessTime;
	/**
	 * 最大交易时间
	 */
	private Long maxTradeTime;
	/**
	 * 最小交易时间
	 */
	private Long minTradeTime;
	/**
	 * 未完成交易数
	 */
	private int unfinishedNum; 
	/**
	 * 最大实例数
	 */
	private int maxInstNum;
	/**
	 * 工作实例数量
	 */
	private int workInstNum; 
	/**
	 * 队列数量
	 */
	private int queueNum; 
	
	/**
	 * 数据转换成字符串
	 * @param separator 字段分隔符
	 * @return 以分隔符连接、换行结尾的统计数据
	 */
	public String toString(String separator) {
		// The append order fixes the column order of one line: name, tranNum, tranProcessTime,
		// maxTradeTime, minTradeTime, unfinishedNum, maxInstNum, workInstNum, queueNum. Moving or
		// adding a field shifts every later column for anything reading the file.
		StringBuffer buf = new StringBuffer();
		buf.append(name).append(separator);
		buf.append(tranNum).append(separator);
		// The time fields are boxed Long, so an unset value is written as the text "null" rather
		// than as an empty column.
		buf.append(tranProcessTime).append(separator);
		buf.append(maxTradeTime).append(separator);
		buf.append(minTradeTime).append(separator);
		buf.append(unfinishedNum).append(separator);
		buf.append(maxInstNum).append(separator);
		buf.append(workInstNum).append(separator);
		// The last field ends with SysDef.LINE_SP instead of the separator, so each call yields
		// exactly one line of nine fields joined by eight separators.
		buf.append(queueNum).append(SysDef.LINE_SP);
		return buf.toString();
	}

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
	public Long getTranProcessTime() {
		return tranProcessTime;
	}
	/**
	 * @param tranProcessTime the tranProcessTime to set
	 */
	public void setTranProcessTime(Long tranProcessTime) {
		this.tranProcessTime = tranProcessTime;
	}
	/**
	 * @return the maxTradeTime
	 */
	public Long getMaxTradesTime() {
		return maxTradeTime;
	}
	/**
	 * @param maxTradeTime the maxTradeTime to set
	 */
	public void setMaxTradeTime(Long maxTradeTime) {
		this.maxTradeTime = maxTradeTime;
	}
	/**
	 * @return the minTradeTime
	 */
	public Long getMinTradeTime() {
		return minTradeTime;
	}
	/**
	 * @param minTradeTime the minTradeTime to set
	 */
	public void setMinTradeTime(Long minTradeTime) {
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
