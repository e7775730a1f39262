/*
 * HTTPS client side of the IComm transport. connect builds the target URL, picks a key store from
 * per-node or per-channel configuration, and prepares an HttpsURLConnection with method, headers,
 * socket factory and connect timeout, without yet touching the network. send adds the configured
 * request headers and writes the body; receive reads either the error stream, which it turns into
 * an exception, or the response body, then copies the response headers into the data pool and
 * disconnects. conn and strUrl are fields shared by these calls, so the order is connect, then
 * send, then receive. The file methods hand the same connection to an HttpFileClient, which
 * receive and getrespHeader then read from instead of conn.
 */
package com.seltaza.starring.dta.protocol.https;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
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
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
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
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * https请求客户端
 * 
 */
public class HttpsClientComm implements IComm {

	/**
	 * Connect timeout in milliseconds; connect replaces it with its own argument and then applies
	 * it with setConnectTimeout.
	 */
	private int timeout = 1 * 1000; // 超时时间 默认1秒

	/**
	 * Opened by connect and used by send, receive, close, term and the file methods; receive
	 * disconnects it in its finally block, so each exchange needs a fresh connect.
	 */
	private HttpsURLConnection conn = null;// 连接对象

	/**
	 * Response body stream; receive assigns it only when there is no error stream, and closes it
	 * in its finally block.
	 */
	private InputStream in = null;// 输入流

	/**
	 * Created by sendFile, or lazily by recvFile; once it is set, receive takes its connection and
	 * getrespHeader takes its headers instead of using conn directly.
	 */
	protected HttpFileClient httpFileClient = null;
	
	
	/**
	 * 长短链接判断
	 */
	private boolean isLong;
	
	/**
	 * Full URL built by connect; reused in every error message and passed to each HttpFileClient.
	 */
	private String strUrl = null;
	
	private static final String METHOD_POST = "POST";

	private static final String DEFAULT_CHARSET = "utf-8";
	
	/**
	 * Only records the long/short flag that is later passed to HttpFileClient; no connection is
	 * opened here.
	 */
	public void init(boolean isLong){
		this.isLong = isLong;
	}
	
	public void term() {
		if (null != conn)
			conn.disconnect();
	}
	
	/**
	 * Load a new KeyStore from a file
	 */
	public static KeyStore getKeyStore(String password,
			String keyStorePath) {
		FileInputStream is = null;
		KeyStore ks;
		try {
			// The store type is always JKS and the one password opens the file. Any failure
			// (missing file, wrong password, bad format) becomes BaseException 11120 carrying the
			// path and the cause's message.
			ks = KeyStore.getInstance("JKS");
			is = new FileInputStream(keyStorePath);
			ks.load(is, password.toCharArray());		
		} catch (Exception e) {
			throw new BaseException("11120",e,new Object[]{keyStorePath,e.getMessage()});
		}finally {
			// Closed in finally so that the file handle is released even when load throws.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace(BaseLog.getExpOut());
				}
			}
		}
		return ks;
	}

	/**
	 * Create a new SSLContext from a KeyStore and a TrustStore
	 */
	public static SSLContext getSSLContext(String password,
			String keyStorePath, String trustStorePath) {
		try {
			KeyManagerFactory keyManagerFactory = KeyManagerFactory
					.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The same password opens the key store and unlocks its private keys, so both must
			// match.
			KeyStore keyStore = getKeyStore(password, keyStorePath);
			keyManagerFactory.init(keyStore, password.toCharArray());

			TrustManagerFactory trustManagerFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// The trust store is opened with the same password as the key store.
			KeyStore trustStore = getKeyStore(password, trustStorePath);
			trustManagerFactory.init(trustStore);

			SSLContext ctx = SSLContext.getInstance("TLS");
			// A null SecureRandom lets the JSSE provider choose its default source of randomness.
			ctx.init(keyManagerFactory.getKeyManagers(),
					trustManagerFactory.getTrustManagers(), null);
			
			return ctx;
		} catch (Exception e) {
			throw new BaseException("11120",e,new Object[]{keyStorePath,e.getMessage()});
		}
	}

	/**
	 * 初始化HTTPS通信
	 */
	public SSLContext initHttpsURLConnection(String password,
			String keyStorePath, String trustStorePath) {
		SSLContext sslContext = null;
		HostnameVerifier hnv = new StarHostnameVerifier();
		try {
			sslContext = getSSLContext(password, keyStorePath, trustStorePath);
			// This sets the JVM-wide default verifier, which affects every HttpsURLConnection
			// created afterwards; the returned context itself is not installed as a default.
			HttpsURLConnection.setDefaultHostnameVerifier(hnv);
		} catch (Exception e) {
			throw new BaseException("11120",e,new Object[]{keyStorePath,e.getMessage()});
		}
		return sslContext;
	}

	/**
	 * Accepts exactly one host name, localhost, and no other.
	 */
	public class StarHostnameVerifier implements HostnameVerifier {
		public boolean verify(String hostname, SSLSession session) {
			if ("localhost".equals(hostname)) {
				return true;
			}
			return false;
		}
	}

	/**
	 * 建立连接
	 * 
	 * @param ipAddress
	 *            : 对方服务的地址
	 * @param port
	 *            : 对方的端口
	 * @param url
	 *            : 对方服务的URL路径
	 * @param timeOut
	 *            : 连接超时时间
	 */
	public void connect(String ipAddress, int port, String url, int timeOut) {
		timeout = timeOut;
		
		String dtaName =DtaInfo.getInstance().getDtaName();
		DrqMsgInfo drqInfo = DtaInfo.getInstance().getDrqInfo();
		String nodeName = drqInfo.getExternalNodeName();
		// The key file path is relative to SysDef.WORK_DIR and is looked up under
		// <dta>_<node>_KeyFile, with the password under <dta>_<node>_KeyPass.
		String keyStorePath = SysDef.WORK_DIR+"/"+ResPool.configMap.get(dtaName+"_"+nodeName+"_KeyFile");
		//证书密码
		String password = ResPool.configMap.get(
				dtaName+"_"+nodeName+"_KeyPass");;

		//先取节点的信息配置，当节点证书未配置，则取渠道信息
		if(StringTool.isNullOrEmpty(ResPool.configMap.get(dtaName+"_"+nodeName+"_KeyFile"))){
			// Path and password fall back to the channel-level keys together, and only when the
			// node key file is empty. A node key file with no node password keeps the node path
			// and a null password, so no key context is built.
			keyStorePath = SysDef.WORK_DIR+"/"+ResPool.configMap.get(dtaName+"_KeyFile");
			password = ResPool.configMap.get(dtaName+"_KeyPass");;
		}
		if(url.startsWith("/")){
			url = url.substring(1);
		}
		if(port > 0){
			strUrl = String.format("https://%s:%d/%s",ipAddress,port,url);
		}else{
			strUrl = String.format("https://%s/%s",ipAddress,url);
		}
		// The peer address and port are recorded on the shared DtaInfo instance.
		DtaInfo.getInstance().setThirdIp(ipAddress);
		DtaInfo.getInstance().setThirdPort(port);
		// The request content type is fixed to JSON with UTF-8, whatever the message format is.
		String charset = DEFAULT_CHARSET.toUpperCase();	
		String ctype = "application/json;charset=" + charset;
		try {
			SSLContext keyCtx = null;
			// With a password, the one file serves as both key store and trust store, so it must
			// hold the certificates that the server's chain is checked against.
			if(!StringTool.isNullOrEmpty(password)){
				keyCtx = initHttpsURLConnection(password, keyStorePath,
						 keyStorePath);
			}
			
			//自定义信任管理器，无证书密码时用于本连接
			SSLContext ctx = SSLContext.getInstance("TLS");
			// This context has no client keys; server chains are checked through
			// DefaultTrustManager. It is used only when keyCtx was not built.
			ctx.init(new KeyManager[0], new TrustManager[] { new DefaultTrustManager() },
			new SecureRandom());
			
			// The HTTP method comes from __GDTA_FORMAT.__HTTP_TYPE in the transaction's data pool;
			// if that is empty, it is read from the __GDTA_FORMAT composite object at index 0.
			String method = (String)EPOper.get(DtaInfo.getInstance().getTpId(), "__GDTA_FORMAT.__HTTP_TYPE");
			if(StringTool.isNullOrEmpty(method)){
				CompSDO compObj =EPOper.getCompObj(DtaInfo.getInstance().getTpId(), "__GDTA_FORMAT", 0);
                method = (String)compObj.getValue("__HTTP_TYPE");						
			}
			// openConnection does no network I/O; the socket is opened later, when send asks for
			// the output stream.
			conn =  getConnection(new URL(strUrl),method,ctype);
			//证书只用于本连接，不改JVM缺省
			conn.setSSLSocketFactory((keyCtx != null ? keyCtx : ctx).getSocketFactory());
			 //设置主机校验策略	
			conn.setHostnameVerifier(new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session) {
					return false;
				}
			});
			// Only the connect timeout is set here; receive sets the read timeout from its own
			// argument.
			conn.setConnectTimeout(timeout);
		} catch (IOException e) {
			// Each failure, whatever its type, maps to 11114 with the URL and port.
			throw new BaseException("11114",e,new Object[]{strUrl,port});
		} catch (NoSuchAlgorithmException e) {
			throw new BaseException("11114",e,new Object[]{strUrl,port});
		} catch (KeyManagementException e) {
			throw new BaseException("11114",e,new Object[]{strUrl,port});
		}catch (Exception e) {
			throw new BaseException("11114",e,new Object[]{strUrl,port});
		}
		
	}

	/**
	 * 关闭连接
	 */
	public void close() {
		if (null != conn)
			conn.disconnect();
	}

	/**
	 * 测试通讯通道是否可用
	 */
	@Override
	public boolean check(String ipAddress, int port) {
		// Always returns false; no probe of the address is made.
		return false;
	}

	/**
	 * 发送数据
	 * @param svcName:
	 *            服务名
	 * @param sendByte:
	 *            发送的数据
	 */
	@Override
	public void send(String svcName, byte[] sendByte, int len){		
		OutputStream out= null;
		try {
			Map<String, String> addHttpHeader ;
			HashMap<String , String> map = new HashMap<String, String>();	
			HttpHeaderOper httpHeaderOper = new HttpHeaderOper();	
			// HttpHeaderOper is given an empty map and returns the request headers configured for
			// the transaction; setRequestProperty replaces any value of the same name set in
			// getConnection.
			addHttpHeader = httpHeaderOper.addHttpHeader(map);
			Iterator<Map.Entry<String, String>> iterator = addHttpHeader.entrySet().iterator();
			while(iterator.hasNext()){
				Map.Entry<String, String> entry = iterator.next();
				String key = entry.getKey();
				String value = entry.getValue();
				conn.setRequestProperty(key,value);
			}
			// 输出数据
			out = conn.getOutputStream();
			// The whole sendByte array is written. Getting the output stream opens the connection,
			// so connect-level failures surface here as 11117.
			out.write(sendByte);
		} catch (IOException e) {
			// The error carries the body decoded with the platform default charset.
			throw new BaseException("11117",e,new Object[]{strUrl,new String(sendByte)});
		}finally {
			if (out != null) {
				try {
					// Closing the stream completes the request body; the response is read later by
					// receive on the same conn.
					out.close();
				} catch (IOException e) {
					e.printStackTrace(BaseLog.getExpOut());
				}
			}		
		}	
	}

	/**
	 * 接收数据
	 * 
	 * @param svcName:
	 *            服务名
	 * @param timeout:
	 *            超时时间
	 * @return byte[]:返回的数据
	 */
	public byte[] receive(String svcName, int timeout) {
		// 获取URLConnection对象对应的输入流
		byte[] rbuf = null;
		InputStream es = null;
		try {
				// After a file transfer, the HttpFileClient's connection replaces conn, so the
				// status, body and headers all come from the file request.
				if(httpFileClient!=null){
					conn = httpFileClient.getHttpsConn();
				}
				// The timeout argument is applied as a read timeout in milliseconds.
				conn.setReadTimeout(timeout);
				// getContentType forces the request to complete and the status and headers to be
				// read. The charset defaults to utf-8 and is used only to decode an error body.
				String charset = getResponseCharset(conn.getContentType());
				// getErrorStream is non-null only when the server answered with an error status
				// and a body. Its text is thrown as 11118; if the text is empty, the status code
				// and message are thrown instead, and the normal body is never read.
				es =conn.getErrorStream();		
				if (null != es) {
					String msg = getStreamAsString(es, charset);
					if(StringTool.isNullOrEmpty(msg))
						throw new BaseException("11118",new Object[]{strUrl,conn.getResponseCode(),conn.getResponseMessage()});
					else
						throw new BaseException("11118",new Object[]{strUrl,"",msg});
				}else {
					in = conn.getInputStream();
				}		
						
				// ISO8859-1 maps each byte to one char and back, so rbuf holds the exact response
				// bytes whatever their real encoding is.
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO8859-1"));
				// 存放数据
				StringBuffer buffer = new StringBuffer();
				char[] chars = new char[256];
				int count;
				while ((count = reader.read(chars)) > 0) {
					buffer.append(chars, 0, count);
				}
				// 设置返回报文编码
				rbuf = buffer.toString().getBytes("ISO8859-1");
				
				//获取response头部
				HashMap map = new HashMap();
				// The status line appears under a null key. When a header name has several values,
				// the loop keeps only the last one in map.
				Map<String, List<String>> headerFields = conn.getHeaderFields();
				Set<String> keySet = headerFields.keySet();
				for(String key:keySet){
					List<String> list = headerFields.get(key);
					for (String val : list){
						map.put(key, val);
					}
				}
				//设置响应头部到compsdo
				HttpHeaderOper httpHeaderOper = new HttpHeaderOper();
				// The response headers are stored in the data pool for later mapping.
				httpHeaderOper.setToCompSDO(map);
			
		} catch (SocketTimeoutException e){
			// A read timeout is told apart from a connect timeout by the message text containing
			// Read. It sets the request error number to 3 and throws 11118; any other timeout
			// throws 11114.
			if(e.getMessage().indexOf("Read") >= 0){
				DtaInfo.getInstance().getDrqInfo().setDrqErrNo(3);//设置服务状态为超时
				throw new BaseException("11118",e,new Object[]{strUrl,"SocketTimeout",e.getMessage()});
			}
			else
				throw new BaseException("11114",e,new Object[]{strUrl,0});
		}catch (UnsupportedEncodingException e) {
			throw new BaseException("11118",new Object[]{strUrl,e,"",e.getMessage()});
		} catch (IOException e) {
			throw new BaseException("11118",new Object[]{strUrl,e,"",e.getMessage()});
		}finally {
			if (es != null){
				try {
					es.close();
				} catch (IOException e) {
					e.printStackTrace(BaseLog.getExpOut());
				}
			}
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace(BaseLog.getExpOut());
				}
			}
			// conn is disconnected on every path, so receive always ends the exchange.
			if(null != conn)
				conn.disconnect();
		}
		return rbuf;
	}
	
	/**
	 * 发送单个文件
	 * 
	 * @param fileName
	 */
	public void sendFile(String fileName) {
		// Each call builds a new HttpFileClient over the current conn and strUrl, replacing any
		// earlier client.
		httpFileClient = new HttpFileClient(strUrl,isLong,conn);
		httpFileClient.sendFile(fileName);
	}

	/**
	 * 发送多个文件
	 * 
	 * @param fileNames
	 */
	public void sendFile(String[] fileNames) {
		httpFileClient = new HttpFileClient(strUrl,isLong,conn);
		httpFileClient.sendFile(fileNames);
	}

	public void recvFile(String fileName) {
		// Reuses the client from an earlier sendFile so that the reply to that upload is read;
		// otherwise a client is built over conn.
		if (httpFileClient != null) {
			httpFileClient.recvFile(fileName);
		} else {
			httpFileClient = new HttpFileClient(strUrl,isLong,conn);
			httpFileClient.recvFile(fileName);
		}
	}

	public void recvFile(String[] fileNames) {
		if (httpFileClient != null) {
			httpFileClient.recvFile(fileNames);
		} else {
			httpFileClient = new HttpFileClient(strUrl,isLong,conn);
			httpFileClient.recvFile(fileNames);
		}
	}

	/**
	 * No session is kept on the client side: the setter ignores its argument and the getter
	 * returns null.
	 */
	@Override
	public void setICommSession(ICommSession iCommSession) {
	}

	@Override
	public ICommSession getICommSession() {
		return null;
	}
	
	
	 /**
	  * Installed in the fallback context built in connect; server certificate chains are delegated
	  * below, and a CertificateException thrown there aborts the handshake.
	  */
	 private static class DefaultTrustManager  implements
	 X509TrustManager {

	  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	  }

	  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	   ApacheHttpsClientComm.MySecureProtocolSocketFactory.MyX509TrustManager.defaultTrustManager().checkServerTrusted(chain, authType);
	  }

	  public X509Certificate[] getAcceptedIssuers() {
	   return null;
	  }
	}
	 

	 /**
	  * Uses the node's proxy when one is configured and enables both input and output. It then
	  * applies a map of default headers through HttpHeaderOper, whose content type comes from
	  * connect, e.g. application/json;charset=UTF-8.
	  */
	 private static HttpsURLConnection getConnection(URL url, String method,
				String ctype) throws IOException {
			Proxy proxy = getProxy();
			HttpsURLConnection conn = null;
			if (proxy == null) {
				conn = (HttpsURLConnection) url.openConnection();
			} else {
				conn = (HttpsURLConnection) url.openConnection(proxy);
			}
			conn.setRequestMethod(method);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			
			Map<String, String> httpHeaderMap;
			HttpHeaderOper httpHeaderOper = new HttpHeaderOper();
			HashMap<String , String> map = new HashMap<String, String>();
			map.put("Accept", "text/xml,text/javascript,text/html");
			map.put("User-Agent", "stargate");
			map.put("Content-Type", ctype);
			// Every header in the map that HttpHeaderOper returns is set on the connection.
			httpHeaderMap = httpHeaderOper.addHttpHeader(map);
			
			Set<String> keySet = httpHeaderMap.keySet();
			for(String key : keySet){
				String value = httpHeaderMap.get(key);
				conn.setRequestProperty(key, value);
			}
			
			return conn;
		}

		/**
		 * Decodes the whole stream with the given charset and closes the stream on every path; an
		 * unknown charset name raises UnsupportedEncodingException.
		 */
		private static String getStreamAsString(InputStream stream, String charset)
				throws IOException {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						stream, charset));
				StringWriter writer = new StringWriter();

				char[] chars = new char[256];
				int count = 0;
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
		/**
		 * Takes the first parameter that starts with charset. For example, "text/html;
		 * charset=GBK" gives GBK, while a null content type or "charset=" with no value keeps
		 * utf-8; the search stops at that first match even when its value is empty.
		 */
		private static String getResponseCharset(String ctype) {
			String charset = DEFAULT_CHARSET;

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
		 * Manual run: connects, posts the contents of a local text file, and reads the reply with
		 * a 30 ms read timeout.
		 */
		public static void main(String args[])throws Exception{
			HttpsClientComm comm = new HttpsClientComm();
			comm.init(false);
			comm.connect("172.16.3.81", 12300,"", 5000);
			String tt = "{\"oid_partner\":\"?\",\"sign_type\":\"?\",\"sign\":\"?\",\"card_no\":\"?\",\"pay_type\":\"?\",\"flag_amt_limit\":\"?\"}";
			String str = readTxtFile("F://log/t1.txt");
			byte[] bytes =str.getBytes();
			comm.send("1001", bytes,bytes.length);
			comm.receive("1001", 30);
		}
		
		/**
		 * Lines are joined without their line separators. If the file is missing or reading fails,
		 * a message is printed and whatever was read so far is returned, possibly an empty string.
		 */
		public static String readTxtFile(String filePath){
	        StringBuffer buf = new StringBuffer();
	        try {
	            String encoding="UTF-8";
	            File file=new File(filePath);
	            if(file.isFile() && file.exists()){ //判断文件是否存在
	                InputStreamReader read = new InputStreamReader(
	                new FileInputStream(file),encoding);//考虑到编码格式
	                BufferedReader bufferedReader = new BufferedReader(read);
	                String lineTxt = null;
	                while((lineTxt = bufferedReader.readLine()) != null){
	                    buf.append(lineTxt);
	                }
	                read.close();
	        }else{
	            System.out.println("找不到指定的文件");
	        }
	        } catch (Exception e) {
	            System.out.println("读取文件内容出错");
	            e.printStackTrace();
	        }
	        return buf.toString();
		}
		
		/**
		 * Looks up the DtaNode for the current external node in the DTA's parameters. It returns
		 * an HTTP proxy only when the node has one set; null means a direct connection.
		 */
		public static Proxy getProxy() {
			DtaInfo dtaInfo = DtaInfo.getInstance();
			DrqMsgInfo drqInfo = dtaInfo.getDrqInfo();
			String externalNodeName = drqInfo.getExternalNodeName();
			ESAdmin esAdmin = PoolOperate.getParmPool().getEsadmin();
			DtaParm dtaParm = esAdmin.getDtaParm(dtaInfo.getDtaName());
			DtaNode dtaNode = dtaParm.getDtaNodeMap().get(externalNodeName);
			if (dtaNode.isProxySet()) {
				String proxyHost = dtaNode.getProxyHost();
				int proxyPort = dtaNode.getProxyPort();
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
						proxyHost, proxyPort));
				return proxy;
			}
			return null;
		}

		/**
		 * Prefers the file client's response headers after a file transfer and otherwise reads
		 * conn's header field, which is null if absent. Returns an empty string when neither
		 * exists, and wraps any failure in a BaseException.
		 */
		@Override
		public String getrespHeader(String headName) {
			String ConType ="";
			try {
				if(httpFileClient!=null){
					ConType = httpFileClient.getRespHeader(headName);
				}else if(conn!=null){
					ConType= conn.getHeaderField(headName);
				}
			} catch (Exception e) {
				throw new BaseException("客户端获取响应头["+headName+"]失败", new Object[]{e.getMessage()});
			}
			return ConType;
		}
}
