/*
 * Serves only the console's Struts2 filter through ConsoleHttp on a free port, with a hand-made
 * parameter pool and no platform or business pool. Each test GETs an action and checks the JSON it
 * answers: a retMap on success, an errMap when the action throws. stop shuts the server down and
 * puts back the parameter version that useParmPool replaced.
 */
package com.seltaza.starring.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.seltaza.starring.struct.admin.DrqSeq;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.LogParam;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 控制台经 HTTP 访问：web.xml 的 Struts2 过滤器按 struts.xml(含 struts-cmd.xml、struts-status.xml)
 * 把 /<类名>_<方法名>.action 派给 action，成功时以 JSON 返回 retMap；action 抛出异常时
 * AjaxRunInterceptor 把它放进 errMap，以 JSON 返回。(只装过滤器，不启动平台)
 */
public class ConsoleStrutsTest {

	private static Server server;
	private static String base;
	private static String oldVersion;

	@BeforeClass
	public static void start() throws Exception {
		ESAdmin admin = new ESAdmin();
		// AjaxRunInterceptor 每次都写 action 日志，按系统日志参数
		admin.setLogParam(new LogParam());
		// A sequence that has never been drawn reports its minimum as its current value, so the
		// status test expects 3.
		DrqSeq seq = new DrqSeq();
		seq.setId("7");
		seq.setMinVal(3);
		seq.setMaxVal(99);
		seq.setStep(1);
		admin.getDrqSeqMap().put("7", seq);
		// useParmPool makes the admin the current parameter pool and returns the previous version
		// for stop to restore.
		oldVersion = ConsoleHttp.useParmPool(admin);

		// Port 0 lets Jetty pick a free port; the connector reports the port it chose.
		ServerConnector connector = ConsoleHttp.startConsole(0);
		server = connector.getServer();
		base = "http://127.0.0.1:" + connector.getLocalPort() + "/";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		ConsoleHttp.restoreParmPool(oldVersion);
	}

	/**
	 * Even failing actions must answer 200 with a JSON content type, because the interceptor turns
	 * exceptions into a JSON errMap.
	 */
	private static JSONObject get(String action) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + action + ".action").openConnection();
		assertEquals(200, conn.getResponseCode());
		assertTrue(conn.getContentType().startsWith("application/json"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = conn.getInputStream()) {
			in.transferTo(out);
		}
		return JSONObject.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
	}

	@Test
	public void statusActionAnswersItsRetMapAsJson() throws Exception {
		JSONObject json = get("DrqSeqAction_execute");
		assertEquals("success", json.getString("status"));
		assertEquals("查询流水号信息成功", json.getString("response"));
		JSONArray data = json.getJSONArray("data");
		assertEquals(1, data.size());
		assertEquals("7", data.getJSONObject(0).getString("id"));
		assertEquals(3, data.getJSONObject(0).getIntValue("customSeqNo"));
	}

	@Test
	public void exceptionInActionAnswersErrMapAsJson() throws Exception {
		// 只有参数池、没有业务资源池: 取当前业务资源池抛出异常
		JSONObject json = get("PlatformInfoAction_execute");
		assertEquals("error", json.getString("status"));
		// On error the reply carries an empty data field.
		assertEquals("", json.getString("data"));
	}
}
