/*
 * Tests the HTTPS GET entry. Each test builds a fresh SrcHttpsGetServer on the port from
 * HttpsTestEnv.begin, wired to an echo flow. It sends GET requests with a client-certificate SSL
 * context and checks that the reply is the message prefixed with re:. The setters must run before
 * start, and tearDown stops the server before HttpsTestEnv.end(DTA). The duplicate-flag cases
 * reuse the duplex and responseInstanceRuns helpers of SrcHttpsServerTest.
 */
package com.seltaza.starring.dta.protocol.https;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * HTTPS GET 接入(JDK HttpsServer，双向认证)：URL 中 ? 后只有一个参数时取其值作报文，多个参数时取整个(解码后的)参数串；
 * 报文经 SrcHttpsGetHandler 交源DTA服务流程，由 HttpsServerComm 写回。
 */
public class SrcHttpsGetServerTest {

	private static final String DTA = "HTTPSGET";
	/**
	 * One flow serves every request of a test, and its svcSeen field is what the first test reads
	 * after its first request.
	 */
	private final HttpsTestEnv.EchoFlow flow = new HttpsTestEnv.EchoFlow(new HttpsServerComm());
	private SrcHttpsGetServer server;
	private int port;

	@Before
	public void setUp() throws Exception {
		port = HttpsTestEnv.begin(DTA);
		server = new SrcHttpsGetServer();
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
	 * The query is appended as given, so callers encode it themselves. Any status other than 200
	 * fails the test before the body is read, and the body is decoded as UTF-8.
	 */
	private String get(SSLContext ctx, String query) throws Exception {
		HttpsURLConnection conn = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/HttpServer/" + DTA
				+ "/SVC1?" + query).openConnection();
		conn.setSSLSocketFactory(ctx.getSocketFactory());
		conn.setConnectTimeout(3000);
		conn.setReadTimeout(5000);
		assertEquals(200, conn.getResponseCode());
		return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void queryParameterValueIsTheMessageOrTheWholeQueryWhenThereAreSeveral() throws Exception {
		SSLContext ctx = HttpsTestEnv.clientContext(true);
		// URLEncoder turns <a x=1/> into %3Ca+x%3D1%2F%3E. With a single parameter only its
		// decoded value is the message, so the reply holds the markup and not data=.
		assertEquals("re:<a x=1/>", get(ctx, "data=" + URLEncoder.encode("<a x=1/>", "UTF-8")));
		assertEquals("SVC1", flow.svcSeen);
		// With two parameters the whole query a=1&b=2 is the message.
		assertEquals("re:a=1&b=2", get(ctx, "a=1&b=2"));
	}

	@Test
	public void aTrailingAmpersandIsNotPartOfTheValue() throws Exception {
		// data=x& has an empty item after the ampersand, and the expected reply re:x shows the
		// value stays x.
		assertEquals("re:x", get(HttpsTestEnv.clientContext(true), "data=x&"));
	}

	@Test
	public void aRestartWithTheDuplicateFlagServesAgain() throws Exception {
		// The duplex parameters are changed in the pool in place, and restart has to bring the
		// server back serving with them.
		SrcHttpsServerTest.duplex(DTA);
		server.restart();
		assertEquals("re:y", get(HttpsTestEnv.clientContext(true), "data=y"));
	}

	@Test
	public void aStartWithTheDuplicateFlagRunsTheAsyncResponseInstance() throws Exception {
		// The server from setUp is stopped so a new one can start with the duplicate flag already
		// set. Assigning the field lets tearDown stop the new one.
		server.stop();
		SrcHttpsServerTest.duplex(DTA);
		server = new SrcHttpsGetServer();
		server.setDtaOrAlaName(DTA);
		server.setParmVersion(HttpsTestEnv.VER);
		server.setResVersion(HttpsTestEnv.VER);
		server.setDtaServiceFlow(flow);
		server.start();
		assertTrue(SrcHttpsServerTest.responseInstanceRuns(DTA));
	}
}
