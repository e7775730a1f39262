/*
 * Shared NIO machinery for a link endpoint: listen opens a nonblocking server channel after
 * checking that nothing already answers on the port, and init derives the node id used to build
 * connection ids. handleKey dispatches selector keys: accepted sockets become SocketClients stored
 * in the LinkManager, and each readable client has its key cancelled and is handed to a Task on
 * the thread pool. Channels that need read or accept registration are passed in through a queue,
 * which addRegister drains on the selector thread; the subclass loops call it after every select.
 */
package com.seltaza.starring.dta.protocol.link.comm;

import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.dta.protocol.link.manager.LinkManager;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.StarringSeq;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.Link;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class AbstractLink implements ILink {
	public String dtaName;
	public String linkName;
	/**
	 * Set by down() in the subclasses; their select loops check it after a wakeup to close the
	 * selector and shut down the pool.
	 */
	public boolean isDown;
	/**
	 * Created in each subclass's start; the select loop, handleKey and addRegister all work on
	 * this one selector.
	 */
	public Selector selector;
	/**
	 * Filled by init; StarringSeq.getTranSeq uses it to generate each SocketClient id.
	 */
	public String nodeId;
	public ThreadPoolExecutor threadPool;
	public IDTA idta;
	private static String trcLogName = AbstractLink.class.getSimpleName() + ".log";

	@Override
	public abstract void start(LinkConf config, String dtaName, IDTA idta, ThreadPoolExecutor threadPoolExecutor)
			throws IOException;

	// 按下链接
	@Override
	public abstract void down() throws IOException;

	// 打开非阻塞的服务端监听通道，端口已被占用时抛出异常
	@Override
	public ServerSocketChannel listen(LinkConf config) throws IOException {
		ServerSocketChannel serverSocketChannel = ServerSocketChannel.open();
		boolean bound = false;
		try {
			int maxCommNum = config.getMaxConnNum();
			if (checkPortBind(config.getIp(), config.getPort())) {
				throw new SocketException("ip[" + config.getIp() + "]端口[" + config.getPort() + "]The address already in use");
			}
			InetSocketAddress isa = new InetSocketAddress(config.getIp(), config.getPort().intValue());
			// SO_REUSEADDR only takes effect when it is set before bind.
			serverSocketChannel.socket().setReuseAddress(true);
			// The backlog is one more than the connection limit, e.g. maxConnNum 10 gives a
			// backlog of 11.
			serverSocketChannel.socket().bind(isa, maxCommNum + 1);
			serverSocketChannel.configureBlocking(false);
			bound = true;
			return serverSocketChannel;
		} finally {
			// Closes the channel when the port check threw or bind failed, so a failed listen
			// leaves no open channel behind.
			if (!bound) {
				serverSocketChannel.close();
			}
		}
	}

	/**
	 * Returns true only when a TCP connect to IP:port succeeds within 50 ms, meaning something
	 * already listens there; any exception, such as a timeout or refusal, counts as the port being
	 * free.
	 */
	private boolean checkPortBind(String IP, int port) {
		boolean result = false;
		try {
			Socket st = new Socket();
			InetSocketAddress address = new InetSocketAddress(IP, port);
			// 与IP对应主机connect，超时50ms
			st.connect(address, 50);
			result = true;
			st.close();
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Looks up the local machine name in the runtime pool and that machine's node id in the
	 * parameter pool's admin data; it must run before any client id is generated.
	 */
	protected void init(LinkConf config) {
		String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
		nodeId = admin.getMachParm(machineName).getNodeId();
	}

	/**
	 * Registration happens here on the selector thread, while other threads only put SocketClients
	 * or ServerSocketChannels into the queue and wake the selector. It polls until the queue is
	 * empty; a SocketClient is registered for reads only if its channel exists and is open.
	 */
	protected void addRegister(ArrayBlockingQueue<Object> list) {
		Object object = null;
		while ((object = list.poll()) != null) {
			try {
				if (object instanceof SocketClient
						&& ((SocketClient) object).getChannel() != null && ((SocketClient) object).getChannel().isOpen()) {
					((SocketClient) object).getChannel().configureBlocking(false);
					((SocketClient) object).getChannel().register(selector, SelectionKey.OP_READ, (SocketClient) object);
				} else if (object instanceof ServerSocketChannel) {
					((ServerSocketChannel) object).configureBlocking(false);
					((ServerSocketChannel) object).register(selector, SelectionKey.OP_ACCEPT, (ServerSocketChannel) object);
				}
			} catch (Exception e) {
				// A failed registration closes that object and logs error 10409, then the loop
				// moves on to the next queued entry.
				e.printStackTrace(BaseLog.getExpOut());
				try {
					if (object instanceof SocketClient) {
						((SocketClient) object).close();
					} else if (object instanceof ServerSocketChannel) {
						((ServerSocketChannel) object).close();
					}
				} catch (IOException e1) {
					e1.printStackTrace(BaseLog.getExpOut());
				}
				new ErrLog().errlog("10409", new Object[] { e.getMessage() });
			}
		}
	}

	/**
	 * Exceptions are printed and swallowed, so one failing key does not end the caller's select
	 * loop.
	 */
	public void handleKey(Selector selector, SelectionKey key, LinkConf config, ArrayBlockingQueue<Object> queue) {
		try {
			// 如果执行的是ServerSocket监听到的accept通道，则准备接收
			if (key.isValid()) {
				if (key.isAcceptable()) {
					// 监听服务器可读了
					SocketChannel sc = ((ServerSocketChannel) key.channel()).accept();
					// 把这个交给SocketClient来处理
					SocketClient client = new SocketClient(sc);
					// The queue lets this client hand itself back later for read registration
					// through addRegister.
					client.setQueue(queue);
					// 设置linkconf,适合进行短连接的时候方便处理
					client.setLinkConf(config);
					// 1标识客户端,0标识了服务器
					client.setType(0);
					client.setDtaName(dtaName);
					// Send/receive and work modes come from the DTA's Link entry for this
					// linkName, not from config.
					DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaName);
					Link link = dta.getDtaParm().getLinkList().get(linkName);
					// 该客户端由服务器生成，所以他的收发机制应该由服务器的配置来决定
					client.setSrMode(link.getSrMode());
					client.setWorkMode(link.getWorkMode());
					LinkManager linkManager = LinkManager.getInstance();
					String seqId = StarringSeq.getTranSeq(nodeId);
					client.setId(seqId);
					client.setLastTranTime(System.currentTimeMillis());
					// 如果连接超过最大用户连接数
					if (linkManager.getMaxCount(client) >= config.getMaxConnNum().intValue()
							&& client.getLinkConf().getControlMode() == 0) {
						// Reached only in control mode 0 when the LinkManager count is already at
						// maxConnNum; closeLink for this DTA and link name runs before the new
						// socket is kept.
						TrcLog.log(trcLogName, "关掉一条并重新建立一条链接" + client.getId() + client.getLinkConf().getIp()
								+ client.getLinkConf().getPort());
						linkManager.closeLink(client.getDtaName(), client.getLinkConf().getLinkName());
					}
					sc.configureBlocking(false);
					// 设置保持长链接
					if (config.isLongFlag()) {
						// Long links keep TCP keepalive and address reuse, and short links turn
						// keepalive off; both disable linger, so close returns at once.
						sc.socket().setKeepAlive(true);
						sc.socket().setSoLinger(false, 0);
						sc.socket().setReuseAddress(true);
					} else {
						sc.socket().setKeepAlive(false);
						sc.socket().setSoLinger(false, 0);
					}
					// The client becomes the key's attachment, which the readable branch casts
					// back to SocketClient.
					sc.register(selector, SelectionKey.OP_READ, client);
					key.interestOps(SelectionKey.OP_ACCEPT);
					// 设置客户端的开始交易时间
					client.setLastTranTime(System.currentTimeMillis());
					linkManager.putLink(client);
					// In control mode 1, once getMaxCount reaches maxConnNum after this client is
					// stored (e.g. maxConnNum 2 and a count of 2), the listener is closed through
					// the accept key's attachment and the LinkServer held in config is marked as
					// not listening.
					if (linkManager.getMaxCount(client) >= config.getMaxConnNum().intValue()
							&& client.getLinkConf().getControlMode() == 1) {
						TrcLog.log(trcLogName,
								client.getId() + client.getLinkConf().getIp() + client.getLinkConf().getPort());
						ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.attachment();
						serverSocketChannel.close();
						((LinkServer) client.getLinkConf().getIlink()).setListen(false);
					}
				}
				// 如果执行的既不是accept通道，又不是返回来执行写状态，则是socketclient(也就是某个客户端通道)接收数据状态
				else if (key.isReadable()) {
					// 对于连接建立好的socket来说
					SocketClient client = (SocketClient) key.attachment();
					// 设置客户端的最后交易时间
					client.setLastTranTime(System.currentTimeMillis());
					// 前一个socket刚刚接受完数据。现在把它从读取状态中，解除注册，让轮询不继续轮询。
					key.cancel();
					// available() of -1 means the peer closed the stream, so the LinkManager
					// reconnects instead of a Task reading.
					if (client.available() == -1) {
						LinkManager.getInstance().reConnection(client);
						return;
					}
					// 开始把数据提取出来，并且解析，封装进队列中
					// 如果该服务器的链接为单向发送（客户端），则不能接受报文
					if (client.getWorkMode() == 0 && client.getSrMode() == 0) {
						// Nothing is read: the client is queued again and the selector woken so
						// addRegister restores its read registration, then error 10000 is logged.
						client.getQueue().add(client);
						selector.wakeup();
						new ErrLog().errlog("10000", new Object[] { client.getLinkConf().getLinkName() + "单工发送链路不能接收报文！" });
						return;
					}
					TrcLog.log(trcLogName, "接收交易的链路[" + client.getLinkConf().getLinkName() + "]");
					// 设置客户端的开始交易时间
					client.setLastTranTime(System.currentTimeMillis());
					// 开始加工报文任务
					threadPool.execute(new Task(idta, config, selector, client));
				}
			} else {
				// 客户端关闭连接
				SocketClient client = (SocketClient) key.attachment();
				// An invalid key is cancelled, and the client is reconnected only when its stream
				// has ended.
				key.cancel();
				if (client.available() == -1) {
					TrcLog.log(trcLogName, "被远程关掉链接" + client.getId() + client.getLinkConf().getIp()
							+ client.getLinkConf().getPort());
					LinkManager.getInstance().reConnection(client);
				}
			}
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
		}
	}

}
