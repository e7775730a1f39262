/*
 * Sends one request by HTTP POST and returns the payload of the reply, with both directions framed
 * the same way: a decimal length field zero-padded to len digits, then the service name, then the
 * data. sendAndReceive drives the sequence. connect only stores the URL and timeout, send opens
 * the HttpURLConnection and writes the frame, receive reads and checks the reply through that same
 * connection, and close releases it in finally. The conn, out and in fields carry the connection
 * from one step to the next, so they mean something only inside a sendAndReceive call.
 */
package com.seltaza.starring.dta.protocol.http;

import com.seltaza.starring.datapool.HttpHeaderOper;
import com.seltaza.starring.exception.BaseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HttpClientTool {
	private HttpURLConnection conn = null;
	private OutputStream out = null;
	private InputStream in = null;
	/**
	 * This is only the default; each sendAndReceive call replaces it with its own timeOut before
	 * anything is opened.
	 */
	private int timeOut = 10*1000;// 超时时间10秒
	private String strUrl = null;
	private static final String USER_AGENT_VALUE = "Mozilla/4.0 (compatible; MSIE 6.0; Windows XP)";

	/**
	 * 发送并答收respone
	 * @param strUrl URL地址
	 * @param timeOut 超时时间
	 * @param len  长度位
	 * @param svcName  服务名称
	 * @param data 交易报文
	 * @return 响应报文
	 */
	public byte[] sendAndReceive(String strUrl, int timeOut,int len,String svcName , byte[] data) {
		byte[] sendfmt = null;
		try {
			connect(strUrl, timeOut);
			String dataLen = String.valueOf(data.length);
			// The length field must hold every digit of data.length. With len = 4 and 12 bytes,
			// "12" has 2 digits and passes, while 12,345 bytes (5 digits) would be rejected here
			// before anything is sent.
			if(len < dataLen.length()){
				throw new BaseException("10000", new Object[]{"\u957f\u5ea6\u4f4d\u6570\u5c0f\u4e8e\u5b9e\u9645\u6570\u636e\u957f\u5ea6\u4f4d"});
			}
					
			// For len = 4, svcName "svc001" and 12 data bytes, the header is "0012svc001", and
			// sendfmt is those 10 bytes followed by the data.
			String front = String.format("%0" + len + "d", data.length) + svcName ;//长度+服务名
			byte[] frontS = front.getBytes();
			sendfmt = new byte[frontS.length+data.length];		
			System.arraycopy(frontS, 0, sendfmt, 0, frontS.length);
			System.arraycopy(data, 0, sendfmt, frontS.length, data.length);
			send(svcName, sendfmt,sendfmt.length);			
			return receive(svcName,len);
		} catch (Exception e) {
			// BaseException is thrown from methods that declare no checked exceptions, so it is
			// unchecked and is caught here too. Every failure, including the 11114 and 11118 codes
			// raised by send and receive, reaches the caller re-wrapped as code 10000 with the
			// URL.
			e.printStackTrace();
			throw new BaseException("10000", e,
					new Object[]{"\u53d1\u9001http\u4fe1\u606f\u65b9\u6cd5\u5f02\u5e38" + strUrl});
		}finally{
			// Runs on success and on failure, so the connection opened in send is released even
			// when receive throws.
			close();
		}
	}

	/**
	 * 连接初始化
	 * @param strUrl
	 * @param timeOut
	 */
	private void connect(String strUrl,int timeOut) {		
		this.strUrl = strUrl;
		this.timeOut = timeOut;
	}

	/**
	 * 发送
	 * @param svcName
	 * @param sendByte
	 * @param len
	 */
	private  synchronized void send(String svcName, byte[] sendByte, int len) {
		try {			
			URL url = new URL(strUrl);
			// The network connection is opened here rather than in connect, and the same timeout
			// bounds both connecting and each read.
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(timeOut);
			conn.setConnectTimeout(timeOut);
			conn.setUseCaches(false);
			conn.setDefaultUseCaches(false);// 设置请求不使用缓存及Cookies
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");			
			Map<String,String> map = new HashMap<String ,String >();
			map.put("User-Agent", USER_AGENT_VALUE);
			map.put("Connection", "Close");
			map.put("Accept", "text/html");
			map.put("Accept-Charset", "UTF-8");
			map.put("Content-Length", String.valueOf(len));
			map.put("Content-Type", "text/xml");
			Map<String,String> httpHeaderMap = new HttpHeaderOper().addHttpHeader(map);
			Set<String> keySet = httpHeaderMap.keySet();
			for(String key:keySet){
				String value = httpHeaderMap.get(key);
				conn.setRequestProperty(key, value);
			}		
			conn.connect();
			out = conn.getOutputStream(); // 连接建立失败会抛出异常
			out.write(sendByte, 0, len);
			out.flush();
		}catch(ConnectException e){
			// A refused connection gets its own code 11114, with the URL and 0 as message
			// arguments; any other failure becomes 10000.
			throw new BaseException("11114", e,new Object[]{strUrl,0});
		}catch (Exception e) {
			e.printStackTrace();
			throw new BaseException("10000", e,
					new Object[]{"\u53d1\u9001http\u4fe1\u606f\u65b9\u6cd5\u5f02\u5e38" + strUrl});
		}				
	}
	
	/**
	 * 接收respone
	 * @param svcName
	 * @param len
	 * @return
	 */
	private synchronized byte[] receive(String svcName,int len) {
		int status = 0;
		int readLen = 0;
		try {
			status = conn.getResponseCode();
			String msg = conn.getResponseMessage();
			if (200 != status) {// 发送失败报错
				throw new BaseException("10000", new Object[]{"RetCode:["+status+"] Message:["+msg+"]"});
			}
			in = conn.getInputStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] bytes = new byte[1024];
			// Reads the whole body until end of stream, where read returns -1 and ends the loop.
			while ((readLen= in.read(bytes)) > 0) {
				os.write(bytes, 0, readLen);
			}
			byte[] recvdata = os.toByteArray();

			// 获取长度
			byte[] lenbyte = new byte[len];
			System.arraycopy(recvdata, 0, lenbyte, 0, len);
			int fmtlen = Integer.parseInt(new String(lenbyte));

			// 校验响应报文长度
			int rbuffmt = recvdata.length - len - svcName.length();
			if (rbuffmt != fmtlen) {
				throw new BaseException("10000",
						new Object[] { "\u54cd\u5e94\u62a5\u6587\u6570\u636e\u5b9e\u9645\u957f\u5ea6[" + rbuffmt + "]\u4e0e\u54cd\u5e94\u6570\u636e\u957f\u5ea6\u4f4d\u6570[" + fmtlen + "]\u4e0d\u7b26" });
			}

			// 校验接收服务码与发送一致
			byte[] svcR = new byte[svcName.length()];
			// The reply must echo the service name that was sent, right after its length field.
			System.arraycopy(recvdata, len, svcR, 0, svcR.length);
			String svcRevc = new String(svcR);
			if (!svcName.equals(svcRevc)) {
				throw new BaseException("10000", new Object[] { "\u54cd\u5e94\u62a5\u6587\u670d\u52a1\u7801["+svcRevc+"]\u4e0e\u53d1\u9001\u62a5\u6587\u670d\u52a1\u7801["+svcName+"]\u4e0d\u5339\u914d"});
			}
			//复制数据
			byte[] rbuf = new byte[fmtlen];
			System.arraycopy(recvdata, len+svcName.length(), rbuf, 0, rbuf.length);
			return rbuf;
		} catch (SocketTimeoutException e) {
	        throw new BaseException("11118", e, new Object[] { strUrl,"SocketTimeout",e.getMessage()});
		} catch (IOException e) {
			e.printStackTrace();
			// On other I/O failures the error stream is drained and closed. errbuf is reused for
			// every read, so the message carries the status and whatever bytes the last read left
			// in it.
			InputStream err = conn.getErrorStream();
			byte[] errbuf = new byte[1024];
			try {
				while (err != null && err.read(errbuf) > 0);
				if (err != null) err.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			throw new BaseException("10000",
					new Object[] { "\u9519\u8bef\u7801:"+status+",\u9519\u8bef\u4fe1\u606f:"+new String(errbuf)});
		}
	}

	/*
	 * 关闭连接
	 */
	private void close() {
		try {
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
			if (conn != null) {
				conn.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args)
	{
		HttpClientTool test = new HttpClientTool();
		byte[] dd = test.sendAndReceive("http://127.0.0.1:1234/HTP_TEST", 30000, 1, "svc001", "123454343467".getBytes());
		System.out.println(new String(dd));
		
	}
}
