/*
 * Acts as the HTTP client side of a channel built on Apache HttpClient. connect composes the
 * target URL. send prepares a POST carrying the raw bytes, and receive executes it, rejects any
 * status other than 200, copies the response headers into the data pool and returns the body. The
 * sendFile variants post files from the per-channel transfer directory as multipart bodies and
 * keep the response, and recvFile then saves that response to the same directory. Because the
 * response field is shared, connect must come before send or sendFile, and recvFile and
 * getrespHeader read whatever response the last call left.
 */
package com.seltaza.starring.dta.protocol.http;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.datapool.HttpHeaderOper;
import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.FileLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.util.DateTool;
import com.seltaza.starring.util.FileTool;
import com.seltaza.starring.util.StringTool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * http通讯类，使用第三方apache插件
 */
public class ApacheHttpClientComm implements IComm {
	/** 等待时间*/
	private int					timeout	= 5000;
	/** HttpClient对象*/
	private HttpClient			httpClient	= null;
	/** 返回的响应*/
	private HttpResponse		response	= null;
	/** POST请求对象 */
	private HttpPost            post        = null;
	/** 是否为长连接*/
	private boolean             isLong;
	/** URL地址   */
	private String              strUrl      = null;
	/** 日志文件  */
	FileLog                    log         = new FileLog();

	/**
	 * Only sendFile reads this flag, to choose its Connection header; receive always sends
	 * Connection close.
	 */
	@Override
	public void init(boolean isLong) {		
		this.isLong = isLong;
	}

	@Override
	public void term() {
	}

	@Override
	public void connect(String ipAddress, int port,String url, int timeOut) {
		timeout = timeOut;
		if (url.startsWith("/")) {
			url=url.substring(1);
		}
		if (port>0) {
			strUrl = String.format("http://%s:%d/%s", ipAddress,port,url);
		}else if (StringTool.isNullOrEmpty(ipAddress)) {
	        strUrl = String.format("http://%s", url); 
         }else {
        	strUrl = String.format("http://%s/%s", ipAddress,url);
         }	
		// The peer host and port are recorded on the shared DtaInfo instance, even when port is
		// zero.
		DtaInfo.getInstance().setThirdIp(ipAddress);
		DtaInfo.getInstance().setThirdPort(port);
	}

	@Override
	public void close() {
		// Aborting the stored POST stops any request still in progress on it.
		if (null != post ) {
			post.abort();
		}
		if (null != httpClient) {
		}
	}

	@Override
	public boolean check(String ipAddress, int port) {
		return false;
	}
	
	@Override
	public void send(String svcName, byte[] sendByte, int len) {
		// A fresh HttpClient is built on every send, so the timeout from connect and any proxy
		// from HttpTool apply to each request. When HttpTool gives no proxy, the request goes
		// direct.
		HttpHost proxy = HttpTool.getHttpHost();
		RequestConfig config =null;
		if (proxy == null) {
			config = RequestConfig.custom()
					.setConnectTimeout(timeout).setSocketTimeout(timeout)
					.build();
		}else{
			config = RequestConfig.custom()
					.setProxy(proxy)
					.setConnectTimeout(timeout).setSocketTimeout(timeout)
					.build();
		}
		httpClient = HttpClientBuilder.create()
				.setDefaultRequestConfig(config).build();		
		// Nothing goes out here: the POST is only stored for receive to execute. The len argument
		// is not used, and the whole sendByte array becomes the body.
		post = new HttpPost(strUrl);	
		post.setEntity(new ByteArrayEntity(sendByte));			
	}

	@Override
	public byte[] receive(String svcName, int timeout) {
		byte[] responseData = null;
		HashMap<String,String> map = new HashMap<String,String>();
		HttpHeaderOper httpHeaderOper = new HttpHeaderOper();
		int readLen = 0;
		try {
			// The request is executed only while no response is held. A response left by an
			// earlier call is reused instead of sending again. The timeout parameter shadows the
			// field and is not used. Connection close is merged into the headers that
			// HttpHeaderOper supplies, and they are set on the POST before it runs.
			if(response == null){
				map.put("Connection","close");
				Map<String,String> httpHeaderMap = httpHeaderOper.addHttpHeader(map);
				Iterator<Map.Entry<String, String>> it = httpHeaderMap.entrySet().iterator();
				while (it.hasNext()) {
					 Map.Entry<String,String> entry = it.next();
					 String key = entry.getKey();
					 String value = entry.getValue();
					 post.setHeader(key, value);
				}	
				response = httpClient.execute(post);
			}
	// Any status other than 200 raises error 11118 with the URL and the code, before headers or
	// body are read.
	int statusCode = response.getStatusLine().getStatusCode();			
	if (statusCode != HttpStatus.SC_OK){
		throw new BaseException("11118", new Object[] { strUrl, statusCode, "not 200" });
	}
	HttpEntity entity = response.getEntity();
	HashMap<String, String> toSdoMap = new HashMap<String, String>();
	// Response headers are collected by name, so a repeated name keeps only its last value. The
	// map is then handed to the data pool through setToCompSDO.
	Header[] headers = response.getAllHeaders();
	for (Header header:headers) {
		String key = header.getName();
		String value = header.getValue();
		toSdoMap.put(key, value);
	}
	httpHeaderOper.setToCompSDO(toSdoMap);		
	// A response with no entity yields null rather than an empty array.
	if (entity != null) {						
		responseData = EntityUtils.toByteArray(entity);						
	}							
		}catch (ClientProtocolException e) {
			 // Protocol and I/O failures both become 11118, with an empty status slot and the
			 // cause's message.
			 throw new BaseException("11118", e, new Object[] { strUrl, "", e.getMessage() });
		} catch (IOException e) {
			 throw new BaseException("11118", e, new Object[] { strUrl, "", e.getMessage() });
		}finally{
			// The connection is released whether or not execution succeeded, after EntityUtils has
			// already read the body.
			if (post != null) {
				post.releaseConnection();		
			}
		}
		return responseData;
	}
	
	@Override
	public void sendFile(String fileName) {
		String  files = "";
		int len = 0;

		try {
			// Names are resolved under WORK_DIR/file/transfile/<dtaName>/, the same directory
			// recvFile writes into.
			String FilePath = SysDef.WORK_DIR + SysDef.FILE_SP + "file"
					+ SysDef.FILE_SP + "transfile" + SysDef.FILE_SP
					+ DtaInfo.getInstance().getDtaName() + SysDef.FILE_SP;
			HttpHost proxy = HttpTool.getHttpHost();
			RequestConfig config = null;
			if (proxy == null) {
				config = RequestConfig.custom().setConnectTimeout(timeout)
						.setSocketTimeout(timeout).build();
			} else {
				config = RequestConfig.custom().setProxy(proxy)
						.setConnectTimeout(timeout).setSocketTimeout(timeout)
						.build();
			}

			httpClient = HttpClientBuilder.create()
					.setDefaultRequestConfig(config).build();

			post = new HttpPost(strUrl);

			// Unlike receive, this Connection header follows the flag given to init.
			if (isLong) {
				post.setHeader("Connection", "Keep-Alive");
			} else {
				post.setHeader("Connection", "Close");
			}
			
			post.setHeader("Charset", "UTF-8");
			post.setHeader("Content-Type", "multipart/form-data;");
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();

			// With an empty name the request still goes out, with an empty multipart body, and the
			// log shows no files and length 0.
			if (!StringTool.isNullOrEmpty(fileName)) {// 处理文件

				File file = fileInDir(FilePath, fileName);
				// fileInDir throws if the name resolves outside the transfer directory, and the
				// catch below reports that as 10322.
				builder.addBinaryBody("name=\"File\"; filename=\"" + fileName
						+ "\"", file);
				// files gathers names, each followed by a semicolon, and len sums their byte
				// sizes; both are used only for the transfer log.
				files = files + fileName + ";";
				len = (int) (len + file.length());
			}

			// 将文件加入HTTP请求体
			post.setEntity(builder.build());
			// 执行post请求
			response = httpClient.execute(post);
			FileLog log = new FileLog();
			log.writeFileLog("HttpFileCli", 2,
					"", 0, 1, FilePath, files, len, true);
		} catch (Exception e) {
			 // Any failure, whether the path check or the request execution, becomes 10322 with
			 // the file name and the message.
			 throw new BaseException("10322", new Object[] { fileName,e.getMessage()});
		}

	}
	
	@Override
	public void sendFile(String[] fileNames) {
		String files = "";
		int len = 0;
		try {
			TransLog.getInstance().info("客户端发送文件开始");
			String FilePath = SysDef.WORK_DIR + SysDef.FILE_SP + "file"
					+ SysDef.FILE_SP + "transfile" + SysDef.FILE_SP
					+ DtaInfo.getInstance().getDtaName() + SysDef.FILE_SP;

			// This variant builds a DefaultHttpClient with no RequestConfig, so the connect
			// timeout and the HttpTool proxy used by the single-file variant do not apply.
			httpClient = new DefaultHttpClient();

			post = new HttpPost(strUrl);

			if (isLong) {
				post.setHeader("Connection", "Keep-Alive");
			} else {
				post.setHeader("Connection", "Close");
			}

			post.setHeader("Charset", "UTF-8");
			post.setHeader("Content-Type", "multipart/form-data;");
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();

			for (String filename : fileNames) {// 处理文件

				if (!StringTool.isNullOrEmpty(filename)) {
					File file = fileInDir(FilePath, filename);
					// Empty names and files that do not exist are skipped with no error. Each
					// existing file becomes a part whose field name is its file name.
					if (file.exists()) {
						builder.addPart(filename, new FileBody(file));// 以文件名作为表单字段名
						files = files + filename + ";";
						len = (int) (len + file.length());
					}
				}
			}

			// 读取文件数组 并 加入HTTP文件列表
			post.setEntity(builder.build());
			// 执行post请求
			response = httpClient.execute(post);
			log.writeFileLog("HttpFileCli", 2,
					"", 0, 1, FilePath, files, len, true);
		} catch (Exception e) {
			String filename = "";
			// Errors report the first name in the array, or an empty string if the array is empty.
			if (fileNames.length > 0) {
				filename = fileNames[0];
			}
			throw new BaseException("10322", new Object[] { filename,e.getMessage()});
		}
	}
	
	@Override
	public void recvFile(String fileName) {
		String ConType="";
		String logFiles = "";
		int fileLen = 0;
		boolean coverfile = false;
		DtaInfo dtainfo = DtaInfo.getInstance();
		try {
			TransLog.getInstance().info("客户端接收文件开始");
			String FilePath = SysDef.WORK_DIR + SysDef.FILE_SP + "file"
					+ SysDef.FILE_SP + "transfile" + SysDef.FILE_SP
					+ DtaInfo.getInstance().getDtaName() + SysDef.FILE_SP;
			// The filename field of the first __GDTA_FORMAT entry is cleared first, so a call that
			// saves nothing leaves it empty rather than holding an earlier name. That entry must
			// exist.
			FieldSDO fieldSDO = ((EPOper.getCompArray(dtainfo.getTpId(),"__GDTA_FORMAT").get(0))).getItemList().get("__GDTA_FILENAME");
			if(fieldSDO != null){
				fieldSDO.get().clear();				
			}
			// This reads the response stored by the last sendFile or receive, so one of those must
			// run first. The overwrite setting below comes from the config key httpftp.<lowercased
			// dtaName>.isOverwriteExistsFile, and a missing key parses as false.
			HttpEntity entity = response.getEntity();

			// 是否覆盖原文件，默认不覆盖
			coverfile = Boolean.parseBoolean((ResPool.configMap
					.get("httpftp." + dtainfo.getDtaName().toLowerCase()
							+ ".isOverwriteExistsFile")));

			// 判断响应内容类型是不是文件流
			ConType = entity.getContentType().getValue();
			// Only a body whose content type contains application/octet-stream, in any letter
			// case, is saved. Any other type returns without writing anything and without error.
			if (!StringTool.isNullOrEmpty(ConType)
					&& ConType.toUpperCase().contains(
							"application/octet-stream".toUpperCase())) {
				if (!StringTool.isNullOrEmpty(fileName)) {

					File file = fileInDir(FilePath, fileName);

					// Missing parent directories are created before writing.
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}

					InputStream in = entity.getContent();
					// The whole body is buffered in memory, with fileLen counting the bytes read,
					// before anything is written.
					ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
					byte[] buff = new byte[1024];
					int rc = 0;
					while ((rc = in.read(buff, 0, 1024)) > 0) {
						fileLen += rc;
						swapStream.write(buff, 0, rc);
					}
					byte[] bytes = swapStream.toByteArray();
					// When the file exists and overwriting is off, a timestamp is appended to the
					// second-to-last dot segment, so report.txt becomes report-<timestamp>.txt and
					// a.b.c becomes a.b-<timestamp>.c. A name with no dot is kept as it is, so the
					// existing file is written over.
					if (file.exists() && !coverfile) {// 存在文件修改文件名
						String[] files = fileName.split("\\.");
						if (files.length > 1) {
							files[files.length - 2] = files[files.length - 2]
									+ "-"
									+ DateTool.getCurDateTimeSeparator();
						}
						fileName = "";
						for (int j = 0; j < (files.length - 1); j++) {
							fileName = fileName + files[j] + ".";
						}
						fileName = fileName + files[files.length - 1];

						FileTool.writeFile(
								new File(FilePath + fileName), bytes);
						logFiles = logFiles + fileName + ";";
					} else {// 覆盖原文件或不存在文件
						FileTool.writeFile(file, bytes);
						logFiles = logFiles + fileName;
					}
					// The stored name is the final one, timestamped if it was renamed, so later
					// steps see where the data went.
					EPOper.put(DtaInfo.getInstance().getTpId(), "__GDTA_FORMAT[0].__GDTA_FILENAME[0]", fileName);
					if (swapStream != null) {
						swapStream.close();
					}
					if (in != null) {
						in.close();
					}
					dtainfo.getDrqInfo().setisFile(true);

					log.writeFileLog("HttpFileCli", 2,
							"", 0, 2, FilePath, logFiles, fileLen, true);	
				} else {
					// An octet-stream body with no target name is an error. The catch below wraps
					// this exception again as 10321, with fileName and the message.
					throw new BaseException(
							"10321",
							new Object[] { "fileName",
									"application/octet-stream\u7c7b\u578b\u63a5\u6536\u6587\u4ef6\u540d\u4e3a\u7a7a" });
				}
			}
		} catch (Exception e) {
			 throw new BaseException("10321", new Object[] {
						fileName,e.getMessage()});
		}	
		
	}

	@Override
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
			String FilePath = SysDef.WORK_DIR + SysDef.FILE_SP + "file"
					+ SysDef.FILE_SP + "transfile" + SysDef.FILE_SP
					+ DtaInfo.getInstance().getDtaName() + SysDef.FILE_SP;
			FieldSDO fieldSDO = ((EPOper
					.getCompArray(dtainfo.getTpId(), "__GDTA_FORMAT").get(0)))
					.getItemList().get("__GDTA_FILENAME");
			if (fieldSDO != null) {
				fieldSDO.get().clear();
			}
			HttpEntity entity = response.getEntity();

			// 是否覆盖原文件，默认不覆盖
			coverfile = Boolean.parseBoolean((ResPool.configMap
					.get("httpftp." + dtainfo.getDtaName().toLowerCase()
							+ ".isOverwriteExistsFile")));

			// 判断响应内容类型是不是文件流
			ConType = entity.getContentType().getValue();
			if (!StringTool.isNullOrEmpty(ConType)
					&& ConType.toUpperCase().contains(
							"application/octet-stream".toUpperCase())) {
				// The target is the last non-empty name in the array; len only counts non-empty
				// names to detect an array with none. Example: {"a.txt", "", "b.txt"} saves the
				// body as b.txt.
				for (String filename : fileNames) {
					if (!StringTool.isNullOrEmpty(filename)) {
						fileName = filename;
						len++;
					}
				}
				if (len != 0) {

					File file = fileInDir(FilePath, fileName);
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}

					InputStream in = entity.getContent();
					ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
					byte[] buff = new byte[1024];
					int rc = 0;
					while ((rc = in.read(buff, 0, 1024)) > 0) {
						fileLen += rc;
						swapStream.write(buff, 0, rc);
					}

					byte[] bytes = swapStream.toByteArray();
					// 存在文件
					if (file.exists() && !coverfile) {// 存在文件修改文件名
						// This uses the same timestamp renaming as the single-name variant when
						// the file exists and overwriting is off.
						String[] files = fileName.split("\\.");
						if (files.length > 1) {
							files[files.length - 2] = files[files.length - 2]
									+ "-"
									+ DateTool.getCurDateTimeSeparator();
						}
						fileName = "";
						for (int j = 0; j < (files.length - 1); j++) {
							fileName = fileName + files[j] + ".";
						}
						fileName = fileName + files[files.length - 1];
						FileTool.writeFile(
								new File(FilePath + fileName), bytes);
						logFiles = logFiles + fileName + ";";
					} else {// 覆盖原文件或不存在文件
						FileTool.writeFile(file, bytes);
						logFiles = logFiles + fileName;
					}
					EPOper.put(
							DtaInfo.getInstance().getTpId(),
							"__GDTA_FORMAT[0].__GDTA_FILENAME[0]",
							fileName);
					if (swapStream != null) {
						swapStream.close();
					}
					if (in != null) {
						in.close();
					}

					dtainfo.getDrqInfo().setisFile(true);
					FileLog log = new FileLog();
					log.writeFileLog("HttpFileCli", 2,
							"", 0, 2, FilePath, logFiles, fileLen, true);
				} else {
					throw new BaseException(
							"10321",
							new Object[] { "fileName",
									"application/octet-stream\u7c7b\u578b\u63a5\u6536\u6587\u4ef6\u540d\u4e3a\u7a7a" });
				}
			}
		} catch (Exception e) {
			String filename = "";
			// Errors report the first name in the array, or an empty string if the array is empty.
			if (fileNames.length > 0) {
				filename = fileNames[0];
			}
			throw new BaseException("10321", new Object[] { filename,e.getMessage() });
		}
	}

	@Override
	public ICommSession getICommSession() {
		// No session is kept on the client side, and the setter below ignores its argument.
		return null;
	}

	@Override
	public void setICommSession(ICommSession iCommSession) {
	
	}

	@Override
	public String getrespHeader(String headName) {
		String ConType="";
		try {
			// Returns an empty string when no response is held, when the header is absent, or when
			// the lookup throws. With repeated headers, the first value wins.
			if(response != null){
				Header header = response.getFirstHeader(headName);
				if (header != null) {
					ConType = header.getValue();
				}
			}
		}catch(Exception e) {
			return ConType;
		}
		return ConType;
	}

	private static File fileInDir(String dir, String name) throws IOException {
		// Both paths are made canonical so that .. segments and links are resolved before
		// comparing. Example: name ../x.txt resolves above dir and raises IOException.
		File file = new File(dir + name);
		String base = new File(dir).getCanonicalPath();
		// The canonical form drops the trailing separator, so it is added back. Without it, a
		// sibling directory such as dir/ab would pass a prefix check against dir/a.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("file path outside transfer directory: " + name);
		}
		return file;
	}
}
