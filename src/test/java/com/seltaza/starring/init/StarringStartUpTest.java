/*
 * Starts the platform once from a plain copy of the sample work folder and tests it through HttpIn
 * on 18080. Tests cover an outbound call, an unknown service code, a restart in the same JVM, zero
 * timeouts, and console login and logout. Tests that change shared parameters, such as timeouts,
 * the console address or the user table, restore them in finally, because all tests run against
 * the same platform.
 */
package com.seltaza.starring.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.res.UserInfo;
import com.seltaza.starring.struct.service.Service;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 平台启动: 以随主代码提供的示例工作目录(work/)的副本启动平台(同 InitServlet)，向接入 DTA HttpIn
 * 发 JSON 请求。服务 Calc 由服务逻辑计算 a+b，并经外发 DTA HttpOut 调本平台的服务 Quote 取报价；
 * 未知服务码得到 DTA 的错误响应；停止后在同一 JVM 内可再次启动。
 */
public class StarringStartUpTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final String URL_PREFIX = "http://127.0.0.1:18080/HttpServer/HttpIn/";

	@BeforeClass
	public static void start() throws IOException {
		// 工作目录在 SysDef 类加载时取定，须在其前设置；副本使运行不写入仓库
		Path dst = tmp.newFolder("work").toPath();
		SampleWorkDir.copy(dst, null);
		System.setProperty("JAVAWORKDIR", dst.toString());
		// Fails if SysDef was already loaded in this JVM with another folder, since WORK_DIR is
		// fixed when the class loads.
		assertEquals(dst.toString().replace('\\', '/') + "/", SysDef.WORK_DIR);
		new InitServlet().init();
	}

	@AfterClass
	public static void stop() {
		StarringStartUp.shutdown();
	}

	private static JSONObject post(String svcCode, String json) throws IOException {
		return SampleWorkDir.post(URL_PREFIX + svcCode, json);
	}

	@Test
	public void calcComputesSumAndTakesQuoteThroughOutboundDta() throws IOException {
		JSONObject reply = post("Calc", "{\"a\":2,\"b\":3,\"name\":\"abc\"}");
		assertEquals(5, reply.getIntValue("sum"));
		// 由 HttpOut 外呼本平台 HttpIn 的服务 Quote 得到
		assertEquals("quote-for-abc", reply.getString("quote"));
	}

	@Test
	public void unknownServiceCodeGetsErrorReply() throws IOException {
		JSONObject reply = post("NoSuchSvc", "{\"a\":1}");
		assertEquals("10001", reply.getString("code"));
		assertTrue(reply.getString("msg"), reply.getString("msg").contains("NoSuchSvc"));
	}

	@Test
	public void startsAgainInSameJvmAfterShutdown() throws IOException {
		// The platform is restarted inside the test; the class's stop later shuts down this
		// restarted instance.
		StarringStartUp.shutdown();
		new InitServlet().init();
		assertEquals("quote-for-x", post("Quote", "{\"name\":\"x\"}").getString("quote"));
	}

	@Test
	public void serviceWithoutTimeOutIsStillCalled() throws IOException {
		// 服务与 DTA 都未配超时(0)时不限时，调用照常进行
		Service calc = (Service) PoolOperate.getResData("HttpIn", PoolOperate.SERVICE, "Calc");
		DtaParam httpIn = ((DTA) PoolOperate.getResData(PoolOperate.DTA, "HttpIn")).getDtaParm();
		// The original timeouts are saved so that finally can restore them for the other tests.
		long svcTimeOut = calc.getTimeOut();
		int dtaTimeOut = httpIn.getTimeOut();
		calc.setTimeOut(0);
		httpIn.setTimeOut(0);
		try {
			assertEquals(5, post("Calc", "{\"a\":2,\"b\":3,\"name\":\"abc\"}").getIntValue("sum"));
		} finally {
			calc.setTimeOut(svcTimeOut);
			httpIn.setTimeOut(dtaTimeOut);
		}
	}

	@Test
	public void consoleLoginAndLogoutCarryTheUserInTheFormNotInTheUrl() throws IOException {
		// 控制台(regSvcAction)收到的请求: 地址 + " " + 表单
		List<String> seen = new CopyOnWriteArrayList<String>();
		HttpServer console = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Records only regSvcAction requests, as the URI, a space and the form body. Every request
		// is answered with 200 and no body (length -1).
		console.createContext("/", ex -> {
			if (ex.getRequestURI().getPath().endsWith("/regSvcAction.action")) {
				seen.add(ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			}
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		console.start();
		String port = String.valueOf(console.getAddress().getPort());
		String mchName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		ESAdmin admin = PoolOperate.getCurrVerParmPool().getEsadmin();
		String consoleIP = admin.getConsoleIP();
		String consolePort = admin.getConsolePort();
		Map<String, UserInfo> users = PoolOperate.getMangerInfo().getUserInfoHashMap();
		// A temporary user whose password contains "&" checks that the form is URL-encoded.
		UserInfo user = new UserInfo();
		user.setUserName("admin");
		user.setUserPwd("pw&1");
		users.put("admin", user);
		admin.setConsoleIP("127.0.0.1");
		admin.setConsolePort(port);
		try {
			// The console address is set on ESAdmin and also passed to RegistrationMch directly.
			RegistrationMch regMch = new RegistrationMch("127.0.0.1", port);
			regMch.login("Demo", admin.getMachParm(mchName));
			regMch.logout("Demo", mchName);
		} finally {
			admin.setConsoleIP(consoleIP);
			admin.setConsolePort(consolePort);
			users.remove("admin");
			console.stop(0);
		}
		// One request for login and one for logout.
		assertEquals(seen.toString(), 2, seen.size());
		for (String request : seen) {
			assertTrue(request, request.startsWith("/JavaFrame-console/regSvcAction.action "));
			// "&" must appear as %26. The prefix ends with a space right after ".action", so the
			// URI carries no query and the user can only be in the form.
			assertTrue(request, request.contains("username=admin") && request.contains("password=pw%261"));
		}
	}
}
