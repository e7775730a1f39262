package com.seltaza.starring.file.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 当前类的功能描述：文件服务线程池，由ThreadPoolManager按配置创建
 *
 */
public class ThreadPool extends ThreadPoolExecutor
{
	/**
	 * @param corePoolSize 核心线程数
	 * @param maximumPoolSize 最大线程数
	 * @param keepAliveTime 空闲线程存活时间
	 * @param unit 时间单位
	 * @param workQueue 任务队列
	 * @param threadFactory 线程工厂
	 * @param handler 拒绝任务处理器
	 */
	public ThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
	}
}
