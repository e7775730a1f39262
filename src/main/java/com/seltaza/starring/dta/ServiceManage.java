/*
 * Static helpers that register a DTA's services with a microservice framework or cancel them.
 * registDta acts only for DTAs whose runtime type is 1 or 4, and it hands the work to that DTA's
 * own Spring bean. cancelDta and cancelSvr go through the distAgent bean, and they return without
 * doing anything unless microservice mode is on and the DTA's parameters ask for registration.
 * Results go to the error and transaction logs; no exception reaches the caller from the
 * registration path.
 */
package com.seltaza.starring.dta;

import com.seltaza.starring.distagent.IDistAgent;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.util.SpringUtil;

import java.util.Map;

public class ServiceManage
{



	public ServiceManage()
	{

	}

	/**
	 * 注册DTA服务
	 * @param dtaName DTA名称
	 */
	public static void registDta(String dtaName)
	{
		// A DTA missing from the runtime map leaves drInfo null; the exception that follows is
		// only printed.
		try
		{
			RuntimePool rtp = RuntimePool.getInstance();
			Map<String, DtaRunInfo> dtaMaps = rtp.getDtaInfoHashMap();
			DtaRunInfo drInfo = dtaMaps.get(dtaName);
			int dtaType = drInfo.getDta_type();
			
			if ((dtaType == 1) || (dtaType == 4))
			{
				IDTA iDTA = (IDTA) SpringUtil.getBean(dtaName);
				iDTA.registSvcBat();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(BaseLog.getExpOut());
		}
	}
	
	/**
	 * 注销DTA服务
	 * @param dtaName DTA名称
	 */
	public static void cancelDta(String dtaName)
	{
		// The DtaParm is looked up before the mode check but is used only once microservice mode
		// is confirmed.
		ESAdmin esadmin = PoolOperate.getParmPool().getEsadmin();
		DtaParm dtaParm = esadmin.getDtaParmMap().get(dtaName);
		if(!esadmin.isMicroSvcFrame()){
			return;
		}
		if(!dtaParm.isRegSvrFlag()){
			return;
		}
		IDistAgent distagent = (IDistAgent) SpringUtil.getBean("distAgent");
		boolean flag = distagent.cancelDta(dtaName);
		if(!flag){
			new ErrLog().errlog("10000",new Object[]{"向微服务框架注销DTA[" + dtaName + "]失败!"});
			TransLog.getInstance().error("向微服务框架注销DTA[" + dtaName + "]失败!");
		}else{
			TransLog.getInstance().info("向微服务框架注销DTA[" + dtaName + "]成功!");
		}	
	}

	/**
	 * 注销DTA下的服务
	 * @param dtaName DTA名称
	 * @param svrName 服务名称
	 */
	public static void cancelSvr(String dtaName,String svrName)
	{
		// Both names must be non-null and non-empty; an empty one is logged and nothing is
		// cancelled.
		if(dtaName==null||dtaName.equals("")){
			new ErrLog().errlog("10000",new Object[]{"向微服务框架注册服务时  DtaName 不能为空!"});
			TransLog.getInstance().error("向微服务框架注册服务时  DtaName 不能为空!");
			return;
		}
		if(svrName==null||svrName.equals("")){
			new ErrLog().errlog("10000",new Object[]{"向微服务框架注册服务时  SvrName 不能为空!"});
			TransLog.getInstance().error("向微服务框架注册服务时  SvrName 不能为空!");
			return;
		}
		ESAdmin esadmin = PoolOperate.getParmPool().getEsadmin();
		DtaParm dtaParm = esadmin.getDtaParmMap().get(dtaName);
		if(!esadmin.isMicroSvcFrame()){
			return;
		}
		if(!dtaParm.isRegSvrFlag()){
			return;
		}
		IDistAgent distagent = (IDistAgent) SpringUtil.getBean("distAgent");
		// A false result from the agent is logged as an error at both logs; success is logged as
		// info.
		boolean flag = distagent.cancelService(dtaName,svrName);
		if(!flag){
			new ErrLog().errlog("10000",new Object[]{"向微服务框架注销Dta[" + dtaName + "]下的服务[" + svrName + "]失败!"});
			TransLog.getInstance().error("向微服务框架注销Dta[" + dtaName + "]下的服务[" + svrName + "]失败!");
		}else{
			TransLog.getInstance().info("向微服务框架注销Dta[" + dtaName + "]下的服务[" + svrName + "]成功!");
		}	
	}
}
