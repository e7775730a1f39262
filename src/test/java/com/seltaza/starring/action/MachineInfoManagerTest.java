/*
 * Sets up adapter HttpIn in a resource pool and two recorded runs for it before each test, then
 * checks three console actions against that shared singleton state. MachineInfoManager lists
 * adapters and rejects unknown names, DtaHandleAction clears counts, and QueueAction reports DRQ
 * queues. tearDown empties the runtime DTA map, drops the pool and restores the parameter pool
 * version that useParmPool returned.
 */
package com.seltaza.starring.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltaza.starring.dta.plugin.DtaRunProcess;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.LogParam;
import com.seltaza.starring.struct.bean.AdapterInfo;
import com.seltaza.starring.struct.bean.QueueInfo;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 控制台适配器状态与统计：DTA 运行统计(DtaRunProcess 记下一笔成功、一笔失败)按适配器列出(不含 EXPR_SERV)，
 * 查询不存在的适配器报错，清空统计后适配器与其服务的计数归零；队列状态带上各队列中等待的消息数。
 */
public class MachineInfoManagerTest {

	private static final String RES = "MACHINE_INFO_TEST";
	private final ESAdmin admin = new ESAdmin();
	private String oldVersion;

	@Before
	public void setUp() throws Exception {
		admin.setLogParam(new LogParam());
		// The returned version is kept so that tearDown can put the earlier parameter pool back.
		oldVersion = ConsoleHttp.useParmPool(admin);
		ResPool resPool = new ResPool();
		resPool.setResVersion(RES);
		resPool.getDtaHashMap().put("HttpIn", new DTA());
		PoolManager.getInstance().getResPoolMap().put(RES, resPool);
		PoolManager.getInstance().setCurrResVersion(RES);
		DtaRunInfo run = new DtaRunInfo();
		run.setDta_stat(1);
		run.setDta_type(1);
		RuntimePool.getInstance().getDtaInfoHashMap().put("HttpIn", run);
		// EXPR_SERV has runtime info but no DTA in the resource pool, and the listing test expects
		// only HttpIn back.
		RuntimePool.getInstance().getDtaInfoHashMap().put("EXPR_SERV", new DtaRunInfo());
		// The two runs use record ids r0 and r1 and end with states 0 and 1. This gives the
		// doneNum of 2 and the successNum of 1 asserted below.
		for (int state = 0; state < 2; state++) {
			DtaRunProcess.beginSrcRecStat("HttpIn", "Calc", 1L, 1, "r" + state, 1);
			DtaRunProcess.endRecStat(state, "HttpIn", 1L, "Calc", "r" + state, 1);
		}
	}

	@After
	public void tearDown() {
		// This clears every runtime DTA entry, not only the two added here.
		RuntimePool.getInstance().getDtaInfoHashMap().clear();
		PoolManager.getInstance().getResPoolMap().remove(RES);
		ConsoleHttp.restoreParmPool(oldVersion);
	}

	@SuppressWarnings("unchecked")
	private static List<AdapterInfo> adapters() throws Exception {
		MachineInfoManager action = new MachineInfoManager();
		assertEquals("success", action.queryMachineStatus());
		return (List<AdapterInfo>) action.getRetMap().get(BaseAction.DATA);
	}

	@Test
	public void listsAdaptersWithTheirCounts() throws Exception {
		List<AdapterInfo> list = adapters();
		assertEquals(1, list.size());
		AdapterInfo info = list.get(0);
		assertEquals("HttpIn", info.getAdapterName());
		assertEquals(1, info.getAdapterStatus());
		assertEquals(2, info.getDoneNum());
		assertEquals(1, info.getSuccessNum());

		MachineInfoManager action = new MachineInfoManager();
		action.setDtaName("NoSuch");
		// An unknown adapter yields error, and its name appears in the RESPONSE message.
		assertEquals("error", action.queryDtaStatus());
		assertTrue(action.getErrMap().get(BaseAction.RESPONSE).contains("NoSuch"));
	}

	@Test
	public void clearingCountsResetsAdapterAndServices() throws Exception {
		DtaHandleAction action = new DtaHandleAction();
		action.setDtaName("HttpIn");
		assertEquals("success", action.clearDtaCount());
		assertEquals(0, adapters().get(0).getDoneNum());
		// The one service recorded under HttpIn, Calc, is reset as well.
		assertEquals(0, DtaRunProcess.getServiceCount("HttpIn").get(0).getTranNum());
	}

	@Test
	public void queueStatusCountsWaitingMessages() throws Exception {
		admin.setMaxMessage(1000);
		// Puts two response messages with 60 second timeouts on the HttpIn queue. clearMsg at the
		// end empties it again.
		DRQ.initMsg("HttpIn");
		for (int i = 0; i < 2; i++) {
			DrqMsgInfo drq = new DrqMsgInfo();
			drq.setdDtaName("HttpIn");
			drq.setReqId("q" + i);
			drq.setqType(DRQ.RESPONSE);
			drq.setTimeOut(60000L);
			DRQ.putMsg(drq);
		}
		new ConsoleHttp(ConsoleHttp.params("adapterName", "HttpIn"), null).bind();
		QueueAction action = new QueueAction();
		assertEquals("success", action.selQueueStatus());
		@SuppressWarnings("unchecked")
		List<QueueInfo> queues = (List<QueueInfo>) action.getRetMap().get(BaseAction.DATA);
		// Three queues come back. The second holds the two waiting messages and the maximum of
		// 1000 set above, and the first holds none.
		assertEquals(3, queues.size());
		assertEquals(0, queues.get(0).getMessageNum());
		assertEquals(2, queues.get(1).getMessageNum());
		assertEquals(1000, queues.get(1).getMaxMessageNum());
		DRQ.clearMsg("HttpIn");
	}
}
