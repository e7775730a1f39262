/*
 * Runs a communication adapter whose start() brings up server links first, then client links, each
 * on its own thread. Those links share a communication pool sized from this machine's
 * configuration. start() then fills a business pool with long-running request and response workers
 * and launches two background loops, one sending heartbeats and one reconnecting stale links and
 * dropping expired sessions. Both loops poll the volatile flag; stop() clears it, downs every link
 * in iLinklist and shuts both pools down. Order matters: commuPool must exist before links start
 * and businessPool before the worker queues are filled.
 */
package com.seltaza.starring.dta.protocol.link;

import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.BaseDTA;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.dta.plugin.DtaRunProcess;
import com.seltaza.starring.dta.protocol.link.comm.ILink;
import com.seltaza.starring.dta.protocol.link.comm.LinkClient;
import com.seltaza.starring.dta.protocol.link.comm.LinkConf;
import com.seltaza.starring.dta.protocol.link.comm.LinkServer;
import com.seltaza.starring.dta.protocol.link.comm.SocketClient;
import com.seltaza.starring.dta.protocol.link.comm.Task;
import com.seltaza.starring.dta.protocol.link.linkInst.AbstractLinkDtaInst;
import com.seltaza.starring.dta.protocol.link.linkInst.LinkDtaReqInst;
import com.seltaza.starring.dta.protocol.link.linkInst.LinkDtaRspInst;
import com.seltaza.starring.dta.protocol.link.manager.LinkManager;
import com.seltaza.starring.dta.protocol.link.manager.LinkSession;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.format.IFormatRegister;
import com.seltaza.starring.format.support.FormatParam;
import com.seltaza.starring.format.support.StandardSerialization;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.ExtCmLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.StarringSeq;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.LinkParam;
import com.seltaza.starring.struct.admin.PrioMch;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.HeartbeatFMT;
import com.seltaza.starring.struct.dta.Link;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * @Description: 通信适配器
 */
public class LinkDta extends BaseDTA implements IDTA {
    /**
     * 适配器分配到的事务存储区
     */ 
    private String  dataPoolId  = DataPoolManager.requestEpId(2, null);

    /**
     * Fixed-size pool (core = max = minNum*2, queue minNum*2) that holds every request and
     * response worker submitted by listenReqQueue and listenRspQueue.
     */
    private  ThreadPoolExecutor businessPool; // 业务处理线程池
    /**
     * Fixed-size pool handed to every started link; core, max and queue capacity all equal the
     * machine's maxInst.
     */
    private  ThreadPoolExecutor commuPool; // 通信线程池
    
    /**
     * Workers keyed by instance number as a string. Response workers use an offset number so they
     * don't collide with request keys. Stays null until the first worker is put, so the getter can
     * return null before start().
     */
    private  Map<String, AbstractLinkDtaInst> m_dtaInstMap  = null;
    
    /**
     * Polled by the scan and heartbeat threads; start() sets it true and stop() sets it false so
     * both loops end after their current wait.
     */
    private volatile boolean flag = true;
    
    /**
     * Copied per link by the heartbeat thread as its starting decision to write the heartbeat log
     * file.
     */
    private Boolean isHeartLog = false;
    
    /**
     * Every LinkServer and LinkClient created by start(), kept so stop() can down each one and
     * then clear the list.
     */
    private List<ILink> iLinklist = new ArrayList<ILink>();
    
    
    
    /**
     * Call order is fixed: pools and links first, then workers, then the background threads. A
     * missing dtaName or machineName entry in the admin config throws a NullPointerException here
     * before anything starts.
     */
    @Override
    public void start() {
        super.start();
        flag = true;
        // Heartbeat logging needs both the global log switch and this adapter's own switch, as the
        // assignment below combines them with &&.
        DtaParm dtaConf = admin.getDtaParmMap().get(dtaName);
        DtaMch dtaMch = dtaConf.getDtaMchMap().get(machineName);
        
        
        //赋值
        isHeartLog = admin.getLogParam().isHeartLog() && dtaConf.getDtaLog().isHeartLog() ;

        // Example: maxInst 4 gives 4 threads plus 4 queued tasks, so a 9th concurrent submission
        // goes to the rejection handler.
        int m_inst_num = dtaMch.getMaxInst();
        
        commuPool = new ThreadPoolExecutor(m_inst_num, m_inst_num,
                3000, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(m_inst_num),
                Executors.defaultThreadFactory(), new RejectedExecutionHandler() {
                    // Logs error 10005 and closes the rejected task's client so the connection is
                    // not left open. The cast assumes every Runnable submitted here is a Task.
                    public void rejectedExecution(Runnable r,
                            ThreadPoolExecutor executor) {
                        //线程池任务帮到了最大值 暂时先拒绝
                        new ErrLog().errlog("10005", new Object[0]);
                        // A close failure is only printed; the rejection itself is not retried.
                        try {
                            ((Task) r).getClient().close();
                        } catch (IOException e) {
                            e.printStackTrace(BaseLog.getExpOut());
                        }
                    }
                }
         );
        
        
        // The DTA resource supplies the link list; links are walked twice so that all type-0
        // (server) links start before any type-1 (client) link.
        DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaName);
        
        //注册监听端口
        Map<String, Link> linkList =  dta.getDtaParm().getLinkList();
        Iterator<Map.Entry<String, Link>> itLink = linkList.entrySet().iterator();
        
        Link link = null;
        while (itLink.hasNext()) {
            link = itLink.next().getValue();
            // Only type 0 starts a server link; other types are skipped in this pass.
            if(link.getType() == 0){
                startServerLink(link); //启动服务端链路
            }
        }
        
        //配置客户端连接类
        itLink = linkList.entrySet().iterator();
        while (itLink.hasNext()) {
            link = itLink.next().getValue();
            // Only type 1 starts a client link; links of any other type are never started.
            if(link.getType() == 1){
                startClientLink(link); //启动客户端链路
            }
        }
        

        // Example: minNum 3 without priority binding submits 3 request and 3 response workers,
        // exactly filling the 6 threads.
        businessPool = new ThreadPoolExecutor(minNum*2, minNum*2,
                3000, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(minNum*2),
                Executors.defaultThreadFactory(), new RejectedExecutionHandler() {
                    public void rejectedExecution(Runnable r,
                            ThreadPoolExecutor executor) {
                        //线程池任务帮到了最大值 暂时先拒绝
                        new ErrLog().errlog("10005", new Object[0]);
                    }
                }
         );
        
        // Request workers are created before response workers; both write into the same runtime
        // instance map and m_dtaInstMap.
        listenReqQueue();
        listenRspQueue();
        //启动心跳监听机制
        handleHeartbeatFMT();
        //启动定时扫描机制
        new Thread() {
            // One pass per scan interval: check each counted link for staleness, then purge
            // expired sessions, then wait.
            public void run() {
                Object object = new Object();
                LinkManager linkManager = LinkManager.getInstance();
                DTA dtaPar = (DTA) PoolOperate.getResData(PoolOperate.DTA, LinkDta.this.dtaName);
                // intervalTime is in seconds and is multiplied by 1000 below to compare with
                // millisecond timestamps.
                int intervalTime = dtaPar.getDtaParm().getIntervalTime();
                while (flag) {
                    //扫描链路
                    int size = linkManager.getCount(LinkDta.this.dtaName);
                    TrcLog.log("autoConn.log", LinkDta.this.dtaName + "下的链路总数--size--" + size, new Object[0]);
                    // The link count is taken once per pass, so getIdleLink is called exactly size
                    // times even if links are added or removed meanwhile.
                    while(size-- > 0){
                        SocketClient client = null;
                        try {
                            client = linkManager.getIdleLink(LinkDta.this.dtaName, 0, false);
                            //如果最后一次通信时间超过间隔时间，就重连这条链路。
                            if(System.currentTimeMillis() - client.getLastTranTime() > intervalTime*1000){
                                linkManager.reConnection(client);
                            }
                        } catch (Exception e) {
                            e.printStackTrace(BaseLog.getExpOut());
                        } finally {
                            // Releasing in finally returns the borrowed link even when getIdleLink
                            // or reconnection throws.
                            if (client != null) {
                                linkManager.releaseItem(client.getDtaName(), client.getId());
                            }
                        }
                    }
                    
                    // 清理过期key
                    Map<String, LinkSession> key2Session = linkManager.getSessionList();
                    // Entries are removed through the iterator rather than the map while walking
                    // it.
                    Iterator<Map.Entry<String, LinkSession>> it = key2Session.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, LinkSession> e = it.next();
                        LinkSession session = e.getValue();
                        // Example: a session registered 31000 ms ago with timeout 30000 is
                        // removed; one registered 29000 ms ago is kept.
                        if (System.currentTimeMillis() - session.getRegTime() > session.getTimeOut()) {
                            it.remove();
                        }
                    }
                    // 扫描间隔
                    synchronized (object) {
                        try {
                            // Nothing notifies this local object, so this is a timed pause of
                            // scanTime seconds. stop() does not cut it short; the loop ends after
                            // the wait.
                            object.wait(LinkDta.this.admin.getScanTime() * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();
        
        String out = "适配器-----" + dtaName + "----启动成功!" + "最小实例 数--[" + minNum + "]--最大实例数--[" + maxNum + "]--监听地址为--";
        System.out.println(out);
    }

    /** 
     * @Description: 监听请求队列
     */
    private void listenReqQueue() {
        
        // Runtime instance table for this adapter, keyed by instance id. Both worker-creating
        // methods add entries to it.
        Map<Long,DtaInstInfo> linkInst = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaName).getDtaInstHashMap();
        String localMchName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
        PrioMch prioMch = this.admin.getDtaParm(this.dtaName).getPrioMch(localMchName);
        // With a priority binding for this machine, worker numbers come from the five configured
        // lists and the list index becomes the priority.
        if(prioMch !=null){ //配置了事务优先级绑定，需要将线程绑定对应的优先级和实例
            for(int i=1;i<=5;i++){
                String [] localPrioMch = null;
                if(i==1){
                    localPrioMch = prioMch.getInstNo1();
                }else if(i==2){
                    localPrioMch = prioMch.getInstNo2();
                }else if(i==3){
                    localPrioMch = prioMch.getInstNo3();
                }else if(i==4){
                    localPrioMch = prioMch.getInstNo4();
                }else if(i==5){
                    localPrioMch = prioMch.getInstNo5();
                }
                if(localPrioMch !=null && localPrioMch.length>0){
                    for(String instno:localPrioMch){
                        DtaInstInfo dtaInstInfo = new DtaInstInfo();
                        // Each list entry must be numeric; Long.parseLong throws
                        // NumberFormatException otherwise, which aborts start().
                        dtaInstInfo.setInstId(Long.parseLong(instno));
                        dtaInstInfo.setDtaName(this.dtaName);
                        dtaInstInfo.setDtaInstState(DtaInstInfo.FREE);
                        dtaInstInfo.setPrio(i);
                        linkInst.put(Long.parseLong(instno), dtaInstInfo);
                        // The request worker gets its priority i and its configured instance
                        // number.
                        AbstractLinkDtaInst linkDtaInst = new LinkDtaReqInst(this.dtaName, i, Integer.parseInt(instno));
                        linkInst.put(Long.parseLong(instno), dtaInstInfo);
                        // The request path passes 2 as the last argument; listenRspQueue passes 3.
                        DtaRunProcess.createRecState(this.dtaName, Long.parseLong(instno), i, 2);
                        // The worker is submitted to businessPool before it is recorded in
                        // m_dtaInstMap.
                        this.businessPool.execute(linkDtaInst);
                        if(m_dtaInstMap == null){
                            m_dtaInstMap = new HashMap<String, AbstractLinkDtaInst> ();
                        }
                        m_dtaInstMap.put(instno, linkDtaInst);
                    }
                }
            }
            
        }else{ //未配置，按照正常流程
            // Without priority binding, request workers are numbered 1..minNum, all at priority 1.
            for (int i = 1; i <= minNum; i++) {
                DtaInstInfo dtaInstInfo = new DtaInstInfo();
                dtaInstInfo.setInstId(i);
                dtaInstInfo.setDtaName(this.dtaName);
                dtaInstInfo.setDtaInstState(DtaInstInfo.FREE);
                dtaInstInfo.setPrio(1);
                linkInst.put((long) i, dtaInstInfo);
                AbstractLinkDtaInst linkDtaInst = new LinkDtaReqInst(this.dtaName, 1, i);
                linkInst.put((long) i, dtaInstInfo);
                DtaRunProcess.createRecState(this.dtaName, i, 1, 2);
                this.businessPool.execute(linkDtaInst);
                if(m_dtaInstMap == null){
                    m_dtaInstMap = new HashMap<String, AbstractLinkDtaInst> ();
                }
                m_dtaInstMap.put(i +"", linkDtaInst);
            }
        }
        
        
    }

    /** 
     * @Description: 监听响应队列
     */
    private void listenRspQueue() {
        
        Map<Long,DtaInstInfo> linkInst = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaName).getDtaInstHashMap();
        String localMchName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
        PrioMch prioMch = this.admin.getDtaParm(this.dtaName).getPrioMch(localMchName);
        if(prioMch !=null){
            // instNum offsets response ids away from request ids. Example: instNum 10 and entry
            // "3" give response id 13 while the request worker keeps 3. A missing machine entry
            // throws here.
            int instNum = this.admin.getDtaParm(this.dtaName).getDtaMchMap().get(localMchName).getInstNum();//目的是把回复实例和请求块分开
            for(int i=1;i<=5;i++){
                String [] localPrioMch = null;
                if(i==1){
                    localPrioMch = prioMch.getInstNo1();
                }else if(i==2){
                    localPrioMch = prioMch.getInstNo2();
                }else if(i==3){
                    localPrioMch = prioMch.getInstNo3();
                }else if(i==4){
                    localPrioMch = prioMch.getInstNo4();
                }else if(i==5){
                    localPrioMch = prioMch.getInstNo5();
                }
                if(localPrioMch !=null && localPrioMch.length>0){
                    for(String instno:localPrioMch){
                        DtaInstInfo dtaInstInfo = new DtaInstInfo();
                        dtaInstInfo.setInstId(Long.parseLong(instno));
                        dtaInstInfo.setDtaName(this.dtaName);
                        dtaInstInfo.setDtaInstState(DtaInstInfo.FREE);
                        dtaInstInfo.setPrio(i);
                        // The map key carries the offset, but the DtaInstInfo itself is given the
                        // unshifted instance number.
                        linkInst.put(instNum+Long.parseLong(instno), dtaInstInfo);
                        // The response worker's instance number includes the offset.
                        AbstractLinkDtaInst linkDtaInst = new LinkDtaRspInst(this.dtaName, i, Integer.parseInt(instno)+instNum);
                        DtaRunProcess.createRecState(this.dtaName, Long.parseLong(instno)+instNum, i, 3);
                        this.businessPool.execute(linkDtaInst);
                        if(m_dtaInstMap == null){
                            m_dtaInstMap = new HashMap<String, AbstractLinkDtaInst> ();
                        }
                        m_dtaInstMap.put((instNum+Long.parseLong(instno))+"", linkDtaInst);
                    }
                }
            }
            
        }else{
            // Response workers are numbered minNum+1..2*minNum. Example: minNum 3 gives requests
            // 1..3 and responses 4..6.
            for (int i = 1; i <= minNum; i++) {
                DtaInstInfo dtaInstInfo = new DtaInstInfo();
                dtaInstInfo.setInstId(i);
                dtaInstInfo.setDtaName(this.dtaName);
                dtaInstInfo.setDtaInstState(DtaInstInfo.FREE);
                dtaInstInfo.setPrio(1);
                // The key is shifted by minNum, but setInstId above used the unshifted i.
                linkInst.put((long) i+minNum, dtaInstInfo);
                AbstractLinkDtaInst linkDtaInst = new LinkDtaRspInst(this.dtaName, 1, i+minNum);
                DtaRunProcess.createRecState(this.dtaName, (long) i+minNum, 1, 3);
                this.businessPool.execute(linkDtaInst);
                if(m_dtaInstMap == null){
                    m_dtaInstMap = new HashMap<String, AbstractLinkDtaInst> ();
                }
                m_dtaInstMap.put((minNum+i)+"", linkDtaInst);
            }
        }
        
    }
    

    /**
     * @Description: 处理客户端通信
     */
  private void startClientLink(final Link link) {
        // Builds a client LinkConf from the named link's LinkParam and the link's own send/receive
        // and work modes. If no LinkParam exists for this name, a NullPointerException follows at
        // the next lookup.
        String lname = link.getName(); //获取链路名字
        DtaParm dtaConf =  admin.getDtaParm(dtaName);
        final LinkParam linkparm = dtaConf.getLinkMap().get(lname);
        
        // Registered in iLinklist before its thread starts, so stop() can down it even if startup
        // is still running.
        ILink tmp = new LinkClient();
        iLinklist.add(tmp);
        final ILink ilink = tmp;
        final LinkConf conf = new LinkConf();
        conf.setLinkName(lname);
        conf.setControlMode(linkparm.getControlMode());// 控制模式
        //设置从配置表中得到的IP地址和端口
        String ip = linkparm.getIp();
        conf.setIp(ip);
        conf.setPort(linkparm.getPort());
        conf.setMaxConnNum(linkparm.getMaxConnNum());//最大连接数
        // Client links are always configured as long connections.
        conf.setLongFlag(true);
        conf.setSrMode(link.getSrMode());//收发模式
        conf.setWorkMode(link.getWorkMode());//工作模式
        final IDTA idta = LinkDta.this;
        // Each link starts on its own thread, so start() does not wait for ilink.start to return.
        // Failures there are only printed and do not stop the adapter.
        new Thread(new Runnable(){

            @Override
            public void run() {
                try {
                    Thread.currentThread().setName("LinkDTA client  thread id is : "+Thread.currentThread().getId());
                    ilink.start(conf, dtaName, idta, commuPool);
                } catch (Exception e) {
                    e.printStackTrace(BaseLog.getExpOut());
                }
            }
            
        }).start();
  }
    
    /**
     * @Description: 开启服务端
     */
    private void startServerLink(final Link link) {
        // Builds the server link's LinkConf from the same LinkParam fields as the client path,
        // also with long connections.
        LinkConf conf = new LinkConf();
        String lname = link.getName(); //获取链路名字
        DtaParm dtaConf =  admin.getDtaParm(dtaName);
        final LinkParam linkparm = dtaConf.getLinkMap().get(lname);
       //设置从配置表中得到的IP地址和端口
        String ip = linkparm.getIp();
        conf.setIp(ip);
        conf.setPort(linkparm.getPort());
        conf.setControlMode(linkparm.getControlMode());// 控制模式
        conf.setLongFlag(true);
        conf.setLinkName(lname);
        conf.setMaxConnNum(linkparm.getMaxConnNum());//最大连接数
        conf.setSrMode(link.getSrMode());//收发模式
        conf.setWorkMode(link.getWorkMode());//工作模式
        
        // Added to iLinklist before its thread starts, like client links.
        ILink tmp = new LinkServer();
        iLinklist.add(tmp);
        final ILink ilink = tmp;
        final IDTA dta = LinkDta.this;
        
        // The thread is named with its own id for logs; any startup exception is printed and that
        // server link simply stays down.
        new Thread(new Runnable(){

            @Override
            public void run() {
                try {
                    Thread.currentThread().setName("LinkDTA server  thread id is : "+Thread.currentThread().getId());
                    ilink.start(conf, dtaName, dta, commuPool);
                } catch (Exception e) {
                    e.printStackTrace(BaseLog.getExpOut());
                }
            }
            
        }).start();
        
    }
    
    
    /**
     * Starts a named thread that, every heartbeat interval, borrows one idle link per eligible
     * link name and sends a heartbeat. The heartbeat is either a configured expression or a packed
     * request format. Each borrowed link is released afterwards.
     */
    private void handleHeartbeatFMT(){
        final Object object = new Object();
        new Thread(new Runnable() {

            public void run() {
                DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaName);
                DtaParam dtaParam = dta.getDtaParm();
                int heartbeatTime =0;
                
                heartbeatTime = dtaParam.getHeartbeatFMT().getHeartbeatFmtTime();
                
                // A heartbeat time of 0 ends the thread at once, so no heartbeats are ever sent
                // for this adapter.
                if(heartbeatTime == 0){
                    return; 
                }
                while(flag){
                    try {
                        synchronized (object) {
                            
                            // The wait comes before the send. Example: heartbeatTime 30 sends the
                            // first heartbeat about 30 s after start.
                            object.wait(heartbeatTime*1000);
                        }
                        // Rechecked after waking so that a stop() during the wait sends no further
                        // heartbeats.
                        if (!flag) {
                            return;
                        }
                        //遍历该Dta下所有链路，给每个客户端都发送一个心跳包
                        Map<String, Link> linkList = dta.getDtaParm().getLinkList();
                        Iterator<Map.Entry<String, Link>> itLink = linkList.entrySet().iterator();
                        while(itLink.hasNext()){
                            Link link = itLink.next().getValue();
                            //服务端链路及工作模式为0、收发模式为1的链路不发心跳
                            if((link.getWorkMode() == 0 && link.getSrMode() == 1) || link.getType() == 0){
                                continue;
                            }
                          
                            SocketClient client = null;
                            HeartbeatFMT heartbeat = null;
                            boolean islog = isHeartLog;
                            try{
                                //获取当前Dta适配器实例
                                DtaInfo dtaInfo = DtaInfo.getInstance();
                                dtaInfo.setDtaName(dtaName);
                          
          
                                // If no idle link is obtained, the link name is skipped this
                                // round; client stays null, so finally releases nothing.
                                client = LinkManager.getInstance().getIdleLink(LinkDta.this.dtaName, link.getName(),1000);
                                if(client == null){
                                    continue;
                                }
                                // The heartbeat context uses this adapter's own data pool, which
                                // the expression and format calls below also read and write.
                                dtaInfo.setTpId(LinkDta.this.dataPoolId); //设置存储区
                                LocalInfo localInfo = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
                                String resVersion = localInfo.getCurResNewVer();
                                String parVersion = localInfo.getCurParNewVer();
                                dtaInfo.setParVersion(parVersion);
                                dtaInfo.setDepVersion(resVersion);
                                
                                //设置第三方IP和端口
                                try {
                                    // Failure to read the peer address is rethrown as
                                    // BaseException 10000, which the outer catch logs like any
                                    // other heartbeat error.
                                    InetSocketAddress insocket = (InetSocketAddress) (client.getChannel().getRemoteAddress());
                                    dtaInfo.setThirdIp(insocket.getHostName());
                                    dtaInfo.setThirdPort(insocket.getPort());
                                } catch (IOException e) {
                                    throw new BaseException("10000", e, new Object[0]);
                                }
                              
                                //設置節點名稱和流水號
                                //获取本机Mch并设置到DtaInfo中
                                String mch = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
                                // The node id from this machine's config feeds both the node name
                                // and the sequence number generator.
                                String nodeId = admin.getMachParm(mch).getNodeId();
                                dtaInfo.setNodeName(nodeId);
                                //生成流水号并设置到DtaInfo中
                                String seqNo  =StarringSeq.getTranSeq(nodeId);
                                dtaInfo.setSeqNo(seqNo);
                                
                                heartbeat = dta.getDtaParm().getHeartbeatFMT();
                                IFormatRegister iFormatRegist= (IFormatRegister)SpringUtil.getBean("abstractFormatRegister");//格式注册器
                                
                                
                                    
                                ExtCmLog  extlog= new ExtCmLog();
                                
                                int iType = dtaParam.getProtocolType();
                                
                                // An expression takes precedence over a request format. If neither
                                // is set, nothing is sent, but the link is still borrowed and
                                // released.
                                if(!StringTool.isNullOrEmpty(heartbeat.getHeartbeatExpr())){ //自定义心跳方式
                                    // The borrowed client is visible to the expression as global
                                    // variable "icomm" only while it runs.
                                    GVarContainer.setVar("icomm", client);
                                    Expr.calc(heartbeat.getHeartbeatExpr(), dataPoolId, 0);
                                    GVarContainer.removeVar("icomm");
                                }else if(!StringTool.isNullOrEmpty(heartbeat.getRequestHeartbeatFmt())){ //步骤心跳方式，需要写入内存
                                
                                    // Format mode looks up the named Format, packs it from the
                                    // data pool, and runs the begin and end events around the
                                    // packing.
                                    String fmtName = heartbeat.getRequestHeartbeatFmt();
                                    Format  fmt = (Format) PoolOperate.getResData(PoolOperate.FORMAT, fmtName);
                                    
                                    FormatParam formatParam = new FormatParam();
                                    formatParam.setFormatRegister(iFormatRegist);
                                    formatParam.setEpId(dataPoolId);
                                    formatParam.setFormat(fmt);
                                    formatParam.setLogger(null);
                                    formatParam.setGroupId(0);
                                    formatParam.setFormatName(fmtName);
                                    formatParam.setSerialization(new StandardSerialization());
                                    
                                    //打包开始事件
                                    String beginEvent = dtaParam.getEvtOprtcfmtBegin();
                                    if(!StringTool.isNullOrEmpty(beginEvent)){
                                        Expr.calc(beginEvent,dataPoolId,0);
                                    }
                                              
                                    //调用报文打包方法
                                    byte[] bytes = iFormatRegist.getFormat(formatParam).IOFBuildFmt(formatParam);
                                  
                                    //打包结束事件
                                    beginEvent = dtaParam.getEvtOprtcfmtEnd();
                                    if(!StringTool.isNullOrEmpty(beginEvent)){
                                        Expr.calc(beginEvent,dataPoolId,0);
                                    }

                                    // The packed bytes and their length are stored under two key
                                    // pairs in the data pool before sending.
                                    EPOper.put(dataPoolId, "__GDTA_FORMAT[0].__ITEMDATA", bytes);
                                    EPOper.put(dataPoolId, "__GDTA_FORMAT[0].__ITEMDATA_LENGTH", Integer.valueOf(bytes.length));
                                    EPOper.put(dataPoolId, "__GDTA_FORMAT[0].__GDTA_ITEMDATA", bytes);
                                    EPOper.put(dataPoolId, "__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH", Integer.valueOf(bytes.length));
                                    extlog.writeTranLog(1,dtaName, "", "", dtaInfo.getThirdIp(),dtaInfo.getThirdPort(), bytes, iType);
                                    // Sends the whole packed buffer on the borrowed client.
                                    client.nioSend(bytes, bytes.length, 3000l);
                                }
                              
                            }catch(Exception e){
                                
                                // Forcing islog makes the failed heartbeat reach the log file even
                                // when heartbeat logging is off.
                                islog = true;
                                    // 异常处理特殊化,确保异常时记录交易信息
                                e.printStackTrace(BaseLog.getExpOut());
                                new ErrLog().errlog("10000", new Object[] {
                                        e,e.getMessage() });
                                TransLog.getInstance().error(e.getMessage(), new Object[0]); // 写错误交易日志
                            }finally{
                                //释放该条链路
                                if (client != null) {
                                    // The link is returned to LinkManager whether the send
                                    // succeeded or failed.
                                    LinkManager.getInstance().releaseItem(dtaName, client.getId());
                                }
                                // The log file is written only when a heartbeat config was loaded,
                                // logging was enabled or an error occurred, and one of the two
                                // heartbeat modes is configured.
                                if(heartbeat != null &&islog && (!StringTool.isNullOrEmpty(heartbeat.getHeartbeatExpr()) || !StringTool.isNullOrEmpty(heartbeat.getRequestHeartbeatFmt()))){
                                BaseLog baselog = new BaseLog();
                                baselog.writeLogToFile(); //写日志
                                }
                                // Global variables are cleared after every link, so no value
                                // carries over to the next link.
                                GVarContainer.clearVar();
                            }  
                        }
                        
                    } catch (InterruptedException e) {
                        
                        // An interrupt is only printed; the loop continues while flag stays true.
                        e.printStackTrace(BaseLog.getExpOut());
                    }
                }
            }
            
        }, "dta name "+dtaName+"listen").start();
        
    }
    
    /**
     * Links are downed before the pools are shut down. shutdownNow interrupts running workers and
     * drops queued tasks. The scan and heartbeat threads end on their own once their current wait
     * finishes.
     */
    public void stop() {
        flag = false;
        Iterator<ILink> it = iLinklist.iterator(); 
        while(it.hasNext()){
            ILink ilink = it.next();
            try {
                ilink.down(); //关闭链路
            } catch (IOException e) {
                e.printStackTrace(BaseLog.getExpOut());
            }
        }
        // Clearing the list means a second stop() downs nothing, and a later start() registers
        // fresh links.
        iLinklist.clear();
        if (businessPool != null) {
            businessPool.shutdownNow();
        }
        if (commuPool != null) {
            commuPool.shutdownNow();
        }
       
    }
    
    /**
     * Does nothing; all setup happens in start().
     */
    public void init() {
    }
    
    public void restart() {
    }
    
    public void listen() {
    }

    public String getDtaName() {
        return dtaName;
    }

    /**
     * Sets the name that start() uses for every configuration, resource and runtime lookup, so it
     * must be set before start().
     */
    public void setDtaOrAlaName(String dtaName) {
        this.dtaName=dtaName;
        
    }


    /**
     * The data pool id is requested once, when this object is built, and the heartbeat thread uses
     * it for every heartbeat.
     */
    @Override
    public String getDataPoolId() {
        return dataPoolId;
    }

    /**
     * Returns the live worker map itself, which is null before any worker has been created.
     */
    public Map<String, AbstractLinkDtaInst> getDtaInstMap() {
        return m_dtaInstMap;
    }

    public void setDtaInstMap(Map<String, AbstractLinkDtaInst> m_dtaInstMap) {
        this.m_dtaInstMap = m_dtaInstMap;
    }
    
}
