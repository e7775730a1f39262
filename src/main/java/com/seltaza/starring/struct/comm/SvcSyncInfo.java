/*
 * Leaf of the sync-status tree: one service's name and integer state, stored in a DtaSyncInfo
 * service map. getName returns the service name, and objectClone gives an independent copy.
 */
package com.seltaza.starring.struct.comm;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

public class SvcSyncInfo implements Serializable,Cloneable,IResData{
    
	private static final long serialVersionUID = 1L;
	private String serviceName;
	/**
	 * Defaults to 0; no set of valid codes is defined here.
	 */
	private int    serviceStat;
	
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public int getServiceStat() {
		return serviceStat;
	}
	public void setServiceStat(int serviceStat) {
		this.serviceStat = serviceStat;
	}

	/**
	 * @see com.seltaza.starring.struct.IResData#print()
	 */
    @Override
	public void print(){
    	System.out.println("servicename:" + serviceName);
    	System.out.println("servicestat:" + serviceStat);
	}

	
	/**
	 * @see java.lang.Object#clone()
	 * @see com.seltaza.starring.struct.IResData#objectClone()
	 */
    @Override
	public Object objectClone(){
		SvcSyncInfo clone = null;
		try {
			// A shallow copy suffices because the fields are one String and one int.
			clone = (SvcSyncInfo)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}

	@Override
	public String getName() {
		return this.serviceName;
	}

	@Override
	public String toXML() {
		return null;
	}
}
