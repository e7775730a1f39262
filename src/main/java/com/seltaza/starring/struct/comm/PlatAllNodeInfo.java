/*
 * Top of the sync-status tree: a sync time string, a lock flag string, and a concurrent map of
 * NodeSyncInfo records, each holding its own DTA and shared-memory records. print writes the two
 * strings and then has each node print itself, so one call dumps the whole tree.
 */
package com.seltaza.starring.struct.comm;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class PlatAllNodeInfo  implements Serializable,Cloneable,IResData{
	private static final long serialVersionUID = 1L;
	private String syncTime;
	private String lockFlag ; 
	public ConcurrentHashMap <String, NodeSyncInfo> getNodeInfoMap() {
		return nodeInfoMap;
	}

	public void setNodeInfoMap(
			ConcurrentHashMap <String, NodeSyncInfo> nodeInfoMap) {
		this.nodeInfoMap = nodeInfoMap;
	}
	/**
	 * Declared after its accessors, but it is initialised at construction like any field, so
	 * getNodeInfoMap returns a map unless setNodeInfoMap was given null.
	 */
	private ConcurrentHashMap <String, NodeSyncInfo> nodeInfoMap  = new ConcurrentHashMap<String, NodeSyncInfo>();

	public String getSyncTime() {
		return syncTime;
	}

	public void setSyncTime(String syncTime) {
		this.syncTime = syncTime;
	}

	public String getLockFlag() {
		return lockFlag;
	}

	public void setLockFlag(String lockFlag) {
		this.lockFlag = lockFlag;
	}

	@Override
	public String getName() {
		return null;
	}
	
	/**
	 * @see com.seltaza.starring.struct.IResData#print()
	 */
    @Override
	public void print(){
    	System.out.println("syncTime:" + syncTime);
    	System.out.println("lockFlag:" + lockFlag);
	    // Nodes print in the map's hash order, not the order they were added.
	    Iterator<String> iterator = nodeInfoMap.keySet().iterator();
		String key = "";
		while (iterator.hasNext()){
		    key = iterator.next();
		    NodeSyncInfo nodeSyncInfo = nodeInfoMap.get(key);
			System.out.println("nodeSyncInfo.key:" + key);
			nodeSyncInfo.print();
		}
	}

    /** 
	 * @see java.lang.Object#clone()
	 * @see com.seltaza.starring.struct.IResData#objectClone()
	 */
	@Override
	public Object objectClone() {
		return null;
	}

	@Override
	public String toXML() {
		return null;
	}
}
