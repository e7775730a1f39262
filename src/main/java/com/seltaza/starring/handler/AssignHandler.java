/*
 * Brackets the rest of the handler stack with pool copies. Before the call, the computation pool
 * is copied into the transaction pool; afterward, the transaction pool is copied back. A failure
 * in a later handler is caught, not rethrown: its code and message go into __PLAT_FLOW and
 * __GDTA_FORMAT, the request error number is raised from 0 to 1, and null is returned.
 */
package com.seltaza.starring.handler;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.DataPool;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.handlerstack.IHandler;
import com.seltaza.starring.handlerstack.StackInvocation;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.struct.dta.DtaInfo;

public class AssignHandler implements IHandler{

	public Object handle(Object paramObject, StackInvocation paramStackInvocation)  {
		Object result = null;	
	    DtaInfo dtaInfo = DtaInfo.getInstance();
		try {
			// The copy-back in finally runs even when a later handler fails, so error fields
			// written below also reach the computation pool.
			// The copy replaces the whole __GDTA_FORMAT; the service name the stack set before it
			// is kept unless the computation pool brings one.
			Object svcName = EPOper.get(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME");
			DataPool.copyPool(dtaInfo.getCpId(), dtaInfo.getTpId());			
			if (svcName != null && EPOper.get(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME") == null) {
				EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME", svcName);
			}
			// Only this call sets result, so if it throws, result stays null and that null is
			// returned after the catch.
			result = paramStackInvocation.invoke(paramObject);
		} catch (BaseException e) {
			e.printStackTrace(BaseLog.getExpOut());
		    if(null != dtaInfo){
				CompSDO flowSDO = EPOper.getCompSDO(dtaInfo.getTpId(), "__PLAT_FLOW",0);
				flowSDO.setValue("__ERR_CODE", e.getErrorCode());
				flowSDO.setValue("__ERR_MSG", e.getMessage());
				EPOper.put(dtaInfo.getTpId(),"__GDTA_FORMAT[0].__ERR_RET", e.getErrorCode());
				EPOper.put(dtaInfo.getTpId(),"__GDTA_FORMAT[0].__ERR_MSG", e.getMessage());
				// Only a zero error number is changed, so a nonzero number set before this point
				// is kept.
				if(dtaInfo.getDrqInfo().getDrqErrNo() == 0){
					dtaInfo.getDrqInfo().setDrqErrNo(1);
				}
				
			}
			new ErrLog().errlog("10000", new Object[]{e,e.getMessage()});
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			if(null != dtaInfo){
				CompSDO flowSDO = EPOper.getCompSDO(dtaInfo.getTpId(), "__PLAT_FLOW",0);
				// Exceptions other than BaseException carry no error code, so the fixed code 10000
				// fills both error-code fields.
				flowSDO.setValue("__ERR_CODE", "10000");
				flowSDO.setValue("__ERR_MSG", e.getMessage());

				EPOper.put(dtaInfo.getTpId(),"__GDTA_FORMAT[0].__ERR_RET", "10000");
				EPOper.put(dtaInfo.getTpId(),"__GDTA_FORMAT[0].__ERR_MSG", e.getMessage());
				if(dtaInfo.getDrqInfo().getDrqErrNo() == 0){
					dtaInfo.getDrqInfo().setDrqErrNo(1);
				}
					
			}
			/******生成错误日志******/
			new ErrLog().errlog("10000", new Object[]{e,e.getMessage()});		
		} finally{
			/** 在后处理中将事务池内容拷贝到计算池**/
			DataPool.copyPool(dtaInfo.getTpId(),dtaInfo.getCpId());
		}
		TransLog.getInstance().info("数据映射处理栈结束",new Object[0]);
		return result;
	}

	

}
