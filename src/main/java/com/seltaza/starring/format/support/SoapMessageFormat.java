/*
 * Maps SOAP messages to and from the platform's CompSDO/FieldSDO data, driven by configured Format
 * items and DataElement definitions. Parsing reads the bytes through SAAJ and fills a header
 * CompSDO kept in EP storage. It then walks the body recursively through parseSoapStruct,
 * parseSubItem and parseSimpleItem before calling fmtToPlat. Building runs platToFmt, then
 * buildSOAPHeader and buildSOAPBody with the recursive buildSOAPStruct, buildSubItem and
 * buildSimpleItem, and serialises the message. Namespace, prefix, binding and DTA role come from
 * the global config map or from DTA parameters overridden by the service. Methods share state
 * through formatParam, whose current Format is swapped during recursion, and through EPOper keys
 * such as the service name and __ITEMDATA.
 */
package com.seltaza.starring.format.support;

import com.seltaza.starring.buffer.IBuffer;
import com.seltaza.starring.buffer.support.BufferInputStream;
import com.seltaza.starring.buffer.support.InputStreamBuffer;
import com.seltaza.starring.buffer.support.LinkedByteBuffer;
import com.seltaza.starring.buffer.support.ReadonlyByteBuffer;
import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.datapool.SDO;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.format.IFormat;
import com.seltaza.starring.format.IFormatRegister;
import com.seltaza.starring.log.FmtLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.format.FormatItem;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.StringTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

/**
 * Unqualified calls with no definition in this class, such as fmtToPlat, platToFmt, formatAscii,
 * subItemNameDispose and the shorter parseSubItem and buildSubItem overloads, resolve to inherited
 * members.
 */
public class SoapMessageFormat extends BaseFormat implements IFormat{
    private static final String SOAP_START = "_SOAP_START_";
    /**
     * Namespace of the xsi:type attribute that parseSoapStruct checks against the configured
     * prefix and element name.
     */
    private static final String NAMESPACE_XSI = "http://www.w3.org/2001/XMLSchema-instance";
    /**
     * Fallback encoding used whenever a Format has none; it is read once when the class loads, so
     * later changes to the file.encoding property are not seen.
     */
    private static final String SYS_ENCODING = System.getProperty("file.encoding");
    
    /**
     * Passing a null logger makes the five-argument variant create its own FmtLog and write it
     * when parsing ends.
     */
    @Override
    public int IOFParseFmt(byte[] data, int dataOfs, int dataLen, FormatParam formatParam) throws BaseException {
        return IOFParseFmt(data,dataOfs,dataLen,null,formatParam);
    }
    /**
     * Byte-array entry point: optionally rewrites the message with the format's parse expression,
     * then delegates to the stream variant.
     */
    @Override
    public int IOFParseFmt(byte[] data, int dataOfs, int dataLen, FmtLog logger, FormatParam formatParam) throws BaseException {
        Format fmtCtl = formatParam.getFormat();
        String epId = formatParam.getEpId();
        int groupId = formatParam.getGroupId();
        // With a parse expression configured, the expression may replace the raw message before
        // SOAP parsing; without one the slice is parsed as it is.
        if(!StringTool.isNullOrEmpty(fmtCtl.getParseExpr())){
            // Copy to a zero-based array so the expression sees exactly the message bytes in
            // __ITEMDATA. A non-zero offset or trailing bytes would otherwise leak the surrounding
            // buffer into it.
            if(dataOfs != 0 || dataLen != data.length) {
                byte[] tmp = new byte[dataLen];
                System.arraycopy(data, dataOfs, tmp, 0, dataLen);
                data = tmp;
            }
            // The expression reads the message from these EP keys of the current group, so they
            // must be set before Expr.calc runs.
            EPOper.put(epId,"__GDTA_FORMAT["+groupId+"].__ITEMDATA["+0+"]", data);
            EPOper.put(epId,"__GDTA_FORMAT["+groupId+"].__ITEMDATA_LENGTH["+0+"]", data.length);
            // A non-null byte[] result from the expression becomes the message that is actually
            // parsed.
            byte[] tmp = (byte[]) Expr.calc(fmtCtl.getParseExpr(), epId,groupId);
            if(tmp != null) {
                IOFParseFmt(new ByteArrayInputStream(tmp, 0, tmp.length),logger,formatParam);
                // The original dataLen is returned, not the length of the rewritten bytes, so a
                // caller advances past exactly the input it supplied; e.g. 300 input bytes
                // rewritten to 250 still report 300.
                return dataLen;
            }
            // A null result falls back to the original bytes, already copied to offset zero when
            // the slice did not cover the whole array.
            return IOFParseFmt(new ByteArrayInputStream(data, 0, dataLen),logger,formatParam);
        }
        // Without an expression the caller's offset and length are used directly, with no copy.
        return IOFParseFmt(new ByteArrayInputStream(data, dataOfs, dataLen),logger,formatParam);
    }
    
    /**
     * Delegates with a null logger, so the stream variant owns and writes its log.
     */
    @Override
    public int IOFParseFmt(InputStream inputStream, FormatParam formatParam) throws BaseException {
        return IOFParseFmt(inputStream,null,formatParam);
    }

    @Override
    public int IOFParseFmt(InputStream inputStream, FmtLog fmtLogger, FormatParam formatParam) throws BaseException {
        Format fmtCtl = formatParam.getFormat();
        String epId = formatParam.getEpId();
        int groupId = formatParam.getGroupId();
        BaseException err = null;
        // The stream is wrapped so the number of bytes SAAJ consumed can be reported as the return
        // value.
        IBuffer internalBuffer = new InputStreamBuffer(inputStream);
        boolean isLog = false;
        // A logger created here is owned by this call and written in the finally block; a
        // caller-supplied logger is only installed on formatParam and left for the caller to
        // write.
        if(fmtLogger == null) {
            formatParam.setLogger(new FmtLog(2, (String) EPOper.get(epId, "__GDTA_FORMAT[0].__GDTA_SVCNAME[0]"),
                    fmtCtl.getFmtName()));
            isLog = true;
        }
        else{
            formatParam.setLogger(fmtLogger);
        }
        // The resolved encoding is used to turn element text into bytes for deserialisation, not
        // to decode the XML, which SAAJ reads from the stream itself.
        String encoding = fmtCtl.getEncoding();
        if(StringTool.isNullOrEmpty(encoding)) {
            encoding = SYS_ENCODING;
        }
        try {
            BufferInputStream streamBuffer = new BufferInputStream(internalBuffer);
            MessageFactory mf=MessageFactory.newInstance();
            // MessageFactory.newInstance gives the default SOAP 1.1 factory; the message is read
            // from the buffer-backed stream with empty MIME headers.
            SOAPMessage message=mf.createMessage(new MimeHeaders(), streamBuffer);
            SOAPPart soapPart=message.getSOAPPart();
            SOAPEnvelope soapEnvelope=soapPart.getEnvelope();
            SOAPHeader soapHeader=soapEnvelope.getHeader();
            // The header is parsed before the body because, for RPC binding, parseSoapHeader
            // writes the service name that parseSoapBody then requires.
            parseSoapHeader(soapHeader);
            SOAPBody soapBody=soapEnvelope.getBody();
            parseSoapBody(soapBody ,encoding ,formatParam );
            // fmtToPlat runs only after the whole body has been parsed into the group's CompSDO.
            fmtToPlat(epId ,groupId ,fmtCtl);
        }catch (BaseException e) {
            throw e ;
        }catch (Exception e) {
            throw new BaseException("11000", e ,fmtCtl .getFmtName());
        }finally {
            if (isLog ) 
                formatParam.getLogger().writeFmtLog();
        }
        // Returns the length the wrapping buffer reports after SAAJ has read from it.
        return internalBuffer.getLength() ;
    }
    
    /**
     * Fills the header CompSDO named by __SOAP_HEAD from the SOAP header, taking the EP id from
     * DtaInfo rather than from formatParam.
     */
    protected void parseSoapHeader(SOAPHeader soapHeader) throws BaseException {
        String nameSpace = "";
        String nameSpaceNS = "";
        DtaInfo dtaInfo = DtaInfo.getInstance();
        String epId = dtaInfo.getTpId();
        String headElemName = (String) EPOper.get(epId, "__GDTA_FORMAT[0].__SOAP_HEAD");
        // Without a configured header data element the SOAP header is ignored entirely.
        if(StringTool.isNullOrEmpty(headElemName)){
            return;
        }
        String serviceId = (String) EPOper.get(epId, "__GDTA_FORMAT[0].__GDTA_SVCNAME[0]");
        // The service name must already be present in EP storage even though RPC binding may
        // overwrite it below.
        if(StringTool.isNullOrEmpty(serviceId)) {
            throw new BaseException("11008", "__GDTA_FORMAT[0].__GDTA_SVCNAME[0]");
        }
        String soapBinding = "";
        // DTA type 2 takes namespace URI and prefix from the global config map, and both are
        // required; any other type starts from DTA parameters and lets non-empty service settings
        // override them.
        if(dtaInfo.getDtaType() == 2) {
            //应用报文
            nameSpace = ResPool.configMap.get("nameSpace");
            if(StringTool.isNullOrEmpty(nameSpace)) {
                throw new BaseException("10000","soap报文解析失败，etc下config文件未设置nameSpace");
            }
            nameSpaceNS = ResPool.configMap.get("nameSpaceNS");
            if(StringTool.isNullOrEmpty(nameSpaceNS)) {
                throw new BaseException("10000","soap报文解析失败，etc下config文件未设置nameSpaceNS");
            }
        }else {
            //交易配置
            DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
            nameSpace = dta.getDtaParm().getNameSpace();
            nameSpaceNS = dta.getDtaParm().getNameSpaceNS();
            soapBinding = dta.getDtaParm().getSoapBinding();
            // Since an empty service name threw above, this service override applies whenever the
            // DTA path is taken; the service is looked up by DtaInfo's service name, not by the EP
            // value.
            if(!StringTool.isNullOrEmpty(serviceId)) {
                //服务配置
                Service service = (Service) PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, dtaInfo.getSvcName());
                if(!StringTool.isNullOrEmpty(service.getNameSpace())) {
                    nameSpace = service.getNameSpace();
                }
                if(!StringTool.isNullOrEmpty(service.getNameSpaceNS())) {
                    nameSpaceNS = service.getNameSpaceNS();
                }
                // The service's binding replaces the DTA binding only when the service is marked
                // as WSDL.
                if(service.isWsdl()) {
                    soapBinding = service.getSoapBinding();
                }
            }
        }
        SOAPElement soapElement = null;
        DataElement dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, headElemName);
        // For RPC binding ("R") the header fields sit under a wrapper element whose local name is
        // taken as the service name; otherwise they are direct children of the header.
        if(soapBinding.equals("R"))
        {
            Iterator<Object> it = soapHeader.getChildElements();
            while(it.hasNext())
            {
                Object object = it.next();
                // Text and other non-element children are skipped, and the break below means only
                // the first element child is used.
                if(object instanceof SOAPElement)
                {
                    soapElement = (SOAPElement) object;
                    
                    TrcLog.log("svccode.log", soapElement.getElementName().getLocalName());
                    
                    //需要解析出服务名设置
                    EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME[0]", soapElement.getElementName().getLocalName());
                    
                    break;
                }
            }
            
        }
        else
        {
            soapElement = soapHeader;
        }
        //将header头的内容转换到CompSDO
        CompSDO compSDO = SDO.getCompSDO(dataElement.getName()); 
        EPOper.put(dtaInfo.getTpId(), dataElement.getName()+"["+0+"]", compSDO);//将报文头组织到临时存储区，供数据步骤使用
        parseHeaderStruct(soapElement,compSDO,dataElement, nameSpace, nameSpaceNS);
    }
    
    /**
     * Chooses the SOAP element that holds the body fields and starts the recursive parse of the
     * top-level format into the group's CompSDO.
     */
    protected void parseSoapBody(SOAPBody soapBody ,String encoding ,FormatParam formatParam) throws BaseException {
        //服务名设置
        String epId = formatParam.getEpId();
        String serviceId = (String) EPOper.get(epId, "__GDTA_FORMAT[0].__GDTA_SVCNAME[0]");
        if(StringTool.isNullOrEmpty(serviceId)) {
            throw new BaseException("11008", "__GDTA_FORMAT[0].__GDTA_SVCNAME[0]");
        }
        
        DtaInfo dtaInfo = DtaInfo.getInstance();
        String nameSpace = "";
        String nameSpaceNS = "";
        String soapBinding = "";
        boolean isHavePrefix = false;
        // Configuration is resolved as in parseSoapHeader, plus the prefix flag: DTA type 2 always
        // uses the prefix, otherwise the DTA value applies unless a WSDL service supplies its own.
        if(dtaInfo.getDtaType() == 2) {
            //应用报文
            nameSpace = ResPool.configMap.get("nameSpace");
            if(StringTool.isNullOrEmpty(nameSpace)) {
                throw new BaseException("10000","soap报文解析失败，etc下config文件未设置nameSpace");
            }
            nameSpaceNS = ResPool.configMap.get("nameSpaceNS");
            if(StringTool.isNullOrEmpty(nameSpaceNS)) {
                throw new BaseException("10000","soap报文解析失败，etc下config文件未设置nameSpaceNS");
            }
            isHavePrefix = true;
        }else {
            //交易配置
            DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
            nameSpace = dta.getDtaParm().getNameSpace();
            nameSpaceNS = dta.getDtaParm().getNameSpaceNS();
            soapBinding = dta.getDtaParm().getSoapBinding();
            isHavePrefix = dta.getDtaParm().getIsHavePrefix();
            
            if(!StringTool.isNullOrEmpty(serviceId)) {
                //服务配置
                Service service = (Service) PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, dtaInfo.getSvcName());
                if(!StringTool.isNullOrEmpty(service.getNameSpace())) {
                    nameSpace = service.getNameSpace();
                }
                if(!StringTool.isNullOrEmpty(service.getNameSpaceNS())) {
                    nameSpaceNS = service.getNameSpaceNS();
                }
                if(service.isWsdl()) {
                    soapBinding = service.getSoapBinding();
                    isHavePrefix = service.isHavePrefix();
                }
            }
        }
        // Records the resolved prefix choice on formatParam for the later steps that share this
        // object.
        formatParam.setBuilderPrefix(isHavePrefix);
        SOAPElement structElement = null;
        
        // RPC binding parses the first element child of Body, the operation wrapper; document
        // binding reads the fields straight from Body.
        if(soapBinding.equals("R"))
        {
            Iterator<Object> it = soapBody.getChildElements();
            while(it.hasNext())
            {
                Object object = it.next();
                if(object instanceof SOAPElement)
                {
                    structElement = (SOAPElement) object;
                    break;
                }
            }
        }
        else
        {
            structElement = soapBody;
        }
        
        // A null parent makes parseSoapStruct fill the group's top-level CompSDO in EP storage
        // instead of appending a new one.
        parseSoapStruct(structElement ,null ,encoding ,formatParam, nameSpace, nameSpaceNS);
    }
    /**
     *
     * @param pareElement 父节点
     * @param elemName 子节点
     * @param formatParam 
     * @param nameSpace 
     * @param nameSpaceNS 
     * @return 子节点
     */
    protected Iterator<SOAPElement> getChildSoapElement(SOAPElement pareElement, String elemName, FormatParam formatParam, String nameSpace, String nameSpaceNS) {
        //优先取不带命名空间的子节点
        Iterator<SOAPElement>  iter = pareElement.getChildElements(new QName(elemName));
        // A match without a namespace wins, so an unqualified element takes precedence over a
        // qualified one with the same local name.
        if(iter.hasNext()){
            return iter;
        }
        //其次取带默认命名空间的子节点
        iter = pareElement.getChildElements( new QName(nameSpace,elemName)  );
        if(iter.hasNext()){
            return iter;
        }
        //取配置前缀的子节点
        iter = pareElement.getChildElements( new QName(nameSpace,elemName,nameSpaceNS)  );
        if(iter.hasNext()){
            return iter;
        }        
        // When no lookup matches, the last, empty iterator is returned rather than null, so
        // callers looping on hasNext simply see zero elements.
        return iter;
    }
    
    /**
     * 根据配置的dataElement结构，获取报文头放入compSDO
     * @param soapElement
     * @param compSDO
     * @param dataElement
     * @param nameSpace 
     * @param nameSpaceNS 
     * @throws BaseException 
     */
    protected void parseHeaderStruct(SOAPElement soapElement, CompSDO compSDO, DataElement dataElement, String nameSpace, String nameSpaceNS) throws BaseException {
        DtaInfo dtaInfo = DtaInfo.getInstance();
        // Items are visited in the map's iteration order; each one gets a FieldSDO set on compSDO
        // even when the header has no matching element, so absent entries appear as empty fields.
        for (Iterator<Map.Entry<String, DataElemItem>> iterator = dataElement.getItemList().entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, DataElemItem> e = iterator.next();
            String key = e.getKey();
            try {
                DataElemItem value = e.getValue();
                // A nested structure item is filled by parseHeaderSubItem with one CompSDO per
                // matching element; its sub DataElement is looked up only when at least one
                // element matches.
                if(value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
                    FieldSDO fieldSDO = new FieldSDO(value);
                    Iterator<SOAPElement> subSoapIterator = getChildSoapElement(soapElement, key, null, nameSpace, nameSpaceNS);
                    if(null != subSoapIterator && subSoapIterator.hasNext()) {
                        DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, value.getTypeName());
                        parseHeaderSubItem(subSoapIterator,fieldSDO,subDataElement, nameSpace, nameSpaceNS);
                    }
                    compSDO.set(key, fieldSDO);
                }
                else if(value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
                    // A simple item collects the text of every matching element by position; e.g.
                    // three matching elements give values at indexes 0, 1 and 2.
                    FieldSDO fieldSDO = new FieldSDO(value);
                    int i = 0;
                    Iterator<SOAPElement> subSoapIterator = getChildSoapElement(soapElement, key, null, nameSpace, nameSpaceNS);
                    while(null != subSoapIterator && subSoapIterator.hasNext()) {
                        SOAPElement subSoapElement = subSoapIterator.next();
                        fieldSDO.set(subSoapElement.getValue(), i++); 
                    }
                    compSDO.set(key, fieldSDO);
                }
            } catch (Exception ex) {
                // Any exception, including a BaseException from a nested step, is wrapped as 16020
                // naming the DTA, the service and the item key.
                throw new BaseException("16020", ex, dtaInfo.getDtaName(), dtaInfo.getSvcName(), key);
            }
        }
    }
    
    /**
     * Parses one SOAP element against the format currently held in formatParam, so callers must
     * set that format before calling.
     */
    protected void parseSoapStruct(SOAPElement structElement ,FieldSDO parent ,String encoding ,FormatParam formatParam, String nameSpace, String nameSpaceNS) throws BaseException {
        Format fmtCtl = formatParam.getFormat();
        String epId = formatParam.getEpId();
        int groupId = formatParam.getGroupId();
        DataElement dataElem = (DataElement)PoolOperate.getResData(PoolOperate.DATAELEM, fmtCtl.getElemName());
        // An xsi:type attribute, when present, must equal prefix:elementName; e.g. with prefix
        // "ns" and element "Acct", "ns:Acct" passes and "tns:Acct" throws 11013. A missing
        // attribute is accepted.
        String type = structElement.getAttributeValue(new QName(NAMESPACE_XSI, "type"));
        if(!StringTool.isNullOrEmpty(type) && !type.equals(nameSpaceNS+":"+dataElem.getElementName())) {
            throw new BaseException("11013", type, nameSpaceNS+":"+dataElem.getElementName());
        }
        
        CompSDO struct = null;
        // Nested calls append a new CompSDO to the parent field's list, one per SOAP element; the
        // top-level call fills the group's CompSDO held in EP storage.
        if(parent != null) {
            struct = new CompSDO(fmtCtl.getElemName());
            parent.get().add(struct);
        }
        else {
            struct = EPOper.getCompSDO(epId, fmtCtl.getElemName(), groupId);
        }
        
        BaseException err = null;
        for(FormatItem item :fmtCtl.getItemList()) {
            // Ignored items are skipped before any lookup, so they need no matching DataElement
            // entry.
            if(item.isItemIgnr()) {
                continue;
            }
            try {
                if(item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_ITEM) {
                    DataElemItem elemItem = dataElem.getItemList().get(item.getElemName());
                    // A simple item's name must exist in the DataElement, otherwise 10004 is
                    // thrown.
                    if(elemItem == null) {
                        throw new BaseException("10004", "DataElemItem", item.getElemName());
                    }
                    parseSimpleItem(structElement ,elemItem ,item ,struct ,encoding ,formatParam, nameSpace, nameSpaceNS);
                }
                else if(item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_FMT) {
                    // A parent-level sub format reads its fields from this same SOAP element
                    // rather than from a child, storing them in the field named by the sub node
                    // name; formatParam's format is swapped for the call and restored afterwards.
                    if(item.isParentLevel()) {
                        Format fmt = formatParam.getFormat();
                        Format subFmt = (Format) PoolOperate.getResData(PoolOperate.FORMAT, item.getSubName());
                        formatParam.setFormat(subFmt); 
                        formatParam.setFormatName(subFmt.getName());
                        FieldSDO fieldSDO = (FieldSDO) struct.getFieldSDO(item.getSubNodeName());
                        parseSoapStruct(structElement,fieldSDO,encoding,formatParam, nameSpace, nameSpaceNS);
                        //如果子结构中全为空进行过滤
                        if(null != fieldSDO && !fieldSDO.get().isEmpty()){
                            struct.set(fieldSDO.getElementName(), fieldSDO);
                        }
                        formatParam.setFormat(fmt); 
                        formatParam.setFormatName(fmt.getName());
                        continue;
                    }
                    // Other sub formats describe child elements, parsed by parseSubItem into a
                    // field that must be declared in the DataElement.
                    DataElemItem elemItem = dataElem.getItemList().get(item.getSubNodeName());
                    if(elemItem == null) {
                        throw new BaseException("10004", "DataElemItem", item.getSubNodeName());
                    }
                    parseSubItem(structElement ,elemItem ,item ,struct ,encoding ,formatParam, nameSpace, nameSpaceNS);
                }
                else {
                    // The remaining item type picks its sub format by evaluating an expression at
                    // run time.
                    Format subFormat = (Format) PoolOperate.getResData(PoolOperate.FORMAT
                            ,(String)Expr.calc(item.getSubExpr(), formatParam.getEpId(),formatParam.getGroupId()));
                    Format fmt = formatParam.getFormat();
                    formatParam.setFormat(subFormat);
                    
                    DataElement dataElement = (DataElement)PoolOperate.getResData(PoolOperate.DATAELEM, subFormat.getElemName());
                    // The item is cloned before its sub name and node name are set, so those
                    // changes go to the clone rather than to the format's own item.
                    item = (FormatItem) item.objectClone();
                    item.setSubName(subFormat.getName());
                    item.setSubNodeName(dataElement.getXmlNodeName());
                    
                    // A DataElemItem is built here to describe the chosen sub structure as an
                    // array element named after its XML node, since the DataElement declares no
                    // entry for it.
                    DataElemItem elemItem = new DataElemItem();
                    elemItem.setItemDesc(dataElement.getElementDesc());
                    elemItem.setItemType(SystemParameter.ELEM_ITEMTYPE_DATAELEM);
                    elemItem.setTypeName(dataElement.getName());
                    elemItem.setArray(true);
                    elemItem.setNodeType(1);
                    elemItem.setSecurity(false);
                    elemItem.setItemName(dataElement.getXmlNodeName());
                    
                    // The DataElement is cloned before the new entry is added and attached to
                    // struct; later items of this loop then look up their entries in the clone.
                    dataElem = (DataElement) dataElem.objectClone();
                    dataElem.getItemList().put(dataElement.getXmlNodeName(), elemItem);
                    struct.setElemStruct(dataElem);
                    
                    parseSubItem(structElement, elemItem, item, struct, encoding, formatParam, nameSpace, nameSpaceNS);
                    
                    // Restores the outer format, which parseSubItem leaves set to the sub format.
                    formatParam.setFormat(fmt);
                }
            }catch (BaseException e) {
                throw e;
            }catch (Exception e) {
                // Non-BaseException failures are wrapped as 11007 with the element and sub node
                // names of the failing item.
                throw new BaseException("11007", e ,item.getElemName()+"/"+item.getSubNodeName());
            }
        }
    }
    
    /**
     * Parses every child element matching a sub-format item, one CompSDO per element, into a new
     * FieldSDO stored under the sub node name, and checks how many occurred.
     */
    protected void parseSubItem(SOAPElement structElement ,DataElemItem elemItem ,FormatItem item ,CompSDO struct ,String encoding ,FormatParam formatParam, String nameSpace, String nameSpaceNS) throws BaseException {
        int subIndex = 0 ;
        int subSize = -1 ;
        // A record-count field, when named, must be a non-array simple field of short or int type
        // that already holds a non-negative value; that value is the number of elements expected.
        if(!StringTool.isNullOrEmpty(item.getRecNum())) { 
            FieldSDO rowNumField = struct.getItemList().get(item.getRecNum());
            if(rowNumField == null || rowNumField.isArray() || rowNumField.getDataElemItem().getItemType() != SystemParameter.ELEM_ITEMTYPE_DATADICT
                    || (rowNumField.getDataElemItem().getDataDict().getDataType() != SystemParameter.DSHORT
                    && rowNumField.getDataElemItem().getDataDict().getDataType() != SystemParameter.DINT)) {
                throw new BaseException("10004", "RecNum", item.getRecNum());
            }
            if(rowNumField.get().isEmpty()) {
                throw new BaseException("11008", item.getRecNum());
            }
            if(rowNumField.getDataElemItem().getDataDict().getDataType() == SystemParameter.DSHORT) {
                subSize = (Short)rowNumField.get().get(0);
            }
            else {
                subSize = (Integer)rowNumField.get().get(0);
            }
            if(subSize < 0) {
                throw new BaseException("10004", "RecNum", subSize);
            }
        }
        
        IFormatRegister formatRegister = formatParam.getFormatRegister();
        String epId = formatParam.getEpId();
        int groupId = formatParam.getGroupId();
        // The registry resolves the implementation for formatParam's current format, still the
        // enclosing one here; it must be this class because the loop calls parseSoapStruct on it
        // directly.
        IFormat subFmt = formatRegister.getFormat(formatParam);
        if(!(subFmt instanceof SoapMessageFormat)) {
            throw new BaseException("11014", subFmt.getClass().getName(), "SoapMessageFormat");
        }
        
        FieldSDO field = new FieldSDO(elemItem);
        Iterator<SOAPElement> iterator = null;
        // A configured tag name overrides the sub node name as the element name to look for.
        if(StringTool.isNullOrEmpty(item.getTagName())) {
            iterator = getChildSoapElement(structElement, item.getSubNodeName(), formatParam, nameSpace, nameSpaceNS);
        }else {
            iterator = getChildSoapElement(structElement, item.getTagName(), formatParam, nameSpace, nameSpaceNS);
        }
        while(iterator.hasNext())
        {
            SOAPElement subStruct = iterator.next();
            formatParam.getLogger().inSub(item.getSubName(), subIndex);
            Format format = (Format) PoolOperate.getResData(PoolOperate.FORMAT,item.getSubName());
            // formatParam is switched to the sub format for each element and is not switched back
            // here; parseSoapStruct keeps its own local copy of the outer format for its loop.
            formatParam.setFormat(format);
            ((SoapMessageFormat) subFmt).parseSoapStruct(subStruct, field, encoding ,formatParam, nameSpace, nameSpaceNS);
            formatParam.getLogger().outSub();
            subIndex++;
        }
        
        // Array items must match the record count when one was given, e.g. a count of 2 with 3
        // elements throws 11002(2, 3); without a count any number is accepted. Non-array items
        // accept zero or one element.
        if(elemItem.isArray()) {
            if(subSize != -1 && subIndex != subSize) {
                throw new BaseException("11002", subSize, subIndex);
            }
        }
        else {
            if(subIndex != 0 && subIndex != 1) {
                throw new BaseException("11002", 1, subIndex);
            }
        }
        // No matching element throws 11008 unless the item's isNotNull flag is set.
        if(subIndex == 0) {
            if(!item.isNotNull()) {
                throw new BaseException("11008", item.getSubNodeName());
            }
        }
        // The field is stored even when no element matched.
        struct.set(item.getSubNodeName(), field);
    }

    /**
     *  递归本地参数类型，根据报文配置解析soap报文头结构
     * @param iterator
     * @param fieldSDO
     * @param dataElement
     * @param nameSpace 
     * @param nameSpaceNS 
     * @throws BaseException 
     */
    protected void parseHeaderSubItem(Iterator<SOAPElement> iterator, FieldSDO fieldSDO, DataElement dataElement, String nameSpace, String nameSpaceNS) throws BaseException {
        // Each matching element gets a new CompSDO appended to fieldSDO and filled from the
        // DataElement's items, recursing for nested structures.
        while(iterator.hasNext()) {
            SOAPElement soapElement = iterator.next();
            CompSDO compSDO = SDO.getCompSDO(dataElement.getName());
            // Every iteration puts under the same key without an index, so the entry written last
            // belongs to the final matching element.
            EPOper.put(DtaInfo.getInstance().getTpId(), dataElement.getName(), compSDO);//将报文头组织到临时存储区，供数据步骤使用
            fieldSDO.set(compSDO);
            for (Iterator<Map.Entry<String, DataElemItem>> it = dataElement.getItemList().entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, DataElemItem> e = it.next();
                String key = e.getKey();
                DataElemItem value = e.getValue();
                if(value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
                    Iterator<SOAPElement> subSoapIterator = getChildSoapElement(soapElement, key, null, nameSpace, nameSpaceNS);
                    FieldSDO field = new FieldSDO(value);
                    // Unlike parseHeaderStruct, the sub DataElement is looked up before checking
                    // whether any element matches.
                    DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, value.getTypeName());
                    if(null != subSoapIterator && subSoapIterator.hasNext()) {
                        parseHeaderSubItem(subSoapIterator, field, subDataElement, nameSpace, nameSpaceNS);
                    }
                    compSDO.set(key, field);
                }
                else if(value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
                    Iterator<SOAPElement> subSoapIterator = getChildSoapElement(soapElement, key, null, nameSpace, nameSpaceNS);
                    FieldSDO field = new FieldSDO(value);
                    int i = 0;
                    // Simple values are stored by position, as in parseHeaderStruct.
                    while(null != subSoapIterator && subSoapIterator.hasNext()) {
                        SOAPElement subSoapElement = subSoapIterator.next();
                        field.set(subSoapElement.getValue(), i++);
                    }
                    compSDO.set(key, field);
                }
            }
        }
    }
    /**
     * 解析soap简单节点，按格式组装到compSDO
     * @param structElement
     * @param elemItem
     * @param item
     * @param struct
     * @param encoding
     * @param formatParam
     * @param nameSpace 
     * @param nameSpaceNS 
     * @throws BaseException
     */
    protected void parseSimpleItem(SOAPElement structElement ,DataElemItem elemItem ,FormatItem item ,CompSDO struct ,String encoding ,FormatParam formatParam, String nameSpace, String nameSpaceNS) throws BaseException {
        IBuffer buffer = null;
        SOAPElement itemNode = null;
        Iterator<SOAPElement> i = null;
        if(StringTool.isNullOrEmpty(item.getTagName())) {
            i = getChildSoapElement(structElement, item.getElemName(), formatParam, nameSpace, nameSpaceNS);
        }else {
            i = getChildSoapElement(structElement, item.getTagName(), formatParam, nameSpace, nameSpaceNS);
        }
        // When no element matches, the loop never runs: no field is created and the null check
        // below is not applied.
        int index=0;
        while(i.hasNext()) {
            itemNode = i.next();
            String epId = formatParam.getEpId();
            if(itemNode == null || itemNode.getValue() == null){
                buffer = null;
            }
            else {
                // Element text is encoded with the format's encoding, so the deserialiser sees
                // bytes in the same charset it is given below.
                try {
                    //获取节点值
                    buffer = new ReadonlyByteBuffer(itemNode.getValue().getBytes(encoding));
                }catch (Exception e) {
                    throw new BaseException("11010", e);
                }
                //组织此步骤字段数据
                byte[] data = buffer.getAllData();
                // The raw bytes go to group 0's __ITEMDATA keys so the item parse expression can
                // read them.
                EPOper.put(epId, "__GDTA_FORMAT[0].__ITEMDATA[0]", data);
                EPOper.put(epId, "__GDTA_FORMAT[0].__ITEMDATA_LENGTH[0]", data.length);
            }
            if(!StringTool.isNullOrEmpty(item.getItemParseExpr())) {
                // The expression is evaluated with the occurrence index as its third argument; a
                // non-null byte[] result replaces the element's bytes and can also supply a value
                // for an element without text.
                byte[] data = (byte[]) Expr.calc(item.getItemParseExpr(), epId ,index);
                if(data != null) {
                    buffer = new ReadonlyByteBuffer(data);
                }
            }
            
            // A missing value throws 11008 unless the item's isNotNull flag is set.
            if(buffer == null && !item.isNotNull()){
                throw new BaseException("11008", item.getElemName());
            }
            
            FieldSDO field = null;
            
            // An existing field is reused only when it is an array or still empty. E.g. a
            // non-array item whose element occurs twice: the first pass creates the field and
            // stores index 0, the second finds it non-empty and throws 10004.
            if(struct.getItemList().containsKey(item.getElemName())) {
                field = struct.getItemList().get(item.getElemName());
                if(!field.isArray() && !field.get().isEmpty()) {
                    throw new BaseException("10004", "Field.IsArray", field.isArray());
                }
            }else {                
                field = new FieldSDO(elemItem);
                struct.set(item.getElemName(), field);
            }
            // A null value is recorded at this index so positions stay aligned with the element
            // order.
            if(null == buffer) {
                field.set(null,index);
                formatParam.getLogger().itemFmtLog(item.getElemName(), item.getItemDesc(), index
                        , field.getDataElemItem().getDataDict().getDataType(), null, index,null, field.getDataElemItem().getDataDict());
            }
            else {
                int len = buffer.getLength();
                byte[] data = buffer.read(len);
                // The serializer converts the bytes to the field's type and stores them at this
                // index, which the log call then reads back.
                formatParam.getSerialization().deserialize(field, item, data, 0, len, encoding,index);
                formatParam.getLogger().itemFmtLog(item.getElemName(), item.getItemDesc(), index
                        , field.getDataElemItem().getDataDict().getDataType(), field.get().get(index), data.length,
                        item.isAsciiFlag() ? formatAscii(data,encoding) : null, field.getDataElemItem().getDataDict());
                
                //子电文及子结构解析
                if(null != buffer && !(StringTool.isNullOrEmpty(item.getSubName()) && StringTool.isNullOrEmpty(item.getSubExpr()))) {
                	String subName = item.getSubName();
                	if(StringTool.isNullOrEmpty(subName)) {
                	    DtaInfo dtaInfo = DtaInfo.getInstance();
                		subName = subItemNameDispose(item.getSubExpr(), formatParam.getEpId(), dtaInfo.getIndex());
                	}
                    parseSubItem(subName, item, data, formatParam);
                }
            }
            // The index advances for every matching element, including those stored as null.
            index++;
        }
    }
    

    /**
     * Delegates with a null logger so the two-argument variant owns and writes its log.
     */
    @Override
    public byte[] IOFBuildFmt(FormatParam formatParam) throws BaseException {
        return IOFBuildFmt(null, formatParam);
    }
    @Override
    public byte[] IOFBuildFmt(FmtLog fmtLog, FormatParam formatParam) throws BaseException {
        String epId = formatParam.getEpId();
        Format fmtCtl = formatParam.getFormat() ;
        int groupId = formatParam.getGroupId();
        byte[] buffer = null ;
        BaseException err = null ;
        MessageFactory msgFactory = null;
        SOAPMessage message = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean isLog = false ;
        // As in parsing, a logger created here is written in the finally block, while a supplied
        // one is left for the caller.
        if (fmtLog == null) {
            formatParam.setLogger(new FmtLog(1,(String)EPOper.get(epId, "__GDTA_FORMAT[0].__GDTA_SVCNAME[0]")
                    ,fmtCtl.getFmtName()));
            isLog = true ;
        }
        else
            formatParam.setLogger(fmtLog);
        String encoding = fmtCtl.getEncoding() ;
        if (StringTool.isNullOrEmpty(encoding)) 
            encoding = SYS_ENCODING;
        try {
            // platToFmt runs first so the CompSDO read by buildSOAPBody holds the values prepared
            // for this format.
            platToFmt(epId, groupId, fmtCtl);
            msgFactory = MessageFactory.newInstance();
            // A new message from the factory already contains an envelope with an empty header and
            // an empty body.
            message = msgFactory.createMessage();
            //设置编码属性 
            message.setProperty("javax.xml.soap.character-set-encoding", encoding);
            
            SOAPPart soapPart = message.getSOAPPart();
            SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
            //组织报文头
            buildSOAPHeader(soapEnvelope);
            //组织报文体
            buildSOAPBody(soapEnvelope, formatParam);
            // saveChanges runs before writeTo so the message's MIME headers reflect the content
            // and the encoding set above.
            message.saveChanges(); 
            message.writeTo(out);
            buffer = out.toByteArray();
            // The built bytes are stored under the group's __ITEMDATA keys so the build expression
            // can read and transform them.
            EPOper.put(epId,"__GDTA_FORMAT["+groupId+"].__ITEMDATA["+0+"]", buffer);
            EPOper.put(epId,"__GDTA_FORMAT["+groupId+"].__ITEMDATA_LENGTH["+0+"]", buffer.length);
            
            // A non-null byte[] result from the build expression becomes the returned message; a
            // null result keeps the SAAJ output.
            if(!StringTool.isNullOrEmpty(fmtCtl.getBuildExpr())) {
                byte[] tmp = (byte[]) Expr.calc(fmtCtl.getBuildExpr(), epId,groupId);
                if(tmp != null) {
                    buffer = tmp;
                }
            }
        }catch (BaseException e) {
            throw e ;
        }catch (Exception e) {
            // Non-BaseException failures are wrapped as 11005 with the format name.
            throw new BaseException("11005", e, fmtCtl.getFmtName());
        }finally {
            if (isLog) 
                formatParam.getLogger().writeFmtLog();
        }
        return buffer ;
    }
    
    /**
     * 组织报文头
     * @param soapEnvelope
     * @throws BaseException 
     */
    protected void buildSOAPHeader(SOAPEnvelope soapEnvelope) throws BaseException {
        String nameSpace = "";
        String nameSpaceNS = "";
        DtaInfo dtaInfo = DtaInfo.getInstance();
        String epId = dtaInfo.getTpId();
        String headElemName = (String) EPOper.get(epId, "__GDTA_FORMAT[0].__SOAP_HEAD");
        // Without a configured header data element nothing is added, and the default empty header
        // remains.
        if(StringTool.isNullOrEmpty(headElemName)){
            return;
        }
        String soapBinding = "";
        boolean isHavePrefix = false;
        // consType and roleType stay 0 for DTA type 2, whose binding also stays empty, so that
        // path always takes the document branch below.
        int consType = 0;
        int roleType = 0;
        if(dtaInfo.getDtaType() == 2) {
            //应用报文
            nameSpace = ResPool.configMap.get("nameSpace");
            if(StringTool.isNullOrEmpty(nameSpace)) {
                throw new BaseException("10000","soap报文头组织失败，etc下config文件未设置nameSpace");
            }
            nameSpaceNS = ResPool.configMap.get("nameSpaceNS");
            if(StringTool.isNullOrEmpty(nameSpaceNS)) {
                throw new BaseException("10000","soap报文头组织失败，etc下config文件未设置nameSpaceNS");
            }
            isHavePrefix = true;
        }else {
            //交易配置
            DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
            consType = dta.getDtaParm().getConsType();
            roleType = dta.getDtaParm().getRoleType();
            nameSpace = dta.getDtaParm().getNameSpace();
            nameSpaceNS = dta.getDtaParm().getNameSpaceNS();
            soapBinding = dta.getDtaParm().getSoapBinding();
            isHavePrefix = dta.getDtaParm().getIsHavePrefix();
            
            // The service override is keyed on DtaInfo's service name here, not on the EP service
            // name the parse methods check.
            if(!StringTool.isNullOrEmpty(dtaInfo.getSvcName())) {
                //服务配置
                Service service = (Service) PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, dtaInfo.getSvcName());
                if(!StringTool.isNullOrEmpty(service.getNameSpace())) {
                    nameSpace = service.getNameSpace();
                }
                if(!StringTool.isNullOrEmpty(service.getNameSpaceNS())) {
                    nameSpaceNS = service.getNameSpaceNS();
                }
                if(service.isWsdl()) {
                    soapBinding = service.getSoapBinding();
                    isHavePrefix = service.isHavePrefix();
                }
            }
        }
        DataElement dataElement = (DataElement)PoolOperate.getResData(PoolOperate.DATAELEM, headElemName);
        try {
            SOAPHeader soapHeader = soapEnvelope.getHeader();
            // A message without a header element gets no header fields.
            if(null == soapHeader) {
                return;
            }
            // The prefix is declared on the header so the prefixed child elements created below
            // resolve to the namespace URI.
            soapHeader.addNamespaceDeclaration(nameSpaceNS ,nameSpace);
            SOAPElement soapElement = null;
            //非RPC绑定直接填充报文头，否则根据dta的角色添加rpc节点
            boolean docHeaderPrefix = false;
            // The RPC wrapper is named after the header element's XML node name; with consType 1,
            // roleType 1 adds "Response" and roleType 2 does not, while any other consType
            // reverses this.
            if(soapBinding.equals("R")) {
                if(consType == 1) {
                    if(roleType == 1) {
                        if(isHavePrefix) {
                            soapElement = soapHeader.addChildElement(new QName(nameSpace
                                    , dataElement.getXmlNodeName() + "Response",nameSpaceNS));
                        }else {
                            soapElement = soapHeader.addChildElement(new QName(nameSpace
                                    , dataElement.getXmlNodeName() + "Response"));
                        }
                    }
                    else if(roleType == 2){
                        if(isHavePrefix) {
                            soapElement = soapHeader.addChildElement(new QName(nameSpace
                                    , dataElement.getXmlNodeName(),nameSpaceNS));
                        }else {
                            soapElement = soapHeader.addChildElement(new QName(nameSpace
                                    , dataElement.getXmlNodeName()));
                        }
                    }
                }
                else {
                    if(roleType == 1){
                        if(isHavePrefix) {
                            soapElement = soapHeader.addChildElement(new QName(nameSpace
                                    , dataElement.getXmlNodeName(),nameSpaceNS));
                        }else {
                            soapElement = soapHeader.addChildElement(new QName(nameSpace
                                    , dataElement.getXmlNodeName()));
                        }
                    }
                    else if(roleType == 2) {
                        if(isHavePrefix) {
                            soapElement = soapHeader.addChildElement(new QName(nameSpace
                                    , dataElement.getXmlNodeName() + "Response",nameSpaceNS));
                        }else {
                            soapElement = soapHeader.addChildElement(new QName(nameSpace
                                    , dataElement.getXmlNodeName() + "Response"));
                        }
                    }
                }
            }
            else {
                // In document binding the fields go straight into the header and take the prefix
                // at this first level even when isHavePrefix is false.
                docHeaderPrefix = true;
                soapElement = soapHeader;
            }
            // The header CompSDO comes from EP storage under the element name; when it is absent,
            // a default CompSDO from SDO is used, so the header is still built.
            CompSDO compSDO =(CompSDO) EPOper.get( DtaInfo.getInstance().getTpId(), dataElement.getName());
            //当EPOper中查找不到时从sdo取默认值
            if(compSDO == null){
                compSDO = SDO.getCompSDO(dataElement.getName());
            }
            buildHeaderStruct(soapElement, compSDO, dataElement, nameSpace, nameSpaceNS,docHeaderPrefix,isHavePrefix);
        } catch (SOAPException e) {
            e.printStackTrace();
        }
        
    }
    /**
     * 组织报文体
     * @param soapEnvelope
     * @param formatParam
     * @throws BaseException 
     */
    protected void buildSOAPBody(SOAPEnvelope soapEnvelope,FormatParam formatParam) throws BaseException {
        SOAPBody soapBody = null;
        DtaInfo dtaInfo = DtaInfo.getInstance();
        String nameSpace = "";
        String nameSpaceNS = "";
        String soapBinding = "";
        boolean isHavePrefix = false;
        int consType = 0;
        int roleType = 0;
        if(dtaInfo.getDtaType() == 2) {
            //应用报文
            nameSpace = ResPool.configMap.get("nameSpace");
            if(StringTool.isNullOrEmpty(nameSpace)) {
                throw new BaseException("10000","soap报文组织失败，etc下config文件未设置nameSpace");
            }
            nameSpaceNS = ResPool.configMap.get("nameSpaceNS");
            if(StringTool.isNullOrEmpty(nameSpaceNS)) {
                throw new BaseException("10000","soap报文组织失败，etc下config文件未设置nameSpaceNS");
            }
            isHavePrefix = true;
        }else {
            //交易配置
            DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
            consType = dta.getDtaParm().getConsType();
            roleType = dta.getDtaParm().getRoleType();
            nameSpace = dta.getDtaParm().getNameSpace();
            nameSpaceNS = dta.getDtaParm().getNameSpaceNS();
            soapBinding = dta.getDtaParm().getSoapBinding();
            isHavePrefix = dta.getDtaParm().getIsHavePrefix();
            
            if(!StringTool.isNullOrEmpty(dtaInfo.getSvcName())) {
                //服务配置
                Service service = (Service) PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, dtaInfo.getSvcName());
                if(!StringTool.isNullOrEmpty(service.getNameSpace())) {
                    nameSpace = service.getNameSpace();
                }
                if(!StringTool.isNullOrEmpty(service.getNameSpaceNS())) {
                    nameSpaceNS = service.getNameSpaceNS();
                }
                if(service.isWsdl()) {
                    soapBinding = service.getSoapBinding();
                    isHavePrefix = service.isHavePrefix();
                }
            }
        }
        // Stored on formatParam so buildSimpleItem, which only sees formatParam, uses the same
        // prefix choice.
        formatParam.setBuilderPrefix(isHavePrefix);
        try {
            // The prefix is declared on both the envelope and the body so elements created through
            // addChildElement(name, prefix) can resolve it.
            soapEnvelope.addNamespaceDeclaration(nameSpaceNS, nameSpace );
            soapBody = soapEnvelope.getBody();
            if(null == soapBody){
                throw new BaseException("11015", "SOAP-ENV:Body");
            }
            soapBody.addNamespaceDeclaration(nameSpaceNS, nameSpace);
        } catch (SOAPException e) {
            throw new BaseException("11015", e, "SOAP-ENV:Body");
        } catch (BaseException e) {
            throw e;
        }
        
        SOAPElement bodyElement = null;
        String serviceId = null;
        String epId = formatParam.getEpId();
        Format format = formatParam.getFormat();
        int groupId = formatParam.getGroupId();
        try {
            // RPC binding wraps the fields in an operation element named after the EP service
            // name, which must be set; e.g. service "Query" with consType 2 and roleType 2 gives
            // "QueryResponse", while consType 2 with roleType 1 gives "Query".
            if(soapBinding.equals("R")) {
                serviceId = (String) EPOper.get(epId, "__GDTA_FORMAT[0].__GDTA_SVCNAME[0]");
                if(StringTool.isNullOrEmpty(serviceId)) {
                    throw new BaseException("11008", "__GDTA_FORMAT[0].__GDTA_SVCNAME[0]");
                }
                // consType 1 reverses the suffix rule of consType 2: roleType 1 gets "Response"
                // and roleType 2 the plain name.
                if(consType == 1) {
                    if(roleType == 1) {
                        if(formatParam.isBuilderPrefix()) {
                            bodyElement = soapBody.addBodyElement(soapEnvelope.createName(serviceId + "Response",nameSpaceNS,nameSpace));
                        }else {
                            bodyElement = soapBody.addBodyElement(soapEnvelope.createName(serviceId + "Response"));
                        }
                    }
                    else if(roleType == 2) {
                        if(formatParam.isBuilderPrefix()) {
                            bodyElement = soapBody.addBodyElement(soapEnvelope.createName(serviceId,nameSpaceNS,nameSpace));
                        }else {
                            bodyElement = soapBody.addBodyElement(soapEnvelope.createName(serviceId));
                        }
                    }
                }
                else if(consType == 2){
                    if(roleType == 1){
                        if(formatParam.isBuilderPrefix()) {
                            bodyElement = soapBody.addBodyElement(soapEnvelope.createName(serviceId, nameSpaceNS,nameSpace));
                        }else {
                            bodyElement = soapBody.addBodyElement(soapEnvelope.createName(serviceId));
                        }
                    }
                    else if(roleType == 2) {
                        if(formatParam.isBuilderPrefix()) {
                            bodyElement = soapBody.addBodyElement(soapEnvelope.createName(serviceId + "Response",nameSpaceNS,nameSpace));
                        }else {
                            bodyElement = soapBody.addBodyElement(soapEnvelope.createName(serviceId + "Response"));
                        }
                    }
                }
            }
            else {
                // Document binding writes the fields directly into Body.
                bodyElement = soapBody; 
            }
        } catch (BaseException e) {
            throw e;
        } catch (SOAPException e) {
            throw new BaseException("11015", e, nameSpaceNS+":"+serviceId );
        }
        // The top-level data comes from the group's CompSDO in EP storage; buildSOAPStruct then
        // walks formatParam's current format, still the top-level one here.
        CompSDO struct = EPOper.getCompSDO(epId, format.getElemName(), groupId);
        SOAPElement bodySoapElement = null;
        buildSOAPStruct(bodyElement,struct,formatParam, nameSpace, nameSpaceNS);
    }
    /**
     * 按结构定义生成报文头
     * @param soapElement
     * @param compSDO
     * @param dataElement
     * @param nameSpace
     * @param nameSpaceNS
     * @param docHeaderPrefix
     * @param isHavePrefix 
     * @throws BaseException
     */
    protected void buildHeaderStruct(SOAPElement soapElement, CompSDO compSDO, DataElement dataElement
            , String nameSpace, String nameSpaceNS,boolean docHeaderPrefix, boolean isHavePrefix) throws BaseException{
        // Walks the DataElement's name list in order, writing one element per structure entry or
        // per simple value; nested levels are called with docHeaderPrefix false, so only the first
        // document-binding level is forced to use the prefix.
        ConcurrentHashMap<String, FieldSDO> subMap = compSDO.getItemList() ;
        try {
            for (String key : dataElement.getNameList()) {
                DataElemItem value = dataElement.getItemList().get(key);
                if(value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
                    DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, value.getTypeName());
                    // Nested structures are looked up by the item's own name, while their elements
                    // are named with the list key.
                    FieldSDO fieldSDO = subMap.get(value.getName());
                    if (fieldSDO != null) {
                        List<Object> compSDOList = fieldSDO.get();
                        // Each CompSDO in the field's list becomes its own child element, filled
                        // recursively with the sub DataElement.
                        for (Object obj : compSDOList) {
                            try {
                                SOAPElement element = null;
                                if(isHavePrefix || docHeaderPrefix) {
                                    element = soapElement.addChildElement(key, nameSpaceNS, nameSpace);
                                }
                                else {
                                    element = soapElement.addChildElement(key);
                                }
                                CompSDO sdo = (CompSDO)obj;
                                buildHeaderStruct(element,sdo,subDataElement, nameSpace, nameSpaceNS,false,isHavePrefix);
                            } catch (SOAPException ex) {
                                throw new BaseException("16008", ex, DtaInfo.getInstance().getDtaName(), DtaInfo.getInstance().getSvcName());
                            }
                        }
                    }
                    else {
                        // A structure with no field in the CompSDO is still written as an empty
                        // element.
                        if(isHavePrefix || docHeaderPrefix){
                            soapElement.addChildElement(key, nameSpaceNS, nameSpace);
                        }else {
                            soapElement.addChildElement(key);
                        }
                    }
                }
                else if(value.getItemType()== SystemParameter.ELEM_ITEMTYPE_DATADICT) {
                    FieldSDO fieldSDO = compSDO.get(key);
                    // A non-array simple field gives one element, whose text is set only when the
                    // value is non-null; getValue formats numbers.
                    if(!fieldSDO.isArray()){
                        SOAPElement element = null;
                        if(isHavePrefix || docHeaderPrefix){
                             element = soapElement.addChildElement( key,nameSpaceNS,nameSpace);
                        }else {
                             element = soapElement.addChildElement( key);
                        }
                        Object object = compSDO.getValue(key);
                        if(object != null) {
                            String nodeValue = getValue(object, value);
                            element.setValue(nodeValue);
                        }
                    }
                    else if(fieldSDO.isArray()){
                        // An array field gives one element per list entry, e.g. three values give
                        // three sibling elements with the same name; null entries stay empty.
                        List<Object> listObject = fieldSDO.get();
                        int size = listObject.size();
                        for(int i=0;i<size;i++){
                            SOAPElement element = null;
                            if(isHavePrefix || docHeaderPrefix){
                                 element = soapElement.addChildElement( key,nameSpaceNS,nameSpace);
                            }else {
                                 element = soapElement.addChildElement( key);
                            }
                            
                            Object object = fieldSDO.get(i);
                            if(object != null) {
                                String nodeValue = getValue(object, value);
                                element.setValue(nodeValue);
                            }
                        }
                    }
                    
                }
            }
        } catch (SOAPException e) {
            e.printStackTrace();
        }
        
    }
    /**
     * 组织soap结构报文
     * @param structElement
     * @param struct
     * @param formatParam
     * @throws BaseException 
     */
    protected void buildSOAPStruct(SOAPElement structElement, CompSDO struct ,FormatParam formatParam
            , String nameSpace, String nameSpaceNS) throws BaseException {
        // Builds the children of structElement from struct by walking formatParam's current format
        // in item order; callers set that format before calling.
        Format fmtCtl = formatParam.getFormat();
        BaseException err = null;
        for(FormatItem item :fmtCtl.getItemList()) {
            if(item.isItemIgnr()) {
                continue;
            }
            try {
                if(item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_ITEM) {
                    buildSimpleItem(structElement ,item ,struct ,formatParam, nameSpace, nameSpaceNS);
                }
                else if(item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_FMT) {
                    // A parent-level sub format writes its fields into this same element from the
                    // CompSDO stored under the sub node name, with formatParam's format swapped
                    // for the call and restored afterwards.
                    if(item.isParentLevel()) {
                        Format fmt = formatParam.getFormat();
                        Format subFmt = (Format) PoolOperate.getResData(PoolOperate.FORMAT, item.getSubName());
                        formatParam.setFormat(subFmt);
                        formatParam.setFormatName(subFmt.getName());
                        CompSDO subParent = (CompSDO) struct.getValue(item.getSubNodeName());
                        buildSOAPStruct(structElement,subParent,formatParam, nameSpace, nameSpaceNS);
                        formatParam.setFormat(fmt);
                        formatParam.setFormatName(fmt.getName());
                        continue;
                    }
                    // Other sub formats become child elements through buildSubItem.
                    buildSubItem(structElement ,item ,struct ,formatParam, nameSpace, nameSpaceNS);
                }
                else if(item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_EXPR) {
                    // An expression item chooses its sub format at run time; the item is cloned
                    // before its sub name and node name are set, so the changes go to the clone.
                    Format subFormat = (Format) PoolOperate.getResData(PoolOperate.FORMAT
                            ,(String)Expr.calc(item.getSubExpr(), formatParam.getEpId(),formatParam.getGroupId()));
                    Format fmt = formatParam.getFormat();
                    formatParam.setFormat(subFormat);
                    
                    DataElement dataElement = (DataElement)PoolOperate.getResData(PoolOperate.DATAELEM, subFormat.getElemName());
                    item = (FormatItem) item.objectClone();
                    item.setSubName(subFormat.getName());
                    item.setSubNodeName(dataElement.getXmlNodeName());
                    
                    buildSubItem(structElement, item, struct, formatParam, nameSpace, nameSpaceNS);
                    
                    // Restores the outer format, which buildSubItem leaves set to the sub format.
                    formatParam.setFormat(fmt);
                }
                else {
                    // Unknown item types are rejected here, whereas parseSoapStruct treats every
                    // other type as an expression item.
                    throw new BaseException("10004", "ItemType", item.getItemType());
                }
            }catch (BaseException e) {
                throw e ;
            }catch (Exception e) {
                // Non-BaseException failures are wrapped as 11009 with the item's element and sub
                // node names.
                throw new BaseException("11009", e ,item.getElemName()+"/"+item.getSubNodeName());
            }
        }
    }
    /**
     *  子节点组织
     * @param parent
     * @param item
     * @param struct
     * @param formatParam
     * @param nameSpace
     * @param nameSpaceNS 
     * @throws BaseException
     */
    protected void buildSubItem(SOAPElement parent, FormatItem item, CompSDO struct ,FormatParam formatParam
            , String nameSpace, String nameSpaceNS) throws BaseException {
        // Writes one child element per CompSDO of the sub-format field, each built with the sub
        // format, after validating the optional record count.
        int subIndex = 0 ;
        int subSize = -1 ;
        // The record-count field is validated as in parseSubItem: non-array, simple, short or int,
        // set and non-negative.
        if(!StringTool.isNullOrEmpty(item.getRecNum())){
            FieldSDO rowNumField = struct.getItemList().get(item.getRecNum());
            if(rowNumField == null || rowNumField.isArray() || rowNumField.getDataElemItem().getItemType() != SystemParameter.ELEM_ITEMTYPE_DATADICT
                    || (rowNumField.getDataElemItem().getDataDict().getDataType() != SystemParameter.DSHORT
                    && rowNumField.getDataElemItem().getDataDict().getDataType() != SystemParameter.DINT)) {
                throw new BaseException("10004", "RecNum", item.getRecNum());
            }
            if(rowNumField.get().isEmpty()) {
                throw new BaseException("11008", item.getRecNum());
            }
            if(rowNumField.getDataElemItem().getDataDict().getDataType() == SystemParameter.DSHORT)
                subSize = (Short)rowNumField.get().get(0);
            else 
                subSize = (Integer)rowNumField.get().get(0);
            if(subSize < 0) {
                throw new BaseException("10004", "RecNum", subSize);
            }
        }
        // A missing or empty field produces a single empty element named after the sub node,
        // ignoring the tag name and buildNullTag, and nothing more is built.
        FieldSDO field = struct.getItemList().get(item.getSubNodeName());
        if(field == null || field.get() == null || field.get().size() == 0) {
            try {
                parent.addChildElement(item.getSubNodeName());
                return;
            }catch (SOAPException e) {
                throw new BaseException("10004", "SubFmt.type", parent.getClass().getName());
            }
        }
        
        // Without a record count every list entry is written; with one, it may not exceed the list
        // size but may be smaller. E.g. a count of 2 over 5 entries writes entries 0 and 1, a
        // count of 6 over 5 throws 11002(6, 5).
        if(subSize == -1) {
            ArrayList<Object> list = field.get();
            if(null != list){
                subSize = field.get().size();
            }else{
                subSize = 0;
            }
        }
        else if(subSize > field.get().size()) {
            throw new BaseException("11002", subSize, field.get().size());
        }
        
        if(StringTool.isNullOrEmpty(item.getSubName())) {
            throw new BaseException("10004", "SubName", "null");
        }
        
        IFormatRegister formatRegister = formatParam.getFormatRegister();
        // The registry lookup uses the enclosing format still set on formatParam; the result must
        // be this class because buildSOAPStruct is called on it directly.
        IFormat subFmt = formatRegister.getFormat(formatParam);
        try {
            if(!(subFmt instanceof SoapMessageFormat)) {
                throw new BaseException("10004", "SubFmt.type", subFmt.getClass().getName());
            }
            
            for(subIndex=0; subIndex<subSize; subIndex++) {
                CompSDO sub = (CompSDO) field.get().get(subIndex);
                // Null entries are skipped without producing an element.
                if(sub!=null) {
                    SOAPElement subNode = null;
                    if(StringTool.isNullOrEmpty(item.getTagName())) {
                        subNode = parent.addChildElement( item.getSubNodeName());
                    }else {
                        subNode = parent.addChildElement( item.getTagName()) ;
                    }
                    formatParam.getLogger().inSub(item.getSubName(),subIndex);
                    Format format = (Format) PoolOperate.getResData(PoolOperate.FORMAT,item.getSubName());
                    // formatParam is switched to the sub format for each entry and is not switched
                    // back here.
                    formatParam.setFormat(format);
                    ((SoapMessageFormat) subFmt).buildSOAPStruct(subNode ,sub,formatParam, nameSpace, nameSpaceNS);
                    //如果没有子节点且不生成空标签，删除该节点
                    if(!item.isBuildNullTag() && !subNode.getChildElements().hasNext() ){
                        subNode.detachNode();
                        subNode.recycleNode();
                    }
                    formatParam.getLogger().outSub();
                }
            }
        }catch (BaseException e) {
            throw e;
        } catch (SOAPException e) {
            // A SOAPException is reported as 11015 with the prefix and the sub format name.
            throw new BaseException("11015", nameSpaceNS+":"+item.getSubName());
        }
    }
    /**
     * 简单节点组织
     * @param parent
     * @param item
     * @param struct
     * @param formatParam
     * @param nameSpace
     * @param nameSpaceNS 
     * @throws BaseException
     */
    protected void buildSimpleItem(SOAPElement parent ,FormatItem item ,CompSDO struct ,FormatParam formatParam
            , String nameSpace, String nameSpaceNS) throws BaseException {
        // Writes one element per value of the simple field, optionally building a nested message
        // into it first, serialising each value and letting the item build expression replace the
        // bytes.
        IBuffer buffer = null ;
        FieldSDO field = struct.get(item.getElemName());
        String epId =formatParam.getEpId();
        int groupId = formatParam.getGroupId();
        
        //如果包含子节点
        if(!item.isItemIgnr() && (!StringTool.isNullOrEmpty(item.getSubName()) || !StringTool.isNullOrEmpty(item.getSubExpr())) ) {
            String subName = item.getSubName();
            DtaInfo dtaInfo = DtaInfo.getInstance();
            if(StringTool.isNullOrEmpty(subName)) {
                subName = subItemNameDispose(item.getSubExpr(), formatParam.getEpId(), dtaInfo.getIndex());
            }
            byte[] bytes = buildSubItem(subName, item, formatParam);
            field.set(bytes, dtaInfo.getIndex());
        }
        
        // The resolved encoding decodes the serialised bytes and encodes the build-expression
        // result; serialize itself receives the format's own encoding value.
        String encoding = formatParam.getFormat().getEncoding();
        if (StringTool.isNullOrEmpty(encoding))
            encoding = SYS_ENCODING;
        // field.size() bounds the loop, so a field with no values writes nothing and the null
        // check is never reached.
        int size = field.size();
        for(int i=0; i<size; i++) {
            if(null != field && null != field.get(i)) {
                //字段序列化
                buffer = new LinkedByteBuffer() ;
                formatParam.getSerialization().serialize(field ,i , item, buffer, formatParam.getFormat().getEncoding());
                byte[] data = buffer.getAllData();
                EPOper.put(epId,"__GDTA_FORMAT["+formatParam.getGroupId()+"].__ITEMDATA["+0+"]", data);
                EPOper.put(epId,"__GDTA_FORMAT["+formatParam.getGroupId()+"].__ITEMDATA_LENGTH["+0+"]", data.length);
            }
            else {
                buffer = null ;
                // A null value throws 11008 unless the item's isNotNull flag is set.
                if (!item.isNotNull())
                    throw new BaseException("11008", item.getElemName());
            }
            if(!StringTool.isNullOrEmpty(item.getItemBuildExpr())) {
                // The build expression is evaluated for every value and must yield a String; a
                // non-null result, encoded with the resolved encoding, replaces the serialised
                // bytes.
                String built = (String) Expr.calc(item.getItemBuildExpr(), epId ,groupId);
                byte[] data = built == null ? null : built.getBytes(Charset.forName(encoding));
                if(data != null) {
                    buffer = new ReadonlyByteBuffer(data);
                }
            }

            
            try {
                if(null == buffer){
                    // A missing value yields an empty element only when the item asks for empty
                    // tags.
                    if(item.isBuildNullTag()){
                        // addChildElement(name, prefix) relies on the prefix that buildSOAPBody
                        // declared on the envelope and body.
                        if(formatParam.isBuilderPrefix()){
                            if(StringTool.isNullOrEmpty(item.getTagName())) {
                                parent.addChildElement(item.getElemName(), nameSpaceNS);
                            }else {
                                parent.addChildElement(item.getTagName(), nameSpaceNS) ;
                            }
                        }
                        else {
                            if(StringTool.isNullOrEmpty(item.getTagName())) {
                                parent.addChildElement(item.getElemName());
                            }else {
                                parent.addChildElement(item.getTagName()) ;
                            }
                        }
                        formatParam.getLogger().itemFmtLog(item.getElemName(), item.getItemDesc(), i
                                , field.getDataElemItem().getDataDict().getDataType(), field.get(i), "".getBytes().length,
                                item.isAsciiFlag() ? formatAscii("".getBytes(), formatParam.getFormat().getEncoding()) : null
                                , field.getDataElemItem().getDataDict());
                    }
                }
                else{
                    byte[] data = buffer.getAllData();
                    String value = new String(data,encoding);
                    if(item.isCdataFlag()){
                    }
                    SOAPElement soapElem=null;
                    // An empty string value is left out unless empty tags are requested; e.g. a
                    // serialised value of "" writes no element by default.
                    if(item.isBuildNullTag() || !StringTool.isNullOrEmpty(value)) {
                        if(formatParam.isBuilderPrefix()){
                            if(StringTool.isNullOrEmpty(item.getTagName())) {
                                soapElem = parent.addChildElement(item.getElemName(),nameSpaceNS);
                            }else {
                                soapElem = parent.addChildElement(item.getTagName(),nameSpaceNS) ;
                            }
                        }
                        else {
                            if(StringTool.isNullOrEmpty(item.getTagName())) {
                                soapElem = parent.addChildElement(item.getElemName());
                            }else {
                                soapElem = parent.addChildElement(item.getTagName()) ;
                            }
                        }
                        
                        // With the CDATA flag the value is wrapped in CDATA markers before
                        // setValue.
                        if(item.isCdataFlag()) {
                            soapElem.setValue("<![CDATA["+value+"]]>");
                        }
                        else {
                            soapElem.setValue(value);
                        }
                        formatParam.getLogger().itemFmtLog(item.getElemName(), item.getItemDesc(), i
                                , field.getDataElemItem().getDataDict().getDataType(), field.get(i), data.length,
                                item.isAsciiFlag() ? formatAscii(data, formatParam.getFormat().getEncoding()) : null
                                , field.getDataElemItem().getDataDict());
                    }
                }
            }catch (BaseException e) {
                
                throw e;
            }catch (Exception e) {
                
                throw new BaseException("11015", e, nameSpaceNS+":"+item.getElemName());
            }
        }
    }
    
    @Override
    public boolean checkFormat(FormatParam formatParam) {
        // Only formats whose type is the SOAP format type are handled by this class.
        if(formatParam.getFormat().getFmtType() != SystemParameter.FORMAT_FMTTYPE_SOAP ) {
            return false ;
        }
        return true ;
    }

    /**
     * Formats a header value as element text: float and double use a fixed number of decimals, any
     * other type uses toString, and null gives an empty string.
     */
    private String getValue(Object data, DataElemItem value) {
        String str = "";
        int type = value.getDataDict().getDataType();
        if(type == SystemParameter.DFLOAT || type == SystemParameter.DDOUBLE) {
            if(data == null) {
                throw new BaseException("10001", "data");
            }
            // When both are set, the decimals plus two must fit within the maximum length; e.g.
            // maxLen 5 with 4 decimals needs 6 and throws 10002.
            if(value.getDataDict().getMaxLen() > 0 && value.getDataDict().getDataDec() > 0 
                    && value.getDataDict().getDataDec()+2 > value.getDataDict().getMaxLen()) {
                throw new BaseException("10002", value.getDataDict().getDataDec()+"+2", value.getDataDict().getMaxLen()+"");
            }
            DecimalFormat format = new DecimalFormat();
            if(value.getDataDict().getDataDec() > 0) {
                // The pattern has exactly dataDec zeros after the point; e.g. dataDec 2 gives
                // "0.00", so 3.14159 is written as "3.14". DecimalFormat rounds half-even by
                // default and takes its decimal separator from the default locale.
                format.applyPattern(String.format("0.%0"+value.getDataDict().getDataDec()+"d",0));    
            }
            else {
                // With no decimals the value is written as a whole number; under half-even
                // rounding 2.5 becomes "2" and 3.5 becomes "4".
                format.applyPattern("0");
            }
            str = format.format(data);
        }
        else {
            if(data != null) {
                str = data.toString();
            }
        }
        return str;
    }
}
