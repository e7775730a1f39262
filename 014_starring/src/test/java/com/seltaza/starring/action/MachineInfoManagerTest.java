package com.seltaza.starring.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltaza.starring.dta.plugin.DtaRunProcess;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.LogParam;
import com.seltaza.starring.struct.bean.AdapterInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 控制台适配器状态与统计：DTA 运行统计(DtaRunProcess 记下一笔成功、一笔失败)按适配器列出(不含 EXPR_SERV)，
 * 查询不存在的适配器报错，清空统计后适配器与其服务的计数归零。
 */
public class MachineInfoManagerTest {

	private static final String RES = "MACHINE_INFO_TEST";
	private final ESAdmin admin = new ESAdmin();
	private String oldVersion;

	@Before
	public void setUp() throws Exception {
		admin.setLogParam(new LogParam());
		oldVersion = ConsoleHttp.useParmPool(admin);
		ResPool resPool = new ResPool();
		resPool.setResVersion(RES);
		PoolManager.getInstance().getResPoolMap().put(RES, resPool);
		PoolManager.getInstance().setCurrResVersion(RES);
		DtaRunInfo run = new DtaRunInfo();
		run.setDta_stat(1);
		run.setDta_type(1);
		RuntimePool.getInstance().getDtaInfoHashMap().put("HttpIn", run);
		RuntimePool.getInstance().getDtaInfoHashMap().put("EXPR_SERV", new DtaRunInfo());
		for (int state = 0; state < 2; state++) {
			DtaRunProcess.beginSrcRecStat("HttpIn", "Calc", 1L, 1, "r" + state, 1);
			DtaRunProcess.endRecStat(state, "HttpIn", 1L, "Calc", "r" + state, 1);
		}
	}

	@After
	public void tearDown() {
		RuntimePool.getInstance().getDtaInfoHashMap().clear();
		PoolManager.getInstance().getResPoolMap().remove(RES);
		ConsoleHttp.restoreParmPool(oldVersion);
	}

	@SuppressWarnings("unchecked")
	private static AdapterInfo status(String dtaName) throws Exception {
		MachineInfoManager action = new MachineInfoManager();
		action.setDtaName(dtaName);
		assertEquals("success", action.queryDtaStatus());
		return ((List<AdapterInfo>) action.getRetMap().get(BaseAction.DATA)).get(0);
	}

	@Test
	public void listsAdaptersWithTheirCounts() throws Exception {
		MachineInfoManager action = new MachineInfoManager();
		assertEquals("success", action.queryMachineStatus());
		@SuppressWarnings("unchecked")
		List<AdapterInfo> list = (List<AdapterInfo>) action.getRetMap().get(BaseAction.DATA);
		assertEquals(1, list.size());
		AdapterInfo info = list.get(0);
		assertEquals("HttpIn", info.getAdapterName());
		assertEquals(1, info.getAdapterStatus());
		assertEquals(2, info.getDoneNum());
		assertEquals(1, info.getSuccessNum());

		action = new MachineInfoManager();
		action.setDtaName("NoSuch");
		assertEquals("error", action.queryDtaStatus());
		assertTrue(action.getErrMap().get(BaseAction.RESPONSE).contains("NoSuch"));
	}

	@Test
	public void clearingCountsResetsAdapterAndServices() throws Exception {
		DtaHandleAction action = new DtaHandleAction();
		action.setDtaName("HttpIn");
		assertEquals("success", action.clearDtaCount());
		assertEquals(0, status("HttpIn").getDoneNum());
		assertEquals(0, DtaRunProcess.getServiceCount("HttpIn").get(0).getTranNum());
	}
}
