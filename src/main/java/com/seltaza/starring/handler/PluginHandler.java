/*
 * Wraps the rest of the handler stack with run statistics for the current DTA and service: it
 * opens a record through DtaRunProcess, invokes the next handler, measures the response body and
 * then updates and closes the record. Updating and closing sit in nested finally blocks, so both
 * run whether the invocation succeeds or throws. A failure sets the transaction state to 1 before
 * rethrowing, and endRecStat receives that state.
 */
package com.seltaza.starring.handler;

import com.seltaza.starring.dta.plugin.DtaRunProcess;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.handlerstack.IHandler;
import com.seltaza.starring.handlerstack.StackInvocation;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;

public class PluginHandler implements IHandler{

	@Override
	public Object handle(Object paramObject, StackInvocation paramStackInvocation) {
		TransLog.getInstance().info("插件信息发布处理栈开始");
		
		Object result = null;
		
		DtaInfo dtaInfo = DtaInfo.getInstance();
		long instId = dtaInfo.getInstId();
		int len = 0;
		
		try{
			DtaRunProcess.beginRecStat(dtaInfo.getDtaName(), dtaInfo.getSvcName(), instId, 1, dtaInfo.getSeqNo(), 1);
        
            ESAdmin esAdmin = PoolOperate.getParmPool().getEsadmin();
            String dtaName = dtaInfo.getDtaName();
            esAdmin.getDtaParm(dtaName);
            DTA dta = (DTA)PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
            dta.getDtaParm();
            
            result = paramStackInvocation.invoke(paramObject);
            
			Object obj =((Message)paramObject).getBody();
			// Only a byte array body is counted; a Map or any other body type gives a length of 0.
			if(obj instanceof byte[]){
				len = ((byte[])obj).length;
			}else{
				len = 0;
			}
		}catch(BaseException e){
			dtaInfo.setTranState(1);
			throw e;
		}catch(Exception e){
			// Non-framework errors are printed to the exception log and wrapped as 16003 with the
			// DTA and service names.
			e.printStackTrace(BaseLog.getExpOut());
			dtaInfo.setTranState(1);
			throw new BaseException("16003",e,new Object[]{dtaInfo.getDtaName(),dtaInfo.getSvcName()});
		}finally{
			try{
				// len is still 0 here when the invocation failed before the body was measured.
				DtaRunProcess.updateRecStat(dtaInfo.getDtaName(), instId, 1, len);
			}catch(BaseException e){
				throw e;
			}catch(Exception e1){
				throw new BaseException("16003",e1,new Object[]{dtaInfo.getDtaName(),dtaInfo.getSvcName()});
			}finally{
				try{
					// Runs even if the update step threw, so the record opened by beginRecStat is
					// always closed.
					DtaRunProcess.endRecStat(dtaInfo.getTranState(), dtaInfo.getDtaName(), instId, dtaInfo.getSvcName(), dtaInfo.getSeqNo(), 1);
				}catch(BaseException e){
					throw e;
				}catch(Exception e1){
					throw new BaseException("16003",e1,new Object[]{dtaInfo.getDtaName(),dtaInfo.getSvcName()});
				} 
			}
		}
		

		
		TransLog.getInstance().info("插件信息发布处理栈结束");
		
		return result;
	}
}
