/*
 * Runs the platform end to end over HTTP. start copies the sample work directory plus the test
 * overlay into a temporary folder, points JAVAWORKDIR at it, starts the platform through
 * InitServlet, and mounts HttpServletDta in an embedded Jetty on a free loopback port. Tests post
 * JSON to the SrvIn DTA and check the reply. stop shuts down Jetty first, then the platform. All
 * tests share one server and one platform start.
 */
package com.seltaza.starring.dta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.seltaza.starring.init.InitServlet;
import com.seltaza.starring.init.SampleWorkDir;
import com.seltaza.starring.init.StarringStartUp;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.HeartbeatFMT;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Servlet DTA SrvIn(ServletDtaServer)，平台以示例工作目录加 servletdta/work 的副本启动，HttpServletDta 如 web.xml
 * 那样挂在 Jetty 的 /httpService/* 下：通讯类按 CompileProperty COMInterface 从 App 的工厂定义文件(Factory.xml)
 * 取得，请求体经协议报文 SrvPrtcFmt(服务码在 "svc")交服务流程；服务 Calc 求和并经 HttpOut 外呼 HttpIn 取报价，
 * 报文有误的请求得到 DTA 的错误应答。
 */
public class HttpServletDtaTest {

	/**
	 * A ClassRule, so the folder lasts for the whole class like the static server.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Server server;
	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		Path dst = tmp.newFolder("work").toPath();
		SampleWorkDir.copy(dst, new File(HttpServletDtaTest.class.getResource("/servletdta/work").toURI()).toPath());
		// Set before InitServlet.init so that startup reads the copied work directory.
		System.setProperty("JAVAWORKDIR", dst.toString());
		new InitServlet().init();
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		// Port 0 lets Jetty pick a free port; getLocalPort reads it after start.
		connector.setPort(0);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		context.addServlet(HttpServletDta.class, "/httpService/*");
		server.setHandler(context);
		server.start();
		url = "http://127.0.0.1:" + connector.getLocalPort() + "/httpService/SrvIn";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		StarringStartUp.shutdown();
	}

	private static JSONObject post(String json) throws IOException {
		return SampleWorkDir.post(url, json);
	}

	@Test
	public void postRunsTheFlowOfTheServiceNamedInTheBody() throws IOException {
		JSONObject reply = post("{\"svc\":\"Calc\",\"a\":4,\"b\":5,\"name\":\"j\"}");
		// 4 + 5 = 9, and the quote comes from the outbound HttpIn call for name j.
		assertEquals(9, reply.getIntValue("sum"));
		assertEquals("quote-for-j", reply.getString("quote"));
	}

	@Test
	public void bodyLineBreaksReachTheFlow() throws IOException {
		// The Java string puts a real line break inside the JSON value, and the flow must receive
		// it unchanged.
		JSONObject reply = post("{\"svc\":\"Calc\",\"a\":1,\"b\":2,\"name\":\"j\nk\"}");
		assertEquals("quote-for-j\nk", reply.getString("quote"));
	}

	@Test
	public void requestThatIsNoHeartbeatRunsTheFlow() throws IOException {
		HeartbeatFMT heartbeat = ((DTA) PoolOperate.getResData(PoolOperate.DTA, "SrvIn")).getDtaParm().getHeartbeatFMT();
		// An expression that is never true marks no request as a heartbeat; the finally restores
		// the empty expression because the DTA object is shared by every test.
		heartbeat.setHeartbeatExpr("1==2");
		try {
			assertEquals(9, post("{\"svc\":\"Calc\",\"a\":4,\"b\":5,\"name\":\"h\"}").getIntValue("sum"));
		} finally {
			heartbeat.setHeartbeatExpr("");
		}
	}

	@Test
	public void malformedBodyGetsTheErrorReply() throws IOException {
		// Truncated JSON cannot be parsed, so the reply carries code 10000 and a msg field instead
		// of running the flow.
		JSONObject reply = post("{\"svc\":\"Quote\",\"name\":");
		assertEquals("10000", reply.getString("code"));
		assertTrue(reply.toJSONString(), reply.containsKey("msg"));
	}
}
