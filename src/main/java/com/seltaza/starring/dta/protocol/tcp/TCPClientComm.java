/*
 * Implements the client side of IComm over MINA. connect builds a new NioSocketConnector with the
 * configured socket options and a ClientStreamHandler, waits for the connection, and takes the
 * ICommSession held in the session's KEY_FLAG attribute. send, check, close and term all work
 * through that ICommSession, so connect must come first. check reports whether the session is
 * connected and carries no KEY_ERROR flag; close and term wait for the session to close, then
 * dispose the connector. sendFile goes to a FileClient built from the ipAddress and port fields
 * rather than through the connected session.
 */
package com.seltaza.starring.dta.protocol.tcp;

import com.seltaza.starring.dta.protocol.CommKeyWords;
import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.file.client.FileClient;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.DefaultSocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * 
 * @Description: 客户端TCP协议TCP的使用
 *
 */
public class TCPClientComm implements IComm {

    private int port; // 连接的端口
    private String ipAddress; // IP地址

    /*
     * 以下变量为TCP的Socket标准属性
     */
    private boolean linger = false; // 是否发送数据(close()调用后)
    private int receiveBuffer; // 输入缓冲大小
    private int sendBuffer; // 输出缓冲大小
    private boolean tcpNoDelay = false; // 无延时通讯
    private boolean keepAlive = false; // 保持连接
    
    /**
     * connect overwrites this value. It is used there as the connect timeout in milliseconds and
     * as the handler's read and write timeouts.
     */
    private int timeout = 5000;

    private String dtaName;// 对应的dta
    private String svcName; // 服务名
   
    
   
	/*
     * mina接口定义的的iCommSession.
     */
    private ICommSession iCommSession;

    private IoConnector connector;

    private WriteFuture writeFuture;
    
    //是否长连接
    private boolean isLong =false;
    
    public void init(boolean isLong) {
    	this.isLong =isLong;
    	
    }
    
    /**
     * Blocks until the session's close future completes. It does not close the session itself, so
     * it waits for the peer or other code to do so, then disposes the connector.
     */
    public void term() {
    	if(null != iCommSession){
    		IoSession session = iCommSession.getIoSession();
    		if(null != session){
	    		session.getCloseFuture().awaitUninterruptibly();
	    		connector.dispose();
    		}
    	}

    }
    
    /*
     * 初次进行连接操作
     * @see com.seltaza.starring.dta.protocol.IComm#connect(java.lang.String, int, java.lang.String, int)
     */
    public synchronized void connect(String ipAddress, int port, String url, int timeOut) {
    	timeout = timeOut;
    	connector = new NioSocketConnector();
    	//连接超时时间
    	connector.setConnectTimeoutMillis(timeout);
		
		//连接上加上相应的属性配置
    	DefaultSocketSessionConfig config =  (DefaultSocketSessionConfig) connector.getSessionConfig();
         // Only address reuse, tcpNoDelay and keepAlive are applied here, so the last two must be
         // set before connect to take effect.
         config.setReuseAddress(true);
         config.setTcpNoDelay(tcpNoDelay);
         config.setKeepAlive(keepAlive);
         ClientStreamHandler chandler = new ClientStreamHandler();
         chandler.setReadTimeout(timeout);
         chandler.setWriteTimeout(timeout);
         connector.setHandler(chandler);
         ConnectFuture future = connector.connect(new InetSocketAddress(ipAddress, port));  
         // Blocks until the connection succeeds or the connect timeout expires.
         future.awaitUninterruptibly(); 
         if (!future.isConnected()) {
        	 connector.dispose();
         }
         IoSession session = future.getSession();
         // Links the ICommSession from the KEY_FLAG attribute back to its IoSession, so send and
         // check reach this connection.
         iCommSession = (ICommSession)session.getAttribute(CommKeyWords.KEY_FLAG);
         iCommSession.setIoSession(session);
    }

	/**
	 * Behaves the same as term: it waits for the close rather than starting it.
	 */
	public void close() {  
    	if(null != iCommSession){
    		IoSession session = iCommSession.getIoSession();
    		if(null != session){
	    		session.getCloseFuture().awaitUninterruptibly();
	    		connector.dispose();
    		}
    	}
	}

	public boolean check(String ipAddress,int port) {
		if (null == iCommSession) {
			return false;
		}
		IoSession session =  iCommSession.getIoSession();
		if(null == session || !session.isConnected()){
			return false;
		}
		// KEY_ERROR is set only by ClientStreamHandler.exceptionCaught; a session without it has
		// had no error.
		Boolean flag =  (Boolean) session.getAttribute(CommKeyWords.KEY_ERROR, false);
		if (flag) {
			return false;
		}
		return true;
	}

	/**
	 * synchronized so that concurrent sends do not interleave their bytes on the one stream. The
	 * guard returns silently when bodylen exceeds the array or either length is zero. For example,
	 * a 10-byte array with bodylen 4 sends only its first 4 bytes.
	 */
	public synchronized void send(String svcName, byte[] sendByte, int bodylen) {
		if (sendByte.length < bodylen || sendByte.length == 0 || bodylen ==0){
			return ;
		}
		//获取OutputStream
		OutputStream sos = iCommSession.getOutputStream();
        try {
        	// Writes the first bodylen bytes without flushing; an IOException is logged and
        	// raised as 11115.
        	sos.write(sendByte,0,bodylen);
        } catch (IOException e) {
        	new ErrLog().errlog("tcp client comm send exception:{%s}",e);
        	e.printStackTrace(BaseLog.getExpOut());
        	throw new BaseException("11115", e, new Object[] { bodylen });
		}
	}

	/**
	 * Always returns null; replies are not read through this method.
	 */
	public byte[] receive(String svcName, int timeoutt) {
		return null;
	}

	public void sendFile(String fileName)  {
		// The FileClient connects to the ipAddress and port set through the setters, and its
		// result is not checked.
		FileClient client= new FileClient(ipAddress, port);
		 client.sendFile(fileName);
	}

	public void recvFile(String fileName) {
	}

	public void setICommSession(ICommSession iCommSession) {
		this.iCommSession = iCommSession;
	}

	public ICommSession getICommSession() {
		return iCommSession;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public boolean isLinger() {
		return linger;
	}

	public void setLinger(boolean linger) {
		this.linger = linger;
	}

	public int getReceiveBuffer() {
		return receiveBuffer;
	}

	public void setReceiveBuffer(int receiveBuffer) {
		this.receiveBuffer = receiveBuffer;
	}

	public int getSendBuffer() {
		return sendBuffer;
	}

	public void setSendBuffer(int sendBuffer) {
		this.sendBuffer = sendBuffer;
	}

	public boolean isTcpNoDelay() {
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

	public boolean isKeepAlive() {
		return keepAlive;
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String getDtaName() {
		return dtaName;
	}

	public void setDtaName(String dtaName) {
		this.dtaName = dtaName;
	}

	public String getSvcName() {
		return svcName;
	}

	public void setSvcName(String svcName) {
		this.svcName = svcName;
	}

	/**
	 * A second pair of accessors for the same iCommSession field.
	 */
	public ICommSession getiCommSession() {
		return iCommSession;
	}

	public void setiCommSession(ICommSession iCommSession) {
		this.iCommSession = iCommSession;
	}

	public IoConnector getConnector() {
		return connector;
	}

	public void setConnector(IoConnector connector) {
		this.connector = connector;
	}

	public WriteFuture getWriteFuture() {
		return writeFuture;
	}

	public void setWriteFuture(WriteFuture writeFuture) {
		this.writeFuture = writeFuture;
	}

	public boolean isLong() {
		return isLong;
	}

	public void setLong(boolean isLong) {
		this.isLong = isLong;
	}

	public String getrespHeader(String headName) {
		return null;
	}

	@Override
	public void sendFile(String[] tempFileName) {
		
	}

	@Override
	public void recvFile(String[] fileNames) {
		
	}
	
	
	
}
