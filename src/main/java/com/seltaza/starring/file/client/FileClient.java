/*
 * Moves one file to or from a server over a MINA socket connection. Each send or receive call
 * builds a handler for that file, connects a fresh NioSocketConnector with it and takes the
 * session. The handler then starts a worker thread that does the transfer and writes its result
 * into the session attribute KEY_FLAG. In synchronous mode, the default, the call polls that
 * attribute, closes the session and disposes the connector before returning. In asynchronous mode
 * it returns "success" at once and leaves disposal to the session's close. A result of "error", or
 * no result, is raised as BaseException "10311".
 */
package com.seltaza.starring.file.client;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.file.util.FileKeyWords;
import com.seltaza.starring.file.util.SysUtil;
import com.seltaza.starring.log.FileLog;

import java.net.InetSocketAddress;

import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.handler.stream.StreamIoHandler;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class FileClient {
	private String ipAddress = null;		//ip地址
	private int port = 0;					//端口号
	private int writeTimeout = 30;			//写超时时间
	private int readTimeout = 30;			//读超时时间
	private boolean synFlag = true;			//当synFlag为真时，同步调用，否则为异步调用(默认为真)
	/**
	 * Replaced on each connect, so it refers to the connector of the latest call.
	 */
	private NioSocketConnector connector =  null;
	FileLog log = new FileLog();
	
	/**
	 * @param ipAddress Ip地址
	 * @param port      端口号
	 */
	public FileClient( String ipAddress , int port ) {
		this.ipAddress = ipAddress;
		this.port = port;
	}
	
	/**
	 * 连接服务端
	 * @param handler mina处理handler
	 * @return 连接结果
	 */
	private ConnectFuture connect(StreamIoHandler handler ){ 
		connector = new NioSocketConnector();				//创建连接对象   
		connector.setHandler(handler);						//设置连接处理handler
		ConnectFuture connectFuture = connector.connect(new InetSocketAddress(this.ipAddress ,this.port));	//进行连接
		// Waits until the attempt finishes either way; whether it succeeded is only checked later,
		// in getSession.
		connectFuture.awaitUninterruptibly();
		log.writeLog(log.getFileAbsolutePath(), "连接已创建完成。。。。主机地址为："+ipAddress + " 端口为："+port);
		return connectFuture;
	}

	/**
	 * A failed connect disposes the connector before its error is passed on.
	 */
	private IoSession getSession(ConnectFuture connectFuture) {
		try {
			return connectFuture.getSession();
		} catch (RuntimeException e) {
			connector.dispose();
			throw e;
		}
	}

	/**
	 * A synchronous call disposes the connector at once; an asynchronous one disposes it when its
	 * session closes, so the transfer runs to its end.
	 */
	private void dispose(IoSession session) {
		// Copied to a final local so the listener disposes this call's connector even if a later
		// call replaces the field.
		final NioSocketConnector connector = this.connector;
		if (this.synFlag) {
			connector.dispose();
			return;
		}
		session.getCloseFuture().addListener(new IoFutureListener<CloseFuture>() {
			public void operationComplete(CloseFuture future) {
				connector.dispose();
			}
		});
	}
	
	/**
	 * 发送文件
	 * @param baseFileName
	 * @return 客户端发送结果标示(“success”：成功 ;"fail":失败)
	 */
	public String sendFile( String baseFileName){
		SendClientHandle SHandler = new SendClientHandle( baseFileName ,this.port , this.ipAddress);
		SHandler.setReadTimeout(this.readTimeout);
		SHandler.setWriteTimeout(this.writeTimeout);
		log.writeLog(log.getFileAbsolutePath(), "客户端调用了发送文件方法...");
		ConnectFuture connectFuture = connect(SHandler);
		IoSession session = getSession(connectFuture);
		String flag = "success";
		if(this.synFlag){
			// Polls until the worker sets the flag; if the calling thread is interrupted first,
			// the flag stays null and the call ends with exception "10311".
			while( null ==(String)(session.getAttribute(FileKeyWords.KEY_FLAG)) && !Thread.currentThread().isInterrupted()){//同步线程,循环检查FLAG的变化，为真时返回
				SysUtil.pause();
			}
			flag = (String)(session.getAttribute(FileKeyWords.KEY_FLAG));
		}
		// Only the synchronous path closes here; an asynchronous session stays open for the worker
		// that is still using it.
		if( this.synFlag && !session.isClosing() ){
			session.close(true);
		}
		dispose(session);

		// Any non-null flag other than "error" is returned as it is; in asynchronous mode this is
		// the initial "success".
		if(null == flag || "error".equals(flag)){
			throw new BaseException("10311",new Object[]{baseFileName});
		}
		log.writeLog(log.getFileAbsolutePath(), "客户端发送文件结束标示:"+flag);
		return flag;
	}
	
	/**
	 * @param baseFileName  文件名
	 * @param dir           发送路径，默认为空
	 * @return 客户端发送结果标示(“success”：成功 ;"fail":失败)
	 */
	public String sendFile( String baseFileName ,String dir){
		// dir replaces the worker's whole default send path, and the file is looked up as dir +
		// "/" + baseFileName.
		SendClientHandle SHandler = new SendClientHandle( baseFileName ,dir, this.port , this.ipAddress);
		SHandler.setReadTimeout(this.readTimeout);
		SHandler.setWriteTimeout(this.writeTimeout);
		log.writeLog(log.getFileAbsolutePath(), "客户端调用了发送文件方法...");
		ConnectFuture connectFuture = connect(SHandler);
		IoSession session = getSession(connectFuture);
		String flag = "success";
		if(this.synFlag){
			while( null ==(String)(session.getAttribute(FileKeyWords.KEY_FLAG)) && !Thread.currentThread().isInterrupted()){//同步线程,循环检查FLAG的变化，为真时返回
				SysUtil.pause();
			}
			flag = (String)(session.getAttribute(FileKeyWords.KEY_FLAG));
		}
		if( this.synFlag && !session.isClosing() ){
			session.close(true);
		}
		dispose(session);
		if(null == flag || "error".equals(flag)){
			throw new BaseException("10311",new Object[]{baseFileName});
		}
		log.writeLog(log.getFileAbsolutePath(), "客户端发送文件结束标示:"+flag);
		return flag;
	}
	
	/**
	 * 提取文件
	 * @param baseFileName  文件名
	 * @return 客户端发送结果标示(“success”：成功 ;"fail":失败)
	 */
	public String recvFile( String baseFileName){
		// Same flow as sendFile but with the receive handler, so the file is fetched into the
		// local receive directory instead of uploaded.
		RecvClientHandle RHandler = new RecvClientHandle( baseFileName ,this.port , this.ipAddress);
		RHandler.setReadTimeout(this.readTimeout);
		RHandler.setWriteTimeout(this.writeTimeout);
		ConnectFuture connectFuture = connect(RHandler);
		
		IoSession session = getSession(connectFuture);/*取得与服务器端连接的内部对象session，通过session其可以传输输入输出流*/
		String flag = "success";
		if(this.synFlag){
			while( null ==(String)(session.getAttribute(FileKeyWords.KEY_FLAG)) && !Thread.currentThread().isInterrupted()){
				SysUtil.pause();
			}
			flag = (String)(session.getAttribute(FileKeyWords.KEY_FLAG));
		}
		if( this.synFlag && !session.isClosing()){//如果没有关闭，则关闭
			session.close(true);
		}
		dispose(session);
		if(null == flag || "error".equals(flag)){
			throw new BaseException("10311",new Object[]{baseFileName});
		}
		log.writeLog(log.getFileAbsolutePath(), "客户端提取文件结束标示:"+flag);
		return flag;
	}
	
	/**
	 * @param baseFileName  文件名
	 * @return 客户端发送结果标示(“success”：成功 ;"fail":失败)
	 */
	public String recvFile( String baseFileName ,String dir){
		// dir becomes the whole download directory in place of the worker's default receive path.
		RecvClientHandle RHandler = new RecvClientHandle( baseFileName ,dir, this.port , this.ipAddress);
		RHandler.setReadTimeout(this.readTimeout);
		RHandler.setWriteTimeout(this.writeTimeout);
		ConnectFuture connectFuture = connect(RHandler);
		IoSession session = getSession(connectFuture);/*取得与服务器端连接的内部对象session，通过session其可以传输输入输出流*/
		String flag = "success";
		if(this.synFlag){
			while( null ==(String)(session.getAttribute(FileKeyWords.KEY_FLAG)) && !Thread.currentThread().isInterrupted()){//同步调用 
				SysUtil.pause();
			}
			flag = (String)(session.getAttribute(FileKeyWords.KEY_FLAG));
		}
		if( this.synFlag && !session.isClosing()) //如果没有关闭，则关闭
			session.close(true);
		dispose(session);
		if(null == flag || "error".equals(flag)){
			throw new BaseException("10311",new Object[]{baseFileName});
		}
		log.writeLog(log.getFileAbsolutePath(), "客户端提取文件结束标示:"+flag);
		return flag;
	}
	
	/**
	 * 设置写超时时间
	 * @param writeTimeout 写超时时间
	 */
	public void setWriteTimeout(int writeTimeout) {
		// Only handlers built by later send or receive calls get the new value; the default is 30.
		this.writeTimeout = writeTimeout;
	}
	
	/**
	 * 设置读超时时间
	 * @param readTimeout 读超时时间
	 */
	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}
	
	/**
	 * 设置同步标志
	 * @param synFlag (true/false:同步调用/异步调用)
	 */
	public void setSynFlag(boolean synFlag) {
		// With false, send and receive calls return right after connecting while the transfer goes
		// on in its worker thread.
		this.synFlag = synFlag;
	}
}
