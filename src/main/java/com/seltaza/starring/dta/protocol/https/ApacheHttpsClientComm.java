/*
 * Sends JSON requests and files over HTTPS with Apache Commons HttpClient 3, and stores the
 * replies in the datapool. connect builds the URL and path and picks key material from
 * ResPool.configMap. When a password is found, it creates a fresh HttpClient whose TLS context
 * comes from a JKS store and whose host configuration carries a per-client https Protocol. send
 * and both sendFile variants each build a new PostMethod kept in one shared field; receive, both
 * recvFile variants and getrespHeader then read the reply of that last method, so a sending call
 * must come first. Reply headers go to the CompSDO through HttpHeaderOper, and received files are
 * written to the DTA's transfile folder and named in __GDTA_FILENAME.
 */
package com.seltaza.starring.dta.protocol.https;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.datapool.HttpHeaderOper;
import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.FileLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.struct.admin.DtaNode;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.util.DateTool;
import com.seltaza.starring.util.FileTool;
import com.seltaza.starring.util.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpClientError;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ControllerThreadSocketFactory;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

public class ApacheHttpsClientComm implements IComm {
	/** 缺省超时 */
	private static int timeout = 1000;

	/** HttpClient */
	private HttpClient httpclient = null;

	/**
	 * Read only by the sendFile variants, to choose between Keep-Alive and Close.
	 */
	private boolean isLong; // 是否长链接

	/** 请求URL */
	private String strUrl = null;

	/** Request path; host and protocol come from the host configuration of httpclient */
	private String strPath = null;

	/** https protocol used by this client only */
	private Protocol httpsProtocol = null;

	/**
	 * Records each file sent or received, with its folder, names and byte count.
	 */
	FileLog log = new FileLog();

	private static final String METHOD_POST = "POST";
	private static final String DEFAULT_CHARSET = "utf-8";

	/**
	 * 初始化，设置是否长链接 @see com.seltaza.starring.dta.protocol.IComm#init(boolean)
	 */
	public void init(boolean isLong) {
		this.isLong = isLong;
	}

	/**
	 * 终止连接，释放请求连接 @see com.seltaza.starring.dta.protocol.IComm#term()
	 */
	public void term() {
		// Releases the connection of the most recent PostMethod. send has already released its
		// own, so this matters after sendFile, whose connection stays open for recvFile.
		if (method != null) {
			method.releaseConnection();
		}
	}

	 /**
	  * 将指定的证书文件加载成KeyStore对象
	 * @param password 证书文件密码
	 * @param keyStorePath 证书文件路径
	 * @return KeyStore
	 */
	public static KeyStore getKeyStore(String password, String keyStorePath) {
		FileInputStream is = null;
		KeyStore ks;
		// Any failure (missing file, wrong password, unreadable format, or a null password failing
		// in toCharArray) is wrapped as 11120 with the path and cause message. The stream is
		// closed in finally either way.
		try {
			ks = KeyStore.getInstance("JKS");
			is = new FileInputStream(keyStorePath);
			ks.load(is, password.toCharArray());
		} catch (Exception e) {
			throw new BaseException("11120", e, new Object[] {keyStorePath, e.getMessage()});
		} finally {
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
	 * 取得公钥和私钥SSLContext
	 * @param password KEY密码
	 * @param keyStorePath 密钥库文件路径
	 * @param trustStorePath 信任库文件路径
	 * @return SSLContext
	 */
	public static SSLContext getSSLContext(String password, String keyStorePath, String trustStorePath) {
		try {
			// 生成SSLContext
			// SSL：Secure Socket Layer 安全/证书管理器
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// One password opens the key store, unlocks its private keys and opens the trust
			// store.
			KeyStore keyStore = getKeyStore(password, keyStorePath);// 本机的KeyStore(包括本机的公私钥）
			keyManagerFactory.init(keyStore, password.toCharArray());

			// The trust store's certificates decide which server chains the context accepts; the
			// null SecureRandom passed to init lets the provider use its default.
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			KeyStore trustStore = getKeyStore(password, trustStorePath);// 保存了信任服务端的证书的KeyStore
			trustManagerFactory.init(trustStore);

			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);

			return ctx;

		} catch (Exception e) {
			// A BaseException from getKeyStore is caught here too and wrapped again, so the
			// reported path is the key store path even when it was the trust store that failed.
			throw new BaseException("11120", e, new Object[] {keyStorePath, e.getMessage()});
		}
	}

	/** 
	 * @功能描述: 初始化HttpClient并创建其专用的https协议
	 * @param password 证书密码
	 * @param keyStorePath 密钥库文件路径
	 * @param trustStorePath 信任库文件路径
	 */
	public void initHttpsURLConnection(String password, String keyStorePath, String trustStorePath) {
		SSLContext sslContext = null;
		try {
			// Each call replaces httpclient with a new client, dropping any proxy or host set on
			// the previous one.
			sslContext = getSSLContext(password, keyStorePath, trustStorePath);

			if(sslContext != null){

				httpclient = new HttpClient();
				DtaInfo dtaInfo = DtaInfo.getInstance();
				DrqMsgInfo drqInfo = dtaInfo.getDrqInfo();
				String externalNodeName = drqInfo.getExternalNodeName();
				ESAdmin esAdmin = PoolOperate.getParmPool().getEsadmin();
				DtaParm dtaParm = esAdmin.getDtaParm(dtaInfo.getDtaName());
				// The node is looked up by the current request's external node name. A missing
				// node yields null, and the NullPointerException that follows is wrapped as 11120.
				DtaNode dtaNode = dtaParm.getDtaNodeMap().get(externalNodeName);
				// 设置代理
				if(dtaNode.isProxySet()){
					httpclient.getHostConfiguration().setProxy(dtaNode.getProxyHost(), dtaNode.getProxyPort());
				}
				// Sockets from this factory present this client's key and check the server against
				// the configured trust store; 443 is the port used when setHost receives -1.
				ProtocolSocketFactory fcty = new MySecureProtocolSocketFactory(sslContext);
				// The protocol is kept for this client only; connect binds it to the host
				// configuration of httpclient, so other clients in the JVM are not affected.
				httpsProtocol = new Protocol("https", fcty, 443);
			}

		} catch (Exception e) {
			throw new BaseException("11120", e, new Object[] {keyStorePath, e.getMessage()});
		}
	}

	/** 
	 * @功能描述: 设置请求URL并初始化HTTPS连接
	 * <p>
	 * 该函数的返回码有：
	 * <li> 11114 无法建立连接
	 * <p>
	 * @param ipAddress IP地址
	 * @param port	端口
	 * @param url	URL
	 * @param timeOut 超时时间
	 * @see com.seltaza.starring.dta.protocol.IComm#connect(java.lang.String, int, java.lang.String, int)
	 */
	public void connect(String ipAddress, int port, String url, int timeOut) {
		
		// The key file and password are looked up per DTA and external node first, then per DTA
		// alone.
		String dtaName = DtaInfo.getInstance().getDtaName();

		DrqMsgInfo drqInfo = DtaInfo.getInstance().getDrqInfo();
		String nodeName = drqInfo.getExternalNodeName();
		// Example: DTA "PAY" and node "N1" read "PAY_N1_KeyFile" and "PAY_N1_KeyPass"; if the
		// first is empty, "PAY_KeyFile" and "PAY_KeyPass" are used instead. The file name is taken
		// relative to SysDef.WORK_DIR.
		String keyStorePath = SysDef.WORK_DIR + "/" + ResPool.configMap.get(dtaName+"_"+nodeName+"_KeyFile");
		String password = ResPool.configMap.get(dtaName+"_"+nodeName+"_KeyPass");

		if (StringTool.isNullOrEmpty(ResPool.configMap.get(dtaName+"_"+nodeName+"_KeyFile"))) {
			keyStorePath = SysDef.WORK_DIR + "/" + ResPool.configMap.get(dtaName+"_KeyFile");
			password = ResPool.configMap.get(dtaName+"_KeyPass");
		}

		if (port > 0) {
			strUrl = String.format("https://%s:%d/%s", ipAddress, port, url);
		} else {
			strUrl = String.format("https://%s/%s", ipAddress, url);
		}
		strPath = "/" + url;

		DtaInfo.getInstance().setThirdIp(ipAddress);
		DtaInfo.getInstance().setThirdPort(port);

		try {
			// Without a password no client is built here. send and the file methods then use
			// whatever httpclient already holds, pointed at this address.
			if (!(StringTool.isNullOrEmpty(password))) {
				// The key file is passed as both key store and trust store, so it must also hold
				// the certificates that the server's chain is checked against.
				initHttpsURLConnection(password, keyStorePath, keyStorePath);
			}
			if (httpclient != null) {
				// A port of 0 or less is passed as -1, which makes the host use the protocol's
				// default port 443.
				httpclient.getHostConfiguration().setHost(ipAddress, port > 0 ? port : -1, httpsProtocol);
			}

		} catch (Exception e) {
			// Failures, including 11120 from initHttpsURLConnection, are rethrown as 11114 with
			// the URL and port.
			throw new BaseException("11114", e, new Object[] {strUrl, port});
		}

	}

	/** 
	 * 关闭连接，释放请求连接
	 * @功能描述: 
	 * 
	 * @see com.seltaza.starring.dta.protocol.IComm#close()
	 */
	@Override
	public void close() {
		// Does the same as term.
		if (method != null) {
			method.releaseConnection();
		}
	}

	/** 
	 * @功能描述: 报文通信测试
	 * @param ipAddress IP地址
	 * @param port	端口
	 * @return false：不支持报文通信测试;
	 * @see com.seltaza.starring.dta.protocol.IComm#check(java.lang.String, int)
	 */
	public boolean check(String ipAddress, int port) {
		return false; // 报文不测试
	}

	/**
	 * Shared by all request and reply methods: send and both sendFile variants replace it, and
	 * receive, both recvFile variants and getrespHeader read the reply of whichever was set last.
	 * It is null until the first send.
	 */
	private PostMethod method = null;

	/** 
	 * @功能描述: 发送报文
	 * @param svcName	服务名
	 * @param sendByte	待发送报文缓冲区
	 * @param len		待发送报文长度
	 * @see com.seltaza.starring.dta.protocol.IComm#send(java.lang.String, byte[], int)
	 */
	@SuppressWarnings("deprecation")
	public void send(String svcName, byte[] sendByte, int len) {

		OutputStream out = null;
		// Only the path goes into the PostMethod; host, port and the https protocol come from the
		// host configuration set in connect.
		method = new PostMethod(strPath);

		HttpHeaderOper httpHeaderOper = new HttpHeaderOper();

		Map<String,String> map = new HashMap<String, String>();
		// The map is seeded with "Connection: close" before HttpHeaderOper adds its entries.
		// Standard headers left in the pool (such as an earlier reply's Content-Length) are
		// dropped first, as the entity sets them.
		map.put("Connection","close");
		HttpHeaderOper.delete();
		Map<String,String> httpHeaderMap = httpHeaderOper.addHttpHeader(map);

		Iterator<Map.Entry<String, String>> it = httpHeaderMap.entrySet().iterator();  
		while(it.hasNext()){  
			Map.Entry<String, String> entry = it.next();  
			String key = entry.getKey();
			String value = entry.getValue();
			// setRequestHeader replaces any header already set under the same name, so each key
			// ends up on the request once.
			method.setRequestHeader(key, value);
		}

		try {
            //设置请求实体内容
            RequestEntity entity = new StringRequestEntity(new String(sendByte), "application/json", DEFAULT_CHARSET);
            method.setRequestEntity(entity);

            // The HTTP status is not checked here, so any reply that arrives goes on to the header
            // copy and to receive.
            httpclient.executeMethod(method);
            method.getResponseBody(); // 应答体在 finally 释放连接前读入缓存，receive 从缓存取

            Map<String, String> toSdoMap = new HashMap<String, String>();
            Header[] headers = method.getResponseHeaders();
            // Headers repeated under one name keep only the last value, since they share one
            // HashMap key.
            for (Header header : headers){
                String key = header.getName();
                String value = header.getValue();
                toSdoMap.put(key, value);
            }
            httpHeaderOper.setToCompSDO(toSdoMap);
        } catch (Exception e) {
            // Exceptions are printed and rethrown from send as 11114 with the request URL.
            e.printStackTrace();
            throw new BaseException("11114", e, new Object[] {strUrl, ""});
        } finally {
			// Runs on success and on failure, so send never holds the connection after it returns.
			method.releaseConnection();
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace(BaseLog.getExpOut());
				}
			}
		}



	}

	/** 
	 * @功能描述: 接收报文
	 * @param svcName	服务名
	 * @param timeout 	超时时间
	 * @return byte[] 返回接收域的报文
	 * @see com.seltaza.starring.dta.protocol.IComm#receive(java.lang.String, int)
	 */
	public byte[] receive(String svcName, int timeout) {
		byte rbuf[] = null;

		try {
			// The body was buffered by send, so this reads from memory even though the connection
			// has been released.
			rbuf = method.getResponseBody();

			// 读取响应头信息
			Map<String, String> map = new HashMap<String,String>();
			Header[] headers = method.getResponseHeaders();

			for (Header header:headers) {
				String key = header.getName();
				String value = header.getValue();
				map.put(key, value);
			}

			HttpHeaderOper httpHeaderOper = new HttpHeaderOper();
			// The reply headers are written to the CompSDO a second time, as send already did.
			httpHeaderOper.setToCompSDO(map);

		} catch (IOException e) {
			e.printStackTrace(BaseLog.getExpOut());
			// The IOException is not chained into the BaseException; it goes only to the exception
			// log.
			throw new BaseException("11118", new Object[] {strUrl, "", ""});
		}

		return rbuf;
	}

	/**
	 * 发送文件
	 */
	public void sendFile(String fileName) {
		String boundary = "----seltaza" + System.currentTimeMillis();

		try {
			TransLog.getInstance().info("客户端发送文件开始");
			method = new PostMethod(strPath);
        
			if (isLong) {
				method.setParameter("Connection", "Keep-Alive");
			} else {
				method.setParameter("Connection", "Close");
			}
			method.setParameter("Charset", "UTF-8");
			method.setParameter("Content-Type", "multipart/form-data;boundary=" + boundary);

        
			// Files are sent from WORK_DIR/file/transfile/<dtaName>/, built with SysDef.FILE_SP,
			// which is also the folder that recvFile writes into.
			String FilePath = SysDef.WORK_DIR + SysDef.FILE_SP + "file" + SysDef.FILE_SP +
				"transfile" + SysDef.FILE_SP + DtaInfo.getInstance().getDtaName() + SysDef.FILE_SP;
        
			File file = new File(FilePath+fileName);
        
			Part[] parts = {new FilePart(fileName,fileName, file)};
			//请求实体 
			RequestEntity requestEntity = new MultipartRequestEntity(parts, method.getParams());
			method.setRequestEntity(requestEntity);
			//执行方法
			httpclient.executeMethod(method);
        
			// The reply is left unread and the connection held, so recvFile can check this
			// method's status and body next; term or close releases it.
			log.writeFileLog("HttpFileCli",2,"",0,1,
				FilePath,fileName, (int) file.length(),true);
        
		} catch (Exception e) {
			// Any failure, from building the part to executing the request, is reported as 10322
			// with the file name and cause message.
			throw new BaseException("10322",new Object[]{fileName, e.getMessage()});
		} 
	}

	/**
	* @功能描述: 发送多文件
	* @param fileNames	请求
	*/
	public void sendFile(String[] fileNames) {
		String files = "";
		int len = 0;
		String boundary = "----seltaza" + System.currentTimeMillis();
	 
		try {
			TransLog.getInstance().info("客户端发送文件开始");
			method = new PostMethod(strPath);
	        
			if (isLong) {
				method.setParameter("Connection", "Keep-Alive");
			} else {
				method.setParameter("Connection", "Close");
			}
			method.setParameter("Charset", "UTF-8");
			method.setParameter("Content-Type", "multipart/form-data;boundary=" + boundary);
	        
			String FilePath = SysDef.WORK_DIR + SysDef.FILE_SP + "file" + SysDef.FILE_SP +
					"transfile" + SysDef.FILE_SP + DtaInfo.getInstance().getDtaName() + SysDef.FILE_SP;
	        
			int i =0;
			// Files that are named empty or missing on disk are skipped, and the array is then
			// trimmed to the i slots filled.
			Part[] parts = new Part[fileNames.length];
			for (String fileName : fileNames) {
				if (!(StringTool.isNullOrEmpty(fileName))) {
					File file = new File(FilePath+fileName);
					if (file.exists()) {
						parts[i] = new FilePart(fileName,fileName, file);
						i++;
						// files collects names as "a;b;" for the log, and len sums their sizes,
						// each cast to int, so the total can wrap past Integer.MAX_VALUE.
						files += fileName + ";";
						len += (int)file.length();
					}
        			
				}
			}
			parts = Arrays.copyOf(parts, i);
			//请求实体 
			RequestEntity requestEntity = new MultipartRequestEntity(parts, method.getParams());
			method.setRequestEntity(requestEntity);
			//执行方法
			httpclient.executeMethod(method);
	        
			log.writeFileLog("HttpFileCli",2,"",0,1,
					FilePath,files,len,true);
	        
		} catch (Exception e) {
			// On failure only the first requested name is reported, or "" when the array is empty.
			String filename = "";
			if (fileNames.length > 0) {
				filename = fileNames[0];
			}
			throw new BaseException("10322",new Object[]{filename, e.getMessage()});
		}
	}

	 /**
	 * 接收文件
	 */	
	 public void recvFile(String fileName) {
		String ConType = "";
		int len = 0;
		boolean coverfile = false;
		String logFiles = "";
	     
		DtaInfo dtainfo = DtaInfo.getInstance();

		try {
			TransLog.getInstance().info("客户端接收文件开始");
			String FilePath = SysDef.WORK_DIR + SysDef.FILE_SP + "file" + SysDef.FILE_SP + 
				"transfile" + SysDef.FILE_SP + dtainfo.getDtaName()+ SysDef.FILE_SP;

			// parseBoolean is true only for "true" in any case, so a missing key keeps existing
			// files and renames the new one. Example: DTA "PAY" reads
			// "httpftp.pay.isOverwriteExistsFile".
			coverfile = Boolean.parseBoolean(ResPool.configMap.get("httpftp."+
				dtainfo.getDtaName().toLowerCase()+".isOverwriteExistsFile"));

			//删除__GDTA_FILENAME域上原有文件列表名
			FieldSDO fieldSDO = (EPOper.getCompArray(dtainfo.getTpId(),
				"__GDTA_FORMAT").get(0)).getItemList().get("__GDTA_FILENAME");

			// The file-name list of the first __GDTA_FORMAT entry is cleared before any check, so
			// it stays empty when the reply is rejected.
			if(fieldSDO != null){
				fieldSDO.get().clear();
			}
	         
			//返回http状态码
			int status = method.getStatusCode();

			//获得响应内容的contenttype
			Header header = method.getResponseHeader("Content-Type");
			if(header != null){
				ConType = header.getValue();         
			}

			// Checks run in order: status, content type, then file name. Each BaseException thrown
			// here is caught below and rethrown as 10321, so a bad status surfaces as 10321
			// carrying the message of 10309.
			if(200!=status){
				throw new BaseException("10309",new Object[]{fileName});
			}

			//服务端发送的是原始文件流
			if(StringTool.isNullOrEmpty(ConType) || !ConType.toUpperCase().contains("application/octet-stream".toUpperCase())){
				// The match is a case-insensitive substring test, so a value such as
				// "Application/Octet-Stream; x=y" passes.
				throw new BaseException("10321",new Object[]{fileName,"不是octet-stream"});
			}

			//根据外部系统传递报文中的文件名得到本地待生成文件名
			if (StringTool.isNullOrEmpty(fileName)) {
				throw new BaseException("10321", new Object[]{"fileName","application/octet-stream类型接收文件名为空"});

			}

			//设置取出的文件名
			File file = fileInDir(FilePath, fileName);
			//若本地文件目录不存在，则创建目录
			if ((!file.getParentFile().exists())) {
				// fileInDir has already rejected names resolving outside FilePath, so directories
				// made here lie within it.
				file.getParentFile().mkdirs();
			}

			// The whole body is held in memory and written as one file; len is its size for the
			// log.
			byte []bytes=method.getResponseBody();
			len=bytes.length;

			//文件名相同，生成另外一个文件名
			if ((file.exists()) && (!coverfile)) { 
				// To avoid overwriting, a timestamp is added to the part before the last dot. For
				// example, "a.b.txt" becomes "a.b-<time>.txt". A name with no dot yields one part
				// and gets the timestamp at its end. split drops trailing empty parts, so "a." is
				// treated as "a".
				String []files=fileName.split("\\.");
				if(files.length > 1)
					files[files.length - 2] = files[files.length - 2] 
						+ "-" + DateTool.getCurDateTimeSeparator() ;
				else
					files[0] = files[0] + "-" + DateTool.getCurDateTimeSeparator() ;
				// Rejoining with dots restores the original separators, and from here on the new
				// name is the one written, stored in __GDTA_FILENAME and logged.
				fileName="";
				for(int j=0;j<files.length-1;j++){
					fileName += files[j]+".";
				}
				fileName+=files[files.length-1];
				FileTool.writeFile(fileInDir(FilePath, fileName), bytes);
				logFiles += fileName + ";";
			}
			else {
				FileTool.writeFile(file, bytes);
				logFiles += fileName ;
			} 

			//将接收到文件名写FileSDO
			EPOper.put(DtaInfo.getInstance().getTpId(),"__GDTA_FORMAT[0].__GDTA_FILENAME[0]",fileName);

			//给DrqMsgInfo的isFile赋值为true
			dtainfo.getDrqInfo().setisFile(true);

			log.writeFileLog("HttpFileCli",2,"",0,
				2,FilePath,logFiles,len,true);

		} catch (Exception e) {
			// All failures, including the checks above, are rethrown as 10321 with the requested
			// name and the cause message.
			throw new BaseException("10321",new Object[]{fileName, e.getMessage()});
		}
	}

	/**
	* @功能描述: 接收多文件
	* @param fileNames	请求
	*/
	public void recvFile(String[] fileNames) {
		String ConType = "";
		String fileName = "";
		String logFiles = "";
		int len = 0;
		int fileLen = 0;
		boolean coverfile = false;

		DtaInfo dtainfo = DtaInfo.getInstance();

		try {
			TransLog.getInstance().info("客户端接收文件开始");
			String FilePath = SysDef.WORK_DIR + SysDef.FILE_SP + "file" + SysDef.FILE_SP + 
					"transfile" + SysDef.FILE_SP + dtainfo.getDtaName()+ SysDef.FILE_SP;
			coverfile = Boolean.parseBoolean(ResPool.configMap.get("httpftp."+
					dtainfo.getDtaName().toLowerCase()+".isOverwriteExistsFile"));

			//删除__GDTA_FILENAME域上原有文件列表名
			FieldSDO fieldSDO = (EPOper.getCompArray(dtainfo.getTpId(),
					"__GDTA_FORMAT").get(0)).getItemList().get("__GDTA_FILENAME");

			if(fieldSDO != null){
				fieldSDO.get().clear();
			}

			//返回http状态码
			int status = method.getStatusCode();

			//获得响应内容的contenttype
			Header header = method.getResponseHeader("Content-Type");
			if(header != null){
				ConType = header.getValue();         
			}

			//检查httpcode、contenttype合法性
			if(200!=status){
				// Unlike the single-file variant, a bad status raises 10321 directly with
				// "status:<code>"; it is still caught below and wrapped again.
				throw new BaseException("10321",new Object[]{"FileName","status:" + status});
			}
			if(StringTool.isNullOrEmpty(ConType) || !ConType.toUpperCase().
					contains("application/octet-stream".toUpperCase())){
				throw new BaseException("10321",new Object[]{"FileName","ContentType:" + ConType});
			}

			//根据外部系统传递报文中的文件名得到本地待生成文件名
			for (String filename : fileNames) {
				// One file is taken from the reply: fileName ends as the last non-empty entry and
				// len counts the non-empty ones. For example, {"a.txt","","b.txt"} gives "b.txt"
				// and 2.
				if (!(StringTool.isNullOrEmpty(filename))) {
					fileName = filename;
					len ++;
				}
			}
			//一个文件名都没收到
			if (len == 0) {
				throw new BaseException("10321", new Object[]{"fileName","application/octet-stream类型接收文件名为空"});
			}
			//设置取出的文件名
			File file = fileInDir(FilePath, fileName);
			//若本地文件目录不存在，则创建目录
			if ((!file.getParentFile().exists())) {
				file.getParentFile().mkdirs();
			}
 
			// The whole body becomes that single file; fileLen is its size for the log.
			byte []bytes=method.getResponseBody();
			fileLen=bytes.length;

			//文件名相同，生成另外一个文件名
			if ((file.exists()) && (!coverfile)) { 
				// Same renaming as the single-file recvFile, applied when the file exists and
				// overwriting is off.
				String []files=fileName.split("\\.");
				if(files.length > 1)
					files[files.length - 2] = files[files.length - 2] + "-" + DateTool.getCurDateTimeSeparator() ;
				else
					files[0] = files[0] + "-" + DateTool.getCurDateTimeSeparator() ;
				fileName="";
				for(int j=0;j<files.length-1;j++){
					fileName += files[j]+".";
				}
				fileName+=files[files.length-1];
				FileTool.writeFile(fileInDir(FilePath, fileName), bytes);
				logFiles += fileName + ";";
			} else {
				FileTool.writeFile(file, bytes);
				logFiles += fileName ;
			} 

			//将接收到文件名写FileSDO
			EPOper.put(DtaInfo.getInstance().getTpId(),"__GDTA_FORMAT[0].__GDTA_FILENAME[0]",fileName);

			//给DrqMsgInfo的isFile赋值为true
			dtainfo.getDrqInfo().setisFile(true);

			log.writeFileLog("HttpFileCli",2,"",0,2,
					FilePath,logFiles,fileLen,true);

		} catch (Exception e) {
			String filename = "";
			// The first requested name is reported even when a later entry was the one being
			// received.
			if (fileNames.length > 0) {
				filename = fileNames[0];
			}
			throw new BaseException("10321",new Object[]{filename, e.getMessage()});
		}
	}

	/**
	 * 取得目录下的文件，文件须位于该目录内
	 */
	private static File fileInDir(String dir, String name) throws IOException {
		// Both paths are made canonical, which resolves ".", ".." and symbolic links. Example: dir
		// "/w/t/D/" and name "../x" give "/w/t/x", which lacks the prefix "/w/t/D/", so
		// IOException is thrown.
		String basePath = new File(dir).getCanonicalPath();
		// The trailing separator stops a sibling such as "/w/t/D2/x" from matching dir "/w/t/D".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// name is appended to dir as is, so dir must end with a separator, as every caller's
		// FilePath does.
		File file = new File(dir + name).getCanonicalFile();
		if (!file.getPath().startsWith(prefix)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}

	/**
	 * @功能描述: 获取getICommSession对象
	 */
	public ICommSession getICommSession() {
		// This client keeps no session object and always returns null.
		return null;
	}

	/**
	 * @功能描述: 设置ICommSession对象
	 * @param session ICommSession对象
	 */
	public void setICommSession(ICommSession session) {
	}

	public static void main(String[] args) throws Exception {
		HttpsClientComm comm = new HttpsClientComm();
		comm.init(false);
		comm.connect("172.16.3.81", 12300, "", 5000);

		String tt = "{\"oid_partner\":\"?\",\"sign_type\":\"?\",\"sign\":\"?\","
				+ "\"card_no\":\"?\",\"pay_type\":\"?\",\"flag_amt_limit\":\"?\"}";
		String str = readTxtFile("F://log/t1.txt");
		byte[] bytes = str.getBytes();

		// send comes before receive, the order the shared method field requires.
		comm.send("1001", bytes,bytes.length);
		comm.receive("1001", 30);
	}

	/**
	 * Reads the file as UTF-8 and joins its lines with the line breaks dropped. A missing file or
	 * read error prints a message and returns what was read so far, possibly "".
	 */
	public static String readTxtFile(String filePath) {
		StringBuffer buf = new StringBuffer();
		try {
			String encoding = "utf-8";
			File file = new File(filePath);
			if (file.isFile() && file.exists()) {
				// 判断文件是否存在
				InputStreamReader read = new InputStreamReader(new FileInputStream(file), encoding);
				// 考虑到编码格式
				BufferedReader bufferedReader = new BufferedReader(read);
				String lineTxt = null;
				while ((lineTxt = bufferedReader.readLine()) != null) {
					buf.append(lineTxt);
				}
				read.close();
			} else {
				System.out.println("找不到指定的文件");
			}
		} catch (Exception e) {
			System.out.println("读取文件内容出错");
			e.printStackTrace();
		}
		return buf.toString();
	}

	/**
	 * Supplies TLS sockets to HttpClient from a given SSLContext; each createSocket variant shown
	 * hands off to that context's SSLSocketFactory.
	 */
	public static class MySecureProtocolSocketFactory implements SecureProtocolSocketFactory {
		/** SSLContext */
		private SSLContext sslContext = null;

		/**
		 * 构造
		 * 
		 * @param sslContext SSLContext
		 */
		public MySecureProtocolSocketFactory(SSLContext sslContext){
			this.sslContext = sslContext;
		}

		// 构造SSLContext
		private SSLContext createEasySSLContext() {
			try {
				SSLContext context = getSSLContext();
				context.init(null, new TrustManager[] {new MyX509TrustManager()}, null);
				return context;
			} catch (Exception e) {
				throw new HttpClientError(e.toString());
			}
		}

		// 获取SSLContext
		private SSLContext getSSLContext() {
			if (sslContext == null) {
				sslContext = createEasySSLContext();
			}
			return sslContext;
		}

		/**
		 * @功能描述: 创建套接字并连接到主机 该类似函数不会完成SSL握手HandShake
		 * @param host 主机名
		 * @param port 终止端口号
		 * @param clientHost 客户机绑定套接字的本地主机名
		 * @param clientPort 客户机绑定套接字的本地端口
		 * @return
		 * @throws IOException
		 * @throws UnknownHostException
		 */
		public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort) throws IOException,
				UnknownHostException {
			return getSSLContext().getSocketFactory().createSocket(host, port, clientHost, clientPort);
		}

		/**
		 * @功能描述: 有效的ControllThreadSocketFactory
		 * @param host 建立套接字的主机的主机名
		 * @param port 建立套接字的端口号
		 * @param localAddress 客户机绑定套接字的本地主机名
		 * @param localPort 客户机绑定套接字的本地端口
		 * @param params 参数可选参数
		 * @return
		 * @throws IOException
		 * @throws UnknownHostException
		 * @throws ConnectTimeoutException
		 */
		public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params)
				throws IOException, UnknownHostException, ConnectTimeoutException {
			// params must be non-null, but the static timeout field sets the limit. With 1000,
			// ControllerThreadSocketFactory allows the connect one second and throws
			// ConnectTimeoutException when it runs out.
			if (params == null) {
				throw new IllegalArgumentException("Parameters may not be null");
			}
			if (timeout == 0) {
				return createSocket(host, port, localAddress, localPort);
			} else {
				return ControllerThreadSocketFactory.createSocket(this, host, port, localAddress, localPort, timeout);
			}
		}

		/**
		 * @功能描述: 使用给的参数创建或返回一个连接套接字
		 * @param host 套接字的主机名或IP地址
		 * @param port 套接字的端口号
		 * @return
		 * @throws IOException
		 * @throws UnknownHostException
		 */
		public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
			return getSSLContext().getSocketFactory().createSocket(host, port);
		}

		/**
		 * @功能描述: 创建一个连接到给定主机的套接字和端口上
		 * 
		 * @param socket //给定的连接套接字
		 * @param host 创建套接字的主机名
		 * @param port 创建套接字的端口号
		 * @param autoClose 一个Boolean表示套接字是否可以被关闭
		 * @return
		 * @throws IOException
		 * @throws UnknownHostException
		 */
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
				UnknownHostException {
			return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
		}

		/**
		 * @功能描述: 继承自X509TrustManager，验证安全证书
		 */
		public class MyX509TrustManager implements X509TrustManager {
			/**
			 * Both checks go to the JVM's default X509 trust manager, built anew on each call.
			 */
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				defaultTrustManager().checkClientTrusted(chain, authType);
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				defaultTrustManager().checkServerTrusted(chain, authType);
			}

			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			// 使用JVM默认信任库校验证书
			static X509TrustManager defaultTrustManager() throws CertificateException {
				try {
					TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					// A null KeyStore makes the factory load the JVM's default trust store,
					// cacerts unless system properties name another.
					factory.init((KeyStore) null);
					for (TrustManager trustManager : factory.getTrustManagers()) {
						if (trustManager instanceof X509TrustManager) {
							return (X509TrustManager) trustManager;
						}
					}
				} catch (GeneralSecurityException e) {
					throw new CertificateException(e);
				}
				// Reached only when the factory yields no X509TrustManager.
				throw new CertificateException("No default X509TrustManager");
			}
		}

		/**
		 *
		 * 设置代理
		 * @return Proxy
		 *
		 */
		public static Proxy getProxy(){
			// Looks up the same DtaNode as initHttpsURLConnection and returns an HTTP proxy for
			// it, or null when the node has no proxy set.
			DtaInfo dtaInfo = DtaInfo.getInstance();
			DrqMsgInfo drqInfo = dtaInfo.getDrqInfo();
			String externalNodeName = drqInfo.getExternalNodeName();
			ESAdmin esAdmin = PoolOperate.getParmPool().getEsadmin();
			DtaParm dtaParm = esAdmin.getDtaParm(dtaInfo.getDtaName());
			DtaNode dtaNode = dtaParm.getDtaNodeMap().get(externalNodeName);
			// 设置代理
			if(dtaNode.isProxySet()){
				String proxyHost = dtaNode.getProxyHost();
				int proxyPort = dtaNode.getProxyPort();
				return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
			}
			return null;
		}
	}

	/**
	 * 读取服务器返回的指定响应头的值
	 */
	public String getrespHeader(String headName) {
        // Returns "" when no request has been made, the header is absent, or reading it throws.
        String ConType = "";
        try {
            if (method != null) {
                Header header = method.getResponseHeader(headName);
                if(header != null) {
                    ConType = header.getValue();
                }
            }
        } catch (Exception e) {
            return ConType;
        }
		return ConType;
	}

}
