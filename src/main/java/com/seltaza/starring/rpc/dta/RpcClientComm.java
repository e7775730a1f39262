/*
 * Acts as the client side of an RPC exchange: connect stores the target and timeout, and receive
 * builds an RpcRequest from the current transaction's data pool, sends it, and writes the returned
 * SDO back into the pool. Depending on rpcTool.isComm, the request either goes over a fresh Netty
 * connection whose pipeline ends in this same shared handler, or is handed to rpcTool.call on a
 * new thread. Both paths meet through the lock monitor and the response field, which the channel
 * callbacks or the worker thread fill before notifying. Because one instance is the handler for
 * every call, request, response and outSdoName are per-instance state reused across calls.
 */
package com.seltaza.starring.rpc.dta;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.StarringSeq;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.rpc.RpcDecoder;
import com.seltaza.starring.rpc.RpcEncoder;
import com.seltaza.starring.rpc.RpcRequest;
import com.seltaza.starring.rpc.RpcResponse;
import com.seltaza.starring.rpc.RpcTool;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.StringTool;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * rpc通信组件,只在client端有用，服务端有专门的组件来做，所以服务端这个组件没啥用
 *
 */
@ChannelHandler.Sharable
public class RpcClientComm extends SimpleChannelInboundHandler<RpcResponse> implements IComm {

	/**
	 * Monitor shared by receive, the channel read callbacks and RunCall; waiters on it are woken
	 * by notifyAll once a response is stored or the worker call ends.
	 */
	private final Object lock = new Object();

	private String host;
	private int port;
	private RpcTool rpcTool;
	/**
	 * Timeout in seconds, multiplied by 1000 wherever milliseconds are needed.
	 */
	private int timeOut;
	private String url;
	/**
	 * Created lazily by receive and then reused, so each call overwrites the fields of the
	 * previous request.
	 */
	private RpcRequest request;
	private RpcResponse response;
	private String outSdoName = null;
	private ThreadPoolTaskExecutor rpcTaskExecutor;

	public ThreadPoolTaskExecutor getRpcTaskExecutor() {
		return rpcTaskExecutor;
	}

	public void setRpcTaskExecutor(ThreadPoolTaskExecutor rpcTaskExecutor) {
		this.rpcTaskExecutor = rpcTaskExecutor;
	}

	public RpcResponse getResponse() {
		return response;
	}

	public void setResponse(RpcResponse response) {
		this.response = response;
	}

	public RpcRequest getRequest() {
		return request;
	}

	public void setRequest(RpcRequest request) {
		this.request = request;
	}

	public void init(boolean isLong) {

	}

	public void term() {

	}

	/**
	 * Overrides the dispatch of SimpleChannelInboundHandler, so inbound messages are stored here
	 * directly and channelRead0 is not reached through the pipeline; a message that is not an
	 * RpcResponse fails the cast and is logged, and waiters on lock are still woken.
	 */
	public void channelRead(ChannelHandlerContext ctx, Object response)
			throws Exception {
		try {
			this.response = (RpcResponse) response;
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
		} finally {
			synchronized (lock) {
				lock.notifyAll();
			}
		}
	}

	/**
	 * Closing the channel releases the closeFuture().sync() wait in receive; a read or write
	 * timeout reaches here because those handlers sit before this one in the pipeline.
	 */
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, final Throwable cause)
			throws Exception {
		ctx.close();
	}

	/**
	 * Only records the target and timeout; no socket is opened until receive.
	 */
	public void connect(String ipAddress, int port, String url, int timeOut) {
		this.host = ipAddress;
		this.port = port;
		this.url = url;
		this.timeOut = timeOut;
	}

	public void close() {

	}

	public boolean check(String ipAddress, int port) {
		return false;
	}

	public void send(String svcName, byte[] sendByte, int len) {

	}

	/**
	 * Returns an empty array on success; the actual reply is delivered into the data pool under
	 * outSdoName, and failures surface as BaseException.
	 */
	public byte[] receive(String svcName, int timeout) {
		if (null == request)
			request = new RpcRequest();
		response = null;

		byte[] bytes = new byte[0];

		// url 是一个从url.xml配置文件中读出来的值，格式：rpc_client/uda3、
		// rpc_client:192.168.102.102:7777/uda3、rpc_client:7777/DTA_RPC_SVR
		String reqDtaName = null;
		// For rpc_client:7777/DTA_RPC_SVR the split gives two parts, so reqDtaName becomes
		// 7777/DTA_RPC_SVR and the slash split below yields DTA_RPC_SVR; for rpc_client/uda3 the
		// whole url is kept and the slash split yields uda3.
		String[] temps = url.split(":");
		if (temps.length > 2) {
			reqDtaName = temps[2];// 属于第二种情况，存在dtaname
		} else if (temps.length > 1) {
			reqDtaName = temps[1];// 属于第三种情况种情况，存在dtaname
		} else {
			reqDtaName = url;// 属于仅把dtaname配到了url.xml的情况
		}

		temps = reqDtaName.split("/");
		if (temps.length > 1) {
			reqDtaName = temps[1];// 存在配置dtaname的时候
		} else {
			reqDtaName = temps[0];// 其它情况
		}

		DtaInfo dtaInfo = DtaInfo.getInstance();

		Long id = Thread.currentThread().getId();

		TrcLog.log("time" + id + ".log", "timeOut:" + timeOut + ",timeout:"
				+ timeout + ",id:" + id + "req:" + dtaInfo.getSeqNo());

		// 可以配置一个业务申请流水，这样服务端返回的信息，就会设置成这个流水
		if (StringTool.isNullOrEmpty(dtaInfo.getReqSeq())) {
			request.setRequestId(dtaInfo.getSeqNo());
		} else {
			request.setRequestId(dtaInfo.getReqSeq());
		}
		request.setDtaName(reqDtaName);
		String svcname = (String) EPOper.get(dtaInfo.getTpId(),
				"__GDTA_FORMAT[0].__GDTA_SVCNAME", 0);
		request.setSvcName(svcname);

		String inSdoName = null;
		this.outSdoName = null;

		// Under the OUTPOINT construction type the DTA's protocol formats name the input and
		// output elements; any left empty fall back to the service's elements below.
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
		DtaParam dtaParam = dta.getDtaParm();
		if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {
			inSdoName = dtaParam.getiPrtcFmt();
			// This is a field because the decoder built in initChannel reads it. It is cleared
			// above on each call, so the fallback below gives a call its own service's element.
			this.outSdoName = dtaParam.getoPrtcFmt();
		}

		// 取出上送报文
		Service service = (Service) PoolOperate.getResData(
				dtaInfo.getDtaName(), PoolOperate.SERVICE, dtaInfo.getSvcName());

		if (StringTool.isNullOrEmpty(inSdoName)) {
			inSdoName = service.getiElem();
		}
		if (StringTool.isNullOrEmpty(this.outSdoName)) {
			this.outSdoName = service.getoElem();
		}
		request.setSdoName(inSdoName);

		CompSDO sdo = (CompSDO) EPOper.get(dtaInfo.getTpId(), inSdoName, 0);

		// isComm decides between a network call and an in-process call through rpcTool.
		if (rpcTool.isComm(request)) {// 通过netty连接通信
			request.setCommFlag(true);
			// A new single-thread event loop is created per call and shut down in finally, so no
			// connection outlives receive.
			EventLoopGroup group = new NioEventLoopGroup(1);
			request.setSdoInValue(sdo);

			try {

				Bootstrap bootstrap = new Bootstrap();
				bootstrap
						.group(group)
						.channel(NioSocketChannel.class)
						.handler(new ChannelInitializer<SocketChannel>() {
							@Override
							public void initChannel(SocketChannel channel)
									throws Exception {
								// Timeouts are configured in seconds and given here in
								// seconds. The last handler is this
								// instance, so the decoded response lands in this.response.
								channel.pipeline()
										.addLast(
												new RpcEncoder(RpcRequest.class))
										.addLast(
												new RpcDecoder(
														RpcResponse.class,
														outSdoName))
										.addLast(
												new ReadTimeoutHandler(timeOut))
										.addLast(
												new WriteTimeoutHandler(timeOut))
										.addLast(RpcClientComm.this);

							}
						}).option(ChannelOption.TCP_NODELAY, true);

				// Connect timeout in milliseconds, e.g. timeOut 30 gives 30000.
				bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, timeOut * 1000);

				ChannelFuture future = bootstrap.connect(host, port)
						.awaitUninterruptibly();
				future.channel().writeAndFlush(request).sync();

				// Blocks until the channel closes, whether the peer closes it or exceptionCaught
				// does after a timeout; only then is response read.
				future.channel().closeFuture().sync();

				CompSDO outSdo = response.getSdoOutValue();
				EPOper.put(dtaInfo.getTpId(), outSdoName, 0, outSdo);

				// This BaseException is itself caught below and rethrown as 11110, so callers on
				// this path see 11110 with the server error as its cause.
				if (response.getErrCode() != null) {
					throw new BaseException("11275",
							new Object[] { response.getErrCode(),
									response.getErrMsg() });

				}
			} catch (Exception e) { // 客户端handler异常
				e.printStackTrace(BaseLog.getExpOut());
				// Message arguments are host|threadId|seqNo and the port.
				String temp = host + "|" + id + "|" + dtaInfo.getSeqNo();
				throw new BaseException("11110", e, new Object[] { temp, port });

			} finally {
				group.shutdownGracefully();
			}

		} else {// 在新线程中调用rpcTool，等待结果或超时
			// rpcTool.call runs on its own thread while this thread waits on lock for at most
			// timeOut seconds.
			request.setCommFlag(false);
			request.setSdoInValue(sdo);
			RunCall call = new RunCall();
			Thread thread = new Thread(call);
			thread.start();

			// The wait ends when this call has finished or on timeout. A notify from an earlier,
			// timed-out call's thread does not end it.
			synchronized (this.lock) {

				// The deadline is fixed once and left is recomputed each pass, so an early wakeup
				// resumes waiting only for the remaining time, e.g. a 30 second timeout woken
				// after 12 seconds waits 18 more.
				long end = System.currentTimeMillis() + this.timeOut * 1000L;
				long left;
				while (!call.isEndFlag()
						&& (left = end - System.currentTimeMillis()) > 0) {

					try {
						this.lock.wait(left);
					} catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
						throw new BaseException("11118", e, url, "10000", "interrupted");
					}

				}

			}
			// On timeout result is usually still null, which triggers the 11118 below; a result
			// set after this read is not seen.
			this.response = call.result;

			if (this.response == null) {
				throw new BaseException("11118", url, "10000", "response=null");
			}

			CompSDO outSdo = response.getSdoOutValue();

			// Unlike the network path, a null output SDO leaves the pool untouched.
			if (outSdo != null) {
				EPOper.put(dtaInfo.getTpId(), outSdoName, 0, outSdo);
			}

			if (response.getErrCode() != null) {
				throw new BaseException("11275", new Object[] {
						response.getErrCode(), response.getErrMsg() });

			}

		}

		// bytes is still empty here, so the item data fields get an empty array and length 0, then
		// are copied to the __ITEMDATA fields.
		EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA",
				bytes);
		EPOper.put(dtaInfo.getTpId(),
				"__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH", bytes.length);

		EPOper.copy(dtaInfo.getTpId(), dtaInfo.getTpId(),
				"__GDTA_FORMAT[0].__GDTA_ITEMDATA",
				"__GDTA_FORMAT[0].__ITEMDATA");
		EPOper.copy(dtaInfo.getTpId(), dtaInfo.getTpId(),
				"__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH",
				"__GDTA_FORMAT[0].__ITEMDATA_LENGTH");
		return bytes;
	}

	public void sendFile(String fileName) {

	}

	public void recvFile(String fileName) {

	}

	public ICommSession getICommSession() {
		return null;
	}

	public void setICommSession(ICommSession session) {

	}

	/**
	 * Trace for rpc_in/s1001: there is no colon, so temp is the whole url, the slash split gives
	 * rpc_in and s1001, rpc_in differs from the port text and reqDtaName becomes rpc_in, which is
	 * printed before a receive against a local server on port 8888 with a 30 second timeout.
	 */
	public static void main(String[] args) {

		String url = "rpc_in/s1001";
		String reqDtaName = null;
		int port = 88888;
		if (!StringTool.isNullOrEmpty(url)) {
			int index = url.lastIndexOf(":");
			String temp = url.substring(index + 1);
			String[] strs = temp.split("/");
			String portStr = port + "";
			if (strs.length > 0) {
				if (portStr.equals(strs[0])) {
					if (strs.length > 1) {
						reqDtaName = strs[1];
					}
				} else {// 测试时
					reqDtaName = strs[0];
				}
			}

		}
		System.out.println(reqDtaName);

		RpcClientComm comm = new RpcClientComm();

		DtaInfo dtaInfo = DtaInfo.getInstance();
		String seqNo = StarringSeq.getTranSeq("01");
		dtaInfo.setSeqNo(seqNo);
		dtaInfo.setDtaName("RPC_SVR");
		dtaInfo.setSvcName("R1001");
		comm.connect("127.0.0.1", 8888, "", 30);
		comm.receive("R1001", 30);
	}

	/**
	 * Stores the decoded response and wakes waiters on lock, the same way channelRead does.
	 */
	protected void channelRead0(ChannelHandlerContext ctx, RpcResponse msg)
			throws Exception {
		try {
			this.response = msg;
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
		} finally {
			synchronized (lock) {
				lock.notifyAll();
			}
		}
	}

	/**
	 * Runs rpcTool.call on a separate thread; setting endFlag and notifying inside finally wakes
	 * receive even when the call throws, which leaves result null.
	 */
	private final class RunCall implements Runnable {
		private boolean endFlag = false;
		/**
		 * Written on the worker thread and read by receive after its wait, hence volatile.
		 */
		private volatile RpcResponse result;

		public void run() {

			try {
				result = rpcTool.call(request);
			} finally {
				synchronized (lock) {
					endFlag = true;
					lock.notifyAll();
				}
				// Runs GVarContainer.clearVar on the worker thread after every call, whether it
				// succeeded or threw.
				GVarContainer.clearVar();
			}

		}

		public boolean isEndFlag() {
			return endFlag;
		}

		public synchronized void stop() {
			try {
				lock.notifyAll(); // 通知所有正在此锁队列中等待的线程
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public RpcTool getRpcTool() {
		return rpcTool;
	}

	public void setRpcTool(RpcTool rpcTool) {
		this.rpcTool = rpcTool;
	}

	@Override
	public void sendFile(String[] fileNames) {

	}

	@Override
	public void recvFile(String[] fileNames) {

	}

	@Override
	public String getrespHeader(String headName) {
		return null;
	}

}
