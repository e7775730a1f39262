/*
 * Starts one JDK HttpServer per configured listen address, all using one shared worker pool, and
 * routes each request through an HttpFilter into a SrcHttpHandler. Under dupFlag, start() also
 * runs a SrcDtaAsyncRspInst for each cacheRspMap key on a sendNum-sized pool and starts a
 * ScanTimeOutThread. stop() closes the listeners, tears down the async side according to the
 * dupFlag that start() used, then shuts the worker pool. restart() is stop() followed by start(),
 * which rebuilds every pool and listener from scratch.
 */
package com.seltaza.starring.dta.protocol.http;

import com.seltaza.starring.dta.BaseDTA;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.dta.ISrcDtaServiceFlow;
import com.seltaza.starring.dta.ScanTimeOutThread;
import com.seltaza.starring.dta.SrcDtaAsyncRspInst;
import com.seltaza.starring.dta.filter.HttpFilter;
import com.seltaza.starring.dta.protocol.StarringHttpRejectedExecutionHandler;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.IPInfo;
import com.seltaza.starring.util.StringTool;
import com.sun.net.httpserver.HttpContext;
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

public class SrcHttpServer extends BaseDTA implements IDTA {
    /**
     * Holds the listener for each accepted address in order; unfilled slots stay null, so both
     * cleanup paths check for null.
     */
    private HttpServer[] server;
    /**
     * Executor shared by all listeners, queue capacity equal to the summed maxConn of accepted
     * addresses.
     */
    private ThreadPoolExecutor threadPool;
    /**
     * Instances launched under dupFlag; stop() uses this list both to signal them and to wait for
     * them to stop.
     */
    private List<SrcDtaAsyncRspInst> instList = new ArrayList<SrcDtaAsyncRspInst>();
    private ScanTimeOutThread scanTimeOutThread;
    /**
     * Fixed pool of sendNum threads for the async response instances, separate from the request
     * pool.
     */
    private ThreadPoolExecutor threadPoolExecutor;

    public String getDtaName() {
        return dtaName;
    }

    public String getParmVersion() {
        return parmVersion;
    }

    public void setParmVersion(String parmVersion) {
        this.parmVersion = parmVersion;
    }

    public void start() {
        // Placeholders replaced per address inside the loop, so the 11229 error names the address
        // being bound when it failed.
        String ip = "127.0.0.1";
        int port = 8888;
        super.start();
        // 创建服务
        HttpServerProvider provider = HttpServerProvider.provider();
        int workQueueSize = 0;
        List<IPInfo> al = new ArrayList<IPInfo>();
        // Port -1 marks an address that is logged with code 10000 and left out; accepted addresses
        // add their maxConn to the queue size.
        for (IPInfo info : this.addressList) {
            int portTemp = info.getPort();
            if (portTemp != -1) {
                al.add(info);
                workQueueSize += info.getMaxConn();
            } else {
                new ErrLog().errlog("10000", new Object[] {"监听地址为[" + info.getIpAddr() + "]的服务，端口是[" + portTemp + "]启动失败！"});
                TransLog.getInstance().error("监听地址为[" + info.getIpAddr() + "]的服务，端口是[" + portTemp + "]启动失败！", new Object[0]);
            }
        }
        // A zero maxConn total makes the queue size the mean of minNum and maxNum, e.g. minNum 2
        // and maxNum 8 give 5; extra threads beyond minNum end after 100 idle seconds.
        threadPool = new ThreadPoolExecutor(minNum, maxNum, 100, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(workQueueSize != 0 ? workQueueSize : (minNum + maxNum) / 2),
                Executors.defaultThreadFactory(), new StarringHttpRejectedExecutionHandler());
        if (dupFlag) {
            // Emptied so only this run's instances are tracked for the next stop().
            this.instList.clear();
            // Capacity (sendNum + sendNum) / 2 is just sendNum, e.g. sendNum 4 gives 4 threads and
            // 4 queued tasks; any further task is dropped after logging code 10005.
            this.threadPoolExecutor = new ThreadPoolExecutor(sendNum, sendNum, 3, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>((this.sendNum + this.sendNum) / 2),
                    Executors.defaultThreadFactory(), new RejectedExecutionHandler() {
                        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                            new ErrLog().errlog("10005", new Object[] {});
                        }
                    });
            // Each cache key gets its own instance, executed on the pool and kept in instList.
            for (Long instId : this.cacheRspMap.keySet()) {
                SrcDtaAsyncRspInst inst = new SrcDtaAsyncRspInst(this.dtaName, instId, this.dtaServiceFlow, this);
                this.threadPoolExecutor.execute(inst);
                this.instList.add(inst);
            }
            // 根据初始化单元，生成扫描回应消息超时的线程，并启动
            this.scanTimeOutThread = new ScanTimeOutThread(this.dtaName, this.dtaServiceFlow);
            this.scanTimeOutThread.start();
        }
        // Length matches the accepted addresses, not the full address list.
        this.server = new HttpServer[al.size()];
        try {
            int i = 0;
            for (IPInfo info : al) {
                ip = info.getIpAddr();
                port = info.getPort();
                // Each address's maxConn becomes the backlog of its own server.
                int backlog = info.getMaxConn();
                // 创建服务
                HttpServer serverTemp = provider.createHttpServer(new InetSocketAddress(ip, port), backlog);
                SrcHttpHandler handler = new SrcHttpHandler(this.dtaName, this);
                handler.setSrcDtaServiceFlow(this.dtaServiceFlow);
                HttpContext context = null;
                String url = info.getUrl();
                // A configured url is used as the context path, gaining a leading slash if absent,
                // e.g. rsp becomes /rsp, and the handler's url flag is set; otherwise the path is
                // /HttpServer/ plus the adapter name.
                if (!StringTool.isNullOrEmpty(url)) {
                    if (!url.startsWith("/")) {
                        url = "/" + url;
                    }
                    handler.setUrlFlag(true);
                    context = serverTemp.createContext(url, handler);
                } else {
                    context = serverTemp.createContext("/HttpServer/" + dtaName, handler);
                }
                // The filter runs ahead of the handler for every request on this context.
                context.getFilters().add(new HttpFilter(this.dtaName));
                // One pool serves all addresses, so its size limits apply to the total load.
                serverTemp.setExecutor(threadPool);
                // 启动监听服务
                serverTemp.start();
                // Filled only once start() has returned for this listener.
                this.server[i++] = serverTemp;
            }
            String out = "适配器-----" + dtaName + "----启动成功!" + "最小实例 数--[" + minNum + "]--" + "最大实例数--[" + maxNum
                    + "]--" + "监听地址为--";
            for (int j = 0; j < al.size(); j++) {
                IPInfo info = al.get(j);
                out += info.getIpAddr() + ":" + info.getPort() + "最大连接数--" + info.getMaxConn();
            }
            System.out.println(out);
        } catch (IOException e) {
            // Cleanup here is done directly rather than through stop(): started listeners are
            // stopped and their slots nulled, and threadPool is shut down before the error is
            // logged and rethrown.
            e.printStackTrace(BaseLog.getExpOut());
            for (int k = 0; k < this.server.length; k++) {
                if (this.server[k] != null) {
                    this.server[k].stop(0);
                    this.server[k] = null;
                }
            }
            threadPool.shutdown();
            new ErrLog().errlog("11229", new Object[] {this.dtaName, ip, port});
            throw new BaseException("11229", e, new Object[] {this.dtaName, ip, port});
        }

    }

    public void stop() {
        // Listeners close first with zero delay so no new requests arrive during teardown.
        for (HttpServer ser : this.server)
            if (ser != null)
                ser.stop(0);
        ParmPool parmPool = PoolOperate.getParmPool();
        ESAdmin admin = parmPool.getEsadmin();
        boolean startedDup = dupFlag;
        // dupFlag is reloaded only when the parameter pool still holds an entry for this adapter;
        // otherwise the old value is kept.
        if (null != admin.getDtaParm(dtaName)) {
            dupFlag = admin.getDtaParm(dtaName).isDupFlag();
        }
        if (startedDup) {
            List<SrcDtaAsyncRspInst> tempList = new ArrayList<SrcDtaAsyncRspInst>();
            for (SrcDtaAsyncRspInst inst : this.instList) {
                // Each instance's flag is cleared, then popResponse is called for its thread on
                // this adapter's DRQ message group.
                inst.setFlag(false);
                DRQ.getMsgGroup(this.dtaName).popResponse(inst.getThread());
                tempList.add(inst);
            }
            // 线程实例超时扫描 线程如果还在运行, 等待
            while (tempList.size() > 0) {
                // Keeps scanning until no instance reports isState() true, busy-looping without
                // any pause.
                for (SrcDtaAsyncRspInst inst : this.instList) {
                    if (!inst.isState())
                        tempList.remove(inst);
                }
            }

            // Reached only once every instance has stopped running.
            if (this.threadPoolExecutor != null) {
                this.threadPoolExecutor.shutdown();
            }
            if (this.scanTimeOutThread != null) {
                Object object = this.scanTimeOutThread.getObject();
                // Flag change and notify happen inside the lock on the scan thread's object, so a
                // scan thread waiting on it wakes and sees the flag cleared.
                synchronized (object) {
                    this.scanTimeOutThread.setFlag(false);
                    object.notify();
                }
            }
        }
        // Last step; shutdown() lets already queued requests complete and accepts no new ones.
        threadPool.shutdown();
    }

    public void init() {

    }

    public void restart() {
        // start() clears instList before listing the new instances.
        stop();
        start();
    }

    public void listen() {

    }

    /**
     * 设置模板里边的服务流程中实现接口类
     * 
     * @param dtaServiceFlow
     */
    public void setDtaServiceFlow(ISrcDtaServiceFlow dtaServiceFlow) {
        // Read by start(), so it must be set first for handlers, async instances and the scan
        // thread to receive it.
        this.dtaServiceFlow = dtaServiceFlow;
    }
}
