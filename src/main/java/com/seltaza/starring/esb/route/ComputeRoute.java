package com.seltaza.starring.esb.route;

import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DrqMsgInfo;

/**
 * Route calculation for a DRQ message; implementations may throw checked exceptions.
 */
public interface ComputeRoute {

	/**
	 * 交易路由计算
	 *@param esadmin
	 * @param drqMsgInfo 交易详情/服务队列
	 * @param serviceQueueName 交易服务队列名称/机器名
	 */
public void computeRouteForDRQ(ESAdmin esadmin, DrqMsgInfo drqMsgInfo, String serviceQueueName)throws Exception;
	
}
