package com.seltaza.starring.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.task.TaskRuntime;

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

/**
 * 流程作业: 以示例工作目录(work/)的副本加上 test resources 的 flowjobs/(工程 Jobs: 接入 JobIn 在 20150、外发 JobOut、
 * 服务逻辑 JobAla、自动任务、自动冲正、异步数据库服务 DBSERV、数据库 JobDb 为 H2 内存库)启动平台(同 InitServlet)，
 * 经 JobIn 发 JSON 请求，走各个作业。
 */
public class FlowJobsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final String URL_PREFIX = "http://127.0.0.1:20150/HttpServer/JobIn/";

	@BeforeClass
	public static void start() throws Exception {
		// 工作目录在 SysDef 类加载时取定，须在其前设置
		Path dst = tmp.newFolder("work").toPath();
		copy(new File("work").toPath(), dst);
		copy(new File(FlowJobsTest.class.getResource("/flowjobs").toURI()).toPath(), dst);
		System.setProperty("JAVAWORKDIR", dst.toString());
		assertEquals(dst.toString().replace('\\', '/') + "/", SysDef.WORK_DIR);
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

	private static JSONObject post(String svcCode, String json) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(URL_PREFIX + svcCode).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setReadTimeout(30000);
		conn.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, conn.getResponseCode());
		try (InputStream in = conn.getInputStream()) {
			return JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void platformWithDbServStartsIt() {
		// 工作目录有本机的 DtaParm DBSERV: 平台照常启动，DBSERV 运行
		DtaRunInfo dbServ = RuntimePool.getInstance().getDtaInfoHashMap().get("DBSERV");
		assertEquals(DtaRunInfo.DTA_RUN, dbServ.getDta_stat());
	}

	@Test
	public void exprCheckOnIntItemFollowsItsExpression() throws IOException {
		// 输入项 ChkReq.AMT(整数)校验 "## > 0 && ## < 1000"
		assertEquals("amt ok: 5", post("Chk", "{\"amt\":5,\"name\":\"x\"}").getString("msg"));
		assertEquals("15031", post("Chk", "{\"amt\":5000,\"name\":\"x\"}").getString("code"));
	}

	@Test
	public void customApiCallFromFlowGetsCalledServiceReply() throws IOException {
		// 服务逻辑 Api 以 CustomApi.reqFlowApi(ApiReq.DTA, "Quote") 经 JobOut 调本平台的服务 Quote
		JSONObject reply = post("Api", "{\"dta\":\"JobOut\",\"name\":\"abc\"}");
		assertTrue(reply.getBooleanValue("ok"));
		assertEquals("quote-for-abc", reply.getString("quote"));
		// 不存在的 DTA: 调用返回 false
		assertFalse(post("Api", "{\"dta\":\"Nope\",\"name\":\"abc\"}").getBooleanValue("ok"));
	}

	@Test
	public void taskResultCheckFiresOnlyOnWrongResult() throws InterruptedException {
		// 启动即执行的任务 TaskOk、TaskBad 的检查表达式都是 TaskRsp.RESULT == "OK"，逻辑分别答 "OK" 与 "BAD"
		TaskRuntime ok = task("TaskOk");
		TaskRuntime bad = task("TaskBad");
		assertEquals(1, ok.getSuccCount().get());
		assertEquals(0, bad.getSuccCount().get());
	}

	private static TaskRuntime task(String name) throws InterruptedException {
		TaskRuntime runtime = RuntimePool.getInstance().getPlatPubInfo().getTaskHashMap().get(name);
		for (int i = 0; i < 100 && runtime.getFinishCount().get() == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, runtime.getFinishCount().get());
		return runtime;
	}
}
