/*
 * Tests flow features on the shared FlowJobsPlatform. Each test either posts JSON to the inbound
 * point or reads runtime state from RuntimePool and DBServManger, then checks the replies or the
 * H2 rows. Work done in the background, such as tasks, DBSERV inserts and reversals, is awaited by
 * polling through waitFor, task and the routable loop. A fixed pause is used only where the check
 * is for a row that must not appear. The platform is started once for the class, so all tests
 * share its state, including the t_row and t_auto_rev tables.
 */
package com.seltaza.starring.init;

import static com.seltaza.starring.init.FlowJobsPlatform.count;
import static com.seltaza.starring.init.FlowJobsPlatform.post;
import static com.seltaza.starring.init.FlowJobsPlatform.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.seltaza.starring.bpm.dbserv.DBServManger;
import com.seltaza.starring.esb.route.ComputeMachNameImp;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.task.TaskRuntime;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 流程作业(平台见 FlowJobsPlatform): 本机有 DBSERV 时平台照常启动，整数项与文本项的表达式校验、流程中的 CustomApi 调用、
 * 自动任务的结果检查、经 DBSERV 的异步数据库服务、外呼失败后的自动冲正。批量数据库部件见 FlowJobsBatchTest。
 */
public class FlowJobsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		FlowJobsPlatform.start(tmp.newFolder("work").toPath());
	}

	@AfterClass
	public static void stop() throws Exception {
		FlowJobsPlatform.stop();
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
		// 5000 is outside the range 1 to 999, so the check fails and the reply carries code 15031
		// instead of a message.
		assertEquals("15031", post("Chk", "{\"amt\":5000,\"name\":\"x\"}").getString("code"));
	}

	@Test
	public void exprCheckOnTextItemReadsTheValueAsData() throws IOException {
		// 输入项 ChkReq.NAME(文本)校验 "LENGTH(\"##\") < 20": 值中的引号不改变表达式
		assertEquals("amt ok: 5", post("Chk", "{\"amt\":5,\"name\":\"Tom \\\"TJ\\\" Lee\"}").getString("msg"));
		// "Tom \"TJ\" Lee" has 12 characters and passes the under-20 check. The second name has 25
		// characters and fails it, showing that the embedded quotes are counted as text.
		assertEquals("15031", post("Chk", "{\"amt\":5,\"name\":\"Thomas \\\"TJ\\\" Jefferson Lee\"}").getString("code"));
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
		// Both tasks ran, but only TaskOk's "OK" meets the check, so only its success count rose.
		assertEquals(1, ok.getSuccCount().get());
		assertEquals(0, bad.getSuccCount().get());
	}

	@Test
	public void dbServCallsBeyondMaxPalNumAllLand() throws Exception {
		// DBSERV 登记了服务 DBSERV_NAME: 运行信息同步后，本机即可路由到它
		ComputeMachNameImp route = new ComputeMachNameImp();
		// Polls up to 50 times, about 5 seconds, until CheckNode stops throwing. The call after
		// the loop repeats it, so a route that is still missing fails the test with its own
		// exception.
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
		// No row is expected here, so there is nothing to poll for. The fixed 500 ms pause gives
		// DBSERV time in which an executed insert would show up.
		Thread.sleep(500);
		assertEquals(0, count("SELECT COUNT(*) FROM t_row WHERE id = 9"));
	}

	@Test
	public void dbServStopRecordsNoCall() {
		// 停止时执行线程从队列取到空消息: 不登记调用记录
		DBServManger manger = DBServManger.getInstance();
		// A stop followed by a start must leave the number of recorded calls unchanged.
		int calls = manger.getProcessInfo().size();
		manger.stopDBServ();
		manger.startDBServ();
		assertEquals(calls, manger.getProcessInfo().size());
	}

	@Test
	public void failedDebitIsReversedByAutoRevs() throws Exception {
		// 服务逻辑 Pay 经 JobOut 扣账，扣账的节点 DEAD 无人监听；JobOut 的服务 Debit 的冲正服务是 DebitRev(回到 JobIn)
		assertEquals("15031", post("Pay", "{\"acct\":\"A0\",\"amt\":0}").getString("code"));
		// Only A1 is expected to reach the reversal. A0 was already answered with 15031.
		post("Pay", "{\"acct\":\"A1\",\"amt\":10}");
		// 冲正服务收到请求，流水行冲正成功(2)
		waitFor("SELECT COUNT(*) FROM t_rev_seen WHERE acct = 'A1' AND amt = 10", 1);
		waitFor("SELECT COUNT(*) FROM t_auto_rev WHERE rev_stat = '2'", 1);
		// Exactly one journal row in total shows that the rejected A0 request left nothing to
		// reverse.
		assertEquals(1, count("SELECT COUNT(*) FROM t_auto_rev"));
	}

	/**
	 * Returns false while CheckNode throws BaseException, that is, while no route to DBSERV_NAME
	 * on the DBSERV node is known yet.
	 */
	private static boolean routable(ComputeMachNameImp route) {
		try {
			route.CheckNode("DBSERV", "127.0.0.1", SysDef.DBSERV_NAME);
			return true;
		} catch (BaseException e) {
			return false;
		}
	}

	private static TaskRuntime task(String name) throws InterruptedException {
		TaskRuntime runtime = RuntimePool.getInstance().getPlatPubInfo().getTaskHashMap().get(name);
		// Waits up to 100 polls of 100 ms, about 10 seconds, for the first finish, then requires
		// exactly one finish.
		for (int i = 0; i < 100 && runtime.getFinishCount().get() == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, runtime.getFinishCount().get());
		return runtime;
	}
}
