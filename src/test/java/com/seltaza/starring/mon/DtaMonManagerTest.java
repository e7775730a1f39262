/*
 * Runs the DTA instance monitor on its own thread against a resource pool holding two DTAs, then
 * checks which of them it warns about. Setup installs a parameter pool through ConsoleHttp with a
 * 1 second scan time and registers run info for HttpIn and HttpOut. Teardown restores the earlier
 * parameter version. Each test stops the monitor and joins its thread before asserting.
 */
package com.seltaza.starring.mon;

import static org.junit.Assert.assertEquals;

import com.seltaza.starring.action.ConsoleHttp;
import com.seltaza.starring.dta.plugin.DtaRunProcess;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.LogParam;
import com.seltaza.starring.struct.bean.PendingInfo;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.mons.warn.WarnInfoPool;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * DTA 实例监控线程：每个扫描周期把全部实例都在处理中的 DTA 记为“DTA级预警”放入 PoolManager 的预警列表
 * (控制台从那里取)，有空闲实例的 DTA 不预警。
 */
public class DtaMonManagerTest {

	private static final String RES = "DTAMON_TEST";
	private final ESAdmin admin = new ESAdmin();
	private String oldVersion;

	@Before
	public void setUp() {
		admin.setLogParam(new LogParam());
		admin.setScanTime(1);
		// useParmPool returns the version that was current before, which tearDown hands back to
		// restoreParmPool.
		oldVersion = ConsoleHttp.useParmPool(admin);
		ResPool resPool = new ResPool();
		resPool.setResVersion(RES);
		resPool.getProject().setName("Demo");
		PoolManager.getInstance().getResPoolMap().put(RES, resPool);
		PoolManager.getInstance().setCurrResVersion(RES);
		for (String name : new String[] { "HttpIn", "HttpOut" }) {
			resPool.getDtaHashMap().put(name, new DTA());
			RuntimePool.getInstance().getDtaInfoHashMap().put(name, new DtaRunInfo());
		}
		// The test expects HttpIn, whose record is begun here, to count as fully busy, and
		// HttpOut, which only gets a created record state, to count as not busy.
		DtaRunProcess.beginSrcRecStat("HttpIn", "Calc", 1L, 1, "r1", 1);
		DtaRunProcess.createRecState("HttpOut", 1L, 1, 1);
	}

	@After
	public void tearDown() {
		RuntimePool.getInstance().getDtaInfoHashMap().clear();
		PoolManager.getInstance().getResPoolMap().remove(RES);
		ConsoleHttp.restoreParmPool(oldVersion);
	}

	@Test
	public void warnsOnlyForDtaWithAllInstancesBusy() throws Exception {
		DtaMonManager mon = new DtaMonManager();
		Thread thread = new Thread(mon);
		thread.start();
		List<PendingInfo> pending = PoolManager.getInstance().getPendingInfoList();
		List<PendingInfo> seen = new ArrayList<PendingInfo>();
		try {
			for (int i = 0; i < 50 && seen.isEmpty(); i++) {
				Thread.sleep(100);
				try {
					// Copying can race the monitor's writes. A ConcurrentModificationException
					// discards the partial copy, and the loop retries for at most 50 rounds of 100
					// ms.
					seen.addAll(pending);
				} catch (ConcurrentModificationException e) {
					seen.clear(); // 监控线程正在改写列表，下一轮再取
				}
			}
		} finally {
			mon.stop();
			thread.join(5000);
		}
		assertEquals(1, seen.size());
		assertEquals("HttpIn", seen.get(0).getPendingName());
		assertEquals("Demo", seen.get(0).getPendingProject());
		assertEquals("DTA级预警", seen.get(0).getPendingType());
	}

	@Test
	public void busyDtaIsWarnedOnceWhileItStaysBusy() throws Exception {
		// Turns on monitoring and the warn flag with an empty console address and port, so
		// warnings can be counted in the WarnInfoPool queue.
		admin.setMonsOpen(true);
		admin.setConsoleIP("");
		admin.setConsolePort("");
		WarnInfoPool.setWarnFlag(true);
		WarnInfoPool.getInstance().getWarnQueue().clear();
		DtaMonManager mon = new DtaMonManager();
		Thread thread = new Thread(mon);
		thread.start();
		try {
			// 3.5 seconds at a 1 second scan time spans about three scans. A single queued warning
			// then shows that HttpIn is not warned again on each scan while it stays busy.
			Thread.sleep(3500);
		} finally {
			mon.stop();
			thread.join(5000);
			WarnInfoPool.setWarnFlag(false);
		}
		assertEquals(1, WarnInfoPool.getInstance().getWarnQueue().size());
	}
}
