/*
 * Background loop that flushes per-thread log caches early. Every scan interval it walks the
 * global container of thread caches, totals the bytes of each thread's queued log text and its age
 * since GVarContainer's recorded time, and hands the queue to a WriteLogToFile task on a cached
 * thread pool when either configured limit is reached. The interval and limits are read once when
 * run starts; stop ends the loop by clearing flag and waking the wait under the same lock.
 */
package com.seltaza.starring.log;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.LogParam;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * <p>Title: LogCacheManager</p>
 * <p>Description: 开启线程监听日志缓存内存大小和缓存保留最大时间的控制</p>
 */
public class LogCacheManager implements Runnable {

	private boolean flag = true;
	private final Object object = new Object();
	// 日志缓存输出线程池
	private ExecutorService ThreadPool = Executors.newCachedThreadPool();

	@Override
	public void run() {
		flag = true;
		System.out.println(SysDef.LINE_SP + "-------------------- 日志缓存管理线程启动成功 --------------------" + SysDef.LINE_SP);
		// 此处修改线程名称
		Thread.currentThread().setName("StarringLog is : " + Thread.currentThread().getId());
		// 监控时间从参数池读取
		ParmPool parmPool = PoolOperate.getCurrVerParmPool();
		ESAdmin esAdmin = parmPool.getEsadmin();
		LogParam logParm = esAdmin.getLogParam();
		// Scan time is in seconds; a value of 0 makes wait(0) block until stop notifies.
		long sleepTime = esAdmin.getScanTime() * 1000;

		// 设置日志缓存保留最大时间
		int logMaxTime = esAdmin.getLogParam().getLogMaxTime();
		// 设置日志缓存保留最大内存
		int logMaxNum = esAdmin.getLogParam().getLogMaxNum();
		TrcLog.log2("LogCacheManager.log", "当前设置最大时间：" + logMaxTime +"S "+ "当前设置最大内存：" + logMaxNum + "M");

		while (flag) {
			synchronized (object) {
				try {
					object.wait(sleepTime);
					if (!flag) {
						System.out.println("-------------------- 停止日志缓存管理线程 --------------------");
						break;
					}
				} catch (InterruptedException e) {
					// An interrupt is only printed and the scan still runs.
					e.printStackTrace();
				}
			}

			// 日志缓存容器，保存线程id（key） 、日志缓存（内容为各线程的生成的日志内容）
			ConcurrentHashMap container = GVarContainer.getContainer();
			// 遍历日志缓存容器，判断各线程日志缓存是否达到配置的时间或内存上限
			Iterator<Map.Entry> entries = container.entrySet().iterator();
			while (entries.hasNext()) {
				// 当前线程日志
				Map.Entry entrie = entries.next();
				// 当前线程ID
				Long thid = (Long) entrie.getKey();
				// 当前线程日志缓存
				ConcurrentHashMap map = (ConcurrentHashMap) entrie.getValue();
				// 当前线程对应日志记录时间
				Date time = GVarContainer.getTime(thid);
				// 日志缓存
				LinkedBlockingQueue<String[]> list = (LinkedBlockingQueue) map.get("LOG_LIST");
				// 计算当前缓存内存大小
				double i = 0.0;
				if (list != null && !list.isEmpty()) {
					for (Iterator<String[]> logList = list.iterator(); logList.hasNext();) {
						String[] log = logList.next();
						if (log != null) {
							// Only the second element of each entry is counted, in bytes of the
							// platform default charset.
							i += log[1].getBytes().length;
						}
					}
					
					// 日志缓存时间
					Date now = new Date();
					// Age in whole seconds; the byte total is then converted to MB, e.g. 3145728
					// bytes gives 3.0.
					long t = (now.getTime() - time.getTime()) / 1000; // 缓存时间(秒)
					// 将存在时间、日志缓存内存大小时实时输出
					i = i / 1024 / 1024; // 缓存内存(Mb)
					// Per-thread size and age are logged only when the debug type is YES or DELAY.
					if (i > 0 && logParm != null && (SystemParameter.DBGTYP_YES == logParm.getDbgTyp() || SystemParameter.DBGTYP_DELAY == logParm.getDbgTyp())) {
						TrcLog.log2("LogCacheManager.log", "当前线程ID:" + thid + "   " + "当前存在时间t：" + t + "S" + "   " + "当前日志缓存内存大小："
								+ String.format("%.4f", i) + "M");
					}
					// A limit of 0 or less is off; with 30 s and 5 MB, a 2 MB cache aged 31 s or a
					// 6 MB cache aged 10 s is flushed.
					if((i > 0) && ((logMaxTime > 0 && t >= logMaxTime) || (logMaxNum > 0 && i >= logMaxNum))){
						if (i > 0 && logParm != null && (SystemParameter.DBGTYP_YES == logParm.getDbgTyp() || SystemParameter.DBGTYP_DELAY == logParm.getDbgTyp())) {
							TrcLog.log2("LogCacheManager.log", "满足条件，提前输出日志！当前线程id："+thid+"   " + "当前存在时间t：" + t + "S" + "   "
									+ "当前日志缓存内存大小：" + String.format("%.4f", i) + "M");
						}
						// 向线程池提交日志输出命令
						WriteLogToFile th1 = new WriteLogToFile();
						th1.setThid(thid);
						th1.setList(list);
						try {
							ThreadPool.submit(th1);
						} catch (Exception e) {
							// A failed submission throws out of run and ends this monitoring
							// thread.
							throw new BaseException("线程：["+thid+"] 日志缓存提前输出失败！");
						}
					}
				}
			}		
		}
	}

	public void stop() {
		synchronized (object) {
			flag = false;
			object.notify();
		}
	}
}
