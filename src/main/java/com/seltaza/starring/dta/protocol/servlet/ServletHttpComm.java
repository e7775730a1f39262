/*
 * Adapts a per-request session to the IComm interface for HTTP: send writes into the session's
 * output stream, and receive returns the body bytes the session already holds. setICommSession
 * must be called before send or receive, since both read the session field.
 */
package com.seltaza.starring.dta.protocol.servlet;

import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.struct.dta.DtaInfo;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class ServletHttpComm implements IComm {

	private ICommSession session ;
	
	private HttpServletResponse response ;
	
	@Override
	public void init(boolean isLong) {
		
	}

	@Override
	public void term() {
		
	}

	@Override
	public void connect(String ipAddress, int port, String url, int timeOut) {
		// No connection is opened; the address and port are only recorded on the shared DtaInfo
		// instance.
		DtaInfo.getInstance().setThirdIp(ipAddress);
		DtaInfo.getInstance().setThirdPort(port);
	}

	@Override
	public void close() {
		
	}

	@Override
	public boolean check(String ipAddress, int port) {
		return false;
	}

	@Override
	public ICommSession getICommSession() {
		return session;
	}

	@Override
	public void send(String svcName, byte[] sendByte, int len) {
		
		try {
			// Writes the whole array. An IOException is printed and rethrown unchecked, so the
			// flow that calls send sees the failure.
			session.getOutputStream().write(sendByte);
		} catch (IOException e) {
			e.printStackTrace(BaseLog.getExpOut());
			throw new RuntimeException(e);
		}
	}

	@Override
	public byte[] receive(String svcName, int time) {
		// The request body read by HttpServletDta and handed on in the session.
		return session.getBytes();
	}

	@Override
	public void sendFile(String fileName) {
		
	}

	@Override
	public void recvFile(String fileName) {
		
	}

	@Override
	public void setICommSession(ICommSession session) {
		this.session = session;
	}

	/**
	 * @return the response
	 */
	public HttpServletResponse getResponse() {
		return response;
	}

	/**
	 * @param response the response to set
	 */
	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}

	@Override
	public void sendFile(String[] tempFileName) {
		
	}

	@Override
	public String getrespHeader(String str) {
		return null;
	}

	@Override
	public void recvFile(String[] fileNames) {
		
	}

}
