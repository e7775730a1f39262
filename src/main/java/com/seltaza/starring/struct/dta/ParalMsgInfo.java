/*
 * Reports parallelism for one DTA on one machine: a registration time, a parallel degree and a
 * five-entry distribution array. Clones get their own copy of that array, unlike the other
 * resource classes here, which copy fields shallowly.
 */
package com.seltaza.starring.struct.dta;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

public class ParalMsgInfo  implements Serializable,Cloneable,IResData{

	private static final long serialVersionUID = 1L;
	/**dta名*/
	private String dtaName;
	/**机器名*/
	private  String machName;
	/**注册时间*/
	private long regTime;
	/**平行度*/
	private short paral;
	/**平行度分布*/
	private short[] parlvl = new short[5];
	
	public String getDtaName() {
		return dtaName;
	}
	public void setDtaName(String dtaName) {
		this.dtaName = dtaName;
	}
	public String getMachName() {
		return machName;
	}
	public void setMachName(String machName) {
		this.machName = machName;
	}
	public long getRegTime() {
		return regTime;
	}
	public void setRegTime(long regTime) {
		this.regTime = regTime;
	}
	public short getParal() {
		return paral;
	}
	public void setParal(short paral) {
		this.paral = paral;
	}
	public short[] getParlvl() {
		// Returns the live array, so a caller's writes change this object; setParlvl likewise
		// keeps the given array, which may be null or of any length.
		return parlvl;
	}
	public void setParlvl(short[] parlvl) {
		this.parlvl = parlvl;
	}
	
	@Override
	public String getName() {
		// This resource gives no name and reports null.
		return null;
	}
	/**
	 * Prints nothing.
	 */
	@Override
	public void print() {
	}
	
	@Override
	public Object objectClone(){
		ParalMsgInfo paralMsgInfoClone = null;
		try {
			// The parlvl array is copied, so the clone and the original do not share it.
			paralMsgInfoClone = (ParalMsgInfo)super.clone();
			// The null check covers a null passed to setParlvl.
			if (parlvl != null) {
				paralMsgInfoClone.parlvl = parlvl.clone();
			}
		}catch (CloneNotSupportedException e) {
	    e.printStackTrace();
		}
		return paralMsgInfoClone;
	}
	
	@Override
	public String toXML()
	{
		// No XML form is produced; callers get null.
		return null;
	}
	
}
