/*
 * Converts messages between transaction-level elements and Java objects, as one handler in a
 * stack, and picks the direction from the DTA's consumer type. An inbound point parses the request
 * into the element in elems[0] and calls the rest of the stack. It then builds the reply from
 * elems[1], or from the configured error format when drqErrNo is non-zero. An outbound point
 * builds the request from the service's input element, calls the stack, and parses the reply with
 * its output element, retrying with the error format when the first parse fails and one is
 * configured. The element list on the shared DtaInfo is cleared after each inbound parse and reply
 * build.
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

public class PojoTranFormatHandler extends BaseFormatHandler implements IHandler{

	@Override
	public Object handle(Object msg, StackInvocation invocation) {
		TransLog.getInstance().info("Pojo交易对象处理栈开始");
		
		Object result = null;
		DtaInfo dtaInfo = DtaInfo.getInstance();
		DTA dta = (DTA)PoolOperate.getResData( PoolOperate.DTA , dtaInfo.getDtaName());
		DtaParam dtaParam = dta.getDtaParm();

		// Element names depend on the request's destination type: index 0 is parsed for an inbound
		// request and index 1 is built for its reply. No other index is read.
		String[] elems = super.getDsvcElemName( dtaInfo.getDrqInfo().getDstType() );
		
		/* 解析请求报文 */
		/* 请求报文为交易层面的 */
		if ( dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT ) {
			try {
				
				String inElementName = elems[0];
				// The last argument matches the elems index in use: 0 here for the request, 1
				// before each reply build.
				super.checkSvcDataTrans(dta.getInServiceMap(),dtaInfo.getSvcName(),0) ;
				parsePojoTFormat( (Message)msg , inElementName );
			} catch (BaseException e) {
				// drqErrNo is set to 2 before the error propagates, and the finally still clears
				// the element list.
				dtaInfo.getDrqInfo().setDrqErrNo(2); 
				throw e;
			} catch (Exception e) {
				dtaInfo.getDrqInfo().setDrqErrNo(2); 
				throw new BaseException("16008", e, new Object[]{ dtaInfo.getDtaName(), "parse" });
			} finally {
				DtaInfo.getInstance().setElemList(null);
			}
			TrcLog.log("format.log", EPOper.epToJSON(dtaInfo.getTpId(), "utf-8"));
		} else if ( dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT ) {
			/* 组织请求报文 */
			/* 请求报文为交易层面的 */
			try {
				// The service is looked up under the destination DTA name, not the current one,
				// and its input element names what is built.
				Service service = (Service)PoolOperate.getResData( dtaInfo.getDrqInfo().getdDtaName() , PoolOperate.SERVICE , dtaInfo.getSvcName() );
				String outElementName = service.getiElem();
				
				String Evt = service.getEvtOfmtBegin();
				if ( !StringTool.isNullOrEmpty( Evt ) ) {
					Expr.calc(Evt,dtaInfo.getTpId(),0);
					TransLog.getInstance().info("组织交易报文前事件,表达式["+Evt+"]");
				}
				TransLog.getInstance().info("组织交易报文:"+outElementName);
				buildPojoTFormat( (Message)msg , outElementName );
				Evt = service.getEvtOfmtEnd();
				if ( !StringTool.isNullOrEmpty( Evt ) ) {
					Expr.calc(Evt,dtaInfo.getTpId(),0);
					TransLog.getInstance().info("组织交易报文后事件,表达式["+Evt+"]");
				}
			
			} catch (BaseException e) {
				throw e;
			} catch (Exception e) {
				throw new BaseException("16008", e, new Object[]{ dtaInfo.getDtaName(), "build" });
			}
		}
		
		try {
			result = invocation.invoke( msg );
		} catch (Exception e) {
			// Every invocation failure is logged before the consumer type is checked.
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("10000",e,e.getMessage());
			TransLog.getInstance().error(e.getMessage());
			/* 服务调用异常时组织交易层面的返回报文 */
			if( dtaParam.getConsType() != SystemParameter.DTAPARM_CONSTYPE_INPOINT ) {
				if (e instanceof BaseException)
					throw (BaseException)e;
				throw new BaseException("16008",e, new Object[]{ dtaInfo.getDtaName() });
			}
			String outElementName = null;
			// The error format is used when configured; otherwise elems[1] is used after the
			// index-1 check. For example, with errFmt empty and drqErrNo 0, elems[1] is built and
			// null is returned, since result was never assigned.
			if( StringTool.isNullOrEmpty( dtaParam.getErrFmt() ) ) {
				outElementName = elems[1];
				super.checkSvcDataTrans(dta.getInServiceMap(),dtaInfo.getSvcName(),1) ;
			} else
				outElementName = dtaParam.getErrFmt();
			try {
				// This builds only while drqErrNo is still 0 and then returns. Otherwise execution
				// continues after this catch, so the consType 4 block below builds the response.
				if( dtaInfo.getDrqInfo().getDrqErrNo() == 0 ) {
					TransLog.getInstance().info("组织交易报文:"+outElementName);
					buildPojoTFormat((Message)msg , outElementName);
					return result;
				}
				
			} catch (BaseException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new BaseException("16008", ex, new Object[]{ dtaInfo.getDtaName() });
			}finally{
				DtaInfo.getInstance().setElemList( null );
			}
		}
		/* 组织响应报文 */
		if( dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT ) {
			String outElementName = null;
			// With drqErrNo 2 and errFmt set, errFmt is built; with drqErrNo 0, errFmt is ignored
			// and elems[1] is used. When this is reached from the catch above, the index-1 check
			// can run a second time.
			if( dtaInfo.getDrqInfo().getDrqErrNo() != 0 ) {
				/* 服务执行不成功 */
				if( StringTool.isNullOrEmpty( dtaParam.getErrFmt() ) ) {
					outElementName = elems[1];
					super.checkSvcDataTrans(dta.getInServiceMap(),dtaInfo.getSvcName(),1) ;
				} else
					outElementName = dtaParam.getErrFmt();
			} else {
				outElementName = elems[1];
				super.checkSvcDataTrans(dta.getInServiceMap(),dtaInfo.getSvcName(),1) ;
			}
			try {
			
				TransLog.getInstance().info("组织交易报文:"+outElementName);
				buildPojoTFormat((Message)msg , outElementName);
				
			} catch (BaseException e) {
				throw e;
			} catch (Exception e) {
				throw new BaseException("16004",e, new Object[]{ dtaInfo.getDtaName(), "build" });
			}finally{
				DtaInfo.getInstance().setElemList( null );
			}
			TrcLog.log("format.log", "buildeTranFormat:"+EPOper.epToJSON(dtaInfo.getTpId(), "utf-8"));
		} else if( dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT ) {
			/* 解析返回报文 */
			Service service = (Service)PoolOperate.getResData( dtaInfo.getDrqInfo().getdDtaName() , PoolOperate.SERVICE , dtaInfo.getSvcName() );
			String inElementName = service.getoElem();
			try {
			
				String  Evt = service.getEvtIfmtBegin();
				if ( !StringTool.isNullOrEmpty( Evt ) ){
					Expr.calc(Evt,dtaInfo.getTpId(),0);
					TransLog.getInstance().info("解析交易报文前事件,表达式["+Evt+"]");
				}
				
				//解析返回报文
				parsePojoFormat((Message)msg , inElementName );
				
				Evt = service.getEvtIfmtEnd();
				if ( !StringTool.isNullOrEmpty( Evt ) ) {
					Expr.calc(Evt,dtaInfo.getTpId(),0);
					TransLog.getInstance().info("解析交易报文后事件,表达式["+Evt+"]");
				}
			
			} catch (Exception e) {
				if( StringTool.isNullOrEmpty( dtaParam.getErrFmt() ) )
					throw new BaseException("16004",e, new Object[]{ dtaInfo.getDtaName(), "parse" });
					// The retry evaluates the begin expression a second time before parsing with
					// the error format. If the retry fails too, the original error is still the
					// cause reported.
					try {
						String  Evt = service.getEvtIfmtBegin();
						if ( !StringTool.isNullOrEmpty( Evt ) ){
							Expr.calc(Evt,dtaInfo.getTpId(),0);
							TransLog.getInstance().info("解析交易报文前事件,表达式["+Evt+"]");
						}
						
						//按错误格式解析返回报文
						parsePojoFormat((Message)msg , dtaParam.getErrFmt());
						Evt = service.getEvtIfmtEnd();
						if ( !StringTool.isNullOrEmpty( Evt ) ) {
							Expr.calc(Evt,dtaInfo.getTpId(),0);
							TransLog.getInstance().info("解析交易报文后事件,表达式["+Evt+"]");
						}
					} catch( Exception et ) {
						// The second failure is attached to the first as suppressed before both are
						// wrapped as 16004.
						e.addSuppressed(et);
						throw new BaseException("16004",e, new Object[]{ dtaInfo.getDtaName(), "parse" });
					}
			}
		}
		TransLog.getInstance().info("Pojo交易对象处理栈结束");
		// Null for an inbound point that fell through from the catch above, because result was
		// never set there.
		return result;
	}

}
