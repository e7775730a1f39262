/*
 * Schedules job executors: callers add them to a waiting list, and a scanner thread started by
 * start checks that list every cycle. On each pass it drops timed-out executors and hands prepared
 * ones to a thread pool while the running count is below maxRunnerSize. Serial jobs are held back
 * if the task is already running on this machine (master machine) or if a Redis hash lock can't be
 * taken (cluster queue), with each step recorded in the AUTO_TASK_INFO hash. When a job finishes,
 * its runner releases the lock and puts the executor back in the list unless the engine stopped or
 * the executor is final. Call refresh and setFactory before start; putOne only works while
 * RUNNING.
 */
package com.seltaza.starring.job;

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

/**
 * 调度引擎
 *
 */
public class JobEngine {
	/**
	 * Singleton instance, created on the first getInstance call.
	 */
	protected static JobEngine engine = null;

	/**
	 * Smallest scan interval in milliseconds that start accepts; for example, start(200) throws
	 * 14105.
	 */
	protected static int MIN_CYCLE = 500;

	/**
	 * STOPING is both the initial state and the state set by stop; start only proceeds from
	 * STOPING.
	 */
	public static enum STATUS {
		STOPING, RUNNING;
	}

	/**
	 * 任务工厂
	 */
	private IJobExecutorFactory factory = null;

	/**
	 * 等待执行任务列表
	 */
	private final List<IJobExecutor> queue = new ArrayList<IJobExecutor>();

	/**
	 * 正在执行中的任务
	 */
	private final Map<String, List<IJobExecutor>> runningMap = new ConcurrentHashMap<String, List<IJobExecutor>>();

	/**
	 * 同步锁
	 */
	private static final Object lock = new Object();

	/**
	 * 线程池
	 */
	private ThreadPoolExecutor threadPool = null;

	/**
	 * 正在执行中的任务数量
	 */
	private AtomicInteger jobCount = new AtomicInteger();

	/**
	 * 最小运行线程数
	 */
	private int minRunnerSize = 0;

	/**
	 * 最大运行线程数
	 */
	private int maxRunnerSize = 0;

	/**
	 * 等待执行任务列表最大长度
	 */
	private int poolSize = 0;
	
	/**
	 * 集群库
	 */
	private String clusterDB = "";

	/**
	 * 调度引擎线程启动实例
	 */
	private Thread scanner = null;

	/**
	 * 调度引擎状态
	 */
	private STATUS status = STATUS.STOPING;

	/**
	 * 时间格式化
	 */
	private final String DATETEMPLATE = "yyyy-MM-dd HH:mm:ss.SSS";
	
	/**
	 * Resolves to "JobEngine.log", the same file name the runner uses for its trace lines.
	 */
	private static String trcLogName = JobEngine.class.getSimpleName() + ".log";

	protected JobEngine() {
	}

	/**
	 * Loads the AUTOTASK settings for the local machine: instance counts become the pool's core
	 * and maximum sizes, and the waiting-list cap is five times the maximum (max 4 gives a cap of
	 * 20). start builds its pool from these values, so call this first.
	 */
	public void refresh() throws BaseException {
		DtaParm param = PoolOperate.getParmPool().getEsadmin()
				.getDtaParm("AUTOTASK");
		DtaMch mch = param.getDtaMch(RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName());
		minRunnerSize = mch.getInstNum();
		maxRunnerSize = mch.getMaxInst();
		clusterDB = param.getClusterDB();
		poolSize = maxRunnerSize * 5;
	}

	public static JobEngine getInstance() {
		if (engine == null) {
			engine = new JobEngine();
		}
		return engine;
	}

	/**
	 * 检查队列
	 * 
	 * @throws BaseException
	 */
	private void checkQueue() throws BaseException {
		// Takes one timestamp so every executor in this pass is checked for timeout and readiness
		// against the same instant.
		Date time = new Date();
		// Holds the lock for the whole pass, so putOne, deleteOne and finishing runners wait until
		// the scan ends.
		synchronized (lock) {
			// 遍历等待任务
			Iterator<IJobExecutor> iterator = queue.iterator();
			while (iterator.hasNext()) {
				IJobExecutor executor = iterator.next();
				// 如果任务已经超过响应期间
				if (executor.isTimeout(time)) {
					// 从队列中移除
					iterator.remove();
					// 退出执行
					executor.queueRelease();
				} else {
					// 提交任务执行
					// 如果当前执行中任务数量小于最大运行线程数，任务处于等待执行状态
					if (jobCount.get() < maxRunnerSize && executor.isPrepared(time)) {
						// Set to true when this trigger is skipped; the executor then stays in the
						// list unless its task does not queue.
						boolean inRunList = false;
						if(executor.isSerial()){
							// On the master machine, serial order is enforced only locally, by
							// looking for live entries under the same name in runningMap.
							if(executor.isMastMachine()){
								List<IJobExecutor> runners = runningMap.get(executor.getName());
								if(runners!=null && !runners.isEmpty()){	//任务在本机上已运行
									inRunList = true;
									TrcLog.log(trcLogName, executor.getInfo().getTaskInfo().getName() + "任务已有运行中实例，放弃本次触发", new Object[0]);
									// 任务不排队时从等待队列中删除
									if(!PoolOperate.getCurrVerResPool().getTaskHashMap()
											.get(executor.getInfo().getTaskInfo().getName()).getIsQueue()){
										// Only tasks whose isQueue is false are dropped here;
										// queuing tasks stay in the list and are retried on the
										// next pass.
										iterator.remove();
										TrcLog.log(trcLogName, executor.getInfo().getTaskInfo().getName() + "删除此任务", new Object[0]);
									}
									executor.queueRelease();
								}
							}else{
								// Elsewhere, cluster-queue serial tasks are coordinated across
								// machines through the Redis hash selected by clusterDB.
								if(executor.isClusterQueue()){
									String taskLogic = executor.getInfo().getTaskInfo().getName();
									if(StringTool.isNullOrEmpty(clusterDB)){
										// This throw leaves checkQueue and ends the whole pass;
										// the scanner logs it and tries again after its wait.
										throw new BaseException("14109", new Object[]{taskLogic});
									}
									RedisClientTemplate redisClientTemplate = (RedisClientTemplate)SpringUtil.getBean(clusterDB);
									AutoTaskInfo autoTaskInfo = new AutoTaskInfo();
									autoTaskInfo.setAutoTaskName(taskLogic);
									String mchName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
									autoTaskInfo.setMchName(mchName);
									// The lock time is part of the AUTO_TASK_INFO field key, so
									// every attempt writes its own record instead of overwriting
									// an earlier one.
									String getLockTime = (new SimpleDateFormat(this.DATETEMPLATE)).format(new Date());
									autoTaskInfo.setGetLockTime(getLockTime);
									boolean lockFlag = this.getlock(redisClientTemplate, autoTaskInfo);
									if(!lockFlag){	//未获取到锁，等待下一次触发
										inRunList = true;
										TrcLog.log(trcLogName, executor.getInfo().getTaskInfo().getName() + "任务集群串行锁已被占用，放弃本次触发", new Object[0]);
										// 任务不排队时从等待队列中删除
										if(!PoolOperate.getCurrVerResPool().getTaskHashMap()
												.get(executor.getInfo().getTaskInfo().getName()).getIsQueue()){
											iterator.remove();
											TrcLog.log(trcLogName, "集群串行任务[" + executor.getInfo().getTaskInfo().getName() + "]删除此任务", new Object[0]);
										}
										autoTaskInfo.setStatus("1");	//集群串行任务：1-获取锁失败
										String jsonStr = JSONObject.toJSON(autoTaskInfo).toString();
										// Records status 1 (lock refused) under the key
										// task|machine|time.
										redisClientTemplate.hset("AUTO_TASK_INFO", taskLogic + "|" + mchName + "|" + getLockTime, jsonStr);
										executor.queueRelease();
									}else{
										autoTaskInfo.setStatus("2");	//集群串行任务：2-获取锁成功
										String jsonStr = JSONObject.toJSON(autoTaskInfo).toString();
										redisClientTemplate.hset("AUTO_TASK_INFO", taskLogic + "|" + mchName + "|" + getLockTime, jsonStr);
										// The executor keeps this info object, and its runner
										// reuses it to log statuses 3–6 and to find the lock to
										// release.
										executor.setTaskInfo(autoTaskInfo);
									}
								}
							}
						}
						
						//如果不需同步，直接放入运行线程池
						if(!inRunList){
							// 任务已经启动，从队列中移除
							iterator.remove();
							// 将此任务放入在运行任务表中
							List<IJobExecutor> runners = runningMap.get(executor.getName());
							// Each executor name maps to a list, so several instances of one job
							// can be tracked at once.
							if (runners == null) {
								runners = new ArrayList<IJobExecutor>();
								runningMap.put(executor.getName(), runners);
							}
							runners.add(executor);
							// 获取任务执行容器
							Runnable runner = getRunner(executor);
							// 运行容器计数器加一
							jobCount.incrementAndGet();
							threadPool.execute(runner);
						}
					}
				}
			}
		}
	}
	
	/**
	 * hsetnx writes the field only when it is absent and then returns 1, so exactly one caller
	 * across machines gets true for a task name until the field is deleted.
	 */
	public boolean getlock(RedisClientTemplate redisClientTemplate, AutoTaskInfo autoTaskInfo){
		Long result = redisClientTemplate.hsetnx("AUTO_TASK_LOCK", autoTaskInfo.getAutoTaskName(), JSONObject.toJSON(autoTaskInfo).toString());
		if(1 == result){
			return true;
		}
		return false;
	}

	/**
	 * 获取任务执行容器
	 * 
	 * @param executor
	 * @return
	 */
	protected Runnable getRunner(final IJobExecutor executor) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					String logName = "JobEngine.log";
					RedisClientTemplate redisClientTemplate = null;
					// Uses the same condition under which checkQueue took the Redis lock, so only
					// those runs log statuses 3–6 and delete the lock.
					boolean clusterFlag = executor.isSerial()
							&& executor.isClusterQueue()
							&& !executor.isMastMachine();
					if (clusterFlag) {
						// 获取串行同步操作组件
						redisClientTemplate = (RedisClientTemplate) SpringUtil
								.getBean(clusterDB);
						AutoTaskInfo autoTaskInfo = executor.getTaskInfo();
						autoTaskInfo.setStatus("3");	//集群串行任务：3-开始执行
						String startTime = (new SimpleDateFormat(DATETEMPLATE))
								.format(new Date());
						autoTaskInfo.setStartTime(startTime);
						String jsonStr = JSONObject.toJSON(autoTaskInfo)
								.toString();
						redisClientTemplate.hset("AUTO_TASK_INFO",
								autoTaskInfo.getAutoTaskName() + "|"
										+ autoTaskInfo.getMchName() + "|"
										+ startTime, jsonStr);
					}
					// Renames the pool thread so log lines show which worker ran the task.
					Thread.currentThread().setName("autotask id is " + Thread.currentThread().getId());
					TrcLog.log(logName, executor.getInfo().getTaskInfo().getName() + "-----"+ "任务开始!", new Object[0]);
					long begin = System.currentTimeMillis();
					// A RuntimeException from the job is only printed, so the cleanup below still
					// runs.
					try {
						executor.doJob();
					} catch (RuntimeException e) {
						e.printStackTrace(BaseLog.getExpOut());
					}
					DtaInfo.getInstance().setDtaName(null);
					if (clusterFlag && redisClientTemplate != null) {
						AutoTaskInfo autoTaskInfo = executor.getTaskInfo();
						autoTaskInfo.setStatus("4");	//集群串行任务：4-执行完毕
						String endTime = (new SimpleDateFormat(DATETEMPLATE))
								.format(new Date());
						autoTaskInfo.setEndTime(endTime);
						String jsonStr = JSONObject.toJSON(autoTaskInfo)
								.toString();
						redisClientTemplate.hset("AUTO_TASK_INFO",
								autoTaskInfo.getAutoTaskName() + "|"
										+ autoTaskInfo.getMchName() + "|"
										+ endTime, jsonStr);
					}
					TrcLog.log(logName,
							executor.getInfo().getTaskInfo().getName() + "-----"+ "任务结束! " + "耗时--"
									+ (System.currentTimeMillis() - begin), new Object[0]);
					// Removes the entry under the lock, so the master-machine serial check in
					// checkQueue sees that the task is no longer running here.
					synchronized (lock) {
						// 将任务从运行列表中移除
						List<IJobExecutor> list = runningMap.get(executor
								.getName());
						if (list != null) {
							list.remove(executor);
						}
					}
					if (clusterFlag && redisClientTemplate != null) {
						String autoTaskName = executor.getInfo().getTaskInfo().getName();
						try {
							// Deleting the field frees the cluster lock, so the next hsetnx from
							// any machine can succeed.
							redisClientTemplate.hdel("AUTO_TASK_LOCK", autoTaskName);
							AutoTaskInfo autoTaskInfo = executor.getTaskInfo();
							autoTaskInfo.setStatus("5");		//集群串行任务：5-释放锁成功
							String releaseLockTime = (new SimpleDateFormat(DATETEMPLATE)).format(new Date());
							String jsonStr = JSONObject.toJSON(autoTaskInfo).toString();
							redisClientTemplate.hset("AUTO_TASK_INFO", autoTaskInfo.getAutoTaskName() + "|" + autoTaskInfo.getMchName() + "|" + releaseLockTime, jsonStr);
						} catch (Exception e) {
							AutoTaskInfo autoTaskInfo = executor.getTaskInfo();
							autoTaskInfo.setStatus("6");		//集群串行任务：6-释放锁失败
							autoTaskInfo.setExceptionInfo(e.getMessage());
							String errorTime = (new SimpleDateFormat(DATETEMPLATE)).format(new Date());
							String jsonStr = JSONObject.toJSON(autoTaskInfo).toString();
							redisClientTemplate.hset("AUTO_TASK_INFO", autoTaskInfo.getAutoTaskName() + "|" + autoTaskInfo.getMchName() + "|" + errorTime, jsonStr);
							TrcLog.log(trcLogName, "集群串行任务[" + autoTaskName + "]执行完成，删除锁失败！", new Object[0]);
						}
					}
					// 引擎运行中且任务未结束，重新放回等待任务列表
					if (status == STATUS.RUNNING && !executor.isFinal()) {
						synchronized (lock) {
							queue.add(executor);
							lock.notifyAll();
						}
					} else {
						executor.release();
					}
					jobCount.decrementAndGet();
				} finally {
					// Pool threads are reused, so logs are flushed and thread-held variables are
					// cleared after every run.
					try {
						(new BaseLog()).writeLogToFile();
					} catch (Exception e) {
						e.printStackTrace(BaseLog.getExpOut());
					}
					//清除线程中的局部变量
					GVarContainer.clearVar();
				}
			}
		};
	}

	/**
	 * 往引擎中添加一个任务
	 * 
	 * @param jobInfo
	 * @throws BaseException
	 */
	public void putOne(final JobInfo jobInfo) throws BaseException {
		if (status != STATUS.RUNNING) {
			throw new BaseException("14101", new Object[] { "执行自动任务" });
		}
		// A poolSize of 0 (refresh never called) disables the cap; otherwise a full list rejects
		// the job with 14102.
		if (poolSize != 0 && queue.size() >= poolSize) {
			throw new BaseException("14102", new Object[] { jobInfo.getJobGroup()+jobInfo.getJobName() });
		}
		IJobExecutor executor = factory.getInstance(jobInfo);
		synchronized (lock) {
			queue.add(executor);
			 TrcLog.log(trcLogName,
			 "taskAlaName -----" + executor.getInfo().getTaskInfo().getAlaName()
			 + "------taskLogic name-----"
			 + executor.getInfo().getTaskInfo().getTaskLogic()
			 + "current task num is ----" + queue.size(), new Object[0]);

			// Wakes the scanner, which may be waiting with no timeout because the list was empty.
			lock.notifyAll();
		}
	}

	/**
	 * 删除任务
	 * 
	 * @param jobName
	 */
	public void deleteOne(String jobName) {
		// Removes every waiting executor with this name; instances already running are not
		// affected.
		synchronized (lock) {
			// 遍历等待任务
			Iterator<IJobExecutor> iterator = queue.iterator();
			while (iterator.hasNext()) {
				IJobExecutor executor = iterator.next();
				if (executor.getName().equals(jobName)) {
					// 从队列中移除
					iterator.remove();
					// 退出执行
					executor.queueRelease();
				}
			}
		}

	}

	/**
	 * 启动调度引擎
	 * 
	 * @param cycle
	 *            引擎扫描待执行列表循环间隔时间（以毫秒计）
	 * @throws BaseException
	 */
	public void start(final int cycle) throws BaseException {
		if (cycle < MIN_CYCLE) {
			throw new BaseException("14105", new Object[] { "cycle", cycle });
		}
		if (factory == null) {
			throw new BaseException("14105",
					new Object[] { "factory", "null" });
		}
		synchronized (lock) {
			if (this.status != STATUS.STOPING) {
				throw new BaseException("14101", new Object[] { "启动自动任务引擎" });
			}
			status = STATUS.RUNNING;
			// Core threads come from minRunnerSize and the limit from maxRunnerSize, with a
			// 3-second keep-alive and a buffer of (min+max)/2 tasks (2 and 6 give 4). A rejected
			// task is only logged with error 10005.
			threadPool = new ThreadPoolExecutor(minRunnerSize, maxRunnerSize,
					3, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(
							(minRunnerSize + maxRunnerSize) / 2), Executors
							.defaultThreadFactory(),
					new RejectedExecutionHandler() {
						/**
						 * 当线程池的任务缓存队列已满并且线程池中的线程数目达到maximumPoolSize
						 */
						@Override
						public void rejectedExecution(Runnable r,
								ThreadPoolExecutor executor) {
							new ErrLog().errlog("10005",
									new Object[] {});
						}
					});
			scanner = new Thread() {
				public void run() {
					// Each loop scans once, then waits with no timeout if the list is empty, or
					// for cycle milliseconds otherwise; putOne, requeueing runners and stop end
					// the wait early.
					while(status == STATUS.RUNNING) {
						Thread.currentThread().setName("JobEngine id is " + Thread.currentThread().getId());
						try {
							checkQueue();
						} catch (Exception e) {
							e.printStackTrace(BaseLog.getExpOut());
						}
						synchronized (lock) {
							try {
								// Status is checked again under the lock, so a stop during the
								// scan ends the loop instead of starting a new wait.
								if (status == STATUS.RUNNING) {
									if (queue.isEmpty()) {
										lock.wait();
									} else {
										lock.wait(cycle);
									}
								}else{
									break;
								}
							} catch (InterruptedException e) {
								e.printStackTrace(ErrLog.getExpOut());
							}
						}
					}
				}
			};
			scanner.start();
		}
	}

	/**
	 * 停止调度引擎
	 * 
	 * @throws BaseException
	 */
	public void stop() throws BaseException {
		// Sets STOPING and wakes the scanner so it exits. shutdown lets running jobs finish, and
		// they then release their executors instead of requeueing them. Waiting executors are
		// released and the list is cleared. Calling stop again just returns.
		synchronized (lock) {
			if (status != STATUS.RUNNING) {
				return;
			}
			status = STATUS.STOPING;
			lock.notifyAll();
			threadPool.shutdown();
			for (IJobExecutor executor : queue) {
				executor.queueRelease();
			}
			queue.clear();
		}
	}

	/**
	 * 获取当前执行中任务数量
	 * 
	 * @return
	 */
	public int getRunningNumber() {
		return jobCount.get();
	}

	/**
	 * 清空当前执行中任务数量
	 */
	public void setRunningNumber() {
		// Sets the counter to zero no matter how many runners are still active; each of those
		// still decrements it when it finishes.
		jobCount.set(0);
	}

	/**
	 * 获取当前等待执行任务数量
	 * 
	 * @return
	 */
	public int getQueueNumber() {
		// Reads the size without taking the lock, so the value can be stale while a scan is
		// running.
		return queue.size();
	}

	/**
	 * @return the factory
	 */
	public IJobExecutorFactory getFactory() {
		return factory;
	}

	/**
	 * @param factory
	 *            the factory to set
	 */
	public void setFactory(IJobExecutorFactory factory) {
		this.factory = factory;
	}

	/**
	 * @return the status
	 */
	public STATUS getStatus() {
		return status;
	}
	
	/**
	 * 获取调度引擎任务缓存队列
	 * 
	 * @return
	 */
	public List<IJobExecutor> getQueue() {
		// Returns the live list, not a copy; the engine changes it only while holding lock.
		return queue;
	}
}
