package com.seltaza.starring.global;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 线程变量容器：按线程 ID 保存各线程自己的变量（如 Dta_Run_Info、LOG_LIST、Trans_Log、icomm）。
 * <p>
 * 容器以线程 ID 为键，值为该线程的变量表；另为每个线程记录一个时间（变量表建立的时间，
 * 日志输出后由 changeTime 刷新），日志缓存管理线程据此判断缓存已存在多久。
 * 线程只读写自己的变量表；getVar(name, threadId) 供监控线程读取其它线程的变量。
 */
public class GVarContainer {

	/**
	 * 线程 ID -> 该线程的变量表
	 */
	private static final ConcurrentHashMap<Long, ConcurrentHashMap<String, Object>> container = new ConcurrentHashMap<Long, ConcurrentHashMap<String, Object>>();

	/**
	 * 线程 ID -> 该线程变量表的时间
	 */
	private static final ConcurrentHashMap<Long, Date> timeMap = new ConcurrentHashMap<Long, Date>();

	private GVarContainer() {
	}

	/**
	 * 在当前线程中保存变量；值为 null 时删除该变量。
	 * 线程第一次保存变量时建立其变量表并记录时间。
	 * @param name 变量名
	 * @param value 变量值
	 */
	public static void setVar(String name, Object value) {
		if (value == null) {
			removeVar(name);
			return;
		}
		Long thid = Thread.currentThread().getId();
		ConcurrentHashMap<String, Object> vars = container.get(thid);
		if (vars == null) {
			timeMap.put(thid, new Date());
			vars = new ConcurrentHashMap<String, Object>();
			ConcurrentHashMap<String, Object> old = container.putIfAbsent(thid, vars);
			if (old != null) {
				vars = old;
			}
		}
		vars.put(name, value);
	}

	/**
	 * 取当前线程的变量
	 * @param name 变量名
	 * @return 变量值，不存在时为 null
	 */
	public static Object getVar(String name) {
		return getVar(name, Thread.currentThread().getId());
	}

	/**
	 * 取指定线程的变量
	 * @param name 变量名
	 * @param threadId 线程 ID
	 * @return 变量值，不存在时为 null
	 */
	public static Object getVar(String name, long threadId) {
		ConcurrentHashMap<String, Object> vars = container.get(threadId);
		if (vars == null || name == null) {
			return null;
		}
		return vars.get(name);
	}

	/**
	 * 删除当前线程的变量
	 * @param name 变量名
	 */
	public static void removeVar(String name) {
		ConcurrentHashMap<String, Object> vars = container.get(Thread.currentThread().getId());
		if (vars != null && name != null) {
			vars.remove(name);
		}
	}

	/**
	 * 清除当前线程的全部变量及其时间
	 */
	public static void clearVar() {
		Long thid = Thread.currentThread().getId();
		container.remove(thid);
		timeMap.remove(thid);
	}

	/**
	 * 取整个容器：线程 ID -> 该线程的变量表
	 */
	public static ConcurrentHashMap<Long, ConcurrentHashMap<String, Object>> getContainer() {
		return container;
	}

	/**
	 * 取指定线程变量表的时间
	 * @param thid 线程 ID
	 * @return 时间，线程无变量表时为 null
	 */
	public static Date getTime(Long thid) {
		return timeMap.get(thid);
	}

	/**
	 * 更新指定线程变量表的时间（该线程的日志缓存输出后调用）
	 * @param thid 线程 ID
	 * @param time 新时间
	 */
	public static void changeTime(Long thid, Date time) {
		// 变量表已被 clearVar 清除的线程不再记录时间
		if (thid != null && time != null && container.containsKey(thid)) {
			timeMap.put(thid, time);
		}
	}
}
