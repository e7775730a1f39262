/*
 * Runnable task that writes one thread's queue of log records to file through BaseLog, after first
 * stamping that thread's time in GVarContainer. When the current log parameters set the debug type
 * to on or delayed, it then traces the task's start and end times. The thread id and queue must be
 * set through the setters before run is called.
 */
package com.seltaza.starring.log;

import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.LogParam;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

public class WriteLogToFile implements Runnable {
	private Long thid;
	/**
	 * Set when the task object is constructed, not when run, so changeTime records the creation
	 * moment.
	 */
	private Date now = new Date();
	private LinkedBlockingQueue<String[]> list;

	public void run() {
		Date now1 = new Date();
		// Parameters come from the current pool version before the write and are only used for the
		// trace check afterwards.
		ParmPool         parmPool  = PoolOperate.getCurrVerParmPool();
	    ESAdmin          esAdmin   = parmPool.getEsadmin();
	    LogParam         logParm   = esAdmin.getLogParam();            
	    GVarContainer.changeTime(thid, now);
		BaseLog baseLog = new BaseLog();
		baseLog.writeLogToFile(thid, list);
		
		SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date now2 = new Date();
		String t1 = fm.format(now1);
		String t2 = fm.format(now2);
		Thread th = Thread.currentThread();
		if (null != logParm && (SystemParameter.DBGTYP_YES == logParm.getDbgTyp() || SystemParameter.DBGTYP_DELAY == logParm.getDbgTyp())) {
			TrcLog.log2("LogCacheManager.log", "当前线程ID:" + th.getId() + " 线程：" + thid + "开始输出日志时间:" + t1 + "输出结束时间:" + t2);
		}
	}
	public Long getThid() {
		return thid;
	}
	public void setThid(Long thid) {
		this.thid = thid;
	}
	public LinkedBlockingQueue<String[]> getList() {
		return list;
	}
	public void setList(LinkedBlockingQueue<String[]> list) {
		this.list = list;
	}

}
