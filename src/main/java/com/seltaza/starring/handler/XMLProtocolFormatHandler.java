/*
 * Runs the XML protocol stage of a handler chain for the current DTA, whose parameters come from
 * the resource pool. For an inbound point it parses the incoming Message with the input protocol
 * format, calls the rest of the chain, then builds the reply with the output format. For an
 * outbound point it builds the request with the input format first and parses the reply with the
 * output format after the chain returns. Each parse or build is wrapped by optional before and
 * after expressions, evaluated against the transaction id. Format calls share state through
 * DtaInfo: its element list and enable flag are set just before each call and reset to false in a
 * finally block.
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
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.util.StringTool;

public class XMLProtocolFormatHandler extends BaseFormatHandler implements IHandler {
	public XMLProtocolFormatHandler() {
	}

	/**
	 * Returns what the rest of the chain returns, or null when the chain throws on an inbound
	 * point. The object must be a Message, since every format call casts it.
	 */
	@Override
	public Object handle(Object object, StackInvocation chain) {
		Object result = null;
		TransLog.getInstance().info("xml协议对象处理栈开始", new Object[0]);
		
		DtaInfo dtaInfo = DtaInfo.getInstance();
		// The DTA is fetched by the name held in the DtaInfo singleton and used without a null
		// check, so the pool must hold an entry for that name.
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
		DtaParam dtaParam = dta.getDtaParm();

		if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) { // 解析协议报文前事件，解析协议报文，解析协议报文后事件
			if (!StringTool.isNullOrEmpty(dtaParam.getEvtIfmtBegin())) { // 协议报文处理前事件
				Expr.calc(dtaParam.getEvtIfmtBegin(), dtaInfo.getTpId(), 0);
				TransLog.getInstance().info("解析协议报文前事件，表达式[" + dtaParam.getEvtIfmtBegin() + "]", new Object[0]);
			} 
			if (!StringTool.isNullOrEmpty(dtaParam.getiPrtcFmt())) { 
				try {
					// The base-class parser reads the inbound enable flag and element list set
					// here. The finally block clears the flag even when parsing fails.
					dtaInfo.setEnable(dtaParam.isInEnable());
					dtaInfo.setElemList(dtaParam.getInElemItemTab());
					this.parseXmlFormat((Message) object, dtaParam.getiPrtcFmt());
				} catch (BaseException vex) {
					// Only this inbound parse sets the DRQ error number to 2 before rethrowing.
					// Other errors are wrapped as 16004 with the DTA name and the step "parse".
					dtaInfo.getDrqInfo().setDrqErrNo(2);
					throw vex;
				} catch (Exception ex) {
					dtaInfo.getDrqInfo().setDrqErrNo(2);
					throw new BaseException("16004", ex, new Object[] { dtaInfo.getDtaName(), "parse" });
				} finally {
					dtaInfo.setEnable(false);
				}
			}
			if (!StringTool.isNullOrEmpty(dtaParam.getEvtIfmtEnd())) {
				Expr.calc(dtaParam.getEvtIfmtEnd(), dtaInfo.getTpId(), 0);
				TransLog.getInstance().info("解析协议报文后事件，表达式[" + dtaParam.getEvtIfmtEnd() + "]", new Object[0]);
			}
		} else if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) { 
			// On an outbound point the request is built from the input-side settings: iPrtcFmt,
			// the in-element table and the in-enable flag.
			try {
				if (!StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtBegin())) { 
					Expr.calc(dtaParam.getEvtOprtcfmtBegin(), dtaInfo.getTpId(), 0);
					TransLog.getInstance().info("组织协议报文前事件，表达式[" + dtaParam.getEvtOprtcfmtBegin() + "]", new Object[0]);
				}
				if (!StringTool.isNullOrEmpty(dtaParam.getiPrtcFmt())) { 
					TransLog.getInstance().info("组织协议报文:" + dtaParam.getiPrtcFmt(), new Object[0]);
					dtaInfo.setEnable(dtaParam.isInEnable());
					dtaInfo.setElemList(dtaParam.getInElemItemTab());
					this.buildXmlFormat((Message) object, dtaParam.getiPrtcFmt(), null);
					// 把组包后的报文放入数据池
					byte[] tranBytes = (byte[]) ((Message) object).getBody();
					// The built body is stored at index 0 of __GDTA_FORMAT with its length, so a
					// 128-byte body gives __ITEMDATA_LENGTH 128. A null body throws here and is
					// wrapped as 16004.
					EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA", tranBytes);
					EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA_LENGTH", Integer.valueOf(tranBytes.length));
				}
				if (!StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtEnd())) {
					Expr.calc(dtaParam.getEvtOprtcfmtEnd(), dtaInfo.getTpId(), 0);
					TransLog.getInstance().info("组织协议报文后事件，表达式[" + dtaParam.getEvtOprtcfmtEnd() + "]", new Object[0]);
				}
			} catch (BaseException vex) {
				throw vex;
			} catch (Exception ex) {
				throw new BaseException("16004", ex, new Object[] { dtaInfo.getDtaName(), "build" });
			} finally {
				dtaInfo.setEnable(false);
			}
		}

		// The rest of the handler stack runs between the two formatting phases. Its exception is
		// printed, error-logged and trace-logged before the handler chooses a response.
		try {
			result = chain.invoke(object);
		} catch (final Exception ex) {
			ex.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("10000", new Object[] { ex, ex.getMessage() });
			TransLog.getInstance().error(ex.getMessage(), new Object[0]);
			// On an inbound point a failing chain still produces a reply. The output format is
			// built only when no error format is configured, and the body is not copied into the
			// data pool. The return gives result, which is still null because invoke threw.
			if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {
				try {
					if (!StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtBegin())) {
						Expr.calc(dtaParam.getEvtOprtcfmtBegin(), dtaInfo.getTpId(), 0);
						TransLog.getInstance().info("组织协议报文前事件，表达式[" + dtaParam.getEvtOprtcfmtBegin() + "]", new Object[0]);
					}
					if (!StringTool.isNullOrEmpty(dtaParam.getoPrtcFmt()) && StringTool.isNullOrEmpty(dtaParam.getErrFmt())) {
						TransLog.getInstance().info("组织协议报文:" + dtaParam.getoPrtcFmt(), new Object[0]);
						dtaInfo.setElemList(dtaParam.getOutElemItemTab());
						dtaInfo.setEnable(dtaParam.isOutEnable());
						this.buildXmlFormat((Message) object, dtaParam.getoPrtcFmt(), null);
					}
					if (!StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtEnd())) {
						Expr.calc(dtaParam.getEvtOprtcfmtEnd(), dtaInfo.getTpId(), 0);
						TransLog.getInstance().info("组织协议报文后事件，表达式[" + dtaParam.getEvtOprtcfmtEnd() + "]", new Object[0]);
					}
					return result;
				} catch (BaseException vex) {
					throw vex;
				} catch (Exception ex2) {
					throw new BaseException("16004", ex2, new Object[] { dtaInfo.getDtaName(), "build" });
				} finally {
					dtaInfo.setEnable(false);
				}
			}
			// For any other point type the failure propagates: a BaseException keeps its code, and
			// anything else becomes 16008 with the DTA name.
			if (ex instanceof BaseException) {
				throw (BaseException) ex;
			}
			throw new BaseException("16008", ex, new Object[] { dtaInfo.getDtaName() });
		}

		if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) { // 组织协议，解析协议
			try {
				if (!StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtBegin())) {
					Expr.calc(dtaParam.getEvtOprtcfmtBegin(), dtaInfo.getTpId(), 0);
					TransLog.getInstance().info("组织协议报文前事件，表达式[" + dtaParam.getEvtOprtcfmtBegin() + "]", new Object[0]);
				}
				// The normal inbound reply is built with the output-side settings and stored in
				// the data pool in the same way as the outbound request.
				if (!StringTool.isNullOrEmpty(dtaParam.getoPrtcFmt())) {
					TransLog.getInstance().info("组织协议报文:" + dtaParam.getoPrtcFmt(), new Object[0]);
					dtaInfo.setElemList(dtaParam.getOutElemItemTab());
					dtaInfo.setEnable(dtaParam.isOutEnable());
					this.buildXmlFormat((Message) object, dtaParam.getoPrtcFmt(), null);
					// 把组包后的报文放入数据池
					byte[] tranBytes = (byte[]) ((Message) object).getBody();
					EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA", tranBytes);
					EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA_LENGTH", Integer.valueOf(tranBytes.length));
				}
				if (!StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtEnd())) {
					Expr.calc(dtaParam.getEvtOprtcfmtEnd(), dtaInfo.getTpId(), 0);
					TransLog.getInstance().info("组织协议报文后事件，表达式[" + dtaParam.getEvtOprtcfmtEnd() + "]", new Object[0]);
				}
			} catch (BaseException vex) {
				throw vex;
			} catch (Exception ex) {
				throw new BaseException("16004", ex, new Object[] { dtaInfo.getDtaName(), "build" });
			} finally {
				dtaInfo.setEnable(false);
			}
		} else if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {
			if (!StringTool.isNullOrEmpty(dtaParam.getEvtIfmtBegin())) {
				Expr.calc(dtaParam.getEvtIfmtBegin(), dtaInfo.getTpId(), 0);
				TransLog.getInstance().info("解析协议报文前事件,表达式[" + dtaParam.getEvtIfmtBegin() + "]", new Object[0]);
			}
			// The outbound reply in the same Message is parsed with the output-side settings.
			// Unlike the inbound parse, a failure here leaves the DRQ error number unchanged.
			if (!StringTool.isNullOrEmpty(dtaParam.getoPrtcFmt())) {
				try {
					dtaInfo.setElemList(dtaParam.getOutElemItemTab());
					dtaInfo.setEnable(dtaParam.isOutEnable());
					this.parseXmlFormat((Message) object, dtaParam.getoPrtcFmt());
				} catch (BaseException vex) {
					throw vex;
				} catch (Exception ex) {
					throw new BaseException("16004", ex, new Object[] { dtaInfo.getDtaName(), "parse" });
				} finally {
					dtaInfo.setEnable(false);
				}
			}
			if (!StringTool.isNullOrEmpty(dtaParam.getEvtIfmtEnd())) {
				Expr.calc(dtaParam.getEvtIfmtEnd(), dtaInfo.getTpId(), 0);
				TransLog.getInstance().info("解析协议报文后事件,表达式[" + dtaParam.getEvtIfmtEnd() + "]", new Object[0]);
			}
		}
		// Point types other than INPOINT and OUTPOINT skip both phases and only pass the chain's
		// result through.
		TransLog.getInstance().info("xml协议对象处理栈结束", new Object[0]);
		return result;
	}
}
