/*
 * Client side of a chunked file-transfer protocol over one TCP socket: it uploads a local file to
 * a server or downloads one from it, optionally encrypting, compressing, signing, rate-limiting
 * and resuming. Before an upload the file is encrypted and then compressed into suffixed side
 * files. Each chunk then goes out behind a header built by FileUtil, and the client waits for a
 * fixed-size acknowledgement before sending the next. A download repeatedly requests the chunk at
 * the current offset, writes it in place, and on completion decompresses, decrypts and checks the
 * signature in the reverse order. Resumable transfers persist "offset|taskNo|signature" in a
 * ".last" side file after every chunk. Progress is published to a shared FileInfoBean map keyed by
 * task number.
 */
package com.seltaza.starring.file.client;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.file.server.FileInfoBean;
import com.seltaza.starring.file.util.FileKeyWords;
import com.seltaza.starring.file.util.FileUtil;
import com.seltaza.starring.file.util.ISignImpl;
import com.seltaza.starring.file.util.ParamUtil;
import com.seltaza.starring.file.util.SysUtil;
import com.seltaza.starring.log.FileLog;
import com.seltaza.starring.util.StringTool;
import com.seltaza.starring.util.TypeConversion;
import com.seltaza.starring.util.compress.ICompress;
import com.seltaza.starring.util.compress.ZCompress;
import com.seltaza.starring.util.encrypt.DesUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance holds a single connection and per-transfer state (socket, open file, task number,
 * buffers, chunk sizes) in fields that every send or receive overwrites, so one instance should
 * run one transfer at a time. The boolean flags must be set before calling sendFile or recvFile,
 * because each call reads them at the start and threads them into every request header.
 */
@SuppressWarnings("unused")
public class FSClient {

	// 传输文件变量
	private String ipAddress = null; // IP地址
	private int port = 0; // 端口号
	/**
	 * Opened lazily by connect(), reused while still open, and handed to FileUtil.releaseRes at
	 * the end of each transfer.
	 */
	private Socket socketConn = null; // 套接字
	/**
	 * Chunk size for uploads. sendFile lowers it to the socket send-buffer size or to the file
	 * length when either is smaller, and the speed limiter trims it temporarily; because it is a
	 * field, a reduced value carries over to later sends on the same instance.
	 */
	private int SENDDATALEN = 8192; // 发送报文方文件数据长度
	/**
	 * Chunk size requested per download round; lowered to the socket receive-buffer size when that
	 * is smaller and trimmed by the speed limiter like SENDDATALEN.
	 */
	private int RECVDATALEN = 8192; // 接收方文件数据长度
	/**
	 * Default send directory under the working directory; passed to FileUtil before every transfer
	 * whenever it is non-empty.
	 */
	private String sendPath = SysUtil.getWorkDir() + File.separator + "file"
			+ File.separator + "send" + File.separator; // 发送文件路径
	/**
	 * Default receive directory, handled the same way as sendPath.
	 */
	private String recvPath = SysUtil.getWorkDir() + File.separator + "file"
			+ File.separator + "receive" + File.separator; // 接收文件路径
	/**
	 * Socket read timeout in milliseconds; setTimeout converts from seconds, and zero or a
	 * negative value makes connect() use 30000 ms.
	 */
	private int timeout = 0;// 超时时间

	// 字段操作标识
	private String SENDFLAG = "R"; // 发送方标识
	/**
	 * Flag placed in download request headers; SENDFLAG goes in upload headers.
	 */
	private String RECVFLAG = "S"; // 接收方标识
	/**
	 * Together with fileLenBuf, dataLenBuf and tmpBuf this forms the fixed 45-byte response header
	 * (1 + 11 + 11 + 22) read after every request; the first byte is '0' on success.
	 */
	private byte[] retCodeBuf = new byte[1]; // 错误代码
	/**
	 * Eleven-character file length field of a response; recvFile strips every non-digit before
	 * parsing it.
	 */
	private byte[] fileLenBuf = new byte[11]; // 文件数据总长度
	/**
	 * Eleven-character chunk length field of a response; recvFile parses it and bounds it by
	 * RECVDATALEN.
	 */
	private byte[] dataLenBuf = new byte[11]; // 文件数据长度
	/**
	 * Thirty-two-byte source file signature, read after the 45-byte header only on successful
	 * download responses and on the resume probe.
	 */
	private byte[] fileSignBuf = new byte[32]; // 获取文件签名
	/**
	 * Minimum milliseconds per speed-limit window; the limiter waits out whatever part of it the
	 * window's transfers did not use.
	 */
	private long sleepTime = 0; // 限速休眠时间
	private boolean ispwd = false;
	private boolean issign = false;
	private boolean iscompress = false;
	private boolean isspeedlimit = false;
	private boolean iscontinue = false;
	private boolean iscentermanage = false;
	/**
	 * Trailing part of the response header; it is read only so the stream stays aligned and its
	 * content is never inspected.
	 */
	private byte[] tmpBuf = new byte[22]; // 临时字段
	/**
	 * Key into infoMap and value sent in every header; created on first use and replaced by the
	 * one stored in a resume record when that record is read.
	 */
	private String taskNo = ""; // 文件处理流水号
	/**
	 * Signature last recorded for a resumable transfer; the default is a 32-character placeholder
	 * matching the width of the signature field.
	 */
	private String md5Str = "00000000000000000000000000000000"; // md5校验值
	/**
	 * "1" makes creatPwdFile and createCompressFile discard cached outputs, and on download it is
	 * sent to the server; it is set when a resume record's signature no longer matches and reset
	 * to "0" after the next recorded download chunk.
	 */
	private String isrebuild = "0"; // 是否需要重新执行 0:不需要
	
	/**
	 * File currently being read or written, shared with decryptPwd and deCompressFile, which close
	 * it before post-processing.
	 */
	private RandomAccessFile raf = null;
	/**
	 * Local file of the current download, repointed by deCompressFile's caller and read by
	 * decryptPwd and the signature check.
	 */
	private File file = null;
	private FileUtil fu = new FileUtil();

	/**
	 * partId and caseNum select the centrally managed parameters that ParamUtil.getCliParam
	 * returns when iscentermanage is on.
	 */
	private String partId = "";
	private String caseNum = "";

	/**
	 * Fixed prefix of every task number produced by createTaskNo.
	 */
	private final String PREFIX = "FILE-TRANS-REQ-";
	/**
	 * Bytes allowed per speed-limit window on upload; the default is 16 KB, and the setter takes
	 * KB and multiplies by 1024.
	 */
	private int sendLimitSize = 16 * 1024;
	private int recvLimitSize = 16 * 1024;

	/**
	 * Progress records by task number: status "0" while running, "1" on success, "2" on failure.
	 * Successful entries are removed when the transfer ends. The async overloads create the map if
	 * it is null; without it no progress is tracked.
	 */
	public ConcurrentHashMap<String, FileInfoBean> infoMap = null;
	/**
	 * Static, so one logger serves every instance; while it is null all messages go to standard
	 * output instead.
	 */
	private static FileLog log = null;
	/**
	 * Timestamp format used by the asynchronous worker threads, which cannot see the local
	 * formatters inside sendFile and recvFile.
	 */
	public SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * 注入iP地址 端口号
	 * 
	 * @param _ip
	 * @param _port
	 */
	public FSClient(String _ip, int _port) {
		// Only stores the address; no connection is made until a transfer starts.
		this.ipAddress = _ip; // ip地址
		this.port = _port; // 端口
	}

	private void connect(String ipAddress, int portNum) {

	}

	/**
	 * 作用：建立Socket连接并设置超时时间
	 * 
	 * @throws BaseException
	 */

	private void connect() throws BaseException {
		try {
			// Reconnects only when there is no socket or the previous one was closed, so a
			// still-open socket is reused as is.
			if (this.socketConn == null || this.socketConn.isClosed()) {
				socketConn = new Socket(this.ipAddress, this.port);
			}
			// Applied on every call, including to a reused socket, so a changed timeout takes
			// effect immediately.
			if (0 < this.timeout) {
				socketConn.setSoTimeout(this.timeout);
			} else {
				socketConn.setSoTimeout(30000);
			}
			// Linger on with a zero timeout makes close() drop any unsent data and reset the
			// connection instead of performing the normal shutdown.
			socketConn.setSoLinger(true, 0);
		} catch (UnknownHostException e) {
			// Nulling the field on every failure path forces a fresh socket attempt on the next
			// connect().
			socketConn = null;
			throw new BaseException("10318", e, new Object[] { this.ipAddress });
		} catch (SocketTimeoutException e) {
			socketConn = null;
			throw new BaseException("10317", e, new Object[] { this.ipAddress,
					this.port });
		} catch (IOException e) {
			socketConn = null;
			throw new BaseException("10000", e, new Object[] { "Socket连接失败!" });
		}
	}

	private String getBaseName(String fileName) {
		// Removes everything up to the last forward or back slash; for "dir/sub\x.txt" this yields
		// "x.txt", and a name without separators is returned unchanged.
		return fileName.replaceAll(".*[/\\\\]", "");
	}

	/**
	 * 
	 * @param baseFileName
	 *            文件名称
	 * @return 是否发送成功
	 * @throws BaseException
	 */
	public boolean sendFile(String baseFileName) throws BaseException {
		
		// Keeps a task number already set, for example by the async overload, so progress and
		// resume records share one key.
		if (StringTool.isNullOrEmpty(taskNo)) {
			taskNo = createTaskNo();
		}
		
		// The current thread's id labels every log line of this transfer.
		Long sckId = Thread.currentThread().getId();
		Date now = new Date();
		Long time = now.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
		String newTime = sdf.format(now);
		
		// The comparison with "" is always true for a FileLog, so the branch depends only on
		// whether a logger was installed.
		if (null != log && !"".equals(log)) {
			log.writeFileLog(FileLog.CLIENT, FileLog.SEND, "线程ID[" + sckId + "] 请求服务端时间为：" + newTime, sckId.longValue());
			log.writeFileLog(FileLog.CLIENT, FileLog.SEND, "线程ID[" + sckId + "] 开始发送文件... 文件为:" + baseFileName, sckId.longValue());
			log.writeFileLog(FileLog.CLIENT, FileLog.SEND, "线程ID[" + sckId + "] 被请求的服务端ip为：" + this.ipAddress + "端口号为：" + this.port, sckId.longValue());
		}else {
			System.out.println("[" + sdf.format(new Date()) + "] TYPE[CLIENT] ACTIONTYPE[SEND] 准备发送文件... 文件为:" + baseFileName);
			System.out.println("[" + sdf.format(new Date()) + "] TYPE[CLIENT] ACTIONTYPE[SEND] 请求服务端时间为:" + newTime);
			System.out.println("[" + sdf.format(new Date()) + "] TYPE[CLIENT] ACTIONTYPE[SEND] 被请求的服务端ip为:" + this.ipAddress+ "端口号为："+this.port);
		}
		
		File file = null;
		boolean ret = false;
		String operFileName = baseFileName;

		// The configured directories are pushed into FileUtil before createDir, so every later
		// makeFile call resolves against them.
		if (!"".equals(this.sendPath) && null != this.sendPath) {
			fu.setSendPath(this.sendPath);
		}
		if (!"".equals(this.recvPath) && null != this.recvPath) {
			fu.setRecvPath(this.recvPath);
		}
		fu.createDir();

		OutputStream out = null;
		InputStream in = null;
		RandomAccessFile lastRaf = null;
		File lastSendFile = null;
		
		// 记录文件操作信息
		FileInfoBean info = null;
		try {
			// Reuses an existing entry for the task number, so an async caller already holding the
			// key sees this transfer's updates.
			if (null != infoMap) {
				info = infoMap.get(taskNo);
				if (info == null) {
					info = new FileInfoBean();
					infoMap.put(taskNo, info);
				}
				info.setTaskNo(taskNo);
				info.setOperType(this.SENDFLAG);
				info.setFileName(baseFileName);
				info.setIsCompress(String.valueOf(this.iscompress));
				info.setIsContinue(String.valueOf(this.iscontinue));
				info.setIsPwd(String.valueOf(this.ispwd));
				info.setIsSign(String.valueOf(this.issign));
				info.setIsSpeedLimit(String.valueOf(this.isspeedlimit));
				info.setStatus("0");
			}

			// 文件签名
			String fileSign = "00000000000000000000000000000000";
			// 获取签名
			if (this.issign || this.iscontinue) {
				if (null != log && !"".equals(log)) {
					log.writeFileLog(FileLog.CLIENT, FileLog.SEND, "线程ID[" + sckId + "] 客户端开始获取文件签名。。。。", sckId.longValue());
				} else {
					System.out.println("[" + sdf.format(new Date()) + "] TYPE[CLIENT] ACTIONTYPE[SEND] 客户端开始获取文件签名。。。。");
				}
				// The signature is computed on the original file even when resuming without
				// issign, because the resume record compares it to detect edits between attempts.
				fileSign = getFileSign(baseFileName);// 文件签名
			}
			// 断点续传
			if (this.iscontinue) {
				// Rebuilds the name the transferred file will have: "a.txt" with both flags
				// becomes "a.txt.seltaza.key.seltaza.Z", and the record sits at
				// "a.txt.seltaza.key.seltaza.Z[host-port].seltaza.send.last", so each target
				// server gets its own resume point.
				String lastSendFileName = baseFileName;
				if (this.ispwd) {
					lastSendFileName = lastSendFileName + ".seltaza.key";
				}
				if (this.iscompress) {
					lastSendFileName = lastSendFileName	+ ".seltaza.Z";
				}
				// This first look at the record only checks whether the source changed; the resume
				// offset itself is read further down once the working file exists.
				lastSendFile = fu.makeFile(lastSendFileName + "[" + this.ipAddress + "-" + this.port + "]"
						+ ".seltaza.send.last", false);
				if (null != lastSendFile && lastSendFile.exists()) {
					byte[] seekBuf = new byte[100];
					try {
						lastRaf = new RandomAccessFile(lastSendFile,
								"rws");
						lastRaf.seek(0L);
						// At most 100 bytes are read, which is enough for the
						// "offset|taskNo|signature" record.
						int readNum = lastRaf.read(seekBuf);
						ByteBuffer bBuf = ByteBuffer.allocate(readNum);
						bBuf.put(seekBuf, 0, readNum);
						// 0=FileSendPoint,1=taskNo,2=Md5Str
						String[] lastStr = new String(bBuf.array()).split("\\|");
						// A record with fewer than three fields keeps the previous md5Str, so the
						// comparison below uses whatever that field already holds.
						if (lastStr.length >= 3) {
							md5Str = lastStr[2];
						}
						// A stored signature that differs from the current one means the file
						// changed since the interrupted attempt, so the upload restarts from
						// offset 0.
						if (!StringTool.isNullOrEmpty(md5Str)
								&& !md5Str.equals(fileSign)) {
							md5Str = fileSign;
							
							if (null != log && !"".equals(log)) {
								log.writeFileLog(FileLog.CLIENT, FileLog.SEND, "线程ID[" + sckId + "] 客户端开始获取文件签名。。。。", sckId.longValue());
								log.writeFileLog(FileLog.CLIENT, FileLog.SEND, "线程ID[" + sckId + "断点续传前后文件["+ baseFileName + "]被修改！重新执行加密/压缩", sckId.longValue());
							} else {
								System.out.println("[" + sdf.format(new Date()) + "] TYPE[CLIENT] ACTIONTYPE[SEND] 断点续传前后文件["
										+ baseFileName	+ "]被修改！重新执行加密/压缩");
								System.out.println("[" + sdf.format(new Date()) + "] TYPE[CLIENT] ACTIONTYPE[SEND] 客户端开始获取文件签名。。。。");
							}
							// Truncating and rewriting the record with offset 0 while keeping the
							// old task number makes the later resume step begin at the start under
							// the same key.
							String initLastStr = "0|" + lastStr[1] + "|" + 	fileSign;
							lastRaf.setLength(0);
							lastRaf.seek(0L);
							lastRaf.write(initLastStr.getBytes(), 0, initLastStr.getBytes().length);
							// Makes creatPwdFile and createCompressFile delete their cached
							// outputs, so the encrypted and compressed copies are rebuilt from the
							// changed source.
							this.isrebuild = "1";
						}
					} finally {
						if (lastRaf != null) {
							lastRaf.close();
							lastRaf = null;
						}
					}
				}
			}
			// 加密
			if (this.ispwd) {
				if (null != log && !"".equals(log)) {
					log.writeFileLog(FileLog.CLIENT, FileLog.SEND, "线程ID[" + sckId + "客户端开始加密文件。。。。", sckId.longValue());
				} else {
					System.out.println("[" + sdf.format(new Date()) + "] TYPE[CLIENT] ACTIONTYPE[SEND] 客户端开始加密文件。。。。");
				}
				// Encryption runs before compression, so with both flags the file sent is the
				// compressed form of the encrypted file.
				operFileName = creatPwdFile(baseFileName);
			}
			// 压缩
			if (this.iscompress) {
				if (null != log && !"".equals(log)) {
					log.writeFileLog(FileLog.CLIENT, FileLog.SEND, "线程ID[" + sckId + "客户端开始压缩文件。。。。。", sckId.longValue());
				}else {
					System.out.println("[" + sdf.format(new Date()) + "] TYPE[CLIENT] ACTIONTYPE[SEND] 客户端开始压缩文件。。。。。");
				}
				operFileName = createCompressFile(operFileName);
			}
			// From here on operFileName is the file actually transmitted and its length is the
			// fileLen sent in every header.
			file = fu.makeFile(operFileName, false);
			if (null == file || !file.exists()) {
				throw new BaseException("10301", new Object[] { operFileName });
			}
			// The connection opens only after local preparation succeeds, so a missing file or
			// failed encryption never touches the network.
			connect();
			long fileLen = file.length();
			// A chunk never exceeds the socket's send buffer.
			if (this.socketConn.getSendBufferSize() < this.SENDDATALEN) {
				this.SENDDATALEN = this.socketConn.getSendBufferSize();
			}

			long start = 0L;
			long count = 0L; // 读取文件长度
			// A file shorter than one chunk goes out in a single message sized to the file, and no
			// resume record is kept for it.
			if (fileLen < this.SENDDATALEN) {
				this.SENDDATALEN = (int) fileLen;
			} else {
				// 断点续传需要记录的上次发送的文件描述
				if (this.iscontinue) {
					// Same record path as above, since operFileName now carries the same suffixes;
					// any reset written earlier is read back here.
					lastSendFile = fu.makeFile(operFileName + "["
							+ this.ipAddress + "-" + this.port + "]"
							+ ".seltaza.send.last", false);
					if (null != lastSendFile && lastSendFile.exists()) {
						byte[] seekBuf = new byte[100];
						lastRaf = new RandomAccessFile(lastSendFile,
								"rws");
						lastRaf.seek(0L);
						int readNum = lastRaf.read(seekBuf);
						ByteBuffer bBuf = ByteBuffer.allocate(readNum);
						bBuf.put(seekBuf, 0, readNum);
						// 0=FileSendPoint,1=taskNo,2=Md5Str
						String[] lastStr = new String(bBuf.array()).split("\\|");
						// A record without all three fields cannot be resumed safely and aborts
						// the transfer.
						if (lastStr.length < 3) {
							throw new BaseException("10303", new Object[] { lastSendFile });
						}
						this.taskNo = lastStr[1];
						this.md5Str = lastStr[2];
						// start and count both move to the stored offset, so reading and the
						// completion check continue from where the last acknowledged chunk ended.
						start = TypeConversion.StringTolong(lastStr[0]);
						count = start;
					} else {
						// The first attempt creates the record with offset 0, so an interruption
						// before the first acknowledgement still leaves a valid record.
						lastSendFile.createNewFile();
						lastRaf = new RandomAccessFile(lastSendFile, "rws");
						lastRaf.setLength(0L);
						lastRaf.seek(0L);
						// 0=FileSendPoint,1=taskNo,2=Md5Str
						String initLastStr = "0|" + this.taskNo + "|" + fileSign;
						lastRaf.write(initLastStr.getBytes(), 0,initLastStr.getBytes().length);
					}
				}
			}

			raf = new RandomAccessFile(file, "r");

			int num = 0; // 处理请求次数
			long consumTimes = 0; // 每秒钟耗时
			long singleStart = 0; // 每次处理开始时间
			long singleEnd = 0; // 每次处理结束时间
			// limitLen is the current window size, restLen the bytes left in it, and designLen the
			// normal chunk size restored after each window.
			int limitLen = this.sendLimitSize;
			int restLen = this.sendLimitSize;
			int designLen = this.SENDDATALEN;

			if (info != null) {
				info.setTotalSize(fileLen + "");
			}
			if (null != log && !"".equals(log)) {
				log.writeFileLog(FileLog.CLIENT, FileLog.SEND, "客户端开始发送文件...", sckId.longValue());
			} else {
				System.out.println("[" + sdf.format(new Date()) + "] TYPE[CLIENT] ACTIONTYPE[SEND] 客户端开始发送文件...");

			}
			while (true) {
				if (info != null) {
					// Progress is published before each chunk, so completeSize lags by the chunk
					// in flight until the final pass.
					info.setCompleteSize(count + "");
					info.setOperTime(new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss").format(new Date()));
				}
				// 如果读到文件的结尾或文件读取结束，跳出循环
				if (count == fileLen && num != 0) {

					if (null != log && !"".equals(log)) {
						log.writeFileLog(FileLog.CLIENT, FileLog.SEND, "线程ID[" + sckId + "] 客户端发送文件"+ baseFileName + "完成...", sckId.longValue());
					}else {
						System.out.println("[" + sdf.format(new Date()) + "] TYPE[CLIENT] ACTIONTYPE[SEND] 客户端发送文件"	+ baseFileName + "完成...");
					}
					// Requiring num != 0 means completion is only detected after at least one
					// acknowledged message, so a zero-length file is still announced to the server
					// once before finishing.
					ret = true;
					raf.close();
					raf = null;
					// The transmitted side files are deleted while the original file is kept: the
					// compressed copy is removed and file is pointed at the name without
					// ".seltaza.Z", which is the encrypted copy when ispwd is set and is deleted
					// next.
					if (this.iscompress) {
						file.delete();
						file = fu.makeFile(operFileName.substring(0,
								operFileName.indexOf(".seltaza.Z")),
								false);
					}

					if (this.ispwd) {
						file.delete();
					}
					// The resume record is deleted only on success; on failure it stays for the
					// next attempt.
					if (lastRaf != null) {
						lastRaf.close();
						lastRaf = null;
						if (lastSendFile != null) {
							lastSendFile.delete();
						}
					}
					if (info != null) {
						info.setStatus("1");
					}
					break;
				} else {
					// 断点续传
					if (this.iscontinue && lastRaf != null && num != 0) {
						// The record is rewritten after each acknowledged chunk but not before the
						// first, which the initial write already covers.
						lastRaf.seek(0L);
						// 0=FileSendPoint,1=taskNo,2=Md5Str
						String initLastStr = count + "|" + this.taskNo + "|"
								+ fileSign;
						lastRaf.write(initLastStr.getBytes(), 0,
								initLastStr.getBytes().length);
					}
				}
				// 从中心配置读取休眠时间及是否控制速度
				if (this.iscentermanage) {
					// With central management the limiter settings are fetched again before every
					// chunk, so changes apply during a running transfer; "yes" enables limiting,
					// and a missing or non-positive fc.send.limitsize disables it.
					Map<String, String> configMap = ParamUtil.getCliParam(
							this.partId, this.caseNum);
					this.isspeedlimit = "yes".equals(configMap
							.get("fc.is.speedlimit"));
					if (StringTool.isNullOrEmpty(configMap.get("fc.sleep.time"))) {
						this.sleepTime = 0;
					} else {
						this.sleepTime = TypeConversion.StringTolong(configMap.get("fc.sleep.time"));
					}
					if (StringTool.isNullOrEmpty(configMap.get("fc.send.limitsize"))) {
						this.isspeedlimit = false;
					} else {
						// The setting is in KB: "32" becomes 32768 bytes per window. It takes
						// effect when the current window ends and restLen is reset.
						limitLen = TypeConversion.StringToint(configMap.get("fc.send.limitsize")) * 1024;
						if (limitLen <= 0) {
							this.isspeedlimit = false;
						}
					}
				}

				if (this.isspeedlimit) {
					// Adds the duration of the previous chunk, measured from its start to its
					// acknowledgement, to the time spent in this window.
					if (singleStart != 0 && singleEnd != 0) {
						consumTimes = consumTimes + (singleEnd - singleStart);
					}
					singleStart = System.currentTimeMillis();
					// With a 20 KB limit and 8192-byte chunks, restLen goes 20480 → 12288, then
					// 4096, which shrinks the next chunk to 4096; that chunk brings it to 0, so
					// the window totals exactly 20480 bytes before the pause.
					restLen = restLen - this.SENDDATALEN;
					if (restLen > 0 && restLen < this.SENDDATALEN) {
						this.SENDDATALEN = restLen;
					}
					// Progress is logged once per window, e.g. 4096 of 16384 bytes prints "25%",
					// and one third prints "33.333%".
					if (restLen <= 0) {
						if (null != log && !"".equals(log)) {
							log.writeFileLog(FileLog.CLIENT, FileLog.SEND, "线程ID[" + sckId + "] 发送进度"
											+ new DecimalFormat("#.###%").format((double) count / (double) fileLen), sckId.longValue());
						}else {
							System.out.println("[" + sdf.format(new Date()) + "] TYPE[CLIENT] ACTIONTYPE[SEND] 发送进度["
											+ new DecimalFormat("#.###%").format((double) count / (double) fileLen) + "]");
						}
						// With sleepTime 1000 ms and a window that took 300 ms, the thread waits
						// the remaining 700 ms; a window slower than sleepTime does not wait at
						// all.
						if (consumTimes < this.sleepTime) {
							Object object = new Object();
							synchronized (object) {
								object.wait(this.sleepTime - consumTimes);
							}
						}

						consumTimes = 0;
						// Starts a new window at the latest limit and restores the normal chunk
						// size that trimming may have reduced.
						restLen = limitLen;
						this.SENDDATALEN = designLen;
						singleStart = System.currentTimeMillis();
					}
				} else {
					if (null != log && !"".equals(log)) {
						log.writeFileLog(FileLog.CLIENT, FileLog.SEND, "线程ID[" + sckId + "] 发送进度" + new DecimalFormat("#.###%").format((double) count / (double) fileLen), sckId.longValue());
					} else {
						System.out.println("[" + sdf.format(new Date()) + "] TYPE[CLIENT] ACTIONTYPE[SEND] 发送进度["
								+ new DecimalFormat("#.###%").format((double) count / (double) fileLen) + "]");
					}
				}
				// At the end of the file read returns fewer bytes than the buffer, and only
				// readLen bytes are counted and sent.
				byte[] dataBuf = new byte[this.SENDDATALEN];
				// Seeks explicitly because start may come from a resume record rather than the
				// file pointer.
				raf.seek(start);
				int readLen = raf.read(dataBuf);
				count = count + readLen;

				// Each header carries the chunk's offset and length, the whole file length, the
				// signature and the task number, so the server can place each chunk on its own.
				byte[] headBuf = fu.buildHeadBuf(operFileName, this.SENDFLAG, fileLen, start,
								readLen, this.ispwd ? "1" : "0", this.issign ? "1": "0", this.iscompress ? "1" : "0",
								this.isspeedlimit ? "1" : "0", 
								fileSign,
								this.iscontinue ? "1" : "0", 
								"0",
								this.taskNo
								);
				// 发送请求信息
				ByteBuffer bBuf = ByteBuffer.allocate(headBuf.length + readLen);
				// Header and data are joined into one buffer and written with a single write call.
				bBuf.put(headBuf);
				bBuf.put(dataBuf, 0, readLen);
				out = socketConn.getOutputStream();
				out.write(bBuf.array());
				// The offset advances once the bytes are written, but the record only moves
				// forward after the acknowledgement below.
				start = start + readLen;
				out.flush();
				// 读取返回信息
				in = socketConn.getInputStream();
				// A fresh DataInputStream per field is safe here because readFully consumes
				// exactly the requested bytes from the underlying stream.
				new DataInputStream(in).readFully(this.retCodeBuf, 0, this.retCodeBuf.length);
				new DataInputStream(in).readFully(this.fileLenBuf, 0, this.fileLenBuf.length);
				new DataInputStream(in).readFully(this.dataLenBuf, 0, this.dataLenBuf.length);
				new DataInputStream(in).readFully(this.tmpBuf, 0, this.tmpBuf.length);
				// Only '0' continues the loop; any other code ends the upload with false instead
				// of throwing.
				if (this.retCodeBuf[0] == '0') {
					num++;
					singleEnd = System.currentTimeMillis();
					continue;
				}
				// The one-byte code selects a message template from SysUtil, which is filled with
				// the file name.
				String typeFlag = new String(this.retCodeBuf);
				String err = SysUtil.getErrInf(typeFlag);
				if(null != log && !"".equals(log)){
					log.writeFileLog(FileLog.CLIENT, FileLog.SEND, "客户端发送文件失败...", sckId.longValue());
					log.writeFileLog(FileLog.CLIENT, FileLog.SEND, String.format(err, new Object[] { baseFileName }), sckId.longValue());
				}else {
					System.out.println("[" + sdf.format(new Date()) + "] TYPE[CLIENT] ACTIONTYPE[SEND] 客户端发送文件失败...");
					System.out.println("[" + sdf.format(new Date()) + "] TYPE[CLIENT] ACTIONTYPE[SEND] "+ String.format(err, new Object[] { baseFileName }));
				}
				ret = false;
				break;
			}
			if(null != log && !"".equals(log)){
				log.writeFileLog(FileLog.CLIENT, FileLog.SEND, "客户端结束文件发送... 发送标示为:" + ret, sckId.longValue());
				return ret;
			}else {
				System.out.println("[" + sdf.format(new Date()) + "] TYPE[CLIENT] ACTIONTYPE[SEND] 客户端结束文件发送... 发送标示为:" + ret);
				return ret;
			}
		} catch (BaseException e) {
			// Every failure marks the entry "2" and leaves it in infoMap, since the cleanup below
			// only removes successful entries.
			if (info != null) {
				info.setStatus("2");
			}
			throw new BaseException("10000", e, new Object[] { "发送文件失败，请查看系统日志！" });
		} catch (SocketTimeoutException e) {
			if (info != null) {
				info.setStatus("2");
			}
			// A timeout on a socket that is no longer connected is reported differently from a
			// timeout while waiting for a reply.
			if (socketConn.isClosed() || !socketConn.isConnected()) {
				throw new BaseException("10317", e, new Object[] {
						this.ipAddress, this.port });
			} else {
				throw new BaseException("10319", e, new Object[] {
						this.ipAddress, "Send File", baseFileName });
			}
		} catch (Exception e) {
			if (info != null) {
				info.setStatus("2");
			}
			e.printStackTrace();
			throw new BaseException("10000", new Object[] {	"发送文件失败[" + e.getMessage() });
		} finally {
			Date end = new Date();
			SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
			Long endTime = end.getTime();
			long diff = endTime - time;
			if(null != log && !"".equals(log)){
				log.writeFileLog(FileLog.CLIENT, FileLog.SEND, "线程ID[" + sckId + "] 处理时间为：" + diff + "毫秒", sckId.longValue());
			}else {
				System.out.println("[" + sdf.format(new Date()) + "] TYPE[CLIENT] ACTIONTYPE[SEND] 处理时间为:"	+ diff + "毫秒");
			}
			
			// Removing successful entries means a poller may see the key disappear rather than
			// status "1".
			if (this.infoMap != null && info != null && "1".equals(info.getStatus())) {
				this.infoMap.remove(taskNo);
			}
			if (lastRaf != null) {
				try {
					lastRaf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// In every outcome, streams, files and the socket are handed to FileUtil for release.
			fu.releaseRes(null, null, in, out, raf, file, socketConn);
		}
	}

	/**
	 * 
	 * @param baseFileName
	 * @param type
	 *            true:异步发送，返回流水号；false:同步发送，返回发送结果
	 * @return
	 */
	public String sendFile(final String baseFileName, boolean type) {
		// A new task number is generated on every call, which also overrides any value left by an
		// earlier transfer on this instance.
		taskNo = createTaskNo(); // 交易ID
		if (type) {
			// The map is created only for async calls, so synchronous calls track no progress
			// unless a caller supplied one.
			if (infoMap == null) {
				infoMap = new ConcurrentHashMap<String, FileInfoBean>();
			}

			// 断点续传，如果文件已被发送，重载文件的流水号
			String lastSendFileName = baseFileName;
			// Uses the same suffix rules and record path as sendFile, so a pending resume keeps
			// its original task number and the returned key matches the one the worker uses.
			if (this.ispwd) {
				lastSendFileName = lastSendFileName + ".seltaza.key";
			}
			if (this.iscompress) {
				lastSendFileName = lastSendFileName + ".seltaza.Z";
			}
			File lastSendFile = fu.makeFile(lastSendFileName + "["
					+ this.ipAddress + "-" + this.port + "]"
					+ ".seltaza.send.last", false);
			RandomAccessFile lastRaf = null;
			try {
				if (null != lastSendFile && lastSendFile.exists()) {
					byte[] seekBuf = new byte[100];// 记录断点续传上次已发送文件长度
					lastRaf = new RandomAccessFile(lastSendFile, "rws");
					lastRaf.seek(0L);
					int readNum = lastRaf.read(seekBuf);
					ByteBuffer bBuf = ByteBuffer.allocate(readNum);
					bBuf.put(seekBuf, 0, readNum);
					// 0=FileSendPoint,1=taskNo,2=Md5Str
					String[] lastStr = new String(bBuf.array()).split("\\|");
					// Only the task number is taken here; the offset and signature are validated
					// later by sendFile itself.
					if (lastStr != null && lastStr.length > 1) {
						taskNo = lastStr[1];
					}
				}
			} catch (Exception e) {
				throw new BaseException("10000", e, new Object[] { "发送文件失败，请查看系统日志！" });
			} finally {
				if (lastRaf != null) {
					try {
						lastRaf.close();
						lastRaf = null;
					} catch (IOException e) {
						throw new BaseException("10000", e, new Object[] { "发送文件失败，请查看系统日志！" });
					}
				}
			}

			// The worker reads the taskNo field set above through sendFile, so this instance must
			// not start another transfer before the worker has begun.
			new Thread(new Runnable() {
				public void run() {
					RandomAccessFile scraRaf = null;
					// A ".seltaza.scratch" file next to the data acts as a lock, so the same file
					// is not uploaded twice at once.
					File scraFile = fu.makeFile(baseFileName + ".seltaza.scratch", true);
					boolean isdeal = true;
					try {
						scraRaf = new RandomAccessFile(scraFile,
								"rws");
						// tryLock returns null when another process holds the lock, and throws
						// OverlappingFileLockException when this JVM already does; both cases land
						// in the catch and skip the transfer.
						if (scraRaf.getChannel().tryLock() == null) {
							throw new IOException(baseFileName);
						}
					} catch (Exception e) {
						isdeal = false;
						System.out.println("["	+ FSClient.this.sdf.format(new Date()) + "] TYPE[CLIENT] ACTIONTYPE[SEND] 文件["
										+ baseFileName + "]已正被发送中。。。");
					}
					try {
						if (isdeal) {
							FSClient.this.sendFile(baseFileName);
						}
					} finally {
						if (scraRaf != null) {
							try {
								scraRaf.close();
								scraRaf = null;
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						// The scratch file is deleted only by the worker that held the lock, so a
						// skipped worker leaves the active one's lock file in place.
						if (isdeal && scraFile != null && scraFile.exists()) {
							scraFile.delete();
						}
					}

				}
			}).start();

			// Returned at once as the key for polling infoMap; the upload continues in the
			// background.
			return taskNo;
		} else {
			// The synchronous form returns "true" or "false" as text.
			return String.valueOf(sendFile(baseFileName));
		}
	}

	private String createTaskNo() {
		long threadID = Thread.currentThread().getId();
		// An unset node_id environment variable concatenates as "null".
		String node_id = System.getenv("node_id");
		long time = System.currentTimeMillis();
		// For node_id "n1", thread 12 and time 123456 this yields "FILE-TRANS-REQ-n1-12-123456".
		return PREFIX + node_id + "-" + threadID + "-" + time;
	}

	/**
	 * 作用：根据密钥加密文件明文
	 * 
	 * @param baseFileName
	 *            文件名
	 * @return 文件名
	 * @throws Exception
	 */
	private String creatPwdFile(String baseFileName) throws Exception {

		// Fails early when the plaintext is missing, even if an encrypted copy exists.
		File srcFile = fu.makeFile(baseFileName, false);
		if (null == srcFile || !srcFile.exists()) {
			throw new BaseException("10301", new Object[] { baseFileName });
		}

		// 如果加密后文件存在，直接返回
		String pwdFileName = baseFileName + ".seltaza.key";
		File pwdFile = fu.makeFile(pwdFileName, false);
		// A rebuild deletes the cached encrypted copy so it is recreated from the changed source.
		if ("1".equals(this.isrebuild) && null != pwdFile && pwdFile.exists()) {
			pwdFile.delete();
		}
		// An existing encrypted copy is reused without re-encrypting, which lets an interrupted
		// upload resume on identical bytes.
		if (null == pwdFile || !pwdFile.exists()) {
			byte[] key3Des = new DesUtil().getKey(FileKeyWords.keyPath);
			try {
				byte[] bfTemp = fu.readFileBuf(srcFile);
				byte[] bf = new DesUtil().encryptMode(key3Des, bfTemp);
				// The whole file is read into memory and encrypted in one call, so memory use
				// grows with file size.
				fu.writeFileBuf(srcFile.getAbsolutePath()
						+ ".seltaza.key", bf, 0, bf.length);
			} catch (Exception e) {
				throw new BaseException("10000", e, new Object[] { "按["
						+ FileKeyWords.keyPath + "]加密文件[" + baseFileName + "]失败" });
			}
		}
		// Returns the name relative to the send path rather than the absolute path that was
		// written.
		return pwdFileName;
	}

	/**
	 * 作用：压缩文件
	 * 
	 * @param operFileName
	 * @return 文件名
	 * @throws Exception
	 * 
	 */
	private String createCompressFile(String operFileName) throws Exception {
		File srcFile = fu.makeFile(operFileName, false);
		if (null == srcFile || !srcFile.exists()) {
			throw new BaseException("10301", new Object[] { operFileName });
		}
		// 如果压缩后文件存在，直接返回
		String comprFileName = operFileName + ".seltaza.Z";
		File comprFile = fu.makeFile(comprFileName, false);
		// Same cache rule as encryption: a rebuild discards the old compressed copy, and otherwise
		// an existing one is reused.
		if ("1".equals(this.isrebuild) && null != comprFile && comprFile.exists()) {
			comprFile.delete();
		}
		if (null == comprFile || !comprFile.exists()) {
			ICompress compress = new ZCompress();
			// A false result from the compressor is turned into an exception naming the compressor
			// class and the file.
			if (!compress.compressFile(srcFile, comprFile.getPath())) {
				throw new BaseException("10404",
						new Object[] { compress.getClass(), operFileName });
			}
		}
		return comprFileName;
	}

	/**
	 * 作用：得到文件签名
	 * 
	 * @param baseFileName
	 * @return 文件签名
	 * @throws Exception
	 */
	private String getFileSign(String baseFileName) throws Exception {
		File srcFile = fu.makeFile(baseFileName, false);
		if (null == srcFile || !srcFile.exists()) {
			throw new BaseException("10301", new Object[] { baseFileName });
		}
		String fileSign = null;
		try {
			// The signature is always taken from the original file, never from an encrypted or
			// compressed copy.
			fileSign = new ISignImpl().sign(srcFile);
		} catch (Exception e) {
			throw new BaseException("10000", e, new Object[] { "文件["
					+ baseFileName + "]签名失败" });
		}
		return fileSign;
	}

	/**
	 * 接收文件主流程
	 * 
	 * @param baseFileName
	 * @return 是否接收成功
	 * @throws BaseException
	 */
	public boolean recvFile(String baseFileName) throws BaseException {

		boolean ret = false;
		
		Long sckId = Thread.currentThread().getId();
		Date now = new Date();
		Long time = now.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
		String newTime = sdf.format(now);
		
		if (null != log && !"".equals(log)) {
			log.writeFileLog(FileLog.CLIENT, FileLog.RECV, "线程ID[" + sckId + "] 请求服务端时间为：" + newTime, sckId.longValue());
			log.writeFileLog(FileLog.CLIENT, FileLog.RECV, "线程ID[" + sckId	+ "] 开始接收文件... 文件为:" + baseFileName, sckId.longValue());
			log.writeFileLog(FileLog.CLIENT, FileLog.RECV, "线程ID[" + sckId	+ "] 被请求的服务端ip为：" + this.ipAddress + "端口号为："	+ this.port, sckId.longValue());
		} else {
			System.out.println("[" + sdf.format(new Date()) + "] TYPE[CLIENT] ACTIONTYPE[SEND] 请求服务端时间为："+ newTime);
			System.out.println("[" + sdf.format(new Date())	+ "] TYPE[CLIENT] ACTIONTYPE[SEND] 开始接收文件... 文件为:"	+ baseFileName);
			System.out.println("[" + sdf.format(new Date())	+ "] TYPE[CLIENT] ACTIONTYPE[SEND] 被请求的服务端ip为："	+ this.ipAddress + "端口号为：" + this.port);
		}
		
		// The taskNo check happens after the start banner here, unlike sendFile, but the outcome
		// is the same.
		if (StringTool.isNullOrEmpty(taskNo)) {
			this.taskNo = 	createTaskNo();
		}

		if (!"".equals(this.sendPath) && null != this.sendPath) {
			fu.setSendPath(this.sendPath);
		}
		if (!"".equals(this.recvPath) && null != this.recvPath) {
			fu.setRecvPath(this.recvPath);
		}
		fu.createDir();

		OutputStream out = null;
		InputStream in = null;
		RandomAccessFile lastRaf = null;
		File lastRecvFile = null;
		FileInfoBean info = null;
		try {
			// Same progress bookkeeping as sendFile; the entry is registered before connecting, so
			// connection failures are also recorded as "2".
			if (null != infoMap) {
				info = infoMap.get(taskNo);
				if (info == null) {
					info = new FileInfoBean();
					infoMap.put(taskNo, info);
				}
				info.setTaskNo(taskNo);
				info.setOperType("R");
				info.setFileName(baseFileName);
				info.setIsCompress(String.valueOf(this.iscompress));
				info.setIsContinue(String.valueOf(this.iscontinue));
				info.setIsPwd(String.valueOf(this.ispwd));
				info.setIsSign(String.valueOf(this.issign));
				info.setIsSpeedLimit(String.valueOf(this.isspeedlimit));
				info.setStatus("0");
			}
			// 创建远程连接
			connect();

			// fileLen starts at 0 and is learned from the first response; writeLen counts bytes
			// written and start is the next offset to request.
			long fileLen = 0;
			long writeLen = 0;
			long start = 0L;
			if (this.socketConn.getReceiveBufferSize() < RECVDATALEN) {
				this.RECVDATALEN = this.socketConn.getReceiveBufferSize();
			}
			String operFileName = baseFileName;

			// Requests the remote file under the name it has after the server encrypts and
			// compresses it, e.g. "a.txt.seltaza.key.seltaza.Z" with both flags.
			if (this.ispwd) {
				operFileName = baseFileName + ".seltaza.key";
			}
			if (this.iscompress) {
				operFileName = operFileName + ".seltaza.Z";
			}

			// The target is opened read-write without truncation, so a partial download survives
			// for resuming.
			file = fu.makeFile(operFileName, true);

			raf = new RandomAccessFile(file, "rw");

			// The receive record is keyed by file name alone, without the server address used on
			// the send side.
			if (this.iscontinue) {
				lastRecvFile = fu.makeFile(operFileName
						+ ".seltaza.recv.last", true);
				// 断点续传
				if (null != lastRecvFile && lastRecvFile.exists()) {
					byte[] seekBuf = new byte[100];
					lastRaf = new RandomAccessFile(lastRecvFile,
							"rws");
					lastRaf.seek(0L);
					int readNum = lastRaf.read(seekBuf);
					ByteBuffer bBuf = ByteBuffer.allocate(readNum);
					bBuf.put(seekBuf, 0, readNum);
					// 0=FileSendPoint,1=taskNo,2=Md5Str
					String[] lastStr = new String(bBuf.array()).split("\\|");
					// A malformed record aborts the download rather than guessing an offset.
					if (lastStr.length < 3) {
						throw new BaseException("10303", new Object[] { lastRecvFile });
					}
					this.taskNo = lastStr[1];
					this.md5Str = lastStr[2];
					// Resumes requesting from the stored offset, and writeLen matches it so the
					// completion check still compares whole-file totals.
					start = TypeConversion.StringTolong(lastStr[0]);
					writeLen = start;
					// 文件断点续传sign比较
					byte[] headBuf = fu
							.buildHeadBuf(operFileName, this.RECVFLAG, 0L, 0L,
									this.RECVDATALEN, this.ispwd ? "1" : "0",
									this.issign ? "1" : "0", this.iscompress ? "1" : "0", this.isspeedlimit ? "1" : "0", 
									"", this.iscontinue ? "1" : "0", "2", "");
					// A probe request is sent first, solely to learn the server's current
					// signature before any data is requested.
					out = this.socketConn.getOutputStream();
					out.write(headBuf);
					out.flush();
					in = this.socketConn.getInputStream();
					// The probe response is read in full, including the 32-byte signature, so the
					// stream is aligned for the loop.
					new DataInputStream(in).readFully(this.retCodeBuf, 0, this.retCodeBuf.length);
					new DataInputStream(in).readFully(this.fileLenBuf, 0, this.fileLenBuf.length);
					new DataInputStream(in).readFully(this.dataLenBuf, 0, this.dataLenBuf.length);
					new DataInputStream(in).readFully(this.tmpBuf, 0, this.tmpBuf.length);
					new DataInputStream(in).readFully(this.fileSignBuf, 0, this.fileSignBuf.length);
					
					

					// 处理I/O
					String fileLenString = new String(this.fileLenBuf);
					if (fileLenString == null || fileLenString.trim().equals("")) {
						throw new BaseException("10301", new Object[] { operFileName });
					}
					String sourceSign = new String(this.fileSignBuf);
					// If the server file's signature differs from the one recorded when the
					// partial copy was made, the partial data is stale.
					if(!StringTool.isNullOrEmpty(md5Str)	&& !md5Str.equals(sourceSign)) {
						// 签名不一致，重新接收文件
						md5Str = sourceSign;
						if (null != log && !"".equals(log)) {
							log.writeFileLog(FileLog.CLIENT, FileLog.RECV, "线程ID[" + sckId + "]文件[" + baseFileName + "]错误，签名不符！重新下载文件", sckId.longValue());
						} else {
							System.out.println("[" + sdf.format(new Date())+ "] TYPE[CLIENT] ACTIONTYPE[SEND] 文件[" + baseFileName + "]错误，签名不符！重新下载文件");
						}
						// Resets the record, empties the local file and restarts at offset 0;
						// isrebuild "1" is sent in the next request so the server side knows the
						// source changed.
						String initLastStr = "0" + "|" + taskNo + "|" + sourceSign;
						lastRaf.setLength(0);
						lastRaf.seek(0L);
						lastRaf.write(initLastStr.getBytes(), 0,	initLastStr.getBytes().length);
						raf.setLength(0);
						raf.seek(0L);
						isrebuild = "1";
						writeLen = 0;
						start = 0;
					}
				} else {
					// The first attempt creates the record with offset 0 and the placeholder
					// signature, so the probe of a later attempt treats a missing signature as a
					// mismatch and restarts cleanly.
					lastRecvFile.createNewFile();
					lastRaf = new RandomAccessFile(lastRecvFile, "rws");
					lastRaf.setLength(0L);
					lastRaf.seek(0L);
					String initLastStr = "0|" + this.taskNo + "|"	+ "00000000000000000000000000000000";
					lastRaf.write(initLastStr.getBytes(), 0, initLastStr.getBytes().length);
				}
			}

			long consumTimes = 0; // 每秒钟耗时
			long singleStart = 0; // 每次处理开始时间
			long singleEnd = 0; // 每次处理结束时间
			// recvLen is the window size, restLen the bytes left in the current window, and
			// designLen the normal chunk size restored after each pause.
			int recvLen = this.recvLimitSize;	// 接收报文长度
			int restLen = this.recvLimitSize;	// 剩余发送未处理长度
			int designLen = this.RECVDATALEN;

			if (info != null) {
				info.setTotalSize(fileLen + "");
			}
			while (true) {
				
				if (info != null) {
					info.setCompleteSize(start + "");
					info.setOperTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				}
				// The timing starts at each request, so the limiter measures the full request,
				// response and write cycle.
				singleStart = System.currentTimeMillis();
				// 建立请求报文信息
				byte[] headBuf = fu
						.buildHeadBuf(operFileName, this.RECVFLAG, fileLen,
								start, this.RECVDATALEN,
								this.ispwd ? "1" : "0",
								this.issign ? "1" : "0",
								this.iscompress ? "1" : "0",
								this.isspeedlimit ? "1" : "0", "",
								this.iscontinue ? "1" : "0", this.isrebuild, this.taskNo);
				// 发送请求信息
				out = this.socketConn.getOutputStream();
				// Each request names the offset and the maximum chunk size, so the server decides
				// how many bytes to return, up to RECVDATALEN.
				out.write(headBuf);
				out.flush();

				// 读取返回信息处理
				in = this.socketConn.getInputStream();
				// The same 45-byte header as upload acknowledgements; on an error code the
				// signature field is not sent and is not read.
				new DataInputStream(in).readFully(this.retCodeBuf, 0, this.retCodeBuf.length);
				new DataInputStream(in).readFully(this.fileLenBuf, 0, this.fileLenBuf.length);
				new DataInputStream(in).readFully(this.dataLenBuf, 0, this.dataLenBuf.length);
				new DataInputStream(in).readFully(this.tmpBuf, 0, this.tmpBuf.length);
				String typeFlag = new String(this.retCodeBuf);
				// A server error ends the download with false, and the partial file and record
				// remain for a later resume.
				if (!"0".equals(typeFlag)) {
					String err = SysUtil.getErrInf(typeFlag);
					if (null != log && !"".equals(log)) {
						log.writeFileLog(FileLog.CLIENT, FileLog.RECV, "服务端返回异常信息......", sckId.longValue());
						log.writeFileLog(FileLog.CLIENT, FileLog.RECV, String.format(err, new Object[] { baseFileName }), sckId.longValue());
					}else{
						System.out.println("[" + sdf.format(new Date()) + "] TYPE[CLIENT] ACTIONTYPE[RECV] 服务端返回异常信息......");
						System.out.println("[" + sdf.format(new Date()) + "] TYPE[CLIENT] ACTIONTYPE[RECV] "+ String.format(err, new Object[] { baseFileName }));
					}
					
					ret = false;
					return ret;
				}
				// 成功的应答头另带32位文件签名
				new DataInputStream(in).readFully(this.fileSignBuf, 0, this.fileSignBuf.length);

				// 处理I/O
				String fileLenString = new String(this.fileLenBuf);
				// The signature was read right after the header check, before the length fields
				// are parsed.
				if (fileLenString == null || fileLenString.trim().equals("")) {
					throw new BaseException("11102", new Object[] { baseFileName });
				}
				// Non-digits are stripped before parsing, so "00000012345" and space-padded forms
				// both give 12345.
				fileLen = Long.parseLong(fileLenString.replaceAll("[^0-9]",""));
				if (info != null) {
					info.setTotalSize(fileLen + "");
				}
				// 文件长度为负时直接返回
				if (fileLen < 0) {
					return ret;
				}

				String dataLenString = new String(this.dataLenBuf);
				int dataLen = Integer.parseInt(dataLenString.replaceAll("[^0-9]",""));
				// Rejects a chunk length above what was requested, so the buffer below never
				// exceeds RECVDATALEN bytes.
				if (dataLen < 0 || dataLen > this.RECVDATALEN) {
					throw new BaseException("10000", new Object[] { "文件[" + baseFileName + "]接收数据长度[" + dataLen + "]异常" });
				}
				byte[] dataBuf = new byte[dataLen];
				// FileUtil fills the buffer from the socket; a negative result is treated as a
				// failed download and returns false.
				int readLen = fu.fsReadBytes(in, dataBuf, dataLen);
				if (readLen < 0) {
					if (null != log && !"".equals(log)) {
						log.writeFileLog(FileLog.CLIENT, FileLog.RECV, "客户端文件接收失败... 文件为:" + baseFileName, sckId.longValue());
					} else {
						System.out.println("[" + sdf.format(new Date()) + "] TYPE[CLIENT] ACTIONTYPE[RECV] 客户端文件接收失败... 文件为:"	+ baseFileName);
					}
					ret = false;
					return ret;
				}
				// Truncating before the first chunk removes leftovers from an earlier, longer copy
				// of the file.
				if (start == 0) {
					raf.setLength(0);
				}
				raf.seek(start);
				raf.write(dataBuf, 0, dataLen);
				// Totals advance by readLen, while the write above uses dataLen.
				writeLen = writeLen + readLen;
				start = start + readLen;
				
				// 如果全部读取完毕，跳出循环
				if (writeLen == fileLen) {
					// 解压缩处理
					if (this.iscompress) {
						// Decompression runs before decryption, undoing the server's order:
						// "a.txt.seltaza.key.seltaza.Z" becomes "a.txt.seltaza.key" and then
						// "a.txt".
						operFileName = deCompressFile(operFileName);
						file = fu.makeFile(operFileName, true);
					}
					// 解码文件
					if (this.ispwd) {
						// decryptPwd uses the file field repointed above, so it must run after the
						// decompression step.
						decryptPwd(operFileName);
					}
					// 断点续传
					if (lastRecvFile != null && lastRaf != null) {
						// The record is deleted once all data is in, before signature checking, so
						// a signature failure is not resumed and the next attempt starts from the
						// beginning.
						lastRaf.close();
						lastRaf = null;
						lastRecvFile.delete();
					}

					// 校验签名
					if (this.issign) {
						// 如果加密，取得文件的明文
						if (this.ispwd) {
							// When encrypted, the signature is computed on the decrypted
							// plaintext, matching the sender, which signs the original file.
							operFileName = operFileName.substring(0, operFileName.indexOf(".seltaza.key"));
							file = fu.makeFile(operFileName, true);
						}
						// 获得文件签名
						String sourceSign = new String(this.fileSignBuf);
						// Compared with the signature from the last response, so a mismatch fails
						// the download even though every byte was received.
						String reseiveSign = new ISignImpl().sign(file);
						if (sourceSign == null || !sourceSign.equals(reseiveSign)) {
							if (info != null) {
								info.setStatus("2");
							}
							throw new BaseException("10000", new Object[] { "文件[" + baseFileName + "]接收失败，签名不符！" });
						} else {
							if (null != log && !"".equals(log)) {
								log.writeFileLog(FileLog.CLIENT, FileLog.RECV, "文件[" + baseFileName + "]签名正确,客户端接收文件成功... ", sckId.longValue());
							} else {
								System.out.println("["	+ sdf.format(new Date()) + "] TYPE[CLIENT] ACTIONTYPE[RECV] 文件[" + baseFileName 
												+ "]签名正确,客户端接收文件成功... ");
							}
							if (info != null) {
								info.setStatus("1");
							}
						}
					} else {
						if (info != null) {
							info.setStatus("1");
						}
					}
					ret = true;
					return ret;
				} else {
					// 断点续传，记录已接收位置
					if (this.iscontinue && lastRaf != null) {
						// The record is rewritten after each chunk with the new offset and the
						// server's current signature, which the next resume probe compares
						// against.
						lastRaf.seek(0L);
						// 0=FileSendPoint,1=taskNo,2=Md5Str
						String sourceSign = new String(this.fileSignBuf);
						md5Str = sourceSign;
						String initLastStr = start + "|" + this.taskNo + "|"	+ sourceSign;
						
						lastRaf.write(initLastStr.getBytes(), 0, initLastStr.getBytes().length);	
				
						// After one chunk is recorded under the new signature, requests no longer
						// signal a rebuild.
						this.isrebuild = "0";
					}
				}
				// 处理速度限制
				if (this.iscentermanage) {
					// Same central overrides as upload, but with the fc.recv.limitsize key;
					// limiting stays off when it is missing or not positive.
					Map<String, String> configMap = ParamUtil.getCliParam(
							this.partId, this.caseNum);
					this.isspeedlimit = "yes".equals(configMap
							.get("fc.is.speedlimit"));
					if (StringTool.isNullOrEmpty(configMap
							.get("fc.sleep.time"))) {
						this.sleepTime = 0;
					} else {
						this.sleepTime = TypeConversion.StringTolong(configMap.get("fc.sleep.time"));
					}
					if (StringTool.isNullOrEmpty(configMap.get("fc.recv.limitsize"))) {
						this.isspeedlimit = false;
					} else {
						recvLen = TypeConversion.StringToint(configMap.get("fc.recv.limitsize")) * 1024;
						if (recvLen <= 0) {
							this.isspeedlimit = false;
						}
					}
				}
				// Windows work as in sendFile: 16 KB with 8192-byte requests means a possible
				// pause after every second chunk.
				if (this.isspeedlimit) {
					singleEnd = System.currentTimeMillis();
					consumTimes = consumTimes + (singleEnd - singleStart);
					// Trims the next request when less than a full chunk remains in the window, so
					// a window never requests more than recvLen bytes.
					restLen = restLen - this.RECVDATALEN;
					if (restLen > 0 && restLen < this.RECVDATALEN) {
						this.RECVDATALEN = restLen;
					}
					if (restLen <= 0) {
						// 每接收完成一个发送块进行一次显示
						if (null != log && !"".equals(log)) {
							log.writeFileLog(FileLog.CLIENT, FileLog.RECV, "接收进度[" + new DecimalFormat("#.###%").format((double) writeLen
											/ (double) fileLen) + "]", sckId.longValue());
						} else {
							System.out.println("[" + sdf.format(new Date()) + "] TYPE[CLIENT] ACTIONTYPE[RECV] 接收进度["
											+ new DecimalFormat("#.###%").format((double) writeLen / (double) fileLen) + "]");
						}
						// Waits only for the part of sleepTime the window did not already use;
						// with 1000 ms and 250 ms used it waits 750 ms.
						if (consumTimes < this.sleepTime) {
							Object object = new Object();
							synchronized (object) {
								object.wait(this.sleepTime - consumTimes);
							}
						}
						consumTimes = 0;
						// The new window uses the latest limit and restores the full request size.
						restLen = recvLen;
						this.RECVDATALEN = designLen;
						singleStart = System.currentTimeMillis();
					}
				} else {
					if (null != log && !"".equals(log)) {
						log.writeFileLog(FileLog.CLIENT, FileLog.RECV,
								"接收进度[" + new DecimalFormat("#.###%").format((double) writeLen / (double) fileLen)
										+ "]", sckId.longValue());
					} else {
						System.out.println("["
								+ sdf.format(new Date())
								+ "] TYPE[CLIENT] ACTIONTYPE[RECV] 接收进度["
								+ new DecimalFormat("#.###%").format((double) writeLen
										/ (double) fileLen) + "]");
					}
					
					
				}

			}
		} catch (BaseException e) {
			// Any failure marks the entry "2"; the partial file and resume record remain on disk.
			if (info != null) {
				info.setStatus("2");
			}
			throw new BaseException("10000", e, new Object[] { "接收文件失败，请查看系统日志！" });
		} catch (SocketTimeoutException e) {
			if (info != null) {
				info.setStatus("2");
			}
			// Timeouts are split the same way as on upload: a disconnected socket versus a slow
			// reply.
			if (socketConn.isClosed() || !socketConn.isConnected()) {
				throw new BaseException("10317", new Object[] {
						this.ipAddress, this.port });
			} else {
				throw new BaseException("10319", new Object[] {
						this.ipAddress, "Receive File", baseFileName });
			}
		} catch (Exception e) {
			if (info != null) {
				info.setStatus("2");
			}
			throw new BaseException("10000", e, new Object[] { "接收文件失败，请查看系统日志！" });
		} finally {
			Date end = new Date();
			SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
			Long endTime = end.getTime();
			long diff = endTime - time;
			if(null != log && !"".equals(log)){
				log.writeFileLog(FileLog.CLIENT, FileLog.RECV, "线程ID[" + sckId + "] 处理时间为：" + diff + "毫秒", sckId.longValue());
			}else {
				System.out.println("[" + sdf.format(new Date()) + "] TYPE[CLIENT] ACTIONTYPE[RECV] 处理时间为："	+ diff + "毫秒");
			}
			
			// Cleanup mirrors sendFile, and a successful entry leaves the map.
			if (this.infoMap != null && info != null && "1".equals(info.getStatus())) {
				this.infoMap.remove(taskNo);
			}
			if (lastRaf != null) {
				try {
					lastRaf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			fu.releaseRes(null, null, in, out, raf, file, socketConn);
		}
	}

	/**
	 * 异步接收文件
	 * 
	 * @param baseFileName
	 * @param type
	 *            true:异步接收，返回流水号；false:同步接收，返回接收结果
	 * @return
	 */
	public String recvFile(final String baseFileName, boolean type) {

		// Always issues a new task number, replaced below when a resume record exists.
		taskNo = createTaskNo(); // 交易ID

		if (type) {
			if (infoMap == null) {
				infoMap = new ConcurrentHashMap<String, FileInfoBean>();
			}

			String lastSendFileName = baseFileName;

			if (this.ispwd) {
				lastSendFileName = lastSendFileName	+ ".seltaza.key";
			}
			if (this.iscompress) {
				lastSendFileName = lastSendFileName + ".seltaza.Z";
			}
			// Uses the same suffix rules and record path as recvFile, so a pending resume keeps
			// its task number.
			File lastSendFile = fu.makeFile(lastSendFileName
					+ ".seltaza.recv.last", true);
			RandomAccessFile lastRaf = null;
			try {
				if (null != lastSendFile && lastSendFile.exists()) {
					byte[] seekBuf = new byte[100];
					lastRaf = new RandomAccessFile(lastSendFile,"rws");
					lastRaf.seek(0L);
					int readNum = lastRaf.read(seekBuf);
					ByteBuffer bBuf = ByteBuffer.allocate(readNum);
					bBuf.put(seekBuf, 0, readNum);
					// 0=FileSendPoint,1=taskNo,2=Md5Str
					String[] lastStr = new String(bBuf.array()).split("\\|");
					// Only the task number is reused; the offset and signature are checked again
					// by recvFile.
					if (lastStr != null && lastStr.length > 1) {
						taskNo = lastStr[1];
					}
				}
			} catch (Exception e) {
				// Unlike the send version, a failure reading the record is only printed, and the
				// download proceeds under the new task number.
				e.printStackTrace();
			} finally {
				if (lastRaf != null) {
					try {
						lastRaf.close();
						lastRaf = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// The worker reads the taskNo field through recvFile, so the field must stay untouched
			// until it runs.
			new Thread(new Runnable() {
				public void run() {
					RandomAccessFile scraRaf = null;
					File scraFile = fu.makeFile(baseFileName+ ".seltaza.scratch", true);
					boolean isdeal = true;
					try {
						scraRaf = new RandomAccessFile(scraFile,"rws");
						// The same scratch-file lock as uploads guards against two concurrent
						// downloads of one file.
						if (scraRaf.getChannel().tryLock() == null) {
							throw new IOException(baseFileName);
						}
					} catch (Exception e) {
						isdeal = false;
						System.out.println("[" + sdf.format(new Date()) + "] TYPE[CLIENT] ACTIONTYPE[RECV] 文件[" + baseFileName + "]已正被接收中。。。");
					}
					try {
						if (isdeal) {
							// A failed download propagates out of the worker after the finally
							// block releases the lock.
							FSClient.this.recvFile(baseFileName);
						}
					} finally {
						if (scraRaf != null) {
							try {
								scraRaf.close();
								scraRaf = null;
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if (isdeal && scraFile != null && scraFile.exists()) {
							scraFile.delete();
						}
					}

				}
			}).start();

			// The key for polling infoMap, returned while the download continues in the
			// background.
			return taskNo;

		} else {
			return String.valueOf(recvFile(baseFileName));
		}
	}

	/**
	 * 作用：解密接收文件
	 * 
	 * @param operFileName
	 * @throws Exception
	 */
	private void decryptPwd(String operFileName) throws Exception {

		// The download handle is closed first so the whole file can be read back and deleted.
		if (raf != null) {
			raf.close();
			raf = null;
		}
		// Names without the ".seltaza.key" suffix are skipped silently.
		if (operFileName.endsWith(".seltaza.key")) {
			byte[] key3Des = new DesUtil().getKey(FileKeyWords.keyPath);
			try {
				byte[] bf = fu.readFileBuf(file);
				byte[] unbf = new DesUtil().decryptMode(key3Des, bf);
				// The plaintext is written beside the encrypted file, with only the last
				// ".seltaza.key" removed from the absolute path.
				String unPwdFilePath = file.getAbsolutePath().substring(0,
						file.getAbsolutePath()
								.lastIndexOf(".seltaza.key"));
				fu.writeFileBuf(unPwdFilePath, unbf, 0, unbf.length);
				// The encrypted copy is deleted after the plaintext is written, and the result is
				// only printed.
				boolean result = file.delete();
				System.out.println("-----是否成功清楚加密文件-----" + result);
			} catch (Exception e) {
				throw new BaseException("10000", new Object[] { "按["
						+ FileKeyWords.keyPath + "]解密文件[" + operFileName
						+ "]失败" });
			}
		}
	}

	/**
	 * 作用：解压缩接收文件
	 * 
	 * @param operFileName
	 * @return 文件名
	 * @throws Exception
	 */
	private String deCompressFile(String operFileName) throws Exception {

		// The handle is closed so the compressor can read the finished download.
		if (raf != null) {
			raf.close();
			raf = null;
		}
		if (operFileName.endsWith(".seltaza.Z")) {
			// Cuts at the first ".seltaza.Z", giving the name used for the next step:
			// "a.txt.seltaza.key.seltaza.Z" returns "a.txt.seltaza.key".
			String unComprFileName = operFileName
					.substring(0, operFileName.indexOf(".seltaza.Z"));
			System.out.println("解压后文件名为:" + unComprFileName);
			// The output path is built from the full path of the downloaded file rather than from
			// the returned name.
			String filePath = file.getPath().substring(0,file.getPath().lastIndexOf(".seltaza.Z"));
			ICompress compress = new ZCompress();

			// A false result from the decompressor aborts the download with a plain Exception,
			// which recvFile wraps.
			if (!compress.deCompressFile(file.getAbsolutePath(), filePath)) {
				throw new Exception("解压失败" + operFileName);
			}
			boolean result = file.delete(); // 删除接收文件
			System.out.println("-----是否成功清除压缩文件-----" + result);
			return unComprFileName;
		} else {
			// Reaching this point means compression was requested but the name lacks the suffix.
			throw new Exception("解压失败,文件[" + operFileName + "]格式错误");
		}
	}

	/**
	 * 作用：设置接收文件路径
	 * 
	 * @param path
	 *            路径信息
	 */
	public void setRecvPath(String path) {
		// An empty value leaves FileUtil's current receive path unchanged at the next transfer.
		this.recvPath = path;
	}

	/**
	 * 作用：设置发送文件路径
	 * 
	 * @param sendPath
	 *            路径信息
	 */
	public void setSendPath(String sendPath) {
		// An empty value leaves FileUtil's current send path unchanged at the next transfer.
		this.sendPath = sendPath;
	}

	public void setTimeout(int timeout) {
		// Takes seconds: 5 becomes a 5000 ms read timeout at the next connect.
		this.timeout = timeout * 1000;
	}

	public String getPartId() {
		return partId;
	}

	public void setPartId(String partId) {
		this.partId = partId;
	}

	public int getSendLimitSize() {
		return sendLimitSize;
	}

	public void setSendLimitSize(int sendLimitSize) {
		// Takes KB but the getter returns bytes: setSendLimitSize(32) makes getSendLimitSize()
		// return 32768.
		this.sendLimitSize = sendLimitSize * 1024;
	}

	public int getRecvLimitSize() {
		return recvLimitSize;
	}

	public void setRecvLimitSize(int recvLimitSize) {
		// Takes KB and is stored as bytes, like the send limit.
		this.recvLimitSize = recvLimitSize * 1024;
	}

	public boolean isIscentermanage() {
		return iscentermanage;
	}

	public void setIscentermanage(boolean iscentermanage) {
		// When set, the central parameters override the limiter settings on every chunk of later
		// transfers.
		this.iscentermanage = iscentermanage;
	}

	public String getCaseNum() {
		return caseNum;
	}

	public void setCaseNum(String caseNum) {
		this.caseNum = caseNum;
	}

	public boolean isIspwd() {
		return ispwd;
	}

	public void setIspwd(boolean ispwd) {
		this.ispwd = ispwd;
	}

	public boolean isIssign() {
		return issign;
	}

	public void setIssign(boolean issign) {
		this.issign = issign;
	}

	public boolean isIscompress() {
		return iscompress;
	}

	public void setIscompress(boolean iscompress) {
		this.iscompress = iscompress;
	}

	public boolean isIsspeedlimit() {
		return isspeedlimit;
	}

	public void setIsspeedlimit(boolean isspeedlimit) {
		this.isspeedlimit = isspeedlimit;
	}

	public boolean isIscontinue() {
		return iscontinue;
	}

	public void setIscontinue(boolean iscontinue) {
		this.iscontinue = iscontinue;
	}

	public String getIsrebuild() {
		return isrebuild;
	}

	public void setIsrebuild(String isrebuild) {
		// Expects "0" or "1", as the transfer code compares against "1".
		this.isrebuild = isrebuild;
	}

	public void setSleepTime(long sleepTime) {
		this.sleepTime = sleepTime;
	}

	public static void setFileLog(FileLog fileLog) {
		// Static, so installing a logger redirects output for all instances, including transfers
		// already running.
		log = fileLog;
	}
}
