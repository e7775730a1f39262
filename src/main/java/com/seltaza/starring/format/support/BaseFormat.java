/*
 * Shared helpers for format handlers: decoding bytes to text, looking up data element definitions,
 * copying mapped values between a format's data area and the __GDTA_FORMAT area of the data pool,
 * and running a named sub-format. parseSubItem and buildSubItem build a fresh child FormatParam
 * that inherits the endpoint, group, register, logger and serialization from the caller. They get
 * the sub-format from the register and wrap its run in the logger's inSub and outSub calls.
 */
package com.seltaza.starring.format.support;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.format.IFormat;
import com.seltaza.starring.format.IFormatRegister;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.format.FormatItem;
import com.seltaza.starring.struct.format.PlatElemMapItem;
import com.seltaza.starring.util.StringTool;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

public class BaseFormat {
	/**
	 * Decodes with the named charset, falling back to the file.encoding system property; the name
	 * "EBCD", or no charset at all, decodes with the platform default instead, and an unsupported
	 * name becomes error 10007.
	 */
	protected String formatAscii(byte[] data, String charsetName)
			throws BaseException {
		String dataStr = null;
		if (charsetName == null)
			charsetName = System.getProperty("file.encoding");
		if (charsetName == null || charsetName.equals("EBCD")) {
			dataStr = new String(data);
		} else {
			try {
				dataStr = new String(data, charsetName);
			} catch (UnsupportedEncodingException e) {
				throw new BaseException("10007", e, new Object[]{charsetName});
			}
		}
		return dataStr;
	}

	public DataElement getDataElement(String name) {
		return (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, name);
	}

	/**
	 * For each map item this builds a format-side path and a platform-side path, e.g. elemName
	 * "F", index 2, fmtElem "a" and platElem "b" give F[2].a[0] and __GDTA_FORMAT[2].b[0], and
	 * passes them to EPOper.copy in that order within one endpoint; an absent or empty map list
	 * does nothing.
	 */
	protected void fmtToPlat(String epId, int index, Format format)
			throws BaseException {
		List<PlatElemMapItem> items = format.getDataMapList();
		if (items == null || items.isEmpty())
			return;
		Iterator<PlatElemMapItem> it = items.iterator();
		while (it.hasNext()) {
			PlatElemMapItem map = it.next();
			EPOper.copy(epId, epId, format.getElemName() + "[" + index + "]."
					+ map.getFmtElem() + "[" + 0 + "]", "__GDTA_FORMAT[" + index + "]."
					+ map.getPlatElem() + "[" + 0 + "]");
		}
	}

	/**
	 * Same paths as fmtToPlat, passed to EPOper.copy in the reverse order.
	 */
	protected void platToFmt(String epId, int index, Format format)
			throws BaseException {
		List<PlatElemMapItem> items = format.getDataMapList();
		if (items == null || items.isEmpty())
			return;
		Iterator<PlatElemMapItem> it = items.iterator();
		while (it.hasNext()) {
			PlatElemMapItem map = it.next();
			EPOper.copy(epId, epId, "__GDTA_FORMAT[" + index + "]."
					+ map.getPlatElem() + "[" + 0 + "]", format.getElemName()
					+ "[" + index + "]." + map.getFmtElem() + "[" + 0 + "]");
		}
	}

	public void parseSubItem(String subName, FormatItem item, byte[] buffer,
			FormatParam formatParam) throws BaseException {
		String epId = formatParam.getEpId();
		String fmtName = formatParam.getFormatName();
		// The caller's param is set aside and a new one is built, so the name, format and parent
		// item set for the sub-format stay off the caller's param.
		FormatParam bakFormatParam = formatParam;
		formatParam = new FormatParam();
		formatParam.setEpId(epId);
		formatParam.setFormatName(subName);
		// This reads the new param, so fmtItemIndex holds its default item index, not the
		// caller's.
		int fmtItemIndex = formatParam.getItemIndex();
		formatParam.setItemIndex(0);
		formatParam.setGroupId(bakFormatParam.getGroupId());
		formatParam.setFormatRegister(bakFormatParam.getFormatRegister());
		formatParam.setLogger(bakFormatParam.getLogger());
		formatParam.setSerialization(bakFormatParam.getSerialization());
		IFormatRegister formatRegister = formatParam.getFormatRegister();
		// Records on the child param the FormatItem that triggers this sub-parse.
		formatParam.setPareFormatItem(item);

		IFormat subFormat = formatRegister.getFormat(formatParam);
		// the DTA index is kept across the sub-format parse
		DtaInfo dtaInfo = DtaInfo.getInstance();
		// The DtaInfo index is saved here and restored after the sub-parse, so changes the
		// sub-format makes to it do not reach the caller; an exception in the sub-parse skips both
		// this restore and the outSub call.
		int index = dtaInfo.getIndex();
		formatParam.getLogger().inSub(subName, 0);
		// The whole buffer is parsed from offset 0, and the returned count is discarded.
		subFormat.IOFParseFmt(buffer, 0, buffer.length, formatParam
				.getLogger(), formatParam);
		formatParam.getLogger().outSub();
		dtaInfo.setIndex(index);

		// These restores and the reassignment touch only local references; only getters were ever
		// called on the caller's param.
		formatParam.setItemIndex(fmtItemIndex);
		formatParam.setFormatName(fmtName);
		formatParam = bakFormatParam;
	}

	public byte[] buildSubItem(String subName, FormatItem item,
			FormatParam formatParam) throws BaseException {
		String epId = formatParam.getEpId();
		FormatParam bakFormatParam = formatParam;
		formatParam = new FormatParam();
		formatParam.setEpId(epId);
		formatParam.setFormatName(subName);
		formatParam.setItemIndex(0);
		formatParam.setGroupId(bakFormatParam.getGroupId());
		formatParam.setFormatRegister(bakFormatParam.getFormatRegister());
		formatParam.setLogger(bakFormatParam.getLogger());
		formatParam.setSerialization(bakFormatParam.getSerialization());
		// Unlike parseSubItem, the pooled definition is set on the param before the lookup; with
		// an AbstractFormatRegister, getFormat then replaces it with its own objectClone result,
		// or throws 11003 when the name is unknown.
		Format formatRef = (Format) PoolOperate.getResData(PoolOperate.FORMAT, subName);
		formatParam.setFormat(formatRef);

		IFormatRegister formatRegister = formatParam.getFormatRegister();
		// A null or empty sub-format name is rejected with 10004, but only after the pool lookup
		// above has already run with it.
		if (StringTool.isNullOrEmpty(subName))
			throw new BaseException("10004", new Object[]{"SubName", "null"});
		formatParam.setPareFormatItem(item);
		IFormat subFormat = formatRegister.getFormat(formatParam);
		formatParam.setFormatName(subName);
		// Sub-builds are always logged at index 0.
		int index = 0;
		formatParam.getLogger().inSub(subName, index);
		byte[] bytes = subFormat.IOFBuildFmt(formatParam.getLogger(),
				formatParam);
		formatParam.getLogger().outSub();

		return bytes;
	}

	/**
	 * Evaluates name as an expression for the given endpoint and index; a null or empty name or a
	 * null result gives null, and any other result is cast to String, so a non-String result
	 * throws ClassCastException.
	 */
	protected String subItemNameDispose(String name, String epId, int index)
			throws BaseException {
		if (StringTool.isNullOrEmpty(name))
			return null;
		Object rt = Expr.calc(name, epId, index);
		if (rt == null) {
			return null;
		}
		return (String) rt;
	}
}
