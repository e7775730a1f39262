/*
 * A TCP server adapter that listens through NSockServ with one shared SrcSockHandler for all
 * accepted sockets. start keeps each configured address whose port is not -1 and builds matching
 * address and backlog arrays. In duplex mode it also runs one SrcDtaAsyncRspInst per cached
 * instance id on a fixed thread pool and starts a timeout scanner. The listener then starts on its
 * own thread. stop takes the server down, re-reads the duplex flag, and signals every async
 * reader. It waits until none is still listening, shuts the pool, wakes the scanner, and marks
 * every runtime instance STOP.
 */
package com.seltaza.starring.dta.protocol.tcp;

import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.dta.BaseDTA;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.dta.ScanTimeOutThread;
import com.seltaza.starring.dta.SrcDtaAsyncRspInst;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.socket.Address;
import com.seltaza.starring.socket.IService;
import com.seltaza.starring.socket.NSockServ;
import com.seltaza.starring.socket.SockConf;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.IPInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * SOCKETIO版本的TCP服务端协议适配器。
 */
public class SrcSockServer extends BaseDTA implements IDTA {

    /**
     * 服务器。
     */
    private NSockServ server;
    
    /**
     * Requested once when the object is built; getDataPoolId returns this value.
     */
    private String dataPoolId=DataPoolManager.requestEpId(2, null);

    /** 异步响应处理实例列表 */
    private List<SrcDtaAsyncRspInst> instList = new ArrayList<SrcDtaAsyncRspInst>();

    /** 响应报文处理线程 */
    private ThreadPoolExecutor threadPool;

    /** 超时时间扫描线程 */
    private ScanTimeOutThread scanTimeOutThread;
    /**
     * 构造方法。
     */
    public SrcSockServer() {
    }

    /**
     * 适配器初始化。
     */
    public void init() {
    }

    /**
     * 适配器启动方法。
     */
    public void start() {
        // The base start runs first, before the inherited address list is read.
        super.start();
        List<IPInfo> al = new ArrayList<IPInfo>();
        for (IPInfo info : addressList) {
            int portTemp = info.getPort();
            // For example, an address configured with port -1 is logged as a failed start and left
            // out of the server's arrays.
            if (portTemp != -1)
                al.add(info);
            else {
                new ErrLog().errlog("10000",
                        new Object[] { "监听地址为[" + info.getIpAddr() + "]的服务，端口是[" + portTemp + "]启动失败!" });
                TransLog.getInstance().error("监听地址为[" + info.getIpAddr() + "]的服务，端口是[" + portTemp + "]启动失败!" );
            }
        }
        // addr and backlog are parallel: entry i of each comes from the same accepted IPInfo, and
        // backlog is that address's maximum connection count.
        int size = al.size();
        Address addr[] = new Address[size];
        int[] backlog = new int[size];
        for (int i = 0; i < size; i++) {
            IPInfo ipInfo = al.get(i);
            addr[i] = new Address(ipInfo.getIpAddr(), ipInfo.getPort());
            backlog[i] = ipInfo.getMaxConn();
        }
        // Core and maximum sizes are both sendNum, and the queue holds (2*sendNum)/2, which equals
        // sendNum. With sendNum 4, four readers run, four wait, and a ninth is rejected. Rejected
        // tasks are only logged as 10005.
        if(dupFlag){
            //插入线程池
            threadPool = new ThreadPoolExecutor(this.sendNum,
                    this.sendNum, 
                    3, TimeUnit.SECONDS, 
                    new ArrayBlockingQueue((this.sendNum + this.sendNum)/2),
                    Executors.defaultThreadFactory(),
                    new RejectedExecutionHandler() {
                        @Override
                        public void rejectedExecution(Runnable r,
                                ThreadPoolExecutor executor) {
                            new ErrLog().errlog("10005", new Object[] {});
                        }
                    });
            
            //启动线程收取内部报文
            for(Long instId:cacheRspMap.keySet()){
                //启动新线程收取
                SrcDtaAsyncRspInst inst = new SrcDtaAsyncRspInst(dtaName, instId,dtaServiceFlow,this);
                threadPool.execute(inst);
                // Each reader is kept in instList, which stop uses to signal and wait for them.
                instList.add(inst);
            }
            //启动超时扫描线程
            scanTimeOutThread = new ScanTimeOutThread(dtaName,dtaServiceFlow);
            scanTimeOutThread.start();
        }
        // One handler object serves every connection, so per-connection state lives in the
        // SrcFlowParam built by each service call.
        IService svc = new SrcSockHandler(dtaName, this, isLongLink,dtaServiceFlow);
        SockConf conf = new SockConf(minNum, maxNum, isLongLink, backlog, addr, svc);
        server = new NSockServ(conf);
        
        // 启动服务
        Thread thread = new Thread(new Runnable() {
            // ServListen runs on its own thread so start can return, and the start message below
            // is printed before it binds. If it cannot listen (for example the port is in use),
            // the failure is logged as 11229 and the DTA is set back to stopped, as DtaManager
            // does when a start fails.
            public void run() {

                try {
                    Thread.currentThread().setName("NSockServ  thread id is" + Thread.currentThread().getId());
                    server.ServListen(null);
                } catch (IOException e) {
                    e.printStackTrace(BaseLog.getExpOut());
                    new ErrLog().errlog("11229", new Object[] { dtaName });
                    dtaRunInfo.setDta_stat(DtaRunInfo.DTA_STOP);
                }
            }
        });
        thread.start();

        // Only the accepted addresses appear in the message, which is printed before the listener
        // thread has bound.
        String startDesc = "适配器-----" + dtaName + "----启动成功!" + "最小实例 " + "数--[" + minNum + "]--最大实例数--["
                + maxNum + "]--监听地址为--";
        for (int i = 0; i < al.size(); i++) {
            IPInfo info = al.get(i);
            startDesc += info.getIpAddr() + ":" + info.getPort() + "最大连接数--" + info.getMaxConn();
        }
        System.out.println(startDesc);
    }

    public void restart() {
    }

    /**
     * 适配器停止方法。
     */
    public void stop() {
        // 适配器终止监听服务，释放相关资源
        server.down();
        // The server is taken down first, so no new connections arrive while the async parts stop.
        ParmPool parmPool = PoolOperate.getParmPool();
        ESAdmin esAdmin = parmPool.getEsadmin();
        // dupFlag is re-read from the current parameters; a thread pool created at start is
        // still stopped even if the configuration has changed since.
        if(null != esAdmin.getDtaParm(dtaName))
            dupFlag = esAdmin.getDtaParm(dtaName).isDupFlag();
        // A pool created at start is still stopped even if duplex mode has since been turned off.
        if(dupFlag || threadPool != null){
            //停止所有异步监听线程
            List<SrcDtaAsyncRspInst> tempList = new ArrayList<SrcDtaAsyncRspInst>();  
            for(SrcDtaAsyncRspInst inst:instList){
                //停止线程
                inst.setFlag(false);
                // Every reader is signalled before the wait loop begins.
                DRQ.getMsgGroup(dtaName).popResponse(inst.getThread());
                tempList.add(inst);
            }
            
            //检测所有线程是否已经不在监听
            while(tempList.size()>0){
                for(SrcDtaAsyncRspInst inst:instList){
                    if(!inst.isState())
                        tempList.remove(inst);
                }
            }
            
            // shutdown accepts no new tasks and lets running ones end.
            if(threadPool != null)
                threadPool.shutdown();
            
            if(scanTimeOutThread  != null ){
                Object object = scanTimeOutThread.getObject();
                // notify must be called while holding the object's monitor; setting the flag under
                // the same lock means the woken scanner sees false.
                synchronized (object) {
                    scanTimeOutThread.setFlag(false);
                    object.notify();
                }
            }
            
            // Every instance of this DTA in the runtime pool is marked STOP, whatever its current
            // state.
            Map<String, DtaRunInfo> dtaRunInfoMap = RuntimePool.getInstance().getDtaInfoHashMap();
            DtaRunInfo dtaRunInfo = dtaRunInfoMap.get(dtaName);
            Map<Long, DtaInstInfo> dtaInstInfoMap = dtaRunInfo.getDtaInstHashMap();
            Iterator<Map.Entry<Long, DtaInstInfo>> iterator = dtaInstInfoMap.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<Long, DtaInstInfo> e = iterator.next();
                DtaInstInfo dtaInstInfo = e.getValue();
                dtaInstInfo.setDtaInstState(DtaInstInfo.STOP);
            }
        }
    }

    /**
     * 监听服务的启动方法。
     */
    public void listen() {
    }

    public String getDtaName() {
        return dtaName;
    }

    /**
     * 取得Server。
     */
    public NSockServ getServer() {
        return server;
    }

    /**
     * 设置Server。
     * 
     * @param server NSockServ
     */
    public void setServer(NSockServ server) {
        this.server = server;
    }

    public void setDtaOrAlaName(String name) {
        // This sets the name used for bean lookups, logging and pool keys, so it must be set
        // before start.
        this.dtaName = name;
    }

    public String getDataPoolId() {
        return dataPoolId;
    }
}
