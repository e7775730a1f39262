package com.seltaza.starring.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltaza.starring.bpm.IALAFlow;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.handler.JSONRootProtocolFormatHandler;
import com.seltaza.starring.handler.ServiceCodeHandler;
import com.seltaza.starring.handlerstack.InHandlerStack;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.xml.DataDictXML;
import com.seltaza.starring.respool.xml.DataElementXML;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.SvcAlias;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.util.SpringUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * HTTP接入点：URL .../HttpServer/接入点/服务码 经 ServiceHttpHandler 交给接入点bean(DefaultAccessPointImpl)，
 * 处理栈(InHandlerStack: JSON协议报文解析、服务码映射)后由ALA流程处理，应答由输出报文组织写回；
 * 未知服务码按输出报文应答、已停止的接入点应答错误信息，都不到ALA，实例都归还；模拟测试模式下XML请求直接交给ALA服务。
 */
public class ServiceHttpHandlerTest {

	private static final String VERSION = "INPOINT_TEST";
	private static final String IN = "IN_JSON";

	private static HttpServer server;
	private static GenericApplicationContext context;
	private static DtaRunInfo runInfo;
	private static final List<String> alaCalls = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void startInPoint() throws Exception {
		ResPool pool = new ResPool();
		DataDictXML dict = new DataDictXML(resource("/inpoint/DataDict.xml"), "", pool);
		dict.init();
		dict.LoadDataToResPool();
		DataElementXML elem = new DataElementXML(resource("/inpoint/DataElement.xml"), "", pool);
		elem.init();
		elem.LoadDataToResPool();

		// 接入点: JSON REST(协议类型4)，服务码由URL最后一段取得，S001 映射到 ALA1 的服务逻辑 S001
		DtaParam param = new DtaParam();
		param.setConsType(4);
		param.setProtocolType(4);
		param.setEncoding("UTF-8");
		param.setiPrtcFmt("REQ");
		param.setoPrtcFmt("RSP");
		param.setEvtSvcCode("com.seltaza.starring.handler.GetServiceCode.getSvcCodeByUrl()");
		SvcAlias alias = new SvcAlias();
		alias.setAlaName("ALA1");
		alias.setSvcLogic("S001");
		alias.setDstType(2);
		param.setSvcAilasMap(new HashMap<String, SvcAlias>());
		param.getSvcAilasMap().put("S001", alias);
		DTA dta = new DTA();
		dta.setDtaParm(param);
		pool.getDtaHashMap().put(IN, dta);
		SvcLogic logic = new SvcLogic();
		logic.setName("S001");
		logic.setInElemName("REQ");
		logic.setOutElemName("RSP");
		ALA ala = new ALA("ALA1");
		ala.getSvcLogicHashMap().put("S001", logic);
		pool.getAlaHashMap().put("ALA1", ala);

		PoolManager.getInstance().getResPoolMap().put(VERSION, pool);
		PoolManager.getInstance().setCurrResVersion(VERSION);
		PoolManager.getInstance().preLoadParmPool(new File(resource("/inpoint/etc/ESAdmin.xml")).getParentFile().getParent());
		PoolManager.getInstance().operParmPool();
		PoolOperate.getParmPool().getEsadmin().getDtaParmMap().put(IN, new DtaParm());
		LocalInfo local = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
		local.setCurResNewVer(VERSION);
		local.setLocMchName("127.0.0.1");

		// 一个空闲的请求应答实例
		runInfo = new DtaRunInfo();
		runInfo.setDta_stat(1);
		runInfo.setIdleReqAndRspInstMap(new ArrayBlockingQueue<DtaInstInfo>(1));
		DtaInstInfo inst = new DtaInstInfo();
		inst.setInstId(1);
		inst.setTpId(DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, IN));
		inst.setCpId(DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, IN));
		runInfo.getIdleReqAndRspInstMap().add(inst);
		RuntimePool.getInstance().getDtaInfoHashMap().put(IN, runInfo);

		// ALA流程：记下所调服务与请求，把结果放入输出报文
		IALAFlow alaFlow = (IALAFlow) Proxy.newProxyInstance(IALAFlow.class.getClassLoader(),
				new Class<?>[] { IALAFlow.class }, (proxy, method, args) -> {
					if (!method.getName().equals("remoteCall")) {
						return null;
					}
					String tpId = DtaInfo.getInstance().getTpId();
					alaCalls.add(args[0] + "." + args[1] + ":" + EPOper.get(tpId, "REQ[0].NAME"));
					EPOper.put(tpId, "RSP[0].RESULT", "hi " + EPOper.get(tpId, "REQ[0].NAME"));
					return true;
				});
		InHandlerStack stack = new InHandlerStack();
		stack.addHandler(new JSONRootProtocolFormatHandler());
		stack.addHandler(new ServiceCodeHandler());
		DefaultAccessPointImpl inPoint = new DefaultAccessPointImpl();
		inPoint.setStack(stack);
		inPoint.setAlaFlowBean(alaFlow);
		context = new GenericApplicationContext();
		context.refresh();
		context.getBeanFactory().registerSingleton(IN, inPoint);
		context.getBeanFactory().registerSingleton("alaFlowBean", alaFlow);
		SpringUtil.setContext(context);

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new ServiceHttpHandler());
		server.start();
	}

	@AfterClass
	public static void stopInPoint() {
		server.stop(0);
		SpringUtil.setContext(null);
		context.close();
	}

	@Test
	public void requestRunsThroughTheStackToTheAlaAndBack() throws Exception {
		String reply = post("/esb/HttpServer/" + IN + "/S001", "{\"NAME\":\"bob\"}");

		assertEquals("{\"RESULT\":\"hi bob\"}", reply);
		assertEquals("ALA1.S001:bob", alaCalls.get(alaCalls.size() - 1));
		assertTrue(instanceReturned());
	}

	@Test
	public void unknownServiceAndStoppedInPointNeverReachTheAla() throws Exception {
		int calls = alaCalls.size();
		// 未配错误格式时，服务码映射失败仍按输出报文应答(结果为空)
		assertEquals("{\"RESULT\":\"\"}", post("/esb/HttpServer/" + IN + "/S999", "{\"NAME\":\"bob\"}"));
		assertTrue(instanceReturned());
		// 接入点已停止(16017)：应答错误信息
		runInfo.setDta_stat(0);
		try {
			assertEquals("error desc", post("/esb/HttpServer/" + IN + "/S001", "{\"NAME\":\"bob\"}"));
		} finally {
			runInfo.setDta_stat(1);
		}
		assertEquals(calls, alaCalls.size());
		assertTrue(instanceReturned());
	}

	@Test
	public void simulatorRunsTheAlaServiceOnAnXmlRequest() throws Exception {
		// 模拟测试：URL .../HttpServer/ALASimulatorTest/服务码，XML请求直接交给该服务所在的ALA
		ResPool.configMap.put("isSimulateTest", "yes");
		try {
			String reply = post("/esb/HttpServer/ALASimulatorTest/S001", "<REQ><NAME>amy</NAME></REQ>");
			assertTrue(reply, reply.contains("<RESULT>hi amy</RESULT>"));
			assertEquals("ALA1.S001:amy", alaCalls.get(alaCalls.size() - 1));
			assertEquals("[S999]对应的ala业务逻辑不存在", post("/esb/HttpServer/ALASimulatorTest/S999", "<REQ/>"));
		} finally {
			ResPool.configMap.remove("isSimulateTest");
		}
	}

	/** 应答发出后处理器才归还实例：稍等 */
	private static boolean instanceReturned() throws InterruptedException {
		for (int i = 0; i < 100 && runInfo.getIdleReqAndRspInstMap().isEmpty(); i++) {
			Thread.sleep(20);
		}
		return runInfo.getIdleReqAndRspInstMap().size() == 1;
	}

	private static String post(String path, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + path)
				.openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, conn.getResponseCode());
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = conn.getInputStream()) {
			in.transferTo(buf);
		}
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}

	private static String resource(String name) throws Exception {
		return new File(ServiceHttpHandlerTest.class.getResource(name).toURI()).getPath();
	}
}
