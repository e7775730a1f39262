/*
 * Starts a real SrcTCPServer for one short-connection DTA on a free loopback port and talks to it
 * over a plain socket. setUp fills the resource, parameter and runtime pools under a test version,
 * registers the echo flow and the server in a Spring context, and then starts the server; tearDown
 * stops it and drops the pools. The test sends one line and reads the echo and then end of stream.
 * It then waits for the instance to return to the idle map and checks that the flow got that
 * instance's pool ID and instance ID along with the admin object.
 */
package com.seltaza.starring.dta.protocol.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.SrcDtaServiceFlow;
import com.seltaza.starring.dta.SrcFlowParam;
import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.xml.DataDictXML;
import com.seltaza.starring.respool.xml.DataElementXML;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.IPInfo;
import com.seltaza.starring.struct.admin.LogParam;
import com.seltaza.starring.struct.admin.MchParm;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.util.SpringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * MINA 版 TCP 接入：SrcTCPServer 启动时由 BaseDTA 建好实例，在回环地址上监听；每个连接由 IoStreamThreadWork
 * 取一个空闲实例，把参数池、实例的数据池ID和带会话流的服务端通讯交给源DTA服务流程(dtaSvrInit、dtaSvrDown 为项目本身的)，
 * 流程读请求写应答，短连接在结束时关闭，实例归还。
 */
public class SrcTCPServerTest {

	/**
	 * Name of the DTA in every pool; it is also the Spring bean name of the server.
	 */
	private static final String DTA_NAME = "TCPSRV";
	private static final String VER = "TCP_TEST";

	/** 源DTA服务流程：从服务端通讯的会话流读一行请求，经同一通讯写回应答 */
	static class EchoFlow extends SrcDtaServiceFlow {
		/**
		 * Parameter of the last request, set only after the reply was sent; volatile because the
		 * flow runs on the server's thread, not the test's.
		 */
		volatile SrcFlowParam seen;
		/**
		 * Platform sequence read from the data pool; it is non-null when dtaSvrInit stored one.
		 */
		volatile String seq;

		@Override
		protected IComm getComm() {
			return null; // 服务端通讯由接入线程交来
		}

		@Override
		public boolean dtaRevService(SrcFlowParam p) {
			try {
				// Reads exactly one line from the session stream, so the client must end its
				// request with a newline or this blocks.
				String line = new BufferedReader(new InputStreamReader(p.getiComm().getICommSession().getInputStream(),
						StandardCharsets.UTF_8)).readLine();
				// The sequence is read under the same tp pool ID that the test later matches
				// against the idle instance.
				seq = (String) EPOper.get(p.getTpId(), "__GDTA_FORMAT[0].__ESWT_SEQ");
				// The newline lets the client's readLine return.
				byte[] reply = ("re:" + line + "\n").getBytes(StandardCharsets.UTF_8);
				p.getiComm().send(null, reply, reply.length);
				seen = p;
				return true;
			} catch (Exception e) {
				// Checked I/O exceptions are wrapped because the override declares none.
				throw new RuntimeException(e);
			}
		}

		@Override
		public void finallyDone(SrcFlowParam p) {
		}
	}

	private final EchoFlow flow = new EchoFlow();
	private SrcTCPServer server;
	private ESAdmin admin;
	private int port;

	@Before
	public void setUp() throws Exception {
		ResPool pool = new ResPool();
		DataDictXML dict = new DataDictXML(resource("/tcp/DataDict.xml"), "", pool);
		dict.init();
		dict.LoadDataToResPool();
		DataElementXML elem = new DataElementXML(resource("/tcp/DataElement.xml"), "", pool);
		elem.init();
		elem.LoadDataToResPool();
		DtaParam dtaParam = new DtaParam();
		dtaParam.setName(DTA_NAME);
		dtaParam.setCnctType(1); // 短连接
		DTA dta = new DTA();
		dta.setDtaParm(dtaParam);
		pool.getDtaHashMap().put(DTA_NAME, dta);
		PoolManager.getInstance().getResPoolMap().put(VER, pool);

		// Binding port 0 yields a free port number; the socket is closed right away so the server
		// can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		admin = new ESAdmin();
		admin.setLogParam(new LogParam());
		admin.setMaxMessage(10);
		MchParm mchParm = new MchParm();
		mchParm.setNodeId("N1");
		admin.getMachParmMap().put("M1", mchParm);
		IPInfo ip = new IPInfo();
		ip.setIpAddr("127.0.0.1");
		ip.setPort(port);
		DtaMch dtaMch = new DtaMch();
		// One instance at start and at most two; the test expects exactly one idle instance
		// afterwards.
		dtaMch.setInstNum(1);
		dtaMch.setMaxInst(2);
		// The only listen address: loopback with the free port.
		dtaMch.setIpList(List.of(ip));
		DtaParm dtaParm = new DtaParm();
		dtaParm.getDtaMchMap().put("M1", dtaMch);
		admin.getDtaParmMap().put(DTA_NAME, dtaParm);
		ParmPool parmPool = new ParmPool();
		parmPool.setEsadmin(admin);
		PoolManager.getInstance().getParmPoolMap().put(VER, parmPool);
		PoolManager.getInstance().setCurrResVersion(VER);
		PoolManager.getInstance().setCurrParmVersion(VER);
		LocalInfo local = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
		local.setLocMchName("M1");
		local.setCurResNewVer(VER);
		local.setCurParNewVer(VER);
		RuntimePool.getInstance().getDtaInfoHashMap().put(DTA_NAME, new DtaRunInfo());
		DRQ.initMsg(DTA_NAME);

		server = new SrcTCPServer();
		GenericApplicationContext ctx = new GenericApplicationContext();
		ctx.getBeanFactory().registerSingleton("srcDta", flow);
		ctx.getBeanFactory().registerSingleton(DTA_NAME, server);
		ctx.refresh();
		SpringUtil.setContext(ctx);
		server.setDtaOrAlaName(DTA_NAME);
		server.setParmVersion(VER);
		server.setResVersion(VER);
		// Started last, once the pools and context it reads are in place.
		server.start();
	}

	@After
	public void tearDown() {
		// The server is stopped before its pools are removed.
		server.stop();
		SpringUtil.setContext(null);
		PoolManager.getInstance().getResPoolMap().remove(VER);
		PoolManager.getInstance().getParmPoolMap().remove(VER);
	}

	@Test
	public void requestIsAnsweredByTheFlowOnAnInstanceThatIsReturnedAfterwards() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setSoTimeout(5000);
			// The trailing newline ends the line the flow reads.
			socket.getOutputStream().write("ping\n".getBytes(StandardCharsets.UTF_8));
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			assertEquals("re:ping", in.readLine());
			assertEquals(-1, in.read()); // 短连接：dtaSvrDown 关闭会话
		}
		DtaRunInfo runInfo = RuntimePool.getInstance().getDtaInfoHashMap().get(DTA_NAME);
		// The instance is returned after the session ends, off the test thread, so this polls up
		// to 100 times at 20 ms, about two seconds.
		for (int i = 0; i < 100 && runInfo.getIdleReqAndRspInstMap().size() < 1; i++) {
			Thread.sleep(20);
		}
		assertEquals(1, runInfo.getIdleReqAndRspInstMap().size());
		// peek reads the returned instance without removing it from the idle map.
		DtaInstInfo inst = runInfo.getIdleReqAndRspInstMap().peek();
		// The same object, not an equal one, shows the flow received the parameter pool's admin.
		assertSame(admin, flow.seen.getESAdmin());
		// The tp ID and instance ID must match the idle instance, which shows the flow ran on that
		// instance.
		assertEquals(inst.getTpId(), flow.seen.getTpId());
		assertEquals(inst.getInstId(), flow.seen.getInstId());
		assertNotNull(flow.seq); // dtaSvrInit 在实例的数据池登记了平台流水
	}

	private static String resource(String name) throws Exception {
		return new File(SrcTCPServerTest.class.getResource(name).toURI()).getPath();
	}
}
