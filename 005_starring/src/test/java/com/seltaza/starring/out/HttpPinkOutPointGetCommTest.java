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
import java.util.concurrent.ArrayBlockingQueue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HTTP GET接出点：以GET(带请求流水REQ_SEQ)访问DTA参数的URL，应答经JSON协议解析回到调用方计算池；
 * 非200应答记接出点错误号3，实例归还。
 */
public class HttpPinkOutPointGetCommTest {

	private static final String VERSION = "HTTPGET_TEST";
	private static final String OUT = "OUT_GET";

	private static HttpServer server;
	private static DtaRunInfo runInfo;
	private static final List<String> received = new CopyOnWriteArrayList<String>();
	private static HttpPinkOutPointGetComm outPoint;

	@BeforeClass
	public static void startOutPoint() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			received.add(exchange.getRequestMethod() + " " + query);
			byte[] reply = "{\"RESULT\":\"found\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(query.startsWith("REQ_SEQ=R-fail") ? 404 : 200, reply.length);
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
		param.setProtocolType(16);
		param.setEncoding("UTF-8");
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
		dtaParm.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/query");
		PoolOperate.getParmPool().getEsadmin().getDtaParmMap().put(OUT, dtaParm);
		RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().setLocMchName("127.0.0.1");

		runInfo = new DtaRunInfo();
		runInfo.setDta_stat(1);
		runInfo.setIdleReqAndRspInstMap(new ArrayBlockingQueue<DtaInstInfo>(1));
		DtaInstInfo inst = new DtaInstInfo();
		inst.setInstId(1);
		inst.setTpId(DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, OUT));
		inst.setCpId(DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, OUT));
		runInfo.getIdleReqAndRspInstMap().add(inst);
		RuntimePool.getInstance().getDtaInfoHashMap().put(OUT, runInfo);

		OutHandlerStack stack = new OutHandlerStack();
		stack.addHandler(new AssignHandler());
		stack.addHandler(new JSONProtocolFormatHandler());
		outPoint = new HttpPinkOutPointGetComm();
		outPoint.setDtaOrAlaName(OUT);
		outPoint.setStack(stack);
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	/** 调用方(ALA)上下文：计算池中有请求项 */
	private static DtaInfo caller(String reqSeq) {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		dtaInfo.setDepVersion(VERSION);
		dtaInfo.setParVersion(PoolOperate.getParmPool().getParmVersion());
		dtaInfo.setDtaName("ALA1");
		dtaInfo.setSvcName("L001");
		dtaInfo.setReqSeq(reqSeq);
		dtaInfo.setDrqInfo(new DrqMsgInfo());
		dtaInfo.setCpId(DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, "ALA1"));
		EPOper.put(dtaInfo.getCpId(), "REQ[0].NAME", "bob");
		return dtaInfo;
	}

	@Test
	public void getCarriesTheRequestSeqAndTheReplyIsParsedBack() {
		DtaInfo dtaInfo = caller("R1");

		outPoint.process(OUT, "S001");

		assertTrue(received.get(received.size() - 1).startsWith("GET REQ_SEQ=R1"));
		assertEquals("found", EPOper.get(dtaInfo.getCpId(), "RSP[0].RESULT"));
		assertEquals(0, dtaInfo.getDrqInfo().getDrqErrNo());
		assertSame(dtaInfo, DtaInfo.getInstance());
		assertEquals(1, runInfo.getIdleReqAndRspInstMap().size());
	}

	@Test
	public void errorStatusIsReportedThroughTheCallersDrq() {
		DtaInfo dtaInfo = caller("R-fail");

		outPoint.process(OUT, "S001");

		assertEquals(3, dtaInfo.getDrqInfo().getDrqErrNo());
		assertSame(dtaInfo, DtaInfo.getInstance());
		assertEquals(1, runInfo.getIdleReqAndRspInstMap().size());
	}

	private static String resource(String name) throws Exception {
		return new File(HttpPinkOutPointGetCommTest.class.getResource(name).toURI()).getPath();
	}
}
