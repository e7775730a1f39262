/*
 * Drives one internal call from the current DTA to a target service and then collects its reply.
 * handleSrcDtaReq works out the target, either from routing or, for a responder DTA, from the
 * popped call stack. It then checks that enough of the time budget is left, maps the request data
 * into a copy area and journals a pending reversal or compensation in t_auto_rev/t_auto_data.
 * Last, it dispatches the call by queue, a local pick-out bean or a direct serial call.
 * handleSrcDtaRsp gets the reply, maps it back into the caller's data area, settles the journal
 * through updateCorrection and applies the DTA error expression; handelSrcDtaCall runs the two in
 * order. State is shared through the DtaInfo singleton (current tpId, revSeq, seqNo,
 * save_data_seq), the RuntimePool wait table keyed by request id, and the injected
 * faultsConcurrentControl, which must be set before any call with transport flag 0.
 */
package com.seltaza.starring.dta;

import com.seltaza.starring.data.route.IDataSourceRoute;
import com.seltaza.starring.datapool.DataPool;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.comm.DataMapImpl;
import com.seltaza.starring.dta.comm.IDataMap;
import com.seltaza.starring.dta.comm.IFaultsConcurrentControl;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.esb.route.ComputeRoute;
import com.seltaza.starring.esb.route.ComputeRouteImp;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.file.util.SysUtil;
import com.seltaza.starring.jdbc.DBExecuter;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.RutLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.point.IPickOutPoint;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.StarringSeq;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.ala.AlaParam;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.ServiceCountInfo;
import com.seltaza.starring.struct.dta.StackInfo;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.util.DateTool;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;
import com.seltaza.starring.util.encode.Base64Tool;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Map;

/**
 * 同步服务内部调用流程 DtaCall
 */
public class DtaServiceFlow {
	/**
	 * Values of the rev_stat column of t_auto_rev: recordCorrection inserts rows with AR_DOUB, and
	 * updateCorrection resets a transaction's rows to AR_WAIT after a failed call.
	 */
	public static final String AR_DOUB = "9";
	public static final String AR_WAIT = "0";
	public static final String AR_DOING = "1";
	public static final String AR_SUCC  = "2";
	public static final String AR_FAIL   = "3";
	public static final String AR_END   = "4";
	public static final String AR_FAIL_ORDER = "5";
	public static final String AR_FAILS = "6";
	public static final int ASC=1;
	public static final int DESC=2;
	public static final int RANDOM=3;
	/**
	 * Base64 journal data is cut into pieces of this many characters, one t_auto_data row each;
	 * for example 5000 characters give 2 full pieces plus a 904-character remainder, so 3 rows.
	 */
	public static final int AR_BUFFSIZE = 2048;    //数据包分包大小
	public static final int REVERSE = 0;       //冲正类型
	public static final int COMPANIES = 1;     //补偿类型
	/**
	 * Checked before a request with transport flag 0 is sent, and updated after its reply or
	 * failure; it is public and has a setter, and every use here dereferences it without a null
	 * check.
	 */
	public IFaultsConcurrentControl faultsConcurrentControl;
	private IDataSourceRoute dsRoute;

	public IDataSourceRoute getDsRoute() {
		return dsRoute;
	}


	public void setDsRoute(IDataSourceRoute dsRoute) {
		this.dsRoute = dsRoute;
	}


	public IFaultsConcurrentControl getFaultsConcurrentControl() {
		return faultsConcurrentControl;
	}


	public void setFaultsConcurrentControl(
			IFaultsConcurrentControl faultsConcurrentControl) {
		this.faultsConcurrentControl = faultsConcurrentControl;
	}


	/**
	 * 本地服务调用远程服务,与远程交互时用于消息收发
	 * @param param
	 * @return
	 */
	public boolean handleSrcDtaReq(SrcFlowParam param){
		// Returns true once the request has been queued or run locally, or when a responder finds
		// its call stack empty. Returns false on routing, timeout, mapping or dispatch failure;
		// most of these paths set the DRQ error number to 2 first. The missing-session-expression
		// case throws instead of returning.
		DrqMsgInfo drq = param.getDrq();
		// A destination-service flag of 1 marks a reversal transaction: it starts a fresh log head
		// here, and later it skips both request data mapping and journal recording.
		if(drq.getDsvcFlag() == 1){
			TransLog.getInstance().writeLogHead();
			TransLog.getInstance().info("冲正交易开始");
		}

		TransLog.getInstance().info("源DTA处理外部请求开始");
		String dtaName = "";    //DTA名称
		String tpId = param.getTpId();
		boolean checkFaults = false;

		// 获取DtaInfo实例
		DtaInfo dtaInfo = DtaInfo.getInstance();
		ESAdmin admin;		
		try {
			dtaName = drq.getSdtaName();
			admin = PoolOperate.getParmPool().getEsadmin();
			// The request id keys the wait table and the response lookup in handleSrcDtaRsp, so it
			// falls back to the source DTA sequence when it is empty.
			if( StringTool.isNullOrEmpty(drq.getReqId()) ) {
				drq.setReqId( drq.getsDtaSeq() );
			}
		}catch(Exception e){
			// Setup failures mark the message with error number 2 before giving up, the same code
			// used for routing and timeout failures below.
			drq.setDrqErrNo(2);
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("10000", e.getMessage());
			TransLog.getInstance().error(e.getMessage());
			return false;
		}

		boolean isRspDTA = false;
		// A DTA of type 1 configured as consumer type DES with role RSP does not route a new
		// request. It recomputes the session number from its session expression and fetches the
		// pending message for that session. That message replaces drq for the rest of the method,
		// while param.getDrq() still refers to the original.
		if(dtaInfo.getDtaType() == 1) {
			DtaParam dtaParam = param.getDtaParam();
			if(  dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_DES
			   && dtaParam.getRoleType()  == SystemParameter.DTAPARM_ROLETYPE_RSP) {
				isRspDTA = true;
				String sessionNo = "";
				String sessionEvent = dtaParam.getSession();
				if(StringTool.isNullOrEmpty(sessionEvent)) {
					// This exception is not caught in this method; it reaches the caller, and
					// handelSrcDtaCall rewraps it as 10000.
					throw new BaseException("11261", dtaInfo.getDtaName());
				}
				sessionNo = (String) Expr.calc( sessionEvent, tpId, 0);
				DrqMsgInfo drqInfo = DRQ.getMsg(drq.getSdtaName(), sessionNo, (short) 3, 0L);
				if( drqInfo == null ) {
					String svcName = (String) EPOper.get(tpId, "__GDTA_FORMAT[0].__GDTA_SVCNAME");	
					new ErrLog().errlog("11238", new Object[] { param.getDtaName(), param.getDtaName(), (short) 3, svcName});
					return false;
				} else {
					drq = drqInfo;
				}
			}
		}

		// Route computation fills the destination fields of drq; the destination names are copied
		// into param so that handleSrcDtaRsp can log them when no reply arrives.
		if( ! isRspDTA ) {
			try {
				ComputeRoute computeRoute = new ComputeRouteImp();
				//解析路由
				computeRoute.computeRouteForDRQ(admin, drq, tpId); 

				param.setdDtaName(drq.getdDtaName());    //目标DTA名称
				param.setdSvcName(drq.getDsvcName());    //目标服务名称

			}catch (Exception e) {
				drq.setDrqErrNo(2);
				e.printStackTrace(BaseLog.getExpOut());
				new ErrLog().errlog("11210", dtaName);
				return false;
			}
		}else{
			// A responder addresses its reply to the frame it pops. A null frame means the whole
			// chain has returned, so nothing is sent. Otherwise drq is turned around to the
			// frame's origin machine, DTA, service and request id, with queue type 1 when the
			// frame's rsp is 200 and 2 otherwise, and transport flag 1.
			StackInfo stackInfo = drq.popStack();
			if(stackInfo == null){  //整个流程结束,返回调用方
				return true;
			}else{
				drq.setDstType(stackInfo.getResType());
				drq.setdDtaName(stackInfo.getResDta());
				drq.setdMachnName(stackInfo.getResMch());
				drq.setSmachnName(dtaInfo.getMachineName());
				drq.setDsvcName(stackInfo.getSvcName());
				drq.setSvcName(dtaInfo.getSvcName());
				drq.setReqId(stackInfo.getReqId());
				drq.setqType( stackInfo.getRsp() == 200 ? (short) 1 : (short) 2 );
				drq.setSdtaName( dtaName );
				drq.setTransportFlag(1);
				new RutLog(stackInfo.getSvcName()).writeRutLog(dtaInfo.getMachineName(),	stackInfo.getResDta(),stackInfo.getSvcName());
			}
		}       

		//申请拷贝的暂时数据区数据ID
		String reqCpId = null;
		// The copy area is requested here only when both the transport and ack flags are 1; the
		// mapping branch below reuses it instead of asking for a second one.
		if( (drq.getTransportFlag() == 1) && (drq.getAckFlag() == 1) ) {
			String cpId = DataPoolManager.requestEpId(3, dtaInfo.getDtaName());
			reqCpId = cpId;
			drq.setCpId(cpId);
		}
		boolean flag = true;
		//判断是否超时
		if(drq.getSrcType() != 3 ) {
			flag = checkTimeOut(drq);
			TransLog.getInstance().info("检查超时时间是否充足 [" + flag +"]");
			if(!flag){
				drq.setDrqErrNo(2);
				return false;
			}
		}		

		// Request data is mapped into the area the target will read. DES consumers copy the whole
		// pool as it is. Because && binds tighter than ||, the second branch is taken by a
		// non-serial DTA either for a type-1 SOUR consumer with transport flag 1, or whenever the
		// ack flag is 1. A destination type of 4 (local pick-out) is mapped as destination type 1.
		// Direction 1 marks request mapping; handleSrcDtaRsp maps back with 2.
		if(drq.getSrcType() != 3 && drq.getDsvcFlag() != 1) {
			//存入REQUEST数据区数据映射关系
			IDataMap dataMap = new DataMapImpl();
			boolean mapFlag = false;
			if( param.getDtaParam() != null && param.getDtaParam().getConsType() == SystemParameter.DTAPARM_CONSTYPE_DES ) { 
				DataPool.copyPool(dtaInfo.getTpId(), drq.getCpId());
				mapFlag = true;
	  		} 
	  	    else if(!dtaInfo.isSerial() && (
	  	    		dtaInfo.getDtaType() == 1 && param.getDtaParam().getConsType() == SystemParameter.DTAPARM_CONSTYPE_SOUR && drq.getTransportFlag() == 1 || drq.getAckFlag() == 1 
	  	    		)){

	  	    	//申请拷贝的暂时数据区数据ID
	  	    	String cpId = reqCpId != null ? reqCpId : DataPoolManager.requestEpId(3, dtaInfo.getDtaName());
	  	    	drq.setCpId(cpId);
	  	        mapFlag = dataMap.processDataMap(tpId, cpId, drq.getSrcType(), drq.getDstType(), 
					drq.getSdtaName(), drq.getdDtaName(), drq.getSvcName(), drq.getDsvcName(), 
					1,drq.getDepVersion());
	  	    } else if(  4 == drq.getDstType() ){
				mapFlag = dataMap.processDataMap(tpId, dtaInfo.getCpId(), drq.getSrcType(), 
						1, drq.getSdtaName(), drq.getdDtaName(), drq.getSvcName(), 
						drq.getDsvcName(), 1,drq.getDepVersion());  
	  	    }
	  	    else {
				mapFlag = dataMap.processDataMap(tpId, dtaInfo.getCpId(), drq.getSrcType(), drq.getDstType(), 
					drq.getSdtaName(), drq.getdDtaName(), drq.getSvcName(), drq.getDsvcName(), 
					1,drq.getDepVersion());
			}

			// A mapping failure is logged with both ends of the call and returns false without
			// changing the DRQ error number.
			if(!mapFlag) {
				new ErrLog().errlog("11221", new Object[] {drq.getSdtaName(), drq.getSvcName(), 
						drq.getdDtaName(), drq.getDsvcName()});
				return false;
			}
		}       

		try{
			// A responder updates the journal entry opened by its original request; every other
			// non-reversal call records a new one before sending.
			if(drq.getDsvcFlag() != 1){
				if( param.getDtaParam() != null ) {
					if( param.getDtaParam().getConsType() == SystemParameter.DTAPARM_CONSTYPE_DES && param.getDtaParam().getRoleType()  == SystemParameter.DTAPARM_ROLETYPE_RSP ) {
						updateCorrection(drq);
					} else {
						recordCorrection(drq);
					}
				} else {
					recordCorrection(drq);
				}
			}

			// Only a plain synchronous call with a budget gets here. The elapsed time since the
			// service began is subtracted from the budget that checkTimeOut stored; for example
			// 30000 less 5000 elapsed leaves 25000. handleSrcDtaRsp then uses that value as its
			// wait time.
			if(drq.getTransportFlag() != 1 && drq.getAckFlag() != 1 && drq.getTimeOut() != 0) {
				long time = System.currentTimeMillis() - drq.getSsvcBegtime();	
				long timeOut = drq.getTimeOut() - time;
				TransLog.getInstance().info("计算剩余时间["+timeOut+"]");
				drq.setTimeOut(timeOut);
				TrcLog.log("DtaService.log", "超时时间---" + timeOut);
			}

			// checkFaults remembers that the check ran, so the outer catch reports the failure
			// back to the same control.
			if( drq.getTransportFlag() == 0 ) {
				// 内部调用,请求消息发送前需通过熔断检查
				faultsConcurrentControl.check(admin, drq);
				checkFaults = true;
			}
			
			String dMachine = drq.getdMachnName();
			String sMachine = drq.getSmachnName();
			// When both ends are on the same machine the target reads the copy area by id.
			// Otherwise the area is serialised into the SDO buffer, which handleSrcDtaRsp turns
			// back into a data area on return.
			if(dMachine.trim().equals(sMachine.trim()))
				drq.setSameMachineFlag(true);
			else {
				drq.setSameMachineFlag(false);
				byte[] buff = EPOper.epToBuf(drq.getCpId());
				drq.setSdoBuffer(buff);
			}
			
			boolean tempFlag = true;
			String cpId = null;
			try {
				// 判断是否使用排序发送-接收
				if (admin.getDtaParm(dtaName).isDupFlag()) {
					Map<String, DtaRunInfo> dtaRunInfoMap = RuntimePool.getInstance().getDtaInfoHashMap();
					// 对应的内部调用串号放入串号等待表
					dtaRunInfoMap.get(dtaName).getTranInfoMap().put(drq.getReqId(),
							new Object[] { getTimeOut(drq) * 1000, param, null, null, false });
				}
				short queueType = 1; // 普通队列
				// When the adapter short flag is set nothing is dispatched; handleSrcDtaRsp then
				// treats drq as its own reply and runs the simulation file.
				if( ! isAdapterShort(tpId)) {
					// Destination type 4 is handled in this thread by the Spring bean named after
					// the destination DTA. The types are then swapped to source 4 and destination
					// 1, which handleSrcDtaRsp recognises as a reply already held in drq.
					if(drq.getDstType() == 4) {
						//采用本地方式调用本地
						String name = drq.getdDtaName(); 
						String svcName = drq.getDsvcName();
						IPickOutPoint outPoint = (IPickOutPoint) SpringUtil.getBean(name);
						try{	
							drq.setLogStep(dtaInfo.getParentLogStepNo()+dtaInfo.getLogStepNo() + ".");
							outPoint.process(name, svcName);
							drq.setSrcType(4);
							drq.setDstType(1);		
						}catch (Exception e) {
							e.printStackTrace(BaseLog.getExpOut());
							throw e;
						}
					}else if (!dtaInfo.isSerial()){        //非串行调用方式
						// A failed enqueue returns false from inside the try; the finally block
						// below still runs and removes the wait-table entry.
						if(!DRQ.sendData(drq, queueType)){                                          
							TransLog.getInstance().info("向队列加放消息结果状态 [false ]");
							tempFlag = false;
							return false;
						} else {
							TransLog.getInstance().info("向队列加放消息结果状态 [true ]");
						}
					}else{         //串行调用方式
						// In serial mode the target runs in this thread. ALA logic is called
						// through the serialCall(String, String) method of the alaFlowBean bean,
						// found by reflection. Server DTAs that are not LINK consumers run
						// remoteCall on their own flow. LINK consumers and other destination types
						// still go through the queue.
						drq.setLogStep(dtaInfo.getParentLogStepNo()+dtaInfo.getLogStepNo() + ".");
						if(drq.getDstType() == 2) {//ALA
							Object alaFlowBean = SpringUtil.getBean("alaFlowBean");
							Method method = alaFlowBean.getClass().getMethod("serialCall", drq.getdDtaName().getClass(), drq.getDsvcName().getClass());
							method.invoke(alaFlowBean, drq.getdDtaName(), drq.getDsvcName() );
						} else if (drq.getDstType() == 1) {     //Server
							DTA dta = (DTA)PoolOperate.getResData(PoolOperate.DTA, drq.getdDtaName());
							DtaParam dtaParam = dta.getDtaParm();
							if(dtaParam.getConsType() != SystemParameter.DTAPARM_CONSTYPE_LINK){
								ClientDTA clientDTA = (ClientDTA) SpringUtil.getBean(drq.getdDtaName() );
								clientDTA.getDtaServiceFlow().remoteCall(drq.getdDtaName(), drq.getDsvcName());
							}else{
								if(!DRQ.sendData(drq, queueType)){                                          
									TransLog.getInstance().info("向队列加放消息结果状态 [false ]");
									tempFlag = false;
									return false;
								} else {
									TransLog.getInstance().info("向队列加放消息结果状态 [true ]");
								}
							}
						} else {
							if(!DRQ.sendData(drq, queueType)){                                          
								TransLog.getInstance().info("向队列加放消息结果状态 [false ]");
								tempFlag = false;
								return false;
							} else {
								TransLog.getInstance().info("向队列加放消息结果状态 [true ]");
							}
						}
					}				
				}
			}catch (Exception e) {
				// Any dispatch error is wrapped as 11274; the outer catch turns it into a false
				// return with the fault control updated.
				tempFlag = false;
				if(cpId != null)
					DataPoolManager.resetEpId(cpId);
				throw new BaseException("11274", e);
			} finally {
				// 队列插入数据失败
				if( ! tempFlag && drq.getCpId() != null) {
					RuntimePool.getInstance().getDtaInfoHashMap().get(drq.getSdtaName())
								.getTranInfoMap().remove(drq.getReqId());
				}
			}

			drq.setSvcName(drq.getSvcName());

		}catch (Exception e) {
			// An error number already set by a deeper step is kept; only an unset one becomes 2.
			if(checkFaults)	faultsConcurrentControl.update(drq);
			if(drq.getDrqErrNo()== 0)
				drq.setDrqErrNo(2);

			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("10000", "内部请求失败：" + e.getMessage());
			TransLog.getInstance().error("内部请求失败："+e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * 获得服务超时时间
	 * @param drq 服务执行消息	
	 * @return 超时时间
	 */
	private long getTimeOut(DrqMsgInfo drq){
		// Works out the call budget. The source definition is found by source type: 2 is ALA
		// logic, 1 is a service, and 3 always uses the destination. When the definition asks for
		// the destination timeout, the destination's own value is used, falling back to its DTA or
		// ALA parameter, and returned plus one; a destination service value of 20 gives 21.
		// Otherwise the source service value is used, then the source DTA or ALA parameter,
		// without the plus one. If none of these is positive the last value read comes back, which
		// is 0 when nothing is configured.
		int type = drq.getSrcType();
		Service service=null;
		SvcLogic srcService = null;
		long timeOut = 0;
		try{
			boolean isDst = false;
			if( type == 2 ){

				// Both source names must be present, though the lookup below uses the service name
				// held in DtaInfo; any failure, including these checks, is rewrapped as 11224
				// carrying the source names.
				if(StringTool.isNullOrEmpty(drq.getSdtaName())){
					throw new BaseException("10001","drq.getSdtaName()");
				}
				if(StringTool.isNullOrEmpty(drq.getSvcName())){
					throw new BaseException("10001","drq.getSvcName()");
				}
				srcService = (SvcLogic)PoolOperate.getResData(
					drq.getSdtaName(),PoolOperate.LOGIC, DtaInfo.getInstance().getSvcName());
				isDst = srcService.isDestTimeOut();
			}else if(type == 1 ){

				if(StringTool.isNullOrEmpty(drq.getSdtaName())){
					throw new BaseException("10001","drq.getSdtaName()");
				}
				if(StringTool.isNullOrEmpty(drq.getSvcName())){
					throw new BaseException("10001","drq.getSvcName()");
				}
				service = (Service)PoolOperate.getResData(
					drq.getSdtaName(),PoolOperate.SERVICE,  DtaInfo.getInstance().getSvcName());
				isDst = service.isDestTimeOut();
			}
			if(type == 3 ) 
				isDst = true;
			TrcLog.log("timeOut.log", "isDst:"+isDst);
			// A destination with only non-positive values falls through to the source lookup below
			// rather than returning.
			if ( isDst ){      				
				String dName = drq.getdDtaName();
				String svcName = drq.getDsvcName();
				if(drq.getDstType()==1){
					Service dstService = (Service)PoolOperate.getResData(dName, PoolOperate.SERVICE, svcName);
					timeOut = dstService.getTimeOut();
					if( timeOut > 0 ) return (timeOut+1);
     				DtaParam dstDta = ((DTA)PoolOperate.getResData(PoolOperate.DTA,dName)).getDtaParm();	
         			long temp = dstDta.getTimeOut();
         			if( temp > 0 )	return (temp+1) ;
     			}else if(drq.getDstType()==2){
     				SvcLogic dstService = (SvcLogic)PoolOperate.getResData(dName,PoolOperate.LOGIC,svcName);
     				dstService.getTimeOut();
     				timeOut = dstService.getTimeOut();
         			if( timeOut > 0 ) return (timeOut+1);
     				
         			ALA ala = (ALA)PoolOperate.getResData(PoolOperate.ALA,dName);
         			AlaParam alaParam = ala.getAlaParam();
         			long temp = alaParam.getTimeOut();
         			if( temp > 0 ) return (temp+1);
     			}
			}
			if( type == 2  && srcService != null){
				timeOut = srcService.getTimeOut();
				TrcLog.log("timeOut.log", "timeOut.alasvc:"+timeOut);
     			if( timeOut > 0 ) return (timeOut);
     			
     			ALA ala = (ALA)PoolOperate.getResData(PoolOperate.ALA,drq.getSdtaName());
     			AlaParam srcDta = ala.getAlaParam();
     			timeOut = srcDta.getTimeOut();
     			if( timeOut > 0 ) return (timeOut);
     			
			}else if ( service != null ){
				timeOut = service.getTimeOut();
				TrcLog.log("timeOut.log", "timeOut.svc:"+timeOut);
				if( timeOut > 0 ) return (timeOut);
     			
     			DTA dta = (DTA)PoolOperate.getResData(PoolOperate.DTA,drq.getSdtaName());
     			DtaParam srcDta = dta.getDtaParm();
     			timeOut = srcDta.getTimeOut();
     			if( timeOut > 0 ) return (timeOut);     			
			}
		}catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			throw new BaseException("11224", e, drq.getSdtaName(), drq.getSvcName());
		}
		TransLog.getInstance().info("获取服务的超时时间 ["+timeOut+"]");
		return timeOut;			
	}

	/**
	 * 判断是否超时
	 * @param drq 服务执行消息
	 * @return
	 */
	private boolean checkTimeOut(DrqMsgInfo drq){
		ServiceCountInfo serviceConuntInfo = null;
		DtaInfo dtaInfo = DtaInfo.getInstance();
		String dtaName = dtaInfo.getDtaName();
		String svcName = dtaInfo.getSvcName();
		
		long timeOut = 0;
		try {
			// Any failure to resolve the budget fails the check, logged as 10000, rather than
			// letting the call proceed.
			timeOut = getTimeOut(drq)*1000;	
			TrcLog.log("timeOut.log", "timeOut:"+timeOut);
		} catch ( Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("10000", "getTimeOut()失败,"+ e.getMessage(), e);
			TransLog.getInstance().error("getTimeOut()失败,"+ e.getMessage());
			return false;
		}
		
		//	计算耗费时间
		long timeEndTemp = System.currentTimeMillis();
		long timeTemp = (timeEndTemp - drq.getSsvcBegtime());
		TrcLog.log("timeOut.log", "timeTemp:"+timeTemp);
	
		// Example: a 30000 budget with 12000 already spent since the service began leaves 18000.
		// Zero or less fails the call before anything is sent, unless no timeout is configured (0).
		long leaveTimeOut = (timeOut - timeTemp);	
		TrcLog.log("timeOut.log", "leaveTimeOut:"+leaveTimeOut);
		
		if( timeOut != 0 && leaveTimeOut <= 0 )  { //服务没有留出调用目标服务的超时时间
			new ErrLog().errlog("11211",dtaName);		
			return false;
		}
		// The whole budget is stored on the message; handleSrcDtaReq later subtracts the elapsed
		// time from it for plain synchronous calls.
		drq.setTimeOut(timeOut);
		if(timeOut==0)
			return true;		
		
		// Per-service statistics for the current DTA and service drive the estimate below; a
		// missing entry fails the check.
		DtaRunInfo dtaRunInfo = 
				RuntimePool.getInstance().getDtaInfoHashMap().get(dtaName);
		serviceConuntInfo = dtaRunInfo.getSrvInfoHashMap().get(svcName);
		if(serviceConuntInfo==null){
			new ErrLog().errlog("10001", "serviceConuntInfo");
			return false;
		}
		
		//统计完成,计算
		if( serviceConuntInfo.getTranNum() <= 50
		 || (serviceConuntInfo.getSucessdNum() <= 0 && serviceConuntInfo.getTranNum() > 50) )
			return true;		
		
		float chkTime = 0;

		// The remaining time plus one is the value compared against the estimate.
		chkTime = leaveTimeOut;
		
		if(chkTime > 0) chkTime=chkTime+1;
		
		float minTime;		
	   

		if((serviceConuntInfo.getTranNum() <= 50) || (serviceConuntInfo.getSucessdNum() == 0))
			{
			minTime = -0.00005f;
			}
		else
			{
			//新算法,使用三平均法
			minTime = (serviceConuntInfo.getMinProcessTime() * 4L + 2L * serviceConuntInfo.getProcessTime() / serviceConuntInfo.getTranNum()) / 12.0F;
			}

		//平均时间不可能大于最小时间
		if(minTime > serviceConuntInfo.getMinProcessTime())
			minTime = serviceConuntInfo.getMinProcessTime();
		
		//服务设定0秒不用判定
		if(chkTime == 0) return true;
		// chkTime only exceeds the budget when no time has elapsed yet, so an untouched budget
		// passes.
		if((chkTime > timeOut) && (timeOut > 0)) return true;
		
		//平均时间/剩余时间 > 0.5
		if( leaveTimeOut > 0
		 && (minTime / leaveTimeOut) > 0.5
		 && chkTime > (leaveTimeOut * 0.2)   )
		{
			return true;
		}
		//判断是否超过最小耗费时间*折扣
		if( chkTime < 0 || chkTime < (minTime * (0.5) ) )
		{
			
			return false;
		}		
		
		return true;
	}

	/**
	 * Journals a pending reversal before the request is sent. It applies only when the
	 * destination-service flag is 0 and the target service names a reversal service, or failing
	 * that a compensation service. The source data is mapped as a request to that service, turned
	 * into JSON and Base64, and stored as one t_auto_rev row plus chunked t_auto_data rows. Errors
	 * are only printed, so the send goes ahead either way, and the shared DB executer is closed in
	 * the finally block.
	 */
	public void recordCorrection(DrqMsgInfo drq) {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		dtaInfo.setRevFlag(true);
		try {			
			if(drq.getDsvcFlag() != 0) return;			
			String svcCode = drq.getDsvcName();   //服务编号
			String cmptRevsCodeOrCompsSvcName = null;
			int type = drq.getDstType();		
			int maxRevsTms = 0;									//最大冲正次数
			// Destination type 2 is ALA logic, with its limits on the ALA; any other type is a DTA
			// service. The maximum reversal count found here is stored as max_time.
			if(type == 2) {
				ALA ala = (ALA)PoolOperate.getResData(PoolOperate.ALA,drq.getdDtaName());	
				maxRevsTms = ala.getAlaParam().getMaxRevsTms();
				SvcLogic svcLogic = (SvcLogic)PoolOperate.getResData(drq.getdDtaName(), PoolOperate.LOGIC, svcCode);
				cmptRevsCodeOrCompsSvcName = svcLogic.getRevsSvcName();
				if(cmptRevsCodeOrCompsSvcName == null || "".equals(cmptRevsCodeOrCompsSvcName))  //如果没有冲正服务再看补偿服务
					cmptRevsCodeOrCompsSvcName = svcLogic.getCompsSvcName();
			}else{							
				DTA dta = (DTA)PoolOperate.getResData(PoolOperate.DTA,drq.getdDtaName());
				maxRevsTms = dta.getDtaParm().getMaxRevsTms();
				Service service = (Service)PoolOperate.getResData(drq.getdDtaName(), PoolOperate.SERVICE, svcCode);
				cmptRevsCodeOrCompsSvcName = service.getRevsSvcName();
				if(cmptRevsCodeOrCompsSvcName == null || "".equals(cmptRevsCodeOrCompsSvcName))//如果没有冲正服务再看补偿服务
					cmptRevsCodeOrCompsSvcName = service.getCompsSvcName();
			}			
			// With no reversal or compensation service the revSeq is cleared, so
			// updateCorrection's delete by revSeq returns early for this call.
			if(cmptRevsCodeOrCompsSvcName == null || "".equals(cmptRevsCodeOrCompsSvcName)) {
				dtaInfo.setRevSeq("");
				return;
			}
			
			TransLog.getInstance().info("预计冲正流水");
			
			// Marks the message as journalled; updateCorrection ignores any message without this
			// flag.
			drq.setRevFlag(true);
			

			String cmptRevsOrComptName = ""; 
			int cmptOrRevsSeq = 0;
			if(type == 2){
				SvcLogic cmptRevs = (SvcLogic) PoolOperate.getResData(drq.getdDtaName(), PoolOperate.LOGIC, cmptRevsCodeOrCompsSvcName);							
				cmptRevsOrComptName = cmptRevs.getName();
				cmptOrRevsSeq = cmptRevs.getRevsSeq();
			}else{
				Service cmptRevs = (Service) PoolOperate.getResData(drq.getdDtaName(), PoolOperate.SERVICE, cmptRevsCodeOrCompsSvcName);							
				cmptRevsOrComptName = cmptRevs.getName();
				cmptOrRevsSeq = cmptRevs.getRevsSeq();
			}


			if(!StringTool.isNullOrEmpty(cmptRevsOrComptName)) {

				ESAdmin admin = PoolOperate.getParmPoolByVersion(drq.getParVersion()).getEsadmin();

				// A new sequence from the source machine's node becomes the journal's thd_seq_no.
				// It is kept in DtaInfo as revSeq so that updateCorrection can find or extend
				// these rows later.
				String nodeId = admin.getMachParm(drq.getSmachnName()).getNodeId();
				String seqNo = StarringSeq.getTranSeq(nodeId);  //设置为冲正的串号
				dtaInfo.setRevSeq(seqNo);

				int seri_no = 0; 

				String findMaxSeri_no = "select seri_no from t_auto_rev where seq_no = ?";

				//		获取数据库连接取得该串号的序列号起始值
				DBExecuter dbExecuter = DBExecuter.getInstance();
				// seri_no is one more than the rows this transaction already has: two earlier
				// journalled calls give 3. The count comes from last() and getRow(), which needs a
				// scrollable result set.
				ResultSet rs = (ResultSet) dbExecuter.execute(findMaxSeri_no, new String[]{dtaInfo.getSeqNo()});
				rs.last();
				seri_no = rs.getRow() + 1;        //冲正计数器
				rs.beforeFirst();

				IDataMap dataMap = new DataMapImpl();
				// A temporary area named for reversal holds the mapped data; it is returned in the
				// finally block even when mapping fails.
				String revEpId = DataPoolManager.requestEpId(3,"rev");

				String jsonData = null;
				try {
					// Maps the current DTA's data toward the reversal or compensation service with
					// direction 1, so the stored data is the request that service will receive
					// when replayed.
					boolean mapS2D = dataMap.processDataMap(
							dtaInfo.getTpId(), revEpId, drq.getSrcType(),
							drq.getDstType(), dtaInfo.getDtaName(),
							drq.getdDtaName(), dtaInfo.getSvcName(),
							cmptRevsCodeOrCompsSvcName, 1,
							dtaInfo.getDepVersion());
					if(!mapS2D) {
						new ErrLog().errlog("11221", dtaInfo.getDrqInfo(),dtaInfo.getSvcName(),dtaInfo.getDtaName(),cmptRevsCodeOrCompsSvcName);
						throw new BaseException("16000", dtaInfo.getDrqInfo().getSvcName(), dtaInfo.getSvcName());
					}
					jsonData = EPOper.epToJSON(revEpId, "utf-8");
					TrcLog.log("rev.log", "冲正流水数据-------drq.getSrcType() ---"+ drq.getSrcType() 
																	+"----drq.getDstType()---"+ drq.getDstType()
																	+" ---dtaInfo.getDtaName()--- " +dtaInfo.getDtaName() + "--drq.getdDtaName()--"+ drq.getdDtaName() 
																	+"-----" + dtaInfo.getSvcName()+ "----to---"+  cmptRevsCodeOrCompsSvcName +"\r\n"
																	+  jsonData);

				} finally {
					//归还暂时数据区
					DataPoolManager.restoreEpId(revEpId);	
				}

				//通过base64编码
				String dataBase64 = new String(Base64Tool.encode(jsonData.getBytes()));
				int size = dataBase64.length() / AR_BUFFSIZE;
				int temp = dataBase64.length() % AR_BUFFSIZE;
				if(temp > 0)
					size ++;

				// The chunk count is kept in DtaInfo so that updateCorrection numbers any later
				// chunks after these.
				dtaInfo.setSave_data_seq(size);	//存入数据包分包个数

				String insertRev = "insert into t_auto_rev(seq_no,seri_no,src_dta,src_mch,svc_name," +
						"dst_dta,thd_svc,rev_code,thd_seq_no,tran_date,tran_time,rev_stat,last_time," +
						"rev_times,save_data_seq,rev_pid,rev_mch,step_no,cust_seq_no,dep_version,par_version," +
						"type,max_time,project_name) values " +
						"(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

				// Positional values for the 24 columns listed above: status AR_DOUB, reversal
				// times 0, pid 0, type "0", and the literal "cust_seq_no" as the customer
				// sequence.
				Object[] args = new Object[24];	

				args[0] = dtaInfo.getSeqNo();
				args[1] = seri_no;
				args[2] = drq.getSdtaName();
				args[3] = drq.getSmachnName();
				args[4] = dtaInfo.getSvcName();
				args[5] = drq.getdDtaName();
				args[6] = drq.getDsvcName();
				args[7] = cmptRevsOrComptName;
				args[8] = seqNo;
				args[9] = DateTool.getNowDate2();
				args[10] = DateTool.getCurTime();
				args[11] = AR_DOUB;
				args[12] = new Date().getTime(); 
				args[13] = 0;
				args[14] = size; 
				args[15] = 0;
				args[16] = drq.getSmachnName();
				args[17] = cmptOrRevsSeq;
				args[18] = "cust_seq_no";
				args[19] = drq.getDepVersion();
				args[20] = drq.getParVersion();
				args[21] = "0";
				args[22] = maxRevsTms;
				args[23] = PoolOperate.getResPoolByVersion(dtaInfo.getDepVersion()).getProject().getName();		

				dbExecuter.setAutoCommit(false);   

				dbExecuter.execute(insertRev, args);
				TransLog.getInstance().debug("insert into t_auto_rev");

				//data表

				String insertData = "insert into t_auto_data(thd_seq_no,data_seq,rev_buf)values(?,?,?)";

				// Each chunk row is keyed by the new journal sequence with data_seq starting at 1,
				// and takes the next AR_BUFFSIZE characters; the last one takes the remainder.
				for(int i = 0; i < size; i ++) {
					String data = "";
					if( i != size) {
						if( dataBase64.length() > AR_BUFFSIZE) {
							data = dataBase64.substring(0, AR_BUFFSIZE);
							dataBase64 = dataBase64.substring(AR_BUFFSIZE);
						} else {
							data = dataBase64.substring(0);
						}							
					} else {
						data = dataBase64.substring(0);
					}

					dbExecuter.execute(insertData, new Object[]{seqNo, i+1, data});
					TransLog.getInstance().debug("insert into t_auto_data");
				}
			}

		}catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
		} finally {
			dtaInfo.setRevFlag(true);
			DBExecuter.getInstance().close();
		}
	}

	/**
	 * 远程服务调用远程,在发消息时与远程交互
	 * @param param
	 * @return
	 */
	public boolean handleSrcDtaRsp(SrcFlowParam param){
		// Returns true once a reply has been obtained and processed, and false when none arrives,
		// mapping fails or an error is thrown. Business failure is reported through the request's
		// error number instead: 3 for no reply or an exception, 1 from the error expression,
		// otherwise the reply's own number.
		TransLog.getInstance().info("接收内部响应开始");

		//是否取得响应
		boolean netErrFlag = false;

		DrqMsgInfo rspDrq = null;
		DrqMsgInfo drqMsg = param.getDrq();
		String tpId = param.getTpId();

		byte[] bytes = null;
		String tempEpId = null;
		int type = -1;
		try{
			long timeOut =  drqMsg.getTimeOut();		
			TrcLog.log("DtaService.log", "超时时间为---" + timeOut);

			ParmPool parmPool=PoolOperate.getParmPoolByVersion(drqMsg.getParVersion()) ;
			ESAdmin admin = parmPool.getEsadmin();	

			String dtaName = DtaInfo.getInstance().getDtaName();
			DtaParm dtaParm = admin.getDtaParm(dtaName);
			// 开启排序模式，需要通过串号向串号管理表查询响应消息
			if( dtaParm.isDupFlag() ){
				// 获取服务映射关系
				DtaRunInfo dtaInfoMap = RuntimePool.getInstance().getDtaInfoHashMap().get(drqMsg.getSdtaName());
				// 获取串号等待表内容
				rspDrq = (DrqMsgInfo) (dtaInfoMap.getTranInfoMap().get(drqMsg.getReqId()))[2];
			} else if(isAdapterShort(tpId)){
				rspDrq = drqMsg;
				evtAdapterShort(tpId, dtaName, rspDrq.getSvcName());
				TransLog.getInstance().info("DTA短路,从当前服务流程中获取DRQ信息");
			} else if(drqMsg.getSrcType() == 4 ||
					(DtaInfo.getInstance().isSerial() && dtaName.equals(drqMsg.getdDtaName()))){
				rspDrq = drqMsg;
			} else {
				// Otherwise blocks on the response queue for up to the remaining budget computed
				// during the request step.
				rspDrq = DRQ.getMsg(dtaName, drqMsg.getReqId(), DRQ.RESPONSE, timeOut);
			}
			if(rspDrq != null){
				drqMsg.setFileLst(rspDrq.getFileLst());
				drqMsg.setisFile(drqMsg.isFile() || rspDrq.isFile());

				//获取内容
				bytes = rspDrq.getSdoBuffer();
				rspDrq.setSdoBuffer(null);

				type = rspDrq.getDstType();          //1：Server  2: ALA
				// Type 3 (autonomous task) replies copy the whole area. Reversal replies are not
				// mapped. Other replies map from a fresh area rebuilt from the buffer, or from the
				// shared copy area when no buffer was sent.
				if(type != 3 && rspDrq.getDsvcFlag() != 1){
					if(bytes != null){
						tempEpId = DataPoolManager.requestEpId(1, DtaInfo.getInstance().getDtaName());
						EPOper.bufToEP(tempEpId,bytes);
					}else{
						tempEpId = rspDrq.getCpId();
					}			

					//存入数据映射关系：dst ==> src 
					IDataMap dataMap = new DataMapImpl();
					boolean mapFlag = false;
					//反向映射，将DST放入SRC使用
					String copyTpID = DtaInfo.getInstance().getTpId();
					try{
						DtaInfo.getInstance().setTpId(tempEpId);
						// Mapping runs in direction 2 with source and destination swapped; a reply
						// from a local pick-out gives 1 as the receiving side's type.
						if (4 == rspDrq.getSrcType()){
							mapFlag = dataMap.processDataMap(tempEpId, tpId, rspDrq.getDstType(), 1, rspDrq.getdDtaName(), 
									rspDrq.getSdtaName(), rspDrq.getDsvcName(), rspDrq.getSvcName(), 2,rspDrq.getDepVersion());
						}else
							mapFlag = dataMap.processDataMap(tempEpId, tpId, rspDrq.getDstType(), rspDrq.getSrcType(), rspDrq.getdDtaName(),
						    		rspDrq.getSdtaName(), rspDrq.getDsvcName(), rspDrq.getSvcName(), 2,rspDrq.getDepVersion());

					}finally{
						DtaInfo.getInstance().setTpId(copyTpID);
					}
					if(!mapFlag) {
						new ErrLog().errlog("11221", new Object[] {rspDrq.getSdtaName(), rspDrq.getSvcName(), 
							rspDrq.getdDtaName(), rspDrq.getDsvcName()});
						return false;
					}			

				}else if(type == 3){
					// 自治任务的应答无映射关系，服务逻辑的出口数据整体复制到任务数据区
					DataPool.copyPool(rspDrq.getCpId(), tpId);
				}

				// An error already set on the request is raised as 15013; the catch below turns it
				// into error 3 and returns false.
				int errNo = drqMsg.getDrqErrNo();
				if(errNo != 0) {
					throw new BaseException("15013", drqMsg.getSdtaName(), drqMsg.getSvcName());
				}
				//更新冲正流水
				updateCorrection(rspDrq);

				if(type != 3 && rspDrq.getDrqErrNo() == 0){
					DtaInfo dtaInfo = DtaInfo.getInstance();

					// For a type-1 DTA with an error expression, a true result over the mapped
					// data marks the request failed with 1 even though the callee returned
					// success.
					if(dtaInfo.getDtaType() == 1){
						String errExpr = ((DTA)PoolOperate.getResData(PoolOperate.DTA,dtaInfo.getDtaName())
							).getDtaParm().getErrOpn();
						//配置了错误表达式才调用
						if(!StringTool.isNullOrEmpty(errExpr)){
							boolean flag = (Boolean) Expr.calc(errExpr, tpId,0);
							TransLog.getInstance().info("错误处理表达式[" + errExpr +"]");
							//错误处理表达式返回失败
							if(flag){
								// 返回错误，对本DTA来说也属于错误，该错误保存在当前的服务响应中
								drqMsg.setDrqErrNo(1);
							}
						}
					}		
				}	                                       
				// An error of 1 set by the expression is kept; otherwise the request takes the
				// reply's error number.
				if(1 != drqMsg.getDrqErrNo())
					drqMsg.setDrqErrNo(rspDrq.getDrqErrNo());

				// 标记调用远程通道的标识
				netErrFlag = true;
				drqMsg.setNetErrFlag(rspDrq.isNetErrFlag());

			}else{  //rspDrq为空
				// No reply within the budget: the request is flagged as a network error with error
				// 3, its journal rows are set back to waiting, and the service name is written to
				// the format area.
				new ErrLog().errlog("11238",new Object[] {param.getDtaName(), param.getdDtaName(), (short) 2, param.getdSvcName()});
				drqMsg.setNetErrFlag(true);
				drqMsg.setDrqErrNo(3);

				//更新冲正流水
				updateCorrection(drqMsg);
				EPOper.put(tpId, "__GDTA_FORMAT[0].__GDTA_SVCNAME", drqMsg.getSvcName());				
			}
		}catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("10000", "接收内部响应失败:"+e.getMessage());
			TransLog.getInstance().error("接收内部响应失败:"+e.getMessage());
			drqMsg.setDrqErrNo(3);	

			EPOper.put(tpId, "__GDTA_FORMAT[0].__GDTA_SVCNAME", drqMsg.getSvcName());				
		} finally{
			// The fault control is updated for every synchronous (transport 0) call, whether or
			// not a reply came.
			if( 0 == drqMsg.getTransportFlag() ) {
				//同步接收内部响应后，更新熔断信息
				faultsConcurrentControl.update(drqMsg);
			}
			// Only an area rebuilt from the buffer is returned; a shared copy-area id is left
			// alone.
			if( bytes != null ) {
				//归还暂存数据区
				if(!StringTool.isNullOrEmpty(tempEpId))
					DataPoolManager.restoreEpId(tempEpId);
			}
		}
		TransLog.getInstance().info("接收内部响应结束");
		return netErrFlag;
	}



	/**
	 * 同步处理流程
	 * @param param
	 * @return
	 * @throws BaseException
	 */
	public boolean handelSrcDtaCall(SrcFlowParam param) throws BaseException{
		// Runs the request step and then waits for the reply. With transport or ack flag 1 it
		// returns false right after a successful send, so false here does not always mean failure.
		// Any exception is rethrown as 10000.
		DrqMsgInfo drqMsg = param.getDrq();
		try {
			if(!handleSrcDtaReq(param) || drqMsg.getTransportFlag() == 1 || drqMsg.getAckFlag() == 1)
				return false;
			return handleSrcDtaRsp(param);
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("10000", "同步处理流程失败：" + e.getMessage());
			TransLog.getInstance().error("同步处理流程失败：" + e.getMessage());
			throw new BaseException("10000", e, "同步处理流程失败：" + e.getMessage());
		}
	}


	private boolean isAdapterShort(String tpId) {
		// Short-circuit mode is on only when the first short flag in the format area reads "0";
		// any other value, or none, means a normal call.
		String shortStatus = (String) EPOper.get(tpId, "__GDTA_FORMAT[0].__GDTA_SHORT[0]", 0);
		if ( "0".equals(shortStatus) ) {
			return true;
		}
		return false;
	}


	private void evtAdapterShort(String tpId, String dtaName, String svcName) {
		// Looks for sim/<dta>/<service>.txt under the working directory. A missing file leaves the
		// data untouched; otherwise its whole text is evaluated as an expression against tpId to
		// supply a simulated reply. Any read or evaluation error becomes 10303 with the relative
		// path.
		String formatPath = "sim/" + dtaName + "/" + svcName + ".txt";
		String path = SysUtil.getWorkDir() + "/" + formatPath;
		
		File file = new File(path);
		
		if(!file.exists()){
			return;
		}
		else{
			try {
				FileInputStream in = new FileInputStream(file);
				
				int size = in.available();
				
				byte[] buffer = new byte[size];
				
				in.read(buffer);
				
				in.close();
				
				String evtAdS=new String(buffer);
				
				Expr.calc(evtAdS, tpId, 0);
			} 
			catch (Exception e) {
				throw new BaseException("10303", formatPath);
			} 

			
		}
	}


	public void updateCorrection(DrqMsgInfo rspDrq) {
		// Settles the journal after a call. Replies with error 1, 2 or 4, or a success from a
		// non-ALA target, delete this call's rows by revSeq. Error 3 from a non-ALA target sets
		// every row of the transaction to AR_WAIT. A success from an ALA target appends the reply
		// data as further chunks. Any other case changes nothing. DtaInfo's reversal flag is
		// cleared and the executer closed in every case.
		DtaInfo dtaInfo = DtaInfo.getInstance();
		dtaInfo.setRevFlag(true);
		try {
			// A null reply, or one that recordCorrection never journalled, leaves the tables
			// untouched.
			if(rspDrq == null)
				return;
			if(!rspDrq.isRevFlag())
				return;



			String cmptRevsCodeOrCompsSvcName = null;
			int type = rspDrq.getSrcType();
			TransLog.getInstance().info("更新冲正流水");
			DBExecuter executer = DBExecuter.getInstance();

			TrcLog.log("correction.log", "rspDrq.isRevFlag()" + "--"  + rspDrq.isRevFlag() +"---rspDrq.getDrqErrNo()----"+rspDrq.getDrqErrNo() + "----rspDrq.getDstType()---" +rspDrq.getDstType());
			if(rspDrq.getDrqErrNo() == 1 
					|| rspDrq.getDrqErrNo() == 2  
					|| rspDrq.getDrqErrNo() == 4 
					|| (rspDrq.getDstType() != 2 && rspDrq.getDrqErrNo() == 0)){

				// Removes the chunks and the row of this call's journal sequence only; with no
				// revSeq nothing was journalled, so it returns.
				String deleteData = "delete from t_auto_data where thd_seq_no in" +
				" (select thd_seq_no from t_auto_rev where thd_seq_no = ?)";
				if (StringTool.isNullOrEmpty(DtaInfo.getInstance().getRevSeq()))
					return;
				executer.execute(deleteData,new String[]{DtaInfo.getInstance().getRevSeq() });
				String deleteRev = "delete from t_auto_rev where seq_no = ? and thd_seq_no = ?";
				executer.execute(deleteRev,new String[] {DtaInfo.getInstance().getSeqNo(),
											DtaInfo.getInstance().getRevSeq()});
				TransLog.getInstance().debug("delete from t_auto_rev");


			}else if((rspDrq.getDrqErrNo() == 3 
					|| rspDrq.getDrqErrNo() == 1) && rspDrq.getDstType() != 2){

				//失败,需要更新status为待推送也就是0
				String updateAR_WAIT = "UPDATE t_auto_rev SET rev_stat = ? WHERE seq_no = ?";
				executer.execute(updateAR_WAIT, new String[] {AR_WAIT,  
											DtaInfo.getInstance().getSeqNo()});   
				executer.endHandle();
				TransLog.getInstance().debug("update  t_auto_rev");

			}else if(rspDrq.getDrqErrNo() == 0 && rspDrq.getDstType() != 2){	

				String deleteData = "delete from t_auto_data where thd_seq_no in" +
				" (select thd_seq_no from t_auto_rev where seq_no = ?)";
				executer.execute(deleteData,new String[]{DtaInfo.getInstance().getSeqNo() });
				String deleteRev = "delete from t_auto_rev where seq_no = ?";
				executer.execute(deleteRev,new String[] {DtaInfo.getInstance().getSeqNo()});
				executer.endHandle();
				TransLog.getInstance().debug("delete from t_auto_rev");

			}else{

				if(rspDrq.getDrqErrNo() != 0 || rspDrq.getDstType() != 2)
					return;

				// The reversal or compensation name is looked up on the reply's source service:
				// ALA logic for source type 2, a DTA service otherwise. Nothing is appended when
				// neither is set.
				if(type == 2){
					SvcLogic svcLogic= (SvcLogic)PoolOperate.getResData(rspDrq.getSdtaName(), PoolOperate.LOGIC, rspDrq.getSvcName());
					cmptRevsCodeOrCompsSvcName  = svcLogic.getRevsSvcName();
					if(cmptRevsCodeOrCompsSvcName == null || "".equals(cmptRevsCodeOrCompsSvcName))
						cmptRevsCodeOrCompsSvcName = svcLogic.getCompsSvcName();
				}else{
					Service service = (Service)PoolOperate.getResData(rspDrq.getSdtaName(), 
		    			PoolOperate.SERVICE, rspDrq.getSvcName());
					cmptRevsCodeOrCompsSvcName  = service.getRevsSvcName();
					if(cmptRevsCodeOrCompsSvcName == null || "".equals(cmptRevsCodeOrCompsSvcName))
						cmptRevsCodeOrCompsSvcName = service.getCompsSvcName();
				}

				if(!StringTool.isNullOrEmpty(cmptRevsCodeOrCompsSvcName)){ 


					// The reply's copy area is encoded the same way as in recordCorrection and
					// split into AR_BUFFSIZE pieces.
					String jsonData = EPOper.epToJSON(rspDrq.getCpId(),"UTF-8");

					String dataBase64 = new String(Base64Tool.encode(jsonData.getBytes()));
					int size = dataBase64.length() / AR_BUFFSIZE;
					int temp = dataBase64.length() % AR_BUFFSIZE;
					if(temp > 0)
						size ++;

					//书写数据表
					Integer save_data_seq = DtaInfo.getInstance().getSave_data_seq();
					String seqNo     = DtaInfo.getInstance().getRevSeq();


					DBExecuter dbExecuter = DBExecuter.getInstance();
					// Numbering continues after the chunks recordCorrection wrote: with 3 stored
					// and 2 new pieces, the new rows get data_seq 4 and 5 under the same revSeq.
					for(int i = 1; i <= size; i ++) {
						String data = "";
						if( i != size) {
							if( dataBase64.length() > AR_BUFFSIZE) {
								data = dataBase64.substring(0, AR_BUFFSIZE);
								dataBase64 = dataBase64.substring(AR_BUFFSIZE);
							} else {
								data = dataBase64.substring(0);
							}
						} else {
							data = dataBase64.substring(0);
						}
						String insertData = "insert into t_auto_data(thd_seq_no,data_seq,rev_buf)values(?,?,?)";
						dbExecuter.execute(insertData, new Object[]{seqNo, i + save_data_seq, data});
						TransLog.getInstance().debug("insert into t_auto_data");
					}

				}                                
			}
		}catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
		}catch (Throwable e) {
			e.printStackTrace(BaseLog.getExpOut());
		} finally {	
			dtaInfo.setRevFlag(false);
			DBExecuter.getInstance().close();
		}

	}
}
