/*
 * Runs a concurrency check around the rest of the handler stack. Before the call, it evaluates the
 * DTA's client-key and server-key expressions against the transaction pool and stores the results
 * on the request info. It then passes that info to the injected FaultsConcurrentControl for
 * checking. After the call, even on failure, it updates the control when the transport flag is 0.
 */
package com.seltaza.starring.handler;

import com.seltaza.starring.dta.comm.FaultsConcurrentControl;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.handlerstack.IHandler;
import com.seltaza.starring.handlerstack.StackInvocation;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.util.StringTool;

public class ComplicatingHandler implements IHandler {

	
	/**
	 * Set only through the setter, and handle uses it without a null check, so it must be injected
	 * before the first request.
	 */
	private FaultsConcurrentControl faultsConcurrentControl;
	
	public Object handle(Object paramObject, StackInvocation paramStackInvocation)  {
		Object result = null;
		TransLog.getInstance().info("并发控制处理栈开始", new Object[0]);
		
		/** --1 获取运行信息**/
		DtaInfo dtaInfo = DtaInfo.getInstance();
		
		/** --2 获取报文信息**/
		DrqMsgInfo drqInfo = dtaInfo.getDrqInfo();		
		
		/** --3 计算客户端惟一标志表达式**/
		DtaParam dtaParam = ((DTA)PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName())).getDtaParm();
		String expr = dtaParam.getCustExpr();
		// A null or empty expression leaves the client key on the request info unchanged; the same
		// holds for the server key below.
		if(!(StringTool.isNullOrEmpty(expr))){
			Object temp = Expr.calc(expr, dtaInfo.getTpId(), 0);
			expr = temp.toString();
			drqInfo.setCustPalIdx(expr);
		}
		
		/** --4 计算服务端关联键表达式**/
		expr = dtaParam.getSvrIdExpr();
		if(!(StringTool.isNullOrEmpty(expr))){
			Object temp = Expr.calc(expr, dtaInfo.getTpId(), 0);
			expr = temp.toString();
			drqInfo.setSvcId(expr);
		}
		/** --5 并发控制**/
		ESAdmin esAdmin = PoolOperate.getParmPool().getEsadmin();
		// The check runs before the try, so if it throws, the finally-block update is skipped.
		faultsConcurrentControl.check(esAdmin, drqInfo);
		
		try {
			result = paramStackInvocation.invoke(paramObject);
		} catch (BaseException e) {
			throw e;
		} catch(Exception e){
			// Other exceptions are wrapped as code 16001 with the DTA and service names;
			// BaseException passes through unchanged.
			throw new BaseException("16001", e, new Object[]{dtaInfo.getDtaName(), dtaInfo.getSvcName()});
		}finally{
			/** --6. 修改并发度**/
			if(drqInfo.getTransportFlag() == 0){
				faultsConcurrentControl.update(drqInfo);
			}
		}
		TransLog.getInstance().info("并发控制处理栈结束", new Object[0]);
		return result;
	}

	public FaultsConcurrentControl getFaultsConcurrentControl() {
		return faultsConcurrentControl;
	}

	public void setFaultsConcurrentControl(
			FaultsConcurrentControl faultsConcurrentControl) {
		this.faultsConcurrentControl = faultsConcurrentControl;
	}

		
	
}
