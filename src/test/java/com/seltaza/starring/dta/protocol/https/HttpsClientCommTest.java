/*
 * Checks three HTTPS client comms against a com.sun HttpsServer on a free loopback port that
 * insists on a client certificate. HttpsTestEnv provides the key store, the pools and a client
 * data pool for the DTA. The server uses the same key store, so each comm has to present that
 * certificate to get through the TLS handshake. call() runs the comm through init, connect, send
 * and receive and always closes it. The tests cover the echo reply, the JVM-wide TLS defaults
 * staying unchanged, a server that is gone and a 500 reply.
 */
package com.seltaza.starring.dta.protocol.https;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.exception.BaseException;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * HTTPS 客户端通讯(HttpsClientComm 及其同类 HttpsCientComm，以及 commons-httpclient 版 ApacheHttpsClientComm)：
 * 按 &lt;dta&gt;_KeyFile/_KeyPass 的证书库出示客户端证书，把报文 POST 到要求双向认证的回环服务，收回应答体；服务端报错时报 11118。
 */
public class HttpsClientCommTest {

	/**
	 * Used as <dta> in the HTTPSCLT_KeyFile and HTTPSCLT_KeyPass configuration keys.
	 */
	private static final String DTA = "HTTPSCLT";
	private HttpsServer server;
	private String tpId;

	@Before
	public void setUp() throws Exception {
		HttpsTestEnv.begin(DTA);
		// Must run after begin(), which puts the DTA's parameter pool in place and generates the
		// key store.
		tpId = HttpsTestEnv.clientContext(DTA);
		// Port 0 lets the OS choose a free port; call() reads it back from getAddress().
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The server context holds the key store's key and trusts its certificate, so a client
		// presenting the same certificate is accepted.
		server.setHttpsConfigurator(new HttpsConfigurator(HttpsTestEnv.clientContext(true)) {
			@Override
			public void configure(HttpsParameters params) {
				SSLContext ctx = getSSLContext();
				javax.net.ssl.SSLParameters p = ctx.getDefaultSSLParameters();
				// Required rather than wanted, so a handshake without a client certificate fails.
				p.setNeedClientAuth(true);
				params.setSSLParameters(p);
			}
		});
		server.createContext("/echo", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			byte[] reply = ("echo:" + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.createContext("/fail", exchange -> {
			exchange.getRequestBody().readAllBytes();
			// A length of -1 sends the 500 status with no body.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
		// The data pool from clientContext is given back before the pools are removed.
		DataPoolManager.restoreEpId(tpId);
		HttpsTestEnv.end(DTA);
	}

	private byte[] call(IComm comm, String url, String body) {
		// The order init, connect, send, receive is what each comm goes through here; close() runs
		// even when receive throws.
		comm.init(false);
		comm.connect("127.0.0.1", server.getAddress().getPort(), url, 3000);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		comm.send("SVC1", bytes, bytes.length);
		try {
			return comm.receive("SVC1", 3000);
		} finally {
			comm.close();
		}
	}

	@Test
	public void postsWithTheConfiguredClientCertificateAndReadsTheReply() {
		assertArrayEquals("echo:hello".getBytes(StandardCharsets.UTF_8), call(new HttpsClientComm(), "/echo", "hello"));
		// The other two comms get the path without a leading slash; HttpsClientComm gets "/echo".
		assertArrayEquals("echo:hi".getBytes(StandardCharsets.UTF_8), call(new HttpsCientComm(), "echo", "hi"));
		assertArrayEquals("echo:ok".getBytes(StandardCharsets.UTF_8), call(new ApacheHttpsClientComm(), "echo", "ok"));
	}

	@Test
	public void theCertificateServesOnlyItsOwnConnection() throws Exception {
		// The JVM-wide defaults before any call; the test passes only if both objects are still
		// the same afterwards.
		SSLContext context = SSLContext.getDefault();
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		call(new HttpsClientComm(), "/echo", "a");
		call(new HttpsCientComm(), "echo", "b");
		assertSame(context, SSLContext.getDefault());
		assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
	}

	@Test
	public void apacheClientReportsAServerThatIsGone() {
		// Stopped before the call, so the connection attempt itself fails.
		server.stop(0);
		try {
			call(new ApacheHttpsClientComm(), "echo", "x");
			fail("sent to a stopped server");
		} catch (BaseException e) {
			// The error code expected from ApacheHttpsClientComm when the server cannot be
			// reached.
			assertEquals("11114", e.getErrorCode());
		}
	}

	@Test
	public void serverErrorIsReportedAs11118() {
		try {
			call(new HttpsClientComm(), "/fail", "x");
			fail("500 accepted");
		} catch (BaseException e) {
			// A 500 reply from /fail has to turn into error code 11118, not into an empty reply.
			assertEquals("11118", e.getErrorCode());
		}
	}
}
