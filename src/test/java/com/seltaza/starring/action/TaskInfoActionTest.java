/*
 * Puts a parameter pool with master NodeA and a resource pool with one task, MasterOnly, in place,
 * then starts the global auto tasks from the console. The task is marked master-only, so after
 * startTask it must be absent from the platform task map. tearDown stops JobManager, removes the
 * resource pool and restores the earlier parameter pool.
 */
package com.seltaza.starring.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.seltaza.starring.job.JobManager;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.task.Task;
import com.seltaza.starring.struct.task.Time;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 控制台启动全局自动任务(引擎已停止时重建过滤链 Local、Master、OnceTime 并重新加载)：只在 master 机执行的任务
 * 在非 master 机上不登记、不调度。
 */
public class TaskInfoActionTest {

	private static final String RES = "TASKINFO_ACTION_TEST";
	private final ESAdmin admin = new ESAdmin();
	private String oldVersion;

	private static DtaParm onLocalMachine() {
		DtaParm parm = new DtaParm();
		parm.getDtaMchMap().put("127.0.0.1", new DtaMch());
		return parm;
	}

	@Before
	public void setUp() {
		// The master is NodeA, which the test treats as a machine other than this one.
		admin.setMaster("NodeA");
		admin.getDtaParmMap().put("AUTOTASK", onLocalMachine());
		admin.getDtaParmMap().put("JobAla", onLocalMachine());
		oldVersion = ConsoleHttp.useParmPool(admin);
		Time time = new Time();
		// This cron expression fires at 03:00 every day, giving the task a real schedule that a
		// start would register.
		time.setTrrigerTab(Arrays.asList("0 0 3 * * ?"));
		Task task = new Task();
		task.setTaskLogic("MasterOnly");
		task.setAlaName("JobAla");
		// Marks the task as one to run only on the master machine.
		task.setMastMachine(true);
		task.setTimeTab(Arrays.asList(time));
		ResPool pool = new ResPool();
		pool.setResVersion(RES);
		pool.getTaskHashMap().put("MasterOnly", task);
		PoolManager.getInstance().getResPoolMap().put(RES, pool);
		PoolManager.getInstance().setCurrResVersion(RES);
	}

	@After
	public void tearDown() {
		// JobManager is stopped after each test so that scheduling started by startTask does not
		// continue.
		JobManager.getInstance().stop();
		PoolManager.getInstance().getResPoolMap().remove(RES);
		ConsoleHttp.restoreParmPool(oldVersion);
	}

	@Test
	public void startOnNonMasterLeavesMasterOnlyTaskOut() throws Exception {
		new ConsoleHttp(ConsoleHttp.params(), null).bind();
		assertEquals("success", new TaskInfoAction().startTask());
		// The master-only task is not in the runtime task map on this node.
		assertFalse(RuntimePool.getInstance().getPlatPubInfo().getTaskHashMap().containsKey("MasterOnly"));
	}
}
