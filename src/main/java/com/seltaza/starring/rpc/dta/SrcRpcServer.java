/*
 * Runs a Netty RPC listener for one DTA. start() calls the base start, takes the first configured
 * address whose port is not -1, reads the timeout from the DTA parameters and binds. Each accepted
 * connection gets its own pipeline: read and write timeouts, a request decoder, a response
 * encoder, and a new SrcRpcHandler tied to this server and its service flow. stop() shuts down
 * both event-loop groups, and restart() calls stop() and then start().
 */
package com.seltaza.starring.rpc.dta;

import com.seltaza.starring.dta.BaseDTA;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.rpc.RpcDecoder;
import com.seltaza.starring.rpc.RpcEncoder;
import com.seltaza.starring.rpc.RpcRequest;
import com.seltaza.starring.rpc.RpcResponse;
import com.seltaza.starring.struct.admin.IPInfo;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaParam;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.util.Iterator;

/**
 * Title: 基于rpc的监听管理器
 *
 * Description:服务端适配器监听。基类为BaseDTA。
 *
 */
public class SrcRpcServer extends BaseDTA implements IDTA {

	private ChannelFuture future = null;
	private EventLoopGroup bossGroup = null;
	private EventLoopGroup workerGroup = null;
	private IDTA idta = null;
	/**
	 * Timeout in seconds, used for both the ReadTimeoutHandler and the WriteTimeoutHandler of each
	 * connection.
	 */
	private int timeOut = 0;

	/**
	 * 构造子
	 */
	public SrcRpcServer() {
	}

	/**
	 * 启动监听服务.
	 * 
	 */
	@Override
	public void start() {
		super.start();
		// Kept in a field so the channel initializer hands this server to each handler as its DTA
		// bean.
		idta = this;
		/*************************************************************************
		 * 读取配置信息***********************************************************************
		 */
		Iterator it = addressList.iterator();
		// If every address has port -1, host stays null and port stays 0, and the bind below uses
		// those values.
		int maxConn = 0;
		String host = null;
		int port = 0;
		// 取第一个有效的监听地址
		while (it.hasNext()) {
			IPInfo ipinfo = (IPInfo) it.next();
			int port2 = ipinfo.getPort();
			// Example: with ports -1 then 9001, the first address is logged as failed and the
			// second one is used.
			if (port2 != -1) {
				host = ipinfo.getIpAddr();
				port = ipinfo.getPort();
				maxConn = ipinfo.getMaxConn();
				break;
			} else {
				// 启动失败
				ErrLog errlog = new ErrLog();
				errlog.errlog("10000",
						new Object[] { "监听地址为[" + ipinfo.getIpAddr()
								+ "]的服务，端口是[" + port2 + "]启动失败!" });
				TransLog.getInstance().error(
						"监听地址为[" + ipinfo.getIpAddr() + "]的服务，端口是[" + port2
								+ "]启动失败!");
				continue;
			}
		}

		if (this.dupFlag) {
		}

		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaName);
		DtaParam dtaParam = dta.getDtaParm();
		// A timeout of zero or less defaults to 60.
		int tout = dtaParam.getTimeOut();
		if (tout > 0)
			timeOut = tout;
		else
			timeOut = 60;

		bossGroup = new NioEventLoopGroup();
		// The number of worker threads equals maxNum.
		workerGroup = new NioEventLoopGroup(maxNum);
		// Set only once the bind has finished, so the finally block shuts the groups down after
		// any failure, including exceptions that are not caught here.
		boolean bound = false;
		try {
			ServerBootstrap bootstrap = new ServerBootstrap();
			bootstrap
					.group(bossGroup, workerGroup)
					.channel(NioServerSocketChannel.class)
					.childHandler(new ChannelInitializer<SocketChannel>() {
						@Override
						public void initChannel(SocketChannel channel)
								throws Exception {
							// Inbound data passes the read timeout, then the decoder, then the
							// handler. The handler's response passes the encoder and then the
							// write timeout. A new handler is made for each channel, so each
							// connection has its own handler.
							channel.pipeline()
									.addLast(
											new ReadTimeoutHandler(timeOut))
									.addLast(
											new WriteTimeoutHandler(
													timeOut))
									.addLast(
											new RpcDecoder(
													RpcRequest.class))
									.addLast(
											new RpcEncoder(
													RpcResponse.class))
									.addLast(
											new SrcRpcHandler(idta, dtaName,
													dtaServiceFlow));
						}
					})

					// 连接等待队列长度
					.option(ChannelOption.SO_BACKLOG, maxConn)
					// 不禁用Nagle算法
					.childOption(ChannelOption.TCP_NODELAY, false);

			// bind
			future = bootstrap.bind(host, port).sync();
			bound = true;

		} catch (InterruptedException e) {
			e.printStackTrace(BaseLog.getExpOut());
			ErrLog errlog = new ErrLog();
			errlog.errlog("11229", new Object[] { this.dtaName, host,
					Integer.valueOf(port) });
			throw new BaseException("11229", e, new Object[] { this.dtaName,
					host, Integer.valueOf(port) });
		} finally {
			if (!bound) {
				workerGroup.shutdownGracefully();
				bossGroup.shutdownGracefully();
			}
		}

		// Reached only after a successful bind.
		String serverInfo = "适配器-----" + this.dtaName + "----启动成功!最小实例 数--["
				+ this.minNum + "]--最大实例数--[" + this.maxNum + "]--监听地址为--"
				+ host + ":" + port + "/" + this.dtaName;
		System.out.println(serverInfo);
	}

	/**
	 * 停止监听服务.
	 */
	public void stop() {
		// Closing the groups ends the listen channel.
		workerGroup.shutdownGracefully();
		bossGroup.shutdownGracefully();
	}

	public void init() {
	}

	public void listen() {
	}

	public void restart() {
		// start() binds a new listener and returns.
		stop();
		// The groups from stop() are replaced by new ones made in start().
		start();

	}

}
