/*
 * Converts messages between wire form and Java objects at the protocol level, as one handler in a
 * stack, and picks the direction from the DTA's consumer type. For an inbound point it parses the
 * request with the input protocol format, passes the message on, then builds the reply with the
 * output protocol format. For an outbound point it builds the request with the input protocol
 * format before the call and parses the reply with the output protocol format after it. Every
 * parse or build runs between optional begin and end expressions evaluated against the current
 * tpId, and all steps share the DtaInfo instance, the DTA parameters and the same Message object.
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

public class PojoProtocolFormatHandler extends BaseFormatHandler implements IHandler{

	@Override
	public Object handle(Object msg, StackInvocation invocation) {
		// Stays null unless the next handler returns normally, so the fallback reply path below
		// returns null.
		Object result = null;
		DtaInfo dtaInfo = DtaInfo.getInstance();
		// The DTA comes from the resource pool under the current DTA name, and its parameters
		// decide every branch below.
		DTA dta = (DTA)PoolOperate.getResData( PoolOperate.DTA , dtaInfo.getDtaName());
		DtaParam dtaParam = dta.getDtaParm();
		/* 解析请求报文 */
		/* 请求报文为协议层面的 */
		if ( dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT
				&& !StringTool.isNullOrEmpty( dtaParam.getiPrtcFmt() ) ) {
			// Inbound request parse: any failure sets drqErrNo to 2 before it propagates, and
			// errors that are not BaseException are wrapped as 16004 with the DTA name and
			// "parse".
			try {
				if ( !StringTool.isNullOrEmpty( dtaParam.getEvtIfmtBegin() ) ) {
					Expr.calc(dtaParam.getEvtIfmtBegin(),dtaInfo.getTpId(),0);
				}
				//将请求报文解析为java对象
				parsePojoPFormat( (Message)msg , dtaParam.getiPrtcFmt() );
				
				if ( !StringTool.isNullOrEmpty( dtaParam.getEvtIfmtEnd() ) ) {
					Expr.calc(dtaParam.getEvtIfmtEnd(),dtaInfo.getTpId(),0);
				}
				
				//写交易上下文的JSON
				TrcLog.log("format.log", EPOper.epToJSON(dtaInfo.getTpId(), "utf-8"));
			} catch (BaseException e) {
				dtaInfo.getDrqInfo().setDrqErrNo(2); 
				throw e;
			} catch (Exception e) {
				dtaInfo.getDrqInfo().setDrqErrNo(2); 
				throw new BaseException("16004",e, new Object[]{ dtaInfo.getDtaName(), "parse" });
			} 
		} else if ( dtaParam.getConsType()==SystemParameter.DTAPARM_CONSTYPE_OUTPOINT &&!StringTool.isNullOrEmpty( dtaParam.getiPrtcFmt() ) ) {
			/* 组织请求报文 */
			/* 请求报文为协议层面的 */
			try {
				
				// The outbound request build uses the input protocol format with the Oprtcfmt
				// events; unlike the inbound parse, a failure here leaves drqErrNo unchanged.
				if ( !StringTool.isNullOrEmpty( dtaParam.getEvtOprtcfmtBegin() ) ) {
					Expr.calc(dtaParam.getEvtOprtcfmtBegin(),dtaInfo.getTpId(),0);
				}
				
				//由java对象组织请求报文
				buildPojoFormat((Message)msg , dtaParam.getiPrtcFmt() );
				
				if ( !StringTool.isNullOrEmpty( dtaParam.getEvtOprtcfmtEnd() ) ) {
					Expr.calc(dtaParam.getEvtOprtcfmtEnd(),dtaInfo.getTpId(),0);
				}
				
			} catch (BaseException e) {
				throw e;
			} catch (Exception e) {
				throw new BaseException("16004",e, new Object[]{ dtaInfo.getDtaName(), "build" });
			} 
		}
		try {
			result = invocation.invoke( msg );
		} catch (Exception e) {
			/* 服务调用异常且未配置错误格式时，组织协议级返回报文 */
			if( dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT 
					&&!StringTool.isNullOrEmpty( dtaParam.getoPrtcFmt() )
					&& StringTool.isNullOrEmpty( dtaParam.getErrFmt() ) ) {
				// The fallback applies only to an inbound point with an output format and no error
				// format. The error is logged three ways and a reply is still built with the
				// output format.
				e.printStackTrace(BaseLog.getExpOut());
				new ErrLog().errlog("10000",e,e.getMessage());
				TransLog.getInstance().error(e.getMessage());
				try {
					
					if( !StringTool.isNullOrEmpty( dtaParam.getEvtOprtcfmtBegin() ) ) {
						Expr.calc(dtaParam.getEvtOprtcfmtBegin(),dtaInfo.getTpId(),0);
					}
					
					//由java对象组织返回报文
					buildPojoFormat( (Message)msg , dtaParam.getoPrtcFmt() );
					
					if( !StringTool.isNullOrEmpty( dtaParam.getEvtOprtcfmtEnd() ) ) {
						Expr.calc( dtaParam.getEvtOprtcfmtEnd() , dtaInfo.getTpId() , 0 );
					}
				} catch (BaseException exc) {
					throw exc;
				} catch (Exception exc) {
					throw new BaseException("16004",exc, new Object[]{ dtaInfo.getDtaName(), "build" });
				}
				// invoke threw before result was assigned, so the exception is swallowed here and
				// null is returned.
				return result;
			} else {
				// Every other configuration rethrows, wrapping errors that are not BaseException
				// as 16004 with "build".
				if( e instanceof BaseException )
					throw (BaseException)e;
				throw new BaseException("16004",e, new Object[]{ dtaInfo.getDtaName(), "build" });
			}
		}
		/* 响应报文为协议级 */
		if( dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT &&!StringTool.isNullOrEmpty( dtaParam.getoPrtcFmt() )) {
			// The normal inbound reply uses the same steps as the fallback build and is reached
			// only when invoke returned.
			try {
				//执行组包前事件
				if( !StringTool.isNullOrEmpty( dtaParam.getEvtOprtcfmtBegin() ) ) {
					Expr.calc(dtaParam.getEvtOprtcfmtBegin(),dtaInfo.getTpId(),0);
				}
				
				//组织返回报文
				buildPojoFormat((Message)msg , dtaParam.getoPrtcFmt() );
				
				//执行组包后事件
				if( !StringTool.isNullOrEmpty( dtaParam.getEvtOprtcfmtEnd() ) ) {
					Expr.calc(dtaParam.getEvtOprtcfmtEnd(),dtaInfo.getTpId(),0);
				}
				
			} catch (BaseException e) {
				throw e;
			} catch (Exception e) {
				throw new BaseException("16004",e, new Object[]{ dtaInfo.getDtaName(), "build" });
			}
		} else if( dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT ) {
			/* 解析返回报文 */
			Service service = (Service)PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, DtaInfo.getInstance().getDrqInfo().getDsvcName() );
			String evtIfmtBegin = service.getEvtIfmtBegin();
			if ( !StringTool.isNullOrEmpty( evtIfmtBegin ) )
				Expr.calc(evtIfmtBegin,dtaInfo.getTpId(),0);
			else if( !StringTool.isNullOrEmpty( dtaParam.getEvtIfmtBegin() ) )
				Expr.calc(dtaParam.getEvtIfmtBegin(),dtaInfo.getTpId(),0);
			// Only the parse call is wrapped here, so exceptions from the event expressions around
			// it propagate as thrown.
			try {
				parsePojoFormat( (Message)msg , dtaParam.getoPrtcFmt() );
			} catch ( BaseException e) {
				throw e;
			} catch ( Exception e) {
				throw new BaseException("16004",e, new Object[]{dtaInfo.getDtaName(),"parse"});
			}
			
			String evtIfmtEnd = service.getEvtIfmtEnd();
			if ( !StringTool.isNullOrEmpty( evtIfmtEnd ) )
				Expr.calc(evtIfmtEnd,dtaInfo.getTpId(),0);
			else if( !StringTool.isNullOrEmpty( dtaParam.getEvtIfmtEnd() ) )
				Expr.calc(dtaParam.getEvtIfmtEnd(),dtaInfo.getTpId(),0);
				
		}
		
		return result;
	}

}
