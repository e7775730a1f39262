/*
 * Handles each MINA stream session by tagging it with the listening port and running a
 * ServerThreadWork on the shared thread pool. It also logs exceptions and idle timeouts.
 */
package com.seltaza.starring.file.server;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.file.util.FileKeyWords;
import com.seltaza.starring.file.util.FileUtil;
import com.seltaza.starring.file.util.SysUtil;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.FileLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.handler.stream.StreamIoHandler;

/**
 * 文件服务端监听类
 * 
 */
public class ServerHandle extends StreamIoHandler {
	// 接收文件存放地址
	private String recvPath = "";
	// 发送文件存放地址
	private String sendPath = "";
	// 端口号
	private int port;
	// 使用线程池实现多线程并发
	ThreadPoolExecutor threadPool;
	FileUtil FU = new FileUtil();

	FileLog log = new FileLog();

	public ServerHandle(String recvPath, String sendPath,
			ThreadPoolExecutor threadPool, int port) {
		this.recvPath = recvPath;
		this.sendPath = sendPath;
		this.threadPool = threadPool;
		this.port = port;
	}

	@Override
	protected void processStreamIo(IoSession session, InputStream in,
			final OutputStream out) {
		// The port attribute is set before the work is queued, so the worker can read it from the
		// session.
		session.setAttribute(FileKeyWords.KEY_PORT, port);
		threadPool.execute(new ServerThreadWork(out, in, sendPath, recvPath,
				session));

	}

	// 异常监听
	public void exceptionCaught(IoSession session, Throwable cause) {
		// close(true) closes the session immediately, without waiting for pending writes to flush.
		session.close(true);
		log.writeLog(SysUtil.getWorkDir(), "文件传输服务端异常:" + cause);
		cause.printStackTrace(BaseLog.getExpOut());
	}

	public void sessionIdle(IoSession session, IdleStatus status) {
		// The file name is null when the attribute was never set, and the log then shows "null".
		String fileName = (String) session
				.getAttribute(FileKeyWords.KEY_FILE_NAME);
		if (status == IdleStatus.READER_IDLE) {
			log.writeLog(SysUtil.getWorkDir(), "文件[" + fileName + "]" + "读超时");
		}
		if (status == IdleStatus.WRITER_IDLE) {
			log.writeLog(SysUtil.getWorkDir(), "文件[" + fileName + "]" + "写超时");
		}
		if (status == IdleStatus.BOTH_IDLE) {
			log.writeLog(SysUtil.getWorkDir(), "文件[" + fileName + "]" + "读写超时");
			// Only the both-idle case throws BaseException 10308; a read-only or write-only idle
			// is just logged.
			throw new BaseException("10308", new Object[] { fileName });
		}
	}
}
