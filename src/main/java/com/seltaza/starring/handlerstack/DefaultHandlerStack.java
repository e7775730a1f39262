/*
 * Runs a message through an ordered list of handlers and then a wrapped target action. It writes a
 * transaction log record before and after the run, but only for inbound-point endpoints that are
 * not deployed combined. doStack builds a fresh invocation whose iterator walks handlerList. Each
 * handler receives that invocation and continues the chain by calling invoke, so a handler that
 * returns without calling it stops the remaining handlers and the action. Once the handlers run
 * out, the action executes. A connect timeout found anywhere in its cause chain is flagged on the
 * request info and rethrown as a BaseException.
 */
package com.seltaza.starring.handlerstack;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.HttpHeaderOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.handler.BaseFormatHandler;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ExtCmLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 处理栈实现类。
 * 实现功能：
 * 1.根据处理链，执行根据开发定义的具体处理行为。
 * 2.记录交易流水。
 */
public class DefaultHandlerStack implements IHandlerStack {
	/**
	 * Never assigned in this class, so getStackId returns null unless a subclass sets it.
	 */
	protected String stackId;
	/**
	 * The order of this list is the order in which handlers run; addHandler appends to the end and
	 * setHandlerList replaces the whole list.
	 */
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
		// Looks up the DTA resource by the current DtaInfo name; its parameters decide whether
		// logging happens and which protocol type is logged.
		DtaParam dtaParam = ((DTA)PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName())).getDtaParm();
		commType = dtaParam.getProtocolType();
		try{
			// 处理链开始调用时写入交易流水
			if(dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT && !dtaInfo.isDeployComb()){
				// Logging failures, including a body that is not a byte array, are printed and
				// swallowed so they never stop the invocation.
				try{
					String extCode = (String)EPOper.get(dtaInfo.getTpId(),"__GDTA_FORMAT[0].__GDTA_SVCNAME");
					// The start record uses type code 2 and casts the body straight to byte[], so
					// a null body is passed on as null.
					log.writeTranLog(2,dtaInfo.getDtaName(),dtaInfo.getSvcName(),extCode,((Message)message).gethead().getRemoteIp(),((Message)message).gethead().getPort(),(byte[])((Message)message).getBody(),commType);
				}catch(ClassCastException e){
					e.printStackTrace(BaseLog.getExpOut());
				}catch(Exception e){
					e.printStackTrace(BaseLog.getExpOut());
				}
			}
			
			// Starts the chain at the first handler; the result is whatever the outermost handler
			// returns.
			obj = invocation.invoke(message);
		}finally{
			// The finally block runs even when invoke throws, so the end record is written for
			// failed calls too.
			TransLog.getInstance().info("服务结束", new Object[0]);
			TransLog.getInstance().info("服务最终用时", new Object[0]);
			// 处理链结束调用时写入交易流水
			if(dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT && !dtaInfo.isDeployComb()){
				try{
					String extCode = (String)EPOper.get(dtaInfo.getTpId(),"__GDTA_FORMAT[0].__GDTA_SVCNAME");
					// The end record uses type code 1 and substitutes a zero-length array when the
					// body is null.
					log.writeTranLog(1,dtaInfo.getDtaName(),dtaInfo.getSvcName(),extCode,((Message)message).gethead().getRemoteIp(),((Message)message).gethead().getPort(),((Message)message).getBody() != null ? (byte[])((Message)message).getBody() : "".getBytes(),commType);
				}catch(ClassCastException e){
					e.printStackTrace(BaseLog.getExpOut());
				}catch(Exception e){
					e.printStackTrace(BaseLog.getExpOut());
				}
			}
					
		}
		
		return obj;
	}

	protected StackInvocation  prepareStackInvocation(final Object message, final TargetAction action){
		return new StackInvocation(){
			// Created once per invocation object, so the list is walked only once; calling invoke
			// again after the end goes straight to the action again.
			final Iterator<IHandler> handlerIterator = handlerList.iterator();
			
			@Override
			public Object invoke(Object input) {
				if(handlerIterator.hasNext()){
					IHandler handler = handlerIterator.next();
					/**
					 * 合并部署时不执行格式转换处理器。
					 */
					if(DtaInfo.getInstance().isDeployComb() && handler instanceof BaseFormatHandler){
						TransLog.getInstance().debug("当前属合并部署，不执行处理栈 ["+handler.getClass().toString()+"]", new Object[0]);
						// In combined deployment a format handler is skipped by recursing to the
						// next handler on the same iterator.
						return invoke(input);
					}else{
						TransLog.getInstance().debug("当前处理栈为 ["+handler.getClass().toString()+"]", new Object[0]);
						// Passes this invocation along, so the handler decides when, and whether,
						// the rest of the chain runs.
						return handler.handle(input, this);
					}
				}
				
				// Runs only when no handlers remain, before the action and even when action is
				// null.
				HttpHeaderOper.delete();
				if(action != null){
					try{
						return action.execute(input);
					}catch(Exception e){
						// 检查是否为连接失败异常。 
						if(isConnErr(e)){
							DtaInfo.getInstance().getDrqInfo().setDrqErrNo(2);   //连接失败设返回码为2   
							DtaInfo.getInstance().getDrqInfo().setNetErrFlag(true);  // 是网络类的错误 
							// 保留异常堆栈
							throw new BaseException("11103",e,new Object[0]);
						}
						// Any other exception is rethrown unchanged; execute declares no checked
						// exceptions, so only unchecked ones reach this point.
						throw e;
					}
				}
				// Without an action, the chain yields null.
				return null;
			}

			/**
			 * 检查是否为连接超时，递归检查。 
			 */
			private boolean isConnErr(Throwable ex) {
				boolean falg = false;
				// Matches only a ConnectException whose message contains "time out"; otherwise it
				// recurses into the cause, so a RuntimeException wrapping such a ConnectException
				// also returns true.
				if(ex instanceof ConnectException && ex.getMessage() != null && ex.getMessage().contains("time out")){
					return true;
				}
				Throwable e = ex.getCause();
				if(e != null){
					falg = isConnErr(e);
				}
				return falg;
			}
			
		};
	}

	public void setHandlerList(List<IHandler> handlerList) {
		// Stores the caller's list by reference, so a later addHandler appends to that same list.
		this.handlerList = handlerList;
		
	}


}
