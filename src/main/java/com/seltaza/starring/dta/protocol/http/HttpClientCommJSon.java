/*
 * Posts a JSON payload over HTTP and returns the response body. send opens a fresh
 * HttpURLConnection to strUrl, through HttpTool's proxy when one is returned, and sets headers
 * from the map that HttpHeaderOper.addHttpHeader returns. It then writes len bytes. receive reads
 * the status and response from that same conn, so it needs a prior send. It keeps the first
 * session cookie for later sends. A non-200 reply becomes an exception; otherwise the headers go
 * to setToCompSDO and the body bytes are returned.
 */
package com.seltaza.starring.dta.protocol.http;

import com.seltaza.starring.datapool.HttpHeaderOper;
import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.util.StringTool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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

/* 
 * Http通讯
 *
 */
public class HttpClientCommJSon extends HttpClientComm implements IComm {
	
	/**
	 * A new POST connection is opened on each call, so receive must run after send on the same
	 * instance.
	 */
	@Override
	public void send(String svcName, byte[] sendByte, int len) {
		try {
			TrcLog.log("Url.log", strUrl);
			URL url = new URL(strUrl);
			Proxy proxy = HttpTool.getProxy();
			if (proxy != null) {
				conn = (HttpURLConnection) url.openConnection(proxy);
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			// The timeout field governs both connecting and each read on this connection.
			conn.setReadTimeout(timeout);
			conn.setConnectTimeout(timeout);
			conn.setUseCaches(false);
			conn.setDefaultUseCaches(false);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			// 调用配置器添加属性
			HttpHeaderOper httpHeader = new HttpHeaderOper();
			HashMap<String, String> map = new HashMap<String, String>();
			// A Cookie header is sent only after an earlier receive on this instance has captured
			// a session.
			if (session != null) {
				map.put("Cookie", session);
			}
			map.put("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows XP)");
			if (isLong) {
				map.put("Connection", "Keep-Alive");
			} else {
				map.put("Connection", "Close");
			}
			map.put("Accept", "application/json");
			map.put("Accept-Charset", "UTF-8");
			// The declared length is len, not sendByte.length, because exactly len bytes are
			// written below; a 10-byte array with len 6 declares and sends 6 bytes.
			map.put("Content-Length", String.valueOf(len));
			map.put("Content-Type", "application/json");
			// The map returned by addHttpHeader, not map, decides which headers reach the
			// connection.
			Map<String, String> lastMap = httpHeader.addHttpHeader(map);

			for (Iterator<Map.Entry<String, String>> it = lastMap.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, String> entry = it.next();
				String key = entry.getKey();
				String value = entry.getValue();
				conn.setRequestProperty(key, value);
			}
			// 发送请求
			conn.connect();
			// 判断发送的长度
			if (sendByte.length < len || sendByte.length == 0 || len == 0) {
				new ErrLog().errlog("11116", "sendByte.length==0或者发送的数据长度小于发送长度len");
				throw new BaseException("11116", "sendByte.length==0或者发送的数据长度小于发送长度len");
			}
			out = conn.getOutputStream();
			out.write(sendByte, 0, len);
			out.flush();
			out.close();
		} catch (ConnectException ce) {// 连接异常
			throw new BaseException("11114", ce, strUrl, 0);
		} catch (Exception ex) {
			ex.printStackTrace(BaseLog.getExpOut());
			throw new BaseException("10000", ex, "发送http信息方法异常" + strUrl);
		}
	}

	@Override
	public byte[] receive(String svcName, int timeout) {
		byte[] rbuf = new byte[0];
		int status = 0;
		int count = 0;
		int readLen = 0;
		try {
			// getResponseCode completes the request and waits for the status line and headers.
			status = conn.getResponseCode();
			conn.getResponseMessage();
			// 获取session
			if (null == this.session || this.session.length() <= 0) {
					String sVal = conn.getHeaderField("Set-Cookie");
						
					if (!StringTool.isNullOrEmpty(sVal)) {
						int semi = sVal.indexOf(";");
						this.session = semi >= 0 ? sVal.substring(0, semi) : sVal;

					}
				}
			// For any status other than 200, up to Content-Length bytes of the error body are read
			// and thrown with the status code.
			if (200 != status) {
				in = conn.getErrorStream();

				int contentLen = conn.getContentLength();

				// A length of -1 means the error stream is read to its end. Otherwise a fixed
				// buffer is filled, and a stream that ends early leaves trailing zero bytes; a
				// length of 10 with 6 bytes read leaves 4 zeros.
				if (contentLen < 0) {
					ByteArrayOutputStream eos = new ByteArrayOutputStream();
					byte[] ebuf = new byte[1024];
					while ((count = in.read(ebuf)) > 0) {
						eos.write(ebuf, 0, count);
					}
					rbuf = eos.toByteArray();
				} else {
					rbuf = new byte[contentLen];
					while (readLen < contentLen && (count = in.read(rbuf, readLen, contentLen - readLen)) != -1) {
						readLen += count;
					}
				}
				// The error body is decoded with the platform default charset.
				throw new BaseException("10000", "错误码:" + status + ",错误信息:" + new String(rbuf));
			}
			in = conn.getInputStream();
			HashMap<String ,String> sdoMap = new HashMap<String,String>();	
			// 获取响应的头域
			Map<String, List<String>> headers = conn.getHeaderFields();            //  value值为List
			Set<String> keySet = headers.keySet();
			// A repeated header keeps only its last value. HttpURLConnection lists the status line
			// under a null key, which the HashMap accepts.
			for (String key : keySet) {
			    List<String> list = headers.get(key);
			    for (String value : list) {
			    	sdoMap.put(key, value);
				 }
			}
			// 响应头域设置到 CompSDO 中
			new HttpHeaderOper().setToCompSDO(sdoMap);
			
			ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] bytes = new byte[1024];
            int len;
            // Read until end of stream; the response body is collected whole.
            while ((len = in.read(bytes)) > 0) {
                os.write(bytes, 0, len);
            }
            rbuf = os.toByteArray();
			
		} catch (SocketTimeoutException ste) {// 连接超时
			// SocketTimeoutException is an IOException, so it must be caught first to be tagged
			// "SocketTimeout".
			throw new BaseException("11118", ste, strUrl, "SocketTimeout", ste.getMessage());
		}catch (IOException ex) {
			throw new BaseException("11118", ex, strUrl, "", ex.getMessage());
		}

		return rbuf;
	}
}
