/*
 * Runs JSON protocol formatting around the next handler in the stack, with the DTA's consType
 * choosing the flow. For DTAPARM_CONSTYPE_INPOINT it parses the incoming body, invokes the stack,
 * then builds the reply with the output format. For DTAPARM_CONSTYPE_OUTPOINT it builds the
 * outgoing body first and parses the reply afterwards. Optional expressions run as events around
 * each step, and raw or built bytes are stored in the data pool under the transaction's tpId. In
 * the micro-service frame, a service-begin notice sent after a successful parse is paired with an
 * end notice sent after the reply is built or from a finally block.
 */
package com.seltaza.starring.handler;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.distagent.IDistAgent;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.handlerstack.IHandler;
import com.seltaza.starring.handlerstack.StackInvocation;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * @Title: JSONProtocolFormatHandler.java
 * @Description: JSON协议对象处理栈，负责对JSON对象的解析和组织
 *
 */
public class JSONProtocolFormatHandler extends BaseFormatHandler implements IHandler {

	@Override
	public Object handle(Object message,StackInvocation invocation) {
		Object result=null;
		// Set once respondSvrBegin has been sent and no end notice has followed yet; the outer
		// finally reads it to send the pending end notice.
		boolean svrBegun=false;
		DtaInfo dtaInfo=DtaInfo.getInstance();
		ESAdmin esAdmin=PoolOperate.getParmPool().getEsadmin();
		DtaParm dtaParm=esAdmin.getDtaParm(dtaInfo.getDtaName());
		TransLog.getInstance().info("json协议对象处理栈开始");
		// The DTA definition is looked up by the current DTA name; a consType matching neither
		// constant skips all formatting and only invokes the stack.
		DtaParam dtaParam =((DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName())).getDtaParm();
		if(dtaParam.getConsType()==SystemParameter.DTAPARM_CONSTYPE_INPOINT){
			//先进行入报文格式解析
			try {
				if (!StringTool.isNullOrEmpty(dtaParam.getEvtIfmtBegin())) {
					Expr.calc(dtaParam.getEvtIfmtBegin(), dtaInfo.getTpId(), 0);
					TransLog.getInstance().info("解析协议报文前事件，表达式["+dtaParam.getEvtIfmtBegin()+"]");
				}
				// The incoming body must be a byte array; its bytes and length are already in the
				// pool when the parse and the end event run.
				byte[] bytes = (byte[]) ((Message)message).getBody();
				EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA", bytes);
				EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH", bytes.length);
				boolean isfile =dtaInfo.getDrqInfo().isFile();
				// File requests and DTAs without an input format skip parsing, but both events
				// still run.
				if (!StringTool.isNullOrEmpty(dtaParam.getiPrtcFmt()) && !isfile) {
					// 获取入报文格式定义，并调用解析处理
					dtaInfo.setEnable(dtaParam.isInEnable());
					dtaInfo.setElemList(dtaParam.getInElemItemTab());
					parseJsonFormat((Message)message, dtaParam.getiPrtcFmt());
				}
				if (!StringTool.isNullOrEmpty(dtaParam.getEvtIfmtEnd())) {
					Expr.calc(dtaParam.getEvtIfmtEnd(), dtaInfo.getTpId(), 0);
					TransLog.getInstance().info("解析协议报文后事件，表达式["+dtaParam.getEvtIfmtEnd()+"]");
				}
				// The begin notice goes out only after parsing and both events succeed. A failure
				// above leaves before svrBegun is set and before the outer try, so no end notice
				// follows.
				if(esAdmin.isMicroSvcFrame() && dtaParm.isQualitySvr() && dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {
					IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");
					distAgent.respondSvrBegin();
					svrBegun=true;
				}
			} catch (BaseException e) {
				// A request-parse failure marks DrqErrNo 2 and leaves the error code and
				// description in the pool before rethrowing; other exceptions are first wrapped as
				// 16004 with the DTA name and "parse".
				dtaInfo.getDrqInfo().setDrqErrNo(2);
				EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_RET", e.getErrorCode());
				EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_MSG", e.getErrorDesc());
				throw e;
			} catch (Exception e) {
				dtaInfo.getDrqInfo().setDrqErrNo(2);
				BaseException be = new BaseException("16004", e, dtaInfo.getDtaName(),"parse");
				EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_RET", be.getErrorCode());
				EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_MSG", be.getErrorDesc());
				throw be;
			} finally{
				dtaInfo.setEnable(false);
			}
		}else if(dtaParam.getConsType()==SystemParameter.DTAPARM_CONSTYPE_OUTPOINT){
			// Outgoing requests are built with the input format and input element table; no events
			// run here and failures leave DrqErrNo unchanged.
			try{
				boolean isfile=dtaInfo.getDrqInfo().isFile();
				if (!StringTool.isNullOrEmpty(dtaParam.getiPrtcFmt()) && !isfile) {
					TransLog.getInstance().info("组织协议报文:"+dtaParam.getiPrtcFmt());
					dtaInfo.setEnable(dtaParam.isInEnable());
					dtaInfo.setElemList(dtaParam.getInElemItemTab());
					buildJsonFormat((Message)message, dtaParam.getiPrtcFmt(),null);
					Map map= (Map) ((Message)message).getBody();
					// The body is expected to hold a Map after buildJsonFormat. Jackson serializes
					// it and the text is encoded as UTF-8, so a map holding a=1 becomes the 7
					// bytes {"a":1}, which replace the body and are stored with their length.
					byte[] tranBytes = new ObjectMapper().writeValueAsString(map).getBytes("utf-8");
					((Message)message).setBody(tranBytes);
					EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA", tranBytes);
					EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA_LENGTH", tranBytes.length);
				}
			}catch(BaseException e){
				throw e;
			}catch(Exception e){
				throw new BaseException("16004", e, dtaInfo.getDtaName(),"build");
			} finally{
				dtaInfo.setEnable(false);
			}
		}
		// This outer try lets its finally send a pending end notice whether the downstream call or
		// the reply step returns or throws.
		try {
		// A downstream BaseException is rethrown as is and any other exception is wrapped as 16004
		// with "build"; either way the reply step is skipped.
		try {
			//栈调用
			result=invocation.invoke(message);
		}catch(Exception e){
			if(e instanceof BaseException)
				throw (BaseException) e;
			else
				throw new BaseException("16004", e, dtaInfo.getDtaName(),"build");
		}
		// With no output format the whole reply step is skipped, including both events. A pending
		// end notice is still sent once this step is left.
		if(dtaParam.getConsType()==SystemParameter.DTAPARM_CONSTYPE_INPOINT &&
				!StringTool.isNullOrEmpty(dtaParam.getoPrtcFmt())){
			// 获取出报文格式定义，并调用组织处理
			try {
				if (!StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtBegin())) {
					Expr.calc(dtaParam.getEvtOprtcfmtBegin(), dtaInfo.getTpId(), 0);
					TransLog.getInstance().info("组织协议报文前事件，表达式["+dtaParam.getEvtOprtcfmtBegin()+"]");
				}
				boolean isfile=dtaInfo.getDrqInfo().isFile();
				if (!StringTool.isNullOrEmpty(dtaParam.getoPrtcFmt()) && !isfile) {
					TransLog.getInstance().info("组织协议报文:"+dtaParam.getoPrtcFmt());
					dtaInfo.setEnable(dtaParam.isOutEnable());
					dtaInfo.setElemList(dtaParam.getOutElemItemTab());
					buildJsonFormat((Message)message, dtaParam.getoPrtcFmt(),null);

					Map map= (Map) ((Message)message).getBody();
					byte[] tranBytes = new ObjectMapper().writeValueAsString(map).getBytes("utf-8");
					((Message)message).setBody(tranBytes);
					EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA", tranBytes);
					EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA_LENGTH", tranBytes.length);
					//微服务框架下，服务端节点通知交易结束
					if(esAdmin.isMicroSvcFrame() && dtaParm.isQualitySvr()) {
						// The end notice passes the current DrqErrNo. Other paths send it once the
						// reply step is left.
						IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");
						distAgent.respondSvrEnd(dtaInfo.getDrqInfo().getDrqErrNo());
						// Clearing the flag keeps the outer finally from sending a second end
						// notice.
						svrBegun=false;
					}
				}
				if (!StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtEnd())) {
					Expr.calc(dtaParam.getEvtOprtcfmtEnd(), dtaInfo.getTpId(), 0);
					TransLog.getInstance().info("组织协议报文前事件，表达式["+dtaParam.getEvtOprtcfmtEnd()+"]");
				}
			}catch(BaseException e){
				throw e;
			}catch(Exception e){
				throw new BaseException("16004", e, dtaInfo.getDtaName(),"build");
			} finally{
				dtaInfo.setEnable(false);
			}
		}else if(dtaParam.getConsType()==SystemParameter.DTAPARM_CONSTYPE_OUTPOINT){
			// The reply is parsed with the output format, bracketed by the same input-format
			// events used for request parsing. These events run outside the try, so their
			// exceptions are not wrapped as 16004.
			if (!StringTool.isNullOrEmpty(dtaParam.getEvtIfmtBegin())) {
				Expr.calc(dtaParam.getEvtIfmtBegin(), dtaInfo.getTpId(), 0);
				TransLog.getInstance().info("解析协议报文前事件,表达式["+dtaParam.getEvtIfmtBegin()+"]");
			}
			try{
				boolean isfile=dtaInfo.getDrqInfo().isFile();
				if(!isfile){
					dtaInfo.setEnable(dtaParam.isOutEnable());
					dtaInfo.setElemList(dtaParam.getOutElemItemTab());
					parseJsonFormat((Message) message,dtaParam.getoPrtcFmt());
				}
			} catch(BaseException e){
				throw e;
			}catch(Exception e){
				throw new BaseException("16004", e, dtaInfo.getDtaName(),"parse");
			} finally{
				dtaInfo.setEnable(false);
			}
			if (!StringTool.isNullOrEmpty(dtaParam.getEvtIfmtEnd())) {
				Expr.calc(dtaParam.getEvtIfmtEnd(), dtaInfo.getTpId(), 0);
				TransLog.getInstance().info("解析协议报文后事件,表达式["+dtaParam.getEvtIfmtEnd()+"]");
			}
		}
		} finally {
			// Runs on every outcome of the block above, so a begun service gets an end notice
			// carrying the DrqErrNo at that moment.
			if(svrBegun) {
				IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");
				distAgent.respondSvrEnd(dtaInfo.getDrqInfo().getDrqErrNo());
			}
		}
		TransLog.getInstance().info("json协议对象处理栈结束");
		return result;
	}

}
