/*
 * Starts a full platform from a sample work directory extended with two endlessly looping logics:
 * Spin, with its own 1 second timeout, and Hang, with none. Both are reached over HTTP through
 * HttpIn services of the same names mapped to DemoAla. The tests check that the monitor stops a
 * looping instance and returns it to idle, that the caller gets code 10000 while other services
 * keep answering, and that a logic without a timeout runs until the ALA's 3 second timeout. The
 * platform starts once per class and shuts down afterwards, so all tests share it.
 */
package com.seltaza.starring.mon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.init.InitServlet;
import com.seltaza.starring.init.SampleWork;
import com.seltaza.starring.init.SampleWorkDir;
import com.seltaza.starring.init.StarringStartUp;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.dta.DtaInstInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 实例超时监控: 平台启动时 InstMons 为每个运行中的 DTA、ALA 起监控线程；服务逻辑 Spin 不停循环，
 * 超过其 TimeOut(1 秒)后被 ALA 的监控停止，实例回到空闲，请求方得到 10000 超时应答。
 */
public class InstMonsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static SampleWork work;

	@BeforeClass
	public static void start() throws Exception {
		work = new SampleWork(tmp.newFolder("work"));
		String app = "etc/DemoApp/";
		// The flow is a While whose condition is always true, with a single computation inside, so
		// it never finishes on its own.
		String spin = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Logic Name=\"Spin\" Desc=\"spin\" LogicType=\"SvcLogic\" TimeOut=\"1\" Transaction=\"NO\" DestTimeOut=\"no\" RevsSeq=\"ASC\""
				+ " InElemName=\"CalcReq\" OutElemName=\"CalcRsp\">\n"
				+ "<NodeClass Name=\"DemoApp\" Desc=\"DemoApp\"/>\n"
				+ "<SvcPreProc/><SvcSuccProc/><SvcLostProc/><SvcTermEnd/><RevsInit/><RevsSucc/><RevsFail/><SqlTab/><ChkItemTab/>\n"
				+ "<Flow><While Name=\"Loop\" FlowDesc=\"loop\"><Condition>1 == 1</Condition>"
				+ "<Computation Name=\"Tick\" FlowDesc=\"tick\"><Expression>CalcRsp.SUM = 1</Expression></Computation>"
				+ "</While></Flow>\n</Logic>\n";
		Files.write(new File(work.dir, app + "DemoAla/Logic/Spin.xml").toPath(), spin.getBytes(StandardCharsets.UTF_8));
		// Hang: Spin 的副本，没有自己的 TimeOut
		Files.write(new File(work.dir, app + "DemoAla/Logic/Hang.xml").toPath(), spin.replace("\"Spin\"", "\"Hang\"")
				.replace(" TimeOut=\"1\"", "").getBytes(StandardCharsets.UTF_8));
		// Registers both new logics in the ALA's logic list by appending them after Quote.
		work.edit(app + "DemoAla/Logic/Logic.txt", "Quote", "Quote\nSpin\nHang");
		// ALA 的超时(监控的扫描间隔)3 秒
		work.edit(app + "DemoAla/AlaParm.xml", "TimeOut=\"30\"", "TimeOut=\"3\"");
		// Adds Spin and Hang to the route entry that already lists Calc and Quote.
		work.edit(app + "HttpIn/Route.xml", "Calc|Quote", "Calc|Quote|Spin|Hang");
		// HttpIn 的服务 Spin: 服务 Quote 的副本，用 Calc 的格式，超时 10 秒；Hang 同 Spin，超时 30 秒
		String services = new String(Files.readAllBytes(new File(work.dir, app + "HttpIn/Service.xml").toPath()),
				StandardCharsets.UTF_8);
		// Copies the Quote service block up to its closing tag and switches its formats to the
		// Calc request and response formats, which match the a/b/name bodies posted below.
		int from = services.indexOf("<Service Name=\"Quote\"");
		String calc = services.substring(from, services.indexOf("</Service>", from) + "</Service>".length())
				.replace("QuoteReqFmt", "CalcReqFmt").replace("QuoteRspFmt", "CalcRspFmt");
		// Spin's service timeout becomes 10 seconds and Hang keeps the copied 30; both are longer
		// than the ALA's 3 second timeout.
		work.edit(app + "HttpIn/Service.xml", "</ServiceTab>", calc.replace("\"Quote\"", "\"Spin\"")
				.replace("TimeOut=\"30\"", "TimeOut=\"10\"") + "\n" + calc.replace("\"Quote\"", "\"Hang\"") + "\n</ServiceTab>");
		for (String svc : new String[] { "Spin", "Hang" }) {
			// Each service gets a data map from HttpIn to DemoAla, carrying CalcReq in and CalcRsp
			// out, plus a dependency naming the DemoAla service of the same name.
			work.edit(app + "HttpIn/DataMap.xml", "</DataMapTab>", "<DataMap SrcDta=\"HttpIn\" SrcType=\"DTA\" DstDta=\"DemoAla\""
					+ " DstType=\"ALA\" SrcSvc=\"" + svc + "\" DstSvc=\"" + svc + "\"><NodeClass Name=\"DemoApp\" Desc=\"DemoApp\"/><ItemTab/>"
					+ "<InElemTab><Item>CalcReq</Item></InElemTab><OutElemTab><Item>CalcRsp</Item></OutElemTab></DataMap>\n</DataMapTab>");
			work.edit(app + "HttpIn/SvcDepend.xml", "</SvcDependTab>", "<SvcDepend SrcSvcName=\"" + svc + "\"><ItemList>"
					+ "<Item DestType=\"ALA\" DestName=\"DemoAla\" SvcName=\"" + svc + "\"/></ItemList></SvcDepend>\n</SvcDependTab>");
		}
		System.setProperty("JAVAWORKDIR", work.dir.getPath());
		// Guards that WORK_DIR, with its trailing slash, reflects this directory before
		// InitServlet starts the platform from it.
		assertEquals(work.dir.getPath() + "/", SysDef.WORK_DIR);
		new InitServlet().init();
	}

	@AfterClass
	public static void stop() {
		StarringStartUp.shutdown();
	}

	/** DemoAla 中正在处理服务 Spin 的实例，没有则为 null */
	private static DtaInstInfo spinning() {
		for (DtaInstInfo inst : RuntimePool.getInstance().getDtaInfoHashMap().get("DemoAla").getDtaInstHashMap().values()) {
			// State 1 is the processing state and 0 the idle state, as the assertions below use
			// them; the service name picks Spin out among DemoAla's instances.
			if (inst.getDtaInstState() == 1 && "Spin".equals(inst.getSvcName())) {
				return inst;
			}
		}
		return null;
	}

	@Test
	public void instancePastItsTimeOutIsStopped() throws Exception {
		// The request runs on its own thread because the call blocks until the platform replies,
		// while the test thread watches the instance. The 10 second read timeout bounds that wait.
		Thread client = new Thread(() -> {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + work.httpPort
						+ "/HttpServer/HttpIn/Spin").openConnection();
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setReadTimeout(10000);
				try (OutputStream out = conn.getOutputStream()) {
					out.write("{\"a\":1,\"b\":1,\"name\":\"s\"}".getBytes(StandardCharsets.UTF_8));
				}
				conn.getResponseCode();
			} catch (Exception e) {
				// 只需请求送达；应答不在此检查
			}
		});
		client.start();
		DtaInstInfo inst = null;
		// Polls for up to 5 seconds for some DemoAla instance to start processing Spin.
		for (int i = 0; i < 50 && inst == null; i++) {
			Thread.sleep(100);
			inst = spinning();
		}
		assertNotNull("Spin 没有开始运行", inst);
		long begin = System.currentTimeMillis();
		// Waits up to 10 seconds for the instance to leave state 1; a 1 second logic timeout with
		// a 3 second ALA interval should end well within that.
		while (inst.getDtaInstState() == 1 && System.currentTimeMillis() - begin < 10000) {
			Thread.sleep(100);
		}
		assertEquals("超时的实例没有被停止", 0, inst.getDtaInstState());
		client.join();
	}

	@Test
	public void stoppedInstanceRepliesTheTimeOutAndLaterRequestsAreAnswered() throws Exception {
		String url = "http://127.0.0.1:" + work.httpPort + "/HttpServer/HttpIn/";
		// This call only returns once the looping instance has been stopped.
		JSONObject reply = SampleWorkDir.post(url + "Spin", "{\"a\":1,\"b\":1,\"name\":\"s\"}");
		assertEquals("10000", reply.getString("code"));
		assertTrue(reply.getString("msg"), reply.getString("msg").contains("运行超时"));
		// A Quote request right after the stop shows the platform still answers normally.
		assertEquals("quote-for-q", SampleWorkDir.post(url + "Quote", "{\"name\":\"q\"}").getString("quote"));
	}

	@Test
	public void logicWithoutTimeOutRunsToTheAlasTimeOutAfterAShorterLogicTimeOut() throws Exception {
		String url = "http://127.0.0.1:" + work.httpPort + "/HttpServer/HttpIn/";
		// Spin runs first with its 1 second timeout. Hang, which has no timeout, must then last at
		// least the ALA's 3 seconds, which the elapsed time checks.
		assertEquals("10000", SampleWorkDir.post(url + "Spin", "{\"a\":1,\"b\":1,\"name\":\"s\"}").getString("code"));
		long begin = System.currentTimeMillis();
		JSONObject reply = SampleWorkDir.post(url + "Hang", "{\"a\":1,\"b\":1,\"name\":\"h\"}");
		long elapsed = System.currentTimeMillis() - begin;
		assertEquals("10000", reply.getString("code"));
		assertTrue("Hang 在 ALA 的超时(3 秒)前被停止: " + elapsed + " ms", elapsed >= 3000);
	}
}
