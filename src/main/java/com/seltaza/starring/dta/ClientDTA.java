/*
 * Runs a client-side adapter whose instances take requests from this DTA's message group and talk
 * to remote nodes. init() reads pool sizes and logging flags from the versioned parameter and
 * resource pools. start() records queue snapshots, builds a thread pool and submits one
 * ClientDtaInst per configured instance id. It then starts a listener thread that adds or removes
 * one instance per scan according to the queued request count, and a heartbeat thread that probes
 * each instance's nodes. The run flag, dtaInstMap (decimal id string to instance) and the runtime
 * pool's instance info map (Long id to record) are shared by those threads, stop() and the
 * blocking timeout monitor in startInstMons(). stop() clears the flag, joins both threads and
 * waits until every instance is idle before terminating its connection.
 */
package com.seltaza.starring.dta;

import com.seltaza.starring.buffer.IBuffer;
import com.seltaza.starring.buffer.support.InputStreamBuffer;
import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.distagent.IDistAgent;
import com.seltaza.starring.dta.comm.ConnManager;
import com.seltaza.starring.dta.plugin.DtaRunProcess;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.format.IBufferFormat;
import com.seltaza.starring.format.IFormatRegister;
import com.seltaza.starring.format.support.FormatParam;
import com.seltaza.starring.format.support.StandardSerialization;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.ExtCmLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.StarringSeq;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.MchParm;
import com.seltaza.starring.struct.admin.PrioMch;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.HeartbeatFMT;
import com.seltaza.starring.struct.dta.QueueStateInfo;
import com.seltaza.starring.struct.dta.ServiceCountInfo;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;
import com.seltaza.starring.util.SystemWait;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * DTA 客户端类，处理客户端请求处理，实现线程池对多个连接的客户端同时管理
 */
public class ClientDTA implements IDTA {
    /**
     * This DTA's resource definitions by DTA name, taken in init() from the resource pool version.
     * The heartbeat thread and the monitor read this DTA's parameters, timeouts and heartbeat
     * formats from it.
     */
    private Map<String, DTA> resDTAMap;

    /**
     * Key for nearly every lookup here: parameter and run-info maps, the message group, the bean
     * fetched in serial mode, queue names and thread names.
     */
    private String dtaName;

    /**
     * Parameter pool version read by init() and copied into the DtaInfo of every heartbeat, so it
     * is set through setParmVersion before init().
     */
    private String currParmVersion;

    /**
     * Resource pool version, set through setResVersion before init(); it is also copied into each
     * heartbeat's DtaInfo.
     */
    private String currResVersion;

    /**
     * Parameter snapshot from init(). start(), stop() and registSvcBat() use it, while the
     * listener reads the current pool on every pass instead.
     */
    private ESAdmin admin;

    /**
     * Live instances keyed by the instance id as a decimal string. It stays null until start()
     * submits the first instance, and stop() leaves it empty.
     */
    private Map<String, ClientDtaInst> dtaInstMap = null;

    /**
     * Local machine name; it selects this machine's DtaMch, PrioMch and MachParm entries.
     */
    private String mchName;

    /**
     * Set once in init(). The heartbeat copies it per exchange, and a failed exchange overrides
     * the copy rather than this field.
     */
    private Boolean isHeartLog = false;

    /**
     * Every instance created in start() and in the listener receives this same flow object, so it
     * is set through setDtaServiceFlow before start().
     */
    private ClientDtaServiceFlow dtaServiceFlow;

    /**
     * Created anew by each start() and shut down by stop(); the listener keeps its core size equal
     * to the live instance count.
     */
    private ThreadPoolExecutor threadPool;
    // 活动线程数
    private int corePoolSize;
    // 最大线程数
    private int maximumPoolSize;

    /**
     * One data pool id per ClientDTA, shared by all heartbeats of this DTA.
     */
    private String dataPoolId = DataPoolManager.requestEpId(2, null);

    /**
     * Run flag for the listen and heartbeat loops. start() sets it true before launching them, and
     * stop() sets it false before joining them.
     */
    private Boolean flag = true;

    /**
     * Heartbeat thread started by handleHeartbeatFMT().
     */
    private Thread thread;

    /**
     * Scaling thread started by listen().
     */
    private Thread listenThread;

    /**
     * Loop flag of startInstMons(). It is set true on entry and cleared by stopInstMons() under
     * monsLock.
     */
    private boolean monsFalg;

    /**
     * Monitor object for the sleep between monitor scans, which stopInstMons() notifies.
     */
    private Object monsLock = new Object();

    /**
     * Null until start() has built the pool.
     */
    public ThreadPoolExecutor getThreadPool() {
        return threadPool;
    }

    /**
     * Reads the local machine's DtaMch entry for this DTA. A DTA or machine missing from the
     * parameter maps ends in a NullPointerException here.
     */
    @Override
    public void init() throws BaseException {
        // Runs before start(). Parameters and resources come from the versions set through
        // setParmVersion and setResVersion.
        mchName =
                RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();

        // Chosen by the version given to setParmVersion, not the current parameter pool.
        admin = PoolOperate.getParmPoolByVersion(this.currParmVersion).getEsadmin();

        this.resDTAMap = PoolOperate.getResPoolByVersion(this.currResVersion).getDtaHashMap();
        DtaParm dtaParm = admin.getDtaParmMap().get(dtaName);
        DtaMch dtaMch = dtaParm.getDtaMchMap().get(mchName);
        // instNum becomes both the pool's core size and the number of instances started without a
        // PrioMch. maxInst is the pool maximum and the ceiling for the listener's growth.
        corePoolSize = dtaMch.getInstNum();
        maximumPoolSize = dtaMch.getMaxInst();
        // Heartbeat logging is on only when both the global and the DTA log settings enable it.
        isHeartLog = Boolean.valueOf(admin.getLogParam().isHeartLog() &&
                dtaParm.getDtaLog().isHeartLog());
    }

    /**
     * 服务监听器启动，用来监听多个连接的客户端
     * 1.获取当前DTA适配器参数；<br>
     * 2.生成运行期内存池及线程池；<br>
     * 3.启动监听线程；<br>
     * 4.处理心跳；
     */
    @Override
    public void start() throws BaseException {
        // 串行模式启动连接
        if (this.admin.isSerial()) {
            // Serial mode registers instNum copies of the comm held by the bean named after this
            // DTA. The normal startup below still runs.
            ClientDTA clientDTA;
            // The bean registered under this DTA's name, whose service flow supplies the comm
            // object registered in ConnManager.
            clientDTA = (ClientDTA)SpringUtil.getBean(this.dtaName);
            int num = this.corePoolSize;
            // Adds the same comm object once per core instance, e.g. instNum 3 gives three entries
            // under dtaName.
            while (num > 0) {
                ConnManager.getInstance().putItem(this.dtaName,
                        clientDTA.getDtaServiceFlow().getComm());
                num--;
            }
            // This message is printed again at the end of start(), so serial mode prints it twice.
            System.out
                    .println("适配器-----" + this.dtaName + "----启动成功!" + "最小实例 数--[" + corePoolSize + "]--最大实例数--[" + maximumPoolSize + "]");
        }

        DtaParm dtaParm = admin.getDtaParm(dtaName);
        Map<String, DtaMch> mchMap = dtaParm.getDtaMchMap();

        // The run-info entry for this DTA has to exist already; start() fills it but does not
        // create it.
        Map<String, DtaRunInfo> dtaRunInfoMap =
                RuntimePool.getInstance().getDtaInfoHashMap();
        DtaRunInfo dtaRunInfo = dtaRunInfoMap.get(this.dtaName);

        // Request queue record, type 1: the total and per-priority (1..5) counts, with thread
        // count set to the configured instNum.
        QueueStateInfo reqInfo = new QueueStateInfo();
        reqInfo.setQueueName(this.dtaName + "req");
        reqInfo.setQueueType(1);
        // Queue counts are snapshots taken at start.
        reqInfo.setMessageNum(DRQ.getMsgGroup(this.dtaName).getRequestCount());
        reqInfo.setPrio1(DRQ.getMsgGroup(this.dtaName).getRequestCount((short)1));
        reqInfo.setPrio2(DRQ.getMsgGroup(this.dtaName).getRequestCount((short)2));
        reqInfo.setPrio3(DRQ.getMsgGroup(this.dtaName).getRequestCount((short)3));
        reqInfo.setPrio4(DRQ.getMsgGroup(this.dtaName).getRequestCount((short)4));
        reqInfo.setPrio5(DRQ.getMsgGroup(this.dtaName).getRequestCount((short)5));
        reqInfo.setThreadNum(mchMap.get(this.mchName).getInstNum());
        reqInfo.setState(0);
        dtaRunInfo.setReqInfo(reqInfo);

        // Response queue record, type 2, with no threads of its own.
        QueueStateInfo rspInfo = new QueueStateInfo();
        rspInfo.setQueueName(this.dtaName + "rsp");
        rspInfo.setQueueType(2);
        rspInfo.setMessageNum(DRQ.getMsgGroup(this.dtaName).getResponseCount());
        rspInfo.setThreadNum(0);
        rspInfo.setState(0);
        dtaRunInfo.setRspInfo(rspInfo);

        // Type 3 record; its message count is read from the response count, just like the type 2
        // record.
        QueueStateInfo machInfo = new QueueStateInfo();
        machInfo.setQueueName(this.dtaName + "mch");
        machInfo.setQueueType(3);
        machInfo.setMessageNum(DRQ.getMsgGroup(this.dtaName).getResponseCount());
        machInfo.setThreadNum(0);
        machInfo.setState(0);
        dtaRunInfo.setMachInfo(machInfo);

        // Pool sized from init(): instNum core threads, maxInst maximum, 1 s keep-alive. The queue
        // holds (max + core) / 2 tasks, e.g. core 4, max 10 gives 7 slots. ThreadPoolExecutor only
        // starts threads above core once that queue is full. A rejected task is only logged as
        // 10005 and never runs.
        this.threadPool =
                new ThreadPoolExecutor(this.corePoolSize, this.maximumPoolSize, 1L, TimeUnit.SECONDS,
                        new ArrayBlockingQueue<Runnable>((this.maximumPoolSize + this.corePoolSize) / 2),
                        Executors.defaultThreadFactory(), new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                        new ErrLog().errlog("10005", new Object[0]);
                    }
                });

        // Records written to this map are the ones the listener, the heartbeat, stop() and
        // startInstMons() all look up by id.
        Map<Long, DtaInstInfo> dtaInstInfoMap =
                RuntimePool.getInstance().getDtaInfoHashMap().get(this.dtaName)
                        .getDtaInstHashMap();

        // With a PrioMch, instance ids and their priority (1..5) come from its lists. Ids must be
        // numeric. An id listed under two priorities is replaced by the later one in both maps.
        PrioMch prioMch = dtaParm.getPrioMch(this.mchName);
        if (prioMch != null) {

            // The index i is both the priority given to the instances and the selector for which
            // of the five id lists is read.
            for (int i = 1; i <= 5; i++) {
                String[] instnos = (String[])null;

                if (i == 1) {
                    instnos = prioMch.getInstNo1();
                } else if (i == 2) {
                    instnos = prioMch.getInstNo2();
                } else if (i == 3) {
                    instnos = prioMch.getInstNo3();
                } else if (i == 4) {
                    instnos = prioMch.getInstNo4();
                } else if (i == 5) {
                    instnos = prioMch.getInstNo5();
                }

                if ((instnos != null) && (instnos.length > 0)) {
                    for (String instno : instnos) {
                        // Every new record starts FREE with its priority and id; the monitor later
                        // checks these records for state 1.
                        DtaInstInfo dtaInstInfo = new DtaInstInfo();
                        dtaInstInfo.setInstId(Long.parseLong(instno));
                        dtaInstInfo.setDtaName(this.dtaName);
                        dtaInstInfo.setDtaInstState(DtaInstInfo.FREE);
                        dtaInstInfo.setPrio(i);

                        dtaInstInfoMap.put(Long.parseLong(instno), dtaInstInfo);

                        // Each instance receives its priority, the machine name, its numeric id
                        // and the shared service flow.
                        ClientDtaInst targetDTAInst =
                                new ClientDtaInst(this.dtaName, i, this.mchName, Integer.parseInt(instno),
                                        this.dtaServiceFlow);

                        dtaInstInfoMap.put(Long.parseLong(instno), dtaInstInfo);
                        // Called as (dtaName, id, priority, 1), the same form used for every
                        // instance created in this class.
                        DtaRunProcess
                                .createRecState(this.dtaName, Long.parseLong(instno), i, 1);

                        // The first corePoolSize instances get their own threads. Later ones wait
                        // in the bounded queue until a thread frees up or the queue fills.
                        this.threadPool.execute(targetDTAInst);

                        // Created lazily, so dtaInstMap stays null when no instance id is
                        // configured.
                        if (this.dtaInstMap == null) {
                            this.dtaInstMap = new ConcurrentHashMap<String, ClientDtaInst>();
                        }
                        this.dtaInstMap.put(instno, targetDTAInst);
                    }
                }
            }
        } else {
            // Without a PrioMch, ids run 1..instNum, all priority 1.
            int instNum = admin.getDtaParm(dtaName).getDtaMchMap().get(mchName).getInstNum();
            // E.g. instNum 3 gives instances 1, 2 and 3, each with priority 1.
            for (int i = 1; i <= instNum; i++) {

                DtaInstInfo dtaInstInfo = new DtaInstInfo();
                dtaInstInfo.setInstId(i);
                dtaInstInfo.setDtaName(this.dtaName);
                dtaInstInfo.setDtaInstState(DtaInstInfo.FREE);
                dtaInstInfo.setPrio(1);

                dtaInstInfoMap.put(Long.valueOf(i), dtaInstInfo);

                ClientDtaInst targetDTAInst =
                        new ClientDtaInst(this.dtaName, 1, this.mchName, i, this.dtaServiceFlow);

                dtaInstInfoMap.put(Long.valueOf(i), dtaInstInfo);
                // Same record call as the priority branch, with priority fixed at 1.
                DtaRunProcess.createRecState(this.dtaName, i, 1, 1);

                this.threadPool.execute(targetDTAInst);

                if (this.dtaInstMap == null) {
                    this.dtaInstMap = new ConcurrentHashMap<String, ClientDtaInst>();
                }

                // dtaInstMap keys are the instance id as a decimal string. The info map uses the
                // same id as a Long.
                this.dtaInstMap.put(i + "", targetDTAInst);
            }
        }

        // Instances are started before the monitors.
        this.flag = true;
        // Both loops test flag, so it is set before either thread starts.
        this.listen();
        this.handleHeartbeatFMT();
        // Runs after the threads are started; it only touches the run-info maps.
        initSvcHashMap(dtaRunInfo,dtaParm);
        System.out
                .println("适配器-----" + this.dtaName + "----启动成功!" + "最小实例 数--[" + corePoolSize + "]--最大实例数--[" + maximumPoolSize + "]");
    }

    /**
     * 初始化服务hash表 由外部资源参数定义服务间接确定
     * hashMap的key:服务名
     * hasMap的value在value中的第一位存放服务访问数0;
     * @param dtaRunInfo
     */
    public void initSvcHashMap(DtaRunInfo dtaRunInfo, DtaParm dtaConf) {
        // Counts already present survive a restart. Only services not yet in the map start at 0.
        Map<String, Integer> svcInfoMap = dtaRunInfo.getSvcHashMap();
        if (null == svcInfoMap) {
            svcInfoMap = new ConcurrentHashMap<String,Integer>();
            dtaRunInfo.setSvcHashMap(svcInfoMap);
        }
        // Service names are the keys of the DTA parameter's service-instance map; their values are
        // not used here.
        Map<String,Integer> svcInstMap = dtaConf.getSvcInstMap();
        if(svcInstMap == null){
            return;
        }
        Set<String> svcNames = svcInstMap.keySet();
        for(String svcName:svcNames){
            if(svcInfoMap.containsKey(svcName)){
                continue;
            }
            // A new service starts at 0, so a restart does not reset counts that are already
            // present.
            svcInfoMap.put(svcName, 0);
        }
    }

    /**
     * 监听服务停止，停止当前DTA适配器
     * 1.将运行标志改为false；<br>
     * 2.唤醒各实例线程并置实例停止标志，实例状态置为2；<br>
     * 3.等待各实例处理结束后终止其连接，最后关闭线程池；<br>
     */
    @Override
    public void stop() throws BaseException {
        // Ends the listen and heartbeat loops and waits for them, so that a following start()
        // does not find them still running when it sets the flag again.
        this.flag = false;
        SystemWait.interruptAndJoin(this.listenThread, this.thread);
        Map<String, DtaRunInfo> map = RuntimePool.getInstance().getDtaInfoHashMap();
        DtaRunInfo dtaRunInfo = map.get(this.dtaName);
        // start() must have run first, since dtaInstMap is created there.
        Iterator<Map.Entry<String, ClientDtaInst>> iterator = this.dtaInstMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ClientDtaInst> entry = iterator.next();

            ClientDtaInst targetDTAInst = entry.getValue();
            // Each instance's thread is handed to popRequest before its flag is cleared, and again
            // on every pass of the wait loop below.
            DRQ.getMsgGroup(this.dtaName).popRequest(targetDTAInst.getThread());
            targetDTAInst.setFlag(false);
            // Marks each record STOP so the run info shows the instance as stopped while it
            // drains.
            dtaRunInfo.getDtaInstHashMap().get(targetDTAInst.getInstId()).setDtaInstState(DtaInstInfo.STOP);
        }

        //线程关闭
        Set<Map.Entry<String, ClientDtaInst>> set = this.dtaInstMap.entrySet();
        // Idle entries of a pass are gathered here and removed only after that pass's loop over
        // the set ends.
        List<Map.Entry<String, ClientDtaInst>> temp = new ArrayList<Map.Entry<String, ClientDtaInst>>();
        // Spins until every instance is idle. Busy instances are retried on the next pass, and
        // each idle one has its comm terminated once.
        do {
            for (Map.Entry<String, ClientDtaInst> e : set) {
                ClientDtaInst targetDTAInst = e.getValue();
                DRQ.getMsgGroup(this.dtaName).popRequest(targetDTAInst.getThread());
                // isState() true means the instance is busy (the heartbeat also sets it), so the
                // instance is retried on a later pass.
                if (targetDTAInst.isState())continue;
                temp.add(e);
                // term() is called once per instance, in the pass where it is first seen idle,
                // because the entry is then removed.
                targetDTAInst.getComm().term();
            }

            for (Map.Entry<String, ClientDtaInst> e : temp) {
                // set is the entry view of dtaInstMap, so removing here empties dtaInstMap itself.
                // After stop() the map exists but is empty, and start() refills it.
                set.remove(e);
            }

            // Cleared so the next pass only removes entries that pass found idle.
            temp.clear();
        }while (!set.isEmpty());


        // shutdown() starts no new tasks and does not wait for running ones.
        this.threadPool.shutdown();
    }

    @Override
    public void restart() throws BaseException {
        // Uses the sizes and versions from the last init(); restart does not call init(), so
        // parameter edits reach only the listener.
        stop();
        start();
    }

    /**
     * 监听服务，若请求数大于当前实例数且实例数未达到最大实例数时新增实例，
     * 若请求数小于当前实例数且实例数大于instNum时关闭一个空闲的普通优先级实例
     */
    @Override
    public void listen() throws BaseException {
        // Private lock object used only for the timed wait of each scan.
        final Object object = new Object();
        listenThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The run info and its instance map are fetched once when the thread starts, not
                // on each pass.
                final DtaRunInfo dtaRunInfo =
                        RuntimePool.getInstance().getDtaInfoHashMap()
                                .get(ClientDTA.this.dtaName);
                Map<Long, DtaInstInfo> dtaInstInfoMap;

                dtaInstInfoMap = dtaRunInfo.getDtaInstHashMap();

                while (ClientDTA.this.flag) {
                    try {
                        // Reads the current parameter pool on every pass, not the version given to
                        // init(). Edits to instNum or maxInst apply without a restart.
                        ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
                        DtaParm dtaParm =
                                admin.getDtaParmMap().get(ClientDTA.this.dtaName);
                        DtaMch dtaMch =
                                dtaParm.getDtaMchMap().get(ClientDTA.this.mchName);
                        // These locals shadow the fields. They hold the current instNum and
                        // maxInst, not the values from init().
                        int corePoolSize = dtaMch.getInstNum();
                        int maximumPoolSize = dtaMch.getMaxInst();

                        synchronized (object) {
                            // Nothing notifies this local object, so this is a timed sleep of
                            // scanTime seconds. stop() is seen only when it ends, hence the flag
                            // check right after.
                            object.wait(admin.getScanTime() * 1000);
                        }

                        if (!ClientDTA.this.flag)
                            continue;
                        // Total queued requests over all priorities, compared against the live
                        // instance count.
                        int count = DRQ.getMsgGroup(ClientDTA.this.dtaName).getRequestCount();

                        // Grows by at most one instance per scan. It grows only while queued
                        // requests exceed live instances and the count is below maxInst. E.g. 3
                        // instances, 5 requests, max 6 adds one.
                        if ((count > ClientDTA.this.dtaInstMap.size())
                                && ClientDTA.this.dtaInstMap.size() < maximumPoolSize) {

                            // Local flag, separate from the run flag; it records whether a stopped
                            // record was reused in this pass.
                            boolean flag = false;
                            Iterator<Map.Entry<Long, DtaInstInfo>> iterator =
                                    dtaInstInfoMap.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<Long, DtaInstInfo> e = iterator.next();
                                DtaInstInfo dii = e.getValue();
                                // Reuses a stopped (state 2) priority-1 record before minting a
                                // new id, so ids freed by shrinking are taken again first.
                                if ((dii.getDtaInstState() != DtaInstInfo.STOP)
                                        || (dii.getPrio() != 1))
                                    continue;
                                // The reused id is marked FREE again before its new instance is
                                // created.
                                dii.setDtaInstState(DtaInstInfo.FREE);

                                DtaRunProcess.createRecState(ClientDTA.this.dtaName, dii.getInstId(), 1, 1);

                                ClientDtaInst targetDtaInst =
                                        new ClientDtaInst(ClientDTA.this.dtaName, 1, ClientDTA.this.mchName, (int)dii
                                                .getInstId(), ClientDTA.this.dtaServiceFlow);

                                // Keyed by the same decimal id string that start() uses.
                                ClientDTA.this.dtaInstMap.put(dii.getInstId() + "", targetDtaInst);
                                ClientDTA.this.threadPool.execute(targetDtaInst);

                                // Core size follows the live instance count so the new instance
                                // gets its own thread instead of waiting in the queue behind
                                // others.
                                ClientDTA.this.threadPool.setCorePoolSize(ClientDTA.this.dtaInstMap.size());
                                // Keeps the request-queue snapshot's thread count equal to the
                                // live instance count.
                                dtaRunInfo.getReqInfo().setThreadNum(ClientDTA.this.dtaInstMap.size());

                                flag = true;
                                break;
                            }

                            // After a reuse the pass ends here, so at most one instance is added
                            // per scan.
                            if (flag)
                                continue;
                            // Picks the first id above instNum that has never been used. E.g.
                            // instNum 3 with records 1..5 present gives id 6.
                            int instId = corePoolSize;
                            do
                                instId++;
                            while (dtaInstInfoMap.containsKey(Long.valueOf(instId)));

                            ClientDtaInst targetDtaInst =
                                    new ClientDtaInst(ClientDTA.this.dtaName, 1, ClientDTA.this.mchName, instId,
                                            ClientDTA.this.dtaServiceFlow);

                            // Unlike the reuse path, this path does not update the request
                            // record's thread count.
                            ClientDTA.this.dtaInstMap.put(instId + "", targetDtaInst);

                            DtaInstInfo dtaInstInfo = new DtaInstInfo();
                            dtaInstInfo.setInstId(instId);
                            dtaInstInfo.setDtaName(ClientDTA.this.dtaName);
                            dtaInstInfo.setDtaInstState(DtaInstInfo.FREE);
                            dtaInstInfo.setPrio(1);

                            // The new id is recorded, so a later new instance moves past it.
                            dtaInstInfoMap.put(Long.valueOf(instId), dtaInstInfo);
                            DtaRunProcess.createRecState(ClientDTA.this.dtaName, instId, 1, 1);

                            ClientDTA.this.threadPool.execute(targetDtaInst);
                            ClientDTA.this.threadPool.setCorePoolSize(ClientDTA.this.dtaInstMap.size());
                            // Skips the shrink check in the same pass.
                            continue;
                        }

                        // Shrinks by at most one instance per scan. It shrinks only while requests
                        // are fewer than instances and the count is above instNum.
                        if (count < ClientDTA.this.dtaInstMap.size()
                                && ClientDTA.this.dtaInstMap.size() > corePoolSize) {
                            // Walks the live instances and stops the first idle one of priority 1;
                            // instances of other priorities are never removed here.
                            Iterator<Map.Entry<String, ClientDtaInst>> iterator =
                                    ClientDTA.this.dtaInstMap.entrySet().iterator();
                            while (iterator.hasNext()) {
                                // Printed for every instance examined, not only the one removed.
                                System.out.println("开始减小实例");
                                ClientDtaInst targetDtaInst = iterator.next().getValue();
                                // 只关闭空闲的普通优先级实例
                                if (targetDtaInst.getLevel().intValue() == 1 && !targetDtaInst.isState()) {
                                    // Clearing the instance's flag comes before the pop loop,
                                    // which waits until the instance no longer reports itself
                                    // busy.
                                    targetDtaInst.setFlag(false);
                                    System.out.println("线程打断");
                                    // Repeats the pop call for the instance thread until the
                                    // instance no longer reports itself busy.
                                    do {
                                        DRQ.getMsgGroup(ClientDTA.this.dtaName).popRequest(targetDtaInst.getThread());
                                    } while (targetDtaInst.isState());
                                    System.out.println("线程已结束");
                                    // close() then term() on the instance's comm, the same order
                                    // as when a busy instance is finally released.
                                    targetDtaInst.getComm().close();
                                    targetDtaInst.getComm().term();
                                    // Drops the node lists keyed by name + instId, so the
                                    // heartbeat thread no longer probes this instance.
                                    ClientDtaServiceFlow.nodeIpList.remove(targetDtaInst.getName()
                                            + targetDtaInst.getInstId());
                                    ClientDtaServiceFlow.errorConnNodeIpList.remove(targetDtaInst.getName()
                                            + targetDtaInst.getInstId());
                                    // Removed by the decimal id key, so the heartbeat and later
                                    // size checks no longer see it.
                                    ClientDTA.this.dtaInstMap.remove(targetDtaInst.getInstId() + "");
                                    // Shrinking the core size lets the pool retire the idle thread
                                    // after the 1 s keep-alive.
                                    ClientDTA.this.threadPool.setCorePoolSize(ClientDTA.this.dtaInstMap.size());
                                    // The record stays in the info map with state 2, so the grow
                                    // path above can reuse this id.
                                    DtaInstInfo dtaInstInfo = dtaInstInfoMap.get(targetDtaInst.getInstId().longValue());
                                    dtaInstInfo.setDtaInstState(DtaInstInfo.STOP);
                                    dtaRunInfo.getReqInfo().setThreadNum(ClientDTA.this.dtaInstMap.size());
                                    System.out.println("已删除一个实例");
                                    // One removal per scan; further surplus instances go on later
                                    // scans.
                                    break;
                                }
                            }
                        }

                    } catch (Exception e) {
                        // Any exception, including the InterruptedException that stop() causes
                        // during the wait, is printed. The loop then rechecks flag, which ends it
                        // after stop().
                        e.printStackTrace(BaseLog.getExpOut());
                    }
                }
            }
        }
                ,
                "dta name " + this.dtaName + "listen"
        );
        listenThread.start();
    }

    /**
     * 心跳处理线程，按心跳间隔向各实例的节点发送心跳报文并接收响应
     * @throws BaseException
     */
    public void handleHeartbeatFMT() throws BaseException {
        // Private lock used only for the timed wait between heartbeat rounds.
        final Object object = new Object();
        thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // This DTA's parameters, read once. They supply the protocol type, the format
                // events and the connection type for every heartbeat.
                final DtaParam dtaParam =
                        ClientDTA.this.resDTAMap.get(ClientDTA.this.dtaName).getDtaParm();
                // The interval is read once when the thread starts. A later change is not seen,
                // and 0 ends the thread before its loop.
                final int heartbeatTime =
                        ClientDTA.this.resDTAMap.get(ClientDTA.this.dtaName).getDtaParm()
                                .getHeartbeatFMT().getHeartbeatFmtTime();
                //如果心跳时间为0,则线程不需要执行
                if(heartbeatTime == 0){
                    return;
                }
                while (ClientDTA.this.flag) {
                    try {
                        synchronized (object) {
                            // E.g. a heartbeat time of 30 waits 30000 ms between rounds; stop()
                            // interrupts this wait.
                            object.wait(heartbeatTime * 1000);
                        }
                        if (!ClientDTA.this.flag) {
                            continue;
                        }
                        // Walks the live instances; each one's node list is found under its name
                        // followed by its instance id.
                        Iterator<Map.Entry<String, ClientDtaInst>> iterator =
                                ClientDTA.this.dtaInstMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, ClientDtaInst> entry = iterator.next();
                            ClientDtaInst inst = entry.getValue();
                            List<String> list =
                                    ClientDtaServiceFlow.nodeIpList.get(inst.getName()
                                            + inst.getInstId());
                            // Instances without a node list are skipped.
                            if (list == null) {
                                continue;
                            }
                            for (String ipAndPort : list) {
                                // Each node entry is "ip,port".
                                String[] str = ipAndPort.split(",");
                                String ip = str[0];
                                int port = Integer.parseInt(str[1]);
                                // A busy instance is skipped. Marking it busy keeps the shrink
                                // logic and stop() away from it during the heartbeat. The finally
                                // block clears the mark.
                                if (inst.state) {
                                    continue;
                                }
                                inst.setState(true);
                                // The whole exchange holds the instance's lock object, so other
                                // code locking the same object waits for the heartbeat to finish.
                                synchronized (inst.getObj()) {
                                    HeartbeatFMT heartbeatFMT = null;
                                    // Per-exchange copy of the logging switch, so a failure can
                                    // force logging without changing the field.
                                    boolean heartbeatTLog = isHeartLog;
                                    try {
                                        // The DtaInfo from getInstance() is filled with this DTA's
                                        // pool id, versions, node id and a new sequence number
                                        // before any expression or format runs.
                                        DtaInfo dtaInfo = DtaInfo.getInstance();
                                        dtaInfo.setDtaName(ClientDTA.this.dtaName);
                                        dtaInfo.setTpId(ClientDTA.this.dataPoolId);
                                        dtaInfo.setParVersion(ClientDTA.this.currParmVersion);
                                        dtaInfo.setDepVersion(ClientDTA.this.currResVersion);
                                        String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo()
                                                .getLocMchName();
                                        String nodeId = ClientDTA.this.admin.getMachParm(machineName).getNodeId();
                                        dtaInfo.setNodeName(nodeId);
                                        // A new transaction sequence number is drawn for each
                                        // heartbeat from the local node id.
                                        String seqNo = StarringSeq.getTranSeq(nodeId);
                                        dtaInfo.setSeqNo(seqNo);
                                        // Read through the instance's own DTA name, not dtaParam
                                        // from above.
                                        heartbeatFMT =
                                                ClientDTA.this.resDTAMap.get(inst.getName())
                                                        .getDtaParm().getHeartbeatFMT();
                                        int timeOut = 0;
                                        // 连接不可用时重新连接
                                        if (!inst.getComm().check(ip, port)) {
                                            timeOut =
                                                    ClientDTA.this.resDTAMap.get(inst.getName())
                                                            .getDtaParm().getTimeOut();
                                            // timeOut is in seconds, 0 meaning 5000 ms. E.g. 3
                                            // gives 3000 ms.
                                            timeOut = timeOut == 0 ? 5000 : timeOut * 1000;
                                            inst.getComm().connect(ip, port, "", timeOut);
                                        }
                                        ExtCmLog log = new ExtCmLog();
                                        // Protocol type of this DTA, written into both trace log
                                        // entries.
                                        int commType = dtaParam.getProtocolType();
                                        // A heartbeat expression replaces the request format. The
                                        // response format below is read in either case.
                                        if (!StringTool.isNullOrEmpty(heartbeatFMT.getHeartbeatExpr())) {
                                            // Exposes the connection to the expression as "icomm"
                                            // for its duration only.
                                            GVarContainer.setVar("icomm", inst.getComm());
                                            // The expression runs against the instance's own data
                                            // pool id, while the format events below run against
                                            // this DTA's pool id.
                                            Expr.calc(heartbeatFMT.getHeartbeatExpr(), inst.getTpID(), 0);
                                            GVarContainer.removeVar("icomm");
                                        } else if (!StringTool.isNullOrEmpty(heartbeatFMT
                                                .getRequestHeartbeatFmt())) {
                                            Format reqFmt =
                                                    (Format)PoolOperate.getResData(PoolOperate.FORMAT, heartbeatFMT
                                                            .getRequestHeartbeatFmt());
                                            // The format parameters target this DTA's shared pool
                                            // id with no logger and group 0, built by the instance
                                            // flow's format register.
                                            FormatParam fp = new FormatParam();
                                            IFormatRegister formatRegister =
                                                    inst.getClientDtaServiceFlow()
                                                            .getAbstractFormatRegister();
                                            fp.setFormatRegister(formatRegister);
                                            fp.setEpId(ClientDTA.this.dataPoolId);
                                            fp.setFormat(reqFmt);
                                            fp.setLogger(null);
                                            fp.setGroupId(0);
                                            fp.setFormatName(heartbeatFMT.getRequestHeartbeatFmt());
                                            fp.setSerialization(new StandardSerialization());

                                            // Optional expressions run just before and just after
                                            // the request bytes are built.
                                            String beginEvent = dtaParam.getEvtOprtcfmtBegin();
                                            if (!StringTool.isNullOrEmpty(beginEvent)){
                                                Expr.calc(beginEvent, dataPoolId, 0);
                                            }

                                            // Builds the request from the fields the format reads
                                            // out of the shared pool id.
                                            byte[] bytes =
                                                    formatRegister.getFormat(fp).IOFBuildFmt(fp);
                                            String endEvent = dtaParam.getEvtOprtcfmtEnd();
                                            if (!StringTool.isNullOrEmpty(endEvent)){
                                                Expr.calc(endEvent, dataPoolId, 0);
                                            }

                                            // The built bytes and length go under both the
                                            // __ITEMDATA and __GDTA_ITEMDATA names.
                                            EPOper.put(dataPoolId,
                                                    "__GDTA_FORMAT[0].__ITEMDATA",
                                                    bytes);
                                            EPOper.put(dataPoolId,
                                                    "__GDTA_FORMAT[0].__ITEMDATA_LENGTH",
                                                    Integer.valueOf(bytes.length));
                                            EPOper.put(dataPoolId,
                                                    "__GDTA_FORMAT[0].__GDTA_ITEMDATA",
                                                    bytes);
                                            EPOper.put(dataPoolId,
                                                    "__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH",
                                                    Integer.valueOf(bytes.length));
                                            // Trace entry 1 holds the request bytes; entry 2 below
                                            // holds the response bytes.
                                            log.writeTranLog(1, ClientDTA.this.dtaName, "", "", SysDef.LOCAL_MCH,
                                                    port, bytes, commType);
                                            // The whole built buffer is sent with an empty first
                                            // argument.
                                            inst.getComm().send("", bytes, bytes.length);
                                        }
                                        // The response format is parsed only when one is
                                        // configured. With neither an expression nor a request
                                        // format, this step can still read from the connection.
                                        if (!StringTool.isNullOrEmpty(heartbeatFMT.getResponseHeartbeatFmt())) {
                                            FormatParam fp = new FormatParam();
                                            IFormatRegister formatRegister =
                                                    inst.getClientDtaServiceFlow()
                                                            .getAbstractFormatRegister();
                                            fp.setFormatRegister(formatRegister);
                                            fp.setEpId(ClientDTA.this.dataPoolId);
                                            Format rspFmt =
                                                    (Format)PoolOperate.getResData(PoolOperate.FORMAT, heartbeatFMT
                                                            .getResponseHeartbeatFmt());
                                            fp.setFormat(rspFmt);
                                            fp.setLogger(null);
                                            fp.setGroupId(0);
                                            fp.setFormatName(heartbeatFMT.getResponseHeartbeatFmt());
                                            fp.setSerialization(new StandardSerialization());

                                            // Parsing reads straight from the connection's input
                                            // stream, so it waits until the response arrives or
                                            // the stream fails.
                                            InputStreamBuffer buffer = new InputStreamBuffer(inst.getComm().
                                                    getICommSession().getInputStream());

                                            // Marks the stream start so the raw bytes consumed by
                                            // parsing can be taken back for the trace log.
                                            buffer.mark("BEGIN");

                                            // Optional expressions run around the parse, as on the
                                            // request side.
                                            String beginEvent = dtaParam.getEvtIprtcfmtBegin();
                                            if (!StringTool.isNullOrEmpty(beginEvent)) {
                                                Expr.calc(beginEvent, dataPoolId, 0);
                                            }

                                            ((IBufferFormat) formatRegister.getFormat(fp)).IOFParseFmt(buffer,
                                                    null, null, null, fp);

                                            IBuffer dataBuf = buffer.getBuffer("BEGIN");
                                            byte[] rspFmtData = dataBuf.getAllData();
                                            log.writeTranLog(2, ClientDTA.this.dtaName, "", "", SysDef.LOCAL_MCH,
                                                    port, rspFmtData, commType);
                                            // Copies the parsed data and its length from the
                                            // __GDTA_ITEMDATA names to the __ITEMDATA names, the
                                            // reverse of the request side, which writes both.
                                            EPOper.copy(ClientDTA.this.dataPoolId,ClientDTA.this.dataPoolId,
                                                    "__GDTA_FORMAT[0].__GDTA_ITEMDATA",
                                                    "__GDTA_FORMAT[0].__ITEMDATA");
                                            EPOper.copy(ClientDTA.this.dataPoolId,ClientDTA.this.dataPoolId,
                                                    "__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH",
                                                    "__GDTA_FORMAT[0].__ITEMDATA_LENGTH");
                                            String endEvent = dtaParam.getEvtIprtcfmtEnd();
                                            if (!StringTool.isNullOrEmpty(endEvent)) {
                                                Expr.calc(endEvent, dataPoolId, 0);
                                            }
                                        }
                                        // A heartbeat that succeeds takes ip,port off the error
                                        // list for this instance.
                                        if (ClientDtaServiceFlow.errorConnNodeIpList.get(inst.getName()
                                                + inst.getInstId()) != null
                                                && ClientDtaServiceFlow.errorConnNodeIpList
                                                .get(inst.getName() + inst.getInstId())
                                                .contains(ip + "," + port)) {
                                            // Removed only when present, so a node that never
                                            // failed is left untouched.
                                            ClientDtaServiceFlow.errorConnNodeIpList
                                                    .get(inst.getName() + inst.getInstId())
                                                    .remove(ip + "," + port);
                                        }
                                    } catch (Exception e) {
                                        // A failed heartbeat forces the log flush in finally even
                                        // when heartbeat logging is off.
                                        heartbeatTLog = true;
                                        // The closed connection fails the next check(), so the
                                        // next heartbeat reconnects.
                                        inst.getComm().close();
                                        e.printStackTrace(BaseLog.getExpOut());
                                        // Logged under code 10000 with the exception and its
                                        // message.
                                        new ErrLog().errlog("10000", new Object[] {e,
                                                e.getMessage()});
                                        TransLog.getInstance().error(e.getMessage(), new Object[0]);
                                        // ip,port is added only when an error list already exists
                                        // for this instance.
                                        if (ClientDtaServiceFlow.errorConnNodeIpList.get(inst
                                                .getName() + inst.getInstId()) != null
                                                && !ClientDtaServiceFlow.errorConnNodeIpList
                                                .get(inst.getName() + inst.getInstId())
                                                .contains(ip + "," + port)) {
                                            // The failing ip,port is added once; the contains
                                            // check prevents duplicates.
                                            ClientDtaServiceFlow.errorConnNodeIpList.get(inst
                                                    .getName() + inst.getInstId()).add(
                                                    ip + "," + port);
                                        }
                                    } finally {
                                        // The busy mark is cleared whether the exchange succeeded
                                        // or failed.
                                        inst.setState(false);
                                        // With connection type 1 the link is closed after every
                                        // heartbeat. Otherwise it stays open and is checked before
                                        // the next one.
                                        if (dtaParam.getCnctType() == SystemParameter.DTAPARM_CNCTTYPE_SHORT) {
                                            inst.getComm().close();
                                        }

                                        // The log is written only when logging applies and a
                                        // heartbeat expression or format is configured.
                                        if ((null != heartbeatFMT)
                                                && (heartbeatTLog)
                                                && ((!StringTool.isNullOrEmpty(heartbeatFMT.getHeartbeatExpr()))
                                                || !StringTool.isNullOrEmpty(heartbeatFMT.getRequestHeartbeatFmt())
                                                || !StringTool.isNullOrEmpty(heartbeatFMT.getResponseHeartbeatFmt())
                                        )) {
                                            new BaseLog().writeLogToFile();
                                        }
                                        // Clears this thread's global variables, including what
                                        // the expressions set.
                                        GVarContainer.clearVar();
                                    }
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        // An interrupt from stop() ends the wait early; the loop then sees flag
                        // false and ends.
                        e.printStackTrace(BaseLog.getExpOut());
                    }
                }
            }
        }, "dta name " + this.dtaName + "handleHeartbeatFMT");
        // Started after listen(), so each thread reads the same dtaInstMap.
        thread.start();
    }

    @Override
    public void setDtaOrAlaName(String name) {
        // The name is set before init(), which uses it to find this DTA's parameters.
        this.dtaName = name;
    }

    @Override
    public void setParmVersion(String parmVersion) {
        // Consumed by init() and copied into each heartbeat's DtaInfo.
        this.currParmVersion = parmVersion;
    }

    @Override
    public void setResVersion(String resVersion) {
        // Consumed by init() to select the resource pool that fills resDTAMap.
        this.currResVersion = resVersion;
    }

    /**
     * Returns the live map itself, which is null before start() and empty after stop().
     */
    public Map<String, ClientDtaInst> getDtaInstMap() {
        return dtaInstMap;
    }

    @Override
    public String getDataPoolId() {
        return dataPoolId;
    }

    public ClientDtaServiceFlow getDtaServiceFlow() {
        return dtaServiceFlow;
    }

    public void setDtaServiceFlow(ClientDtaServiceFlow dtaServiceFlow) {
        // Must be called before start(), since every instance receives this flow when it is
        // created.
        this.dtaServiceFlow = dtaServiceFlow;
    }

    @Override
    public DtaInstInfo getDtaInstInfo(int type) {
        return null;
    }

    @Override
    public void releaseDtaInstInfo(int type, DtaInstInfo dtaInfo) {

    }

    /**
     * 批量注册本DTA中已开启的服务
     * 请求内容包括服务列表Services(SvrName、Name、Version)，
     * 以及协议类型ProtocolType、IfKeepAlive、URL、DTA和COM_TCP(HostName、Port)
     *
     * 若微服务框架标志为否(NO)或者DTA注册标志为否(NO)，则不调用
     */
    @Override
    @SuppressWarnings("unchecked")
    public void registSvcBat() {
        String svrName = null;
        // The registered services come from the run info's service count map, not from the
        // svcHashMap that initSvcHashMap fills.
        Map<String, DtaRunInfo> dtaRunInfoMap = RuntimePool.getInstance().getDtaInfoHashMap();
        DtaRunInfo dtaRunInfo = dtaRunInfoMap.get(this.dtaName);

        Map<String,ServiceCountInfo> svcInfoMap = dtaRunInfo.getSrvInfoHashMap();
        // Nothing is registered when the DTA has no service info.
        if (null == svcInfoMap || svcInfoMap.size() == 0) {
            return;
        }
        // Uses the parameter snapshot from init(), so it needs init() to have run.
        DtaParm dtaParm = admin.getDtaParmMap().get(this.dtaName);
        // Returns without sending anything unless the microservice framework and this DTA's
        // registration flag are both on.
        if (admin.isMicroSvcFrame() == false || dtaParm.isRegSvrFlag() == false) {
            return;
        }
        // 注册服务前处理的操作
        String regSvrExpr = dtaParm.getRegSvrExpr();
        if(!StringTool.isNullOrEmpty(regSvrExpr)) {
            // 解析执行表达式--注册服务前预处理,可放入TPID
            DtaInfo dtaInfo = DtaInfo.getInstance();
            // The pre-registration expression runs against the current DtaInfo's tpId.
            Expr.calc(regSvrExpr,dtaInfo.getTpId(), 0);
        }

        HashMap<String,Object> reqMap = new HashMap<String,Object>();
        List<Map> svcList = new ArrayList<Map>();
        Map<String, Object> svcMap = null;
        boolean flag  = false;
        IDistAgent distAgent;
        // The agent is looked up as the Spring bean named "distAgent".
        distAgent = (IDistAgent) SpringUtil.getBean("distAgent");
        Set<String> svcNames = svcInfoMap.keySet();
        ServiceCountInfo svcInfo;
        for(String svcName:svcNames){
            svcInfo = svcInfoMap.get(svcName);
            // Only services in state 1 are registered.
            if(svcInfo.getState() == 1){
                svcMap = new HashMap<String, Object>();
                // Registered name is "<dta>|<service>", e.g. "D1|S1".
                svrName = String.format("%s|%s",this.dtaName,svcName);
                svcMap.put("SvrName",svrName);
                // Each entry carries the service description as Name and the DTA parameter's
                // version.
                svcMap.put("Name", svcInfo.getSvcDesc());
                svcMap.put("Version",dtaParm.getVersion());
                svcList.add(svcMap);
                flag = true;
            }
        }
        // The Services list is always set, even when it ends up empty.
        reqMap.put("Services",svcList);
        // The local machine's IP and server port are advertised as the TCP address.
        MchParm mchParm = RuntimePool.getInstance().getMchParm();
        //只处理 COM_TCP 方式

        if (flag) {
            // With no service in state 1 the request still goes out, with an empty Services list
            // and no transport entries.
            HashMap<String, Object> com_tcp = new HashMap<String, Object>();
            reqMap.put("ProtocolType", "COM_TCP");
            //不保持连接
            reqMap.put("IfKeepAlive", "N");
            reqMap.put("URL", "");
            reqMap.put("DTA",dtaName);
            com_tcp.put("HostName", mchParm.getMchIP());
            com_tcp.put("Port", mchParm.getMchSvrPort());
            reqMap.put("COM_TCP", com_tcp);
        }
        // A single call registers every collected service under this DTA.
        distAgent.regMultiSvrAddr(reqMap,dtaName);
    }

    /**
     * 注册单个服务
     *
     */
    @Override
    @SuppressWarnings("unchecked")
    public void registSvc(String svcName) {
        // Unlike registSvcBat, this method checks the flags before reading the run info.
        Map<String, DtaRunInfo> dtaRunInfoMap = RuntimePool.getInstance().getDtaInfoHashMap();
        // Falls back to the current parameter pool when init() has not run.
        if (admin == null) {
            admin = PoolOperate.getParmPool().getEsadmin();
        }
        DtaParm dtaParm = admin.getDtaParmMap().get(this.dtaName);
        if (admin.isMicroSvcFrame() == false || dtaParm.isRegSvrFlag() == false) {
            return;
        }
        // 注册服务前处理的操作,注册服务前的判断
        String regSvrExpr = dtaParm.getRegSvrExpr();
        if(!StringTool.isNullOrEmpty(regSvrExpr)) {
            // 解析执行表达式--注册服务前预处理,可放入TPID
            DtaInfo dtaInfo = DtaInfo.getInstance();
            Expr.calc(regSvrExpr, dtaInfo.getTpId(), 0);
        }

        //从运行内存中获取服务信息
        DtaRunInfo dtaRunInfo = dtaRunInfoMap.get(this.dtaName);
        Map<String, ServiceCountInfo> svcInfoMap = dtaRunInfo.getSrvInfoHashMap();
        //获取不到服务信息时抛出异常
        if (svcInfoMap == null) {
            throw new BaseException("17005",new Object[]{ this.dtaName });
        }
        IDistAgent distAgent;
        distAgent = (IDistAgent) SpringUtil.getBean("distAgent");
        HashMap<String, Object> reqMap = new HashMap<String, Object>();
        String svrName = null;
        // The service is looked up by the given name in the runtime service count map.
        ServiceCountInfo svcInfo = svcInfoMap.get(svcName);
        //判断服务状态是否开启
        if (svcInfo.getState() == 1) {
            // Single registration fails with 17004 unless the service is in state 1. A missing
            // service info map fails with 17005.
            svrName = String.format("%s|%s", this.dtaName, svcName);
            reqMap.put("SvrName", svrName);
            reqMap.put("Version", dtaParm.getVersion());
            reqMap.put("Name", svcInfo.getSvcDesc());
            // Same address fields as the batch request, except that no DTA entry is added.
            MchParm mchParm = RuntimePool.getInstance().getMchParm();

            HashMap<String, Object> com_tcp = new HashMap<String, Object>();
            reqMap.put("ProtocolType", "COM_TCP");
            //不保持连接
            reqMap.put("IfKeepAlive", "N");
            reqMap.put("URL", "");
            com_tcp.put("HostName", mchParm.getMchIP());
            com_tcp.put("Port", mchParm.getMchSvrPort());
            reqMap.put("COM_TCP", com_tcp);
            // Registers a single service address under the DTA and service names.
            distAgent.regSvrAddr(reqMap, dtaName, svcName);
        } else {
            //服务注册被停止了抛出异常
            throw new BaseException("17004", new Object[] {svcName});
        }
    }

    @Override
    public void startInstMons() {
        // Runs on the caller's thread and blocks it until stopInstMons() is called, renaming that
        // thread first.
        Thread
                .currentThread()
                .setName(
                        this.dtaName + " moniter thread id is "
                                + Thread.currentThread().getId());

        // Set before the loop, so a stopInstMons() call made before this point is overwritten and
        // the loop still runs.
        monsFalg = true;
        // The DTA timeout is in seconds, and values of 0 or less become 35000 ms.
        long timeOut = this.resDTAMap.get(this.dtaName).getDtaParm()
                .getTimeOut() * 1000;
        if (timeOut <= 0)
            timeOut = 35000;
        while (this.monsFalg) {
            // 获取dta的实例信息
            DtaRunInfo runInfo = RuntimePool.getInstance()
                    .getDtaInfoHashMap().get(this.dtaName);
            // Nothing is checked on a pass where the DTA has no run info yet.
            if (null != runInfo) {
                Iterator<DtaInstInfo> instInfoIter = runInfo.getDtaInstHashMap()
                        .values().iterator();
                while (instInfoIter.hasNext()) {
                    DtaInstInfo instInfo = instInfoIter.next();
                    // Only instances whose state is 1 are considered for timeout.
                    if (1 == instInfo.getDtaInstState()) {
                        long instTimeOut = timeOut;
                        // 设置服务超时参数
                        if (!StringTool.isNullOrEmpty(instInfo.getSvcName())) {
                            // Looked up as a DTA resource under this DTA's name by the instance's
                            // current service name.
                            Service service = (Service) PoolOperate.getResData(
                                    this.dtaName, PoolOperate.DTA, instInfo.getSvcName());
                            // A service timeout applies to this instance only.
                            instTimeOut = ((service != null) && (service
                                    .getTimeOut() > 0)) ? service.getTimeOut() * 1000L
                                    : timeOut;
                        }
                        // 开始处理时间到现在的间隔
                        long elapsedTime = System.currentTimeMillis()
                                - instInfo.getBeginTime();
                        // Only state 1 instances are timed, measured from their begin time.
                        if (instTimeOut < elapsedTime) {
                            try {
                                // 将该实例重新提交到线程池
                                ClientDtaInst dtaInst = this.dtaInstMap
                                        .get(instInfo.getInstId() + "");
                                if (null != dtaInst) {
                                    // The same instance object is resubmitted to the pool before
                                    // the old thread is stopped in finally.
                                    this.threadPool.execute(dtaInst);
                                }
                                // Takes the run info of the timed-out thread by its id. It then
                                // copies it into the monitor thread's variables before the error
                                // fields and response are written.
                                DtaInfo dtaInfo = (DtaInfo) GVarContainer
                                        .getVar("Dta_Run_Info",
                                                instInfo.getThreadId());
                                // The timed-out thread's DtaInfo is stored as this thread's run
                                // info, so the response code below works on it.
                                GVarContainer.setVar("Dta_Run_Info", dtaInfo);
                                // 设置错误信息
                                CompSDO flowSDO = EPOper.getCompSDO(
                                        dtaInfo.getTpId(), "__PLAT_FLOW", 0);
                                flowSDO.setValue("__ERR_CODE", "10000");
                                flowSDO.setValue("__ERR_MSG", "目的DTA["
                                        + this.dtaName + "]实例["
                                        + instInfo.getInstId() + "]运行超时，强制停止!");
                                EPOper.put(dtaInfo.getTpId(),
                                        "__GDTA_FORMAT[0].__ERR_RET", "10000");
                                EPOper.put(dtaInfo.getTpId(),
                                        "__GDTA_FORMAT[0].__ERR_MSG", "目的DTA["
                                                + this.dtaName + "]实例["
                                                + instInfo.getInstId()
                                                + "]运行超时，强制停止!");
                                // A response is sent only when this DtaInfo reports
                                // isSendInnerRsped() true.
                                if (dtaInfo.isSendInnerRsped()) {
                                    // 返回通用内部错误
                                    dtaInfo.getDrqInfo().setDrqErrNo(3);
                                    try {
                                        // 发送响应
                                        if (dtaInfo.getState().intValue() != 0) {
                                            dtaInfo.getDrqInfo().setDrqErrNo(dtaInfo.getState());
                                        }
                                        // Sent through the shared service flow with this DTA's
                                        // resource definition.
                                        this.getDtaServiceFlow().sendInnerRsp(
                                                this.resDTAMap.get(this.dtaName));
                                    } catch (Exception e) {
                                        e.printStackTrace(BaseLog.getExpOut());
                                    } finally {
                                        // 将日志信息刷新到文件
                                        BaseLog log = new BaseLog();
                                        // The log is written to file whether or not sending the
                                        // response succeeded.
                                        log.writeLogToFile();
                                    }
                                }
                            } finally {
                                // Runs even if building the error response throws, so the old
                                // thread is always looked up and stopped when still alive.
                                Thread thread = this.findThread(instInfo.getThreadId());
                                if (null != thread && thread.isAlive()) {
                                    thread.stop();
                                }
                                // 清除线程全局变量
                                GVarContainer.clearVar();
                            }
                        }
                    }
                }
            }
            // Sleeps for timeOut ms between scans. stopInstMons() can cut this short.
            synchronized (this.monsLock) {
                try {
                    // A notify from stopInstMons() ends the wait early; an interrupt is printed
                    // and the loop goes on.
                    this.monsLock.wait(timeOut);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void stopInstMons() {
        // The flag is set and the notify sent under monsLock, which wakes a waiting monitor. The
        // loop then exits at its next check.
        synchronized (this.monsLock) {
            monsFalg = false;
            // notify() wakes the one thread waiting on monsLock, which is the monitor loop.
            monsLock.notify();

        }
    }

    /**
     * Walks thread groups outward from the caller's own group; a thread in an unrelated branch is
     * found only once the walk reaches a group that contains it.
     */
    protected Thread findThread(long threadId) {
        ThreadGroup group = Thread.currentThread().getThreadGroup();

        while (group != null) {
            // enumerate drops threads that do not fit, so the array has 20% spare. E.g. 10 active
            // threads gives 12 slots.
            Thread[] threads = new Thread[(int) (group.activeCount() * 1.2)];
            // The true argument makes enumerate include threads of all subgroups.
            int count = group.enumerate(threads, true);

            for (int i = 0; i < count; i++) {
                // Only the first count slots are filled, so the loop stops there instead of at the
                // array length.
                if (threadId == threads[i].getId())
                    return threads[i];
            }

            // Searches each enclosing group and its subgroups up to the root. It returns null when
            // no thread has the id.
            group = group.getParent();
        }

        // Reached only when no group up to the root holds a thread with this id.
        return null;
    }
}
