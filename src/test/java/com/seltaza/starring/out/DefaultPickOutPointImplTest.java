/*
 * Exercises the HTTP out point against a local HttpServer that records each request and replies
 * through OutPointTestPool.echoPost. Class setup loads an out-point parameter pool whose URL
 * points at that server, takes the out point's run info and wires in a handler stack. Each test
 * builds a caller DtaInfo with a request number and a name and calls process for service S001. It
 * then checks the recorded request, the reply in the caller's pool, the DRQ error number, that the
 * thread's DtaInfo is the caller's again and that the out point's instance is idle.
 */
package com.seltaza.starring.out;

import static com.seltaza.starring.out.OutPointTestPool.caller;
import static com.seltaza.starring.out.OutPointTestPool.instanceIsIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.distagent.IDistAgent;
import com.seltaza.starring.distagent.ServiceAddress;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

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
	/**
	 * A CopyOnWriteArrayList, because the server's handler thread appends while the test thread
	 * reads.
	 */
	private static final List<String> received = new CopyOnWriteArrayList<String>();
	private static DefaultPickOutPointImpl outPoint;

	@BeforeClass
	public static void startOutPoint() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", OutPointTestPool.echoPost(received));
		server.start();

		OutPointTestPool.load(VERSION, OUT, "http://127.0.0.1:" + server.getAddress().getPort() + "/svc").setiPrtcFmt("REQ");
		runInfo = OutPointTestPool.runInfo(OUT);
		outPoint = new DefaultPickOutPointImpl();
		outPoint.setStack(OutPointTestPool.stack());
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void requestIsPostedAndTheReplyIsParsedIntoTheCallersPool() {
		DtaInfo dtaInfo = caller(VERSION, "Rbob", "bob");

		outPoint.process(OUT, "S001");

		// The recorded line holds path, query and body, so this shows the request number went out
		// as REQ_SEQ and the caller's name as the JSON body.
		assertEquals("/svc?REQ_SEQ=Rbob {\"NAME\":\"bob\"}", received.get(received.size() - 1));
		assertEquals("done", EPOper.get(dtaInfo.getCpId(), "RSP[0].RESULT"));
		assertEquals(0, dtaInfo.getDrqInfo().getDrqErrNo());
		// After process, the thread's DtaInfo must again be the caller's and not the out point's.
		assertSame(dtaInfo, DtaInfo.getInstance());
		assertTrue(instanceIsIdle(runInfo));
	}

	@Test
	public void errorReplyIsReportedThroughTheCallersDrq() {
		DtaInfo dtaInfo = caller(VERSION, "Rfail", "fail");

		// No exception escapes process; the failure shows only in the caller's DRQ error number.
		outPoint.process(OUT, "S001");

		// 接出点通讯出错(16023)：错误号3
		assertEquals(3, dtaInfo.getDrqInfo().getDrqErrNo());
		assertSame(dtaInfo, DtaInfo.getInstance());
		assertTrue(instanceIsIdle(runInfo));
	}

	@Test
	public void registryIsAskedForTheOutPointsServiceNameWhenTheFlowsPoolHasNone() {
		// 微服务框架下接出点从注册中心按服务码取地址；服务无 ExtCode 时服务码是接出处理栈放入的服务名
		ServiceAddress address = new ServiceAddress();
		address.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/reg");
		GenericApplicationContext context = new GenericApplicationContext();
		context.refresh();
		// The registry is a dynamic proxy of IDistAgent registered as the bean distAgent:
		// getSvrAddr for S001 returns the /reg address, and every other call returns null.
		context.getBeanFactory().registerSingleton("distAgent", Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IDistAgent.class }, (proxy, method, args) -> "getSvrAddr".equals(method.getName())
						&& "S001".equals(args[0]) ? address : null));
		// The microservice and get-server flags are changed on the class's shared pool, so finally
		// restores them along with the Spring context.
		ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
		DtaParm dtaParm = admin.getDtaParmMap().get(OUT);
		SpringUtil.setContext(context);
		admin.setMicroSvcFrame(true);
		dtaParm.setGetSvrFlag(true);
		dtaParm.setAddSvcName(true);
		try {
			DtaInfo dtaInfo = caller(VERSION, "Rreg", "reg");
			// 流程的数据映射(DataMapImpl)给计算池建的平台报文变量，其中没有服务名
			EPOper.getCompSDO(dtaInfo.getCpId(), "__GDTA_FORMAT");

			outPoint.process(OUT, "S001");

			// The request goes to the registry's address with the service name S001 appended to
			// the path, in line with addSvcName being set.
			assertEquals("/reg/S001?REQ_SEQ=Rreg {\"NAME\":\"reg\"}", received.get(received.size() - 1));
			assertEquals(0, dtaInfo.getDrqInfo().getDrqErrNo());
		} finally {
			admin.setMicroSvcFrame(false);
			dtaParm.setGetSvrFlag(false);
			SpringUtil.setContext(null);
			context.close();
		}
	}
}
