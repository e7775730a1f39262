/*
 * Serves HTTPS requests for one DTA, on one listening socket per configured address. start builds
 * a TLS context from a JKS keystore named in configuration and drops addresses whose port is -1.
 * It then starts one RequestListener thread per remaining address. Each listener accepts sockets
 * and wraps them as HttpCore server connections. Each connection goes to a WorkerThread on a pool
 * shared by all listeners, which serves requests matching the registered URL pattern through
 * SrcApacheHttpHandler until the connection closes or stopServer clears its run flag. stop needs
 * start to have created the listener array first.
 */
package com.seltaza.starring.dta.protocol.https;

import com.seltaza.starring.dta.BaseDTA;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.dta.protocol.http.SrcApacheHttpHandler;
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
import com.seltaza.starring.struct.dta.DtaInfo;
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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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

public class SrcApacheHttpsServer extends BaseDTA implements IDTA {
	/**
	 * One listener per address that passed the port check, in the order of that filtered list; the
	 * array is created in start, so stop fails with a null array if start never got that far.
	 */
	private RequestListener[] server;

	/***
	 * 启动适配器
	 */
	@Override
	public void start() {
		super.start();
		SSLServerSocketFactory sf = null;
		// These values are reported in the 11229 error if the TLS setup below fails, because the
		// real address and port are assigned only inside the listener loop.
		String ip = "127.0.0.1";
		int port = 8888;

		if (port == 8888) {
			try {
				// For a DTA named A the key file is WORK_DIR/ followed by the value of config key
				// A_KeyFile, and the password comes from A_KeyPass.
				String pkeyfile = SysDef.WORK_DIR + "/"
						+ ResPool.configMap.get(dtaName + "_KeyFile");
				String pkeypass = ResPool.configMap.get(dtaName
						+ "_KeyPass");

				final SSLContext ctx = SSLContext.getInstance("TLS");
				KeyManagerFactory kmf = KeyManagerFactory
						.getInstance(KeyManagerFactory.getDefaultAlgorithm());

				final KeyStore ks = KeyStore.getInstance("JKS");

				// With a password, one keystore supplies both the server key and the trusted
				// certificates; with none, SSLContext.init(null, null, null) lets the installed
				// JSSE providers supply default key and trust managers and a default random
				// source.
				if (!StringTool.isNullOrEmpty(pkeypass)) {
					try (FileInputStream in = new FileInputStream(pkeyfile)) {
						ks.load(in, pkeypass.toCharArray());
					}
					// The same password unlocks the store and its private keys, so a key protected
					// by a different password fails with UnrecoverableKeyException.
					kmf.init(ks, pkeypass.toCharArray());
					TrustManagerFactory tmf = TrustManagerFactory
							.getInstance(TrustManagerFactory
									.getDefaultAlgorithm());

					tmf.init(ks);

					KeyManager[] kms = new KeyManager[1];
					kms = kmf.getKeyManagers();

					TrustManager[] tms = tmf.getTrustManagers();

					ctx.init(kms, tms, new SecureRandom());
				} else {
					ctx.init(null, null, null);
				}
				sf = ctx.getServerSocketFactory();
			} catch (final UnrecoverableKeyException | KeyManagementException
					| KeyStoreException | CertificateException
					| java.security.NoSuchAlgorithmException | IOException ex) {
				ex.printStackTrace(BaseLog.getExpOut());
				new ErrLog().errlog("11229", dtaName, ip, port);
				throw new BaseException("11229", ex, dtaName, ip, port);
			}
		}

		List<IPInfo> al = new ArrayList<>();

		// An address with port -1 is logged as a start failure and skipped, while the others still
		// start; if every address is skipped, the array is empty and the success line is still
		// printed.
		for (IPInfo info : this.addressList) {
			int portTemp = info.getPort();
			if (portTemp != -1) {
				al.add(info);
			} else {
				String errstr = "监听地址为[" + info.getIpAddr() + "]的服务，端口是["
						+ portTemp + "]启动失败！";
				new ErrLog().errlog("10000", errstr);
				TransLog.getInstance().error(errstr);
			}
		}

		if (this.dupFlag) {

		}

		int i = 0;
		try {
			server = new RequestListener[al.size()];

			for (IPInfo info : al) {
				ip = info.getIpAddr();
				port = info.getPort();
				// maxNum is overwritten for each address and is also passed as the socket backlog,
				// so after the loop it holds the last address's value, which the success message
				// shows.
				this.maxNum = info.getMaxConn();

				RequestListener t = null;
				try {
					// The timeout is in seconds and comes from this DTA's entry in the current
					// resource pool; a missing entry throws here and aborts the whole start.
					long timeout = PoolOperate.getCurrVerResPool()
							.getDtaHashMap().get(dtaName).getDtaParm()
							.getTimeOut();
					t = new RequestListener(this.dtaServiceFlow, this, port,
							sf, InetAddress.getByName(ip), maxNum, dtaName,
							info.getIpAddr(), info.getUrl(), timeout);
					t.start();
				} catch (Exception e) {
					e.printStackTrace(BaseLog.getExpOut());
					// Rethrown so the outer handler stops the listeners already running and
					// reports this address.
					throw e;
				}
				// i counts the listeners stored so far, and the rollback below stops only indexes
				// 0 to i-1.
				server[i] = t;
				i++;
			}

			String out = "适配器-----" + dtaName + "----启动成功!最小实例 数--["
					+ minNum + "]--最大实例数--[" + maxNum + "]--监听地址为--";
			for (int j = 0; j < al.size(); j++) {
				IPInfo info = al.get(j);
				out += info.getIpAddr() + ":" + info.getPort() + "最大连接数--"
						+ info.getMaxConn();
			}
			System.out.println(out);
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			// Stops the listeners that were already started, so a failure on the third address
			// does not leave the first two accepting connections.
			for (int k = 0; k < i; k++) {
				server[k].stopServer();
			}
			new ErrLog().errlog("11229", dtaName, ip, port);
			throw new BaseException("11229", e, dtaName, ip, port);
		}
	}

	/***
	 * 停止
	 */
	public void stop() {
		// Null entries are skipped.
		for (RequestListener th : this.server) {
			if (th != null)
				th.stopServer();
		}
	}

	public static class RequestListener extends Thread {

		/**
		 * Static, so every listener of every DTA shares one pool; with 4 processors, 8 connections
		 * are served at once and later ones wait in the queue until a worker's connection ends.
		 */
		private static final ExecutorService executors = Executors
				.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);
		private final ServerSocket socket;
		private final HttpService service;
		private final HttpConnectionFactory<DefaultBHttpServerConnection> connFactory;
		private String dtaName;
		private WorkerThread workThead;
		/**
		 * Copy-on-write lets stopServer iterate while the accept loop adds and prunes entries.
		 */
		private final List<WorkerThread> workers = new CopyOnWriteArrayList<>();
		/** Read timeout of an accepted connection in ms, from the DTA's TimeOut in seconds; 0 waits without limit. */
		private final int timeout;

		public WorkerThread getWorkThead() {
			return workThead;
		}

		public void setWorkThead(WorkerThread workThead) {
			this.workThead = workThead;
		}

		/**
		 * Every tracked worker is told to stop. Closing the socket makes
		 * accept() fail with an IOException, and the interrupt then ends the accept loop at its
		 * next check.
		 */
		public void stopServer() {
			for (WorkerThread w : workers) {
				// A worker checks this flag only between requests, so a request in progress still
				// finishes.
				w.setRunStat(false);
			}
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace(BaseLog.getExpOut());
			}
			this.interrupt();
		}

		public RequestListener(final ISrcDtaServiceFlow dtaServiceFlow,
				SrcApacheHttpsServer srcApacheHttpsServer, final int port,
				final SSLServerSocketFactory factory, final InetAddress inetAddress,
				final int maxNum, final String dtaName, final String ip, String url,
				final long timeout) throws IOException {

			// These interceptors add the Date, Server, Content-Length or Transfer-Encoding, and
			// Connection headers to each response.
			HttpProcessorBuilder builder = HttpProcessorBuilder.create();
			// 添加处理器
			builder.add(new ResponseDate());
			builder.add(new ResponseServer());
			builder.add(new ResponseContent(true)); // 回写的请求头里的 Content-Length 由应答体重算
			builder.add(new ResponseConnControl());

			HttpProcessor httpPro = builder.build();

			// Set up request handlers
			UriHttpRequestHandlerMapper reqistry = new UriHttpRequestHandlerMapper();

			// 未配置URL时格式是：http://主机名:端口号/HttpServer/服务名/...
			SrcApacheHttpHandler myhandler = new SrcApacheHttpHandler(dtaName,
					srcApacheHttpsServer);
			myhandler.setSrcDtaServiceFlow(dtaServiceFlow);
			if (!StringTool.isNullOrEmpty(url)) {
				if (!url.startsWith("/")) {
					url = "/" + url;
				}
				// 支持任意的URL
				myhandler.setUrlFlag(true);
				// 监听的URL以/结尾
				if (url.endsWith("/")) {
					reqistry.register(url + "*", myhandler);
				} else {
					reqistry.register(url + "/*", myhandler);
				}
			} else {
				reqistry.register("/HttpServer/" + dtaName + "/*", myhandler);
			}

			HttpService service = new HttpService(httpPro, reqistry);

			this.connFactory = DefaultBHttpServerConnectionFactory.INSTANCE;
			// Both branches listen on the configured address with maxNum as the backlog.
			this.socket = factory != null ? factory.createServerSocket(port, maxNum, inetAddress)
					: new ServerSocket(port, maxNum, inetAddress);
			this.service = service;
			this.dtaName = dtaName;
			this.timeout = (int) (timeout * 1000);

		}

		@Override
		public void run() {

			Thread thread = Thread.currentThread();
			thread.setName(dtaName + " apacheHttpServer thread id is: "
					+ thread.getId());

			while (!Thread.interrupted()) {
				try {
					final Socket socket = this.socket.accept();
					// An idle keep-alive client is dropped after the timeout instead of holding a
					// pool thread in the request read.
					socket.setSoTimeout(timeout);
					// Wraps the accepted socket in a blocking HttpCore connection that parses
					// requests and writes responses on it.
					HttpServerConnection conn = this.connFactory
							.createConnection(socket);
					Thread worker = new WorkerThread(this.service, conn,
							dtaName, socket);
					worker.setDaemon(true);
					// The WorkerThread is run as a Runnable on a pool thread, so its own thread is
					// never started and the name set in run applies to the pool thread.
					executors.execute(worker);
					// Holds only the most recently accepted worker.
					this.setWorkThead((WorkerThread) worker);
					// Workers whose connection has closed are dropped, but only when a new
					// connection arrives, so the list keeps entries until the next accept.
					workers.removeIf(w -> !w.conn.isOpen());
					workers.add((WorkerThread) worker);
				} catch (IOException e) {
					e.printStackTrace(BaseLog.getExpOut());
				}
			}
		}

	}

	static class WorkerThread extends Thread {

		private final HttpService service;
		private final HttpServerConnection conn;
		private String dtaName;
		private volatile boolean runStat = true;

		private Socket socket;

		public boolean isRunStat() {
			return runStat;
		}

		public void setRunStat(boolean runStat) {
			this.runStat = runStat;
		}

		public WorkerThread(final HttpService service,
				final HttpServerConnection conn, final String dtaName, Socket socket) {
			super();
			this.service = service;
			this.conn = conn;
			this.dtaName = dtaName;
			this.socket = socket;
		}

		@Override
		public void run() {

			Thread thread = Thread.currentThread();
			thread.setName(dtaName + " thread id is: " + thread.getId());
			HttpContext context = new BasicHttpContext();
			try {
				// The loop serves successive requests on a keep-alive connection and ends when the
				// client closes it, the thread is interrupted or stopServer clears runStat.
				while (!Thread.interrupted() && this.conn.isOpen()
						&& runStat == true) {
					DtaInfo dtainfo = DtaInfo.getInstance();
					// The client's address and port are written to the DtaInfo instance before
					// each request is dispatched.
					dtainfo.setThirdIp(socket.getInetAddress().getHostAddress());
					dtainfo.setThirdPort(socket.getPort());
					// Reads one request, dispatches it through the URI mapper and writes the
					// response; a read that exceeds the socket timeout throws an IOException and
					// ends the loop.
					this.service.handleRequest(this.conn, context);
				}
			} catch (IOException | HttpException ex) {
				ex.printStackTrace(BaseLog.getExpOut());
				// Thrown on the pool thread, so it ends that task rather than reaching the
				// listener.
				throw new BaseException("11265", "DTA[" + dtaName + "]启动失败："
						+ ex.getMessage());
			} finally {
				try {
					// Runs on every exit path, closing the connection and its socket even after a
					// failed request.
					this.conn.shutdown();
				} catch (IOException e) {
					e.printStackTrace(BaseLog.getExpOut());
					throw new BaseException("10000", dtaName + "："
							+ e.getMessage());
				}
			}
		}

	}

}
