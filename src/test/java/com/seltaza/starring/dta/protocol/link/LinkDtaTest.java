package com.seltaza.starring.dta.protocol.link;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.seltaza.starring.init.InitServlet;
import com.seltaza.starring.init.SampleWorkDir;
import com.seltaza.starring.init.StarringStartUp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 链路 DTA，平台以示例工作目录加 linkdta/work 的副本启动：LinkCli 的客户端链路 L1 连 LinkSrv 的服务端链路 L1
 * (127.0.0.1:20356)。HttpIn 的服务 LCalc 经 LinkCli 的服务 LQuote 外呼，LinkCli 的路由规则按链路服务 LQuote 选出
 * 链路 L1；LinkSrv 把请求路由给服务逻辑 Quote，应答按会话(平台流水)回到 LinkCli。
 */
public class LinkDtaTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		Path dst = tmp.newFolder("work").toPath();
		SampleWorkDir.copy(dst, new File(LinkDtaTest.class.getResource("/linkdta/work").toURI()).toPath());
		System.setProperty("JAVAWORKDIR", dst.toString());
		new InitServlet().init();
	}

	@AfterClass
	public static void stop() {
		StarringStartUp.shutdown();
	}

	@Test
	public void flowCallsOutThroughAClientLinkRoutedByTheLinkService() throws IOException {
		JSONObject reply = SampleWorkDir.post("http://127.0.0.1:20351/HttpServer/HttpIn/LCalc", "{\"a\":1,\"b\":2,\"name\":\"l1\"}",
				10000);
		assertEquals(3, reply.getIntValue("sum"));
		assertEquals("quote-for-l1", reply.getString("quote"));
	}
}
