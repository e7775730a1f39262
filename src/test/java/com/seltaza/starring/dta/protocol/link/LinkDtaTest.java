/*
 * Starts the whole platform once for the class from a temporary copy of the sample work directory
 * overlaid with linkdta/work. It then drives the platform over HTTP and over link L1, which
 * LinkCli has already connected. The call-out test checks the sum and quote the flow builds. The
 * two failure tests write raw link frames to LinkSrv and wait until the transaction's pool is
 * given back. seen fills TP_ID_BY_SEQ with the pool id of each received message, keyed by its
 * sequence, and that is how those tests learn which pool to watch.
 */
package com.seltaza.starring.dta.protocol.link;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.dta.protocol.link.comm.LinkTestPool;
import com.seltaza.starring.dta.protocol.link.comm.SocketClient;
import com.seltaza.starring.dta.protocol.link.manager.LinkManager;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.init.InitServlet;
import com.seltaza.starring.init.SampleWorkDir;
import com.seltaza.starring.init.StarringStartUp;
import com.seltaza.starring.struct.dta.DtaInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 链路 DTA，平台以示例工作目录加 linkdta/work 的副本启动：LinkCli 的客户端链路 L1 连 LinkSrv 的服务端链路 L1
 * (127.0.0.1:20356)。HttpIn 的服务 LCalc 经 LinkCli 的服务 LQuote 外呼，LinkCli 的路由规则按链路服务 LQuote 选出
 * 链路 L1；LinkSrv 把请求路由给服务逻辑 Quote，应答按会话(平台流水)回到 LinkCli。LinkSrv 另有服务 LNoRoute，没有路由规则，
 * 其交易接收后事件调用 {@link #seen} 按报文流水记下本笔交易池。
 */
public class LinkDtaTest {

	/**
	 * As a class rule, the folder exists before start runs and is deleted only after stop has shut
	 * the platform down.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		Path dst = tmp.newFolder("work").toPath();
		// The resource directory is turned into a File through toURI, so it must sit on the
		// classpath as plain files.
		SampleWorkDir.copy(dst, new File(LinkDtaTest.class.getResource("/linkdta/work").toURI()).toPath());
		// JAVAWORKDIR is set before init, so the platform starts from the copy.
		System.setProperty("JAVAWORKDIR", dst.toString());
		new InitServlet().init();
	}

	@AfterClass
	public static void stop() {
		StarringStartUp.shutdown();
	}

	@Test
	public void flowCallsOutThroughAClientLinkRoutedByTheLinkService() throws IOException {
		// HttpIn listens on port 20351, and the 10-second timeout covers the call-out over L1 and
		// back. With a=1 and b=2 the expected sum is 3, and name l1 comes back as quote-for-l1.
		JSONObject reply = SampleWorkDir.post("http://127.0.0.1:20351/HttpServer/HttpIn/LCalc", "{\"a\":1,\"b\":2,\"name\":\"l1\"}",
				10000);
		assertEquals(3, reply.getIntValue("sum"));
		assertEquals("quote-for-l1", reply.getString("quote"));
	}

	@Test
	public void requestWhoseRoutingFailsTakesItsSessionOutAndGivesBackItsPool() throws Exception {
		// LNoRoute has no routing rule, so routing fails after seen has recorded the pool under
		// R52.
		sendToLinkSrv("Q", "R52", "LNoRoute", "{\"name\":\"l1\"}");
		LinkTestPool.await(() -> TP_ID_BY_SEQ.containsKey("R52"));
		String tpId = TP_ID_BY_SEQ.get("R52");
		// The session key checked is SR52, the sequence with S in front. Both the session removal
		// and the pool return must hold before the wait ends.
		LinkTestPool.await(() -> !LinkManager.getInstance().getSessionList().containsKey("SR52") && givenBack(tpId));
	}

	@Test
	public void requestWhoseBodyFailsToParseGivesBackItsPool() throws Exception {
		// A body that is not JSON fails to parse. Only the return of the pool recorded under P52
		// is checked.
		sendToLinkSrv("Q", "P52", "LNoRoute", "not json");
		LinkTestPool.await(() -> TP_ID_BY_SEQ.containsKey("P52"));
		String tpId = TP_ID_BY_SEQ.get("P52");
		LinkTestPool.await(() -> givenBack(tpId));
	}

	/**
	 * seen writes it from platform threads while the test thread reads it, so it is a concurrent
	 * map.
	 */
	private static final Map<String, String> TP_ID_BY_SEQ = new ConcurrentHashMap<>();

	/**
	 * Stores the pool id bound to the current thread's DtaInfo under the sequence, and returns the
	 * sequence unchanged.
	 */
	public static String seen(String seq) {
		TP_ID_BY_SEQ.put(seq, DtaInfo.getInstance().getTpId());
		return seq;
	}

	/** 经 LinkCli 已连上的链路 L1 向 LinkSrv 发一条 LinkPrtcFmt 报文 */
	private static void sendToLinkSrv(String kind, String seq, String svc, String body) {
		// The frame is the kind, a two-digit length and the sequence, a two-digit length and the
		// service name, then a six-digit byte length and the body. For Q, R52, LNoRoute and
		// {"name":"l1"} it is Q03R5208LNoRoute000013{"name":"l1"}.
		byte[] b = (kind + String.format("%02d", seq.length()) + seq + String.format("%02d", svc.length()) + svc
				+ String.format("%06d", body.getBytes(StandardCharsets.UTF_8).length) + body).getBytes(StandardCharsets.UTF_8);
		// Borrows an idle connection of LinkCli's link L1, waiting up to 5000 ms. The finally
		// block hands it back whether or not the send succeeds.
		SocketClient sc = LinkManager.getInstance().getIdleLink("LinkCli", "L1", 5000);
		try {
			assertEquals(true, sc.nioSend(b, b.length, 0));
		} finally {
			LinkManager.getInstance().releaseItem("LinkCli", sc.getId());
		}
	}

	/**
	 * A successful lookup means the pool is still held. Only a BaseException with error code 10102
	 * counts as given back, and any other code returns false, so await keeps polling.
	 */
	private static boolean givenBack(String poolId) {
		try {
			DataPoolManager.getEpById(poolId);
			return false;
		} catch (BaseException e) {
			return "10102".equals(e.getErrorCode());
		}
	}
}
