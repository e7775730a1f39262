/*
 * Serves a snapshot of the shared file-transfer info map as JSON over a plain TCP socket.
 * startServer() refuses to start if something already answers on the address, binds a server
 * socket, then runs run() on a new thread that serves one client at a time. For each client it
 * reads up to 100 request bytes, which are only printed, replies with a ten-digit byte length
 * followed by the JSON, and closes the socket. stopServer() clears the flag and closes the server
 * socket, which makes a blocked accept() throw so the loop can see the cleared flag.
 */
package com.seltaza.starring.file.server;

import com.seltaza.starring.file.util.ThreadPool;
import com.seltaza.starring.file.util.ThreadPoolManager;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

public class FSInfoServer implements Runnable {
	private boolean runningFlag;
	private ServerSocket serverSocket=null;
	private Socket socket=null;
	private ThreadPool pool =null;
	private ThreadPoolManager poolManager =null;

	/**
	 * Read on every request, so the reply reflects whatever entries the map holds at that moment;
	 * it must be set before a client connects.
	 */
	public ConcurrentHashMap<String, FileInfoBean> infoMap = null;

	private String startIpAddress = "";
	private int startPort = 0;
	private int idleTime = 10000;
	private int backlog = 50;

	public FSInfoServer(){
		runningFlag = false;
		
	}
	
	public FSInfoServer(String ipAddress, int port ,ConcurrentHashMap<String, FileInfoBean> infoMap){
		runningFlag = false;
		this.startIpAddress = ipAddress;
		this.startPort = port;
		this.infoMap = infoMap;

	}

	/**
	* 启动文件传输信息服务
	* @throws Exception
	*/

	public void startServer() throws Exception{
		  // A successful connect means another listener already holds this address and port, so
		  // the bind is not attempted.
		  boolean isServerSocketBind = checkPortBind(startIpAddress, startPort);
	        try {
			if(isServerSocketBind){
				throw new Exception("ServerInfo启动失败" + startIpAddress + " " + startPort);
			}
			// Reuse is set before bind so a restart can rebind a port whose earlier connections
			// are still closing.
			serverSocket = new ServerSocket();
			serverSocket.setReuseAddress(true);
			InetSocketAddress ipAddress = new InetSocketAddress(startIpAddress, startPort);
			serverSocket.bind(ipAddress,backlog);
		}catch (Exception e) {
			System.err.println("ServerInfo启动失败" + startIpAddress + " " + startPort + " [" + e.getMessage()+"]");
			e.printStackTrace();
			throw new Exception("ServerInfo启动失败" + startIpAddress + " " + startPort);
			
		}
		
		// 运行标志设为true:表明服务运行
		runningFlag = true;
		/*
		 * 创建线程,启动监听线程(服务器线程)
		 */
		Thread server = new Thread(this);
		server.start();
	}
	
	
	/**
	 * 继承Runnable类线程的run()流程
	 * 如果while循环开启,则始终循环监听是否存在新的socket连接
	 */
	public void run(){

		Thread.currentThread().setName("FSInfoServer id is : " + Thread.currentThread().getId());
		
		while(runningFlag){
			try{
				socket = serverSocket.accept();				
				socket.setSoTimeout(30000);// 设置客户端超时时间
				
				InputStream ints = socket.getInputStream();
				BufferedInputStream bufInputStream = new BufferedInputStream(ints);
				// One read of at most 100 bytes; the content does not change the reply, so any
				// request gets the full map.
				byte[] requestByte = new byte[100];
				
				bufInputStream.read(requestByte);
				System.out.println("requeest------"+new String(requestByte));

				OutputStream outs = socket.getOutputStream();
				BufferedOutputStream bufOutputStream = new BufferedOutputStream(outs);
				String jsonStr = JSONObject.toJSON(infoMap).toString();
				// The length counts bytes in the platform default charset, the same encoding
				// getBytes() uses for sending, e.g. a 42-byte body gives the prefix 0000000042.
				int num = jsonStr.getBytes().length;
				// 10位长度前缀 + JSON报文
				String lenPrefix = String.format("%010d", num);
				System.out.println("报文------"+lenPrefix+jsonStr);
				bufOutputStream.write((lenPrefix+jsonStr).getBytes());

				bufOutputStream.flush();

			}catch(Exception e){
				System.out.println(e.getMessage());
				e.printStackTrace();			
			}finally{
				// The shared socket field is closed and cleared after every request, so each
				// accept serves exactly one reply.
				if(socket!=null){
					try{
						socket.close();
					}catch(IOException e){
						System.out.println(e.getMessage());
					}
					socket = null;
				}
			}
			
		}
		
	}

	
	/**
	 * 停止服务器
	 */
	public void stopServer(){
		try{
			runningFlag = false;
			
//			停掉处理线程池
			if(null != poolManager)
			{
				// Pool and manager exist only if set through the setters; startServer() never
				// creates them here.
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
			System.out.println(e.getMessage());
			e.printStackTrace();
			
		}		
	}

	/**
	 * 重启服务器
	 * @throws Exception
	 */
	public void restartServer() throws Exception{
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
