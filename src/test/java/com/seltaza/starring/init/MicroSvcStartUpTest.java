/*
 * Starts the platform in micro-service mode with the root Spring context replaced before init. The
 * sample folder is copied with the microagent overlay, JAVAWORKDIR is set, and SysDef.WORK_DIR is
 * checked against it. A context built from the root context file plus microagent/distAgent.xml is
 * then installed through SpringUtil.setContext, and only after that does InitServlet.init run. The
 * single test posts Calc to HttpIn on 20033.
 */
package com.seltaza.starring.init;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.util.SpringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * 微服务模式: 示例工作目录加 test resources 的 microagent/work/etc/ESAdmin.xml(IsMicroSvcFrame="yes"，HttpIn 注册服务并报告服务质量)，
 * 根上下文的 distAgent 换为 DistAgentImpl(microagent/distAgent.xml)。代理启动、DTA 注册服务后请求照常得到响应。
 */
public class MicroSvcStartUpTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		Path work = tmp.newFolder("work").toPath();
		SampleWorkDir.copy(work, new File(MicroSvcStartUpTest.class.getResource("/microagent/work").toURI()).toPath());
		System.setProperty("JAVAWORKDIR", work.toString());
		assertEquals(work.toString().replace('\\', '/') + "/", SysDef.WORK_DIR);
		// Must precede init so that startup uses this context. The distAgent file is loaded after
		// the root context file.
		SpringUtil.setContext(new GenericXmlApplicationContext("classpath:" + SpringUtil.ROOT_CONTEXT,
				"classpath:microagent/distAgent.xml"));
		new InitServlet().init();
	}

	@AfterClass
	public static void stop() {
		StarringStartUp.shutdown();
	}

	/** 服务 Calc 经 ALA 与外发 DTA 完成，响应完整 */
	@Test
	public void requestGetsItsReplyInMicroServiceMode() throws IOException {
		JSONObject reply = SampleWorkDir.post("http://127.0.0.1:20033/HttpServer/HttpIn/Calc", "{\"a\":2,\"b\":3,\"name\":\"ms\"}");
		// 2 + 3 gives 5, and the quote comes back from the outbound call made for name "ms".
		assertEquals(5, reply.getIntValue("sum"));
		assertEquals("quote-for-ms", reply.getString("quote"));
	}
}
