/*
 * Collects alarm records from business components into one process-wide bounded queue that other
 * code drains through getWarnQueue. The single instance is created lazily under a class lock. A
 * static switch gates both add methods, so records are dropped silently until setWarnFlag(true) is
 * called.
 */
package com.seltaza.starring.mons.warn;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 告警信息池，负责接收业务组件发送过来的告警信息<br>
 * 
 */
public class WarnInfoPool {

	private static WarnInfoPool pool = null;
	private LinkedBlockingQueue<WarnInfo> warnQueue;
	
	private static boolean warnFlag = false;
	
	public static void setWarnFlag(boolean warnFlag) {
		WarnInfoPool.warnFlag = warnFlag;
	}

	/**
	 * 获取实例，如果为空则另起一个实例
	 * @return 告警信息池实例
	 */
	public static synchronized WarnInfoPool getInstance() {
		if(pool==null) {
			pool = new WarnInfoPool();
		}
		return pool;
	}
	
	/**
	 * 防止其他类创建该对象实例
	 */
	private WarnInfoPool() {
		warnQueue = new LinkedBlockingQueue<WarnInfo>(99999999);
	}
	
	/**
	 * 当没有告警信息对象的时候，也可以通过该方法来插入告警信息<br>
	 * 仅在告警开关打开时入队<br>
	 * @param warnDesc
	 */
	public void addWarnInfo(String time, int warnType, String warnCode, int warnLevel, String warnDesc) {
		if(warnFlag) {
			// Fields not passed here keep the WarnInfo defaults, such as tenant "Tenant" and
			// category and level 2.
			WarnInfo info = new WarnInfo();
			info.setTime(time);
			info.setWarnType(warnType);
			info.setWarnCode(warnCode);
			info.setWarnLevel(warnLevel);
			info.setWarnDesc(warnDesc);
			// add throws IllegalStateException once the 99999999 capacity is reached, rather than
			// blocking or dropping.
			warnQueue.add(info);
		}
	}
	
	/**
	 * 当有告警信息对象的时候，调用该方法<br>
	 * 将告警信息传递到告警池中，仅在告警开关打开时入队<br>
	 * @param warnInfo
	 */
	public void addWarnInfo(WarnInfo warnInfo) {
		if(warnFlag) {
			warnQueue.add(warnInfo);
		}
	}
	
	/**
	 * 返回当前告警信息队列
	 * @return 告警信息队列
	 */
	public LinkedBlockingQueue<WarnInfo> getWarnQueue() {
		return warnQueue;
	}
}
