/*
 * Wraps one TCP link connection: it either takes an accepted SocketChannel or, in client mode,
 * opens one itself with a non-blocking connect, sends the link's login, then puts itself on the
 * queue and wakes the communication selector. Reads go through nioRead, which first takes the
 * single byte that available() may have pre-read into rdbyte. Writes go through nioSend, whose IO
 * failures ask LinkManager to reconnect this client before a BaseException is thrown.
 */
package com.seltaza.starring.dta.protocol.link.comm;

import com.seltaza.starring.dta.protocol.link.manager.LinkManager;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.socket.CatchedInputStream;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.Link;
import com.seltaza.starring.util.StringTool;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ArrayBlockingQueue;

public class SocketClient {
	private String dtaName;                 //dta名称
	private String id;                      //socket对象标识
	private Selector commSelector;          //communication线程selector
	private SocketChannel channel;			//javaNIO通信channel
	private Socket sock;					//java通信socket
	private ByteBuffer rdbyte;				//单字节读IN_STREAM--InputStream读实现
	private LinkConf linkConf;              //linkConf对象
	private int timeOut;                    //选择channel时间
	private ArrayBlockingQueue<Object> queue;//用于task与communication交互的队列
	private long lastTranTime;              //最后一次交易时间
	private Integer workMode;               //0－单工 ，1-双工
	private Integer srMode;                 //0－单工发送，1-单工接收
	private Integer type;                   //1-客户端连接方式，2-服务器端连接方式
	private LinkClient linkClient;          //linkClient对象
	private Selector selector;              //客户端连接Selector
	
	//日志文件名
    private static String trcLogName = SocketClient.class.getSimpleName()+".log";
	
	/**
	 * schnl may be null; sock then stays unset until connect() opens a channel, which it does only
	 * for type 1.
	 */
	public SocketClient(SocketChannel schnl) throws IOException {
		this.channel = schnl;
		if (schnl != null) {
			this.sock = schnl.socket();
		}
		
		// rdbyte holds at most one pre-read byte, while it has a byte remaining; position 1 marks
		// it as empty.
		rdbyte = ByteBuffer.allocate(1);
		rdbyte.position(1);
	}
	
	public void connect() throws BaseException{
		// Only a client-mode link (type 1) without a channel connects; type, linkConf, timeOut,
		// dtaName, linkClient, queue and commSelector must be set beforehand, and type is unboxed
		// here, so a null type throws.
		if(channel == null && this.type==1){
			boolean isTimeOut = true;
			try {
				selector = Selector.open();
				channel = SocketChannel.open();
				channel.configureBlocking(false);
				channel.register(selector, SelectionKey.OP_CONNECT);
				channel.connect(new InetSocketAddress(this.linkConf.getIp(),this.linkConf.getPort()));
				// select waits up to timeOut ms for the connect; if no key is selected, or none is
				// connectable, isTimeOut stays true.
				if(selector.select(this.timeOut)>0){
					for(SelectionKey sk: selector.selectedKeys()){     
						selector.selectedKeys().remove(sk);        
						if(sk.isConnectable()){
							SocketChannel sChannel = (SocketChannel)sk.channel();    
							// finishConnect completes the pending connect and may throw
							// IOException, which the catch below turns into a connect failure.
							sChannel.finishConnect();        
							isTimeOut = false;
						}           
					} 
				}
				
				// On timeout the selector and channel are closed and nulled, so a later connect()
				// starts again from scratch.
				if(isTimeOut){
					selector.close();
					if(channel != null)channel.close();
					selector = null;
					channel = null;
					throw new BaseException("10000", new Object[]{"ip["+this.linkConf.getIp()+"]端口["+this.linkConf.getPort()+"]连接超时！"});
				}
				
				// lastTranTime starts at the moment the connection is made.
				this.setLastTranTime(System.currentTimeMillis());
				this.sock = channel.socket();
				
				sock.setKeepAlive(true);//修改keepalive值
				
				sock.setSoLinger(false, 0);
				
				// Looks up the link's login service; the login is sent before the client is
				// queued, so login runs first on the new connection. A failed login fails the
				// connect like an IO error.
				DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, this.dtaName);
			    DtaParam dtaParam = dta.getDtaParm();
				Link link = dtaParam.getLinkList().get(this.linkConf.getLinkName());
				String logInSvc = link.getLoginSvc();
				if(!StringTool.isNullOrEmpty(logInSvc)){
					try {
					    linkClient.sendLogin(logInSvc, this);
					} catch (RuntimeException e) {
						throw new IOException(e);
					}
				}
				// The client is queued only after the connect and any login succeed, and
				// commSelector is woken so that a select blocked on it returns.
				queue.add(this);
				commSelector.wakeup();
			} catch (IOException e) {
				// Cleanup ends with selector and channel null whether or not closing succeeds, and
				// the IOException is always wrapped in a BaseException.
				try {
					selector.close();
					if(channel != null)channel.close();
				} catch (IOException e1) {
					selector = null;
					channel = null;
					throw new BaseException("10000", e, new Object[]{"ip["+this.linkConf.getIp()+"]端口["+this.linkConf.getPort()+"]连接失败！"});
				}
				selector = null;
				channel = null;
				throw new BaseException("10000", e, new Object[]{"ip["+this.linkConf.getIp()+"]端口["+this.linkConf.getPort()+"]连接失败！"});
			}
		}
	}
	public Socket getSocket() {
		return sock;
	}

	/**
	 * Returns the next byte's value (0 to 255) without consuming it, not a byte count: if no byte
	 * is pending it tries to read one within 3000 ms and marks it pending with position 0; on any
	 * failure rdbyte stays empty and -1 is returned.
	 */
	public int available()
	{
		if(rdbyte.hasRemaining()){
			return rdbyte.get(0) & 0xFF;
		} 
		try {
			byte[] b = new byte[1];
			nioRead(b,0,1, 3000);
			rdbyte.put(0,b[0]).position(0);
		}catch (Exception e) {
			rdbyte.position(1);
		}
		return rdbyte.hasRemaining() ? rdbyte.get(0) & 0xFF : -1;
	}

	/**
	 * Closes the client selector, then the channel, then the socket; a second call skips the
	 * selector and channel, which are already null.
	 */
	public void close() throws IOException {
		if(selector!=null){
			selector.close();
			selector = null;
		}
		if(channel != null){
			channel.close();
			channel = null;
		}
		if (sock!=null)
			sock.close();
		
	}
	
	/**
	 * Returns false without sending when sndbuf is null or len is 0 or less; otherwise writes the
	 * first len bytes and returns true, or throws. Example: len 100 with timeout 50 throws once
	 * more than 50 ms have passed after a write and bytes still remain. workMode and srMode must
	 * be set, as they are unboxed.
	 */
	public boolean nioSend(byte[] sndbuf, int len, long timeout) {
		// A simplex (workMode 0) receive-only (srMode 1) link refuses to send, before any other
		// check.
		if(this.workMode == 0 && this.srMode == 1){
			throw new BaseException("10000", new Object[]{"单工接收链路不能用来发送报文！"});
		}
		boolean sendState=false;
		try{
			if(len<=0 || null == sndbuf)
				return sendState;
			// timeout is the total ms for the whole buffer, checked after each write; 0 means no
			// limit, and a negative value is treated as 0.
			if(timeout < 0)
				timeout = 0;
			ByteBuffer sbuf = ByteBuffer.allocate(len);
			sbuf.put(sndbuf,0, len);
			sbuf.rewind();
			//发送内容
			long current = System.currentTimeMillis();
			while(sbuf.hasRemaining()){
				channel.write(sbuf);
				long elapse = System.currentTimeMillis() - current;
				if(timeout > 0 && elapse > timeout)
					throw new SocketTimeoutException("write data timeout");
			}
			sendState = true;
			
		}catch (IOException e) {
			try {
				TrcLog.log(trcLogName,channel.getLocalAddress()+"远程"+channel.getRemoteAddress(), new Object[0]);
			} catch (IOException e1) {
				e1.printStackTrace(BaseLog.getExpOut());
			}
			e.printStackTrace(BaseLog.getExpOut());
			// After the reconnect request the error is rethrown, so an IO failure never shows up
			// as a false return.
			LinkManager.getInstance().reConnection(this);
			throw new BaseException("10000", e, new Object[]{"发送数据失败"});
		}	
		return sendState;
	}
	
	
	/**
	 * The channel's state takes precedence; the socket is checked only when there is no channel.
	 */
	public boolean isOpen(){
		if(channel != null){
			return channel.isOpen();
		}
		if(sock != null){
			return !sock.isClosed();
		}
		return false;
	}
	
	public SocketChannel getChannel() {
		return channel;
	}
	
	/**
	 * The returned stream shares rdbyte with CatchedInputStream; each read blocks until its full
	 * length arrives or timeOut ms pass, and the single-byte read returns 0 to 255, never -1.
	 */
	public InputStream getInputStream(final int timeOut) throws  IOException{
		final SocketClient client = this;
		CatchedInputStream in = new CatchedInputStream(rdbyte, new InputStream(){
			public int read() throws IOException {
				byte[] bytes=new byte[1];
				client.nioRead(bytes, 0, 1, timeOut);
				return bytes[0] & 0xFF;
			}
			
			public int read(byte[] b) throws IOException{
				return client.nioRead(b, 0, b.length, timeOut);
			}
			
			public int read(byte[] b, int off, int len) throws IOException {
				return client.nioRead(b, off, len, timeOut);
			}
		});
		return in;
	}
	
	//返回：buff总长度
	private int nioRead(byte[] rbuf, int offset, int length, int timeout) throws  IOException {
		// Fills rbuf from offset with exactly length bytes or throws: a pending rdbyte byte is
		// taken first, then channel reads repeat until length bytes arrive. Example: length 4 with
		// one pending byte gives rlen 1, then reads add the other 3 and 4 is returned. The timeout
		// is checked after each read, so reads returning 0 keep looping until the elapsed time
		// exceeds timeout.
		int rlen = 0;
		int recv = 0;
		if(null == rbuf)
			throw new NullPointerException("rbuf");
		//目标缓冲区
		ByteBuffer buff = ByteBuffer.allocate(length);
		//如果有预读字节将其存入缓冲区
		if(rdbyte.hasRemaining()){
			buff.put( rdbyte.get(0) );
			rlen ++;
			// Position 1 marks the pre-read byte as used, so it is not delivered twice.
			rdbyte.position(1);
		}
		long current = System.currentTimeMillis();
		while(rlen < length)
		{
			recv = channel.read(buff);
			if(recv > 0)
				rlen += recv;
			long elapse = System.currentTimeMillis()-current;
			if (elapse > timeout)
				throw new SocketTimeoutException("read data timeout "+timeout);
		}
		// rewind moves the position to 0 so the received bytes are copied into rbuf starting at
		// offset.
		buff.rewind();
		buff.get(rbuf, offset, length);
		return rlen;
	}

	public String getDtaName() {
		return dtaName;
	}

	public void setDtaName(String dtaName) {
		this.dtaName = dtaName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ArrayBlockingQueue<Object> getQueue() {
		return queue;
	}

	public void setQueue(ArrayBlockingQueue<Object> queue) {
		this.queue = queue;
	}

	public Selector getCommSelector() {
		return commSelector;
	}

	public void setCommSelector(Selector commSelector) {
		this.commSelector = commSelector;
	}

	public long getLastTranTime() {
		return lastTranTime;
	}

	public void setLastTranTime(long lastTranTime) {
		this.lastTranTime = lastTranTime;
	}

	public Integer getWorkMode() {
		return workMode;
	}

	public void setWorkMode(Integer workMode) {
		this.workMode = workMode;
	}

	public Integer getSrMode() {
		return srMode;
	}

	public void setSrMode(Integer srMode) {
		this.srMode = srMode;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public LinkConf getLinkConf() {
		return linkConf;
	}

	public void setLinkConf(LinkConf linkConf) {
		this.linkConf = linkConf;
	}

	public LinkClient getLinkClient() {
		return linkClient;
	}

	public void setLinkClient(LinkClient linkClient) {
		this.linkClient = linkClient;
	}
}
