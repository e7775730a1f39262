/*
 * Brings up the outside services before the platform: an embedded ZooKeeper, an EurekaServer on a
 * free port and a Jetty server on 20740 serving SpringBootHttpServlet. It then copies the work
 * folder, writes the ZooKeeper and Eureka ports into the config placeholders and sets the system
 * properties, all before InitServlet.init. Tests post to HttpIn on 20743 and check the replies
 * that come back through the Dubbo and Spring Cloud out points. Some tests also take or inspect
 * DTA instances held in RuntimePool, and stop tears everything down in reverse order of start.
 */
package com.seltaza.starring.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.seltaza.agent.cloud.EurekaServer;
import com.seltaza.starring.in.SpringBootHttpServlet;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.curator.test.TestingServer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 微服务模式：示例工作目录(work/)加 microsvc/ 的配置启动平台(同 InitServlet)，ZooKeeper(curator-test)、
 * Eureka 替身和本机 Web 容器(Jetty，/HttpServer/* 为 SpringBootHttpServlet，端口即 MchPort)由测试起在本机。
 * 接入 DTA HttpIn 的服务进服务逻辑，经接出点调本平台的接入点：
 * Dubbo —— DubboxTool 启动时生成服务类与 dubbo: Spring 文件，接出点 DubboOut 经 ZooKeeper 调接入点 DubboIn，
 * 报文体不同的接出点 QuoteOut 调接入点 QuoteIn；
 * SpringCloud —— 接入点 CloudIn 向 Eureka 登记 MchIP:MchPort，接出点 CloudOut 经 springCloudConsumer
 * 的负载均衡在 Eureka 中选到它，POST 到 Web 容器。未知服务得到错误响应。
 */
public class MicroServiceTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final String URL_PREFIX = "http://127.0.0.1:20743/HttpServer/HttpIn/";

	private static TestingServer zooKeeper;
	private static EurekaServer eureka;
	private static Server web;

	@BeforeClass
	public static void start() throws Exception {
		// The true argument starts the server at once, so its port is known for the config.
		zooKeeper = new TestingServer(true);
		// Port 0 lets the server pick a free port, read back through getPort when the config is
		// written.
		eureka = new EurekaServer("127.0.0.1", 0);
		eureka.start();
		// Fixed port 20740; the copied configuration is expected to name the same port as MchPort.
		web = new Server(new java.net.InetSocketAddress("127.0.0.1", 20740));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(SpringBootHttpServlet.class, "/HttpServer/*");
		web.setHandler(context);
		web.start();

		Path dst = tmp.newFolder("work").toPath();
		SampleWorkDir.copy(dst, new File(MicroServiceTest.class.getResource("/microsvc").toURI()).toPath());
		Path config = dst.resolve("etc/config.zh_cn.utf8.properties");
		// Both placeholders must be replaced before init reads the config, or the platform would
		// find no registry ports.
		Files.write(config, new String(Files.readAllBytes(config), StandardCharsets.UTF_8)
				.replace("@ZK_PORT@", String.valueOf(zooKeeper.getPort()))
				.replace("@EUREKA_PORT@", String.valueOf(eureka.getPort())).getBytes(StandardCharsets.UTF_8));
		// Set after the copy and before init, so startup reads the edited folder.
		System.setProperty("JAVAWORKDIR", dst.toString());
		// Dubbo 只在本机回环地址上暴露与登记服务(Dubbo 2.6 不认 127.x.x.x，认 127.1)，不起 qos 端口，注册缓存文件放在临时目录
		System.setProperty("dubbo.protocol.host", "127.1");
		System.setProperty("dubbo.application.qos.enable", "false");
		System.setProperty("dubbo.registry.file", tmp.newFile("dubbo-registry.cache").getPath());
		new InitServlet().init();
	}

	@AfterClass
	public static void stop() throws Exception {
		// The platform stops first, while ZooKeeper, Eureka and the Web container it uses are
		// still running.
		StarringStartUp.shutdown();
		web.stop();
		eureka.stop();
		zooKeeper.close();
	}

	private static JSONObject post(String svcCode, String json) throws IOException {
		return SampleWorkDir.post(URL_PREFIX + svcCode, json);
	}

	@Test
	public void flowCallsTheDubboServiceOfTheInPoint() throws Exception {
		// 服务在启动后的后台线程中暴露，消费方经 ZooKeeper 的通知才知道提供方：稍等
		JSONObject reply = post("DubboHello", "{\"name\":\"bob\"}");
		// A msg starting with 16018 means no provider is known yet; the request is retried up to
		// 50 times at 200 ms, about 10 seconds. The null check keeps replies without msg out of
		// the loop.
		for (int i = 0; i < 50 && reply.getString("msg") != null && reply.getString("msg").startsWith("16018"); i++) {
			Thread.sleep(200);
			reply = post("DubboHello", "{\"name\":\"bob\"}");
		}
		assertEquals("hello bob", reply.getString("msg"));
		assertEquals("price-for-amy", post("DubboPrice", "{\"name\":\"amy\"}").getString("msg"));
	}

	@Test
	public void flowCallsTheDubboInPointWhoseBodiesDifferFromDubboIn() throws Exception {
		// QuoteIn/QuoteOut 的请求、响应报文体为 QuoteReq/QuoteRsp，DubboIn/DubboOut 的为 SvcReq/SvcRsp：两种服务类都要编译得过
		JSONObject reply = post("DubboOffer", "{\"name\":\"amy\"}");
		// Same wait as for DubboHello, applied to the QuoteIn point.
		for (int i = 0; i < 50 && reply.getString("msg") != null && reply.getString("msg").startsWith("16018"); i++) {
			Thread.sleep(200);
			reply = post("DubboOffer", "{\"name\":\"amy\"}");
		}
		assertEquals("offer-for-amy", reply.getString("quote"));
		// DubboHello must still answer, showing that both generated service classes work side by
		// side.
		assertEquals("hello bob", post("DubboHello", "{\"name\":\"bob\"}").getString("msg"));
	}

	@Test
	public void flowCallsTheSpringCloudInPointFoundInEureka() throws IOException {
		assertEquals("hello bob", post("CloudHello", "{\"name\":\"bob\"}").getString("msg"));
		assertEquals("price-for-amy", post("CloudPrice", "{\"name\":\"amy\"}").getString("msg"));
	}

	@Test
	public void busySpringCloudOutPointGives11240() throws IOException {
		// 取走接出点 CloudOut 的全部空闲实例
		DtaRunInfo out = RuntimePool.getInstance().getDtaInfoHashMap().get("CloudOut");
		List<DtaInstInfo> taken = new ArrayList<DtaInstInfo>();
		// getIdleDtaInst returns null once no idle instance is left; every instance taken is kept
		// in taken.
		for (DtaInstInfo inst; (inst = out.getIdleDtaInst()) != null;) {
			taken.add(inst);
		}
		try {
			// With no idle instance left, the call is answered with code 11240.
			assertEquals("11240", post("CloudHello", "{\"name\":\"bob\"}").getString("code"));
		} finally {
			// Returned in finally, so that the next call and later tests find the instances idle
			// even when the assert fails.
			taken.forEach(out::addIdleDtaInst);
		}
		// The same request succeeds again once the instances are back.
		assertEquals("hello bob", post("CloudHello", "{\"name\":\"bob\"}").getString("msg"));
	}

	@Test
	public void outPointsGiveTheirInstancesBackIdle() throws IOException {
		// 归还时仍为忙(1)的实例过了超时，DTA 的实例监控会停掉记下的线程，即调用方 ALA 的工作线程
		assertEquals("hello bob", post("CloudHello", "{\"name\":\"bob\"}").getString("msg"));
		assertEquals("16018", post("DubboNope", "{\"name\":\"bob\"}").getString("code"));
		// After one successful and one failing call, every instance of both out points must be
		// back in state 0. The point name is used as the assert message.
		for (String name : new String[] { "CloudOut", "DubboOut" }) {
			for (DtaInstInfo inst : RuntimePool.getInstance().getDtaInfoHashMap().get(name).getDtaInstHashMap().values()) {
				assertEquals(name, 0, inst.getDtaInstState());
			}
		}
	}

	@Test
	public void unknownServiceGetsTheErrorReply() throws IOException {
		// Dubbo: 没有提供方的服务(16018)；SpringCloud: 接入点无此服务，应答不是 JSON(16021)
		assertEquals("16018", post("DubboNope", "{\"name\":\"bob\"}").getString("code"));
		JSONObject reply = post("CloudNope", "{\"name\":\"bob\"}");
		assertEquals("16021", reply.getString("code"));
		// The text of the failed reply must mention SvcRsp; it also serves as the assert message.
		assertTrue(reply.getString("msg"), reply.getString("msg").contains("SvcRsp"));
	}
}
