/*
 * Serves one file transfer over a single connection: it reads a request header from the input
 * stream and branches on its type character. Type 'R' receives chunks from the client into a file
 * under recvPath, and type 'S' reads chunks from a file under sendPath and streams them out. Every
 * chunk is answered with a 45-byte status frame built by sendResponse. The shared counter count
 * adds up the bytes moved, and each loop ends when it equals the file length, after which the
 * session is closed and run's finally block releases the shared RandomAccessFile.
 */
package com.seltaza.starring.file.server;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.file.util.DataParamREC;
import com.seltaza.starring.file.util.FileKeyWords;
import com.seltaza.starring.file.util.FileUtil;
import com.seltaza.starring.file.util.SysUtil;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.FileLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeoutException;

import org.apache.mina.core.session.IoSession;

/**
 * 服务端流程线程
 * 
 * 
 */
public class ServerThreadWork extends Thread {

	/**
	 * The prefix is joined to the client-supplied name by plain string concatenation, so no
	 * separator is inserted between them.
	 */
	private String recvPath = "";

	private String sendPath = "";

	private BufferedInputStream bis;

	private BufferedOutputStream bos;
	private DataParamREC data;
	private FileUtil FU = new FileUtil();
	/**
	 * Held as a field so that closeRaf in run's finally block can close whichever handle a loop
	 * left open when an exception escaped.
	 */
	private RandomAccessFile raf = null;
	private IoSession session = null;
	/**
	 * Running total of bytes written or sent across all chunks of the transfer; it is never reset,
	 * so one instance handles exactly one transfer.
	 */
	private long count = 0;
	FileLog log = new FileLog();

	public ServerThreadWork(OutputStream out, InputStream in, String sendPath, String recvPath, IoSession session) {
		this.bos = new BufferedOutputStream(out);
		this.bis = new BufferedInputStream(in);
		this.recvPath = recvPath;
		this.sendPath = sendPath;
		this.session = session;
	}
	
	/**
	 * Any type character other than the two known ones falls through and does nothing; a
	 * BaseException closes the session at once, while other exceptions first try to send a
	 * FILE_UNDEFINED status frame.
	 */
	public synchronized void run() {
		try {
			byte[] inByte = FU.readHead(bis);
			this.data = FU.buildRecDataParam(inByte);
			char type = this.data.getType();
			log.writeLog(log.getFileAbsolutePath(), "获得处理标识类型为：" + type);
			if (FileKeyWords.TYPE_RECEIVE == type) {
				log.writeLog(log.getFileAbsolutePath(), "服务器收到客户端发送文件请求。。。。。");
				processRequest(data);
			} else if (FileKeyWords.TYPE_SEND == type) {
				log.writeLog(log.getFileAbsolutePath(), "服务器收到客户端提取文件请求。。。。。");
				processResponse(data);
			}
		} catch (BaseException e) {
			e.printStackTrace(BaseLog.getExpOut());
			session.close(true);
			throw new BaseException(e);
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			try {
				// Best effort only: a failure here is logged, so the original exception is still
				// the one rethrown.
				sendResponse(FileKeyWords.FILE_UNDEFINED, 122, 0);
			} catch (Exception e1) {
				log.writeLog(SysUtil.getWorkDir(), "异常:" + e);
			}
			session.close(true);
			throw new BaseException(e);
		} finally {
			closeRaf();
		}
	}

	/**
	 * The first chunk arrives with the header already parsed in run; later chunks are handled by
	 * handRequest until count reaches the announced file length.
	 */
	public void processRequest(DataParamREC data) throws Exception {
		String fileName = data.getFileName();
		long fileLength = data.getFileLen();
		long fileOffset = data.getFileOffset();
		long dataLen = data.getDataLen();
		session.setAttribute(FileKeyWords.KEY_FILE_NAME, fileName);
		File file = new File(this.recvPath + fileName);
		// Absolute names, and names whose normalized form starts with "..", get FILE_NO_ACCESS;
		// for example, "a/../../x" normalizes to "../x" and is refused.
		if (!isRelativeInside(fileName)) {
			log.writeLog(SysUtil.getWorkDir(),"文件["+fileName+"]读写权限不够，或者不能访问");
			sendResponse(FileKeyWords.FILE_NO_ACCESS, 122, 0);
			throw new BaseException("10305",new Object[]{fileName});
		}
		try {
			raf = new RandomAccessFile(file, "rw");
		} catch (SecurityException e) {
			log.writeLog(SysUtil.getWorkDir(),"文件["+fileName+"]读写权限不够，或者不能访问");
			e.printStackTrace(BaseLog.getExpOut());
			sendResponse(FileKeyWords.FILE_NO_ACCESS, 122, 0);
			throw new BaseException("10305",new Object[]{fileName});
		}
		raf.seek(fileOffset);
		// The chunk length is narrowed to int to size the buffer, so the whole chunk is held in
		// memory before it is written.
		int byteLenInt = Long.valueOf(dataLen).intValue();
		byte[] pBuffer = new byte[byteLenInt];
		FU.fsReadBytes(bis, pBuffer, byteLenInt);
		raf.write(pBuffer, 0, byteLenInt);
		count += byteLenInt;
		// The acknowledgement echoes the client's own file length and chunk length rather than
		// what is on disk.
		sendResponse(FileKeyWords.OK, fileLength, dataLen);
		log.writeLog(log.getFileAbsolutePath(), "开始接收客户端发送的文件。。。。。。");
		raf.close();
			try {
				while (true) { // while循环接收，当接收的文件大小等于发送的文件大小时退出
					// Exact equality ends the loop: with a fileLength of 1000 and chunks of 400,
					// 400 and 200, count reaches 1000 only after the third chunk.
					if (count == fileLength) {
						// This expects an Integer stored under KEY_PORT on the session; the value
						// is unboxed for the transfer log entry.
						int port = (Integer) session.getAttribute(FileKeyWords.KEY_PORT);
						String ipAddress = InetAddress.getLocalHost().toString();
						int len = (int) fileLength;
						log.writeFileLog("fSvr",FileLog.SERVER, ipAddress, port, FileLog.RECV, recvPath, fileName, len, true);
						log.writeLog(log.getFileAbsolutePath(), "接收文件完毕...");
						// close(false) lets queued writes, including the last acknowledgement, go
						// out before the session closes, unlike the immediate close(true) used in
						// run.
						session.close(false);
						return;
					}
					byte[] inByte = FU.readHead(bis);
					// Each chunk reopens the file and closes it again after writing, so no handle
					// stays open between chunk headers.
					raf = new RandomAccessFile(file, "rw");
					handRequest(inByte, raf);
					raf.close();
				}
			} catch (Exception e) {
				log.writeLog(SysUtil.getWorkDir(),"循环接收文件["+fileName+"]的时候出现异常");
				e.printStackTrace(BaseLog.getExpOut());
				sendResponse(FileKeyWords.FILE_READ_DATA_FAIL, 122, 0);
				throw new BaseException("10304",new Object[]{fileName});
			}

	}

	/**
	 * The reply to each chunk carries the real file length and the number of bytes actually read,
	 * and the data bytes follow that reply on the same stream.
	 */
	public void processResponse(DataParamREC data) throws Exception {
		String fileName = data.getFileName();
		long fileOffset = data.getFileOffset();
		long dataLen = data.getDataLen();
		session.setAttribute(FileKeyWords.KEY_FILE_NAME, fileName);
		File file = new File(this.sendPath + fileName);
		// The existence check runs before the path check, so a missing file is reported as
		// FILE_NOT_EXITS even if its name would also fail isRelativeInside.
		if (null == fileName || "".equals(fileName) || !file.exists()) {
			log.writeLog(SysUtil.getWorkDir(), "文件[" + fileName + "]不存在");
			sendResponse(FileKeyWords.FILE_NOT_EXITS, 0, 0);
			throw new BaseException("10301",new Object[]{fileName});
		}
		if (!isRelativeInside(fileName)) {
			log.writeLog(SysUtil.getWorkDir(),"文件["+fileName+"]读写权限不够，或者不能访问");
			sendResponse(FileKeyWords.FILE_NO_ACCESS, 0, 0);
			throw new BaseException("10305",new Object[]{fileName});
		}
		try {
			raf = new RandomAccessFile(file, "r");
		} catch (SecurityException e) {
			log.writeLog(SysUtil.getWorkDir(),"文件["+fileName+"]读写权限不够，或者不能访问");
			e.printStackTrace(BaseLog.getExpOut());
			sendResponse(FileKeyWords.FILE_NO_ACCESS, 0, 0);
			throw new BaseException("10305",new Object[]{fileName});
		}
		raf.seek(fileOffset);
		int byteLenInt = Long.valueOf(dataLen).intValue();
		byte[] pBuffer = new byte[byteLenInt];
		// A single read may return fewer bytes than requested, or -1 at end of file, so the value
		// is clamped to 0 before it is used for writing and counting.
		int res = raf.read(pBuffer);
		sendResponse(FileKeyWords.OK, file.length(), res);
		log.writeLog(log.getFileAbsolutePath(), "开始发送文件...");
		bos.write(pBuffer, 0, res > 0 ? res : 0);
		count += res > 0 ? res : 0;
		bos.flush();
			try {
				while (true) { // while循环发送，当已发送的大小等于文件大小时退出
					// file.length() is read again on every pass, so the stop condition follows the
					// file's size at that moment.
					if (count == file.length()) {
						int port = (Integer) session.getAttribute(FileKeyWords.KEY_PORT);
						String ipAddress = InetAddress.getLocalHost().toString();
						int len = (int) file.length();
						log.writeFileLog("fSvr",FileLog.SERVER, ipAddress, port, FileLog.SEND, recvPath, fileName, len, true);
						log.writeLog(log.getFileAbsolutePath(), "发送文件完毕...");
						session.close(false);
						return;
					}
					byte[] inByte = FU.readHead(bis);
					// Unlike the receive path, the same read handle stays open across all chunks.
					handResponse(inByte, raf);
				}
			} catch (Exception e) {
				log.writeLog(SysUtil.getWorkDir(),"循环发送文件["+fileName+"]的时候出现异常");
				e.printStackTrace(BaseLog.getExpOut());
				sendResponse(FileKeyWords.FILE_WRITE_DATA_FAIL, 122, 0);
				throw new BaseException("10303",new Object[]{fileName});
			}
	}

	/**
	 * Only the offset and the chunk length are taken from the raw header, each from an 11-byte
	 * field (at 66 and at 77) decoded by readLong; nothing else in the header is parsed here.
	 */
	public void handResponse(byte[] in, RandomAccessFile rf)
			throws Exception {
		byte[] inByte = in;
		long fileLength = rf.length();
		byte[] fileOff = new byte[11];
		System.arraycopy(inByte, 66, fileOff, 0, 11);
		long fileOffset = FU.readLong(fileOff);
		byte[] dataL = new byte[11];
		System.arraycopy(inByte, 77, dataL, 0, 11);
		long dataLen = FU.readLong(dataL);
		rf.seek(fileOffset);
		int byteLenInt = Long.valueOf(dataLen).intValue();
		byte[] pBuffer = new byte[byteLenInt];
		int res = rf.read(pBuffer);
		sendResponse(FileKeyWords.OK, fileLength, res);
		count += res;
		bos.write(pBuffer, 0, res);
		bos.flush();

	}

	/**
	 * The frame is laid out as 1 status byte, then four 11-byte numeric fields: file length, data
	 * length, and two fields always zero, for 1 + 4 × 11 = 45 bytes.
	 */
	public void sendResponse(char ask, long fileLen, long dataLen)throws Exception {
		byte[] response = new byte[45];
		response[0] = FU.getByte(ask);
		System.arraycopy(FU.convertLong(fileLen), 0, response, 1, 11);
		System.arraycopy(FU.convertLong(dataLen), 0, response, 12, 11);
		System.arraycopy(FU.convertLong(0), 0, response, 23, 11);
		System.arraycopy(FU.convertLong(0), 0, response, 34, 11);
		bos.write(response);
		bos.flush();
	}

	/**
	 * This repeats the first-chunk logic of processRequest for one later header, but reads the
	 * payload with this class's own fsReadBytes.
	 */
	public void handRequest(byte[] inByte, RandomAccessFile rf) throws Exception {
		DataParamREC data = FU.buildRecDataParam(inByte);
		long fileLength = data.getFileLen();
		long fileOffset = data.getFileOffset();
		long dataLen = data.getDataLen();
		rf.seek(fileOffset);
		int byteLenInt = Long.valueOf(dataLen).intValue();
		byte[] pBuffer = new byte[byteLenInt];
		fsReadBytes(bis, pBuffer, byteLenInt);
		rf.write(pBuffer, 0, byteLenInt);
		count += byteLenInt;
		sendResponse(FileKeyWords.OK, fileLength, dataLen);
	}

	/**
	 * Returns true only for a relative path that stays at or below its base after normalization; a
	 * null or unparsable name returns false.
	 */
	private boolean isRelativeInside(String fileName) {
		if (fileName == null) {
			return false;
		}
		try {
			Path p = Paths.get(fileName).normalize();
			return p.getRoot() == null && !p.startsWith("..");
		} catch (InvalidPathException e) {
			return false;
		}
	}

	private void closeRaf() {
		if (raf != null) {
			try {
				raf.close();
			} catch (IOException e) {
				e.printStackTrace(BaseLog.getExpOut());
			}
		}
	}

	/**
	 * Loops because one InputStream.read may return fewer bytes than asked for; a negative return
	 * means the peer closed the stream, and an IOException is rethrown as BaseException 10311
	 * carrying the session's file name.
	 */
	private int fsReadBytes(InputStream r, byte[] buf, int len)
	throws Exception {
		int recLen = 0;
		int recNum = 0;
		try {
			for (; recNum < len; recNum += recLen) {
				recLen = recNum;
				recLen = r.read(buf, recLen, len - recLen);
				if (recLen < 0) {
					throw new Exception("Connection reset by peer");
				}
			}
		} catch (TimeoutException eTm) {
				log.writeLog(SysUtil.getWorkDir(), "出现超时异常:"+eTm);
				throw new BaseException("10308", new Object[]{session.getAttribute(FileKeyWords.KEY_FILE_NAME)});
			} catch (IOException e) {
				log.writeLog(SysUtil.getWorkDir(), "出现IO异常:"+e);
				throw new BaseException("10311", new Object[]{session.getAttribute(FileKeyWords.KEY_FILE_NAME)});
			} 
			return recNum;
	}

}
