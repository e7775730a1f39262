/*
 * Performs one HTTPS request and response per connection through HttpsURLConnection. connect
 * builds the URL, selects key store settings per node from ResPool.configMap, chooses an
 * SSLContext and prepares a POST with JSON content type, proxy and headers. send writes the body.
 * receive reads either the error stream or the body, passes the response headers to HttpHeaderOper
 * and disconnects. File transfers go through an HttpFileClient built on the same connection; once
 * that client exists, receive and getrespHeader use its connection and headers. Calls must run in
 * this order: init, connect, send or sendFile, then receive or recvFile.
 */
package com.seltaza.starring.dta.protocol.https;

import com.seltaza.starring.datapool.HttpHeaderOper;
import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.file.httpclient.HttpFileClient;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.struct.admin.DtaNode;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.util.StringTool;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpsCientComm implements IComm {
	/** 超时时间 */
	private int timeout = 1000;

	/**
	 * Created by connect, swapped for the file client's connection in receive, and disconnected by
	 * receive, close and term.
	 */
	private HttpsURLConnection conn = null;
	/** 接收输入流 */
	private InputStream in = null;

	/**
	 * Created by sendFile or lazily by recvFile; once set, later file calls and receive work on
	 * its connection.
	 */
	protected HttpFileClient httpFileClient = null;

	/**
	 * Passed unchanged to every HttpFileClient this object creates.
	 */
	private boolean isLong;

	/**
	 * Set by connect and used both in exception details and as the target of file clients.
	 */
	private String strUrl = null;

	private static final String METHOD_POST = "POST";
	/** 默认内容编码 */
	private static final String DEFAULT_CHARSET = "utf-8";

	/**
	 * 初始化信息
	 */
	public void init(boolean isLong) {
		this.isLong = isLong;

	}

	/**
	 * 释放资源
	 */
	public void term() {
		if (conn != null) {
			conn.disconnect();
		}

	}

	/**
	 * Get keyStore keyTool生成证书用
	 * 
	 * @param password
	 * @param keyStorePath
	 * @return
	 */
	public static KeyStore getKeyStore(String password, String keyStorePath) {
		FileInputStream is = null;
		KeyStore ks = null;
		try {
			// The store must be in JKS format; any failure, including a wrong password or missing
			// file, becomes BaseException 11120 carrying the path.
			ks = KeyStore.getInstance("JKS");
			is = new FileInputStream(keyStorePath);
			ks.load(is, password.toCharArray());
		} catch (Exception e) {
			throw new BaseException("11120", e, new Object[] { keyStorePath, e.getMessage() });
		} finally {
			if (is != null) {
				try {
					// A failed close is only logged, so it does not replace the returned store or
					// the exception being thrown.
					is.close();
				} catch (IOException e) {
					e.printStackTrace(BaseLog.getExpOut());
				}
			}
		}
		return ks;
	}

	/**
	 * 获取sslContext
	 * 
	 * @param password
	 * @return
	 */
	public static SSLContext getSSLContext(String password, String keyStorePath, String trustStorePath) {
		try {
			// keyManager 用于验证client
			KeyManagerFactory keyManagerFactory = KeyManagerFactory
					.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			KeyStore keyStore = getKeyStore(password, keyStorePath);
			// The same password opens the store and unlocks its private keys.
			keyManagerFactory.init(keyStore, password.toCharArray());
			// trustManager 用于验证server端
			TrustManagerFactory trustManagerFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// connect passes the same path twice, so one file supplies both the client key and the
			// trusted server certificates.
			KeyStore trustStore = getKeyStore(password, trustStorePath);// 客户端信任的服务端正式条证书是,keyStorePath和trustStorePath一致，不作区分
			trustManagerFactory.init(trustStore);
			SSLContext ctx = SSLContext.getInstance("TLS");
			// A null SecureRandom lets the TLS provider use its default source.
			ctx.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
			return ctx;
		} catch (Exception e) {
			throw new BaseException("11120", e, new Object[] { keyStorePath, e.getMessage() });
		}

	}

	public SSLContext initHttpsURLConnection(String password, String keyStorePath, String trustStorePath) {

		SSLContext sslContext = null;
		HostnameVerifier hnv = new StarHostnameVerifier();
		try {
			sslContext = getSSLContext(password, keyStorePath, trustStorePath);// 初始化ssl证书内容
			// This sets the JVM-wide default verifier for every HttpsURLConnection, not just this
			// one; the per-connection verifier set in connect looks this default up at handshake
			// time.
			HttpsURLConnection.setDefaultHostnameVerifier(hnv);// HostnameVerifier允许用户自定义判断服务器信息是否可信并且连接是否允许继续。启动ssl的时候，校验证书之前，先校验hostname,算第一道防关，防止请求转到错误的服务器
		} catch (Exception e) {
			throw new BaseException("11120", e, new Object[] { keyStorePath, e.getMessage() });
		}
		return sslContext;
	}

	/**
	 * 给hostnameVerifier赋值
	 * 
	 *
	 */
	public class StarHostnameVerifier implements HostnameVerifier {
		/**
		 * Accepts only the exact host name localhost and rejects every other name, which makes the
		 * handshake fail.
		 */
		@Override
		public boolean verify(String hostname, SSLSession session) {
			if ("localhost".equals(hostname)) {
				return true;
			}
			return false;
		}

	}

	/**
	 * 连接
	 *
	 * @param ipAddress
	 *            连接IP
	 * @param port
	 *            连接端口
	 * @param url
	 *            服务路径
	 * @param timeOut
	 *            连接超时时间
	 */
	public void connect(String ipAddress, int port, String url, int timeOut) {
		timeout = timeOut;
		String dtaName = DtaInfo.getInstance().getDtaName();
		DrqMsgInfo drqInfo = DtaInfo.getInstance().getDrqInfo();
		String nodeName = drqInfo.getExternalNodeName();

		// The keys are built from the DTA and node names, e.g. dta D1 and node N1 look up
		// D1_N1_KeyFile and D1_N1_KeyPass; the file path is relative to SysDef.WORK_DIR.
		String keyStorePath = SysDef.WORK_DIR + "/" + ResPool.configMap.get(dtaName + "_" + nodeName + "_KeyFile");// 证书路径
		String password = ResPool.configMap.get(dtaName + "_" + nodeName + "_KeyPass");// 证书密码

		// The fallback to the DTA-wide keys D1_KeyFile and D1_KeyPass depends only on whether the
		// node key file is blank, not on the password.
		if (StringTool.isNullOrEmpty(ResPool.configMap.get(dtaName + "_" + nodeName + "_KeyFile"))) {
			keyStorePath = SysDef.WORK_DIR + "/" + ResPool.configMap.get(dtaName + "_KeyFile");// 证书路径
			password = ResPool.configMap.get(dtaName + "_KeyPass");// 证书密码
		}

		URL url1;

		if (port > 0) {
			strUrl = String.format("https://%s:%d/%s", ipAddress, port, url);
		} else {
			strUrl = String.format("https://%s/%s", ipAddress, url);
		}
		// The target address is recorded in DtaInfo before any network activity, so it is set even
		// if the connection fails later.
		DtaInfo.getInstance().setThirdIp(ipAddress);
		DtaInfo.getInstance().setThirdPort(port);
		System.out.println(strUrl);

		String charset = "UTF-8";
		String ctype = "application/json" + ";charset=" + charset;

		try {
			SSLContext keyCtx = null;
			// A client-certificate context is built only when a password is configured; otherwise
			// the connection uses ctx below.
			if (!StringTool.isNullOrEmpty(password)) {
				// 初始化客户机证书
				keyCtx = initHttpsURLConnection(password, keyStorePath, keyStorePath);
			}

			// 无证书密码时用于本连接
			SSLContext ctx = SSLContext.getInstance("TLS");

			// An empty KeyManager array means no client certificate is offered, and server chains
			// go to DefaultTrustManager.
			ctx.init(new KeyManager[0], new TrustManager[] { new DefaultTrustManager() }, new SecureRandom());

			url1 = new URL(strUrl);
			conn = getConnection(url1, METHOD_POST, ctype);
			// 证书只用于本连接，不改JVM缺省
			conn.setSSLSocketFactory((keyCtx != null ? keyCtx : ctx).getSocketFactory());

			// The default is read at each verification, so it reflects whatever default is
			// installed at that moment, which is StarHostnameVerifier once initHttpsURLConnection
			// has run in this JVM.
			conn.setHostnameVerifier(new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session) {
					return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
				}
			});
			// openConnection does not contact the server; the TCP and TLS setup happens on the
			// first stream access in send, and that access is limited by this timeout.
			conn.setConnectTimeout(timeout);
		} catch (IOException e) {
			// Every failure type maps to BaseException 11114 with the URL and port.
			throw new BaseException("11114", e, new Object[] { strUrl, Integer.valueOf(port) });
		} catch (NoSuchAlgorithmException e) {
			throw new BaseException("11114", e, new Object[] { strUrl, Integer.valueOf(port) });
		} catch (KeyManagementException e) {
			throw new BaseException("11114", e, new Object[] { strUrl, Integer.valueOf(port) });
		} catch (Exception e) {
			throw new BaseException("11114", e, new Object[] { strUrl, Integer.valueOf(port) });
		}
	}

	/**
	 * 取消连接
	 */
	public void close() {
		if (conn != null) {
			conn.disconnect();
		}
	}

	/**
	 * 检查连接状态
	 * 
	 * @param ipAddress
	 * @param port
	 * @return
	 */
	public boolean check(String ipAddress, int port) {
		return false;
	}

	/**
	 * Delegates server certificate checks to the trust manager from ApacheHttpsClientComm.
	 * getAcceptedIssuers returns null.
	 */
	private static class DefaultTrustManager implements X509TrustManager {

		@Override
		public void checkClientTrusted(final X509Certificate[] chain, final String authType)
				throws CertificateException {
		}

		@Override
		public void checkServerTrusted(final X509Certificate[] chain, final String authType)
				throws CertificateException {
			// An exception thrown here aborts the TLS handshake.
			ApacheHttpsClientComm.MySecureProtocolSocketFactory.MyX509TrustManager.defaultTrustManager().checkServerTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

	}

	private static HttpsURLConnection getConnection(URL url, String method, String ctype) throws IOException {

		// A null proxy means a direct connection; otherwise the proxy comes from the node
		// configuration.
		java.net.Proxy proxy = getProxy();
		HttpsURLConnection conn = null;
		if (proxy == null) {

			conn = (HttpsURLConnection) url.openConnection();
		} else {

			conn = (HttpsURLConnection) url.openConnection(proxy);
		}

		conn.setRequestMethod(method);
		conn.setDoInput(true);
		// Output must be enabled, or getOutputStream in send throws.
		conn.setDoOutput(true);

		// 设置http属性
		HttpHeaderOper httpHeaderOper = new HttpHeaderOper();
		HashMap<String, String> map = new HashMap<String, String>();
		// These defaults seed the map; every entry that addHttpHeader returns becomes a request
		// property.
		map.put("Accept", "text/xml,text/javascript,text/html");
		map.put("User-Agent", "stargate");
		map.put("Content-Type", ctype);
		Map<String, String> httpHeaderMap = new HashMap<String, String>();
		httpHeaderMap = httpHeaderOper.addHttpHeader(map);
		Iterator<Map.Entry<String, String>> it = httpHeaderMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			String key = entry.getKey();
			String value = entry.getValue();
			conn.setRequestProperty(key, value);
		}
		return conn;
	}

	private static String getStreamAsString(InputStream stream, String charset) throws IOException {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset));
			StringWriter writer = new StringWriter();

			char[] chars = new char[256];
			int count = 0;
			// Reads 256 chars at a time until read returns -1 at end of stream; the finally block
			// closes the stream even if decoding fails.
			while ((count = reader.read(chars)) > 0) {
				writer.write(chars, 0, count);
			}

			return writer.toString();
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
	}

	private static String getResponseCharset(String ctype) {
		String charset = DEFAULT_CHARSET;

		// For example, "application/json; charset=GBK" splits into two parts, and the second trims
		// to charset=GBK, which yields GBK. Only the first part starting with charset is used, and
		// a blank value keeps utf-8.
		if (!StringTool.isNullOrEmpty(ctype)) {
			String[] params = ctype.split(";");
			for (String param : params) {
				param = param.trim();
				if (param.startsWith("charset")) {
					String[] pair = param.split("=", 2);
					if (pair.length == 2) {
						if (!StringTool.isNullOrEmpty(pair[1])) {
							charset = pair[1].trim();
						}
					}
					break;
				}
			}
		}

		return charset;
	}

	/**
	 * 发送数据
	 * 
	 * @param sendByte
	 *            待发送的数据
	 * @param len
	 *            数据长度
	 */
	public void send(String svcName, byte[] sendByte, int len) {
		OutputStream out = null;
		try {
			// 设置http属性，须在获取输出流之前
			Map<String, String> headerMap = new HashMap<String, String>();
			HttpHeaderOper httpHeaderOper = new HttpHeaderOper();
			Map<String, String> map = httpHeaderOper.addHttpHeader(headerMap);
			for (Iterator<Map.Entry<String, String>> it = map.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, String> entry = it.next();
				String key = entry.getKey();
				String value = entry.getValue();
				conn.setRequestProperty(key, value);
			}

			// 获取连接的输出流
			out = conn.getOutputStream();

			// The whole array is written; closing the stream in finally ends the request body, and
			// the response is read in receive.
			out.write(sendByte);

		} catch (IOException e) {
			// The exception detail decodes the body with the platform default charset.
			throw new BaseException("11117", e, new Object[] { strUrl, new String(sendByte) });
		} finally {

			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace(BaseLog.getExpOut());
				}
			}
		}
	}

	public byte[] receive(String svcName, int timeout) {

		byte[] rbuf = null;
		InputStream es = null;
		try {
			// After a file transfer, the response belongs to the file client's connection, so that
			// connection replaces conn.
			if (httpFileClient != null) {
				conn = httpFileClient.getHttpsConn();
			}

			conn.setReadTimeout(timeout);

			// 获取接口返回编码
			String charset = getResponseCharset(conn.getContentType());

			// 获取接口返回错误
			es = conn.getErrorStream();
			// getErrorStream returns a stream only when the server answered with an error status
			// and sent a body. The thrown message is that body, or the status code and message if
			// the body is empty.
			if (es != null) {
				String msg = getStreamAsString(es, charset);
				if (StringTool.isNullOrEmpty(msg)) {
					throw new BaseException("11118", new Object[] { strUrl,
							Integer.valueOf(conn.getResponseCode()), conn.getResponseMessage() });
				} else {
					throw new BaseException("11118", new Object[] { strUrl, "", msg });
				}
			}

			in = conn.getInputStream();
			// A length of -1 means the response had no Content-Length, as with a chunked body.
			int contentLen = conn.getContentLength();
			// In that case everything up to end of stream is read, and because contentLen is
			// negative the loop below is skipped.
			if (contentLen < 0) {
				// 无报文长度时读到流结束
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] chunk = new byte[1024];
				int n;
				while ((n = in.read(chunk)) != -1) {
					bos.write(chunk, 0, n);
				}
				rbuf = bos.toByteArray();
			} else {
				rbuf = new byte[contentLen];
			}
			int readLen = 0;
			// 按已读长度续读，直到读满报文长度
			while (readLen < contentLen) {
				int count = in.read(rbuf, readLen, contentLen - readLen);
				if (count == -1) {
					break;
				}
				readLen += count;
			}

			Map<String, String> map = new HashMap<String, String>();

			// 获取头信息
			Map<String, List<String>> headers = conn.getHeaderFields();
			// When a header has several values only the last is kept, and the status line appears
			// under a null key.
			for (Iterator<Map.Entry<String, List<String>>> it = headers.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, List<String>> entry = it.next();
				String key = entry.getKey();
				List<String> list = entry.getValue();
				for (Iterator<String> its = list.iterator(); its.hasNext();) {
					String value = its.next();
					map.put(key, value);
				}
			}
			new HttpHeaderOper().setToCompSDO(map);
		} catch (UnsupportedEncodingException e) {
			throw new BaseException("11118", new Object[] { strUrl, e, "", e.getMessage() });
		} catch (IOException e) {
			throw new BaseException("11118", new Object[] { strUrl, e, "", e.getMessage() });
		} finally {
			// The finally block closes both streams and disconnects, so the connection cannot be
			// used after receive.
			if (es != null) {
				try {
					es.close();
				} catch (IOException e) {
					e.printStackTrace(BaseLog.getExpOut());
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace(BaseLog.getExpOut());
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		// The body is printed with the platform default charset; when an exception is thrown, this
		// line is not reached.
		System.out.println(new String(rbuf));
		return rbuf;
	}

	@Override
	public void sendFile(String fileName) {

		// The file client reuses the connection opened by connect, so connect must run first.
		httpFileClient = new HttpFileClient(strUrl, isLong, conn);
		httpFileClient.sendFile(fileName);
	}

	@Override
	public void sendFile(String[] fileNames) {

		httpFileClient = new HttpFileClient(strUrl, isLong, conn);
		httpFileClient.sendFile(fileNames);
	}

	@Override
	public void recvFile(String fileName) {
		// Reusing the existing client keeps the receive on the connection used by an earlier
		// sendFile.
		if (httpFileClient != null) {
			httpFileClient.recvFile(fileName);
		} else {
			httpFileClient = new HttpFileClient(strUrl, isLong, conn);
			httpFileClient.recvFile(fileName);
		}
	}

	@Override
	public void recvFile(String[] fileNames) {
		if (httpFileClient != null) {
			httpFileClient.recvFile(fileNames);
		} else {
			httpFileClient = new HttpFileClient(strUrl, isLong, conn);
			httpFileClient.recvFile(fileNames);
		}
	}

	/**
	 * The session is ignored by this client, and getICommSession always returns null.
	 */
	@Override
	public void setICommSession(ICommSession iCommSession) {
	}

	@Override
	public ICommSession getICommSession() {

		return null;
	}

	/**
	 * Runs one exchange: a 5000 ms connect timeout, an 18-byte body, and a receive with a 30 ms
	 * read timeout.
	 */
	public static void main(String args[]) throws Exception {
		HttpsCientComm ss = new HttpsCientComm();
		ss.init(false);
		ss.connect("172.16.3.81", 12300, "", 5000);

		String tt = "{\"oid_partner\":\"?\",\"sign_type\":\"?\",\"sign\":\"?\",\"card_no\":\"?\",\"pay_type\":\"?\",\"flag_amt_limit\":\"?\"}";
		ss.send("1001", "000000001000000002".getBytes(), 18);
		ss.receive("1001", 30);

	}

	public static java.net.Proxy getProxy() {
		java.net.Proxy proxy = null;
		DtaInfo dtaInfo = DtaInfo.getInstance();
		DrqMsgInfo drqInfo = dtaInfo.getDrqInfo();
		String externalNodeName = drqInfo.getExternalNodeName();
		ESAdmin esAdmin = PoolOperate.getParmPool().getEsadmin();
		DtaParm dtaParm = esAdmin.getDtaParm(dtaInfo.getDtaName());
		// The node is looked up by the external node name of the current request and must exist in
		// the DTA parameters.
		DtaNode dtaNode = dtaParm.getDtaNodeMap().get(externalNodeName);
		if (dtaNode.isProxySet()) {

			String proxyHost = dtaNode.getProxyHost();
			int proxyPort = dtaNode.getProxyPort();

			// An HTTP-type proxy makes HttpsURLConnection tunnel through it with CONNECT before
			// the TLS handshake.
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
			return proxy;
		}
		return proxy;
	}

	@Override
	public String getrespHeader(String headName) {
		String ConType = "";
		try {
			// The file client's headers win whenever it exists. getHeaderField returns null for an
			// absent header, and the result stays empty when neither source is available.
			if (httpFileClient != null) {
				ConType = httpFileClient.getRespHeader(headName);
			} else if (conn != null) {
				ConType = conn.getHeaderField(headName);
			}
			return ConType;
		} catch (Exception e) {
			// Any failure is wrapped with the requested header name in the message.
			throw new BaseException("客户端获取响应头[" + headName + "]失败", new Object[] { e.getMessage() });
		}

	}

}
