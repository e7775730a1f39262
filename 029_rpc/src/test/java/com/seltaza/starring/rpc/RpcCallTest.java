package com.seltaza.starring.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.seltaza.starring.bpm.IALAFlow;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.handler.ServiceCodeHandler;
import com.seltaza.starring.handlerstack.InHandlerStack;
import com.seltaza.starring.in.DefaultAccessPointImpl;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.xml.DataDictXML;
import com.seltaza.starring.respool.xml.DataElementXML;
import com.seltaza.starring.rpc.dta.RpcClientComm;
import com.seltaza.starring.rpc.handler.RpcFormatHandler;
import com.seltaza.starring.rpc.in.RpcServer;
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
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * RPC调用：接出方 RpcClientComm 把数据池中的请求SDO经 Netty 发给本机 RpcServer，RpcHandler 交给
 * RPC接入点(DefaultAccessPointImpl，处理栈: 服务码映射、RpcFormatHandler)，ALA 流程的输出SDO随应答
 * 回到接出方数据池；服务端出错时接出方报 11110(原因 11275，带服务端错误码)。
 */
public class RpcCallTest {

	private static final String VERSION = "RPCCALL_TEST";
	private static final String IN = "IN_RPC";
	private static final String OUT = "RPC_OUT";

	private static int port;
	private static Thread serverThread;
	private static GenericApplicationContext context;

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
		inParam.setEvtSvcCode("__GDTA_FORMAT[0].__GDTA_SVCNAME");
		SvcAlias alias = new SvcAlias();
		alias.setAlaName("ALA1");
		alias.setSvcLogic("S001");
		alias.setDstType(2);
		inParam.setSvcAilasMap(new HashMap<String, SvcAlias>());
		inParam.getSvcAilasMap().put("S001", alias);
		DTA inDta = new DTA();
		inDta.setDtaParm(inParam);
		pool.getDtaHashMap().put(IN, inDta);
		SvcLogic logic = new SvcLogic();
		logic.setName("S001");
		logic.setInElemName("REQ");
		logic.setOutElemName("RSP");
		ALA ala = new ALA("ALA1");
		ala.getSvcLogicHashMap().put("S001", logic);
		pool.getAlaHashMap().put("ALA1", ala);
		// RPC接出点：服务 S001/S999 的输入输出元素
		DtaParam outParam = new DtaParam();
		outParam.setConsType(5);
		DTA outDta = new DTA();
		outDta.setDtaParm(outParam);
		for (String svc : new String[] { "S001", "S999" }) {
			Service service = new Service();
			service.setName(svc);
			service.setiElem("REQ");
			service.setoElem("RSP");
			outDta.getSrvHashMap().put(svc, service);
		}
		pool.getDtaHashMap().put(OUT, outDta);

		PoolManager.getInstance().getResPoolMap().put(VERSION, pool);
		PoolManager.getInstance().setCurrResVersion(VERSION);
		PoolManager.getInstance().preLoadParmPool(new File(resource("/rpccall/etc/ESAdmin.xml")).getParentFile().getParent());
		PoolManager.getInstance().operParmPool();
		PoolOperate.getParmPool().getEsadmin().getDtaParmMap().put(IN, new DtaParm());
		LocalInfo local = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
		local.setCurResNewVer(VERSION);
		local.setLocMchName("127.0.0.1");

		DtaRunInfo runInfo = new DtaRunInfo();
		runInfo.setDta_stat(1);
		runInfo.setIdleReqAndRspInstMap(new ArrayBlockingQueue<DtaInstInfo>(1));
		DtaInstInfo inst = new DtaInstInfo();
		inst.setInstId(1);
		inst.setTpId(DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, IN));
		inst.setCpId(DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, IN));
		runInfo.getIdleReqAndRspInstMap().add(inst);
		RuntimePool.getInstance().getDtaInfoHashMap().put(IN, runInfo);

		// ALA流程：按请求把结果放入输出元素
		IALAFlow alaFlow = (IALAFlow) Proxy.newProxyInstance(IALAFlow.class.getClassLoader(),
				new Class<?>[] { IALAFlow.class }, (proxy, method, args) -> {
					if (method.getName().equals("remoteCall")) {
						String tpId = DtaInfo.getInstance().getTpId();
						EPOper.put(tpId, "RSP[0].RESULT", "hi " + EPOper.get(tpId, "REQ[0].NAME"));
						return true;
					}
					return null;
				});
		InHandlerStack stack = new InHandlerStack();
		stack.addHandler(new ServiceCodeHandler());
		stack.addHandler(new RpcFormatHandler());
		DefaultAccessPointImpl inPoint = new DefaultAccessPointImpl();
		inPoint.setStack(stack);
		inPoint.setAlaFlowBean(alaFlow);
		context = new GenericApplicationContext();
		context.refresh();
		context.getBeanFactory().registerSingleton(IN, inPoint);
		SpringUtil.setContext(context);

		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		MchParm mchParm = PoolOperate.getParmPool().getEsadmin().getMachParm("127.0.0.1");
		mchParm.setRpcSvrPort(port);
		mchParm.setRpcSvrInitNum(1);
		mchParm.setRpcMaxConn(10);
		mchParm.setRpcTimeOut(5);
		// start 在服务器关闭前不返回
		serverThread = new Thread(() -> RpcServer.getInstance().start());
		serverThread.start();
		for (int i = 0; ; i++) {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				if (i > 100) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}

	@AfterClass
	public static void stopRpcServer() throws Exception {
		RpcServer.getInstance().stop();
		serverThread.join(10000);
		SpringUtil.setContext(null);
		context.close();
	}

	/** 接出方上下文：数据池中有服务名与请求SDO，经 RpcClientComm 调用 IN_RPC */
	private static String call(String svcName) {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		dtaInfo.setDepVersion(VERSION);
		dtaInfo.setParVersion(PoolOperate.getParmPool().getParmVersion());
		dtaInfo.setDtaName(OUT);
		dtaInfo.setSvcName(svcName);
		dtaInfo.setSeqNo("SEQ-" + svcName);
		dtaInfo.setDrqInfo(new DrqMsgInfo());
		String tpId = DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, OUT);
		dtaInfo.setTpId(tpId);
		EPOper.put(tpId, "__GDTA_FORMAT[0].__GDTA_SVCNAME", svcName);
		EPOper.put(tpId, "REQ[0].NAME", "bob");
		RpcClientComm comm = new RpcClientComm();
		comm.setRpcTool(new RpcTool());
		comm.connect("127.0.0.1", port, "rpc_client:127.0.0.1:" + port + "/" + IN, 5);
		comm.receive(svcName, 5);
		return tpId;
	}

	@Test
	public void requestSdoReachesTheInPointAndTheReplySdoComesBack() {
		String tpId = call("S001");

		assertEquals("hi bob", EPOper.get(tpId, "RSP[0].RESULT"));
	}

	@Test
	public void serverSideErrorComesBackAsAnError() {
		try {
			call("S999");
			fail("unknown service answered");
		} catch (BaseException e) {
			assertEquals("11110", e.getErrorCode());
			assertEquals("11275", ((BaseException) e.getCause()).getErrorCode());
		}
	}

	private static String resource(String name) throws Exception {
		return new File(RpcCallTest.class.getResource(name).toURI()).getPath();
	}
}
