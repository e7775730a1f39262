/*
 * Starts HTTPS listeners for a DTA and hands each accepted connection to a worker that runs Apache
 * HttpCore's request loop. start builds one TLS server socket factory from the keystore configured
 * for the DTA, drops addresses whose port is -1, and creates one RequestListener thread per
 * remaining address. Each listener accepts sockets, wraps them as HttpCore connections and submits
 * a WorkerThread to a fixed pool shared by every listener. The worker serves requests on that
 * connection through SrcApacheHttpGetHandler until the connection closes. stop calls stopServer on
 * each created listener, which flags the tracked workers, closes the server socket and interrupts
 * the accept loop.
 */
package com.seltaza.starring.dta.protocol.https;

import com.seltaza.starring.dta.BaseDTA;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.dta.protocol.http.SrcApacheHttpGetHandler;
import com.seltaza.starring.dta.ISrcDtaServiceFlow;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.struct.admin.IPInfo;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.util.StringTool;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpConnectionFactory;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultBHttpServerConnection;
import org.apache.http.impl.DefaultBHttpServerConnectionFactory;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;

/**
 * @ClassName: SrcApacheHttpsGetServer
 * @Description: 接入适配器httpsGetServer模型
 */
public class SrcApacheHttpsGetServer extends BaseDTA implements IDTA {
	/**
	 * Holds one listener per address that passed the port check, in address order; a slot stays
	 * null when its listener was never created, and stop relies on that.
	 */
	private RequestListener[] server;

	/**
	 * 启动适配器，为每个有效监听地址启动服务
	 */
	@SuppressWarnings("unchecked")
	public void start() {
		int port = 8888;
		String ip = "127.0.0.1";
		super.start();
		int serverIndex;
		SSLServerSocketFactory sf = null;
		if (port == 8888) {
			try {
				// The keystore path is the work directory plus the value of "<dtaName>_KeyFile",
				// and its password comes from "<dtaName>_KeyPass"; the same JKS store serves as
				// both key store and trust store.
				String keystoreFile = SysDef.WORK_DIR + "/" + ResPool.configMap.get(this.dtaName + "_KeyFile");
				String keyPass = ResPool.configMap.get(this.dtaName + "_KeyPass");
				SSLContext ctx = SSLContext.getInstance("TLS");
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				KeyStore ks = KeyStore.getInstance("JKS");
				if (!StringTool.isNullOrEmpty(keyPass)) {
					try (FileInputStream keyIn = new FileInputStream(keystoreFile)) {
						ks.load(keyIn, keyPass.toCharArray());
					}
					kmf.init(ks, keyPass.toCharArray());
					TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					tmf.init(ks);
					KeyManager[] keyManagers = new KeyManager[1];
					keyManagers = kmf.getKeyManagers();
					// 信任证书变量
					TrustManager[] trustManagers = tmf.getTrustManagers();
					ctx.init(keyManagers, trustManagers, new SecureRandom());
				} else {
					// With no password configured, the null arguments leave the key managers,
					// trust managers and random source to the provider defaults.
					ctx.init(null, null, null);
				}
				sf = ctx.getServerSocketFactory();
			} catch (UnrecoverableKeyException | KeyManagementException | KeyStoreException
					| NoSuchAlgorithmException | IOException | CertificateException e) {
				e.printStackTrace(BaseLog.getExpOut());
				new ErrLog().errlog("11229", new Object[] { this.dtaName, ip, port });
				// Any keystore or context error is logged and rethrown as 11229 before any
				// listener is created.
				throw new BaseException("11229", e, new Object[] { this.dtaName, ip, port });
			}
		}
		//针对addressList里面的数据，先放入到临时调集里面
		List<IPInfo> addresses = new ArrayList<IPInfo>();
		//对于有问题的DTA提前打印错误信息
		for (IPInfo info : this.addressList) {
			int portTemp = info.getPort();
			// An address stored with port -1 is reported and skipped, so the server array below is
			// sized only for addresses with a usable port.
			if (portTemp != -1) {
				//说明村启动成功，把DTA放入到重新的列表里
				addresses.add(info);
			} else {
				//说明已存储为-1端口
				new ErrLog().errlog("10000", new Object[] {"监听地址为[" + info.getIpAddr() + "]的服务，端口是[" + portTemp + "]启动失败！"});
				TransLog.getInstance().error("监听地址为[" + info.getIpAddr() + "]的服务，端口是[" + portTemp + "]启动失败！");
			}
		}

		if (this.dupFlag) {

		}

		try {
			serverIndex = 0;
			
			server = new RequestListener[addresses.size()];
			//循环启动各个服务
			for (IPInfo info : addresses) {
				ip = info.getIpAddr();
				//!!! ipAddr中 ip和port应该是一一对应的
				port = info.getPort(); 
				// maxNum is the inherited field and is overwritten for each address, so the
				// summary below prints the last address's connection limit; here it becomes the
				// accept backlog of that address's socket.
				maxNum= info.getMaxConn();
				RequestListener listener = null;
				//启动server
				try {
					// The timeout comes from the DTA's parameters in the current resource pool
					// version, looked up by dtaName.
					long timeout = PoolOperate.getCurrVerResPool().getDtaHashMap().get(this.dtaName).getDtaParm().getTimeOut();
					listener = new RequestListener(this.dtaServiceFlow,
							this,
							port,
							sf,
							InetAddress.getByName(ip),
							maxNum,
							this.dtaName,
							info.getIpAddr(),
							info.getUrl(),
							timeout);
					listener.start();
				}catch (Exception e) {
					e.printStackTrace(BaseLog.getExpOut());
					throw e;
				}
				// A slot is filled only after its listener has started; if a later address fails,
				// the outer catch stops the listeners already stored here.
				this.server[serverIndex] = listener;
				serverIndex++;
			}			
			String out = "适配器-----" + this.dtaName + "----启动成功!最小实例 数--[" + this.minNum + "]--最大实例数--[" + this.maxNum + "]--监听地址为--";
			for (int j = 0; j < addresses.size(); j++) {
				IPInfo info = addresses.get(j);
				out += info.getIpAddr() + ":" + info.getPort() + "最大连接数--" + info.getMaxConn();
			}
			System.out.println(out);
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			// stop skips the null slots of listeners that were never created; the failure is then
			// reported with the ip and port of the address that failed.
			stop();
			new ErrLog().errlog("11229", new Object[] { this.dtaName, ip, port });
			throw new BaseException("11229", e, new Object[] { this.dtaName, ip, port });
		}
	}

	/**
	 * Walks the array that start sized and filled, stopping each created listener.
	 */
	public void stop() {
		for (RequestListener listener : server) {
			if (listener != null)
				listener.stopServer();
		}
	}

	/**
	 * RequestListener.java <Br /> * 接入Client端服务监听类
	 * 
	 */
	public static class RequestListener extends Thread {
		/**
		 * One pool serves every listener of every instance: at most twice the processor count
		 * connections are served at once, and further workers wait in the pool's queue until a
		 * running one leaves its loop.
		 */
		private final static ExecutorService executors = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);
		private final HttpConnectionFactory<DefaultBHttpServerConnection> connFactory;
		private final ServerSocket socket;
		private final HttpService service;
		private String dtaName;
		private WorkerThread workThead;
		/**
		 * A concurrent set because stopServer iterates it from another thread while run adds and
		 * prunes entries.
		 */
		private final Set<WorkerThread> workers = Collections.newSetFromMap(new ConcurrentHashMap<WorkerThread, Boolean>());
		/** Read timeout of an accepted connection in ms, from the DTA's TimeOut in seconds; 0 waits without limit. */
		private final int timeout;
		
		/**
		 * Holds only the worker of the most recently accepted connection.
		 */
		public WorkerThread getWorkThead() {
			return workThead;
		}

		public void setWorkThead(WorkerThread workThead) {
			this.workThead = workThead;
		}

		public void stopServer(){
			// Every tracked worker sees runStat become false and ends its request loop once its
			// current request is done.
			for (WorkerThread worker : workers) { //如果线程池中有线程，将runStat置为false，让请求循环结束
				worker.setRunStat(false);
			}
			// accept does not respond to interrupt; closing the socket makes a blocked accept
			// throw, and run then sees the interrupt set just after.
			try {
				this.socket.close();
			} catch (IOException e) {
				e.printStackTrace(BaseLog.getExpOut());
			}
			
			this.interrupt();
		}
		/** 表示Listener监听类的构造方法
		 * @param dtaServiceFlow 对应业务流程类
		 * @param srcApacheHttpsGetServer 
		 * @param dtaName DTA名称
		 * @param url 接入地址
		 * @throws IOException 
		 */
		public RequestListener(
				final ISrcDtaServiceFlow dtaServiceFlow, 
				SrcApacheHttpsGetServer srcApacheHttpsGetServer, 
				final int port,
				final SSLServerSocketFactory sf, 
				final InetAddress ifAddress, 
				int maxNum,
				final String dtaName,
				final String ip,
				String url,
				final long timeout) throws IOException {


			// The response interceptors add the Date and Server headers, set the body length
			// headers and decide whether the connection is kept alive.
			HttpProcessorBuilder inBuilder = HttpProcessorBuilder.create();
			inBuilder.add(new ResponseDate());
			inBuilder.add(new ResponseServer());
			inBuilder.add(new ResponseContent(true)); // 回写的请求头里的 Content-Length 由应答体重算
			inBuilder.add(new ResponseConnControl());
			final HttpProcessor httpPro = inBuilder.build();

			final UriHttpRequestHandlerMapper reqistry = new UriHttpRequestHandlerMapper();

			SrcApacheHttpGetHandler myhandler = new SrcApacheHttpGetHandler(dtaName, srcApacheHttpsGetServer);
			myhandler.setSrcDtaServiceFlow(dtaServiceFlow);
			if (!StringTool.isNullOrEmpty(url)) {
				if (!url.startsWith("/")) {
					url = "/" + url;
				}
				myhandler.setUrlFlag(true);
				if (url.endsWith("/")) {
					reqistry.register(url + "*", myhandler);
				} else {
					reqistry.register(url + "/*", myhandler);
				}
			} else {
				// 如果没有url选项，则使用默认处理模式，添加/HttpServer/
				reqistry.register("/HttpServer/" + dtaName + "/*", myhandler);
			}
			
			HttpService service = new HttpService(httpPro, reqistry);

			// The listening socket is TLS when a factory is given and a plain ServerSocket
			// otherwise; either way it binds port on ifAddress with maxNum as the backlog.
			this.connFactory = DefaultBHttpServerConnectionFactory.INSTANCE;
			// 初始化
			this.service = service;
			// Both branches listen on ifAddress with maxNum as the backlog.
			this.socket = sf != null ? sf.createServerSocket(port, maxNum, ifAddress) : new ServerSocket(port, maxNum,ifAddress);
			this.dtaName = dtaName;
			// Converts seconds to milliseconds for setSoTimeout: a TimeOut of 30 gives 30000.
			this.timeout = (int) (timeout * 1000);
			
		}

		public void run() {	
			final Thread t = Thread.currentThread();
			// Renames the listener's own thread so its log lines show the DTA.
			t.setName(this.dtaName + " apacheHttpServer thread id is: " + t.getId());
			while (!Thread.interrupted()) {
				try {
					// Set up HTTP connection
					Socket socket = this.socket.accept();
					// An idle keep-alive client is dropped after the timeout instead of holding a
					// pool thread in the request read.
					socket.setSoTimeout(timeout);
					// Start worker thread
					HttpServerConnection conn = this.connFactory.createConnection(socket);
					WorkerThread worker = new WorkerThread(this.service, conn,  this.dtaName);
					worker.setDaemon(true);
					// Workers whose connections have closed are pruned on each accept, so the set
					// does not keep every past connection.
					for (Iterator<WorkerThread> it = workers.iterator(); it.hasNext();) {
						if (!it.next().conn.isOpen()) {
							it.remove();
						}
					}
					workers.add(worker);
					// The worker runs as a Runnable on a pool thread, not as its own thread, so
					// its run renames that pool thread.
					executors.execute(worker);
					setWorkThead(worker);
				} catch (IOException e) {
					e.printStackTrace(BaseLog.getExpOut());
				}		
			}
			
		}

	}

	/**
	 * WorkerThread.java <Br /> * 工作类，处理每个请求
	 * 
	 */
	static class WorkerThread extends Thread {
		private final HttpService service;
		private final HttpServerConnection conn;
		private String dtaName;
		private volatile boolean runStat = true; //线程运行状态，若为false，终止请求进入循环
		
		
		
		public boolean isRunStat() {
			return runStat;
		}

		public void setRunStat(boolean runStat) {
			this.runStat = runStat;
		}

		/**
		 * Listener内部类初始化，包括处理器、连接等
		 *
		 * @param service HttpService对象
		 * @param conn 连接对象
		 */
		public WorkerThread(
				final HttpService service,
				final HttpServerConnection conn, 
				final String dtaName) {
			super();
			this.service = service;
			this.conn = conn;			
			this.dtaName = dtaName;
		}

		// 根据请求做出处理，返回相关

		/**
		 * 重写父类run方法
		 * 
		 */
		public void run() {
			final Thread t = Thread.currentThread();
			t.setName(this.dtaName+" thread id is: "+t.getId());
			final HttpContext context = new BasicHttpContext();
			try {

				// One connection may carry many requests, each handled in turn with the same
				// context, until the client closes it, the thread is interrupted or stopServer
				// clears runStat.
				while (!Thread.interrupted() && this.conn.isOpen() && runStat) {
					this.service.handleRequest(this.conn, context);
				}
			} catch (IOException | HttpException e) {
				e.printStackTrace(BaseLog.getExpOut());
				// An idle read past the socket timeout arrives here as an IOException and ends the
				// worker with error 11265.
				throw new BaseException("11265", new Object[] { "DTA[" + this.dtaName +"]" + "启动失败：" + e.getMessage() });
			} finally {
				try {
					// The connection is shut down on every exit from the loop, normal or failed,
					// which lets the listener's pruning drop this worker.
					this.conn.shutdown();
				} catch (IOException e) {
					e.printStackTrace(BaseLog.getExpOut());
					throw new BaseException("10000", new Object[] { this.dtaName + "：" + e.getMessage() });
				}
			}
		}
	}
}
