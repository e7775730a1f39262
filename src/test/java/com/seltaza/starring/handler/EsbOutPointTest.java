/*
 * Tests the ESB pass-through out point against a local HTTP server that echoes each request body.
 * startOutPoint loads the resource and parameter pools and registers the DTA, its URL and its run
 * state. It then places an ESBShortPickOutPointImpl bean in a Spring context, from which
 * EsbOutPoint fetches it. Each test builds a caller context with Request.Data and calls
 * EsbOutPoint.handle. The tests then check the recorded request, the Response.Response value, the
 * error code, and that the caller's DtaInfo instance is current again.
 */
package com.seltaza.starring.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.handlerstack.OutHandlerStack;
import com.seltaza.starring.out.ESBShortPickOutPointImpl;
import com.seltaza.starring.pubmethod.Message;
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
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.SpringUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * ESB透传接出：接入点处理栈末的 EsbOutPoint 取接出点bean OUTPUT_HTTP(ESBShortPickOutPointImpl)，
 * 接出处理栈(OutHandlerStack + EsbFormatHandler)把调用方数据池的 Request.Data POST 到 DTA 参数的URL，
 * 应答放回调用方数据池的 Response.Response；非200应答(16023)与已停止的接出点(16017)报错，调用方上下文都还原。
 */
public class EsbOutPointTest {

	private static final String VERSION = "OUTPOINT_TEST";
	private static final String OUT = "OUTPUT_HTTP";

	/**
	 * The server, context and runInfo are shared by all tests; runInfo's state is switched by one
	 * test to simulate a stopped out point.
	 */
	private static HttpServer server;
	private static GenericApplicationContext context;
	private static DtaRunInfo runInfo;
	/**
	 * The server's handler thread writes this list and the test thread reads it, hence a
	 * concurrent list; it grows across tests, so tests compare sizes or read the last entry.
	 */
	private static final List<String> received = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void startOutPoint() throws Exception {
		// Port 0 lets the system choose a free port, which is read back when the URL is set.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			received.add(exchange.getRequestURI().getPath() + " " + body);
			// The body "slow" delays the reply for two seconds, which is longer than the
			// one-second service timeout in the timeout test.
			if (body.equals("slow")) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			byte[] reply = ("echo:" + body).getBytes(StandardCharsets.UTF_8);
			// The body "fail" gets status 500; every other body gets 200 with the reply "echo:"
			// plus the body.
			exchange.sendResponseHeaders(body.equals("fail") ? 500 : 200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();

		ResPool pool = new ResPool();
		DataDictXML dict = new DataDictXML(resource("/outpoint/DataDict.xml"), "", pool);
		dict.init();
		dict.LoadDataToResPool();
		DataElementXML elem = new DataElementXML(resource("/outpoint/DataElement.xml"), "", pool);
		elem.init();
		elem.LoadDataToResPool();
		DtaParam param = new DtaParam();
		// Cons type 5 marks this DTA; the service S001 gets a timeout of 5, restored after the
		// timeout test lowers it.
		param.setConsType(5);
		DTA dta = new DTA();
		dta.setDtaParm(param);
		Service service = new Service();
		service.setName("S001");
		service.setTimeOut(5);
		dta.getSrvHashMap().put("S001", service);
		pool.getDtaHashMap().put(OUT, dta);
		PoolManager.getInstance().getResPoolMap().put(VERSION, pool);
		// Going two levels up from ESAdmin.xml gives the folder that contains etc, which is the
		// root preLoadParmPool expects.
		PoolManager.getInstance().preLoadParmPool(new File(resource("/outpoint/etc/ESAdmin.xml")).getParentFile().getParent());
		PoolManager.getInstance().operParmPool();
		// 接出点URL(类型1：原样使用)
		DtaParm dtaParm = new DtaParm();
		dtaParm.setUrlType(1);
		// The URL path /esb/S001 is what the first test expects in the recorded request.
		dtaParm.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/esb/S001");
		PoolOperate.getParmPool().getEsadmin().getDtaParmMap().put(OUT, dtaParm);
		RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().setLocMchName("127.0.0.1");
		runInfo = new DtaRunInfo();
		// State 1 lets calls through; errorReplyAndStoppedOutPointFail sets 0 to get 16017.
		runInfo.setDta_stat(1);
		RuntimePool.getInstance().getDtaInfoHashMap().put(OUT, runInfo);

		OutHandlerStack stack = new OutHandlerStack();
		stack.addHandler(new EsbFormatHandler());
		ESBShortPickOutPointImpl outPoint = new ESBShortPickOutPointImpl();
		outPoint.setStack(stack);
		context = new GenericApplicationContext();
		context.refresh();
		// The bean is registered after refresh under the name OUTPUT_HTTP, and SpringUtil is given
		// this context so the bean can be found by that name.
		context.getBeanFactory().registerSingleton(OUT, outPoint);
		SpringUtil.setContext(context);
	}

	/**
	 * Stops the server without waiting and clears SpringUtil before closing the context.
	 */
	@AfterClass
	public static void stopOutPoint() {
		server.stop(0);
		SpringUtil.setContext(null);
		context.close();
	}

	/** 调用方(接入点)上下文：其数据池中已有 ESB 请求报文 */
	private static DtaInfo caller(String data) {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		dtaInfo.setDepVersion(VERSION);
		dtaInfo.setParVersion(PoolOperate.getParmPool().getParmVersion());
		dtaInfo.setDtaName("IN_ESB");
		dtaInfo.setSvcName("S001");
		dtaInfo.setDrqInfo(new DrqMsgInfo());
		// A new pool for the caller, into which the request data is put at index 0.
		dtaInfo.setTpId(DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, "IN_ESB"));
		EPOper.put(dtaInfo.getTpId(), "Request.Data", 0, data);
		return dtaInfo;
	}

	@Test
	public void requestIsPostedAndTheReplyLandsInTheCallersPool() {
		DtaInfo dtaInfo = caller("<a>1</a>");

		new EsbOutPoint().handle(new Message("IN_ESB", null, null, null, null), null);

		// The server records the path, a space, then the body.
		assertEquals("/esb/S001 <a>1</a>", received.get(received.size() - 1));
		assertEquals("echo:<a>1</a>",
				new String((byte[]) EPOper.get(dtaInfo.getTpId(), "Response.Response", 0), StandardCharsets.UTF_8));
		// After the call returns, the caller's DtaInfo is current again and still names IN_ESB.
		assertSame(dtaInfo, DtaInfo.getInstance());
		assertEquals("IN_ESB", dtaInfo.getDtaName());
	}

	@Test
	public void errorReplyAndStoppedOutPointFail() {
		DtaInfo dtaInfo = caller("fail");
		// The size is taken before the call, so it does not matter how many requests earlier tests
		// sent.
		int calls = received.size();
		assertHandleFails("16023", "500 accepted");
		assertSame(dtaInfo, DtaInfo.getInstance());
		// The 500 reply comes after one request reaches the server.
		assertEquals(calls + 1, received.size());

		runInfo.setDta_stat(0);
		try {
			assertHandleFails("16017", "stopped out point called");
		} finally {
			runInfo.setDta_stat(1);
		}
		// A stopped point sends nothing, so the count is unchanged.
		assertEquals(calls + 1, received.size());
	}

	@Test
	public void slowReplyFailsAtTheServiceTimeOut() {
		// 服务 S001 超时 1 秒，对端 2 秒后才应答(连接池的读超时为 5 秒)
		Service service = PoolManager.getInstance().getResPoolMap().get(VERSION).getDtaHashMap().get(OUT).getSrvHashMap().get("S001");
		// A one-second timeout against a two-second reply must give 16018; the original 5 is
		// restored in finally.
		service.setTimeOut(1);
		DtaInfo dtaInfo = caller("slow");
		try {
			assertHandleFails("16018", "slow reply accepted");
		} finally {
			service.setTimeOut(5);
		}
		assertSame(dtaInfo, DtaInfo.getInstance());
	}

	/** 接出须以 code 报错；未报错时以 failMessage 失败 */
	private static void assertHandleFails(String code, String failMessage) {
		try {
			new EsbOutPoint().handle(new Message("IN_ESB", null, null, null, null), null);
			fail(failMessage);
		} catch (BaseException e) {
			assertEquals(code, e.getErrorCode());
		}
	}

	private static String resource(String name) throws Exception {
		// Going through the URI decodes escaped characters, so the path works for folders with
		// spaces.
		return new File(EsbOutPointTest.class.getResource(name).toURI()).getPath();
	}
}
