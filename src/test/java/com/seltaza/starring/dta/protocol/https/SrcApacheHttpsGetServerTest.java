package com.seltaza.starring.dta.protocol.https;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Apache HttpCore 版 HTTPS GET 接入：按 &lt;dta&gt;_KeyFile/_KeyPass 在回环地址上建 TLS 监听，GET 请求的参数值作报文经
 * SrcApacheHttpGetHandler 交源DTA服务流程，由 ApacheHttpsServerComm 写回。
 */
public class SrcApacheHttpsGetServerTest {

	private static final String DTA = "AHTTPSGET";
	private final HttpsTestEnv.EchoFlow flow = new HttpsTestEnv.EchoFlow(new ApacheHttpsServerComm());
	private SrcApacheHttpsGetServer server;
	private int port;

	@Before
	public void setUp() throws Exception {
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
		conn.setSSLSocketFactory(HttpsTestEnv.clientContext(false).getSocketFactory());
		conn.setConnectTimeout(3000);
		conn.setReadTimeout(5000);
		conn.setRequestProperty("Connection", "close");
		assertEquals(200, conn.getResponseCode());
		assertEquals("re:hello", new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertEquals("SVC1", flow.svcSeen);
	}
}
