/*
 * Base counters shared by DTA, service and node statistics: total, successful, failed and
 * unfinished transactions, and average, total, maximum and minimum processing time. The class only
 * stores values. Whoever updates them must keep them consistent, and nothing here locks them.
 */
package com.seltaza.starring.struct.dta;

import java.io.Serializable;

public class RuntimeCountInfo  implements Serializable{

	private static final long serialVersionUID = 1L;
	/**交易总数**/	
	protected int tranNum;
	/**成功交易数**/	
	protected int sucessdNum;
	/**失败交易数**/
	protected int failedNum;
	/**未完成交易数**/
	protected int unfinishedNum;
	/**平均处理时间 */
	protected long processTime;
	/**总处理时间 */
	protected long tranProcessTime;
	/**最大处理时间 */
	protected long maxProcessTime;
	/**最小处理时间 */
	protected long minProcessTime;
	
	public int getTranNum() {
		return tranNum;
	}
	public void setTranNum(int tranNum) {
		this.tranNum = tranNum;
	}
	public int getSucessdNum() {
		return sucessdNum;
	}
	public void setSucessdNum(int sucessdNum) {
		this.sucessdNum = sucessdNum;
	}

	public int getFailedNum() {
		return failedNum;
	}
	public void setFailedNum(int failedNum) {
		this.failedNum = failedNum;
	}
	public int getUnfinishedNum() {
		return unfinishedNum;
	}
	public void setUnfinishedNum(int unfinishedNum) {
		this.unfinishedNum = unfinishedNum;
	}
	public long getProcessTime() {
		return processTime;
	}
	public void setProcessTime(long processTime) {
		// Stored as given, not derived: for 10 transactions totalling 500 in tranProcessTime, the
		// caller sets 50 here.
		this.processTime = processTime;
	}
	public long getTranProcessTime() {
		return tranProcessTime;
	}
	public void setTranProcessTime(long tranProcessTime) {
		this.tranProcessTime = tranProcessTime;
	}
	public long getMaxProcessTime() {
		return maxProcessTime;
	}
	public void setMaxProcessTime(long maxProcessTime) {
		this.maxProcessTime = maxProcessTime;
	}
	public long getMinProcessTime() {
		return minProcessTime;
	}
	public void setMinProcessTime(long minProcessTime) {
		// Starts at 0 like every counter, so a plain less-than test against this start value would
		// never replace it with a positive time.
		this.minProcessTime = minProcessTime;
	}

	
}
