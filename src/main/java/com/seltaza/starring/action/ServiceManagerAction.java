/*
 * Lists, starts, stops and retimes the services of one runtime-pool entry, chosen by dtaName.
 * Before an action runs, its inputs come in through the setters: serviceNo, plus serviceTimeout
 * for retiming. Each action looks up the DtaRunInfo for dtaName in RuntimePool. It then works
 * either on that entry's ServiceCountInfo map or on the SvcLogic/Service held by PoolOperate. The
 * outcome goes through result() into retMap, which getRetMap exposes, and every action returns
 * "success".
 */
package com.seltaza.starring.action;

import com.seltaza.starring.bpm.IALA;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.dta.ServiceManage;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.ServiceCountInfo;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.util.SpringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServiceManagerAction extends BaseAction{

	private static final long serialVersionUID = 1L;
	
	/*3个本类要用到的参数,把jsp里面的名字取一样就可对应注入*/
	private String dtaName;
	private String serviceNo;
	private String serviceTimeout;
	
	/**
	 * Each action method assigns it from result(), which is passed the current map, so it carries
	 * the latest action's reply.
	 */
	protected Map<String, Object> retMap = new HashMap<String, Object>();

	/*获取机器名,通过适配器的服务信息map获取服务信息,遍历服务信息map去列表。返回适配器已启用和已挂起的服务信息*/
	public String querySrvStatus(){
		// A dtaName absent from the runtime pool leaves info null, so the next line throws
		// NullPointerException.
		Map<String , DtaRunInfo> map = RuntimePool.getInstance().getDtaInfoHashMap();
		DtaRunInfo info = map.get(dtaName);
		Map<String,ServiceCountInfo> srvMap = info.getSrvInfoHashMap();
		Iterator<Map.Entry<String,ServiceCountInfo>> iterator = srvMap.entrySet().iterator();
		List<ServiceCountInfo> list = new ArrayList<ServiceCountInfo>();
		boolean isSuccess = true;
		while(iterator.hasNext()){
			Map.Entry<String,ServiceCountInfo> entry = iterator.next();
			ServiceCountInfo srvinfo =  entry.getValue();
			// Entries in state 2 are left out of the listing; startService and stopService in this
			// class set states 1 and 0.
			if(srvinfo.getState() == 2){
				continue;	
			}
			try{
				// ALA entries keep their timeout on a SvcLogic under LOGIC, the rest on a Service
				// under SERVICE, whose timeout is narrowed with an int cast.
				if(info.getDta_type() == DtaRunInfo.ALA){
					SvcLogic svc = (SvcLogic)PoolOperate.getResData(dtaName,PoolOperate.LOGIC,srvinfo.getServiceName());
					srvinfo.setServiceTimeout(svc.getTimeOut());
				}else{
					Service svc = (Service)PoolOperate.getResData(dtaName,PoolOperate.SERVICE,srvinfo.getServiceName());
					srvinfo.setServiceTimeout((int)svc.getTimeOut());
				}
				list.add(srvinfo);
			}catch(BaseException e){
				// One failed lookup discards the partial list: the reply carries an empty list,
				// the loop stops, and the method still returns "success".
				isSuccess = false;
				e.printStackTrace();
				retMap = result("success", "查询机器["+getLocalMachineName()+"]下适配器["+dtaName+"]下所有服务信息失败", new ArrayList<ServiceCountInfo>(), retMap);
				break;
			}
		}
		if(isSuccess) {
			retMap = result("success", "查询机器["+getLocalMachineName()+"]下适配器["+dtaName+"]下所有服务信息成功", list, retMap);
		}
		return "success";
	}
	/**
	 * 返回：getLocalMachineName 机器名
	 * 		 dtaName 适配器名
	 * 		 serviceNo 服务号
	 * */
	public String startService(){
		Map<String , DtaRunInfo> map = RuntimePool.getInstance().getDtaInfoHashMap();
		DtaRunInfo info = map.get(dtaName);
		ServiceCountInfo serviceCountInfo = info.getSrvInfoHashMap().get(serviceNo);
		// The state is set to 1 before registration, so it stays 1 even if registration below
		// throws.
		serviceCountInfo.setState(1);
		String tpID = null;
		try {
			// The id from requestEpId is placed on DtaInfo for the registration call. The finally
			// block hands the id back and clears GVarContainer whether or not registration
			// succeeds.
			tpID = DataPoolManager.requestEpId(2,"");
			DtaInfo.getInstance().setTpId(tpID);
			int dtaType = info.getDta_type();
			// Type 3 entries register through an IALA bean and all others through IDTA; in both
			// cases the bean is looked up by dtaName.
			if(dtaType != 3){
				IDTA idta = (IDTA)SpringUtil.getBean(dtaName);
				idta.registSvc(serviceCountInfo.getServiceName());
			}else{
				IALA iala = (IALA)SpringUtil.getBean(dtaName);
				iala.registSvc(serviceCountInfo.getServiceName());
			}
		} finally {
			if (tpID != null) {
				DataPoolManager.restoreEpId(tpID);
			}
			GVarContainer.clearVar();
		}
		retMap = result("success", "根据服务名启动机器["+getLocalMachineName()+"]下适配器["+dtaName+"]下服务["+serviceNo+"]成功", "", retMap);
		return "success";
	}
	
	/**
	 * 使用字段 dtaName 适配器名、serviceNo 服务号,停止该服务
	 */
	public String stopService(){
		Map<String , DtaRunInfo> map = RuntimePool.getInstance().getDtaInfoHashMap();
		DtaRunInfo info = map.get(dtaName);
		ServiceCountInfo serviceCountInfo = info.getSrvInfoHashMap().get(serviceNo);
		// State 0 is recorded first; ServiceManage.cancelSvr then drops the service by its name.
		serviceCountInfo.setState(0);
		ServiceManage.cancelSvr(dtaName, serviceCountInfo.getServiceName());
		retMap = result("success", "根据服务名停止机器["+getLocalMachineName()+"]下适配器["+dtaName+"]下服务["+serviceNo+"]成功", "", retMap);
		return "success";
	}
	
	/**
	 * 使用字段 dtaName 适配器名、serviceNo 服务号、serviceTimeout 超时时间,设置该服务的超时时间
	 */
	public String setConfigServiceTimeout(){
		Object obj = null;
		Map<String , DtaRunInfo> map = RuntimePool.getInstance().getDtaInfoHashMap();
		DtaRunInfo info = map.get(dtaName);
		// Unlike start and stop, serviceNo here is the resource name in the pool, not a key of the
		// service-count map. Integer.parseInt throws NumberFormatException for a non-numeric
		// serviceTimeout such as "30s".
		if(info.getDta_type() == DtaRunInfo.ALA){
			obj = PoolOperate.getResData(dtaName,PoolOperate.LOGIC,serviceNo);
			((SvcLogic)obj).setTimeOut(Integer.parseInt(serviceTimeout));
		}else{
			obj = PoolOperate.getResData(dtaName,PoolOperate.SERVICE,serviceNo);
			((Service)obj).setTimeOut(Integer.parseInt(serviceTimeout));
		}
		retMap = result("success", "设置机器["+getLocalMachineName()+"]下适配器["+dtaName+"]下服务["+serviceNo+"]超时时间成功", "", retMap);
		return "success";
	}
	

	
	public String getDtaName() {
		return dtaName;
	}
	public void setDtaName(String dtaName) {
		this.dtaName = dtaName;
	}
	public String getServiceNo() {
		return serviceNo;
	}
	public void setServiceNo(String serviceNo) {
		this.serviceNo = serviceNo;
	}
	public String getServiceTimeout() {
		return serviceTimeout;
	}
	public void setServiceTimeout(String serviceTimeout) {
		this.serviceTimeout = serviceTimeout;
	}
	public Map<String, Object> getRetMap() {
		return retMap;
	}

}
