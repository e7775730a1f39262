/*
 * Tests the JobManager singleton against a resource pool and a parameter pool registered under
 * JOB_TEST. The master is M9 and the local machine is M1, so master-only tasks are filtered out;
 * ALA1 is deployed on M1 and ALA2 only on M2. The task helper both builds a task and registers it
 * in the resource pool. tearDown clears the filter, shuts down the default Quartz scheduler,
 * removes those task names from the runtime task map and restores the versions and the machine
 * name.
 */
package com.seltaza.starring.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.struct.task.Task;
import com.seltaza.starring.struct.task.TaskDay;
import com.seltaza.starring.struct.task.Time;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * 自动任务：任务池经过滤链(本机部署、主机限定、一次性任务)生成定时作业，以及立即启动的规则。
 * 资源池与参数池放在本测试自己的版本下，本机名为 M1。
 */
public class JobManagerTest {

	private static final String VER = "JOB_TEST";

	private ResPool resPool = new ResPool();
	private ESAdmin admin = new ESAdmin();
	/**
	 * AUTOTASK's configuration for M1; the quick-start test switches on its custom run flag.
	 */
	private DtaMch autoMch = new DtaMch();
	private String oldMchName;

	@Before
	public void setUp() {
		ParmPool parmPool = new ParmPool();
		parmPool.setEsadmin(admin);
		// M9 is not the local M1, so a task marked for the master machine does not pass the
		// filters here.
		admin.setMaster("M9");
		DtaParm auto = new DtaParm();
		auto.getDtaMchMap().put("M1", autoMch);
		admin.getDtaParmMap().put("AUTOTASK", auto);
		DtaParm ala1 = new DtaParm();
		ala1.getDtaMchMap().put("M1", new DtaMch());
		admin.getDtaParmMap().put("ALA1", ala1);
		DtaParm ala2 = new DtaParm();
		ala2.getDtaMchMap().put("M2", new DtaMch());
		admin.getDtaParmMap().put("ALA2", ala2);
		PoolManager.getInstance().getResPoolMap().put(VER, resPool);
		PoolManager.getInstance().getParmPoolMap().put(VER, parmPool);
		DtaInfo.getInstance().setDepVersion(VER);
		DtaInfo.getInstance().setParVersion(VER);
		LocalInfo local = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
		oldMchName = local.getLocMchName();
		local.setLocMchName("M1");
	}

	@After
	public void tearDown() throws Exception {
		JobManager.getInstance().setFilter(null);
		StdSchedulerFactory.getDefaultScheduler().shutdown();
		for (String name : resPool.getTaskHashMap().keySet()) {
			RuntimePool.getInstance().getPlatPubInfo().getTaskHashMap().remove(name);
		}
		PoolManager.getInstance().getResPoolMap().remove(VER);
		PoolManager.getInstance().getParmPoolMap().remove(VER);
		DtaInfo.getInstance().setDepVersion(null);
		DtaInfo.getInstance().setParVersion(null);
		RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().setLocMchName(oldMchName);
	}

	/**
	 * Every task built here goes into the resource pool, and tearDown uses that pool's names for
	 * cleanup.
	 */
	private Task task(String name, String ala, Time... times) {
		Task task = new Task();
		task.setTaskLogic(name);
		task.setAlaName(ala);
		task.setTimeTab(Arrays.asList(times));
		task.setTaskDay(new TaskDay());
		resPool.getTaskHashMap().put(name, task);
		return task;
	}

	private Time time(String begin, String end, String... triggers) {
		Time time = new Time();
		time.setTaskBeginTime(begin);
		time.setTaskEndTime(end);
		time.setTrrigerTab(Arrays.asList(triggers));
		return time;
	}

	@Test
	public void loadConfigSchedulesOneJobPerTriggerOfTasksPassingTheFilterChain() throws Exception {
		// T1 has two time slots with three triggers between them, which gives jobs T1_0, T1_1 and
		// T1_2; the index runs across the slots in order.
		task("T1", "ALA1", time("08:00:00", "18:00:00", "0 0 8 * * ?", "0 0 12 * * ?"),
				time("20:00:00", "21:00:00", "0 0 20 * * ?"));
		// 部署在别的机器上的ALA
		task("T2", "ALA2", time("08:00:00", "18:00:00", "0 0 9 * * ?"));
		// 只在主机执行，本机不是主机
		task("T3", "ALA1", time("08:00:00", "18:00:00", "0 0 10 * * ?")).setMastMachine(true);
		// 一次性任务，开始时间已过
		Task once = task("T4", "ALA1", time("00:00:00", "23:59:59", "0 0 11 * * ?"));
		once.setTaskCyc(4);
		// The begin date is yesterday, formatted as yyyy-MM-dd.
		once.setTaskBeginDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L)));

		LocalTaskFilter filter = new LocalTaskFilter();
		// The chain starts with LocalTaskFilter; MasterTaskFilter and OnceTimeFilter come next.
		filter.setNext(new MasterTaskFilter()).setNext(new OnceTimeFilter());
		JobManager manager = JobManager.getInstance();
		manager.setFilter(filter);
		manager.loadConfig();

		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
		// Only T1 survives: T2 is for another machine, T3 is master-only and T4 is a one-time task
		// whose start has passed.
		assertEquals(new TreeSet<String>(Arrays.asList("T1_0", "T1_1", "T1_2")), jobNames(scheduler));
		// Jobs sit in group starring with their JobInfo under the key "JobInfo"; T1_2 is the third
		// trigger, so it belongs to the 20:00 slot.
		JobInfo info = (JobInfo) scheduler.getJobDetail(JobKey.jobKey("T1_2", "starring")).getJobDataMap().get("JobInfo");
		assertEquals("20:00:00", info.getBegin());
		assertEquals("0 0 20 * * ?", info.getTimeExpr());
		// The runtime task map holds the tasks that passed the filters, not those that were
		// filtered out.
		assertTrue(RuntimePool.getInstance().getPlatPubInfo().getTaskHashMap().containsKey("T1"));
		assertFalse(RuntimePool.getInstance().getPlatPubInfo().getTaskHashMap().containsKey("T2"));
	}

	@Test
	public void customRunListGatesQuickStart() throws Exception {
		task("T1", "ALA1", time("08:00:00", "18:00:00", "0 0 8 * * ?"));
		JobManager manager = JobManager.getInstance();
		// No filter is set here, because tearDown cleared it; an unknown task name gives 14106.
		manager.loadConfig();
		assertCode("14106", () -> manager.quickStart("NOTASK"));
		// 不是自定义运行模式时不能设置任务运行状态
		assertCode("14112", () -> manager.setTaskState("T1", true));

		// With the custom run flag on M1's AUTOTASK configuration, a task's run state starts as
		// false and quick start is refused with 14114.
		autoMch.setCustomRunFlag(true);
		assertFalse(manager.getTaskState("T1"));
		assertCode("14114", () -> manager.quickStart("T1"));
		// Once the task is enabled, quick start reaches the engine, which is not started and gives
		// 14101.
		manager.setTaskState("T1", true);
		assertTrue(manager.getTaskState("T1"));
		// 通过运行列表后交给引擎，引擎未启动
		assertCode("14101", () -> manager.quickStart("T1"));

		// A cancelled task gives 14108 even though the run list allows it.
		resPool.getTaskHashMap().get("T1").setCancel(true);
		assertCode("14108", () -> manager.quickStart("T1"));
	}

	@Test
	public void quickOneStopRemovesOnlyThatTasksJobs() throws Exception {
		task("T1", "ALA1", time("08:00:00", "18:00:00", "0 0 8 * * ?"));
		// 另一个任务，名称以 T1_ 开头
		task("T1_B", "ALA1", time("08:00:00", "18:00:00", "0 0 9 * * ?"));
		JobManager manager = JobManager.getInstance();
		manager.loadConfig();

		// T1_B_0 also begins with "T1_", so the assertion shows that matching by prefix alone
		// would be too broad.
		manager.quickOneStop("T1");

		assertEquals(new TreeSet<String>(Arrays.asList("T1_B_0")), jobNames(StdSchedulerFactory.getDefaultScheduler()));
	}

	/** starring 组中已排定作业的名称 */
	private static Set<String> jobNames(Scheduler scheduler) throws Exception {
		Set<String> names = new TreeSet<String>();
		// Only job keys in the group starring are collected.
		for (JobKey key : scheduler.getJobKeys(GroupMatcher.jobGroupEquals("starring"))) {
			names.add(key.getName());
		}
		return names;
	}

	/**
	 * Runnable cannot throw checked exceptions, so BaseException is unchecked; any other exception
	 * passes through and fails the test.
	 */
	private static void assertCode(String code, Runnable call) {
		try {
			call.run();
			fail("expected " + code);
		} catch (BaseException e) {
			assertEquals(code, e.getErrorCode());
		}
	}
}
