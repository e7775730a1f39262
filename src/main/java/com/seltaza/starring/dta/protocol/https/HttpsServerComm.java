/*
 * HTTPS server side of IComm: it answers the one request held in the HttpExchange supplied through
 * setICommSession. receive returns the request body already held by the session. send writes the
 * reply: it picks the Content-Type from the current service's output format, or the DTA's error
 * format when no service is known, adds the configured headers, sends status 200 with the body,
 * and closes the response stream. connect only stores the timeout, and the file methods wrap the
 * same exchange or request bytes in an HttpFileServer, so setICommSession must come first.
 */
package com.seltaza.starring.dta.protocol.https;

import com.seltaza.starring.datapool.HttpHeaderOper;
import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.file.httpserver.HttpFileServer;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.StringTool;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Https接收请求服务端
 * 
 */
public class HttpsServerComm implements IComm {

	/**
	 * The source of the exchange and the request bytes; it is set for each request through
	 * setICommSession.
	 */
	private ICommSession iCommSession = null;

	private OutputStream out = null; 

	private HttpExchange httpExchange = null;
	
	private HttpFileServer httpFileServer = null;
	
	private boolean isLong;
	
	private int timeout;
	
	public void init(boolean isLong){
		this.isLong = isLong;
	}
	
	public void term() {
	}

	/**
	 * 建立连接，仅记录超时时间
	 * 
	 * @param ipAddress
	 *            : 对方服务的地址
	 * @param port
	 *            : 对方的端口
	 * @param url
	 *            : 对方服务的URL路径
	 * @param timeOut
	 *            : 超时时间
	 */
	@Override
	public void connect(String ipAddress, int port, String url, int timeOut) {
		timeout = timeOut;
	}
	
	/**
	 * 关闭连接
	 */
	@Override
	public void close() {
		// Closing the exchange ends both its request and response streams.
		if (null != httpExchange){
			httpExchange.close();
		}
	}

	/**
	 * 测试通讯通道是否可用
	 */
	@Override
	public boolean check(String ipAddress, int port) {
		// Always returns true; no probe is made.
		return true;
	}

	@Override
	public void send(String svcName, byte[] sendByte, int len) {

		// These checks only log through ErrLog; neither of them stops the send.
		if(sendByte.length < len || sendByte.length == 0 || len == 0){ 
			new ErrLog().errlog("10001", new Object[]{"HttpServerComm发送的sendByte为空"});
		}
		if(null == iCommSession){
			new ErrLog().errlog("10001", new Object[]{"HttpServerComm的iCommSession为空"});
		}

		try {
			// 返回正确的信息，并返回应答报文
			//根据服务设置返回报文头部
			httpExchange = iCommSession.getHttpExchange();
			// With a service name, the service's output format decides the content type; without
			// one, the DTA's error format decides.
			DtaInfo dtaInfo = DtaInfo.getInstance();
			// 未识别服务码时无服务，错误应答按DTA的错误报文(ErrFmt)定类型
			String fmtName = StringTool.isNullOrEmpty(dtaInfo.getSvcName())
					? ((DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName())).getDtaParm().getErrFmt()
					: ((Service) PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, dtaInfo.getSvcName())).getoFmt();
			Format format = (Format)PoolOperate.getResData(PoolOperate.FORMAT, fmtName);
			String contentType ="";
			// A JSON format replies as application/json, an XML format as application/xml, and any
			// other format as text/html.
			if(format.getFmtType() == SystemParameter.FORMAT_FMTTYPE_JSON)
				contentType ="application/json";
			else if(format.getFmtType() == SystemParameter.FORMAT_FMTTYPE_XML)
				contentType = "application/xml";
			else 
				contentType ="text/html";
			
			// 请求带来的标准头(Content-Type/Length、Connection、Transfer-Encoding)不回送，同数据映射后的应答
			HttpHeaderOper.delete();
			Map<String, String> addHttpHeader ;
			HttpHeaderOper httpHeaderOper = new HttpHeaderOper();
			HashMap<String , String> map = new HashMap<String, String>();
			map.put("Content-Type", contentType);
			// The default Content-Type is merged with the configured response headers; each entry
			// is then added to, not set on, the response headers.
			addHttpHeader = httpHeaderOper.addHttpHeader(map);
			
			//设置返回值头部
			Iterator<Map.Entry<String, String>> iterator = addHttpHeader.entrySet().iterator();
			while(iterator.hasNext()){
				  Map.Entry<String, String> entry = iterator.next();
				  String key = entry.getKey();
				  String value = entry.getValue();
				  //设置返回报文头
					httpExchange.getResponseHeaders().add(key,value);
			}
			//设置返回报文 
			httpExchange.sendResponseHeaders(200, len);	
			// The length passed just before becomes Content-Length, so exactly len bytes must
			// follow; in the com.sun HttpServer, a length of 0 would select chunked encoding
			// instead.
			out = httpExchange.getResponseBody();
			//设置返回报文体
			out.write(sendByte);	
			Headers header = httpExchange.getResponseHeaders();
			// The final response headers are copied back into the data pool.
			httpHeaderOper.httpHeaderToSDO(header);
		} catch (IOException e) {
			try {
				// On an I/O error, a 500 response with a fixed text is attempted; if the headers
				// were already sent, that attempt fails and is only printed. Exception 10000 is
				// thrown in either case.
				httpExchange.sendResponseHeaders(500, 0);
				out.write("服务器内部错误!".getBytes());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			e.printStackTrace(BaseLog.getExpOut());
			throw new BaseException("10000", e,new Object[]{e.getMessage()});
		} finally {
			// The body stream is fetched again so that it is flushed and closed on every path,
			// which completes the response.
			out = httpExchange.getResponseBody();
			try {
				out.flush();
			} catch (IOException e) {
				e.printStackTrace(BaseLog.getExpOut());
			}
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace(BaseLog.getExpOut());
			}
		}
	}

	@Override
	public byte[] receive(String svcName, int timeout) {
		// Returns the body the session already read; svcName and timeout play no part.
		return iCommSession.getBytes(); 
	}

	/**
	 * 发送单个文件
	 * @param fileName
	 */
	public void sendFile(String fileName) {
		// Uses the exchange captured by setICommSession or by send.
		httpFileServer = new HttpFileServer(httpExchange);
		httpFileServer.sendFile(fileName);
	}

	/**
	 * 发送多个文件
	 * @param fileNames
	 */
	public void sendFile(String[] fileNames) {
		httpFileServer = new HttpFileServer(httpExchange);
		httpFileServer.sendFile(fileNames);
	}

	
	public void recvFile(String fileName) {
		String Contype = "";
		// The request's Content-Type, or an empty string when there is no exchange or no such
		// header, is passed with the session bytes to HttpFileServer.
		if(httpExchange!=null){
			Headers header = httpExchange.getRequestHeaders();
			if(header!=null){
				Contype = header.getFirst("Content-Type");
			}
		}
		httpFileServer = new HttpFileServer(iCommSession.getBytes(),Contype);
		httpFileServer.recvFile(fileName);
	}

	public void recvFile(String[] fileNames) {
		String Contype = "";
		if(httpExchange!=null){
			Headers header = httpExchange.getRequestHeaders();
			if(header!=null){
				Contype = header.getFirst("Content-Type");
			}
		}
		httpFileServer = new HttpFileServer(iCommSession.getBytes(),Contype);
		httpFileServer.recvFile(fileNames);
	}

	@Override
	public void setICommSession(ICommSession iCommSession) {
		// The exchange is cached here so that close and the file methods work even before send
		// runs.
		this.httpExchange = iCommSession.getHttpExchange();
		this.iCommSession = iCommSession;

	}

	@Override
	public ICommSession getICommSession() {
		return this.iCommSession;
	}

	@Override
	public String getrespHeader(String headName) {
		// The server side reads no response headers and always returns null.
		return null;
	}
}
