package com.seltaza.starring.init;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.util.SpringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * 微服务模式: 示例工作目录加 test resources 的 microagent/etc/ESAdmin.xml(IsMicroSvcFrame="yes"，HttpIn 注册服务并报告服务质量)，
 * 根上下文的 distAgent 换为 DistAgentImpl(microagent/distAgent.xml)。代理启动、DTA 注册服务后请求照常得到响应。
 */
public class MicroSvcStartUpTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		Path work = tmp.newFolder("work").toPath();
		copy(new File("work").toPath(), work);
		copy(new File(MicroSvcStartUpTest.class.getResource("/microagent/etc").toURI()).toPath(), work.resolve("etc"));
		System.setProperty("JAVAWORKDIR", work.toString());
		assertEquals(work.toString().replace('\\', '/') + "/", SysDef.WORK_DIR);
		SpringUtil.setContext(new GenericXmlApplicationContext("classpath:" + SpringUtil.ROOT_CONTEXT,
				"classpath:microagent/distAgent.xml"));
		new InitServlet().init();
	}

	@AfterClass
	public static void stop() {
		StarringStartUp.shutdown();
	}

	private static void copy(Path src, Path dst) throws IOException {
		try (Stream<Path> files = Files.walk(src)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = dst.resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** 服务 Calc 经 ALA 与外发 DTA 完成，响应完整 */
	@Test
	public void requestGetsItsReplyInMicroServiceMode() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:20033/HttpServer/HttpIn/Calc").openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setReadTimeout(30000);
		conn.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = conn.getOutputStream()) {
			out.write("{\"a\":2,\"b\":3,\"name\":\"ms\"}".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, conn.getResponseCode());
		try (InputStream in = conn.getInputStream()) {
			JSONObject reply = JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			assertEquals(5, reply.getIntValue("sum"));
			assertEquals("quote-for-ms", reply.getString("quote"));
		}
	}
}
