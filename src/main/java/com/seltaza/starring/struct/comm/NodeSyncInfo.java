/*
 * Holds the sync state of one machine: its name, an integer state, the newest resource and
 * parameter version strings, and three maps. Two of the maps hold ShmStatInfo records, one named
 * for parameters and one for resources, and the third holds DtaSyncInfo records. Instances sit
 * under PlatAllNodeInfo's node map. print dumps the scalars and then each map, calling each
 * entry's own print. objectClone builds fresh maps of cloned entries, so the copy can be changed
 * without touching this object.
 */
package com.seltaza.starring.struct.comm;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NodeSyncInfo implements Serializable,Cloneable,IResData{
	private static final long serialVersionUID = 1L;
	private String mchName;               
	private int	   mchStat;               
	private String curResNewVer;          
	private String curParNewVer;       
	/**
	 * Declared as Map, so the setter accepts any Map implementation; only the default value is
	 * concurrent.
	 */
	private Map<String, ShmStatInfo> parmPStatHashMap = new ConcurrentHashMap<String, ShmStatInfo>();
	private Map<String, ShmStatInfo> resPStatHashMap = new ConcurrentHashMap<String, ShmStatInfo>();
    /**
     * Typed as ConcurrentHashMap, unlike the two Map fields, so its getter and setter require that
     * type.
     */
    private ConcurrentHashMap <String, DtaSyncInfo> dtaInfoMap = new ConcurrentHashMap<String, DtaSyncInfo>();

	
	public String getMchName() {
		return mchName;
	}

	public void setMchName(String mchName) {
		this.mchName = mchName;
	}

	public int getMchStat() {
		return mchStat;
	}

	public void setMchStat(int mchStat) {
		this.mchStat = mchStat;
	}

	public String getCurResNewVer() {
		return curResNewVer;
	}

	public void setCurResNewVer(String curResNewVer) {
		this.curResNewVer = curResNewVer;
	}

	public String getCurParNewVer() {
		return curParNewVer;
	}

	public void setCurParNewVer(String curParNewVer) {
		this.curParNewVer = curParNewVer;
	}

	public ConcurrentHashMap <String, DtaSyncInfo> getDtaInfoMap() {
		return dtaInfoMap;
	}

	public void setDtaInfoMap(ConcurrentHashMap <String, DtaSyncInfo> dtaInfoMap) {
		this.dtaInfoMap = dtaInfoMap;
	}

	public Map<String, ShmStatInfo> getParmPStatHashMap() {
		return parmPStatHashMap;
	}

	public void setParmPStatHashMap(Map<String, ShmStatInfo> parmPStatHashMap) {
		this.parmPStatHashMap = parmPStatHashMap;
	}

	public Map<String, ShmStatInfo> getResPStatHashMap() {
		return resPStatHashMap;
	}

	public void setResPStatHashMap(Map<String, ShmStatInfo> resPStatHashMap) {
		this.resPStatHashMap = resPStatHashMap;
	}

	@Override
	public String getName() {
		return mchName;
	}

	/**
	 * @see com.seltaza.starring.struct.IResData#print()
	 */
    @Override
	public void print() {
    	System.out.println("mchName:" + mchName);
    	System.out.println("mchStat:" + mchStat);
    	System.out.println("curResNewVer:" + curResNewVer);
    	System.out.println("curParNewVer:" + curParNewVer);

	    // Prints DTA entries first, then parameter and then resource shared-memory entries. Both
	    // shared-memory loops use the same key label, so only this order tells them apart.
	    Iterator<String> iterator = dtaInfoMap.keySet().iterator();
		String key = "";
		while (iterator.hasNext()){
		    key = iterator.next();
		    DtaSyncInfo dtaSyncInfo = dtaInfoMap.get(key);
			System.out.println("dtaSyncInfo.key:" + key);
			dtaSyncInfo.print();
		}
		
	    iterator = parmPStatHashMap.keySet().iterator();
		key = "";
		while (iterator.hasNext()){
		    key = iterator.next();
		    ShmStatInfo shmStatInfo = parmPStatHashMap.get(key);
			System.out.println("shmStatInfo.key:" + key);
			shmStatInfo.print();
		}

	    iterator = resPStatHashMap.keySet().iterator();
		key = "";
		while (iterator.hasNext()){
		    key = iterator.next();
		    ShmStatInfo shmStatInfo = resPStatHashMap.get(key);
			System.out.println("shmStatInfo.key:" + key);
			shmStatInfo.print();
		}
	}
	
	/** 
	 * @see java.lang.Object#clone()
	 * @see com.seltaza.starring.struct.IResData#objectClone()
	 */
    @Override
	public Object objectClone(){
		NodeSyncInfo clone = null;
		try {
			// A shallow copy first. The clone's three map fields still point at this object's maps
			// until each setter below swaps in a new one.
			clone = (NodeSyncInfo)super.clone();

			String key = "";
			Iterator<String> iterator = null;
			
			// Built as ConcurrentHashMap whatever Map type this object holds, so the clone's maps
			// are always concurrent.
			ConcurrentHashMap<String, ShmStatInfo> parmPStatHashMapClone = new ConcurrentHashMap<String, ShmStatInfo>();
		    iterator = parmPStatHashMap.keySet().iterator();
			key = "";

			while (iterator.hasNext()){
			    key = iterator.next();
			    ShmStatInfo shmStatInfo = parmPStatHashMap.get(key);
			    // Skips entries removed between reading the key and the get, keeping null out of
			    // the new map.
			    if (shmStatInfo == null) {
			        continue;
			    }
			    ShmStatInfo shmStatInfoClone = (ShmStatInfo)shmStatInfo.objectClone();
			    parmPStatHashMapClone.put(key, shmStatInfoClone);
			}
			clone.setParmPStatHashMap(parmPStatHashMapClone);
			
			ConcurrentHashMap<String, ShmStatInfo> resPStatHashMapClone = new ConcurrentHashMap<String, ShmStatInfo>();
		    iterator = resPStatHashMap.keySet().iterator();
			key = "";
			while (iterator.hasNext()){
			    key = iterator.next();
			    ShmStatInfo shmStatInfo = resPStatHashMap.get(key);
			    if (shmStatInfo == null) {
			        continue;
			    }
			    ShmStatInfo shmStatInfoClone = (ShmStatInfo)shmStatInfo.objectClone();
			    resPStatHashMapClone.put(key, shmStatInfoClone);
			}
			clone.setResPStatHashMap(resPStatHashMapClone);
			
			// Each DtaSyncInfo clone copies its own service map too, so the whole subtree is
			// copied. For example, a node with 2 DTAs of 3 services each and empty shared-memory
			// maps yields 1 node, 2 DTA and 6 service copies, plus 5 new maps (3 here and 1 per
			// DTA).
			ConcurrentHashMap<String, DtaSyncInfo> dtaInfoMapclone = new ConcurrentHashMap<String, DtaSyncInfo>();
		    iterator = dtaInfoMap.keySet().iterator();
			key = "";
			
			while (iterator.hasNext()){
			    key = iterator.next();
			    DtaSyncInfo dtaSyncInfo = dtaInfoMap.get(key);
			    if (dtaSyncInfo == null) {
			        continue;
			    }
			    DtaSyncInfo dtaSyncInfoclone = (DtaSyncInfo)dtaSyncInfo.objectClone();
				dtaInfoMapclone.put(key, dtaSyncInfoclone);
			}
			
			clone.setDtaInfoMap(dtaInfoMapclone);
			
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
