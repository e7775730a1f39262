package com.seltaza.starring.socket;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * SocketChannel基本操作类
 */
public class NSockClt {

	// 通道
	private SocketChannel channel;
	// 选择器
	private Selector selector;
	// Socket
	private Socket sock;
	// 是否阻塞
	private boolean isBlock;
	// 通道中的字节内容
	private ByteBuffer rdbyte;
	// IP
	private String IPAddress;
	// Port
	private int Port;

	/**
	 * 带有目的地址的构造函数
	 * 
	 * @param address
	 *            目的地址
	 * @param port
	 *            目的端口
	 * @throws IOException
	 *             IO异常
	 */
	public NSockClt(String address, int port) throws IOException {// 阻塞通道
		IPAddress = address;
		Port = port;
		isBlock = true;
		// rdbyte is a one-byte peek slot used by every read path and by getInputStream. It holds
		// the byte at index 0 while it has a byte remaining (position 0) and is empty at position
		// 1, so every constructor starts it that way.
		rdbyte = ByteBuffer.allocate(1);
		rdbyte.position(1);
		return;
	}

	/**
	 * 默认构造函数
	 * 
	 * @throws IOException
	 *             IO异常
	 */
	public NSockClt() throws IOException {// 阻塞通道
		isBlock = true;
		rdbyte = ByteBuffer.allocate(1);
		rdbyte.position(1);
		return;
	}

	/**
	 * 由已有Channel生成构造函数
	 * 
	 * @param schnl
	 *            通道
	 * @throws IOException
	 *             IO异常
	 */
	public NSockClt(SocketChannel schnl) throws IOException {
		this.channel = schnl;
		// Starts out blocking to match isBlock, so reads go through the socket streams.
		this.channel.configureBlocking(true);
		sock = schnl.socket();

		// Records the local address and port, not the peer's.
		IPAddress = this.channel.socket().getLocalAddress().getHostAddress();
		Port = this.channel.socket().getLocalPort();
		isBlock = true;
		rdbyte = ByteBuffer.allocate(1);
		rdbyte.position(1);
		return;
	}

	/**
	 * 有socket生成构造函数
	 * 
	 * @param socket
	 *            Socket
	 * @throws IOException
	 *             IO异常
	 */
	public NSockClt(Socket socket) throws IOException {
		sock = socket;

		IPAddress = socket.getLocalAddress().getHostAddress();
		Port = socket.getLocalPort();
		isBlock = true;
		rdbyte = ByteBuffer.allocate(1);
		rdbyte.position(1);
		return;
	}

	/**
	 * 连接方法
	 * 
	 * @param timeout
	 *            连接超时时间
	 * @throws IOException
	 *             连接异常
	 */
	public void connect(int timeout) throws IOException {

		connect(IPAddress, Port, timeout);
		return;
	}

	/**
	 * 带有目的地址的连接方法
	 * 
	 * @param address
	 *            连接地址
	 * @param port
	 *            连接端口
	 * @param timeout
	 *            连接超时时间
	 * @throws IOException
	 *             连接异常
	 */
	public void connect(String address, int port, int timeout) throws IOException {
		// The nonblocking path needs a selector, so setBlocking(false) or setSelector must come
		// first.
		if (isBlock) {
			SockConnect(address, port, timeout);
		} else {
			NioConnect(address, port, timeout);
		}

		return;
	}

	/**
	 * 阻塞模式连接
	 * 
	 * @param address
	 *            连接地址
	 * @param port
	 *            连接端口
	 * @param timeout
	 *            连接超时时间
	 * @throws IOException
	 *             连接异常
	 */
	private void SockConnect(String address, int port, int timeout) throws IOException {
		InetSocketAddress iaddress = new InetSocketAddress(address, port);

		// Reconnecting drops any earlier socket. A fresh Socket is made because a closed one
		// cannot connect again.
		if (sock != null && !sock.isClosed()) {
			sock.close();
		}

		sock = new Socket();
		// Linger 0 makes close reset the connection at once instead of draining unsent data.
		sock.setSoLinger(true, 0);
		sock.connect(iaddress, timeout);
		return;
	}

	/**
	 * 非阻塞模式连接
	 * 
	 * @param address
	 *            连接地址
	 * @param port
	 *            连接端口
	 * @param timeout
	 *            连接超时时间
	 * @throws IOException
	 *             连接异常
	 */
	private void NioConnect(String address, int port, int timeout) throws IOException {
		boolean tmout = true;

		if (channel == null || !channel.isOpen()) {
			channel = SocketChannel.open();
		}

		channel.configureBlocking(false);
		IPAddress = address;
		Port = port;

		// 判断超时
		if (timeout < 0) {
			// select(0) waits without limit, so a negative timeout means no timeout.
			timeout = 0;
		}

		if (!selector.isOpen()) {
			selector = Selector.open();
		}

		channel.register(selector, SelectionKey.OP_CONNECT);
		channel.connect(new InetSocketAddress(IPAddress, Port));

		// Selector选择器可选范围
		if (selector.select(timeout) > 0) {// 阻塞等待
			for (SelectionKey sk : selector.selectedKeys()) {// 循环处理选中事件
				selector.selectedKeys().remove(sk);

				if (sk.isConnectable()) {
					((SocketChannel) sk.channel()).finishConnect();

					tmout = false;
				}
			}
		}

		// Only a key that became connectable clears tmout. An empty select means the connect timed
		// out.
		if (tmout) {
			channel.close();
			throw new SocketTimeoutException("connect timeout");
		}

		// From here getSocket returns the channel's socket.
		sock = channel.socket();
		return;
	}

	/**
	 * 获取当前Socket
	 * 
	 * @return 当前Socket
	 */
	public Socket getSocket() {
		return sock;
	}

	/**
	 * 返回缓冲区中可用的字节数
	 * 
	 * @return 缓冲区中可用的字节数
	 */
	public int available() {
		boolean block = false;

		// Returns the peeked byte value itself (0..255), not a count. -1 means end of stream, a
		// read timeout or an error. The byte stays in rdbyte for the next read.
		if (rdbyte.hasRemaining()) {
			return rdbyte.get(0) & 0xFF;
		}
		try {
			// Stream reads fail on a channel in nonblocking mode, so switch to blocking for this
			// read. setBlocking closes and later reopens the selector, which drops its earlier
			// registrations.
			if (!isBlock) {// 先把通道转成阻塞然后再读
				setBlocking(true);
				block = true;
			}

			// 此方法在IO超时情况下只返回-1
			InputStream in = sock.getInputStream();
			int b = in.read();
			if (b != -1) {
				rdbyte.put(0, (byte) b).position(0);
			}
			if (block) {
				setBlocking(false);
			}
		} catch (IOException e) {
			e.printStackTrace();
			rdbyte.position(1);
			if (block && isBlock) {
				try {
					setBlocking(false);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return rdbyte.hasRemaining() ? rdbyte.get(0) & 0xFF : -1;
	}

	/**
	 * 关闭Channel
	 * 
	 * @throws IOException
	 *             IO异常
	 */
	public void close() throws IOException {
		if (selector != null) {
			selector.close();
		}
		if (channel != null) {
			channel.close();
		}
		if (sock != null) {
			sock.close();
		}
		return;
	}

	/**
	 * 发送数据
	 * 
	 * @param sndbuf
	 *            发送的字节数组
	 * @param len
	 *            发送长度
	 * @param timeout
	 *            发送超时时间
	 * @return 是否发送成功
	 * @throws IOException
	 *             IO异常
	 */
	public boolean send(byte[] sndbuf, int len, int timeout) throws IOException {
		boolean sendState = false;
		if (isBlock) {
			sendState = SockSend(sndbuf, len);
		} else {
			sendState = NioSend(sndbuf, len, timeout);
		}
		return sendState;
	}

	/**
	 * 阻塞模式发送数据
	 * 
	 * @param sndbuf
	 *            发送的字节数组
	 * @param len
	 *            发送长度
	 * @return 是否发送成功
	 * @throws IOException
	 *             IO异常
	 */
	private boolean SockSend(byte[] sndbuf, int len) throws IOException {
		boolean sendState = false;
		try {
			OutputStream os = sock.getOutputStream();
			os.write(sndbuf, 0, len);
			os.flush();
			sendState = true;
		} catch (Exception e) {
			// A failure is logged and reported as false, not thrown.
			e.printStackTrace(BaseLog.getExpOut());
		}
		return sendState;
	}

	/**
	 * 非阻塞模式发送数据
	 * 
	 * @param sndbuf
	 *            要发送的字节数组
	 * @param len
	 *            发送的长度
	 * @param timeout
	 *            超时时间
	 * @return 是否发送成功
	 * @throws IOException
	 *             IO异常
	 */
	private boolean NioSend(byte[] sndbuf, int len, int timeout) throws IOException {
		boolean sendState = false;
		if (len <= 0 || null == sndbuf) {
			return sendState;
		}

		// 判断超时
		if (timeout < 0) {
			timeout = 0;
		}

		// Copies the first len bytes and rewinds so the write starts at position 0.
		ByteBuffer sbuf = ByteBuffer.allocate(len);
		sbuf.put(sndbuf, 0, len);
		sbuf.rewind();

		channel.configureBlocking(false);
		channel.register(selector, SelectionKey.OP_WRITE);

		boolean tmout = true;
		while (sbuf.hasRemaining()) {
			tmout = true;
			// Selector选择器可选范围
			if (selector.select(timeout) > 0) {// 阻塞等待
				tmout = false;
				for (SelectionKey sk : selector.selectedKeys()) {// 循环处理选中事件
					selector.selectedKeys().remove(sk);

					if (sk.isWritable()) {

						SocketChannel sc = (SocketChannel) sk.channel();
						// Writes until all len bytes have gone out. It returns true only then.
						int writeNum = sc.write(sbuf);
						if (writeNum >= 0 && !sbuf.hasRemaining()) {
							sendState = true;
						}
					}
				}
			}

			if (tmout) {
				throw new SocketTimeoutException("write data timeout");
			}
		}

		return sendState;
	}

	/**
	 * 从Channel缓冲区读取数据
	 * 
	 * @param rbuf
	 *            读取的字节数组
	 * @param len
	 *            读取长度
	 * @param timeout
	 *            读取超时时间
	 * @return 成功读取的长度
	 * @throws IOException
	 *             IO异常
	 */
	public int read(byte[] rbuf, int len, int timeout) throws IOException {

		if (isBlock) {
			return SockRead(rbuf, len, timeout);
		} else {
			return NioRead(rbuf, len, timeout);
		}
	}

	/**
	 * 阻塞模式读数据
	 * 
	 * @param rbuf
	 *            读取的字节数组
	 * @param len
	 *            读取长度
	 * @param timeout
	 *            读取超时时间
	 * @return 成功读取的长度
	 * @throws IOException
	 *             IO异常
	 */
	private int SockRead(byte[] rbuf, int len, int timeout) throws IOException {
		if (null == rbuf) {
			throw new NullPointerException("rbuf");
		}

		// A timeout of 0 is allowed and makes SO_TIMEOUT wait without limit.
		if ((len <= 0) || (timeout < 0)) {
			throw new IllegalArgumentException("len or timeout");
		}

		int rlen = 0;
		int recv = 0;

		InputStream in = sock.getInputStream();

		sock.setSoTimeout(timeout);

		// 读取缓冲区中的一个字节
		if (rdbyte.hasRemaining()) {
			rbuf[0] = rdbyte.get(0);
			recv++;
			rdbyte.position(1);
		}

		// Reads until exactly len bytes have arrived. With a cached byte and len 10, the loop
		// first asks for 9 bytes at offset 1, then for whatever remains. End of stream before that
		// throws BaseException 10410.
		while (recv < len) {
			rlen = recv;
			rlen = in.read(rbuf, rlen, len - rlen);
			if (rlen < 0) {
				throw new BaseException("10410", new Object[] { len });
			}
			recv += rlen;
		}

		return recv;
	}

	/**
	 * 非阻塞模式读数据
	 * 
	 * @param rbuf
	 *            读取的字节数组
	 * @param len
	 *            读取长度
	 * @param timeout
	 *            读取超时时间
	 * @return 成功读取的长度
	 * @throws IOException
	 *             IO异常
	 */
	private int NioRead(byte[] rbuf, int len, int timeout) throws IOException {
		int rlen = 0;
		int recv = 0;
		boolean tmout = true;

		if (null == rbuf) {
			throw new NullPointerException("rbuf");
		}

		if ((len <= 0) || (timeout < 0)) {
			throw new IllegalArgumentException("len or timeout");
		}

		// Filled from position 0, cached byte first. The final copy fills the first len bytes of
		// rbuf.
		ByteBuffer buff = ByteBuffer.allocate(len);

		channel.configureBlocking(false);// 非阻塞
		channel.register(selector, SelectionKey.OP_READ);

		// 把第一个字节放入消息缓冲区
		if (rdbyte.hasRemaining()) {
			rbuf[0] = rdbyte.get(0);
			buff.put(rdbyte.get(0));
			rlen++;
			rdbyte.position(1);
		}

		while (rlen < len) {
			tmout = true;
			// Selector选择器可选范围
			if (selector.select(timeout) > 0) {// 阻塞等待
				tmout = false;
				for (SelectionKey sk : selector.selectedKeys()) {// 循环处理选中事件
					selector.selectedKeys().remove(sk);

					if (sk.isReadable()) {
						SocketChannel sc = (SocketChannel) sk.channel();
						recv = sc.read(buff);
						if (recv < 0) {
							throw new BaseException("10410", new Object[] { len });
						}
						rlen = rlen + recv;

						if (rlen >= len) { // 已收满数据，拷贝到读取数组
							buff.rewind();
							buff.get(rbuf, 0, len);
						} else { // 继续注册读取事件
							sk.interestOps(SelectionKey.OP_READ);
						}
					}
				}
			}
			// Each select gets the full timeout, so the total wait can exceed it. For example,
			// timeout 1000 over three partial reads allows up to 3000 ms.
			if (tmout) {
				throw new SocketTimeoutException("read data timeout");
			}
		}
		return rlen;
	}

	/**
	 * 读数据
	 * 
	 * @param rbuf
	 *            要读的字节数组
	 * @param timeout
	 *            读超时时间
	 * @return 实际读取的长度
	 * @throws IOException
	 *             IO异常
	 */
	public int read(byte[] rbuf, int timeout) throws IOException {
		if (isBlock) {
			return SockRead(rbuf, timeout);
		} else {
			return NioRead(rbuf, timeout);
		}
	}

	/**
	 * 阻塞模式读取数据
	 * 
	 * @param rbuf
	 *            要读的字节数组
	 * @param timeout
	 *            读超时时间
	 * @return 实际读取的长度
	 * @throws IOException
	 *             IO异常
	 */
	private int SockRead(byte[] rbuf, int timeout) throws IOException {
		if (null == rbuf) {
			throw new NullPointerException("rbuf");
		}

		if (timeout < 0) {
			throw new IllegalArgumentException("timeout");
		}

		int rlen = 0;
		int off = 0;

		InputStream in = sock.getInputStream();
		sock.setSoTimeout(timeout);

		// 读取缓冲区中的一个字节
		if (rdbyte.hasRemaining()) {
			rbuf[0] = rdbyte.get(0);
			off++;
			rdbyte.position(1);
		}

		// One read only. It returns what is available now, up to rbuf.length, plus the cached
		// byte.
		rlen = in.read(rbuf, off, rbuf.length - off);
		if (rlen < 0 && off > 0) {
			rlen = 0;
		}
		rlen += off;
		return rlen;
	}

	/**
	 * 非阻塞模式读取数据
	 * 
	 * @param rbuf
	 *            要读的字节数组
	 * @param timeout
	 *            读超时时间
	 * @return 实际读取的长度
	 * @throws IOException
	 *             IO异常
	 */
	private int NioRead(byte[] rbuf, int timeout) throws IOException {
		int rlen = 0;
		int recv = 0;
		boolean tmout = true;

		if (null == rbuf) {
			throw new NullPointerException("rbuf");
		}

		if (timeout < 0) {
			throw new IllegalArgumentException("timeout");
		}

		// 希望读到的字节
		int len = rbuf.length;
		ByteBuffer buff = ByteBuffer.allocate(len);

		channel.configureBlocking(false);// 非阻塞
		channel.register(selector, SelectionKey.OP_READ);

		// 把缓冲区中的第一个字节放入消息缓冲区
		if (rdbyte.hasRemaining()) {
			buff.put(rdbyte.get(0));
			rlen++;
			rdbyte.position(1);
		}

		// Selector选择器可选范围
		if (selector.select(timeout) > 0) {// 阻塞等待

			tmout = false;
			for (SelectionKey sk : selector.selectedKeys()) {// 循环处理选中事件
				selector.selectedKeys().remove(sk);

				if (sk.isReadable()) {// 读取
					SocketChannel sc = (SocketChannel) sk.channel();

					// Drains what is ready in this single select round. It stops when a read
					// returns 0 or -1, or when buff is full.
					while ((recv = sc.read(buff)) > 0) {
						rlen = rlen + recv;
					}
					buff.rewind();
					// Copies all of rbuf. Bytes past rlen stay zero from the fresh buffer.
					buff.get(rbuf);
					if (recv < 0 && rlen == 0) {
						rlen = -1;
					}
				}
			}
		}
		if (tmout) {
			throw new SocketTimeoutException("read data timeout");
		}
		return rlen;
	}

	/**
	 * 判断当前通道是否打开
	 * 
	 * @return 当前通道是否打开
	 */
	public boolean isOpen() {
		// The channel, when present, decides. A socket alone is judged by its closed flag.
		if (channel != null) {
			return channel.isOpen();
		} else if (sock != null) {
			return !sock.isClosed();
		} else {
			return false;
		}
	}

	/**
	 * 获取当前通道
	 * 
	 * @return 当前通道
	 */
	public SocketChannel getChannel() {
		return channel;
	}

	/**
	 * 阻塞配置
	 * 
	 * @param block
	 *            是否阻塞
	 * @throws IOException
	 *             IO异常
	 */
	public void setBlocking(boolean block) throws IOException {

		if (block) {// 阻塞模式
			// Closing the selector cancels every key registered with it. The channel itself stays
			// open.
			if (selector != null) {
				selector.close();
			}

			if (channel != null && channel.isOpen()) {
				channel.configureBlocking(true);
			}
			isBlock = true;
		} else {
			if (null == selector || !selector.isOpen()) {
				selector = Selector.open();
			}

			if (null == channel || !channel.isOpen()) {
				// Without an open channel, a new unconnected one is made, to be connected by
				// NioConnect.
				channel = SocketChannel.open();
			}

			channel.configureBlocking(false);
			isBlock = false;
		}
	}

	/**
	 * 获取IP地址
	 * 
	 * @return IP地址
	 */
	public String getIPAddress() {
		return IPAddress;
	}

	/**
	 * 设置IP地址
	 * 
	 * @param address
	 *            IP地址
	 */
	public void setIPAddress(String address) {
		IPAddress = address;
	}

	/**
	 * 获取端口号
	 * 
	 * @return 端口号
	 */
	public int getPort() {
		return Port;
	}

	/**
	 * 设置端口号
	 * 
	 * @param port
	 *            端口号
	 */
	public void setPort(int port) {
		Port = port;
	}

	/**
	 * 获取当前选择器
	 * 
	 * @return 当前选择器
	 */
	public Selector getSelector() {
		return selector;
	}

	/**
	 * 设置选择器
	 * 
	 * @param selector
	 *            选择器
	 */
	public void setSelector(Selector selector) {
		this.selector = selector;
	}

	/**
	 * 获取是否阻塞
	 * 
	 * @return 是否阻塞
	 */
	public boolean isBlock() {
		return isBlock;
	}

	/**
	 * 获取当前输入流
	 * 
	 * @return 当前输入流
	 * @throws IOException
	 *             IO异常
	 */
	public InputStream getInputStream() throws IOException {

		// The stream shares rdbyte, so a peeked byte is read first through it and is then gone for
		// this object too.
		return new CatchedInputStream(rdbyte, sock.getInputStream());
	}
}
