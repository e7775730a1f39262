/*
 * Runs one adapter on one machine as a pool of AlaInst workers whose size follows the queued
 * request load. The caller constructs it with the machine name, sets the adapter name and the
 * parameter and resource versions, then calls init, which reads the instance count and maximum
 * from the versioned parameter pool, and start, which publishes queue state to RuntimePool,
 * creates the ThreadPoolExecutor, launches the initial instances and starts the listener thread.
 * The listener adds or removes at most one level-1 instance per scan. stop clears the flags, waits
 * for every instance to leave its run loop and shuts the pool down; restart is stop followed by
 * start.
 */
package com.seltaza.starring.dta;

import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.dta.plugin.DtaRunProcess;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.PrioMch;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.QueueStateInfo;
import com.seltaza.starring.util.SystemWait;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Ala implements IDTA {
    /**
     * Read by the listener thread on every loop; stop clears it to end that loop.
     */
    private volatile Boolean flag = true;
    private Thread thread;
    private int corePoolSize;
    private int maximumPoolSize;
    private ThreadPoolExecutor threadPool;
    /**
     * Keyed by instance number as a string; created lazily in start and shared with the listener
     * thread, which adds and removes entries.
     */
    private Map<String,AlaInst> alaInstMap = null;
    private String mchName;
    /**
     * Requested once per Ala object at construction, with type 2 and no name, and returned by
     * getDataPoolId.
     */
    private String dataPoolId = DataPoolManager.requestEpId(2, null);
    private String alaName;
    private String currResVersion;
    private String currParmVersion;
    private ESAdmin admin ;


    @Override
    public void init() throws BaseException {
        // Needs alaName and currParmVersion set first; a missing adapter or machine entry throws
        // NullPointerException here.
        admin= PoolOperate.getParmPoolByVersion(currParmVersion).getEsadmin();
        DtaParm dtaParm = admin.getDtaParmMap().get(alaName);
        DtaMch dtaMch = dtaParm.getDtaMchMap().get(mchName);
        this.corePoolSize = dtaMch.getInstNum();
        this.maximumPoolSize = dtaMch.getMaxInst();
    }

    public Ala(String machName) {
    	this.mchName=machName;
    }

    @Override
    public void start() throws BaseException {
        // Relies on init having set admin, corePoolSize and maximumPoolSize.
        DtaParm dtaParm = admin.getDtaParm(alaName);
        Map<String, DtaMch> mchMap = dtaParm.getDtaMchMap();
        Map<String, DtaRunInfo> dtaRunInfoMap = RuntimePool.getInstance().getDtaInfoHashMap();
        DtaRunInfo dtaRunInfo = dtaRunInfoMap.get(alaName);
        // Three QueueStateInfo records (request, response and machine, types 1 to 3) are stored on
        // the adapter's DtaRunInfo; the request record also carries counts for priorities 1 to 5,
        // and each reports the configured instance count as its thread number.
        QueueStateInfo reqInfo = new QueueStateInfo();
        reqInfo.setQueueName(alaName + "req");
        reqInfo.setQueueType(1);
        reqInfo.setMessageNum(DRQ.getMsgGroup(alaName).getRequestCount());
        reqInfo.setPrio1(DRQ.getMsgGroup(alaName).getRequestCount((short) 1));
        reqInfo.setPrio2(DRQ.getMsgGroup(alaName).getRequestCount((short) 2));
        reqInfo.setPrio3(DRQ.getMsgGroup(alaName).getRequestCount((short) 3));
        reqInfo.setPrio4(DRQ.getMsgGroup(alaName).getRequestCount((short) 4));
        reqInfo.setPrio5(DRQ.getMsgGroup(alaName).getRequestCount((short) 5));
        reqInfo.setThreadNum(mchMap.get(mchName).getInstNum());
        reqInfo.setState(0);
        dtaRunInfo.setReqInfo(reqInfo);
        QueueStateInfo rspInfo = new QueueStateInfo();
        rspInfo.setQueueName(alaName + "rsq");
        rspInfo.setQueueType(2);
        rspInfo.setMessageNum(DRQ.getMsgGroup(alaName).getResponseCount());
        rspInfo.setThreadNum(mchMap.get(mchName).getInstNum());
        rspInfo.setState(0);
        dtaRunInfo.setRspInfo(rspInfo);
        QueueStateInfo machInfo = new QueueStateInfo();
        machInfo.setQueueName(alaName + "mch");
        machInfo.setQueueType(3);
        machInfo.setMessageNum(DRQ.getMsgGroup(alaName).getResponseCount());
        machInfo.setThreadNum(mchMap.get(mchName).getInstNum());
        machInfo.setState(0);
        dtaRunInfo.setMachInfo(machInfo);
        // Queue capacity is the mean of maximum and core, rounded down: core 4 and max 10 give 7.
        // A result of 0, as with core 0 and max 1, makes ArrayBlockingQueue throw
        // IllegalArgumentException.
        BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>((maximumPoolSize + corePoolSize) / 2);
        // A task refused by a full pool and queue is only logged as error 10005 and never run.
        RejectedExecutionHandler handler = new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                ErrLog errLog = new ErrLog();
                errLog.errlog("10005");
            }
        };

        // Threads above the core size are let go after 3 idle seconds.
        threadPool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 3, TimeUnit.SECONDS, workQueue, Executors.defaultThreadFactory(),handler);
        Map<Long, DtaInstInfo> dtaInstInfoMap = dtaRunInfo.getDtaInstHashMap();
        PrioMch prioMch = dtaParm.getPrioMchMap().get(mchName);
        // With a priority map, each listed instance number becomes an AlaInst at the level of its
        // list, 1 to 5, so the instance count comes from the lists rather than corePoolSize;
        // numbers must parse as integers or start throws NumberFormatException.
        if (prioMch != null) {
            for(int i =1;i<=5;i++){
                String[] instnos = null;
                if(i==1){
                    instnos = prioMch.getInstNo1();
                }else if(i==2){
                    instnos = prioMch.getInstNo2();
                }else if(i==3){
                    instnos = prioMch.getInstNo3();
                }else if(i==4){
                    instnos = prioMch.getInstNo4();
                }else if(i==5){
                    instnos = prioMch.getInstNo5();
                }
                if(instnos!=null && instnos.length>0){
                    for(String instno : instnos){
                    // Each instance is recorded twice, in alaInstMap under its number string and
                    // in DtaInstHashMap under the same number as a long, marked FREE with its
                    // priority, before it is submitted and its record state created.
                    AlaInst alaInst = new AlaInst(alaName, i,mchName,currResVersion,Integer.parseInt(instno));
                    if (alaInstMap == null) {
                        alaInstMap = new HashMap<String, AlaInst>();
                    }
                    alaInstMap.put(instno, alaInst);
                    DtaInstInfo dtaInstInfo = new DtaInstInfo();
                    dtaInstInfo.setInstId(Integer.parseInt(instno));
                    dtaInstInfo.setDtaName(alaName);
                    dtaInstInfo.setDtaInstState(DtaInstInfo.FREE);
                    dtaInstInfo.setPrio(i);
                    dtaInstInfoMap.put(Long.parseLong(instno), dtaInstInfo);
                    threadPool.execute(alaInst);
                    DtaRunProcess.createRecState(alaName, Long.parseLong(instno), i, 1);
                    }
                }
            }
        }else{
            // Without a priority map, instances 1 through corePoolSize are created, all at level
            // and priority 1.
            for (int i = 1; i <= corePoolSize; i++) {
                AlaInst alaInst = new AlaInst(alaName, 1,mchName,currResVersion,i);
                if (alaInstMap == null) {
                    alaInstMap = new HashMap<String, AlaInst>();
                }
                alaInstMap.put(i + "", alaInst);
                DtaInstInfo dtaInstInfo = new DtaInstInfo();
                dtaInstInfo.setInstId(i);
                dtaInstInfo.setDtaName(alaName);
                dtaInstInfo.setDtaInstState(DtaInstInfo.FREE);
                dtaInstInfo.setPrio(1);
                dtaInstInfoMap.put((long) i, dtaInstInfo);
                threadPool.execute(alaInst);

                DtaRunProcess.createRecState(alaName, Long.valueOf(i), 1, 1);
            }
        }
        // The listener starts only after the initial instances are submitted.
        this.flag = true;
        this.listen();
        System.out.println("适配器-----" + this.alaName + "----启动成功!最小实例 数--[" + corePoolSize + "]--最大实例数--[" + maximumPoolSize + "]");
    }

    @Override
    public void stop() throws BaseException {
        // Clearing flag ends the listener loop at its next check.
        this.flag = false;
        SystemWait.interruptAndJoin(thread);
        Iterator<Entry<String, AlaInst>> iterator = alaInstMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, AlaInst> entry = iterator.next();
            AlaInst alaInst = entry.getValue();
            // Each instance is asked to stop through its flag, and its thread is passed to
            // popRequest on the adapter's request group.
            alaInst.setFlag(false);
            DRQ.getMsgGroup(alaName).popRequest(alaInst.getThread());
        }
        Map<String, DtaRunInfo> map = RuntimePool.getInstance().getDtaInfoHashMap();
        DtaRunInfo dtaRunInfo = map.get(alaName);
        // set is a live view of alaInstMap, so removing entries here also empties the map; the
        // loop spins without pausing until every instance reports state false, marking each STOP
        // in DtaInstHashMap. Removals are gathered in temp and applied after each pass, since
        // removing during the for-each would throw ConcurrentModificationException.
        Set<Entry<String, AlaInst>> set = alaInstMap.entrySet();
        List<Entry<String, AlaInst>> temp = new ArrayList<Entry<String, AlaInst>>();
        // wait until every instance has left its run loop
        do {
            for (Entry<String, AlaInst> e : set) {
                AlaInst alaInst = e.getValue();
                if (!alaInst.isState()) {
                    temp.add(e);
                    dtaRunInfo.getDtaInstHashMap().get(alaInst.getInstId()).setDtaInstState(DtaInstInfo.STOP);
                }
            }
            for (Entry<String, AlaInst> e : temp) {
                set.remove(e);
            }
            temp.clear();
        } while (!set.isEmpty());
        threadPool.shutdown();
    }

    @Override
    public void restart() throws BaseException {
        // start makes new instances, a new pool and a new listener, refilling the alaInstMap that
        // stop emptied.
        this.stop();
        this.start();
    }

    @Override
    public DtaInstInfo getDtaInstInfo(int prio) {
        return null;
    }

    @Override
    public void registSvcBat() {

    }

    @Override
    public void registSvc(String svcname) {

    }

    @Override
    public void releaseDtaInstInfo(int i, DtaInstInfo tempInstInfo) {

    }

    @Override
    public void startInstMons() {

    }

    @Override
    public void stopInstMons() {

    }

    @Override
    public void listen() throws BaseException {
        // object is local to this method and never notified, so each wait lasts the full scan time
        // unless interrupted; an interrupt lands in the catch below and the loop then rechecks
        // flag.
        final Object object = new Object();
        thread = new Thread(new Runnable() {

            @Override
            public void run() {
                Map<Long, DtaInstInfo> dtaInstInfoMap = RuntimePool.getInstance().getDtaInfoHashMap()
                        .get(alaName).getDtaInstHashMap();
                while (flag) {
                    try {
                        // Limits are reread from the current parameter pool on every scan, not
                        // from the version used by init.
                        ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
                        DtaParm dtaParm = admin.getDtaParmMap().get(Ala.this.alaName);
                        DtaMch dtaMch = dtaParm.getDtaMchMap().get(Ala.this.mchName);
                        int corePoolSize = dtaMch.getInstNum();
                        int maximumPoolSize = dtaMch.getMaxInst();

                        synchronized (object) {
                            object.wait(admin.getScanTime() * 1000);
                            if (!flag) {
                                break;
                            }
                        }

                        // The request count is compared with the pool's current core size, which
                        // moves by one per scan: with instance count 2, maximum 4 and 6 queued
                        // requests, the core grows 2, 3, 4 over three scans and then stays.
                        int count = DRQ.getMsgGroup(alaName).getRequestCount();
                        // grow the pool when requests exceed the running instances
                        if (count > threadPool.getCorePoolSize() && threadPool.getCorePoolSize() < maximumPoolSize) {
                            Iterator<Entry<Long, DtaInstInfo>> iterator = dtaInstInfoMap.entrySet().iterator();

                            // This local flag shadows the field that ends the loop; it only
                            // records whether a stopped instance was reused.
                            boolean flag = false;
                            while (iterator.hasNext()) {
                                java.util.Map.Entry<Long, DtaInstInfo> e = iterator.next();
                                DtaInstInfo dii = e.getValue();
                                // A stopped priority-1 instance is reused first, keeping its id,
                                // before any new id is made.
                                if (dii.getDtaInstState() == DtaInstInfo.STOP && dii.getPrio() == 1) {
                                    dii.setDtaInstState(DtaInstInfo.FREE);
                                    DtaRunProcess.createRecState(Ala.this.alaName,dii.getInstId(),1,1);
                                    AlaInst alaInst = new AlaInst(Ala.this.alaName, 1,mchName,currResVersion,(int)dii.getInstId());
                                    alaInstMap.put(dii.getInstId()+"",alaInst);
                                    threadPool.execute(alaInst);
                                    threadPool.setCorePoolSize(threadPool.getCorePoolSize() + 1);
                                    flag = true;
                                    break;
                                }
                            }
                            if (!flag) {
                                // New ids start above the configured instance count and skip ids
                                // already in the map: with instance count 3 and ids 1 to 5
                                // present, instId tries 4 and 5 and settles on 6.
                                int instId = corePoolSize;

                                do {
                                    instId++;
                                } while (dtaInstInfoMap.containsKey((long) instId));
                                AlaInst alaInst = new AlaInst(Ala.this.alaName, 1,mchName,currResVersion,instId);
                                alaInstMap.put(instId+"",alaInst);
                                DtaInstInfo dtaInstInfo = new DtaInstInfo();
                                dtaInstInfo.setInstId(instId);
                                dtaInstInfo.setDtaName(Ala.this.alaName);
                                dtaInstInfo.setDtaInstState(DtaInstInfo.FREE);
                                dtaInstInfo.setPrio(1);
                                dtaInstInfoMap.put((long)instId, dtaInstInfo);
                                DtaRunProcess.createRecState(Ala.this.alaName,(long)instId,1,1);
                                threadPool.execute(alaInst);
                                alaInstMap.put(instId+"",alaInst);
                                threadPool.setCorePoolSize(threadPool.getCorePoolSize() + 1);
                            }
                        }
                        // shrink the pool back towards the configured instance count
                        else if (count < threadPool.getCorePoolSize() && threadPool.getCorePoolSize() > corePoolSize ) {

                            // Takes the first level-1 instance in HashMap iteration order, which
                            // is not by id; the listener spins until that instance's state turns
                            // false, then drops it, lowers the core size and marks it STOP.
                            Iterator<Entry<String, AlaInst>> iterator = alaInstMap.entrySet().iterator();
                            while (iterator.hasNext()) {
                                java.util.Map.Entry<String, AlaInst> e = iterator.next();
                                AlaInst alaInst = e.getValue();
                                if (alaInst.getLevel() == 1) {
                                    alaInst.setFlag(false);
                                    DRQ.getMsgGroup(alaName).popRequest(alaInst.getThread());
                                    while (alaInst.isState()) {
                                    }
                                    alaInstMap.remove(alaInst.getInstId()+"");
                                    threadPool.setCorePoolSize(threadPool.getCorePoolSize() - 1);

                                    DtaInstInfo dtaInstInfo = dtaInstInfoMap.get(alaInst.getInstId());
                                    dtaInstInfo.setDtaInstState(DtaInstInfo.STOP);
                                    break;
                                }
                            }
                        }
                    }catch (Exception e) {
                    	// A failure in one scan is printed and the loop goes on to the next scan.
                    	e.printStackTrace(BaseLog.getExpOut());
                    }
                }
            }
        },"ala name " + alaName +"listen");
        this.thread.start();
    }

    @Override
    public void setDtaOrAlaName(String name) {
        this.alaName = name;
    }

    public void setParmVersion(String parmVersion) {
        this.currParmVersion = parmVersion;
    }

    public void setResVersion(String reaVersion) {
        this.currResVersion = reaVersion;
    }

    public Map<String, AlaInst> getAlaInstMap() {
        return alaInstMap;
    }

    @Override
    public String getDataPoolId() {
        return dataPoolId;
    }

    public ThreadPoolExecutor getThreadPool() {
        return threadPool;
    }

}
