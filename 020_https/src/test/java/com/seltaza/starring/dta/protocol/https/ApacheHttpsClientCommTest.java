package com.seltaza.starring.dta.protocol.https;

import static org.junit.Assert.assertArrayEquals;

import com.seltaza.starring.datapool.DataPoolManager;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * commons-httpclient 版 HTTPS 客户端通讯：按 &lt;dta&gt;_KeyFile/_KeyPass 的证书库出示客户端证书，把报文 POST 到要求双向认证的
 * 回环服务，收回应答体。
 */
public class ApacheHttpsClientCommTest {

	private static final String DTA = "AHTTPSCLT";
	private HttpsServer server;
	private String tpId;

	@Before
	public void setUp() throws Exception {
		HttpsTestEnv.begin(DTA);
		tpId = HttpsTestEnv.clientContext(DTA);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(HttpsTestEnv.clientContext(true)) {
			@Override
			public void configure(HttpsParameters params) {
				SSLContext ctx = getSSLContext();
				javax.net.ssl.SSLParameters p = ctx.getDefaultSSLParameters();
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
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
		DataPoolManager.restoreEpId(tpId);
		HttpsTestEnv.end(DTA);
	}

	private byte[] call(String url, String body) {
		ApacheHttpsClientComm comm = new ApacheHttpsClientComm();
		comm.init(false);
		comm.connect("127.0.0.1", server.getAddress().getPort(), url.substring(1), 3000);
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
		assertArrayEquals("echo:hello".getBytes(StandardCharsets.UTF_8), call("/echo", "hello"));
	}
}
