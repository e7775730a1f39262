/*
 * Ties the download of one file to a MINA stream session. When the session's streams are ready, it
 * records the server's port and address on the session and hands the streams to a
 * ClientRecvThreadWork thread. An optional directory overrides the worker's receive path. Errors
 * close the session at once. Idle events are logged, and idleness on both sides is also raised as
 * BaseException "10308".
 */
package com.seltaza.starring.file.client;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.file.util.FileKeyWords;
import com.seltaza.starring.file.util.SysUtil;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.FileLog;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.handler.stream.StreamIoHandler;

public class RecvClientHandle extends StreamIoHandler {
	
	private String baseFileName;	//文件名
	private String baseDir = null;
	private int port = 0 ;
	private String ipAddress = null;
	FileLog log = new FileLog();

	/**
	 * @param baseFileName 取文件的名字
	 */
	public RecvClientHandle(String baseFileName , int port , String ipAddress ) {
		this.baseFileName = baseFileName;
		this.port = port;
		this.ipAddress = ipAddress;
	}
	
	/**
	 * @param baseFileName 取文件的名字
	 */
	public RecvClientHandle(String baseFileName , String baseDir , int port, String ipAddress) {
		this.baseFileName = baseFileName;
		this.baseDir = baseDir;
		this.port = port;
		this.ipAddress = ipAddress;
	}

	@Override
	protected void processStreamIo(IoSession session, InputStream in,OutputStream out){
		// These must be set before start because the worker reads the port at the top of run and
		// unboxes it to int.
		session.setAttribute(FileKeyWords.KEY_PORT , this.port);
		session.setAttribute(FileKeyWords.KEY_IPADDRESS , this.ipAddress);
		ClientRecvThreadWork crtw = new ClientRecvThreadWork(session,in,out,baseFileName);
		if(null != this.baseDir){
			crtw.setRecvPath(this.baseDir);
		}
		// The transfer runs on its own thread, so this callback returns without waiting for the
		// whole file.
		crtw.start();
	}
	
	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {
		// close(true) drops the connection without waiting for pending writes.
		session.close(true);
		cause.printStackTrace(BaseLog.getExpOut());
	}
	
	
	/**
	 * 读，写超时处理方法
	 */
	@Override
	public void sessionIdle(IoSession session, IdleStatus status) {
		if ( status == IdleStatus.READER_IDLE ){
			log.writeLog(SysUtil.getWorkDir(), "文件["+baseFileName+"]读超时");
		}
		if ( status == IdleStatus.WRITER_IDLE ){
			log.writeLog(SysUtil.getWorkDir(), "文件["+baseFileName+"]写超时");
		}
		if(status == IdleStatus.BOTH_IDLE ){
			log.writeLog(SysUtil.getWorkDir(), "文件["+baseFileName+"]读写超时");
			throw new BaseException("10308" ,new Object[]{baseFileName});
		}
		
	}

}
