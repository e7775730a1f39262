/*
 * Sends and receives files over an HTTP or HTTPS connection, working inside a transfer directory
 * built from the work directory and the DTA name. Sending writes a multipart/form-data body by
 * hand, one part per file, either to the supplied HTTPS connection or to a fresh HttpURLConnection
 * opened from the URL. Receiving reads an application/octet-stream response into memory and writes
 * it to one file, adding a date-time suffix when overwriting is off. The stored name goes into the
 * data pool field __GDTA_FORMAT[0].__GDTA_FILENAME[0], and each successful call writes a file log
 * entry. Sends fail with BaseException 10322 and receives with 10321; call close afterwards to
 * disconnect.
 */
package com.seltaza.starring.file.httpclient;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.FieldSDO;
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
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Whenever httpsConn is set, it is used in place of conn by every send, receive and header lookup.
 */
public class HttpFileClient {

	/** 读取超时 */
	protected int timeout = 50000;

	/**
	 * Each send made without httpsConn replaces this with a new connection opened from strUrl, and
	 * the receive methods then read the response from that connection.
	 */
	protected HttpURLConnection conn = null;
	protected HttpsURLConnection httpsConn = null;

	protected static final String USER_AGENT_VALUE = "Mozilla/4.0 (compatible; MSIE 6.0; Windows XP)";

	/**
	 * Request body stream of whichever connection the last send used.
	 */
	protected OutputStream out = null;

	/**
	 * When true the Connection header is Keep-Alive; otherwise it is Close.
	 */
	protected boolean isLong;
	protected String strUrl = null;

	FileLog log = new FileLog();
	/**
	 * Names are appended directly to this path, which ends with a separator, e.g. <work
	 * dir>/file/transfile/<DTA name>/.
	 */
	private String FilePath = SysDef.WORK_DIR + SysDef.FILE_SP + "file" + SysDef.FILE_SP + "transfile" + SysDef.FILE_SP
			+ DtaInfo.getInstance().getDtaName() + SysDef.FILE_SP;

	/**
	 * HTTP链接方式传输文件客户端构造方法
	 * 
	 * @param strUrl
	 *            地址
	 * @param isLong
	 *            是否为长连接
	 * @param conn
	 *            HttpURLConnection连接
	 */
	public HttpFileClient(String strUrl, Boolean isLong, HttpURLConnection conn) {
		this.strUrl = strUrl;
		// isLong is unboxed here, so a null Boolean throws NullPointerException.
		this.isLong = isLong;
		this.conn = conn;
	}

	/**
	 * HTTP链接方式传输文件客户端构造方法
	 * 
	 * @param strUrl
	 *            地址
	 * @param isLong
	 *            是否为长连接
	 * @param conn
	 *            HttpsURLConnection连接
	 */
	public HttpFileClient(String strUrl, Boolean isLong, HttpsURLConnection conn) {
		this.strUrl = strUrl;
		this.isLong = isLong;
		httpsConn = conn;
	}

	/**
	 * 取传输目录下的文件，文件须位于传输目录内
	 * 
	 * @param fileName
	 *            文件名
	 * @return 文件
	 */
	private File resolveFile(String fileName) throws IOException {
		// Both paths are made canonical, which resolves ".." segments and symbolic links, and are
		// then compared element by element. For example "../E/f" resolves beside the base
		// directory and is refused. The returned File keeps the path as given, not the canonical
		// one.
		File base = new File(FilePath).getCanonicalFile();
		File file = new File(FilePath + fileName);
		if (!file.getCanonicalFile().toPath().startsWith(base.toPath())) {
			throw new IOException("invalid file name: " + fileName);
		}
		return file;
	}

	/**
	 * 关闭连接
	 */
	public void close() {

		// Either connection may be null, so each one is checked on its own.
		if (null != conn) {
			conn.disconnect();
		}
		if (null != httpsConn) {
			httpsConn.disconnect();
		}
	}

	/**
	 * 发送一个文件
	 * 
	 * @param fileName
	 *            需要发送的文件名
	 */
	public void sendFile(String fileName) {

		String files = "";
		int len = 0;
		String end = "\r\n";
		String twoHyphens = "--";
		// The boundary is "----seltaza" followed by the current milliseconds; each delimiter line
		// written below puts "--" in front of it.
		String boundary = "----seltaza" + System.currentTimeMillis();

		try {
			URL url = new URL(strUrl);

			// 打开连接
			if (httpsConn != null) {
				// 长链接
				if (isLong) {
					httpsConn.setRequestProperty("Connection", "Keep-Alive");
				} else {
					httpsConn.setRequestProperty("Connection", "Close");
				}
				// 设置字符集
				httpsConn.setRequestProperty("Charset", "UTF-8");
				// 设置内容类型
				httpsConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
				// 设置超时时间
				httpsConn.setReadTimeout(timeout);
				// getOutputStream starts the request, so every header has to be set before this
				// line.
				out = httpsConn.getOutputStream();
			}
			// 否则为http链接
			else {

				// This replaces any conn passed to the constructor.
				conn = (HttpURLConnection) url.openConnection();
				// 设置是否向httpurlconnection输入、输出
				conn.setDoInput(true);
				// getOutputStream below requires doOutput to be true.
				conn.setDoOutput(true);
				// 设置是否使用缓存
				conn.setUseCaches(false);
				// 设置请求方式
				conn.setRequestMethod("POST");
				// 长链接
				if (isLong) {
					conn.setRequestProperty("Connection", "Keep-Alive");
				} else {
					conn.setRequestProperty("Connection", "Close");
				}
				// 设置字符集
				conn.setRequestProperty("Charset", "UTF-8");
				// 设置内容类型
				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
				// 设置超时时间
				conn.setReadTimeout(timeout);
				out = conn.getOutputStream();
			}

			DataOutputStream ds = new DataOutputStream(out);

			// A null or empty name still sends a body that holds only the closing boundary.
			if (!StringTool.isNullOrEmpty(fileName)) {
				// Each part is the delimiter line, a Content-Disposition line naming the file as
				// both form field and filename, a blank line, the raw bytes and a CRLF.
				ds.writeBytes(twoHyphens + boundary + end);
				// name是上传文件的表单名称，filename是上传文件的具体名称
				String str = "Content-Disposition: form-data; " + "name=\"" + fileName + "\"; filename=\"" + fileName
						+ "\"" + end;
				// 设置上传文件的头信息
				ds.writeBytes(str);
				// 设置上传文件的头信息
				ds.writeBytes(end);
				// 写入要传输的内容
				File sendFile = resolveFile(fileName);
				FileInputStream fStream = new FileInputStream(sendFile);
				// The finally block closes the local file even when writing to the connection
				// fails.
				try {
					int bufferSize = 1024;
					byte[] buffer = new byte[bufferSize];
					int length = -1;
					while ((length = fStream.read(buffer)) != -1) {
						ds.write(buffer, 0, length);
					}
				} finally {
					fStream.close();
				}
				ds.writeBytes(end);
				files += fileName + ";";
				// The logged size is the file's length on disk, narrowed to int by the compound
				// assignment.
				len += sendFile.length();
			}

			// The closing delimiter "--boundary--" marks the end of the last part.
			ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
			if (null != ds) {
				// Closing ds also closes out, the connection's request stream.
				ds.flush();
				// 关闭流
				ds.close();
			}

			// The log entry records the directory, the names each followed by ";", and the total
			// byte count.
			log.writeFileLog("HttpFileCli", FileLog.CLIENT, "", 0, FileLog.SEND, FilePath, files, len, true);

		} catch (Exception e) {
			// Any failure, including a malformed URL, an I/O error or a name refused by
			// resolveFile, is reported as 10322 with the name and the message.
			throw new BaseException("10322", new Object[] { fileName, e.getMessage() });
		}

	}

	/**
	 * 发送多个文件
	 * 
	 * @param fileNames
	 *            需要发送的多个文件名
	 */
	public void sendFile(String[] fileNames) {

		String files = "";
		int len = 0;
		String end = "\r\n";
		String twoHyphens = "--";
		String boundary = "----seltaza" + System.currentTimeMillis();
		try {
			URL url = new URL(strUrl);

			// 打开连接
			if (httpsConn != null) {
				// 长链接
				if (isLong) {
					httpsConn.setRequestProperty("Connection", "Keep-Alive");
				} else {
					httpsConn.setRequestProperty("Connection", "Close");
				}
				// 设置字符集
				httpsConn.setRequestProperty("Charset", "UTF-8");
				// 设置内容类型
				httpsConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
				// 设置超时时间
				httpsConn.setReadTimeout(timeout);
				out = httpsConn.getOutputStream();
			}
			// 否则为http链接
			else {

				conn = (HttpURLConnection) url.openConnection();
				// 设置是否向httpurlconnection输入、输出
				conn.setDoInput(true);
				conn.setDoOutput(true);
				// 设置是否使用缓存
				conn.setUseCaches(false);
				// 设置请求方式
				conn.setRequestMethod("POST");
				// 长链接
				if (isLong) {
					conn.setRequestProperty("Connection", "Keep-Alive");
				} else {
					conn.setRequestProperty("Connection", "Close");
				}
				// 设置字符集
				conn.setRequestProperty("Charset", "UTF-8");
				// 设置内容类型
				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
				// 设置超时时间
				conn.setReadTimeout(timeout);
				out = conn.getOutputStream();
			}

			DataOutputStream ds = new DataOutputStream(out);

			// Empty names and missing files are skipped without error, so the body may hold fewer
			// parts than names, or none at all.
			for (String filename : fileNames) {
				if (!StringTool.isNullOrEmpty(filename)) {
					// A name outside the transfer directory throws here and aborts the whole send,
					// not just this part.
					File file = resolveFile(filename);
					if (file.exists()) {
						ds.writeBytes(twoHyphens + boundary + end);
						// name是上传文件的表单名称，filename是上传文件的具体名称
						String str = "Content-Disposition: form-data; " + "name=\"" + filename + "\"; filename=\""
								+ filename + "\"" + end;
						// 设置上传文件的头信息
						ds.writeBytes(str);
						// 设置上传文件的头信息
						ds.writeBytes(end);
						// 写入要传输的内容
						FileInputStream fStream = new FileInputStream(file);
						try {
							int bufferSize = 1024;
							byte[] buffer = new byte[bufferSize];
							int length = -1;
							while ((length = fStream.read(buffer)) != -1) {
								ds.write(buffer, 0, length);
							}
						} finally {
							fStream.close();
						}
						ds.writeBytes(end);
						files += filename + ";";
						len += file.length();
					}

				}

			}

			ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
			if (null != ds) {
				ds.flush();
				// 关闭流
				ds.close();
			}
			if (null != out) {
				out.close();
			}

			log.writeFileLog("HttpFileCli", FileLog.CLIENT, "", 0, FileLog.SEND, FilePath, files, len, true);

		} catch (Exception e) {
			// 告知出错文件名
			String filename = "";
			// The error always names the first entry, even when a later file failed; an empty
			// array gives an empty name.
			if (fileNames.length > 0) {
				filename = fileNames[0];
			}
			throw new BaseException("10322", new Object[] { filename, e.getMessage() });
		}
	}

	/**
	 * http接收文件
	 * @param fileName 接收文件名
	 */
	public void recvFile(String fileName) {
		String ConType = null;
		int len = 0;

		// Set below from the config key httpftp.<lowercased DTA name>.isOverwriteExistsFile;
		// parseBoolean turns a missing key into false, so by default an existing file is kept and
		// the new one is renamed.
		boolean coverfile = false;
		// 记录文件名
		String logFiles = "";
		DtaInfo dtainfo = DtaInfo.getInstance();
		InputStream in = null;
		try {

			// 写日志
			TransLog.getInstance().info("客户端接收文件开始");

			// 设置-通讯配置信息-是否覆盖同名文件
			coverfile = Boolean
					.parseBoolean(ResPool.configMap.get("httpftp." + dtainfo.getDtaName().toLowerCase() + ".isOverwriteExistsFile"));

			// Clears any names already in the first __GDTA_FORMAT entry before the response is
			// read, so after a failed receive the field holds no stale name.
			FieldSDO fieldSDO = (EPOper.getCompArray(dtainfo.getTpId(), "__GDTA_FORMAT").get(0))
					.getItemList().get("__GDTA_FILENAME");
			if (fieldSDO != null) {
				fieldSDO.get().clear();
			}
			int status = 400;
			// 获取返回信息
			if (httpsConn != null) {
				// getResponseCode sends the request if it has not been sent yet. For HTTP the
				// connection is the one the last sendFile opened, or the one passed in if no send
				// came first.
				status = httpsConn.getResponseCode();
				ConType = httpsConn.getContentType();
				in = httpsConn.getInputStream();
			} else {
				// getInputStream throws IOException for error statuses such as 404, so the handler
				// below reports those before the status check runs.
				status = conn.getResponseCode();
				ConType = conn.getHeaderField("Content-type");
				in = conn.getInputStream();
			}

			// 判断状态码
			if (200 != status) {
				// Only exactly 200 passes. This exception is caught by the handler below and
				// rethrown as 10321 carrying its message.
				throw new BaseException("10309", new Object[] { fileName });
			}

			// 判断收到的内容是否为文件流
			if (StringTool.isNullOrEmpty(ConType) || !ConType.toUpperCase().contains("application/octet-stream".toUpperCase())) {
				// The match ignores case and checks for a substring, so "application/octet-stream;
				// charset=..." passes, while a missing header fails.
				throw new BaseException("10321", new Object[] { fileName, "不是octet-stream" });
			}

			// 设置要接收的文件名
			if (StringTool.isNullOrEmpty(fileName)) {
				throw new BaseException("10321", new Object[] { "fileName", "application/octet-stream类型接收文件名为空" });
			}
			// Called only for its check: a name that escapes the directory throws here before any
			// directory is created.
			resolveFile(fileName);

			File file = new File(FilePath + fileName);
			// Names may include subdirectories, e.g. "in/a.txt", so missing parent directories are
			// created first.
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}

			// 接收文件
			ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			int rc = 0;
			while ((rc = in.read(buff, 0, 1024)) > 0) {
				len += rc;
				swapStream.write(buff, 0, rc);
			}
			byte[] bytes = swapStream.toByteArray();

			// For example, "data.txt" becomes "data-<date time>.txt", "a.b.txt" becomes
			// "a.b-<date time>.txt" and "data" becomes "data-<date time>".
			if (file.exists() && !coverfile) {
				// 不覆盖同名文件时，文件名加时间后缀
				String[] files = fileName.split("\\.");
				// split drops trailing empty strings, so "a." becomes "a-<date time>" without its
				// dot, and ".cfg" splits into "" and "cfg", giving "-<date time>.cfg".
				if (files.length > 1) {
					files[files.length - 2] += "-" + DateTool.getCurDateTimeSeparator();
				} else {
					files[0] += "-" + DateTool.getCurDateTimeSeparator();
				}
				fileName = "";
				for (int j = 0; j < files.length - 1; j++) {
					fileName += files[j] + ".";
				}
				fileName += files[files.length - 1];
				// The renamed name is checked against the transfer directory again before writing,
				// and it replaces fileName for the data pool entry that follows.
				FileTool.writeFile(resolveFile(fileName), bytes);
				logFiles += fileName + ";";

			} else {
				// 生成接收文件
				FileTool.writeFile(file, bytes);
				logFiles += fileName;
			}
			// 记录接收文件名
			EPOper.put(DtaInfo.getInstance().getTpId(), "__GDTA_FORMAT[0].__GDTA_FILENAME[0]", fileName);

			if (null != swapStream) {
				swapStream.close();
			}

			// 写文件日志
			log.writeFileLog("HttpFileCli", FileLog.CLIENT, "", 0, FileLog.RECV, FilePath, logFiles, len, true);

		} catch (Exception e) {
			// Any failure, including the 10309 and 10321 thrown above, is rethrown as 10321 with
			// the requested name and the inner message.
			throw new BaseException("10321", new Object[] { fileName, e.getMessage() });
		} finally {
			// The response stream is closed on every path; an error from close is ignored so it
			// cannot replace the original exception.
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

	}

	/**
	 * http接收文件
	 * @param fileNames 接收文件名String[]
	 */
	public void recvFile(String[] fileNames){
		// 响应头ContentType
		String ConType ="";
		String fileName = "";
		// 记录文件名及文件大小
		String logFiles = "";
		// Here len counts the non-empty names, not bytes; fileLen holds the received byte count.
		int len = 0,fileLen = 0;
		
		boolean coverfile = false;
		DtaInfo dtainfo = DtaInfo.getInstance();
		InputStream in = null;
		try {

			// 写日志
			TransLog.getInstance().info("客户端接收文件开始");

			// 设置-通讯配置信息-是否覆盖同名文件
			coverfile = Boolean
					.parseBoolean(ResPool.configMap.get("httpftp." + dtainfo.getDtaName().toLowerCase() + ".isOverwriteExistsFile"));

			FieldSDO fieldSDO = (EPOper.getCompArray(dtainfo.getTpId(), "__GDTA_FORMAT").get(0))
					.getItemList().get("__GDTA_FILENAME");
			if (fieldSDO != null) {
				fieldSDO.get().clear();
			}
			int status = 500;
			// 获取返回信息
			if (httpsConn != null) {
				status = httpsConn.getResponseCode();
				ConType = httpsConn.getContentType();
				in = httpsConn.getInputStream();
			} else {
				status = conn.getResponseCode();
				ConType = conn.getHeaderField("Content-type");
				in = conn.getInputStream();
			}

			// 判断状态码
			if (200 != status) {
				// Unlike the single-name version, the detail holds the literal "FileName" and the
				// status; the handler below rewraps it anyway.
				throw new BaseException("10321", new Object[] { "FileName", "status:" + status });
			}

			// 判断收到的内容是否为文件流
			if (StringTool.isNullOrEmpty(ConType) || !ConType.toUpperCase().contains("application/octet-stream".toUpperCase())) {
				throw new BaseException("10321", new Object[] { "FileName", "ContentType:"+ConType });
			}

			// 判断要下载的文件名是否为空,取最后一个非空的为下载文件名
			for(String filename : fileNames){
				if(!StringTool.isNullOrEmpty(filename)){
					// For example {"a.txt", "", "b.txt"} gives fileName "b.txt" and len 2; only
					// one file is written, because the response is a single stream.
					fileName = filename;
					len++;
				}
			}
			if(len ==0){
				throw new BaseException("10321", new Object[] { "fileName", "application/octet-stream类型接收文件名为空" });
			}
			// Called only for its check, as in the single-name version.
			resolveFile(fileName);
			
			File file = new File(FilePath + fileName);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}

			// 接收文件
			ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			int rc = 0;
			while ((rc = in.read(buff, 0, 1024)) > 0) {
				fileLen += rc;
				swapStream.write(buff, 0, rc);
			}
			byte[] bytes = swapStream.toByteArray();

			// 如果同名文件存在，检查是否覆盖或者重命名
			if (file.exists() && !coverfile) {
				// 不覆盖同名文件时，文件名加时间后缀
				String[] files = fileName.split("\\.");
				if (files.length > 1) {
					files[files.length - 2] += "-" + DateTool.getCurDateTimeSeparator();
				} else {
					files[0] += "-" + DateTool.getCurDateTimeSeparator();
				}
				fileName = "";
				for (int j = 0; j < files.length - 1; j++) {
					fileName += files[j] + ".";
				}
				fileName += files[files.length - 1];
				FileTool.writeFile(resolveFile(fileName), bytes);
				logFiles += fileName + ";";
			}else {
				// 生成接收文件 
				FileTool.writeFile(file, bytes);
				logFiles += fileName;
			}
			// 记录接收文件名  
			EPOper.put(DtaInfo.getInstance().getTpId(), "__GDTA_FORMAT[0].__GDTA_FILENAME[0]", fileName);

			if (null != swapStream) {
				swapStream.close();
			}
			// 更新drq状态
			DtaInfo.getInstance().getDrqInfo().setisFile(true);
			// 写文件日志
			log.writeFileLog("HttpFileCli", FileLog.CLIENT, "", 0, FileLog.RECV, FilePath, logFiles, fileLen, true);

		} catch (Exception e) {
			// 告知出错文件名，取第一个文件名
			String filename = "";
			// Reports the first entry even when that entry is empty or is not the name that was
			// received.
			if(fileNames.length>0){
				filename = fileNames[0];
			}
			throw new BaseException("10321", new Object[] { filename, e.getMessage() });
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		
	}
	
	/**
	 * 获取消息头信息（可在关闭前获取故障信息）
	 * 
	 * @param headName
	 *            消息头名称
	 * @return 消息头的值
	 */
	public String getRespHeader(String headName) {
		// Returns "" when there is no connection or the lookup throws, and null when
		// getHeaderField finds no such header.
		String ConType = "";
		try {

			// 获取响应头
			if (httpsConn != null) {
				ConType = httpsConn.getHeaderField(headName);
			} else if (conn != null) {
				ConType = conn.getHeaderField(headName);
			}
		} catch (Exception e) {
		}

		return ConType;
	}

	/**
	 * After an HTTP send this is the connection that send opened, not necessarily the one given to
	 * the constructor.
	 */
	public HttpURLConnection getConn() {
		return conn;
	}

	public void setConn(HttpURLConnection conn) {
		this.conn = conn;
	}

	public HttpsURLConnection getHttpsConn() {
		return httpsConn;
	}

	/**
	 * A non-null value makes every later send, receive and header lookup use this connection
	 * instead of conn.
	 */
	public void setHttpsConn(HttpsURLConnection httpsConn) {
		this.httpsConn = httpsConn;
	}
}
