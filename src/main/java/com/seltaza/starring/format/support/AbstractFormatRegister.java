/*
 * Chooses the IFormat that handles a named format. getFormat loads the Format definition from the
 * resource pool, stores the result of objectClone on it in the FormatParam, and switches on its
 * format type. The signed type needs a second lookup of the Sign resource and a switch on its sign
 * type, and calls initFormat with the param on the chosen handler. The handlers are plain fields
 * set through setters, so a type whose handler was never set raises a 10004 error, as does a
 * handler whose checkFormat rejects the param.
 */
package com.seltaza.starring.format.support;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.format.IFormat;
import com.seltaza.starring.format.IFormatRegister;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.sign.Sign;

public class AbstractFormatRegister implements IFormatRegister {
	/**
	 * Handler for the string format type; like each handler field below, it stays null until its
	 * setter is called.
	 */
	private IFormat flowTypeMessageFormat;
	private IFormat jsonMessageFormat;
	private IFormat xmlMessageFormat;
	private IFormat sign8583MessageFormat;
	private IFormat signFmlMessageFormat;
	private IFormat signHttpMessageFormat;
	private IFormat signHttpServletMessageFormat;
	private IFormat soapMessageFormat;

	public IFormat getFormat(FormatParam formatParam) throws BaseException {
		Format format = (Format) PoolOperate.getResData(PoolOperate.FORMAT, formatParam.getFormatName());
		// The param receives the objectClone result rather than the pooled object; for an unknown
		// name it receives null and error 11003 is thrown with that name.
		formatParam.setFormat(format == null ? null : (Format) format.objectClone());
		if (formatParam.getFormat() == null)
			throw new BaseException("11003", new Object[] { formatParam.getFormatName() });
		IFormat formater = null;
		switch (format.getFmtType()) {
			case SystemParameter.FORMAT_FMTTYPE_STRING :
				formater = flowTypeMessageFormat;
				break;
			case SystemParameter.FORMAT_FMTTYPE_XML :
				formater = xmlMessageFormat;
				break;
			case SystemParameter.FORMAT_FMTTYPE_JSON :
				formater = jsonMessageFormat;
				break;
			case SystemParameter.FORMAT_FMTTYPE_SIGN :
				// Signed formats need a second lookup: the Sign named by the format picks one of
				// the four sign handlers, and an unknown sign name raises 10004.
				Sign sign = (Sign) PoolOperate.getResData(PoolOperate.SIGN, format.getSignName());
				if (sign == null)
					throw new BaseException("10004", new Object[] { "Foramt[" + format.getFmtName() + "].SignName", "undefined" });

				switch (sign.getSignType()) {
					case SystemParameter.SIGNTYPE_8583 :
						((Sign8583MessageFormat) sign8583MessageFormat).initFormat(formatParam);
						formater = sign8583MessageFormat;
						break;
					case SystemParameter.SIGNTYPE_XFML :
						((SignFmlMessageFormat) signFmlMessageFormat).initFormat(formatParam);
						formater = signFmlMessageFormat;
						break;
					case SystemParameter.SIGNTYPE_XHTTP :
						((SignHttpMessageFormat) signHttpMessageFormat).initFormat(formatParam);
						formater = signHttpMessageFormat;
						break;
					case SystemParameter.SIGNTYPE_HTTP :
						((SignHttpServletMessageFormat) signHttpServletMessageFormat).initFormat(formatParam);
						formater = signHttpServletMessageFormat;
						break;
				}
				// Still null here when the sign type matches none of the four cases.
				if (formater == null)
					throw new BaseException("10004", new Object[] { "Foramt[" + format.getFmtName() + "].SignName", "undefined" });
				break;
			case SystemParameter.FORMAT_FMTTYPE_SOAP :
				formater = soapMessageFormat;
				break;
		}
		// Catches format types without a case as well as types whose handler field is null, for
		// example an XML format when setXmlMessageFormat was never called.
		if (formater == null)
			throw new BaseException("10004", new Object[] { "Fomrat[" + format.getFmtName() + "].FmtType[" + format.getFmtType() + "]", "unsupport" });
		// A matched handler can still refuse the definition; a false checkFormat result becomes a
		// 10004 error naming the handler class.
		if (!formater.checkFormat(formatParam)) {
			throw new BaseException("10004", new Object[] { "Fomrat[" + formatParam.getFormat().getFmtName() + "]", "unsupport by class[" + formater.getClass().getName() + "]" });
		}
		return formater;
	}

	/**
	 * These accessors only wire the handlers; getFormat reads the fields directly.
	 */
	public IFormat getFlowTypeMessageFormat() {
		return flowTypeMessageFormat;
	}

	public void setFlowTypeMessageFormat(IFormat flowTypeMessageFormat) {
		this.flowTypeMessageFormat = flowTypeMessageFormat;
	}
	public IFormat getJsonMessageFormat() {
		return jsonMessageFormat;
	}
	public void setJsonMessageFormat(IFormat jsonMessageFormat) {
		this.jsonMessageFormat = jsonMessageFormat;
	}
	public IFormat getXmlMessageFormat() {
		return xmlMessageFormat;
	}

	public void setXmlMessageFormat(IFormat xmlMessageFormat) {
		this.xmlMessageFormat = xmlMessageFormat;
	}

	public IFormat getSign8583MessageFormat() {
		return sign8583MessageFormat;
	}

	public void setSign8583MessageFormat(IFormat sign8583MessageFormat) {
		this.sign8583MessageFormat = sign8583MessageFormat;
	}

	public IFormat getSignFmlMessageFormat() {
		return signFmlMessageFormat;
	}

	public void setSignFmlMessageFormat(IFormat signFmlMessageFormat) {
		this.signFmlMessageFormat = signFmlMessageFormat;
	}

	public IFormat getSignHttpMessageFormat() {
		return signHttpMessageFormat;
	}

	public void setSignHttpMessageFormat(IFormat signHttpMessageFormat) {
		this.signHttpMessageFormat = signHttpMessageFormat;
	}

	public IFormat getSignHttpServletMessageFormat() {
		return signHttpServletMessageFormat;
	}

	public void setSignHttpServletMessageFormat(IFormat signHttpServletMessageFormat) {
		this.signHttpServletMessageFormat = signHttpServletMessageFormat;
	}

	public IFormat getSoapMessageFormat() {
		return soapMessageFormat;
	}

	public void setSoapMessageFormat(IFormat soapMessageFormat) {
		this.soapMessageFormat = soapMessageFormat;
	}

}
