/*
 * startMons and stopMons walk the names in the DTA and ALA resource pools and match each one
 * against RuntimePool's run-info map. Only startMons checks the DTA_RUN state. stopMons calls
 * stopInstMons whenever both the run info and the manager object exist. ALA names are looked up in
 * the same run-info map as DTAs, and the name EXPR_SERV is skipped on both paths. Each start runs
 * on its own thread, so startMons returns without waiting.
 */
package com.seltaza.starring.mon;

import com.seltaza.starring.bpm.BPManager;
import com.seltaza.starring.bpm.IALA;
import com.seltaza.starring.dta.DtaManager;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaRunInfo;

import java.util.Iterator;
import java.util.Map;

/**
 * Starts a thread for each DTA and ALA whose runtime state is 1; the thread runs the running
 * instance's startInstMons (instance time-out monitor), and stopMons ends them by stopInstMons.
 */
public class InstMons {

	/**
	 * 启动所有实例的监控线程
	 */
	public static void startMons(){
		/* 遍历所有DTA */
		
		@SuppressWarnings("unchecked")
		Map<String, DTA> dtaMap = (Map<String, DTA>) PoolOperate.getResPool(PoolOperate.DTA);
		Iterator<String> dtaNameIter = dtaMap.keySet().iterator();
		while(dtaNameIter.hasNext()){
			String dtaName = dtaNameIter.next(); 
			DtaRunInfo runInfo = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaName);
			// DTAs with no run info, or not in DTA_RUN, get no monitor thread.
			if(runInfo != null && runInfo.getDta_stat() == DtaRunInfo.DTA_RUN){
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The manager lookup happens when the new thread runs, not when it is
						// created.
						DtaManager.dtaAndAlaMap.get(dtaName).startInstMons();
					}
				}).start();
			}			
		}	
		
		/* 遍历所有ALA */
		@SuppressWarnings("unchecked")
		Map<String, ALA> alaMap = (Map<String, ALA>) PoolOperate.getResPool(PoolOperate.ALA);
		Iterator<String> alaNameIter = alaMap.keySet().iterator();
		while(alaNameIter.hasNext()){
			String alaName = alaNameIter.next(); 
			/* 如果是表达式监控，则跳过 */
			if("EXPR_SERV".equals(alaName)){
				continue;
			}
			DtaRunInfo runInfo = RuntimePool.getInstance().getDtaInfoHashMap().get(alaName);
			if(runInfo != null && runInfo.getDta_stat() == DtaRunInfo.DTA_RUN){
				new Thread(new Runnable() {
					public void run() {
						BPManager.alaInstMap.get(alaName).startInstMons();
					}
				}).start();
			}
		}		
	}
	
	/**
	 * 重启所有实例的监控线程
	 */
	public static void restartMons(){
		// Stopping first means running monitors are ended before new ones are started.
		stopMons();
		startMons();
	}
	
	/**
	 * 停止所有实例的监控线程
	 */
	public static void stopMons(){
		/* 遍历所有DTA */
		@SuppressWarnings("unchecked")
		Map<String, DTA> dtaMap = (Map<String, DTA>) PoolOperate.getResPool(PoolOperate.DTA);
		Iterator<String> dtaNameIter = dtaMap.keySet().iterator();
		while(dtaNameIter.hasNext()){
			String dtaName = dtaNameIter.next(); 
			DtaRunInfo runInfo = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaName);
			IDTA dta = DtaManager.dtaAndAlaMap.get(dtaName);
			// There is no state check here, so stopInstMons is also called for DTAs that are not
			// running.
			if(runInfo != null && dta != null){
				dta.stopInstMons();
			}
		}	
		
		/* 遍历所有ALA */
		@SuppressWarnings("unchecked")
		Map<String, ALA> alaMap = (Map<String, ALA>) PoolOperate.getResPool(PoolOperate.ALA);
		Iterator<String> alaNameIter = alaMap.keySet().iterator();
		while(alaNameIter.hasNext()){
			String alaName = alaNameIter.next(); 
			/* 如果是表达式监控，则跳过 */
			if("EXPR_SERV".equals(alaName)){
				continue;
			}
			DtaRunInfo runInfo = RuntimePool.getInstance().getDtaInfoHashMap().get(alaName);
			IALA ala = BPManager.alaInstMap.get(alaName);
			// Like the DTA loop, this needs both run info and a registered ALA object before it
			// stops the monitor.
			if(runInfo != null && ala != null){
				ala.stopInstMons();
			}
		}		
	}
}
