package com.seltaza.starring.dta;

import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.struct.dta.DTA;

/**
 * <p>Title:客户端DTA与自动机类型中间层接口</p>
 * @ClassName: IDtaAndAlaServiceFlow
 */
public interface IDtaAndAlaServiceFlow 
{
	/**
	 * <p>Description:中间层初始化</p>
	 * @Method: init
	 * @Return: void
	 * @param tpId 内部交易标识
	 * @param instId 线程ID
	 * @param dta DTA数据结构
	 * @param comm 通迅方式接口
	 */
	public void init(String tpId, long instId, DTA dta, IComm comm);

	/**
	 * <p>Description:DTA客户端主流程下行处理</p>
	 * @Method: handleReq
	 * @Return: void
	 * @param comm 通迅方式接口
	 * @param dta DTA数据结构
	 */
	public void handleReq(IComm comm, DTA dta);
	
	/**
	 * <p>Description:DTA客户端主流程上行处理</p>
	 * @Method: handleRsp
	 * @Return: void
	 * @param dta DTA数据结构
	 * @param comm 通迅方式接口
	 */
	public void handleRsp(DTA dta, IComm comm);
	
	/**
	 * <p>Description:DTA客户端根据交易类型接收内部交易请求</p>
	 * @Method: recvInnerReq
	 * @Return: void
	 * @param level 交易等级##(QUEUE,SYNC,ASYNC)
	 */
	public void recvInnerReq(int level, DTA dta);
	
	/**
	 * <p>Description:DTA客户端发送内部交易响应</p>
	 * @Method: sendInnerRsp
	 * @Return: void
	 */
	public void sendInnerRsp(DTA dta);
	
	/**
	 * <p>Description:DTA客户端中间层关闭</p>
	 * @Method: down
	 * @Return: void
	 * @param comm 通迅方式接口
	 */
	public void down(IComm comm);
	
	/**
	 * <p>Description:远程调用</p>
	 * @Method: remoteCall
	 * @Return: boolean
	 * @param name DTA或者ADAPTER的名称
	 * @param svcName DTA或者ADAPTER所属服务的名称
	 * @return 返回调用结果
	 */
	public boolean remoteCall(String name, String svcName);
}
