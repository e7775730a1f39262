/*
 * Runs a chain of handlers for one message, then the target action, and writes a start record
 * before the chain and an end record after it when the DTA is an entry point. doStack builds a
 * fresh invocation per call, and each handler continues the chain by calling invoke on it. Handler
 * order is the list's insertion order.
 */
package com.seltaza.starring.handlerstack;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.HttpHeaderOper;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.ExtCmLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Same chain as DefaultHandlerStack. Records use the local machine, port 8088 and an empty body,
 * and deployment mode is not checked.
 */
public class DubboxHandlerStack implements IHandlerStack {
	protected String stackId;
	protected List<IHandler> handlerList = new ArrayList<>();
	
	@Override
	public String getStackId() {
		return stackId;
	}
	@Override
	public void addHandler(IHandler handler) {
		handlerList.add(handler);
	}

	@Override
	public Object doStack(Object message, TargetAction action) {
		StackInvocation invocation = prepareStackInvocation(message, action);
		Object obj = null;
		ExtCmLog log = new ExtCmLog();
		int commType = 0;
		DtaInfo dtaInfo = DtaInfo.getInstance();
		// A missing DTA entry fails here, before the try block, so neither record is written.
		DtaParam dtaParam = ((DTA)PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName())).getDtaParm();
		commType = dtaParam.getProtocolType();
		// 处理链开始调用时写入交易流水
		try{
	    	// Logging errors are not caught here. A failure stops the chain before any handler
	    	// runs.
	    	if(dtaParam.getConsType()==SystemParameter.DTAPARM_CONSTYPE_INPOINT){
	    		String extCode = (String)EPOper.get(dtaInfo.getTpId(),"__GDTA_FORMAT[0].__GDTA_SVCNAME");
				log.writeTranLog(2,dtaInfo.getDtaName(),dtaInfo.getSvcName(),extCode,SysDef.LOCAL_MCH,8088,"".getBytes(),commType);
			 }
	    	// The result is whatever the first handler returns, which is normally the value its
	    	// own invoke call passed back.
	    	obj = invocation.invoke(message);
		}finally{
			// 处理链结束调用时写入交易流水
	    	if(dtaParam.getConsType()==SystemParameter.DTAPARM_CONSTYPE_INPOINT){
	    		// Runs in finally, so the end record is also written when the chain throws; an
	    		// exception raised here replaces the chain's exception.
	    		String extCode = (String)EPOper.get(dtaInfo.getTpId(),"__GDTA_FORMAT[0].__GDTA_SVCNAME");
	    		log.writeTranLog(1,dtaInfo.getDtaName(),dtaInfo.getSvcName(),extCode,SysDef.LOCAL_MCH,8088,"".getBytes(),commType);
	    	    
			 }
		}
		return obj;
	}

	protected StackInvocation  prepareStackInvocation(final Object message, final TargetAction action){
		return new StackInvocation(){
			// Each invocation owns its iterator, so handlers already run are never repeated within
			// one call.
			final Iterator<IHandler> handlerIterator = handlerList.iterator();
			
			@Override
			public Object invoke(Object input) {
				// Format handlers are never skipped, and connection errors are not mapped. Action
				// exceptions propagate unchanged.
				if(handlerIterator.hasNext()){
					IHandler handler = handlerIterator.next();
					return handler.handle(input, this);
				}
				// Header data is cleared only once every handler has passed control on, just
				// before the action.
				HttpHeaderOper.delete();
				if(action != null){
					return action.execute(input);
				}
				return null;
			}
		};
	}

	public void setHandlerList(List<IHandler> handlerList) {
		// The list is kept by reference, so later addHandler calls add to the caller's list.
		this.handlerList = handlerList;
		
	}


}
