/*
 * Checks DefaultPickOutPointImpl with a stack of AssignHandler and JSONRootTranFormatHandler
 * against a plain-HTTP loopback echo server. Unlike the HTTPS test, the output protocol format is
 * cleared. The service S001 itself names REQ as its input element and RSP as its output element,
 * so the transaction message is the whole body sent. The single test posts the caller's REQ and
 * checks the recorded request, the parsed reply and the DRQ error number. It also checks that the
 * instance is idle again.
 */
package com.seltaza.starring.out;

import static com.seltaza.starring.out.OutPointTestPool.caller;
import static com.seltaza.starring.out.OutPointTestPool.instanceIsIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.handler.AssignHandler;
import com.seltaza.starring.handler.JSONRootTranFormatHandler;
import com.seltaza.starring.handlerstack.OutHandlerStack;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.service.Service;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JSONRoot接出点：接出处理栈(计算池拷入、JSONRoot交易报文组织/解析)把服务的输入元素组织成JSON，
 * 经 __ITEMDATA POST 给对方，应答按服务的输出元素解析回调用方计算池。
 */
public class JSONRootOutPointTest {

	/**
	 * Own version key, so this class's resource pool does not replace the HTTPS test's entry.
	 */
	private static final String VERSION = "ROOTOUT_TEST";
	private static final String OUT = "OUT_ROOT";

	private static HttpServer server;
	private static DtaRunInfo runInfo;
	private static final List<String> received = new CopyOnWriteArrayList<String>();
	private static DefaultPickOutPointImpl outPoint;

	@BeforeClass
	public static void startOutPoint() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", OutPointTestPool.echoPost(received));
		server.start();

		// 无协议报文，交易报文即所发报文：服务 S001 发 REQ、收 RSP
		OutPointTestPool.load(VERSION, OUT, "http://127.0.0.1:" + server.getAddress().getPort() + "/svc").setoPrtcFmt(null);
		// Reaches into the pool that load just registered, because load creates S001 without input
		// or output elements.
		Service service = PoolManager.getInstance().getResPoolMap().get(VERSION).getDtaHashMap().get(OUT).getSrvHashMap().get("S001");
		service.setiElem("REQ");
		service.setoElem("RSP");
		runInfo = OutPointTestPool.runInfo(OUT);
		OutHandlerStack stack = new OutHandlerStack();
		stack.addHandler(new AssignHandler());
		stack.addHandler(new JSONRootTranFormatHandler());
		outPoint = new DefaultPickOutPointImpl();
		// No name is set on this out-point; instead the test sets the caller's DRQ destination to
		// OUT before calling process.
		outPoint.setStack(stack);
	}

	@AfterClass
	public static void stopServer() {
		// stop(0) closes the server at once without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void requestElementIsPostedAsJsonAndTheReplyParsedBack() {
		DtaInfo dtaInfo = caller(VERSION, "Rroot", "bob");
		// ALA的外部调用(ExtComm)：目的为接出点
		dtaInfo.getDrqInfo().setdDtaName(OUT);

		outPoint.process(OUT, "S001");

		// The body is REQ's fields as JSON, and REQ_SEQ carries the caller's request sequence
		// Rroot.
		assertEquals("/svc?REQ_SEQ=Rroot {\"NAME\":\"bob\"}", received.get(received.size() - 1));
		// The reply {"RESULT":"done"} is parsed under RSP, the service's output element.
		assertEquals("done", EPOper.get(dtaInfo.getCpId(), "RSP[0].RESULT"));
		assertEquals(0, dtaInfo.getDrqInfo().getDrqErrNo());
		assertTrue(instanceIsIdle(runInfo));
	}
}
