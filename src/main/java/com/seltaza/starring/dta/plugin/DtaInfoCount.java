/*
 * Holds one service's statistics in two sets of fields: running totals, and a second set ending in
 * 2 that holds the change since the previous snapshot. Both constructors seed each change field
 * with the starting total, so the first reading counts everything so far. Each later
 * setDtaInfoCount call works out change = new total − stored total and only then stores the new
 * total. MonsManger creates one instance per service name the first time it sees it and updates it
 * once a minute. The plain setters write a single field and leave its paired change field alone.
 */
package com.seltaza.starring.dta.plugin;

public class DtaInfoCount {
	
	//当前统计值

	private String name;
	private int type;//服务类型
	private int tranNum = 0;//交易量
	private int sucessdNum = 0;//成功数量
	private int failedNum = 0;//失败数量
	private int unfinishedNum = 0;//未完成数量
	/**
	 * processTime is stored as given and differenced like the counters; nothing here divides it by
	 * a count.
	 */
	private long processTime = 0;//平均处理时间
	private long tranProcessTime = 0l;//交易处理时间
	private long maxProcessTime = 0l;//最大处理时间
	private long minProcessTime = 0l;//最小处理时间
	
	//梯度
	
	private int tranNum2 = 0;//交易量
	/**
	 * Each field in this second set holds the difference between the last two snapshots, or the
	 * starting total right after construction; a change can be negative when a total falls.
	 */
	private int sucessdNum2 = 0;//成功数量
	private int failedNum2 = 0;//失败数量
	private int unfinishedNum2 = 0;//未完成数量
	private long processTime2 = 0;//平均处理时间
	private long tranProcessTime2 = 0l;//交易处理时间
	private long maxProcessTime2 = 0l;//最大处理时间
	private long minProcessTime2 = 0l;//最小处理时间
	
	/**
	 * Private eight-measure form: every total and its change field start at the same given value.
	 */
	private DtaInfoCount(String name,int type,int tranNum,int sucessdNum,int failedNum,int unfinishedNum,
			long processTime,long tranProcessTime,long maxProcessTime,long minProcessTime){
		this.name = name;
		this.type = type;
		this.tranNum2 = tranNum;
		this.tranNum = tranNum;
		this.sucessdNum2 = sucessdNum;
		this.sucessdNum = sucessdNum;
		this.failedNum2 = failedNum;
		this.failedNum = failedNum;
		this.unfinishedNum2 = unfinishedNum;
		this.unfinishedNum = unfinishedNum;
		this.processTime2 = processTime;
		this.processTime = processTime;
		this.tranProcessTime2 = tranProcessTime;
		this.tranProcessTime = tranProcessTime;
		this.maxProcessTime2 = maxProcessTime;
		this.maxProcessTime = maxProcessTime;
		this.minProcessTime2 = minProcessTime;
		this.minProcessTime = minProcessTime;
		
	}
	
	/**
	 * Counters and the first two times are differenced as in the public form, but the max and min
	 * change fields are not differences: maxProcessTime2 takes the new maximum only when it is
	 * above the stored one, minProcessTime2 takes the new minimum only when it is below, and
	 * otherwise both keep their old value.
	 */
	private void setDtaInfoCount(int tranNum,int sucessdNum,int failedNum,int unfinishedNum,
			long processTime,long tranProcessTime,long maxProcessTime,long minProcessTime){
	
		
		this.tranNum2 = tranNum - this.tranNum;
		this.tranNum = tranNum;
		this.sucessdNum2 = sucessdNum - this.sucessdNum;
		this.sucessdNum = sucessdNum;
		this.failedNum2 = failedNum - this.failedNum;
		this.failedNum = failedNum;
		this.unfinishedNum2 = unfinishedNum - this.unfinishedNum;
		this.unfinishedNum = unfinishedNum;
		this.processTime2 = processTime - this.processTime;
		this.processTime = processTime;
		this.tranProcessTime2 = tranProcessTime - this.tranProcessTime;
		this.tranProcessTime = tranProcessTime;
		// With a stored max of 50, a new max of 80 sets maxProcessTime2 to 80; a new max of 40
		// leaves maxProcessTime2 as it was while maxProcessTime drops to 40.
		if(maxProcessTime > this.maxProcessTime) this.maxProcessTime2 = maxProcessTime;
		this.maxProcessTime = maxProcessTime;
		if(minProcessTime < this.minProcessTime) this.minProcessTime2 = minProcessTime;
		this.minProcessTime = minProcessTime;
	}
	
	
	
	/**
	 * Public form used per service: the failed count and the three time fields other than
	 * processTime stay 0, and so do their change fields.
	 */
	public DtaInfoCount(String name,int type,int tranNum,int sucessdNum,int unfinishedNum,
			long processTime){
		this.name = name;
		this.type = type;
		this.tranNum2 = tranNum;
		this.tranNum = tranNum;
		this.sucessdNum2 = sucessdNum;
		this.sucessdNum = sucessdNum;
		this.unfinishedNum2 = unfinishedNum;
		this.unfinishedNum = unfinishedNum;
		this.processTime2 = processTime;
		this.processTime = processTime;
		
	}
	
	public void setDtaInfoCount(int tranNum,int sucessdNum,int unfinishedNum,
			long processTime){
		// Each delta is taken before its total is overwritten. tranNum going from 100 to 130
		// gives tranNum2 = 30.
		this.tranNum2 = tranNum - this.tranNum;
		this.tranNum = tranNum;
		this.sucessdNum2 = sucessdNum - this.sucessdNum;
		this.sucessdNum = sucessdNum;
		// The unfinished count is differenced the same way; its change is negative when the count
		// falls between snapshots.
		this.unfinishedNum2 = unfinishedNum - this.unfinishedNum;
		this.unfinishedNum = unfinishedNum;
		// processTime is treated as a running total: 5000 followed by 6200 gives processTime2 =
		// 1200.
		this.processTime2 = processTime - this.processTime;
		this.processTime = processTime;
		
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getTranNum() {
		return tranNum;
	}
	/**
	 * Plain setters like this one change only the total, so the next setDtaInfoCount change is
	 * measured from the value set here.
	 */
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
		this.minProcessTime = minProcessTime;
	}
	public int getTranNum2() {
		return tranNum2;
	}
	public void setTranNum2(int tranNum2) {
		this.tranNum2 = tranNum2;
	}
	public int getSucessdNum2() {
		return sucessdNum2;
	}
	public void setSucessdNum2(int sucessdNum2) {
		this.sucessdNum2 = sucessdNum2;
	}
	public int getFailedNum2() {
		return failedNum2;
	}
	public void setFailedNum2(int failedNum2) {
		this.failedNum2 = failedNum2;
	}
	public int getUnfinishedNum2() {
		return unfinishedNum2;
	}
	public void setUnfinishedNum2(int unfinishedNum2) {
		this.unfinishedNum2 = unfinishedNum2;
	}
	public long getProcessTime2() {
		return processTime2;
	}
	public void setProcessTime2(long processTime2) {
		this.processTime2 = processTime2;
	}
	public long getTranProcessTime2() {
		return tranProcessTime2;
	}
	public void setTranProcessTime2(long tranProcessTime2) {
		this.tranProcessTime2 = tranProcessTime2;
	}
	public long getMaxProcessTime2() {
		return maxProcessTime2;
	}
	public void setMaxProcessTime2(long maxProcessTime2) {
		this.maxProcessTime2 = maxProcessTime2;
	}
	public long getMinProcessTime2() {
		return minProcessTime2;
	}
	public void setMinProcessTime2(long minProcessTime2) {
		this.minProcessTime2 = minProcessTime2;
	}
	
}
