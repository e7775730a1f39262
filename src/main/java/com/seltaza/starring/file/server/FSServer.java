/*
 * Runs a blocking TCP file-transfer server that hands each accepted connection to a worker pool.
 * startServer() rejects an address that already answers, binds with the configured backlog,
 * creates a pool sized by maxThreadNum, minThreadNum and idleTime, then starts run() on its own
 * thread. run() accepts sockets, sets linger and a 30-second read timeout, and submits an
 * FSServerHandler carrying the socket, the send and receive directories and the shared info map.
 * stopServer() clears the running flag, shuts the pool and closes the server socket;
 * restartServer() calls the two in that order.
 */
package com.seltaza.starring.file.server;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.file.util.SysUtil;
import com.seltaza.starring.file.util.ThreadPool;
import com.seltaza.starring.file.util.ThreadPoolManager;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.FileLog;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

public class FSServer implements Runnable {
	
	/**
	 * 运行标志
	 */
	private boolean runningFlag;
	
	/**
	 * 服务端口
	 */
	private ServerSocket serverSocket=null;
	/**
	 * 连接通道
	 */
	private Socket socket=null;
	
	/**
	 * 服务器线程池
	 */
	private ThreadPool pool =null;
	
	/**
	 * 线程池管理
	 */
	private ThreadPoolManager poolManager =null;

	/**
	 * Passed by reference to every handler; set it before start, since each handler gets whatever
	 * value the field holds when its connection is accepted.
	 */
	public ConcurrentHashMap<String, FileInfoBean> infoMap = null;
	/**
	 * FSServer服务地址
	 */
	private String startIpAddress = "";
	/**
	 * FSServer服务端口
	 */
	private int startPort = 0;
	
	/**
	 * FSServer文件发送保存路径
	 */
	private String sendPath = null;
	/**
	 * FSServer文件接收保存路径
	 */
	private String recvPath = null;
	/**
	 * FSServer文件线程数最大数
	 */
	private int maxThreadNum = 5;
	/**
	 * FSServer文件线程数最小数
	 */
	private int minThreadNum = 1;
	/**
	 * FSServer文件等待线程无操作时间
	 */
	private int idleTime = 10000;

	/**
	 * 日志对象
	 */
	private FileLog log = new FileLog();
	
	/**
	 * 错误日志对象
	 */
	private ErrLog errLog = new ErrLog();	
	/**
	 * 客户端连接排队数量
	 */
	private int backlog	= 50; 

	public FSServer(){
		
		runningFlag = false;
		
	}
	
	/**
	 * recvDir and sendDir are relative names that the setters turn into separator-terminated paths
	 * under the work directory.
	 */
	public FSServer(String ipAddress,int port, int maxNum,int minNum,int backlog,String recvDir,String sendDir){
		
		runningFlag = false;
		this.startIpAddress = ipAddress;
		this.startPort = port;
		this.maxThreadNum = maxNum;
		this.minThreadNum = minNum;
		this.backlog = backlog;
		setRecvPath(recvDir);
		setSendPath(sendDir);
		
	}

	/**
	* 启动文件传输服务OSP流程
	* @throws BaseException
	*/

	public void startServer() throws BaseException{
		
		  // When checkPortBind finds a live listener, code 10320 is logged and thrown with the
		  // address and port, and no bind is tried.
		  boolean isServerSocketBind = checkPortBind(startIpAddress, startPort);		
			if(isServerSocketBind){
				errLog.errlog("10320", new Object[]{startIpAddress,startPort});
				throw new BaseException("10320", new Object[]{startIpAddress,startPort});
			}
		try{
			serverSocket = new ServerSocket();
			serverSocket.setReuseAddress(true);
			InetSocketAddress ipAddress = new InetSocketAddress(startIpAddress, startPort);
			serverSocket.bind(ipAddress,backlog);
		}catch(Exception e){
			errLog.errlog("10316", new Object[]{startIpAddress,startPort});
			throw new BaseException("10316", new Object[]{startIpAddress,startPort});
			
		}
		/*
		 * 创建服务器线程池
		 */
		poolManager = new ThreadPoolManager();
		// The pool is created only after a successful bind, so a failed start leaves no pool to
		// shut down.
		pool = poolManager.getThreadPool(maxThreadNum,minThreadNum,idleTime);
		
		// 运行标志设为true:表明文件传输运行
		runningFlag = true;
		/*
		 * 创建线程,启动监听线程(服务器线程)
		 */
		Thread server = new Thread(this);
		// runningFlag is already true when the thread starts, so run() enters its loop on the
		// first check.
		server.start();
		log.writeFileLog(FileLog.SERVER, 3, "\u670d\u52a1\u5668\u542f\u52a8\u6210\u529f......");
	}
	
	
	/**
	 * 继承Runnable类线程的run()流程
	 * 如果while循环开启,则始终循环监听是否存在新的socket连接
	 */
	public void run(){

		Thread.currentThread().setName("FSServer id is : " + Thread.currentThread().getId());
		
		while(runningFlag){
			try{
				// Each accepted socket goes to its handler and the field is overwritten by the
				// next accept; this loop never closes it.
				socket = serverSocket.accept();				
				// close时最多阻塞3秒等待未发送的数据
				socket.setSoLinger(true, 3);
				socket.setSoTimeout(30000);// 设置客户端超时时间
				
				/*
				 * 创建FSServerHandler线程类,并启动该线程
				 */
				FSServerHandler clientHandler = new FSServerHandler(socket,sendPath,recvPath,infoMap);
				pool.execute(clientHandler);	

			}catch(Exception e){
				
				// Errors from accept or submit, including the one raised when stopServer() closes
				// the server socket, are logged, and the loop then rechecks runningFlag.
				errLog.errlog("10000", new Object[]{e.toString()});
				e.printStackTrace(BaseLog.getExpOut());
				
			}
			
		}
		
	}

	
	/**
	 * 停止文件服务器
	 * @throws BaseException
	 */
	public void stopServer() throws BaseException{
		try{
			// The flag is cleared before the socket is closed, so the accept loop exits instead of
			// accepting again.
			runningFlag = false;
			
//			停掉处理线程池
			if(null != poolManager)
			{
				poolManager.shutdown(pool);
				pool = null;
				poolManager = null;
			}
			
//			关闭服务端口
			if(serverSocket!=null){
				serverSocket.close();
				serverSocket = null;				
			}
		}catch(IOException e){
			errLog.errlog("10000", new Object[]{e.toString()});
			e.printStackTrace(BaseLog.getExpOut());
			
		}		
	}

	/**
	 * 重启文件服务器
	 * @throws BaseException
	 */
	public void restartServer() throws BaseException{
		stopServer();
		startServer();
	}


	public boolean isRunningFlag() {
		return runningFlag;
	}
	public void setRunningFlag(boolean runningFlag) {
		this.runningFlag = runningFlag;
	}
	public ThreadPool getPool() {
		return pool;
	}
	public void setPool(ThreadPool pool) {
		this.pool = pool;
	}
	public ThreadPoolManager getPoolManager() {
		return poolManager;
	}
	public void setPoolManager(ThreadPoolManager poolManager) {
		this.poolManager = poolManager;
	}
	public void setStartIpAddress(String startIpAddress) {
		this.startIpAddress = startIpAddress;
	}
	public void setStartPort(int startPort) {
		this.startPort = startPort;
	}

	public void setSendPath(String sendPath) {
		// The path ends with a separator so file names can be appended directly, e.g. work dir /w
		// and "send" give /w/send/ on a system with / as separator.
		this.sendPath= SysUtil.getWorkDir()+File.separator+sendPath+File.separator;
	}
	
	public void setRecvPath(String recvPath) {
		this.recvPath= SysUtil.getWorkDir()+File.separator+recvPath+File.separator;
	}
	public void setMaxThreadNum(int maxThreadNum) {
		this.maxThreadNum = maxThreadNum;
	}
	public void setMinThreadNum(int minThreadNum) {
		this.minThreadNum = minThreadNum;
	}
	
	/**
	 * 检查指定Port的连通性
	 *
	 * @param addressIP String 指定ip
	 * @param port int 指定端口
	 * @return boolean 如果连接成功则为true
	 */
	private boolean checkPortBind(String addressIP, int port) {
		boolean result = false;
		try {
			// Any connect failure, such as a refused connection or an unknown host, counts as not
			// bound.
			Socket st = new Socket(addressIP, port);
			result = true;
			st.close();
		}
		catch (Exception e) {
		}

		return result;
	}

	public ConcurrentHashMap<String, FileInfoBean> getInfoMap() {
		return infoMap;
	}

	public void setInfoMap(ConcurrentHashMap<String, FileInfoBean> infoMap) {
		this.infoMap = infoMap;
	}
}
