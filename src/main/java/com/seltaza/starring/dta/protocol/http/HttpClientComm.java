/*
 * Carries one request and reply over HTTP through an HttpURLConnection. connect builds the target
 * URL, send opens and configures the connection and only stores the payload, and receive connects,
 * writes the stored bytes, then reads status, headers and body. The calls must come in that order,
 * and the three methods share state through conn, strUrl, sendByte and len. The cookie captured by
 * receive is kept in session and sent back on later sends from the same instance. The file methods
 * hand work to an HttpFileClient, and once one exists receive reads from its connection instead of
 * writing the stored bytes.
 */
package com.seltaza.starring.dta.protocol.http;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpClientComm implements IComm {

	/**
	 * Connect timeout in milliseconds, replaced by connect's argument; the read timeout comes from
	 * receive's own parameter instead.
	 */
	protected int timeout = 50000;
	protected HttpURLConnection conn = null;
	/**
	 * Holds the name=value part of the first Set-Cookie seen, replayed as the Cookie header on
	 * each later send.
	 */
	protected String session = null;// session数据记录
	protected final static String USER_AGENT_VALUE = "Mozilla/4.0 (compatible; MSIE 6.0; Windows XP)";// 用户代理
	protected OutputStream out = null;
	protected InputStream in = null;
	protected HttpFileClient httpFileClient = null;
	/**
	 * Picks the Connection header (Keep-Alive or Close) and is passed on to each HttpFileClient.
	 */
	protected boolean isLong;
	protected String strUrl = null;
	/**
	 * Filled by send but only written to the wire in receive.
	 */
	protected byte[] sendByte = null;
	protected int len = 0;

	@Override
	public void init(boolean isLong) {
		this.isLong = isLong;
	}

	@Override
	public void term() {
		if (conn != null)
			conn.disconnect();
		if (httpFileClient != null) {
			httpFileClient.close();
		}
	}

	@Override
	public void connect(String ipAddress, int port, String url, int timeOut) {
		this.timeout = timeOut;
		if (url.startsWith("/")) {
			url = url.substring(1);
		}
		if (port > 0) {
			strUrl = String.format("http://%s:%d/%s", ipAddress, port, url);
		} else if (StringTool.isNullOrEmpty(ipAddress)) {
			strUrl = String.format("http://%s", url);
		} else {
			strUrl = String.format("http://%s/%s", ipAddress, url);
		}
		DtaInfo.getInstance().setThirdIp(ipAddress);
		DtaInfo.getInstance().setThirdPort(port);

	}

	@Override
	public void close() {

		if (conn != null)
			conn.disconnect();
	}

	@Override
	public boolean check(String ipAddress, int port) {
		return false;
	}

	@Override
	public void send(String svcName, byte[] sendByte, int len) {
		try {
			TrcLog.log("Url.log", strUrl);
			// The HTTP method comes from the data pool field, falling back to the first composite
			// record of __GDTA_FORMAT when that field is empty.
			String method =(String)EPOper.get(DtaInfo.getInstance().getTpId(), "__GDTA_FORMAT.__HTTP_TYPE");
			if(StringTool.isNullOrEmpty(method)){
				CompSDO compObj=EPOper.getCompObj(DtaInfo.getInstance().getTpId(), "__GDTA_FORMAT", 0);
				method=(String)compObj.getValue("__HTTP_TYPE");
			}
			// 2.打开连接
			URL url = new URL(strUrl);
			Proxy proxy = HttpTool.getProxy();
			if (proxy != null)
				conn = (HttpURLConnection) url.openConnection(proxy);
			else
				conn = (HttpURLConnection) url.openConnection();
			// 通过connectTimeout设置连接超时时间，而readTimeout设置读取数据超时时间。
			conn.setConnectTimeout(timeout);
			conn.setUseCaches(false);
			conn.setDefaultUseCaches(false);
			// 3.设置请求方式
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod(method);
			

			// 4.存放请求头
			HashMap<String, String> headerMap = new HashMap<String, String>();
			// 添加http请求头
			HttpHeaderOper httpHeader = new HttpHeaderOper();
			// 如果存在session，则往请求头添加Cookie字段
			if (session != null)
				headerMap.put("Cookie", session);
			headerMap.put("User-Agent", USER_AGENT_VALUE);
			// 长连接
			if (isLong)
				headerMap.put("Connection", "Keep-Alive");
			else
				headerMap.put("Connection", "Close");
			
			DtaInfo dtaInfo=DtaInfo.getInstance();
			Service service=(Service)PoolOperate.getResData(dtaInfo.getDtaName(),PoolOperate.SERVICE,dtaInfo.getDrqInfo().getDsvcName());
			// The Content-Type follows the service's output format: JSON maps to application/json,
			// XML and SOAP to application/xml, anything else to text/html, each with the format's
			// encoding as charset.
			Format format=(Format)PoolOperate.getResData(PoolOperate.FORMAT, service.getoFmt());	
			String contentType="";
			if(format.getFmtType()==SystemParameter.FORMAT_FMTTYPE_JSON){
				contentType="application/json;charset="+format.getEncoding();
			}else if(format.getFmtType()==SystemParameter.FORMAT_FMTTYPE_XML||format.getFmtType()==SystemParameter.FORMAT_FMTTYPE_SOAP){
				contentType="application/xml;charset="+format.getEncoding();
			}else {
				contentType="text/html;charset="+format.getEncoding();
			}
			
			headerMap.put("Content-Type", contentType);
			headerMap.put("Content-Length", String.valueOf(len));
			
			// The map returned by addHttpHeader is what reaches the connection, and
			// setRequestProperty replaces earlier values for a key.
			Map<String, String> map = httpHeader.addHttpHeader(headerMap);
			Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				String key = entry.getKey();
				String value = entry.getValue();
				conn.setRequestProperty(key, value);
			}
			// 6.发送请求报文
			if (sendByte.length < len || sendByte.length == 0 || len == 0) {
				new ErrLog().errlog("11116", "sendByte.length==0或者发送的数据长度小于发送长度len");
				throw new IllegalArgumentException("sendByte.length==0或者发送的数据长度小于发送长度len");
			}
			this.sendByte = sendByte;
			this.len = len;

		} catch (Exception e) {
			// Only suppressed exceptions are examined, not the cause chain: a timeout maps to
			// 11114 and a refused connection to 11117.
			Throwable [] thrs =e.getSuppressed();
			for (Throwable throwable : thrs) {
				if (throwable instanceof SocketTimeoutException) {
					throw new BaseException("11114", e, strUrl, 0);
				}else if (throwable instanceof ConnectException) {
					throw new BaseException("11117", e, strUrl, "");
				}
			}
			e.printStackTrace(BaseLog.getExpOut());
			throw new BaseException("10000", e, "发送http信息方法异常" + strUrl);
		}
	}

	@Override
	public byte[] receive(String svcName, int timeout) {
		// 接收响应报文
		int status = 0;
		byte[] rbuf = new byte[0];
		int readLen = 0;
		try {
			// After a file transfer the file client's connection already holds the request, so
			// nothing is written here.
			if (httpFileClient != null) {
				conn = httpFileClient.getConn();
			} else {
				// 通过connectTimeout设置连接超时时间，而readTimeout设置读取数据超时时间。
				conn.setReadTimeout(timeout);
				// The request is sent only now, writing exactly sendByte[0..len) with the read
				// timeout set just before.
				conn.connect();
				// 6.发送请求报文
				out = conn.getOutputStream();
				out.write(sendByte, 0, len);
				out.flush();
				out.close();
			}
			status = conn.getResponseCode();
			conn.getResponseMessage();
			// 接收到报文后往session里面放值
			if (null == session || session.length() <= 0) {
				String sessionVal = conn.getHeaderField("Set-Cookie");
				if (!StringTool.isNullOrEmpty(sessionVal)) {
					int end = sessionVal.indexOf(";");
					session = end >= 0 ? sessionVal.substring(0, end) : sessionVal;
				}
			}
			// A non-200 status reads the error stream by its declared length and reports status
			// and body as code 11118.
			if (HttpURLConnection.HTTP_OK != status) {
				
				in = conn.getErrorStream();
				int errContentLen = conn.getContentLength();
				rbuf = readContent(in, errContentLen);
				throw new BaseException("11118", strUrl,"错误码:"+status+",错误信息:"+new String(rbuf));
			}
			in = conn.getInputStream();
			int contentLen = conn.getContentLength();
			String chunked = conn.getHeaderField("Transfer-Encoding");
			
			// 获取送后接受Header-Fields中的内容
			HttpHeaderOper httpHeaderOper=new HttpHeaderOper();
			HashMap<String, String> map =new HashMap<String, String>();
			Map<String, List<String>> headers = conn.getHeaderFields();
			Set<String> keySet = headers.keySet();
			// For a header with several values, only the last one survives in the map copied to
			// the data pool.
			for(String key:keySet){
				List<String> list = headers.get(key);
				Iterator<String> it = list.iterator();
				while(it.hasNext()){
					String value = it.next();
					map.put(key, value);
				}
			}
			httpHeaderOper.setToCompSDO(map);
			TrcLog.log("Url.log", "contentLen=" + contentLen + ";chunked="
					+ chunked);
			// 如果是分块传输根据缓冲区长度逐块读取
			if ((chunked != null && chunked.equalsIgnoreCase("chunked"))
					|| contentLen <= 0) {
				in = conn.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in, "iso8859-1"));
				StringBuffer buffer = new StringBuffer();
				char[] cbuf = new char[8192];
				while ((readLen = reader.read(cbuf)) != -1) {
					buffer.append(cbuf, 0, readLen);
				}
				rbuf = buffer.toString().getBytes("ISO8859-1");
			} else {
				// 读取长度为contentLen缓冲区数据
				rbuf = readContent(in, contentLen);
			}
		} catch (ConnectException e) {
			throw new BaseException("11114", e, strUrl, 0);
		} catch (SocketTimeoutException e) {
			throw new BaseException("11118", e, strUrl, "SocketTimeout", e.getMessage());
		}catch (Exception e) {
			// The request record's error number becomes 3 when the message says the read timed
			// out, otherwise 2.
			if(e.getMessage() != null && e.getMessage().contains("Read timed out"))
			    //代表接受超时
				DtaInfo.getInstance ().getDrqInfo().setDrqErrNo(3);
			else
				DtaInfo.getInstance ().getDrqInfo().setDrqErrNo(2);                	
			Throwable [] thrs =e.getSuppressed();
			for (Throwable throwable : thrs) {
				if (throwable instanceof SocketTimeoutException) {
					throw new BaseException("11114", e, strUrl, 0);
				}else if (throwable instanceof ConnectException) {
					 throw new BaseException("11117", e, strUrl,new String(sendByte));
				}else if (throwable instanceof BaseException) {
					 throw ((BaseException)e);
				}
			}
			// rbuf still holds the empty array here if the failure came before any body was read.
			throw new BaseException("11118", e, strUrl,status,new String(rbuf));
		} finally {
			// The input stream is closed on every path; a failure to close is only logged.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace(BaseLog.getExpOut());
				}
			}
		}
		
	
		return rbuf;
	}

	@Override
	public void sendFile(String fileName) {
		TrcLog.log("Url.log", strUrl);
		// Each call builds a new file client on the current connection, replacing any earlier one.
		httpFileClient = new HttpFileClient(strUrl, isLong, conn);
		httpFileClient.sendFile(fileName);
	}

	@Override
	public void sendFile(String[] fileNames) {
		TrcLog.log("Url.log", strUrl);
		httpFileClient = new HttpFileClient(strUrl, isLong, conn);
		httpFileClient.sendFile(fileNames);
	}

	@Override
	public void recvFile(String fileName) {
		// An existing file client is reused so the reply arrives on the connection that carried
		// the upload.
		if (httpFileClient != null)
			httpFileClient.recvFile(fileName);
		else {
			httpFileClient = new HttpFileClient(strUrl, isLong, conn);
			httpFileClient.recvFile(fileName);
		}
	}

	@Override
	public void recvFile(String[] fileNames) {
		if (httpFileClient != null)
			httpFileClient.recvFile(fileNames);
		else {
			httpFileClient = new HttpFileClient(strUrl, isLong, conn);
			httpFileClient.recvFile(fileNames);
		}
	}

	@Override
	public ICommSession getICommSession() {
		return null;
	}

	@Override
	public void setICommSession(ICommSession iCommSession) {
	}

	/**
	 * Prefers the file client's reply headers; with neither client nor connection, or on an
	 * exception, an empty string is returned.
	 */
	public String getrespHeader(String headName) {
		String ConType = "";
		try {
			if (httpFileClient != null) {
				ConType = httpFileClient.getRespHeader(headName);
			} else if (conn != null) {
				ConType = conn.getHeaderField(headName);
			}
		} catch (Exception e) {
			return ConType;
		}
		return ConType;
	}
	
	/**
	 * 按声明长度逐块读取报文数据
	 */
	private byte[] readContent(InputStream in, int contentLen) throws IOException {
		// The initial capacity is clamped to 0..8192; each read asks for at most the remaining
		// bytes, e.g. 20000 is read as 8192, 8192 and 3616, and end of stream before contentLen
		// bytes throws 10410 with the missing count.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(Math.max(contentLen, 0), 8192));
		byte[] buf = new byte[8192];
		int recv = 0;
		int readLen;
		while (recv < contentLen) {
			if ((readLen = in.read(buf, 0, Math.min(buf.length, contentLen - recv))) < 0)
				throw new BaseException("10410", contentLen - recv);
			bos.write(buf, 0, readLen);
			recv += readLen;
		}
		return bos.toByteArray();
	}

	/**
	 * 判断异常是否为连接异常
	 */
	private boolean isConnErr(Throwable ex){
		// Walks the cause chain recursively and returns true as soon as any level is a
		// ConnectException.
		boolean falg = false;
		if(ex instanceof ConnectException){
			return true;
		}else{
			Throwable e = ex.getCause();
			if(e!=null){
				falg = isConnErr(e);
			}
		}
		return falg;
	}

}
