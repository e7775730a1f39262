/*
 * Reports the queue state of one adapter as QueueInfo rows stored in retMap. selQueueStatus takes
 * the adapter name from the request parameter "adapterName", gets the queue states from
 * DtaRunProcess, and fills each row's message count from the adapter's DRQ message group according
 * to the queue's position in that list. Every row also gets the maximum message count from the
 * esadmin settings of the current parameter pool.
 */
package com.seltaza.starring.action;

import com.seltaza.starring.dta.plugin.DtaRunProcess;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.bean.QueueInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.QueueStateInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueueAction extends BaseAction{
	private static final long serialVersionUID = 1896540680346168951L;
	private String dtaName;
    protected Map<String, Object> retMap = new HashMap<String, Object>();
    
    public String selQueueStatus(){
    	List<QueueInfo> queueInfo = new ArrayList<QueueInfo>();
    	// The request parameter replaces any value stored earlier through setDtaName, and the
    	// getter then returns the requested name.
    	dtaName = (String) this.getParameter("adapterName");
    	ArrayList<QueueStateInfo> array = DtaRunProcess.getQueueStateInfo(dtaName);
    	int maxMessageNum = PoolOperate.getCurrVerParmPool().getEsadmin().getMaxMessage();
        Map<String, DtaRunInfo> dtaRunInfoMap = RuntimePool.getInstance().getDtaInfoHashMap(); 
        DtaRunInfo dtaRunInfo =dtaRunInfoMap.get(dtaName);
        // Counts the queue's position in the list, because the position alone decides which DRQ
        // counter is read.
        int i = 0;
        // 第一个队列为请求队列，第二个为响应队列，其余为会话队列
    	for(QueueStateInfo queueState:array){
    		QueueInfo quInfo = new QueueInfo();
    		quInfo.setQueueName(queueState.getQueueName());
    		quInfo.setQueueStatus(queueState.getState());
    		quInfo.setThreadNum(queueState.getThreadNum());
    			if(i == 0){
    				quInfo.setMessageNum(DRQ.getMsgGroup(dtaName).getRequestCount());	
    			}else{
    				if(i == 1){
    					quInfo.setMessageNum(DRQ.getMsgGroup(dtaName).getResponseCount());
    				}else{
    					// Every session queue gets the same group-wide session count, since
    					// getSessionCount takes no queue argument.
    					quInfo.setMessageNum(DRQ.getMsgGroup(dtaName).getSessionCount());
    				}
    			}
    			i++;
    		// The maximum is read once before the loop, so every row carries the same limit.
    		quInfo.setMaxMessageNum(maxMessageNum);
    		queueInfo.add(quInfo);
    	}
    	retMap = result("success",
			"查询机器[" + getLocalMachineName() + "]"
			+ "下适配器[" + dtaName + "]" + "队列状态信息成功",
				queueInfo, retMap);
  
    	return "success";
    }

	public String getDtaName() {
		return dtaName;
	}
	public void setDtaName(String dtaName) {
		this.dtaName = dtaName;
	}
	public Map<String, Object> getRetMap() {
		return retMap;
	}
}
