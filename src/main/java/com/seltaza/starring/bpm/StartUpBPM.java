/*
 * Starts every ALA through the injected BPManager, then publishes this machine's run state into
 * the platform-wide node map held by RuntimePool. The state is built from RuntimePool's DTA run
 * map: each DTA's status and each service's name and state. The local parameter and resource pool
 * status maps are added as well. setBpManager must be called before init, and a failure while
 * publishing is only printed and does not undo the start.
 */
package com.seltaza.starring.bpm;

import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.comm.DtaSyncInfo;
import com.seltaza.starring.struct.comm.NodeSyncInfo;
import com.seltaza.starring.struct.comm.SvcSyncInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.ServiceCountInfo;
import com.seltaza.starring.struct.res.LocalInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 用于启动BPM
 * 
 */

public class StartUpBPM
{

    /**
     * Set through setBpManager; init uses it first, so it must not be null by then.
     */
    private BPManager bpManager;

    /**
     * @return the bpManager
     */
    public BPManager getBpManager()
    {
        return bpManager;
    }

    /**
     * @param bpManager the bpManager to set
     */
    public void setBpManager(BPManager bpManager)
    {
        this.bpManager = bpManager;
    }

    /**
     * 启动BPM并刷新当前的状态
     */
    public void init()
    {
        // Starting comes first, so the DTA and service states read afterwards are the ones left by
        // startAll.
        bpManager.startAll();

        // 将所有的运行信息登记到平台中
        try
        {
            // The catch here covers getting the current parameter pool; the publish step inside
            // init(esAdmin) catches and prints its own failures.
            ParmPool parmPool = PoolOperate.getCurrVerParmPool();
            ESAdmin esAdmin = parmPool.getEsadmin();
            init(esAdmin);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**初始化整个平台当前机器的运行信息，用于结构同步
     * @param esAdmin
     */
    private void init(ESAdmin esAdmin)
    {
        // 将所有的运行信息登记到平台中
        String localName = null;
        try
        {
            // The local machine name keys the platform-wide node map. An existing entry is reused;
            // otherwise a new one is given the name and the local machine status.
            LocalInfo localInfo = RuntimePool.getInstance()
                                             .getPlatPubInfo()
                                             .getLocalInfo();
            localName = localInfo.getLocMchName();
            NodeSyncInfo nodeSyncInfo = RuntimePool.getInstance()
                                                                 .getPlatAllInfo()
                                                                 .getNodeInfoMap()
                                                                 .get(localName);
            Map<String, DtaRunInfo> dtaInfoMap = RuntimePool.getInstance()
                                                            .getDtaInfoHashMap();
            if (null == nodeSyncInfo)
            {
                nodeSyncInfo = new NodeSyncInfo();
                nodeSyncInfo.setMchName(localName);
                nodeSyncInfo.setMchStat(localInfo.getLocMchStat());
            }

            // 产生dtainfo
            ConcurrentHashMap<String, DtaSyncInfo> conDtaInfoMap = new ConcurrentHashMap<String, DtaSyncInfo>();
            // The DTA map is rebuilt from scratch on each call. For example, if the runtime map
            // holds DTAs A and B, the node entry ends with exactly A and B, and any other DTA
            // drops out.
            for (String key : dtaInfoMap.keySet())
            {
                DtaRunInfo dtaRunInfo = dtaInfoMap.get(key);
                DtaSyncInfo dtaSyncInfo = new DtaSyncInfo();
                dtaSyncInfo.setDtaName(key);
                dtaSyncInfo.setDtaStat(dtaRunInfo.getDta_stat());

                // 设置服务信息
                ConcurrentHashMap<String, SvcSyncInfo> serviceStatMap = new ConcurrentHashMap<String, SvcSyncInfo>();
                // Service entries keep the keys of the run info's service map, with each service's
                // name and state copied.
                for (String svckey : dtaRunInfo.getSrvInfoHashMap().keySet())
                {
                    SvcSyncInfo svcSyncInfo = new SvcSyncInfo();
                    svcSyncInfo.setServiceName(dtaRunInfo.getSrvInfoHashMap()
                                                         .get(svckey)
                                                         .getServiceName());
                    svcSyncInfo.setServiceStat(dtaRunInfo.getSrvInfoHashMap()
                                                         .get(svckey)
                                                         .getState());
                    serviceStatMap.put(svckey, svcSyncInfo);

                }
                dtaSyncInfo.setServiceStatMap(serviceStatMap);
                conDtaInfoMap.put(key, dtaSyncInfo);
            }
            // Replaces the node's whole DTA map; the pool status maps are then taken from the
            // local info.
            nodeSyncInfo.setDtaInfoMap(conDtaInfoMap);

            nodeSyncInfo.setParmPStatHashMap(localInfo.getParmPStatHashMap());
            nodeSyncInfo.setResPStatHashMap(localInfo.getResPStatHashMap());

            nodeSyncInfo.print();

            // Writes the node entry back under the local name; if an exception comes earlier,
            // nothing is stored and the failure message is printed instead.
            update(localName, nodeSyncInfo);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("同步机器名为：" + localName + " 的本机运行信息失败！");
            return;
        }
        System.out.println("同步机器名为：" + localName + " 的本机运行信息成功！");
    }

    /**
     * 初始化某个DTA的初始信息
     * @param dtaRunInfo
     * @param key
     */
    private void init(DtaRunInfo dtaRunInfo, String key)
    {
        // 将所有的运行信息登记到平台中
        String localName = null;
        // Single-DTA variant: it adds or replaces only the entry for key in the node's DTA map and
        // leaves the other DTAs untouched.
        try
        {
            LocalInfo localInfo = RuntimePool.getInstance()
                                             .getPlatPubInfo()
                                             .getLocalInfo();
            localName = localInfo.getLocMchName();
            NodeSyncInfo nodeSyncInfo = RuntimePool.getInstance()
                                                                 .getPlatAllInfo()
                                                                 .getNodeInfoMap()
                                                                 .get(localName);

            if (null == nodeSyncInfo)
            {
                nodeSyncInfo = new NodeSyncInfo();
                nodeSyncInfo.setMchName(localName);
                nodeSyncInfo.setMchStat(localInfo.getLocMchStat());
            }

            // 产生dtainfo
            DtaSyncInfo dtaSyncInfo = new DtaSyncInfo();
            dtaSyncInfo.setDtaName(key);
            dtaSyncInfo.setDtaStat(dtaRunInfo.getDta_stat());

            // 设置服务信息
            ConcurrentHashMap<String, SvcSyncInfo> serviceStatMap = new ConcurrentHashMap<String, SvcSyncInfo>();
            for (String svckey : dtaRunInfo.getSrvInfoHashMap().keySet())
            {
                SvcSyncInfo svcSyncInfo = new SvcSyncInfo();
                svcSyncInfo.setServiceName(dtaRunInfo.getSrvInfoHashMap()
                                                     .get(svckey)
                                                     .getServiceName());
                svcSyncInfo.setServiceStat(dtaRunInfo.getSrvInfoHashMap()
                                                     .get(svckey)
                                                     .getState());
                serviceStatMap.put(svckey, svcSyncInfo);

            }
            dtaSyncInfo.setServiceStatMap(serviceStatMap);

            // The node entry is changed in place and no update call follows, so the change shows
            // in the platform map only when nodeSyncInfo was taken from it.
            nodeSyncInfo.getDtaInfoMap().put(key, dtaSyncInfo);
            nodeSyncInfo.setParmPStatHashMap(localInfo.getParmPStatHashMap());
            nodeSyncInfo.setResPStatHashMap(localInfo.getResPStatHashMap());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("同步机器名为：" + localName + " 的本机运行信息失败！");
            return;
        }
        System.out.println("同步机器名为：" + localName + " 的本机运行信息成功！");

    }

    private void update(String key, NodeSyncInfo nodeSyncInfo)
    {
        // A null key or a null node info is ignored instead of being stored.
        if ((key != null) && (nodeSyncInfo != null))
        {
            RuntimePool.getInstance()
                       .getPlatAllInfo()
                       .getNodeInfoMap()
                       .put(key, nodeSyncInfo);
        }
    }

}
