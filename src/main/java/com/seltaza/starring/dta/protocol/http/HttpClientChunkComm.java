/*
 * Sends one HTTP POST per call and reads the reply. connect only builds the target URL and records
 * the peer address; send opens a new connection, applies the headers and writes the body; receive
 * reads the status and the body from that same connection. The fields conn, session, strUrl and
 * httpFileClient carry state between calls, so connect must run before send, and send before
 * receive. Once a file method creates an HttpFileClient, receive and getrespHeader read from the
 * file client's connection instead.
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
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.StringTool;

import java.io.BufferedReader;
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
import java.util.Map;

/**
 * HTTP client that opens a fresh connection on every send, posts the body as form-urlencoded text,
 * and reads a 200 response line by line in the output format's encoding.
 */
public class HttpClientChunkComm implements IComm{
	/**
	 * Milliseconds. connect overwrites this value, and send uses it as both the connect and the
	 * read timeout.
	 */
	private int timeout=30000;
	private HttpURLConnection conn=null;
	/**
	 * Holds the cookie's name=value part from a Set-Cookie response header. It is filled only
	 * while empty and is sent back as Cookie on every later send.
	 */
	private String session=null;//session数据记录
	private final static String USER_AGENT_VALUE = "Mozilla/4.0 (compatible; MSIE 6.0; Windows XP)";//用户代理
	private OutputStream out=null;
	private InputStream in=null;
	/**
	 * Once a file method sets this field, nothing here clears it, so every later receive keeps
	 * using the file client's connection.
	 */
	protected HttpFileClient httpFileClient=null;
	private boolean isLong;
	private String strUrl=null;
	private long time=0;

	@Override
	public void init(boolean isLong) {
		this.isLong=isLong;
	}

	@Override
	public void term() {
		if(conn!=null) conn.disconnect();
	}

	@Override
	public void connect(String ipAddress, int port, String url, int timeOut)
	{
		this.timeout=timeOut;
		if(url.startsWith("/"))
			url=url.substring(1);
		if(port>0)
			strUrl=String.format("http://%s:%d/%s", ipAddress,port,url);
		else if(StringTool.isNullOrEmpty(ipAddress))
			strUrl=String.format("http://%s", url);
		else
			strUrl=String.format("http://%s/%s", ipAddress,url);
		// The peer address goes into the process-wide DtaInfo instance, and the port is stored
		// even when it is 0.
		DtaInfo.getInstance().setThirdIp(ipAddress);
		DtaInfo.getInstance().setThirdPort(port);

	}

	@Override
	public void close() {
		if(conn!=null) conn.disconnect();
	}

	@Override
	public boolean check(String ipAddress, int port) {
		return false;
	}

	@Override
	public void send(String svcName, byte[] sendByte, int len) {
		try{
			TrcLog.log("Url.log", strUrl);
			this.time=System.currentTimeMillis();
			//2.打开连接
            URL url=new URL(strUrl);
            // A non-null proxy routes the new connection through it; otherwise the connection is
            // direct.
            Proxy proxy = HttpTool.getProxy();
            if(proxy!=null)
            	conn=(HttpURLConnection)url.openConnection(proxy);
            else
            	conn=(HttpURLConnection)url.openConnection();
                conn.setReadTimeout(timeout);
                conn.setConnectTimeout(timeout);
                conn.setUseCaches(false);
                conn.setDefaultUseCaches(false);
                //3.设置为post请求
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestMethod("POST");
                conn.setInstanceFollowRedirects(true);

                //4.存放请求头
                HashMap<String,String> headerMap=new HashMap<String,String>();
                headerMap.put("Content-Type", "application/x-www-form-urlencoded");
                //如果存在session，则往请求头添加Cookie字段
                if(session!=null)
                	headerMap.put("Cookie", session);
                // Only the map returned by addHttpHeader is applied, so these entries reach the
                // request only if that call keeps them.
                headerMap.put("User-Agent", USER_AGENT_VALUE);
                //长连接
                if(isLong)
                	headerMap.put("Connection", "Keep-Alive");
                else
                	headerMap.put("Connection", "close");
                headerMap.put("Accept", "text/html");
                // The header is set from len rather than from the array length, which keeps it
                // consistent with the partial write below.
                headerMap.put("Content-Length", String.valueOf(len));
                //5.设置http协议头内容
                HttpHeaderOper httpHeader=new HttpHeaderOper();
                // The headers returned by addHttpHeader are the ones applied, not headerMap
                // itself, so any entries it adds or replaces go on the request.
                Map<String,String> map=httpHeader.addHttpHeader(headerMap);
                Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
                while(it.hasNext()){
                	Map.Entry<String, String> entry = it.next();
                	String key = entry.getKey();
                	String value = entry.getValue();
                	conn.setRequestProperty(key, value);
                }
                // Request properties must all be set before connect(); HttpURLConnection rejects
                // changes once connected.
                if (sendByte.length<len||sendByte.length==0||len==0)
                    {
                    // This check rejects an empty array, a zero len, or a len larger than the
                    // array, for example a 10-byte array with len 12. Because it runs before
                    // connect, nothing is sent. The BaseException thrown here is unchecked, so the
                    // generic catch below wraps it as 10000.
                    new ErrLog().errlog("11116","sendByte.length==0或者发送的数据长度小于发送长度len");
                    throw new BaseException("11116",new Object[]{"sendByte.length==0或者发送的数据长度小于发送长度len"});
                    }
                conn.connect();
                //6.发送请求报文
                out = conn.getOutputStream();
                // Only the first len bytes are written, matching the Content-Length header set
                // above.
                out.write(sendByte, 0,len);
				out.flush();
				// Closing the stream ends the request body; the response is left on conn for
				// receive.
				out.close();
			}
		catch(ConnectException e){
	    	// A refused or failed connection maps to 11114. Every other failure, the length check
	    	// included, maps to 10000.
	    	throw new BaseException("11114",e,strUrl,0);
	    }catch(Exception e){
	    	e.printStackTrace(BaseLog.getExpOut());
			throw new BaseException("10000",e,"发送http信息方法异常"+strUrl);
	    }
	}

	@Override
	public byte[] receive(String svcName,int timeout) {
		//接收响应报文
		int status=0;
		byte[] rbuf = new byte[0];
		int readLen;
		int count=0,len=0;
		try{

			// After a file transfer, the response belongs to the file client's connection, so it
			// is read from there.
			if(httpFileClient!=null){
				// Replacing conn makes the status, cookie and body below come from the file
				// transfer's connection.
				conn=httpFileClient.getConn();
			}

			// getResponseCode makes the connection read the status line and the headers.
			status = conn.getResponseCode();
			conn.getResponseMessage();
			//接收到报文后往session里面放值
			if(null==session || session.length()<=0){
				String sessionVal=conn.getHeaderField("Set-Cookie");
				if(!StringTool.isNullOrEmpty(sessionVal)){
					// Only the part before the first semicolon is kept. For example,
					// JSESSIONID=ab12; Path=/ becomes JSESSIONID=ab12.
					int end=sessionVal.indexOf(";");
					session=end>=0?sessionVal.substring(0, end):sessionVal;
				}
			}
			if (HttpURLConnection.HTTP_OK == status) {
				DtaInfo dtaInfo=DtaInfo.getInstance();
				// The output format of the current request's service supplies the charset used to
				// decode the body and to encode it back.
				Service service=(Service)PoolOperate.getResData(dtaInfo.getDtaName(),PoolOperate.SERVICE,dtaInfo.getDrqInfo().getDsvcName());
				Format format=(Format)PoolOperate.getResData(PoolOperate.FORMAT, service.getoFmt());
				in=conn.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in,format.getEncoding())); // 将输入流转换成reader
                StringBuffer buffer = new StringBuffer();
            	char[] cbuf = new char[8192];
                try{
                // The body is read in blocks of up to 8192 characters until end of stream, so line
                // breaks are kept.
                while((readLen = reader.read(cbuf)) != -1){ // 逐块读取，保留换行
                       buffer.append(cbuf, 0, readLen); // 追加到buffer后面
                }
                }finally{
                	reader.close();
                }
                // Decoding and then re-encoding with the same charset returns the body as bytes.
                rbuf=buffer.toString().getBytes(format.getEncoding());
			}
           	else{
           		// A non-200 status raises 10000 without reading the error body. It is neither a
           		// SocketTimeoutException nor an IOException, so it passes the catches below
           		// unchanged.
           		throw new BaseException("10000",new Object[]{"HttpClientComm的receive接收响应信息失败."});
			}
		}catch( SocketTimeoutException e){
			// Both catches raise 11118; the third argument is SocketTimeout for a timeout and
			// empty for any other I/O error.
			throw new BaseException("11118",e,strUrl,"SocketTimeout",e.getMessage());
		}catch(IOException e){
			throw new BaseException("11118",e,strUrl,"",e.getMessage());
		}
		return rbuf;
	}

	@Override
	public void sendFile(String fileName) {
		// Each file send builds a new client from the current URL, keep-alive flag and connection,
		// and that client replaces any earlier one.
		httpFileClient=new HttpFileClient(strUrl,isLong,conn);
		httpFileClient.sendFile(fileName);
	}

	@Override
	public void sendFile(String[] tempFileName) {
		httpFileClient=new HttpFileClient(strUrl,isLong,conn);
		httpFileClient.sendFile(tempFileName);
	}

	@Override
	public void recvFile(String fileName) {
		// An existing file client is reused, so the receive continues on the connection of the
		// preceding file send.
		if(httpFileClient!=null)
			httpFileClient.recvFile(fileName);
		else{
			httpFileClient=new HttpFileClient(strUrl,isLong,conn);
			httpFileClient.recvFile(fileName);
		}
	}

	@Override
	public void recvFile(String[] fileNames) {
		if(httpFileClient!=null)
			httpFileClient.recvFile(fileNames);
		else{
			httpFileClient=new HttpFileClient(strUrl,isLong,conn);
			httpFileClient.recvFile(fileNames);
		}
	}
	@Override
	public ICommSession getICommSession() {
		// No session object is kept, so this always returns null.
		return null;
	}

	@Override
	public void setICommSession(ICommSession iCommSession) {

	}
	/**
	 * The file client's response header is preferred. Without a file client, a header absent on
	 * the connection yields null. On any exception, the value read so far ("" by default) is
	 * returned.
	 */
	public String getrespHeader(String headName){
		String ConType="";
		try{
		  if(httpFileClient!=null) {
			  ConType = httpFileClient.getRespHeader(headName);
		  }
	      else if(conn!=null) {
			  // getHeaderField returns null when the header is absent, so callers may get null
			  // rather than an empty string.
			  ConType = conn.getHeaderField(headName);
		  }
		}catch(Exception e){
			return ConType;
		}
		return ConType;
	}
}
