/*
 * Carries the state of a message on the receiving side as a serializable bean: product and service
 * names, source and destination identifiers, the receive return code and status, the last
 * confirmation time, a maximum time and a resend count. Every field is a plain get/set pair with
 * no validation, so any value, including null, is stored as given.
 */
package com.seltaza.starring.struct.task;

import java.io.Serializable;

/** 
 *@类功能描述：接收端的报文信息
 **/
public class RevsInfo  implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Every String field starts as null and both counters start at 0, so an unfilled instance
	 * reports null rather than empty text.
	 */
	private String proName = null;//产品名
	private String srcDta = null;
	private String  srcMch = null;
	private String svcName = null;//服务名
	private String dstDta = null;
	private String thdSvc = null;
    private String revCode = null;//接收返回码
    private String revStat = null;//接收状态
    private String lastTime = null;//最后确认时间
    private String thdSeqNo = null;
    private int maxTime = 0;//最大时间
    /**
     * Stored as given; nothing in this class increments it or checks it against maxTime.
     */
    private int revTimes = 0;//重发次数
    

	public String getProName() {
		return proName;
	}
	
	public void setProName(String proName) {
		this.proName = proName;
	}
	
	public String getThdSeqNo() {
		return thdSeqNo;
	}
	public void setThdSeqNo(String thdSeqNo) {
		this.thdSeqNo = thdSeqNo;
	}



	
    public String getSrcDta() {
		return srcDta;
	}
	public void setSrcDta(String srcDta) {
		this.srcDta = srcDta;
	}
	public String getSrcMch() {
		return srcMch;
	}
	public void setSrcMch(String srcMch) {
		this.srcMch = srcMch;
	}
	public String getSvcName() {
		return svcName;
	}
	public void setSvcName(String svcName) {
		this.svcName = svcName;
	}
	public String getDstDta() {
		return dstDta;
	}
	public void setDstDta(String dstDta) {
		this.dstDta = dstDta;
	}
	public String getThdSvc() {
		return thdSvc;
	}
	public void setThdSvc(String thdSvc) {
		this.thdSvc = thdSvc;
	}
	public String getRevCode() {
		return revCode;
	}
	public void setRevCode(String revCode) {
		this.revCode = revCode;
	}
	public String getRevStat() {
		return revStat;
	}
	public void setRevStat(String revStat) {
		this.revStat = revStat;
	}
	public String getLastTime() {
		return lastTime;
	}
	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}
	public int getMaxTime() {
		return maxTime;
	}
	public void setMaxTime(int maxTime) {
		this.maxTime = maxTime;
	}
	public int getRevTimes() {
		return revTimes;
	}
	public void setRevTimes(int revTimes) {
		this.revTimes = revTimes;
	}

	/**
	 * Static accessor for the serialization version constant; it reads no instance state.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

}
