/*
 * Runs the rest of the action chain through the invocation and returns its result code; an
 * exception from the chain is printed to the exception log and rethrown unchanged.
 */
package com.seltaza.starring.action;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.AbstractInterceptor;

/**
 * <p>ClassName: RunInterceptor</p>
 * <p>Desc: 命令执行拦截器</p>
 */
public class RunInterceptor extends AbstractInterceptor{

	private static final long serialVersionUID = -1800329962071235330L;

	@Override
	public String intercept(ActionInvocation invocation) throws Exception {
		String retString = "";
		try{
			// Every exception is logged and then rethrown to the caller.
			retString = invocation.invoke();
		}catch(BaseException e){
			// BaseException gets the same handling as the general catch below.
			e.printStackTrace(BaseLog.getExpOut());
			throw e;
		}catch(Exception e){
			e.printStackTrace(BaseLog.getExpOut());
			throw e;
		}
		
		return retString;
	}

}
