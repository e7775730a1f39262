/*
 * Starts and stops a Netty TCP server that accepts RPC requests on the local machine's address,
 * using port, thread count, timeout and backlog read from that machine's parameters. Each accepted
 * channel gets timeout handlers, a request decoder, a response encoder and its own RpcHandler. If
 * the bind fails, start() shuts down both event-loop groups itself; stop() shuts down whichever
 * groups exist.
 */
package com.seltaza.starring.rpc.in;

import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.rpc.RpcDecoder;
import com.seltaza.starring.rpc.RpcEncoder;
import com.seltaza.starring.rpc.RpcRequest;
import com.seltaza.starring.rpc.RpcResponse;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.MchParm;
import com.seltaza.starring.util.StringTool;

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

public class RpcServer {
	/**
	 * Created lazily by getInstance and returned on every later call.
	 */
	private static RpcServer rpcServer = null;

	private ChannelFuture future = null;
	private EventLoopGroup bossGroup = null;
	private EventLoopGroup workerGroup = null;

	public static RpcServer getInstance() {
		if (null != rpcServer) {
			return rpcServer;
		} else {
			rpcServer = new RpcServer();
			return rpcServer;
		}
	}

	public void start() { 
		// With no local machine name configured, no server is started and no event-loop groups are
		// created.
		String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		if (StringTool.isNullOrEmpty(machineName)) {
			System.out.println("-------------------- 未启动RPC服务器 --------------------");
			return;
		}
		ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
		MchParm mchParm = admin.getMachParm(machineName);

		final int port = mchParm.getRpcSvrPort();
		final int initNum = mchParm.getRpcSvrInitNum();
		final int timeOut = mchParm.getRpcTimeOut();
		final int maxConn = mchParm.getRpcMaxConn();
		// A non-positive port or worker count disables the server; the timeout and backlog values
		// are used unchecked.
		if (port <= 0 || initNum <= 0) {
			System.out.println("-------------------- 未启动RPC服务器 --------------------");
		} else {
			bossGroup = new NioEventLoopGroup();
			// The worker group runs initNum threads, which handle the I/O of accepted channels.
			workerGroup = new NioEventLoopGroup(initNum); // 参数为接口处理线程初始化数量
			final String host = SysDef.LOCAL_MCHIP;
			boolean bound = false;
        	try {
				ServerBootstrap bootstrap = new ServerBootstrap();
				bootstrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
						.childHandler(new ChannelInitializer<SocketChannel>() {
							@Override
							public void initChannel(SocketChannel channel) throws Exception {
								// The timeouts count in seconds. The decoder must come before
								// RpcHandler so it receives RpcRequest objects, and the encoder
								// serialises the RpcResponse the handler writes.
								channel.pipeline().addLast(new ReadTimeoutHandler(timeOut))
										.addLast(new WriteTimeoutHandler(timeOut))
										.addLast(new RpcDecoder(RpcRequest.class))
										.addLast(new RpcEncoder(RpcResponse.class))
										.addLast(new RpcHandler());
							}
						}).option(ChannelOption.SO_BACKLOG, maxConn) // backlog表示等待队列的长度
						.childOption(ChannelOption.TCP_NODELAY, true);
				// sync() blocks until the bind finishes and throws if it fails, so bound only
				// becomes true on success.
				future = bootstrap.bind(host,port).sync();
				bound = true;
				System.out.println("-------------------- RPC服务器[" + host + ":" + port + "]启动成功 --------------------");
			} catch (InterruptedException e) {
				System.out.println("-------------------- RPC服务器[" + host + ":" +  port + "]启动失败 --------------------");
				e.printStackTrace(BaseLog.getExpOut());

				// 记录异常日志
				ErrLog errLog = new ErrLog();
				errLog.errlog("10000", new Object[] { "RPC服务器启动失败 " });
			} finally {
				// On any bind failure, including exceptions other than InterruptedException, which
				// still propagate afterwards, both groups are released here.
				if (!bound) {
					workerGroup.shutdownGracefully();
					bossGroup.shutdownGracefully();
				}
			}
		}
	}

	public void stop() {
		// The null checks cover the cases where start returned before creating the groups.
		if (null != workerGroup) {
			workerGroup.shutdownGracefully();
		}
		if (null != bossGroup) {
			bossGroup.shutdownGracefully();
		}
	}
}
