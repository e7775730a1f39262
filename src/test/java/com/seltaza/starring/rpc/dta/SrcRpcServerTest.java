/*
 * Starts a real SrcRpcServer on a loopback port, with resource and parameter pools built in code,
 * and calls it over Netty with the project's codec. Each call sends an REQ CompSDO to service
 * S001, and the server runs FLOW on it. The tests check three replies: the RSP element FLOW
 * writes, an error code when FLOW throws, and an error code when no idle instance is left. One
 * server is shared by all tests and stopped once after them, so the busy test must give back the
 * instances it removes.
 */
package com.seltaza.starring.rpc.dta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.ISrcDtaServiceFlow;
import com.seltaza.starring.dta.SrcFlowParam;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.xml.DataDictXML;
import com.seltaza.starring.respool.xml.DataElementXML;
import com.seltaza.starring.rpc.RpcDecoder;
import com.seltaza.starring.rpc.RpcEncoder;
import com.seltaza.starring.rpc.RpcRequest;
import com.seltaza.starring.rpc.RpcResponse;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.IPInfo;
import com.seltaza.starring.struct.admin.LogParam;
import com.seltaza.starring.struct.admin.MchParm;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.struct.service.Service;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RPC源DTA：启动(绑定回环端口后返回)后，RpcRequest 的请求SDO按服务的输入格式放入数据池交源DTA服务流程，
 * 应答带回输出格式元素；服务流程出错时应答带错误码。
 */
public class SrcRpcServerTest {

	/**
	 * Single key for both the resource pool and the parameter pool; the server, PoolManager and
	 * LocalInfo are all pointed at it.
	 */
	private static final String VER = "SRCRPC_TEST";
	private static final String DTA_NAME = "RPCSRV";

	private static SrcRpcServer server;
	/**
	 * Free loopback port chosen in startServer, used by both the server's IPInfo and call.
	 */
	private static int port;

	/** 源DTA服务流程：按请求写输出元素；名字为 boom 时出错 */
	private static final ISrcDtaServiceFlow FLOW = new ISrcDtaServiceFlow() {
		// Stores the transaction pool id from the flow parameter on DtaInfo.
		public void dtaSvrInit(SrcFlowParam sfp) {
			DtaInfo.getInstance().setTpId(sfp.getTpId());
		}

		// Reads NAME from the first REQ occurrence in this transaction's data pool. For "bob" it
		// writes RSP[0].RESULT = "hi bob", which the first test reads back; "boom" throws before
		// anything is written.
		public boolean dtaRevService(SrcFlowParam sfp) {
			Object name = EPOper.get(sfp.getTpId(), "REQ[0].NAME");
			if ("boom".equals(name)) {
				throw new IllegalStateException("flow failed");
			}
			EPOper.put(sfp.getTpId(), "RSP[0].RESULT", "hi " + name);
			return true;
		}

		public void dtaSvrDown(SrcFlowParam sfp) {
		}

		public boolean dtaSendService(SrcFlowParam sfp) {
			return true;
		}

		public void finallyDone(SrcFlowParam sfp) {
		}
	};

	@BeforeClass
	public static void startServer() throws Exception {
		// Resource side: dictionary and then elements from rpccall, plus DTA RPCSRV with service
		// S001. That service's input format is RPCIN and its output format is RPCOUT.
		ResPool pool = new ResPool();
		DataDictXML dict = new DataDictXML(resource("/rpccall/DataDict.xml"), "", pool);
		dict.init();
		dict.LoadDataToResPool();
		DataElementXML elem = new DataElementXML(resource("/rpccall/DataElement.xml"), "", pool);
		elem.init();
		elem.LoadDataToResPool();
		DtaParam dtaParam = new DtaParam();
		dtaParam.setName(DTA_NAME);
		dtaParam.setCnctType(1);
		DTA dta = new DTA();
		dta.setDtaParm(dtaParam);
		Service service = new Service();
		service.setName("S001");
		service.setiFmt("RPCIN");
		service.setoFmt("RPCOUT");
		dta.getSrvHashMap().put("S001", service);
		pool.getDtaHashMap().put(DTA_NAME, dta);
		// Each pair is a format name followed by an element name, so RPCIN is tied to REQ and
		// RPCOUT to RSP.
		for (String[] fmt : new String[][] { { "RPCIN", "REQ" }, { "RPCOUT", "RSP" } }) {
			Format format = new Format();
			format.setFmtType(4);
			format.setElemName(fmt[1]);
			pool.getFormatHashMap().put(fmt[0], format);
		}
		PoolManager.getInstance().getResPoolMap().put(VER, pool);

		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		ESAdmin admin = new ESAdmin();
		admin.setLogParam(new LogParam());
		admin.setMaxMessage(10);
		admin.getMachParmMap().put("M1", new MchParm());
		IPInfo ip = new IPInfo();
		ip.setIpAddr("127.0.0.1");
		ip.setPort(port);
		ip.setMaxConn(2);
		DtaMch dtaMch = new DtaMch();
		dtaMch.setInstNum(2);
		dtaMch.setMaxInst(2);
		dtaMch.setIpList(List.of(ip));
		DtaParm dtaParm = new DtaParm();
		dtaParm.getDtaMchMap().put("M1", dtaMch);
		admin.getDtaParmMap().put(DTA_NAME, dtaParm);
		ParmPool parmPool = new ParmPool();
		parmPool.setEsadmin(admin);
		PoolManager.getInstance().getParmPoolMap().put(VER, parmPool);
		PoolManager.getInstance().setCurrResVersion(VER);
		PoolManager.getInstance().setCurrParmVersion(VER);
		// The local machine name and current versions must use the same keys as above: M1 and VER.
		LocalInfo local = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
		local.setLocMchName("M1");
		local.setCurResNewVer(VER);
		local.setCurParNewVer(VER);
		// The DTA's run info is registered before DRQ.initMsg and start;
		// busyInstancesComeBackAsAnErrorCode later reads its idle instance queue.
		RuntimePool.getInstance().getDtaInfoHashMap().put(DTA_NAME, new DtaRunInfo());
		DRQ.initMsg(DTA_NAME);

		// These are the settings the server reads at start: the DTA name, both versions and the
		// flow it calls for each request.
		server = new SrcRpcServer();
		server.setDtaOrAlaName(DTA_NAME);
		server.setParmVersion(VER);
		server.setResVersion(VER);
		server.setDtaServiceFlow(FLOW);
		// 启动在绑定端口后返回(DtaManager 依次启动各DTA)
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** 以项目的编解码器发一个 RpcRequest，等待应答(服务端应答后关闭连接) */
	private static RpcResponse call(String name) throws Exception {
		// The request id is "r-" plus the name, and the first test expects that id echoed back in
		// the response.
		CompSDO sdo = new CompSDO("REQ");
		sdo.setValue("NAME", name);
		RpcRequest request = new RpcRequest();
		request.setRequestId("r-" + name);
		request.setDtaName(DTA_NAME);
		request.setSvcName("S001");
		request.setSdoName("REQ");
		request.setSdoInValue(sdo);
		// The handler runs on the event loop thread, so the reply reaches the test thread through
		// an AtomicReference, which stays null if no response arrives.
		AtomicReference<RpcResponse> response = new AtomicReference<RpcResponse>();
		EventLoopGroup group = new NioEventLoopGroup(1);
		try {
			Channel channel = new Bootstrap().group(group).channel(NioSocketChannel.class)
					.handler(new ChannelInitializer<SocketChannel>() {
						@Override
						public void initChannel(SocketChannel ch) {
							// Requests leave through RpcEncoder, and inbound bytes are decoded as
							// an RpcResponse with SDO name RSP before the last handler keeps the
							// result.
							ch.pipeline().addLast(new RpcEncoder(RpcRequest.class))
									.addLast(new RpcDecoder(RpcResponse.class, "RSP"))
									.addLast(new SimpleChannelInboundHandler<RpcResponse>() {
										@Override
										protected void channelRead0(ChannelHandlerContext ctx, RpcResponse msg) {
											response.set(msg);
										}
									});
						}
					}).connect("127.0.0.1", port).sync().channel();
			channel.writeAndFlush(request).sync();
			// Waits up to 10 seconds for the server to close the connection after replying. await
			// does not throw on timeout, so a missing reply shows up as a null response.
			channel.closeFuture().await(10000);
		} finally {
			// Each call creates its own single-thread event loop group and shuts it down here.
			group.shutdownGracefully();
		}
		return response.get();
	}

	@Test
	public void requestSdoReachesTheFlowAndTheOutputElementComesBack() throws Exception {
		RpcResponse response = call("bob");

		assertEquals("r-bob", response.getRequestId());
		// A successful call has no error code, and the reply names RSP with RESULT taken from the
		// element FLOW wrote.
		assertNull(response.getErrCode());
		assertEquals("RSP", response.getSdoName());
		assertEquals("hi bob", response.getSdoOutValue().getValue("RESULT"));
	}

	@Test
	public void flowFailureComesBackAsAnErrorCode() throws Exception {
		RpcResponse response = call("boom");

		// The IllegalStateException thrown in FLOW comes back as code 10000, with its message as
		// errMsg.
		assertEquals("10000", response.getErrCode());
		assertEquals("flow failed", response.getErrMsg());
	}

	@Test
	public void busyInstancesComeBackAsAnErrorCode() throws Exception {
		// 所有实例都在忙：应答带实例忙的错误码
		BlockingQueue<DtaInstInfo> idle = RuntimePool.getInstance().getDtaInfoHashMap().get(DTA_NAME).getIdleReqAndRspInstMap();
		List<DtaInstInfo> busy = new ArrayList<DtaInstInfo>();
		// drainTo moves every idle instance into busy, so the server finds none free during the
		// call.
		idle.drainTo(busy);
		try {
			assertEquals("11240", call("bob").getErrCode());
		} finally {
			// Puts the instances back even if the assertion fails, because the server and its
			// queue are shared with the other tests.
			idle.addAll(busy);
		}
	}

	/**
	 * Turns a classpath resource into a file path; a missing resource leads to a
	 * NullPointerException.
	 */
	private static String resource(String name) throws Exception {
		return new File(SrcRpcServerTest.class.getResource(name).toURI()).getPath();
	}
}
