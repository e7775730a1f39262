/*
 * Reports and resets per-customer and per-service concurrency counters for the adapters running on
 * this machine. The query methods walk the live adapter map from RuntimePool and pair each counter
 * with its configured limit from the current parameter pool's ESAdmin. They append one
 * CustomerConcurrencyInfo row per entry to customerConcurrencyInfoList, which result then places
 * into retMap for the JSON response. The reset methods read the adapter name, and for single
 * resets an id, from request parameters and write zero back into the same live counter maps. Each
 * action returns "success" or "error" as its outcome key.
 */
package com.seltaza.starring.action;

import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.bean.CustomerConcurrencyInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * <p>Title: 平台</p>
 * <p>Description: 客户化并发查询</p>
 *
 */

public class CustomerConcurrencyInfoAction extends BaseAction{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Created once in the constructor, and the query methods only ever append to it, so every row
	 * built during the life of this action object ends up here; customer rows and service rows
	 * share the same bean type.
	 */
	private List<CustomerConcurrencyInfo> customerConcurrencyInfoList = null;

	
	/**
	 * 适配器名元素值
	 */
	private String dtaName;
	
	/**
	 * json格式数据返回
	 */
	protected Map<String, Object> retMap;

	
	/**
	 * Starting with empty containers lets the query methods add rows and hand retMap to result
	 * without null checks.
	 */
	public CustomerConcurrencyInfoAction() {
		customerConcurrencyInfoList = new ArrayList<CustomerConcurrencyInfo>();
		this.retMap = new HashMap<String, Object>();
	}

	/**
	 * 查询当前机器下的客户化并发数
	 * 
	 * @return String
	 */
	@SuppressWarnings("unchecked")
	public String getInfoList() {
		// Every adapter in the runtime map is visited, so the response covers all adapters on this
		// machine.
		Map<String, DtaRunInfo> map = RuntimePool.getInstance().getDtaInfoHashMap();
		Iterator<String> it = map.keySet().iterator();
		ESAdmin esAdmin = PoolOperate.getCurrVerParmPool().getEsadmin();
		while(it.hasNext()){
			String dtaName = it.next();
			DtaRunInfo info = map.get(dtaName);
			Map<String,Integer> custMap = info.getCustHashMap();
			System.out.println(dtaName+".custMap.size:"+custMap.size());
			Iterator<String> cIt = custMap.keySet().iterator();
			// The adapter's config is fetched once per adapter; if it is null, the getCustInstMap
			// call inside the try throws and is caught, giving a limit of 0 for every customer of
			// that adapter.
			DtaParm dtaParm = esAdmin.getDtaParm(dtaName);
					
			while(cIt.hasNext()){
				String id = cIt.next();
				int num = custMap.get(id);
				int maxNum = 0;
				try{
					// A customer with no configured limit gets maxNum 0, the same value used when
					// the lookup throws, so 0 in the response means no limit was found.
					Integer limit = dtaParm.getCustInstMap().get(id);
					if (limit==null) {
						maxNum = 0;
					}else {
						maxNum = limit.intValue();
					}
					
				}catch(Exception e){
					maxNum = 0;
					e.printStackTrace();
				}
				
				System.out.println(dtaName+".id:"+id+",num="+num+",maxNum="+maxNum);
				CustomerConcurrencyInfo cInfo = new CustomerConcurrencyInfo();
				cInfo.setAdapterName(dtaName);
				cInfo.setCurrentConcurrency(num);
				cInfo.setMaxConcurrency(maxNum);
				cInfo.setCustomerId(id);
				customerConcurrencyInfoList.add(cInfo);
			}
		}
		
		// The collected rows become the payload of the success response that result merges into
		// retMap.
		this.retMap = result("success", "查询机器[" + getLocalMachineName() + "]下适配器["+ dtaName +"]客户化并发数成功",customerConcurrencyInfoList, retMap);
		
		return "success";
	}
	
	/**
	 * 查询当前机器下指定适配器下的客户化并发数
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public String  getInfoListDta(){
		// The loop below scans all keys and skips every one not equal to this parameter, so an
		// unknown adapter name yields an empty list but still a success response.
		dtaName = (String) getParameter("adapterName");
		Map<String, DtaRunInfo> map = RuntimePool.getInstance().getDtaInfoHashMap();
		Iterator<String> it = map.keySet().iterator();
		ESAdmin esAdmin = PoolOperate.getCurrVerParmPool().getEsadmin();
		
		System.out.println("getInfoListDta."+dtaName);
		while(it.hasNext()){
			String dtaNameC = it.next();
			System.out.println("dtaNameC:"+dtaNameC+",dtaName:"+dtaName);
			// equals is called on the map key rather than on the parameter, so a null adapterName
			// matches nothing instead of throwing.
			if(!dtaNameC.equals(dtaName)) continue;
			DtaRunInfo info = map.get(dtaName);
			Map<String,Integer> custMap = info.getCustHashMap();
			Iterator<String> cIt = custMap.keySet().iterator();
			while(cIt.hasNext()){
				String id = cIt.next();
				int num = custMap.get(id);
				int maxNum = 0;
				try{
					// Here the config is looked up per customer inside the try, so a missing
					// DtaParm is caught for each entry and gives maxNum 0.
					Integer limit = esAdmin.getDtaParm(dtaName).getCustInstMap().get(id);
					if (limit==null) {
						maxNum = 0;
					}else {
						maxNum = limit.intValue();
					}
				
				}catch(Exception e){
					maxNum = 0;
					e.printStackTrace();
				}
				

				CustomerConcurrencyInfo cInfo = new CustomerConcurrencyInfo();
				cInfo.setAdapterName(dtaName);
				cInfo.setCurrentConcurrency(num);
				cInfo.setMaxConcurrency(maxNum);
				cInfo.setCustomerId(id);
				customerConcurrencyInfoList.add(cInfo);
			}
		}
		this.retMap = result("success", "查询机器[" + getLocalMachineName() + "]下适配器["+ dtaName +"]下的客户化并发数成功",customerConcurrencyInfoList, retMap);
		return "success";
	}
	
	/**
	 * 查询当前机器下指定适配器下的服务化并发数
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public String  getSvcInfoListDta(){
		dtaName = (String) getParameter("adapterName");
		Map<String, DtaRunInfo> map = RuntimePool.getInstance().getDtaInfoHashMap();
		Iterator<String> it = map.keySet().iterator();
		ESAdmin esAdmin = PoolOperate.getCurrVerParmPool().getEsadmin();
		
		System.out.println("getSvcInfoListDta."+dtaName);
		while(it.hasNext()){
			String dtaNameC = it.next();
			System.out.println("dtaNameC:"+dtaNameC+",dtaName:"+dtaName);
			if(!dtaNameC.equals(dtaName)) continue;
			DtaRunInfo info = map.get(dtaName);
			// Same scan as getInfoListDta, but it reads the service counter map and service limit
			// map; each service id is stored in the row's customerId field.
			Map<String,Integer> svcMap = info.getSvcHashMap();
			Iterator<String> cIt = svcMap.keySet().iterator();
			System.out.println("svcMap.size:"+svcMap.size());
			while(cIt.hasNext()){
				String id = cIt.next();
				System.out.println("dtaNameC:"+dtaNameC+",dtaName:"+dtaName
						+",id:"+id);
				int num = svcMap.get(id);
				int maxNum = 0;
				try{
					Integer limit = esAdmin.getDtaParm(dtaName).getSvcInstMap().get(id);
					if (limit==null) {
						maxNum = 0;
					}else {
						maxNum = limit.intValue();
					}
				
				}catch(Exception e){
					maxNum = 0;
					e.printStackTrace();
				}
				

				CustomerConcurrencyInfo cInfo = new CustomerConcurrencyInfo();
				cInfo.setAdapterName(dtaName);
				cInfo.setCurrentConcurrency(num);
				cInfo.setMaxConcurrency(maxNum);
				cInfo.setCustomerId(id);
				customerConcurrencyInfoList.add(cInfo);
			}
		}
		this.retMap = result("success", "查询机器[" + getLocalMachineName() + "]下适配器["+ dtaName +"]下的客户化并发数成功",customerConcurrencyInfoList, retMap);
		return "success";
	}
	
	
	/**
	 * 复位该实例下所有的客户化并发数
	 * @return
	 */
	public String resetAllCustomerInfo(){
		try{
			dtaName = (String) getParameter("adapterName");
			
			Map<String, DtaRunInfo> map = RuntimePool.getInstance().getDtaInfoHashMap();
			// An adapter name missing from the runtime map makes info null, so the next call
			// throws into the catch and the action returns "error".
			DtaRunInfo info = map.get(dtaName);
			Map<String,Integer> custMap = info.getCustHashMap();
			// Holding the map's own lock keeps this bulk reset from interleaving with other code
			// that synchronizes on the same map; only existing keys are overwritten, so no entry
			// is added or removed.
			synchronized (custMap) {
				Iterator<String> cIt = custMap.keySet().iterator();
				while(cIt.hasNext()){
					String id = cIt.next();
					custMap.put(id, 0);
				}
			}
			
			
			// A reset has no data to return, so the payload is an empty string.
			this.retMap = result("success", "复位机器[" + getLocalMachineName() + "]下适配器["+ dtaName +"]所有的客户化并发数成功!", "", retMap);
			
		}catch(Exception e){
			e.printStackTrace(BaseLog.getExpOut());
			errResult("error", "复位机器[" + getLocalMachineName() + "]下适配器["+ dtaName +"]客户化并发数失败!错误信息:" + e.getMessage());
			return "error";
		}		
		
		return "success";
	}
	
	
	/**
	 * 复位该实例下所有的服务化并发数
	 * @return
	 */
	public String resetAllSvcInfo(){
		try{
			dtaName = (String) getParameter("adapterName");
			
			Map<String, DtaRunInfo> map = RuntimePool.getInstance().getDtaInfoHashMap();
			DtaRunInfo info = map.get(dtaName);
			Map<String,Integer> svcMap = info.getSvcHashMap();
			// Same locked zeroing as resetAllCustomerInfo, applied to the service counter map.
			synchronized (svcMap) {
				Iterator<String> cIt = svcMap.keySet().iterator();
				while(cIt.hasNext()){
					String id = cIt.next();
					svcMap.put(id, 0);
				}
			}
			
			
			this.retMap = result("success", "复位机器[" + getLocalMachineName() + "]下适配器["+ dtaName +"]所有的服务并发数成功!", "", retMap);
			
		}catch(Exception e){
			e.printStackTrace(BaseLog.getExpOut());
			errResult("error", "复位机器[" + getLocalMachineName() + "]下适配器["+ dtaName +"]服务并发数失败!错误信息:" + e.getMessage());
			return "error";
		}		
		
		return "success";
	}
	
	/**
	 * 根据客户id，复位客户化数
	 * @return
	 */
	public String resetByCustomerIdInfo(){
		String custId = "";
		try{
			dtaName = (String) getParameter("adapterName");
			custId = (String)getParameter("custId");
			
		
			Map<String, DtaRunInfo> map = RuntimePool.getInstance().getDtaInfoHashMap();
			DtaRunInfo info = map.get(dtaName);
			Map<String,Integer> custMap = info.getCustHashMap();
			// get returns null for an id not in the map and unboxing it for the comparison throws,
			// so an unknown id ends in the error branch; a count already at 0 is left as it is,
			// and unlike the bulk reset this write is not made under the map's lock.
			if(custMap.get(custId)!=0)custMap.put(custId, 0);
			this.retMap = result("success", "复位机器[" + getLocalMachineName() + "]下适配器["+ dtaName +"]客户化并发数["
					+ custId + "]成功!", "", retMap);
			
		}catch(Exception e){
			e.printStackTrace();
			errResult("error", "复位机器[" + getLocalMachineName() + "]下适配器["+ dtaName +"]客户化并发数["+ custId+"]失败!错误信息:" + e.getMessage());
			return "error";
		}	
		return "success";
	}
	
	/**
	 * 根据客户id，复位服务化数
	 * @return
	 */
	public String resetBySvcIdInfo(){
		String custId = "";
		try{
			dtaName = (String) getParameter("adapterName");
			custId = (String)getParameter("custId");
			
		
			Map<String, DtaRunInfo> map = RuntimePool.getInstance().getDtaInfoHashMap();
			DtaRunInfo info = map.get(dtaName);
			Map<String,Integer> svcMap = info.getSvcHashMap();
			// The service id is read from the "custId" parameter; an id absent from the service
			// map ends in the error branch as in resetByCustomerIdInfo.
			if(svcMap.get(custId)!=0)svcMap.put(custId, 0);
			this.retMap = result("success", "复位机器[" + getLocalMachineName() + "]下适配器["+ dtaName +"]服务并发数["
					+ custId + "]成功!", "", retMap);
			
		}catch(Exception e){
			e.printStackTrace();
			errResult("error", "复位机器[" + getLocalMachineName() + "]下适配器["+ dtaName +"]服务并发数["+ custId+"]失败!错误信息:" + e.getMessage());
			return "error";
		}	
		return "success";
	}
	
	public String getDtaName() {
		return dtaName;
	}

	public void setDtaName(String dtaName) {
		this.dtaName = dtaName;
	}

	/**
	 * Exposes the response that the most recent action method built.
	 */
	public Map<String, Object> getRetMap() {
		return retMap;
	}

}
