package com.seltaza.starring.mons.desc;

import com.seltaza.starring.global.SysDef;

/**
 * 
 * NMON 服务信息，统计数据
 *
 */
public class SvcCountInfo{
	/**
	 * DTA名称
	 */
	private String dtaName;
	/**
	 * 服务名称
	 */
	private String svcName;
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
	 * 成功交易数量
	 */
	private int sucessdNum;
	/**
	 * 数据转换成字符串
	 * @param separator 字段分隔符
	 * @return 以分隔符连接、换行结尾的统计数据
	 */
	public String toString(String separator) {
		// The append order fixes the column order of one service line: dtaName, svcName, tranNum,
		// tranProcessTime, maxTradeTime, minTradeTime, sucessdNum. That is seven fields joined by
		// six separators.
		StringBuffer buf = new StringBuffer();
		buf.append(dtaName).append(separator);
		buf.append(svcName).append(separator);
		buf.append(tranNum).append(separator);
		// The time fields are boxed Long, so an unset value is written as "null".
		buf.append(tranProcessTime).append(separator);
		buf.append(maxTradeTime).append(separator);
		buf.append(minTradeTime).append(separator);
		// The line ends with SysDef.LINE_SP rather than the separator, so callers can print
		// results back to back without adding a newline.
		buf.append(sucessdNum).append(SysDef.LINE_SP);
		return buf.toString();
	}
	/**
	 * @return the dtaName
	 */
	public String getDtaName() {
		return dtaName;
	}
	/**
	 * @param dtaName the dtaName to set
	 */
	public void setDtaName(String dtaName) {
		this.dtaName = dtaName;
	}
	/**
	 * @return the svcName
	 */
	public String getSvcName() {
		return svcName;
	}
	/**
	 * @param svcName the svcName to set
	 */
	public void setSvcName(String svcName) {
		this.svcName = svcName;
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
	public Long getMaxTradeTime() {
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
	 * @return the sucessdNum
	 */
	public int getSucessdNum() {
		return sucessdNum;
	}
	/**
	 * @param sucessdNum the sucessdNum to set
	 */
	public void setSucessdNum(int sucessdNum) {
		this.sucessdNum = sucessdNum;
	}
}
