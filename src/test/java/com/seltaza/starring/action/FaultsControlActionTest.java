/*
 * Feeds requests through FaultsConcurrentControl and reads the outcome through the console actions
 * SevIDAction and CustomerConcurrencyInfoAction. Each action takes its parameters from
 * ConsoleHttp.params bound just before the action is constructed. The parameter pool is swapped
 * for a fresh ESAdmin in setUp and restored in tearDown. Tests that register runtime or error
 * state clear it at the end.
 */
package com.seltaza.starring.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.seltaza.starring.dta.comm.FaultsConcurrentControl;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.LogParam;
import com.seltaza.starring.struct.bean.CustomerConcurrencyInfo;
import com.seltaza.starring.struct.bean.ServiceIDInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.DrqMsgInfo;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 控制台看到的 DTA 故障与并发控制(FaultsConcurrentControl)：
 * 服务身份 id 连续三次内部调用失败后状态为 0(已入黑名单)，之后只放行一个探测请求；控制台复位后再次放行，复位不存在的 id 报错。
 * 客户化并发数到达适配器参数中的上限后拒绝请求，控制台列出当前数与上限，复位后再次放行。
 */
public class FaultsControlActionTest {

	/**
	 * JUnit creates a new instance for each test, so each test gets a fresh admin and a freshly
	 * initialised control.
	 */
	private final ESAdmin admin = new ESAdmin();
	private final FaultsConcurrentControl control = new FaultsConcurrentControl();
	private String oldVersion;

	@Before
	public void setUp() {
		admin.setLogParam(new LogParam());
		oldVersion = ConsoleHttp.useParmPool(admin);
		// init runs after the test pool is current.
		control.init();
	}

	@After
	public void tearDown() {
		ConsoleHttp.restoreParmPool(oldVersion);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void customerLimitIsShownAndReset() {
		DtaParm dtaParm = new DtaParm();
		// Customer C1 may have at most 1 concurrent request on HttpIn.
		dtaParm.getCustInstMap().put("C1", 1);
		admin.getDtaParmMap().put("HttpIn", dtaParm);
		RuntimePool.getInstance().getDtaInfoHashMap().put("HttpIn", new DtaRunInfo());
		DrqMsgInfo drq = new DrqMsgInfo();
		drq.setSdtaName("HttpIn");
		drq.setCustPalIdx("C1");
		// The first check takes C1's single slot. The second is rejected with 11242 because
		// nothing released the first.
		control.check(admin, drq);
		try {
			control.check(admin, drq);
			fail("customer limit passed");
		} catch (BaseException e) {
			assertEquals("11242", e.getErrorCode());
		}

		new ConsoleHttp(ConsoleHttp.params("adapterName", "HttpIn", "custId", "C1"), null).bind();
		CustomerConcurrencyInfoAction action = new CustomerConcurrencyInfoAction();
		assertEquals("success", action.getInfoListDta());
		CustomerConcurrencyInfo info = ((List<CustomerConcurrencyInfo>) action.getRetMap().get(BaseAction.DATA)).get(0);
		assertEquals("C1", info.getCustomerId());
		// The console reports current 1 against the maximum 1.
		assertEquals(1, info.getCurrentConcurrency());
		assertEquals(1, info.getMaxConcurrency());

		// The reset uses the parameters still bound above. Afterwards the same request passes
		// again.
		assertEquals("success", new CustomerConcurrencyInfoAction().resetByCustomerIdInfo());
		control.check(admin, drq);
		// Removes the run info this test added and clears the registered error state.
		RuntimePool.getInstance().getDtaInfoHashMap().remove("HttpIn");
		BaseException.clearErrRegInfo();
	}

	/**
	 * Each call passes the check as service id S1. The failure flag is set after the check so that
	 * update records it as a failed call.
	 */
	private DrqMsgInfo call(boolean netErr) {
		DrqMsgInfo drq = new DrqMsgInfo();
		drq.setSvcId("S1");
		control.check(admin, drq);
		drq.setNetErrFlag(netErr);
		return drq;
	}

	@SuppressWarnings("unchecked")
	private static ServiceIDInfo status() {
		new ConsoleHttp(ConsoleHttp.params(), null).bind();
		SevIDAction action = new SevIDAction();
		assertEquals("success", action.selectSevIDStatus());
		return ((List<ServiceIDInfo>) action.getRetMap().get(BaseAction.DATA)).get(0);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void serviceIdIsListedUnderItsSourceDta() {
		DrqMsgInfo drq = new DrqMsgInfo();
		drq.setSvcId("S2");
		drq.setSdtaName("HttpIn");
		// S2 comes from HttpIn, so it is listed when querying by that adapter.
		control.check(admin, drq);
		new ConsoleHttp(ConsoleHttp.params("adapterName", "HttpIn"), null).bind();
		SevIDAction action = new SevIDAction();
		assertEquals("success", action.selectSevIDStatusDta());
		List<ServiceIDInfo> list = (List<ServiceIDInfo>) action.getRetMap().get(BaseAction.DATA);
		assertEquals("S2", list.get(0).getServiceId());
	}

	@Test
	public void threeFailuresBlacklistUntilReset() {
		// Three failed calls in a row put S1 at status 0, and its last three results are all 1.
		for (int i = 0; i < 3; i++) {
			control.update(call(true));
		}
		ServiceIDInfo info = status();
		assertEquals("S1", info.getServiceId());
		assertEquals(0, info.getStatus());
		assertArrayEquals(new int[] { 1, 1, 1 }, info.getLastThreeTrans());

		// The first call after blacklisting passes as the probe; the next is refused with 11260.
		call(true); // 探测请求
		try {
			call(true);
			fail("blacklisted id passed");
		} catch (BaseException e) {
			assertEquals("11260", e.getErrorCode());
		}
		// Concurrency 1 is the probe, which was checked but never updated.
		assertEquals(1, status().getConcurrency());

		new ConsoleHttp(ConsoleHttp.params("adapterName", "HttpIn", "svcId", "S1"), null).bind();
		// Resetting by adapter and service id sets S1 back to status 1, so the next two calls
		// pass.
		assertEquals("success", new SevIDAction().resetBySvcIdState());
		assertEquals(1, status().getStatus());
		call(true);
		call(true);

		new ConsoleHttp(ConsoleHttp.params("adapterName", "HttpIn", "svcId", "NoSuch"), null).bind();
		SevIDAction action = new SevIDAction();
		// Resetting an unknown id fails, and the errMap carries the error status.
		assertEquals("error", action.resetBySvcIdState());
		assertEquals("error", action.getErrMap().get(BaseAction.STATUS_2));
		BaseException.clearErrRegInfo();
	}
}
