/*
 * Drives ConfigLogActin against a private parameter pool. setUp registers one DTA adapter, HttpIn,
 * whose log parameters are the dtaLog object the tests inspect, and tearDown restores the previous
 * pool. Each request is faked by binding a ConsoleHttp with parameters and a serialized body
 * before the action is built. The first test covers the adapter, system and query calls. The
 * second checks that an unknown adapter name or a body that is not a LogParam gets an error
 * answer.
 */
package com.seltaza.starring.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.LogParam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 控制台日志参数：请求体为序列化的 LogParam，设置到当前参数池中适配器(ConfigLog)或系统(ConfigSysLog)的
 * 日志参数上；适配器不存在、请求体带日志参数以外的类型时报错且不改参数。
 */
public class ConfigLogActinTest {

	private String oldVersion;
	private ESAdmin admin = new ESAdmin();
	private LogParam dtaLog = new LogParam();

	@Before
	public void setUp() {
		DtaParm dtaParm = new DtaParm();
		dtaParm.setType("DTA");
		dtaParm.setDtaLog(dtaLog);
		admin.getDtaParmMap().put("HttpIn", dtaParm);
		admin.setLogParam(new LogParam());
		// The returned version is kept so tearDown can restore the previous pool even after a
		// failed assertion.
		oldVersion = ConsoleHttp.useParmPool(admin);
	}

	@After
	public void tearDown() {
		ConsoleHttp.restoreParmPool(oldVersion);
	}

	private static byte[] serialize(Object obj) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(obj);
		}
		return bos.toByteArray();
	}

	/**
	 * These values are chosen so the assertions can tell posted values from the defaults held
	 * before the request.
	 */
	private static LogParam posted() {
		LogParam p = new LogParam();
		p.setLogPrio(4);
		p.setDbgTyp(2);
		p.setDbLog(false);
		p.setFlwLog(false);
		return p;
	}

	@Test
	public void setsAdapterAndSystemLogParametersFromPostedObject() throws Exception {
		new ConsoleHttp(ConsoleHttp.params(BaseAction.ADAPTERNAME, "HttpIn"), serialize(posted())).bind();
		ConfigLogActin action = new ConfigLogActin();
		assertEquals("success", action.ConfigLog());
		assertEquals("success", action.getRetMap().get(BaseAction.STATUS_2));
		assertEquals(4, dtaLog.getLogPrio());
		assertEquals(2, dtaLog.getDbgTyp());
		assertFalse(dtaLog.isDbLog());

		// No adapter parameter is needed because ConfigSysLog writes to admin's own LogParam.
		new ConsoleHttp(ConsoleHttp.params(), serialize(posted())).bind();
		assertEquals("success", new ConfigLogActin().ConfigSysLog());
		assertFalse(admin.getLogParam().isFlwLog());

		new ConsoleHttp(ConsoleHttp.params(BaseAction.ADAPTERNAME, "HttpIn"), null).bind();
		action = new ConfigLogActin();
		assertEquals("success", action.selAdapterLog());
		// assertSame checks that the stored object itself is returned, not an equal copy.
		assertSame(dtaLog, action.getRetMap().get(BaseAction.DATA));
	}

	@Test
	public void unknownAdapterAndForeignBodyAreRefused() throws Exception {
		new ConsoleHttp(ConsoleHttp.params(BaseAction.ADAPTERNAME, "NoSuch"), serialize(posted())).bind();
		ConfigLogActin action = new ConfigLogActin();
		action.ConfigLog();
		assertEquals("error", action.getRetMap().get(BaseAction.STATUS_2));
		assertTrue(((String) action.getRetMap().get(BaseAction.RESPONSE)).contains("NoSuch"));

		new ConsoleHttp(ConsoleHttp.params(BaseAction.ADAPTERNAME, "HttpIn"), serialize(new Date())).bind();
		action = new ConfigLogActin();
		assertEquals("error", action.ConfigLog());
		assertEquals("error", action.getErrMap().get(BaseAction.STATUS_2));
		// JUnit builds a fresh test instance for each method, so dtaLog here has its initial
		// logPrio of 1. Neither refused request may change it.
		assertEquals(1, dtaLog.getLogPrio());
	}
}
