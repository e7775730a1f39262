/*
 * Converts XML messages to and from the platform data area. Parsing decodes the bytes with the
 * format's encoding, checks the root element name, then walks the Format's items recursively
 * (parseElement, parseSimpleItem, parseOperItem, parseSubItem) and stores typed values into
 * CompSDO and FieldSDO objects. Building walks the same item list the other way (buildElement,
 * buildSimpleItem, buildSubItem), serializes field values to text, and adds attributes, child
 * elements or nested wrapper elements before writing the document. Both directions share state
 * through FormatParam: nested calls swap in the current format and restore it, and FormatParam
 * also holds the logger, the namespace pair and the parent item. They also share the
 * __GDTA_FORMAT[groupId].__ITEMDATA slot in EPOper, which parse and build expressions read and may
 * replace.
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
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

/**
 * TFormat之XML报文格式交换对象实现,提供内存XML格式到平台数据区格式的解析，以及相反的构造交换
 *
 */
public class XMLMessageTFormat extends AbstractBufferFormat {
	/**
	 * 解析内存XML报文，解析结果存入平台数据区结构，格式定义在FormatParam.getFormat()指定
	 * @param inBuffer 待解析的输入报文内存缓冲区；
	 * @param offset 缓冲区首地址;
	 * @param length 缓冲区长度;
	 * @param formatParam 其中定义了格式的各种元数据及报文解析结果存放于平台数据区的位置
	 */
	@Override
	public int IOFParseFmt(byte[] inBuffer, int offset, int length, FormatParam formatParam) throws BaseException {
		// Passes a null logger on, so the stream overload creates its own FmtLog and writes it out
		// when it finishes.
		return IOFParseFmt(inBuffer, offset, length, null, formatParam);
	}
	
	/**
	 * 解析内存XML报文，解析结果存入平台数据区结构，格式定义在FormatParam.getFormat()指定
	 * @param inBuffer 待解析的输入报文内存缓冲区；
	 * @param offset 缓冲区首地址;
	 * @param length 缓冲区长度;
	 * @param logger 日志操作对象
	 * @param formatParam 其中定义了格式的各种元数据及报文解析结果存放于平台数据区的位置
	 */
	@Override
	public int IOFParseFmt(byte[] inBuffer, int offset, int length, FmtLog logger, FormatParam formatParam) throws BaseException {
		Format fmt = formatParam.getFormat();
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		// A parse expression, when present, rewrites the raw message before any XML is read. The
		// bytes and their length are published to __ITEMDATA[0] and __ITEMDATA_LENGTH[0], and the
		// expression's output is parsed instead of the input.
		if(!StringTool.isNullOrEmpty(fmt.getParseExpr())){
			// When a parse expression is set, the stored copy must begin at the message's first
			// byte. A nonzero offset or a shorter length therefore forces a copy of exactly length bytes.
			if(offset!=0||length!=inBuffer.length){
				// Example: offset 4 and length 10 within a 20-byte array give a new 10-byte array
				// holding input bytes 4 to 13.
				byte[] newBuffer = new byte[length];
				System.arraycopy(inBuffer, offset, newBuffer, 0, length);
				inBuffer=newBuffer;
			}
			EPOper.put(epId,"__GDTA_FORMAT["+groupId+"].__ITEMDATA"+"[0]", inBuffer);
			EPOper.put(epId,"__GDTA_FORMAT["+groupId+"].__ITEMDATA_LENGTH"+"[0]", inBuffer.length);
			// parseBeforeDispose throws when __ITEMDATA is null after the expression runs, so
			// tmpBuf is non-null on the next line.
			byte[] tmpBuf=parseBeforeDispose(fmt.getParseExpr(),formatParam);
			return IOFParseFmt(new ByteArrayInputStream(tmpBuf, 0, tmpBuf.length),logger, formatParam);
		}
		else{
			// ByteArrayInputStream reads the offset/length slice in place, so no copy is made on
			// this path.
			return IOFParseFmt(new ByteArrayInputStream(inBuffer, offset, length),logger, formatParam);
		}
	}

	/**
	 * 解析内存XML报文，解析结果存入平台数据区结构，格式定义在FormatParam.getFormat()指定
	 * @param inBuffer 待解析的输入报文内存流；
	 * @param formatParam 其中定义了格式的各种元数据及报文解析结果存放于平台数据区的位置
	 */
	@Override
	public int IOFParseFmt(InputStream inBuffer, FormatParam formatParam) throws BaseException {
		// Passes a null logger on, which makes the full overload create, own and finally write its
		// own FmtLog.
		return IOFParseFmt(inBuffer, null, formatParam);
	}

	/**
	 * Main parse path that the other overloads end in. It sets up the logger and the namespace
	 * pair in formatParam, builds a JDOM document from the stream, checks the root name against
	 * the format's DataElement, fills the pooled CompSDO through parseElement, and then calls
	 * fmtToPlat.
	 */
	@SuppressWarnings("unchecked")
	/**
	 * 解析内存XML报文，解析结果存入平台数据区结构，格式定义在FormatParam.getFormat()指定
	 * @param inBuffer 待解析的输入报文内存流；
	 * @param logger 日志操作对象
	 * @param formatParam 其中定义了格式的各种元数据及报文解析结果存放于平台数据区的位置
	 * @return 0
	 */
	@Override
	public int IOFParseFmt(InputStream inBuffer, FmtLog logger, FormatParam formatParam) throws BaseException {
		DtaInfo dtaInfo=DtaInfo.getInstance();
		// The previous in-stream buffer of DtaInfo is saved here and put back in finally, so a
		// nested or repeated parse leaves DtaInfo as it found it.
		Object inStreamBufferBak=dtaInfo.getInStreamBuffer();
		dtaInfo.setInStreamBuffer(inBuffer);
		// Records whether this call created the logger. Only a logger created here is written out
		// in finally; a logger passed in by the caller is left for the caller to write.
		boolean isOwnLog = false;
		Format fmt = formatParam.getFormat();
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		try {
		if(logger == null){
			// The log is keyed by the service name under __GDTA_FORMAT[0], which is always group 0
			// and not groupId, and by the format's name.
			formatParam.setLogger(new FmtLog(2, (String)EPOper.get(epId, "__GDTA_FORMAT[0].__GDTA_SVCNAME[0]"),fmt.getFmtName()));
			isOwnLog = true;
		}else{
			formatParam.setLogger(logger);
		}
		String nameSpace=null,nameSpaceNS=null;
		// Namespace source: DTA type 2 reads nameSpace and nameSpaceNS from ResPool.configMap. Any
		// other type reads the DTA's parameters, and a WSDL service named in DtaInfo overrides
		// them. IOFBuildFmt repeats the same steps, so both sides resolve the same pair.
		if(DtaInfo.getInstance().getDtaType()==2){
			nameSpace=ResPool.configMap.get("nameSpace");
			nameSpaceNS=ResPool.configMap.get("nameSpaceNS");
		}
		else{
			DTA dta = (DTA)PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
			nameSpace=dta.getDtaParm().getNameSpace();
			nameSpaceNS=dta.getDtaParm().getNameSpaceNS();
			if(!StringTool.isNullOrEmpty(dtaInfo.getSvcName())){
				Service service= (Service) PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, dtaInfo.getSvcName());
				if(service.isWsdl()){
					nameSpace=service.getNameSpace();
					nameSpaceNS=service.getNameSpaceNS();
				}
			}
		}
		// A prefix is kept only together with a URI. With no URI both values count as absent in
		// the child lookups and in element creation.
		if(StringTool.isNullOrEmpty(nameSpace))
			nameSpaceNS=null;
		formatParam.setNameSpace(nameSpace);
		formatParam.setNameSpaceNS(nameSpaceNS);
        String encoding = fmt.getEncoding();
		// This check comes before the reader is created because InputStreamReader needs a charset
		// name. The exception carries the field name and its empty value.
		if(StringTool.isNullOrEmpty(encoding))
			throw new BaseException("10004", new Object[] { "encoding", fmt.getEncoding() });
			SAXBuilder build = new SAXBuilder();
			// 禁止加载外部实体及外部DTD
			build.setFeature("http://xml.org/sax/features/external-general-entities", false);
			build.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			build.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// A character stream is handed to the parser, so the format's encoding decides how the
			// bytes are decoded, not any encoding declared in the XML prolog.
			InputStreamReader isr = new InputStreamReader(inBuffer,encoding);
			org.jdom2.Document doc= build.build(isr);
			Element root = doc.getRootElement();
			String nodeName = root.getName();
			DataElement rootElem = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, fmt.getElemName());
			// getName() returns the local name, so a prefixed root such as p:Req still matches an
			// expected node name of Req.
			if (!nodeName.equals(rootElem.getXmlNodeName())){
				throw new BaseException("11001", new Object[] { "<" + rootElem.getXmlNodeName() + ">", });
			}
			// A null rs tells parseElement to fill the CompSDO already pooled for the format's
			// element and this groupId.
			parseElement(root, null, encoding, formatParam);
			fmtToPlat(epId, groupId ,fmt);
		} catch (BaseException e) {			
			throw e;
		} catch (Throwable e) {
			throw new BaseException("11000", e, new Object[] { fmt.getFmtName() });
		}
		finally{
			// The owned log is flushed before DtaInfo's buffer is restored. Both run on success
			// and on failure.
			if(isOwnLog)
				formatParam.getLogger().writeFmtLog();
			dtaInfo.setInStreamBuffer(inStreamBufferBak);
		}
		return 0;
	}

	/**
	 * Fills one CompSDO from one XML element, using whatever format formatParam currently holds. A
	 * non-null rs gets a fresh CompSDO appended, which is how repeated sub-format nodes become
	 * entries of one array field. A null rs uses the pooled CompSDO instead. Each item that is not
	 * ignored is sent to the handler for its type: simple item, fixed sub-format, or
	 * expression-chosen sub-format. Any other item type throws.
	 */
	@SuppressWarnings("unchecked")
	protected void parseElement(org.jdom2.Element nodeElem, FieldSDO rs, String encoding, FormatParam formatParam) {
		Format format = formatParam.getFormat();
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		DataElement dataElem = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, format.getElemName());
		CompSDO sdo = null;
		// Example: parseSubItem finding three matching child nodes calls this method three times
		// with the same rs, leaving three CompSDO entries in it.
		if (rs != null) {
			sdo = new CompSDO(format.getElemName());
			rs.get().add(sdo);
		} else
			sdo = EPOper.getCompSDO(epId, format.getElemName(),groupId);
		// Items are handled in list order. Each simple item overwrites __ITEMDATA, so an
		// expression sees only the data of the item being processed.
		for (FormatItem item : format.getItemList()) {
			if (item.isItemIgnr())
				continue;
			try {
				if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_ITEM) {
					IBuffer subInBuffer = parseSimpleItem(item, dataElem, nodeElem, encoding, sdo, formatParam);
					// A null buffer is rejected unless isNotNull() is true. Null comes back for a
					// constant-data item, for an array with no matching children, and for a
					// missing node when no item parse expression supplies a buffer.
					if (subInBuffer == null&&!item.isNotNull())
						throw new BaseException("11001", new Object[] { getElemName(item), });
					// A simple item that names a sub-format, directly or through subExpr, passes
					// its raw bytes on to the inherited byte-level parseSubItem. Here the
					// expression is resolved with DtaInfo's index rather than groupId.
					if (subInBuffer != null && (!StringTool.isNullOrEmpty(item.getSubName()) || !StringTool.isNullOrEmpty(item.getSubExpr()))) {
						int length = subInBuffer.getLength();
						byte[] buffer = subInBuffer.read(length);
						String subFmtName = item.getSubName();
						if (StringTool.isNullOrEmpty(subFmtName)) {
							DtaInfo dtaInfo=DtaInfo.getInstance();
							subFmtName = subItemNameDispose(item.getSubExpr(), formatParam.getEpId(), dtaInfo.getIndex());
						}
						parseSubItem(subFmtName, item, buffer, formatParam);
						// No other branch applies to a simple item, so both paths continue with
						// the next item.
						continue;
					}
					continue;
				}
				// The sub-format is swapped into formatParam for the nested call and the saved
				// format is put back afterwards, so the following items of this format see their
				// own definition.
				if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_FMT) {
					Format savedFmt = formatParam.getFormat();
					Format subFmt = (Format) PoolOperate.getResData(PoolOperate.FORMAT, item.getSubName());
					formatParam.setFormat(subFmt);
					formatParam.setFormatName(subFmt.getName());
					// At parent level the sub-format's items are read from this same XML node
					// rather than from a child element. If the field subNodeName is absent, fsdo
					// is null and the nested call falls back to the pooled CompSDO of the
					// sub-format's element.
					if (item.isParentLevel()) {
						FieldSDO fsdo = (FieldSDO) (sdo).getFieldSDO(item.getSubNodeName());
						parseElement(nodeElem, fsdo, encoding, formatParam);
						// Only a non-empty result is attached, so no empty field is created under
						// sdo.
						if(null!=fsdo&&!fsdo.get().isEmpty()){
							sdo.set(fsdo.getElementName(), fsdo);
						}
					} else {
						parseSubItem(item, dataElem, nodeElem, encoding, sdo, formatParam);
					}
					formatParam.setFormat(savedFmt);
					formatParam.setFormatName(savedFmt.getName());
					continue;
				}
				// The sub-format name is the result of evaluating subExpr, cast to String, and
				// that sub-format replaces the current one for the duration of parseSubItem.
				if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_EXPR) {
					Format savedFmt = formatParam.getFormat();
					Format subFmt = (Format) PoolOperate.getResData(PoolOperate.FORMAT, (String)Expr.calc(item
							.getSubExpr(), epId, groupId));
					formatParam.setFormat(subFmt);
					formatParam.setFormatName(subFmt.getName());
					parseSubItem(item, dataElem, nodeElem, encoding, sdo, formatParam);
					formatParam.setFormat(savedFmt);
					formatParam.setFormatName(savedFmt.getName());
					continue;
				}
				// Item types other than ITEM, FMT and EXPR are rejected here, before anything is
				// read for the item.
				throw new BaseException("10004", new Object[] { "ItemType", item.getItemType() });
			} catch (BaseException e) {
				throw e;
			} catch (Throwable e) {
				// Unexpected failures are wrapped with 11007 and an elemName/subNodeName path, so
				// the failing item can be found in the format definition.
				throw new BaseException("11007", e, new Object[] { item.getElemName() + "/" + item.getSubNodeName() });
			}

		}
	}

	/**
	 * 识别出节点名
	 */
	protected String getElemName(FormatItem item) {
		// subNodeName wins when it is set. Example: elemName acct with subNodeName AcctInfo yields
		// AcctInfo, and with an empty subNodeName yields acct.
		if (StringTool.isNullOrEmpty(item.getSubNodeName()))
			return item.getElemName();
		return item.getSubNodeName();
	}


	/**
	 * Reads the text of one item from nodeElement and hands it to parseOperItem. A constant-data
	 * item only evaluates its expression for side effects and returns null without touching the
	 * XML.
	 */
	protected IBuffer parseSimpleItem(FormatItem item, DataElement elem, org.jdom2.Element nodeElement, String encoding, CompSDO sdo,
			FormatParam formatParam) throws IOException {
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		// The item must be defined in the format's DataElement; if it is not, 10004 is thrown
		// before any lookup in the XML.
		DataElemItem dataElemItem = elem.getItemList().get(item.getElemName  ());
		if (dataElemItem == null) {
			throw new BaseException("10004", new Object[] { "DataElemItem", item.getElemName() });
		}
		if (!StringTool.isNullOrEmpty(item.getConstData())) {
			Expr.calc(item.getConstData(), epId, groupId);
			return null;
		} else{
			String data = null;
			// Node type 2 is read as an attribute of the current element. tagName, when set, is
			// the XML name; otherwise elemName is used.
			if (2 == dataElemItem.getNodeType()) {
				if(StringTool.isNullOrEmpty(item.getTagName())){
					data =  nodeElement.getAttribute(item.getElemName()).getValue();
				}else
					data =  nodeElement.getAttribute(item.getTagName()).getValue();
			}
			else if (1 == dataElemItem.getNodeType()) {
				// For an array, each matching child is passed through parseOperItem in document
				// order, all into the same FieldSDO, and only the last call's buffer is returned.
				// With no matching children the loop does not run and null is returned.
				if (dataElemItem.isArray()) {
                    List<org.jdom2.Element> itemNodeList;
                    if(StringTool.isNullOrEmpty(item.getTagName())) {
                        itemNodeList = getChildrenElement(nodeElement, item.getElemName(),
                                formatParam.getNameSpace(), formatParam.getNameSpaceNS());
                    } else {
                        itemNodeList = getChildrenElement(nodeElement, item.getTagName(),
                                formatParam.getNameSpace(), formatParam.getNameSpaceNS());
                    }
					IBuffer result = null;
					for(org.jdom2.Element element:itemNodeList){
						if(null!=element){
							data = element.getText();
							result= parseOperItem(data, item, elem, nodeElement, encoding, sdo, formatParam);
						}
					}
					return result;
				} else {
                    // A non-array element item takes the text of the first matching child. data
                    // stays null when no child matches.
                    org.jdom2.Element itemNode = null;
                    if(StringTool.isNullOrEmpty(item.getTagName())) {
                        itemNode = getChildElement(nodeElement, item.getElemName(),
                                formatParam.getNameSpace(), formatParam.getNameSpaceNS());
                    } else {
                        itemNode = getChildElement(nodeElement, item.getTagName(),
                                formatParam.getNameSpace(), formatParam.getNameSpaceNS());
                    }
					if(null!=itemNode)
						data = itemNode.getText();
					//若自己跟元素相同
                    if (nodeElement.getName().equals(dataElemItem.getItemName()))
                        data = nodeElement.getText();
                }
            }
			// Attributes, single elements and node types other than 1 or 2 all end here. For the
			// other node types data is still null.
			return parseOperItem(data, item, elem, nodeElement, encoding, sdo, formatParam);
		}
	}

	/**
	 * Converts one text value into the item's FieldSDO, creating and registering the field on
	 * first use, and logs it. Returns the item parse expression's buffer when that expression is
	 * set; otherwise the text's encoded bytes, or null when there is no text.
	 */
	private IBuffer parseOperItem(String data, FormatItem item, DataElement elem, Element nodeElement, String encoding, CompSDO sdo,
			FormatParam formatParam) throws IOException {
		byte[] buffer = null;
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		IBuffer subInBuffer=null;
		DataElemItem dataElemItem = elem.getItemList().get(item.getElemName  ());
		if( null!=data){
			// The bytes use the format encoding. These bytes feed __ITEMDATA and the returned
			// buffer.
			buffer= data.getBytes(encoding);
			EPOper.put(epId,"__GDTA_FORMAT["+groupId+"].__ITEMDATA"+"[0]", buffer);
			EPOper.put(epId,"__GDTA_FORMAT["+groupId+"].__ITEMDATA_LENGTH"+"[0]", buffer.length);
		}
		FieldSDO fieldSdo=null;
		// With an item parse expression, the expression's byte[] becomes the returned buffer, and
		// the text is still deserialized even when it is null. In that case a string field stores
		// null, long, float and double fields store zero, and short or int parsing fails with
		// 11018.
		if (!StringTool.isNullOrEmpty(item.getItemParseExpr())) { // 解析ITEM后处理表达式
			subInBuffer = parseItemDispose(item.getItemParseExpr(), formatParam);
			// An existing field is reused, so repeated array children accumulate in one FieldSDO
			// instead of replacing each other.
			if(sdo.getItemList().containsKey(item.getElemName  ()))
				fieldSdo=sdo.getItemList().get(item.getElemName  ());
			else{
				fieldSdo = new FieldSDO(dataElemItem);
				sdo.set(item.getElemName  (), fieldSdo);
			}
			deserialize(fieldSdo, item, encoding, data);
		}
		else{
			if(sdo.getItemList().containsKey(item.getElemName  ()))
				fieldSdo=sdo.getItemList().get(item.getElemName  ());
			else{
				fieldSdo = new FieldSDO(dataElemItem);
				sdo.set(item.getElemName  (), fieldSdo);
			}
			// Without an expression and with no text, the field is still created and registered,
			// but no value is set and null is returned.
			if(null!=buffer){
				deserialize(fieldSdo, item, encoding, data);
				subInBuffer = new ReadonlyByteBuffer(buffer);
			}
		}
		// With no bytes, the log gets index size() and no value. Otherwise it gets the last stored
		// entry at size()-1 and its byte length; for example, after a second value is stored the
		// index logged is 1.
		if(null==buffer){
			formatParam.getLogger().itemFmtLog(fieldSdo.getElementName(), item.getItemDesc(), fieldSdo.size(),fieldSdo.getDataElemItem().getDataDict().getDataType(),
					null,0,data, fieldSdo.getDataElemItem().getDataDict());
		}
		else{
			formatParam.getLogger().itemFmtLog(fieldSdo.getElementName(), item.getItemDesc(), fieldSdo.size() - 1,fieldSdo.getDataElemItem().getDataDict().getDataType(),
					fieldSdo.get().get(fieldSdo.size() - 1),buffer.length,data, fieldSdo.getDataElemItem().getDataDict());
		}
		return subInBuffer;
	}

	
	/**
	 * Converts text to the Java type of the field's data dictionary entry and stores it through
	 * set(value). Example: "12" for DINT gives Integer 12, while "" for DINT fails and is wrapped
	 * as 11018. A type outside the listed cases leaves value null, and null is still stored.
	 */
	protected void deserialize(FieldSDO sdo, FormatItem item, String encoding, String strValue) {
		try { //将参数转换成相应的数据类型
			Object value = null;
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
				// Only the long, float and double cases map null or empty text to zero. Short and
				// int parse the text as given.
				if(null==strValue||"".equals(strValue))
					value =Long.valueOf("0");
				else
					value =Long.valueOf(strValue);
				break;
			case SystemParameter.DFLOAT:
				if(null==strValue||"".equals(strValue))
					value =Float.valueOf("0");
				else
					value =Float.valueOf(strValue);
				break;
			case SystemParameter.DDOUBLE:
				if(null==strValue||"".equals(strValue))
					value =Double.valueOf("0");
				else
					value =Double.valueOf(strValue);
				break;
			case SystemParameter.DBINARY:
				// Binary fields hold the text re-encoded with the format's encoding, which
				// serialize reverses with the same charset.
				value =strValue.getBytes(encoding);
				break;
			case SystemParameter.DBOOLEAN:
				// parseBoolean returns true only for "true" in any letter case; any other text,
				// null included, gives false.
				value =Boolean.parseBoolean(strValue);
				break;
			}
			sdo.set(value);
		} catch (BaseException e) {
			throw e;
		}
		catch (Throwable e) {
			throw new BaseException("11018", e, new Object[] { item.getElemName(), strValue });
		}
	}

	/**
	 * 将平台FieldSDO中存放的数据类型转换为字符串类型
	 * @param sdo 数据字段
	 * @param idx 索引
	 * @param item 格式项
	 * @param encoding 字符编码
	 * @return 转换后的字符串
	 */
	protected String serialize(FieldSDO sdo, int idx, FormatItem item , String encoding) {
		// Turns entry idx of a FieldSDO back into text. A non-array field accepts only idx 0, and
		// an array field needs idx below its size; both violations throw 10003. Numbers use
		// toString, except float and double, which are rounded to the dictionary's decimal count.
		String value = "";
		DataElemItem elemItem = sdo.getDataElemItem();
		if (!elemItem.isArray()) {
			if (idx != 0)
				throw new BaseException("10003", new Object[] {
						(new StringBuilder()).append("FieldSDO[")
						.append(elemItem.getItemName()).append("].Index[").append(idx).append("]").toString(),
						(new StringBuilder()).append("").append(idx).toString() });
		} else
		if (idx >= sdo.get().size())
			throw new BaseException("10003", new Object[] {
					(new StringBuilder()).append("FieldSDO[").append(elemItem.getItemName()).append("].Index[").append(idx).append("]").toString(),
					(new StringBuilder()).append("").append(idx).toString()
			});
		Object data = sdo.get(idx);
		try {
			// dec is the decimal count from the data dictionary. It builds the DecimalFormat
			// pattern for the float and double cases below.
			int dec=sdo.getDataElemItem().getDataDict().getDataDec();
			switch (elemItem.getDataDict().getDataType()) {
			case SystemParameter.DSTRING:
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
				// Pattern: dec 0 gives "#", and dec 2 gives "#.00" because String.format pads 0 to
				// two digits. 3.14159 becomes "3.14", 0.5 becomes ".50", and 2.5 with "#" becomes
				// "2" under DecimalFormat's default half-even rounding.
				value = new DecimalFormat(dec == 0 ? "#" : String.format("#." + "%1$0"+dec+"d", 0)).format(((Float)data).floatValue());
				// Passing the text through BigDecimal restores the leading zero, so ".50" becomes
				// "0.50" and "-.50" becomes "-0.50". NaN or infinite values cannot be parsed by
				// BigDecimal and end up as 11019.
				value = String.valueOf(new BigDecimal(value)); 
				break;
			case SystemParameter.DDOUBLE:
				value = new DecimalFormat(dec == 0 ? "#" : String.format("#." + "%1$0"+dec+"d", 0)).format(((Double)data).doubleValue());
				value = String.valueOf(new BigDecimal(value)); 
				break;
			case SystemParameter.DBINARY:
				// Binary data is decoded with the format's encoding, mirroring the getBytes call
				// in deserialize.
				value = new String((byte[]) data, encoding);
				break;
			case SystemParameter.DBOOLEAN:
				value = data.toString();
				break;
			}
		} catch (BaseException e) {
			throw e;
		}catch (UnsupportedEncodingException e) {
			// Both failure paths report 11019 with the item name, so the caller cannot tell a
			// charset failure from a conversion failure.
			throw new BaseException("11019", e, new Object[] { item.getElemName()});
		}
		catch (Throwable e) {
			throw new BaseException("11019", e, new Object[] { item.getElemName()});
		}
		return value;
	}

	/**
	 * Parses the repeated child elements that belong to a sub-format item and collects them into
	 * one FieldSDO that is attached to sdo. The sub-format must be handled by an
	 * XMLMessageTFormat, because each child is passed directly to that handler's parseElement.
	 */
	@SuppressWarnings("unchecked")
	protected void parseSubItem(FormatItem item, DataElement elem, org.jdom2.Element nodeElem, String encoding, CompSDO sdo, FormatParam formatParam) {
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		DataElemItem dataElemItem = null;
		String subFormatName = item.getSubName();
		// With no explicit subName the name comes from subExpr. For an EXPR item the DataElement
		// is cloned and given a new DataElemItem under subNodeName that describes the sub-format's
		// element, so the pooled definition is left unchanged. The parent must already define an
		// item named subNodeName, since its array flag is copied.
		if (StringTool.isNullOrEmpty(subFormatName)) {
			subFormatName = subItemNameDispose(item.getSubExpr(), epId, groupId);
			if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_EXPR) {
				elem = (DataElement) elem.objectClone();
				Format subFmt= (Format) PoolOperate.getResData(PoolOperate.FORMAT, subFormatName);
				String eleName=subFmt.getElemName();
				DataElement dataElement=(DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, eleName);
				dataElemItem=new DataElemItem();
				dataElemItem.setItemDesc(dataElement.getElementDesc());
				dataElemItem.setItemType(SystemParameter.ELEM_ITEMTYPE_DATAELEM);
				dataElemItem.setTypeName(dataElement.getName());
				dataElemItem.setArray(elem.getItemList().get(item.getSubNodeName()).isArray());
				dataElemItem.setNodeType(1);
				dataElemItem.setSecurity(false);
				dataElemItem.setItemName(item.getSubNodeName());
				elem.getItemList().put(item.getSubNodeName(), dataElemItem);
			}
		}
		if (StringTool.isNullOrEmpty(subFormatName))
			throw new BaseException("10004", new Object[] { "SubName", "null", });
		FieldSDO rs=null;
		String rootName;
		// An explicit subName requires a subNodeName that names a DATAELEM or ABSTRACT item of the
		// parent. The expected XML node name then comes from the sub-format's own DataElement.
		if(!StringTool.isNullOrEmpty(item.getSubName())){
			if(StringTool.isNullOrEmpty(item.getSubNodeName()))
				throw new BaseException("11026", new Object[] { item.getElemName() + "/" + item.getSubName() });
			dataElemItem = elem.getItemList().get(item.getSubNodeName());
			if(null==dataElemItem)
				throw new BaseException("11026", new Object[] { item.getElemName() + "/" + item.getSubName()
						+ "/" + item.getSubNodeName() });
			if(dataElemItem.getItemType() != SystemParameter.ELEM_ITEMTYPE_DATAELEM&&dataElemItem.getItemType()!=SystemParameter.ELEM_ITEMTYPE_ABSTRACT)
				throw new BaseException("10004", new Object[] { "SubNodeName", item.getSubNodeName() });
			Format fmt= (Format) PoolOperate.getResData(PoolOperate.FORMAT, item.getSubName());
			DataElement dataElement=(DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, fmt.getElemName());
			rootName=dataElement.getXmlNodeName();
		}
		else{
			// Without subName, rootName comes from the resolved sub-format. dataElemItem stays
			// null for non-EXPR items, so each child then fills the pooled CompSDO instead of a
			// new field.
			Format subFmt = (Format) PoolOperate.getResData(PoolOperate.FORMAT, subFormatName);
			DataElement subRs = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, subFmt.getElemName());
			rootName = subRs.getXmlNodeName();
		}
		formatParam.setPareFormatItem(item);
		// pareFormatItem must be set before the register lookup, which receives the whole
		// formatParam to choose the handler.
		IFormat subFmtObj=formatParam.getFormatRegister().getFormat(formatParam);
		if (!(subFmtObj instanceof XMLMessageTFormat))
			throw new BaseException("11014", new Object[] {subFmtObj.getClass().getName(), "XMLMessageTFormat" });
		// The collecting field takes its name and array flag from the item definition. Its entries
		// are added by parseElement.
		if(null!=dataElemItem){
			rs = new FieldSDO(dataElemItem);
			rs.setElementName(dataElemItem.getItemName());
			rs.setArray(dataElemItem.isArray());
		}
        List<org.jdom2.Element> subNodeList = null;
		// Child lookup name: an EXPR item uses the sub-format's XML root name and other items use
		// subNodeName. In both cases a non-empty tagName overrides the name.
		if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_EXPR) {
            if(StringTool.isNullOrEmpty(item.getTagName())) {
				subNodeList = getChildrenElement(nodeElem, rootName,
                        formatParam.getNameSpace(), formatParam.getNameSpaceNS());
            }
            else
                subNodeList = getChildrenElement(nodeElem, item.getTagName(),
                        formatParam.getNameSpace(), formatParam.getNameSpaceNS());
		}
		else {
            if(StringTool.isNullOrEmpty(item.getTagName()))
                subNodeList = getChildrenElement(nodeElem, item.getSubNodeName(),
                        formatParam.getNameSpace(), formatParam.getNameSpaceNS());
            else
                subNodeList = getChildrenElement(nodeElem, item.getTagName(),
                        formatParam.getNameSpace(), formatParam.getNameSpaceNS());
        }
        Iterator<org.jdom2.Element> subNodeIterator = subNodeList.iterator();
		int subIndex = 0;
		org.jdom2.Element subNode;
		// Each child is bracketed by inSub and outSub with a running index, so two matching
		// children are logged as entries 0 and 1 of subFormatName.
		for (; subNodeIterator.hasNext(); subIndex++) {
			subNode = subNodeIterator.next();
			formatParam.getLogger().inSub(subFormatName, subIndex);
			((XMLMessageTFormat) subFmtObj).parseElement(subNode, rs, encoding, formatParam);
			formatParam.getLogger().outSub();
		}
		// Zero matching children is an error unless isNotNull() is true.
		if(subIndex==0&&!item.isNotNull()){
			throw new BaseException("11001",new Object[] { getElemName(item)});
		}
		// Only a field that received entries is attached, under the item name taken from the
		// element definition.
		if(null!=rs&&!rs.get().isEmpty()){
			sdo.set(rs.getElementName(), rs);
		}
	}
	
	/**
	 * 将平台数据区内容生成XML格式的内存消息，格式定义在FormatParam.getFormat()指定
	 * @param formatParam 其中定义了格式的各种元数据及报文内容存放于平台数据区的位置
	 * @return 生成的报文
	 */
	@Override
	public byte[] IOFBuildFmt(FormatParam formatParam) throws BaseException {
		// Passes a null logger on, so IOFBuildFmt creates its own FmtLog and writes it in finally.
		return IOFBuildFmt(null, formatParam);
	}
	
	/**
	 * 将平台数据区内容生成XML格式的内存消息，格式定义在FormatParam.getFormat()指定
	 * @param logger 日志操作对象
	 * @param formatParam 其中定义了格式的各种元数据及报文内容存放于平台数据区的位置
	 * @return 生成的报文
	 */
	@Override
	public byte[] IOFBuildFmt(FmtLog logger, FormatParam formatParam) throws BaseException {
		// Builds the XML message for the pooled CompSDO: logger first, then encoding, platToFmt,
		// output settings, namespaces, the element tree, serialization, and finally the optional
		// build expression.
		byte[] buff = null;
		boolean isOwnLog = false;
		Format fmt = formatParam.getFormat();
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		if(logger == null){
			formatParam.setLogger(new FmtLog(1, (String)EPOper.get(epId, "__GDTA_FORMAT[0].__GDTA_SVCNAME[0]"),fmt.getFmtName()));
			isOwnLog = true;
		}else{
			formatParam.setLogger(logger);
		}
		String encoding = fmt.getEncoding();
		// This check runs before the try block, so a missing encoding throws without reaching the
		// finally that writes an owned log.
		if(StringTool.isNullOrEmpty(encoding))
			throw new BaseException("10004", new Object[] { "encoding", fmt.getEncoding() });
		try {
			platToFmt(epId, groupId ,fmt);
			// Pretty format trims text values, so a value with surrounding spaces is written
			// without them. The empty line separator set below means no line breaks are written.
			org.jdom2.output.Format ft = org.jdom2.output.Format.getPrettyFormat();
			ft.setIndent("\t"); // 缩进使用制表符
			if (fmt.getXmlType() == 1)	//自闭合，适用于JAVA规范XML报文格式	
				ft.setExpandEmptyElements(false);
			else
				ft.setExpandEmptyElements(true);
			ft.setLineSeparator("");
			// setEncoding sets the encoding named in the XML declaration. The bytes themselves are
			// produced later by getBytes with the same charset, so the two agree.
			XMLOutputter out = new XMLOutputter(ft.setEncoding(encoding));
			DataElement rootElem = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, fmt.getElemName());
			String nameSpace=null,nameSpaceNS=null;
			// Same namespace resolution as the parse path: DTA type 2 uses configMap, otherwise
			// DTA parameters with a WSDL service overriding them.
			if(DtaInfo.getInstance().getDtaType()==2){
				nameSpace=ResPool.configMap.get("nameSpace");
				nameSpaceNS=ResPool.configMap.get("nameSpaceNS");
			}
			else{
				DtaInfo dtaInfo=DtaInfo.getInstance();
				DTA dta = (DTA)PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
				nameSpace=dta.getDtaParm().getNameSpace();
				nameSpaceNS=dta.getDtaParm().getNameSpaceNS();
				if(!StringTool.isNullOrEmpty(dtaInfo.getSvcName())){
					Service service= (Service) PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, dtaInfo.getSvcName());
					if(service.isWsdl()){
						nameSpace=service.getNameSpace();
						nameSpaceNS=service.getNameSpaceNS();
					}
				}
			}
			if(StringTool.isNullOrEmpty(nameSpace))
				nameSpaceNS=null;
			formatParam.setNameSpace(nameSpace);
			formatParam.setNameSpaceNS(nameSpaceNS);
			// The root element carries the resolved prefix and URI. The child creation steps below
			// take this into account when they decide whether to add a namespace.
			Element rootNode = new Element(rootElem.getXmlNodeName(),nameSpaceNS,nameSpace);
			CompSDO rootSdo = EPOper.getCompSDO(epId, fmt.getElemName(),groupId);
			buildElement(rootNode, rootSdo, encoding, formatParam);
			Document xmlDoc = new Document(rootNode);
			buff = out.outputString(xmlDoc).getBytes(encoding);
			// The generated bytes go into __ITEMDATA so the build expression can read them and
			// replace them. With no expression buildAfterDispose returns null and buff is kept.
			EPOper.put(epId,"__GDTA_FORMAT["+groupId+"].__ITEMDATA"+"[0]", buff);
			EPOper.put(epId,"__GDTA_FORMAT["+groupId+"].__ITEMDATA_LENGTH"+"[0]", buff.length);
			new String(buff);
			byte[] tempBuf=buildAfterDispose(fmt.getBuildExpr(), formatParam);
			if(null!=tempBuf){
				buff = tempBuf;
			}
		} catch (BaseException e) {			
			throw e;
		} catch (Throwable e) {
			// BaseException keeps its own code. Any other failure becomes 11005 with the format
			// name.
			throw new BaseException("11005", e, new Object[] { fmt.getFmtName() });
		}
		finally{
			if(isOwnLog)
				formatParam.getLogger().writeFmtLog();
		}
		
		return buff;
	}

	/**
	 * Adds the XML for every item of the current format to newElem, reading values from sdo.
	 * Constant-data items are skipped because they act only during parsing. Items are dispatched
	 * by type, and the parse side mirrors each case.
	 */
	@SuppressWarnings("unchecked")
	protected void buildElement(org.jdom2.Element newElem, CompSDO sdo, String encoding, FormatParam formatParam) {
		Format format = formatParam.getFormat();
		DataElement dataElem = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, format.getElemName());
		for (FormatItem item : format.getItemList()) {
			if (item.isItemIgnr() || !StringTool.isNullOrEmpty(item.getConstData())) // 忽略
				continue;
			try {
				if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_ITEM) {
					DataElemItem dataElemItem = dataElem.getItemList().get(item.getElemName  ());
					// Before the element is emitted, the inherited byte-level buildSubItem renders
					// the sub-format, and its bytes are stored in this item's field at DtaInfo's
					// index. buildSimpleItem then writes the field as it does for any other item.
					if (!item.isItemIgnr() && (!StringTool.isNullOrEmpty(item.getSubName()) || !StringTool.isNullOrEmpty(item.getSubExpr()))) {
						String subFmtName = item.getSubName();
						DtaInfo dtaInfo=DtaInfo.getInstance();
						if (StringTool.isNullOrEmpty(subFmtName))
							subFmtName = subItemNameDispose(item.getSubExpr(), formatParam.getEpId(),dtaInfo.getIndex());
						byte[] buffer = buildSubItem(subFmtName, item, formatParam);
						FieldSDO fsdo=sdo.get(item.getElemName());
						fsdo.set(buffer, dtaInfo.getIndex());
					}
					buildSimpleItem(item, dataElemItem, newElem, encoding, sdo, formatParam);
				} else 
				if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_FMT) {
					// At parent level the sub-format's items are written straight into newElem,
					// with no wrapper element, from the CompSDO stored under subNodeName.
					if (item.isParentLevel()) {
						Format fmt = formatParam.getFormat();
						Format subFmt = (Format) PoolOperate.getResData(PoolOperate.FORMAT, item.getSubName());
						formatParam.setFormat(subFmt);
						formatParam.setFormatName(subFmt.getName());
						CompSDO newSdo=(CompSDO)sdo.getValue(item.getSubNodeName());
						buildElement(newElem, newSdo, encoding, formatParam);
						formatParam.setFormat(fmt);
						formatParam.setFormatName(fmt.getName());
					}
					else{
						buildSubItem(item, newElem, encoding,sdo, formatParam);
					}
				} 
				else
				if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_EXPR) {
					// The sub-format is chosen by the expression. The item is cloned so that
					// setting subName and subNodeName does not change the shared format
					// definition; the wrapper tag then uses the sub-format's XML node name.
					Format subFmt = (Format) PoolOperate.getResData(PoolOperate.FORMAT, (String)Expr.calc(item
							.getSubExpr(), formatParam.getEpId(),formatParam.getGroupId()));
					Format fmt = formatParam.getFormat();
					formatParam.setFormat(subFmt);
					DataElement dataElement=(DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, subFmt.getElemName());
					item=(FormatItem) item.objectClone();
					item.setSubName(subFmt.getName());
					item.setSubNodeName(dataElement.getXmlNodeName());
					buildSubItem(item, newElem, encoding,sdo, formatParam);
					formatParam.setFormat(fmt);
				} else
					throw new BaseException("10004", new Object[] { "ItemType", item.getItemType() });
			} catch (BaseException e) {
				throw e;
			} catch (Throwable e) {
				// Unexpected failures are wrapped with 11009 and an elemName/subNodeName path.
				throw new BaseException("11009", e, new Object[] { item.getElemName() + "/" + item.getSubNodeName() });
			}
		}

	}

	protected void buildSimpleItem(FormatItem item, DataElemItem dataElemItem, org.jdom2.Element nodeElem, String encoding, CompSDO sdo,
			FormatParam formatParam) {
		// With no field or a null first value, data is still null at this point. Whether an empty
		// tag or attribute is written then depends only on isBuildNullTag().
		FieldSDO fsdo=sdo.getItemList().get(item.getElemName());
		String data = null;
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		if(fsdo == null||null==fsdo.get(0)){
			if( !item.isBuildNullTag()&&StringTool.isNullOrEmpty(data)){
				return;
			}
			buildSimpleItemSubArray(data,item,formatParam,fsdo, dataElemItem, nodeElem, encoding,0,sdo);
			return;
		}
		if(!fsdo.isArray()){
			// A non-array value is serialized and published to __ITEMDATA so an item build
			// expression can read it. Empty text is skipped unless buildNullTag is set or the item
			// is an attribute; for example, an empty attribute value is still written as "".
			data = serialize(fsdo, 0, item , encoding);
			try {
				byte[] tempData = data.getBytes(encoding);
				EPOper.put(epId,"__GDTA_FORMAT["+groupId+"].__ITEMDATA"+"[0]", tempData);
				EPOper.put(epId,"__GDTA_FORMAT["+groupId+"].__ITEMDATA_LENGTH"+"[0]", tempData.length);
			} catch (UnsupportedEncodingException e) {
				throw new BaseException("11019", e, new Object[] { item.getElemName()});
			}
			if(!item.isBuildNullTag()&&StringTool.isNullOrEmpty(data)&&dataElemItem.getNodeType()!=SystemParameter.ELEM_NODETYPE_ATT)
				return;
			buildSimpleItemSubArray(data,item,formatParam,fsdo, dataElemItem, nodeElem, encoding,0,sdo);
		}
		else{
			// Null entries are skipped, but index still advances, so each written element and log
			// line uses its real position in the field. The condition below reduces to
			// buildNullTag set or non-empty text.
			int index=0;
			for(Object obj:fsdo.get()){
				if(null!=obj){
					data = serialize(fsdo, index , item , encoding);
					try {
						byte[] tempData = data.getBytes(encoding);
						EPOper.put(epId,"__GDTA_FORMAT["+groupId+"].__ITEMDATA"+"[0]", tempData);
						EPOper.put(epId,"__GDTA_FORMAT["+groupId+"].__ITEMDATA_LENGTH"+"[0]", tempData.length);
					} catch (UnsupportedEncodingException e) {
						throw new BaseException("11019", e, new Object[] { item.getElemName()});
					}
					if(item.isBuildNullTag()||!item.isBuildNullTag()&&!StringTool.isNullOrEmpty(data))
						buildSimpleItemSubArray(data,item,formatParam,fsdo, dataElemItem, nodeElem, encoding,index,sdo);
				}
				index++;
			}
		}
		return;
	}
	/**
	 * 构建报文数组子元素，若type为非数组那么index必为0
	 */
	private void buildSimpleItemSubArray(String data,FormatItem item, FormatParam formatParam
			, FieldSDO fsdo, DataElemItem dataElemItem, Element nodeElem, String encoding, int index,CompSDO sdo) {
		// The build expression's result replaces the serialized text. The expression can read the
		// raw value from __ITEMDATA, set by the caller.
		if (!StringTool.isNullOrEmpty(item.getItemBuildExpr())) { // ITEM后处理表达式
			data = buildItemDispose(item.getItemBuildExpr(), formatParam);
		}
		// Attribute name is tagName when set, else elemName, matching the lookup in
		// parseSimpleItem.
		if (2 == dataElemItem.getNodeType()) {
			if(StringTool.isNullOrEmpty(item.getTagName())){
				nodeElem.setAttribute(item.getElemName(), data);
			}
			else
				nodeElem.setAttribute(item.getTagName(), data);
		} else if (1 == dataElemItem.getNodeType()) {
			// When the item name equals the current element's name, the value becomes that
			// element's own text instead of a new child. parseSimpleItem reads it back the same
			// way.
			if(dataElemItem.getItemName().equals(nodeElem.getName()))
				nodeElem.setText(data);
			else{
				Element subNode=null;
				// Without a prefix, children are created in the URI as a default namespace and so
				// match the root. With a prefix, children get no namespace. Example: with prefix p
				// and URI U the output is <p:Root xmlns:p="U"><Amt>…</Amt></p:Root>.
				if(StringTool.isNullOrEmpty(formatParam.getNameSpaceNS())){
					if(StringTool.isNullOrEmpty(item.getTagName())){
						subNode=new Element(item.getElemName(),formatParam.getNameSpace());
					}
					else
						subNode=new Element(item.getTagName(),formatParam.getNameSpace());
				}
				else{
					if(StringTool.isNullOrEmpty(item.getTagName())){
						subNode=new Element(item.getElemName());
					}
					else
						subNode=new Element(item.getTagName());
				}
				// CDATA leaves markup characters in the value unescaped. setText writes them
				// escaped.
				if(item.isCdataFlag()){
					CDATA cdata=new CDATA(data);
					subNode.addContent(cdata);
				}
				else
					subNode.setText(data);
				nodeElem.addContent(subNode);
			}
		}
		// The build log records the character count of the text, whereas the parse log records its
		// byte length. A null value is logged at index 0.
		if(null!=fsdo&&null==data){
			formatParam.getLogger().itemFmtLog(item.getElemName(), item.getItemDesc(), 0,fsdo.getDataElemItem().getDataDict().getDataType(),
					null,0,data, fsdo.getDataElemItem().getDataDict());
		}
		else if(null!=fsdo&&null!=data){
			formatParam.getLogger().itemFmtLog(item.getElemName(), item.getItemDesc(), index,fsdo.getDataElemItem().getDataDict().getDataType(),
					fsdo.get(index),data.length(),data, fsdo.getDataElemItem().getDataDict());
		}
	}

	/**
	 * Writes repeated wrapper elements for a sub-format item. Records come either from the field
	 * named subNodeName in sdo or, when subNodeName is empty, from the pooled CompSDO array of the
	 * sub-format's element. The count comes from the RecNum field when one is named, otherwise
	 * from the number of records.
	 */
	protected void buildSubItem(FormatItem item, org.jdom2.Element nodeElem, String encoding, CompSDO sdo, FormatParam formatParam) {
		String subFormatName = item.getSubName();
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		if (StringTool.isNullOrEmpty(subFormatName)) {
			subFormatName = subItemNameDispose(item.getSubExpr(), epId, groupId);
		}
		if (StringTool.isNullOrEmpty(subFormatName))
			throw new BaseException("10004", new Object[] { "SubName", "null", });
		formatParam.setPareFormatItem(item);
		IFormat subFmtObj= formatParam.getFormatRegister().getFormat(formatParam);
		FieldSDO fsdo=null;
		ArrayList<CompSDO> subComps=null;
		if(!StringTool.isNullOrEmpty(item.getSubNodeName())){
			fsdo=sdo.get(item.getSubNodeName());
			Format fmt= (Format) PoolOperate.getResData(PoolOperate.FORMAT, item.getSubName());
			DataElement dataElement=(DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, fmt.getElemName());
			dataElement.getXmlNodeName();
		}
		else{
			Format subFmtS = (Format) PoolOperate.getResData(PoolOperate.FORMAT, subFormatName);
			subComps=EPOper.getCompArray(epId, subFmtS.getElemName());
			DataElement subRs = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, subFmtS.getElemName());
			subRs.getXmlNodeName();
		}
		int subIndex = 0;
		int expectSize=0;
		// RecNum must name a non-array DATADICT field of type short or int that holds a value of 0
		// or more. Example: Integer 3 gives three wrappers, while Short -1 throws 10004.
		if(!StringTool.isNullOrEmpty(item.getRecNum())){
			FieldSDO rowNumField=sdo.getItemList().get(item.getRecNum());
            if(rowNumField==null||rowNumField.isArray()|| rowNumField.getDataElemItem().getItemType() != SystemParameter.ELEM_ITEMTYPE_DATADICT
                    ||(rowNumField.getDataElemItem().getDataDict().getDataType() != SystemParameter.DSHORT
                    &&rowNumField.getDataElemItem().getDataDict().getDataType() != SystemParameter.DINT))
                throw new BaseException("10004", new Object[] { "RecNum", item
						.getRecNum() });
            if(rowNumField.get().isEmpty()){
				throw new BaseException("10004", new Object[] { "RecNum", item
						.getRecNum() });
			}
			if( rowNumField.getDataElemItem().getDataDict().getDataType() == SystemParameter.DSHORT)
				expectSize= ((Short)rowNumField.get().get(0)).shortValue();
			else
				expectSize= ((Integer)rowNumField.get().get(0)).intValue();
			if (expectSize < 0)
				throw new BaseException("10004", new Object[] { "RecNum", expectSize });
		}
		else if(null!=subComps){
			expectSize = subComps.size();
		}
		else if(fsdo !=null){
			expectSize = fsdo.get().size();
		}
		// The count may not exceed the pooled array. A wrapper is kept only if it gained
		// attributes or child elements, or if buildNullTag is set; content added only as text does
		// not count.
		if(null!=subComps){
			if(expectSize>subComps.size())
				throw new BaseException("10004", new Object[] { "RecNum", expectSize });
			org.jdom2.Element subNode;
			for (; subIndex < expectSize; subIndex++) { 
				formatParam.getLogger().inSub(subFormatName, subIndex);
				subNode=null;
				if(StringTool.isNullOrEmpty(formatParam.getNameSpaceNS())){
					if(StringTool.isNullOrEmpty(item.getTagName())){
						subNode=new Element(item.getSubNodeName(),formatParam.getNameSpace());
					}
					else
						subNode=new Element(item.getTagName(),formatParam.getNameSpace());
				}
				else{
					if(StringTool.isNullOrEmpty(item.getTagName())){
						subNode=new Element(item.getSubNodeName());
					}
					else
						subNode=new Element(item.getTagName());
				}
				((XMLMessageTFormat) subFmtObj).buildElement(subNode, subComps.get(subIndex), encoding, formatParam); 
				if(item.isBuildNullTag()||!subNode.getAttributes().isEmpty()||!subNode.getChildren().isEmpty())
					nodeElem.addContent(subNode);
				formatParam.getLogger().outSub();
			}
		}
		else{
			// A non-array field allows a count of at most 1, and an array field allows at most its
			// size. Larger counts throw 10004.
			if(null!=fsdo&&!fsdo.isArray()&&expectSize>1)
				throw new BaseException("10004", new Object[] { "RecNum", expectSize });
			if(null!=fsdo&&fsdo.isArray()&&expectSize>fsdo.size())
				throw new BaseException("10004", new Object[] { "RecNum", expectSize });
			int idx = 0;
			org.jdom2.Element subNode;
			// With a count of 0, one log entry is still opened. Missing data throws 11008 unless
			// isNotNull() is true. An empty wrapper is written only with buildNullTag, and for a
			// non-empty field only when its first entry is null.
			if(expectSize==0){
				formatParam.getLogger().inSub(subFormatName, subIndex);
				subNode=null;
				if(StringTool.isNullOrEmpty(formatParam.getNameSpaceNS())){
					if(StringTool.isNullOrEmpty(item.getTagName())){
						subNode=new Element(item.getSubNodeName(),formatParam.getNameSpace());
					}
					else
						subNode=new Element(item.getTagName(),formatParam.getNameSpace());
				}
				else{
					if(StringTool.isNullOrEmpty(item.getTagName())){
						subNode=new Element(item.getSubNodeName());
					}
					else
						subNode=new Element(item.getTagName());
				}
				if(!item.isNotNull()&&(fsdo==null||fsdo.get().size()==0)){//强制标记：强制启动时若缺少子格式数据也可
					throw new BaseException("11008", new Object[] { item.getSubNodeName() });
				}
				if(((fsdo==null||fsdo.get().size()==0)||fsdo.get().get(idx)==null)&&item.isBuildNullTag())
					nodeElem.addContent(subNode);
				formatParam.getLogger().outSub();
			}
			else
			for (; idx < expectSize ; subIndex++,idx++) {
				formatParam.getLogger().inSub(subFormatName, subIndex);
				subNode = null;
				if(StringTool.isNullOrEmpty(formatParam.getNameSpaceNS())){
					if(StringTool.isNullOrEmpty(item.getTagName())){
						subNode=new Element(item.getSubNodeName(),formatParam.getNameSpace());
					}
					else
						subNode=new Element(item.getTagName(),formatParam.getNameSpace());
				}
				else{
					if(StringTool.isNullOrEmpty(item.getTagName())){
						subNode=new Element(item.getSubNodeName());
					}
					else
						subNode=new Element(item.getTagName());
				}
				// For each record the sub-format named by subName is swapped in and then restored,
				// both on the skip path and after the build.
				Format fmt=formatParam.getFormat();
				Format subFmt=(Format) PoolOperate.getResData(PoolOperate.FORMAT,item.getSubName());
				formatParam.setFormat(subFmt);
				formatParam.setFormatName(subFmt.getName());
				if(!item.isNotNull()&&(fsdo==null||fsdo.get().size()==0)){//强制标记：强制启动时若缺少子格式数据也可
					throw new BaseException("11008", new Object[] { item.getSubNodeName() });
				}
				// A missing or null record yields at most an empty wrapper, and only when
				// buildNullTag is set.
				if(fsdo==null||fsdo.get().size()==0||fsdo.get().get(idx)==null){
					if(item.isBuildNullTag())
						nodeElem.addContent(subNode);
					formatParam.setFormat(fmt);
					formatParam.setFormatName(fmt.getName());
					formatParam.getLogger().outSub();
					continue;
				}				
				((XMLMessageTFormat) subFmtObj).buildElement(subNode, (CompSDO)fsdo.get().get(idx), encoding, formatParam); 
				formatParam.setFormat(fmt);
				formatParam.setFormatName(fmt.getName());
				// Same rule as the pooled-array branch: a wrapper is dropped when it has no child
				// elements, no attributes and buildNullTag is off.
				if((!subNode.getChildren().isEmpty()||!subNode.getAttributes().isEmpty())||item.isBuildNullTag())
					nodeElem.addContent(subNode);
				formatParam.getLogger().outSub();
			}
		}
	}
	
	/** 检查格式是否符合定义的格式 */
	@Override
	public boolean checkFormat(FormatParam formatParam) {
		// Accepts only formats whose type is FORMAT_FMTTYPE_XML.
		if (formatParam.getFormat().getFmtType() != SystemParameter.FORMAT_FMTTYPE_XML)
			return false;
		return true;
	}

	/**
	 * 解析前处理，执行解析处理表达式并取回__GDTA_FORMAT.__ITEMDATA
	 * @param expr 解析处理表达式
	 * @param formatParam 格式参数
	 * @return 处理后的报文，表达式为空时返回null
	 */
	protected byte[] parseBeforeDispose(String expr, FormatParam formatParam) throws BaseException {
		// The plain Exception thrown below for a null __ITEMDATA is caught by the Throwable
		// handler and leaves this method as 11017 with the expression text.
		byte[] buffer = null;
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		try{
			if (!StringTool.isNullOrEmpty(expr)) {
				Expr.calc(expr, epId, groupId);
				byte[] tmpBuf=(byte [])EPOper.get(epId,"__GDTA_FORMAT["+groupId+"].__ITEMDATA");
				if(null==tmpBuf)
					throw new Exception("解析处理表达式执行后，__GDTA_FORMAT.__ITEMDATA为空");
				buffer=tmpBuf;
			}
		}  catch (BaseException e) {			
			throw e;
		}catch (Throwable e) {
			throw new BaseException("11017", e, new Object[] { expr });
		}
		return buffer;
	}
    /**
     * 执行ITEM解析处理表达式，返回ReadonlyBuffer对象
     * @param expr 解析处理表达式
     * @param formatParam 格式参数
     * @return 表达式结果，结果为空时返回null
     */
    private IBuffer parseItemDispose(String expr, FormatParam formatParam) {
        // Uses the expression's own return value, not __ITEMDATA. A null result gives null, and a
        // result that is not a byte[] fails the cast and becomes 11017.
        String epId = formatParam.getEpId();
        int groupId = formatParam.getGroupId();
        IBuffer buffer = null;
        byte[] tmpBuf;
        try{
            tmpBuf=(byte [])Expr.calc(expr, epId, groupId);
            if(null!=tmpBuf)
                buffer = new ReadonlyByteBuffer(tmpBuf);
        } catch (BaseException e) {
            throw e;
        }catch (Throwable e) {
            throw new BaseException("11017", e, new Object[] { expr });
        }
        return buffer;
    }
	
   /**
     * 组织后处理，执行组织处理表达式并取回__GDTA_FORMAT.__ITEMDATA
     * @param expr 组织处理表达式
	 * @param formatParam 格式参数
     * @return 处理后的报文，表达式为空时返回null
     */
    private byte[] buildAfterDispose(String expr, FormatParam formatParam){
        // Same as parseBeforeDispose but for the build expression. The caller keeps its own bytes
        // when this returns null.
        byte[] buffer = null;
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
        try{
            if (!StringTool.isNullOrEmpty(expr)) {
                Expr.calc(expr, epId, groupId);
				byte[] tmpBuf=(byte [])EPOper.get(epId,"__GDTA_FORMAT["+groupId+"].__ITEMDATA");
				if(null==tmpBuf)
					throw new Exception("组织处理表达式执行后，__GDTA_FORMAT.__ITEMDATA为空");
				buffer=tmpBuf;
            }
        }  catch (BaseException e) {			
			throw e;
		} catch (Throwable e) {
            throw new BaseException("11017", e, new Object[] { expr });
        }
        return buffer;
    }

    /**
     * 执行ITEM组织处理表达式
     * @param expr 组织处理表达式
     * @param formatParam 格式参数
     * @return 表达式结果
     */
    private String buildItemDispose(String expr, FormatParam formatParam){
        // The result is cast to String without a wrapper here, so a wrong result type reaches
        // buildElement's handler and is reported as 11009.
        String epId = formatParam.getEpId();
        int groupId = formatParam.getGroupId();
        return (String)Expr.calc(expr, epId, groupId);
    }

    /**
     * These hook overrides do nothing and return null or false. The class works on the XML tree
     * through parseElement and buildElement instead.
     */
    @Override
    protected boolean beforeParse(IBuffer inBuffer, FormatParam formatParam) throws BaseException {
        return false;
    }

    @Override
    protected void afterParse(IBuffer inBuffer, CompSDO root, FormatParam formatParam) throws BaseException {

    }

    @Override
    protected ItemInfo beforeParseItem(IBuffer inBuffer, FormatParam formatParam) throws BaseException {
        return null;
    }

    @Override
    public int IOFParseFmt(IBuffer inBuffer, String encoding, FieldSDO sdo, FmtLog logger, FormatParam param) throws BaseException {
        // All remaining data is parsed from offset 0 through the byte path, which uses the
        // format's own encoding. The resulting pooled CompSDO is then stored into the caller's
        // field.
        byte[] bb = inBuffer.getAllData();
    	Format format = param.getFormat();
    	String sdoName = format.getElemName();
		int num = IOFParseFmt(bb, 0, bb.length, logger, param);

		// 解析子节点
		CompSDO compSDO = EPOper.getCompSDO(param.getEpId(), sdoName);
		sdo.set(compSDO);

		return num;
    }

    @Override
    protected boolean afterParseItem(IBuffer inBuffer, FormatParam formatParam) throws BaseException {
        return false;
    }

	@Override
	protected IBuffer beforeParseSubFmt(FormatItem item, IBufferFormat subFormat,
										DataElemItem subRootElem, IBuffer inBuffer, int subRowNum) throws BaseException {
		return null;
	}

	@Override
	protected void afterParseSubFmt(FormatItem item, DataElemItem subRootElem, IBuffer packetBuff) throws BaseException {

	}

	@Override
	protected SubInfo beforeParseSubItem(FormatItem item, IBufferFormat subFmt, DataElemItem rs, IBuffer inBuffer,
										 FormatParam formatParam)
			throws BaseException {
		return null;
	}

	@Override
	protected boolean afterParseSubItem(FormatItem item, IBufferFormat fmt, DataElemItem rs, IBuffer inBuffer,
										FormatParam formatParam) throws BaseException {
		return false;
	}

	/**
	 * No-op, like the other buffer hooks.
	 */
	@Override
	protected IBuffer unpack(FormatItem item, IBuffer packetBuff, FormatParam formatParam) throws BaseException {
		return null;
	}

	@Override
	protected IBuffer decoding(FormatItem item, IBuffer packetBuff)
			throws BaseException {
		return null;
	}

	@Override
	protected void beforeBuild(CompSDO root, IBuffer outBuffer, FormatParam formatParam) throws BaseException {

	}

	@Override
	protected IBuffer afterBuild(CompSDO root, IBuffer outBuffer, FormatParam formatParam) throws BaseException {
		return null;
	}

	@Override
	protected ItemInfo beforeBuildItem(CompSDO root, FormatParam formatParam) throws BaseException {
		return null;
	}

	@Override
	protected boolean afterBuildItem(CompSDO root, ItemInfo itemInfo, FormatParam formatParam) throws BaseException {
		return false;
	}

	@Override
	protected boolean beforeBuildSubFmt(FormatItem item, IBufferFormat subFmtObj, FieldSDO newRs,
								 IBuffer packetBuff) throws BaseException {
		return false;
	}

	@Override
	protected void afterBuildSubFmt(FormatItem item, FieldSDO newRs,
			IBuffer packetBuff) throws BaseException {

	}

	/**
	 * No-op. The XML build uses the five-argument buildSubItem above.
	 */
	@Override
	protected void buildSubItem(FormatItem subFormatItem, IBufferFormat subFormat, DataElemItem subRootElem,  CompSDO root, boolean isClone, IBuffer outBuffer, String itemName,  FormatParam formatParam) throws BaseException {

	}

	@Override
	protected IBuffer encoding(FormatItem item, IBuffer packetBuff,
			FormatParam formatParam) throws BaseException {
		return null;
	}

	@Override
	protected IBuffer pack(FormatItem item, IBuffer packetBuff, FormatParam formatParam) throws BaseException {
		return null;
	}

    private Element getChildElement(Element element, String elemName, String nameSpace, String nameSpaceNS){
        // The first match wins: the unqualified name, then the URI as a default namespace, then
        // prefix plus URI. JDOM compares namespaces by URI, so <p:Amt> with p bound to the URI is
        // found at the second step. Returns null when nothing matches.
        Element subNode=element.getChild(elemName);
        if(null==subNode){
            subNode=element.getChild(elemName,Namespace.getNamespace(nameSpace));
        }
        if(null==subNode){
            subNode=element.getChild(elemName,Namespace.getNamespace(nameSpaceNS, nameSpace));
        }
        return subNode;
    }
    private List<Element> getChildrenElement(Element element, String elemName, String nameSpace, String nameSpaceNS){
        // Uses the same lookup order as getChildElement but returns every match. An empty list,
        // rather than null, comes back when nothing matches, so callers' loops simply run zero
        // times.
        List<Element> subNodeList = element.getChildren(elemName);
		if(subNodeList.size()>0)
			return subNodeList;
        subNodeList = element.getChildren(elemName,Namespace.getNamespace(nameSpace));
        if(subNodeList.size()>0)
			return subNodeList;
        subNodeList = element.getChildren(elemName,Namespace.getNamespace(nameSpaceNS, nameSpace));
        return subNodeList;
    }
}
