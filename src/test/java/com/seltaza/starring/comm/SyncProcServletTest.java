package com.seltaza.starring.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.seltaza.starring.action.ConsoleHttp;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.MchParm;
import com.seltaza.starring.struct.comm.NodeSyncInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 节点间同步：SyncProcServlet 以本机节点信息应答并把来访节点置为有效；SyncInfoManager 一轮同步先刷新本机节点
 * (DTA 运行状态)，再按 http://MchIP:MchPort/WebProName/SyncProcServlet 取其他节点的信息，访问不到的节点置为无效。
 */
public class SyncProcServletTest {

	private final ESAdmin admin = new ESAdmin();
	/**
	 * The node map is the live runtime map that both the servlet and SyncInfoManager update, so it
	 * is cleared before and after each test.
	 */
	private final Map<String, NodeSyncInfo> nodes = RuntimePool.getInstance().getPlatAllInfo().getNodeInfoMap();
	private String oldVersion;

	private static MchParm mch(String name, String port, String webProName) {
		MchParm mchParm = new MchParm();
		mchParm.setMchName(name);
		mchParm.setMchIP("127.0.0.1");
		mchParm.setMchPort(port);
		mchParm.setWebProName(webProName);
		return mchParm;
	}

	private static NodeSyncInfo node(String name, int stat) {
		NodeSyncInfo info = new NodeSyncInfo();
		info.setMchName(name);
		info.setMchStat(stat);
		return info;
	}

	@Before
	public void setUp() {
		admin.getMachParmMap().put("127.0.0.1", mch("127.0.0.1", "8080", null));
		oldVersion = ConsoleHttp.useParmPool(admin);
		nodes.clear();
	}

	@After
	public void tearDown() {
		ConsoleHttp.restoreParmPool(oldVersion);
		nodes.clear();
	}

	/**
	 * Posts localName and reads the response body back as one serialized object.
	 */
	private static Object answer(String localName) throws Exception {
		ConsoleHttp http = new ConsoleHttp(ConsoleHttp.params("localName", localName), null);
		new SyncProcServlet().doPost(http.request, http.response);
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(http.out.toByteArray()))) {
			return in.readObject();
		}
	}

	@Test
	public void servletAnswersLocalNodeAndMarksCallerActive() throws Exception {
		nodes.put("127.0.0.1", node("127.0.0.1", 1));
		nodes.put("NodeB", node("NodeB", 0));
		// The servlet answers with the local node entry, and the caller NodeB turns from 0 to 1.
		assertEquals("127.0.0.1", ((NodeSyncInfo) answer("NodeB")).getMchName());
		assertEquals(1, nodes.get("NodeB").getMchStat());
		// An empty localName gets a null answer.
		assertNull(answer(""));
	}

	@Test
	public void syncRoundPullsPeersOverHttpAndMarksUnreachableInactive() throws Exception {
		DtaRunInfo run = new DtaRunInfo();
		run.setDta_stat(1);
		RuntimePool.getInstance().getDtaInfoHashMap().put("HttpIn", run);
		int closedPort;
		// Binds a free loopback port and closes it at once, leaving a port with no listener for
		// NodeC.
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			closedPort = s.getLocalPort();
		}
		final String[] query = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The context path is the web project name console followed by SyncProcServlet, which is
		// the URL built for NodeB.
		server.createContext("/console/SyncProcServlet", ex -> {
			query[0] = ex.getRequestURI().getQuery();
			// The value after "=" in the query is passed on as localName to the same servlet code.
			ConsoleHttp http = new ConsoleHttp(ConsoleHttp.params("localName", query[0].split("=")[1]), null);
			try {
				new SyncProcServlet().doGet(http.request, http.response);
			} catch (Exception e) {
				throw new java.io.IOException(e);
			}
			byte[] body = http.out.toByteArray();
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		try {
			admin.getMachParmMap().put("NodeB", mch("NodeB", String.valueOf(server.getAddress().getPort()), "console"));
			admin.getMachParmMap().put("NodeC", mch("NodeC", String.valueOf(closedPort), null));
			new SyncInfoManager().synctask(admin);
		} finally {
			// Stops the server and removes HttpIn even when the round throws.
			server.stop(0);
			RuntimePool.getInstance().getDtaInfoHashMap().remove("HttpIn");
		}
		// The round refreshed the local node from the runtime DTA map, so HttpIn's state of 1 is
		// recorded.
		assertEquals(1, nodes.get("127.0.0.1").getDtaInfoMap().get("HttpIn").getDtaStat());
		assertEquals("localName=127.0.0.1", query[0]);
		// 同一 JVM 中的对端应答的是它自己的本机节点
		assertEquals("127.0.0.1", nodes.get("NodeB").getMchName());
		// NodeC could not be reached and is marked inactive with 0.
		assertEquals(0, nodes.get("NodeC").getMchStat());
	}
}
