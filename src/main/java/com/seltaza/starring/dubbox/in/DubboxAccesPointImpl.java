/*
 * Runs one inbound request on a pooled transaction instance. process finds the run info by the
 * Message name, borrows an idle instance id, records the thread and instance id, and runs the
 * handler stack. The stack's target action forwards the request to the remote DTA through
 * alaFlowBean and evaluates the call-begin, return-end and forced-error expressions. The DTA name
 * and service name it reads from DtaInfo are the ones set by the caller's createMessage. start
 * seeds the idle instance ids, and down clears per-request state.
 */
package com.seltaza.starring.dubbox.in;

import com.seltaza.starring.bpm.IALAFlow;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.BaseDTA;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.handlerstack.IHandlerStack;
import com.seltaza.starring.handlerstack.TargetAction;
import com.seltaza.starring.in.IAccessPoint;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.util.StringTool;

import java.util.Map;

/**
 * Dubbox接入服务
 */
public class DubboxAccesPointImpl extends BaseDTA implements IAccessPoint,IDTA{
	/**
	 * Must be set through setAlaFlowBean before any request arrives, since the target action calls
	 * it directly.
	 */
	private IALAFlow alaFlowBean;
	private IHandlerStack stack;
	
	/**
	 * @return the stack
	 */
	public IHandlerStack getStack() {
		return stack;
	}


	/**
	 * @param stack the stack to set
	 */
	public void setStack(IHandlerStack stack) {
		this.stack = stack;
	}
	/**
	 * 方法功能： 交易处理
	 * @param message 消息
	 * @return byte[] 回应报文
	 */
	public byte[] process(Message message){
		byte[] resultData=null;//返回的回应消息
		String inPointName=message.getName();//入口点名称
		Map<String,DtaRunInfo>dtaRunInfoMap=RuntimePool.getInstance().getDtaInfoHashMap();//获取入口设置
		DtaRunInfo  dtaRunInfo=dtaRunInfoMap.get(inPointName);//获取交易运行部署信息
		//入口未部署或状态为0时拒绝请求
		if(dtaRunInfo==null||dtaRunInfo.getDta_stat()==DtaRunInfo.DTA_STOP){
			throw new BaseException("16017",new Object[]{inPointName});
		}

		Long  dtaInstInfoId=null;
		try{
			// If taking an instance throws, the id stays null and the finally block has nothing to
			// give back.
			dtaInstInfoId=dtaRunInfo.getIdleDtaInstID();//得到交易实例
			DtaInstInfo dtaInstInfo=dtaRunInfo.getDtaInstHashMap().get(dtaInstInfoId);//获取交易实例
			dtaInstInfo.setThreadId(Thread.currentThread().getId());//设置线程id
			DtaInfo.getInstance().setInstId(dtaInstInfoId);//设置交易实例id
			init();//登记交易信息
			doHandlerStack(message);//接入流程处理
			
		}finally{
			(new BaseLog()).writeLogToFile();//记录日志
			if(dtaInstInfoId!=null)//释放交易实例
				dtaRunInfo.addIdleDtaInstID(dtaInstInfoId);//释放交易实例
		}
		// Null on every path; callers read the outcome from the Message body instead.
		return resultData;
	}
	private Object doHandlerStack(final Message message) {
		return this.stack.doStack(message, new TargetAction() {			
			public Object execute(Object input) {		
				try {
					DtaInfo dtaInfo = DtaInfo.getInstance();
					String dtaName = dtaInfo.getDtaName();
					// Looked up by the current DtaInfo name, which createMessage set to the access
					// point name.
					DTA requestDta = (DTA) PoolOperate.getResData(PoolOperate.DTA,
							dtaInfo.getDtaName());
					DtaParam dtaParam = requestDta.getDtaParm();
					String evtAcallBegin = dtaParam.getEvtAcallBegin();
					if (!StringTool.isNullOrEmpty(evtAcallBegin)) {
						Expr.calc(evtAcallBegin, dtaInfo.getTpId(),0);
					}
					dtaInfo.setDtaName(dtaInfo.getDrqInfo().getdDtaName());
					String svcName = dtaInfo.getSvcName();//请求服务交易名
					// The finally puts the saved DTA name back whether remoteCall returns or
					// throws.
					try {
					alaFlowBean.remoteCall(dtaInfo.getDrqInfo().getdDtaName(),
							dtaInfo.getSvcName());
					} finally {
					//-- 还原请求DTA名
					dtaInfo.setDtaName(dtaName);
					}
					
					dtaInfo.setLogpath(null); 
					EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME", svcName);
					DrqMsgInfo drqMsg = dtaInfo.getDrqInfo();
					//-- 交易结束事件
					String evtReturnEnd = dtaParam.getEvtReturnEnd();
					if (!StringTool.isNullOrEmpty(evtReturnEnd)) {
						Expr.calc(evtReturnEnd, dtaInfo.getTpId(),0);
					}
					//-- 强制错
					if (dtaInfo.getDtaType() == 1) {
						DTA responseDta = (DTA) PoolOperate.getResData(
								PoolOperate.DTA, drqMsg.getSdtaName());
						String errExpr = responseDta.getDtaParm().getErrOpn();
						if (!StringTool.isNullOrEmpty(errExpr)){
							Boolean flag = (Boolean) Expr.calc(errExpr, dtaInfo.getTpId(),0);
							if (flag.booleanValue()){
								drqMsg.setDrqErrNo(1);
							}
						}
					}
					return null;
				} catch (BaseException bx) {
					throw bx;
				}catch (Exception ex) {
					throw new BaseException(ex);
				}
			}
		});
	}

	/**
	 * 方法功能：获得服务标识
	 * @param message 消息
	 * @return String 服务标识
	 */
	public String getServiceCode(Message message){
		// Always null here.
		return null;
	}
	public void init() {
		//无动作
	}
	
	/**
	 * Same cleanup as the callers' finally block, but only for the tpId pool.
	 */
	public void down() {
		DataPoolManager.restoreEpId(DtaInfo.getInstance().getTpId());
		BaseException.clearErrRegInfo();
		GVarContainer.clearVar();
	}
	
	public void start() {
		super.start();
		Map<String,DtaRunInfo>dtaRunInfoMap=RuntimePool.getInstance().getDtaInfoHashMap();//获取入口设置
		DtaRunInfo  dtaRunInfo=dtaRunInfoMap.get(dtaName);//获取交易运行部署信息
		// Registers ids 1 through num as idle under the inherited dtaName; for num = 3 that is 1,
		// 2 and 3, the ids process later borrows.
		for(int i=1;i<=num;i++){
			dtaRunInfo.addIdleDtaInstID(Long.valueOf(i));
		}
		
	}
	
	/**
	 * Stop, restart and listen take no action.
	 */
	public void stop() {
		
	}
	
	public void restart() {
		
	}
	
	public void listen() {
		
	}

	public void setAlaFlowBean(IALAFlow alaFlowBean) {
		this.alaFlowBean = alaFlowBean;
	}
	
		
}
