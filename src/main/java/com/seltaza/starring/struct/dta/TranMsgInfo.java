/*
 * Carries six values, three Strings, an int type and the longs regTime and timeOut, through plain
 * getters and setters, and copies itself field by field through objectClone.
 */
package com.seltaza.starring.struct.dta;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

public class TranMsgInfo implements Serializable,Cloneable,IResData{
	private static final long serialVersionUID = 1L;
	private String dtaName;
	private String serviceName;
	private String reqId;
	private int type;
	private long regTime;
	private long timeOut;
	public String getDtaName() {
		return dtaName;
	}
	public void setDtaName(String dtaName) {
		this.dtaName = dtaName;
	}
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public String getReqId() {
		return reqId;
	}
	public void setReqId(String reqId) {
		this.reqId = reqId;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public long getRegTime() {
		return regTime;
	}
	public void setRegTime(long regTime) {
		this.regTime = regTime;
	}
	public long getTimeOut() {
		return timeOut;
	}
	public void setTimeOut(long timeOut) {
		this.timeOut = timeOut;
	}
	public String getName() {
		return null;
	}
	public void print() {
		
	}
	/**
	 * super.clone makes a shallow field-by-field copy; since every field is a String or a
	 * primitive and Strings are immutable, the copy shares nothing either object can change. The
	 * class implements Cloneable, so the catch branch that leaves the result null is not reached.
	 */
	public Object objectClone() {
		TranMsgInfo tranMsgInfoClone = null;
		try {
			tranMsgInfoClone = (TranMsgInfo)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return tranMsgInfoClone;
	}
	public String toXML() {
		return null;
	}

}
