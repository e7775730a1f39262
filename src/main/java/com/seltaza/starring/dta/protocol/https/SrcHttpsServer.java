/*
 * Serves one source adapter over HTTPS. start() drops configured addresses with port -1 and opens
 * an HttpsServer on each remaining one. Each listener passes requests through an HttpFilter to a
 * SrcHttpsHandler that is bound to the service flow. Every listener uses a shared worker pool and
 * a TLS context that requires client certificates. With dupFlag on, start() also runs async
 * response instances and a timeout scanner, which stop() ends before shutting the worker pool. If
 * start() fails, only the listeners are closed. Values set through setDtaOrAlaName and
 * setDtaServiceFlow reach handlers and instances only at the next start().
 */
package com.seltaza.starring.dta.protocol.https;

import com.seltaza.starring.dta.BaseDTA;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.dta.ISrcDtaServiceFlow;
import com.seltaza.starring.dta.ScanTimeOutThread;
import com.seltaza.starring.dta.SrcDtaAsyncRspInst;
import com.seltaza.starring.dta.filter.HttpFilter;
import com.seltaza.starring.dta.protocol.StarringHttpRejectedExecutionHandler;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.IPInfo;
import com.seltaza.starring.util.StringTool;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.sun.net.httpserver.spi.HttpServerProvider;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SrcHttpsServer extends BaseDTA implements IDTA {
	/**
	 * Injected into each handler and async instance at creation, so a new value takes effect only
	 * after the next start().
	 */
	private ISrcDtaServiceFlow dtaServiceFlow;
	/**
	 * One slot per address with a usable port; a slot is null until its server has started, and
	 * stopStartedServers nulls it again.
	 */
	private HttpsServer[] server;
	/**
	 * Executor behind all listeners of this adapter, sized from minNum/maxNum and the summed
	 * connection limits.
	 */
	private ThreadPoolExecutor threadPool;
	/**
	 * Async instances created when dupFlag is set; stop() waits on each one and then clears the
	 * list.
	 */
	private List<SrcDtaAsyncRspInst> instList = new ArrayList<SrcDtaAsyncRspInst>();
	private ScanTimeOutThread scanTimeOutThread;
	/**
	 * Pool for the async instances; it is built only on the dupFlag path.
	 */
	private ThreadPoolExecutor threadPoolExecutor;

	public String getDtaName() {
		return dtaName;
	}

	public String getParmVersion() {
		return parmVersion;
	}

	@Override
	public void setParmVersion(String parmVersion) {
		this.parmVersion = parmVersion;
	}

	@Override
	@SuppressWarnings(value={"NP_NULL_PARAM_DEREF_NONVIRTUAL"})
	public void start() {
		int maxLinkNum = 0;
		// Defaults reported in the error if start fails before the listener loop, e.g. on an
		// unreadable keystore.
		int port = 8888;
		int portTemp;
		String ip="127.0.0.1";
		IPInfo info;

		super.start();
		HttpServerProvider provider = HttpServerProvider.provider();
		int workQueueSize = 0;
		List<IPInfo> al = new ArrayList<IPInfo>();
		Iterator<IPInfo> it = addressList.iterator();
		// A port of -1 marks an address that is only logged and left out, so it gets no server and
		// adds nothing to the queue.
		while (it.hasNext()) {
			info = it.next();
			portTemp = info.getPort();
			if (portTemp != -1) {
				al.add(info);
				workQueueSize += info.getMaxConn();
			} else {
				new ErrLog().errlog("10000", new Object[] { "监听地址为["
					+ info.getIpAddr() + "]的服务，端口是[" + portTemp
					+ "]启动失败！" });
				TransLog.getInstance().error(
					"监听地址为[" + info.getIpAddr() + "]的服务，端口是["
					+ portTemp + "]启动失败！");
			}
		}
		// Queue capacity is the summed maxConn of the kept addresses, e.g. 100 and 20 give 120;
		// when that sum is 0 it is (minNum + maxNum) / 2, e.g. 2 and 10 give 6. Extra threads
		// above minNum die after 100 idle seconds, and overflow goes to
		// StarringHttpRejectedExecutionHandler.
		threadPool = new ThreadPoolExecutor(minNum, maxNum, 100,
			TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(
			workQueueSize == 0 ? (minNum + maxNum) / 2
			: workQueueSize),
			Executors.defaultThreadFactory(),
			new StarringHttpRejectedExecutionHandler());

		// dupFlag and sendNum are the duplicate flag and send-instance count that super.start()
		// read from the DTA parameters; the pool has sendNum threads.
		if (dupFlag) {
			// A fixed pool of sendNum threads whose queue capacity (sendNum + sendNum) / 2 equals
			// sendNum, e.g. 3 threads and 3 slots.
			threadPoolExecutor = new ThreadPoolExecutor(sendNum, sendNum,
				3, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(
				(sendNum + sendNum) / 2), Executors
				.defaultThreadFactory(),
				new StarringHttpRejectedExecutionHandler());
			// Each id key in cacheRspMap gets its own instance, which is submitted and also
			// recorded so stop() can signal it.
			Iterator<Long> idIterator = cacheRspMap.keySet().iterator();
			Long instId;
			SrcDtaAsyncRspInst inst;
			while (idIterator.hasNext()) {
				instId = idIterator.next();
				inst = new SrcDtaAsyncRspInst(dtaName, instId, dtaServiceFlow, this);
				threadPoolExecutor.execute(inst);
				instList.add(inst);
			}
			scanTimeOutThread = new ScanTimeOutThread(dtaName, dtaServiceFlow);
			scanTimeOutThread.start();

		}
		// One slot per kept address; the slots are filled in order as each server starts.
		server = new HttpsServer[al.size()];
		try {
			int i = 0;
			// Path is WORK_DIR plus the file named by <dtaName>_KeyFile; the password comes from
			// <dtaName>_KeyPass.
			String keystoreFile = SysDef.WORK_DIR
				+ "/"
				+ ResPool.configMap.get(dtaName
					+ "_KeyFile");
			String keyPass = ResPool.configMap.get(dtaName
				+ "_KeyPass");
			HttpsConfigurator configurator = null;
			SSLContext ssl = SSLContext.getInstance("TLS");
			KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			KeyStore store = null;
			store = KeyStore.getInstance("JKS");
			// A non-empty password loads one JKS store used both for the server key and for
			// trusting client certificates; otherwise init with nulls makes JSSE pick its default
			// managers.
			if (!StringTool.isNullOrEmpty(keyPass)) {
				FileInputStream keyIn = new FileInputStream(keystoreFile);
				try {
					store.load(keyIn, keyPass.toCharArray());
				} finally {
					// finally releases the file even when load fails, for instance on a wrong
					// password.
					keyIn.close();
				}
				keyFactory.init(store, keyPass.toCharArray());
				TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustFactory.init(store);
				KeyManager kms[] = new KeyManager[1];
				kms = keyFactory.getKeyManagers();
				TrustManager tms[] = trustFactory.getTrustManagers();
				ssl.init(kms, tms, new SecureRandom());
			} else {
				ssl.init(null, null, null);
			}
			// The same configurator is set on every listener and applies its parameters to each
			// new connection.
			configurator = new HttpsConfigurator(ssl) {
				@Override
				public void configure(HttpsParameters params) {
					SSLContext context = getSSLContext();
					// 设置双向认证
					SSLParameters cntp = context.getDefaultSSLParameters();
					// Client auth is required, not merely requested, so a peer without an
					// acceptable certificate fails the handshake.
					cntp.setNeedClientAuth(true);
					params.setSSLParameters(cntp);
				}

			};

			for (Iterator<IPInfo> iter = al.iterator(); iter.hasNext();) {
				info = iter.next();
				ip = info.getIpAddr();
				port = info.getPort();
				maxLinkNum = info.getMaxConn();
				// The address's maxConn is used as the socket backlog.
				HttpsServer serverTemp = provider.createHttpsServer(new InetSocketAddress(ip, port), maxLinkNum);
				serverTemp.setHttpsConfigurator(configurator);
				SrcHttpsHandler handler = new SrcHttpsHandler(dtaName, this);
				handler.setSrcDtaServiceFlow(dtaServiceFlow);
				HttpContext context = null;
				String url = info.getUrl();
				// A configured url is prefixed with "/" when needed, e.g. "api" becomes "/api",
				// and urlFlag marks it for the handler; without one the path is
				// "/HttpServer/<dtaName>".
				if (!StringTool.isNullOrEmpty(url)) {
					if (!url.startsWith("/")) {
						url = "/" + url;
					}
					handler.setUrlFlag(true);
					context = serverTemp.createContext(url, handler);
				} else {
					context = serverTemp.createContext("/HttpServer/" + dtaName, handler);
				}
				context.getFilters().add(new HttpFilter(dtaName));
				// All listeners hand their exchanges to the single shared pool.
				serverTemp.setExecutor(threadPool);
				serverTemp.start();
				System.out.println("启动httpserver服务成功：地址是：" + ip + "----端口：" + port + "---dta名称：" + dtaName);
				// Recorded only after a successful start, so stopStartedServers sees exactly the
				// listeners that are running.
				server[i] = serverTemp;
				i++;
			}

			String out = "适配器-----" + dtaName + "----启动成功!" + "最小实例 数--[" + minNum + "]--最大实例数--[" + maxNum + "]--监听地址为--";
			for (int j = 0; j < al.size(); j++) {
				info = al.get(j);
				out += info.getIpAddr() + ":" + info.getPort() + "最大连接数--" + info.getMaxConn();
			}
			System.out.println(out);
		} catch (IOException e) {
			// Only the listeners opened so far are closed; the exception is then logged and
			// rethrown as 11229 with the last attempted ip and port.
			stopStartedServers();
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("11229", new Object[] { dtaName, ip, port });
			throw new BaseException("11229", e, new Object[] { dtaName, ip, port });
		} catch (Exception e) {
			stopStartedServers();
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("11229", new Object[] { dtaName, ip, port });
			throw new BaseException("11229", e, new Object[] { dtaName, ip, port });
		}
	}

	@Override
	public void stop() {
		HttpsServer ser;
		ESAdmin admin;
		ParmPool parmPool;

		// A zero delay closes each listener at once, without waiting for exchanges in progress.
		for (int i = 0; i < server.length; i++) {
			ser = server[i];
			if (ser != null) {
				ser.stop(0);
			}
		}
		parmPool = PoolOperate.getParmPool();
		admin = parmPool.getEsadmin();
		boolean startedDup = dupFlag;
		// The async side is stopped by the flag this start ran with; start() reads it again.
		dupFlag = admin.getDtaParm(dtaName).isDupFlag();
		if(startedDup){
			SrcDtaAsyncRspInst inst;
			List<SrcDtaAsyncRspInst> tempList = new ArrayList<SrcDtaAsyncRspInst>();
			Iterator<SrcDtaAsyncRspInst> asyncIt = instList.iterator();
			while (asyncIt.hasNext()) {
				inst = asyncIt.next();
				inst.setFlag(false);
				// The instance is told to finish through its flag, and popResponse is called with
				// its thread; tempList then tracks it until it reports done.
				DRQ.getMsgGroup(dtaName).popResponse(inst.getThread());
				tempList.add(inst);
			}
			// Busy loop with no sleep that runs until every instance's isState() returns false; an
			// instance that stays busy keeps stop() here.
			while (tempList.size() > 0) {
				Iterator<SrcDtaAsyncRspInst> it = instList.iterator();
				while (it.hasNext()) {
					inst = it.next();
					if (!inst.isState()) {
						tempList.remove(inst);
					}
				}
			}
			instList.clear();
			// Shut down only once its instances have finished; the null check covers a start
			// without dupFlag.
			if (threadPoolExecutor != null)
				threadPoolExecutor.shutdown();
			if (scanTimeOutThread != null) {
				// The flag is cleared and notify sent while holding the scanner's lock, so a
				// scanner waiting on that object wakes and exits its loop.
				Object object = scanTimeOutThread.getObject();
				synchronized (object) {
					scanTimeOutThread.setFlag(false);
					object.notify();
				}
			}
		}
		// Worker pool is stopped last; queued tasks still complete, but new ones are refused.
		threadPool.shutdown();
	}

	/**
	 * Stops each started listener with zero delay and nulls its slot; unlike stop(), it leaves
	 * threadPool, the async instances and the scanner running and does not reread dupFlag.
	 */
	private void stopStartedServers() {
		for (int i = 0; i < server.length; i++) {
			if (server[i] != null) {
				server[i].stop(0);
				server[i] = null;
			}
		}
	}

	@Override
	public void init() {

	}

	@Override
	public void restart() {
		// stop() needs the server array and threadPool from an earlier start(); start() then
		// recreates every listener, pool and instance.
		stop();
		start();
	}

	@Override
	public void listen() {

	}

	public String getResVersion() {
		return resVersion;
	}

	@Override
	public void setResVersion(String resVersion) {
		this.resVersion = resVersion;
	}

	@Override
	public void setDtaOrAlaName(String name) {
		this.dtaName = name;
	}

	public String getDataPoolId() {
		return dataPoolId;
	}

	@Override
	public void setDtaServiceFlow(ISrcDtaServiceFlow dtaServiceFlow) {
		this.dtaServiceFlow = dtaServiceFlow;
	}

}
