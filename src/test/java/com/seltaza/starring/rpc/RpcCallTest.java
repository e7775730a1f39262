/*
 * Runs RPC calls through one local setup. The resource pool has an RPC in-point IN_RPC whose
 * aliases map S001 and S002 to ALA1's service logic, an out-point RPC_OUT with S001 and S999, and
 * a client DTA RPC_CLT. A dynamic proxy stands in for the ALA flow and writes "hi " plus the
 * request NAME into RSP, or into RSP2 for S002. The out-point tests go through call, which builds
 * an ALA caller context and invokes RpcPickOutPointImpl.process. The client tests drive
 * RpcClientComm beans from the Spring context directly. The server, run infos and context are
 * shared, so tests that switch the in-point's dta_type to 4 for in-process dispatch reset it to 0
 * in finally.
 */
package com.seltaza.starring.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.seltaza.starring.bpm.IALAFlow;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.handler.AssignHandler;
import com.seltaza.starring.handler.ServiceCodeHandler;
import com.seltaza.starring.handlerstack.InHandlerStack;
import com.seltaza.starring.handlerstack.OutHandlerStack;
import com.seltaza.starring.in.DefaultAccessPointImpl;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.xml.DataDictXML;
import com.seltaza.starring.respool.xml.DataElementXML;
import com.seltaza.starring.rpc.dta.RpcClientComm;
import com.seltaza.starring.rpc.handler.RpcFormatHandler;
import com.seltaza.starring.rpc.in.RpcHandler;
import com.seltaza.starring.rpc.in.RpcServer;
import com.seltaza.starring.rpc.out.RpcPickOutPointImpl;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.MchParm;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.SvcAlias;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.util.SpringUtil;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;

/**
 * RPC调用：RPC接出点(RpcPickOutPointImpl，处理栈: 计算池拷入、RpcFormatHandler)经 rpcClientComm 把请求SDO
 * 由 Netty 发给本机 RpcServer，RpcHandler 交给RPC接入点(DefaultAccessPointImpl，处理栈: 服务码映射、
 * RpcFormatHandler)，ALA 流程的输出SDO随应答回到调用方计算池；服务端出错时错误号(3)经调用方DRQ信息带回；
 * 类型4的接入点在本进程内调用。
 */
public class RpcCallTest {

	private static final String VERSION = "RPCCALL_TEST";
	private static final String IN = "IN_RPC";
	/**
	 * Out-point name used as the DRQ destination and as the key for its DTA, DtaParm and run info.
	 */
	private static final String OUT = "RPC_OUT";
	/**
	 * Client DTA name under which clientCall requests its data pools.
	 */
	private static final String CLT = "RPC_CLT";

	/**
	 * Free port found during setup; the RPC server listens on it and clientCall connects to it.
	 */
	private static int port;
	private static GenericApplicationContext context;
	private static DtaParm outParm;
	private static DtaRunInfo outRunInfo;
	private static DtaRunInfo inRunInfo;
	private static RpcPickOutPointImpl outPoint;

	@BeforeClass
	public static void startRpcServer() throws Exception {
		// 服务器绑定本机IP(SysDef.LOCAL_MCHIP)：取回环地址
		System.setProperty("JAVALOCALMCHIP", "127.0.0.1");
		ResPool pool = new ResPool();
		DataDictXML dict = new DataDictXML(resource("/rpccall/DataDict.xml"), "", pool);
		dict.init();
		dict.LoadDataToResPool();
		DataElementXML elem = new DataElementXML(resource("/rpccall/DataElement.xml"), "", pool);
		elem.init();
		elem.LoadDataToResPool();

		// RPC接入点：服务码取自数据池中的RPC服务名，S001 映射到 ALA1 的服务逻辑 S001
		DtaParam inParam = new DtaParam();
		inParam.setConsType(4);
		// The service code is read from __GDTA_SVCNAME in __GDTA_FORMAT; clientCall puts the
		// service name at this same path.
		inParam.setEvtSvcCode("__GDTA_FORMAT[0].__GDTA_SVCNAME");
		SvcAlias alias = new SvcAlias();
		alias.setAlaName("ALA1");
		alias.setSvcLogic("S001");
		alias.setDstType(2);
		// A new alias map is installed before the aliases are added.
		inParam.setSvcAilasMap(new HashMap<String, SvcAlias>());
		inParam.getSvcAilasMap().put("S001", alias);
		DTA inDta = new DTA();
		inDta.setDtaParm(inParam);
		pool.getDtaHashMap().put(IN, inDta);
		SvcLogic logic = new SvcLogic();
		logic.setName("S001");
		// S001 takes REQ and answers in RSP, matching what the proxy writes for any service but
		// S002.
		logic.setInElemName("REQ");
		logic.setOutElemName("RSP");
		ALA ala = new ALA("ALA1");
		ala.getSvcLogicHashMap().put("S001", logic);
		pool.getAlaHashMap().put("ALA1", ala);
		// S002 的输出元素为 RSP2
		SvcAlias alias2 = new SvcAlias();
		alias2.setAlaName("ALA1");
		alias2.setSvcLogic("S002");
		alias2.setDstType(2);
		inParam.getSvcAilasMap().put("S002", alias2);
		SvcLogic logic2 = new SvcLogic();
		logic2.setName("S002");
		logic2.setInElemName("REQ");
		logic2.setOutElemName("RSP2");
		ala.getSvcLogicHashMap().put("S002", logic2);
		// RPC接出点：服务 S001/S999 的输入输出元素
		DtaParam outParam = new DtaParam();
		outParam.setConsType(5);
		DTA outDta = new DTA();
		outDta.setDtaParm(outParam);
		// S999 exists on the out-point but has no in-point alias, so calling it reaches the server
		// as an unknown service.
		for (String svc : new String[] { "S001", "S999" }) {
			Service service = new Service();
			service.setName(svc);
			service.setiElem("REQ");
			service.setoElem("RSP");
			outDta.getSrvHashMap().put(svc, service);
		}
		pool.getDtaHashMap().put(OUT, outDta);
		// 客户端DTA：服务 S001/S002 的输出元素 RSP/RSP2
		DTA cltDta = new DTA();
		cltDta.setDtaParm(new DtaParam());
		// The client DTA's output element differs per service; the test that stores each reply
		// checks S002's answer under RSP2.
		for (String[] svc : new String[][] { { "S001", "RSP" }, { "S002", "RSP2" } }) {
			Service service = new Service();
			service.setName(svc[0]);
			service.setiElem("REQ");
			service.setoElem(svc[1]);
			cltDta.getSrvHashMap().put(svc[0], service);
		}
		pool.getDtaHashMap().put(CLT, cltDta);

		PoolManager.getInstance().getResPoolMap().put(VERSION, pool);
		// PoolManager's current resource version and the local CurResNewVer both point at this
		// pool's key.
		PoolManager.getInstance().setCurrResVersion(VERSION);
		PoolManager.getInstance().preLoadParmPool(new File(resource("/rpccall/etc/ESAdmin.xml")).getParentFile().getParent());
		PoolManager.getInstance().operParmPool();
		// IN gets an empty DtaParm; OUT's URL is set later, once the port is known.
		PoolOperate.getParmPool().getEsadmin().getDtaParmMap().put(IN, new DtaParm());
		outParm = new DtaParm();
		outParm.setUrlType(1);
		PoolOperate.getParmPool().getEsadmin().getDtaParmMap().put(OUT, outParm);
		LocalInfo local = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
		local.setCurResNewVer(VERSION);
		local.setLocMchName("127.0.0.1");

		DtaRunInfo runInfo = new DtaRunInfo();
		runInfo.setDta_stat(1);
		// The in-point's one instance sits in a request-and-response queue of capacity 1 with its
		// own tp and cp pools; the out-point instead uses the idle-instance map, as in the
		// out-point fixture.
		runInfo.setIdleReqAndRspInstMap(new ArrayBlockingQueue<DtaInstInfo>(1));
		DtaInstInfo inst = new DtaInstInfo();
		inst.setInstId(1);
		inst.setTpId(DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, IN));
		inst.setCpId(DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, IN));
		runInfo.getIdleReqAndRspInstMap().add(inst);
		RuntimePool.getInstance().getDtaInfoHashMap().put(IN, runInfo);
		inRunInfo = runInfo;
		outRunInfo = new DtaRunInfo();
		outRunInfo.setDta_stat(1);
		DtaInstInfo outInst = new DtaInstInfo();
		outInst.setInstId(1);
		outRunInfo.getDtaInstHashMap().put(1L, outInst);
		// Called after instance 1 is stored, with a size matching that one instance.
		outRunInfo.initIdleDtaInstMap(1);
		RuntimePool.getInstance().getDtaInfoHashMap().put(OUT, outRunInfo);

		// ALA流程：按请求把结果放入输出元素
		IALAFlow alaFlow = (IALAFlow) Proxy.newProxyInstance(IALAFlow.class.getClassLoader(),
				new Class<?>[] { IALAFlow.class }, (proxy, method, args) -> {
					// Only remoteCall is handled; args[1] is the service logic name, and any other
					// method returns null.
					if (method.getName().equals("remoteCall")) {
						// Reads and writes the data pool of whatever DtaInfo the server side has
						// made current while it runs the flow.
						String tpId = DtaInfo.getInstance().getTpId();
						EPOper.put(tpId, ("S002".equals(args[1]) ? "RSP2" : "RSP") + "[0].RESULT", "hi " + EPOper.get(tpId, "REQ[0].NAME"));
						return true;
					}
					return null;
				});
		InHandlerStack stack = new InHandlerStack();
		stack.addHandler(new ServiceCodeHandler());
		stack.addHandler(new RpcFormatHandler());
		DefaultAccessPointImpl inPoint = new DefaultAccessPointImpl();
		inPoint.setStack(stack);
		// The proxy replaces the flow bean, so no real ALA flow runs on the server side.
		inPoint.setAlaFlowBean(alaFlow);
		context = new GenericApplicationContext();
		// 接出点每次调用取一个新的通讯对象
		GenericBeanDefinition clientComm = new GenericBeanDefinition();
		clientComm.setBeanClass(RpcClientComm.class);
		clientComm.setScope(BeanDefinition.SCOPE_PROTOTYPE);
		RpcTool rpcTool = new RpcTool();
		rpcTool.setInRpcService(new RpcHandler());
		// The RpcTool, with an RpcHandler as its in-process service, is set as each bean's rpcTool
		// property.
		clientComm.getPropertyValues().add("rpcTool", rpcTool);
		context.registerBeanDefinition("rpcClientComm", clientComm);
		context.refresh();
		// Registered under IN_RPC after refresh, as a ready object rather than a definition.
		context.getBeanFactory().registerSingleton(IN, inPoint);
		OutHandlerStack outStack = new OutHandlerStack();
		outStack.addHandler(new AssignHandler());
		outStack.addHandler(new RpcFormatHandler());
		outPoint = new RpcPickOutPointImpl();
		outPoint.setStack(outStack);
		// Makes the context reachable through SpringUtil; stopRpcServer clears it again before
		// closing the context.
		SpringUtil.setContext(context);

		// Finds a free port by opening a ServerSocket on port 0 and closing it again.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		MchParm mchParm = PoolOperate.getParmPool().getEsadmin().getMachParm("127.0.0.1");
		mchParm.setRpcSvrPort(port);
		mchParm.setRpcSvrInitNum(1);
		mchParm.setRpcMaxConn(10);
		mchParm.setRpcTimeOut(5);
		// The URL path ends in the in-point's name; clientCall appends the service name as well.
		outParm.setUrl("http://127.0.0.1:" + port + "/" + IN);
		// 启动在绑定端口后返回(平台启动在其后继续)
		RpcServer.getInstance().start();
	}

	@AfterClass
	public static void stopRpcServer() throws Exception {
		// The server is stopped first, then SpringUtil is cleared before the context is closed.
		RpcServer.getInstance().stop();
		SpringUtil.setContext(null);
		context.close();
	}

	/** ALA(调用方)上下文：计算池中有请求SDO，经RPC接出点调用 IN_RPC 的服务 */
	private static DtaInfo call(String svcName) {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		dtaInfo.setDepVersion(VERSION);
		dtaInfo.setParVersion(PoolOperate.getParmPool().getParmVersion());
		dtaInfo.setDtaName("ALA1");
		dtaInfo.setSvcName("L001");
		// The sequence number is derived from the service name, e.g. SEQ-S001.
		dtaInfo.setSeqNo("SEQ-" + svcName);
		// ALA发往接出点的DRQ信息：目的DTA及其服务
		DrqMsgInfo drq = new DrqMsgInfo();
		// The DRQ names OUT and the service as the destination, with destination type 1.
		drq.setDstType(1);
		drq.setdDtaName(OUT);
		drq.setDsvcName(svcName);
		dtaInfo.setDrqInfo(drq);
		dtaInfo.setCpId(DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, "ALA1"));
		EPOper.put(dtaInfo.getCpId(), "REQ[0].NAME", "bob");
		// 流程的数据映射(DataMapImpl)给计算池建的平台报文变量，其中没有服务名
		EPOper.getCompSDO(dtaInfo.getCpId(), "__GDTA_FORMAT");
		// Returns the caller context whether the call succeeded or set an error number, so tests
		// can inspect both.
		outPoint.process(OUT, svcName);
		return dtaInfo;
	}

	/** 客户端DTA的一个实例：一直用同一个通讯对象调 IN_RPC 的服务，返回其数据池 */
	private static String clientCall(RpcClientComm comm, int port, String svcName, String name) {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		dtaInfo.setDepVersion(VERSION);
		dtaInfo.setDtaName(CLT);
		dtaInfo.setSvcName(svcName);
		dtaInfo.setSeqNo("SEQ-" + name);
		// Each call requests a new data pool under CLT and makes it the thread's tp, so one comm
		// object serves calls with separate pools.
		dtaInfo.setTpId(DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, CLT));
		EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME", svcName);
		EPOper.put(dtaInfo.getTpId(), "REQ[0].NAME", name);
		// Connects with a five-unit timeout to a URL that carries both the in-point and the
		// service name; receive then waits up to five units for the reply.
		comm.connect("127.0.0.1", port, "http://127.0.0.1:" + port + "/" + IN + "/" + svcName, 5);
		comm.receive(svcName, 5);
		// The reply is read from this tp pool, so the caller gets its id back.
		return dtaInfo.getTpId();
	}

	@Test
	public void clientDtaCommReachesTheInPointOnEachCall() {
		// 经网络：第二次调用也连上接入点并得到应答
		RpcClientComm comm = (RpcClientComm) context.getBean("rpcClientComm");
		clientCall(comm, port, "S001", "bob");
		String tpId = clientCall(comm, port, "S001", "amy");

		assertEquals("hi amy", EPOper.get(tpId, "RSP[0].RESULT"));
	}

	@Test(timeout = 20000, expected = BaseException.class)
	public void clientDtaCommGivesUpOnAServerThatNeverAnswers() throws Exception {
		// 服务端接受连接但不应答：超时(5秒)后出错返回
		try (ServerSocket silent = new ServerSocket(0)) {
			clientCall((RpcClientComm) context.getBean("rpcClientComm"), silent.getLocalPort(), "S001", "bob");
		}
	}

	@Test
	public void clientDtaCommStoresEachReplyUnderItsOwnServicesElement() {
		// 进程内：先调 S001(输出元素 RSP)，再调 S002，应答放在 S002 的输出元素 RSP2 下
		RpcClientComm comm = (RpcClientComm) context.getBean("rpcClientComm");
		// Type 4 sends the calls in-process; it is reset in finally so later tests use the network
		// again.
		inRunInfo.setDta_type(4);
		try {
			clientCall(comm, port, "S001", "bob");
			String tpId = clientCall(comm, port, "S002", "amy");
			// The second reply lands under S002's output element RSP2 even though the same comm
			// object first served S001.
			assertEquals("hi amy", EPOper.get(tpId, "RSP2[0].RESULT"));
		} finally {
			inRunInfo.setDta_type(0);
		}
	}

	@Test
	public void requestSdoReachesTheInPointAndTheReplySdoComesBack() {
		DtaInfo dtaInfo = call("S001");

		assertEquals("hi bob", EPOper.get(dtaInfo.getCpId(), "RSP[0].RESULT"));
		// Error number 0 means the out-point saw a successful reply.
		assertEquals(0, dtaInfo.getDrqInfo().getDrqErrNo());
		assertSame(dtaInfo, DtaInfo.getInstance());
	}

	@Test
	public void serverSideErrorIsReportedThroughTheCallersDrq() {
		DtaInfo dtaInfo = call("S999");

		// 服务端未知服务：接出点错误号3，调用方上下文还原
		assertEquals(3, dtaInfo.getDrqInfo().getDrqErrNo());
		// Nothing is written under RSP when the server rejects the service.
		assertEquals(null, EPOper.get(dtaInfo.getCpId(), "RSP[0].RESULT"));
		assertSame(dtaInfo, DtaInfo.getInstance());
	}

	@Test
	public void inPointOfTypeFourIsCalledInProcess() {
		// 接入点类型4：不经网络，RpcTool 在本进程内交给 RpcHandler(地址指向无人监听的端口)
		String url = outParm.getUrl();
		inRunInfo.setDta_type(4);
		outParm.setUrl("http://127.0.0.1:1/" + IN);
		try {
			DtaInfo dtaInfo = call("S001");
			assertEquals("hi bob", EPOper.get(dtaInfo.getCpId(), "RSP[0].RESULT"));
		} finally {
			inRunInfo.setDta_type(0);
			outParm.setUrl(url);
		}
	}

	@Test
	public void inProcessServerSideErrorReachesTheCallerAsTheServersError() {
		// 进程内调用的服务端错误(未知服务)：调用方得到RPC请求调用错误11275，而非应答SDO为空的异常
		inRunInfo.setDta_type(4);
		try {
			DtaInfo dtaInfo = call("S999");
			// The server's error code reaches the caller's pool under __GDTA_FORMAT[0].__ERR_RET.
			assertEquals("11275", EPOper.get(dtaInfo.getCpId(), "__GDTA_FORMAT[0].__ERR_RET"));
		} finally {
			inRunInfo.setDta_type(0);
		}
	}

	private static String resource(String name) throws Exception {
		// Same classpath-to-file conversion as in the out-point fixture; the resources must be
		// plain files.
		return new File(RpcCallTest.class.getResource(name).toURI()).getPath();
	}
}
