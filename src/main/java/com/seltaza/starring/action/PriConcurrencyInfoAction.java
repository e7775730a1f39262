/*
 * Reads, resets and sets per-priority concurrency for one adapter. getInfoList pairs the live
 * counters from RuntimePool's run info with the limits in the current-version admin parameters and
 * returns five priority rows plus a total row. resetInfo zeros the live counters, and setInfo
 * writes new limits into the admin PrioMch for a machine. Adapters whose run-info type is 1 get a
 * success answer from resetInfo and setInfo without any change. Results go to retMap through
 * result, or through errResult on failure.
 */
package com.seltaza.starring.action;

import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.PrioMch;
import com.seltaza.starring.struct.bean.PriConcurrencyInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.ParalMsgInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PriConcurrencyInfoAction extends BaseAction {

	private static final long serialVersionUID = 1L;
	private String dtaName;
	// 返回json
	protected Map<String, Object> retMap = new HashMap<String, Object>();

	/**
	 * Optional new limits for priorities one to five and for the total, as text; setInfo applies
	 * only the non-empty ones.
	 */
	private String levelOne;
	private String levelTwo;
	private String levelThree;
	private String levelFour;
	private String levelFive;
	private String allLevelCount;
	/**
	 * Machine whose PrioMch setInfo updates; getInfoList instead reads machnName from the request.
	 */
	private String machineName;

	/**
	 * 获取运行态优先级并发信息
	 * 
	 * @return
	 */
	public String getInfoList() {
		List<PriConcurrencyInfo> priConcurrencyInfoList = new ArrayList<PriConcurrencyInfo>();
		dtaName = (String) getParameter("adapterName");
		String machnName = (String) getParameter("machnName");
		// An adapter name missing from the runtime map leaves dtaRunInfo null and the next line
		// throws; this method has no catch.
		DtaRunInfo dtaRunInfo = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaName);
		ParalMsgInfo paraMsgInfo = dtaRunInfo.getParaMsgInfo();
		
		ParmPool parmPool = PoolOperate.getCurrVerParmPool();
		ESAdmin admin = parmPool.getEsadmin();
		
		// Per-machine priority limits; when there are none, only the total row is returned.
		PrioMch prioInfo =admin.getDtaParm(dtaName).getPrioMch(machnName);

		if (prioInfo != null) {
			short lvl[] = paraMsgInfo.getParlvl();
			// Index i stands for priority i+1, so parlvl[0] is the current count for priority 1
			// and getPalNumByPrio(1) is its limit.
			for (short i = 0; i < 5; i++) {
				short dtaParal = lvl[i];
				short dtaPrioMax = (short) prioInfo.getPalNumByPrio((short) (i + 1));
				PriConcurrencyInfo info = new PriConcurrencyInfo();
				info.setPriority(i + 1 + "");
				info.setCurrentConcurrency(dtaParal);
				info.setMaxConcurrency(dtaPrioMax);
				priConcurrencyInfoList.add(info);
			}
		}
		short dtaParal = paraMsgInfo.getParal();
		// The int limits are cast to short, so a value above 32767 wraps to a negative number.
		short dtaParalMax = (short) admin.getDtaParm(dtaName).getDtaMch(machnName).getMaxPalNum();
		PriConcurrencyInfo info = new PriConcurrencyInfo();
		info.setPriority("总并发数");
		info.setMaxConcurrency(dtaParalMax);
		info.setCurrentConcurrency(dtaParal);
		priConcurrencyInfoList.add(info);
		retMap = this.result("success","查询机器[" + getLocalMachineName() + "]下适配器["+dtaName+"]下的优先级并发信息成功",priConcurrencyInfoList, retMap);
		return "success";
	}

	/**
	 * 复位优先级并发信息
	 * 
	 * @return
	 */
	public String resetInfo() {
		try {
			dtaName = (String) getParameter("adapterName");
			DtaRunInfo dtaRunInfo = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaName);
			int type = dtaRunInfo.getDta_type();
			// Type 1 adapters report success without touching any counter.
			if(type ==1){
				retMap = this.result("success","复位机器[" + getLocalMachineName() + "]下适配器["+dtaName+"]下优先级并发成功","", retMap);
				return "success";
			}
			ParalMsgInfo paraMsgInfo = dtaRunInfo.getParaMsgInfo();
			short lvl[] = paraMsgInfo.getParlvl();
			// Writes zeros into the five per-priority slots of the array from getParlvl, then
			// clears the overall counter.
			for (short i = 0; i < 5; i++) {
				lvl[i]=0;
			}
			paraMsgInfo.setParal((short)0);
			retMap = this.result("success","复位机器[" + getLocalMachineName() + "]下适配器["+dtaName+"]下优先级并发成功","", retMap);
			return "success";
		} catch (Exception e) {
			e.printStackTrace();
			this.errResult("error","复位机器[" + getLocalMachineName() + "]下适配器["+dtaName+"]下优先级并发失败"+",错误信息:"+e.getMessage());
			return "error";
		}
	}
	
	/**
	 * 设置优先级并发信息
	 * @return
	 */
	public String setInfo() {
		// dtaName here is the bound field, not read from the request; an unknown name throws on
		// the next line, uncaught.
		DtaRunInfo dtaRunInfo = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaName);
		int type = dtaRunInfo.getDta_type();
		if(type ==1){
			retMap = this.result("success","设置机器[" + getLocalMachineName() + "]下适配器["+dtaName+"]优先级并发数成功","", retMap);
			return "success";
		}
		ParmPool parmPool = PoolOperate.getCurrVerParmPool();
		ESAdmin admin = parmPool.getEsadmin();
		DtaParm dtaParm = admin.getDtaParmMap().get(dtaName);
		PrioMch prioMch =dtaParm.getPrioMchMap().get(machineName);	
		// A missing PrioMch for machineName is the only case this method reports as an error.
		if(prioMch == null){
			this.errResult("error","设置机器[" + getLocalMachineName() + "]下适配器["+dtaName+"]优先级并发数失败");
			return "error";
		}
		if(levelOne!=null && levelOne.length()>0){
			// Integer.parseInt throws NumberFormatException on non-numeric text; because the
			// fields are applied in turn, the levels set before the bad one are already changed.
			prioMch.setPalNum1(Integer.parseInt(levelOne));
		}
		if(levelTwo!=null && levelTwo.length()>0){
			prioMch.setPalNum2(Integer.parseInt(levelTwo));
		}
		if(levelThree!=null && levelThree.length()>0){
			prioMch.setPalNum3(Integer.parseInt(levelThree));
		}
		if(levelFour!=null && levelFour.length()>0){
			prioMch.setPalNum4(Integer.parseInt(levelFour));
		}
		if(levelFive!=null && levelFive.length()>0){
			prioMch.setPalNum5(Integer.parseInt(levelFive));
		}
		if(allLevelCount!=null && allLevelCount.length()>0){
			prioMch.setTolPalNum(Integer.parseInt(allLevelCount));
		}
		retMap = this.result("success","设置机器[" + getLocalMachineName() + "]下适配器["+dtaName+"]优先级并发数成功","", retMap);
		return "success";
	}

	public String getLevelOne() {
		return levelOne;
	}

	public void setLevelOne(String levelOne) {
		this.levelOne = levelOne;
	}

	public String getLevelTwo() {
		return levelTwo;
	}

	public void setLevelTwo(String levelTwo) {
		this.levelTwo = levelTwo;
	}

	public String getLevelThree() {
		return levelThree;
	}

	public void setLevelThree(String levelThree) {
		this.levelThree = levelThree;
	}

	public String getLevelFour() {
		return levelFour;
	}

	public void setLevelFour(String levelFour) {
		this.levelFour = levelFour;
	}

	public String getLevelFive() {
		return levelFive;
	}

	public void setLevelFive(String levelFive) {
		this.levelFive = levelFive;
	}

	public String getAllLevelCount() {
		return allLevelCount;
	}

	public void setAllLevelCount(String allLevelCount) {
		this.allLevelCount = allLevelCount;
	}

	public String getMachineName() {
		return machineName;
	}

	public void setMachineName(String machineName) {
		this.machineName = machineName;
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
