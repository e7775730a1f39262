/*
 * Runs a pool of correction workers for the AUTOREVS channel on the local machine, sized from that
 * machine's configuration entry. start builds the thread pool, submits one worker per core thread
 * and records each in the shared list. stop clears every listed worker's flag, waits until each
 * reports stopped, then shuts the pool down. getRevsStatus scans the same list.
 */
package com.seltaza.starring.rev;

import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 自动冲正管理类
 * 
 */
public class AutoRevsManger {

	private static AutoRevsManger autoRevsManager = null;

	private List<CorrectionExecutor> list;

	private ESAdmin admin;

	private Executor executor;

	private int corePoolSize;// 核心任务池大小

	private int maximumPoolSize;// 最大任务池

	private String dtaName = "AUTOREVS"; // 自动冲正管道名

	/**
	 * 获取自动冲正实例
	 * 
	 * @return
	 */
	public static AutoRevsManger getInstance() {

		// Created lazily on the first call and shared by every later caller.
		if (autoRevsManager == null) {
			autoRevsManager = new AutoRevsManger();
		}

		return autoRevsManager;
	}

	/**
	 * 启动方法
	 * 
	 */
	public void start() {
		admin = PoolOperate.getCurrVerParmPool().getEsadmin();

		String machineName = RuntimePool.getInstance().getPlatPubInfo()
				.getLocalInfo().getLocMchName();

		DtaParm dtaParm = admin.getDtaParm(dtaName);

		// When the local machine has no entry, start returns before the list is created, so stop
		// and getRevsStatus both find a null list and return at once.
		DtaMch dtaMch = dtaParm.getDtaMchMap().get(machineName);

		// 如果配置文件中不存在当前的服务器，则不启动自动冲正管理
		if (dtaMch == null) {
			return;
		}

		corePoolSize = dtaMch.getInstNum();
		// With instNum 4 and maxInst 8, the queue below holds (8 + 4) / 2 = 6 tasks.
		maximumPoolSize = dtaMch.getMaxInst();
		// 线程活动保持时间
		long keepAliveTime = 3;
		// 任务队列 任务队列长度为核心数与最大数之和的一半
		ArrayBlockingQueue workQueue = new ArrayBlockingQueue((maximumPoolSize + corePoolSize) / 2);
		// A rejected task is never run; only error 10005 is logged.
		RejectedExecutionHandler rejectedHandler = new RejectedExecutionHandler() {
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				ErrLog errLog = new ErrLog();
				errLog.errlog("10005", new Object[0]);
			}
		};

		executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize,
				keepAliveTime, TimeUnit.SECONDS, workQueue,
				Executors.defaultThreadFactory(), rejectedHandler);
		// The list survives repeated start calls, so workers from a later start are appended to
		// earlier ones.
		if (list == null) {
			list = new ArrayList<CorrectionExecutor>();
		}

		// 初始化线程池大小
		for (int i = 0; i < corePoolSize; i++) {
			CorrectionExecutor correctionExecutor = new CorrectionExecutor();
			executor.execute(correctionExecutor);
			list.add(correctionExecutor);
		}
	}

	/**
	 * 关闭线程池
	 */
	public void stop() {

		if (null == list) {
			return;
		}

		Iterator<CorrectionExecutor> iterator = list.iterator();
		List<CorrectionExecutor> tempList = new ArrayList<CorrectionExecutor>();

		while (iterator.hasNext()) {
			CorrectionExecutor c = iterator.next();
			c.setFlag(false);
			tempList.add(c);
		}
		// Each pass removes at most one stopped worker and breaks, because removing during
		// iteration would break the iterator; the loop repeats until every worker has reported
		// stopped.
		do {
			iterator = tempList.iterator();
			while (iterator.hasNext()) {
				CorrectionExecutor c = iterator.next();
				if (c.isStop()) {
					tempList.remove(c);
					break;
				}
			}
		} while (tempList.size() != 0);
		((ThreadPoolExecutor) executor).shutdown();
	}

	/**
	 * 获取自动冲正线程状态
	 * 
	 * @return true存在未停止的冲正线程，false全部已停止或未启动
	 */
	public boolean getRevsStatus() {

		if (null == list) {
			return false;
		}

		Iterator<CorrectionExecutor> iterator = list.iterator();

		while (iterator.hasNext()) {
			CorrectionExecutor c = iterator.next();
			// Returns on the first worker that has not reported stopped.
			if (!c.isStop()) {
				return true;
			}
		}
		return false;
	}
}
