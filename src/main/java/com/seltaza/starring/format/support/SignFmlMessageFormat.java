/*
 * Maps between an FML-style field buffer and a data-pool composite for formats whose sign has the
 * XFML sign type. initFormat keeps the configured format as the base format and installs a working
 * copy whose element name, length bytes and length expressions come from the sign; checkFormat
 * accepts only that pairing. Parsing walks the base item list by an index held in FormatParam,
 * turns each non-ignored entry into a FormatItem that takes its element name and description from
 * the matching sign item, reads the value from the buffer by sign name and group index, and stores
 * it in a FieldSDO under the composite. Building runs the other way: it allocates the buffer,
 * checks fields, and puts each item's field value or constant-expression result into the buffer by
 * sign name. Both directions attach a field table loaded from a .fml file in the work directory
 * named after the DTA, and write the format log only when they created the logger themselves.
 */
package com.seltaza.starring.format.support;

import com.seltaza.starring.buffer.IFML;
import com.seltaza.starring.buffer.support.DynamicFMLTag;
import com.seltaza.starring.buffer.support.FML32Struct;
import com.seltaza.starring.buffer.support.FMLStruct;
import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.format.IFMLFormat;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.FmtLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.format.FormatItem;
import com.seltaza.starring.struct.sign.Sign;
import com.seltaza.starring.struct.sign.SignItem;
import com.seltaza.starring.util.StringTool;

import java.io.File;
import java.util.HashMap;

public class SignFmlMessageFormat extends AbstractStructFormat implements
		IFMLFormat {
	/*
	 * @see com.seltaza.starring.format.support.AbstractStructFormat#initFormat(com.seltaza.starring.format.support.FormatParam)
	 */
	public void initFormat(FormatParam param) {
		// The configured format is kept as the base format, and the item loops read flags, types
		// and names from it, while getFormat returns the copy built below.
		param.setBaseFormat(param.getFormat());
		Format format = param.getFormat();
		// The sign is looked up in the resource pool by the format's sign name, and its element
		// name selects the root data element.
		Sign sign = (Sign) PoolOperate.getResData(PoolOperate.SIGN, format
				.getSignName());
		param.setSign(sign);
		param.setRootElem(getDataElement(sign.getElemName()));
		// Most settings come from the configured format, but the element name, length bytes and
		// length build and parse expressions come from the sign, the length delimiter is cleared
		// and variable length is forced on.
		Format newformat = new Format();
		newformat.setBitMapType(format.getBitMapType());
		newformat.setBuildExpr(format.getBuildExpr());
		newformat.setComment(format.getComment());
		newformat.setCompress(format.isCompress());
		newformat.setElemName(sign.getElemName());
		newformat.setEncoding(format.getEncoding());
		newformat.setFmtDesc(format.getFmtDesc());
		newformat.setFmtName(format.getFmtName());
		newformat.setFmtType(format.getFmtType());
		newformat.setLengthBytes(sign.getLengthBytes());
		newformat.setLengthDlmt(null);
		newformat.setLengthBuildExpr(sign.getLengthBuildExpr());
		newformat.setLengthParseExpr(sign.getLengthParseExpr());
		newformat.setParseExpr(format.getParseExpr());
		newformat.setSignName(format.getSignName());
		newformat.setVarityLen(true);
		newformat.setItemList(format.getItemList());
		param.setFormat(newformat);
	}

	/*
	 * @see com.seltaza.starring.format.support.AbstractStructFormat#checkFormat(com.seltaza.starring.format.support.FormatParam)
	 */
	public boolean checkFormat(FormatParam param) {
		// applies only to format type 3 with a sign of type 2
		if (param.getFormat().getFmtType() != SystemParameter.FORMAT_FMTTYPE_SIGN)
			return false;
		if (param.getSign() == null)
			return false;
		if (param.getSign().getSignType() != SystemParameter.SIGNTYPE_XFML)
			return false;
		return true;
	}

	/*
	 * @see com.seltaza.starring.format.IFMLFormat#IOFParseFmt(com.seltaza.starring.buffer.IFML, com.seltaza.starring.format.support.FormatParam)
	 */
	public void IOFParseFmt(IFML fml, FormatParam param) throws BaseException {
		// The public entry passes no encoding, parent field or logger, so the overload creates and
		// writes its own log and places the composite in the data pool rather than under a parent.
		IOFParseFmt(fml, null, null, null, param);
	}
	
    private boolean IOFParseFmt(IFML fml, String parentEnCoding,
        FieldSDO parentField, FmtLog logger, FormatParam param)
        throws BaseException
    {
        Format fmt = param.getFormat();
        String epId = param.getEpId();
        int groupIdx = param.getGroupId();
        boolean logFlag = false;
        // Parse logs use type 2, labelled with the service name read from the pool path and the
        // format name; logFlag records that this call owns the logger so the finally block writes
        // it.
        if (logger == null) {
            param.setLogger(new FmtLog(2,
                    (String) EPOper.get(epId,
                            "__GDTA_FORMAT[0].__GDTA_SVCNAME[0]"), fmt
                            .getFmtName()));
            logFlag = true;
        } else
            param.setLogger(logger);
        try {
            // The format's own encoding overrides the inherited one; if both are empty the parse
            // fails with 10004, so a top-level parse needs the format to declare an encoding.
            if (StringTool.isNullOrEmpty(fmt.getEncoding()) == false)
                parentEnCoding = fmt.getEncoding();
            if (StringTool.isNullOrEmpty(parentEnCoding))
                throw new BaseException("10004", new Object[] { "encoding",
                        fmt.getEncoding() });
            // beforeParse in this class always returns true; on false a nested parse adds a null
            // placeholder to the parent field and returns false, while a top-level parse throws
            // 11006.
            if (this.beforeParse(fml, param) == false)
                if (parentField != null) {
                    parentField.get().add(null);
                    return false;
                } else
                    throw new BaseException("11006");
            this.parseBeforeDispose(fmt.getParseExpr(), param);
            CompSDO orginField = EPOper.getCompSDO(epId, fmt.getElemName(),
                    groupIdx);
            // The composite goes into the parent's value list when nested, otherwise into the pool
            // under the element name, indexed by group only when there is no parent format item.
            if (parentField != null) {
                parentField.get().add(orginField);
            }else
                if(null == param.getPareFormatItem()){
                    EPOper.put(epId, fmt.getElemName() + "[" + groupIdx + "]", orginField);
                }else{
                    EPOper.put(epId, fmt.getElemName(), orginField);
                }
            DataElement elemDef = (DataElement) PoolOperate.getResData(
                    PoolOperate.DATAELEM, fmt.getElemName());
            ItemInfo itemInfo = null;
            // beforeParseItem returns an ItemInfo with a null item for ignored entries, which are
            // skipped, and afterParseItem ends the loop after the last base item.
            while ((itemInfo = this.beforeParseItem(fml, param)) != null) {
                if (itemInfo.item != null)
                    this.parseItem(itemInfo.item, elemDef, fml,
                            parentEnCoding, orginField, param);
                if (!this.afterParseItem(fml, param))
                    break;
            }
            this.afterParse(fml, orginField);
            fmtToPlat(epId, groupIdx, fmt);
            return true;
        } catch (Throwable ex) {
            throw new BaseException("11000", ex,
                    new Object[] { fmt.getFmtName() });
        } finally {
            // When nested, the composite already sits in the parent field, so the pool entry at
            // index 0 of the element is removed; this also runs after a failure.
            if (parentField != null)
                EPOper.delete(epId, fmt.getElemName(), 0);
            if (logFlag)
                param.getLogger().writeFmtLog(); //last action
        }
    }
	
	@Override
    protected boolean beforeParse(IFML fml, FormatParam param)
            throws BaseException {
        // Resetting the index and the processed map lets a reused param start again from the first
        // item; a new field table is built for each parse and attached only to FMLStruct or
        // FML32Struct buffers.
        param.setItemIndex(0);
        param.setProccessed(new HashMap<String, FormatItem>());
        this.ft = new DynamicFMLTag(SysDef.WORK_DIR + File.separator
                + DtaInfo.getInstance().getDtaName() + ".fml");
        if (fml instanceof FMLStruct)
            ((FMLStruct) fml).setFt(ft);
        else if (fml instanceof FML32Struct)
            ((FML32Struct) fml).setFt(ft);
        return true;
    }
	
	@Override
	protected void afterParse(IFML fml, CompSDO outData) throws BaseException {
	}

	@Override
    protected ItemInfo beforeParseItem(IFML fml, FormatParam param)
            throws BaseException {
        ItemInfo info = new ItemInfo();
        // Entries are read from the base format, not the working copy, at the index that
        // afterParseItem advances.
        FormatItem formatItem = param.getBaseFormat()
                .getItemList().get(param.getItemIndex());
        if (formatItem.isItemIgnr() == false) {
            if (formatItem.getItemType() != SystemParameter.FORMAT_ITEMTYPE_ITEM)
                throw new BaseException("10004", new Object[] { "ItemType",
                        formatItem.getItemType() });
            info.item = new FormatItem();
            // Parsing matches a sign item by the format item's name, and the first match wins;
            // element name and description come from the sign item, while flags and expressions
            // come from the format item.
            for (SignItem si : param.getSign().getItemList()) {
                if (si.getItemSignName().equals(formatItem.getName())) {
                    info.item.setItemSignName(si.getItemSignName());
                    info.item.setElemName(si.getElemName());
                    info.item.setAsciiFlag(formatItem.isAsciiFlag());
                    info.item.setDecLocale(formatItem.getDecLocale());
                    info.item.setEnCoding(formatItem.getEnCoding());
                    info.item.setItemBuildExpr(formatItem.getItemBuildExpr());
                    info.item.setItemDesc(si.getItemDesc());
                    info.item.setItemIgnr(formatItem.isItemIgnr());
                    info.item.setItemParseExpr(formatItem.getItemParseExpr());
                    info.item.setItemType(SystemParameter.FORMAT_ITEMTYPE_ITEM);
                    info.item.setNotNull(formatItem.isNotNull());
                    info.item.setConstData(formatItem.getConstData());
                    break;
                }
            }
            // If no sign item matched, the element name is whatever the new FormatItem holds, and
            // a null or empty name is rejected with 10004.
            if (StringTool.isNullOrEmpty(info.item.getElemName()))
                throw new BaseException("10004", new Object[] { "ElemName",
                        "null" });
        } else
            info.item = null;
        // The processed map is keyed by sign name, so a second item with the same sign name
        // replaces the first entry.
        if (info.item != null)
            param.getProccessed().put(info.item.getItemSignName(), info.item);
        return info;
    }
	
	@Override
    protected boolean afterParseItem(IFML fml, FormatParam param)
            throws BaseException {
        // With three base items the index goes 0 to 1 and 1 to 2 returning true, then 2 to 3
        // returning false, so items 0, 1 and 2 are each handled once.
        int idx = param.getItemIndex();
        param.setItemIndex(++idx);
        if (idx < param.getBaseFormat().getItemList().size())
            return true;
        else
            return false;
    }
	
	private void parseItem(FormatItem item, DataElement elemDef, IFML fml,
			String encoding, CompSDO orginField, FormatParam param)
			throws BaseException {
		try {
			if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_ITEM) {
				// An item-level encoding replaces the inherited one, though deserialize in this
				// class does not use the encoding.
				if (StringTool.isNullOrEmpty(item.getEnCoding()) == false) {
					try {
						encoding = item.getEnCoding();
					} catch (Exception ex) {
						throw new BaseException("10004", new Object[] {
								"encoding", item.getEnCoding() });
					}
				}
				this.parseSimpleItem(item, elemDef, fml, encoding, orginField,
						param);
			// item types 2 and 3 are accepted but not parsed here
			} else if ((item.getItemType() != SystemParameter.FORMAT_ITEMTYPE_FMT)
					&& (item.getItemType() != SystemParameter.FORMAT_ITEMTYPE_EXPR))
				throw new BaseException("10004", new Object[] { "ItemType",
						item.getItemType() });
		} catch (Throwable ex) {
			// Failures of one item are wrapped as 11007 with the element name and sub-node name
			// joined by a slash.
			throw new BaseException("11007", ex, new Object[] { item
					.getElemName()
					+ "/" + item.getSubNodeName() });
		}
	}

	private IFML parseSimpleItem(FormatItem item, DataElement elemDef, IFML fml,
			String encoding, CompSDO orginField, FormatParam param)
			throws BaseException {
		String epId = param.getEpId();
		int groupIdx = param.getGroupId();
		// The buffer value is read before the constant check, so an item with constant data still
		// reads its entry; the expression is then evaluated for its effect and no field is stored.
		Object value = this.unpack(item, fml, param);
		if (StringTool.isNullOrEmpty(item.getConstData()) == false) {
			// calc
			Expr.calc(item.getConstData(), epId, groupIdx);
			return null;
		}
		// The item's element name must exist in the parent element definition, else 10004.
		DataElemItem itemInfo = elemDef.getItemList().get(
				item.getElemName());
		if (itemInfo == null)
			throw new BaseException("10004", new Object[] { "ElemName",
					item.getElemName() });
		this.parseItemDispose(item.getItemParseExpr(), param);
		FieldSDO field = null;
		// An existing field in the composite is reused and overwritten; otherwise a new FieldSDO
		// is built from the item definition and attached.
		if (orginField.getItemList().containsKey(item.getElemName())) {
			field = orginField.getItemList().get(item.getElemName());
		} else {
			field = new FieldSDO(itemInfo);
			orginField.set(item.getElemName(), field);
		}
		this.deserialize(field, item, encoding, value);
		// The log records only the first value of the field.
		param
				.getLogger()
				.itemFmtLog(
						field.getElementName(),
						item.getItemDesc(),
						0,
						field.getDataElemItem().getDataDict().getDataType(),
						field.get().get(0),
						0,
						null,
						field.getDataElemItem().getDataDict());
		return fml;
	}
	
	@Override
	protected Object unpack(FormatItem formatItem, IFML fmlBuffer,
			FormatParam param) throws BaseException {
		int gIndex = param.getGroupId();
		// Every item is read at the same group index taken from the param, addressed by sign name
		// rather than element name.
		return fmlBuffer.IOFXFMLGet(formatItem.getItemSignName(), gIndex);
	}
	
	@Override
	protected void deserialize(FieldSDO field, FormatItem item, String encoding,
			Object data) {
		// The buffer value is stored as-is, with no encoding or type conversion.
		field.set(data);
	}
	
	/*
	 * @see com.seltaza.starring.format.IFMLFormat#IOFBuildFmt(com.seltaza.starring.buffer.IFML, com.seltaza.starring.format.support.FormatParam)
	 */
	public IFML IOFBuildFmt(IFML fml, FormatParam param) throws BaseException {
		// The public entry passes no encoding, parent node or logger, so the composite is read
		// from the pool and the build log is owned by this call.
		return IOFBuildFmt(fml, null, null, null, param);
	}

	private IFML IOFBuildFmt(IFML fml, String parentCoding, CompSDO parentNode,
		FmtLog logger, FormatParam param) throws BaseException
	{
		boolean logFlag = false;
		boolean buildFlag = false;
		String epId = param.getEpId();
		int groupIdx = param.getGroupId();
		Format fmt = param.getFormat();
		
		// Build logs use type 1; logFlag marks that this call writes the log at the end.
		if(logger == null){
			param.setLogger(new FmtLog(1, ((String)EPOper.get(epId, "__GDTA_FORMAT[0].__GDTA_SVCNAME[0]")), fmt.getFmtName()));
			logFlag = true;
		}else{
			param.setLogger(logger);
		}
		try {
			// platToFmt runs before the composite is fetched, so its changes are seen by the
			// build.
			platToFmt(epId, groupIdx, fmt);
			if (StringTool.isNullOrEmpty(fmt.getEncoding()) == false) {
				try {
					parentCoding = fmt.getEncoding();
				} catch (Exception e) {
					throw new BaseException("10004",
							new Object[] { "encoding", fmt.getEncoding() });
				}
			}
			CompSDO orginCompSdo = null;
			// A top-level build reads the composite at the element name and group index; a nested
			// build requires the parent node's element name to equal the format's, else 10119, and
			// marks the pool entry for removal.
			if (parentNode == null) {
				orginCompSdo = (CompSDO) EPOper.get(epId, fmt.getElemName() + "[" + groupIdx  + "]");
			} else {
				if (parentNode.getDataElement().getElementName().equals(fmt.getElemName()) == false) {
					throw new BaseException("10119");
				}
				buildFlag  = true;
				orginCompSdo = parentNode;
			}
			// When the pool holds no composite at that path, getCompSDO supplies one.
			if (orginCompSdo == null)
				orginCompSdo = EPOper.getCompSDO(epId, fmt.getElemName(), groupIdx);
			// BeforeBuild
			this.beforeBuild( orginCompSdo, fml, param);
			// required fields must be present
			for (int i = 0; i < fmt.getItemList().size(); i++) {
				FormatItem item = fmt.getItemList().get(i);
				// The check covers items that are not ignored, whose notNull flag is false and
				// that have no constant data; it fails with 11008 when the field is absent, or is
				// not an array and has a null first value, while array fields pass even when
				// empty.
				if (item.isItemIgnr() == false && item.isNotNull() == false) {
					if (StringTool.isNullOrEmpty(item.getConstData())) {
						String gIndex = getName(item);
						FieldSDO field = orginCompSdo.get(gIndex);
						if (field == null)
							throw new BaseException("11008", new Object[] { gIndex });
						else if (field.isArray() == false && field.get(0) == null)
							throw new BaseException("11008", new Object[] { gIndex });
					}
				}
			}
			// The element definition must exist, else 10004.
			DataElement elem = getDataElement(fmt.getElemName());
			if (elem == null)
				throw new BaseException("10004", new Object[] { "DataElement", fmt.getElemName() + " not found" });


			ItemInfo itemInfo = null;
			// beforeBuildItem returns an ItemInfo with a null item for an ignored item, so building
			// stops only when afterBuildItem reports the end of the base item list.
			while ((itemInfo = beforeBuildItem(orginCompSdo, param)) != null) {
				if (itemInfo.item != null) {
					buildItem(elem, itemInfo.item, fml, parentCoding,orginCompSdo, param);
				}

				if (afterBuildItem(orginCompSdo, itemInfo, param) == false) {
					break;
				}
			}
			// Adjuster
			this.buildAfterDispose(fmt.getBuildExpr(), param);

			afterBuild(orginCompSdo, fml);

			return fml;
		} catch (Throwable ex) {
			// Every failure, including those from items, is rewrapped as 11005 with the format
			// name.
			throw new BaseException("11005", ex, new Object[] { fmt.getFmtName() });
		} finally {
			if (buildFlag )
				EPOper.delete(epId, fmt.getElemName(), 0);
			if (logFlag)
				param.getLogger().writeFmtLog();
		}
	}
	
	@Override
	protected void beforeBuild(CompSDO orginField, IFML fml,FormatParam param)
			throws BaseException {
		// Building clears the processed map, allocates the buffer before attaching a new field
		// table, and attaches the table only to FMLStruct or FML32Struct buffers.
		param.setItemIndex(0);
		param.setProccessed(null);
		// FML
		fml.IOFXFMLAlloc();
		this.ft = new DynamicFMLTag(SysDef.WORK_DIR + File.separator + DtaInfo.getInstance().getDtaName() + ".fml");
		// FieldTable
		if (fml instanceof FMLStruct) {
			((FMLStruct) fml).setFt(this.ft);
		} else if (fml instanceof FML32Struct) {
			((FML32Struct) fml).setFt(this.ft);
		}
	}
	
	@Override
	protected ItemInfo beforeBuildItem(CompSDO orginField,FormatParam param) throws BaseException {
		ItemInfo info = null;
		SignItem signItem = null;
		// Building matches the sign item by the format item's sign name, whereas parsing matches
		// by the item's name; no match fails with 10004.
		FormatItem item = param.getBaseFormat().getItemList().get(param.getItemIndex());
		if (item.isItemIgnr() == false) {
			if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_ITEM) {
				info = new ItemInfo();
				// pre handle signItem,just to get the itemSignName
				for (SignItem si : param.getSign().getItemList()) {
					if (si.getItemSignName().equals(item.getItemSignName())) {
						signItem = si;
						break;
					}
				}
				if (signItem == null)
					throw new BaseException("10004", new Object[] { "SignName",item.getItemSignName() });
				info.item = new FormatItem();
				info.item.setItemSignName(signItem.getItemSignName());
				info.item.setElemName(signItem.getElemName());
				// Unlike parsing, the ascii flag here is taken from the sign item rather than the
				// format item.
				info.item.setAsciiFlag(signItem.isAsciiFlag());
				info.item.setDecLocale(item.getDecLocale());
				info.item.setEnCoding(item.getEnCoding());
				info.item.setItemBuildExpr(item.getItemBuildExpr());
				info.item.setItemDesc(signItem.getItemDesc());
				info.item.setItemIgnr(item.isItemIgnr());
				info.item.setItemParseExpr(item.getItemParseExpr());
				info.item.setItemType(SystemParameter.FORMAT_ITEMTYPE_ITEM);
				info.item.setNotNull(item.isNotNull());
				info.item.setConstData(item.getConstData());
			} else {
				throw new BaseException("10004", new Object[] { "ItemType",
						item.getItemType() });
			}
		} else
			info = new ItemInfo();

		return info;
	}
	
	@Override
	protected boolean afterBuildItem(CompSDO srcParam, ItemInfo info,FormatParam param) throws BaseException {
		// Same stepping as in parsing: the loop ends once the index reaches the size of the base
		// item list.
		int idx = param.getItemIndex();
		param.setItemIndex(++idx);

		if (param.getItemIndex() < param.getBaseFormat().getItemList().size()) {
			return true;
		} else
			return false;
	}
	
	private void buildItem(DataElement master, FormatItem item, IFML fml,
			String encoding, CompSDO orginField, FormatParam param)
			throws BaseException {
		try {
			if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_ITEM) {
				// An item-level encoding replaces the inherited one, though serialize in this
				// class does not use it.
				if (StringTool.isNullOrEmpty(item.getEnCoding()) == false) {
					try {
						encoding = item.getEnCoding();
					} catch (Exception ex) {
						throw new BaseException("10004", new Object[] {
								"encoding", item.getEnCoding() });
					}
				}
				buildSimpleItem(item, fml, encoding, orginField, param);
			// item types 2 and 3 are accepted but not built here
			} else if ((item.getItemType() != SystemParameter.FORMAT_ITEMTYPE_FMT)
					&& (item.getItemType() != SystemParameter.FORMAT_ITEMTYPE_EXPR))
				throw new BaseException("10004", new Object[] { "ItemType", item.getItemType() });
		} catch (Exception e) {
			// Only Exceptions are wrapped as 11009; Errors pass through unchanged.
			throw new BaseException("11009", e, new Object[] { item.getElemName() + "/" + item.getSubNodeName() });
		}
	}
	
	private void buildSimpleItem(FormatItem item, IFML fml, String encoding,
			CompSDO parent, FormatParam param) throws BaseException {
		Object data = null;
		FieldSDO field = parent.getItemList().get(
				item.getElemName());
		String epId = param.getEpId();
		int groupIdx = param.getGroupId();
		// The item build expression runs before the value is chosen, so its effects on the pool
		// are visible to the constant expression.
		this.buildItemDispose(item.getItemBuildExpr(), param);
		if (item.isItemIgnr()) {
			return;
		}
		// A constant expression's result is packed instead of the field value, and the field is
		// still logged when present.
		if (StringTool.isNullOrEmpty(item.getConstData()) == false) {
			data = Expr.calc(item.getConstData(), epId, groupIdx);
		} else {
			// A field that is absent or has no first value leaves data null, and null is still
			// passed to pack.
			if (field != null && field.get(0) != null)
				data = this.serialize(field, 0, item, encoding);
		}
		this.pack(item, fml, data, param);
		// Logging happens only when the composite holds the field, and records its first value.
		if (field != null)
		param
				.getLogger()
				.itemFmtLog(
						field.getElementName(),
						item.getItemDesc(),
						0,
						field.getDataElemItem().getDataDict().getDataType(),
						field.get(0),
						0,
						null,
						field.getDataElemItem().getDataDict());
	}
	
	@Override
	protected Object serialize(FieldSDO field, int idx, FormatItem item,
			String encoding) throws BaseException {
		// A non-array field accepts only index 0; an array field needs the index below its value
		// count, so with two values index 2 fails with 10003.
		DataElemItem dataElemItem = field.getDataElemItem();
		if (dataElemItem.isArray() == false) {
			if (idx != 0) {
				throw new BaseException("10003", new Object[] {
						"FieldSDO[" + dataElemItem.getItemName() + "].Index[" + idx + "]",
						idx + "" });
			}
		} else {
			if (idx >= field.get().size())
				throw new BaseException("10003", new Object[] {
						"FieldSDO[" + dataElemItem.getItemName() + "].Index["
								+ idx + "]", idx + "" });
		}
		return field.get(idx);
	}
	
	@Override
	protected IFML pack(FormatItem item,IFML fmlBuffer, Object data,FormatParam param)throws BaseException {
		int gIndex = param.getGroupId();
		// The value is put under the sign name at the param's group index, and a null value is
		// passed through to the buffer.
		fmlBuffer.IOFXFMLPut(item.getItemSignName(), gIndex, data);
		return fmlBuffer;
	}

	@Override
	protected IFML afterBuild(CompSDO orginField, IFML fml) throws BaseException {
		return fml;
	}
}
