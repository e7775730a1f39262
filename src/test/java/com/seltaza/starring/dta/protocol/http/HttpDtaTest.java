/*
 * Starts the whole platform once, from a temporary copy of the sample work directory plus
 * httpdta/work, and then talks to the HttpIn DTA on loopback port 20311 over real HTTP. post()
 * sends a JSON POST through HttpURLConnection, optionally chunked, and fails unless the status is
 * 200; reply() turns the body into a JSONObject. exchange() and readLine() speak raw HTTP/1.1 on a
 * single socket, so the test can see whether the connection stays open between requests. All tests
 * share the one running platform, which start() brings up before any test and stop() shuts down
 * after the last.
 */
package com.seltaza.starring.dta.protocol.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.seltaza.starring.init.InitServlet;
import com.seltaza.starring.init.SampleWorkDir;
import com.seltaza.starring.init.StarringStartUp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HTTP DTA，平台以示例工作目录加 httpdta/work 的副本启动(HttpIn 在 127.0.0.1:20311，CnctType="LONG")：
 * HttpIn 的服务 GCalc 经 GET 外发 DTA GetOut(HttpClientGetComm，报文 URL 编码后放在查询串)外呼 GET 接入 DTA
 * GetIn 的服务 Quote；长连接的 HttpIn 在同一连接上应答两个请求；chunked 请求的中文原样到达，未知服务码的 chunked
 * 请求得到只以 Content-length 定长的错误应答。
 */
public class HttpDtaTest {

	/**
	 * A class rule, so the folder lives until every test has run and the platform is shut down.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final int PORT = 20311;

	@BeforeClass
	public static void start() throws Exception {
		// The platform works in a throwaway copy, so the test resources are never written to.
		Path dst = tmp.newFolder("work").toPath();
		SampleWorkDir.copy(dst, new File(HttpDtaTest.class.getResource("/httpdta/work").toURI()).toPath());
		// Set before init(), so the platform starts from this copied directory.
		System.setProperty("JAVAWORKDIR", dst.toString());
		new InitServlet().init();
	}

	@AfterClass
	public static void stop() {
		StarringStartUp.shutdown();
	}

	/**
	 * Addresses /HttpServer/HttpIn/<svcCode>, where the last path segment selects the service that
	 * HttpIn runs.
	 */
	private static HttpURLConnection post(String svcCode, String json, boolean chunked) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/HttpServer/HttpIn/" + svcCode)
				.openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setReadTimeout(30000);
		conn.setRequestProperty("Content-Type", "application/json");
		if (chunked) {
			// The small chunk size spreads even a short body over many chunks, so a multi-byte
			// UTF-8 character can fall across a chunk boundary.
			conn.setChunkedStreamingMode(8);
		}
		try (OutputStream out = conn.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		// The status is checked here, so every caller, including the error-reply test, expects
		// HTTP 200.
		assertEquals(200, conn.getResponseCode());
		return conn;
	}

	private static JSONObject reply(HttpURLConnection conn) throws IOException {
		try (InputStream in = conn.getInputStream()) {
			return JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void flowCallsOutThroughTheGetClientToTheGetDta() throws IOException {
		// Sum 2 + 3 = 5 comes from GCalc, and the quote shows that the name, with its space and
		// ampersand, came back through the GET hop unchanged.
		JSONObject reply = reply(post("GCalc", "{\"a\":2,\"b\":3,\"name\":\"a b&c\"}", false));
		assertEquals(5, reply.getIntValue("sum"));
		assertEquals("quote-for-a b&c", reply.getString("quote"));
	}

	/** 在一个连接上发一个 Content-Length 请求，读回应答头(小写名)和体 */
	private static Map<String, String> exchange(Socket socket, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		OutputStream out = socket.getOutputStream();
		out.write(("POST /HttpServer/HttpIn/Quote HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: application/json\r\n"
				+ "Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
		InputStream in = socket.getInputStream();
		Map<String, String> headers = new HashMap<>();
		String line;
		// Header lines are read up to the blank line that ends them. The status line "HTTP/1.1 200
		// OK" has no colon, so it is skipped.
		while (!(line = readLine(in)).isEmpty()) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				// Names are lower-cased so that later lookups such as "content-length" match
				// however the server spells them.
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		// The body is stored under the empty key. It is read by exactly Content-Length bytes,
		// which leaves the stream at the start of the next response. A reply without that header
		// makes parseInt(null) throw.
		headers.put("", new String(in.readNBytes(Integer.parseInt(headers.get("content-length"))), StandardCharsets.UTF_8));
		return headers;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		// Reads one byte at a time, so no byte after the LF is taken from the stream; a buffered
		// reader could swallow body bytes.
		while ((c = in.read()) != '\n') {
			// End of stream in the middle of a line means the server closed the connection.
			if (c < 0) {
				throw new IOException("connection closed");
			}
			// The CR of CRLF is dropped, so the line end is not part of the header value.
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString(StandardCharsets.US_ASCII);
	}

	@Test
	public void longDtaAnswersTwoRequestsOnOneConnection() throws IOException {
		try (Socket socket = new Socket("127.0.0.1", PORT)) {
			socket.setSoTimeout(30000);
			Map<String, String> first = exchange(socket, "{\"name\":\"k1\"}");
			// The first reply must announce that the connection stays open.
			assertEquals("Keep-Alive", first.get("connection"));
			assertEquals("quote-for-k1", JSONObject.parseObject(first.get("")).getString("quote"));
			// The second request uses the same socket. If the server had closed it, readLine would
			// throw "connection closed".
			assertEquals("quote-for-k2", JSONObject.parseObject(exchange(socket, "{\"name\":\"k2\"}").get("")).getString("quote"));
		}
	}

	@Test
	public void chunkedRequestKeepsItsChineseText() throws IOException {
		// Passes only if the Chinese text is put back together correctly from the chunks.
		assertEquals("quote-for-中文 第二行", reply(post("Quote", "{\"name\":\"中文 第二行\"}", true)).getString("quote"));
	}

	@Test
	public void errorReplyToAChunkedRequestIsSentWithItsLengthOnly() throws IOException {
		HttpURLConnection conn = post("Nope", "{\"name\":\"x\"}", true);
		// The request was chunked, but the reply must not be.
		assertNull(conn.getHeaderField("Transfer-Encoding"));
		JSONObject reply = reply(conn);
		// The expected error code; the message has to name the unknown service code.
		assertEquals("10001", reply.getString("code"));
		assertTrue(reply.getString("msg"), reply.getString("msg").contains("Nope"));
	}
}
