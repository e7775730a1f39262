/*
 * Picks the machine that a transaction's service call is routed to, checking candidates against
 * the node, transaction and service states held in the runtime pool. computeWithBalanc has three
 * paths. In the microservice frame with the get-server flag set, it keeps the given machine if
 * CheckNode passes, or else asks the distributed agent for an address. With balancing on, it walks
 * a per-transaction point array round robin. Otherwise it keeps the given machine or picks a
 * random available one. The balancing path reads the BalanDtaInfo that initBalanDtaInfo stores on
 * each DtaParm, and CheckNode signals rejection by throwing, which callers catch to try other
 * machines.
 */
package com.seltaza.starring.esb.route;

import com.seltaza.starring.distagent.IDistAgent;
import com.seltaza.starring.distagent.ServiceAddress;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.MchParm;
import com.seltaza.starring.struct.comm.DtaSyncInfo;
import com.seltaza.starring.struct.comm.NodeSyncInfo;
import com.seltaza.starring.struct.comm.SvcSyncInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.route.BalanDtaInfo;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 机器名计算接口实现
 * 
 * 
 */
public class ComputeMachNameImp implements ComputeMachName {
    /**
     * Static, so every instance updates the round-robin cursor on one monitor; the cursor itself
     * lives in the shared BalanDtaInfo.
     */
    private static final Object lock = new Object();
    StandarRound standarRound = new StandardRoundImp();

    @Override
    public String computeWithBalanc(ESAdmin esAdmin, String dtaName, String machName, String svcName) {
        // 检查输入参数的有效性
        if (StringTool.isNullOrEmpty(dtaName)) {
            throw new BaseException("12199", new Object[] { dtaName });
        }
        // 取当前交易的配置
        DtaInfo dtaInfo = DtaInfo.getInstance();
        // The parameters come from the current DtaInfo's own transaction name, while CheckNode
        // below is given the dtaName argument.
        DtaParm dtaParm = esAdmin.getDtaParm(dtaInfo.getDtaName());
        // 在微服务框架下如果配置获取服务端
        if (esAdmin.isMicroSvcFrame() && dtaParm.isGetSvrFlag()) {
            try {
                // 检查此节点是否可用
                CheckNode(dtaName, machName, svcName);
                return machName;

            } catch (BaseException e) {
                // 如果不可用 从注册中心获取调用地址
                IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");
                String getSvrExpr = dtaParm.getGetSvrExpr();

                // When an expression is configured, it is evaluated against the current
                // transaction's tpId before the agent lookup.
                if (!(StringTool.isNullOrEmpty(getSvrExpr))) {
                    // 开始执行获取服务端地址expr表达式
                    Expr.calc(getSvrExpr, dtaInfo.getTpId(), 0);
                }
                // 获取到服务端的地址
                ServiceAddress svcAddr = distAgent.getSvrAddr(dtaName, svcName);
                // 将服务端地址放到DtaInfo中
                dtaInfo.setSvcAddr(svcAddr);
                // The literal SVCADDR tells the caller that no machine name applies and that the
                // address was placed in DtaInfo instead.
                return "SVCADDR";
            }
        } else {// 未从注册中心获取服务端地址

            boolean isLoad = esAdmin.isBalaFlag();
            if (isLoad) {
                // 获取数组
                BalanDtaInfo balanDtaInfo = esAdmin.getDtaParmMap().get(dtaName).getBalanDtaInfo();
                if (null != balanDtaInfo && balanDtaInfo.isLoad()) {
                    String[] machArr = balanDtaInfo.getMachArr();
                    int[] pointArr = balanDtaInfo.getPointArr();
                    int machId;
                    synchronized (lock) {
                        // The stored cursor can equal the array length after the previous pick
                        // took the last slot, so it wraps to 0 here.
                        if (balanDtaInfo.getMachId() >= pointArr.length) {
                            balanDtaInfo.setMachId(0);
                        }

                        machId = 0;
                        boolean flag = false;
                        int num = balanDtaInfo.getMachId();
                        int max = pointArr.length;
                        int cou = pointArr.length;
                        // 从上次位置开始轮询，到末尾后再从头查到起始位置
                        for (int i = num; i < max; i++) {
                            try {
                                CheckNode(dtaName, machArr[pointArr[i]], svcName);
                                flag = true;
                                machId = i;
                                break;
                            } catch (Exception e) {
                                e.printStackTrace(BaseLog.getExpOut());
                                if (i == cou - 1) {
                                    i = -1;
                                    max = num;
                                }
                            }
                        }
                        if (flag) {
                            // Storing the next slot makes successive calls rotate through the
                            // points even when every machine is healthy.
                            balanDtaInfo.setMachId(machId + 1);
                            // pointArr entries are indexes into machArr, so the rotation follows
                            // the point sequence rather than the machine list.
                            return machArr[pointArr[machId]];
                        } else {
                            throw new BaseException("12107", new Object[] { "负载计算未找到合适的机器！" });
                        }
                    }
                } else {
                    throw new BaseException("12107", new Object[] { "负载计算未找到合适的机器！" });
                }
            } else {
                try {
                    // 检查此节点是否可用
                    CheckNode(dtaName, machName, svcName);
                    return machName;

                } catch (BaseException e) {
                    // 如果此交易在此机器上不可用则从运行池中获取可用机器
                    ArrayList<String> arrayList = new ArrayList<String>();
                    // The fallback tries every node in the runtime pool and collects those that
                    // pass CheckNode; nodes that fail are skipped silently.
                    ConcurrentHashMap<String, NodeSyncInfo> nodeinfotable = RuntimePool.getInstance().getPlatAllInfo()
                            .getNodeInfoMap();
                    if (nodeinfotable != null && nodeinfotable.size() != 0) {
                        // 如果运行池中此交易在此机器上可用则将此机器加入到arrayList数组中去。
                        for (String key : nodeinfotable.keySet()) {
                            NodeSyncInfo nodeSyncInfo = nodeinfotable.get(key);
                            try {
                                // 检查此节点是否可用
                                CheckNode(dtaName, nodeSyncInfo.getMchName(), svcName);
                                arrayList.add(nodeSyncInfo.getMchName());
                            } catch (BaseException ex) {

                            }
                        }

                    } else {
                        // An empty node map fails here before any machine is tried.
                        throw new BaseException("12107", new Object[] { "获取运行池中的机器信息失败！" });
                    }
                    // 随机从arrayList数组中获取一台可用机器
                    if (arrayList != null && arrayList.size() > 0) {
                        Random rd = new Random();
                        // Each available machine is equally likely; there is no weighting on this
                        // path.
                        int m = rd.nextInt(arrayList.size());
                        return arrayList.get(m);
                    } else {
                        throw new BaseException("12107", new Object[] { "运行池中未找到合适的机器！" });
                    }

                }
            }
        }
    }

    /**
     * Checks run from node to transaction to service, and only a status of 1 passes at each level.
     * A missing or unavailable node gives 12108, a missing transaction 12110, a transaction not in
     * state 1 gives 12111, and a missing or unavailable service 12112.
     */
    @Override
    public void CheckNode(String dtaname, String machName, String serviceName) throws BaseException {
        Map<String, NodeSyncInfo> machMap = RuntimePool.getInstance().getPlatAllInfo().getNodeInfoMap();
        TrcLog.log("Route.log", "machMap==null:" + (machMap == null));
        NodeSyncInfo nodeSyncInfo = machMap.get(machName);
        // 检查机器是否在运行池中存在
        if (null == nodeSyncInfo) {
            // 此机器在运行池中不存在
            throw new BaseException("12108", new Object[] { machName });
        }
        // 检查机器是否可用
        if (1 != nodeSyncInfo.getMchStat()) {
            // 机器不可用
            throw new BaseException("12108", new Object[] { machName });
        }

        // 检查交易在此机器上是否可用
        DtaSyncInfo dtaSyncInfo = nodeSyncInfo.getDtaInfoMap().get(dtaname);
        if (null == dtaSyncInfo) {
            // 交易在此机器上不存在
            throw new BaseException("12110", new Object[] { machName, dtaname });
        }
        if (1 != dtaSyncInfo.getDtaStat()) {
            // 交易在此机器上不可用
            throw new BaseException("12111", new Object[] { machName, dtaname });
        }

        // 检查服务在此机器上是否可用
        SvcSyncInfo svcSyncInfo = dtaSyncInfo.getServiceStatMap().get(serviceName);

        if (null == svcSyncInfo || 1 != svcSyncInfo.getServiceStat()) {
            // 服务在此机器上不可用
            throw new BaseException("12112", new Object[] { machName, serviceName });
        }

    }

    /**
     * When balancing is enabled, builds a BalanDtaInfo for each transaction parameter entry, using
     * the ESAdmin of the current parameter version rather than one passed in.
     */
    @Override
    public void initBalanDtaInfo() {

        ESAdmin esAdmin = null;
        try {
            esAdmin = PoolOperate.getCurrVerParmPool().getEsadmin();
        } catch (Exception e) {
            throw new BaseException("13309", e, new Object[] { "ESAdmin" });
        }
        boolean isLoad = esAdmin.isBalaFlag();
        if (isLoad) {
            ConcurrentHashMap<String, DtaParm> dtaParmMap = esAdmin.getDtaParmMap();

            for (Iterator<Map.Entry<String, DtaParm>> iterator = dtaParmMap.entrySet().iterator(); iterator.hasNext();) {
                BalanDtaInfo balanDtaInfo = new BalanDtaInfo();
                Map.Entry<String, DtaParm> e = iterator.next();
                DtaParm dtaParm = e.getValue();
                balanDtaInfo.setLoad(isLoad);
                ConcurrentHashMap<String, MchParm> machHashMap = null;
                try {
                    machHashMap = esAdmin.getMachParmMap();
                } catch (Exception ex) {
                    throw new BaseException("13309", ex, new Object[] { "ESAdmin中机器集合列表" });
                }
                // An empty machine list aborts the whole initialization, not just the current
                // transaction.
                if (machHashMap == null || machHashMap.size() == 0) {
                    throw new BaseException("12107", new Object[] { "读取ESAdmin中的机器列表为空！" });
                }
                ArrayList<Integer> weightList = new ArrayList<Integer>();
                ArrayList<String> balanMachList = new ArrayList<String>();
                for (Iterator<String> itr = machHashMap.keySet().iterator(); itr.hasNext();) {
                    String machName = itr.next();
                    // A machine's weight for this transaction is its power times the transaction's
                    // instance count on it. For example, power 2 and 3 instances give 6, while a
                    // machine with no DtaMch entry gets k = 0 and is left out.
                    int j = machHashMap.get(machName).getMchPower();
                    int k = 0;
                    if (null != dtaParm.getDtaMchMap().get(machName)) {
                        k = dtaParm.getDtaMchMap().get(machName).getInstNum();
                    }
                    if (j * k != 0) {
                        weightList.add(j * k);
                        balanMachList.add(machName);
                    }
                }
                // When no machine qualifies, the DtaParm keeps whatever BalanDtaInfo it already
                // had, so a transaction that never qualified has none and computeWithBalanc
                // rejects it.
                if (weightList != null && weightList.size() != 0 && balanMachList != null && balanMachList.size() != 0
                        && weightList.size() == balanMachList.size()) {
                    int[] weigthArr = new int[weightList.size()];
                    for (int i = 0; i < weightList.size(); i++) {
                        try {
                            weigthArr[i] = weightList.get(i);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // The list is non-empty here, so toArray returns an array of exactly its size.
                    balanDtaInfo.setMachArr(balanMachList.toArray(new String[1]));
                    balanDtaInfo.setWeightArr(weigthArr);
                    //1. 求最大公约数
                    int commonDivisorInt = standarRound.mathDivisor(weigthArr);
                    balanDtaInfo.setDivissor(commonDivisorInt);

                    //2. 按权分点
                    int[] pointArr = standarRound.standardRound(weigthArr, commonDivisorInt);
                    balanDtaInfo.setPointArr(pointArr);
                    dtaParm.setBalanDtaInfo(balanDtaInfo);
                }
            }
        }
    }
}
