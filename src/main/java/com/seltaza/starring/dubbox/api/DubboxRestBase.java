/*
 * Runs a named service through the access point bean called inServerName and returns the reply
 * body as a plain Object. call(String, Object) builds a Message with createMessage, calls process,
 * runs the conversion events, then returns the body and resets per-request state in finally.
 * call(String) forwards to a remote DTA and looks up the flow bean from Spring on every call.
 */
package com.seltaza.starring.dubbox.api;

import com.seltaza.starring.bpm.IALAFlow;
import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.in.IAccessPoint;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.pubmethod.Head;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

/**
 * Dubbox服务基类
 */
public class DubboxRestBase {
	/**
	 * Default access point name; it is also the DTA resource key and the Message name that process
	 * uses to find its run info.
	 */
	protected String inServerName="Dubbox_In";//接入点名称
	protected IALAFlow alaFlowBean; 

	public IALAFlow getAlaFlowBean() {
		return alaFlowBean;
	}

	
	public void setAlaFlowBean(IALAFlow alaFlowBean) {
		this.alaFlowBean = alaFlowBean;
	}

	
	public String getInServerName() {
		return inServerName;
	}

	
	public void setInServerName(String inServerName) {
		this.inServerName = inServerName;
	}

	/**
	 * 方法功能：调用服务
	 * @param svcName String 服务名
	 * @param in Object 入参
	 * @return Object 返回值
	 */
	public Object call(String svcName, Object in){
		DtaInfo dtaInfo = DtaInfo.getInstance();
		Object  out=null;
		try{
			// createMessage puts the service name on DtaInfo, which is where the access point's
			// flow reads it.
			Message message=createMessage(svcName,in,dtaInfo);//创建Message
			IAccessPoint accesPoint = (IAccessPoint) SpringUtil.getBean(inServerName);
			accesPoint.process(message);
			DTA dta = (DTA)PoolOperate.getResData(PoolOperate.DTA,inServerName);
			DtaParam dtaParam = dta.getDtaParm();
			String evtConvsvcBegin = dtaParam.getEvtConvsvcBegin();
			// Both conversion events run after process returns, against the tpId data pool; null
			// or empty expressions are skipped.
			if (!StringTool.isNullOrEmpty(evtConvsvcBegin)) {
				Expr.calc(evtConvsvcBegin, dtaInfo.getTpId(),0);
			}
			String evtConvsvcEnd = dtaParam.getEvtConvsvcEnd();
			if (!StringTool.isNullOrEmpty(evtConvsvcEnd)) {
				Expr.calc(evtConvsvcEnd, dtaInfo.getTpId(),0);
			}
			out = message.getBody();
		} catch (Throwable ex) {
			ex.printStackTrace(BaseLog.getExpOut());
		}finally{
			// Every non-empty pool id is restored and error and global state are cleared on every
			// path, including failures.
			if(!StringTool.isNullOrEmpty(dtaInfo.getTpId()))
				DataPoolManager.restoreEpId(dtaInfo.getTpId());
			if(!StringTool.isNullOrEmpty(dtaInfo.getCpId()))
				DataPoolManager.restoreEpId(dtaInfo.getCpId());
			BaseException.clearErrRegInfo();
			GVarContainer.clearVar();
		}
		return out;		
	}
	
    /** 
     * 创建消息，并设置消息到DtaInfo中
     * @param svcName 服务名称
     * @param in 消息体
     * @param dtaInfo 交易信息
     * @return  生成的消息
     */
	public  Message createMessage(String svcName,Object in,DtaInfo dtaInfo){
		dtaInfo.setDtaName(inServerName);
		dtaInfo.setSvcName(svcName);//设置服务名
		Head requestHead=new Head();
		Message message=new Message(inServerName,requestHead,in,null,null);//创建消息
		dtaInfo.setMessage(message);//设置消息
		return message;
	}
	
	
	/**
	 * 方法功能： 调用交易
	 * @return CompSDO 始终为null
	 */
	public  CompSDO call(String svcName){
		try{
			DtaInfo dtaInfo = DtaInfo.getInstance();
			String dtaName = dtaInfo.getDtaName();
			DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA,
					dtaInfo.getDtaName());
			DtaParam dtaParam = dta.getDtaParm();
			String evtAcallBegin = dtaParam.getEvtAcallBegin();
			if (!StringTool.isNullOrEmpty(evtAcallBegin)) {
				Expr.calc(evtAcallBegin, dtaInfo.getTpId(),0);
			}
			// The DtaInfo name is switched to the target DTA for the remote call and set back to
			// the saved name afterwards.
			dtaInfo.setDtaName(dtaInfo.getDrqInfo().getdDtaName());
			// The bean named alaFlowBean is fetched on every call and overwrites the field, so a
			// value given through the setter is replaced here.
			alaFlowBean = (IALAFlow) SpringUtil.getBean("alaFlowBean");
			alaFlowBean.remoteCall(dtaInfo.getDrqInfo().getdDtaName(),
						svcName);
			
			dtaInfo.setLogpath(null); 
			// Records the called service name in the tpId data pool.
			EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME", svcName);
			
			//-- 还原请求DTA名
			dtaInfo.setDtaName(dtaName);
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
		}catch(BaseException bx){
			throw bx;
		}catch(Exception ex){
			throw new BaseException(ex);
		}
	}
	

	
	
}
