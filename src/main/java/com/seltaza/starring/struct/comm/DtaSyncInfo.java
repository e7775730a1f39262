/*
 * Describes one DTA: its name, an integer state, an integer type, and a concurrent map from key to
 * per-service SvcSyncInfo records. It is the middle level of a tree, since NodeSyncInfo keeps
 * these in its dtaInfoMap. print and objectClone both walk down into each SvcSyncInfo, and
 * objectClone returns a copy whose map and service records are new objects, so editing the clone's
 * services leaves this one unchanged.
 */
package com.seltaza.starring.struct.comm;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class DtaSyncInfo implements Serializable,Cloneable,IResData{
    
	private static final long serialVersionUID = 3958826621970254525L;
	private String  dtaName; 
	private int     dtaStat; 
	/**
	 * Nothing ties this to the type constants below; any int is accepted.
	 */
	private int     dtaType;  
	public  static final int SRC_DTA    = 1;
	public  static final int TARGET_DTA = 2;
	public  static final int ALA        = 3;  //agent local area
    /**
     * ConcurrentHashMap refuses null keys and null values, so every entry put here must be
     * non-null.
     */
    private ConcurrentHashMap <String, SvcSyncInfo> serviceStatMap  = new ConcurrentHashMap<String, SvcSyncInfo>();

	public ConcurrentHashMap<String, SvcSyncInfo> getServiceStatMap() {
		return serviceStatMap;
	}

	public void setServiceStatMap(
			ConcurrentHashMap<String, SvcSyncInfo> serviceStatMap) {
		// Replaces the map reference outright; no entries are copied from the old map.
		this.serviceStatMap = serviceStatMap;
	}

	public String getDtaName() {
		return dtaName;
	}

	public void setDtaName(String dtaName) {
		this.dtaName = dtaName;
	}

	public int getDtaStat() {
		return dtaStat;
	}

	public void setDtaStat(int dtaStat) {
		this.dtaStat = dtaStat;
	}

	public int getDtaType() {
		return dtaType;
	}

	public void setDtaType(int dtaType) {
		this.dtaType = dtaType;
	}
	
	@Override
	public String getName() {
		return dtaName;
	}
	
	/**
	 * @see com.seltaza.starring.struct.IResData#print()
	 */
    @Override
	public void print(){
    	System.out.println("dtaName:" + dtaName);
    	System.out.println("dtaStat:" + dtaStat);
	    // ConcurrentHashMap iterators are weakly consistent, so entries changed during printing
	    // may or may not show, and the order follows the hash layout rather than insertion.
	    Iterator iterator = serviceStatMap.keySet().iterator();
		String key = "";
		while (iterator.hasNext()){
		    key = (String) iterator.next();
		    SvcSyncInfo svcSyncInfo = serviceStatMap.get(key);
		    
			System.out.println("svcSyncInfo.key:" + key);
		    svcSyncInfo.print();
		}
	}
    
    /** 
	 * @see java.lang.Object#clone()
	 * @see com.seltaza.starring.struct.IResData#objectClone()
	 */
    @Override
	public Object objectClone(){
		DtaSyncInfo clone = null;
		try {
			// super.clone copies fields shallowly, so the clone shares serviceStatMap with this
			// object until setServiceStatMap swaps in the new map below.
			clone = (DtaSyncInfo)super.clone();

		    ConcurrentHashMap<String, SvcSyncInfo> serviceStatMapclone = new ConcurrentHashMap<String, SvcSyncInfo>();
		    
		    Iterator iterator = serviceStatMap.keySet().iterator();
			String key = "";
			while (iterator.hasNext()){
			    key = (String) iterator.next();
			    SvcSyncInfo svcSyncInfo = serviceStatMap.get(key);
			    // An entry removed between reading its key and the get yields null. Skipping it
			    // keeps null out of put, which ConcurrentHashMap would reject.
			    if (svcSyncInfo == null) continue;
			    SvcSyncInfo svcSyncInfoclone = (SvcSyncInfo)svcSyncInfo.objectClone();
			    serviceStatMapclone.put(key, svcSyncInfoclone);
			}
			clone.setServiceStatMap(serviceStatMapclone);
			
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
