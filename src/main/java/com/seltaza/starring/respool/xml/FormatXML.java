/*
 * Reads Format elements from an XML document into Format objects keyed by FmtName, then merges
 * them into the shared ResPool. Each Format carries a list of FormatItem entries from its ItemTab
 * and a list of PlatElemMapItem pairs from its PlatElemMapTab. init loads the file at getPathfile
 * into doc, then loadData builds each Format through getFormatData, which in turn calls
 * parseFormatItem and parsePlatElemMapItem. Yes/no attributes become booleans, coded attributes
 * become ints through SystemParameter tables, and counts go through Integer.parseInt. For
 * sign-type formats, loadData also links a Sign read from resPool's sign map, so that map has to
 * be filled before this loader runs.
 */
package com.seltaza.starring.respool.xml;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.format.FormatItem;
import com.seltaza.starring.struct.format.PlatElemMapItem;
import com.seltaza.starring.struct.sign.Sign;
import com.seltaza.starring.util.StringTool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

/**
 * @Title: FormatXML.java
 * @包名： com.seltaza.starring.respool.xml
 */
public class FormatXML extends LoadFileXML implements LoadXMLInterface,Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Filled by loadData and keyed by FmtName; getFormatHashMap hands out this same instance.
     */
    private ConcurrentHashMap<String, Format> formatHashMap = new ConcurrentHashMap<String, Format>();

    /**
     * Returns the live map rather than a copy, so callers see entries added later, and any change
     * they make lands here too.
     */
    public ConcurrentHashMap<String, Format> getFormatHashMap() {
        return formatHashMap;
    }

    public FormatXML(String fileName, String subAppNameNew, ResPool resPool) {
        super.pathfile = fileName;
        super.subAppName = subAppNameNew;
        super.resPool = resPool;
    }

    /**
     * Same as the three-argument form, plus the sourceFile that loadData stamps onto every Format
     * it builds.
     */
    public FormatXML(String fileName, String subAppNameNew, ResPool resPool,
                     String sourceFile) {
        super.pathfile = fileName;
        super.subAppName = subAppNameNew;
        super.resPool = resPool;
        super.sourceFile = sourceFile;
    }

    /**
     * Sets only pathfile; the other superclass fields, including resPool, stay as they start.
     */
    public FormatXML(String filename) {
        super.pathfile = filename;

    }

    @Override
    public void loadData() {

        // doc is filled by LoadXmlFile, which init runs before this method.
        Element list = doc.getRootElement();// 获取根节点

        Iterator<?> iter = list.elementIterator("Format");
        while (iter.hasNext()) {
            Element nodee = (Element) iter.next();
            if (nodee == null) {
                break;
            }
            Format format = new Format();
            // Serves as the map key and as the subject of the duplicate check; getFormatData reads
            // FmtName again for the object itself.
            String name = getAttributeValue(nodee, "FmtName");
            format = getFormatData(nodee);
            // 判断是否存在相同的Format报文，存在则抛错误
            if (formatHashMap.containsKey(name)) {
                // loadData declares no throws clause, so BaseException is unchecked; code 13323
                // aborts the load, and Formats stored before it stay in formatHashMap. Example:
                // FmtName X appearing twice makes the second X throw.
                throw new BaseException("13323",
                        new Object[] {
                                pathfile,
                                nodee.getName(),
                                "FmtName",
                                name
                        });
            }

            format.setSourceFile(sourceFile);
            // Stored before the Sign link below, which then updates the same object the map now
            // holds.
            formatHashMap.put(name, format);

            // A Sign is linked only when three conditions hold: SignName is non-empty, FmtType
            // equals FORMAT_FMTTYPE_SIGN, and BitMapType differs from FORMAT_BITMAPTYPE_STATIC.
            // Example: SignName S1 with a sign FmtType and a non-static bitmap gets the Sign
            // stored under S1.
            if (!(StringTool.isNullOrEmpty(format.getSignName()))) {
                // 判断是否是静态报文
                if (format.getFmtType() == SystemParameter.FORMAT_FMTTYPE_SIGN) {
                    if (format.getBitMapType() != SystemParameter.FORMAT_BITMAPTYPE_STATIC) { // 不为扇出Bitmap类型
                        // resPool's sign map is read only here, at load time, so a Sign added to
                        // it after this loader has run is never linked to the Format.
                        Sign sign = resPool.getSignHashMap().get(format.getSignName());
                        format.setStaticMap(sign);
                    }
                }
            }

        }
    }

    /**
     * Builds one Format from a Format element. It reads all attributes and sub-element texts
     * first, then parses ItemTab and PlatElemMapTab, and sets every value on the Format at the
     * end.
     */
    private Format getFormatData(Element list) {
        Format format = new Format();
        String name = getAttributeValue(list, "FmtName");// 获取FmtName属性值
        String desc = getAttributeValue(list, "FmtDesc");// 获取FmtDesc属性值
        String ioType = getAttributeValue(list, "IOType");// 获取IOType属性值
        // retValueFromSP turns the IOType text into an int code using the FORMAT_XML_PARSE table;
        // FmtType and BitMapType below use the same table.
        int ioTypeInt = retValueFromSP(
                "IOType",
                ioType,
                SystemParameter.FORMAT_XML_PARSE,
                "FORMAT_XML_PARSE");
        String compress = getAttributeValue(list, "Compress");// 获取Compress属性值
        // Like the other yes/no flags, this comparison ignores case.
        boolean compressBool = compress.trim().equalsIgnoreCase("yes");// 如果Compress是yes，则该字段属于压缩格式
        String fmtType = getAttributeValue(list, "FmtType");// 获取FmtType属性值
        int fmtTypeInt = retValueFromSP(
                "FmtType",
                fmtType,
                SystemParameter.FORMAT_XML_PARSE,
                "FORMAT_XML_PARSE");
        String signName = getAttributeValue(list, "SignName");// 获取SignName属性值
        String bitMapType = getAttributeValue(list, "BitMapType");// 获取BitMapType属性值
        int bitMapTypeInt = retValueFromSP(
                "BitMapType",
                bitMapType,
                SystemParameter.FORMAT_XML_PARSE,
                "FORMAT_XML_PARSE");
        String varityLen = getAttributeValue(list, "VarityLen");// 获取VarityLen属性值
        // Follows the same trimmed yes/no rule as Compress: " Yes " gives true, anything else
        // false.
        boolean varityLenBool = varityLen.trim().equalsIgnoreCase("yes");
        String lengthBytes = getAttributeValue(list, "LengthBytes");// 获取LengthBytes属性值
        // No default is applied: surrounding spaces are trimmed, so " 4 " gives 4, while empty or
        // non-numeric text throws NumberFormatException and ends the load.
        int lengthBytesInt = Integer.parseInt(lengthBytes.trim());
        String lengthDlmt = getAttributeValue(list, "LengthDlmt");// 获取LengthDlmt属性值
        // Kept as raw text here, whereas FileFmtXML converts its FileFmtType through
        // SystemParameter.FILEFMTTYPE.
        String fileFmtType = getAttributeValue(list, "FileFmtType");// 获取FileFmtType属性值
        String encoding = getAttributeValue(list, "EnCoding");// 获取Encoding属性值
        String comment = getAttributeValue(list, "Comment");// 获取Comment属性值
        String xmlType = getAttributeValue(list, "XMLType");// 获取XMLType属性值
        // XMLType is the one Format-level code read through the XMLTYPE table rather than
        // FORMAT_XML_PARSE.
        int xmlTypeInt = retValueFromSP(
                "XMLType",
                xmlType,
                SystemParameter.XMLTYPE,
                "XMLTYPE");
        String elemName = getAttributeValue(list, "ElemName");// 获取ElemName属性值
        String fileName = getStringValue(getSubNodeElement(list, "FileName"));// 获取FileName子节点值
        String filePath = getStringValue(getSubNodeElement(list, "FilePath"));// 获取FilePath子节点值
        String lengthParseExpr = getStringValue(getSubNodeElement(
                list,
                "LengthParseExpr"));
        String lengthBuildExpr = getStringValue(getSubNodeElement(
                list,
                "LengthBuildExpr"));
        String parseExpr = getStringValue(getSubNodeElement(list, "ParseExpr"));
        String buildExpr = getStringValue(getSubNodeElement(list, "BuildExpr"));
        Element nodeClass = getSubNodeElement(list, "NodeClass");
        String nodeClassName = getAttributeValue(nodeClass, "Name");// 获取节点类名
        String nodeClassDesc = getAttributeValue(nodeClass, "Desc");// 获取节点类描述
        // Both sub-elements are passed straight to the parsers, which call elementIterator on
        // them.
        Element itemList = getSubNodeElement(list, "ItemTab");// 获取ItemTab下面的键值序列
        // The list keeps the document order of the Item elements.
        ArrayList<FormatItem> items = parseFormatItem(itemList); // 调用parseFormatItem方法对该序列进行分析
        Element dataMapList = getSubNodeElement(list, "PlatElemMapTab");// 获取PlatElemMapTab下面的键值序列
        ArrayList<PlatElemMapItem> dataMap = parsePlatElemMapItem(dataMapList);// 调用parsePlatElemMapItem（）方法对该序列进行解析
        // 初始化Format对象的属性值
        format.setFmtName(name);
        format.setFmtDesc(desc);
        format.setiOType(ioTypeInt);
        format.setCompress(compressBool);
        format.setFmtType(fmtTypeInt);
        format.setSignName(signName);
        format.setBitMapType(bitMapTypeInt);
        format.setVarityLen(varityLenBool);
        format.setLengthBytes(lengthBytesInt);
        // LengthDlmt is read as raw text above and only passes through toASCII here, when it is
        // set.
        format.setLengthDlmt(toASCII(lengthDlmt,"LengthDlmt"));
        // Stored as the raw attribute text, without any SystemParameter conversion.
        format.setFileFmtType(fileFmtType);
        format.setEncoding(encoding);
        format.setComment(comment);
        format.setXmlType(xmlTypeInt);
        format.setElemName(elemName);
        format.setFilename(fileName);
        format.setFilePath(filePath);
        format.setLengthParseExpr(lengthParseExpr);
        format.setLengthBuildExpr(lengthBuildExpr);
        format.setParseExpr(parseExpr);
        format.setBuildExpr(buildExpr);
        format.setNodeClassName(nodeClassName);
        format.setNodeClassDesc(nodeClassDesc);
        format.setItemList(items);
        format.setDataMapList(dataMap);
        return format;

    }

    /**
     * Collects each PlatElemMap child, in document order, as a FmtElem/PlatElem pair. Repeated
     * pairs are not checked and appear twice, and a tab with no PlatElemMap children gives an
     * empty list.
     */
    private ArrayList<PlatElemMapItem> parsePlatElemMapItem(Element dataMapList) {
        PlatElemMapItem platElemMapItem = null;
        Iterator<?> itera = dataMapList.elementIterator("PlatElemMap");
        ArrayList<PlatElemMapItem> items = new ArrayList<PlatElemMapItem>();
        while (itera.hasNext()) {
            // A new object on each pass, so list entries never share state.
            platElemMapItem = new PlatElemMapItem();
            Element node = (Element) itera.next();
            if (node != null) {
                String fmtElem = getAttributeValue(node, "FmtElem");
                String platElem = getAttributeValue(node, "PlatElem");
                platElemMapItem.setFmtElem(fmtElem);
                platElemMapItem.setPlatElem(platElem);
                items.add(platElemMapItem);
            }
        }
        return items;
    }

    /**
     * Builds one FormatItem per Item child, in document order. Unlike FormXML, this method does
     * not check for repeated ElemName values. An ItemTab with no Item children gives an empty
     * list.
     */
    private ArrayList<FormatItem> parseFormatItem(Element itemList) {
        FormatItem formatItem = null;
        Iterator<?> itera = itemList.elementIterator("Item");
        ArrayList<FormatItem> items = new ArrayList<FormatItem>();
        while (itera.hasNext()) {
            // A new object on each pass, so list entries never share state.
            formatItem = new FormatItem();
            Element node = (Element) itera.next();
            if (node != null) {
                String itemType = getAttributeValue(node, "ItemType");// 获取ItemType属性值
                // Converted through the FORMAT_ITEM_PARSE table, the same table ItemAdj uses when
                // it is set below.
                int itemTypeInt = retValueFromSP(
                        "ItemType",
                        itemType,
                        SystemParameter.FORMAT_ITEM_PARSE,
                        "FORMAT_ITEM_PARSE");
                String itemSignName = getAttributeValue(node, "ItemSignName");// 获取ItemSignName属性值
                String itemIgnr = getAttributeValue(node, "ItemIgnr");// 获取ItemIgnr属性值
                boolean itemIgnrBoolean = itemIgnr.trim().equalsIgnoreCase("yes");
                String itemDesc = getAttributeValue(node, "ItemDesc");// 获取ItemDesc属性值
                String elementName = getAttributeValue(node, "ElemName"); // 获取ElemName属性值
                String itemDlmt = getAttributeValue(node,"ItemDlmt");// 获取ItemDlmt属性值
                // ItemDlmt and ItemFill replace their raw text with the toASCII result before they
                // are stored.
                itemDlmt = toASCII(itemDlmt, "ItemDlmt");
                String asciiFlag = getAttributeValue(node, "AsciiFlag");// 获取AsciiFlag属性值
                boolean asciiFlagBoolean = asciiFlag.trim().equalsIgnoreCase("yes");
                String decLocale = getAttributeValue(node, "DecLocale");// 获取DecLocale属性值
                // No default is applied: empty or non-numeric text throws NumberFormatException,
                // while trimming lets " 2 " become 2.
                int decLocaleInt = Integer.parseInt(decLocale.trim());
                String fixFlag = getAttributeValue(node, "FixFlag");// 获取FixFlag属性值
                boolean fixFlagBoolean = fixFlag.trim().equalsIgnoreCase("yes");
                String itemFill = getAttributeValue(node, "ItemFill");// 获取ItemFill属性值
                itemFill = toASCII(itemFill, "ItemFill");
                String itemAdj = getAttributeValue(node, "ItemAdj");// 获取ItemAdj属性值
                String lenDataFlag = getAttributeValue(node, "LenDataFlag");// 获取LenDataFlag属性值
                boolean lenDataFlagBoolean = lenDataFlag.trim().equalsIgnoreCase("yes");
                String lenDataBytes = getAttributeValue(node, "LenDataBytes");// 获取LenDataBytes属性值
                // Missing or empty LenDataBytes becomes 0 instead of failing parseInt; for example
                // "" becomes "0" and then 0, while " 3 " gives 3.
                if (StringTool.isNullOrEmpty(lenDataBytes)) {//没有指定该值，则设置其为0
                    lenDataBytes = "0";
                }
                int lenDataBytesInt = Integer.parseInt(lenDataBytes.trim());
                String subName = getAttributeValue(node, "SubName");// 获取SubName属性值
                String subNodeName = getAttributeValue(node, "SubNodeName");// 获取SubNodeName属性值
                // RecNum stays text and is stored as read; NotNull is turned into a boolean only
                // when it is set below.
                String recNum = getAttributeValue(node, "RecNum");// 获取RecNum属性值
                String notNull = getAttributeValue(node, "NotNull");
                String enCoding = getAttributeValue(node, "EnCoding");// 获取EnCoding属性值
                String cdataFlag = getAttributeValue(node, "CDATAFlag");// 获取CDATAFlag属性值
                boolean cdataFlagBoolean = cdataFlag.equalsIgnoreCase("yes");
                String buildNullTag = getAttributeValue(node, "BuildNullTag");// 获取BuildNullTag属性值
                boolean buildNullTagBoolean = buildNullTag.equalsIgnoreCase("yes");
                String isParentLevel = getAttributeValue(node, "IsParentLevel");// 获取IsParentLevel属性值
                boolean isParentLevelBoolean = isParentLevel.equalsIgnoreCase("yes");
                String constData = getStringValue(getSubNodeElement(
                        node,
                        "ConstData")); // 获取ConstData子节点
                String lengthExpr = getStringValue(getSubNodeElement(
                        node,
                        "LengthExpr"));// 获取LengthExpr子节点
                String itemParseExpr = getStringValue(getSubNodeElement(
                        node,
                        "ItemParseExpr"));// 获取ItemParseExpr子节点
                String itemBuildExpr = getStringValue(getSubNodeElement(
                        node,
                        "ItemBuildExpr"));// 获取ItemBuildExpr子节点
                String lenDataParseExpr = getStringValue(getSubNodeElement(
                        node,
                        "LenDataParseExpr"));// 获取LenDataParseExpr子节点
                String lenDataBuildExpr = getStringValue(getSubNodeElement(
                        node,
                        "LenDataBuildExpr"));// 获取LenDataBuildExpr子节点
                String subExpr = getStringValue(getSubNodeElement(node,
                        "SubExpr"));// 获取SubExpr子节点
                String beginTag = getStringValue(getSubNodeElement(node,
                        "BeginTag"));// 获取BeginTag子节点
                String endTag = getStringValue(getSubNodeElement(node, "EndTag"));// 获取EndTag子节点
                String platElemFlag = getAttributeValue(node, "PlatElemFlag");// 获取PlatElemFlag属性值
                boolean platElemFlagBoolean = platElemFlag.equalsIgnoreCase("yes");
                String tagName = getAttributeValue(node, "TagName");// 获取TagName属性值
                // 下面是设置FormatItem对象的属性值
                formatItem.setTagName(tagName);
                formatItem.setItemType(itemTypeInt);
                formatItem.setItemSignName(itemSignName);
                formatItem.setItemIgnr(itemIgnrBoolean);
                formatItem.setItemDesc(itemDesc);
                formatItem.setElemName(elementName);
                formatItem.setItemDlmt(itemDlmt);
                formatItem.setAsciiFlag(asciiFlagBoolean);
                formatItem.setDecLocale(decLocaleInt);
                formatItem.setFixFlag(fixFlagBoolean);
                formatItem.setItemFill(itemFill);
                // ItemAdj is read as text above and converted to its code here through
                // FORMAT_ITEM_PARSE.
                formatItem.setItemAdj(retValueFromSP(
                        "ItemAdj",
                        itemAdj,
                        SystemParameter.FORMAT_ITEM_PARSE,
                        "FORMAT_ITEM_PARSE"));
                formatItem.setLenDataFlag(lenDataFlagBoolean);
                formatItem.setLenDataBytes(lenDataBytesInt);
                formatItem.setSubName(subName);
                formatItem.setSubNodeName(subNodeName);
                formatItem.setRecNum(recNum);
                // Uses the trimmed yes/no rule: " yes " gives true, and empty gives false.
                formatItem.setNotNull(notNull.trim().equalsIgnoreCase("yes"));
                formatItem.setEnCoding(enCoding);
                formatItem.setCdataFlag(cdataFlagBoolean);
                formatItem.setConstData(constData);
                formatItem.setLengthExpr(lengthExpr);
                formatItem.setItemParseExpr(itemParseExpr);
                formatItem.setItemBuildExpr(itemBuildExpr);
                formatItem.setLenDataParseExpr(lenDataParseExpr);
                formatItem.setLenDataBuildExpr(lenDataBuildExpr);
                formatItem.setSubExpr(subExpr);
                formatItem.setBeginTag(beginTag);
                formatItem.setEndTag(endTag);
                formatItem.setPlatElemFlag(platElemFlagBoolean);
                formatItem.setBuildNullTag(buildNullTagBoolean);
                formatItem.setParentLevel(isParentLevelBoolean);
                // Only non-null nodes reach this add, so the list holds exactly one entry per Item
                // element read.
                items.add(formatItem); // 将FormatItem对象添加到序列当中
            }
        }
        return items;
    }

    @Override
    public void LoadDataToResPool() throws BaseException {
        if (formatHashMap.size() > 0) {
            // An empty map skips the merge; otherwise putAll replaces any resPool format with the
            // same name, so the last merge wins.
            resPool.getFormatHashMap().putAll(formatHashMap);
        }

    }


    @Override
    public void IsStratResPool() throws BaseException {
    }


    @Override
    public void init() throws BaseException {
        // LoadXmlFile runs first because loadData reads the doc it fills.
        LoadXmlFile(getPathfile());
        loadData();

    }


    @Override
    public void RefDataToResPool() throws BaseException {
        if (formatHashMap.size() > 0) {
            // Same merge as LoadDataToResPool.
            resPool.getFormatHashMap().putAll(formatHashMap);
        }

    }


    @Override
    public void bakDataToResPool() throws BaseException {
        if (formatHashMap.size() > 0) {
            // Same merge as LoadDataToResPool; all three ResPool entry points behave identically
            // here.
            resPool.getFormatHashMap().putAll(formatHashMap);
        }

    }

}
