/*
 * Wraps the next handler in the stack with JSON protocol formatting selected by the DTA's
 * consType. For DTAPARM_CONSTYPE_INPOINT it parses the incoming body, invokes the stack and builds
 * the reply. For DTAPARM_CONSTYPE_OUTPOINT it builds the outgoing body, invokes the stack and
 * parses the reply. Each step is bracketed by optional configured expressions evaluated against
 * the transaction's tpId. On the inpoint side, a downstream failure can end in a normal reply
 * instead of an exception.
 */
package com.seltaza.starring.handler;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.handlerstack.IHandler;
import com.seltaza.starring.handlerstack.StackInvocation;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.util.StringTool;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * @Title: JSONRootProtocolFormatHandler.java
 * @Description: Json协议对象的最外层处理栈，负责对JSON对象的解析和组织
 *
 */
public class JSONRootProtocolFormatHandler  extends BaseFormatHandler implements IHandler {

	@Override
	public Object handle(Object message,StackInvocation invocation) {
		TransLog.getInstance().info("json协议对象处理栈开始");
		Object result=null;
		DtaInfo dtaInfo=DtaInfo.getInstance();
		// The DTA definition is fetched by the current DTA name; a consType matching neither
		// constant only invokes the stack and returns its result.
		DtaParam dtaParam =((DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName())).getDtaParm();
		if(dtaParam.getConsType()==SystemParameter.DTAPARM_CONSTYPE_INPOINT){
			//先进行入报文协议解析
			try {
				if(!StringTool.isNullOrEmpty(dtaParam.getEvtIfmtBegin())){
					Expr.calc(dtaParam.getEvtIfmtBegin(), dtaInfo.getTpId(), 0);
					TransLog.getInstance().info("解析协议报文前事件，表达式["+dtaParam.getEvtIfmtBegin()+"]");
				}
				boolean isfile=dtaInfo.getDrqInfo().isFile();
				// File requests or a missing input format skip parsing, but both events still run.
				if(!StringTool.isNullOrEmpty(dtaParam.getiPrtcFmt())&& !isfile){
					dtaInfo.setEnable(dtaParam.isInEnable());
					dtaInfo.setElemList(dtaParam.getInElemItemTab());
					parseJsonFormat((Message)message, dtaParam.getiPrtcFmt());
				}
				if(!StringTool.isNullOrEmpty(dtaParam.getEvtIfmtEnd())){
					Expr.calc(dtaParam.getEvtIfmtEnd(), dtaInfo.getTpId(), 0);
					TransLog.getInstance().info("解析协议报文后事件，表达式["+dtaParam.getEvtIfmtEnd()+"]");
				}
			}catch(BaseException e){
				// Request-parse failures mark the request with DrqErrNo 2; exceptions other than
				// BaseException are wrapped as 16004 with the DTA name and "parse".
				dtaInfo.getDrqInfo().setDrqErrNo(2);
				throw e;
			}catch(Exception e){
				dtaInfo.getDrqInfo().setDrqErrNo(2);
				throw new BaseException("16004",e, dtaInfo.getDtaName(),"parse");
			} finally{
				// Clearing the enable flag in finally keeps a failed parse from leaving it set on
				// the shared DtaInfo instance for later stages.
				dtaInfo.setEnable(false);
			}
		}else if(dtaParam.getConsType()==SystemParameter.DTAPARM_CONSTYPE_OUTPOINT){
			// Outgoing requests are built with the input format and input element table; failures
			// here leave DrqErrNo unchanged.
			try {
				if(!StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtBegin())){
					Expr.calc(dtaParam.getEvtOprtcfmtBegin(), dtaInfo.getTpId(), 0);
					TransLog.getInstance().info("组织协议报文前事件，表达式["+dtaParam.getEvtOprtcfmtBegin()+"]");
				}
				boolean isfile=dtaInfo.getDrqInfo().isFile();
				if(!StringTool.isNullOrEmpty(dtaParam.getiPrtcFmt())&& !isfile){
					TransLog.getInstance().info("组织协议报文:"+dtaParam.getiPrtcFmt());
					dtaInfo.setEnable(dtaParam.isInEnable());
					dtaInfo.setElemList(dtaParam.getInElemItemTab());
					buildJsonFormat((Message)message, dtaParam.getiPrtcFmt(), null);
					Map map= (Map) ((Message)message).getBody();
					// The body is expected to hold a Map after buildJsonFormat. It is serialized
					// to JSON and encoded as UTF-8, so a map holding a=1 becomes the 7 bytes
					// {"a":1}, which replace the body; nothing is stored in the pool.
					byte[] tranBytes = new ObjectMapper().writeValueAsString(map).getBytes("utf-8");
					((Message)message).setBody(tranBytes);
				}
				if(!StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtEnd())){
					Expr.calc(dtaParam.getEvtOprtcfmtEnd(), dtaInfo.getTpId(), 0);
					TransLog.getInstance().info("组织协议报文后事件，表达式["+dtaParam.getEvtOprtcfmtEnd()+"]");
				}
			}catch(BaseException e){
				throw e;
			}catch(Exception e){
				throw new BaseException("16004",e, dtaInfo.getDtaName(),"build");
			} finally {
				dtaInfo.setEnable(false);
			}
		}
		// When the rest of the stack completes, its return value is passed back unchanged at the
		// end of the method.
		try {
			//栈调用
			result=invocation.invoke(message);
		}catch(Exception e){
			// When consType 4 has no error format but an output format, and the request is not a
			// file, a downstream failure is not rethrown. Instead the normal output format builds
			// the reply and the method returns null, since result was never assigned. Otherwise
			// the exception propagates, wrapped as 16004 build if it is not a BaseException.
			if(dtaParam.getConsType()==SystemParameter.DTAPARM_CONSTYPE_INPOINT &&
					(StringTool.isNullOrEmpty(dtaParam.getErrFmt())) &&
					!StringTool.isNullOrEmpty(dtaParam.getoPrtcFmt()) && !dtaInfo.getDrqInfo().isFile()){
				if(!StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtBegin())){
					Expr.calc(dtaParam.getEvtOprtcfmtBegin(), dtaInfo.getTpId(), 0);
					TransLog.getInstance().info("组织协议报文前事件，表达式["+dtaParam.getEvtOprtcfmtBegin()+"]");
				}
				boolean isfile=dtaInfo.getDrqInfo().isFile();
				// The failure is logged here, before the reply is built.
				if(!StringTool.isNullOrEmpty(dtaParam.getoPrtcFmt())&& !isfile){
					e.printStackTrace(BaseLog.getExpOut());
					// The failure goes to the exception stream, to the error log under code 10000
					// and to the transaction log. After that the exception is no longer
					// propagated.
					new ErrLog().errlog("10000", e,e.getMessage());
					TransLog.getInstance().error(e.getMessage());
					// 获取出报文格式定义，并调用组织处理
					try {
						TransLog.getInstance().info("组织协议报文:"+dtaParam.getoPrtcFmt());
						dtaInfo.setEnable(dtaParam.isOutEnable());
						dtaInfo.setElemList(dtaParam.getOutElemItemTab());
						// The fallback reply uses the output-side enable flag and element table,
						// the same as a successful reply.
						buildJsonFormat((Message)message, dtaParam.getoPrtcFmt(),null);

						Map map= (Map) ((Message)message).getBody();
						byte[] tranBytes = new ObjectMapper().writeValueAsString(map).getBytes("utf-8");
						((Message)message).setBody(tranBytes);

					}catch(BaseException ex){
						throw ex;
					}catch(Exception ex){
						throw new BaseException("16004",ex, dtaInfo.getDtaName(),"build");
					} finally{
						dtaInfo.setEnable(false);
					}

				}
				// The end event runs even when building was skipped, as in the normal reply step.
				if(!StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtEnd())){
					Expr.calc(dtaParam.getEvtOprtcfmtEnd(), dtaInfo.getTpId(), 0);
					TransLog.getInstance().info("组织协议报文后事件，表达式["+dtaParam.getEvtOprtcfmtEnd()+"]");
				}
				// Returning here skips the normal reply step below, which would otherwise build
				// the reply a second time.
				return result;
			}
			if(e instanceof BaseException)
				throw (BaseException) e;
			else
				throw new BaseException("16004",e, dtaInfo.getDtaName(),"build");
		}
		// After a successful call, the inpoint reply is built with the output format; failures
		// here leave DrqErrNo unchanged.
		if(dtaParam.getConsType()==SystemParameter.DTAPARM_CONSTYPE_INPOINT){
			//处理完成后，组织出报文
			try{
				if(!StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtBegin())){
					Expr.calc(dtaParam.getEvtOprtcfmtBegin(), dtaInfo.getTpId(), 0);
					TransLog.getInstance().info("组织协议报文前事件，表达式["+dtaParam.getEvtOprtcfmtBegin()+"]");
				}
				boolean isfile=dtaInfo.getDrqInfo().isFile();
				if(!StringTool.isNullOrEmpty(dtaParam.getoPrtcFmt())&& !isfile){
					TransLog.getInstance().info("组织协议报文:"+dtaParam.getoPrtcFmt());
					dtaInfo.setEnable(dtaParam.isOutEnable());
					dtaInfo.setElemList(dtaParam.getOutElemItemTab());
					buildJsonFormat((Message)message, dtaParam.getoPrtcFmt(),null);
					Map map= (Map) ((Message)message).getBody();
					byte[] tranBytes = new ObjectMapper().writeValueAsString(map).getBytes("utf-8");
					((Message)message).setBody(tranBytes);
				}
				if(!StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtEnd())){
					Expr.calc(dtaParam.getEvtOprtcfmtEnd(), dtaInfo.getTpId(), 0);
					TransLog.getInstance().info("组织协议报文后事件，表达式["+dtaParam.getEvtOprtcfmtEnd()+"]");
				}
			}catch(BaseException e){
				throw e;
			}catch(Exception e){
				throw new BaseException("16004",e, dtaInfo.getDtaName(),"build");
			} finally {
				dtaInfo.setEnable(false);
			}
		}else if(dtaParam.getConsType()==SystemParameter.DTAPARM_CONSTYPE_OUTPOINT){
			//处理完成后，解析出报文
			if(!StringTool.isNullOrEmpty(dtaParam.getEvtIprtcfmtBegin())){
				Expr.calc(dtaParam.getEvtIprtcfmtBegin(), dtaInfo.getTpId(), 0);
				TransLog.getInstance().info("解析协议报文前事件,表达式["+dtaParam.getEvtIprtcfmtBegin()+"]");
			}
			boolean isfile=dtaInfo.getDrqInfo().isFile();
			// The reply is parsed only when an output format is set and the request is not a file.
			// The enable flag is cleared afterwards, even on failure.
			if(!StringTool.isNullOrEmpty(dtaParam.getoPrtcFmt())&& !isfile){
				try{
					dtaInfo.setEnable(dtaParam.isOutEnable());
					dtaInfo.setElemList(dtaParam.getOutElemItemTab());
					parseJsonFormat((Message)message, dtaParam.getoPrtcFmt());
				}catch(BaseException e){
					throw e;
				}catch(Exception e){
					throw new BaseException("16004", e, dtaInfo.getDtaName(),"parse");
				} finally {
					dtaInfo.setEnable(false);
				}
			}
			if(!StringTool.isNullOrEmpty(dtaParam.getEvtIprtcfmtEnd())){
				Expr.calc(dtaParam.getEvtIprtcfmtEnd(), dtaInfo.getTpId(), 0);
				TransLog.getInstance().info("解析协议报文后事件,表达式["+dtaParam.getEvtIprtcfmtEnd()+"]");
			}
		}
		TransLog.getInstance().info("json协议对象处理栈结束");
		return result;
	}

}
