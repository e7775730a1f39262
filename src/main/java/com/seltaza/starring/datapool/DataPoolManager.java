/*
 * Hands out string IDs for data pools and keeps every live pool in one static map keyed by ID,
 * with per-transaction-name indexes for thread-type and transaction-type pools. requestEpId
 * creates an empty pool, takes an ID from the free list or from a counter, and files the pool
 * under that ID. For those two types it also files the pool under the name. restoreEpId drops one
 * ID from every map and returns it to the free list. restoreEdByDtaName frees the transaction-type
 * IDs of a name but only empties its thread-type pools; these three methods touch the free list
 * and counter only while holding lock.
 */
package com.seltaza.starring.datapool;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.util.StringTool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 池管理类
 *
 */
public class DataPoolManager {
	
	/** 线程池 */
	public static final int THPOOLTYPE = 1;
	/** 交易终极池 */
	public static final int SEPOOLTYPE = 2;
	/** 交易池 */
	public static final int TRPOOLTYPE = 3;
	
	/** 序号 */
	private static int seqNo = 0;
	
	/**
	 * Guards freeList and seqNo, which are a plain ArrayList and int; the ConcurrentHashMaps are
	 * used without it.
	 */
	private static final Object lock = new Object();
	
	private static ConcurrentHashMap<Long, Long> threadSeq = new ConcurrentHashMap<Long, Long>();
	
	/**
	 * Returned directly, so callers read and modify this same shared map; nothing else in this
	 * class uses it.
	 */
	public static ConcurrentHashMap<Long, Long> getThreadSeq() {
		return threadSeq;
	}
	/** 池列表映射（执行器ID和池对象） */
	private static ConcurrentHashMap<String,DataPool> poolList = new ConcurrentHashMap<String,DataPool>();
	/** 空闲列表 */
	private static ArrayList<String> freeList  = new ArrayList<String>();
	/** 线程池(交易名和交易分配池) */
	private static ConcurrentHashMap<String, ConcurrentHashMap<String,DataPool>> threadPool = new ConcurrentHashMap<String, ConcurrentHashMap<String,DataPool>>();
	/** 交易池(交易名和交易分配池) */
	private static ConcurrentHashMap<String, ConcurrentHashMap<String,DataPool>> tranPool = new ConcurrentHashMap<String, ConcurrentHashMap<String,DataPool>>();
	
	
	/**
	 * 根据id 获取对应的池
	 * @param epId
	 * @return
	 */
	public static DataPool getEpById(String epId) {
		// A null or empty ID raises 10001; an ID not in poolList, never issued or already
		// restored, raises 10102.
		if(StringTool.isNullOrEmpty(epId)) {
			throw new BaseException("10001", new Object[] { "epId" });
		}
		
		if(poolList == null) {
			throw new BaseException("10101", new Object[] { epId });
		}
		if(!poolList.containsKey(epId)) {
			throw new BaseException("10102", new Object[] { epId });
		}
		return poolList.get(epId);
	}
	
	/**
	 * 申请池ID
	 * @param type 子池类型
	 * @return
	 * @throws BaseException
	 */
	public static String requestEpId(int type,String dtaName) throws BaseException {
		String epID = null;
		synchronized (lock) {
			epID = getEpID();
		}
		DataPool pool = new DataPool();
		pool.setSubDataPoolType(type);
		ConcurrentHashMap<String, ArrayList<Object>> elementTable = new ConcurrentHashMap<String, ArrayList<Object>>();
		pool.setElementTable(elementTable);
		// Every pool created here, whatever its type, is registered in poolList so getEpById and
		// resetEpId can find it.
		poolList.put(epID, pool);
		TransLog.getInstance().info("requestEpId.epId:%s",epID);
		
		
		ConcurrentHashMap<String,DataPool> dataPoolMap = null;
		// Thread-type and transaction-type pools are also indexed under dtaName so
		// restoreEdByDtaName can find them; any other type, such as SEPOOLTYPE, returns with only
		// the poolList entry.
		if(type == THPOOLTYPE) {
			dataPoolMap = threadPool.get(dtaName);
			if(dataPoolMap == null) {
				dataPoolMap = new ConcurrentHashMap<String,DataPool>();
				// putIfAbsent stops two concurrent first requests for the same name from each
				// installing a map; the loser adopts the winner's map, so neither pool is lost.
				ConcurrentHashMap<String,DataPool> existingMap = threadPool.putIfAbsent(dtaName, dataPoolMap);
				if(existingMap != null) dataPoolMap = existingMap;
			}
		} else if(type == TRPOOLTYPE) {
			dataPoolMap = tranPool.get(dtaName);
			if(dataPoolMap == null) {
				dataPoolMap = new ConcurrentHashMap<String,DataPool>();
				ConcurrentHashMap<String,DataPool> existingMap = tranPool.putIfAbsent(dtaName, dataPoolMap);
				if(existingMap != null) dataPoolMap = existingMap;
			}
		} else {
			return epID;
		}
		dataPoolMap.put(epID, pool);
		return epID;
	}
	
	/**
	 * 生成器ID
	 * @return
	 */
	private static String getEpID() {
		String epID;
		// Freed IDs are reused oldest first before the counter moves; with an empty free list the
		// first call returns "1" and the next "2". Callers must hold lock, since neither the list
		// nor seqNo is synchronised here.
		if(freeList.size()>0) {
			String id = freeList.get(0);
			freeList.remove(0);
			return id;
		} else {
			seqNo++;
			epID = seqNo+"";
			return epID;
		}
	}
	
	/**
	 * 根据交易名释放池
	 * @param dtaName
	 * @return
	 */
	public static boolean restoreEdByDtaName(String dtaName) {
		// 查找交易池等于datName的池
		ConcurrentHashMap<String,DataPool> tranPoolMap = tranPool.get(dtaName);
		if(tranPoolMap != null){
			// Transaction-type pools are discarded and their IDs recycled; the whole name entry is
			// removed after the loop.
			Iterator<String> idKeyList = tranPoolMap.keySet().iterator();
			while(idKeyList.hasNext()){
				String idKey = idKeyList.next();
				poolList.remove(idKey);
				
				synchronized (lock) {//消交易时的id已经是新的了
					//因为该id已经不属于该交易管理了，所以这个id资源其他交易可以申请使用
					freeList.remove(idKey);
					freeList.add(idKey);
				}
			}
		}
		tranPool.remove(dtaName);//跟交易ID有关
		
		ConcurrentHashMap<String,DataPool> threadPoolMap = threadPool.get(dtaName);
		if(threadPoolMap != null){
			// Thread-type pools keep their IDs and poolList entries; resetEpId only clears their
			// element tables, and the name index is then dropped.
			Iterator<String> idKeyList = threadPoolMap.keySet().iterator();
			while(idKeyList.hasNext()){
				String idKey = idKeyList.next();
				resetEpId(idKey);
			}
		}
		threadPool.remove(dtaName);
		
		// A name with no pools is a no-op that still returns true.
		return true;
	}
	
	/**
	 * 
	 * 根据指定的池ID释放池, 并将其加入空闲列表
	 * @param epID 指定的池ID
	 * @return
	 */
	public static boolean restoreEpId(String epID) {
		if(StringTool.isNullOrEmpty(epID)) {
			throw new BaseException("10001", new Object[] { "epID" });
		}
		TransLog.getInstance().info("restoreEpId.epId:%s",epID);
		// The owning name is not known here, so the ID is removed from poolList and from every
		// name's thread and transaction index.
		poolList.remove(epID);
		Iterator<String> threadPoolIt = threadPool.keySet().iterator();
		while(threadPoolIt.hasNext()){
			String key = threadPoolIt.next();
			ConcurrentHashMap<String,DataPool> thdPool = threadPool.get(key);
			thdPool.remove(epID);
		}
		Iterator<String> tranPoolIt = tranPool.keySet().iterator();
		while(tranPoolIt.hasNext()){
			String key = tranPoolIt.next();
			ConcurrentHashMap<String,DataPool> trPool = tranPool.get(key);
			trPool.remove(epID);
		}
		// Same remove-then-add as in restoreEdByDtaName, so restoring an ID twice leaves a single
		// entry.
		synchronized (lock) {
			freeList.remove(epID);
			freeList.add(epID);
		}
		return true;
	}
	
	
	/**
	 * 重置指定的池
	 * @param epID
	 * @return
	 */
	public static boolean resetEpId(String epID) {
		// Unlike restoreEpId, the ID stays registered and the same DataPool object is kept; only
		// its element table is emptied.
		if (!poolList.containsKey(epID)) {
			throw new BaseException("10102", new Object[] { epID });
		}
		DataPool pool = poolList.get(epID);// sProgId对应的池
		if(pool != null)
			pool.getElementTable().clear();
		return true;
	}


	/**
	 * 将指定的池dump到文件中
	 * @param epID 指定的池ID
	 * @param filename 文件名
	 */
	public static void printEpId(String epID, String filename) {
	}

	/**
	 * 将指定的池转化为二进制数据
	 * @param epID 指定的池ID
	 * @return
	 */
	public static byte[] ePToBuf(String epID) {
		return null;
	}

	public static void main(String[] args) {
		String id = DataPoolManager.getEpID();
		id = DataPoolManager.getEpID();
		id = DataPoolManager.getEpID();
		id = DataPoolManager.requestEpId(THPOOLTYPE,"DTA");
		id = DataPoolManager.requestEpId(SEPOOLTYPE,"DTA");
		DataPoolManager.restoreEpId(id);
		id = DataPoolManager.requestEpId(TRPOOLTYPE,"DTA");
		DataPoolManager.restoreEdByDtaName("DTA");
		for (String s : freeList){
		}

	}
	
}
