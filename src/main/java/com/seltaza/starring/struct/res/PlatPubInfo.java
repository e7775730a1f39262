package com.seltaza.starring.struct.res;

import com.seltaza.starring.struct.dta.FaultsBlackListInfo;
import com.seltaza.starring.struct.dta.TranMsgInfo;
import com.seltaza.starring.struct.task.TaskRuntime;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plat Pub Info Define
 */
public class PlatPubInfo implements Serializable{
	
	/**
	 * Serializable ID
	 */
	private static final long serialVersionUID = 23448418078183004L;

	/**
	 * local Info
	 */
	private LocalInfo localInfo = new LocalInfo();
	
	/**
	 * Trade Hashmap
	 */
	private Map<String,TranMsgInfo> tradeHashMap = new ConcurrentHashMap<String,TranMsgInfo>();
	
	/**
	 * FaultsBlackList Hashmap
	 */
	private Map<String,FaultsBlackListInfo> blackHashMap = new ConcurrentHashMap<String,FaultsBlackListInfo>();
	
	/**
	 * Resource Hashmap
	 */
	private Map<String,Resource> resHashMap = new ConcurrentHashMap<String,Resource>();
	
	/**
	 * Task Hashmap
	 */
	private Map<String,TaskRuntime> taskHashMap = new ConcurrentHashMap<String,TaskRuntime>();

	/**
	 * data task Hashmap
	 */
	private Map<String,TaskRuntime> dataTaskHashMap = new ConcurrentHashMap<String,TaskRuntime>();
	
	/**
	 * @return the dataTaskHashMap
	 */
	public Map<String, TaskRuntime> getDataTaskHashMap() {
		// Every map here starts as an empty ConcurrentHashMap, and the getters return it as is, so
		// entries are added and removed on the shared instance. Null keys and values are rejected
		// with NullPointerException.
		return dataTaskHashMap;
	}

	/**
	 * @param dataTaskHashMap the dataTaskHashMap to set
	 */
	public void setDataTaskHashMap(
			Map<String, TaskRuntime> dataTaskHashMap) {
		// Setters swap the whole map. Code holding the previous map from a getter keeps working on
		// the old one.
		this.dataTaskHashMap = dataTaskHashMap;
	}

	/**
	 * @return the localInfo
	 */
	public LocalInfo getLocalInfo() {
		// Starts as a new LocalInfo, so it is non-null until replaced.
		return localInfo;
	}

	/**
	 * @param localInfo the localInfo to set
	 */
	public void setLocalInfo(LocalInfo localInfo) {
		this.localInfo = localInfo;
	}

	/**
	 * @return the tradeHashMap
	 */
	public Map<String, TranMsgInfo> getTradeHashMap() {
		return tradeHashMap;
	}

	/**
	 * @param tradeHashMap the tradeHashMap to set
	 */
	public void setTradeHashMap(Map<String, TranMsgInfo> tradeHashMap) {
		this.tradeHashMap = tradeHashMap;
	}

	/**
	 * @return the blackHashMap
	 */
	public Map<String, FaultsBlackListInfo> getBlackHashMap() {
		return blackHashMap;
	}

	/**
	 * @param blackHashMap the blackHashMap to set
	 */
	public void setBlackHashMap(
			Map<String, FaultsBlackListInfo> blackHashMap) {
		this.blackHashMap = blackHashMap;
	}

	/**
	 * @return the resHashMap
	 */
	public Map<String, Resource> getResHashMap() {
		return resHashMap;
	}

	/**
	 * @param resHashMap the resHashMap to set
	 */
	public void setResHashMap(Map<String, Resource> resHashMap) {
		this.resHashMap = resHashMap;
	}

	/**
	 * @return the taskHashMap
	 */
	public Map<String, TaskRuntime> getTaskHashMap() {
		return taskHashMap;
	}

	/**
	 * @param taskHashMap the taskHashMap to set
	 */
	public void setTaskHashMap(Map<String, TaskRuntime> taskHashMap) {
		this.taskHashMap = taskHashMap;
	}
	
}
