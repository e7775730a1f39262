/*
 * Keeps the single executor pool used for asynchronous expressions, plus a live map from each
 * worker thread's name to the time its current calculation began. initExprServ fetches the Spring
 * bean exprServExecutor and gives its threads the THREAD_NAME_PREFIX name prefix. endExprServ
 * detaches the pool before shutting it down, so getExprExecutor returns null from then on.
 */
package com.seltaza.starring.bpm.exprserv;

import com.seltaza.starring.util.SpringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 异步表达式服务管理类
 * 持有异步表达式执行线程池(Spring bean exprServExecutor)，并记录正在计算表达式的线程及其开始时间。
 */
public class ExprServManger {

	/**
	 * 执行线程名前缀，管理台按此前缀查找线程
	 */
	public static final String THREAD_NAME_PREFIX = "expr_serv-thread-";

	private static ExprServManger exprServManger = null;

	/**
	 * 异步表达式执行线程池
	 */
	private ThreadPoolTaskExecutor exprExecutor;

	/**
	 * 执行中的线程：线程名 -> 开始时间(毫秒)
	 */
	private Map<String, Long> threadInfo = new ConcurrentHashMap<String, Long>();

	/**
	 * 获取异步表达式服务管理实例
	 * 
	 * @return
	 */
	public static synchronized ExprServManger getInstance() {
		if (exprServManger == null) {
			exprServManger = new ExprServManger();
		}
		return exprServManger;
	}

	/**
	 * 初始化异步表达式服务，须先加载AsyExprPool.xml
	 */
	public void initExprServ() {
		ThreadPoolTaskExecutor executor = (ThreadPoolTaskExecutor) SpringUtil.getBean("exprServExecutor");
		executor.setThreadNamePrefix(THREAD_NAME_PREFIX);
		this.exprExecutor = executor;
		System.out.println("异步表达式服务初始化成功，线程池[" + executor.getCorePoolSize() + "-"
				+ executor.getMaxPoolSize() + "]");
	}

	/**
	 * 结束异步表达式服务，关闭线程池
	 */
	public void endExprServ() {
		ThreadPoolTaskExecutor executor = this.exprExecutor;
		// The field is cleared before shutdown, so concurrent submitters already see null. A
		// second call finds null and shuts nothing down, but it still clears the thread map.
		this.exprExecutor = null;
		if (executor != null) {
			executor.shutdown();
		}
		threadInfo.clear();
	}

	public ThreadPoolTaskExecutor getExprExecutor() {
		return exprExecutor;
	}

	public void setExprExecutor(ThreadPoolTaskExecutor exprExecutor) {
		this.exprExecutor = exprExecutor;
	}

	public Map<String, Long> getThreadInfo() {
		return threadInfo;
	}
}
