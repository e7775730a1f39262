package com.seltaza.starring.file.util;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 当前类的功能描述：ThreadPool异常处理 
 *
 */
public class ThreadPoolFullHandler implements RejectedExecutionHandler
{
	/**
     * 拒绝任务处理器，被拒绝的任务直接丢弃。
     * @param r 被拒绝的任务
     * @param executor 线程池
	 */
	@Override
	public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
	{
	}

}
