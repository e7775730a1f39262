/*
 * Ties the upload of one file to a MINA stream session. Once the session's streams exist, it
 * stores the server's address and port on the session and starts a ClientSendThreadWork thread
 * with them. A directory given to the second constructor replaces the worker's default send path.
 * Errors close the session at once. Read, write and combined idleness are each logged, and only
 * combined idleness raises BaseException "10308".
 */
package com.seltaza.starring.file.client;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.file.util.FileKeyWords;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.FileLog;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.handler.stream.StreamIoHandler;

public class SendClientHandle extends StreamIoHandler {
	private String baseFileName;	//文件名
	private int port = 0 ;
	private String ipAddress = null;
	private String baseDir = null;
	FileLog log = new FileLog();

	/**
	 * @param baseFileName 处理的文件名
	 */
	public SendClientHandle(String baseFileName ,int port , String ipAddress) {
		this.baseFileName = baseFileName;
		this.port = port;
		this.ipAddress = ipAddress;
	}
	
	public SendClientHandle(String baseFileName ,String baseDir , int port, String ipAddress) {
		this.baseFileName = baseFileName;
		this.baseDir = baseDir;
		this.port = port;
		this.ipAddress = ipAddress;
	}
	
	protected void processStreamIo(IoSession session,InputStream in,OutputStream out) {
		// The worker reads both attributes when it logs a finished upload, so they are stored
		// before it starts.
		session.setAttribute(FileKeyWords.KEY_IPADDRESS , this.ipAddress);
		session.setAttribute(FileKeyWords.KEY_PORT , this.port);
		ClientSendThreadWork cstw = new ClientSendThreadWork(session,in,out,baseFileName);
		if(null != this.baseDir){
			cstw.setSendPath(this.baseDir);
		}
		// Started on its own thread, so this callback does not block for the length of the upload.
		cstw.start();
	}
	
	@Override 
	public void exceptionCaught(IoSession session, Throwable cause) {
		// close(true) closes at once and discards writes still queued.
		session.close(true);
		cause.printStackTrace(BaseLog.getExpOut());
	}

	/**
	 * 读，写超时处理方法
	 */
	@Override
	public void sessionIdle(IoSession session, IdleStatus status) {
		if ( status == IdleStatus.READER_IDLE ){
			log.writeLog(log.getFileAbsolutePath(), "文件["+this.baseFileName+"]读超时");
		}
		if ( status == IdleStatus.WRITER_IDLE ){
			log.writeLog(log.getFileAbsolutePath(), "文件["+this.baseFileName+"]写超时");
		}
		if(status == IdleStatus.BOTH_IDLE ){
			log.writeLog(log.getFileAbsolutePath(), "文件["+this.baseFileName+"]读写超时");
			throw new BaseException("10308" ,new Object[]{baseFileName});
		}
	}


}
