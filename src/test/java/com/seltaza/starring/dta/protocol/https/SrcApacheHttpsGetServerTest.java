/*
 * Runs SrcApacheHttpsGetServer against the pools from HttpsTestEnv. An EchoFlow with an
 * ApacheHttpsServerComm answers each request with "re:" plus the data it received. setUp() starts
 * the listener on the port that begin() reserved, and tearDown() stops it before removing the
 * pools. The second test restarts the server with a 1 s DTA timeout and checks that an idle TLS
 * connection gets closed.
 */
package com.seltaza.starring.dta.protocol.https;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.seltaza.starring.respool.PoolManager;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Apache HttpCore 版 HTTPS GET 接入：按 &lt;dta&gt;_KeyFile/_KeyPass 在回环地址上建 TLS 监听，GET 请求的参数值作报文经
 * SrcApacheHttpGetHandler 交源DTA服务流程，由 ApacheHttpsServerComm 写回。
 */
public class SrcApacheHttpsGetServerTest {

	private static final String DTA = "AHTTPSGET";
	/**
	 * One flow for each test instance; the test reads svcSeen from it after the reply.
	 */
	private final HttpsTestEnv.EchoFlow flow = new HttpsTestEnv.EchoFlow(new ApacheHttpsServerComm());
	private SrcApacheHttpsGetServer server;
	private int port;

	@Before
	public void setUp() throws Exception {
		// Pools and key store must be in place before start() reads the DTA's configuration.
		port = HttpsTestEnv.begin(DTA);
		server = new SrcApacheHttpsGetServer();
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

	@Test
	public void getRequestOverTlsIsAnsweredByTheFlow() throws Exception {
		HttpsURLConnection conn = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/HttpServer/" + DTA
				+ "/SVC1?data=hello").openConnection();
		// No client certificate is offered, so this listener accepts clients without one.
		conn.setSSLSocketFactory(HttpsTestEnv.clientContext(false).getSocketFactory());
		conn.setConnectTimeout(3000);
		conn.setReadTimeout(5000);
		conn.setRequestProperty("Connection", "close");
		assertEquals(200, conn.getResponseCode());
		assertEquals("re:hello", new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertEquals("SVC1", flow.svcSeen);
	}

	@Test
	public void anIdleConnectionIsClosedAfterTheDtaTimeOut() throws Exception {
		// Stopped, the timeout changed in the DTA parameters, then restarted, so the new 1 s value
		// is in force when the server comes up.
		server.stop();
		PoolManager.getInstance().getResPoolMap().get(HttpsTestEnv.VER).getDtaHashMap().get(DTA).getDtaParm().setTimeOut(1);
		server.start();
		try (SSLSocket socket = (SSLSocket) HttpsTestEnv.clientContext(false).getSocketFactory().createSocket("127.0.0.1", port)) {
			socket.setSoTimeout(5000);
			socket.startHandshake();
			// An end of stream (-1) or an IOException both mean the server closed the connection.
			// SocketTimeoutException is caught first because it is itself an IOException; it means
			// nothing happened in 5 s.
			assertEquals(-1, socket.getInputStream().read());
		} catch (SocketTimeoutException e) {
			fail("the idle connection was kept open");
		} catch (IOException closedByTheServer) {
		}
	}
}
