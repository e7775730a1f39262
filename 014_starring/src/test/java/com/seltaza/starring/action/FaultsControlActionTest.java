package com.seltaza.starring.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.seltaza.starring.dta.comm.FaultsConcurrentControl;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.LogParam;
import com.seltaza.starring.struct.bean.ServiceIDInfo;
import com.seltaza.starring.struct.dta.DrqMsgInfo;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 控制台服务身份 id(黑名单)状态：DTA 的故障控制(FaultsConcurrentControl)记下连续三次内部调用失败后，
 * 控制台看到该 id 的状态为 0(已入黑名单)，之后只放行一个探测请求；控制台复位后再次放行，复位不存在的 id 报错。
 */
public class SevIDActionTest {

	private final ESAdmin admin = new ESAdmin();
	private final FaultsConcurrentControl control = new FaultsConcurrentControl();
	private String oldVersion;

	@Before
	public void setUp() {
		admin.setLogParam(new LogParam());
		oldVersion = ConsoleHttp.useParmPool(admin);
		control.init();
	}

	@After
	public void tearDown() {
		ConsoleHttp.restoreParmPool(oldVersion);
	}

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
	public void threeFailuresBlacklistUntilReset() {
		for (int i = 0; i < 3; i++) {
			control.update(call(true));
		}
		ServiceIDInfo info = status();
		assertEquals("S1", info.getServiceId());
		assertEquals(0, info.getStatus());
		assertArrayEquals(new int[] { 1, 1, 1 }, info.getLastThreeTrans());

		call(true); // 探测请求
		try {
			call(true);
			fail("blacklisted id passed");
		} catch (BaseException e) {
			assertEquals("11260", e.getErrorCode());
		}
		assertEquals(1, status().getConcurrency());

		new ConsoleHttp(ConsoleHttp.params("adapterName", "HttpIn", "svcId", "S1"), null).bind();
		assertEquals("success", new SevIDAction().resetBySvcIdState());
		assertEquals(1, status().getStatus());
		call(true);
		call(true);

		new ConsoleHttp(ConsoleHttp.params("adapterName", "HttpIn", "svcId", "NoSuch"), null).bind();
		SevIDAction action = new SevIDAction();
		assertEquals("error", action.resetBySvcIdState());
		assertEquals("error", action.getErrMap().get(BaseAction.STATUS_2));
		BaseException.clearErrRegInfo();
	}
}
