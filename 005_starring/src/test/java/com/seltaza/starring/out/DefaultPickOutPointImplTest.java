package com.seltaza.starring.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.handler.AssignHandler;
import com.seltaza.starring.handler.JSONProtocolFormatHandler;
import com.seltaza.starring.handlerstack.OutHandlerStack;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.xml.DataDictXML;
import com.seltaza.starring.respool.xml.DataElementXML;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.service.Service;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HTTP接出点：ALA调用 process 后，接出处理栈(OutHandlerStack: 计算池拷入、JSON协议报文组织/解析)
 * 把计算池的请求POST到DTA参数的URL(带请求流水REQ_SEQ)，应答解析后回到调用方计算池；
 * 非200应答不抛出，接出点错误号(3)经调用方的DRQ信息带回，实例总是归还。
 */
public class DefaultPickOutPointImplTest {

	private static final String VERSION = "HTTPOUT_TEST";
	private static final String OUT = "OUT_HTTP";

	private static HttpServer server;
	private static DtaRunInfo runInfo;
	private static final List<String> received = new CopyOnWriteArrayList<String>();
	private static DefaultPickOutPointImpl outPoint;

	@BeforeClass
	public static void startOutPoint() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			received.add(exchange.getRequestURI() + " " + body);
			boolean fail = body.contains("fail");
			byte[] reply = "{\"RESULT\":\"done\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(fail ? 500 : 200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();

		ResPool pool = new ResPool();
		DataDictXML dict = new DataDictXML(resource("/httpout/DataDict.xml"), "", pool);
		dict.init();
		dict.LoadDataToResPool();
		DataElementXML elem = new DataElementXML(resource("/httpout/DataElement.xml"), "", pool);
		elem.init();
		elem.LoadDataToResPool();
		DtaParam param = new DtaParam();
		param.setConsType(5);
		param.setEncoding("UTF-8");
		param.setiPrtcFmt("REQ");
		param.setoPrtcFmt("RSP");
		DTA dta = new DTA();
		dta.setDtaParm(param);
		Service service = new Service();
		service.setName("S001");
		service.setTimeOut(5);
		dta.getSrvHashMap().put("S001", service);
		pool.getDtaHashMap().put(OUT, dta);
		PoolManager.getInstance().getResPoolMap().put(VERSION, pool);
		PoolManager.getInstance().preLoadParmPool(new File(resource("/httpout/etc/ESAdmin.xml")).getParentFile().getParent());
		PoolManager.getInstance().operParmPool();
		DtaParm dtaParm = new DtaParm();
		dtaParm.setUrlType(1);
		dtaParm.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/svc");
		PoolOperate.getParmPool().getEsadmin().getDtaParmMap().put(OUT, dtaParm);
		RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().setLocMchName("127.0.0.1");

		runInfo = new DtaRunInfo();
		runInfo.setDta_stat(1);
		DtaInstInfo inst = new DtaInstInfo();
		inst.setInstId(1);
		inst.setTpId(DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, OUT));
		runInfo.getDtaInstHashMap().put(1L, inst);
		runInfo.initIdleDtaInstMap(1);
		RuntimePool.getInstance().getDtaInfoHashMap().put(OUT, runInfo);

		OutHandlerStack stack = new OutHandlerStack();
		stack.addHandler(new AssignHandler());
		stack.addHandler(new JSONProtocolFormatHandler());
		outPoint = new DefaultPickOutPointImpl();
		outPoint.setStack(stack);
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	/** 调用方(ALA)上下文：计算池中有请求报文 */
	private static DtaInfo caller(String name) {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		dtaInfo.setDepVersion(VERSION);
		dtaInfo.setParVersion(PoolOperate.getParmPool().getParmVersion());
		dtaInfo.setDtaName("ALA1");
		dtaInfo.setSvcName("L001");
		dtaInfo.setReqSeq("R" + name);
		dtaInfo.setDrqInfo(new DrqMsgInfo());
		dtaInfo.setCpId(DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, "ALA1"));
		EPOper.put(dtaInfo.getCpId(), "REQ[0].NAME", name);
		return dtaInfo;
	}

	@Test
	public void requestIsPostedAndTheReplyIsParsedIntoTheCallersPool() {
		DtaInfo dtaInfo = caller("bob");

		outPoint.process(OUT, "S001");

		assertEquals("/svc?REQ_SEQ=Rbob {\"NAME\":\"bob\"}", received.get(received.size() - 1));
		assertEquals("done", EPOper.get(dtaInfo.getCpId(), "RSP[0].RESULT"));
		assertEquals(0, dtaInfo.getDrqInfo().getDrqErrNo());
		assertSame(dtaInfo, DtaInfo.getInstance());
		assertTrue(instanceIsIdle());
	}

	@Test
	public void errorReplyIsReportedThroughTheCallersDrq() {
		DtaInfo dtaInfo = caller("fail");

		outPoint.process(OUT, "S001");

		// 接出点通讯出错(16023)：错误号3
		assertEquals(3, dtaInfo.getDrqInfo().getDrqErrNo());
		assertSame(dtaInfo, DtaInfo.getInstance());
		assertTrue(instanceIsIdle());
	}

	private static boolean instanceIsIdle() {
		DtaInstInfo inst = runInfo.getIdleDtaInst();
		if (inst == null) {
			return false;
		}
		runInfo.addIdleDtaInst(inst);
		return true;
	}

	private static String resource(String name) throws Exception {
		return new File(DefaultPickOutPointImplTest.class.getResource(name).toURI()).getPath();
	}
}
