/*
 * Tests the HTTPS POST entry by starting an SrcHttpsServer per test on the port from
 * HttpsTestEnv.begin and posting bodies with or without a client certificate. A certified client
 * gets status 200 and the echoed body. A client without one gets an IOException, and the flow
 * never runs. The class also holds two package-level helpers that SrcHttpsGetServerTest reuses.
 * duplex edits the DTA's parameters in PoolManager, and responseInstanceRuns polls RuntimePool for
 * a running receive instance.
 */
package com.seltaza.starring.dta.protocol.https;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.dta.DtaInstInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * HTTPS 接入(JDK HttpsServer)：启动时按 &lt;dta&gt;_KeyFile/_KeyPass 装证书库并要求双向认证，在回环地址上监听
 * /HttpServer/&lt;dta&gt;；请求经 SrcHttpsHandler 交源DTA服务流程，由 HttpsServerComm 写回。
 */
public class SrcHttpsServerTest {

	private static final String DTA = "HTTPSSRV";
	private final HttpsTestEnv.EchoFlow flow = new HttpsTestEnv.EchoFlow(new HttpsServerComm());
	private SrcHttpsServer server;
	private int port;

	@Before
	public void setUp() throws Exception {
		port = HttpsTestEnv.begin(DTA);
		server = new SrcHttpsServer();
		server.setDtaOrAlaName(DTA);
		server.setParmVersion(HttpsTestEnv.VER);
		server.setResVersion(HttpsTestEnv.VER);
		server.setDtaServiceFlow(flow);
		server.start();
	}

	@After
	public void tearDown() {
		server.stop();
		HttpsTestEnv.end(DTA);
	}

	/**
	 * Opening the output stream connects, so a handshake failure can already throw here. The
	 * certificate test calls post inside its try, which catches the failure either way.
	 */
	private HttpsURLConnection post(SSLContext ctx, String body) throws IOException {
		HttpsURLConnection conn = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/HttpServer/" + DTA
				+ "/SVC1").openConnection();
		conn.setSSLSocketFactory(ctx.getSocketFactory());
		conn.setConnectTimeout(3000);
		conn.setReadTimeout(5000);
		// POST with doOutput set makes the connection send the bytes written below as the request
		// body.
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		// Closing the stream ends the body; the response is only read when the caller asks for the
		// status.
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return conn;
	}

	@Test
	public void clientWithItsCertificateGetsTheFlowsReply() throws Exception {
		HttpsURLConnection conn = post(HttpsTestEnv.clientContext(true), "{\"a\":1}");
		assertEquals(200, conn.getResponseCode());
		// The reply is the posted JSON text prefixed with re:, and the flow reports SVC1, the last
		// path segment.
		assertEquals("re:{\"a\":1}", new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertEquals("SVC1", flow.svcSeen);
	}

	@Test
	public void clientWithoutCertificateIsRefusedInTheHandshake() throws Exception {
		try {
			// clientContext(false) carries no client certificate, so the call has to throw before
			// any status comes back.
			post(HttpsTestEnv.clientContext(false), "x").getResponseCode();
			fail("no client certificate accepted");
		} catch (IOException expected) {
		}
		// ran stays false, which shows the refused request never reached the service flow.
		assertFalse(flow.ran);
	}

	/** 参数中置双工标志(一个发送、一个接收实例) */
	static void duplex(String dtaName) {
		// Changes the DtaParm held in the parameter pool under HttpsTestEnv.VER in place. It sets
		// the duplicate flag and one send and one receive instance on machine M1. Both callers
		// start or restart the server afterwards so it reads these values.
		DtaParm dtaParm = PoolManager.getInstance().getParmPoolMap().get(HttpsTestEnv.VER).getEsadmin().getDtaParm(dtaName);
		dtaParm.setDupFlag(true);
		DtaMch dtaMch = dtaParm.getDtaMchMap().get("M1");
		dtaMch.setSndInst(1);
		dtaMch.setRcvInst(1);
	}

	@Test
	public void aRestartWithTheDuplicateFlagServesAgain() throws Exception {
		duplex(DTA);
		// A 200 after restart shows the server is listening again with the duplex parameters.
		server.restart();
		assertEquals(200, post(HttpsTestEnv.clientContext(true), "{\"b\":2}").getResponseCode());
	}

	/** 接收实例(类型3)已由异步应答线程取用 */
	static boolean responseInstanceRuns(String dtaName) throws InterruptedException {
		// Up to 100 checks with 50 ms sleeps, so it gives up with false after about 5 seconds.
		for (int i = 0; i < 100; i++) {
			// Scans every instance registered for the DTA in RuntimePool. It returns true as soon
			// as one has type 3 and a non-zero thread id.
			for (DtaInstInfo inst : RuntimePool.getInstance().getDtaInfoHashMap().get(dtaName).getDtaInstHashMap().values()) {
				if (inst.getType() == 3 && inst.getThreadId() != 0) {
					return true;
				}
			}
			Thread.sleep(50);
		}
		return false;
	}

	@Test
	public void aStartWithTheDuplicateFlagRunsTheAsyncResponseInstance() throws Exception {
		// Unlike the restart test, the duplex parameters are set before a brand-new server starts.
		// The field is reassigned so tearDown stops the new server.
		server.stop();
		duplex(DTA);
		server = new SrcHttpsServer();
		server.setDtaOrAlaName(DTA);
		server.setParmVersion(HttpsTestEnv.VER);
		server.setResVersion(HttpsTestEnv.VER);
		server.setDtaServiceFlow(flow);
		server.start();
		assertTrue(responseInstanceRuns(DTA));
	}
}
