/*
 * Sends a request as an HTTP GET and reads back the response body. connect builds the base URL.
 * send appends the payload as a query string, prepares a connection with headers, and stores the
 * payload. receive opens that connection, captures a session cookie, copies the response headers
 * into the data pool and returns the body as bytes. The sendFile and recvFile methods hand the URL
 * and connection to an HttpFileClient, and receive and getrespHeader then use that client's
 * connection instead. Calls must go connect, then send, then receive, because receive uses the
 * conn that send created.
 */
package com.seltaza.starring.dta.protocol.http;

import com.seltaza.starring.datapool.HttpHeaderOper;
import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.file.httpclient.HttpFileClient;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.StringTool;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * Http通讯
 */
public class HttpClientGetComm implements IComm {
	
	/**
	 * Connect timeout in milliseconds. connect replaces the default, while receive takes its own
	 * read timeout as a parameter.
	 */
	protected int timeout = 50000;
	
	/**
	 * Created in send and opened in receive, or replaced by the file client's connection when one
	 * exists.
	 */
	protected HttpURLConnection conn = null;
		
	/**
	 * The name=value part of the first Set-Cookie header received. Every later send puts it in the
	 * Cookie header.
	 */
	protected String session = null;
	
	protected final static String USER_AGENT_VALUE = "Mozilla/4.0 (compatible; MSIE 6.0; Windows XP)";
	
	protected OutputStream out = null;
	
	protected InputStream in = null;	
	
	protected HttpFileClient httpFileClient = null;
	
	/**
	 * Picks the Connection header: Keep-Alive when true, Close otherwise.
	 */
	protected boolean isLong;

	/**
	 * Set by connect and extended by each send, so a second send without a new connect appends a
	 * second query string.
	 */
	protected String strUrl = null;
	
	/**
	 * Stored only after the length check in send passes, and quoted in the connection-error
	 * message in receive.
	 */
	protected byte[] sendByte = null;
	
	protected int len = 0;
	
	public void init(boolean longFlag) {
		this.isLong = longFlag;
	}

	/**
	 * Does the same as close: drops the connection if one was created.
	 */
	public void term() {
		if (conn != null) {
			conn.disconnect();
		}	
	}

	public void connect(String ipAddress, int port, String url, int timeOut) {
		this.timeout = timeOut;
		if (url.startsWith("/")) {		// 是否以“/”开头
			url = url.substring(1);
		}
		if (port > 0) {
			strUrl = String.format("http://%s:%d/%s", ipAddress, port, url);
		} else {
			strUrl = String.format("http://%s/%s", ipAddress, url);
		}		
	}

	@Override
	public void close() {
		if (conn != null) {
			conn.disconnect();
		}			
	}
	
	public boolean check(String ipAddress, int port) {
		return false;
	}
	
	/**
	 * Nothing goes over the network here; the connection opens in receive. The payload is decoded
	 * as UTF-8, URL-encoded (the GET handler decodes it) and appended to strUrl as a query string.
	 * strUrl is extended in place, so each call adds another "?..." until connect rebuilds it.
	 */
	public void send(String svcName, byte[] sendByte, int len) {
		try {
			String newString = new String(sendByte, "UTF-8");
			// The whole payload is encoded as one value, so "a=1&b=2" becomes "?a%3D1%26b%3D2"
			// rather than two parameters.
			strUrl += "?"+URLEncoder.encode(newString, "UTF-8");
			TrcLog.log("Url.log", strUrl);
			URL url = new URL(strUrl);
			Proxy proxy = HttpTool.getProxy();
			if (proxy != null) {
				conn = (HttpURLConnection) url.openConnection(proxy);
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setConnectTimeout(this.timeout);
			conn.setUseCaches(false);
			conn.setDefaultUseCaches(false);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("GET");
			// 调用配置器添加属性
			HashMap<String, String> map = new HashMap<String, String>();
			HttpHeaderOper httpHeader = new HttpHeaderOper();
			if (session != null) {
				map.put("Cookie", session);
			}
			map.put("User-Agent", USER_AGENT_VALUE);
			if (isLong) {
				map.put("Connection", "Keep-Alive");
			} else {
				map.put("Connection", "Close");
			}
			DtaInfo dtaInfo = DtaInfo.getInstance();
			// The Accept header is derived from the type of the service's output format, falling
			// back to text/html.
			Service service = (Service)PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, svcName);
			Format format = (Format)PoolOperate.getResData(PoolOperate.FORMAT, service.getoFmt());
			String accType = "";
			if(format.getFmtType() == SystemParameter.FORMAT_FMTTYPE_JSON){
				accType = "text/json";
			}else if(format.getFmtType() == SystemParameter.FORMAT_FMTTYPE_JSON){
				accType = "text/xml";
			}else {
				accType = "text/html";
			}
			map.put("Accept", accType);
			map.put("Content-Length", String.valueOf(len));
			// The header configurator receives the defaults built above, and only the map it
			// returns is applied to the connection.
			Map<String, String> lastMap = httpHeader.addHttpHeader(map);
			for (Iterator<Map.Entry<String, String>> it = lastMap.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, String> entry = it.next();
				String key = entry.getKey();
				String value = entry.getValue();
				conn.setRequestProperty(key, value);
			}
			
			// 判断发送的长度
			if (sendByte.length < len || sendByte.length == 0 || len == 0) {
				new ErrLog().errlog("11116", "sendByte.length==0或者发送的数据长度小于发送长度len");
				return;
			}
			this.sendByte =sendByte;
			this.len = len;
		}catch (Exception ex) {
			// Timeouts and refused connections are recognised only among the suppressed
			// exceptions: a timeout maps to 11114 and a refusal to 11117. Everything else becomes
			// 10000.
			Throwable[] errs = ex.getSuppressed();
			for (Throwable err : errs) {
				if (err instanceof SocketTimeoutException) {
					throw new BaseException("11114", ex, strUrl, 0);
				}else if (err instanceof ConnectException) {
					throw new BaseException("11117", ex, strUrl, "");
				}
			}
			ex.printStackTrace(BaseLog.getExpOut());
			throw new BaseException("10000", ex, "发送http信息方法异常" + strUrl);
		}
	}
	
	public byte[] receive(String svcName, int timeout) {
		
		byte[] rbuf = new byte[0];
		int status = 0;
		int readLen = 0;
		
		try {
			// After a file transfer the file client already holds the exchanged connection, so no
			// new connect is made.
			if(this.httpFileClient != null){
				conn = this.httpFileClient.getConn();
			}else{
				conn.setReadTimeout(timeout);
				conn.connect();
			}

			status = conn.getResponseCode();
			// 获取session
			if (null == this.session || this.session.length() <= 0) {
					String sVal = conn.getHeaderField("Set-Cookie");
					
					if (!StringTool.isNullOrEmpty(sVal)) {
						int semi = sVal.indexOf(";");
						this.session = semi >= 0 ? sVal.substring(0, semi) : sVal;
					}
				}
			
			if (200 != status) {
				
				in = conn.getErrorStream();

				int contentLen = conn.getContentLength();

		         // An unknown length (-1) reads the error stream to its end, and the loop below is
		         // then skipped. A known length allocates exactly that many bytes.
		         rbuf = contentLen < 0 ? readAll(in) : new byte[contentLen]; 
				   
		         int recv = 0, rlen = 0;
		         // Each read fills from the current offset. With a length of 100 and a first read
		         // of 60, the second read asks for 40. If the stream ends early, 10410 carries the
		         // bytes still missing.
		         while(recv < contentLen){
					rlen = recv;
					rlen = in.read(rbuf, rlen, contentLen - rlen);
					if(rlen < 0){
						throw new BaseException("10410", contentLen-recv);
					}
			        recv = recv + rlen;
				}
		         
				// Thrown inside the try, but the BaseException catch below rethrows it unchanged,
				// so the status and server text reach the caller.
				throw new BaseException("11118", strUrl, "错误码:" + status + ",错误信息:" + new String(rbuf));
			}

			HashMap<String ,String> sdoMap = new HashMap<String, String>();	
			// 获取响应的头域
			Map<String, List<String>> headers = conn.getHeaderFields();
			for (Iterator<Map.Entry<String, List<String>>> it = headers.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, List<String>> entry = it.next();
                String key = entry.getKey();
                List<String> list = entry.getValue();
				// A header with several values keeps only its last one. The status line, which has
				// a null key, is copied as well.
				for (Iterator<String> its = list.iterator(); its.hasNext();) {
					String value = its.next();
					sdoMap.put(key, value);
				}
			}
			// 响应头域设置到 CompSDO 中
			new HttpHeaderOper().setToCompSDO(sdoMap);
			in = conn.getInputStream();
			// The body, line breaks included, is decoded, then re-encoded, with the platform
			// default charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	        char[] cbuf = new char[8192];
	        StringBuffer buffer = new StringBuffer();
	        while((readLen = reader.read(cbuf)) != -1){
	        	buffer.append(cbuf, 0, readLen);
	        }
			rbuf = buffer.toString().getBytes();

		}catch (ConnectException ce) {//连接异常
			throw new BaseException("11114", ce, strUrl, 0);
        } catch (SocketTimeoutException ste) {// 连接超时
			throw new BaseException("11118", ste, strUrl, "SocketTimeout", ste.getMessage());
        } catch (BaseException be) {
			throw be;
        } catch (Exception ex) {// 其他异常
        	// Same suppressed-exception mapping as in send. Here the refusal message carries the
        	// sent payload, and the fallback reports the status and any bytes already read.
        	Throwable[] errs = ex.getSuppressed();
			for (Throwable err : errs) {
				if (err instanceof SocketTimeoutException) {
					throw new BaseException("11114", ex, strUrl, 0);
				}else if (err instanceof ConnectException) {
					throw new BaseException("11117", ex, strUrl, new String(sendByte));
				}
			}
			throw new BaseException("11118", ex, strUrl, status, new String(rbuf));
		}

		return rbuf;
	}	

	public void sendFile(String fileName) {
		// Stores the client so that receive and getrespHeader later use its connection.
		this.httpFileClient = new HttpFileClient(this.strUrl, this.isLong,this.conn);
		httpFileClient.sendFile(fileName);
	}
	
	public void sendFile(String[] fileNameArray) {
		this.httpFileClient = new HttpFileClient(this.strUrl, this.isLong,this.conn);
		httpFileClient.sendFile(fileNameArray);
	}
	
	public void recvFile(String fileName) {
		// Reuses a client left by sendFile. Otherwise it builds one from the current URL and
		// connection.
		if(this.httpFileClient != null){
			httpFileClient.recvFile(fileName);
		}
		else{
			this.httpFileClient = new HttpFileClient(this.strUrl, this.isLong,this.conn);
			httpFileClient.recvFile(fileName);
		}
	}
	
	public void recvFile(String[] fileNameArray) {
		if(this.httpFileClient != null){
			httpFileClient.recvFile(fileNameArray);
		}
		else{
			this.httpFileClient = new HttpFileClient(this.strUrl, this.isLong,this.conn);
			httpFileClient.recvFile(fileNameArray);
		}
	}

	public ICommSession getICommSession() {
		return null;
	}

	public void setICommSession(ICommSession commSession) {
		
	}
	
	// 读取流中全部数据
	private static byte[] readAll(InputStream is) throws IOException {
		// Copies the stream in 1024-byte chunks until end of stream and returns the bytes
		// collected.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int n;
		while ((n = is.read(chunk)) != -1) {
			bos.write(chunk, 0, n);
		}
		return bos.toByteArray();
	}
	
	// 判断异常链中是否含连接异常
	private boolean isConnErr(Throwable ex){
		boolean falg = false;
		if (ex instanceof ConnectException) {
			return true;
		}
		Throwable e = ex.getCause();
		if(e != null){
			falg = isConnErr(e);
		}
		return falg;
	}
	
	public String getrespHeader(String headName)  {
		String ConType = "";
		try{
			// Prefers the file client's response headers. With neither a client nor a connection,
			// the result is an empty string.
			if(this.httpFileClient != null){
			 	ConType = this.httpFileClient.getRespHeader(headName);
			}else if(this.conn != null)  {
				 ConType = this.conn.getHeaderField(headName);
			}				
		 }catch(Exception e){
			 return ConType;
		 }
		return ConType;	
	}
	
}
