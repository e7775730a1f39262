/*
 * Records the runtime status of one rule instance on top of the counters it inherits from
 * RuntimeCountInfo. This covers its name, service, priority, owning thread id, start time, bytes
 * sent and received, channel ids, type and a five-slot execution count array. The instance state
 * and type take values from the constants declared in the class, but the setters do not check
 * them.
 */
package com.seltaza.starring.struct.dta;

import java.io.Serializable;

public class DtaInstInfo extends RuntimeCountInfo implements Serializable{
	private static final long serialVersionUID = 1L;

	private String dtaName  ;//规则名称
	/**
	 * Starts at 0, which equals FREE, so a new instance counts as waiting until its state is set
	 * to BUSY or STOP.
	 */
	private int dtaInstState = 0; //规则实例状态
	private long instId;//当前规则实例 Id
	private String svcName ;//服务名
	private int prio ;//同步请求优先级
	private long beginTime;//记录规则开始执行的时间
	
	private long netSend ;//网络发送的字节数
	private long netRecv ;//网络接收的字节数
	private String tpId;//业务渠道(对于不经过 TPE 的规则,为输出数据空间内的业务渠道字段)
	private String cpId;//业务渠道内子渠道(对于不经过 TPE 的规则,为输出数据空间内的业务渠道内子渠道字段)
	public static final int FREE = 0; //等待状态
	public static final int BUSY = 1; //工作状态
	public static final int STOP = 2; //停止状态
	private long threadId;//规则实例对应的线程
	/**
	 * The array always has five slots and has no setter. Callers update counts in place through
	 * the array returned by getExecuteNum.
	 */
	private int [] executeNum = new int[5];//执行次数统计
	
	/**
	 * Defaults to 0, which matches none of the TEPE constants until setType is called.
	 */
	private int type;//实例类型
	public static final int TEPE_REQRSP_INST = 1;
	public static final int TEPE_REQ_INST = 2;
	public static final int TEPE_RSP_INST = 3;
	

	
	public int getType() {
		return type;
	}



	public void setType(int type) {
		this.type = type;
	}



	public String getTpId() {
		return tpId;
	}



	public void setTpId(String tpId) {
		this.tpId = tpId;
	}



	public String getDtaName() {
		return dtaName;
	}

	

	public void setDtaName(String dtaName) {
		this.dtaName = dtaName;
	}

	

	public int getDtaInstState() {
		return dtaInstState;
	}

	

	public void setDtaInstState(int dtaInstState) {
		this.dtaInstState = dtaInstState;
	}

	

	public long getInstId() {
		return instId;
	}

	

	public void setInstId(long instId) {
		this.instId = instId;
	}

	

	public String getSvcName() {
		return svcName;
	}

	

	public void setSvcName(String svcName) {
		this.svcName = svcName;
	}

	

	public int getPrio() {
		return prio;
	}

	

	public void setPrio(int prio) {
		this.prio = prio;
	}

	

	public long getBeginTime() {
		return beginTime;
	}

	

	public void setBeginTime(long beginTime) {
		this.beginTime = beginTime;
	}

	

	public long getNetSend() {
		return netSend;
	}

	

	public void setNetSend(long netSend) {
		this.netSend = netSend;
	}

	

	public long getNetRecv() {
		return netRecv;
	}

	

	public void setNetRecv(long netRecv) {
		this.netRecv = netRecv;
	}

	

	/**
	 * Returns the live array rather than a copy, so writes into it change this instance's counts.
	 */
	public int[] getExecuteNum() {
		return executeNum;
	}

	

	

	public long getThreadId() {
		return threadId;
	}
	
	

	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}

	

	public String getCpId() {
		return cpId;
	}

	

	public void setCpId(String cpId) {
		this.cpId = cpId;
	}
	
	
	
}
