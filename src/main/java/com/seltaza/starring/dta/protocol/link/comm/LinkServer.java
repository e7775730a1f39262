/*
 * Server side of a link: start binds the listener, registers it for accepts and runs the select
 * loop on the calling thread until down() sets isDown and wakes the selector, then closes the
 * selector, the listener and the thread pool. In control mode 1, handleKey may close the listener
 * early and record this through setListen(false).
 */
package com.seltaza.starring.dta.protocol.link.comm;

import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

public class LinkServer extends AbstractLink {
	// 开启监听器，等待客户端向进入的报文，本地业务流程为服务器
	@Override
	public void start(LinkConf config, String dtaName, IDTA idta, ThreadPoolExecutor threadPoolExecutor)
			throws IOException {
		this.dtaName = dtaName;
		this.linkName = config.getLinkName();
		this.idta = idta;
		this.threadPool = threadPoolExecutor;
		this.init(config);
		// 开启多路复用
		selector = Selector.open();
		// Lets handleKey reach this instance through the config.
		config.setIlink(this);
		ArrayBlockingQueue<Object> queue = new ArrayBlockingQueue<>(1000000);
		// 开启服务器监听器
		ServerSocketChannel serverSocketChannel;
		try {
			serverSocketChannel = listen(config);
		} catch (Throwable e) {
			// The selector is closed so a failed listen leaves nothing open.
			selector.close();
			throw e;
		}
		// The channel is its own attachment, which is how handleKey reaches it to close it.
		serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT, serverSocketChannel);
		listen = true;
		try {
			do {
				// 等待就绪的通道
				if (selector.select() > 0) {
					// 此处是为了让其他请求SocketClient对象有可用的通道
					this.addRegister(queue);
					Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
					while (keys.hasNext()) {
						// 获取可用的SelectionKey对象
						SelectionKey key = keys.next();
						// Removing each key keeps it from being handled again after the next
						// select.
						keys.remove();
						this.handleKey(selector, key, config, queue);
					}
				} else {
					this.addRegister(queue);
				}
			} while (!this.isDown);
		} catch (Throwable e) {
			// Any failure in the loop is logged and ends it, and the cleanup below still runs.
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("10000", new Object[] { e.getMessage() });
			TransLog.getInstance().error(e.getMessage());
		}
		selector.close();
		serverSocketChannel.close();
		threadPool.shutdown();
	}

	@Override
	public void down() {
		isDown = true;
		this.selector.wakeup();
	}

	public boolean isDown() {
		return isDown;
	}

	public void setDown(boolean isDown) {
		this.isDown = isDown;
	}

	public boolean isListen() {
		return listen;
	}

	public void setListen(boolean listen) {
		this.listen = listen;
	}

	private boolean listen;
}
