/*
 * Wraps each action invocation with timing and error handling: it stamps a start time, runs the
 * rest of the chain, and on any exception turns the failure into an "error" result plus a
 * status/response/data map handed to the action when it is a BaseAction. Whichever path is taken,
 * the finally block writes one ActionLog entry with the action name, result code, outcome and both
 * timestamps.
 */
package com.seltaza.starring.action;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.ActionLog;
import com.seltaza.starring.log.BaseLog;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.AbstractInterceptor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Ajax请求拦截器
 */
public class AjaxRunInterceptor extends AbstractInterceptor {

	private static final long serialVersionUID = -2130226056706536232L;
	

	/* (non-Javadoc)
	 * @see com.opensymphony.xwork2.interceptor.AbstractInterceptor#intercept(com.opensymphony.xwork2.ActionInvocation)
	 */
	public String intercept(ActionInvocation invocation) {
		// A new formatter is built per call because SimpleDateFormat is not thread-safe;
		// millisecond precision lets start and end differ within the same second.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss:SSS");
		String startTime = sdf.format(new Date());
		String retString = "";
		 
		try {
			retString = invocation.invoke();
		} catch (BaseException e) {
			// BaseException and any other Exception are handled identically: the exception message
			// becomes the response text and data is left empty.
			retString = "error";
			Map<String,String> result = new HashMap<String,String>();

			result.put("status", "error");
			result.put("response", e.getMessage());
			result.put("data", "");

			Object obj = invocation.getAction();

			if (obj instanceof BaseAction) {
				BaseAction ba = (BaseAction) obj;
				ba.setErrMap(result);
			}
		
			e.printStackTrace(BaseLog.getExpOut());
			return retString;
			
		}catch (Exception e) {
			retString = "error";
			Map<String,String> result = new HashMap<String,String>();
			result.put("status", "error");
			result.put("response", e.getMessage());
			result.put("data", "");

			Object obj = invocation.getAction();

			if (obj instanceof BaseAction) {
				BaseAction ba = (BaseAction) obj;
				ba.setErrMap(result);
			}
			
			e.printStackTrace(BaseLog.getExpOut());
			return retString;
		} finally {
			
			// Runs even after a catch block returns, so every invocation is logged; retString is
			// already "error" here whenever invoke threw.
			String endTime = sdf.format(new Date());

			ActionLog log = new ActionLog();

			log.setActionName(invocation.getProxy().getActionName());
			log.setDesc(invocation.getResultCode());
			log.setStatus(retString);
			log.setStartTime(startTime);
			log.setEndTime(endTime);
			log.writeActionLog();

		}
		
		// Reached only when invoke returned normally.
		return retString;
		
	}

}
