/*
 * Starts the whole platform once for the class from a temporary copy of a sample work directory,
 * then drives its inbound web service over plain HTTP through the shared request helper. POST
 * tests wrap a body in a SOAP envelope built by envelope(), and ?wsdl tests send a GET with no
 * body. Every call must answer HTTP 200, so errors are recognised by text in the reply body rather
 * than by status. One server serves all tests, and the last test checks that a failed ?wsdl
 * request does not stop the next one from being served.
 */
package com.seltaza.starring.dta.protocol.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltaza.starring.init.InitServlet;
import com.seltaza.starring.init.SampleWorkDir;
import com.seltaza.starring.init.StarringStartUp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Web service 接入 DTA WsIn(SrcWebserviceServer)，平台以示例工作目录加 webservice/work 的副本启动：
 * URL /WebService/WsIn/Quote 的 SOAP 请求经服务逻辑 Quote 得到 SOAP 应答；URL 和 SOAPAction 都没有服务码的
 * 请求(也有 ?wsdl 的)、没有 WSDL 文件的 ?wsdl 请求都得到说明错误的应答；etc/COMM/WsIn/WSDL/WsIn_Quote.wsdl 按 ?wsdl 送出。
 */
public class SrcWebserviceServerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Fixed loopback port, which has to match the listener configured in the copied work directory
	 * for any request to connect.
	 */
	private static final String URL_PREFIX = "http://127.0.0.1:20254/WebService/WsIn";

	@BeforeClass
	public static void start() throws Exception {
		Path dst = tmp.newFolder("work").toPath();
		// The resource folder is turned into a file path with new File(URI), so it must be a real
		// directory on the test classpath and not an entry inside a jar.
		SampleWorkDir.copy(dst, new File(SrcWebserviceServerTest.class.getResource("/webservice/work").toURI()).toPath());
		// JAVAWORKDIR is set before init() so the platform takes the temporary copy as its work
		// directory.
		System.setProperty("JAVAWORKDIR", dst.toString());
		new InitServlet().init();
	}

	@AfterClass
	public static void stop() {
		StarringStartUp.shutdown();
	}

	/**
	 * Sends a GET when soap is null and a UTF-8 text/xml POST otherwise. The status is asserted
	 * before reading, so an error status fails here with the code shown instead of an IOException
	 * from getInputStream.
	 */
	private static String request(String path, String soap) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(URL_PREFIX + path).openConnection();
		// A 30 s read timeout keeps a hung server from blocking the test run indefinitely.
		conn.setReadTimeout(30000);
		if (soap != null) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(soap.getBytes(StandardCharsets.UTF_8));
			}
		}
		assertEquals(200, conn.getResponseCode());
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String envelope(String body) {
		// The dem prefix is declared on the envelope so that bodies passed in can use dem:Quote
		// with unqualified children such as name.
		return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:dem=\"http://demo.starring/\">"
				+ "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
	}

	@Test
	public void soapRequestForAServiceInTheUrlGetsTheSoapReply() throws IOException {
		String reply = request("/Quote", envelope("<dem:Quote><name>abc</name></dem:Quote>"));
		assertTrue(reply, reply.contains("<quote>quote-for-abc</quote>"));
	}

	@Test
	public void serviceInTheUrlFollowedByABareQuestionMarkGetsTheSoapReply() throws IOException {
		// A trailing question mark with no query after it must still leave Quote as the service
		// code.
		String reply = request("/Quote?", envelope("<dem:Quote><name>abc</name></dem:Quote>"));
		assertTrue(reply, reply.contains("<quote>quote-for-abc</quote>"));
	}

	@Test
	public void requestWithoutServiceInUrlOrSoapActionIsAnswered() throws IOException {
		String reply = request("", envelope("<dem:Quote><name>abc</name></dem:Quote>"));
		assertTrue(reply, reply.contains("没有服务码"));
	}

	@Test
	public void wsdlIsServedFromTheDtaWsdlFolderAndAMissingOneIsAnswered() throws IOException {
		// A served WSDL is recognised by its definitions element.
		assertTrue(request("/Quote?wsdl", null).contains("<definitions"));
		// Nope has no WSDL file, so the reply is expected to name the file that was looked up,
		// WsIn_ plus the service plus .wsdl.
		String reply = request("/Nope?wsdl", null);
		assertTrue(reply, reply.contains("WsIn_Nope.wsdl"));
	}

	@Test
	public void wsdlRequestWithoutServiceIsAnsweredAndTheNextWsdlIsServed() throws IOException {
		// An empty path plus ?wsdl gives a request with no service code in the URL.
		String reply = request("?wsdl", null);
		assertTrue(reply, reply.contains("没有服务码"));
		assertTrue(request("/Quote?wsdl", null).contains("<definitions"));
	}
}
