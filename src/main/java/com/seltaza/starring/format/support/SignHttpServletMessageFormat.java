/*
 * Parses an HTTP servlet request into the data pool, driven by a sign configuration instead of
 * byte positions. initFormat must run first: it keeps the channel template as the base format,
 * loads the sign that the template names, and puts a rebuilt internal format into the FormatParam.
 * IOFParseFmt walks the base format's items in order. beforeParseItem turns each one into an
 * internal item by matching sign items on name, and parseItem and parseSimpleItem then read that
 * parameter's values from an HttpServletData buffer into FieldSDO fields under one CompSDO root.
 * The byte-array entry point builds that buffer from the request held by DtaInfo. The stream and
 * build entry points return 0 or null without reading their arguments.
 */
package com.seltaza.starring.format.support;

import com.seltaza.starring.buffer.IBuffer;
import com.seltaza.starring.buffer.support.HttpServletData;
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
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.format.FormatItem;
import com.seltaza.starring.struct.sign.Sign;
import com.seltaza.starring.struct.sign.SignItem;
import com.seltaza.starring.util.StringTool;

import java.io.InputStream;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 * <br><b>功能：</b>HTTP请求报文格式处理<br>
 * <b>用法：</b><br> 
 * <b>描述：</b>按签名配置解析HTTP请求参数<br>
 */

public class SignHttpServletMessageFormat extends BaseFormat implements
        IFormat, IBufferFormat {
    
    /**
     * 
     * <br><b>功能：</b>报文单一域<br>
     * <b>用法：</b><br> 
     *          ItemInfo item = new ItemInfo(); 单一域 
     *          subFormat  子格式名称
     *          item.item 元素本身
     */
    protected class ItemInfo {
        /**
         * Holds the sign-derived item built by beforeParseItem; IOFParseFmt and parseSubItem pass
         * only this item on to parseItem.
         */
        public FormatItem item = null;

        public String subFormat = null;
    }
    
    /**
     * <br><b>功能：</b>初始化格式<br>
     * <b>用法:</b><br> 
     *  初始化策略： 根据报文模板上的签名名称在签名配置中找到对应签名，
     *             以签名上配置的信息组织系统内部格式
     *             
     * @param formatParam 格式化参数类 
     */
    public void initFormat(FormatParam formatParam) {
        // The template is kept as the base format because the item loop in IOFParseFmt still
        // iterates its item list; only header-level settings are copied into the new format below.
        Format format = formatParam.getFormat();
        // 将传入格式模板作为渠道方实际定义格式备份
        formatParam.setBaseFormat(format);
        // 加载签名配置
        Sign sign = (Sign) PoolOperate.getResData(PoolOperate.SIGN,
                format.getSignName());
        // 将签名配置作为之后所有处理依据
        formatParam.setSign(sign);
        // 组织系统内部格式
        Format newFormat = new Format();
        newFormat.setBitMapType(format.getBitMapType());
        newFormat.setBuildExpr(format.getBuildExpr());
        newFormat.setComment(format.getComment());
        newFormat.setCompress(format.isCompress());
        // Element name and length settings come from the sign, not the template, so the pool
        // component that IOFParseFmt fills is the one the sign names.
        newFormat.setElemName(sign.getElemName());
        newFormat.setEncoding(format.getEncoding());
        newFormat.setFmtDesc(format.getFmtDesc());
        newFormat.setFmtName(format.getFmtName());
        newFormat.setFmtType(format.getFmtType());
        newFormat.setLengthBytes(sign.getLengthBytes());
        // No length delimiter is set and variable length is forced on, whatever the template says.
        newFormat.setLengthDlmt(null);
        newFormat.setLengthBuildExpr(sign.getLengthBuildExpr());
        newFormat.setLengthParseExpr(sign.getLengthParseExpr());
        newFormat.setParseExpr(format.getParseExpr());
        newFormat.setSignName(format.getSignName());
        newFormat.setVarityLen(true);
        // 以内部格式替换传入格式
        formatParam.setFormat(newFormat);
    }

    /**
     * <br><b>功能：</b>报文解析<br>
     * <b>用法:</b><br> 
     * @param iBuffer 报文数据缓冲区
     * @param encoding 编码集
     * @param parent 父字段，为空时解析到数据池组件
     * @param logger      日志管理
     * @param formatParam 格式化参数类 
     * @return 成功返回0，失败则抛出异常
     * @throws BaseException 异常 
     */
    public int IOFParseFmt(IBuffer iBuffer, String encoding, FieldSDO parent,
            FmtLog logger, FormatParam formatParam) throws BaseException {
        // 是否由本方法创建并写出格式日志
        boolean isLog = false;
        // 获取内部格式类
        Format format = formatParam.getFormat();
        // 获取数据池组件
        String epId = formatParam.getEpId();
        // 获取数据池组件组号
        int groupId = formatParam.getGroupId();
        // A logger is created only when the caller passes none. isLog then makes the finally block
        // write the log, and a logger supplied by the caller is left for the caller to write.
        if (logger == null) {
            formatParam.setLogger(new FmtLog(
                    2,
                    (String) EPOper.get(epId,
                            "__GDTA_FORMAT[0].__GDTA_SVCNAME[0]"),
                    format.getFmtName()));
            // 处理记录本次日志
            isLog = true;
        }
        else {
            formatParam.setLogger(logger);
        }
        try {
            // 计算解析表达式
            Expr.calc(format.getParseExpr(), epId, groupId);
            CompSDO root = null;
            // With a parent field, a fresh component named after the sign's element is appended to
            // the parent; otherwise the existing pool component for that element and group becomes
            // the root.
            if (parent != null) {
                root = new CompSDO(format.getElemName());
                parent.get().add(root);
            }
            else {
                root = EPOper.getCompSDO(epId, format.getElemName(), groupId);
            }
            // The data element definition is looked up once by the sign's element name and shared
            // by every item, so each field can find its DataElemItem.
            DataElement dataElemet = (DataElement) PoolOperate.getResData(
                    PoolOperate.DATAELEM, format.getElemName());
            ItemInfo itemInfo = null;
            // Items come from the base template in template order, and each is replaced by its
            // sign-derived version before parsing. A template item with no usable sign match
            // therefore aborts the whole parse.
            for (int i = 0; i < formatParam.getBaseFormat().getItemList()
                    .size(); i++) {
                itemInfo = beforeParseItem(formatParam.getBaseFormat()
                        .getItemList().get(i), formatParam);
                parseItem(itemInfo.item, dataElemet, iBuffer, encoding, root,
                        formatParam);
            }
            // fmtToPlat is given the base format, not the internal one, and only after every item
            // has been parsed.
            fmtToPlat(epId, groupId, formatParam.getBaseFormat());
        }
        catch (Exception e) {
            // Every failure, including BaseExceptions raised by items, is wrapped as 11000 with
            // the template's format name.
            throw new BaseException("11000", e, new Object[] { formatParam
                    .getBaseFormat().getFmtName() });
        }
        finally {
            // Runs on success and on failure. With a parent, the element is deleted from the pool
            // at group 0, and a log that this call created is written out.
            if (parent != null)
                EPOper.delete(epId, format.getElemName(), 0);
            if (isLog)
                formatParam.getLogger().writeFmtLog();
        }
        return 0;
    }
    /**
     * <br><b>功能：</b>单项域解析<br>
     * <b>用法:</b><br> 
     * @param item  域  
     * @param dataElem  元素
     * @param iBuffer 报文数据缓冲区
     * @param encoding 编码集
     * @param parent    字段组件               
     * @param formatParam 格式化参数类 
     * @throws BaseException 异常 
     */
    private void parseItem(FormatItem item, DataElement dataElem,
            IBuffer iBuffer, String encoding, CompSDO parent,
            FormatParam formatParam) throws BaseException {
        try {
            // beforeParseItem always sets FORMAT_ITEMTYPE_ITEM, so items built there take this
            // branch. Every other type raises 10004 with the type, and the outer catch rewraps any
            // failure as 11007 naming the element and sub node.
            if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_ITEM) {
                // An item-level encoding replaces the encoding for this item only, because the
                // parameter is a local copy and the caller's value is unchanged.
                if (!StringTool.isNullOrEmpty(item.getEnCoding())) {
                    try {
                        encoding = item.getEnCoding();
                    }
                    catch (Exception e) {
                        throw new BaseException("10004", new Object[] {
                                "encoding", item.getEnCoding() });
                    }
                }
                parseSimpleItem(item, dataElem, iBuffer, encoding, parent,
                        formatParam);
            }
            else if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_FMT) {
                throw new BaseException("10004", new Object[] { "ItemType",
                        item.getItemType() });
            }
            else if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_EXPR) {
                throw new BaseException("10004", new Object[] { "ItemType",
                        item.getItemType() });
            }
            else
                throw new BaseException("10004", new Object[] { "ItemType",
                        item.getItemType() });
        }
        catch (Exception e) {
            throw new BaseException("11007", e, new Object[] { item
                    .getElemName()
                    + "/" + item.getSubNodeName() });
        }
    }
   
    /**
     * <br><b>功能：</b>报文子格式解析<br>
     * <b>用法:</b><br> 
     * @param item  单项域
     * @param dataElem 元素
     * @param iBuffer 报文数据缓冲区 
     * @param encoding  编码集
     * @param parent 字段组件
     * @param formatParam 格式化参数类
     */
    private void parseSubItem(FormatItem item, DataElement dataElem,
            IBuffer iBuffer, String encoding, CompSDO parent,
            FormatParam formatParam) {
        // Parses each item of the sub format named by the item into the same parent, using the
        // current format's element definition instead of the dataElem argument. Each item still
        // goes through beforeParseItem, so sub-format items must also match sign items.
        String subName = item.getSubName();
        DataElement dataElemet = (DataElement) PoolOperate.getResData(
                PoolOperate.DATAELEM, formatParam.getFormat().getElemName());
        Format format = (Format) PoolOperate.getResData(PoolOperate.FORMAT,
                subName);
        ItemInfo itemInfo = null;
        for (int i = 0; i < format.getItemList().size(); i++) {
            itemInfo = beforeParseItem(
                    format.getItemList().get(i), formatParam);
            parseItem(itemInfo.item, dataElemet, iBuffer, encoding, parent,
                    formatParam);
        }
    }
 /**
  * <br><b>功能：</b>简单格式解析<br>
  * <b>用法:</b><br>
  * @param item  单项
  * @param dataElem 元素
  * @param iBuffer  报文缓冲区
  * @param encoding 编码集
  * @param parent   字段组件
  * @param formatParam 格式化参数类
  */
    private void parseSimpleItem(FormatItem item, DataElement dataElem,
            IBuffer iBuffer, String encoding, CompSDO parent,
            FormatParam formatParam) {
        String[] ascii = null;
        // 如果忽略此列，直接返回
        if (item.isItemIgnr()) {
            return;
        }
        // 如果此列有初始化变量，则初始化
        if (!StringTool.isNullOrEmpty(item.getConstData())) {
            // Constant data is an expression evaluated only for its effect on the pool. The item
            // then reads nothing from the request and logs nothing.
            Expr.calc(item.getConstData(), formatParam.getEpId(), formatParam
                    .getGroupId());
            return;
        }
        
        // The sign's element name must exist in the data element; otherwise 10004 is raised.
        DataElemItem dataElemItem = dataElem.getItemList().get(
                item.getElemName());
        if (dataElemItem == null)
            throw new BaseException("10004", new Object[] { "ElemName",
                    item.getElemName() });
        // Values are read only when the ascii flag is set; otherwise ascii stays null. The cast
        // needs an HttpServletData buffer, and any other buffer type fails and is reported as
        // 11007 by parseItem.
        if (item.isAsciiFlag())
            ascii = ((HttpServletData) iBuffer).getValue(item.getName());
        
        // 解析后操作
        parseItemDispose(item.getItemParseExpr(), formatParam);
        FieldSDO field = null;
        // A field already present under the same element name is reused, so repeated element names
        // share one field. Otherwise a new field is built from the data element item and attached
        // to the parent.
        if (parent.getItemList().containsKey(item.getElemName())) {
            field = parent.getItemList().get(item.getElemName());
        }
        else {
            field = new FieldSDO(dataElemItem);
            parent.set(item.getElemName(), field);
        }
        // With no values, slot 0 is set to null. With values, each one is passed to set in the
        // order getValue returned them.
        if (ascii == null) {
            field.set(null, 0);
        }
        else {
            for (String value : ascii)
                field.set(value);
        }
        // 启用格式化解析域日志记录方式
        if (ascii != null)
            formatParam.getLogger().itemFmtLog(
                    field.getElementName(),
                    item.getItemDesc(),
                    0,
                    field.getDataElemItem().getDataDict().getDataType(),
                    field.get().get(0),
                    0,
                    "",
                    field.getDataElemItem().getDataDict());
        else
            formatParam.getLogger().itemFmtLog(
                    field.getElementName(),
                    item.getItemDesc(),
                    0,
                    field.getDataElemItem().getDataDict().getDataType(),
                    field.get().get(0), 0, null,
                    field.getDataElemItem().getDataDict());

    }
    /**
     * <br><b>功能：</b>预处理<br>
     * <b>用法:</b><br>
     * @param inBuffer 数据缓冲区
     * @param formatParam 格式化参数类
     * @throws BaseException 异常
     */
    protected boolean beforeParse(IBuffer inBuffer, FormatParam formatParam)
            throws BaseException {
        // Starts each parse with a fresh empty processed map and always lets parsing continue.
        formatParam.setProccessed(new HashMap<>());
        return true;
    }
    
    /**
     * <br><b>功能：</b>预处理单项，按签名配置组织内部格式域<br>
     * <b>用法:</b><br>         
     */
    protected ItemInfo beforeParseItem(FormatItem item, FormatParam formatParam)
            throws BaseException {
        // The item is rebuilt from the first sign item whose sign name equals the template item's
        // name. Encoding, ignore flag, parse expression, notNull and constant data come from the
        // template, the rest from the sign.
        ItemInfo info = new ItemInfo();
        info.item = new FormatItem();
        for (SignItem sitem : formatParam.getSign().getItemList()) {
            if (!sitem.getItemSignName().equals(item.getName()))
                continue;
            info.item.setItemSignName(item.getName());
            info.item.setElemName(sitem.getElemName());
            info.item.setAsciiFlag(sitem.isAsciiFlag());
            // decLocale must be a numeric string. A null or non-numeric value makes parseInt
            // throw, and IOFParseFmt wraps that as 11000.
            info.item.setDecLocale(Integer.parseInt(sitem.getDecLocale()));
            info.item.setEnCoding(item.getEnCoding());
            info.item.setItemBuildExpr(sitem.getBuildExpr());
            info.item.setItemDesc(sitem.getItemDesc());
            info.item.setItemIgnr(item.isItemIgnr());
            info.item.setItemParseExpr(item.getItemParseExpr());
            info.item.setItemSignName(sitem.getItemSignName());
            info.item.setItemType(SystemParameter.FORMAT_ITEMTYPE_ITEM);
            info.item.setNotNull(item.isNotNull());
            info.item.setConstData(item.getConstData());
            break;
        }
        // An empty or null element name, whether no sign item matched or the matching one has
        // none, raises 10004 before the item is parsed.
        if (StringTool.isNullOrEmpty(info.item.getElemName()))
            throw new BaseException("10004", new Object[] { "ElemName", "null" });
        return info;
    }
    /**
     * <br><b>功能：</b>报文组装<br>
     * <b>用法:</b><br> 
     * @param encoding 编码集
     * @param root 数据池组件           
     * @param formatParam 格式化参数类
     * @return 数据缓冲区
     * @throws BaseException 异常
     */
    public IBuffer IOFBuildFmt(String encoding, CompSDO root,
            FormatParam formatParam) throws BaseException {
        return null;
    }
    // 从当前请求中读取参数进行解析，忽略传入的字节数据
    public int IOFParseFmt(byte[] buffer, int offset, int length,
            FormatParam formatParam) throws BaseException {
        // Values are parsed with a null encoding and no parent, straight into the pool component
        // for the sign's element. If formatParam carries no logger, IOFParseFmt creates one and
        // writes it itself.
        HttpServletRequest request = (HttpServletRequest) DtaInfo
                .getInstance().getRequest();
        IBuffer iBuffer = new HttpServletData(request);
        return IOFParseFmt(iBuffer, null, null, formatParam.getLogger(),
                formatParam);
    }

    public int IOFParseFmt(byte[] buffer, int offset, int length, FmtLog logger,
            FormatParam formatParam) throws BaseException {
        return 0;
    }

    public int IOFParseFmt(InputStream input, FormatParam formatParam)
            throws BaseException {
        return 0;
    }

    public int IOFParseFmt(InputStream input, FmtLog logger,
            FormatParam formatParam) throws BaseException {
        return 0;
    }

    public byte[] IOFBuildFmt(FormatParam formatParam) throws BaseException {
        return null;
    }

    public byte[] IOFBuildFmt(FmtLog logger, FormatParam formatParam)
            throws BaseException {
        return null;
    }

    public boolean checkFormat(FormatParam formatParam) {
        return true;
    }

    private IBuffer parseItemDispose(String expr, FormatParam formatParam)
            throws BaseException {
        IBuffer buffer = null;
        // An empty expression skips evaluation. Otherwise the result is cast to byte[], so the
        // expression must yield a byte array or null.
        if (StringTool.isNullOrEmpty(expr))
            return null;
        String epId = formatParam.getEpId();
        int groupId = formatParam.getGroupId();
        byte[] data = (byte[]) Expr.calc(expr, epId, groupId);
        return buffer;
    }

}
