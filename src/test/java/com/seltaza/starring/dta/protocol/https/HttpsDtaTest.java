/*
 * Starts the whole platform once from a temporary copy of the sample work directory plus
 * httpsdta/work. The HttpsIn key store entries are appended to the copied configuration, and the
 * key store is generated under the work directory before startup. The single test POSTs a chunked
 * JSON request over TLS, with a client certificate, to a service code that matches no service. It
 * expects the DTA's error-format reply: status 200, JSON content type, and a message naming the
 * code.
 */
package com.seltaza.starring.dta.protocol.https;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.seltaza.starring.init.InitServlet;
import com.seltaza.starring.init.SampleWorkDir;
import com.seltaza.starring.init.StarringStartUp;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import javax.net.ssl.HttpsURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HTTPS 接入 DTA HttpsIn(SrcHttpsServer，127.0.0.1:20324)，平台以示例工作目录加 httpsdta/work 的副本启动，
 * 证书库由 HttpsIn_KeyFile/HttpsIn_KeyPass 指定：服务码不对应任何服务的(分块)请求，由服务流程按 DTA 的错误报文
 * (ErrFmt)应答。
 */
public class HttpsDtaTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		Path dst = tmp.newFolder("work").toPath();
		SampleWorkDir.copy(dst, new File(HttpsDtaTest.class.getResource("/httpsdta/work").toURI()).toPath());
		// Appended with a leading newline, so the first entry starts on its own line even when the
		// file does not end with one.
		Files.write(dst.resolve("etc/config.zh_cn.utf8.properties"),
				("\nHttpsIn_KeyFile=" + HttpsTestEnv.KEY_FILE + "\nHttpsIn_KeyPass=" + HttpsTestEnv.PASS + "\n")
						.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		System.setProperty("JAVAWORKDIR", dst.toString());
		// KEY_FILE is resolved against SysDef.WORK_DIR, so the key store ends up at the path
		// written into the configuration above.
		HttpsTestEnv.keyStore();
		new InitServlet().init();
	}

	@AfterClass
	public static void stop() {
		StarringStartUp.shutdown();
	}

	@Test
	public void unknownServiceCodeGetsTheErrFmtReply() throws Exception {
		// Port 20324 is where the copied configuration puts HttpsIn.
		HttpsURLConnection conn = (HttpsURLConnection) new URL("https://127.0.0.1:20324/HttpServer/HttpsIn/Nope")
				.openConnection();
		// The context with the key presents the client certificate and trusts the server's
		// certificate, which comes from the same key store.
		conn.setSSLSocketFactory(HttpsTestEnv.clientContext(true).getSocketFactory());
		conn.setReadTimeout(30000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setChunkedStreamingMode(0); // 分块请求的 Transfer-Encoding 不随应答回送
		conn.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = conn.getOutputStream()) {
			out.write("{\"name\":\"x\"}".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, conn.getResponseCode());
		// Content type of the error-format reply.
		assertEquals("application/json", conn.getContentType());
		try (InputStream in = conn.getInputStream()) {
			JSONObject reply = JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			assertEquals("10001", reply.getString("code"));
			assertTrue(reply.getString("msg"), reply.getString("msg").contains("Nope"));
		}
	}
}
