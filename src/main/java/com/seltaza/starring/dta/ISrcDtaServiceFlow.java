package com.seltaza.starring.dta;

/**
 * 
 * <p>Title: 源端DTA服务管理主流程接口定义</p>
 * @ClassName: ISrcDtaServiceFlow
 */
public interface ISrcDtaServiceFlow {
	
	/**
	 * 
	 * <p>Description:源端DTA业务主流程初始化操作</p>
	 * @Method: dtaSvrInit
	 * @Return: void 
	 * @param sfp 主流程运行参数 
	 */
	public void dtaSvrInit(SrcFlowParam sfp);
	
	/**
	 * 
	 * <p>Description:源端DTA业务主流程关闭DTA服务端动作</p>
	 * @Method: dtaSvrDown
	 * @Return: void 
	 * @param sfp 主流程运行参数 
	 */
	public void dtaSvrDown(SrcFlowParam sfp);
	
	/**
	 * 
	 * <p>Description:源端DTA业务主流程接收处理(如有自定义报文的解析操作)</p>
	 * @Method: dtaRevService
	 * @Return: boolean 
	 * @param sfp 主流程运行参数 
	 */
	public boolean dtaRevService(SrcFlowParam sfp);
	
	/**
	 * 
	 * <p>Description:源端DTA业务主流程发送处理(如有自定义报文的组装操作)</p>
	 * @Method: dtaSendService
	 * @Return: boolean 
	 * @param sfp 主流程运行参数 
	 */
	public boolean dtaSendService(SrcFlowParam sfp);
	
	/**
	 * 
	 * <p>Description:源端DTA业务最后处理操作(如需要在关闭端口、关闭数据库连接等等之前多一次)</p>
	 * @Method: finallyDone
	 * @Return: void 
	 * @param sfp 主流程运行参数 
	 */
	public void finallyDone(SrcFlowParam sfp);
	
	
}
