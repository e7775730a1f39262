/*
 * Converts between XML messages and the data pool in both directions. Parsing decodes the bytes
 * with the format's encoding and checks the root element name against the format's data element.
 * parseElement then matches each child node to a format item and fills CompSDO and FieldSDO
 * objects, recursing through parseSubItem for nested formats, before fmtToPlat copies the result
 * to platform data. Building runs platToFmt, then buildElement turns fields into attributes or
 * data/field elements and sub-formats into data, array and struct wrappers. Both directions pass
 * bytes to configured expressions through __GDTA_FORMAT[groupId].__ITEMDATA and __ITEMDATA_LENGTH,
 * and swap the format held in FormatParam while a sub-format runs.
 */
package com.seltaza.starring.format.support;

import com.seltaza.starring.buffer.IBuffer;
import com.seltaza.starring.buffer.support.ReadonlyByteBuffer;
import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.format.IBufferFormat;
import com.seltaza.starring.format.IFormat;
import com.seltaza.starring.log.FmtLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.datadict.DataDict;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.format.FormatItem;
import com.seltaza.starring.util.StringTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.CDATA;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

/**
 * @ClassName: XMLMessageTFormatSpecial1
 * @Description:xml格式化类，可实现xml的解析处理与组织处理
 */
public class XMLMessageTFormatSpecial1 extends AbstractBufferFormat {

    //数据字典XML节点名称
    private String dataDictXmlNode = "field";
    //数据元或数据元组XML节点名称
    private String dataElementXmlNode = "data";
    //结构节点名称
    private String dataElementStruct = "struct";
    //数组节点名称
    private String dataArrayXmlNode = "array";

    //数据字典类型XML定义名称
    private String dataDictTypeXmlNode = "type";
    //数据字典的长度xml字段定义
    private String dataDictlength = "length";
    //数据字典的小数位定义字段
    private String dataScale = "scale";

    /**
     * Passing a null logger makes the full overload create its own FmtLog and write it when
     * parsing ends.
     */
    @Override
    public int IOFParseFmt(byte[] inBuffer, int offset, int inlen, FormatParam param) throws BaseException {
        return IOFParseFmt(inBuffer, offset, inlen, null, param);
    }

    /**
     * With a parse expression, the message goes through the working buffer and the expression's
     * output is parsed. Without one, the slice is parsed directly.
     */
    @Override
    public int IOFParseFmt(byte[] inBuffer, int offset, int inlen, FmtLog logger, FormatParam param) throws BaseException {
        Format format = param.getFormat();
        String epId = param.getEpId();
        int groupId = param.getGroupId();
        if (!StringTool.isNullOrEmpty(format.getParseExpr())) {
            if (offset != 0 || inlen != inBuffer.length) {
                // The copy happens only for a non-zero offset or a partial length, so the parse
                // expression always sees exactly the message starting at index 0. When offset 0
                // covers the whole array, the array is stored as passed.
                byte[] temps = new byte[inlen];
                System.arraycopy(inBuffer, offset, temps, 0, inlen);
                inBuffer = temps;
            }
            // Publishes the message and its byte count so the parse expression can read them and
            // replace __ITEMDATA.
            EPOper.put(epId, "__GDTA_FORMAT[" + groupId + "].__ITEMDATA" + "[0]", inBuffer);
            EPOper.put(epId, "__GDTA_FORMAT[" + groupId + "].__ITEMDATA_LENGTH" + "[0]", inBuffer.length);
            // With a non-empty expression this returns the __ITEMDATA left by the expression, or
            // throws if that is null. So the XML actually parsed is the rewritten buffer, not the
            // input.
            byte[] tmpBuff = parseBeforeDispose(format.getParseExpr(), param);

            return IOFParseFmt(new ByteArrayInputStream(tmpBuff, 0, tmpBuff.length), logger, param);
        }
        // The stream covers inBuffer[offset, offset+inlen) in place, so no copy is made on this
        // path.
        return IOFParseFmt(new ByteArrayInputStream(inBuffer, offset, inlen), logger, param);
    }

    @Override
    public int IOFParseFmt(InputStream in, FormatParam param) throws BaseException {
        return IOFParseFmt(in, null, param);
    }

    /**
     * Every parse entry point ends here. The DOM is built, the root is checked, then the tree is
     * parsed into the pool's SDOs.
     */
    @Override
    public int IOFParseFmt(InputStream in, FmtLog logger, FormatParam param) throws BaseException {
        //备份原数据
        DtaInfo dtaInfo = DtaInfo.getInstance();
        // Restored in the finally block, so the DtaInfo singleton points back at the caller's
        // input stream even when parsing fails.
        Object inStreamBufferBak = dtaInfo.getInStreamBuffer();
        //加载输入流
        dtaInfo.setInStreamBuffer(in);

        // True only when this call created the logger. Only then does the finally block write the
        // log, which leaves a caller-supplied logger for the caller to flush.
        boolean isLog = false;
        Format format = param.getFormat();
        String epId = param.getEpId();
        int groupId = param.getGroupId();
        try {
        if (logger == null) {
            // The new log is tagged with the service name read from
            // __GDTA_FORMAT[0].__GDTA_SVCNAME[0] and with the format name.
            param.setLogger(new FmtLog(2, (String) EPOper.get(epId, "__GDTA_FORMAT[0].__GDTA_SVCNAME[0]"), format.getFmtName()));
            isLog = true;
        } else {
            param.setLogger(logger);
        }
        // 获取字符集
        String encoding = format.getEncoding();
        // A null or empty encoding is rejected before any byte is read. The BaseException passes
        // through the catch unchanged, and the finally block still runs.
        if (StringTool.isNullOrEmpty(encoding)) {
            throw new BaseException("10004", new Object[]{"encoding", format.getEncoding()});
        }
            // XML解析
            SAXBuilder build = new SAXBuilder();
            // These three features stop the parser from loading external general entities,
            // external parameter entities or an external DTD named in the message.
            build.setFeature("http://xml.org/sax/features/external-general-entities", false);
            build.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            build.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            //按字符集读取报文
            InputStreamReader isr = new InputStreamReader(in, encoding);
            Document doc = build.build(isr);
            Element root = doc.getRootElement();
            String nodeName = root.getName();
            // 获取根节点XML名称，并与数据元中XML名称比较
            DataElement rootElem = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, format.getElemName());
            // For example, a configured node name of "msg" accepts <msg>...</msg>, while a root
            // named <req> fails with 11001 and the expected name in angle brackets.
            if (!nodeName.equals(rootElem.getXmlNodeName())) {
                throw new BaseException("11001", new Object[]{"<" + rootElem.getXmlNodeName() + ">"});
            }

            //解析处理
            parseElement(root, null, encoding, param);

            //格式化数据转化到平台数据
            fmtToPlat(epId, groupId, format);

        } catch (BaseException e) {
            throw e;
        } catch (Throwable e) {
            // Anything other than BaseException, such as a malformed-XML or I/O error from JDOM,
            // is wrapped as 11000 with the format name.
            throw new BaseException("11000", e, new Object[]{format.getFmtName()});
        } finally {
            if (isLog) {
                param.getLogger().writeFmtLog();
            }
            dtaInfo.setInStreamBuffer(inStreamBufferBak);
        }
        // Success always returns 0. Every failure is reported by an exception instead.
        return 0;
    }

    /**
     * 解析xml节点
     * @param node
     * @param parent
     * @param encoding
     * @param param
     */
    protected void parseElement(Element node, FieldSDO parent, String encoding, FormatParam param) {
        // param's format is the one whose items are matched. parseSubItem swaps a sub-format into
        // param before recursing here, so nested levels use their own items.
        Format format = param.getFormat();
        String epId = param.getEpId();
        int groupId = param.getGroupId();
        CompSDO rootSdo = null;
        // At top level the pool's CompSDO is filled in place. When nested, a fresh CompSDO is
        // appended to the parent FieldSDO, so each <struct> node parsed adds one element in
        // document order.
        if (parent != null) {
            rootSdo = new CompSDO(format.getElemName());
            parent.get().add(rootSdo);
        } else {
            rootSdo = EPOper.getCompSDO(epId, format.getElemName(), groupId);
        }
        DataElement dataElem = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, format.getElemName());
        // Each direct child is matched on its own against the whole item list. A child that
        // matches no item is skipped without error.
        List<Element> nodeList = node.getChildren();
        DataElemItem dataElemItem = null;
        FormatItem targetItem = null;
        for (Element ele : nodeList) {
            ArrayList<FormatItem> itemList = format.getItemList();
            // Reset for each child so a match found for the previous child cannot carry over.
            dataElemItem = null;
            targetItem = null;
            for (FormatItem item : itemList) {
                // An ITEM matches when the child's attribute, named by the data element item's
                // description, equals the item's element name. For example, if the description is
                // "name", then <data name="amt"> matches item amt. The first such ITEM ends the
                // search.
                if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_ITEM) {
                    //获取数据元域
                    dataElemItem = dataElem.getItemList().get(item.getElemName());
                    if (!item.getElemName().equals(ele.getAttribute(dataElemItem.getItemDesc()).getValue())) {
                        continue;
                    }
                    targetItem = item;
                    break;
                } else if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_FMT) {
                    // FMT items are looked up by sub node name. Items with no data element entry
                    // under that name are passed over.
                    dataElemItem = dataElem.getItemList().get(item.getSubNodeName());

                    if (dataElemItem == null) {
                        continue;
                    }
                    DataElement subElem = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, dataElemItem.getTypeName());
                    // Three match rules are tried in order. First, the child's name equals the sub
                    // data element's XML node name. Second, for a sub data element whose node is
                    // "struct", the child's attribute equals the sub node name. Third, a "body"
                    // child is matched to a "body" item.
                    if (subElem.getXmlNodeName().equals(ele.getName())) {//接口报文private复杂的情况
                        targetItem = item;
                        break;
                    } else if (subElem.getXmlNodeName().equals(dataElementStruct)) {// 解析多级结构
                        if (!item.getSubNodeName().equals(ele.getAttribute(dataElemItem.getItemDesc()).getValue())) {
                            continue;
                        }
                        targetItem = item;
                        break;
                    } else if (ele.getName().equals("body") && item.getItemDesc().equals("body")) {//解析xml的body复杂的情况，继续查找后续格式项
                        targetItem = item;
                        // A body match is recorded but the search goes on. A later item can still
                        // replace it, and if none does, the body item is used.
                        continue;
                    } else {//与报文节点名称不一致
                        continue;
                    }
                }
            }
            if (targetItem != null) {
                try {
                    // The buffer returned for an ITEM is not used any further by this loop.
                    if (targetItem.getItemType() == SystemParameter.FORMAT_ITEMTYPE_ITEM) {
                        /**
                         * 解析报文
                         */
                        IBuffer buffer = parseSimpleItem(targetItem, dataElemItem, ele, encoding, rootSdo, param);
                        //解析子表达式
                        if (buffer != null && StringTool.isNullOrEmpty(targetItem.getSubName())
                                && !StringTool.isNullOrEmpty(targetItem.getSubExpr())) {
                        }
                    } else if (targetItem.getItemType() == SystemParameter.FORMAT_ITEMTYPE_FMT) {
                        //子格式的处理
                        Format fmt = param.getFormat();
                        // param holds the sub-format while parseSubItem and the nested
                        // parseElement calls run, and the parent format is put back afterwards.
                        Format subFmt = (Format) PoolOperate.getResData(PoolOperate.FORMAT, targetItem.getSubName());
                        //需要还原
                        param.setFormat(subFmt);
                        param.setFormatName(subFmt.getName());
                        //进入子函数
                        parseSubItem(targetItem, dataElemItem, ele, encoding, rootSdo, param);
                        //重新恢复
                        param.setFormat(fmt);
                        param.setFormatName(fmt.getName());
                    }
                } catch (BaseException e) {
                    throw e;
                } catch (Throwable e) {
                    // Failures other than BaseException are wrapped as 11007, naming the item by
                    // element name and sub node name.
                    throw new BaseException("11007", e, new Object[]{targetItem.getElemName() + "/" + targetItem.getSubNodeName()});
                }
            }
        }
    }

    /**
     * 解析四级格式中的单纯元素节点
     * @param item
     * @param dataElemItem
     * @param node
     * @param encoding
     * @param parent
     * @param param
     * @return
     * @throws IOException
     */
    protected IBuffer parseSimpleItem(FormatItem item, DataElemItem dataElemItem, Element node, String encoding, CompSDO parent,
                                      FormatParam param) throws IOException {
        String epId = param.getEpId();
        int groupId = param.getGroupId();
        IBuffer buffer = null;
        // Stops with 10004 when the element name has no entry in the data element. The later reads
        // of dataElemItem depend on this check.
        if (dataElemItem == null)
            throw new BaseException("10004", new Object[]{"DataElemItem", item.getElemName()});
        // A constant-data item only evaluates its expression. No node is read, no field is created
        // and nothing is logged for it.
        if (!StringTool.isNullOrEmpty(item.getConstData())) {
            Expr.calc(item.getConstData(), epId, groupId);
            return null;
        }

        String data = null;
        byte[] byteData = null;
        if (StringTool.isNullOrEmpty(item.getSubName()) && StringTool.isNullOrEmpty(item.getSubExpr())) {//获取文本值
            // In this data element, node type 2 means the value is an attribute of the current
            // node and type 1 means it sits in a child "field" element. Any other node type leaves
            // data null.
            if (2 == dataElemItem.getNodeType()) {
                data = node.getAttribute(item.getElemName()).getValue();
            } else if (1 == dataElemItem.getNodeType()) {
                // getValue returns all text content below <field> joined together, so nested
                // markup adds its text rather than its tags.
                data = node.getChild(dataDictXmlNode).getValue();
            }
        } else {//子节点或者表达式，获取子节点的原报文xml
            if (2 == dataElemItem.getNodeType()) {
                data = node.getAttribute(item.getElemName()).getValue();
            } else if (1 == dataElemItem.getNodeType()) {
                // When a sub name or sub expression is set, the raw XML of each child of the
                // element named after the item is kept. A missing child leaves data null.
                Element itemNode = node.getChild(item.getElemName());
                if (null != itemNode) {
                    StringBuffer sb = new StringBuffer();
                    for (Iterator<Element> iterator = itemNode.getChildren().iterator(); iterator.hasNext(); ) {
                        Element e = iterator.next();
                        org.jdom2.output.Format format = org.jdom2.output.Format.getPrettyFormat();
                        format.setEncoding("UTF-8");
                        XMLOutputter xmlout = new XMLOutputter(format);
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        xmlout.output(e, bo);
                        sb.append(bo.toString("UTF-8"));
                    }
                    data = sb.toString();
                }
            }
        }

        // When data is null, __ITEMDATA keeps whatever an earlier item or step left there, and
        // that is what a field parse expression then sees.
        if (null != data) {
            // These bytes use the format encoding. Their length is what __ITEMDATA_LENGTH holds.
            byteData = data.getBytes(encoding);
            //将解包后的数据放到缓冲区__GDTA_FORMAT[0].__ITEMDATA[0]
            EPOper.put(epId, "__GDTA_FORMAT[" + groupId + "].__ITEMDATA" + "[0]", byteData);
            EPOper.put(epId, "__GDTA_FORMAT[" + groupId + "].__ITEMDATA_LENGTH" + "[0]", byteData.length);
        }

        FieldSDO field = null;
        if (!StringTool.isNullOrEmpty(item.getItemParseExpr())) {//单个字段处理表达式
            // The expression runs first and its bytes become the returned buffer. The field is
            // still filled from the text in data, not from those bytes.
            buffer = parseItemDispose(item.getItemParseExpr(), param);
            // An existing field of the same name is reused, so a later node carrying the same
            // element name overwrites that field rather than adding a second one.
            if (parent.getItemList().containsKey(item.getElemName())) {
                field = parent.getItemList().get(item.getElemName());
            } else {
                field = new FieldSDO(dataElemItem);
                parent.set(item.getElemName(), field);
            }
            deserialize(field, item, encoding, data);
        } else {//无字段处理表达式
            if (parent.getItemList().containsKey(item.getElemName())) {
                field = parent.getItemList().get(item.getElemName());
            } else {
                field = new FieldSDO(dataElemItem);
                parent.set(item.getElemName(), field);
            }
            // Without an expression the field is only set when text was found. In that case the
            // returned buffer wraps the encoded bytes.
            if (null != byteData) {
                deserialize(field, item, encoding, data);
                buffer = new ReadonlyByteBuffer(byteData);
            }
        }

        // The log entry records the first stored value and the encoded byte count. When no text
        // was found it records null and 0 instead.
        if (null == byteData) {
            param.getLogger().itemFmtLog(field.getElementName(), item.getItemDesc(), 0,
                    field.getDataElemItem().getDataDict().getDataType(), null, 0,
                    data, field.getDataElemItem().getDataDict());
        } else {
            param.getLogger().itemFmtLog(field.getElementName(), item.getItemDesc(), 0,
                    field.getDataElemItem().getDataDict().getDataType(), field.get().get(0), byteData.length,
                    data, field.getDataElemItem().getDataDict());
        }
        //转成了流，进行下一步处理
        return buffer;
    }

    /**
     * 反序列化,xml转SDO
     * @param sdo
     * @param item
     * @param encoding
     * @param strValue
     */
    protected void deserialize(FieldSDO sdo, FormatItem item, String encoding, String strValue) {
        try {
            Object value = null;
            // The conversion follows the dictionary data type. For example, DINT with "42" becomes
            // Integer 42, while "4x" fails and is wrapped as 11018 with the element name and the
            // text. DBOOLEAN never fails, since any text other than a case-insensitive "true"
            // becomes false. A data type not listed here stores null.
            switch (sdo.getDataElemItem().getDataDict().getDataType()) {
                case SystemParameter.DSTRING:
                    value = strValue;
                    break;
                case SystemParameter.DSHORT:
                    value = Short.valueOf(strValue);
                    break;
                case SystemParameter.DINT:
                    value = Integer.valueOf(strValue);
                    break;
                case SystemParameter.DLONG:
                    value = Long.valueOf(strValue);
                    break;
                case SystemParameter.DFLOAT:
                    value = Float.valueOf(strValue);
                    break;
                case SystemParameter.DDOUBLE:
                    value = Double.valueOf(strValue);
                    break;
                case SystemParameter.DBINARY:
                    // Binary fields hold the text encoded with the format's encoding, which is the
                    // reverse of the decoding in serialize.
                    value = strValue.getBytes(encoding);
                    break;
                case SystemParameter.DBOOLEAN:
                    value = Boolean.parseBoolean(strValue);
                    break;
            }
            sdo.set(value);

        } catch (BaseException e) {
            throw e;
        } catch (Throwable e) {
            // This wrap also covers a null string for the numeric types, because those valueOf
            // calls throw for null.
            throw new BaseException("11018", e, new Object[]{item.getElemName(), strValue});
        }

    }

    /**
     * 按指定索引序列化，SDO转xml
     * @param sdo SDO对象
     * @param idx 序列化的索引
     * @param item 使用的格式化项
     * @param encoding 解析使用的字符集
     * @return String
     */
    protected String serialize(FieldSDO sdo, int idx, FormatItem item, String encoding) {
        String value = "";
        DataElemItem elemItem = sdo.getDataElemItem();

        // A non-array field accepts only index 0. An array field accepts any index below its value
        // count, so with 3 values index 3 fails with 10003.
        if (!elemItem.isArray()) {
            if (idx != 0) {
                throw new BaseException("10003",
                        new Object[]{"FieldSDO[" + elemItem.getItemName() + "].Index[" + idx + "]", idx + ""});
            }
        } else {
            if (idx >= sdo.get().size()) {
                throw new BaseException("10003",
                        new Object[]{"FieldSDO[" + elemItem.getItemName() + "].Index[" + idx + "]", idx + ""});
            }
        }
        Object data = sdo.get(idx);
        try {
            switch (elemItem.getDataDict().getDataType()) {
                case SystemParameter.DSTRING:
                    // A type not listed in the switch leaves value as the empty string set above.
                    value = (String) data;
                    break;
                case SystemParameter.DSHORT:
                    value = data.toString();
                    break;
                case SystemParameter.DINT:
                    value = data.toString();
                    break;
                case SystemParameter.DLONG:
                    value = data.toString();
                    break;
                case SystemParameter.DFLOAT:
                    value = data.toString();
                    break;
                case SystemParameter.DDOUBLE:
                    int dec = sdo.getDataElemItem().getDataDict().getDataDec();
                    // The pattern has dec zero digits after the point, built by formatting 0 with
                    // width dec; dec 2 gives "#.00". With that pattern, 3.14159 formats as "3.14"
                    // and 0.5 as ".50". DecimalFormat rounds half-even, so with dec 0 the value
                    // 2.5 becomes "2".
                    value = new DecimalFormat(dec == 0 ? "#" : String.format("#.%1$0" + dec + "d", 0)).format(((Double) data).doubleValue());
                    // Passing the text through BigDecimal adds the leading zero that "#" drops, so
                    // ".50" becomes "0.50".
                    value = String.valueOf(new BigDecimal(value));
                    break;
                case SystemParameter.DBINARY:
                    // Bytes are decoded with the same encoding that deserialize used to produce
                    // them.
                    value = new String((byte[]) data, encoding);
                    break;
                case SystemParameter.DBOOLEAN:
                    value = data.toString();
                    break;

            }
            return value;
        } catch (BaseException e) {
            throw e;
        } catch (UnsupportedEncodingException e) {
            // Encoding failures and any other failure both end up as 11019 with the element name.
            throw new BaseException("11019", e, new Object[]{item.getElemName()});
        } catch (Throwable e) {
            throw new BaseException("11019", e, new Object[]{item.getElemName()});
        }
    }

    /**
     * 解析引用的子格式元素
     * @param item
     * @param dataElemItem
     * @param node
     * @param encoding
     * @param parent
     * @param param
     */
    protected void parseSubItem(FormatItem item, DataElemItem dataElemItem, Element node, String encoding, CompSDO parent,
                                FormatParam param) {
        String subNodeName;
        String subFormatName = item.getSubName();
        // A sub-format name is required here. A missing name fails with 10004 before any node is
        // read.
        if (StringTool.isNullOrEmpty(subFormatName)) {
            throw new BaseException("10004", new Object[]{"SubName", "null"});
        }
        FieldSDO field = null;
        if (!StringTool.isNullOrEmpty(item.getSubName())) {
            // Only data-element or abstract items can hold a sub-format. Any other item type fails
            // with 10004, naming the sub node name.
            if (dataElemItem.getItemType() != SystemParameter.ELEM_ITEMTYPE_DATAELEM && dataElemItem.getItemType() != SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
                throw new BaseException("10004", new Object[]{"SubNodeName", item.getSubNodeName()});
            }
            Format fmt = (Format) PoolOperate.getResData(PoolOperate.FORMAT, item.getSubName());
            DataElement dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, fmt.getElemName());
            // The sub-format's root XML node name is used below to select child nodes for EXPR
            // items.
            subNodeName = dataElement.getXmlNodeName();
        } else {
            // 获取子格式XML节点名称，并与数据元中XML名称比较
            Format subFormat = (Format) PoolOperate.getResData(PoolOperate.FORMAT, subFormatName);
            DataElement subRootElem = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, subFormat.getElemName());
            subNodeName = subRootElem.getXmlNodeName();
        }

        // The registry picks the IFormat implementation from param, which now names this item. The
        // recursion below calls parseElement directly, so the result must be this class or parsing
        // fails with 11014.
        param.setPareFormatItem(item);
        IFormat subFormat = param.getFormatRegister().getFormat(param);
        if (!(subFormat instanceof XMLMessageTFormatSpecial1)) {
            throw new BaseException("11014", new Object[]{subFormat.getClass().getName(), "XMLMessageTFormat"});
        }

        //创建子格式对应的数据域
        if (null != dataElemItem) {
            // The field takes its name and array flag from the data element item. Each parsed
            // struct will add one CompSDO to its values.
            field = new FieldSDO(dataElemItem);
            field.setElementName(dataElemItem.getItemName());
            field.setArray(dataElemItem.isArray());

        }
        List<Element> subNodeList = null;
        // EXPR items take children named after the sub-format's node, and body items use the node
        // itself. All others use the node when it is already a <data> element, or else its <data>
        // children.
        if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_EXPR) {
            subNodeList = node.getChildren(subNodeName);
            //处理body()
        } else if (item.getItemDesc().equals("body")) {
            List<Element> temp = new ArrayList<Element>();
            temp.add(node);
            subNodeList = temp;
        } else {
            if (!node.getName().equals(dataElementXmlNode)) {
                subNodeList = node.getChildren(dataElementXmlNode);
            } else {
                subNodeList = new ArrayList<Element>();
                subNodeList.add(node);
            }
        }
        // 只处理第一个子节点
        Iterator<Element> subNodeIterator = subNodeList.iterator();
        // Only the first candidate node is parsed, and any later candidates are ignored.
        if (subNodeIterator.hasNext()) {
            Element data = subNodeIterator.next();
            List<Element> struct = null;
            if (dataElemItem.isArray()) {
                // An array needs an <array> child. Without one the method returns early and the
                // parent gets no field for this item.
                if ((data.getChildren(dataArrayXmlNode) == null) || (data.getChildren(dataArrayXmlNode).size() == 0)) {
                    return;
                }
                // Only the first <array> child is read, and each of its <struct> children is one
                // array element.
                struct = data.getChildren(dataArrayXmlNode).get(0).getChildren(dataElementStruct);
            } else {
                // A body node is treated as a single struct itself. A non-array <data> node
                // supplies its <struct> children.
                if (item.getItemDesc().equals("body")) {
                    List<Element> temp = new ArrayList<Element>();
                    temp.add(data);
                    struct = temp;
                } else {
                    struct = data.getChildren(dataElementStruct);
                }
            }
            Iterator<Element> it = struct.iterator();
            Element subNode = null;
            int subIndex = 0;
            // For example, <data><array><struct/><struct/></array></data> calls parseElement
            // twice, adding two CompSDOs to field. The log marks them as indexes 0 and 1 of the
            // sub-format.
            while (it.hasNext()) {
                subNode = it.next();
                param.getLogger().inSub(subFormatName, subIndex);
                ((XMLMessageTFormatSpecial1) subFormat).parseElement(subNode, field, encoding, param);
                param.getLogger().outSub();
                subIndex++;
            }
        }

        // The field is attached only when at least one struct was parsed. An empty array therefore
        // leaves no entry on the parent.
        if (null != field && !field.get().isEmpty()) {
            parent.set(field.getElementName(), field);
        }
    }

    @Override
    public byte[] IOFBuildFmt(FormatParam param) throws BaseException {
        return IOFBuildFmt(null, param);
    }

    /**
     * Builds the XML from the pool's SDOs, then lets an optional build expression replace the
     * bytes. The same isLog rule applies as when parsing: only a logger created here is written.
     */
    @Override
    public byte[] IOFBuildFmt(FmtLog logger, FormatParam param) throws BaseException {
        byte[] buffer = null;
        boolean isLog = false;
        Format format = param.getFormat();
        String epId = param.getEpId();
        int groupId = param.getGroupId();
        if (logger == null) {
            param.setLogger(new FmtLog(1, (String) EPOper.get(epId, "__GDTA_FORMAT[0].__GDTA_SVCNAME[0]"), format.getFmtName()));
            isLog = true;
        } else {
            param.setLogger(logger);
        }
        // 获取字符集
        String encoding = format.getEncoding();
        // This check runs before the try block, so a missing encoding throws without the finally
        // block writing the log.
        if (StringTool.isNullOrEmpty(encoding)) {
            throw new BaseException("10004", new Object[]{"encoding", format.getEncoding()});
        }
        try {
            // 平台数据转化为格式化数据
            platToFmt(epId, groupId, format);

            // XML编写
            org.jdom2.output.Format ft = org.jdom2.output.Format.getPrettyFormat();
            ft.setIndent("\t");
            // An XML type of 1 writes empty elements in collapsed form (<a/>). Any other value
            // writes them expanded (<a></a>).
            if (format.getXmlType() == 1) {
                ft.setExpandEmptyElements(false);
            } else {
                ft.setExpandEmptyElements(true);
            }
            // An empty line separator means no line breaks are written between elements.
            ft.setLineSeparator("");
            XMLOutputter out = new XMLOutputter(ft.setEncoding(encoding));

            DataElement rootElem = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, format.getElemName());
            Element rootNode = new Element(rootElem.getXmlNodeName());
            CompSDO rootSdo = EPOper.getComp(epId, format.getElemName(), groupId);
            if (null == rootSdo) {
                // Building cannot start without the root SDO in the pool for this group. A missing
                // one fails with 11008 and the element name.
                throw new BaseException("11008", new Object[]{format.getElemName()});
            }

            // Building starts with isBuildArray true, so top-level sub-formats get their data,
            // array and struct wrappers.
            buildElement(rootNode, rootSdo, encoding, param, true);
            Document xmlDoc = new Document(rootNode);
            buffer = out.outputString(xmlDoc).getBytes(encoding);

            // The built bytes are published for the build expression. When an expression exists,
            // whatever it leaves in __ITEMDATA becomes the output.
            EPOper.put(epId, "__GDTA_FORMAT[" + groupId + "].__ITEMDATA" + "[0]", buffer);
            EPOper.put(epId, "__GDTA_FORMAT[" + groupId + "].__ITEMDATA_LENGTH" + "[0]", buffer.length);
            byte[] tempBuf = buildAfterDispose(format.getBuildExpr(), param);
            if (null != tempBuf) {
                buffer = tempBuf;
            }

        } catch (BaseException e) {
            throw e;
        } catch (Throwable e) {
            throw new BaseException("11005", e, new Object[]{format.getFmtName()});
        } finally {
            if (isLog) {
                param.getLogger().writeFmtLog();
            }
        }
        return buffer;
    }

    /**
     * 组织输出xml
     * @param node
     * @param parent
     * @param encoding
     * @param param
     * @param isBuildArray
     */
    protected void buildElement(Element node, CompSDO parent, String encoding, FormatParam param, boolean isBuildArray) {
        // Walks the current format's items in configured order. That order is the order of the
        // attributes and child elements added to node.
        Format format = param.getFormat();
        DataElemItem dataElemItem = null;
        DataElement dataElem = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, format.getElemName());
        ArrayList<FormatItem> itemList = format.getItemList();
        for (FormatItem item : itemList) {
            // Ignored items and constant-data items produce no XML output.
            if (item.isItemIgnr() || !StringTool.isNullOrEmpty(item.getConstData())) {
                continue;
            }
            try {
                if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_ITEM) {
                    dataElemItem = dataElem.getItemList().get(item.getElemName());
                    // 目前的重复域默认是当域进入循环体
                    if (!item.isItemIgnr() && (!StringTool.isNullOrEmpty(item.getSubName())
                            || !StringTool.isNullOrEmpty(item.getSubExpr()))) {
                        // 重复域中有子格式域(该子格式域为底层域，既子格式的数据元结构为单纯元素结构)
                        String subName = item.getSubName();
                        DtaInfo dtaInfo = DtaInfo.getInstance();
                        if (StringTool.isNullOrEmpty(subName)) {
                            // Without a fixed sub name, the sub-format name is computed from the
                            // sub expression using DtaInfo's current index.
                            subName = subItemNameDispose(item.getSubExpr(), param.getEpId(), dtaInfo.getIndex());
                        }

                        byte[] bytes = buildSubItem(subName, item, param);
                        FieldSDO field = parent.get(item.getElemName());
                        // The sub-format's bytes are stored in the field at DtaInfo's index.
                        // buildSimpleItem then writes the field's value at index 0.
                        field.set(bytes, dtaInfo.getIndex());
                    }
                    buildSimpleItem(item, dataElemItem, node, encoding, parent, param);
                } else if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_FMT) {
                    buildSubItem(item, node, encoding, parent, param, isBuildArray);
                } else if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_EXPR) {
                    // The expression's result names the sub-format to use. param holds it while
                    // the build runs and gets the parent format back after buildSubItem returns.
                    Format subFormat = (Format) PoolOperate.getResData(PoolOperate.FORMAT,
                            (String) Expr.calc(item.getSubExpr(), param.getEpId(), param.getGroupId()));
                    Format fmt = param.getFormat();
                    param.setFormat(subFormat);
                    DataElement dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, subFormat.getElemName());
                    // The item is cloned before its sub name and node name are set, so the
                    // configured FormatItem shared by later builds keeps its own values.
                    item = (FormatItem) item.objectClone();
                    item.setSubName(subFormat.getName());
                    item.setSubNodeName(dataElement.getXmlNodeName());
                    buildSubItem(item, node, encoding, parent, param, isBuildArray);
                    param.setFormat(fmt);
                } else {
                    // Any item type other than ITEM, FMT or EXPR fails with 10004 and the numeric
                    // type.
                    throw new BaseException("10004", new Object[]{"ItemType", Integer.valueOf(item.getItemType())});
                }
            } catch (BaseException e) {
                throw e;
            } catch (Throwable e) {
                throw new BaseException("11009", e,
                        new Object[]{item.getElemName() + "/" + item.getSubNodeName()});
            }
        }

    }

    /**
     * 组织四级格式中的单纯元素节点
     * @param item
     * @param dataElemItem
     * @param node
     * @param encoding
     * @param parent
     * @param param
     */
    protected void buildSimpleItem(FormatItem item, DataElemItem dataElemItem, Element node, String encoding, CompSDO parent,
                                   FormatParam param) {
        // A missing field, or a null first value, leaves data null unless a build expression
        // supplies a value.
        FieldSDO field = parent.getItemList().get(item.getElemName());
        String data = null;
        String epId = param.getEpId();
        int groupId = param.getGroupId();
        if (field != null && null != field.get(0)) {
            data = serialize(field, 0, item, encoding);
            try {
                byte[] tempData = data.getBytes(encoding);
                // The serialized value is published so a field build expression can read it, and
                // it is encoded with the format's encoding.
                EPOper.put(epId, "__GDTA_FORMAT[" + groupId + "].__ITEMDATA" + "[0]", tempData);
                EPOper.put(epId, "__GDTA_FORMAT[" + groupId + "].__ITEMDATA_LENGTH" + "[0]", tempData.length);
            } catch (UnsupportedEncodingException e) {
                throw new BaseException("11019", e, new Object[]{item.getElemName()});
            }
        }
        if (!StringTool.isNullOrEmpty(item.getItemBuildExpr())) {
            // The expression's String result replaces the serialized value entirely.
            data = buildItemDispose(item.getItemBuildExpr(), param);
        }
        if (2 == dataElemItem.getNodeType()) {
            node.setAttribute(item.getElemName(), data);
        } else if (1 == dataElemItem.getNodeType()) {
            Element dataElement = new Element(dataElementXmlNode);
            dataElement.setAttribute(dataElemItem.getItemDesc(), item.getElemName());

            Element dataDictElement = new Element(dataDictXmlNode);
            DataDict dataDict = dataElemItem.getDataDict();
            dataDictElement.setAttribute(dataDictTypeXmlNode, dataDict.getDataType() == SystemParameter.DSTRING ? "string"
                    : (dataDict.getDataType() == SystemParameter.DINT ? "int"
                    : (dataDict.getDataType() == SystemParameter.DLONG ? "long"
                    : (dataDict.getDataType() == SystemParameter.DDOUBLE ? "double" : ""))));
            dataDictElement.setAttribute(dataDictlength, dataDict.getMaxLen() + "");
            dataDictElement.setAttribute(dataScale, dataDict.getDataDec() + "");
            dataElement.addContent(dataDictElement);

            if (item.isCdataFlag()) {
                // setContent replaces all of <data>'s content, so the <field> child added above is
                // dropped and the value appears as a CDATA section directly inside <data>.
                dataElement.setContent(new CDATA(data));
            } else {
                dataDictElement.setText(data);
            }

            node.addContent(dataElement);
        }
        // Nothing is logged when the item has no field. Otherwise the entry records the text
        // length in characters, not bytes.
        if (field != null && data == null) {
            param.getLogger().itemFmtLog(item.getElemName(), item.getItemDesc(), 0,
                    field.getDataElemItem().getDataDict().getDataType(), null, 0,
                    data, field.getDataElemItem().getDataDict());
        } else if (field != null && data != null) {
            param.getLogger().itemFmtLog(item.getElemName(), item.getItemDesc(), 0,
                    field.getDataElemItem().getDataDict().getDataType(), field.get(0), data.length(),
                    data, field.getDataElemItem().getDataDict());
        }

    }

    /**
     * 组装子格式
     * @param item
     * @param node
     * @param encoding
     * @param parent
     * @param param
     * @param isBuildArray
     */
    protected void buildSubItem(FormatItem item, Element node, String encoding, CompSDO parent, FormatParam param,
                                boolean isBuildArray) {
        // Builds one FMT or EXPR item as a group of child elements. The group comes either from a
        // sub-format data element array in the pool or from the parent's field holding CompSDO
        // rows.
        String subFormatName = item.getSubName();
        String epId = param.getEpId();
        int groupId = param.getGroupId();
        if (StringTool.isNullOrEmpty(subFormatName)) {
            // When no fixed name is set, the sub expression is evaluated in the current group to
            // get the sub-format name. An empty result fails with 10004 just below.
            subFormatName = subItemNameDispose(item.getSubExpr(), epId, groupId);
        }
        if (StringTool.isNullOrEmpty(subFormatName)) {
            throw new BaseException("10004", new Object[]{"SubName", "null"});
        }
        param.setPareFormatItem(item);
        IFormat subFormat = param.getFormatRegister().getFormat(param);

        FieldSDO field = null;
        ArrayList<CompSDO> subCompSDOArray = null;
        String subNodeName;
        // With a sub node name set, rows come from the parent's field of that name. Without one,
        // rows are the whole CompSDO array held in the pool for the sub-format's element.
        if (!StringTool.isNullOrEmpty(item.getSubNodeName())) {
            field = parent.get(item.getSubNodeName());
            Format fmt = (Format) PoolOperate.getResData(PoolOperate.FORMAT, subFormatName);
            DataElement dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, fmt.getElemName());
            subNodeName = dataElement.getXmlNodeName();
        } else {
            Format subFormatS = (Format) PoolOperate.getResData(PoolOperate.FORMAT, subFormatName);
            subCompSDOArray = EPOper.getCompArray(epId, subFormatS.getElemName());
            DataElement subRootElem = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, subFormatS.getElemName());
            subNodeName = subRootElem.getXmlNodeName();
        }

        // 生成子格式元素
        // get RecNum(重复数) 是否已经设置
        int subIndex = 0;
        int expectSize = -1;
        // RecNum names a field in the parent that must be a single data-dictionary value of type
        // short or int, present and not negative. For example, a field cnt holding 3 builds 3
        // rows. Without RecNum, every available row is built.
        if (!StringTool.isNullOrEmpty(item.getRecNum())) {
            FieldSDO rowNumField = parent.getItemList().get(item.getRecNum());
            if (rowNumField == null || rowNumField.isArray()
                    || rowNumField.getDataElemItem().getItemType() != SystemParameter.ELEM_ITEMTYPE_DATADICT
                    || (rowNumField.getDataElemItem().getDataDict().getDataType() != SystemParameter.DSHORT
                    && rowNumField.getDataElemItem().getDataDict().getDataType() != SystemParameter.DINT)) {
                throw new BaseException("10004", new Object[]{"RecNum", item.getRecNum()});
            }
            if (rowNumField.get().isEmpty()) {
                throw new BaseException("10004", new Object[]{"RecNum", item.getRecNum()});
            }
            if (rowNumField.getDataElemItem().getDataDict().getDataType() == SystemParameter.DSHORT) {
                expectSize = ((Short) rowNumField.get().get(0)).shortValue();
            } else {
                expectSize = (Integer) rowNumField.get().get(0);
            }
            if (expectSize < 0) {
                throw new BaseException("10004", new Object[]{"RecNum", Integer.valueOf(expectSize)});
            }
        } else if (null != subCompSDOArray) {
            expectSize = subCompSDOArray.size();
        } else {
            expectSize = field.get().size();
        }
        if (null != subCompSDOArray) {// 子格式是数组
            // Asking for more rows than exist fails with 10004. For example, RecNum 5 with 3
            // CompSDOs fails, while RecNum 2 builds only the first two rows.
            if (expectSize > subCompSDOArray.size()) {
                throw new BaseException("10004", new Object[]{"RecNum", Integer.valueOf(expectSize)});
            }
            for (; subIndex < expectSize; subIndex++) {
                param.getLogger().inSub(subFormatName, subIndex);

                // Each pool row becomes its own element named after the sub-format's node. That
                // element is added to node in index order.
                Element subNode = new Element(subNodeName);
                ((XMLMessageTFormatSpecial1) subFormat).buildElement(subNode, subCompSDOArray.get(subIndex), encoding,
                        param, isBuildArray);
                node.addContent(subNode);
                param.getLogger().outSub();
            }
        } else {
            // A non-array field can produce at most one row, and an array field cannot be asked
            // for more rows than it holds.
            if (field != null && !field.isArray() && expectSize > 1) {
                throw new BaseException("10004", new Object[]{"RecNum", Integer.valueOf(expectSize)});
            }
            if (field != null && field.isArray() && expectSize > field.size()) {
                throw new BaseException("10004", new Object[]{"RecNum", Integer.valueOf(expectSize)});
            }
            param.getLogger().inSub(subFormatName, subIndex);
            Element subNode = null;
            // A wrapper element is made only when its name differs from the current node's name.
            // Otherwise content is added to the current node directly.
            if (!subNodeName.equals(node.getName())) {
                subNode = new Element(subNodeName);
            }
            Format fmt = param.getFormat();
            Format subFmt = (Format) PoolOperate.getResData(PoolOperate.FORMAT, subFormatName);
            param.setFormat(subFmt);
            boolean savedBuildArray = isBuildArray;
            Element dataNode = null;
            Element structPrevious = null;
            // Outside a body, and while wrappers are on, rows go into <data D="subNodeName">, with
            // an extra <array> level for array fields. For example, a two-row array gives <data
            // ..><array><struct/><struct/></array></data>.
            if (!field.getDataElemItem().getItemDesc().equals("body") && isBuildArray) {
                dataNode = new Element(dataElementXmlNode);
                dataNode.setAttribute(field.getDataElemItem().getItemDesc(), item.getSubNodeName());

                if (field.isArray()) {
                    dataNode.addContent((structPrevious = new Element(dataArrayXmlNode)));
                } else {
                    structPrevious = dataNode;
                }
                if (subNode == null) {
                    subNode = dataNode;
                } else {
                    subNode.addContent(dataNode);
                }
            } else {
                // Under a body, rows go straight into the current node, and isBuildArray is false
                // for the nested calls, so deeper sub-formats add no data wrappers.
                isBuildArray = false;
                structPrevious = node;
            }
            Element structNode = null;
            while (subIndex < expectSize) {
                if (!field.getDataElemItem().getItemDesc().equals("body")) {
                    // Each row gets its own <struct> element. Body rows are all built into the
                    // same element with no struct wrapper.
                    structPrevious.addContent(structNode = new Element(dataElementStruct));
                } else {
                    structNode = structPrevious;
                }
                // param holds the sub-format and its name while each row is built. Both are
                // restored after the loop.
                param.setFormatName(subFmt.getName());
                ((XMLMessageTFormatSpecial1) subFormat).buildElement(structNode, (CompSDO) field.get().get(subIndex),
                        encoding, param, isBuildArray);
                subIndex++;
            }
            isBuildArray = savedBuildArray;
            param.setFormat(fmt);
            param.setFormatName(fmt.getName());
            // The wrapper is attached only after all rows are built into it, and only when one was
            // created or taken from dataNode.
            if (subNode != null) {
                node.addContent(subNode);
            }
            param.getLogger().outSub();
        }
    }

    @Override
    public boolean checkFormat(FormatParam param) {
        // This class handles only formats whose format type is XML.
        if (param.getFormat().getFmtType() != SystemParameter.FORMAT_FMTTYPE_XML) {
            return false;
        }
        return true;
    }

    /**
     * 调用输入格式编排表达式，处理工作缓冲区__ITEMDATA数据
     * @throws BaseException
     */
    protected byte[] parseBeforeDispose(String expr, FormatParam param) throws BaseException {
        // Runs the input expression, then reads back __ITEMDATA as bytes. An empty expression
        // returns null without running anything.
        byte[] buffer = null;
        String epId = param.getEpId();
        int groupId = param.getGroupId();
        try {
            if (!StringTool.isNullOrEmpty(expr)) {
                Expr.calc(expr, epId, groupId);

                // 交互字段获取
                byte[] bytes = (byte[]) EPOper.get(epId, "__GDTA_FORMAT[" + groupId + "].__ITEMDATA");
                if (null == bytes) {
                    // A null buffer after the expression is reported as a failure, which is
                    // wrapped as 11017 together with the expression.
                    throw new Exception("解析处理表达式执行后，__GDTA_FORMAT.__ITEMDATA为空");
                }
                buffer = bytes;
            }
            return buffer;
        } catch (BaseException e) {
            throw e;
        } catch (Throwable e) {
            throw new BaseException("11017", e, new Object[]{expr});
        }
    }

    /**
     * 调用组织的表达式缓冲区the buffer after "format build expr" has been called.
     * @throws BaseException
     */
    private byte[] buildAfterDispose(String expr, FormatParam param) throws BaseException {

        // Returns null when there is no build expression, so IOFBuildFmt keeps the XML it built.
        // Otherwise it returns the __ITEMDATA left by the expression.
        byte[] buffer = null;
        String epId = param.getEpId();
        int groupId = param.getGroupId();
        try {
            if (!StringTool.isNullOrEmpty(expr)) {
                Expr.calc(expr, epId, groupId);
                byte[] bytes = (byte[]) EPOper.get(epId, "__GDTA_FORMAT[" + groupId + "].__ITEMDATA");
                if (null == bytes) {
                    throw new Exception("组织处理表达式执行后，__GDTA_FORMAT.__ITEMDATA为空");
                }
                buffer = bytes;
            }
            return buffer;
        } catch (BaseException e) {
            throw e;
        } catch (Throwable e) {
            throw new BaseException("11017", e, new Object[]{expr});
        }
    }

    /**
     * 预处理 expr中存在域引用，
     * @param expr 表达式
     * @param param
     * @return 处理结果
     */
    private IBuffer parseItemDispose(String expr, FormatParam param) {
        String epId = param.getEpId();
        int groupId = param.getGroupId();
        IBuffer buffer = null;
        try {

            // The expression's result must be a byte array or null. Any other type causes a cast
            // failure, which is wrapped as 11017.
            byte[] bytes = (byte[]) Expr.calc(expr, epId, groupId);
            if (null != bytes) {
                buffer = new ReadonlyByteBuffer(bytes);
            }
            return buffer;
        } catch (BaseException e) {
            throw e;
        } catch (Throwable e) {
            throw new BaseException("11017", e, new Object[]{expr});
        }

    }

    /**
     * 组件数据处理,取代根据expr组件复杂报文
     * @param expr
     * @param param
     * @return
     */
    private String buildItemDispose(String expr, FormatParam param) {
        String epId = param.getEpId();
        int groupId = param.getGroupId();
        // The result is cast to String. Failures are not wrapped here; they reach buildElement's
        // catch block and become 11009.
        return (String) Expr.calc(expr, epId, groupId);
    }

    /**
     * Parsing and building here work on a JDOM tree, so these byte-buffer hooks from the base
     * class do nothing and return empty results.
     */
    @Override
    protected boolean beforeParse(IBuffer inBuffer, FormatParam param) throws BaseException {
        return false;
    }

    @Override
    protected void afterParse(IBuffer inBuffer, CompSDO root, FormatParam param) throws BaseException {
    }

    @Override
    protected ItemInfo beforeParseItem(IBuffer inBuffer, FormatParam param) throws BaseException {
        return null;
    }

    @Override
    public int IOFParseFmt(IBuffer inBuffer, String encoding, FieldSDO parent, FmtLog logger, FormatParam param)
            throws BaseException {
        // The whole buffer is parsed through the byte-array overload with offset 0 and full
        // length, so no copy is made before the parse expression runs.
        byte[] bb = inBuffer.getAllData();
        Format format = param.getFormat();
        String sdoName = format.getElemName();
        // The encoding argument is not used. Decoding follows the format's own encoding in the
        // overload called here.
        int num = IOFParseFmt(bb, 0, bb.length, logger, param);
        CompSDO compSDO = EPOper.getCompSDO(param.getEpId(), sdoName);
        // The parsed CompSDO for the format element is read back from the pool and stored as the
        // parent field's value.
        parent.set(compSDO);
        return num;
    }

    @Override
    protected boolean afterParseItem(IBuffer inBuffer, FormatParam param) throws BaseException {
        return false;
    }

    @Override
    protected IBuffer beforeParseSubFmt(FormatItem item, IBufferFormat subFormat, DataElemItem elemItem, IBuffer inBuffer,
                                        int expectSize) throws BaseException {
        return null;
    }

    @Override
    protected void afterParseSubFmt(FormatItem item, DataElemItem elemItem, IBuffer inBuffer) throws BaseException {
    }

    @Override
    protected SubInfo beforeParseSubItem(FormatItem item, IBufferFormat subFormat, DataElemItem elemItem, IBuffer inBuffer,
                                         FormatParam param) throws BaseException {
        return null;
    }

    @Override
    protected boolean afterParseSubItem(FormatItem item, IBufferFormat subFormat, DataElemItem elemItem, IBuffer inBuffer,
                                        FormatParam param) throws BaseException {
        return false;
    }

    @Override
    protected IBuffer unpack(FormatItem item, IBuffer inBuffer, FormatParam param) throws BaseException {
        return null;
    }

    @Override
    protected IBuffer decoding(FormatItem item, IBuffer inBuffer) throws BaseException {
        return null;
    }

    @Override
    protected void beforeBuild(CompSDO root, IBuffer outBuffer, FormatParam param) throws BaseException {
    }

    @Override
    protected IBuffer afterBuild(CompSDO root, IBuffer outBuffer, FormatParam param) throws BaseException {
        return null;
    }

    @Override
    protected ItemInfo beforeBuildItem(CompSDO root, FormatParam param) throws BaseException {
        return null;
    }

    @Override
    protected boolean afterBuildItem(CompSDO root, ItemInfo itemInfo, FormatParam param) throws BaseException {
        return false;
    }

    @Override
    protected boolean beforeBuildSubFmt(FormatItem item, IBufferFormat subFormat, FieldSDO field, IBuffer outBuffer)
            throws BaseException {
        return false;
    }

    @Override
    protected void afterBuildSubFmt(FormatItem item, FieldSDO field, IBuffer outBuffer) throws BaseException {
    }

    /**
     * This buffer-based overload does nothing. XML sub-formats are built by the Element-based
     * buildSubItem above.
     */
    @Override
    protected void buildSubItem(FormatItem item, IBufferFormat subFormat, DataElemItem elemItem, CompSDO sdo, boolean isLast,
                                IBuffer outBuffer, String encoding, FormatParam param) throws BaseException {
    }

    @Override
    protected IBuffer encoding(FormatItem item, IBuffer outBuffer, FormatParam param) throws BaseException {
        return null;
    }

    @Override
    protected IBuffer pack(FormatItem item, IBuffer outBuffer, FormatParam param) throws BaseException {
        return null;
    }

}
