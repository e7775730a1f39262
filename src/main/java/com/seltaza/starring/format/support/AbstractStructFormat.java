/*
 * Base for structure-style formats that work item by item over an IFML. Subclasses supply the
 * hooks for the parse and build phases, the per-item pack and unpack steps, and field
 * serialization. This class adds expression evaluation for configured dispose strings and the rule
 * for an item's name. The byte-array and stream entry points of IFormat are no-ops here that
 * return 0 or null, so callers get those values unless a subclass overrides them.
 */
package com.seltaza.starring.format.support;

import com.seltaza.starring.buffer.IBuffer;
import com.seltaza.starring.buffer.IFML;
import com.seltaza.starring.buffer.support.DynamicFMLTag;
import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.format.IFormat;
import com.seltaza.starring.log.FmtLog;
import com.seltaza.starring.struct.format.FormatItem;
import com.seltaza.starring.util.StringTool;

import java.io.InputStream;

public abstract class AbstractStructFormat extends BaseFormat
		implements
			IFormat {
	/**
	 * Dynamic tag state kept for subclasses; this class neither reads nor sets it.
	 */
	protected DynamicFMLTag ft;
	protected abstract boolean beforeParse(IFML fml, FormatParam formatParam) throws BaseException;
	protected abstract void afterParse(IFML fml, CompSDO comp) throws BaseException;
	protected abstract IFML afterBuild(CompSDO comp, IFML fml) throws BaseException;
	protected abstract ItemInfo beforeParseItem(IFML fml, FormatParam formatParam) throws BaseException;
	protected abstract boolean afterParseItem(IFML fml, FormatParam formatParam) throws BaseException;
	protected abstract Object unpack(FormatItem item, IFML fml, FormatParam formatParam) throws BaseException;
	protected abstract IFML pack(FormatItem item, IFML fml, Object org, FormatParam formatParam) throws BaseException;
	protected abstract void beforeBuild(CompSDO comp, IFML fml, FormatParam formatParam) throws BaseException;
	protected abstract ItemInfo beforeBuildItem(CompSDO comp, FormatParam formatParam) throws BaseException;
	protected abstract boolean afterBuildItem(CompSDO comp, ItemInfo itemInfo, FormatParam formatParam) throws BaseException;
	protected abstract void deserialize(FieldSDO field, FormatItem item, String fml, Object value);
	protected abstract Object serialize(FieldSDO field, int fieldIndex, FormatItem item, String fml) throws BaseException;
	/**
	 * The four dispose methods differ only in name: each evaluates the expression string with
	 * Expr.calc against the param's endpoint id and group id and discards the result, so any
	 * effect comes from the expression itself.
	 */
	protected void parseBeforeDispose(String s, FormatParam formatParam) throws BaseException {
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		Expr.calc(s, epId, groupId);
	}
	protected void parseItemDispose(String s, FormatParam formatParam) throws BaseException {
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		Expr.calc(s, epId, groupId);
	}
	protected void buildAfterDispose(String s, FormatParam formatParam) throws BaseException {
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		Expr.calc(s, epId, groupId);
	}
	protected void buildItemDispose(String s, FormatParam formatParam) throws BaseException {
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		Expr.calc(s, epId, groupId);
	}
	/**
	 * The sub-node name wins when present: subNodeName "B" with elemName "A" gives "B", and the
	 * element name is used only when the sub-node name is null or empty.
	 */
	protected String getName(FormatItem formatItem) {
		if (StringTool.isNullOrEmpty(formatItem.getSubNodeName()))
			return formatItem.getElemName();
		else
			return formatItem.getSubNodeName();
	}
	/**
	 * Returns 0 without reading the buffer, as do the other parse overloads below.
	 */
	public int IOFParseFmt(byte[] buffer, int offset, int length, FormatParam param) throws BaseException {
		return 0;
	}
	public int IOFParseFmt(byte[] buffer
			                , int offset
			                , int length
			                , FmtLog logger
			                , FormatParam formatParam) throws BaseException {
		return 0;
	}
	public int IOFParseFmt(InputStream input, FormatParam param) throws BaseException {
		return 0;
	}
	public int IOFParseFmt(InputStream input, FmtLog fmtlog, FormatParam oFormatParam) throws BaseException {
		return 0;
	}
	/**
	 * Returns null, which FormatTool.build would hand straight to its caller.
	 */
	public byte[] IOFBuildFmt(FormatParam param) throws BaseException {
		return null;
	}
	public byte[] IOFBuildFmt(FmtLog fmtlog, FormatParam oFormatParam) throws BaseException {
		return null;
	}
	/**
	 * Carries one item between the before-item and after-item hooks: the FormatItem, a buffer and
	 * a sub-format name, all null until a subclass fills them.
	 */
	protected class ItemInfo {
		public FormatItem item= null;
		public IBuffer buffer = null;
		public String subFormat = null;
	}
}
