/*
 * Drives the JobEngine singleton with a factory that builds a TwoRunExecutor for each job and
 * stores it in the executor field, so the test can read its counters. setUp registers a parameter
 * version with AUTOTASK on M1 (one instance, at most two) and points the local machine name and
 * the current parameter versions at it, saving the old values. tearDown stops the engine, calls
 * setRunningNumber and restores every saved value, because the engine and the pools are
 * process-wide singletons. The single test covers refused input and then one job that needs two
 * runs to finish.
 */
package com.seltaza.starring.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.LogParam;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.struct.task.AutoTaskInfo;
import com.seltaza.starring.struct.task.Task;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 调度引擎：入队的任务在线程池中执行，未结束的任务放回队列再执行，结束后释放；
 * 引擎停止时拒绝入队，扫描周期不得小于500毫秒。
 */
public class JobEngineTest {

	private static final String VER = "JOBENGINE_TEST";
	private String oldMchName;
	private String oldParVer;
	private String oldCurrParm;
	/**
	 * A singleton shared with other tests, which is why tearDown stops it.
	 */
	private JobEngine engine = JobEngine.getInstance();

	/** 第一次执行未结束、第二次执行后结束的任务 */
	static class TwoRunExecutor implements IJobExecutor {
		final JobInfo info;
		/**
		 * Counts doJob calls; isFinal turns true from the second run onward.
		 */
		final AtomicInteger runs = new AtomicInteger();
		/**
		 * Counted down by release, so the test can wait for the release with a timeout.
		 */
		final CountDownLatch released = new CountDownLatch(1);

		TwoRunExecutor(JobInfo info) {
			this.info = info;
		}

		public JobInfo getInfo() { return info; }
		public String getName() { return info.getTaskInfo().getName(); }
		public void doJob() { runs.incrementAndGet(); }
		public void release() { released.countDown(); }
		public void queueRelease() { }
		/**
		 * Timeout, running and prepared always give the same answers, so only isFinal decides
		 * whether the job goes back to the queue.
		 */
		public boolean isTimeout(Date time) { return false; }
		public boolean isRunning() { return false; }
		public boolean isPrepared(Date time) { return true; }
		public boolean isFinal() { return runs.get() >= 2; }
		public boolean isSerial() { return false; }
		public boolean isMastMachine() { return false; }
		public boolean isClusterQueue() { return false; }
		public AutoTaskInfo getTaskInfo() { return null; }
		public void setTaskInfo(AutoTaskInfo taskInfo) { }
	}

	private TwoRunExecutor executor;

	@Before
	public void setUp() {
		ESAdmin admin = new ESAdmin();
		admin.setLogParam(new LogParam());
		DtaParm auto = new DtaParm();
		DtaMch mch = new DtaMch();
		mch.setInstNum(1);
		mch.setMaxInst(2);
		auto.getDtaMchMap().put("M1", mch);
		admin.getDtaParmMap().put("AUTOTASK", auto);
		ParmPool parmPool = new ParmPool();
		parmPool.setEsadmin(admin);
		PoolManager.getInstance().getParmPoolMap().put(VER, parmPool);
		DtaInfo.getInstance().setParVersion(VER);
		LocalInfo local = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
		oldMchName = local.getLocMchName();
		local.setLocMchName("M1");
		// 引擎线程上的日志取平台当前参数版本
		oldParVer = local.getCurParNewVer();
		local.setCurParNewVer(VER);
		// Saved for tearDown; it is null when there is no current pool or the lookup throws.
		oldCurrParm = currentParmVersion();
		PoolManager.getInstance().setCurrParmVersion(VER);
		engine.setFactory(jobInfo -> executor = new TwoRunExecutor(jobInfo));
	}

	@After
	public void tearDown() {
		engine.stop();
		engine.setRunningNumber();
		PoolManager.getInstance().getParmPoolMap().remove(VER);
		PoolManager.getInstance().setCurrParmVersion(oldCurrParm);
		DtaInfo.getInstance().setParVersion(null);
		RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().setLocMchName(oldMchName);
		RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().setCurParNewVer(oldParVer);
	}

	private static String currentParmVersion() {
		try {
			// RuntimeException is swallowed and turned into null, so setUp also works when no
			// current parameter pool exists.
			ParmPool current = PoolOperate.getCurrVerParmPool();
			return current == null ? null : current.getParmVersion();
		} catch (RuntimeException e) {
			return null;
		}
	}

	@Test
	public void queuedJobRunsUntilFinalThenIsReleased() throws Exception {
		Task task = new Task();
		task.setTaskLogic("T1");
		task.setAlaName("ALA1");
		JobInfo info = new JobInfo();
		info.setJobName("T1_0");
		info.setTaskInfo(task);
		try {
			// The engine has not been started, so putOne is refused with 14101.
			engine.putOne(info);
			fail("stopped engine accepted a job");
		} catch (BaseException e) {
			assertEquals("14101", e.getErrorCode());
		}
		try {
			// A cycle of 100 ms is below the 500 ms minimum, so start fails with 14105.
			engine.start(100);
			fail("cycle 100 accepted");
		} catch (BaseException e) {
			assertEquals("14105", e.getErrorCode());
		}
		engine.refresh();
		engine.start(500);
		engine.putOne(info);
		// Waits up to 5 s for the release. Exactly two runs show that the first, non-final run was
		// requeued and the job was released only after the second.
		assertTrue(executor.released.await(5, TimeUnit.SECONDS));
		assertEquals(2, executor.runs.get());
	}
}
