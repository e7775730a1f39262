package com.seltaza.starring.struct.res;

import java.io.Serializable;

/**
 * Statics Info
 */
public class StatInfo implements Serializable {
	
	/**
	 * Serializable ID
	 */
	private static final long serialVersionUID = -7380028597244837838L;
	
	/**
	 * thread number
	 */
	private int threadNum = 0;
	
	/**
	 * dta number
	 */
	private int dtaNum = 0;

	/**
	 * server number
	 */
	private int srvNum = 0;
	
	/**
	 * trade number
	 */
	private int tradeNum = 0;

	/**
	 * @return the threadNum
	 */
	public int getThreadNum() {
		// All four counts start at 0. Each setter overwrites the whole value, and there is no
		// increment method, so a count changes only by setting a new total.
		return threadNum;
	}

	/**
	 * @param threadNum the threadNum to set
	 */
	public void setThreadNum(int threadNum) {
		this.threadNum = threadNum;
	}

	/**
	 * @return the dtaNum
	 */
	public int getDtaNum() {
		return dtaNum;
	}

	/**
	 * @param dtaNum the dtaNum to set
	 */
	public void setDtaNum(int dtaNum) {
		this.dtaNum = dtaNum;
	}

	/**
	 * @return the srvNum
	 */
	public int getSrvNum() {
		return srvNum;
	}

	/**
	 * @param srvNum the srvNum to set
	 */
	public void setSrvNum(int srvNum) {
		this.srvNum = srvNum;
	}

	/**
	 * @return the tradeNum
	 */
	public int getTradeNum() {
		return tradeNum;
	}

	/**
	 * @param tradeNum the tradeNum to set
	 */
	public void setTradeNum(int tradeNum) {
		this.tradeNum = tradeNum;
	}
	
}
