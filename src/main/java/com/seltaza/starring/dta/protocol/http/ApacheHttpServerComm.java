/*
 * Serves as the server side of an HTTP channel, writing replies and file transfers onto the
 * request and response objects held by an ICommSession. setICommSession must be called first,
 * since send and every file method dereference the session. send fills the session's response with
 * headers and the byte body, then mirrors the final headers into the data pool. The file methods
 * pass the session's bytes together with its response, or the request's Content-Type, to
 * HttpFileServer. The connection lifecycle methods do nothing here, and receive returns null.
 */
package com.seltaza.starring.dta.protocol.http;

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

/**
 * http通讯类，使用第三方apache插件
 */

public class ApacheHttpServerComm implements IComm{

	/**会话信息*/
	private ICommSession iCommSession=null;
	/** 处理http文件发送和接收类 */
	private HttpFileServer   httpFileServer =null;

	@Override
	public void init(boolean isLong) {	
	}

	@Override
	public void term() {
	}

	@Override
	public void connect(String ipAddress, int port,String url, int timeOut) {
	}

	@Override
	public void close() {
	}

	@Override
	public boolean check(String ipAddress, int port) {
		return false;
	}
	
	@Override
	public void send(String svcName,byte[] sendByte, int len) {
	    // Headers from HttpHeaderOper are set on the session's response, replacing any existing
	    // header with the same name.
	    HttpResponse reponse = (HttpResponse) iCommSession.getApacheResponse();	    
	    HttpHeaderOper  httpHeaderOper = new HttpHeaderOper(); // 给主机提供http头的传递手段
	    HashMap<String,String> headerMap = new HashMap<String,String>();	    
	    Map<String,String> maps = httpHeaderOper.addHttpHeader(headerMap);
	    Iterator<Map.Entry<String, String>> it = maps.entrySet().iterator();		
		while (it.hasNext()) {
			 Map.Entry<String,String> entry = it.next();
			 String key = entry.getKey();
			 String value = entry.getValue();
		     reponse.setHeader(key, value);
		}
	    // len is not used; the whole array becomes the body.
	    reponse.setEntity(new ByteArrayEntity(sendByte));
	    HashMap<String,String> map = new HashMap<String,String>();
	    // Every header now on the response, including any set earlier, is read back and stored in
	    // the data pool. A repeated name keeps its last value.
	    Header[] headers = reponse.getAllHeaders();
        for (int i = 0; i < headers.length; i++) {
        	Header header = headers[i];
        	String key = header.getName();
        	String value = header.getValue();
        	map.put(key, value);
        }
        httpHeaderOper.setToCompSDO(map);
	}

	@Override
	public byte[] receive(String svcName, int timeout) {
		return null;
	}

	@Override
	public void sendFile(String fileName) {
		 HttpResponse response = (HttpResponse) iCommSession.getApacheResponse();
		 // A new HttpFileServer is made on each call from the session's response and its received
		 // bytes.
		 httpFileServer = new HttpFileServer(response,
					iCommSession.getBytes());
		 httpFileServer.sendFile(fileName);
			
	}
	@Override
	public void sendFile(String[] fileNames) {
		 HttpResponse response = (HttpResponse) iCommSession.getApacheResponse();
		 httpFileServer = new HttpFileServer(response,
					iCommSession.getBytes());
		 httpFileServer.sendFile(fileNames);
	}
	
	@Override
	public void recvFile(String fileName) {
		String ConType="";
		HttpRequest request =  (HttpRequest)iCommSession.getApacheRequest();
		// Content-Type falls back to an empty string when the session has no request or the header
		// is absent, and HttpFileServer gets it with the received bytes.
		if(request != null){
			Header header = request.getFirstHeader("Content-Type");
			if (header != null) {
				ConType = header.getValue();
			}
		}
		httpFileServer = new HttpFileServer(iCommSession.getBytes(), ConType);
		 httpFileServer.recvFile(fileName);
	}

	@Override
	public void recvFile(String[] fileNames) {
		String ConType="";
		HttpRequest request =  (HttpRequest)iCommSession.getApacheRequest();
		// Same fallback as the single-name variant: an empty Content-Type when the request or the
		// header is missing.
		if(request != null){
			Header header = request.getFirstHeader("Content-Type");
			if (header != null) {
				ConType = header.getValue();
			}
		}
		httpFileServer = new HttpFileServer(iCommSession.getBytes(), ConType);
		 httpFileServer.recvFile(fileNames);
	}
	

	public void setICommSession(ICommSession iCommSession) {
		this.iCommSession = iCommSession;
	}

	public ICommSession getICommSession() {
		return iCommSession;
	}
	
	@Override
	public String getrespHeader(String headName) {
		// Always returns null on the server side.
		return null;
	}
}
