/*
 * Starts one HTTP listener for each configured address whose port is not -1. Each listener serves
 * the context "/WebService/" plus dtaName through a SrcWebserviceHandler, and all of them share
 * one request thread pool. When dupFlag is set, start also runs sendNum SrcDtaAsyncRspInst workers
 * on a separate pool, plus a ScanTimeOutThread. stop undoes this: it stops the listeners, signals
 * the workers and waits for them, shuts down both pools and wakes the timeout scanner. restart
 * calls stop and then start.
 */
package com.seltaza.starring.dta.protocol.webservice;

import com.seltaza.starring.dta.BaseDTA;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.dta.ScanTimeOutThread;
import com.seltaza.starring.dta.SrcDtaAsyncRspInst;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.struct.admin.IPInfo;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.spi.HttpServerProvider;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 类描述：WebService服务端源适配器
 */
@SuppressWarnings("restriction")
public class SrcWebserviceServer extends BaseDTA implements IDTA {
	private HttpServer[] server;
	private ThreadPoolExecutor threadPool;
	private ScanTimeOutThread scanTimeOutThread;
	private List<SrcDtaAsyncRspInst> instList = new ArrayList<SrcDtaAsyncRspInst>();
	private ThreadPoolExecutor threadPoolExecutor;

	@Override
	public void start() {
		// These defaults are overwritten for each address in the server loop, so the 11229 error
		// reports the address whose listener failed to be created.
		int port = 8888;
		String ip = "127.0.0.1";
		super.start();
		// The queue capacity is the mean of minNum and maxNum; for example, 4 and 10 give 7 slots.
		// When the queue is full, the oldest waiting request is discarded to make room for the new
		// one.
		threadPool = new ThreadPoolExecutor(minNum, maxNum, 3L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>((minNum+maxNum)/2),
				Executors.defaultThreadFactory(), new ThreadPoolExecutor.DiscardOldestPolicy());
		HttpServerProvider provider = HttpServerProvider.provider();
		List<IPInfo> al = new ArrayList<IPInfo>();
		int portTemp;
		for(IPInfo info:addressList){
			portTemp = info.getPort();
			// A port of -1 marks an address that cannot be served, so it is logged and skipped;
			// the server array is later sized from the usable addresses only.
			if(portTemp != -1){
				al.add(info);
				continue;
			}
			new ErrLog().errlog("10000", new Object[]{"监听地址为["+info.getIpAddr()+"]的服务，端口是["+portTemp+"]启动失败！"});
			TransLog.getInstance().error("监听地址为["+info.getIpAddr()+"]的服务，端口是["+portTemp+"]启动失败！", new Object[0]);
		}
		if (dupFlag) {
			// Core and maximum sizes are both sendNum, so the pool is fixed and its queue also
			// holds sendNum tasks; a rejected task is only logged with 10005.
			threadPoolExecutor = new ThreadPoolExecutor(sendNum, sendNum,3L, TimeUnit.SECONDS,new ArrayBlockingQueue<Runnable>((sendNum+sendNum)/2),
					Executors.defaultThreadFactory(), new RejectedExecutionHandler() {
						@Override
						public void rejectedExecution(Runnable r,
								ThreadPoolExecutor executor) {
							new ErrLog().errlog("10005", new Object[]{});
						}
					});
			// Instances are numbered from 1 and kept in instList so that stop can signal each of
			// them later.
			for (int i = 0; i < sendNum; i++) {
				SrcDtaAsyncRspInst inst = new SrcDtaAsyncRspInst(dtaName,(i+1),dtaServiceFlow,this);
				threadPoolExecutor.execute(inst);
				instList.add(inst);
			}
			scanTimeOutThread = new ScanTimeOutThread(dtaName,dtaServiceFlow);
			scanTimeOutThread.start();
		}

		this.server=new HttpServer[al.size()];
		try {
			int i = 0;
			for (IPInfo info : al) {
				ip = info.getIpAddr();
				port = info.getPort();
				// maxNum is overwritten with each address's connection limit, which is passed as
				// the socket backlog, so the startup message prints the last address's value.
				maxNum = info.getMaxConn();
				HttpServer serverTemp = provider.createHttpServer(new InetSocketAddress(ip,port), maxNum);
				SrcWebserviceHandler handler = new SrcWebserviceHandler(dtaName, this);
				handler.setSrcDtaServiceFlow(dtaServiceFlow);
				serverTemp.createContext("/WebService/" + dtaName, handler);
				// Every listener hands its requests to the same threadPool.
				serverTemp.setExecutor(threadPool);
				serverTemp.start();
				server[i]=serverTemp;
				i++;
			}
			String out = "适配器-----"+dtaName+"----启动成功!最小实例 数--["+minNum+"]--最大实例数--["+maxNum+"]--监听地址为--";
			for(int j=0;j<al.size();j++){
				IPInfo info=al.get(j);
				out += info.getIpAddr()+":"+info.getPort()+"最大连接数--"+info.getMaxConn();
			}
			System.out.println(out);
		} catch (IOException e) {
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("11229", new Object[] { this.dtaName,ip,port });
			// Listeners not yet created are still null in the server array, and stop skips them.
			this.stop();
			throw new BaseException("11229", e, new Object[] { this.dtaName,ip,port });
		}

	}

	@Override
	public void init() {

	}

	@Override
	public void stop() {
		for(HttpServer ser : server){
			if (ser != null)
				ser.stop(0);
		}
		// The async shutdown follows what start actually created, not the configuration at stop
		// time.
		if (threadPoolExecutor != null && !threadPoolExecutor.isShutdown()) {

			List<SrcDtaAsyncRspInst> tempList = new ArrayList<SrcDtaAsyncRspInst>();
			for (SrcDtaAsyncRspInst inst : instList) {
				// tempList collects the instances whose state has not yet been seen as false.
				inst.setFlag(false);
				DRQ.getMsgGroup(dtaName).popResponse(inst.getThread());
				tempList.add(inst);
			}
			// wait until every response instance has finished
			while (tempList.size() > 0) {
				// This loop spins without sleeping and only ends once every instance reports
				// isState false.
				for (SrcDtaAsyncRspInst inst : instList) {
					if (!inst.isState()) {
						tempList.remove(inst);
					}
				}
			}
			threadPoolExecutor.shutdown();
			
			if (scanTimeOutThread != null) {
				Object object = scanTimeOutThread.getObject();
				// notify must be called while holding the object's monitor, and clearing the flag
				// inside the same lock lets a waiting scanner see it as soon as it wakes.
				synchronized (object) {
					scanTimeOutThread.setFlag(false);
					object.notify();
				}
			}
		}
		// The request pool is shut down whether or not the async workers were started.
		threadPool.shutdown();
	}

	@Override
	public void restart() {
		this.stop();
		this.start();
	}

	@Override
	public void listen() {

	}
}
