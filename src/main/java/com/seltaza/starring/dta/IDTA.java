/*
 * Contract a DTA meets so that it can be managed: lifecycle control, name and version settings,
 * lending and returning per-instance runtime info, service registration and instance monitoring.
 * ServiceManage reaches registSvcBat through a Spring bean of this type.
 */
package com.seltaza.starring.dta;

import com.seltaza.starring.struct.dta.DtaInstInfo;

public interface IDTA {
	public void start();
	public void stop();
	public void init();
	public void restart();
	public void listen();
	public void setDtaOrAlaName(String name);
	public void setParmVersion(String version);
	public void setResVersion(String version);
	public String getDataPoolId();
	
	public DtaInstInfo getDtaInstInfo(int instId);
	
	public void releaseDtaInstInfo(int instId, DtaInstInfo dtaInstInfo);
	
	/**
	 * 批量注册DTA业务
	 */
	public void registSvcBat();
	
	/**
	 * 注册DTA业务
	 * @param svcName DTA业务名称
	 */
	public void registSvc(String svcName);
	
	/**
	 * 启动DTA线程监控
	 */
	public void startInstMons();
	
	/**
	 * 停止DTA线程监控
	 */
	public void stopInstMons();

}
