/*
 * Parses messages from byte arrays, streams or buffers into data-pool records, and builds messages
 * back from those records, as a template whose subclasses supply the format-specific hooks.
 * Parsing marks the input start, lets beforeParse accept the message, then loops over
 * beforeParseItem, parseItem and afterParseItem. Nested formats recurse through parseSubItem into
 * another IBufferFormat's IOFParseFmt, one record per repetition. Building mirrors this with
 * beforeBuildItem, buildItem and afterBuildItem over a LinkedByteBuffer, and buildSubItem walks
 * array fields into nested formats. Item bytes and lengths are shared through EPOper slots under
 * __GDTA_FORMAT[groupId] and through DtaInfo's index, so parse and build expressions can read or
 * replace them.
 */
package com.seltaza.starring.format.support;

import com.seltaza.starring.buffer.IBuffer;
import com.seltaza.starring.buffer.support.InputStreamBuffer;
import com.seltaza.starring.buffer.support.LinkedByteBuffer;
import com.seltaza.starring.buffer.support.ReadonlyByteBuffer;
import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.datapool.SDO;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.format.IBufferFormat;
import com.seltaza.starring.format.IFormat;
import com.seltaza.starring.format.IFormatRegister;
import com.seltaza.starring.log.FmtLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.format.FormatItem;
import com.seltaza.starring.util.StringTool;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The class declares no instance fields. XMLMessageFormat subclasses do keep a root label and a
 * node list with an index, and the parse and build loops below save and restore these around
 * nested work on the same instance.
 */
public abstract class AbstractBufferFormat extends BaseFormat implements IFormat,
        IBufferFormat {

    
    /**
     * Mark set on the input before any hook reads it. The finally block of IOFParseFmt measures
     * the consumed length from this mark, so a parse returns the bytes read since it was set,
     * including any bytes that beforeParse consumed.
     */
    protected static final String START = "_START_";
    protected static final String SUB_BEGIN_S = "_SUB_BEGIN_S_";
    protected static final String SUB_BEGIN_E = "_SUB_BEGIN_E_";
    protected static final String SUB_END_S = "_SUB_END_S_";
    protected static final String SUB_END_E = "_SUB_END_E_";
    
    protected static final String ITEMDTA_LENGTH = "ITEMDTA_LENGTH";



    /**
     * Filled by beforeParseItem or beforeBuildItem for each step of the item loop. It holds the
     * format item to handle next and the buffer to read it from or write it into. A null item
     * still lets the loop call afterParseItem or afterBuildItem. When LevelElement is set, parsing
     * places the item under a child record of that name instead of directly under the root.
     */
    protected class ItemInfo {
        public FormatItem item = null;
        public IBuffer buffer = null;
        public String subFormat = null;
        public String LevelElement =null;
    }

    /**
     * Returned by beforeParseSubItem for one repetition of a nested format. isContinue false ends
     * the repetition loop before anything is added. isNull true adds a null entry to the field
     * without parsing. Otherwise subBuffer is handed to the sub-format's IOFParseFmt.
     */
    protected class SubInfo {
        public boolean isNull = false;
        public boolean isContinue = false;
        public IBuffer subBuffer = null;
    }
    
    /**
     * Convenience overload with no logger, so the main parse creates and writes its own log.
     */
    public int IOFParseFmt(byte[] buffer, int offset, int length,
            FormatParam param) throws BaseException {
        return this.IOFParseFmt(buffer, offset, length, null, param);
    }

    /**
     * Rejects a null array with 10001 and a range outside the array with 11016. For example, an
     * array of 10 bytes with offset 4 and length 7 gives 4 + 7 = 11 > 10 and is rejected. A valid
     * range is wrapped in a read-only view, so the returned length counts from offset, not from
     * the start of the array.
     */
    public int IOFParseFmt(byte[] buffer, int offset, int length,
            FmtLog logger, FormatParam param) throws BaseException {
        if (buffer == null) {
            throw new BaseException("10001", new Object[] { "buffer" });
        }
        if (offset + length > buffer.length || offset < 0 || length < 0) {
            throw new BaseException("11016", new Object[] { "offset["
                    + offset + "],length[" + length + "],max[" + buffer.length + "]" });
        }
        IBuffer inBuffer = new ReadonlyByteBuffer(buffer, offset, length);
        return IOFParseFmt(inBuffer, null, null, logger, param);
    }

    public int IOFParseFmt(InputStream input, FormatParam param)
            throws BaseException {
        return this.IOFParseFmt(input, null, param);
    }

    /**
     * Stream input is wrapped in an InputStreamBuffer. The main parse skips copying the whole
     * input into the pool slots for this buffer type.
     */
    public int IOFParseFmt(InputStream input, FmtLog logger, FormatParam param)
            throws BaseException {
        if (input == null) {
            throw new BaseException("10001", new Object[] { "input" });
        }
        IBuffer inBuffer = new InputStreamBuffer(input);
        return this.IOFParseFmt(inBuffer, null, null, logger, param);
    }

    /**
     * Main parse entry. With a null parent it is a top-level parse: the root record comes from the
     * data pool at groupId. With a parent it is a nested parse: a fresh record is appended to the
     * parent field. The method returns the bytes consumed since the START mark. A nested parse
     * returns -1 when beforeParse rejects the message.
     */
    public int IOFParseFmt(IBuffer inBuffer, String encoding, FieldSDO parent,
            FmtLog logger, FormatParam formatParam) throws BaseException {
        int parseLength = 0;
        boolean isLog = false;
        String epId = formatParam.getEpId();
        Format format = formatParam.getFormat();
        int groupId = formatParam.getGroupId();

        // Without a caller's logger, a logger in mode 2 is created from the service name stored in
        // the pool, and isLog makes this call write it in finally. Build uses mode 1. Nested
        // parses receive the caller's logger, so only the outermost call writes the log.
        if (logger == null) {
            formatParam.setLogger(new FmtLog(2, ((String) EPOper
                    .get(epId, "__GDTA_FORMAT[0].__GDTA_SVCNAME[0]")), format
                    .getFmtName()));
            isLog = true;
        } else {
            formatParam.setLogger(logger);
        }
        // t keeps the main failure, so that an error raised during cleanup in finally can be
        // chained to it instead of hiding it.
        Exception t = null;
        try {
            // A format-level encoding overrides the one passed in by the caller, so a nested
            // format can decode with a different encoding than its parent.
            if (!StringTool.isNullOrEmpty(format.getEncoding())) {
                try {
                    encoding = format.getEncoding();
                } catch (Exception e) {
                    t = new BaseException("10004", new Object[] { "encoding",
                            format.getEncoding() });
                    throw (BaseException) t;
                }
            }
            // Set before beforeParse so that bytes the hook consumes count towards the returned
            // length. The finally block reads this mark and then removes it.
            inBuffer.mark(START);
            if (!beforeParse(inBuffer, formatParam)) {
                // For a nested parse, a rejected message becomes a null entry in the parent field
                // and -1 is returned, which records an absent repetition. The START mark is still
                // cleared in finally. At top level the rejection is error 11006.
                if (parent != null) {
                    parent.get().add(null);
                    return -1;
                }
                throw new BaseException("11006");
            }
            // The XML root label is read here and written back after the item loop, because nested
            // parses on the same instance can change it.
            String rootLabel = "";
            if(this instanceof XMLMessageFormat){
                rootLabel = ((XMLMessageFormat)this).getRootLabel();
            }
            IBuffer buffer = null;
            // The whole input and its length are published in this group's __ITEMDATA slots, so
            // the format's parse expression in parseBeforeDisposeBuff can test or reuse them.
            // Stream-backed input is not copied.
            if (!(inBuffer instanceof InputStreamBuffer)) {
                byte[] data = inBuffer.getAllData();
                EPOper.put(epId, "__GDTA_FORMAT[" + groupId + "].__ITEMDATA"
                        + "[0]", data);
                EPOper.put(epId, "__GDTA_FORMAT[" + groupId
                        + "].__ITEMDATA_LENGTH" + "[0]", new Integer(data.length));
            }

            CompSDO root = null;

            // A nested parse builds a new record for each repetition and appends it to the parent
            // field, so every call adds exactly one entry. A top-level parse fills the record
            // already registered in the pool for this element and group.
            if (parent != null) {
                root = new CompSDO(format.getElemName());
            } else {
                root = EPOper.getCompSDO(epId, format.getElemName(), groupId);
            }
            if(parent !=null){
                parent.get().add(root);
            }

            // When the parse expression evaluates to true and item data exists, items are read
            // from a new buffer over those stored bytes, and the original input is skipped to its
            // end so the reported length covers all of it. Otherwise items are read straight from
            // inBuffer.
            buffer = parseBeforeDisposeBuff(format.getParseExpr(), formatParam);
            if (buffer != null) {
                inBuffer.skipEnd();
            } else {
                buffer = inBuffer;
            }

            // Definition of the root element, used to look up item definitions while parsing.
            DataElement dataElemet = (DataElement) PoolOperate
                    .getResData(
                            PoolOperate.DATAELEM, format.getElemName());

            ItemInfo itemInfo = null;
            // Runs until beforeParseItem returns null, afterParseItem returns false, or the length
            // slot below reads zero.
            while ((itemInfo = beforeParseItem(buffer, formatParam)) != null) {
                if (itemInfo.item != null) {
                    // An item with LevelElement goes into the single record at index 0 of the
                    // field named by LevelElement, not into the root. The field and record are
                    // created on first use and reused by later items with the same LevelElement,
                    // so several items fill one intermediate record. Item definitions then come
                    // from that child element.
                    if(!StringTool.isNullOrEmpty(itemInfo.LevelElement)){
                        DataElemItem subElemItem = dataElemet.getDataElemItem(itemInfo.LevelElement);
                        DataElement subElem = (DataElement)PoolOperate.getResData(PoolOperate.DATAELEM, itemInfo.LevelElement);
                        FieldSDO field =null;
                        if(root.getItemList().containsKey(itemInfo.LevelElement)){
                            field =root.getItemList().get(itemInfo.LevelElement);
                        }else{
                            field =new FieldSDO(subElemItem);
                            field.setElementName(subElemItem.getItemName());
                            field.setArray(subElemItem.isArray());
                            root.set(itemInfo.LevelElement, field);
                        }
                        CompSDO sdo = (CompSDO)field.get(0);
                        if(sdo==null){
                            sdo =new CompSDO(itemInfo.LevelElement);
                            field.set(sdo, 0);
                        }
                        parseItem(itemInfo.item, subElem, itemInfo.buffer, encoding,
                            sdo, formatParam);
                    }else{
                        parseItem(itemInfo.item, dataElemet, itemInfo.buffer, encoding,
                            root, formatParam);  
                    }
                    // If this group's __GDTA_ITEMDATA_LENGTH slot holds 0 after an item, the loop
                    // stops at once without calling afterParseItem. A null slot, or any other
                    // value, lets the loop go on.
                    if (null != EPOper.get(epId, "__GDTA_FORMAT[" + groupId
                            + "].__GDTA_ITEMDATA_LENGTH" + "[0]")) {
                        if (((Integer) EPOper.get(epId, "__GDTA_FORMAT["
                                + groupId + "].__GDTA_ITEMDATA_LENGTH" + "[0]"))
                                .intValue() == 0) {
                            break;
                        }
                    }
                }

                if (this.afterParseItem(buffer, formatParam)) {
                    continue;
                } else {
                    break;
                }
            }
            
            if(this instanceof XMLMessageFormat){
                ((XMLMessageFormat)this).setRootLabel(rootLabel);
            }
            // afterParse receives the original input buffer, not the substituted one, together
            // with the filled root. fmtToPlat then runs with this group and format.
            afterParse(inBuffer, root, formatParam);
            fmtToPlat(epId, groupId, format);
        } catch (BaseException e) {
            t = e;
            throw e;
        } catch (Exception e) {
            t = new BaseException("11000", e, new Object[] { format.getFmtName() });
            throw (BaseException) t;
        } finally {
            try {
                // Runs on success and on failure, so the START mark never stays behind on a reused
                // buffer. The length is only returned when no exception escaped.
                parseLength = inBuffer.getLength(START);
                inBuffer.removeMark(START);
                if (isLog) {
                    formatParam.getLogger().writeFmtLog();
                }
            } catch (BaseException e) {
                throw e;
            } catch (Exception e) {
                // A cleanup error is rethrown only when there was no earlier failure. Otherwise it
                // is chained to that failure through initCause and dropped, so the original
                // exception continues outward.
                if (t == null) {
                    throw e;
                } else {
                    e.initCause(t);
                }
            }
        }

        return parseLength;
    }

    /**
     * Returns false to reject the message. Top-level parses then fail with 11006, and nested
     * parses record a null entry.
     */
    protected abstract boolean beforeParse(IBuffer inBuffer, FormatParam param)
            throws BaseException;

    /**
     * Called once after the item loop with the original input and the filled root record.
     */
    protected abstract void afterParse(IBuffer inBuffer, CompSDO root,
            FormatParam param) throws BaseException;

    /**
     * Evaluates expr for this group as a Boolean. When it is true and __ITEMDATA holds bytes,
     * returns a read-only buffer over them. Any Throwable is swallowed and yields null, for
     * example from a failed cast, a null result being unboxed, or evaluation itself, so parsing
     * falls back to the input buffer.
     */
    protected IBuffer parseBeforeDisposeBuff(String expr, FormatParam param)
            throws BaseException {
        IBuffer buffer = null;
        String epId = param.getEpId();
        int groupId = param.getGroupId();

        Boolean bFlag = false;
        try {
            bFlag = (Boolean) Expr.calc(expr, epId, groupId);
            if (bFlag) {
                byte[] bytes = (byte[]) EPOper.get(epId, "__GDTA_FORMAT["
                        + groupId + "].__ITEMDATA");
                if (null != bytes) {
                    buffer = new ReadonlyByteBuffer(bytes);
                }
            }
        } catch (Throwable e) {
        }
        return buffer;
    }

    /**
     * Dispatches on item type. A plain item is unpacked and stored by parseSimpleItem, and its
     * bytes can then be reparsed by a sub-format. A FMT item parses a nested format directly. An
     * EXPR item first computes the sub-format name from an expression. Unknown types raise 10004,
     * and other unexpected exceptions become 11007 with elem and subnode names.
     */
    protected void parseItem(FormatItem item, DataElement dataElem,
            IBuffer inBuffer, String encoding, CompSDO parent,
            FormatParam formatParam) throws BaseException {
        try {
            if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_ITEM) {

                // An item-level encoding overrides the format-level one for this item only,
                // because encoding is a local copy.
                if (!StringTool.isNullOrEmpty(item.getEnCoding())) {
                    try {
                        encoding = item.getEnCoding();
                    } catch (Exception e) {
                        throw new BaseException("10004", new Object[] {
                                "encoding", item.getEnCoding() });
                    }
                }

                IBuffer buffer = null;
                if ((buffer = parseSimpleItem(item, dataElem, inBuffer,
                        encoding, parent, formatParam)) != null) {
                    // After the field is filled, a plain item that names a sub-format, or gives an
                    // expression for one, has its raw bytes parsed again. reset rewinds the item
                    // buffer so that all of its bytes are read. The name expression uses DtaInfo's
                    // current index as its group id, not formatParam's group id.
                    if (!StringTool.isNullOrEmpty(item.getSubName())
                            || !StringTool.isNullOrEmpty(item.getSubExpr())) {
                        buffer.reset();
                        int len = buffer.getLength();
                        byte[] data = buffer.read(len);
                        String subName = item.getSubName();
                        if (StringTool.isNullOrEmpty(subName)) {
                            DtaInfo dtaInfo = DtaInfo.getInstance();
                            subName = subItemNameDispose(item.getSubExpr(),
                                    formatParam.getEpId(), dtaInfo.getIndex());
                        }
                        parseSubItem(subName, item, data, formatParam);
                    }
                }
            }
            else if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_FMT) {
                parseSubItem(item, dataElem, inBuffer, encoding, parent,
                        formatParam);
            } else if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_EXPR) {
                // The computed sub-format name is set on the copy from objectClone, not on item
                // itself. That copy is also registered with DtaInfo before the expression runs.
                // The expression is evaluated with formatParam's group id.
                int groupId = formatParam.getGroupId();
                item = (FormatItem) item.objectClone();
                DtaInfo.getInstance().setItem(item);
                String subName = subItemNameDispose(item.getSubExpr(),
                        formatParam.getEpId(), groupId);
                item.setSubName(subName);
                parseSubItem(item, dataElem, inBuffer, encoding, parent,
                        formatParam);
            }

            else {
                throw new BaseException("10004", new Object[] { "ItemType",
                        new Integer(item.getItemType()) });
            }
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            throw new BaseException("11007", e, new Object[] { item
                    .getElemName() + "/" + item.getSubNodeName() });
        }

    }

    /**
     * Returns the next item and its buffer, or null to end the loop.
     */
    protected abstract ItemInfo beforeParseItem(IBuffer inBuffer,
            FormatParam formatParam) throws BaseException;

    /**
     * Returns false to stop the item loop after the current item.
     */
    protected abstract boolean afterParseItem(IBuffer inBuffer,
            FormatParam formatParam) throws BaseException;

    /**
     * Parses a nested format into a new field of parent. It builds a child FormatParam that names
     * the sub-format and shares epId, group, register, logger and serialization with the caller,
     * then resolves the target element item and the expected count. Each repetition calls the
     * sub-format's IOFParseFmt with the field as parent, which appends one record. A count check
     * and restoring DtaInfo's index follow.
     */
    protected void parseSubItem(FormatItem item, DataElement dataElem,
            IBuffer inBuffer, String encoding, CompSDO parent,
            FormatParam formatParambak) throws BaseException {
        String subName = item.getSubName();
        FormatParam formatParam = null;
        String epId = formatParambak.getEpId();
        String formatName =  formatParambak.getFormatName();
        formatParam = new FormatParam();
        formatParam.setEpId(epId);
        formatParam.setFormatName(subName);
        int index =formatParam.getItemIndex(); 
        formatParam.setItemIndex(0);
        formatParam.setGroupId(formatParambak.getGroupId());
        formatParam.setFormatRegister(formatParambak.getFormatRegister());
        formatParam.setLogger(formatParambak.getLogger());
        formatParam.setSerialization(formatParambak.getSerialization());

        IFormatRegister formatRegister = formatParam.getFormatRegister();
        if (StringTool.isNullOrEmpty(subName)) {
            throw new BaseException("10004", new Object[] { "SubName", "null" });
        }
        DataElemItem dataElemItem = null;
        // With a subnode name, the target must be a data-element or abstract item of dataElem,
        // otherwise 10004 is raised. Without one, the item's own element name is looked up and
        // only has to exist.
        if (!StringTool.isNullOrEmpty(item.getSubNodeName())) {
            dataElemItem = dataElem.getItemList().get(
                    item.getSubNodeName());
            if (dataElemItem == null) {
                throw new BaseException("10004", new Object[] { "SubNodeName",
                        item.getSubNodeName() });
            }
            if (!(dataElemItem.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM || dataElemItem.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT)) {
                throw new BaseException("10004", new Object[] { "SubNodeName",
                        item.getSubNodeName() });
            }
        } else {
            dataElemItem = dataElem.getItemList().get(
                    item.getElemName());
            if (dataElemItem == null) {
                throw new BaseException("10004", new Object[] { "SubNodeName",
                        item.getSubNodeName() });
            }

        }
        formatParam.setPareFormatItem(item);
        // The register resolves the sub-format from the child parameters and the parent item set
        // just above. It must be an IBufferFormat, because the loop calls its buffer-based parse
        // with a parent field.
        IFormat subFormat = formatRegister.getFormat(formatParam);
        if (!(subFormat instanceof IBufferFormat)) {
            throw new BaseException("11014", new Object[] {
                    subFormat.getClass().getName(), "IBufferFormat" });
        }
       // A new field is created on every call. parent.set below replaces any earlier field of the
       // same name, so records from an earlier parse under that name are dropped.
       FieldSDO field = new FieldSDO(dataElemItem);
       field.setElementName(dataElemItem.getItemName());
       field.setArray(dataElemItem.isArray());
       int subIndex = 0;
       int expectSize = -1;

       // expectSize -1 means no fixed count. A RecNum names a non-array DSHORT or DINT field of
       // parent that must already be filled, and its first value gives the count. For example, a
       // value of 3 requires exactly three repetitions, otherwise 11002. Without RecNum and
       // without tags, a flow-type format expects exactly one repetition; with either tag the
       // count is open.
       if (!StringTool.isNullOrEmpty(item.getRecNum())) {   
           FieldSDO rowNumField =parent.getItemList().get(item.getRecNum());
                if (rowNumField == null
                        || rowNumField.isArray()
                        || rowNumField.getDataElemItem().getItemType() != SystemParameter.ELEM_ITEMTYPE_DATADICT
                        || (rowNumField.getDataElemItem().getDataDict()
                                .getDataType() != SystemParameter.DSHORT && rowNumField
                        .getDataElemItem().getDataDict().getDataType() != SystemParameter.DINT)) {
                    throw new BaseException("10004", new Object[] { "RecNum",
                            item.getRecNum() });
                }
                if (rowNumField.get().isEmpty()) {
                    throw new BaseException("10004", new Object[] { "RecNum",
                            "null" });
                }
                if (rowNumField.getDataElemItem().getDataDict().getDataType() == SystemParameter.DSHORT) {
                    expectSize = ((Short) rowNumField.get().get(0)).shortValue();
                } else {
                    expectSize = ((Integer) rowNumField.get().get(0))
                            .intValue();
                }
                if (expectSize < 0) {
                    throw new BaseException("10004", new Object[] { "RecNum",
                            new Integer(expectSize) });

                }
            } else {
                if (StringTool.isNullOrEmpty(item.getBeginTag())
                        && StringTool.isNullOrEmpty(item.getEndTag())) {
                    if(this instanceof FlowTypeMessageFormat) {
                        expectSize = 1;
                    }
                } else {
                    expectSize = -1;
                }
            }
       
       // Any item with an element name forces exactly one repetition. This overrides a count taken
       // from RecNum.
       if (!StringTool.isNullOrEmpty(item.getElemName())) {
           expectSize = 1;
       }
        
        // A non-array field cannot hold more than one record. Counts of -1, 0 and 1 pass this
        // check.
        if (!field.isArray()&& expectSize > 1) {
            throw new BaseException("10004", new Object[] { "RecNum",
                    new Integer(expectSize) });
        }
        parent.set(field.getElementName(), field);
        DtaInfo dtaInfo = DtaInfo.getInstance();
        // The loop sets DtaInfo's index to each repetition number, so the caller's index is saved
        // here and restored after a successful parse.
        int dtaIndex = dtaInfo.getIndex();

        // beforeParseSubFmt may return null to skip the nested format entirely. A fixed count
        // still applies then: with expectSize 1 and nothing parsed, the check below raises 11002.
        IBuffer buffer = beforeParseSubFmt(item, (IBufferFormat) subFormat,
                dataElemItem, inBuffer,
                expectSize);
        if (buffer != null) {
            // With expectSize -1 the loop ends only through the hooks. Each repetition uses its
            // index as group id and DtaInfo index, so pool slots and expressions for repetition 2
            // use group 2.
            while (expectSize == -1 || subIndex < expectSize) {
                formatParam.setGroupId(subIndex);
                dtaInfo.setIndex(subIndex);
                SubInfo info = beforeParseSubItem(item, (IBufferFormat) subFormat,
                        dataElemItem, buffer,
                        formatParam);
                if (!info.isContinue) {
                    break;
                }
                formatParam.getLogger().inSub(subName, subIndex);
                if (info.isNull) {
                    field.get().add(null);

                } else {
                    // The sub-format appends its record to field and returns the bytes it
                    // consumed. For read-only outer buffers, and sub-formats other than XML, the
                    // outer buffer is advanced by that length so the next repetition starts after
                    // it.
                    int subLen = ((IBufferFormat) subFormat).IOFParseFmt(info.subBuffer,
                            encoding, field, formatParam.getLogger(),
                            formatParam);

                    if (!(subFormat instanceof XMLMessageFormat)
                            && buffer instanceof ReadonlyByteBuffer) {
                        buffer.skip(subLen);
                    }
                }
                // Must match inSub above, so the log's nesting returns to the caller's level
                // before the next repetition or exit.
                formatParam.getLogger().outSub();

                subIndex++;
                // A false result stops repetition even before a fixed count is reached. The size
                // check below then reports the shortfall.
                if (!afterParseSubItem(item, (IBufferFormat) subFormat, dataElemItem, buffer,
                        formatParam)) {
                    break;
                }
            }
            afterParseSubFmt(item, dataElemItem, inBuffer);
        }
        // Counts the entries added, null entries included. For example, RecNum 3 with two
        // repetitions parsed raises 11002 with 3 and 2.
        if (expectSize != -1 && field.size() != expectSize) {
            throw new BaseException("11002", new Object[] {
                    new Integer(expectSize), new Integer(field.size()) });
        }
        dtaInfo.setIndex(dtaIndex);
        formatParam.setItemIndex(index);
        formatParam.setFormatName(formatName);
        formatParam = formatParambak;
    }

    /**
     * Prepares the buffer for the repetitions, or returns null to skip the nested format.
     */
    protected abstract IBuffer beforeParseSubFmt(FormatItem child,
            IBufferFormat subFormat, DataElemItem item, IBuffer inBuffer,
            int expectSize) throws BaseException;

    protected abstract void afterParseSubFmt(FormatItem child, DataElemItem item, IBuffer inBuffer)
            throws BaseException;

    /**
     * Decides for each repetition whether to continue, record a null entry, or parse a sub-buffer.
     */
    protected abstract SubInfo beforeParseSubItem(FormatItem item,
            IBufferFormat subFormat, DataElemItem dataElemItem, IBuffer buffer,
            FormatParam formatParam) throws BaseException;

    /**
     * Returns false to end the repetitions after the current one.
     */
    protected abstract boolean afterParseSubItem(FormatItem item,
            IBufferFormat subFormat, DataElemItem dataElemItem, IBuffer buffer,
            FormatParam formatParam) throws BaseException;

    /**
     * Unpacks one plain item and stores it through parseOperItem. For JSON formats, array items
     * are split by listUnpack and each element is stored in turn. Ignored items return null after
     * unpacking, so their bytes are still consumed. A missing value returns null when isNotNull is
     * true, and raises 11008 when it is false.
     */
    private IBuffer parseSimpleItem(FormatItem item, DataElement dataElem,
            IBuffer inBuffer, String encoding, CompSDO parent,
            FormatParam formatParam) throws BaseException {
        
        if (formatParam.getFormat().getFmtType() == SystemParameter.FORMAT_FMTTYPE_JSON) {
            DataElemItem elemItem = dataElem.getDataElemItem(item.getElemName());
            if (elemItem.isArray()) {
                List<IBuffer> bufferList = new ArrayList<IBuffer>();
                bufferList = listUnpack(item, inBuffer, formatParam);
                if (item.isItemIgnr()) {
                    return null;
                }
                if (bufferList == null || bufferList.size() == 0) {
                    if (item.isNotNull()) {
                        return null;
                    } else {
                        throw new BaseException("11008",
                                new Object[] { item.getSubNodeName() });
                    }
                }
                IBuffer buffer = null;
                // Null element buffers are skipped. The buffer of the last stored element is
                // returned, and a constant item returns null here.
                for (IBuffer subBuffer : bufferList) {
                    if (null != subBuffer) 
                        buffer = parseOperItem(item, dataElem, subBuffer, encoding, parent,formatParam);
                }
                return buffer;
            } else {
                inBuffer = unpack(item, inBuffer, formatParam);
                if (item.isItemIgnr()) {
                    return null;
                }
                if (inBuffer == null) {
                      if (item.isNotNull()) {
                          return null;
                      } else {
                            throw new BaseException("11008",new Object[] { item.getSubNodeName() });
                        }
                    }
            }
        } else {
            inBuffer = unpack(item, inBuffer, formatParam);
            if (item.isItemIgnr()) {
                return null;
            }
            if (inBuffer == null) {
                if (item.isNotNull()) {
                    return null;
                } else {
                    throw new BaseException("11008",
                            new Object[] { item.getSubNodeName() });
                }
            }
        }

        return parseOperItem(item, dataElem, inBuffer, encoding, parent, formatParam);
    }
    
    /**
     * Stores one item's bytes in its field of parent and returns the buffer actually deserialized.
     * Constant items are only evaluated and logged, then return null without touching any field.
     * Otherwise the bytes are decoded, empty numbers may become "0", the bytes are published for
     * the item parse expression, which may replace them, and the result is deserialized.
     */
    private IBuffer parseOperItem(FormatItem item, DataElement dataElem,
            IBuffer inBuffer, String encoding, CompSDO parent,
            FormatParam formatParam) throws BaseException {
        String ascii = null;
        String epId = formatParam.getEpId();
        int groupId = formatParam.getGroupId();
        if (!StringTool.isNullOrEmpty(item.getConstData())) {
            Object obj = Expr.calc(item.getConstData(), epId, groupId);
            formatParam.getLogger().itemFmtLog("", "常量", 0,
                    1, obj.toString(),
                    inBuffer.getLength(), new String(inBuffer.getAllData()),
                    null);
            return null;
        }

        DataElemItem dataElemItem = dataElem.getItemList().get(
                item.getElemName());
        if (dataElemItem == null) {
            throw new BaseException("10004", new Object[] { "ElemName",
                    item.getElemName() });
        }
        
        // The ASCII dump is taken before decoding, so the log shows the bytes as received.
        if (item.isAsciiFlag()) {
            ascii = formatAscii(inBuffer.getAllData(), encoding);
        }
        
        inBuffer =decoding(item,inBuffer);
        
        // With fill "0", an empty value for a numeric type becomes the text "0". For example, an
        // empty DINT field deserializes as "0" instead of an empty value. Other types and fills
        // keep the empty buffer.
        if (inBuffer != null && (inBuffer.getAllData() == null || inBuffer.getAllData().length == 0)) {
            if (item.getItemFill() != null && item.getItemFill().equals("0")) {
                int dataType = dataElemItem.getDataDict().getDataType();
                if (dataType == SystemParameter.DINT
                        || dataType == SystemParameter.DLONG
                        || dataType == SystemParameter.DSHORT || 
                        dataType == SystemParameter.DDOUBLE
                        || dataType == SystemParameter.DFLOAT) {
                    inBuffer = new ReadonlyByteBuffer("0".getBytes());
                }
            }
        }
      
        // The bytes are published in this group's __ITEMDATA slots so the item parse expression
        // can read them. Stream buffers are not copied.
        if (inBuffer != null && !(inBuffer instanceof InputStreamBuffer)) {
            byte[] data = inBuffer.getAllData();
            EPOper.put(epId, "__GDTA_FORMAT[" + groupId + "].__ITEMDATA"
                    + "[0]", data);
            EPOper.put(epId, "__GDTA_FORMAT[" + groupId
                    + "].__ITEMDATA_LENGTH" + "[0]", new Integer(data.length));
        }
        // A byte[] result from the item parse expression replaces the decoded bytes. An empty
        // expression or a null result keeps them.
        IBuffer buffer = parseItemDispose(item.getItemParseExpr(), epId,
                groupId);
        if (buffer == null) {
            buffer = inBuffer;
        }
        FieldSDO field =null;
        // An existing field of this name is reused rather than replaced, so the elements of a JSON
        // array, each stored by a separate call, land in the same field.
        if(parent.getItemList().containsKey(item.getElemName())){
            field =parent.getItemList().get(item.getElemName());
        }else{
            field = new FieldSDO(dataElemItem);
            parent.set(item.getElemName(), field);
        }
        
        int len = 0;
        // No bytes means a null value at index 0. The logging below then reads that entry.
        if (buffer == null) {
            field.set(null, 0);
        } else {
            len = buffer.getLength();
            formatParam.getSerialization().deserialize(field, item,
                    buffer.read(len), 0, len, encoding, groupId);
        }
        
        // With an ASCII dump, the last entry of the field is logged, which is the element just
        // stored when several are added. Without one, entry 0 is logged, and the element's data
        // dictionary must be present.
        if (ascii != null) {
            if (null != field.getDataElemItem().getDataDict()) {
                formatParam.getLogger().itemFmtLog(field.getElementName(),
                        item.getItemDesc(), field.size() - 1,
                        field.getDataElemItem().getDataDict().getDataType(),
                        field.get().get(field.size() - 1), len, ascii,
                        field.getDataElemItem().getDataDict());
            } else {
                formatParam.getLogger()
                        .itemFmtLog(field.getElementName(), item.getItemDesc(),
                                0, 1,
                                new String(buffer.getAllData()), len, ascii,
                                null);
            }
        } else {
            formatParam.getLogger().itemFmtLog(field.getElementName(),
                    item.getItemDesc(), 0,
                    field.getDataElemItem().getDataDict().getDataType(),
                    field.get().get(0), len, null,
                    field.getDataElemItem().getDataDict());
        }
        return buffer;
    }
    
    /**
     * Reads a JSON array value for one item and returns one buffer per element, or null for a JSON
     * null. String and binary elements must be quoted and keep their escape backslashes. Other
     * types are unquoted tokens. If the value ends with ',' or '}' before any '[', one default
     * element is returned. Bytes are read with single-byte read calls, and -1 marks end of input.
     */
    protected List<IBuffer> listUnpack(FormatItem item, IBuffer inBuffer,FormatParam formatParam)
            throws BaseException {
        int ch = 0;
        
        List<IBuffer> bufferList =new ArrayList<IBuffer>();
        IBuffer buffer = null;
        JSonMessageFormat jsonFormat = new JSonMessageFormat();
        Format format=formatParam.getFormat();
        try {
            if (jsonFormat.isNull(inBuffer)) {
                return null;
            }
        } catch (Exception e) {
            throw new BaseException("11001", new Object[] { "\"/Number"});
        }
        // The element definition comes from formatParam's root element, not from the element
        // passed to parseSimpleItem.
        DataElemItem elemItem =formatParam.getRootElem().getItemList().get(item.getElemName());
        boolean isStart = false;
        if (elemItem == null) {
            throw new BaseException("10004", new Object[] { "Format["+format.getFmtName()+"].FormatItem["+item.getElemName()+"].DataElemItem["+item.getElemName()+"]" ,"not found"});
        }
        if(elemItem.getDataDict().getDataType() == SystemParameter.DSTRING
               || elemItem.getDataDict().getDataType() == SystemParameter.DBINARY){
            ch = jsonFormat.goFirstFlag(inBuffer);  
            if (ch != '[') {
                throw new BaseException("11001", new Object[] { "'['" + item.getElemName()});
            }
            if (ch == '[') {
                do {
                    ch = inBuffer.read();
                    if ( ch == ' ' || ch =='\n' || ch =='\r' || ch == '\t') {
                        continue;
                    } else {
                        if ( ch != '\"') {
                            throw new BaseException("11001",new Object[] { "\"" + item.getElemName()});
                        }
                        // The mark sits just after the opening quote. The buffer from it includes
                        // the closing quote, so its length is cut by one. For example, "ab" reads
                        // a, b and the closing quote, which gives length 3, cut to 2.
                        inBuffer.mark("JSON_VALUE_START");
                        while (true) {
                            ch = inBuffer.read();
                            // A backslash consumes the next byte, so an escaped quote does not end
                            // the string. Both bytes stay in the element.
                            if ( ch == '\\') {
                                inBuffer.read();
                            } else if ( ch == '\"') {
                                buffer = inBuffer.getBuffer("JSON_VALUE_START");
                                buffer.setLength(inBuffer.getLength("JSON_VALUE_START") -1);
                                inBuffer.removeMark("JSON_VALUE_START");
                                bufferList.add(buffer);
                                break;
                            } else if ( ch == -1) {
                                throw new BaseException("11001",new Object[] { item.getElemName() +"\""});
                            }
                        }
                        // After a string, whitespace is skipped and only ',' or ']' may follow. A
                        // ']' ends the array and is consumed.
                        while (true) {
                            ch = inBuffer.read();
                            if ( ch == ' ' || ch =='\n' || ch =='\r' || ch == '\t') {
                                continue;
                            }
                            if ( ch == ',' || ch ==']') break;
                            else throw new BaseException("11001",new Object[] { "',' or ']'" + item.getElemName()});
                        }
                        if (ch == ']') {
                            break;
                        }
                    }
                } while (ch != ']');
            }
            return bufferList; 
        }
        // search for the opening '[' unless the value ends before it
        while (true) {
            // Each byte read gets a fresh mark, so a delimiter can be put back with goMark.
            inBuffer.mark("JSON_VALUE_START");
            ch = inBuffer.read();
            if ( ch == ' ' || ch =='\n' || ch =='\r' || ch == '\t') {
                inBuffer.removeMark("JSON_VALUE_START");
            } else if ( ch == -1) {
                throw new BaseException("11001",new Object[] { "some numbers"});
            }
            if ( ch == ',' || ch == '}') {
                // no array given: a single empty value, replaced by the default
                inBuffer.goMark("JSON_VALUE_START");
                inBuffer.removeMark("JSON_VALUE_START");
                inBuffer.mark("JSON_VALUE_START");
                inBuffer.mark("JSON_VALUE_END");
                buffer = inBuffer.getBuffer("JSON_VALUE_START");
                inBuffer.removeMark("JSON_VALUE_START");
                // Empty numeric values become the element's default value or "0". For example, a
                // DINT element with default 5 yields "5". Empty string values stay empty.
                if (buffer == null || buffer.getSize() <= 0) {
                    int dataType = elemItem.getDataDict()
                    .getDataType();
                    String valueDeft = "";
                    if(elemItem.getValueDeft() != null){
                        valueDeft = String.valueOf(elemItem.getValueDeft());
                    }
                    if (dataType == SystemParameter.DINT
                            || dataType == SystemParameter.DLONG
                            || dataType == SystemParameter.DSHORT
                            || dataType == SystemParameter.DDOUBLE 
                            || dataType == SystemParameter.DFLOAT){
                        if (!StringTool.isNullOrEmpty(valueDeft)) {
                           buffer = new ReadonlyByteBuffer(valueDeft.getBytes());
                        } else {
                            buffer = new ReadonlyByteBuffer("0".getBytes());
                        }
                   }
                }
                bufferList.add(buffer);
                return bufferList;
            }
            if ( ch == '[') {
                inBuffer.removeMark("JSON_VALUE_START");
                break;
            }
        }
        // Each pass produces one element. While isStart is false, whitespace and commas are
        // skipped with the start mark moved past them. The first other byte starts the token.
        do{   
            isStart = false;
            while (true) {
                if (!isStart) {
                    inBuffer.mark("JSON_VALUE_START");
                    ch = inBuffer.read();
                    if ( ch == ' ' || ch =='\n' || ch =='\r' || ch == '\t' || ch == ',') {
                        inBuffer.removeMark("JSON_VALUE_START");
                    } else {
                        if ( ch == -1) {
                            throw new BaseException("11001",new Object[] { "some numbers"});
                        }
                        isStart = true;
                    }
                    if ( ch == ']') {
                        // closing bracket reached: an empty element
                        inBuffer.goMark("JSON_VALUE_START");
                        inBuffer.removeMark("JSON_VALUE_START");
                        inBuffer.mark("JSON_VALUE_START");
                        inBuffer.mark("JSON_VALUE_END");
                        break;
                    }
                } else {
                    inBuffer.mark("JSON_VALUE_END");
                    ch = inBuffer.read();
                    // A comma, whitespace or ']' ends the token. goMark leaves the terminator
                    // unread and outside the element. For [1,2], the tokens are "1" and "2".
                    if ( ch == ',' || ch == ' ' || ch =='\n' || ch =='\r' || ch == '\t' || ch == ']') {
                        inBuffer.goMark("JSON_VALUE_END");
                        break;
                    }
                    if ( ch == -1) {
                        throw new BaseException("11001",new Object[] { ",/}"});
                    }
                    inBuffer.removeMark("JSON_VALUE_END");
                }
            }
            buffer = inBuffer.getBuffer("JSON_VALUE_START");
            inBuffer.removeMark("JSON_VALUE_START");
            if (buffer == null || buffer.getSize() <= 0) {
                int dataType = elemItem.getDataDict()
                .getDataType();
                String valueDeft = "";
                if(elemItem.getValueDeft() != null){
                    valueDeft = String.valueOf(elemItem.getValueDeft());
                }
                if (dataType == SystemParameter.DINT
                        || dataType == SystemParameter.DLONG
                        || dataType == SystemParameter.DSHORT
                        || dataType == SystemParameter.DDOUBLE 
                        || dataType == SystemParameter.DFLOAT){
                    if (!StringTool.isNullOrEmpty(valueDeft)) {
                       buffer = new ReadonlyByteBuffer(valueDeft.getBytes());
                    } else {
                        buffer = new ReadonlyByteBuffer("0".getBytes());
                    }
               }
            }
            bufferList.add(buffer);
            // When whitespace ended the token, bytes are skipped up to the next ',' or ']'. A ']'
            // found this way has already been consumed, so the list is returned without the final
            // read. For [1 ] this returns after reading the space and the ']'.
            if ( ch == ' ' || ch =='\n' || ch =='\r' || ch == '\t') {
                do{
                    ch = inBuffer.read();
                }while(ch!=',' && ch!=']');
                if(ch ==']'){
                    return bufferList;
                }
            }
        } while (ch != ']');
        // Consumes the closing ']' that goMark left unread.
        inBuffer.read();
        return bufferList;
    }

    /**
     * Returns the item's raw bytes, or null when the value is absent.
     */
    protected abstract IBuffer unpack(FormatItem item, IBuffer inBuffer,
    		FormatParam formatParam) throws BaseException;
    
    protected abstract IBuffer decoding(FormatItem item, IBuffer inBuffer)
            throws BaseException;

    /**
     * The result of expr must be a byte[], or null to keep the item's own bytes. Any other type
     * fails its cast, and parseItem reports that as 11007.
     */
    private IBuffer parseItemDispose(String expr, String epId, int groupId)
            throws BaseException {
        IBuffer buffer = null;
        byte [] data = null;
        if (StringTool.isNullOrEmpty(expr)) {
            return null;
        }
        data = (byte [])Expr.calc(expr, epId, groupId);
        if(data != null){
            buffer = new ReadonlyByteBuffer(data);
        }
        return buffer;
    }

    /**
     * Returns null for an empty expression or a null result. A result that is not a String fails
     * its cast.
     */
    protected String subItemNameDispose(String expr, String epId,
            int groupId) throws BaseException {
        if (StringTool.isNullOrEmpty(expr)) {
            return null;
        }

        Object rt = Expr.calc(expr, epId, groupId);
        if (rt == null) {
            return null;
        } else {
            return (String) rt;
        }
    }


    /**
     * Convenience overload that keeps any logger already set in param.
     */
    public byte[] IOFBuildFmt(FormatParam param) throws BaseException {
        return this.IOFBuildFmt(null, param);
    }

    /**
     * A given logger replaces the one in param. The built bytes are copied out of the output
     * buffer.
     */
    public byte[] IOFBuildFmt(FmtLog logger, FormatParam param)
            throws BaseException {
        if (logger != null) {
            param.setLogger(logger);
        }
        IBuffer outBuffer = this.IOFBuildFmt(null, null, param);
        return outBuffer.getAllData();
    }

    /**
     * Main build entry. With a null root, the record comes from the pool at groupId, or an empty
     * one is created and stored at slot 0. A given root is stored at slot 0 for the duration of
     * the build so expressions can reach it, and removed in finally. The returned buffer is the
     * item output, or the build expression's replacement.
     */
    public IBuffer IOFBuildFmt(String encoding, CompSDO root, FormatParam formatParam)
            throws BaseException {
        IBuffer buffer = new LinkedByteBuffer();
        boolean isLog = false;
        boolean isSub = false;

        String epId = formatParam.getEpId();
        int groupId = formatParam.getGroupId();
        Format format = formatParam.getFormat();

        // A logger in mode 1 is created only when param holds none, and isLog makes this call
        // write it when done.
        if (formatParam.getLogger() == null) {
            formatParam.setLogger(new FmtLog(1, ((String) EPOper
                    .get(epId, "__GDTA_FORMAT[0].__GDTA_SVCNAME[0]")), format
                    .getFmtName()));
            isLog = true;
        }

        try {
            // platToFmt runs before the root record is read from the pool.
            platToFmt(epId, groupId, format);

            if (!StringTool.isNullOrEmpty(format.getEncoding())) {
                try {
                    encoding = format.getEncoding();
                } catch (Exception e) {
                    throw new BaseException("10004", new Object[] { "encoding",
                            format.getEncoding() });
                }
            }

            // A nested build passes its record explicitly. isSub marks the slot-0 entry for
            // removal.
            if (root == null) {
                root = (CompSDO) EPOper.get(epId, format.getElemName() + "["
                        + groupId + "]");
            } else {
                EPOper.put(epId, format.getElemName() + "[0]", root);
                isSub = true;
            }
            if (root == null) {
                root = new CompSDO(format.getElemName());
                EPOper.put(epId, format.getElemName() + "[0]", root);
            }
            this.beforeBuild(root, buffer, formatParam);
            
            for(int i=0;i<format.getItemList().size();i++){
                FormatItem item=format.getItemList().get(i);
                if(! item.isItemIgnr() && ! item.isNotNull() && ! StringTool.isNullOrEmpty(item.getConstData())){
                }
            }
            // A missing element definition stops the build with 10004 before any item is written.
            DataElement dataElem = this.getDataElement(format.getElemName());
            if (dataElem == null) {
                throw new BaseException("10004", new Object[] { "DataElement",
                        format.getElemName() + " not found"});
            }
            
            ItemInfo itemInfo = null;
            // Each item's output goes into its own buffer, which is appended to the message in
            // finally.
            while ((itemInfo = beforeBuildItem(root, formatParam)) != null) {
                try {
                    // the XML node position is restored after each item
                    List<FormatItem> nodeList = null;
                    int nodeIndex = 0;
                    if(this instanceof XMLMessageFormat) {
                        nodeList = ((XMLMessageFormat)this).getNodeList();
                        nodeIndex = ((XMLMessageFormat)this).getNodeIndex();
                    }
                    
                    if (itemInfo.item != null) {
                        this.buildItem(dataElem, itemInfo.item, itemInfo.buffer,
                             encoding, root, formatParam);
                    }

                    if (!this.afterBuildItem(root, itemInfo, formatParam)) {
                        break;
                    }
                    
                    // Skipped when afterBuildItem ends the loop, because the break comes first.
                    // The append in finally still runs.
                    if(this instanceof XMLMessageFormat) {
                        ((XMLMessageFormat)this).setNodeList(nodeList);
                        ((XMLMessageFormat)this).setNodeIndex(nodeIndex);
                    }
                    
                } finally {
                    // Runs even when buildItem throws or the loop breaks, so each item's bytes are
                    // appended in loop order. skipEnd moves to the end of the output before
                    // writing.
                    buffer.skipEnd();
                    buffer.write(itemInfo.buffer);
                }
            }
  
            // The complete message and its length are published in this group's __ITEMDATA slots
            // for the build expression.
            byte[] data = buffer.getAllData();
            EPOper.put(epId, "__GDTA_FORMAT[" + groupId + "].__ITEMDATA"
                    + "[0]", data);
            EPOper.put(epId, "__GDTA_FORMAT[" + groupId
                    + "].__ITEMDATA_LENGTH" + "[0]", new Integer(data.length));

            // A byte[] from the format's build expression replaces the whole output. afterBuild
            // then receives the replacement.
            IBuffer tempBuf = this.buildAfterDispose(format.getBuildExpr(), epId,
                    groupId);
            if (tempBuf != null) {
                buffer = tempBuf;
            }
            afterBuild(root, buffer, formatParam);
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            throw new BaseException("11005", e, new Object[] { format.getFmtName() });
        } finally {
            // The nested root is removed from slot 0 whether or not the build succeeded.
            if (isSub) {
                EPOper.delete(epId, format.getElemName(), 0);
            }
            if (isLog) {
                formatParam.getLogger().writeFmtLog();
            }

        }
        return buffer;
    }

    
    /**
     * Prefers the subnode name. Items without one fall back to their element name.
     */
    protected String getName(FormatItem item) {
        if (StringTool.isNullOrEmpty(item.getSubNodeName())) {
            return item.getElemName();
        } else {
            return item.getSubNodeName();
        }
    }


    /**
     * Called after the root record is resolved and before any item is built, with the empty output
     * buffer.
     */
    protected abstract void beforeBuild(CompSDO root,
            IBuffer buffer, FormatParam formatParam) throws BaseException;

    protected abstract IBuffer afterBuild(CompSDO root, IBuffer buffer,
            FormatParam param) throws BaseException;

    /**
     * Copies the expression's byte[] result into a new writable buffer. Returns null for an empty
     * expression or a null result.
     */
    private IBuffer buildAfterDispose(String expr, String epId, int groupId)
    throws BaseException {
        IBuffer buffer = null;
        byte[] data = null;
        if (StringTool.isNullOrEmpty(expr)) {
            return null;
        }
        data = (byte[]) Expr.calc(expr, epId, groupId);
        if(data != null) {
            buffer = new LinkedByteBuffer();
            buffer.write(data);
        }
        return buffer;
    }

    /**
     * Dispatches on item type, as parseItem does. A plain item that names a sub-format, and is not
     * ignored, first builds that sub-format and deserializes the resulting bytes into its own
     * field, so buildSimpleItem then writes them like any value. FMT and EXPR items build nested
     * formats. Other exceptions become 11009.
     */
    private void buildItem(DataElement dataElem, FormatItem item,
            IBuffer outBuffer, String encoding, CompSDO parent,
            FormatParam formatParam) throws BaseException {
        BaseException err = null;
        try {
            if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_ITEM) {

                // An item-level encoding overrides the format-level one for this item only.
                if (!StringTool.isNullOrEmpty(item.getEnCoding())) {
                    try {
                        encoding = item.getEnCoding();
                    } catch (Exception e) {
                        throw new BaseException("10004", new Object[] {
                                "encoding", item.getEnCoding() });
                    }
                }
                if (!item.isItemIgnr() &&
                        (!StringTool.isNullOrEmpty(item.getSubName()) || !StringTool
                                .isNullOrEmpty(item.getSubExpr()))) {

                    IBuffer buffer = new LinkedByteBuffer();
                    String subName = item.getSubName();

                    DtaInfo dtaInfo = DtaInfo.getInstance();
                    if (StringTool.isNullOrEmpty(subName)) {
                        subName = this.subItemNameDispose(item.getSubExpr(),
                                formatParam.getEpId(), dtaInfo.getIndex());
                    }

                    byte[] bytes =this.buildSubItem(subName,item, formatParam);
                    
                    FieldSDO field =null;
                    // An existing field is cleared before the nested bytes are stored in it.
                    // Otherwise a new field is created, and the element item must exist, must not
                    // be an array, and must have item type 7.
                    field =parent.get(item.getElemName());
                    if (field != null ) {
                        field.get().clear();
                    }else{
                        DataElemItem dataElemItem = dataElem.getItemList().get(
                                item.getElemName());
                        if (dataElemItem == null) {
                            throw new BaseException("10004", new Object[] { "DataElemItem",
                                    item.getElemName() });
                        }
                        if(dataElemItem == null || dataElemItem.isArray() || dataElemItem.getItemType() != 7){
                            throw new BaseException("10004", new Object[] { "DataElemItem",
                                    item.getElemName() });
                        }
                        field = new FieldSDO(dataElemItem);
                        parent.set(item.getElemName(), field);
                    }
                    
                    // Deserialized with DtaInfo's index as group id, the same index used for the
                    // name expression.
                    formatParam.getSerialization().deserialize(field, item,
                            bytes, 0, bytes.length, encoding, dtaInfo.getIndex());
                }
                buildSimpleItem(item, outBuffer, encoding, parent,formatParam);
            }

            else if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_FMT) {

                buildSubItem(item, outBuffer, encoding, parent,formatParam);
            } else if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_EXPR) {
                // The name from the expression is set on the copy from objectClone, and that copy
                // is registered with DtaInfo, before the nested build.
                int groupId = formatParam.getGroupId();
                item = (FormatItem) item.objectClone();
                DtaInfo.getInstance().setItem(item);
                String subName = subItemNameDispose(item.getSubExpr(),
                        formatParam.getEpId(), groupId);
                item.setSubName(subName);
                buildSubItem(item, outBuffer, encoding, parent,formatParam);
            } else {
                throw new BaseException("10004", new Object[] { "ItemType",
                        new Integer(item.getItemType()) });
            }
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            throw new BaseException("11009", e, new Object[] { item
                    .getElemName()
                    + "/" + item.getSubNodeName() });
        }
    }

    protected abstract ItemInfo beforeBuildItem(CompSDO parent,
            FormatParam formatParam) throws BaseException;

    protected abstract boolean afterBuildItem(CompSDO parent,
            ItemInfo itemInfo, FormatParam formatParam) throws BaseException;


    /**
     * Builds the records of one field through a nested format. A child FormatParam gets the
     * sub-format definition from the resource pool and shares epId, group, register, logger and
     * serialization. The field is found by subnode name, or by element name. Counts are checked,
     * then the abstract buildSubItem writes each record into outBuffer.
     */
    protected void buildSubItem(FormatItem item, IBuffer outBuffer,
            String encoding, CompSDO parent, FormatParam formatParambak)
            throws BaseException {
        String subName = item.getSubName();
        FormatParam formatParam = null;
        String epId = formatParambak.getEpId();
        formatParam = new FormatParam();
        formatParam.setEpId(epId);
        formatParam.setFormatName(subName);
        formatParam.getItemIndex(); 
        formatParam.setItemIndex(0);
        formatParam.setGroupId(formatParambak.getGroupId());
        formatParam.setFormatRegister(formatParambak.getFormatRegister());
        formatParam.setLogger(formatParambak.getLogger());
        formatParam.setSerialization(formatParambak.getSerialization());
        // The definition is fetched from the pool before the empty-name check below.
        Format format=(Format)PoolOperate.getResData(PoolOperate.FORMAT, subName);
        formatParam.setFormat(format);
        IFormatRegister formatRegister = formatParam.getFormatRegister();

        if (StringTool.isNullOrEmpty(subName)) {
            throw new BaseException("10004", new Object[] { "SubName", "null" });
        }
        formatParam.setPareFormatItem(item);
        IFormat subFormat = formatRegister.getFormat(formatParam);
        formatParam.setFormatName(subName);
        if (!(subFormat instanceof IBufferFormat)) {
            throw new BaseException("10004", new Object[] { "SubFormat.type",
                    subName });
        }

        FieldSDO field =null;
        if (!StringTool.isNullOrEmpty(item.getSubNodeName())) {
            field = parent.get(item.getSubNodeName());
        } else {
            field = parent.get(item.getElemName());
        }

        int subIndex = 0;
        int expectSize = -1;


        // A RecNum field must be a filled, non-array DSHORT or DINT field, and its first value
        // gives the count. Without RecNum, the count is the number of entries already in the
        // field.
        if (!StringTool.isNullOrEmpty(item.getRecNum())) {
                FieldSDO rowNumField =parent.getItemList().get(item.getRecNum());
                if (rowNumField == null
                        || rowNumField.isArray()
                        || rowNumField.getDataElemItem().getItemType() != SystemParameter.ELEM_ITEMTYPE_DATADICT
                        || (rowNumField.getDataElemItem().getDataDict()
                                .getDataType() != SystemParameter.DSHORT && rowNumField
                                .getDataElemItem().getDataDict().getDataType() != SystemParameter.DINT)) {
                    throw new BaseException("10004", new Object[] { "RecNum",
                            item.getRecNum() });
                }
                if (rowNumField.get().isEmpty()) {
                    throw new BaseException("10004", new Object[] { "RecNum",
                            item.getRecNum() });
                }
                if (rowNumField.getDataElemItem().getDataDict().getDataType() == SystemParameter.DSHORT) {
                    expectSize = ((Short) rowNumField.get().get(0)).shortValue();
                } else {
                    expectSize = ((Integer) rowNumField.get().get(0))
                            .intValue();
                }
                if (expectSize < 0) {
                    throw new BaseException("10004", new Object[] { "RecNum",
                            new Integer(expectSize) });

                }
            } else {
                expectSize = field.get().size();
            }
              
        // When isNotNull is false, a missing or empty field raises 11008. Empty means a null entry
        // 0 for a non-array field, or no entries for an array field.
        if (!item.isNotNull() &&
                (field==null || ! field.isArray() && field.get(0) == null || field.isArray() && field.get().size() == 0)) {
            throw new BaseException("11008", new Object[] { item.getSubNodeName() });
        }
        
        // With buildNullTag, an empty field is given the record returned by SDO.getCompSDO for the
        // sub-format's element name, so one empty repetition is built.
        if ((field==null || !field.isArray() && field.get(0) == null || field.isArray() && field.get().size() == 0)
                && item.isBuildNullTag()) {
               Format subFmt = (Format) PoolOperate.getResData(
                        PoolOperate.FORMAT, item.getSubName()); 
               
               field.set(SDO.getCompSDO(subFmt.getElemName()));
        }
        
        // A non-array field allows a count of at most 1. An array field must hold at least as many
        // records as the count: RecNum 4 with 3 records raises 10004.
        if (!field.isArray() && expectSize > 1) {
            throw new BaseException("10004", new Object[] { "RecNum",
                    new Integer(expectSize) });
        }
        if (field.isArray() && expectSize > field.size()) {
        	throw new BaseException("10004", new Object[] { "RecNum",
                    new Integer(expectSize) });
        }
        
        // If the hook accepts, the count is reset to the field's actual size, so every record is
        // built. With RecNum 2 and 3 records, 3 are built.
        if (beforeBuildSubFmt(item, (IBufferFormat) subFormat, field, outBuffer)) {
        	expectSize= field.get().size();
            while (subIndex < expectSize) {
                formatParam.getLogger().inSub(subName, subIndex);
                // isLast is true only for the final record, so with 3 records the flags are false,
                // false, true. The subclass can use this to decide on separators.
                buildSubItem(item, (IBufferFormat) subFormat, field.getDataElemItem(),
                        (CompSDO) field.get().get(subIndex),
                        subIndex == (expectSize - 1), outBuffer, encoding,
                        formatParam);
                formatParam.getLogger().outSub();

                subIndex++;
            }
            // Called only when beforeBuildSubFmt accepted the field.
            afterBuildSubFmt(item, field, outBuffer);
        }
    }
     
    
    /**
     * Returns true to build the records of subInfo, and false to write nothing for them.
     */
    protected abstract boolean beforeBuildSubFmt(FormatItem child,
            IBufferFormat subFormat, FieldSDO subInfo, IBuffer outBuffer)
            throws BaseException;


    protected abstract void afterBuildSubFmt(FormatItem child,
            FieldSDO subInfo, IBuffer outBuffer) throws BaseException;

    /**
     * Writes one record of the nested format into outBuffer. isLast is true for the last one.
     */
    protected abstract void buildSubItem(FormatItem item,
            IBufferFormat subFormat, DataElemItem dataElemItem, CompSDO subSdo,
            boolean isLast, IBuffer outBuffer, String encoding,
            FormatParam formatParam) throws BaseException;


    /**
     * Writes one plain item. An ignored item writes an empty buffer after encoding and pack. A
     * constant writes its String result. Any other item serializes its field value. Each value is
     * published in __ITEMDATA first, so the item build expression can replace the bytes before
     * encoding and packing.
     */
    private void buildSimpleItem(FormatItem item, IBuffer outBuffer,
            String encoding, CompSDO parent, FormatParam formatParam) throws BaseException {
        byte[] afterExpr = null;
        IBuffer buffer = new LinkedByteBuffer();
        FieldSDO field =null;
        String epId = formatParam.getEpId();
        int groupId = formatParam.getGroupId();
        // No field is looked up here, so the empty buffer passes through encoding and pack with no
        // item log.
        if (item.isItemIgnr()) {
            buffer = new LinkedByteBuffer();
        } else if(!StringTool.isNullOrEmpty(item.getConstData())) {
            buffer =new LinkedByteBuffer();
            String operType = "常量";
            Object cont =Expr.calc(item.getConstData(), epId, groupId);
            String contValue = "";
            Integer contType = new Integer(0);
            byte[] data = null;
            // Only String results give bytes. Any other result leaves the buffer empty and is
            // logged with type 0.
            if(cont instanceof String){
                contValue = (String)cont;
                data = contValue.getBytes();
                contType = new Integer(1);
            }
            if(data != null){
                buffer.write(data);
                EPOper.put(epId, "__GDTA_FORMAT[" + groupId + "].__ITEMDATA"
                        + "[0]", data);
                EPOper.put(epId, "__GDTA_FORMAT[" + groupId
                        + "].__ITEMDATA_LENGTH" + "[0]", new Integer(data.length));
                
            }    
            IBuffer tmpBuf = this.buildItemDispose(item.getItemBuildExpr(), epId,
                    groupId);
            if (tmpBuf != null) {
                buffer = tmpBuf;
            }

            
         // The constant path encodes, packs, writes and logs on its own, then returns before the
         // shared tail.
         buffer = this.encoding(item, buffer,formatParam);
         buffer = this.pack(item, buffer,formatParam);
         outBuffer.write(buffer);
        formatParam.getLogger().itemFmtLog("", operType,
                 0, contType.intValue(), cont,contValue.length(), contValue
                 , null);
            return;
        }else {
        	// JSON array fields are written element by element and the method returns without
        	// calling pack. A null element is not serialized, so its buffer stays empty unless the
        	// build expression returns bytes.
        	field =parent.get(item.getElemName());
            if(formatParam.getFormat().getFmtType() == SystemParameter.FORMAT_FMTTYPE_JSON) {
                if(field.isArray()) {
                    for(int index = 0; index < field.size(); index ++) {
                        buffer = new LinkedByteBuffer();
                        if(field.get(index) != null)
                        {
                            formatParam.getSerialization().serialize(field, index, 
                            				item, buffer,encoding);
                            byte[] data = buffer.getAllData();
                            EPOper.put(epId, "__GDTA_FORMAT[" + groupId + "].__ITEMDATA"
                                    + "[0]", data);
                            EPOper.put(epId, "__GDTA_FORMAT[" + groupId
                                    + "].__ITEMDATA_LENGTH" + "[0]", new Integer(data.length));
                        }
                        IBuffer tmpBuf = buildItemDispose(item.getItemBuildExpr(),
                                epId, groupId);
                         if (tmpBuf != null) {
                            buffer = tmpBuf;
                            afterExpr = tmpBuf.getAllData();
                        }
                        buffer = this.encoding(item, buffer,formatParam);
                        
                        String ascii = null;
                        if (item.isAsciiFlag()) {
                            ascii = formatAscii(buffer.getAllData(),
                                    encoding);
                        }
                        // Adds the brackets and separators. For three elements, only the first
                        // starts with '[', only the last ends with ']', and the others end with
                        // ','. An array field with no entries writes nothing.
                        buffer = this.squarePack(item, buffer,formatParam, index == 0, index == field.size() - 1);
                        if(field != null) {
                            if (ascii != null) {
                                formatParam.getLogger().itemFmtLog(field.getElementName(),
                                        item.getItemDesc(), index,
                                        field.getDataElemItem().getDataDict().getDataType(),
                                        field.get(index), buffer.getLength(), ascii,
                                        field.getDataElemItem().getDataDict());
                            } else {
                                formatParam.getLogger().itemFmtLog(field.getElementName(),
                                        item.getItemDesc(), index,
                                        field.getDataElemItem().getDataDict().getDataType(),
                                        field.get(index), buffer.getLength(), null,
                                        field.getDataElemItem().getDataDict());
                            }
                        }
                        outBuffer.write(buffer);
                    }
                    return;
                } else if (field.get(0) != null) {
                    buffer = new LinkedByteBuffer();
                    formatParam.getSerialization().serialize(field, 0,
                            item, buffer,encoding);
                    byte[] data = buffer.getAllData();
                    EPOper.put(epId, "__GDTA_FORMAT[" + groupId + "].__ITEMDATA"
                            + "[0]", data);
                    EPOper.put(epId, "__GDTA_FORMAT[" + groupId
                            + "].__ITEMDATA_LENGTH" + "[0]", new Integer(data.length));
                }
                IBuffer tmpBuf = buildItemDispose(item.getItemBuildExpr(),
                        epId, groupId);
                if (tmpBuf != null) {
                    buffer = tmpBuf;
                    afterExpr = tmpBuf.getAllData();
                }
            } 
            else
            {
                // A null value leaves an empty buffer, unless the build expression returns bytes.
                if (field.get(0) != null) {
                	buffer = new LinkedByteBuffer();
                    formatParam.getSerialization().serialize(field, 0,
                            item,buffer, encoding);
                    byte[] data = buffer.getAllData();
                    EPOper.put(epId, "__GDTA_FORMAT[" + groupId + "].__ITEMDATA"
                            + "[0]", data);
                    EPOper.put(epId, "__GDTA_FORMAT[" + groupId
                            + "].__ITEMDATA_LENGTH" + "[0]", new Integer(data.length));
                }
                IBuffer tmpBuf = buildItemDispose(item.getItemBuildExpr(),
                        epId, groupId);
                if (tmpBuf != null) {
                    buffer = tmpBuf;
                    afterExpr = tmpBuf.getAllData();
                }
            }  
        }
        // The ASCII dump is taken after encoding and before pack, so the log shows encoded bytes
        // without packing.
        buffer = this.encoding(item, buffer,formatParam);
        
        String ascii = null;
        if (item.isAsciiFlag()) {
            ascii = formatAscii(buffer.getAllData(),
                    encoding);
        }
        buffer = this.pack(item, buffer,formatParam);
        if(field != null) {
            if (ascii != null) {
                formatParam.getLogger().itemFmtLog(field.getElementName(),
                    item.getItemDesc(), 0,
                    field.getDataElemItem().getDataDict().getDataType(),
                    field.get(0), buffer.getLength(), ascii,
                    field.getDataElemItem().getDataDict());
            } else {
                formatParam.getLogger().itemFmtLog(field.getElementName(),
                    item.getItemDesc(), 0,
                    field.getDataElemItem().getDataDict().getDataType(),
                    field.get(0), buffer.getLength(), null,
                    field.getDataElemItem().getDataDict());
            }
        }
        outBuffer.write(buffer);

    }
    
    /**
     * Wraps one JSON array element. A null buffer becomes the literal null with no bracket or
     * separator. reset rewinds the element so all of its bytes are copied. String and binary
     * elements are quoted: elements a and b give ["a", then "b"]. The element definition comes
     * from the root element.
     */
    protected IBuffer squarePack(FormatItem item, IBuffer outBuffer,
    		FormatParam formatParam, boolean isStart, boolean isEnd) throws BaseException {
        IBuffer buffer = new LinkedByteBuffer();
        if (outBuffer == null) {
            buffer.write("null".getBytes());
            return buffer;
		}
        outBuffer.reset();
        DataElemItem elemItem =formatParam.getRootElem().getItemList().get(item.getElemName());
        if (elemItem == null) {
            throw new BaseException("10004", new Object[] { "DataElemItem" ,item.getElemName()});
        }
        if (isStart) {
            buffer.write('[');
        }
        if(elemItem.getDataDict().getDataType() != SystemParameter.DSTRING
               && elemItem.getDataDict().getDataType() != SystemParameter.DBINARY) {
            buffer.write(outBuffer);
        } else {
            buffer.write('\"');
            buffer.write(outBuffer);
            buffer.write('\"');
        }
        if(isEnd) {
            buffer.write(']');
        } else {
            buffer.write(',');
        }
        
        return buffer;
    }
    
    /**
     * Encodes an item's value bytes before packing.
     */
    protected abstract IBuffer encoding(FormatItem item, IBuffer outBuffer,
    		FormatParam formatParam) throws BaseException;

    /**
     * Adds format-specific framing, such as lengths or padding, to one item's bytes.
     */
    protected abstract IBuffer pack(FormatItem item, IBuffer buffer,
            FormatParam formatParam) throws BaseException;

    /**
     * Same as buildAfterDispose, applied to one item. A null result or an empty expression keeps
     * the serialized bytes.
     */
    private IBuffer buildItemDispose(String expr, String epId, int groupId)
    throws BaseException {
        IBuffer buffer = null;
        byte[] data = null;
        if (StringTool.isNullOrEmpty(expr)) {
            return null;
        }
        data = (byte [])Expr.calc(expr, epId, groupId);
        if(data != null){
            buffer = new LinkedByteBuffer();
            buffer.write(data);
        }
        return buffer;
    }
}
