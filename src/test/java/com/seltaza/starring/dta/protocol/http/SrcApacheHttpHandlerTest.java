/*
 * Runs SrcApacheHttpHandler directly, without a network, on HttpCore request and response objects.
 * A dynamic proxy stands in for the IDTA bean: it hands out a DtaInstInfo whose tpId is the data
 * pool from HttpTestPool and counts releaseDtaInstInfo calls. The anonymous ISrcDtaServiceFlow
 * records the service code and request sequence and echoes the body with "re:" through
 * ApacheHttpServerComm. The tests check what reaches the flow, the reply written into the response
 * and that the instance is given back.
 */
package com.seltaza.starring.dta.protocol.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.dta.ISrcDtaServiceFlow;
import com.seltaza.starring.dta.SrcFlowParam;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Apache HTTP 接入：请求 URL 取服务码(/HttpServer/渠道/服务码，或 urlFlag 时取最后一段)，REQ_SEQ 作请求流水，
 * 报文放入数据池交给源DTA服务流程，流程经 ApacheHttpServerComm 写回应答；实例用完归还。
 */
public class SrcApacheHttpHandlerTest {

	/**
	 * The DTA name used both for the pools and for the handler.
	 */
	private static final String DTA = "HTTPSRV";
	private String tpId;
	/**
	 * Counts releaseDtaInstInfo calls on the proxy; each handled request should add exactly one.
	 */
	private final AtomicInteger released = new AtomicInteger();
	/**
	 * Written by the flow and read by the tests; null means the flow never reached dtaRevService.
	 */
	private String svcSeen;
	private String reqSeqSeen;

	/** 源DTA服务流程：记录服务码和请求体，经服务端通讯写回应答 */
	private final ISrcDtaServiceFlow flow = new ISrcDtaServiceFlow() {
		// Binds this thread's DtaInfo to the transaction's data pool before the receive step runs.
		public void dtaSvrInit(SrcFlowParam sfp) {
			DtaInfo.getInstance().setTpId(sfp.getTpId());
		}

		public boolean dtaRevService(SrcFlowParam sfp) {
			// The handler puts the service code taken from the URL and the raw body under format 0
			// of the data pool.
			svcSeen = (String) EPOper.get(sfp.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME");
			// The request sequence is read from DtaInfo, not from the data pool.
			reqSeqSeen = DtaInfo.getInstance().getReqSeq();
			byte[] body = (byte[]) EPOper.get(sfp.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA");
			byte[] reply = ("re:" + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			// The reply goes out through a server comm bound to the request's session, which is
			// how it gets into the HttpResponse.
			ApacheHttpServerComm comm = new ApacheHttpServerComm();
			comm.setICommSession(sfp.getSession());
			comm.send(svcSeen, reply, reply.length);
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

	private SrcApacheHttpHandler handler;

	@Before
	public void setUp() throws Exception {
		tpId = HttpTestPool.begin(DTA);
		// Only getDtaInstInfo and releaseDtaInstInfo behave; every other IDTA method returns null.
		IDTA dtaBean = (IDTA) Proxy.newProxyInstance(IDTA.class.getClassLoader(), new Class<?>[] { IDTA.class },
				(proxy, method, args) -> {
					if (method.getName().equals("getDtaInstInfo")) {
						DtaInstInfo inst = new DtaInstInfo();
						// All requests share the one data pool that setUp() prepared.
						inst.setTpId(tpId);
						return inst;
					}
					if (method.getName().equals("releaseDtaInstInfo")) {
						released.incrementAndGet();
					}
					return null;
				});
		handler = new SrcApacheHttpHandler(DTA, dtaBean);
		handler.setSrcDtaServiceFlow(flow);
	}

	@After
	public void tearDown() {
		HttpTestPool.end(tpId);
	}

	private HttpResponse post(String uri, String body) throws Exception {
		BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest("POST", uri);
		request.setHeader("Content-Type", "application/json");
		request.setEntity(new ByteArrayEntity(body.getBytes(StandardCharsets.UTF_8)));
		// The response starts as 200 OK, so a 500 status can only come from the handler.
		HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, HttpStatus.SC_OK, "OK");
		handler.handle(request, response, new BasicHttpContext());
		return response;
	}

	@Test
	public void serviceCodeAndRequestSeqComeFromTheUrlAndTheFlowReplies() throws Exception {
		// Path /HttpServer/CH1/SVC1 gives channel CH1 and service code SVC1; REQ_SEQ=12 in the
		// query becomes the request sequence.
		HttpResponse response = post("/HttpServer/CH1/SVC1?REQ_SEQ=12", "{}");
		assertEquals(200, response.getStatusLine().getStatusCode());
		// The body "{}" comes back as "re:{}", the flow's prefix added.
		assertEquals("re:{}", EntityUtils.toString(response.getEntity()));
		assertEquals("SVC1", svcSeen);
		assertEquals("12", reqSeqSeen);
		// Exactly one release for exactly one request.
		assertEquals(1, released.get());
	}

	@Test
	public void withUrlFlagTheLastSegmentBeforeAFileNameIsTheServiceCode() throws Exception {
		handler.setUrlFlag(true);
		// With urlFlag set, the file name data.json is passed over and SVC2, the segment before
		// it, is taken as the code, whatever the leading path.
		post("/any/path/SVC2/data.json", "x");
		assertEquals("SVC2", svcSeen);
	}

	@Test
	public void getRequestWithoutABodyRunsTheService() throws Exception {
		// A body-less BasicHttpRequest, not an entity-enclosing one.
		handler.handle(new BasicHttpRequest("GET", "/HttpServer/CH1/SVC1"),
				new BasicHttpResponse(HttpVersion.HTTP_1_1, HttpStatus.SC_OK, "OK"), new BasicHttpContext());
		assertEquals("SVC1", svcSeen);
	}

	@Test
	public void urlWithoutAServiceCodeDoesNotRunThePreviousService() throws Exception {
		// The first request leaves SVC1 behind as the last service used.
		post("/HttpServer/CH1/SVC1", "{}");
		svcSeen = null;
		// /HttpServer/CH1 has no service segment; the 500 status and the null svcSeen show that
		// SVC1 is not run again.
		assertEquals(500, post("/HttpServer/CH1", "{}").getStatusLine().getStatusCode());
		assertNull(svcSeen);
	}

	@Test
	public void pathNotUnderHttpServerIsRefusedWithoutRunningTheFlow() throws Exception {
		// The prefix is not /HttpServer, so the handler answers 500 itself.
		HttpResponse response = post("/Other/CH1/SVC1", "{}");
		assertEquals(500, response.getStatusLine().getStatusCode());
		assertNull(svcSeen);
		// The instance is given back even though the flow never ran.
		assertEquals(1, released.get());
	}
}
