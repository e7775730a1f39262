/*
 * Builds per-test resource and parameter pools under RMQ_TEST from the rabbitmq data dictionary
 * and element XML. It also creates queue names unique to the test and a client-side transaction
 * pool holding message id MSG-1, then talks to the broker through RabbitMQClientComm. One test
 * runs a RabbitMQServerInst with EchoFlow on a thread so the request is answered. One sends with
 * nobody listening to check the receive timeout, and one closes the client's channel to check that
 * send still gets through. A separate raw connection, opened in connectClient, lets tests read the
 * queues directly and lets tearDown delete them.
 */
package com.seltaza.starring.dta.protocol.rabbitmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.SrcDtaServiceFlow;
import com.seltaza.starring.dta.SrcFlowParam;
import com.seltaza.starring.dta.format.FormatGroup;
import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.xml.DataDictXML;
import com.seltaza.starring.respool.xml.DataElementXML;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.LogParam;
import com.seltaza.starring.struct.admin.MchParm;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.res.LocalInfo;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * RabbitMQ 通讯，经本机(127.0.0.1:5672，guest/guest)的真实代理：客户端通讯把请求以数据池的消息ID为 messageId
 * 发到 "_req" 队列，replyTo 为 "_rsp"；服务端实例从 "_req" 取请求交给源DTA服务流程，流程经服务端通讯以该ID为
 * correlationId 应答，客户端按 ID 取回应答，超时无应答得 null。没有代理时跳过。
 */
public class RabbitMQCommTest {

	private static final String DTA_NAME = "RMQ";
	private static final String VER = "RMQ_TEST";
	private static final String HOST = "127.0.0.1";
	private static final int PORT = 5672;

	/** 源DTA服务流程：取数据池中的请求报文，经服务端通讯写回应答 */
	static class EchoFlow extends SrcDtaServiceFlow {
		@Override
		protected IComm getComm() {
			return new RabbitMQServerComm();
		}

		@Override
		public boolean dtaRevService(SrcFlowParam p) {
			// A FormatGroup is set on the param before the pool is read; the request body is then
			// at __GDTA_FORMAT[0].__ITEMDATA as raw bytes.
			p.setFg(new FormatGroup(p.getDtaParam(), p.getiComm(), p.getTpId(), 0));
			byte[] body = (byte[]) EPOper.get(p.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA");
			byte[] reply = ("re:" + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			// With request hello the reply written through the flow's comm is re:hello.
			p.getiComm().send(null, reply, reply.length);
			// Returning true reports the request as handled. finallyDone does nothing, so nothing
			// is done to the pools after the reply.
			return true;
		}

		@Override
		public void finallyDone(SrcFlowParam p) {
		}
	}

	private String reqQueue;
	private String rspQueue;
	private String tpId;
	private Connection conn;

	@Before
	public void setUp() throws Exception {
		// A plain socket probe with a 1-second connect timeout checks for a broker. Without one
		// the test is skipped rather than failed, and tpId stays null, so tearDown returns at
		// once.
		try (Socket probe = new Socket()) {
			probe.connect(new InetSocketAddress(HOST, PORT), 1000);
		} catch (Exception e) {
			Assume.assumeNoException("no RabbitMQ broker on " + HOST + ":" + PORT, e);
		}
		ResPool pool = new ResPool();
		// The dictionary is loaded before the elements, both into the same pool, which is
		// registered under VER afterwards.
		DataDictXML dict = new DataDictXML(resource("/rabbitmq/DataDict.xml"), "", pool);
		dict.init();
		dict.LoadDataToResPool();
		DataElementXML elem = new DataElementXML(resource("/rabbitmq/DataElement.xml"), "", pool);
		elem.init();
		elem.LoadDataToResPool();
		DtaParam dtaParam = new DtaParam();
		dtaParam.setName(DTA_NAME);
		DTA dta = new DTA();
		dta.setDtaParm(dtaParam);
		pool.getDtaHashMap().put(DTA_NAME, dta);
		PoolManager.getInstance().getResPoolMap().put(VER, pool);
		ESAdmin admin = new ESAdmin();
		admin.setLogParam(new LogParam());
		admin.setScanTime(1);
		MchParm mchParm = new MchParm();
		mchParm.setNodeId("N1");
		admin.getMachParmMap().put("M1", mchParm);
		DtaParm dtaParm = new DtaParm();
		dtaParm.setDtaLog(new LogParam());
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

		// A random UUID in both queue names keeps tests and runs apart on a shared broker. The
		// names are published in configMap under RMQ_req and RMQ_rsp.
		String unique = UUID.randomUUID().toString();
		reqQueue = "starring.test.req." + unique;
		rspQueue = "starring.test.rsp." + unique;
		ResPool.configMap.put(DTA_NAME + "_req", reqQueue);
		ResPool.configMap.put(DTA_NAME + "_rsp", rspQueue);

		// 客户端一侧：本线程的交易上下文和带消息ID的数据池
		DtaInfo dtaInfo = DtaInfo.getInstance();
		dtaInfo.setDepVersion(VER);
		dtaInfo.setParVersion(VER);
		dtaInfo.setDtaName(DTA_NAME);
		// The SEPOOLTYPE pool is bound to this thread's DtaInfo, so the client comm, called from
		// this thread, finds MSG-1 in it.
		tpId = DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, DTA_NAME);
		dtaInfo.setTpId(tpId);
		EPOper.put(tpId, "__GDTA_FORMAT[0].__MQ_MESSAGEID", "MSG-1".getBytes(StandardCharsets.UTF_8));
	}

	@After
	public void tearDown() throws Exception {
		// A null tpId means setUp was skipped for lack of a broker, so nothing needs undoing.
		if (tpId == null) {
			return;
		}
		// Queues are deleted through a fresh channel on the test's own connection, which exists
		// only once connectClient has run.
		if (conn != null) {
			Channel channel = conn.createChannel();
			channel.queueDelete(reqQueue);
			channel.queueDelete(rspQueue);
			conn.close();
		}
		// The client-side pool is returned before both pool versions are removed.
		DataPoolManager.restoreEpId(tpId);
		PoolManager.getInstance().getResPoolMap().remove(VER);
		PoolManager.getInstance().getParmPoolMap().remove(VER);
	}

	/**
	 * Connects the client comm with a 3000 timeout and null as third argument. It then opens a
	 * separate plain connection to the same broker for the test's own channels.
	 */
	private RabbitMQClientComm connectClient() throws Exception {
		RabbitMQClientComm client = new RabbitMQClientComm();
		client.connect(HOST, PORT, null, 3000);
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(HOST);
		factory.setPort(PORT);
		conn = factory.newConnection();
		return client;
	}

	@Test
	public void requestGoesToTheServerInstanceAndTheReplyComesBackByMessageId() throws Exception {
		RabbitMQClientComm client = connectClient();
		// The server instance gets its own channel on the test's connection, wrapped in a session.
		RabbitMQICommSession session = new RabbitMQICommSession();
		session.setChannel(conn.createChannel());
		DtaInstInfo instInfo = new DtaInstInfo();
		instInfo.setInstId(1);
		// The instance uses a THPOOLTYPE pool for RMQ, separate from the client's SEPOOLTYPE pool.
		instInfo.setTpId(DataPoolManager.requestEpId(DataPoolManager.THPOOLTYPE, DTA_NAME));
		RabbitMQServerInst inst = new RabbitMQServerInst(1, DTA_NAME, session, instInfo, new EchoFlow());
		// The instance runs on this thread until setFlag(false) in the finally block lets the join
		// end it.
		Thread server = new Thread(inst);
		server.start();
		try {
			byte[] req = "hello".getBytes(StandardCharsets.UTF_8);
			client.send("SVC1", req, req.length);
			// receive waits up to 5000 ms for the reply matching the request's id.
			byte[] reply = client.receive("SVC1", 5000);
			assertEquals("re:hello", new String(reply, StandardCharsets.UTF_8));
			// getMessageId returns the id taken from the pool, MSG-1.
			assertEquals("MSG-1", new String(client.getMessageId(), StandardCharsets.UTF_8));
		} finally {
			// The instance is stopped and joined for at most 5 seconds before the client is
			// terminated.
			inst.setFlag(false);
			server.join(5000);
			client.term();
		}
	}

	@Test
	public void withoutReplyReceiveGivesNullAfterTheTimeout() throws Exception {
		RabbitMQClientComm client = connectClient();
		byte[] req = "nobody".getBytes(StandardCharsets.UTF_8);
		client.send("SVC1", req, req.length);
		long begin = System.currentTimeMillis();
		// No server instance runs, so nothing answers and receive gives null after its 300 ms
		// wait.
		assertNull(client.receive("SVC1", 300));
		// At least 300 ms elapsed shows receive waited out the whole timeout instead of returning
		// early.
		assertTrue(System.currentTimeMillis() - begin >= 300);
		client.term();
	}

	@Test
	public void sendOnAShutChannelReconnectsToTheSameBroker() throws Exception {
		RabbitMQClientComm client = connectClient();
		((RabbitMQICommSession) client.getICommSession()).getChannel().close();
		byte[] req = "again".getBytes(StandardCharsets.UTF_8);
		client.send("SVC1", req, req.length);
		Channel channel = conn.createChannel();
		GetResponse got = null;
		// Polls the request queue with auto-acknowledge up to 50 times at 100 ms intervals, about
		// 5 seconds in all.
		for (int i = 0; i < 50 && got == null; i++) {
			got = channel.basicGet(reqQueue, true);
			if (got == null) {
				Thread.sleep(100);
			}
		}
		// The message read straight from the request queue is the body sent after the channel was
		// closed.
		assertEquals("again", new String(got.getBody(), StandardCharsets.UTF_8));
		client.term();
	}

	private static String resource(String name) throws Exception {
		// The XML loaders are given a path string, so the resource is turned into a File. That
		// requires the resource to be a plain file, not inside a jar.
		return new File(RabbitMQCommTest.class.getResource(name).toURI()).getPath();
	}
}
