/*
 * Exercises the HTTP GET out point against a local HttpServer that records method and query and
 * replies with a fixed JSON RESULT. Class setup loads an out-point parameter pool for that URL
 * with protocol type 16, registers run info with a single idle instance and wires the out point to
 * OUT_GET with the handler stack. Each test calls process for S001 from a caller DtaInfo. It
 * checks the query, the parsed reply, the DRQ error number and that the instance went back to the
 * idle queue.
 */
package com.seltaza.starring.out;

import static com.seltaza.starring.out.OutPointTestPool.caller;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.sun.net.httpserver.HttpServer;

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
			// A request sequence starting with R-fail gets 404 and any other gets 200. The body is
			// the same either way, so only the status decides the outcome.
			exchange.sendResponseHeaders(query.startsWith("REQ_SEQ=R-fail") ? 404 : 200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();

		OutPointTestPool.load(VERSION, OUT, "http://127.0.0.1:" + server.getAddress().getPort() + "/query").setProtocolType(16);

		runInfo = new DtaRunInfo();
		runInfo.setDta_stat(1);
		// A queue of capacity 1 holding the only instance, so a size of 1 after process shows the
		// instance was returned.
		runInfo.setIdleReqAndRspInstMap(new ArrayBlockingQueue<DtaInstInfo>(1));
		DtaInstInfo inst = new DtaInstInfo();
		inst.setInstId(1);
		// Two separate pools are requested from DataPoolManager for the instance, one set through
		// setTpId and one through setCpId.
		inst.setTpId(DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, OUT));
		inst.setCpId(DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, OUT));
		runInfo.getIdleReqAndRspInstMap().add(inst);
		RuntimePool.getInstance().getDtaInfoHashMap().put(OUT, runInfo);

		outPoint = new HttpPinkOutPointGetComm();
		outPoint.setDtaOrAlaName(OUT);
		outPoint.setStack(OutPointTestPool.stack());
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void getCarriesTheRequestSeqAndTheReplyIsParsedBack() {
		DtaInfo dtaInfo = caller(VERSION, "R1", "bob");

		outPoint.process(OUT, "S001");

		// The query begins with REQ_SEQ carrying the caller's request number R1.
		assertTrue(received.get(received.size() - 1).startsWith("GET REQ_SEQ=R1"));
		assertEquals("found", EPOper.get(dtaInfo.getCpId(), "RSP[0].RESULT"));
		assertEquals(0, dtaInfo.getDrqInfo().getDrqErrNo());
		assertSame(dtaInfo, DtaInfo.getInstance());
		assertEquals(1, runInfo.getIdleReqAndRspInstMap().size());
	}

	@Test
	public void errorStatusIsReportedThroughTheCallersDrq() {
		DtaInfo dtaInfo = caller(VERSION, "R-fail", "bob");

		outPoint.process(OUT, "S001");

		// The 404 reply shows up only as DRQ error number 3; process does not throw.
		assertEquals(3, dtaInfo.getDrqInfo().getDrqErrNo());
		assertSame(dtaInfo, DtaInfo.getInstance());
		assertEquals(1, runInfo.getIdleReqAndRspInstMap().size());
	}
}
