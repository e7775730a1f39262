/*
 * Brings up one JDK HttpServer per configured listen address, all sharing one worker pool, with
 * each request passing an HttpFilter and then a SrcHttpGetHandler. When dupFlag is set, start()
 * also launches one SrcDtaAsyncRspInst per key of cacheRspMap on a separate sendNum-sized pool,
 * plus a ScanTimeOutThread. stop() needs a prior start() that built the server array. The dupFlag
 * value that drove start() decides what stop() tears down, even though stop() reloads dupFlag from
 * the parameter pool for the next start.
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

public class SrcHttpGetServer  extends BaseDTA implements IDTA{
    private ISrcDtaServiceFlow dtaServiceFlow;
    /**
     * One slot per address that passed the port check; a slot stays null if creation fails before
     * it is filled, which is why stop() skips nulls.
     */
    private HttpServer[] server;
    /**
     * Executor shared by every listener; its queue capacity is the sum of maxConn over the
     * accepted addresses.
     */
    private ThreadPoolExecutor threadPool;
    /**
     * Async response instances started under dupFlag; stop() switches each off and waits for them
     * before shutting down their pool.
     */
    private List<SrcDtaAsyncRspInst> instList = new ArrayList<SrcDtaAsyncRspInst>();
    private ScanTimeOutThread scanTimeOutThread;
    /**
     * Pool of exactly sendNum threads that runs the async response instances, kept apart from the
     * request pool.
     */
    private ThreadPoolExecutor threadPoolExecutor;



    public String getDtaName() {
        return dtaName;
    }

    public String getParmVersion() {
        return this.parmVersion;
    }
    public void setParmVersion(String parmVersion) {
        this.parmVersion = parmVersion;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.seltaza.starring.dta.IDTA#start()
     */
    public void start() {
        // Defaults only; the listen loop overwrites them per address, so the catch block reports
        // the address that failed.
        String ip = "127.0.0.1";
        int port = 8888;
        super.start();
        //创建服务
        HttpServerProvider provider = HttpServerProvider.provider();
        int workQueueSize = 0;
        List<IPInfo> al = new ArrayList<IPInfo>();
        // Addresses with port -1 are logged with code 10000 and skipped; the rest are kept and
        // their maxConn values added to the queue size.
        for (IPInfo info : addressList) {
            int portTemp = info.getPort();
            if (portTemp != -1) {
                al.add(info);
                workQueueSize += info.getMaxConn();
            } else {
                new ErrLog().errlog("10000", new Object[] { "监听地址为[" + info.getIpAddr() + "]的服务，端口是[" + portTemp + "]启动失败！" });
                TransLog.getInstance().error("监听地址为[" + info.getIpAddr() + "]的服务，端口是[" + portTemp + "]启动失败！", new Object[0]);
            }
        }

        // With no maxConn total, the queue falls back to the mean of minNum and maxNum, e.g.
        // minNum 4 and maxNum 10 give 7; threads above minNum idle for 100 seconds are reclaimed.
        threadPool = new ThreadPoolExecutor(minNum, maxNum, 100, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(workQueueSize != 0 ? workQueueSize : ((minNum + maxNum) / 2)),
                Executors.defaultThreadFactory(), new StarringHttpRejectedExecutionHandler());
        if (dupFlag) {
            // Cleared so instances from a previous run are not signalled again by the next stop().
            this.instList.clear();
            // Queue capacity (sendNum+sendNum)/2 equals sendNum, e.g. sendNum 3 gives 3 threads
            // and 3 queue slots; a task beyond that is only logged with code 10005 and never runs.
            this.threadPoolExecutor = new ThreadPoolExecutor(sendNum,sendNum,3, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>((this.sendNum+this.sendNum)/2),Executors.defaultThreadFactory(),
                    new RejectedExecutionHandler() {
                        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                            new ErrLog().errlog("10005", new Object[] {});
                        }
                    });
            // One instance per cache key, each submitted to the pool and recorded so stop() can
            // switch it off.
            for (Long instId : this.cacheRspMap.keySet()) {
                SrcDtaAsyncRspInst inst = new SrcDtaAsyncRspInst(this.dtaName, instId, this.dtaServiceFlow, this);
                this.threadPoolExecutor.execute(inst);
                this.instList.add(inst);
            }
            //根据初始化单元，生成扫描回应消息超时的线程，并启动
            this.scanTimeOutThread = new ScanTimeOutThread(this.dtaName, this.dtaServiceFlow);
            this.scanTimeOutThread.start();
        }
        // Sized to the accepted addresses only, so skipped port -1 entries leave no gaps.
        this.server = new HttpServer[al.size()];
        try {
            int i = 0;
            for (IPInfo info : al) {
                ip = info.getIpAddr();
                port = info.getPort();
                // Each address's maxConn is used as its listen backlog.
                int backlog = info.getMaxConn();
                HttpServer serverTemp = provider.createHttpServer(new InetSocketAddress(ip, port), backlog);
                SrcHttpGetHandler handler = new SrcHttpGetHandler(this.dtaName, this);
                handler.setSrcDtaServiceFlow(this.dtaServiceFlow);
                HttpContext context = null;
                String url = info.getUrl();
                // A configured url becomes the context path with a leading slash added, e.g.
                // api/get becomes /api/get, and the handler is told through setUrlFlag; without
                // one the path is /HttpServer/ plus the adapter name.
                if (!StringTool.isNullOrEmpty(url)) {
                    if (!url.startsWith("/")) {
                        url = "/" + url;
                    }
                    handler.setUrlFlag(true);
                    context = serverTemp.createContext(url, handler);
                } else {
                    context = serverTemp.createContext("/HttpServer/" + dtaName, handler);
                }

                // Added per context, so every request on this listener goes through the filter
                // before the handler.
                context.getFilters().add(new HttpFilter(this.dtaName));
                // Every listener hands its exchanges to the same pool, so minNum and maxNum bound
                // the work across all addresses together.
                serverTemp.setExecutor(threadPool);
                // 启动监听服务
                serverTemp.start();
                // Stored only after start() succeeds, so after a failure the failing slot and all
                // later ones stay null.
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
            e.printStackTrace(BaseLog.getExpOut());
            new ErrLog().errlog("11229", new Object[] { this.dtaName, ip, port });
            stop();
            throw new BaseException("11229", e, new Object[] { this.dtaName, ip, port });
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.seltaza.starring.dta.IDTA#stop()
     */
    public void stop() {
        // Each listener is closed with zero delay, so no new requests reach threadPool while the
        // async side winds down.
        for (HttpServer ser : this.server)
            if (ser != null)
                ser.stop(0);
        ParmPool parmPool = PoolOperate.getParmPool();
        ESAdmin admin = parmPool.getEsadmin();
        // dupFlag is re-read from the current parameters; the async side is stopped according to
        // what start() used.
        boolean startedDupFlag = dupFlag;
        // Reloaded so the next start() follows the current parameters rather than the ones this
        // run used.
        dupFlag  = admin.getDtaParm(dtaName).isDupFlag();
        if (startedDupFlag){
            List<SrcDtaAsyncRspInst> tempList = new ArrayList<SrcDtaAsyncRspInst>();
            for (SrcDtaAsyncRspInst inst : this.instList) {
                // Each instance is told to stop, then popResponse is called for its thread on the
                // adapter's DRQ message group.
                inst.setFlag(false);
                DRQ.getMsgGroup(this.dtaName).popResponse(inst.getThread());
                tempList.add(inst);
            }
            // 线程实例超时扫描 线程如果还在运行, 等待
            while (tempList.size()>0) {
                // Repeats until every instance reports isState() false, checking in a tight loop
                // with no sleep between passes.
                for (SrcDtaAsyncRspInst inst : this.instList) {
                    if (!inst.isState())
                        tempList.remove(inst);
                }
            }

            // Shut down only after all instances have left their running state.
            if (this.threadPoolExecutor != null) {
                this.threadPoolExecutor.shutdown();
            }
            if (this.scanTimeOutThread != null) {
                Object object = this.scanTimeOutThread.getObject();
                // The flag is cleared and notify sent while holding the scan thread's own lock
                // object, so a scan thread waiting on that object wakes and sees the flag off.
                synchronized (object) {
                    this.scanTimeOutThread.setFlag(false);
                    object.notify();
                }
            }
        }
        // Shut down last; shutdown() lets queued and running requests finish without interrupting
        // them.
        threadPool.shutdown();
    }

    public void init() {

    }




    /**
     * start() clears instList before listing the new instances.
     */
    public void restart() {
        stop();
        start();
    }



    public void listen() {

    }
    /**
     * Must be set before start(), since each handler, async instance and scan thread receives this
     * value when it is created.
     */
    public void setDtaServiceFlow(ISrcDtaServiceFlow dtaServiceFlow) {
        this.dtaServiceFlow = dtaServiceFlow;
    }

}
