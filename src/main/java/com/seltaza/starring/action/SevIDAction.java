/*
 * Reports and resets the per-service-id entries of the platform black-list map held in
 * RuntimePool. The two select methods build one ServiceIDInfo per entry, either for all entries or
 * for those whose source adapter equals the request's adapterName. Each copies the id, the count
 * and the last three transaction states, and derives a status from those states. The reset methods
 * zero the count and num of one entry or of every entry and give each an empty state queue.
 * Replies go into retMap through result() or errResult().
 */
package com.seltaza.starring.action;

import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.bean.ServiceIDInfo;
import com.seltaza.starring.struct.dta.FaultsBlackListInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

public class SevIDAction  extends BaseAction{

	private static final long serialVersionUID = 1L;
	private String dtaName ;

	protected Map<String, Object> retMap = new HashMap<String, Object>();
	
	public String selectSevIDStatus(){
		List<ServiceIDInfo> sevIdList = new ArrayList<ServiceIDInfo>();
		// The cast assumes getBlackHashMap returns a ConcurrentHashMap; the values are copied into
		// a list so the loop works on a snapshot taken here.
		ConcurrentHashMap<String,FaultsBlackListInfo> faultMap = (ConcurrentHashMap<String, FaultsBlackListInfo>) RuntimePool.getInstance().getPlatPubInfo().getBlackHashMap();
		System.out.println("selectSevIDStatus.faultMap.size:"+faultMap.size());
		ArrayList<FaultsBlackListInfo> tempList =  new ArrayList<FaultsBlackListInfo>(faultMap.values());
		for(FaultsBlackListInfo info:tempList) {

			System.out.println(info.getSrcDtaName()+","+info.getId()+","+info.getCount());
			ServiceIDInfo serInfo = new ServiceIDInfo();

			serInfo.setServiceId(info.getId());
			serInfo.setConcurrency(info.getCount());
			// The last-three queue is copied into status in queue order, and the entries equal to
			// 1 are counted; status 0 is reported only when all three are 1. For example, [1,1,0]
			// gives sum 2 and status 1. A queue with fewer than three entries leaves the trailing
			// slots at 0 and also gives status 1.
			int[] status = new int[3];
			Iterator<Integer> iter = info.getLastThreeTranState().iterator();
			int sum = 0;
			int i = 0;
			while(iter.hasNext()){
				status[i] = iter.next();
				if(status[i] == 1){
					sum++;
				}
				i++;
			}
			serInfo.setLastThreeTrans(status);
			if(sum == 3){
				serInfo.setStatus(0);
			}else{
				serInfo.setStatus(1);
			}
			// The all-adapter listing leaves the adapter name empty, while selectSevIDStatusDta
			// fills it in.
			serInfo.setAdapterName("");
			sevIdList.add(serInfo);
		}
		System.out.println("sevIdList:"+sevIdList.size());
		retMap = result("success", "获取机器["+getLocalMachineName()+"]下服务身份id信息成功", sevIdList, retMap);
		return "success";
	}

	public String selectSevIDStatusDta(){
		List<ServiceIDInfo> sevIdList = new ArrayList<ServiceIDInfo>();
		// adapterName is read from the request, not taken from the dtaName setter, and it
		// overwrites the field.
		dtaName = (String)this.getParameter("adapterName");
		ConcurrentHashMap<String,FaultsBlackListInfo> faultMap = (ConcurrentHashMap<String, FaultsBlackListInfo>) RuntimePool.getInstance().getPlatPubInfo().getBlackHashMap();
		System.out.println("faultMap.size:"+faultMap.size());
		ArrayList<FaultsBlackListInfo> tempList =  new ArrayList<FaultsBlackListInfo>(faultMap.values());
		for(FaultsBlackListInfo info:tempList) {

			System.out.println(info.getSrcDtaName()+","+info.getId()+","+info.getCount());
			String srcDtaName = info.getSrcDtaName();
			// Only entries whose srcDtaName equals the requested adapter are kept; a missing
			// adapterName parameter makes this equals call throw NullPointerException.
			if(dtaName.equals(srcDtaName)) {

				ServiceIDInfo serInfo = new ServiceIDInfo();
				serInfo.setServiceId(info.getId());
				serInfo.setConcurrency(info.getCount());
				int[] status = new int[3];
				Iterator<Integer> iter = info.getLastThreeTranState().iterator();
				int sum = 0;
				int i = 0;
				while(iter.hasNext()){
					status[i] = iter.next();
					if(status[i] == 1){
						sum++;
					}
					i++;
				}
				serInfo.setLastThreeTrans(status);
				if(sum == 3){
					serInfo.setStatus(0);
				}else{
					serInfo.setStatus(1);
				}

				serInfo.setAdapterName(srcDtaName);
				sevIdList.add(serInfo);
			}
		}

		retMap = result("success", "获取机器["+getLocalMachineName()+"]下适配器["+dtaName+"]下服务身份id信息成功", sevIdList, retMap);

		return "success";
	}


	public String resetBySvcIdState(){
		String svcId = "";
		try{
			dtaName = (String)this.getParameter("adapterName");
			svcId = (String)this.getParameter("svcId");
			ConcurrentHashMap<String,FaultsBlackListInfo> faultMap = (ConcurrentHashMap<String, FaultsBlackListInfo>) RuntimePool.getInstance().getPlatPubInfo().getBlackHashMap();
			// The map is keyed by service id. An unknown svcId leaves info null, so synchronized
			// throws NullPointerException, which the catch below turns into the error reply.
			FaultsBlackListInfo info = faultMap.get(svcId);
			// Count and num are zeroed and the queue replaced while the entry's lock is held, so
			// code that synchronizes on the same entry sees all three updates together.
			synchronized (info) {
				info.setCount(0);
				info.setNum(0);
				Queue<Integer> lastThreeTranState = new LinkedList<Integer>();
				info.setLastThreeTranState(lastThreeTranState);
				retMap = result("success", "复位机器["+getLocalMachineName()+"]下的服务身份id["+svcId+"]成功!", "",retMap);
			}
			return "success";
		}catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			errResult("error", "复位机器["+getLocalMachineName()+"]下适配器["+dtaName+"]服务身份Id["+svcId+"]失败!"+e.getMessage());
			return "error";
		}
	}

	public String resetAllState(){
		try{
			dtaName = (String)this.getParameter("adapterName");

			ConcurrentHashMap<String,FaultsBlackListInfo> faultMap = (ConcurrentHashMap<String, FaultsBlackListInfo>) RuntimePool.getInstance().getPlatPubInfo().getBlackHashMap();
			// Every entry in the map is reset whatever adapterName holds; that parameter appears
			// only in the failure message.
			ArrayList<FaultsBlackListInfo> tempList =  new ArrayList<FaultsBlackListInfo>(faultMap.values());
			synchronized (tempList) {
				for(FaultsBlackListInfo info:tempList){
					info.setCount(0);
					info.setNum(0);
					Queue<Integer> lastThreeTranState = new LinkedList<Integer>();
					info.setLastThreeTranState(lastThreeTranState);
				}
			}
			retMap = result("success", "复位机器["+getLocalMachineName()+"]下所有服务身份id成功!", "",retMap);

			return "success";
		}catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			errResult("error", "复位机器["+getLocalMachineName()+"]下适配器["+dtaName+"]所有服务身份id复位失败!"+e.getMessage());
			return "error";
		}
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
