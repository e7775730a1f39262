/*
 * Writes an XML response onto the HttpExchange held by the session given through setICommSession;
 * the other IComm operations here do nothing or return fixed values. send copies the request's
 * Set-cookie header, or a fixed fallback, into the response, sends status 200 with the exact body
 * length, then writes and closes the body. On failure it tries a 500 reply, closes the exchange
 * and rethrows the error as BaseException 10000.
 */
package com.seltaza.starring.dta.protocol.webservice;

import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.exception.BaseException;
import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.net.HttpURLConnection;

import javax.xml.soap.SOAPMessage;

/**
 * 类描述：WebService服务端通信类
 */
@SuppressWarnings("restriction")
public class WebserviceServerComm implements IComm{
	private ICommSession iCommSession = null;
	private OutputStream out = null;
	private SOAPMessage soapMessage;

	public void init(boolean isNonBlock) {
		this.isLong = isNonBlock;
	}

	@Override
	public void term() {

	}

	@Override
	public void connect(String ipAddress, int port, String serverName,
			int timeOut) {
		
	}

	@Override
	public void close() {

	}

	@Override
	public boolean check(String ipAddress, int port) {
		return true;
	}

	@Override
	public void send(String svcName, byte[] sendByte, int len) {
		if (sendByte.length >= len && sendByte.length != 0 && len == 0) {
		}
		if (null == iCommSession) {
		}
		try{
			// The exchange is kept in a field so that the catch block can still reach it.
			httpExchange = iCommSession.getHttpExchange();
			String cookie = httpExchange.getRequestHeaders().getFirst("Set-cookie");
			cookie = cookie == null ? "1234567890;": cookie;
			httpExchange.getResponseHeaders().set("Set-cookie", cookie);
			httpExchange.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
			// The declared length is taken from sendByte.length, so the exchange expects exactly
			// that many bytes.
			httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, sendByte.length);
			out = httpExchange.getResponseBody();
			out.write(sendByte);
			out.flush();
			out.close();
		}catch (Exception e) {
			try{
				// With the HttpExchange API, a length of 0 means a chunked body of any length,
				// which lets the error text follow.
				httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_INTERNAL_ERROR, 0);
				out.write("服务器内部错误!".getBytes());
				out.flush();
				out.close();
			}catch (Exception ee) {
				ee.printStackTrace();
			}finally {
				// The exchange is closed even when the error reply itself fails.
				if (httpExchange != null) {
					httpExchange.close();
				}
			}
			throw new BaseException("10000", e, new Object[]{e.getMessage()});
		}
	}

	@Override
	public byte[] receive(String svcName, int timeout) {
		return null;
	}

	@Override
	public void sendFile(String fileName) {

	}

	@Override
	public void recvFile(String fileName) {

	}

	@Override
	public void sendFile(String[] fileNames) {

	}

	@Override
	public void recvFile(String[] fileNames) {

	}

	@Override
	public String getrespHeader(String headName) {
		return null;
	}

	@Override
	public ICommSession getICommSession() {
		return null;
	}
	
	/**
	 * This must be set before send is called, because send reads the exchange from this session.
	 */
	public void setICommSession(ICommSession iCommSession) {
		this.iCommSession = iCommSession;
	}

	public SOAPMessage getSoapMessage() {
		return soapMessage;
	}

	public void setSoapMessage(SOAPMessage soapMessage) {
		this.soapMessage = soapMessage;
	}
	private boolean isLong;
	private HttpExchange httpExchange = null;

}
