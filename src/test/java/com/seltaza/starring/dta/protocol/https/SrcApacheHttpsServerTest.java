/*
 * Runs SrcApacheHttpsServer, the POST listener, against the pools from HttpsTestEnv, with an
 * EchoFlow answering through ApacheHttpsServerComm. setUp() only configures the server. Each test
 * starts it itself, so a test can change the DTA timeout or the key store password first, and
 * stops it in a finally block. The tests check a POST echoed over TLS, that an idle connection is
 * closed after a 1 s DTA timeout, and that a wrong key store password makes start() fail with code
 * 11229.
 */
package com.seltaza.starring.dta.protocol.https;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.ResPool;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Apache HttpCore 版 HTTPS 接入：启动时按 &lt;dta&gt;_KeyFile/_KeyPass 建 TLS 监听(回环地址)，/HttpServer/&lt;dta&gt;/
 * 下的请求经 SrcApacheHttpHandler 交源DTA服务流程，由 ApacheHttpsServerComm 写回；证书库口令不对时启动报 11229。
 */
public class SrcApacheHttpsServerTest {

	private static final String DTA = "AHTTPSSRV";
	/**
	 * Records the service code it sees, so the test can check that SVC1 was chosen from the URL.
	 */
	private final HttpsTestEnv.EchoFlow flow = new HttpsTestEnv.EchoFlow(new ApacheHttpsServerComm());
	private SrcApacheHttpsServer server;
	private int port;

	@Before
	public void setUp() throws Exception {
		// The port reserved by begin() is where the server listens once started.
		port = HttpsTestEnv.begin(DTA);
		server = new SrcApacheHttpsServer();
		server.setDtaOrAlaName(DTA);
		server.setParmVersion(HttpsTestEnv.VER);
		server.setResVersion(HttpsTestEnv.VER);
		server.setDtaServiceFlow(flow);
	}

	@After
	public void tearDown() {
		// Only the pools are removed; each test stops its own server.
		HttpsTestEnv.end(DTA);
	}

	@Test
	public void requestOverTlsIsAnsweredByTheFlow() throws Exception {
		server.start();
		try {
			HttpsURLConnection conn = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/HttpServer/" + DTA
					+ "/SVC1").openConnection();
			conn.setSSLSocketFactory(HttpsTestEnv.clientContext(false).getSocketFactory());
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(5000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Connection", "close");
			// The body "hello" comes back as "re:hello".
			try (OutputStream out = conn.getOutputStream()) {
				out.write("hello".getBytes(StandardCharsets.UTF_8));
			}
			assertEquals(200, conn.getResponseCode());
			assertEquals("re:hello", new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			assertEquals("SVC1", flow.svcSeen);
		} finally {
			server.stop();
		}
	}

	@Test
	public void anIdleConnectionIsClosedAfterTheDtaTimeOut() throws Exception {
		// Set before start() so the server uses the 1 s timeout.
		PoolManager.getInstance().getResPoolMap().get(HttpsTestEnv.VER).getDtaHashMap().get(DTA).getDtaParm().setTimeOut(1);
		server.start();
		try (SSLSocket socket = (SSLSocket) HttpsTestEnv.clientContext(false).getSocketFactory().createSocket("127.0.0.1", port)) {
			socket.setSoTimeout(5000);
			socket.startHandshake();
			assertEquals(-1, socket.getInputStream().read());
		} catch (SocketTimeoutException e) {
			fail("the idle connection was kept open");
		} catch (IOException closedByTheServer) {
		} finally {
			server.stop();
		}
	}

	@Test
	public void wrongKeyStorePasswordFailsTheStart() {
		// Overrides the password set by begin(); end() in tearDown removes the entry again.
		ResPool.configMap.put(DTA + "_KeyPass", "wrong");
		try {
			// If start() succeeds, the server is stopped before the test fails, so it does not
			// keep listening.
			server.start();
			server.stop();
			fail("started with a wrong key store password");
		} catch (BaseException e) {
			assertEquals("11229", e.getErrorCode());
		}
	}
}
