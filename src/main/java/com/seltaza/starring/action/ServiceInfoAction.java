/*
 * Lists per-service run statistics for one adapter, named by the adapterName request parameter.
 * For adapter type 4, it gathers services from the linked DTA and ALA adapters, skipping state 2,
 * and fills counts from the matching entries in that adapter's own count list. For other types it
 * lists the adapter's own services, skipping state 2, with counts and a timeout looked up in the
 * resource pool. The list is placed into retMap with a success reply.
 */
package com.seltaza.starring.action;

import com.seltaza.starring.dta.plugin.DtaRunProcess;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.bean.ServiceInfo;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.ServiceCountInfo;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.struct.svclogic.SvcLogic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>ClassName: ServiceInfoAction</p>
 * <p>Desc: 服务信息查询</p>
 */

public class ServiceInfoAction extends BaseAction {

	private static final long serialVersionUID = 1L;
	/**
	 * Filled from the request at the start of getInfoList; also exposed through the getter and
	 * setter.
	 */
	private String dtaName;
	protected Map<String, Object> retMap = new HashMap<String, Object>();
	
	public String getInfoList() {
		List<ServiceInfo> serviceInfoList = new ArrayList<ServiceInfo>();
		this.dtaName = (String) getParameter("adapterName");// 获取前台输入适配器名称
		//获取此适配器的信息
		DtaRunInfo dri = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaName);
		int adapterType = dri.getDta_type();
		//如果是交换适配器,则进行特殊处理
		if(adapterType == 4){
			//获取此交换适配器下的所有连接适配器
			DtaParam dtaParam = ((DTA) PoolOperate.getResData(PoolOperate.DTA,dtaName)).getDtaParm();
			List<String[]> svcList = new ArrayList<String[]>();
			// The loop variable shadows the field. Services of linked DTAs are named
			// "adapter.service", for example D1 and S give "D1.S", while ALA services keep their
			// bare names.
			for (String dtaName : dtaParam.getDtaNexusList()) {
				ArrayList<ServiceCountInfo> list = DtaRunProcess.getServiceCount(dtaName);
				for (ServiceCountInfo info : list) {
					if(info.getState()!=2)
						svcList.add(new String[]{dtaName+"."+info.getServiceName(), info.getSvcDesc(), info.getState()+""});
				}
			}
			for (String alaName : dtaParam.getAlaNexusList()) {
				ArrayList<ServiceCountInfo> list = DtaRunProcess.getServiceCount(alaName);
				for (ServiceCountInfo info : list) {
					if(info.getState()!=2)
						svcList.add(new String[]{info.getServiceName(), info.getSvcDesc(), info.getState()+""});
				}
			}
			
			// Here dtaName is the field again, so counts come from this adapter's own list,
			// matched by full name; an unmatched service keeps only its name, description and
			// status.
			ArrayList<ServiceCountInfo> list = DtaRunProcess.getServiceCount(dtaName);
			for (String[] args : svcList) {
				ServiceInfo sInfo = new ServiceInfo();
				sInfo.setServiceName(args[0]);
				sInfo.setServiceDesc(args[1]);	
				// The state was stored as text in the array and is parsed back here.
				sInfo.setServiceStatus(Integer.parseInt(args[2]));
				for (ServiceCountInfo info : list) {
					if(!args[0].equals(info.getServiceName()))
						continue;
					// Done count is failed plus succeeded, for example 3 failed and 7 succeeded
					// give 10.
					sInfo.setDoneNum(info.getFailedNum()+info.getSucessdNum());
					sInfo.setAllTime(info.getProcessTime());
					sInfo.setMaxSecond(info.getMaxProcessTime());
					sInfo.setMinSecond(info.getMinProcessTime());
					sInfo.setSuccessNum(info.getSucessdNum());
					break;
				}
				serviceInfoList.add(sInfo);
			}
			retMap = result("success", "查询机器[" + getLocalMachineName()+ "]下适配器[" + dtaName + "]下服务信息成功",serviceInfoList, retMap);
			return "success";
		}
		
		ArrayList<ServiceCountInfo> list = DtaRunProcess.getServiceCount(dtaName);
		boolean isSuccess = true;
		for (ServiceCountInfo info : list) {
			if(info.getState()==2)
				continue;
			ServiceInfo sInfo = new ServiceInfo();
			sInfo.setServiceName(info.getServiceName());
			sInfo.setDoneNum(info.getFailedNum()+info.getSucessdNum());
			sInfo.setAllTime(info.getProcessTime());
			sInfo.setMaxSecond(info.getMaxProcessTime());
			sInfo.setMinSecond(info.getMinProcessTime());
			sInfo.setSuccessNum(info.getSucessdNum());
			sInfo.setServiceStatus(info.getState());
			sInfo.setServiceDesc(info.getSvcDesc());
			long timeOut = 0;
			try{
				if(adapterType == 3){
					timeOut = ((SvcLogic) PoolOperate.getResData(dtaName, PoolOperate.LOGIC, info.getServiceName())).getTimeOut();
				}else{
					timeOut = ((Service) PoolOperate.getResData(dtaName, PoolOperate.SERVICE, info.getServiceName())).getTimeOut();
				}
				// The looked-up timeout is multiplied by 1000, so 30 becomes 30000.
				sInfo.setServiceTimeout(timeOut*1000L);
				serviceInfoList.add(sInfo);
			}catch(BaseException e){
				e.printStackTrace();
				isSuccess = false;
				retMap = result("success", "查询机器[" + getLocalMachineName()+ "]下适配器[" + dtaName + "]下服务信息成功",new ArrayList<ServiceInfo>(), retMap);
				break;
			}

		}
		if(isSuccess)
			retMap = result("success", "查询机器[" + getLocalMachineName()+ "]下适配器[" + dtaName + "]下服务信息成功",serviceInfoList, retMap);
		// This path always returns "success", even after a failed timeout lookup.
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
