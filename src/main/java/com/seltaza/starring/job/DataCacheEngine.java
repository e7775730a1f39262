/*
 * Schedules job executors. Callers add executors with putOne, and a scanner thread started by
 * start() checks the queue again and again, handing ready executors to a bounded thread pool. When
 * an executor finishes, it is either put back in the queue or released. The queue, the running map
 * and the scanner's waits share one static lock, and notifyAll on that lock wakes the scanner when
 * work arrives or when the engine stops. Serial jobs are limited to one running instance, either
 * per machine through the running map or across machines through a Redis hash lock, and each step
 * is recorded in a second Redis hash. refresh() must run while the engine is stopped and before
 * start(), because it supplies the pool sizes.
 */
package com.seltaza.starring.job;

import com.seltaza.starring.data.data.DataCacheManager;
import com.seltaza.starring.data.redis.RedisClientTemplate;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.task.AutoTaskInfo;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DataCacheEngine {
	
	/***
     * 引擎状态
     *
     */
    public static enum STATUS{
    	
    	/** 停止 */
    	STOPING, 
    	/** 运行 */
    	RUNNING;
    }
    
    /** 模板日期 */
	private final String DATETEMPLATE = "yyyy-MM-dd HH:mm:ss.SSS";
	
    /**
     * Created lazily by getInstance() and returned on every later call.
     */
    protected static DataCacheEngine engine = null;
    
    private IJobExecutorFactory factory = null;
    
    /**
     * 任务调度队列
     */
    private final List<IJobExecutor> queue = new ArrayList<IJobExecutor>();

    /**
     * 正在运行的任务
     */
    private final Map<String, List<IJobExecutor>> runningMap = new ConcurrentHashMap<String, List<IJobExecutor>>();

    /**
     * Guards queue and runningMap, and is the monitor the scanner waits on; putOne, finishing
     * runners and stop() call notifyAll on it to wake the scanner.
     */
    private static final Object lock = new Object();


    /**
     * 线程池
     */
    private ThreadPoolExecutor threadPool = null;

    /**
     * Counts dispatched runners that have not finished: checkQueue increments it before execute,
     * each runner decrements it at the end, and stop() sets it to 0; checkQueue dispatches only
     * while it is below maxRunnerSize.
     */
    private AtomicInteger jobCount = new AtomicInteger();


    /**
     * 常驻执行任务实例数
     */
    private int minRunnerSize = 0;

    /**
     * 最大执行实例数
     */
    private int maxRunnerSize = 0;

    /**
     * Limit on queued executors that putOne checks; a value of 0, as it is before refresh(), means
     * no limit.
     */
    private int poolSize = 0;

    /**
     * Smallest scan period, in milliseconds, that start() accepts.
     */
    protected static int MIN_CYCLE = 500;

    private Thread scanner = null;

    /**
     * start() sets RUNNING and stop() sets STOPING; the scanner loop reads it to decide whether to
     * continue, and runners read it to decide whether to requeue.
     */
    private STATUS status = STATUS.STOPING;
    
    /**
     * Spring bean name of the Redis client used for cluster serial locks; checkQueue throws 14109
     * when it is empty and a cluster-queue job needs it.
     */
    private String clusterDB = "";
    
    private static String trcLogName = DataCacheEngine.class.getSimpleName() + ".log";
    
    protected DataCacheEngine(){
    	
    }
    
    
    public void refresh() throws BaseException {
        // Sizes may only change while stopped, because start() builds the thread pool from them.
        if (status != STATUS.STOPING) {
            throw new BaseException("14101", new Object[]{"refresh"});
        }
        // Values come from the DATATASK parameter entry for the local machine name.
        DtaParm dtaParm = PoolOperate.getParmPool().getEsadmin().getDtaParm("DATATASK");
        DtaMch dtaMch = dtaParm.getDtaMch(RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName());
        this.minRunnerSize = dtaMch.getInstNum();
        this.maxRunnerSize = dtaMch.getMaxInst();
        this.clusterDB = dtaParm.getClusterDB();
        //最大为要执行的个数的10倍
        this.poolSize = maxRunnerSize * 10;
    }
    
    /**
     * 单例模式 缓存加载引擎
     * @return
     */
    public static DataCacheEngine getInstance(){
    	if(engine == null){
    		engine = new DataCacheEngine();
    	}
    	return engine;
    }
    
    /**
     * 	检测任务，达到执行条件后把任务放入执行队列
     * @throws BaseException
     */
    private void checkQueue()throws BaseException{
    	// One timestamp serves the whole pass, so every timeout and readiness check compares
    	// against the same instant.
    	Date now = new Date();
    	synchronized(lock){
    		Iterator<IJobExecutor> it = queue.iterator();
    		while (it.hasNext()) {
    			IJobExecutor executor = it.next();
    			//超时的任务移出队列并释放
    			if(executor.isTimeout(now)){
    				it.remove();
    				executor.release();
    			}
    			// Once maxRunnerSize runners are active, nothing more is dispatched in this pass,
    			// and the remaining executors wait for a later scan.
    			if (jobCount.get() < maxRunnerSize) {
    				if (executor.isPrepared(now)) {
    					//串行处理的判断
    					if(executor.isSerial()){ 
    						// On the master machine, serial means one running instance per
    						// executor name, judged from runningMap.
    						if(executor.isMastMachine()){
    	    					List<IJobExecutor> jobList = runningMap.get(executor.getName());
	    						if(null != jobList && !jobList.isEmpty()){
	    							TrcLog.log(trcLogName,executor.getInfo().getTaskInfo().getName()+"任务已有运行中实例，放弃本次触发", new Object[0]);
	    							// If the task's isQueue setting is false, the skipped trigger
	    							// is dropped; otherwise the executor stays queued and is
	    							// retried on a later scan.
	    							if(!DataCacheManager.getInstance().getDataTaskHashMap().get(executor.getInfo().getTaskInfo().getName()).getIsQueue()){
	    								it.remove();
	    								TrcLog.log(trcLogName,executor.getInfo().getTaskInfo().getName()+"删除此任务", new Object[0]);
	    							}
    								continue;
	    						}
    						}else{
    							// Off the master machine, cluster-queue jobs must first win a
    							// Redis lock shared by all machines.
    							if(executor.isClusterQueue()){
    								String taskName = executor.getInfo().getTaskInfo().getName();
    								if(StringTool.isNullOrEmpty(clusterDB)){
    									throw new BaseException("14109",new Object[]{ taskName });
    								}
    								RedisClientTemplate redis = (RedisClientTemplate) SpringUtil.getBean(clusterDB);
    								AutoTaskInfo info = new AutoTaskInfo(); 
    								info.setAutoTaskName(taskName);
    								String mchName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
    								info.setMchName(mchName);
    								SimpleDateFormat df = new SimpleDateFormat(DATETEMPLATE);
    								String getLockTime = df.format(new Date());
    								info.setGetLockTime(getLockTime);
    								boolean lock = getlock(redis, info);
    								if(lock){
    									info.setStatus("2");
    					    			String json = JSONObject.toJSON(info).toString();
    									// Each state change goes into DATA_CACHE_TASK_INFO under
    									// the field taskName|machine|timestamp; status 2 marks the
    									// lock as taken, and the info is stored on the executor so
    									// the runner can update it.
    									redis.hset("DATA_CACHE_TASK_INFO", taskName+"|"+mchName+"|"+getLockTime, json);
    									executor.setTaskInfo(info);
    								}else{
	    								TrcLog.log(trcLogName,executor.getInfo().getTaskInfo().getName()+"任务集群串行锁已被占用，放弃本次触发", new Object[0]);
	    								if(!DataCacheManager.getInstance().getDataTaskHashMap().get(executor.getInfo().getTaskInfo().getName()).getIsQueue()){
	    									it.remove();
	    									TrcLog.log(trcLogName,"集群串行任务["+executor.getInfo().getTaskInfo().getName()+"]删除此任务", new Object[0]);
	    								}
	    								//如果未获取到锁则释放，将状态修改为取锁失败
	    								info.setStatus("1");
					    				String json = JSONObject.toJSON(info).toString();
					    				redis.hset("DATA_CACHE_TASK_INFO", taskName+"|"+mchName+"|"+getLockTime, json);
	    								executor.queueRelease();
	    								continue;
    								}
    							}
    						}
    					}
    					// The executor leaves the queue and is listed under its name in runningMap
    					// before submission, so the serial check on the next pass sees it as
    					// running.
    					it.remove();
    					List<IJobExecutor> jobList = runningMap.get(executor.getName());
						if(null == jobList){
							jobList = new ArrayList<IJobExecutor>();
			    			runningMap.put(executor.getName(), jobList);
						}
						jobList.add(executor);
						Runnable runner = getRunner(executor);
						// Incremented before execute; the runner decrements it when it finishes.
						jobCount.incrementAndGet();
						threadPool.execute(runner);
    				}
				}
    		}
    	}
    	
    }
    
    public boolean getlock(RedisClientTemplate redis,AutoTaskInfo info){
    	// HSETNX writes the field only when it is absent and then returns 1, or returns 0 if
    	// another machine holds it, so one holder per task name keeps the lock until a runner
    	// deletes it with HDEL.
    	Long result = redis.hsetnx("DATA_CACHE_TASK_LOCK", info.getAutoTaskName(), JSONObject.toJSON(info).toString());
    	if(result == 1){
    		return true;
    	}
    	return false;
    }
    
    /**
     * 返回任务对应的执行引擎
     * @param executor
     * @return
     */
    protected Runnable getRunner(final IJobExecutor executor){
    	
    	// Each run records its start, calls doJob, frees the cluster lock, records its end, leaves
    	// runningMap, is then requeued or released, decrements jobCount, writes the log file and
    	// clears the global variables.
    	return new Runnable() {
			
			@Override
			public void run() {

				String logName ="DataCacheJobEngine.log";
				RedisClientTemplate redis = null;
				// This is the same condition under which checkQueue took the Redis lock and set
				// the task info, so getTaskInfo() is filled here.
				boolean flag =  executor.isSerial() && executor.isClusterQueue() && !executor.isMastMachine();
		    	if(flag){
		    		redis = (RedisClientTemplate) SpringUtil.getBean(clusterDB);
		    		AutoTaskInfo info =executor.getTaskInfo();
		    		// Status 3, with the start time, marks the job as running.
		    		info.setStatus("3");
		    		SimpleDateFormat df = new SimpleDateFormat(DATETEMPLATE);
		    		String startTime = df.format(new Date());
		    		info.setStartTime(startTime);
 					String json = JSONObject.toJSON(info).toString();
					redis.hset("DATA_CACHE_TASK_INFO", info.getAutoTaskName()+"|"+info.getMchName()+"|"+startTime, json);
		    	}
		    	Thread.currentThread().setName("datatask id is " + Thread.currentThread().getId());
				long timeNum1 = System.currentTimeMillis();
				DtaInfo dataInfo =DtaInfo.getInstance();
		    	dataInfo.getDtaName();
		    	boolean failed = false;
		    	try{
		    		 executor.doJob();
		    	}catch(Exception e){
		    		// A failed refresh ends this job like a final one: released below, its engine
		    		// thread freed. The next trigger refreshes again.
		    		failed = true;
		    		e.printStackTrace(BaseLog.getExpOut());
		    	}finally{
		    		// The cluster lock is deleted as soon as doJob returns or throws, so other
		    		// machines can take the task; status 5 records the release, and status 6 with
		    		// the exception message records a failed HDEL.
		    		if(flag && null != redis ){
		    			String taskName = executor.getInfo().getTaskInfo().getName();
		    			try{
		    				redis.hdel("DATA_CACHE_TASK_LOCK",taskName);
		    				AutoTaskInfo info =executor.getTaskInfo();
				    		info.setStatus("5");
				    		SimpleDateFormat df = new SimpleDateFormat(DATETEMPLATE);
				    		String getLockTime = df.format(new Date());
		    				String json = JSONObject.toJSON(info).toString();
		    				redis.hset("DATA_CACHE_TASK_INFO", info.getAutoTaskName()+"|"+info.getMchName()+"|"+getLockTime, json);
		    			}catch(Exception e){
		    				AutoTaskInfo info =executor.getTaskInfo();
				    		info.setStatus("6");
				    		info.setExceptionInfo(e.getMessage());
				    		SimpleDateFormat df = new SimpleDateFormat(DATETEMPLATE);
				    		String getLockTime = df.format(new Date());
		    				String json = JSONObject.toJSON(info).toString();
		    				redis.hset("DATA_CACHE_TASK_INFO", info.getAutoTaskName()+"|"+info.getMchName()+"|"+getLockTime, json);
		    				TrcLog.log(trcLogName, "集群串行任务["+taskName+"]执行完成，删除锁失败！", new Object[0]);
		    			}
		    		}
		    	}
				DtaInfo dataInfo1 =DtaInfo.getInstance();
				// Puts the DtaInfo name back to DATATASK and, below, clears its log path.
				dataInfo1.setDtaName("DATATASK");
		    	if(flag && null != redis){
		    		AutoTaskInfo info =executor.getTaskInfo();
		    		// Status 4, with the end time, marks completion.
		    		info.setStatus("4");
		    		SimpleDateFormat df = new SimpleDateFormat(DATETEMPLATE);
		    		String endTime = df.format(new Date());
		    		info.setEndTime(endTime);
		    		String json = JSONObject.toJSON(info).toString();
					redis.hset("DATA_CACHE_TASK_INFO", info.getAutoTaskName()+"|"+info.getMchName()+"|"+endTime, json);
		    	}
		    	dataInfo1.setLogpath(null);
		    	// Both log lines are written after the job; the elapsed value is milliseconds from
		    	// just before doJob to this point.
		    	TrcLog.log(logName,executor.getInfo().getTaskInfo().getName()+"-----缓存任务开始!", new Object[0]);
				long timeNum2 = System.currentTimeMillis();
				TrcLog.log(logName,executor.getInfo().getTaskInfo().getName()+"-----缓存任务结束! 耗时--"+(timeNum2-timeNum1), new Object[0]);
				// Removal runs under the lock so it does not interleave with checkQueue's reads of
				// and additions to these lists.
				synchronized (lock) {
					List<IJobExecutor> list = runningMap.get(executor.getName());
					if(null != list){
						list.remove(executor);
					}
				}
				// The executor is requeued for its next trigger only while the engine runs, the
				// executor is not final and doJob did not throw; in every other case it is
				// released.
				if(status == STATUS.RUNNING && !executor.isFinal() && !failed){
					synchronized (lock) {
						queue.add(executor);
						lock.notifyAll();
					}
				} else {
					if(flag && null != redis){
		    			String taskName = executor.getInfo().getTaskInfo().getName();
		    			try{
		    				redis.hdel("DATA_CACHE_TASK_LOCK",taskName);
		    				AutoTaskInfo info =executor.getTaskInfo();
				    		info.setStatus("5");
				    		SimpleDateFormat df = new SimpleDateFormat(DATETEMPLATE);
				    		String getLockTime = df.format(new Date());
		    				String json = JSONObject.toJSON(info).toString();
		    				redis.hset("DATA_CACHE_TASK_INFO", info.getAutoTaskName()+"|"+info.getMchName()+"|"+getLockTime, json);
		    			}catch(Exception e){
		    				AutoTaskInfo info =executor.getTaskInfo();
				    		info.setStatus("6");
				    		info.setExceptionInfo(e.getMessage());
				    		SimpleDateFormat df = new SimpleDateFormat(DATETEMPLATE);
				    		String getLockTime = df.format(new Date());
		    				String json = JSONObject.toJSON(info).toString();
		    				redis.hset("DATA_CACHE_TASK_INFO", info.getAutoTaskName()+"|"+info.getMchName()+"|"+getLockTime, json);
		    				TrcLog.log(trcLogName, "集群串行任务["+taskName+"]执行完成，删除锁失败！", new Object[0]);
		    			}
		    		}
					executor.release();
				}
				// 引擎线程数递减
				jobCount.decrementAndGet();
				try {
					//向文件写日志
					BaseLog log = new BaseLog();
					// Logging failures are printed and do not stop the cleanup that follows.
					log.writeLogToFile(); 
				} catch (Exception expt){
					expt.printStackTrace(BaseLog.getExpOut());
				}
				// 清除全局变量
				GVarContainer.clearVar();
			}
		};
    }
    
    /**
     * 将任务加入调度队列
     */
    public void putOne(JobInfo jobInfo)throws BaseException{
    	// Jobs are accepted only while running.
    	if(status != STATUS.RUNNING){
    		throw new BaseException("14101", new Object[]{"执行自动任务"});
    	}
    	// For example, with a limit of 40 and 40 executors already queued, the next put is refused
    	// with 14102.
    	if(poolSize != 0 && queue.size() >= poolSize){ // pool已满
    		throw new BaseException("14102",new Object[]{jobInfo.getJobGroup()+jobInfo.getJobName()});
    	}
    	IJobExecutor executor = this.factory.getInstance(jobInfo);
    	synchronized (lock) {
    		queue.add(executor);
    		// Wakes the scanner, which may be waiting with no timeout on an empty queue.
    		lock.notifyAll();
    	}
    }
    
    /**
     * Removes every queued executor with this name; executors already handed to the pool are not
     * touched by this call.
     */
    public void deleteOne(String jobName) {
        synchronized (lock) {
            Iterator<IJobExecutor> iterator = queue.iterator();
            while (iterator.hasNext()) {
                IJobExecutor executor = iterator.next();
                if (executor.getName().equals(jobName)) {
                    iterator.remove();
                    executor.queueRelease();
                }
            }
        }
    }
    
    /**
     * 启动引擎，创建线程池和检测线程
     */
    public void start(final int cycle)throws BaseException{
    	// Rejects a cycle under MIN_CYCLE and a missing factory before any state changes.
    	if(cycle < MIN_CYCLE){
    		throw new BaseException("14105", new Object[]{ "cycle",cycle });
        }
        if(factory == null){
       	 	throw new BaseException("14105", new Object[]{ "factory","null" });
        }
        synchronized (lock) {
        	// The status check and the switch to RUNNING happen under the lock, so two concurrent
        	// start calls cannot both get through.
        	if (status != STATUS.STOPING) {
               throw new BaseException("14101", new Object[]{ "启动自动任务引擎" });
            }
	        status = STATUS.RUNNING;
	    	// Core threads come from instNum and the maximum from maxInst, and idle extra threads
	    	// end after 3 seconds; the work queue holds (min+max)/2 runnables, for example 3 for 2
	    	// and 4, and ThreadPoolExecutor and ArrayBlockingQueue throw if the maximum or that
	    	// capacity is 0.
	    	threadPool = new ThreadPoolExecutor(this.minRunnerSize, 
	    										this.maxRunnerSize, 
	    										3, 
	    										TimeUnit.SECONDS, 
	    										new ArrayBlockingQueue<Runnable>((this.minRunnerSize+this.maxRunnerSize)/2), 
	    										Executors.defaultThreadFactory(),
				    							new RejectedExecutionHandler(){
	    	    									@Override
	    	    									public void rejectedExecution(Runnable r, ThreadPoolExecutor executor){
	    	    										// A rejected runnable is only logged with error
	    	    										// 10005; it does not run.
	    	    										ErrLog errLog = new ErrLog();
    													errLog.errlog("10005", new Object[0]);
	    	    									}
				    							});
	    	//启动开始检测
	    	scanner = new Thread(){
	    		@Override
	    		public void run(){
	    			// After each checkQueue pass, the scanner waits on the lock: with no timeout
	    			// when the queue is empty, otherwise for cycle milliseconds so timeouts and
	    			// readiness are checked again.
	    			while(status == STATUS.RUNNING){
	    				Thread.currentThread().setName("JobEngine id is " + Thread.currentThread().getId());	
	    				try{
	    					checkQueue();
	    				}catch(Exception e){
	    					e.printStackTrace(BaseLog.getExpOut());
	    				}
	    				synchronized (lock){
	    					try {
	    						// This is checked again under the lock, so a stop() that ran
	    						// during checkQueue ends the loop instead of leaving the scanner
	    						// waiting.
	    						if(status != STATUS.RUNNING){
	                        		break;
	                        	}
	    						if(queue.isEmpty()){
	    							lock.wait();
	    						}else{
	    							lock.wait(cycle);
	    						}
							} catch (InterruptedException e) {
								e.printStackTrace(ErrLog.getExpOut());
							}
	    				}
	    			}
	    		};
	    	};
	    	scanner.start();
	    }
    }
    
    /**
     * 停止引擎，释放队列中的任务
     * @throws BaseException
     */
    public void stop()throws BaseException{
    	
        synchronized (lock) {
        	if(status == STATUS.STOPING){
        		return;
        	}
            status = STATUS.STOPING;
			// Wakes the scanner, which then sees STOPING and exits.
			lock.notifyAll();
			// shutdown() lets runners already submitted finish; each of them sees STOPING and
			// releases its executor instead of requeueing it.
			this.threadPool.shutdown();
			//跳出线程挂起，然后关闭缓存队列中的挂起的线程
			for(IJobExecutor each : queue){
				each.release();
			}
			this.queue.clear();
			this.jobCount.set(0);
		}
    }
    
    /**
     * 获取正在运行的实例个数
     */
    public int getRunningNumber(){
    	return this.jobCount.get();
    }
	
    /**
     * 获取队列中实例个数
     */
    public int getQueueNumber(){
    	return this.queue.size();
    }
    
	public IJobExecutorFactory getFactory() {
		return factory;
	}

	/**
	 * Must be set before start(), which refuses a null factory; putOne uses it to build executors.
	 */
	public void setFactory(IJobExecutorFactory factory) {
		this.factory = factory;
	}

	public STATUS getStatus() {
		return status;
	}
}
