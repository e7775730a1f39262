/*
 * Runs the server side of each accepted MINA stream session. processStreamIo wraps the session's
 * input and output streams in an IoStreamThreadWork tagged with the dta name. It queues that work
 * on a thread pool supplied through setThreadPool, which must be called before any session is
 * opened. On an error it logs the cause, closes the session at once and rethrows the cause as a
 * BaseException. Idle events log read or write timeouts and throw when both directions are idle.
 */
package com.seltaza.starring.dta.protocol.tcp;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.handler.stream.StreamIoHandler;

/**
 * 
 * @Description: 服务端的TCP管道处理
 *
 */

public class SrcStreamHandler extends StreamIoHandler{
	private int readTimeout = 5;
	private int writeTimeout = 5;
	private String dtaName;
	
	/**
	 * Stays null until setThreadPool is called; processStreamIo dereferences it for every session.
	 */
	private ThreadPoolExecutor threadPool = null;
	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {
		new ErrLog().errlog("dta src exception:{%s}",cause);
		cause.printStackTrace(BaseLog.getExpOut());
	    // close(true) ends the session immediately, without waiting for queued writes, before the
	    // cause is rethrown.
	    session.close(true);
	    throw new BaseException(cause);
	}

	@Override
	protected void processStreamIo(IoSession session, InputStream in,	OutputStream out) {
		// 交给线程池处理会话的输入输出流
		IoStreamThreadWork istw = new IoStreamThreadWork(in, out, session );
		istw.setDtaName(dtaName);
		// execute returns at once, so the blocking stream work runs on a pool thread instead of
		// the MINA I/O thread.
		threadPool.execute(istw);
	}
	@Override
	public void sessionIdle(IoSession session, IdleStatus status) {
		//接收数据超时
        if (status == IdleStatus.READER_IDLE) {
        	new ErrLog().errlog("dta src timeout:{%s}","READER");
        }
        //输出数据超时
        if (status == IdleStatus.WRITER_IDLE) {
        	new ErrLog().errlog("dta src timeout:{%s}","WRITER");
        }
        // 数据接收或输出均超时
        if (status == IdleStatus.BOTH_IDLE) {
        	 // Only the both-idle case throws, with code 11213 and an empty argument; the session
        	 // is not closed here.
        	 throw new BaseException("11213",new Object[]{""});
         }
	}
	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public int getWriteTimeout() {
		return writeTimeout;
	}

	public void setWriteTimeout(int writeTimeout) {
		this.writeTimeout = writeTimeout;
	}

	public String getDtaName() {
		return dtaName;
	}

	public void setDtaName(String dtaName) {
		this.dtaName = dtaName;
	}
	public void setThreadPool(ThreadPoolExecutor threadPool) {
		this.threadPool = threadPool;
	}	
	
	
}
