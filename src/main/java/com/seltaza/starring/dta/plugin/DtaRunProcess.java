/*
 * Records the running statistics of DTA plugins in the map that RuntimePool returns, keyed by DTA
 * name, where each DtaRunInfo holds per-instance DtaInstInfo, per-service ServiceCountInfo and
 * per-node NodeCountInfo records, plus request-keyed maps for calls made in two legs. Each begin
 * method raises transaction and unfinished counts, and its matching end method lowers the
 * unfinished count and adds success or failure, elapsed milliseconds and extreme durations. The
 * pairs are setInstInfoBeginState/setInstInfoEndState, beginRecStat/endRecStat,
 * beginRecStat2/endRecStat2 and beginNodeInfo/endNodeInfo, while getInstInfo and releaseInstInfo
 * take and return pooled instances. Read methods copy the records out, and closeJDBC closes JDBC
 * objects held by DtaInfo.
 */
package com.seltaza.starring.dta.plugin;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.distagent.IDistAgent;
import com.seltaza.starring.distagent.ServiceAddress;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.jdbc.JDBCExecuter;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.mons.tran.TranInfo;
import com.seltaza.starring.mons.tran.TranInfoManager;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.NodeCountInfo;
import com.seltaza.starring.struct.dta.QueueStateInfo;
import com.seltaza.starring.struct.dta.RuntimeCountInfo;
import com.seltaza.starring.struct.dta.ServiceCountInfo;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;
import com.seltaza.starring.util.TypeConversion;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * 插件参数统计处理
 * 
 */
public class DtaRunProcess {

    /**
     * 取一个空闲DTA实例.
     * 
     * @param dtaName
     *            - DTA名称
     * 
     * @return 可用的dtaInst对象
     */
    public static DtaInstInfo getInstInfo(String dtaName) {
        // Takes an idle pooled instance of the named DTA and marks it busy for the calling thread.
        // The caller later hands it back through releaseInstInfo, which finds the pool again
        // through the DTA name written on the instance below.
        TransLog.getInstance().info("取一个空闲实例", new Object[0]);

        Map<String, DtaRunInfo> dtaMap = RuntimePool.getInstance()
                .getDtaInfoHashMap();

        DtaRunInfo dtaRun = dtaMap.get(dtaName);
        DtaInstInfo info = null;

        // A DTA with no runtime entry fails with 11214 before the pool is touched, and the DTA
        // name is the only message parameter.
        if (dtaRun == null) {
            // DTA运行信息缺失: @param1
            throw new BaseException("11214", new Object[] { dtaName });
        }
        // A null from getIdleDtaInst means the pool has nothing free at this moment; that is
        // reported at once as 11240 rather than waited on.
        info = dtaRun.getIdleDtaInst();
        if (null == info) {
            throw new BaseException("11240", new Object[] { dtaName });
        }
        // The DTA name is stored on the instance so that releaseInstInfo and setInstInfoBeginState
        // can find the DtaRunInfo again from the instance alone.
        info.setDtaName(dtaName);
        // setInstInfoEndState subtracts this begin time from the current time to get the elapsed
        // milliseconds of the call.
        info.setBeginTime(System.currentTimeMillis());
        info.setDtaInstState(DtaInstInfo.BUSY);
        // Transaction and unfinished counts of the instance rise by one here; only
        // setInstInfoEndState lowers the unfinished count again, so an instance taken but never
        // ended stays counted as unfinished.
        info.setTranNum(info.getTranNum() + 1);
        info.setUnfinishedNum(info.getUnfinishedNum() + 1);
        info.setThreadId(Thread.currentThread().getId());
        return info;
    }

    /**
     * 释放实例.
     * 
     * @param info
     *            实例
     */
    public static void releaseInstInfo(DtaInstInfo info) {
        // Puts the instance back into its DTA's idle pool. It changes no counter and no state, so
        // the FREE state and the lowered unfinished count come from setInstInfoEndState, which is
        // expected to run before this.
        TransLog.getInstance().info("释放实例", new Object[0]);
        Map<String, DtaRunInfo> dtaMap = RuntimePool.getInstance()
                .getDtaInfoHashMap();
        // Precondition: the DTA named on the instance must still have a runtime entry, because the
        // result of this lookup is used without a null check.
        DtaRunInfo dtaRun = dtaMap.get(info.getDtaName());
        dtaRun.addIdleDtaInst(info);
    }

    /**
     * 设置实例的开始事件
     * 
     * @param info
     *            - dta实例
     * @param svcName
     *            - 服务名称
     * @param prio
     * @param type
     */
    public static void setInstInfoBeginState(DtaInstInfo info, String svcName,
            int prio, int type) {

        // Binds an instance taken by getInstInfo to a service and counts one more transaction for
        // that service and for the DTA as a whole; setInstInfoEndState takes the unfinished counts
        // down again.
        TransLog.getInstance().info("设置实例的开始事件", new Object[0]);

        Map<String, DtaRunInfo> dtaMap = RuntimePool.getInstance()
                .getDtaInfoHashMap();

        DtaRunInfo dtaRun = dtaMap.get(info.getDtaName());

        // The type stored here is not read again in this method; setInstInfoEndState receives its
        // own type argument that decides whether time is held (2) or completed (3).
        info.setPrio(prio);
        info.setType(type);
        info.setSvcName(svcName);

        Map<String, ServiceCountInfo> svcMap = dtaRun.getSrvInfoHashMap();
        // Precondition: the service entry must already exist in the DTA's service map, because
        // nothing here creates it and synchronizing on a missing entry fails.
        ServiceCountInfo svcInfo = svcMap.get(svcName);
        // Each counter update is a read-modify-write done inside the lock of the object that owns
        // the counter, the same service and DTA objects that the end methods lock.
        synchronized (svcInfo) {
            svcInfo.setTranNum(svcInfo.getTranNum() + 1);
            svcInfo.setUnfinishedNum(svcInfo.getUnfinishedNum() + 1);
        }
        synchronized (dtaRun) {
            dtaRun.setTranNum(dtaRun.getTranNum() + 1);
            dtaRun.setUnfinishedNum(dtaRun.getUnfinishedNum() + 1);
        }

    }

    /**
     * 设置实例的结束事件
     * 
     * @param info
     *            - dta实例
     * @param dtaName
     *            - dta的名称
     * @param reqId
     * @param state
     *            - 状态信息
     * @param type
     */
    public static void setInstInfoEndState(DtaInstInfo info, String dtaName,
            String reqId, int state, int type) {

        // Ends a call started through getInstInfo and setInstInfoBeginState. It books the instance
        // statistics, then the service and DTA statistics, where type 2 and type 3 split one
        // request into two legs whose times are added together.
        TransLog.getInstance().info("设置实例的结束事件", new Object[0]);

        Map<String, DtaRunInfo> dtaMap = RuntimePool.getInstance()
                .getDtaInfoHashMap();

        // The DTA is found by the dtaName argument, not by the name stored on the instance, so
        // both must name the same DTA for instance and aggregate counters to agree.
        DtaRunInfo dtaRun = dtaMap.get(dtaName);

        long time = System.currentTimeMillis();
        // Elapsed milliseconds since the begin time set in getInstInfo; for example a begin time
        // of 1000 and a current time of 1250 give 250.
        long tempTime = time - info.getBeginTime();
        // The service name is read before the lock block below clears it on the instance;
        // afterwards the instance no longer shows which service it served.
        String svcName = info.getSvcName();

        synchronized (info) {
            // processTime takes every call's time while tranProcessTime takes only successful
            // calls, so their difference is the time spent on failed calls.
            info.setProcessTime(info.getProcessTime() + tempTime);
            if (state == 0) {
                info.setSucessdNum(info.getSucessdNum() + 1);
                info.setTranProcessTime(info.getTranProcessTime() + tempTime);

                if (tempTime > info.getMaxProcessTime()) {
                    info.setMaxProcessTime(tempTime);
                }
                // A minimum of zero or below counts as not yet set, so the first successful call
                // always sets it; for example with a minimum of 0, a call of 250 sets 250 and a
                // later call of 180 lowers it to 180.
                if (info.getMinProcessTime() == 0
                        || info.getMinProcessTime() < 0.0001
                        || info.getMinProcessTime() > tempTime) {
                    info.setMinProcessTime(tempTime);
                }
            } else {
                info.setFailedNum(info.getFailedNum() + 1);
            }
            info.setUnfinishedNum(info.getUnfinishedNum() - 1);
            // State and counters change inside one lock on the instance, so a reader that also
            // locks the instance sees the FREE state together with the final counts.
            info.setDtaInstState(DtaInstInfo.FREE);
            info.setSvcName("");
        }

        Map<String, ServiceCountInfo> svcMap = dtaRun.getSrvInfoHashMap();
        ServiceCountInfo svcInfo = svcMap.get(svcName);
        // For type 3 the time held by an earlier successful type 2 leg for the same request id and
        // service is added; if getReqTime yields 40 and this leg took 25, then 65 is booked.
        if (type == 3) {
            tempTime = tempTime + dtaRun.getReqTime(reqId, svcName);
        }
        if (state == 0) {
            // A successful type 2 leg only stores its time for the later type 3 leg; it adds no
            // success and leaves the unfinished counts raised so the request stays open.
            if (type == 2) {
                dtaRun.addReqTime(reqId, svcName, tempTime);
            } else {
                synchronized (svcInfo) {
                    svcInfo.setSucessdNum(svcInfo.getSucessdNum() + 1);
                    svcInfo.setTranProcessTime(svcInfo.getTranProcessTime()
                            + tempTime);
                    if (tempTime > svcInfo.getMaxProcessTime()) {
                        svcInfo.setMaxProcessTime(tempTime);
                    }
                    // The service and DTA minimums use the same not-yet-set rule as the instance
                    // minimum, a stored value below 0.0001 being replaced by the current time.
                    if (svcInfo.getMinProcessTime() < 0.0001
                            || svcInfo.getMinProcessTime() > tempTime) {
                        svcInfo.setMinProcessTime(tempTime);
                    }
                }
                synchronized (dtaRun) {
                    dtaRun.setSucessdNum(dtaRun.getSucessdNum() + 1);
                    dtaRun.setTranProcessTime(dtaRun.getTranProcessTime()
                            + tempTime);
                    if (tempTime > dtaRun.getMaxProcessTime()) {
                        dtaRun.setMaxProcessTime(tempTime);
                    }
                    if (dtaRun.getMinProcessTime() < 0.0001
                            || dtaRun.getMinProcessTime() > tempTime) {
                        dtaRun.setMinProcessTime(tempTime);
                    }
                }
            }
        } else {
            // A failure is counted at service and DTA level for any type, including type 2, so a
            // failed first leg closes the request at once instead of waiting for a second leg.
            synchronized (svcInfo) {
                svcInfo.setFailedNum(svcInfo.getFailedNum() + 1);
            }
            synchronized (dtaRun) {
                dtaRun.setFailedNum(dtaRun.getFailedNum() + 1);
            }
        }
        // Every case except a successful type 2 leg finishes the request: unfinished counts drop
        // by one, the time (combined for type 3) is added and the held time is removed; a failed
        // 30 ms type 2 leg adds one failure, drops unfinished by one and adds 30 to processTime.
        if (!(type == 2 && state == 0)) {
            synchronized (svcInfo) {
                svcInfo.setUnfinishedNum(svcInfo.getUnfinishedNum() - 1);
                svcInfo.setProcessTime(svcInfo.getProcessTime() + tempTime);
            }
            synchronized (dtaRun) {
                dtaRun.setUnfinishedNum(dtaRun.getUnfinishedNum() - 1);
                dtaRun.setProcessTime(dtaRun.getProcessTime() + tempTime);
            }
            dtaRun.removeReqTime(reqId, svcName);
        }
    }

    /**
     * 启动时间
     * 
     * @return 启动时间
     */
    public static String getStartTime() {
        // Returns the begin time of the instance that the current DtaInfo describes, looked up
        // through that DtaInfo's DTA name and instance id.
        DtaInfo dtaInfo = DtaInfo.getInstance();

        Map<String, DtaRunInfo> dtaMap = RuntimePool.getInstance()
                .getDtaInfoHashMap();

        DtaRunInfo dtaRun = dtaMap.get(dtaInfo.getDtaName());
        // An unknown instance id gives an empty string, but the DTA entry itself must exist
        // because it is used without a null check.
        DtaInstInfo info = dtaRun.getDtaInstHashMap().get(dtaInfo.getInstId());
        String time = "";
        if (info != null) {
            try {
                // Date.toString renders the stored milliseconds in the JVM's default time zone;
                // any exception while building the text also yields an empty string.
                time = new Date(info.getBeginTime()).toString();
            } catch (Exception e) {
                time = "";
            }
        }
        return time;
    }

    /**
     * 处理时间
     * 
     * @return 处理时间
     */
    public static long getProcessTime() {
        // Returns the milliseconds between the current instance's begin time and now, or 0 when
        // the instance is not registered; the value keeps growing until the next begin call resets
        // that begin time.
        DtaInfo dtaInfo = DtaInfo.getInstance();

        Map<String, DtaRunInfo> dtaMap = RuntimePool.getInstance()
                .getDtaInfoHashMap();

        DtaRunInfo dtaRun = dtaMap.get(dtaInfo.getDtaName());
        DtaInstInfo info = dtaRun.getDtaInstHashMap().get(dtaInfo.getInstId());
        long tempTime = 0;
        if (info != null) {

            long time = System.currentTimeMillis();

            try {
                tempTime = time - info.getBeginTime();
            } catch (Exception e) {
                e.printStackTrace(BaseLog.getExpOut());
                tempTime = 0;
            }
        }
        return tempTime;
    }

    /**
     * 创建dta插件的实例信息
     * 
     * @param dtaName
     *            - DTA名称
     * @param instId
     *            - 实例ID
     * @param prio
     * @param type
     */
    public static void createRecState(String dtaName, long instId, int prio,
            int type) {
        // Registers an instance under its id or reuses the existing record, then sets its DTA, id,
        // priority, type and FREE state without touching any counter, so the totals of a reused id
        // carry over.
        try {
            Map<String, DtaRunInfo> dtaMap = RuntimePool.getInstance()
                    .getDtaInfoHashMap();
            DtaRunInfo dtaRun = dtaMap.get(dtaName);
            DtaInstInfo info = null;
            if (dtaRun == null) {
                // DTA运行信息缺失: @param1
                throw new BaseException("11214", new Object[] { dtaName });
            }

            Map<Long, DtaInstInfo> instMap = dtaRun.getDtaInstHashMap();
            // The map is keyed by the boxed long instance id; an id seen before keeps its record
            // and its accumulated statistics.
            info = instMap.get(instId);

            if (info == null) {
                info = new DtaInstInfo();
                instMap.put(instId, info);
            }
            info.setDtaName(dtaName);
            info.setInstId(instId);
            info.setPrio(prio);
            info.setDtaInstState(DtaInstInfo.FREE);
            info.setType(type);

        } catch (Exception e) {
            // Every failure, including the 11214 thrown above, is printed and then wrapped as
            // 11222, so callers only ever see that code from this method.
            e.printStackTrace(BaseLog.getExpOut());
            // DTA名称：@param1 系统内部异常e：@param2
            throw new BaseException("11222", e, new Object[] { dtaName });
        }

    }

    /**
     * 开始记录请求信息.
     * 
     * @param dtaName
     *            - dta的名称
     * @param svcName
     *            - 服务名称
     * @param instId
     *            - 实例id
     * @param prio
     * @param reqId
     * @param type
     */
    public static void beginSrcRecStat(String dtaName, String svcName,
            long instId, int prio, String reqId, int type) {

        // Counts the start of a call like beginRecStat, but it does not set a begin time and takes
        // no concurrency slot; endRecStat then measures from whatever begin time the instance
        // already holds and releases a slot only if one was recorded.
        TransLog.getInstance().info("开始记录运行池信息", new Object[0]);
        Map<String, DtaRunInfo> dtaMap = RuntimePool.getInstance()
                .getDtaInfoHashMap();
        DtaRunInfo dtaRun = dtaMap.get(dtaName);
        DtaInstInfo info = null;
        if (dtaRun == null) {
            // DTA运行信息缺失: @param1
            throw new BaseException("11214", new Object[] { dtaName });
        }
        Map<Long, DtaInstInfo> instMap = dtaRun.getDtaInstHashMap();
        // An empty map and a missing id both end with a new record stored under instId; the size
        // check only skips the lookup in the empty case.
        if (instMap.size() == 0) {
            info = new DtaInstInfo();
            instMap.put(instId, info);
        } else {
            info = instMap.get(instId);
            if (info == null) {
                info = new DtaInstInfo();
                instMap.put(instId, info);
            }
        }

        info.setType(type);
        info.setDtaName(dtaName);
        info.setSvcName(svcName);
        info.setInstId(instId);
        info.setPrio(prio);
        // The thread id is overwritten on every begin, so it names the last thread that started a
        // call on this instance.
        info.setThreadId(Thread.currentThread().getId());
        // Busy state and the transaction and unfinished counts change together under the instance
        // lock, the same lock the end methods take when they reverse them.
        synchronized (info) {
            info.setDtaInstState(DtaInstInfo.BUSY);
            info.setTranNum(info.getTranNum() + 1);
            info.setUnfinishedNum(info.getUnfinishedNum() + 1);
        }
        Map<String, ServiceCountInfo> svcMap = dtaRun.getSrvInfoHashMap();
        // A DTA whose service map is still null gets an empty ConcurrentHashMap, installed while
        // holding the DTA lock.
        if (svcMap == null) {
            synchronized (dtaRun) {
                svcMap = new ConcurrentHashMap<String, ServiceCountInfo>();
                dtaRun.setSrvInfoHashMap(svcMap);
            }
        }
        ServiceCountInfo svcInfo = svcMap.get(svcName);
        // A new service entry is built under the map lock; its description is copied from the
        // configured Service of the DTA resource when both the DTA and the service are found, and
        // is otherwise left unset.
        if (svcInfo == null) {
            synchronized (svcMap) {
                svcInfo = new ServiceCountInfo();
                svcInfo.setServiceName(svcName);
                DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaName);
                if (null != dta) {
                    Service service = dta.getSrvHashMap().get(svcName);
                    if (null != service) {
                        svcInfo.setSvcDesc(service.getSvcDesc());
                    }
                }
                svcMap.put(svcName, svcInfo);
            }
        }
        synchronized (svcInfo) {
            // The service and DTA counts raised here are lowered again by endRecStat, which uses
            // the same service name to find the entry.
            svcInfo.setTranNum(svcInfo.getTranNum() + 1);
            svcInfo.setUnfinishedNum(svcInfo.getUnfinishedNum() + 1);
        }
        synchronized (dtaRun) {
            dtaRun.setTranNum(dtaRun.getTranNum() + 1);
            dtaRun.setUnfinishedNum(dtaRun.getUnfinishedNum() + 1);
        }

        // The DtaParm is only read when the microservice frame is enabled, because the && stops
        // first; a missing DtaParm matters only in that mode.
        ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
        DtaParm dtaParm = admin.getDtaParm(dtaName);
        // 微服务
        if (admin.isMicroSvcFrame() && dtaParm.isQualitySvr()) {
            IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");
            // In microservice mode with a quality server the agent is told that serving has begun;
            // endRecStat sends the matching respondSvrEnd with the call state.
            distAgent.respondSvrBegin();
        }
    }

    /**
     * 开始记录请求信息.
     * 
     * @param dtaName
     *            - dta的名称
     * @param svcName
     *            - 服务名称
     * @param instId
     *            - 实例id
     * @param prio
     * @param reqId
     * @param type
     */
    public static void beginRecStat(String dtaName, String svcName,
            long instId, int prio, String reqId, int type) {
        // Starts one call for endRecStat: it makes sure the instance and service records exist,
        // marks the instance busy with the current time as begin time, raises counts at instance,
        // service and DTA level, and finally takes a concurrency slot for the service.
        TransLog.getInstance().info("开始记录运行池信息", new Object[0]);
        Map<String, DtaRunInfo> dtaMap = RuntimePool.getInstance()
                .getDtaInfoHashMap();
        DtaRunInfo dtaRun = dtaMap.get(dtaName);
        DtaInstInfo info = null;
        if (dtaRun == null) {
            // DTA运行信息缺失: @param1
            throw new BaseException("11214", new Object[] { dtaName });
        }

        // Both an empty map and a missing id lead to a new record stored under instId, so the
        // first call of any instance registers it here.
        Map<Long, DtaInstInfo> instMap = dtaRun.getDtaInstHashMap();
        if (instMap.size() == 0) {
            info = new DtaInstInfo();
            instMap.put(instId, info);
        } else {
            info = instMap.get(instId);
            if (info == null) {
                info = new DtaInstInfo();
                instMap.put(instId, info);
            }
        }

        info.setType(type);
        info.setDtaName(dtaName);
        info.setSvcName(svcName);
        info.setInstId(instId);
        info.setPrio(prio);
        // This begin time is what endRecStat, getStartTime and getProcessTime measure from.
        info.setBeginTime(System.currentTimeMillis());
        info.setThreadId(Thread.currentThread().getId());
        synchronized (info) {
            info.setDtaInstState(DtaInstInfo.BUSY);
            info.setTranNum(info.getTranNum() + 1);
            info.setUnfinishedNum(info.getUnfinishedNum() + 1);
        }
        Map<String, ServiceCountInfo> svcMap = dtaRun.getSrvInfoHashMap();
        if (svcMap == null) {
            synchronized (dtaRun) {
                svcMap = new ConcurrentHashMap<String, ServiceCountInfo>();
                dtaRun.setSrvInfoHashMap(svcMap);
            }
        }
        // Missing service entries are created just as in beginSrcRecStat, with the description
        // taken from the DTA resource when it is found.
        ServiceCountInfo svcInfo = svcMap.get(svcName);
        if (svcInfo == null) {
            synchronized (svcMap) {
                svcInfo = new ServiceCountInfo();
                svcInfo.setServiceName(svcName);
                DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaName);
                if (null != dta) {
                    Service service = dta.getSrvHashMap().get(svcName);
                    if (null != service) {
                        svcInfo.setSvcDesc(service.getSvcDesc());
                    }
                }
                svcMap.put(svcName, svcInfo);
            }
        }
        synchronized (svcInfo) {
            svcInfo.setTranNum(svcInfo.getTranNum() + 1);
            svcInfo.setUnfinishedNum(svcInfo.getUnfinishedNum() + 1);
        }
        synchronized (dtaRun) {
            dtaRun.setTranNum(dtaRun.getTranNum() + 1);
            dtaRun.setUnfinishedNum(dtaRun.getUnfinishedNum() + 1);
        }

        // The concurrency check runs after all counters have been raised, so when it throws 11242
        // the counts raised above stay in place.
        ESAdmin esAdmin = PoolOperate.getParmPool().getEsadmin();
        // 服务计数器处理
        countSvcProcessing(esAdmin, dtaName, svcName);
    }

    /**
     * 请求报文入队.
     * 
     * @param dtaName
     *            - DTA名称
     * @param svcName
     *            - 服务名称
     * @param instId
     *            - 实例id
     * @param prio
     *            - 优先级
     * @param reqId
     * @param type
     *            - 类型
     */
    public static void beginRecStat2(String dtaName, String svcName,
            long instId, int prio, String reqId, int type) {

        // Starts a call that may be one leg of a two-leg request. Type 1 is counted as one whole
        // call; type 2 opens a request by adding per-request records under reqId plus svcName and
        // under reqId; any other type adds the second-leg records to those lists. endRecStat2 uses
        // the list sizes to tell the legs apart.
        TransLog.getInstance().info("开始记录运行池信息", new Object[0]);
        try {
            Map<String, DtaRunInfo> dtaMap = RuntimePool.getInstance()
                    .getDtaInfoHashMap();
            // Any failure in this block, including the 11214 below and a null service map, ends in
            // the catch and is rethrown as 11215 with the DTA and service names.
            DtaRunInfo dtaRun = dtaMap.get(dtaName);
            DtaInstInfo info = null;
            if (dtaRun == null) {
                // DTA运行信息缺失: @param1
                throw new BaseException("11214", new Object[] { dtaName });
            }

            Map<Long, DtaInstInfo> instMap = dtaRun.getDtaInstHashMap();
            if (instMap.size() == 0) {
                info = new DtaInstInfo();
                instMap.put(instId, info);
            } else {
                info = instMap.get(instId);
                if (info == null) {
                    info = new DtaInstInfo();
                    instMap.put(instId, info);
                }
            }

            // Unlike the other begin methods, the type is set only after the service branches
            // below.
            info.setDtaName(dtaName);
            info.setSvcName(svcName);
            info.setInstId(instId);
            info.setPrio(prio);
            info.setBeginTime(System.currentTimeMillis());
            info.setThreadId(Thread.currentThread().getId());
            synchronized (info) {
                info.setDtaInstState(DtaInstInfo.BUSY);
                info.setTranNum(info.getTranNum() + 1);
                info.setUnfinishedNum(info.getUnfinishedNum() + 1);
            }
            Map<String, ServiceCountInfo> svcMap = dtaRun.getSrvInfoHashMap();
            // The service map must already exist; this method does not create it, unlike
            // beginRecStat.
            ServiceCountInfo svcInfo = svcMap.get(svcName);

            // Type 1 is counted only when the service entry already exists; type 2 creates a
            // missing one.
            if (type == 1) {// 同步
                if (svcInfo != null) {
                    svcInfo.setDtaName(dtaName);
                    svcInfo.setServiceName(svcName);
                    synchronized (svcInfo) {
                        svcInfo.setTranNum(svcInfo.getTranNum() + 1);
                        svcInfo.setUnfinishedNum(svcInfo.getUnfinishedNum() + 1);
                    }
                }
            } else {
                // temp is the per-request service record that goes into the request list; a type 2
                // leg starts it at one transaction and one unfinished, and a later leg leaves its
                // counts at zero.
                ServiceCountInfo temp = new ServiceCountInfo();
                temp.setDtaName(dtaName);
                temp.setServiceName(svcName);
                if (type == 2) {
                    temp.setTranNum(1);
                    temp.setUnfinishedNum(1);
                    // Type 2 creates a missing aggregate service entry, without a description, and
                    // raises it once; later legs do not raise it again, so a two-leg request
                    // counts once at service level.
                    if (svcInfo == null) {
                        svcInfo = new ServiceCountInfo();
                        svcInfo.setDtaName(dtaName);
                        svcInfo.setServiceName(svcName);
                        svcMap.put(svcName, svcInfo);
                    }
                    synchronized (svcInfo) {
                        svcInfo.setTranNum(svcInfo.getTranNum() + 1);
                        svcInfo.setUnfinishedNum(svcInfo.getUnfinishedNum() + 1);
                    }
                }
                // The list is keyed by the plain concatenation of reqId and svcName; for reqId R1
                // and service S the key is R1S, the type 2 leg puts element 0 and the next leg
                // element 1, the indices endRecStat2 reads.
                ArrayList<ServiceCountInfo> svcList = dtaRun.getReqSvcMap()
                        .get(reqId + svcName);
                if (svcList == null) {
                    svcList = new ArrayList<ServiceCountInfo>();// 异步统计
                    // key:reqId+svcName,size:2(第一个为V1服务，第二个为V2服务)/1(V1服务,V2服务在另外一节点)
                    dtaRun.getReqSvcMap().put(reqId + svcName, svcList);
                }
                svcList.add(temp);
            }

            info.setType(type);

            // The DTA totals are raised only for type 1 and type 2, so a two-leg request counts as
            // one transaction at DTA level as well.
            if (type == 1) {// 同步
                synchronized (dtaRun) {
                    dtaRun.setTranNum(dtaRun.getTranNum() + 1);
                    dtaRun.setUnfinishedNum(dtaRun.getUnfinishedNum() + 1);
                }
            } else {
                // tempInfo is the per-request DTA-level record, stored in a list keyed by reqId
                // alone, with its own begin time and, for type 2, one transaction and one
                // unfinished.
                DtaInstInfo tempInfo = new DtaInstInfo();
                tempInfo.setBeginTime(System.currentTimeMillis());
                tempInfo.setThreadId(Thread.currentThread().getId());
                tempInfo.setSvcName(svcName);
                if (type == 2) {
                    tempInfo.setTranNum(1);
                    tempInfo.setUnfinishedNum(1);
                    synchronized (dtaRun) {
                        dtaRun.setTranNum(dtaRun.getTranNum() + 1);
                        dtaRun.setUnfinishedNum(dtaRun.getUnfinishedNum() + 1);
                    }
                }
                ArrayList<DtaInstInfo> list = dtaRun.getReqIdMap().get(reqId);
                if (list == null) {
                    list = new ArrayList<DtaInstInfo>();
                }
                list.add(tempInfo);
                // The list is put back into the map each time, which is how a list that was just
                // created gets stored.
                dtaRun.getReqIdMap().put(reqId, list);
            }
        } catch (Exception e) {
            e.printStackTrace(BaseLog.getExpOut());
            // DTA名称：@param1 系统内部服务异常e：@param2
            throw new BaseException("11215", e,
                    new Object[] { dtaName, svcName });
        }
    }

    /**
     * @param dtaName
     *            - DTA名称
     * @param instId
     *            - 实例ID
     * @param operType
     *            - 操作类型 0 发送 1接收
     * @param len
     *            - 数据大小
     * @throws Exception
     */
    public static void updateRecStat(String dtaName, long instId, int operType,
            int len) throws Exception {

        // Adds len bytes to the instance's send counter for operType 0 or its receive counter for
        // operType 1; any other operType changes nothing, and an unknown instance id is ignored.
        // Sending 512 bytes raises netSend by 512.
        TransLog.getInstance().info("更新运行参数池的信息", new Object[0]);
        try {
            DtaInstInfo info = null;
            DtaRunInfo dtaRun = RuntimePool.getInstance().getDtaInfoHashMap()
                    .get(dtaName);

            // A DTA without a runtime entry fails here inside the try and comes out as 11216.
            Map<Long, DtaInstInfo> instMap = dtaRun.getDtaInstHashMap();
            info = instMap.get(instId);
            if (info == null) {
                return;
            }

            if (operType == 0) {
                info.setNetSend(info.getNetSend() + len);
            } else if (operType == 1) {
                info.setNetRecv(info.getNetRecv() + len);
            }

        } catch (Exception e) {
            e.printStackTrace(BaseLog.getExpOut());
            // DTA名称：@param1 系统内部服务异常e：@param2
            throw new BaseException("11216", e, new Object[] { dtaName });
        }
    }

    /**
     * 结束统计运行参数池的信息.
     * 
     * @param state
     *            机器返回请求状态
     * @param dtaName
     *            - DTA名称
     * @param instId
     *            - 实例ID
     * @param svcName
     *            - 服务名称
     * @param reqId
     * @param type
     * @throws Exception
     */
    public static void endRecStat(int state, String dtaName, long instId,
            String svcName, String reqId, int type) throws Exception {
        // Ends a call begun by beginRecStat. It books the instance, service and DTA statistics the
        // same way setInstInfoEndState does, releases the concurrency slot, notifies the agent in
        // microservice quality mode and, when monitoring is on, sends a TranInfo record for the
        // call.
        TransLog.getInstance().info("结束统计运行参数池的信息", new Object[0]);

        Map<String, DtaRunInfo> dtaMap = RuntimePool.getInstance()
                .getDtaInfoHashMap();
        DtaRunInfo dtaRun = dtaMap.get(dtaName);
        DtaInstInfo info = dtaRun.getDtaInstHashMap().get(instId);
        // An unregistered instance returns before any counting, slot release, agent notification
        // or monitoring record.
        if (info == null) {
            return;
        }

        long time = System.currentTimeMillis();
        // This elapsed time, plus the held first-leg time for type 3, is also what the monitoring
        // record reports as transaction time.
        long tempTime = time - info.getBeginTime();

        synchronized (info) {
            info.setProcessTime(info.getProcessTime() + tempTime);
            if (state == 0) {
                info.setSucessdNum(info.getSucessdNum() + 1);
                info.setTranProcessTime(info.getTranProcessTime() + tempTime);

                if (tempTime > info.getMaxProcessTime()) {
                    info.setMaxProcessTime(tempTime);
                }
                if (info.getMinProcessTime() == 0
                        || info.getMinProcessTime() < 0.0001
                        || info.getMinProcessTime() > tempTime) {
                    info.setMinProcessTime(tempTime);
                }
            } else {
                info.setFailedNum(info.getFailedNum() + 1);
            }
            info.setUnfinishedNum(info.getUnfinishedNum() - 1);
            info.setDtaInstState(DtaInstInfo.FREE);
            info.setSvcName("");
        }

        Map<String, ServiceCountInfo> svcMap = dtaRun.getSrvInfoHashMap();
        ServiceCountInfo svcInfo = svcMap.get(svcName);
        // For an unknown service a throwaway record stands in so the locking and counting below
        // still work; its counts are kept nowhere and its null description goes into the
        // monitoring record.
        if (svcInfo == null) {
            svcInfo = new ServiceCountInfo();
        }
        if (type == 3) {
            long reqTime = dtaRun.getReqTime(reqId, svcName);
            tempTime = tempTime + reqTime;
        }
        // returnFlag turns false only for a non-zero state and becomes error flag 1 in the
        // monitoring record.
        boolean returnFlag = true;
        if (state == 0) {
            if (type == 2) {
                // 报文请求未结束，暂存耗时
                dtaRun.addReqTime(reqId, svcName, tempTime);
            } else {
                synchronized (svcInfo) {
                    svcInfo.setSucessdNum(svcInfo.getSucessdNum() + 1);
                    svcInfo.setTranProcessTime(svcInfo.getTranProcessTime()
                            + tempTime);
                    if (tempTime > svcInfo.getMaxProcessTime()) {
                        svcInfo.setMaxProcessTime(tempTime);
                    }
                    if (svcInfo.getMinProcessTime() < 0.0001
                            || svcInfo.getMinProcessTime() > tempTime) {
                        svcInfo.setMinProcessTime(tempTime);
                    }
                }
                synchronized (dtaRun) {
                    dtaRun.setSucessdNum(dtaRun.getSucessdNum() + 1);
                    dtaRun.setTranProcessTime(dtaRun.getTranProcessTime()
                            + tempTime);
                    if (tempTime > dtaRun.getMaxProcessTime()) {
                        dtaRun.setMaxProcessTime(tempTime);
                    }
                    if (dtaRun.getMinProcessTime() < 0.0001
                            || dtaRun.getMinProcessTime() > tempTime) {
                        dtaRun.setMinProcessTime(tempTime);
                    }
                }
            }
        } else {
            returnFlag = false;
            synchronized (svcInfo) {
                svcInfo.setFailedNum(svcInfo.getFailedNum() + 1);
            }
            synchronized (dtaRun) {
                dtaRun.setFailedNum(dtaRun.getFailedNum() + 1);
            }
        }
        // Except for a successful type 2 leg, the request is finished here: unfinished counts drop
        // by one, time is added and the held time for reqId and svcName is removed.
        if (!(type == 2 && state == 0)) {
            synchronized (svcInfo) {
                svcInfo.setUnfinishedNum(svcInfo.getUnfinishedNum() - 1);
                svcInfo.setProcessTime(svcInfo.getProcessTime() + tempTime);
            }
            synchronized (dtaRun) {
                dtaRun.setUnfinishedNum(dtaRun.getUnfinishedNum() - 1);
                dtaRun.setProcessTime(dtaRun.getProcessTime() + tempTime);
            }
            dtaRun.removeReqTime(reqId, svcName);
        }
        // 服务计数器处理
        afterSvcProcessing(dtaName, svcName);

        // Before this, afterSvcProcessing has released the slot taken by beginRecStat; it runs for
        // every outcome and type and does nothing when no slot is recorded for the service. The
        // DtaParm is read only when the microservice frame is on.
        ESAdmin esAdmin = PoolOperate.getParmPool().getEsadmin();
        DtaParm dtaParm = esAdmin.getDtaParm(dtaName);
        // 微服务
        if (esAdmin.isMicroSvcFrame() && dtaParm.isQualitySvr()) {
            IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");
            distAgent.respondSvrEnd(state);
        }

        // MONS_TRAN
        if (esAdmin.isMonsOpen()) {
            // Any exception while building or adding the monitoring record is printed, written to
            // the error and transaction logs and not rethrown, so the statistics booked above stay
            // as they are.
            try {
                DtaInfo dtaInfo = DtaInfo.getInstance();

                TranInfoManager tranInfoManager = (TranInfoManager) SpringUtil
                        .getBean("tranInfoManager");
                TranInfo tranInfo = new TranInfo();

                FastDateFormat tranDateISOFmt = tranInfoManager
                        .getTranDateISOFmt();
                // Begin and end times are millisecond values formatted by the manager's
                // FastDateFormat; the transaction time is the elapsed milliseconds as text.
                tranInfo.setBeginTime(tranDateISOFmt.format(info
                        .getBeginTime()));
                tranInfo.setEndTime(tranDateISOFmt.format(time));
                tranInfo.setTranTime(tempTime + "");
                // Both the local sequence and the platform request number take the DtaInfo
                // sequence number.
                tranInfo.setLocalSeq(dtaInfo.getSeqNo());
                tranInfo.setPlatReq(dtaInfo.getSeqNo());

                tranInfo.setPluginName(dtaName);
                tranInfo.setNextNode("");
                tranInfo.setNode(dtaInfo.getMachineName());

                tranInfo.setAmt(0.0);

                // 服务信息
                tranInfo.setSvcCode(svcName);
                tranInfo.setSvcName(svcInfo.getSvcDesc());
                tranInfo.setPluginType(dtaRun.getDta_type());

                // Error flag 0 marks a state of 0 and 1 any other state.
                if (returnFlag) {
                    tranInfo.setErrflag(0);
                } else {
                    tranInfo.setErrflag(1);
                }

                tranInfo.setTimeoutFlag(1);

                // 租户\产品槽位编号
                tranInfo.setTenantry(SysDef.TENANT);
                tranInfo.setImage(SysDef.IMAGE);
                tranInfo.setSystem(SysDef.SYSTEM);

                DrqMsgInfo drqInfo = dtaInfo.getDrqInfo();
                // With a DrqMsgInfo whose business sequence is set, that value becomes the request
                // number; when it is empty, the business sequence is set to the request sequence
                // and the request number stays empty here; with no DrqMsgInfo the request sequence
                // is used.
                if (drqInfo != null) {
                    if (StringTool.isNullOrEmpty(drqInfo.getBusSeqNo())) {
                        drqInfo.setBusSeqNo(dtaInfo.getReqSeq());
                    } else {
                        tranInfo.setReqNo(drqInfo.getBusSeqNo());
                    }
                } else {
                    tranInfo.setReqNo(dtaInfo.getReqSeq());
                }

                // 业务事后信息
                // SDO
                CompSDO tranSdo = EPOper.getCompSDO(dtaInfo.getTpId(),
                        "__MONS_TRAN", 0);
                // A request number still empty at this point falls back to the sequence number,
                // which is also written into __REQ_SEQ and the DrqMsgInfo so later reads and log
                // lines see the same number.
                if (StringTool.isNullOrEmpty(tranInfo.getReqNo())) {
                    String seqNo = dtaInfo.getSeqNo();
                    tranInfo.setReqNo(seqNo);
                    if (tranSdo != null) {
                        tranSdo.setValue("__REQ_SEQ", seqNo);
                    }
                    // 设置上下文，方便打印
                    if (drqInfo != null) {
                        drqInfo.setBusSeqNo(seqNo);
                    }
                }

                if (tranSdo != null) {
                    // Each value is cast to String, or to Double for the amount, so a value of
                    // another type throws and the whole record is dropped by the catch below.
                    tranInfo.setReturnCode((String) tranSdo
                            .getValue("__RETURN_CODE"));
                    tranInfo.setReturnDesc((String) tranSdo
                            .getValue("__RETURN_DESC"));

                    // A missing __AMT leaves the amount at 0.0.
                    Double amt = (Double) tranSdo
                            .getValue("__AMT");
                    if (amt != null) {
                        tranInfo.setAmt(amt);
                    }

                    tranInfo.setThirdIP((String) tranSdo
                            .getValue("__THIRD_IP"));
                    tranInfo.setThirdPort((String) tranSdo
                            .getValue("__THIRD_PORT"));
                    tranInfo.setCustNo((String) tranSdo
                            .getValue("__CUST_NO"));
                    tranInfo.setBrchNo((String) tranSdo
                            .getValue("__BRCH_NO"));
                    tranInfo.setTellNo((String) tranSdo
                            .getValue("__TELL_NO"));
                    tranInfo.setProdNo((String) tranSdo
                            .getValue("__PROD_NO"));
                    tranInfo.setUserNo((String) tranSdo
                            .getValue("__USER_NO"));
                    tranInfo.setProtNo((String) tranSdo
                            .getValue("__PROT_NO"));
                    tranInfo.setLoctnNo((String) tranSdo
                            .getValue("__LOCTN_NO"));
                    tranInfo.setOrderNo((String) tranSdo
                            .getValue("__ORDER_NO"));
                    tranInfo.setAreaNo((String) tranSdo
                            .getValue("__AREA_NO"));
                    tranInfo.setDevNo((String) tranSdo
                            .getValue("__DEV_NO"));
                    tranInfo.setPoint((String) tranSdo
                            .getValue("__POINT"));

                    // 额外信息
                    tranInfo.setChnlNo((String) tranSdo
                            .getValue("__CHNL_NO"));
                    tranInfo.setChnlFun((String) tranSdo
                            .getValue("__CHNL_FUN"));
                    tranInfo.setSvcType((String) tranSdo
                            .getValue("__SVC_TYPE"));
                    tranInfo.setRemarks((String) tranSdo
                            .getValue("__REMARKS"));
                    // __REQ_SEQ is read after the fallback above, so when the fallback ran the
                    // record carries the sequence number written there.
                    tranInfo.setReqSeq((String) tranSdo
                            .getValue("__REQ_SEQ"));
                    tranInfo.setBusiNo((String) tranSdo
                            .getValue("__BUSI_NO"));
                    tranInfo.setEntrNo((String) tranSdo
                            .getValue("__ENTR_NO"));
                    tranInfo.setLegaNo((String) tranSdo
                            .getValue("__LEGA_NO"));
                    tranInfo.setUserName((String) tranSdo
                            .getValue("__USER_NAME"));
                    tranInfo.setUserAcct((String) tranSdo
                            .getValue("__USER_ACCT"));
                    tranInfo.setFileName((String) tranSdo
                            .getValue("__FILE_NAME"));
                    tranInfo.setTranDate((String) tranSdo
                            .getValue("__TRAN_DATE"));
                    tranInfo.setEswtSeq((String) tranSdo
                            .getValue("__ESWT_SEQ"));

                    // 第三方信息
                    tranInfo.setThirdDate((String) tranSdo
                            .getValue("__THIRD_DATE"));
                    tranInfo.setThirdSeq((String) tranSdo
                            .getValue("__THIRD_SEQ"));

                    // 核心流水
                    tranInfo.setCoreDate((String) tranSdo
                            .getValue("__CORE_DATE"));
                    tranInfo.setCoreSeq((String) tranSdo
                            .getValue("__CORE_SEQ"));

                    // 从子请求流水
                    tranInfo.setSnd_req_seq((String) tranSdo
                            .getValue("__SND_REQ_SEQ"));

                } else {
                    // Only the return code and description are taken here; if this SDO is missing
                    // too, the resulting exception is handled by the catch below.
                    CompSDO formatSdo = EPOper.getCompSDO(dtaInfo.getTpId(),
                            "__GDTA_FORMAT", 0);

                    tranInfo.setReturnCode((String) formatSdo
                            .getValue("__RETURN_CODE"));
                    tranInfo.setReturnDesc((String) formatSdo
                            .getValue("__RETURN_DESC"));
                }
                // 子服务类型
                if (dtaRun.getDta_type() == DtaRunInfo.ALA) {
                    // For DTAs of type ALA, the service logic resource named like the service is
                    // looked up under this DTA and its logic type is stored as text.
                    SvcLogic svc = (SvcLogic) PoolOperate.getResData(dtaName,
                            PoolOperate.LOGIC, svcName);
                    tranInfo.setLogicType(TypeConversion.intToString(svc
                            .getLogicType()));
                }

                // The record is handed to the manager only after every field above is set.
                tranInfoManager.addTranInfo(tranInfo);
            } catch (Exception e) {
                e.printStackTrace(BaseLog.getExpOut());
                new ErrLog().errlog("10000", new Object[] { "登记mons失败" });
                TransLog.getInstance().error("登记mons失败", new Object[0]);
            }
        }
    }

    /**
     * 应答封包结束
     * 
     * @param state
     *            机器返回请求状态
     * @param dtaName
     *            DTA名称
     * @param instId
     *            -实例ID
     * @param svcName
     *            服务名称
     * @param reqId
     *            请求流水号
     * @param type
     *            请求类型
     * @throws Exception
     */
    public static void endRecStat2(int state, String dtaName, long instId,
            String svcName, String reqId, int type) throws Exception {
        // Ends a call begun by beginRecStat2. The instance is always booked as in endRecStat; then
        // type 1 books service and DTA totals directly, type 2 books the first leg into the
        // per-request records and folds into the totals only on failure, and any other type books
        // the second leg and folds both legs into the totals.
        TransLog.getInstance().info("结束统计运行参数池的信息", new Object[0]);
        try {
            DtaRunInfo runInfo = RuntimePool.getInstance().getDtaInfoHashMap()
                    .get(dtaName);
            // An unregistered instance returns early; a missing DTA entry throws inside the try
            // and comes out as 11217.
            DtaInstInfo info = runInfo.getDtaInstHashMap().get(instId);
            if (info == null) {
                return;
            }
            long time = System.currentTimeMillis();
            long tempTime = time - info.getBeginTime();
            synchronized (info) {
                info.setProcessTime(info.getProcessTime() + tempTime);
                if (state == 0) {
                    info.setSucessdNum(info.getSucessdNum() + 1);
                    info.setTranProcessTime(info.getTranProcessTime()
                            + tempTime);
                    if (tempTime > info.getMaxProcessTime()) {
                        info.setMaxProcessTime(tempTime);
                    }
                    if (info.getMinProcessTime() == 0
                            || info.getMinProcessTime() < 0.0001
                            || info.getMinProcessTime() > tempTime) {
                        info.setMinProcessTime(tempTime);
                    }
                } else {
                    info.setFailedNum(info.getFailedNum() + 1);
                }
                info.setUnfinishedNum(info.getUnfinishedNum() - 1);
                info.setDtaInstState(DtaInstInfo.FREE);
                info.setSvcName("");

            }

            Map<String, ServiceCountInfo> svcMap = runInfo.getSrvInfoHashMap();
            // Type 1 creates a missing service entry with state 1 and the configured description,
            // then books success or failure, unfinished count and time in one lock.
            if (type == 1) {
                ServiceCountInfo svcInfo = svcMap.get(svcName);
                if (svcInfo == null) {
                    svcInfo = new ServiceCountInfo();
                    svcInfo.setState(1);
                    svcInfo.setDtaName(dtaName);
                    svcInfo.setServiceName(svcName);
                    DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaName);
                    if (null != dta) {
                        Service service = dta.getSrvHashMap().get(svcName);
                        if (null != service) {
                            svcInfo.setSvcDesc(service.getSvcDesc());
                        }
                    }
                    svcMap.put(svcName, svcInfo);
                }
                synchronized (svcInfo) {
                    if (state == 0) {
                        svcInfo.setSucessdNum(svcInfo.getSucessdNum() + 1);
                        svcInfo.setTranProcessTime(svcInfo
                                .getTranProcessTime() + tempTime);
                        if (tempTime > svcInfo.getMaxProcessTime()) {
                            svcInfo.setMaxProcessTime(tempTime);
                        }
                        if (svcInfo.getMinProcessTime() < 0.0001
                                || svcInfo.getMinProcessTime() > tempTime) {
                            svcInfo.setMinProcessTime(tempTime);
                        }
                    } else {
                        svcInfo.setFailedNum(svcInfo.getFailedNum() + 1);
                    }
                    svcInfo.setUnfinishedNum(svcInfo.getUnfinishedNum() - 1);
                    svcInfo.setProcessTime(svcInfo.getProcessTime() + tempTime);
                }
            } else if (type == 2) {
                // The type 2 branch acts only when exactly one per-request record exists, which is
                // the state after the first leg's begin; other sizes change nothing at service
                // level.
                ArrayList<ServiceCountInfo> list = runInfo.getReqSvcMap().get(
                        reqId + svcName);
                if (list != null && list.size() == 1) {
                    ServiceCountInfo svcInfo = list.get(0);
                    // A successful first leg is booked only on its own record, which stays in the
                    // map for the second leg; the service totals are not touched yet.
                    if (state == 0) {
                        svcInfo.setSucessdNum(svcInfo.getSucessdNum() + 1);
                        svcInfo.setTranProcessTime(svcInfo
                                .getTranProcessTime() + tempTime);
                        if (tempTime > svcInfo.getMaxProcessTime()) {
                            svcInfo.setMaxProcessTime(tempTime);
                        }
                        if (svcInfo.getMinProcessTime() < 0.0001
                                || svcInfo.getMinProcessTime() > tempTime) {
                            svcInfo.setMinProcessTime(tempTime);
                        }
                    } else {
                        // A failed first leg closes the request: the service total gets one
                        // failure, one fewer unfinished and the elapsed time, and the request list
                        // is removed so no second leg can find it.
                        svcInfo.setFailedNum(svcInfo.getFailedNum() + 1);

                        ServiceCountInfo svcInfoAll = svcMap.get(svcName);
                        // The total entry is expected to exist, since beginRecStat2 type 2 creates
                        // it when it is missing.
                        synchronized (svcInfoAll) {
                            svcInfoAll
                                    .setFailedNum(svcInfoAll.getFailedNum() + 1);
                            svcInfoAll.setUnfinishedNum(svcInfoAll
                                    .getUnfinishedNum() - 1);
                            svcInfoAll.setProcessTime(svcInfoAll
                                    .getProcessTime() + tempTime);
                        }
                        runInfo.getReqSvcMap().remove(reqId + svcName);
                    }
                    // The per-request record's unfinished count and time are updated in both
                    // outcomes, even after its list was removed.
                    svcInfo.setUnfinishedNum(svcInfo.getUnfinishedNum() - 1);
                    svcInfo.setProcessTime(svcInfo.getProcessTime() + tempTime);
                }
            } else {
                ArrayList<ServiceCountInfo> list = runInfo.getReqSvcMap().get(
                        reqId + svcName);
                // The second leg is recognised by a list of two records, element 0 from the first
                // leg and element 1 from this one.
                if (list != null && list.size() == 2) {
                    ServiceCountInfo svcInfo = list.get(1);

                    if (state == 0) {
                        svcInfo.setSucessdNum(svcInfo.getSucessdNum() + 1);
                        svcInfo.setTranProcessTime(svcInfo
                                .getTranProcessTime() + tempTime);
                        if (tempTime > svcInfo.getMaxProcessTime()) {
                            svcInfo.setMaxProcessTime(tempTime);
                        }
                        if (svcInfo.getMinProcessTime() < 0.0001
                                || svcInfo.getMinProcessTime() > tempTime) {
                            svcInfo.setMinProcessTime(tempTime);
                        }
                    } else {
                        svcInfo.setFailedNum(svcInfo.getFailedNum() + 1);
                    }
                    svcInfo.setUnfinishedNum(svcInfo.getUnfinishedNum() - 1);
                    svcInfo.setProcessTime(svcInfo.getProcessTime() + tempTime);

                    ServiceCountInfo firstSvcInfo = list.get(0);
                    ServiceCountInfo svcInfoAll = svcMap.get(svcName);
                    synchronized (svcInfoAll) {
                        // The service total counts one success only when each leg's own record
                        // holds exactly one success, otherwise one failure; first leg 30 ms ok and
                        // second 50 ms ok add 80 to tranProcessTime, and 80 is the max and min
                        // candidate.
                        if (svcInfo.getSucessdNum() == 1
                                && firstSvcInfo.getSucessdNum() == 1) {
                            svcInfoAll.setSucessdNum(svcInfoAll
                                    .getSucessdNum() + 1);
                            svcInfoAll.setTranProcessTime(svcInfoAll
                                    .getTranProcessTime()
                                    + svcInfo.getTranProcessTime()
                                    + firstSvcInfo.getTranProcessTime());
                            long temp = svcInfo.getMaxProcessTime()
                                    + firstSvcInfo.getMaxProcessTime();
                            if (temp > svcInfoAll.getMaxProcessTime()) {
                                svcInfoAll.setMaxProcessTime(temp);
                            }
                            temp = svcInfo.getMinProcessTime()
                                    + firstSvcInfo.getMinProcessTime();
                            // Here a total minimum of exactly 0 counts as unset, so the summed
                            // minimum replaces it, as does any smaller sum.
                            if (svcInfoAll.getMinProcessTime() == 0
                                    || svcInfoAll.getMinProcessTime() > temp) {
                                svcInfoAll.setMinProcessTime(temp);
                            }
                        } else {
                            svcInfoAll
                                    .setFailedNum(svcInfoAll.getFailedNum() + 1);
                        }
                        svcInfoAll.setUnfinishedNum(svcInfoAll
                                .getUnfinishedNum() - 1);
                        // The total gets one fewer unfinished for the whole request and the sum of
                        // both legs' processTime, which includes time spent on failed legs.
                        svcInfoAll.setProcessTime(svcInfoAll.getProcessTime()
                                + svcInfo.getProcessTime()
                                + firstSvcInfo.getProcessTime());
                    }
                    // Removing the list means a later begin with the same request id and service
                    // starts a new list.
                    runInfo.getReqSvcMap().remove(reqId + svcName);
                }
            }

            Map<String, ArrayList<DtaInstInfo>> reqIdMap = runInfo
                    .getReqIdMap();
            // The DTA totals follow the same scheme, using the lists of DtaInstInfo kept under
            // reqId alone, so the size checks assume one two-leg service per request id.
            if (type == 1) {
                DtaRunInfo reqInfo = runInfo;
                synchronized (reqInfo) {
                    if (state == 0) {
                        reqInfo.setSucessdNum(reqInfo.getSucessdNum() + 1);
                        reqInfo.setTranProcessTime(reqInfo.getTranProcessTime()
                                + tempTime);
                        if (tempTime > reqInfo.getMaxProcessTime()) {
                            reqInfo.setMaxProcessTime(tempTime);
                        }
                        if (reqInfo.getMinProcessTime() < 0.0001
                                || reqInfo.getMinProcessTime() > tempTime) {
                            reqInfo.setMinProcessTime(tempTime);
                        }
                    } else {
                        reqInfo.setFailedNum(reqInfo.getFailedNum() + 1);
                    }
                    reqInfo.setUnfinishedNum(reqInfo.getUnfinishedNum() - 1);
                    reqInfo.setProcessTime(reqInfo.getProcessTime() + tempTime);
                }

            } else if (type == 2) {

                ArrayList<DtaInstInfo> list = reqIdMap.get(reqId);

                // The type 2 branch acts only on a one-record list; success stays on the
                // per-request record, failure adds one failure, one fewer unfinished and the time
                // to the DTA totals and removes the list.
                if (list != null && list.size() == 1) {
                    DtaInstInfo reqInfo = list.get(0);

                    if (state == 0) {
                        reqInfo.setSucessdNum(reqInfo.getSucessdNum() + 1);
                        reqInfo.setTranProcessTime(reqInfo
                                .getTranProcessTime() + tempTime);
                        if (tempTime > reqInfo.getMaxProcessTime()) {
                            reqInfo.setMaxProcessTime(tempTime);
                        }
                        if (reqInfo.getMinProcessTime() < 0.0001
                                || reqInfo.getMinProcessTime() > tempTime) {
                            reqInfo.setMinProcessTime(tempTime);
                        }

                    } else {
                        reqInfo.setFailedNum(reqInfo.getFailedNum() + 1);

                        DtaRunInfo reqInfoAll = runInfo;
                        synchronized (reqInfoAll) {
                            reqInfoAll.setFailedNum(reqInfoAll.getFailedNum()
                                    + 1);
                            reqInfoAll.setUnfinishedNum(reqInfoAll
                                    .getUnfinishedNum() - 1);
                            reqInfoAll.setProcessTime(reqInfoAll
                                    .getProcessTime() + tempTime);
                        }
                        reqIdMap.remove(reqId);
                    }
                    reqInfo.setUnfinishedNum(reqInfo.getUnfinishedNum() - 1);
                    reqInfo.setProcessTime(reqInfo.getProcessTime() + tempTime);

                }
            } else {
                ArrayList<DtaInstInfo> list = reqIdMap.get(reqId);

                // The second leg needs a two-record list; the DTA total gets one success only when
                // both legs' records hold exactly one success each, and gets the summed times.
                if (list != null && list.size() == 2) {
                    DtaInstInfo reqInfo = list.get(1);

                    if (state == 0) {
                        reqInfo.setSucessdNum(reqInfo.getSucessdNum() + 1);
                        reqInfo.setTranProcessTime(reqInfo
                                .getTranProcessTime() + tempTime);
                        if (tempTime > reqInfo.getMaxProcessTime()) {
                            reqInfo.setMaxProcessTime(tempTime);
                        }
                        if (reqInfo.getMinProcessTime() < 0.0001
                                || reqInfo.getMinProcessTime() > tempTime) {
                            reqInfo.setMinProcessTime(tempTime);
                        }

                    } else {
                        reqInfo.setFailedNum(reqInfo.getFailedNum() + 1);
                    }
                    reqInfo.setUnfinishedNum(reqInfo.getUnfinishedNum() - 1);
                    reqInfo.setProcessTime(reqInfo.getProcessTime() + tempTime);

                    // Element 0 is the record stored by the first leg's begin, whose counts were
                    // booked by the type 2 end.
                    DtaInstInfo firstReqInfo = list.get(0);
                    DtaRunInfo reqInfoAll = runInfo;
                    synchronized (reqInfoAll) {
                        if (reqInfo.getSucessdNum() == 1
                                && firstReqInfo.getSucessdNum() == 1) {
                            reqInfoAll.setSucessdNum(reqInfoAll
                                    .getSucessdNum() + 1);
                            reqInfoAll.setTranProcessTime(reqInfoAll
                                    .getTranProcessTime()
                                    + reqInfo.getTranProcessTime()
                                    + firstReqInfo.getTranProcessTime());
                            long temp = reqInfo.getMaxProcessTime()
                                    + firstReqInfo.getMaxProcessTime();
                            if (temp > reqInfoAll.getMaxProcessTime()) {
                                reqInfoAll.setMaxProcessTime(temp);
                            }
                            temp = reqInfo.getMinProcessTime()
                                    + firstReqInfo.getMinProcessTime();
                            // As at service level, a DTA minimum of exactly 0 is replaced by the
                            // summed minimum of the two legs.
                            if (reqInfoAll.getMinProcessTime() == 0
                                    || reqInfoAll.getMinProcessTime() > temp) {
                                reqInfoAll.setMinProcessTime(temp);
                            }

                        } else {
                            reqInfoAll.setFailedNum(reqInfoAll.getFailedNum()
                                    + 1);
                        }
                        reqInfoAll.setUnfinishedNum(reqInfoAll
                                .getUnfinishedNum() - 1);
                        reqInfoAll.setProcessTime(reqInfoAll.getProcessTime()
                                + reqInfo.getProcessTime()
                                + firstReqInfo.getProcessTime());
                    }
                    // The request entry is removed after the totals are booked, closing the
                    // request at DTA level.
                    reqIdMap.remove(reqId);

                }
            }

        } catch (Exception e) {
            // Every failure in this method is printed and rethrown as 11217 with the DTA name.
            e.printStackTrace(BaseLog.getExpOut());
            // DTA名称：@param1, 异常：@param2
            throw new BaseException("11217", e, new Object[] { dtaName });
        }
    }

    /** 以下为插件信息统计数据 */

    /**
     * 返回ArrayList<ServiceCountInfo>类型
     * 
     * 
     * @param dtaName
     *            - dta名称
     * @return 某个dta的所有服务信息
     */
    public static ArrayList<ServiceCountInfo> getServiceCount(String dtaName) {

        // Returns a new list holding the DTA's service records; the list is a copy but its
        // elements are the live shared objects, so callers see later updates.
        TransLog.getInstance().info("按某个dta所有服务的信息统计", new Object[0]);
        try {
            ArrayList<ServiceCountInfo> list = new ArrayList<ServiceCountInfo>();
            DtaRunInfo dtaRunInfo = RuntimePool.getInstance()
                    .getDtaInfoHashMap().get(dtaName);
            // A DTA without a runtime entry or without a service map fails here and comes out as
            // error 10000.
            Map<String, ServiceCountInfo> map = dtaRunInfo.getSrvInfoHashMap();
            list = new ArrayList<ServiceCountInfo>(map.values());
            return list;
        } catch (Exception e) {
            e.printStackTrace(BaseLog.getExpOut());
            // 插件信息统计服务信息失败！
            throw new BaseException("10000", e, new Object[] { "插件信息统计服务信息失败！" });
        }

    }

    /**
     * 根据dta名称取所有实例的信息
     * 
     * @param dtaName
     *            - DTA名称
     * @return 所有实例的信息
     */
    public static ArrayList<DtaInstInfo> getDtaInstInfo(String dtaName) {

        // Returns a new list of the DTA's instance records, taken from the values of its instance
        // map; any failure, such as an unknown DTA, is rethrown as 11218.
        TransLog.getInstance().info("根据dta名称取所有实例的信息", new Object[0]);
        ArrayList<DtaInstInfo> infoList = new ArrayList<DtaInstInfo>();
        try {
            Map<String, DtaRunInfo> dtaRunMap = RuntimePool.getInstance()
                    .getDtaInfoHashMap();
            DtaRunInfo dtaRunInfo = dtaRunMap.get(dtaName);
            Map<Long, DtaInstInfo> infoMap = dtaRunInfo.getDtaInstHashMap();
            infoList = new ArrayList<DtaInstInfo>(infoMap.values());
            return infoList;
        } catch (Exception e) {
            e.printStackTrace(BaseLog.getExpOut());
            // DTA名称：@param1 系统内部服务异常e：@param2
            throw new BaseException("11218", e, new Object[] { dtaName });
        }
    }

    /**
     * 获取当前dta中的所有外部节点的信息
     * 
     * @param dtaName
     *            - DTA名称
     * @return dta中外部节点信息
     */
    public static ArrayList<NodeCountInfo> getNodeInfo(String dtaName) {
        // Returns a new list of the DTA's node records; any failure, such as an unknown DTA, is
        // rethrown as 10000 carrying the original exception message.
        TransLog.getInstance().info("获取当前dta中的所有外部 节点的信息", new Object[0]);

        try {
            Map<String, NodeCountInfo> map = RuntimePool.getInstance()
                    .getDtaInfoHashMap().get(dtaName).getNodeHashMap();
            return new ArrayList<NodeCountInfo>(
                    map.values());
        } catch (Exception e) {
            e.printStackTrace(BaseLog.getExpOut());
            throw new BaseException("10000", e, new Object[] { e.getMessage() });
        }
    }

    /**
     * 开始统计节点信息.
     * 
     * @param dtaName
     *            - DTA名称
     * @param nodeName
     *            - 节点名称
     * @param svcName
     *            - 服务名称
     */
    public static void beginNodeInfo(String dtaName, String nodeName,
            String svcName) {
        // Starts counting a call to an external node: the node record is created when missing,
        // given the current time as begin time and raised by one transaction and one unfinished
        // call.
        TransLog.getInstance().info("节点信息统计开始", new Object[0]);

        Map<String, DtaRunInfo> dtaMap = RuntimePool.getInstance()
                .getDtaInfoHashMap();
        DtaRunInfo dtaRun = dtaMap.get(dtaName);

        Map<String, NodeCountInfo> map = dtaRun.getNodeHashMap();
        NodeCountInfo info = map.get(nodeName);
        if (info == null) {
            info = new NodeCountInfo();
            map.put(nodeName, info);
        }
        info.setDtaName(dtaName);
        info.setSvcName(svcName);
        info.setNodeName(nodeName);
        // Each node name holds one begin time, and every call overwrites it, so endNodeInfo
        // measures from the latest begin on that node.
        info.setBeginTime(System.currentTimeMillis());
        synchronized (info) {
            info.setTranNum(info.getTranNum() + 1);
            info.setUnfinishedNum(info.getUnfinishedNum() + 1);
        }
    }

    /**
     * 统计节点信息
     * 
     * @param dtaName
     *            - DTA名称
     * @param nodeName
     *            - 节点名称
     * @param operType
     *            - 发送/接收
     * @param len
     *            - 数据长度
     */
    public static void updateNode(String dtaName, String nodeName,
            int operType, int len) {
        // Adds bytes sent (operType 0) or received (operType 1) to a node; the node record must
        // already exist from beginNodeInfo, because it is used without a null check.
        DtaRunInfo runInfo = RuntimePool.getInstance().getDtaInfoHashMap()
                .get(dtaName);
        NodeCountInfo info = runInfo.getNodeHashMap().get(nodeName);

        if (operType == 0) {
            info.setNetSend(info.getNetSend() + len);

            TransLog.getInstance().info("统计外部节点" + "  发送字节数:" + len, new Object[0]);
        } else if (operType == 1) {
            info.setNetRecv(info.getNetRecv() + len);
            TransLog.getInstance().info("统计外部节点" + "  接收字节数:" + len, new Object[0]);
        }

    }

    /**
     * 统计节点信息.
     * 
     * @param dtaName
     *            - DTA名称
     * @param nodeName
     *            - 节点名称
     * @param flag
     *            - 是或非
     */
    public static void endNodeInfo(String dtaName, String nodeName,
            boolean flag) {
        // Ends a node call: success adds a success, successful time and max and min duration,
        // failure adds a failure, and both lower the unfinished count and add the elapsed time.
        TransLog.getInstance().info("统计节点信息", new Object[0]);
        DtaRunInfo runInfo = RuntimePool.getInstance().getDtaInfoHashMap()
                .get(dtaName);
        NodeCountInfo info = runInfo.getNodeHashMap().get(
                nodeName);
        // A node never started by beginNodeInfo is ignored, before any agent call.
        if (info == null) {
            return;
        }

        long time = System.currentTimeMillis();
        // Elapsed milliseconds since the node's last begin time; for example a begin time of 2000
        // and a current time of 2120 give 120.
        long tempTime = time - info.getBeginTime();
        info.setSvcName("");

        synchronized (info) {
            if (flag) {
                info.setSucessdNum(info.getSucessdNum() + 1);
                info.setTranProcessTime(info.getTranProcessTime() + tempTime);

                if (tempTime > info.getMaxProcessTime()) {
                    info.setMaxProcessTime(tempTime);
                }
                // A node minimum of exactly 0 counts as unset, so the first successful duration
                // always becomes the minimum.
                if (info.getMinProcessTime() == 0
                        || info.getMinProcessTime() > tempTime) {
                    info.setMinProcessTime(tempTime);
                }
            } else {
                info.setFailedNum(info.getFailedNum() + 1);
            }
            info.setUnfinishedNum(info.getUnfinishedNum() - 1);
            info.setProcessTime(info.getProcessTime() + tempTime);
        }

        DtaInfo dtaInfo = DtaInfo.getInstance();

        // Both codes are SUCCESS when flag is true and FAIL otherwise, and in microservice quality
        // mode they are passed to the agent together with the service address held by DtaInfo.
        String retConnCode = "SUCCESS";
        String retAPPCode = "SUCCESS";
        if (flag) {
            retConnCode = "SUCCESS";
            retAPPCode = "SUCCESS";
        } else {
            retAPPCode = "FAIL";
            retConnCode = "FAIL";
        }

        ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
        DtaParm dtaParm = admin.getDtaParm(dtaName);
        // As elsewhere, the DtaParm is only dereferenced when the microservice frame is enabled.
        if (admin.isMicroSvcFrame() && dtaParm.isQualitySvr()) {
            IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");
            distAgent.requestSvrEnd((ServiceAddress) dtaInfo.getSvcAddr(),
                    retConnCode, retAPPCode);
        }
    }

    /**
     * 返回数组ArrayList[QueueStateInfo],获得队列相关信息.
     * 
     * @param dtaName
     *            - dta名称
     * @return 某个dta的所有队列信息
     */
    public static ArrayList<QueueStateInfo> getQueueStateInfo(String dtaName) {
        // Returns the request, response and machine queue states of the DTA as a three-element
        // list; any failure is rethrown as 10000.
        TransLog.getInstance().info("插件信息发布,队列信息统计", new Object[0]);
        try {
            ArrayList<QueueStateInfo> list = new ArrayList<QueueStateInfo>();
            DtaRunInfo dtaRunInfo = RuntimePool.getInstance()
                    .getDtaInfoHashMap().get(dtaName);
            QueueStateInfo reqQueue = dtaRunInfo.getReqInfo();
            QueueStateInfo rspQueue = dtaRunInfo.getRspInfo();
            QueueStateInfo machQueue = dtaRunInfo.getMachInfo();
            // The order is fixed, request at index 0, response at 1 and machine at 2, so callers
            // can read the queues by position.
            list.add(reqQueue);
            list.add(rspQueue);
            list.add(machQueue);
            return list;
        } catch (Exception e) {
            e.printStackTrace(BaseLog.getExpOut());
            throw new BaseException("10000", e,
                    new Object[] { "插件信息统计队列信息失败!" });
        }
    }

    /**
     * 获得dta插件运行情况(全局设置).
     * 
     * @param dtaName
     *            - dta名称
     * @return 对应的dta插件的运行数据
     */
    public static RuntimeCountInfo getDtaInfo(String dtaName) {
        // Copies the eight DTA-level totals into a new RuntimeCountInfo without taking the DTA
        // lock, so the copied values may come from slightly different moments; any failure, such
        // as an unknown DTA, is rethrown as 11219.
        RuntimeCountInfo info = new RuntimeCountInfo();
        try {
            Map<String, DtaRunInfo> dtaRunMap = RuntimePool.getInstance()
                    .getDtaInfoHashMap();
            DtaRunInfo dtaRunInfo = dtaRunMap.get(dtaName);
            info.setTranNum(dtaRunInfo.getTranNum());
            info.setSucessdNum(dtaRunInfo.getSucessdNum());
            info.setFailedNum(dtaRunInfo.getFailedNum());
            info.setUnfinishedNum(dtaRunInfo.getUnfinishedNum());
            info.setProcessTime(dtaRunInfo.getProcessTime());
            info.setTranProcessTime(dtaRunInfo.getTranProcessTime());
            info.setMaxProcessTime(dtaRunInfo.getMaxProcessTime());
            info.setMinProcessTime(dtaRunInfo.getMinProcessTime());
            return info;
        } catch (Exception e) {
            e.printStackTrace(BaseLog.getExpOut());
            // DTA名称：@param1系统内部异常：@param2
            throw new BaseException("11219", e, new Object[] { dtaName });
        }
    }

    /**
     * 服务并发数控制.
     */
    private static void countSvcProcessing(ESAdmin esAdmin, String dtaName,
            String svcName) {
        // Takes one concurrency slot for a service when its DTA configuration sets a positive
        // limit; with no DtaParm, no limit map, a null service name, no runtime entry or no
        // positive limit it returns without counting.
        TransLog.getInstance().info("增加服务并发数", new Object[0]);
        TrcLog.log("countSvcProcessing.log", "countProcessing.svcName:" + svcName
                + ",dtaName:" + dtaName + "*********"
                + Thread.currentThread().getId(), new Object[0]);
        DtaParm dtaParm = esAdmin.getDtaParm(dtaName);
        if (null == dtaParm) {
            return;
        }
        if (dtaParm.getSvcInstMap() == null || null == svcName) {
            return;
        }

        // The runtime entry is looked up by the name stored in the DtaParm, not by the dtaName
        // argument.
        DtaRunInfo info = RuntimePool.getInstance().getDtaInfoHashMap()
                .get(dtaParm.getName());
        if (null == info) {
            return;
        }
        // Only a configured limit above zero is enforced, so a limit of 0, a negative limit or
        // none means no check.
        Integer maxNum = dtaParm.getSvcInstMap().get(svcName);
        if (null == maxNum || maxNum <= 0) {
            return;
        }
        TrcLog.log("countSvcProcessing.log", "countProcessing.svcName:" + svcName
                + ",dtaName:" + dtaName + ",maxNum:" + maxNum + "*********"
                + Thread.currentThread().getId(), new Object[0]);
        Map<String, Integer> map = info.getSvcHashMap();

        // Reading, testing and storing the count all happen under the map's lock, so two threads
        // cannot both pass the check on the same count.
        synchronized (map) {
            Integer num = map.get(svcName);
            if (num == null) {
                num = 0;
            }
            // With a limit of 3 and a count already at 3, the call throws 11242 and the count
            // stays 3; a count of 2 becomes 3 and the call proceeds.
            if (num >= maxNum) {
                // 服务并发数超过最大值：@param1#@param2#@param3
                throw new BaseException("11242", new Object[] { dtaName,
                        svcName, maxNum });
            } else {
                num++;
                map.put(svcName, num);
                TransLog.getInstance().info(
                        "服务并发数控制sub.key:" + svcName + ",num:" + num,
                        new Object[0]);
            }
        }

    }

    /***
     * 减少并发数
     * 
     * @param svcName
     */
    private static void afterSvcProcessing(String dtaName, String svcName) {
        // Gives back one slot taken by countSvcProcessing; null names, an unknown DTA and a count
        // that is missing or already zero leave everything unchanged.
        TransLog.getInstance().info("减少并发数", new Object[0]);

        try {
            TrcLog.log("countSvcProcessing.log", "afterProcessing:" + dtaName + ","
                    + svcName, new Object[0]);

            if (null == dtaName || null == svcName) {
                return;
            }

            DtaRunInfo info = RuntimePool.getInstance().getDtaInfoHashMap()
                    .get(dtaName);
            if (null == info) {
                return;
            }
            Map<String, Integer> map = info.getSvcHashMap();
            // The same map lock as in countSvcProcessing keeps taking and giving back slots from
            // interleaving.
            synchronized (map) {

                Integer num = map.get(svcName);
                if (num == null || num == 0) {
                    return;
                }
                TrcLog.log("countSvcProcessing.log", "afterProcessing:" + dtaName
                        + "," + svcName + ",num=" + num, new Object[0]);
                num--;
                // The count never goes below zero; for example a count of 1 becomes 0, and a later
                // release then finds 0 and returns.
                if (num < 0) {
                    num = 0;
                }
                map.put(svcName, num);
            }
        } catch (Exception e) {
            // Failures are printed and logged as 11248 but not rethrown, so endRecStat goes on to
            // its agent and monitoring steps.
            e.printStackTrace(BaseLog.getExpOut());
            new ErrLog().errlog("11248", new Object[] { dtaName, svcName });
        }
    }

    /**
     * 断开数据库连接并处理内部结构
     */
    public static void closeJDBC() {

        // Closes, in order, the JDBC result sets with their statements, then the data sources,
        // then the result sets left in the POC map, clearing each map on DtaInfo after its
        // section; a failure in one section throws 15510, and later sections are not reached.
        DtaInfo dtaInfo = DtaInfo.getInstance();
        // 关闭JDBC结果集
        if (null != dtaInfo.getJdbcResultSetMap()) {
            try {
                for (String sqlName : dtaInfo.getJdbcResultSetMap().keySet()) {
                    // Each entry is an array holding the ResultSet at index 0 and the
                    // PreparedStatement at index 1, each closed only when it is present.
                    Object[] obj = dtaInfo.getJdbcResultSetMap().get(sqlName);
                    if (null != (ResultSet) obj[0]) {
                        ((ResultSet) obj[0]).close();
                    }
                    if (null != (PreparedStatement) obj[1]) {
                        ((PreparedStatement) obj[1]).close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace(BaseLog.getExpOut());
                // DTA中jdbc操作执行失败：@param1
                throw new BaseException("15510", new Object[] { "close结果集异常", e.getMessage() });
            }
            // The map is cleared only after every entry closed; a failure above leaves it set.
            dtaInfo.setJdbcResultSetMap(null);
        }

        // 关闭JDBC数据源
        try {
            if (null != dtaInfo.getJdbcInstMap()) {
                for (String dataBaseName : dtaInfo.getJdbcInstMap().keySet()) {
                    // Each executor in the instance map is closed and its release is written to
                    // the JDBC trace log under the database name.
                    JDBCExecuter exrcuter = (JDBCExecuter) dtaInfo.getJdbcInstMap().get(
                            dataBaseName);
                    exrcuter.close();
                    TrcLog.log("JDBCExecuter.log", "释放JDBC数据源["
                            + dataBaseName + "]", new Object[0]);
                }
                dtaInfo.setJdbcInstMap(null);
            }
        } catch (Exception e) {
            e.printStackTrace(BaseLog.getExpOut());
            // DTA中jdbc操作执行失败：@param1
            throw new BaseException("15510", new Object[] { "close数据源异常", e.getMessage() });
        }

        // 释放POC中遗留的结果集
        try {
            // The POC map holds bare ResultSet values, each closed when present, before the map is
            // cleared.
            if (null != dtaInfo.getPocResultSetMap()) {
                for (String key : dtaInfo.getPocResultSetMap().keySet()) {
                    ResultSet rs = (ResultSet) dtaInfo.getPocResultSetMap().get(
                            key);
                    if (null != rs) {
                        rs.close();
                    }
                }
                dtaInfo.setPocResultSetMap(null);
            }
        } catch (Exception e) {
            e.printStackTrace(BaseLog.getExpOut());
            // DTA中jdbc操作执行失败：@param1
            throw new BaseException("15510", new Object[] { "POC-close结果集异常", e.getMessage() });
        }
    }
}
