/*
 * Runs a selector-based TCP server. setListen binds each configured address and registers it for
 * accept, and ServListen loops on select, registering accepted channels for read. A readable
 * channel's key is cancelled, the channel is probed with available, and it is handed to a pool
 * thread running SSocket, which calls the configured IService. For long connections SSocket puts
 * the still-open client into the shared queue list and wakes the selector, and the selector thread
 * re-registers it in addLongConnector. down sets isDown and wakes the select; the loop then ends,
 * closes the selector and server channels, shuts the pool and calls done.
 */
package com.seltaza.starring.socket;

import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 非阻塞服务端操作类
 * 启动服务：ServListen();
 */
public class NSockServ {

	// 配置
	SockConf config;
	// 线程池
	private ThreadPoolExecutor thPool;
	// 选择器
	private Selector selector;
	// 监听通道
	private ServerSocketChannel[] server;

	// 退出标志
	private boolean isDown;

	// 长连接链表
	private ArrayBlockingQueue<NSockClt> list = new ArrayBlockingQueue<NSockClt>(10000);

	/**
	 * 类初始化
	 * 
	 * @param conf
	 *            监听配置
	 */
	public NSockServ(SockConf conf) {

		isDown = false;
		config = conf;

		int coreSize = config.getMinThd();
		int maxSize = config.getMaxThd();
		// The work queue holds the sum of all backlogs, e.g. {50, 30} gives 80; with no backlogs
		// it falls back to the midpoint of the thread counts, e.g. 4 and 10 give 7.
		int workQueueSize = 0;

		if (conf.getBacklog() != null && conf.getBacklog().length > 0) {
			int size = conf.getBacklog().length;// 队列大小
			for (int i = 0; i < size; i++) {
				workQueueSize = workQueueSize + conf.getBacklog()[i];
			}
		}

		// 根据线程池大小和队列大小 产生线程池和线程队列
		thPool = new ThreadPoolExecutor(coreSize, maxSize, 100, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>((workQueueSize == 0) ? ((coreSize + maxSize) / 2) : workQueueSize),
				Executors.defaultThreadFactory(), new RejectedExecutionHandler() {// 拒绝策略

					// Runs when the queue is full and maxSize threads are busy. The only task
					// submitted by this class is SSocket, hence the cast, and its client is closed
					// so the rejected connection is not left open.
					@Override
					public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {// 丢弃当前请求

						// 记录错误日志 记录不到则打印错误信息 并关闭通道
						try {
							ErrLog err = new ErrLog();
							err.errlog("10005", new Object[0]);
						} catch (Exception e) {
							System.err.println("The thread pool is full.");
						}
						// 关闭通道连接
						try {
							((SSocket) r).channel.close();
						} catch (IOException e) {
							e.printStackTrace(BaseLog.getExpOut());
						}
					}
				});
	}

	/**
	 * 将长连接重新注册事件并放入选择器中
	 * 
	 * @throws IOException
	 *             IO异常
	 */
	private void addLongConnector() throws IOException {
		int i = 0;// 计数

		// n is read once, so clients that workers add during this pass wait for the next one.
		for (int n = list.size(); i < n; i++) {
			NSockClt chn = list.poll();
			if (chn != null) {
				SocketChannel sc = chn.getChannel();
				if (sc.isOpen()) {
					// setBlocking(false) switches the client's own isBlock flag so its reads and
					// sends take the selector path. Attaching chn lets handleKey reuse this
					// object, keeping its peeked byte, instead of wrapping the channel anew.
					chn.setBlocking(false);
					sc.configureBlocking(false);
					sc.register(selector, SelectionKey.OP_READ, chn);
				}
			}
		}
	}

	/**
	 * 处理选择事件的键
	 * 
	 * @param key
	 *            事件的键
	 * @throws IOException
	 *             IO异常
	 */
	private void handleKey(SelectionKey key) throws IOException {
		if (key.isAcceptable()) {// 客户端连接请求事件
			SocketChannel sc = ((ServerSocketChannel) key.channel()).accept();
			if (config.isLongFlag()) {
				sc.socket().setKeepAlive(true);
				sc.socket().setSoLinger(false, 0);
			} else {
				sc.socket().setKeepAlive(false);
				sc.socket().setSoLinger(false, 0);
			}

			sc.configureBlocking(false);// 非阻塞
			sc.register(selector, SelectionKey.OP_READ);// 注册读取事件

			key.interestOps(SelectionKey.OP_ACCEPT);// 重新注册accept
		}

		if (key.isReadable()) {// 读取事件
			SocketChannel sc = (SocketChannel) key.channel();
			NSockClt clt = (NSockClt) key.attachment();
			// Cancelling makes the key invalid, so the channel may be put back into blocking mode
			// by NSockClt while a worker serves it; a long connection comes back only through
			// addLongConnector.
			key.cancel();

			if (clt == null) {
				clt = new NSockClt(sc);
			}

			// 超时或关闭检测
			try {
				// Blocks for one byte; -1 means the peer closed, a timeout or an error. A byte
				// that was read stays cached in the client and is what the service reads first.
				if (clt.available() == -1) {
					// 关闭通道
					clt.close();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace(BaseLog.getExpOut());
				try {
					clt.close();
				} catch (Exception e1) {
					e1.printStackTrace(BaseLog.getExpOut());
				}
				return;
			}

			thPool.execute(new SSocket(clt, config.getService(), config.isLongFlag(), selector));
		}
	}

	/**
	 * 端口监听配置
	 * 
	 * @throws IOException
	 *             IO异常
	 */
	private void setListen() throws IOException {

		Address[] address = config.getLsnAddress();
		int[] backlog;

		if (null == address) {
			throw new NullPointerException("Address");
		}

		server = new ServerSocketChannel[address.length];
		backlog = config.getBacklog();

		// 检查端口占用
		for (int i = 0; i < address.length; i++) {
			// All addresses are checked before any is bound, so one busy port stops startup with
			// nothing opened.
			if (this.checkPortBind(address[i].getIpAddress(), address[i].getPort())) {
				throw new SocketException(
						"The " + address[i].getIpAddress() + ":" + address[i].getPort() + " already in use");
			}
		}

		for (int i = 0; i < address.length; i++) {
			// 创建通道
			server[i] = ServerSocketChannel.open();

			// 获取地址
			InetSocketAddress isa = new InetSocketAddress(address[i].getIpAddress(), address[i].getPort());
			server[i].socket().setReuseAddress(true);
			// 绑定地址 指定队列长度
			server[i].socket().bind(isa, (backlog != null && i < backlog.length) ? backlog[i] : 0);

			// 非阻塞模式 注册接受客户请求事件
			server[i].configureBlocking(false);
			server[i].register(selector, SelectionKey.OP_ACCEPT);
		}

		return;
	}

	/**
	 * 启动服务 监听处理
	 * 
	 * @param argv
	 *            命令行参数
	 * @throws IOException
	 *             IO异常
	 */
	public void ServListen(String[] argv) throws IOException {

		selector = Selector.open();

		setListen();
		config.getService().init(argv);
		try {
			// 监听循环
			do {
				// Selector选择器可选范围
				if (selector.select() > 0) {// 阻塞等待
					// 重新注册长连接请求
					addLongConnector();

					for (Iterator<SelectionKey> key = selector.selectedKeys().iterator(); key.hasNext();) {
						SelectionKey sk = key.next();
						// The key is removed before handling, so a key handled here is not handled
						// again on the next select unless it fires again.
						key.remove();
						handleKey(sk);
					}
				} else {
					// select returns 0 when woken by down or by a worker returning a long
					// connection, so the queue is drained here too.
					addLongConnector();
				}

			} while (!isDown);

		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			// 记录错误日志
			ErrLog err = new ErrLog();
			err.errlog("10000", new Object[] { e.getMessage() });
			// 记录错误事务日志
			TransLog.getInstance().error(e.getMessage(), new Object[0]);
		}

		// Reached both after down and after any exception from the loop.
		selector.close();
		for (int i = 0; i < server.length; i++) {
			server[i].close();

		}

		thPool.shutdown();
		config.getService().done();
	}

	/**
	 * 关闭服务端
	 */
	public void down() {
		isDown = true;
		this.selector.wakeup();
	}

	/**
	 * 检查端口占用
	 * 
	 * @param IP
	 *            IP地址
	 * @param port
	 *            端口
	 * @return 端口是否已被占用
	 */
	private boolean checkPortBind(String IP, int port) {
		boolean result = false;
		try {
			Socket st = new Socket();
			InetSocketAddress address = new InetSocketAddress(IP, port);
			// A connection that succeeds within 50 ms means something already listens there; any
			// failure is taken as free.
			st.connect(address, 50);
			result = true;
			st.close();
		} catch (Exception ex) {
			result = false;
		}
		return result;
	}

	/**
	 * 处理通道内部类
	 * 
	 */
	class SSocket implements Runnable {
		// 通道
		NSockClt channel;
		// 业务处理办法
		IService service;
		// 长短标记
		boolean lflag;
		// 选择器
		Selector selector;

		/**
		 * 处理通道构造函数
		 * 
		 * @param client
		 *            通道
		 * @param svc
		 *            业务处理办法
		 * @param flag
		 *            长短标记
		 * @param sel
		 *            选择器
		 * @throws IOException
		 *             IO异常
		 */
		public SSocket(NSockClt client, IService svc, boolean flag, Selector sel) throws IOException {
			channel = client;
			service = svc;
			lflag = flag;
			selector = sel;
		}

		/**
		 * 业务处理
		 */
		public void run() {
			// 开线程进入服务抽象类的service方法
			try {
				service.service(channel, lflag);
				// 长连接加入list中 然后唤醒选择器
				if (lflag) {
					if (channel.isOpen()) {
						// If the queue already holds 10000 clients, add throws and the catch below
						// closes the connection.
						list.add(channel);
						selector.wakeup();
					}
				} else {
					if (channel.isOpen()) {
						channel.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace(BaseLog.getExpOut());
				try {
					channel.close();
				} catch (IOException e1) {
					e1.printStackTrace(BaseLog.getExpOut());
				}
				// 记录错误日志
				ErrLog err = new ErrLog();
				err.errlog("10409", new Object[] { e.getMessage() });
			}
		}
	}

	public ThreadPoolExecutor getThPool() {
		return thPool;
	}

	public SockConf getConfig() {
		return config;
	}

}
