/*
 * Sends a service call out through an RPC outbound point and records the outcome on the caller's
 * request context. process finds the running DTA for the point and builds a Message that carries
 * an RpcRequest. It then runs the handler stack, whose target action works out the service code,
 * timeout and host and port, sends a data-pool element as JSON through RpcClientComm, and puts the
 * RpcResponse on the message. A non-serial caller gets a fresh DtaInfo with a borrowed instance
 * and pool id, and both are returned afterwards; a serial caller's own DtaInfo is reused and its
 * fields are put back. Failures are stored in the pool and logged, not rethrown.
 */
package com.seltaza.starring.rpc.out;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.distagent.IDistAgent;
import com.seltaza.starring.distagent.ServiceAddress;
import com.seltaza.starring.dta.BaseDTA;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.handlerstack.IHandlerStack;
import com.seltaza.starring.handlerstack.TargetAction;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.ExtCmLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.point.IPickOutPoint;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.rpc.RpcRequest;
import com.seltaza.starring.rpc.RpcResponse;
import com.seltaza.starring.rpc.dta.RpcClientComm;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;
import com.seltaza.starring.util.TypeConversion;

import java.util.Map;

/**
 * Acts as both the outbound point and a DTA; its only work is process, and down does nothing.
 */
public class RpcPickOutPointImpl extends BaseDTA implements IPickOutPoint,
	IDTA {

	/**
	 * Must be set through setStack before process runs, because doHandlerStack calls doStack on it
	 * without a null check.
	 */
	private IHandlerStack stack;

	public IHandlerStack getStack() {
		return stack;
	}

	public void setStack(IHandlerStack stack) {
		this.stack = stack;
	}

	@Override
	public void process(String outPointName, String svcName) {
		// 获取DTA执行实例
		Map<String, DtaRunInfo> dtaRunInfoMap = RuntimePool.getInstance().getDtaInfoHashMap();
		DtaRunInfo dtaRunInfo = dtaRunInfoMap.get(outPointName);
		// A point that is missing from the runtime pool or marked DTA_STOP is refused before any
		// context is touched, so nothing here needs restoring.
		if (dtaRunInfo == null || dtaRunInfo.getDta_stat() == DtaRunInfo.DTA_STOP) {
			throw new BaseException("16017", outPointName);
		}
		DtaInfo dtaInfo = null;
		// The caller's context and its DtaType are saved here; both finally blocks put the type
		// back, so the value 4 only holds while the call is running.
		final DtaInfo oldDtaInfo = DtaInfo.getInstance();
		int oldDtaType=oldDtaInfo.getDtaType();
		oldDtaInfo.setDtaType(4);
		
		
		// The serial branch reuses this same object and overwrites its name and service, so the
		// original values are kept here to be written back in its finally.
		final String oldDtaName = oldDtaInfo.getDtaName();
		// 保存接出调用前服务名
		final String oldSvcName = oldDtaInfo.getSvcName();
		
		DtaInstInfo instInfo = null;
		DrqMsgInfo drq = null;

		// 接出点适配对象，DTA内容部分
		Message message = new Message(outPointName, null, null, null, null);
		message.setCharset(SysDef.FILE_ENCODING); // 配置编码规范
		RpcRequest request=new RpcRequest();
		message.setRequestObj(request);
		// Non-serial calls work on a separate DtaInfo and copy results back; serial calls change
		// the caller's DtaInfo in place.
		if (!oldDtaInfo.isSerial()) {
			oldDtaInfo.getLogBuffer();
			dtaInfo = new DtaInfo();
			try {

				// 获取操作DTA实例
				instInfo = dtaRunInfo.getIdleDtaInst();
				if (null == instInfo) {
					throw new BaseException("11240",
							dtaName);
				}
				// 设置DTA实例开始处理时间
				instInfo.setBeginTime(System.currentTimeMillis());
				// The instance stays BUSY until the finally block hands it back with
				// addIdleDtaInst.
				instInfo.setDtaInstState(DtaInstInfo.BUSY);

				dtaInfo.setInstId(instInfo.getInstId());
				// The pool id is requested for the outbound point and given back with restoreEpId
				// in the finally block, once the instance is released.
				dtaInfo.setTpId(DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, outPointName));

				// 设置提供方信息，本地信息
				drq = oldDtaInfo.getDrqInfo().objectClone();
				// 设置接收方信息，即是对外DTA信息
				ESAdmin admin = PoolOperate.getParmPoolByVersion(oldDtaInfo.getParVersion()).getEsadmin();
				// The node name comes from the admin parameters of the local machine, under the
				// caller's parameter version.
				String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
				String nodeId = admin.getMachParm(machineName).getNodeId();
				dtaInfo.setNodeName(nodeId);
				dtaInfo.setDrqInfo(drq);
				// Sharing the caller's CpId lets the outbound call read the data the caller
				// already mapped, as the trace line below logs.
				dtaInfo.setCpId(oldDtaInfo.getCpId());
				TrcLog.log(getClass().getSimpleName()+".log", "映射到接出点数据为－－－－－"+ EPOper.epToJSON(dtaInfo.getCpId(), SysDef.FILE_ENCODING));
				dtaInfo.setDtaName(outPointName);

				dtaInfo.setSeqNo(oldDtaInfo.getSeqNo());
				dtaInfo.setParVersion(oldDtaInfo.getParVersion());
				dtaInfo.setDepVersion(oldDtaInfo.getDepVersion());
				
				// 将DTA各节点执行信息保存到线程变量中;
				GVarContainer.setVar("Dta_Run_Info", dtaInfo);
				dtaInfo.setDtaName(outPointName);
				dtaInfo.setSvcName(svcName);
				
				// The service is looked up under the outbound point's name, and its input and
				// output element names drive the sending in the target action.
				Service service = (Service)PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, svcName);
				dtaInfo.setInElemName(service.getiElem());
				dtaInfo.setOutElemName(service.getoElem());
				// 执行请求方向的处理器栈
				doHandlerStack(message);

			} catch (BaseException e) {
				e.printStackTrace(BaseLog.getExpOut());
				
				// Errors are written both to the __PLAT_FLOW element and to the first
				// __GDTA_FORMAT entry of the new pool, using the same code and message.
				CompSDO flowSDO=(CompSDO)EPOper.get(dtaInfo.getTpId(),"__PLAT_FLOW",0);
				flowSDO.setValue("__ERR_CODE", "10000");
				
				flowSDO.setValue("__ERR_MSG", e.getMessage());
				EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_RET", "10000");
				EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_MSG", e.getMessage());
				// An error number that is already set, such as 3 from the target action, is kept;
				// only an unset 0 becomes 1.
				if (dtaInfo.getDrqInfo().getDrqErrNo()==0) {
					dtaInfo.getDrqInfo().setDrqErrNo((short) 1);
				}
				// 记录错误日志
				ErrLog errLog =  new ErrLog();
				errLog.errlog("10000",e,e.getMessage());
			} catch (Exception e) {
				e.printStackTrace(BaseLog.getExpOut());
				CompSDO flowSDO=(CompSDO)EPOper.get(dtaInfo.getTpId(),"__PLAT_FLOW",0);
				flowSDO.setValue("__ERR_CODE", "10000");
				flowSDO.setValue("__ERR_MSG", e.getMessage());
				EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_RET", "10000");
				EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_MSG", e.getMessage());
				if (dtaInfo.getDrqInfo().getDrqErrNo() == 0) {
					dtaInfo.getDrqInfo().setDrqErrNo((short) 1);
				}
				
				// 记录错误日志
				new ErrLog().errlog("10000",e,e.getMessage());
			} finally {

				try {
					// Copies the error and reversal flags and the source and destination names
					// from the clone back onto the caller's request info; dtaInfo is always set by
					// this point, since it is assigned before the try.
					if (dtaInfo != null) {
						// 将DTA运行信息的错误标志、交易类型赋值给处理前的DTA运行信息
						oldDtaInfo.getDrqInfo().setDrqErrNo(dtaInfo.getDrqInfo().getDrqErrNo());
						oldDtaInfo.getDrqInfo().setRevsEndFlag(dtaInfo.getDrqInfo().isRevsEndFlag());
						oldDtaInfo.getDrqInfo().setRevFlag(dtaInfo.getDrqInfo().isRevFlag());

						oldDtaInfo.getDrqInfo().setSrcType((short) 1);
						oldDtaInfo.getDrqInfo().setdDtaName(oldDtaInfo.getDtaName());
						oldDtaInfo.getDrqInfo().setSdtaName(dtaInfo.getDtaName());
						oldDtaInfo.getDrqInfo().setDstType((short) 2);
						oldDtaInfo.getDrqInfo().setSvcName(svcName);
						oldDtaInfo.getDrqInfo().setDsvcName(oldDtaInfo.getSvcName());
						oldDtaInfo.getDrqInfo().setCpId(dtaInfo.getCpId());

					}
					// 释放投递实例到空闲队列
					if (instInfo != null) {
						// 在释放之前，将当前使用的交易池归还
						dtaRunInfo.addIdleDtaInst(instInfo);
						DataPoolManager.restoreEpId(dtaInfo.getTpId());

					}
				} finally {
					// 写日志缓冲到指定log文件
					try{
						// The nested finally ensures the DtaType and the Dta_Run_Info thread
						// variable are put back even if writing the log buffer throws.
						BaseLog bl = new BaseLog();
						bl.writeLogToFile();
					} finally{
						//还原DtaType
						oldDtaInfo.setDtaType(oldDtaType);
						//还原DtaInfo
						GVarContainer.setVar("Dta_Run_Info", oldDtaInfo);
						
					}

				}
			}
		}

		// 串行处理的判断
		else {
			// 保存接出调用前的日志步骤信息
			String logStep = oldDtaInfo.getDrqInfo().getLogStep();
			int logStepNo = oldDtaInfo.getLogStepNo();
			String parentLogStepNo = oldDtaInfo.getParentLogStepNo();
			try {
				dtaInfo = oldDtaInfo;
				// No instance or new pool id is taken in serial mode; instance id 0 is set and the
				// caller's TpId stays in use, so errors land in the caller's pool.
				dtaInfo.setInstId(0);

				// 设置接收方信息，即是对外DTA信息
				ESAdmin admin = PoolOperate.getParmPoolByVersion(oldDtaInfo.getParVersion()).getEsadmin();
				String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
				String nodeId = admin.getMachParm(machineName).getNodeId();
				dtaInfo.setNodeName(nodeId);
				dtaInfo.setDtaName(outPointName);

				dtaInfo.setSeqNo(oldDtaInfo.getSeqNo());

				dtaInfo.setDtaName(outPointName);
				dtaInfo.setSvcName(svcName);
				// The log path is cleared before the call and again afterwards, so the outbound
				// point does not write to the caller's log path.
				dtaInfo.setLogpath(null);
				Service service = (Service)PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, svcName);
				
				dtaInfo.setInElemName(service.getiElem());
				dtaInfo.setOutElemName(service.getoElem());
				
				// 执行请求方向的处理器栈
				doHandlerStack(message);

			} catch (BaseException e) {
				CompSDO flowSDO=(CompSDO)EPOper.get(dtaInfo.getTpId(),"__PLAT_FLOW",0);
				flowSDO.setValue("__ERR_CODE", "10000");
				flowSDO.setValue("__ERR_MSG", e.getMessage());
				EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_RET", "10000");
				EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_MSG", e.getMessage());
				e.printStackTrace(BaseLog.getExpOut());
				if (dtaInfo.getDrqInfo().getDrqErrNo()==0) {
					dtaInfo.getDrqInfo().setDrqErrNo((short) 1);
				}
				// 记录错误日志
				new ErrLog().errlog("10000"
						,e,e.getMessage());
			} catch (Exception e) {
				e.printStackTrace(BaseLog.getExpOut());
				CompSDO flowSDO=(CompSDO)EPOper.get(dtaInfo.getTpId(),"__PLAT_FLOW",0);
				flowSDO.setValue("__ERR_CODE", "10000");
				flowSDO.setValue("__ERR_MSG", e.getMessage());
				EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_RET", "10000");
				EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_MSG", e.getMessage());
				if (dtaInfo.getDrqInfo().getDrqErrNo() == 0) {
					dtaInfo.getDrqInfo().setDrqErrNo((short) 1);
				}
				// 记录错误日志
				new ErrLog().errlog("10000"
						,e,e.getMessage());
			} finally {

				// Because dtaInfo is the caller's object, each changed field is reset here: names,
				// service, log step values, buffers and DtaType; the error number is left as the
				// call set it.
				drq = dtaInfo.getDrqInfo();
				// 将DTA运行信息其它信息信息赋值给处理前的DTA运行信息
				drq.setSrcType((short) 1);
				drq.setdDtaName(oldDtaName);
				drq.setSdtaName(outPointName);
				drq.setDstType((short) 2);
				drq.setSvcName(svcName);
				drq.setDsvcName(oldSvcName);
				drq.setLogStep(logStep);
				dtaInfo.setHeadBuffer(null);
				dtaInfo.setAdapterLogParam(null);
				dtaInfo.setLogpath(null);
				dtaInfo.setSysLogParam(null);
				dtaInfo.setLogStepNo(logStepNo);
				dtaInfo.setParentLogStepNo(parentLogStepNo);
				dtaInfo.setDtaName(oldDtaName);
				dtaInfo.setSvcName(oldSvcName);
				dtaInfo.setHttpClientMethod(null);
				dtaInfo.setDtaType(oldDtaType);
			}
		}

		return;
	}

	/**
	 * 执行处理器栈
	 * @param message
	 */
	private void doHandlerStack(Object message) {
		// The message is attached to the current DtaInfo before the stack runs, so handlers and
		// the target action can reach the same Message.
		DtaInfo.getInstance().setMessage(message);
		// The target action expects its input to be the Message built in process, holding an
		// RpcRequest; handlers before it may fill that request.
		stack.doStack(message, new TargetAction() {

			@Override
			public Object execute(Object input) {
				String svcName=null;
				try{
				// 记录交易流水
				TransLog.getInstance().info("接出点处理开始");
				ExtCmLog log =  new ExtCmLog();
				
				DtaInfo dtaInfo = DtaInfo.getInstance();
				
				// Both codes stay FAIL unless the whole send and receive finishes; the failure
				// path reports them to the distribution agent as they are.
				String retConnCode="FAIL";
				String retAPPCode="FAIL";
				
				Service service = (Service)PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, dtaInfo.getSvcName());

				/***************************** 内部请求前事件 ******************************/
				String evtAcallBegin = service.getEvtAcallBegin();
				if (!StringTool.isNullOrEmpty(evtAcallBegin)) {
					Expr.calc(evtAcallBegin, dtaInfo.getTpId(), 0);
					TransLog.getInstance().info("目的DTA内部请求前事件，表达式["+evtAcallBegin+"]");
				}
				DTA dta = (DTA)PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
				

				// Choosing the service code: the service name if both ext fields are empty, else
				// the fixed ext code, else the result of the ext code expression; for example, an
				// empty ext code and a set expression send the expression's value as text.
				if (StringTool.isNullOrEmpty(service.getExtCode()) && StringTool.isNullOrEmpty(service.getExtCodeExpr())) {
					svcName = service.getName();
				}else if (!StringTool.isNullOrEmpty(service.getExtCode())) {
					svcName = service.getExtCode();
				}else {
					svcName = Expr.calc(service.getExtCodeExpr(), dtaInfo.getTpId(), 0).toString();
				}
				TransLog.getInstance().info("取得服务码："+svcName);
				// The timeout falls back in order: service, then DTA parameter, then 60; a service
				// and DTA that both give 0 end up with 60.
				int timeOut = (int)service.getTimeOut();
				if (timeOut <=0){
					timeOut = dta.getDtaParm().getTimeOut();
				}
				if (timeOut <=0){
					timeOut = 60;
				}
				TransLog.getInstance().info("取得超时时间："+timeOut);

				
				ESAdmin admin = PoolOperate.getParmPoolByVersion(dtaInfo.getParVersion()).getEsadmin();
				DtaParm dtaParm =admin.getDtaParm(dtaInfo.getDtaName());
				// 创建通讯对象

				TransLog.getInstance().info("创建通讯对象");
				
				//连接地址
				String urlAddr = "";
				ServiceAddress svcAddress = null;
				String ip = null;
				String port = null;
				// The address comes from the registry only when the micro-service frame and this
				// DTA's get-server flag are both on; otherwise it is parsed from the configured
				// URL.
				if(admin.isMicroSvcFrame() && dtaParm.isGetSvrFlag()){
					//从注册中心获取目标地址
					IDistAgent distAgent =  (IDistAgent) SpringUtil.getBean("distAgent");
					
					String getSvrExpr =dtaParm.getGetSvrExpr();
					if (!StringTool.isNullOrEmpty(getSvrExpr)) {
						// The get-server expression is evaluated for its effect on the pool before
						// the registry lookup, and its result is discarded.
						Expr.calc(getSvrExpr, dtaInfo.getTpId(), 0);
					}
					svcAddress = distAgent.getSvrAddr(svcName);
					ip = svcAddress.getHostName();
					port = svcAddress.getPort();
					TransLog.getInstance().info("服务目录返回url-------"+(ip+":"+port));
				}else{
					//获取目标地址
					
					if (dtaParm.getUrlType() == SystemParameter.POINT_URL_C) {
						//常量
						urlAddr = dtaParm.getUrl();
					}
					else if (dtaParm.getUrlType() == SystemParameter.POINT_URL_E) {
						//表达式
						if (!StringTool.isNullOrEmpty(dtaParm.getUrl())) {
							Object obj = Expr.calc(dtaParm.getUrl(), dtaInfo.getTpId(), 0);
							urlAddr = obj.toString();
						}
					}
					urlAddr = StringTool.replace(urlAddr, "http://", "");
					String[] strs =urlAddr.split("/");
					if(strs.length>0){
						String[] temps =strs[0].split(":");
						if(temps.length>1){
							ip=temps[0];
							port=temps[1];
						}
					}
				}
				// Both host and port must be known before connecting, whichever way they were
				// found.
				if (StringTool.isNullOrEmpty(ip) || StringTool.isNullOrEmpty(port)){
					throw new BaseException("16019", dtaInfo.getDtaName());
				}
				int portInt =TypeConversion.StringToint(port);
			    DTA dta1 =  (DTA)PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
				DtaParam dtaParam = dta1.getDtaParm();
			    String req_seq = dtaInfo.getReqSeq();
			    if (StringTool.isNullOrEmpty(req_seq)){
			    	req_seq = dtaInfo.getDrqInfo().getBusSeqNo();
			    }
				try{
					
					//rpc
					Message message =(Message)input;
					RpcRequest request = (RpcRequest)message.getRequestObj();
					// The client bean gets the request object from the message, so whatever the
					// handlers put into the RpcRequest is sent with it.
					RpcClientComm rpcClientComm = (RpcClientComm)SpringUtil.getBean("rpcClientComm");
					rpcClientComm.setRequest(request);
					rpcClientComm.connect(ip, portInt, urlAddr, timeOut);
					/********************************转换服务前事件***********************************/
				    String evtConvsvcBegin = dtaParam.getEvtConvsvcBegin();
					if (!StringTool.isNullOrEmpty(evtConvsvcBegin)) {
						Expr.calc(evtConvsvcBegin, dtaInfo.getTpId(), 0);
				    }

				    //调用转换服务
					String sdoName = dtaParam.getiPrtcFmt();
					if (StringTool.isNullOrEmpty(sdoName)){
						sdoName = service.getiElem();
					}
					CompSDO sdo =EPOper.getCompSDO(dtaInfo.getTpId(), sdoName, 0);
					byte[]requestData = sdo.toJSON().getBytes();
					// Type 1 logs the outgoing bytes; the response is logged with type 2 after
					// receive.
					log.writeTranLog(1, dtaInfo.getDtaName(), dtaInfo.getSvcName(), 
							svcName, urlAddr, 0, requestData,dtaParam.getProtocolType());

					TransLog.getInstance().info("调用方请求前处理开始");
					// When quality service is on, requestSvrBegin here is matched by requestSvrEnd
					// in both the failure and the success path below.
					if (admin.isMicroSvcFrame() && dtaParm.isQualitySvr()){
						IDistAgent distAgent =  (IDistAgent) SpringUtil.getBean("distAgent");
						distAgent.requestSvrBegin(svcAddress);
					}
					TransLog.getInstance().info("调用方请求前处理结束");
					rpcClientComm.send(svcName, requestData, 0);
					/********************************转换服务后事件***********************************/
					String evtConvsvcEnd = dtaParam.getEvtConvsvcEnd();
					if (!StringTool.isNullOrEmpty(evtConvsvcEnd)) {
						Expr.calc(evtConvsvcEnd, dtaInfo.getTpId(), 0);
				    }
					try{
						// If receive fails, the partial response is still put on the message, the
						// reversal-failure expression runs when DsvcFlag is 1, otherwise the error
						// number becomes 3, and the exception is rethrown.
						byte[]responseData =rpcClientComm.receive(svcName,timeOut);
						RpcResponse response =rpcClientComm.getResponse();
						TransLog.getInstance().info("接收报文结束");
						log.writeTranLog(2, dtaInfo.getDtaName(), dtaInfo.getSvcName(), 
								svcName, urlAddr, 0, responseData,dtaParam.getProtocolType());
						message.setResponseObj(response);
	                }catch(Exception ex){
						RpcResponse response =rpcClientComm.getResponse();
						message.setResponseObj(response);
	                	//上下文对象正冲失败处理
						if (dtaInfo.getDrqInfo().getDsvcFlag() == 1){
				        	 String revsFail = "";
				        	 // The service's expression takes precedence over the DTA parameter's;
				        	 // if neither is set, nothing is evaluated.
				        	 if (!StringTool.isNullOrEmpty(service.getRevsFail())){
				        		 revsFail = service.getRevsFail();
				        	 }
				        	 else if (!StringTool.isNullOrEmpty(dta.getDtaParm().getRevsFail())){
				        		 revsFail = dta.getDtaParm().getRevsFail();
				        	 }
				        	 if (!StringTool.isNullOrEmpty(revsFail)){
				        		 Expr.calc(revsFail, dtaInfo.getTpId(), 0);
				        		 TransLog.getInstance().info("接出点冲正失败处理，表达式["+revsFail+"]"); 
								}
			             }
			            else dtaInfo.getDrqInfo().setDrqErrNo((byte)3);
	                	
	                	throw ex;
	                }
					//上下文对象正冲成功处理
					if (dtaInfo.getDrqInfo().getDsvcFlag() == 1){
						String revsSucc = "";
						if (!StringTool.isNullOrEmpty(service.getRevsSucc())){
							revsSucc = service.getRevsSucc();
						}
						else if (!StringTool.isNullOrEmpty(dta.getDtaParm().getRevsSucc())){
							revsSucc = dta.getDtaParm().getRevsSucc();
						}
					    if (!StringTool.isNullOrEmpty(revsSucc)){
					    	Expr.calc(revsSucc, dtaInfo.getTpId(), 0);
					    	TransLog.getInstance().info("接出点冲正成功处理，表达式["+revsSucc+"]"); 
					    }
				    }
					/*****************************内部请求后事件******************************/
					String evtAcallEnd = service.getEvtAcallEnd();
					if (!StringTool.isNullOrEmpty(evtAcallEnd)) {
						Expr.calc(evtAcallEnd, dtaInfo.getTpId(), 0);
						TransLog.getInstance().info("目的DTA内部请求后事件，表达式["+evtAcallEnd+"]"); 
					}
					
				}
				catch(Throwable e){
					TransLog.getInstance().info("调用方请求后处理开始");
					if (admin.isMicroSvcFrame() && dtaParm.isQualitySvr()){
						IDistAgent distAgent =  (IDistAgent) SpringUtil.getBean("distAgent");
						distAgent.requestSvrEnd(svcAddress,retConnCode,retAPPCode);
					}
					TransLog.getInstance().info("调用方请求后处理结束");
					if (dtaInfo.getDrqInfo().getDsvcFlag() == 1){
						String revsEnd = "";
						if (!StringTool.isNullOrEmpty(dta.getDtaParm().getRevsCond())){
							revsEnd = dta.getDtaParm().getRevsCond();
						}
						if (!StringTool.isNullOrEmpty(revsEnd)){
							// revsCond must evaluate to a Boolean; any other result type makes
							// this cast throw.
							Boolean revsEndFlag = (Boolean)Expr.calc(revsEnd, dtaInfo.getTpId(), 0);
							TransLog.getInstance().info("接出点冲正结束条件，表达式["+revsEnd+"] 结果:" + revsEndFlag); 
							dtaInfo.getDrqInfo().setRevsEndFlag(revsEndFlag);
						}
					}
					throw e;
				}
				// From here the call counts as successful, and the agent receives SUCCESS for both
				// codes.
				retConnCode="SUCCESS";
				retAPPCode="SUCCESS";
				TransLog.getInstance().info("调用方请求后处理开始");
				if (admin.isMicroSvcFrame() && dtaParm.isQualitySvr()){
					IDistAgent distAgent =  (IDistAgent) SpringUtil.getBean("distAgent");
					distAgent.requestSvrEnd(svcAddress,retConnCode,retAPPCode);
				}
				TransLog.getInstance().info("调用方请求后处理结束");
				if (dtaInfo.getDrqInfo().getDsvcFlag() == 1){
					String revsEnd = "";
					if (!StringTool.isNullOrEmpty(dta.getDtaParm().getRevsCond())){
						revsEnd = dta.getDtaParm().getRevsCond();
					}
					if (!StringTool.isNullOrEmpty(revsEnd)){
						Boolean revsEndFlag = (Boolean)Expr.calc(revsEnd, dtaInfo.getTpId(), 0);
						TransLog.getInstance().info("接出点冲正结束条件，表达式["+revsEnd+"] 结果:" + revsEndFlag); 
						dtaInfo.getDrqInfo().setRevsEndFlag(revsEndFlag);
					}
				}
				}
				 catch (BaseException e) {
					 // BaseException passes through unchanged, while other exceptions are wrapped
					 // as 16024 with the DTA and service code; both set error number 3, which
					 // process keeps instead of replacing with 1.
					 DtaInfo.getInstance().getDrqInfo().setDrqErrNo((short) 3);
					 throw e;
				}
				catch (Exception e) {
					 DtaInfo.getInstance().getDrqInfo().setDrqErrNo((short) 3);
					throw new BaseException("16024",e,RpcPickOutPointImpl.this.dtaName,svcName);
				}
				return null;
			}
		});

	}

	/**
	 * Nothing is held by this class that needs releasing on shutdown.
	 */
	@Override
	public void down() {

	}

}
