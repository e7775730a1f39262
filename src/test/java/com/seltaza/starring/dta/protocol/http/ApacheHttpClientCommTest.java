/*
 * Tests ApacheHttpClientComm against a JDK HttpServer on a free loopback port. /echo returns the
 * body prefixed by echo: along with an X-Reply header, and /missing returns 404 with no body.
 * setUp also opens a data pool through HttpTestPool under HTTPCLT, where the client stores
 * response headers; tearDown stops the server and releases the pool. call runs init, connect, send
 * and receive in that order, then closes.
 */
package com.seltaza.starring.dta.protocol.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.exception.BaseException;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Apache HttpClient 通讯：报文 POST 到回环地址上的服务，收回应答体，应答头写入数据池 __HTTP_HEADER；
 * 非200应答报 11118。
 */
public class ApacheHttpClientCommTest {

	private HttpServer server;
	private String tpId;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			byte[] reply = ("echo:" + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("X-Reply", "yes");
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.createContext("/missing", exchange -> {
			// A length of -1 sends the 404 with no response body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		tpId = HttpTestPool.begin("HTTPCLT");
	}

	@After
	public void tearDown() {
		server.stop(0);
		HttpTestPool.end(tpId);
	}

	private byte[] call(String url, String body) {
		ApacheHttpClientComm comm = new ApacheHttpClientComm();
		comm.init(false);
		comm.connect("127.0.0.1", server.getAddress().getPort(), url, 3000);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		comm.send("SVC", bytes, bytes.length);
		try {
			return comm.receive("SVC", 3000);
		} finally {
			// Closed whether receive returns or throws.
			comm.close();
		}
	}

	@Test
	public void postsBodyAndReadsReplyWithHeadersIntoDataPool() {
		assertArrayEquals("echo:hello".getBytes(StandardCharsets.UTF_8), call("/echo", "hello"));
		CompSDO header = EPOper.getCompSDO(tpId, "__HTTP_HEADER");
		// Header names and values are parallel lists under __KEY and __VALUE; names are matched
		// without case because the JDK server normalizes header name case.
		List<?> keys = (List<?>) header.getSdoValue("__KEY");
		String value = null;
		for (int i = 0; i < keys.size(); i++) {
			if ("X-Reply".equalsIgnoreCase((String) keys.get(i))) {
				value = (String) header.getValue("__VALUE", i);
			}
		}
		assertEquals("yes", value);
	}

	@Test
	public void statusOtherThan200IsAnError() {
		try {
			// The 404 from /missing makes receive fail with 11118.
			call("/missing", "x");
			fail("404 accepted");
		} catch (BaseException e) {
			assertEquals("11118", e.getErrorCode());
		}
	}
}
