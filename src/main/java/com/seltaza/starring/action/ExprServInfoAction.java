/*
 * Monitors and resets the thread pool that runs asynchronous expression services, held by the
 * ExprServManger singleton. Queries report pool sizes and counts, or a page of running threads
 * with their start time and elapsed time, taken from the manager's map of thread name to start
 * millis. Resets stop live threads found by walking thread groups from the current group up to the
 * root, and clear the manager's records. restoreInfo can also rebuild the executor from the Spring
 * configuration file. Threads are recognised by the "expr_serv-thread-" name prefix, which
 * restoreInfo also sets on the new executor.
 */
package com.seltaza.starring.action;

import com.seltaza.starring.bpm.exprserv.ExprServManger;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.respool.spring.LoadSpringFile;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class ExprServInfoAction extends BaseAction {
	// 创建序列化属性
	private static final long serialVersionUID = 7051887632214423832L;

	private Map<String, Object> retMap = new HashMap<String, Object>();

	/**
	 * Scratch list and row map kept as fields. Each query handler replaces them with fresh
	 * instances before filling them.
	 */
	private List<Object> list;
	private Map<String, Object> map;
	private String threadName;

	/**
	 * 查询异步表达式服务执行线程池基本信息
	 */
	public String queryInfo() {
		list = new ArrayList<Object>();
		map = new HashMap<String, Object>();

		ExprServManger instance = ExprServManger.getInstance();
		ThreadPoolTaskExecutor exprExecutor = instance.getExprExecutor();
		// With no executor the map stays empty, yet the call still reports success with one empty
		// row.
		if (null != exprExecutor) {
			map.put("minPoolSize", exprExecutor.getCorePoolSize());
			map.put("maxPoolSize", exprExecutor.getMaxPoolSize());
			map.put("activeCount", exprExecutor.getActiveCount());
			map.put("poolSize", exprExecutor.getPoolSize());
			// Counts the tasks waiting in the executor's queue, not the running ones.
			map.put("waitTaskNum", exprExecutor.getThreadPoolExecutor().getQueue().size());
			map.put("keepAliveSeconds", exprExecutor.getKeepAliveSeconds());
		}
		list.add(map);
		retMap = result("success", "查询机器[" + getLocalMachineName() + "]下异步表达式执行信息成功", list, retMap);
		return "success";
	}

	/**
	 * 复位异步表达式连接
	 */
	public String restoreInfo() {
		ExprServManger instance = ExprServManger.getInstance();
		// 停止执行任务
		if (null != instance.getExprExecutor()) {
			// Pending tasks are removed from the queue. Tasks already running are handled by
			// stopping their threads below.
			instance.getExprExecutor().getThreadPoolExecutor().getQueue().clear();
		}
		List<Thread> threads = this.findThreads();
		Iterator<Thread> threadIter = threads.iterator();
		while (threadIter.hasNext()) {
			Thread next = threadIter.next();
			next.stop();
		}
		// Cleared after the threads are stopped, so queryThreadInfo then lists no threads.
		instance.getThreadInfo().clear();
		// 获取系统配置参数加载类
		LoadSpringFile loadSpring = (LoadSpringFile) SpringUtil.getBean("loadSpring");
		// 加载异步表达式配置信息到Spring xml文件中
		loadSpring.loadSpringFile(SysDef.WORK_DIR + File.separator + "etc" + File.separator + "AsyExprPool.xml");
		// 获取异表达式执行线程池
		ThreadPoolTaskExecutor exprExecutor = (ThreadPoolTaskExecutor) SpringUtil.getBean("exprServExecutor");
		// Must match the prefix findThreads searches for, or a later restoreInfo would not find
		// the new pool's threads.
		exprExecutor.setThreadNamePrefix("expr_serv-thread-");
		// 将实时获取到的配置信息设置到内存中
		instance.setExprExecutor(exprExecutor);
		retMap = result("success", "复位机器[" + getLocalMachineName() + "]下异步表达式线程池成功", "", retMap);
		return "success";
	}

	/**
	 * 查询所有执行中线程组信息
	 */
	public String queryThreadInfo() {

		// Both headers are required. There is no parameter fallback or default, and parseInt
		// throws on a missing or non-numeric value.
		int start = Integer.parseInt(this.getHeader("start"));
		int limit = Integer.parseInt(this.getHeader("limit"));
		Map<String, Long> threadInfo = ExprServManger.getInstance().getThreadInfo();
		// 初始化
		int index = 0;
		int last = 0;
		// last is the exclusive end index of the page. Example: with 25 threads, start 10 and
		// limit 10, last is 20, so the keys at positions 10 to 19 in the map's iteration order are
		// returned.
		if (threadInfo.size() > (start + limit)) {
			last = start + limit;
		} else {
			last = threadInfo.size();
		}
		list = new ArrayList<Object>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		Iterator<String> iterator = threadInfo.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			if (index < last) {
				if (start <= index) {
					map = new HashMap<String, Object>();
					map.put("threadName", key);

					map.put("beginTime", sdf.format(threadInfo.get(key)));
					// Elapsed time is now minus the recorded start millis, formatted by
					// formatTime.
					map.put("times", formatTime(System.currentTimeMillis() - threadInfo.get(key)));

					list.add(map);
				}
				index++;
			} else {
				break;
			}
		}

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("roots", list);
		result.put("count", threadInfo.size());

		retMap = result("success", "查询机器[" + getLocalMachineName() + "]下异步表达式执行信息成功", result, retMap);
		return "success";
	}

	/**
	 * 通过线程名称来杀死线程
	 */
	public String reseThreadByName() {
		Thread thread = this.findThread(threadName);
		if (null != thread) {
			thread.stop();
		}
		ExprServManger instance = ExprServManger.getInstance();
		// The record is removed whether or not a live thread with that name was found.
		if (instance.getThreadInfo().containsKey(threadName)) {
			instance.getThreadInfo().remove(threadName);
		}
		retMap = result("success", "复位机器[" + getLocalMachineName() + "]下异步表达式线程[" + threadName + "]成功", "", retMap);
		return "success";
	}

	/**
	 * 格式化时间
	 * 
	 * @param ms
	 *            需要格式化的时间
	 * @return 格式化以后的时间
	 */
	private String formatTime(long ms) {
		// 初始化时间变量
		int ss = 1000;
		int mi = ss * 60;
		int hh = mi * 60;
		int dd = hh * 24;
		// 进行格式化
		if (ms < 0) {
			ms = 0;
		}
		// Example: 90061001 ms gives 1 day and leaves 3661001, which gives 1 hour and leaves
		// 61001. That gives 1 minute, then 1 second, leaving 1 ms, printed as "1d 1h 1m 1s 1ms ".
		long day = ms / dd;
		long hour = (ms - day * dd) / hh;
		long minute = (ms - day * dd - hour * hh) / mi;
		long second = (ms - day * dd - hour * hh - minute * mi) / ss;
		long milliSecond = ms - day * dd - hour * hh - minute * mi - second * ss;
		StringBuffer buff = new StringBuffer();
		buff.append((day > 0 ? day : 0) + "d ");
		buff.append((hour > 0 ? hour : 0) + "h ");
		buff.append((minute > 0 ? minute : 0) + "m ");
		buff.append((second > 0 ? second : 0) + "s ");
		buff.append((milliSecond > 0 ? milliSecond : 0) + "ms ");
		return buff.toString();
	}

	/**
	 * 获取符合表达式服务线程组线程对象
	 */
	private List<Thread> findThreads() {
		List<Thread> list = new ArrayList<Thread>();
		Thread[] threads;
		ThreadGroup group = Thread.currentThread().getThreadGroup();
		while (group != null) {
			// Sized 20% above the active count because enumerate drops threads that do not fit,
			// and the count is only an estimate.
			threads = new Thread[(int) (group.activeCount() * 1.2)];
			// Each ancestor's recursive enumeration lists the threads of inner groups again, so
			// the result can hold the same thread more than once.
			int count = group.enumerate(threads, true);
			for (int i = 0; i < count; i++) {
				String threadName = threads[i].getName();
				if (null != threadName && threadName.startsWith("expr_serv-thread-")) {
					list.add(threads[i]);
				}
			}
			group = group.getParent();
		}
		return list;
	}

	/**
	 * 按名称获取线程对象
	 */
	private Thread findThread(String threadName) {

		// A null or empty name returns null without scanning any group.
		if (StringTool.isNullOrEmpty(threadName)) {
			return null;
		}
		Thread[] threads;
		ThreadGroup group = Thread.currentThread().getThreadGroup();
		while (group != null) {
			threads = new Thread[(int) (group.activeCount() * 1.2)];
			int count = group.enumerate(threads, true);
			for (int i = 0; i < count; i++) {

				// The first exact name match is returned, searching the current group before its
				// ancestors.
				if (threadName.equals(threads[i].getName())) {
					return threads[i];
				}
			}
			group = group.getParent();
		}
		return null;
	}

	public Map<String, Object> getRetMap() {
		return retMap;
	}

	/**
	 * @return the threadName
	 */
	public String getThreadName() {
		return threadName;
	}

	/**
	 * @param threadName
	 *            the threadName to set
	 */
	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

}
