/*
 * Keeps a registry of in-flight DRQ transfer messages in the platform's shared trade map, keyed by
 * request id. Adding, removing and the full snapshot in getAllTranMsg all hold one class-wide
 * lock, but the count read does not. Failures while changing the map are printed to the exception
 * log and rethrown as BaseException, with code 12000 for add and 12001 for remove.
 */
package com.seltaza.starring.esb.drq;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.TranMsgInfo;

import java.util.Iterator;
import java.util.Map;

public class TranMsgReg {
	
	/**
	 * Serialises changes and snapshots made through this class only; code reaching the map another
	 * way is not covered.
	 */
	private static final Object lock=new Object();
	/**
	 * 新增DRQ传输消息登记项
	 * @param drq
	 * @throws BaseException
	 */
	public static boolean addTranMsgInfo(DrqMsgInfo drq) throws BaseException {
		try {
			TranMsgInfo tranMsgInfo = new TranMsgInfo();
			tranMsgInfo.setDtaName(drq.getdDtaName());
			tranMsgInfo.setServiceName(drq.getDsvcName());
			tranMsgInfo.setReqId(drq.getReqId());
			// Wall-clock milliseconds at registration, stored beside the caller's timeout.
			tranMsgInfo.setRegTime(System.currentTimeMillis());
			tranMsgInfo.setTimeOut(drq.getTimeOut());
			tranMsgInfo.setType(drq.getqType());
			synchronized (lock) {
				// Remove then put, under the lock, so the new entry replaces any earlier one with
				// the same request id.
				RuntimePool.getInstance().getPlatPubInfo().getTradeHashMap().remove(drq.getReqId());
				RuntimePool.getInstance().getPlatPubInfo().getTradeHashMap().put(drq.getReqId(), tranMsgInfo);
			}			
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			throw new BaseException("12000");
		}		
		return true;
	}

	/**
	 * 删除DRQ传输消息登记项
	 * @param reqId
	 * @throws BaseException
	 */
	public static boolean removeTranMsgInfo(String reqId) throws BaseException {
		try {
			synchronized (lock) {
				RuntimePool.getInstance().getPlatPubInfo().getTradeHashMap().remove(reqId);
			}
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			throw new BaseException("12001");
		}
		return true;
	}
	
	/**
	 * 查询DRQ传输消息登记数目
	 * @throws BaseException
	 */
	public static int getTranMsgNum() throws BaseException{
		return RuntimePool.getInstance().getPlatPubInfo().getTradeHashMap().size();
	}

	/**
	 * 获取所有DRQ传输消息
	 * @throws BaseException
	 */
	public static TranMsgInfo[] getAllTranMsg() throws BaseException {
		TranMsgInfo[] tranMsgInfo;
		synchronized (lock) {
			Map<String,TranMsgInfo> map =RuntimePool.getInstance().getPlatPubInfo().getTradeHashMap();
			// Array size and iteration both sit inside the lock, so adds and removes made through
			// this class cannot change the entry count between them.
			int size =RuntimePool.getInstance().getPlatPubInfo().getTradeHashMap().size();
			tranMsgInfo = new TranMsgInfo[size];

			Iterator<String> it = map.keySet().iterator();
		
			int i = 0;
			while(it.hasNext()){
				String id = it.next();
				tranMsgInfo[i] = map.get(id);
				i++;
			}
		}
		return tranMsgInfo;
	}
}
