/*
 * Wraps the rest of the handler stack with protocol-format work for one DTA, choosing steps by its
 * consumption type and which formats are configured. Before invoke, an inbound DTA parses the
 * message and an outbound DTA builds it, each only when an input protocol format is set. After
 * invoke, inbound builds the reply and outbound parses the peer's reply. Each step can run
 * optional begin and end event expressions against the transaction pool. If the stack throws, an
 * inbound DTA with an output format and no error format still builds a reply; otherwise the
 * exception goes on, non-BaseException ones wrapped as 16004.
 */
package com.seltaza.starring.handler;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.handlerstack.IHandler;
import com.seltaza.starring.handlerstack.StackInvocation;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.StringTool;

/**
 * Type 4 parses the request with the input protocol format and builds the reply with the output
 * format. Type 5 builds the request with the input format and parses the reply with the output
 * format.
 */
public class GetProtocolFormatHandler extends BaseFormatHandler implements IHandler{
	
	public Object handle(Object paramObject, StackInvocation paramStackInvocation)  {
		Object result = null;
		DtaInfo dtaInfo = DtaInfo.getInstance();
		// Every branch below reads these parameters, so a DTA name missing from the resource pool
		// fails here, before any event or format step runs.
		DtaParam dtaParam = ((DTA)PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName())).getDtaParm();
		// Types other than 4 and 5, or an empty input format, skip the pre-invoke step and go
		// straight to the stack.
		if(dtaParam.getConsType()==SystemParameter.DTAPARM_CONSTYPE_INPOINT && !(StringTool.isNullOrEmpty(dtaParam.getiPrtcFmt()))){
			try {
				/** -1. 协议格式化处理开始事件 **/
				if(!(StringTool.isNullOrEmpty(dtaParam.getEvtIfmtBegin()))){
					Expr.calc(dtaParam.getEvtIfmtBegin(), dtaInfo.getTpId(), 0);
				}
				
				/** -2. 接收报文进行协议格式的解析 **/
				parsePostFormat((Message)paramObject,dtaParam.getiPrtcFmt());
				/** -3. 协议格式化处理结束事件 **/
				if(!(StringTool.isNullOrEmpty(dtaParam.getEvtIfmtEnd()))){
					Expr.calc(dtaParam.getEvtIfmtEnd(), dtaInfo.getTpId(), 0);
				}
				// The trace sits inside the try, so a failure while writing it is also reported as
				// a parse error with error number 2.
				TrcLog.log("format.log",EPOper.epToJSON(dtaInfo.getTpId(), "utf-8"));
			} catch (BaseException e) {
				// Parse failures set the request error number to 2 before rethrowing.
				dtaInfo.getDrqInfo().setDrqErrNo(2); 
				throw e;
			} catch (Exception e) {
				dtaInfo.getDrqInfo().setDrqErrNo(2); 
				throw new BaseException("16004",e,new Object[]{dtaInfo.getDtaName(),"parse"});
			}	
		}else if(dtaParam.getConsType()==SystemParameter.DTAPARM_CONSTYPE_OUTPOINT && !(StringTool.isNullOrEmpty(dtaParam.getiPrtcFmt()))){
			// The outbound request is built with the input format, not the output one, and unlike
			// the inbound parse no error number is set on failure.
			try {
				/** -1. 输出协议报文入口事件**/
				if(!(StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtBegin()))){
					Expr.calc(dtaParam.getEvtOprtcfmtBegin(), dtaInfo.getTpId(), 0);
				}
					
				/** -2. 根据协议格式拼接报文 **/
				buildPostFormat((Message)paramObject,dtaParam.getiPrtcFmt());
				/** -3. 输出协议报文出口事件**/
				if(!(StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtEnd()))){
					Expr.calc(dtaParam.getEvtOprtcfmtEnd(), dtaInfo.getTpId(), 0);
				}	
			} catch (BaseException e) {
				throw e;
			} catch (Exception e) {
				throw new BaseException("16004",e,new Object[]{dtaInfo.getDtaName(),"build"});
			}		
		}
		// The stack runs after the pre-invoke step for every type; catching Exception here also
		// catches BaseException, so the fallback below sees both.
		try {
			result = paramStackInvocation.invoke(paramObject);
		} catch (Exception e) {
			/** 无错误格式时按输出协议格式组包返回 **/
			if(dtaParam.getConsType()==SystemParameter.DTAPARM_CONSTYPE_INPOINT && !(StringTool.isNullOrEmpty(dtaParam.getoPrtcFmt())) && StringTool.isNullOrEmpty(dtaParam.getErrFmt())){
				// The error is logged three ways, then replaced by a built reply; the original
				// exception is not rethrown on this path.
				e.printStackTrace(BaseLog.getExpOut());
				/*****生成错误日志*******/
				new ErrLog().errlog("10000", new Object[]{e,e.getMessage()});
				TransLog.getInstance().error(e.getMessage(), new Object[0]);
				try {
					/** -1. 输出协议报文入口事件**/
					if(!(StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtBegin()))){
						Expr.calc(dtaParam.getEvtOprtcfmtBegin(), dtaInfo.getTpId(), 0);
					}
						
					/** -2. 根据协议格式拼接报文 **/
					buildPostFormat((Message)paramObject,dtaParam.getoPrtcFmt());
					/** -3. 输出协议报文出口事件**/
					if(!(StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtEnd()))){
						Expr.calc(dtaParam.getEvtOprtcfmtEnd(), dtaInfo.getTpId(), 0);
					}
					 // Returns null, since the stack did not produce a result.
					 return result;
				} catch (BaseException e1) {
					throw e1;
				} catch (Exception e2) {
					throw new BaseException("16004",e2,new Object[]{dtaInfo.getDtaName(),"build"});
				}	
			}else{
				// Otherwise exceptions without their own code are wrapped as 16004 "build".
				if(e instanceof BaseException){
					throw (BaseException)e;
				}else{
					throw new BaseException("16004",e,new Object[]{dtaInfo.getDtaName(),"build"});
				}
			}
		}
		// Reached only when the stack returned normally; the reply is built with the same steps
		// and output format as the fallback path above.
		if(dtaParam.getConsType()==SystemParameter.DTAPARM_CONSTYPE_INPOINT && !(StringTool.isNullOrEmpty(dtaParam.getoPrtcFmt()))){
			try {
				/** -1. 输出协议报文入口事件**/
				if(!(StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtBegin()))){
					Expr.calc(dtaParam.getEvtOprtcfmtBegin(), dtaInfo.getTpId(), 0);
				}
					
				/** -2. 根据协议格式拼接报文 **/
				buildPostFormat((Message)paramObject,dtaParam.getoPrtcFmt());
				/** -3. 输出协议报文出口事件**/
				if(!(StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtEnd()))){
					Expr.calc(dtaParam.getEvtOprtcfmtEnd(), dtaInfo.getTpId(), 0);
				}	
			} catch (BaseException e) {
				throw e;
			} catch (Exception e) {
				throw new BaseException("16004",e,new Object[]{dtaInfo.getDtaName(),"build"});
			}		
		}else if(dtaParam.getConsType()==SystemParameter.DTAPARM_CONSTYPE_OUTPOINT){
			// The service is looked up by DTA name and the request's dsvc name. The reply is then
			// parsed with parsePojoFormat and the output format, not with parsePostFormat as on
			// the inbound side.
			Service service = (Service)PoolOperate.getResData(dtaInfo.getDtaName(), 
					PoolOperate.SERVICE, DtaInfo.getInstance().getDrqInfo().getDsvcName());
			/** -1. 接收外围系统报文入口事件 **/
			String evtIfmtBegin = service.getEvtIfmtBegin();
			// A service-level event takes precedence over the DTA-level one. Expressions here run
			// outside a try, so their exceptions propagate unwrapped.
			if(!(StringTool.isNullOrEmpty(evtIfmtBegin))){
				Expr.calc(evtIfmtBegin, dtaInfo.getTpId(), 0);
			}else if(!(StringTool.isNullOrEmpty(dtaParam.getEvtIfmtBegin()))){
				Expr.calc(dtaParam.getEvtIfmtBegin(), dtaInfo.getTpId(), 0);
			}
				
			/** -2. 接收外围系统报文按协议格式解析 **/
			try {
				// Only the parse step is wrapped as 16004 "parse".
				parsePojoFormat((Message)paramObject, dtaParam.getoPrtcFmt());
			} catch (BaseException e) {
				throw e;
			} catch (Exception e) {
				throw new BaseException("16004",e,new Object[]{dtaInfo.getDtaName(),"parse"});
			}
				
			/** -3. 接收外围系统报文入口事件结束 **/
			String evtIfmtEnd = service.getEvtIfmtEnd();
			if(!(StringTool.isNullOrEmpty(evtIfmtEnd))){
				Expr.calc(evtIfmtEnd, dtaInfo.getTpId(), 0);
			}else if(!(StringTool.isNullOrEmpty(dtaParam.getEvtIfmtEnd()))){
				Expr.calc(dtaParam.getEvtIfmtEnd(), dtaInfo.getTpId(), 0);		
			}
		}	
		// An inbound DTA without an output format, and any type other than 4 or 5, gets the
		// stack's result back with no post-invoke step.
		return result;
	}
}
