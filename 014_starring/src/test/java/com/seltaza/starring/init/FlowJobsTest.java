package com.seltaza.starring.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.seltaza.starring.esb.route.ComputeMachNameImp;
import com.seltaza.starring.exception.BaseException;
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
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 流程作业: 以示例工作目录(work/)的副本加上 test resources 的 flowjobs/(工程 Jobs: 接入 JobIn 在 20150、外发 JobOut、
 * 服务逻辑 JobAla、自动任务、自动冲正、异步数据库服务 DBSERV、数据库 JobDb 为 H2 内存库)启动平台(同 InitServlet)，
 * 经 JobIn 发 JSON 请求，走各个作业: 整数项的表达式校验、流程中的 CustomApi 调用、自动任务的结果检查、
 * 经 DBSERV 的异步数据库服务、批量数据库部件、外呼失败后的自动冲正。
 */
public class FlowJobsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Connection db;

	private static final String URL_PREFIX = "http://127.0.0.1:20150/HttpServer/JobIn/";

	@BeforeClass
	public static void start() throws Exception {
		// 工作目录在 SysDef 类加载时取定，须在其前设置
		Path dst = tmp.newFolder("work").toPath();
		SampleWorkDir.copy(dst, new File(FlowJobsTest.class.getResource("/flowjobs").toURI()).toPath());
		System.setProperty("JAVAWORKDIR", dst.toString());
		assertEquals(dst.toString().replace('\\', '/') + "/", SysDef.WORK_DIR);
		// 数据源 JobDb 的 H2 内存库: 冲正流水表(随主代码的 t_auto_rev.sql)与作业表
		db = DriverManager.getConnection("jdbc:h2:mem:flowjobs;DB_CLOSE_DELAY=-1;MODE=MySQL", "sa", "");
		try (Statement st = db.createStatement();
				InputStream sql = FlowJobsTest.class.getResourceAsStream("/com/seltaza/starring/rev/t_auto_rev.sql")) {
			for (String ddl : new String(sql.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").split(";")) {
				if (!ddl.isBlank()) {
					st.execute(ddl);
				}
			}
			st.execute("CREATE TABLE t_row (id INT PRIMARY KEY, name VARCHAR(64))");
			st.execute("CREATE TABLE t_rev_seen (acct VARCHAR(64), amt INT)");
		}
		new InitServlet().init();
	}

	@AfterClass
	public static void stop() throws SQLException {
		StarringStartUp.shutdown();
		db.close();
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

	@Test
	public void dbServCallsBeyondMaxPalNumAllLand() throws Exception {
		// DBSERV 登记了服务 DBSERV_NAME: 运行信息同步后，本机即可路由到它
		ComputeMachNameImp route = new ComputeMachNameImp();
		for (int i = 0; i < 50 && !routable(route); i++) {
			Thread.sleep(100);
		}
		route.CheckNode("DBSERV", "127.0.0.1", SysDef.DBSERV_NAME);
		// 服务逻辑 Db 每次以 asyDBServImpl.process 交 DBSERV 插一行；DBSERV 的 MaxPalNum 为 2
		for (int id = 1; id <= 4; id++) {
			assertEquals("sent", post("Db", "{\"id\":" + id + ",\"sql\":\"insRow\"}").getString("msg"));
			waitFor("SELECT COUNT(*) FROM t_row WHERE id = " + id, 1);
		}
		// insRowX 不在服务 Db 的 SqlTab 中: DBSERV 拒绝执行
		assertEquals("sent", post("Db", "{\"id\":9,\"sql\":\"insRowX\"}").getString("msg"));
		Thread.sleep(500);
		assertEquals(0, count("SELECT COUNT(*) FROM t_row WHERE id = 9"));
	}

	@Test
	public void batchInsertReportsItsRowCount() throws Exception {
		// 服务逻辑 Batch 以 IsBatch="yes" 的数据库部件写三行，应答取 __PLAT_SQL.__RECORD_REC
		assertEquals(3, post("Batch", "{\"base\":100}").getIntValue("count"));
		assertEquals(3, count("SELECT COUNT(*) FROM t_row WHERE id BETWEEN 100 AND 102"));
	}

	@Test
	public void failedDebitIsReversedByAutoRevs() throws Exception {
		// 服务逻辑 Pay 经 JobOut 扣账，扣账的节点 DEAD 无人监听；JobOut 的服务 Debit 的冲正服务是 DebitRev(回到 JobIn)
		assertEquals("15031", post("Pay", "{\"acct\":\"A0\",\"amt\":0}").getString("code"));
		post("Pay", "{\"acct\":\"A1\",\"amt\":10}");
		// 冲正服务收到请求，流水行冲正成功(2)
		waitFor("SELECT COUNT(*) FROM t_rev_seen WHERE acct = 'A1' AND amt = 10", 1);
		waitFor("SELECT COUNT(*) FROM t_auto_rev WHERE rev_stat = '2'", 1);
		assertEquals(1, count("SELECT COUNT(*) FROM t_auto_rev"));
	}

	private static boolean routable(ComputeMachNameImp route) {
		try {
			route.CheckNode("DBSERV", "127.0.0.1", SysDef.DBSERV_NAME);
			return true;
		} catch (BaseException e) {
			return false;
		}
	}

	private static void waitFor(String sql, int expected) throws Exception {
		for (int i = 0; i < 150 && count(sql) != expected; i++) {
			Thread.sleep(100);
		}
		assertEquals(sql, expected, count(sql));
	}

	private static int count(String sql) throws SQLException {
		try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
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
