/*
 * Before each test, starts a JDK HttpServer on a free loopback port and points a
 * WebserviceClientComm at it through connect, send and receive, called in that order. The handler
 * records the SOAPAction header and the body in volatile fields, because it runs on the server's
 * thread and the test thread reads them afterwards. tearDown stops the server and clears the
 * global variable container so nothing carries over to the next test.
 */
package com.seltaza.starring.dta.protocol.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.GVarContainer;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Web service 客户端通讯：SOAP 请求(带 SOAPAction)POST 到回环地址上的服务，收回应答信封；连不上报 11117。
 */
public class WebserviceClientCommTest {

	/**
	 * Format string with one %s for the body content. The fake server uses it for its reply and
	 * the tests use it for their requests.
	 */
	private static final String ENVELOPE = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ "<soapenv:Body>%s</soapenv:Body></soapenv:Envelope>";

	private HttpServer server;
	private volatile String soapAction;
	private volatile String requestBody;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the OS pick a free port, which the tests read back from server.getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ws/Echo", exchange -> {
			// getFirst gives null when the header is absent, and the SOAPAction assertion then
			// fails showing null.
			soapAction = exchange.getRequestHeaders().getFirst("SOAPAction");
			requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] reply = String.format(ENVELOPE, "<r>pong</r>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
			// Passing the exact byte count sends a fixed Content-Length rather than a chunked
			// reply.
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
		GVarContainer.clearVar();
	}

	@Test
	public void soapRequestIsPostedAndReplyEnvelopeReturned() {
		WebserviceClientComm comm = new WebserviceClientComm();
		comm.init(false);
		// The path is given without a leading slash, and the SOAPAction check below shows that the
		// client is expected to add one.
		comm.connect("127.0.0.1", server.getAddress().getPort(), "ws/Echo", 3000);
		byte[] req = String.format(ENVELOPE, "<q>ping</q>").getBytes(StandardCharsets.UTF_8);
		comm.send("Echo", req, req.length);
		String reply = new String(comm.receive("Echo", 3000), StandardCharsets.UTF_8);
		assertTrue(reply, reply.contains("<r>pong</r>"));
		assertTrue(requestBody, requestBody.contains("<q>ping</q>"));
		assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/ws/Echo", soapAction);
	}

	@Test
	public void refusedConnectionIs11117() throws Exception {
		int port;
		// Binding to port 0 and closing at once yields a port with no listener, so the later
		// connect is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		WebserviceClientComm comm = new WebserviceClientComm();
		comm.connect("127.0.0.1", port, "ws/Echo", 1000);
		byte[] req = String.format(ENVELOPE, "<q/>").getBytes(StandardCharsets.UTF_8);
		// The test expects send not to throw here. The refusal surfaces only from receive, as
		// error code 11117.
		comm.send("Echo", req, req.length);
		try {
			comm.receive("Echo", 1000);
			fail("connected to a closed port");
		} catch (BaseException e) {
			assertEquals("11117", e.getErrorCode());
		}
	}
}
