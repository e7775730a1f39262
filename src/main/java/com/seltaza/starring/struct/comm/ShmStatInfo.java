/*
 * Records one machine's shared-memory status: machine name, shared-memory version, last
 * transaction time as text, and an attachment code. NodeSyncInfo keeps these in its parameter and
 * resource maps and copies them through objectClone.
 */
package com.seltaza.starring.struct.comm;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

public class ShmStatInfo implements Serializable,Cloneable,IResData{
	private static final long serialVersionUID = 1L;
	private String machName;
	private String shareMemVer;
	public  static final int ATTACHMENT  = 1;
	public  static final int RECOVERABLE = 2;
	/**
	 * Starts at ATTACHMENT (1), so a new record reads as attached until the setter changes it.
	 * Despite the name it is an int code, and the setter takes any int, not just the two
	 * constants.
	 */
	private int isAttachment = ATTACHMENT;
	private String lastTranTime;
	
	public String getShareMemVer() {
		return shareMemVer;
	}
	public void setShareMemVer(String shareMemVer) {
		this.shareMemVer = shareMemVer;
	}
	public String getLastTranTime() {
		return lastTranTime;
	}
	public void setLastTranTime(String lastTranTime) {
		this.lastTranTime = lastTranTime;
	}
	public String getMachName() {
		return machName;
	}
	public void setMachName(String machName) {
		this.machName = machName;
	}
	public int getIsAttachment() {
		return isAttachment;
	}
	public void setIsAttachment(int isAttachment) {
		this.isAttachment = isAttachment;
	}
	
	@Override
	public String getName() {
		return this.machName;
	}
	/**
	 * @see com.seltaza.starring.struct.IResData#print()
	 */
    @Override
	public void print(){
    	System.out.println("machName:" + machName);
    	System.out.println("shareMemVer:" + shareMemVer);
    	System.out.println("lastTranTime:" + lastTranTime);
    	// Prints the numeric code, for example 2 for RECOVERABLE, not the constant's name.
    	System.out.println("isAttachment:" + isAttachment);
	}
	
	/** 
	 * @see java.lang.Object#clone()
	 * @see com.seltaza.starring.struct.IResData#objectClone()
	 */
    @Override
	public Object objectClone(){
		ShmStatInfo clone = null;
		try {
			// A shallow copy is complete, since the fields are Strings and one int.
			clone = (ShmStatInfo)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}

	@Override
	public String toXML() {
		return null;
	}
}
