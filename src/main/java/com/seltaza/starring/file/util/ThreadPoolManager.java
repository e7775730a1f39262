/*
 * Creates and wraps one ThreadPool at a time. getThreadPool stores the sizes, builds a bounded
 * ArrayBlockingQueue, a ThreadPoolFullHandler and the default thread factory, shuts down any
 * earlier pool and constructs a new one. remove and the query methods act on that latest pool, so
 * getThreadPool must run first.
 */
package com.seltaza.starring.file.util;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 当前类的功能描述：配置线程池  
 *
 */ 
public class ThreadPoolManager
{
	
	//The Queue size is ( maximumPoolSize + corePoolSize)/2 
	private int queueSize = 0;
	
	private int maximumPoolSize;
	
	private int corePoolSize;
	
	private long keepAliveTime;
	
	private final TimeUnit TIME_UNIT = TimeUnit.SECONDS;
	
	private ThreadPool pool = null;
	
	private BlockingQueue workQueue = null;
	
	private ThreadPoolFullHandler handler = null;
	
	private ThreadFactory threadFactory = null;

	public int getQueueSize()
	{
		return queueSize;
	}

	public void setQueueSize(int queueSize)
	{
		this.queueSize = queueSize;
	}

	public int getMaximumPoolSize()
	{
		return maximumPoolSize;
	}

	public void setMaximumPoolSize(int maximumPoolSize)
	{
		this.maximumPoolSize = maximumPoolSize;
	}

	public int getCorePoolSize()
	{
		return corePoolSize;
	}

	public void setCorePoolSize(int corePoolSize)
	{
		this.corePoolSize = corePoolSize;
	}

	public long getKeepAliveTime()
	{
		return keepAliveTime;
	}

	public void setKeepAliveTime(long keepAliveTime)
	{
		this.keepAliveTime = keepAliveTime;
	}

	/**
	 * 初始化线程池，已有的线程池会被关闭。
	 * @param maxPoolSize 最大线程数
	 * @param minPoolSize 核心线程数
	 * @param kepAliTime 空闲线程存活时间（秒）
	 */
	private void init(int maxPoolSize, int minPoolSize, long kepAliTime)
	{
		
		//Provide Initialized Parameters
		setMaximumPoolSize(maxPoolSize);
		
		setCorePoolSize(minPoolSize);
		
		// Queue capacity is the integer mean of max and core: 10 and 4 give 7. When both sizes are
		// 0 or 1 the capacity is 0, and ArrayBlockingQueue throws IllegalArgumentException.
		setQueueSize((this.getMaximumPoolSize() + this.getCorePoolSize()) / 2);
		
		setKeepAliveTime(kepAliTime);
		
		if(workQueue != null)
		{
			
			// Clearing the old queue before the old pool is shut down drops its waiting tasks, so
			// only tasks already running finish.
			workQueue.clear();
			
			workQueue = null;
			
		}
		
		workQueue = new ArrayBlockingQueue(this.getQueueSize());
		
		// Tasks the new pool rejects go to ThreadPoolFullHandler, whose rejectedExecution is
		// empty, so they are discarded without an error.
		handler = new ThreadPoolFullHandler();
		
		threadFactory = Executors.defaultThreadFactory();
		
		if(pool != null && pool.isShutdown() == false)
		{
			
			pool.shutdown();
			
			pool = null;
			
		}
		
		pool = new ThreadPool(this.getCorePoolSize(), this.getMaximumPoolSize(), this.getKeepAliveTime(), TIME_UNIT,workQueue , threadFactory, handler);

	}	
	
	public boolean remove(Runnable task)
	{
		
		if(pool != null)
		{
		
			return pool.remove(task);
			
		}
	
		return false;
		
	}
	
	/**
	 * Acts on the pool passed in, not the managed field, and leaves the field unchanged.
	 */
	public void shutdown(ThreadPool pool)
	{
		
		if(pool != null)
		{

			if(pool.isShutdown() == false)
			{
				
				pool.shutdown();
				
			}
			
		}
		
	}	
	
	/**
	 * Return ThreadPool instance
	 * @param maxPoolSize
	 * @param minPoolSize
	 * @param kepAliTime
	 * @return
	 */
	
	public ThreadPool getThreadPool(int maxPoolSize, int minPoolSize, long kepAliTime)
	{
		
		this.init(maxPoolSize,minPoolSize,kepAliTime);
		
		return pool;
		
	}
	
	/**
	 * Throws NullPointerException before getThreadPool has run, as do the query methods below.
	 */
	public List<Runnable> shutdownNow()
	{
		
		return pool.shutdownNow();
		
	}
	
	public boolean isShutdown()
	{
		
		return pool.isShutdown();
		
	}
	
	public int getPoolSize()
	{
		
		return pool.getPoolSize();
		
	}
		
	public int getActiveCount()
	{
		
		return pool.getActiveCount();
		
	}
		
	public long getTaskCount()
	{
		
		return pool.getTaskCount();
		
	}
	
}
