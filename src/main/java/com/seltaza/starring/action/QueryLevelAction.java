/*
 * Builds lists of Level beans that describe the priority state of one adapter, taken from the run
 * info that RuntimePool keeps for each adapter name, and stores them in retMap through result with
 * a success message. queryInstLevelStatus gives one row per adapter instance, with its execute
 * counts per level and its priority. queryTranLevelStatus turns the transaction-level matrix into
 * one row per priority. dtaName must be set through setDtaName before either call, and the caller
 * reads the outcome through getRetMap because both methods return "success".
 */
package com.seltaza.starring.action;

import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.bean.Level;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 查询优先级状态信息
 *
 */
public class QueryLevelAction extends BaseAction {
	private static final long serialVersionUID = 1L;
    private String dtaName;
    protected Map<String, Object> retMap = new HashMap<String, Object>();
    /**
     * 查询适配器实例优先级状态信息
     */
    public String queryInstLevelStatus() {
    	List<Level> dtaInstInfoList = new ArrayList<Level>();
        Map<String,DtaRunInfo> map = RuntimePool.getInstance().getDtaInfoHashMap(); 
        DtaRunInfo info = map.get(dtaName);
        Map<Long, DtaInstInfo> instInfoMap = info.getDtaInstHashMap(); 
   
        for (Iterator<Map.Entry<Long, DtaInstInfo>> iterator = instInfoMap.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<Long,DtaInstInfo> e = iterator.next();
			DtaInstInfo inst = e.getValue();
			Level l=new Level();
			// Instance and thread ids are narrowed to int by the casts, so only their low 32 bits
			// are kept.
			l.setExampleNo((int)inst.getInstId());
			l.setThreadNo((int)inst.getThreadId());
			
			l.setStatus(inst.getDtaInstState());
			// Indices 0 to 4 of the execute-count array map to levels one to five, so the array
			// needs at least five entries.
			l.setLevelOne(inst.getExecuteNum()[0]);
			l.setLevelTwo(inst.getExecuteNum()[1]);
			l.setLevelThree(inst.getExecuteNum()[2]);
			l.setLevelFour(inst.getExecuteNum()[3]);
			l.setLevelFive(inst.getExecuteNum()[4]);
			l.setExamplePriority(inst.getPrio());
			// Rows follow the iteration order of the instance map, not the order of the instance
			// ids.
			dtaInstInfoList.add(l);
		}
        retMap = result("success",
               	"查询机器[" + getLocalMachineName() + "]"	
				+ "下适配器[" + dtaName + "]" + "实例优先级成功",
                    dtaInstInfoList, retMap);
        return "success";
    }
 
    /**
     * 查询交易优先级状态信息
     */
    public String queryTranLevelStatus() {
        List<Level> tranLevelList = new ArrayList<Level>();  
        DtaRunInfo dtaRunInfo = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaName);   
        // An unknown adapter gives a null matrix, which skips the loop and returns an empty list
        // with the success message.
        int[][] tranLevel = dtaRunInfo == null ? null : dtaRunInfo.getTranLevel();
        // The matrix is indexed [channel][priority], and the column count comes from row 0, so
        // each later row must be at least as long as row 0. For example, a 2x3 matrix gives three
        // rows with priorities 1, 2 and 3, each setting only the first and second channel.
        for (int x = 0; (tranLevel != null) && (x < tranLevel[0].length); x++) {
        	Level l=new Level();
        	l.setTransPriority(x+1);
            for (int k = 0; k < tranLevel.length; k++) {
                int num = tranLevel[k][x];              
                // Rows after the fifth channel are read but not stored in any field.
                if (k==0) {
                	l.setFirstChannel(num);
                }else if(k==1) {
                	l.setSecondChannel(num);
                }else if(k==2) {
                	l.setThirdChannel(num);
                }else if(k==3) {
                	l.setFourthChannel(num);
                }else if(k==4) {
                	l.setFifthChannel(num);
                }
            }
            tranLevelList.add(l);
        }
        retMap = result("success",
               	"查询机器[" + getLocalMachineName() + "]"	
				+ "下适配器[" + dtaName + "]" + "交易优先级成功",
                    tranLevelList, retMap);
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
