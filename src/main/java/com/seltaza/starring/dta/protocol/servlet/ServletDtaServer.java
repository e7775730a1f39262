/*
 * Holds the run state of a servlet-served channel. start() reads the channel's instance count for
 * the local machine, fills the req, rsp and mch queue records in the runtime pool and rebuilds the
 * channel's instance table. Last, it sets the state flag that HttpServletDta checks before
 * serving. setDtaOrAlaName and setParmVersion must be called before start(), because it looks up
 * the parameter pool and the runtime entries by those values. init, stop, listen and restart do
 * nothing, and the instance getters return null.
 */
package com.seltaza.starring.dta.protocol.servlet;

import com.seltaza.starring.dta.BaseDTA;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.dta.ISrcDtaServiceFlow;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.QueueStateInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ServletDtaServer  extends BaseDTA implements IDTA{

	/**
	 * 名称
	 */
	private String dtaName;
	
	/**
     * 状态标记
     */
    private boolean state;
    
    // 参数池版本号
    private String parmVersion;

    // 资源池版本号
    private String resVersion;
    
    private ISrcDtaServiceFlow dtaServiceFlow ;

    /**
     * @param dtaServiceFlow the dtaServiceFlow to set
     */
    public void setDtaServiceFlow(ISrcDtaServiceFlow dtaServiceFlow) {
        this.dtaServiceFlow = dtaServiceFlow;
    }

    @Override
    public void init() {
        
    }

    @Override
    public void start() {
        ESAdmin admin = PoolOperate.getParmPoolByVersion(parmVersion).getEsadmin() ;
        String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName() ;
        DtaParm dtaConf = admin.getDtaParmMap().get(dtaName) ;
        DtaMch dtaMch =dtaConf.getDtaMchMap().get(machineName) ;
        // This count sets the thread count in all three queue records and the range of instance
        // ids kept, 1 to coreSize.
        int coreSize = dtaMch.getInstNum() ;
        DtaRunInfo runInfo = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaName) ;
        // Queue types are 1 for req, 2 for rsp and 3 for mch. All three start at state 0, and each
        // takes the priority-1 request count as prio1. Only req uses the request count as its
        // message number; rsp and mch use the response count.
        QueueStateInfo req = runInfo.getReqInfo() ;
        req.setPrio1(DRQ.getMsgGroup(dtaName).getRequestCount((short)1)) ;
        req.setMessageNum(DRQ.getMsgGroup(dtaName).getRequestCount()) ;
        req.setQueueName(dtaName + "req") ;
        req.setQueueType(1) ;
        req.setState(0) ;
        req.setThreadNum(coreSize) ;
        
        QueueStateInfo resp = runInfo.getRspInfo() ;
        resp.setPrio1(DRQ.getMsgGroup(dtaName).getRequestCount((short)1)) ;
        resp.setMessageNum(DRQ.getMsgGroup(dtaName).getResponseCount()) ;
        resp.setQueueName(dtaName + "rsp") ;
        resp.setQueueType(2) ;
        resp.setState(0) ;
        resp.setThreadNum(coreSize) ;
        
        QueueStateInfo mach = runInfo.getMachInfo() ;
        mach.setPrio1(DRQ.getMsgGroup(dtaName).getRequestCount((short)1)) ;
        mach.setMessageNum(DRQ.getMsgGroup(dtaName).getResponseCount()) ;
        mach.setQueueName(dtaName + "mch") ;
        mach.setQueueType(3) ;
        mach.setState(0) ;
        mach.setThreadNum(coreSize) ;
        
        Map<String, DtaRunInfo> dtaRunInfoMap = RuntimePool.getInstance().getDtaInfoHashMap();
        DtaRunInfo dtaRunInfo = dtaRunInfoMap.get(dtaName);
        Map<Long, DtaInstInfo> dtaInstInfoMap = dtaRunInfo.getDtaInstHashMap() ;
        
        //获取通信实例
        Iterator<Map.Entry<Long, DtaInstInfo>> iterator = dtaInstInfoMap.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<Long, DtaInstInfo> e = iterator.next();
            DtaInstInfo dtaInstInfo = e.getValue();
            dtaInstInfo.setDtaInstState(DtaInstInfo.FREE);
            if(dtaInstInfo.getType() == DtaInstInfo.TEPE_REQRSP_INST){
                cacheReqAndRspMap.put(dtaInstInfo.getInstId(), dtaInstInfo);
            }
        }
        
        dtaInstInfoMap.clear();
        
        // Ids 1..coreSize are filled from the set-aside instances where present and with new
        // request-response instances otherwise. With coreSize 2 and old ids 1 and 3: id 1 is
        // reused as FREE, id 2 is new, and id 3 is put back below as STOP.
        for(long i=1; i<=coreSize; i++){
            if(cacheReqAndRspMap.containsKey(i)){
                dtaInstInfoMap.put(i, cacheReqAndRspMap.get(i));
                cacheReqAndRspMap.remove(i);
            }else{
                DtaInstInfo dtaInstInfo = new DtaInstInfo();
                dtaInstInfo.setType(DtaInstInfo.TEPE_REQRSP_INST);
                dtaInstInfo.setInstId(i);
                dtaInstInfoMap.put(i, dtaInstInfo);
            }
        }
        
        // Set-aside instances whose id lies outside 1..coreSize stay in the table, marked STOP,
        // instead of being removed.
        if(cacheReqAndRspMap.size() > 0){
            Iterator<Map.Entry<Long, DtaInstInfo>> it = cacheReqAndRspMap.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry<Long, DtaInstInfo> e = it.next();
                DtaInstInfo info = e.getValue() ;
                info.setDtaInstState(DtaInstInfo.STOP);
                dtaInstInfoMap.put(e.getKey(), info);
            }
        }
        
        // Set last, so HttpServletDta serves the channel once the queue records and instance table
        // are in place.
        state = true;
    }

    @Override
    public void stop() {
        
    }

    @Override
    public void listen() {
        
    }
    
    /**
     * Holds request-response instances from the old table, keyed by instance id. start() removes
     * each id it reuses; ids it does not reuse stay here after being marked STOP.
     */
    private Map<Long, DtaInstInfo> cacheReqAndRspMap = new HashMap<Long, DtaInstInfo>();

    @Override
    public void setDtaOrAlaName(String dtaName) {
        this.dtaName = dtaName;
    }

    @Override
    public void setParmVersion(String parmVersion) {
        this.parmVersion = parmVersion;
    }

    @Override
    public void setResVersion(String resVersion) {
        this.resVersion = resVersion;
    }

    @Override
    public String getDataPoolId() {
        return null;
    }

    @Override
    public void restart() {
        
    }

    /**
     * @return the state
     */
    public boolean isState() {
        return state;
    }

    /**
     * @param state the state to set
     */
    public void setState(boolean state) {
        this.state = state;
    }

    @Override
    public DtaInstInfo getDtaInstInfo(int type) {
        return null;
    }

    @Override
    public void releaseDtaInstInfo(int type, DtaInstInfo dtaInfo) {

    }

}
