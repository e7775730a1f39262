/*
 * Serves replies on the server side of an Apache HttpCore exchange, using the response and request
 * objects held by the communication session. send copies the extra header map and the body bytes
 * into the response, then reports every header now on the response to HttpHeaderOper. File calls
 * hand the work to a new HttpFileServer. The sending variants build it from the session's response
 * and bytes, and the receiving variants from the session's bytes and the request's Content-Type.
 * setICommSession must be called first, because send, sendFile and recvFile all read the session.
 */
package com.seltaza.starring.dta.protocol.https;

import com.seltaza.starring.datapool.HttpHeaderOper;
import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.file.httpserver.HttpFileServer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;

public class ApacheHttpsServerComm implements IComm {
	/** 通讯会话 */
	private ICommSession iCommSession;

	private HttpFileServer httpFileServer;

	public ApacheHttpsServerComm() {
		iCommSession = null;
		httpFileServer = null;
	}

	public void init(boolean isLong) {

	}

	public void term() {

	}

	@Override
	public void connect(String ipAddress, int port, String url, int timeOut) {

	}

	@Override
	public void close() {

	}

	public boolean check(String ipAddress, int port) {
		return false;
	}

	@Override
	public void send(String svcName, byte[] sendByte, int len) {

		// The session stores the response untyped, and this cast expects an org.apache.http
		// HttpResponse.
		HttpResponse reponse = (HttpResponse) iCommSession.getApacheResponse();
		Map<String, String> httpHeaderMap = new HashMap<String, String>();
		// Only the map returned by addHttpHeader is iterated; the empty map built above just seeds
		// it.
		httpHeaderMap = new HttpHeaderOper().addHttpHeader(httpHeaderMap);
		Iterator<Map.Entry<String, String>> it = httpHeaderMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			String key = entry.getKey();
			String value = entry.getValue();
			// setHeader replaces any existing header of the same name instead of adding a second
			// one.
			reponse.setHeader(key, value);
		}
		// The body is the whole sendByte array.
		reponse.setEntity(new ByteArrayEntity(sendByte));

		// This reads back all headers on the response, including ones set outside this method;
		// where two share a name, the later one in the array wins in the map.
		Map<String, String> map = new HashMap<String, String>();
		Header[] headers = reponse.getAllHeaders();
		for (int i = 0; i < headers.length; i++) {
			Header header = headers[i];
			String key = header.getName();
			String value = header.getValue();
			map.put(key, value);
		}
		new HttpHeaderOper().setToCompSDO(map);
	}

	@Override
	public byte[] receive(String svcName, int timeout) {

		return null;
	}

	@Override
	public void sendFile(String fileName) {
		HttpResponse response = (HttpResponse) iCommSession.getApacheResponse();
		// Each call builds a fresh HttpFileServer and replaces the one stored in the field.
		httpFileServer = new HttpFileServer(response, iCommSession.getBytes());
		httpFileServer.sendFile(fileName);
	}

	@Override
	public void sendFile(String[] fileNames) {
		HttpResponse response = (HttpResponse) iCommSession.getApacheResponse();
		httpFileServer = new HttpFileServer(response, iCommSession.getBytes());
		httpFileServer.sendFile(fileNames);
	}

	@Override
	public void recvFile(String fileName) {
		// ConType stays empty when the session has no request or the request has no Content-Type
		// header.
		String ConType = "";
		HttpRequest request = (HttpRequest) iCommSession.getApacheRequest();
		if (request != null) {
			Header header = request.getFirstHeader("Content-Type");
			if (header != null) {
				ConType = header.getValue();
			}
		}
		// Receiving works from the bytes already held by the session plus the content type, not
		// from the response.
		httpFileServer = new HttpFileServer(iCommSession.getBytes(), ConType);
		httpFileServer.recvFile(fileName);
	}

	@Override
	public void recvFile(String[] fileNames) {
		String ConType = "";
		HttpRequest request = (HttpRequest) iCommSession.getApacheRequest();
		if (request != null) {
			Header header = request.getFirstHeader("Content-Type");
			if (header != null) {
				ConType = header.getValue();
			}
		}
		// The flow is the same as the single-file variant; HttpFileServer handles the array.
		httpFileServer = new HttpFileServer(iCommSession.getBytes(), ConType);
		httpFileServer.recvFile(fileNames);
	}

	@Override
	public void setICommSession(ICommSession iCommSession) {
		this.iCommSession = iCommSession;
	}

	@Override
	public ICommSession getICommSession() {

		return iCommSession;
	}

	@Override
	public String getrespHeader(String headName) {
		return null;
	}

}
