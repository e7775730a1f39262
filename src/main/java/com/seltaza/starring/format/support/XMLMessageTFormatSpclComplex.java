/*
 * Converts between XML messages and the platform data pool for format type 2, where the tag name
 * of each level comes from configuration keyed by the format name. Parsing reads the bytes,
 * optionally after a parse expression, builds a JDOM tree and checks the root tag. It then walks
 * the format's items recursively: simple items become FieldSDO values and sub-formats become
 * nested CompSDO records. Building walks the same items over pool data to make a JDOM tree, writes
 * it in the format's encoding and may pass it through a build expression. Both directions share
 * FormatParam, whose current format, namespace and logger are set and restored around nested
 * formats.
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
 * 复杂结构 XML 报文格式化，格式类型为 2。<br>
 * 各层标签名由 ResPool.configMap 中“格式名 + _OUTLABEL / _PRESENTLABEL / _INNERLABEL /
 * _ITEMPRESENTLABEL / _ITEMINNERLABEL”配置项决定。
 */
public class XMLMessageTFormatSpclComplex extends AbstractBufferFormat{
	
	/**
	 * Suffix appended to a format name to form the configuration key of the outermost tag;
	 * together with the other four suffixes it selects the tag layout. Three layouts are handled.
	 * In the full layout all five labels are set, giving out > present[name] > inner, with an
	 * array tag between present and inner for arrays. In the outer-only layout only out and the
	 * two item labels are set, and each record is one out tag. In the inner-only layout only inner
	 * and the two item labels are set, giving item-present[name] > inner.
	 */
	public static final String OUTLABEL = "_OUTLABEL";
	public static final String PRESENTLABEL = "_PRESENTLABEL";
	public static final String INNERLABEL = "_INNERLABEL";
	public static final String ITEMPRESENTLABEL = "_ITEMPRESENTLABEL";
	public static final String ITEMINNERLABEL = "_ITEMINNERLABEL";
	/**
	 * Attribute that carries the item or sub-format name on present and item-present tags; every
	 * lookup by name matches on this attribute's value.
	 */
	public static final String NAMEATTRIBUTE = "name";
	/**
	 * Wrapper tag placed between a present or item-present tag and its repeated inner tags when
	 * the field is an array.
	 */
	public static final String ARRAYXMLNODE = "array";
	/**
	 * Attribute names written on each item-inner tag when building, taken from the data
	 * dictionary's type, maximum length and decimal places; the parse path does not read them.
	 */
	public static final String DATATYPE = "type";
	public static final String DATALENGTH = "length";
	public static final String DATASCALE = "scale";
	
	/**
	 * Passes a null logger, so the logging variant creates its own log and writes it when done.
	 */
	@Override
	public int IOFParseFmt(byte[] buffer, int offset, int length, FormatParam formatParam) throws BaseException {
		return IOFParseFmt(buffer, offset, length, null, formatParam);
	}
	
	/**
	 * Parses a message held in a range of a byte array. With a parse expression, the message bytes
	 * go into the pool slots __ITEMDATA and __ITEMDATA_LENGTH for the expression to read and
	 * rewrite, and parsing continues on whatever __ITEMDATA holds afterwards. Without one, the
	 * range is read in place through a stream.
	 */
	@Override
	public int IOFParseFmt(byte[] buffer, int offset, int length, FmtLog logger, FormatParam formatParam)
			throws BaseException {
		Format format = formatParam.getFormat();
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		
		if (!StringTool.isNullOrEmpty(format.getParseExpr())){
			// The copy is made whenever the message does not span the whole array, so the bytes
			// stored for the parse expression are exactly the message.
			if (offset != 0 || length != buffer.length){
				byte[] temp = new byte[length];
				System.arraycopy(buffer, offset, temp, 0, length);
				buffer = temp;
			}
			
			EPOper.put(epId, "__GDTA_FORMAT["+groupId+"].__ITEMDATA"+"[0]", buffer);
			EPOper.put(epId, "__GDTA_FORMAT["+groupId+"].__ITEMDATA_LENGTH" + "[0]", buffer.length);
			byte[] temp = parseBeforeDispose(format.getParseExpr(), formatParam);
			
			// parseBeforeDispose is only reached here with a non-empty expression, so temp is the
			// expression's output rather than the null returned for an empty expression.
			return IOFParseFmt(new ByteArrayInputStream(temp, 0, temp.length), logger, formatParam);
		} else {
			return IOFParseFmt(new ByteArrayInputStream(buffer, offset, length), logger, formatParam);
		}
	}

	/**
	 * Passes a null logger so the logging variant owns and writes the log.
	 */
	@Override
	public int IOFParseFmt(InputStream input, FormatParam formatParam)
			throws BaseException {
		return IOFParseFmt(input, null, formatParam);
	}

	/**
	 * Parses an XML message from a stream into the data pool in a fixed order. The stream is
	 * registered as DtaInfo's input buffer, then the logger and namespace are set on formatParam.
	 * Next the document is built and its root checked, the items are walked from the root, and
	 * finally fmtToPlat moves the result into platform data. Returns 0 on success; failures
	 * surface as BaseException.
	 */
	@Override
	public int IOFParseFmt(InputStream input, FmtLog logger,
			FormatParam formatParam) throws BaseException {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		// The previous input buffer is kept and put back in the finally block, so a nested parse
		// does not leave DtaInfo pointing at its own stream.
		Object inBufferBak = dtaInfo.getInStreamBuffer();
		dtaInfo.setInStreamBuffer(input);
		boolean isLog = false;
		Format format = formatParam.getFormat();
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		
		try {
		// 日志设置
		if (logger == null) {
			// A log created here belongs to this call: isLog makes the finally block write it,
			// while a logger passed in is left for the caller to write.
			formatParam.setLogger(new FmtLog(2, (String) EPOper.get(epId, "__GDTA_FORMAT[0].__GDTA_SVCNAME[0]"), format
					.getFmtName()));
			isLog = true;
		} else {
			formatParam.setLogger(logger);
		}
		String nameSpace = null;
		String nameSpaceNS = null;
		// Namespace source: DTA type 2 reads the global keys nameSpace and nameSpaceNS. Any other
		// type takes them from the DTA's parameters, and a WSDL service named in DtaInfo overrides
		// both. In the JDOM calls below nameSpace is used as the URI and nameSpaceNS as the
		// prefix.
		if (DtaInfo.getInstance().getDtaType() == 2) {
			nameSpace = ResPool.configMap.get("nameSpace");
			nameSpaceNS = ResPool.configMap.get("nameSpaceNS");
        } else {
        	DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
        	nameSpace = dta.getDtaParm().getNameSpace();
        	nameSpaceNS = dta.getDtaParm().getNameSpaceNS();
	        if (!StringTool.isNullOrEmpty(dtaInfo.getSvcName())) {
	        	Service service = (Service) PoolOperate.getResData(dtaInfo.getDtaName(),
	        			PoolOperate.SERVICE, dtaInfo.getSvcName());
	 	        if(service.isWsdl()){
	 	           nameSpace = service.getNameSpace();
	 	       	   nameSpaceNS = service.getNameSpaceNS();
	 	        }
	        }
        }
		// A prefix without a URI is dropped, so later lookups and builds never pair a prefix with
		// an empty URI.
		if (StringTool.isNullOrEmpty(nameSpace)) {
			nameSpaceNS = null;
		}
		formatParam.setNameSpace(nameSpace);
		formatParam.setNameSpaceNS(nameSpaceNS);
		// The encoding is required because it decodes the stream here and, in parseOperItem, turns
		// each text value back into bytes for the pool.
		String encoding = format.getEncoding();
		if (StringTool.isNullOrEmpty(encoding)) {
			throw new BaseException("10004", new Object[]{"encoding", format.getEncoding()});
		}

			SAXBuilder build = new SAXBuilder();
			// 禁止加载外部实体与外部 DTD
			build.setFeature("http://xml.org/sax/features/external-general-entities", false);
			build.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			build.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Handing SAXBuilder a Reader means the format's encoding decides how bytes become
			// characters, not an encoding named in the XML declaration.
			InputStreamReader isr = new InputStreamReader(input, encoding);
			Document doc = build.build(isr);
			Element root = doc.getRootElement();
			// getName gives the local name, so a prefixed root still matches. The expected name is
			// the format's _OUTLABEL value; a missing key leaves outLabel null, which never
			// matches and raises 11001.
			String nodeName = root.getName();
			String outLabel = ResPool.configMap.get(format.getName()+OUTLABEL);
			if (!nodeName.equals(outLabel)) {
				throw new BaseException("11001", new Object[] { "<"+ outLabel + ">"});
			}
			// A null parent makes parseComplexElement fill the existing pool CompSDO of this
			// format's element instead of creating a new record.
			parseComplexElement(root, null, encoding, formatParam);
			fmtToPlat(epId, groupId, format);
			
		} catch (BaseException e) {
			throw e;
		} catch (Throwable e) {
			throw new BaseException("11000", e,	new Object[] { format.getFmtName() });
		} finally {
			if (isLog) {
				formatParam.getLogger().writeFmtLog();
			}
			dtaInfo.setInStreamBuffer(inBufferBak);
		}
		return 0;
	}
	
	/**
	 * 解析复合元素
	 * 
	 * @param node
	 * @param parent
	 * @param encoding
	 * @param formatParam
	 */
	protected void parseComplexElement(Element node, FieldSDO parent, String encoding, FormatParam formatParam) {
		// Maps one XML element onto one CompSDO by walking the current format's items in order.
		// The data element is looked up once from the current format before any item switches
		// formats, so item names at this level resolve against it. A FORMAT_ITEMTYPE_FMT or EXPR
		// item switches formatParam to the sub-format for the nested call and switches back when
		// that call returns normally.
		Format format = formatParam.getFormat();
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		
		DataElement dataElem = (DataElement) PoolOperate.getResData(
				PoolOperate.DATAELEM, format.getElemName());
		CompSDO rootSdo = null;
		// In a nested call a fresh record is appended to the parent FieldSDO's list, one per
		// matched XML node, which is how an array of sub-records grows. At the top level the
		// existing pool record is filled.
		if (parent != null) {
			rootSdo = new CompSDO(format.getElemName());
			parent.get().add(rootSdo);
		} else {
			rootSdo = EPOper.getCompSDO(epId, format.getElemName(), groupId);
		}
		for (FormatItem item : format.getItemList()) {
			// Ignored items are skipped entirely, so they neither read XML nor raise a
			// missing-item error.
			if (item.isItemIgnr()) {
				continue;
			}
			try {
				if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_ITEM) {
					IBuffer buffer = parseComplexSimpleItem(item, dataElem, node, encoding, rootSdo, formatParam);
					// The missing check fires when no buffer came back and isNotNull() is false. A
					// constant item also returns null, so it is subject to the same check.
					// getElemName reports the sub-node name when one is set.
					if (buffer == null && !item.isNotNull()) {
						throw new BaseException("11001", new Object[] { getElemName(item) });
					}
					// An item with a sub name or sub expression holds an embedded sub-message: its
					// raw bytes are read from the buffer and parsed by parseSubItem under the
					// resolved name. The expression name is computed with DtaInfo's current index
					// rather than the group id.
					if(buffer != null && (!StringTool.isNullOrEmpty(item.getSubName()) || !StringTool.isNullOrEmpty(item.getSubExpr()))){
						int len = buffer.getLength();
						byte[] data = buffer.read(len);
						String subName = item.getSubName();
						if (StringTool.isNullOrEmpty(subName)) {
							DtaInfo dtaInfo = DtaInfo.getInstance();
							subName = subItemNameDispose(item.getSubExpr(), formatParam.getEpId(), dtaInfo.getIndex());
						}
						parseSubItem(subName, item, data, formatParam);
					}
				} else if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_FMT) {
					// The caller's format is kept for restoring. While parseComplexSubItem runs,
					// formatParam holds the sub-format, so the tag labels it reads come from the
					// sub-format's configuration.
					Format fmt = formatParam.getFormat();
					Format subFmt = (Format) PoolOperate.getResData(PoolOperate.FORMAT, item.getSubName());
					formatParam.setFormat(subFmt);
					formatParam.setFormatName(subFmt.getName());
					parseComplexSubItem(item, dataElem, node, encoding, rootSdo, formatParam);
					formatParam.setFormat(fmt);
					formatParam.setFormatName(fmt.getName());
				} else if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_EXPR) {
					Format fmt = formatParam.getFormat();
					// The sub-format name comes from evaluating the item's expression against the
					// pool, so it can differ from one message to the next.
					Format subFmt = (Format) PoolOperate.getResData(PoolOperate.FORMAT,
							(String) Expr.calc(item.getSubExpr(), epId, groupId));
					formatParam.setFormat(subFmt);
					formatParam.setFormatName(subFmt.getName());
					parseComplexSubItem(item, dataElem, node, encoding, rootSdo, formatParam);
					formatParam.setFormat(fmt);
					formatParam.setFormatName(fmt.getName());
				} else {
					throw new BaseException("10004", new Object[] { "ItemType", item.getItemType() });
				}
			} catch (BaseException e) {
				throw e;
			} catch (Throwable e) {
				throw new BaseException("11007", e, new Object[] { item.getElemName() + "/"
						+ item.getSubNodeName() });
			}
		}
	}
	
	/**
	 * 解析复合报文类型子域
	 * 
	 * @param item
	 * @param dataElem
	 * @param node
	 * @param encoding
	 * @param parent
	 * @param formatParam
	 */
	protected void parseComplexSubItem(FormatItem item, DataElement dataElem, Element node, String encoding,
			CompSDO parent, FormatParam formatParam) {
		// Finds the XML nodes of one sub-format item and parses each through the registered
		// format's parseComplexElement. The records are collected in a FieldSDO that is set on the
		// parent only when at least one record was read.
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		DataElemItem dataElemItem = null;
		String subFormatName = item.getSubName();
		// Without a sub name, the format name is computed from the sub expression. For an EXPR
		// item a DataElemItem for the sub-node is then made: it names the sub-format's data
		// element and copies the array flag of the declared item. It is put into the item list of
		// the object returned by dataElem.objectClone().
		if (StringTool.isNullOrEmpty(subFormatName)) {
			subFormatName = subItemNameDispose(item.getSubExpr(), epId, groupId);
			if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_EXPR) {
				dataElem = (DataElement) dataElem.objectClone();
				Format subFormat = (Format) PoolOperate.getResData(PoolOperate.FORMAT, subFormatName);
				String eleName = subFormat.getElemName();
				DataElement dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM,eleName);
				dataElemItem = new DataElemItem();
				dataElemItem.setItemDesc(dataElement.getElementDesc());
				dataElemItem.setItemType(SystemParameter.ELEM_ITEMTYPE_DATAELEM);
				dataElemItem.setTypeName(dataElement.getName());
				// The declared item under the sub-node name has to exist in the data element,
				// because its array flag decides between the scalar and the array tag layout.
				dataElemItem.setArray(dataElem.getItemList().get(item.getSubNodeName()).isArray());
				dataElemItem.setNodeType(1);
				dataElemItem.setSecurity(false);
				dataElemItem.setItemName(item.getSubNodeName());
				dataElem.getItemList().put(item.getSubNodeName(), dataElemItem);
			}
		}
		if (StringTool.isNullOrEmpty(subFormatName)) {
			throw new BaseException("10004", new Object[] { "SubName", "null" });
		}
		FieldSDO field = null;
		String subNodeName="";
		// With a sub name, the declared item must be of data-element or abstract type, and its XML
		// node name comes from the sub-format's data element. Any other type raises 10004. Without
		// a sub name, the node name comes from the resolved sub-format.
		if(!StringTool.isNullOrEmpty(item.getSubName())){
			dataElemItem = dataElem.getItemList().get(item.getSubNodeName());
			if(dataElemItem.getItemType()== SystemParameter.ELEM_ITEMTYPE_DATAELEM || dataElemItem.getItemType()== SystemParameter.ELEM_ITEMTYPE_ABSTRACT ){
				Format fmt = (Format) PoolOperate.getResData(PoolOperate.FORMAT, item.getSubName());
				DataElement dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, fmt.getElemName());
				subNodeName = dataElement.getXmlNodeName();
			}else{
				throw new BaseException("10004", new Object[] { "SubNodeName", item.getSubNodeName() });
			}
		}else{
			Format subFormat = (Format) PoolOperate.getResData(PoolOperate.FORMAT, subFormatName);
			DataElement subRootElem = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM,subFormat.getElemName());
			subNodeName = subRootElem.getXmlNodeName();
		}
		
		formatParam.setPareFormatItem(item);
		// The parent item is recorded on formatParam before the register is asked for a format
		// object. That object must be this class because the loop calls its parseComplexElement;
		// any other class raises 11014 naming both classes.
		IFormat subFormat = formatParam.getFormatRegister().getFormat(formatParam);
		if (!(subFormat instanceof XMLMessageTFormatSpclComplex)) {
			throw new BaseException("11014", new Object[] { subFormat.getClass().getName(),
					"XMLMessageTFormatSpclComplex" });
		}
		// A FieldSDO exists only when a DataElemItem is known. With none, field stays null and
		// each nested parse fills the pool record of the sub-format's element instead of a new
		// record.
		if(null != dataElemItem){
			field = new FieldSDO(dataElemItem);
			field.setElementName(dataElemItem.getItemName());
			field.setArray(dataElemItem.isArray());
		}
		
		List<Element> subNodeList = null;
		// The name searched for is the item's tag name when set. Otherwise it is the XML node name
		// for an EXPR item or the sub-node name for other items. Only the inner-only layout
		// compares this name with the name attribute; the full and outer-only layouts do not use
		// it.
		if(item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_EXPR){
			if(StringTool.isNullOrEmpty(item.getTagName())){
				subNodeList = getComplexChildrenElement(node, subNodeName, formatParam, dataElemItem);
			}else{
				subNodeList = getComplexChildrenElement(node, item.getTagName(), formatParam, dataElemItem);
			}
		}else{
			if(StringTool.isNullOrEmpty(item.getTagName())){
				subNodeList = getComplexChildrenElement(node, item.getSubNodeName(), formatParam, dataElemItem);
			}else{
				subNodeList = getComplexChildrenElement(node, item.getTagName(), formatParam, dataElemItem);
			}
		}
		
		int subIndex = 0;
		// Each matched node is parsed in document order, with the logger's sub context set to the
		// sub-format name and the running index; field gains one record per node.
		for (Iterator<Element> subNodeIterator = subNodeList.iterator(); subNodeIterator.hasNext();) {
			Element subNode = subNodeIterator.next();
			formatParam.getLogger().inSub(subFormatName, subIndex);
			((XMLMessageTFormatSpclComplex) subFormat).parseComplexElement(subNode, field, encoding, formatParam);

			formatParam.getLogger().outSub();
			subIndex++;
		}
		// Zero matched nodes with isNotNull() false is reported as a missing item (11001).
		if (subIndex == 0 && !item.isNotNull()) {
			throw new BaseException("11001", new Object[] { getElemName(item) });
		}
		// An empty field is not set, so an absent optional sub-record leaves the parent without an
		// entry under that name.
		if(null != field && !field.get().isEmpty()){
			parent.set(field.getElementName(), field);
		}
	}
	
	/**
	 * Returns the repeated record elements below element for a sub-format, following the layout
	 * given by the current format's five labels. Each lookup is tried without a namespace, then
	 * with the URI only, then with prefix and URI, returning the first non-empty result.
	 * dataElemItem must be non-null in the full and inner-only layouts, since its array flag
	 * decides whether an array tag is stepped through. When no layout matches, the empty list is
	 * returned.
	 */
	private List<Element> getComplexChildrenElement(Element element, String elemName, FormatParam formatParam, DataElemItem dataElemItem){
		String fmtname = formatParam.getFormat().getName();
		String outLabel = ResPool.configMap.get(fmtname+OUTLABEL);
		String presentLabel = ResPool.configMap.get(fmtname+PRESENTLABEL);
		String innerLabel = ResPool.configMap.get(fmtname+INNERLABEL);
		String itemPresentLabel = ResPool.configMap.get(fmtname+ITEMPRESENTLABEL);
		String itemInnerLabel = ResPool.configMap.get(fmtname+ITEMINNERLABEL);
		String nameSpace = formatParam.getNameSpace();
		String nameSpaceNS = formatParam.getNameSpaceNS();
		List<Element> subNodeList = new ArrayList<Element>();
		if(!StringTool.isNullOrEmpty(outLabel) && !StringTool.isNullOrEmpty(presentLabel) && !StringTool.isNullOrEmpty(innerLabel)
				&& !StringTool.isNullOrEmpty(itemPresentLabel) && !StringTool.isNullOrEmpty(itemInnerLabel)){
			// Full layout: for a child named outLabel, the path starts from element's first
			// outLabel child and its first present child. It passes through the array tag for
			// arrays and ends in all inner children. The name attribute of the present tag is not
			// compared.
			List<Element> eleList = element.getChildren();
			for(Element ele : eleList){
				if(ele.getName().equals(outLabel)){
					if(!dataElemItem.isArray()){
						subNodeList = element.getChild(outLabel).getChild(presentLabel).getChildren(innerLabel);
						if(subNodeList.size()>0){
							return subNodeList;
						}else{
							subNodeList = element.getChild(outLabel, Namespace.getNamespace(nameSpace))
							.getChild(presentLabel, Namespace.getNamespace(nameSpace))
							.getChildren(innerLabel, Namespace.getNamespace(nameSpace));
							if(subNodeList.size()>0){
								return subNodeList;
							}else{
								subNodeList = element.getChild(outLabel, Namespace.getNamespace(nameSpaceNS, nameSpace))
								.getChild(presentLabel, Namespace.getNamespace(nameSpaceNS, nameSpace))
								.getChildren(innerLabel,  Namespace.getNamespace(nameSpaceNS, nameSpace));
							}
						}
					}else{
						subNodeList = element.getChild(outLabel).getChild(presentLabel).getChild(ARRAYXMLNODE).getChildren(innerLabel);
						if(subNodeList.size()>0){
							return subNodeList;
						}else{
							subNodeList = element.getChild(outLabel, Namespace.getNamespace(nameSpace))
							.getChild(presentLabel, Namespace.getNamespace(nameSpace))
							.getChild(ARRAYXMLNODE, Namespace.getNamespace(nameSpace))
							.getChildren(innerLabel, Namespace.getNamespace(nameSpace));
							if(subNodeList.size()>0){
								return subNodeList;
							}else{
								subNodeList = element.getChild(outLabel, Namespace.getNamespace(nameSpaceNS, nameSpace))
								.getChild(presentLabel, Namespace.getNamespace(nameSpaceNS, nameSpace))
								.getChild(ARRAYXMLNODE, Namespace.getNamespace(nameSpaceNS, nameSpace))
								.getChildren(innerLabel, Namespace.getNamespace(nameSpaceNS, nameSpace));
							}
						}
					}
				}
			}
		}else if(!StringTool.isNullOrEmpty(outLabel) && StringTool.isNullOrEmpty(presentLabel) && StringTool.isNullOrEmpty(innerLabel) 
				&& !StringTool.isNullOrEmpty(itemPresentLabel) && !StringTool.isNullOrEmpty(itemInnerLabel)){
			// Outer-only layout: every outLabel child of element is one record.
			subNodeList = element.getChildren(outLabel);
			if(subNodeList.size()>0){
				return subNodeList;
			}else{
				subNodeList = element.getChildren(outLabel, Namespace.getNamespace(nameSpace));
				if(subNodeList.size()>0){
					return subNodeList;
				}else{
					subNodeList = element.getChildren(outLabel, Namespace.getNamespace(nameSpaceNS, nameSpace));
				}
			}
		} else if(StringTool.isNullOrEmpty(outLabel) && StringTool.isNullOrEmpty(presentLabel) && !StringTool.isNullOrEmpty(innerLabel)
				&& !StringTool.isNullOrEmpty(itemPresentLabel) && !StringTool.isNullOrEmpty(itemInnerLabel)){
			// Inner-only layout: a child whose name attribute equals elemName holds the records. A
			// scalar contributes its single inner child; an array contributes every inner child
			// below its array tag. With several matching children, an array keeps only the last
			// one's list, while a scalar collects one node from each.
			List<Element> dataList = element.getChildren();
			for(Element eleNode : dataList){
				String nameAttribute = eleNode.getAttributeValue(NAMEATTRIBUTE);
				if(!StringTool.isNullOrEmpty(nameAttribute) && nameAttribute.equals(elemName)){
					if(!dataElemItem.isArray()){
						Element innerNode = eleNode.getChild(innerLabel);
						if(innerNode == null){
							innerNode = eleNode.getChild(innerLabel, Namespace.getNamespace(nameSpace));
						}
						if(innerNode == null){
							innerNode = eleNode.getChild(innerLabel, Namespace.getNamespace(nameSpaceNS, nameSpace));
						}
						if(innerNode != null){
							subNodeList.add(innerNode);
						}
					}else{
						subNodeList = eleNode.getChild(ARRAYXMLNODE).getChildren(innerLabel);
						if(subNodeList.size()<=0){
							subNodeList = eleNode.getChild(ARRAYXMLNODE).getChildren(innerLabel, Namespace.getNamespace(nameSpace));
						}
						if(subNodeList.size()<=0){
							subNodeList = eleNode.getChild(ARRAYXMLNODE).getChildren(innerLabel, Namespace.getNamespace(nameSpaceNS, nameSpace));
						}
					}
				}
			}
		}
		return subNodeList;
	}

	/**
	 * 解析过程中解析单元素
	 * 
	 * @param item
	 * @param dataElem
	 * @param node
	 * @param encoding
	 * @param parent
	 * @param formatParam
	 * @throws IOException
	 */
	protected IBuffer parseComplexSimpleItem(FormatItem item, DataElement dataElem, Element node, String encoding,
			CompSDO parent, FormatParam formatParam) throws IOException {
		// Reads the text of one simple item and hands it to parseOperItem, returning the value's
		// buffer, or null for a constant or absent value. Node type 2 reads an attribute of node,
		// and node type 1 reads item-inner tags below the matching item-present tag. The attribute
		// or tag name is the item's tag name if set, else its element name. Any other node type
		// passes null on.
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		DataElemItem dataElemItem = dataElem.getItemList().get(item.getElemName());
		if (dataElemItem == null) {
			throw new BaseException("10004", new Object[] { "DataElemItem", item.getElemName() });
		}
		// A constant item only evaluates its expression for its effect on the pool and reads
		// nothing from the XML.
		if (!StringTool.isNullOrEmpty(item.getConstData())) {
			Expr.calc(item.getConstData(), epId, groupId);
			return null;
		}
		String data = null;
		if (2 == dataElemItem.getNodeType()) {
			if (!StringTool.isNullOrEmpty(item.getTagName())) {
				data = node.getAttributeValue(item.getTagName());
			} else {
				data = node.getAttributeValue(item.getElemName());
			}
		} else if (1 == dataElemItem.getNodeType()) {
			// For an array each inner tag is parsed in turn, so the field collects one value per
			// tag. Only the last value's buffer is returned, and an empty list returns null.
			if (dataElemItem.isArray()) {
				List<Element> itemNodeList = null;
				if (StringTool.isNullOrEmpty(item.getTagName())) {
					itemNodeList = getComplexChildsElement(node, item.getElemName(), formatParam);
				} else {
					itemNodeList = getComplexChildsElement(node, item.getTagName(), formatParam);
				}
				IBuffer buffer = null;
				for (Element element : itemNodeList) {
					if (null != element) {
						data = element.getText();
						buffer = parseOperItem(data, item, dataElem, node, encoding, parent, formatParam);
					}
				}
				return buffer;
			} else {
				Element itemNode = null;
				if (StringTool.isNullOrEmpty(item.getTagName())) {
					itemNode = getComplexChildElement(node, item.getElemName(), formatParam);
				} else {
					itemNode = getComplexChildElement(node, item.getTagName(), formatParam);
				}
				if (null != itemNode) {
					data = itemNode.getText();
				}
			}
		}
		return parseOperItem(data, item, dataElem, node, encoding, parent, formatParam);
	}

	/**
	 * Finds the item-inner child of the item-present tag whose name attribute equals elemName,
	 * trying no namespace, then the URI only, then prefix and URI. If several item-present tags
	 * share the name, the last one's child is kept; no match gives null.
	 */
	private Element getComplexChildElement(Element element, String elemName, FormatParam formatParam){
		String fmtname = formatParam.getFormat().getName();
		String itemPresentLabel = ResPool.configMap.get(fmtname+ITEMPRESENTLABEL);
		String itemInnerLabel = ResPool.configMap.get(fmtname+ITEMINNERLABEL);
		String nameSpace = formatParam.getNameSpace();
		String nameSpaceNS = formatParam.getNameSpaceNS();
		Element subNode = null;
		List<Element> eleList = element.getChildren(itemPresentLabel);
		if(eleList.size()>0){
			for(Element ele : eleList){
				if(ele.getAttributeValue(NAMEATTRIBUTE).equals(elemName)){
					subNode = ele.getChild(itemInnerLabel);
				}
			}
		}
		if(subNode == null){
			List<Element> eleListSpace = element.getChildren(itemPresentLabel, Namespace.getNamespace(nameSpace));
			if(eleListSpace.size()>0){
				for(Element ele : eleListSpace){
					if(elemName.equals(ele.getAttributeValue(NAMEATTRIBUTE))){
						subNode = ele.getChild(itemInnerLabel, Namespace.getNamespace(nameSpace));
					}
				}
			}
		}
		if(subNode == null){
			List<Element> eleListSpace = element.getChildren(itemPresentLabel, Namespace.getNamespace(nameSpaceNS, nameSpace));
			if(eleListSpace.size()>0){
				for(Element ele : eleListSpace){
					if(ele.getAttributeValue(NAMEATTRIBUTE, Namespace.getNamespace(nameSpaceNS, nameSpace)).equals(elemName)){
						subNode = ele.getChild(itemInnerLabel, Namespace.getNamespace(nameSpaceNS, nameSpace));
					}
				}
			}
		}
		return subNode;
	}
	
	/**
	 * Array counterpart of getComplexChildElement. It returns the item-inner tags inside the array
	 * tag of the matching item-present tag, using the same three namespace attempts. It returns as
	 * soon as one attempt yields tags, and an empty list when none do.
	 */
	private List<Element> getComplexChildsElement(Element element, String elemName, FormatParam formatParam){
		String fmtname = formatParam.getFormat().getName();
		String itemPresentLabel = ResPool.configMap.get(fmtname+ITEMPRESENTLABEL);
		String itemInnerLabel = ResPool.configMap.get(fmtname+ITEMINNERLABEL);
		String nameSpace = formatParam.getNameSpace();
		String nameSpaceNS = formatParam.getNameSpaceNS();
		List<Element> subNodeList = new ArrayList<Element>();
		List<Element> eleList = element.getChildren(itemPresentLabel);
		if(eleList.size()>0){
			for(Element ele : eleList){
				if(ele.getAttributeValue(NAMEATTRIBUTE).equals(elemName)){
					subNodeList = ele.getChild(ARRAYXMLNODE).getChildren(itemInnerLabel);
				}
			}
		}
		if(subNodeList.size()>0){
			return subNodeList;
		}
		List<Element> eleListSpace = element.getChildren(itemPresentLabel, Namespace.getNamespace(nameSpace));
		if(eleListSpace.size()>0){
			for(Element ele : eleListSpace){
				if(elemName.equals(ele.getAttributeValue(NAMEATTRIBUTE))){
					subNodeList = ele.getChild(ARRAYXMLNODE, Namespace.getNamespace(nameSpace)).getChildren(itemInnerLabel, Namespace.getNamespace(nameSpace));
				}
			}
		}
		if(subNodeList.size()>0){
			return subNodeList;
		}
		List<Element> eleListSpaceNS = element.getChildren(itemPresentLabel, Namespace.getNamespace(nameSpaceNS, nameSpace));
		if(eleListSpaceNS.size()>0){
			for(Element ele : eleListSpaceNS){
				if(ele.getAttributeValue(NAMEATTRIBUTE, Namespace.getNamespace(nameSpaceNS, nameSpace)).equals(elemName)){
					subNodeList = ele.getChild(ARRAYXMLNODE, Namespace.getNamespace(nameSpaceNS, nameSpace)).getChildren(itemInnerLabel, Namespace.getNamespace(nameSpaceNS, nameSpace));
				}
			}
		}
		return subNodeList;
	}
	
	/**
	 * Name used in missing-item errors: the sub-node name when set, else the element name.
	 */
	protected String getElemName(FormatItem item) {
		if (StringTool.isNullOrEmpty(item.getSubNodeName())) {
			return item.getElemName();
		} else {
			return item.getSubNodeName();
		}
	}
	
	/**
	 * Stores one text value. Its bytes go into __ITEMDATA for expressions, deserialize converts it
	 * into the parent's field under the element name, and the item is logged. The field is reused
	 * when the parent already has it, so repeated array tags accumulate in one field. With an item
	 * parse expression, the returned buffer comes from the expression while the raw text is still
	 * deserialized.
	 */
	private IBuffer parseOperItem(String data, FormatItem item, DataElement dataElem, Element node,
			String encoding, CompSDO parent, FormatParam formatParam) throws IOException {
		byte[] byteData = null;
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		IBuffer buffer = null;
		DataElemItem dataElemItem = dataElem.getItemList().get(item.getElemName());
		if (null != data) {
			// The bytes use the message encoding. The length stored for expressions is counted in
			// those bytes.
			byteData = data.getBytes(encoding);
			EPOper.put(epId, "__GDTA_FORMAT[" + groupId + "].__ITEMDATA" + "[0]", byteData);
			// For example, the two characters 中文 give 4 bytes under GBK but 6 under UTF-8, and
			// that count is what expressions read from __ITEMDATA_LENGTH.
			EPOper.put(epId, "__GDTA_FORMAT[" + groupId + "].__ITEMDATA_LENGTH" + "[0]", byteData.length);
		}

		FieldSDO field = null;
		if (!StringTool.isNullOrEmpty(item.getItemParseExpr())) {
			buffer = parseItemDispose(item.getItemParseExpr(), formatParam);
			if(parent.getItemList().containsKey(item.getElemName())){
				field = parent.getItemList().get(item.getElemName());
			} else {
				field = new FieldSDO(dataElemItem);
				parent.set(item.getElemName(), field);
			}
			deserialize(field, item, encoding, data);
		} else {
			if(parent.getItemList().containsKey(item.getElemName())){
				field = parent.getItemList().get(item.getElemName());
			} else {
				field = new FieldSDO(dataElemItem);
				parent.set(item.getElemName(), field);
			}
			// Without an expression, null text leaves the field's values unchanged and returns no
			// buffer, which the caller can report as missing.
			if (null != byteData) {
				deserialize(field, item, encoding, data);
				buffer = new ReadonlyByteBuffer(byteData);
			}
		}
		// With text present, the logged index is the field's last entry, the one just stored.
		// Without text, the field size is logged with no value.
		if (null == byteData) {
			formatParam.getLogger()
					.itemFmtLog(field.getElementName(), item.getItemDesc(), field.size(), field.getDataElemItem().getDataDict().getDataType(),
							null, 0, data, field.getDataElemItem().getDataDict());
		} else {
			formatParam.getLogger().itemFmtLog(field.getElementName(), item.getItemDesc(), field.size() - 1, field.getDataElemItem().getDataDict().getDataType(),
					field.get().get(field.size() - 1), byteData.length, data, field.getDataElemItem().getDataDict());
		}
		return buffer;
	}
	
	/**
	 * 根据指定字段类型解析数据项内容。
	 * 
	 * @param sdo 域对象
	 * @param item 格式项
	 * @param encoding 编码格式
	 * @param strValue 待解析内容
	 */
	protected void deserialize(FieldSDO sdo, FormatItem item, String encoding, String strValue) {
		// Converts text to the Java type of the field's data dictionary and stores it with
		// sdo.set. Long, float and double treat null or empty text as zero. Short and int have no
		// such fallback, so empty text fails with NumberFormatException and becomes 11018 with the
		// element name and text. Binary takes the text's bytes in the message encoding. An
		// unlisted type stores null.
		try {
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
				if (null == strValue || "".equals(strValue)) {
					value = Long.valueOf("0");
				} else {
					value = Long.valueOf(strValue);
				}
				break;
			case SystemParameter.DFLOAT:
				if (null == strValue || "".equals(strValue)) {
					value = Float.valueOf("0");
				} else {
					value = Float.valueOf(strValue);
				}
				break;
			case SystemParameter.DDOUBLE:
				if (null == strValue || "".equals(strValue)) {
					value = Double.valueOf("0");
				} else {
					value = Double.valueOf(strValue);
				}
				break;
			case SystemParameter.DBINARY:
				value = strValue.getBytes(encoding);
				break;
			case SystemParameter.DBOOLEAN:
				// Boolean.parseBoolean gives true only for "true" in any letter case, so "yes",
				// "1" or null all become false.
				value = Boolean.parseBoolean(strValue);
				break;
			default:
				break;
			}
			sdo.set(value);
		} catch (BaseException e) {
			throw e;
		} catch (Throwable e) {
			throw new BaseException("11018", e, new Object[] { item.getElemName(), strValue });
		}
	}
	
	/**
	 * 根据数据域类型组织元素值。
	 * 
	 * @param sdo 域对象
	 * @param idx 域对象中内容索引值
	 * @param item 格式项
	 * @param encoding 编码格式
	 * @return String 组织输出值
	 */
	protected String serialize(FieldSDO sdo, int idx, FormatItem item, String encoding) {
		// Turns entry idx of a field back into text according to its data type. A scalar field
		// accepts only index 0 and an array field only indexes below its size; other indexes raise
		// 10003. Conversion failures, including a stored object of another Java type than the data
		// type implies, become 11019.
		String value = "";
		DataElemItem elemItem = sdo.getDataElemItem();
		if (!elemItem.isArray()) {
			if (idx != 0) {
				throw new BaseException("10003", new Object[] {
						"FieldSDO[" + elemItem.getItemName() + "].Index[" + idx + "]", "" + idx });
			}
		} else {
			if (idx >= sdo.get().size()) {
				throw new BaseException("10003", new Object[] {
						"FieldSDO[" + elemItem.getItemName() + "].Index[" + idx + "]", "" + idx });
			}
		}
		Object data = sdo.get(idx);
		try {
			// dec is the number of decimal places from the data dictionary and shapes the pattern
			// used for float and double.
			int dec = sdo.getDataElemItem().getDataDict().getDataDec();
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
				// With dec 2 the pattern is #.00: 3.14159 formats as 3.14 and 0.5 as .50. With dec
				// 0 the pattern is #, and DecimalFormat's default half-even rounding turns 2.5
				// into 2 and 3.5 into 4.
				value = new DecimalFormat(dec == 0 ? "#" : String.format("#.%1$0" + dec + "d", 0)).format(((Float) data).floatValue());
				// The BigDecimal round trip restores the zero before the point, so .50 becomes
				// 0.50 and -.50 becomes -0.50, while the pattern's trailing zeros stay.
				value = String.valueOf(new BigDecimal(value));
				break;
			case SystemParameter.DDOUBLE:
				value = new DecimalFormat(dec == 0 ? "#" : String.format("#.%1$0" + dec + "d", 0)).format(((Double) data).doubleValue());
				value = String.valueOf(new BigDecimal(value));
				break;
			case SystemParameter.DBINARY:
				value = new String((byte[]) data, encoding);
				break;
			case SystemParameter.DBOOLEAN:
				value = data.toString();
				break;
			default:
				break;
			}
		} catch (BaseException e) {
			throw e;
		} catch (UnsupportedEncodingException e) {
			throw new BaseException("11019", e, new Object[] { item.getElemName() });
		} catch (Throwable e) {
			throw new BaseException("11019", e, new Object[] { item.getElemName() });
		}
		return value;
	}

	@Override
	public byte[] IOFBuildFmt(FormatParam formatParam) throws BaseException {
		return IOFBuildFmt(null, formatParam);
	}
	
	@Override
	public byte[] IOFBuildFmt(FmtLog logger, FormatParam formatParam) throws BaseException {
		// Builds an XML message from the pool, and the order of steps matters. platToFmt first
		// moves platform data into the format's records, and the namespace is resolved as in
		// parsing. The root tag named by the format's _OUTLABEL value is created with that prefix
		// and URI, and the items are built into it. The serialized bytes are stored in __ITEMDATA
		// before the build expression runs, so the expression sees and may replace the finished
		// message.
		byte[] buffer = null;
		boolean isLog = false;
		Format format = formatParam.getFormat();
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		
		// 日志设置
		if (logger == null) {
			// Same log ownership as parsing: only a log created here is written in the finally
			// block.
			formatParam.setLogger(new FmtLog(1, (String) EPOper.get(epId,
					"__GDTA_FORMAT[0].__GDTA_SVCNAME[0]"), format.getFmtName()));
			isLog = true;
		} else {
			formatParam.setLogger(logger);
		}
		String encoding = format.getEncoding();
		if (StringTool.isNullOrEmpty(encoding)) {
			throw new BaseException("10004", new Object[] { "encoding", format.getEncoding() });
		}

		try {
			platToFmt(epId, groupId, format);
			// Pretty format with a tab indent and an empty line separator. xmlType 1 writes empty
			// elements as <a/>, any other value as <a></a>.
			org.jdom2.output.Format ft = org.jdom2.output.Format.getPrettyFormat();
			ft.setIndent("\t");
			if (format.getXmlType() == 1) {
				ft.setExpandEmptyElements(false);
			} else {
				ft.setExpandEmptyElements(true);
			}
			ft.setLineSeparator("");
			// The outputter writes the declaration with the message encoding, and getBytes below
			// uses the same encoding, so the declared and actual encodings agree.
			XMLOutputter out = new XMLOutputter(ft.setEncoding(encoding));
			DataElement rootElem = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM,
					format.getElemName());
			String nameSpace = null;
			String nameSpaceNS = null;
			if (DtaInfo.getInstance().getDtaType() == 2) {
				nameSpace = ResPool.configMap.get("nameSpace");
				nameSpaceNS = ResPool.configMap.get("nameSpaceNS");
	        } else {
				DtaInfo dtaInfo = DtaInfo.getInstance();
				DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
		        nameSpace = dta.getDtaParm().getNameSpace();
		        nameSpaceNS = dta.getDtaParm().getNameSpaceNS();
	            if (!StringTool.isNullOrEmpty(dtaInfo.getSvcName())) {
	            	Service service = (Service) PoolOperate.getResData(dtaInfo.getDtaName(),
	            			PoolOperate.SERVICE, dtaInfo.getSvcName());
	     	        if(service.isWsdl()){
	     	           nameSpace = service.getNameSpace();
	     	       	   nameSpaceNS = service.getNameSpaceNS();
	     	        }
	            }
            }
			if(StringTool.isNullOrEmpty(nameSpace)){
				nameSpaceNS = null;
			}
			formatParam.setNameSpace(nameSpace);
			formatParam.setNameSpaceNS(nameSpaceNS);
			
			CompSDO rootSdo = EPOper.getCompSDO(epId, format.getElemName(), groupId);
			Element rootNode = null;
			String fmtname = formatParam.getFormat().getName();
			// The root carries both prefix and URI. Nested tags built below take the URI alone
			// when no prefix is configured, and are created without a namespace argument when a
			// prefix is configured.
			rootNode = new Element(ResPool.configMap.get(fmtname+OUTLABEL), 
					nameSpaceNS, nameSpace);
			buildComplexElement(rootNode, rootSdo, encoding, formatParam);
			Document xmlDoc = new Document(rootNode);
			buffer = out.outputString(xmlDoc).getBytes(encoding);
			EPOper.put(epId, "__GDTA_FORMAT[" + groupId + "].__ITEMDATA" + "[0]", buffer);
			EPOper.put(epId, "__GDTA_FORMAT[" + groupId + "].__ITEMDATA_LENGTH" + "[0]", buffer.length);
			// buildAfterDispose returns null when the format has no build expression, so the
			// serialized XML is kept as it is.
			byte[] tempBuf = buildAfterDispose(format.getBuildExpr(), formatParam);
			if (null != tempBuf) {
				buffer = tempBuf;
			}
		} catch (BaseException e) {
			throw e;
		} catch (Throwable e) {
			throw new BaseException("11005", e, new Object[] { format.getFmtName() });
		} finally {
			if (isLog) {
				formatParam.getLogger().writeFmtLog();
			}
		}
		return buffer;
	}
	
	/**
	 * 将复杂元素组织到 XML 节点
	 * @param node
	 * @param parent
	 * @param encoding
	 * @param formatParam
	 */
	protected void buildComplexElement(Element node, CompSDO parent, String encoding, FormatParam formatParam) {
		// Fills node from one CompSDO by walking the current format's items in order; ignored and
		// constant items produce nothing. Simple items go to buildComplexSimpleItem. Items with a
		// sub name or sub expression first build their embedded sub-message into bytes and store
		// them in the field at DtaInfo's current index, and then the simple item is written. FMT
		// and EXPR items build nested records through buildComplexSubItem.
		Format format = formatParam.getFormat();
		DataElement dataElem = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, format.getElemName());
		for (FormatItem item : format.getItemList()) {
			if (item.isItemIgnr() || !StringTool.isNullOrEmpty(item.getConstData())) {
				continue;
			}
			try {
				if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_ITEM) {
					DataElemItem dataElemItem = dataElem.getItemList().get(item.getElemName());
					if (item.isItemIgnr() || (StringTool.isNullOrEmpty(item.getSubName()) && StringTool.isNullOrEmpty(item.getSubExpr()))){
						buildComplexSimpleItem(item, dataElemItem, node, encoding, parent, formatParam);
						continue;
					}
					String subName = item.getSubName();
					DtaInfo dtaInfo = DtaInfo.getInstance();
					if (StringTool.isNullOrEmpty(subName)) {
						subName = subItemNameDispose(item.getSubExpr(), formatParam.getEpId(), dtaInfo.getIndex());
					}
					// This buildSubItem is the inherited three-argument overload that returns
					// bytes, not the eight-argument one declared in this class.
					byte[] bytes = buildSubItem(subName, item, formatParam);
					// The field has to exist on the record under the element name already, since
					// the bytes are stored into it.
					FieldSDO field = parent.get(item.getElemName());
					field.set(bytes, dtaInfo.getIndex());
					buildComplexSimpleItem(item, dataElemItem, node, encoding, parent, formatParam);
				} else if(item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_FMT){
					buildComplexSubItem(item, node, encoding, parent, formatParam);
				} else if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_EXPR){
					// For an EXPR item the sub-format comes from the expression, and formatParam
					// holds it during buildComplexSubItem. The FMT branch instead leaves the
					// parent format in place. This decides whose item-present label
					// buildOutComplexSubItem and buildNullComplexSubItem use in the inner-only
					// layout.
					Format subFormat = (Format) PoolOperate.getResData(PoolOperate.FORMAT,
							(String) Expr.calc(item.getSubExpr(), formatParam.getEpId(), formatParam.getGroupId()));
					Format fmt = formatParam.getFormat();
					formatParam.setFormat(subFormat);
					DataElement dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, subFormat.getElemName());
					// Sub name and sub-node name are set on the object returned by objectClone,
					// naming the resolved sub-format and its XML node for buildComplexSubItem.
					item = (FormatItem) item.objectClone();
					item.setSubName(subFormat.getName());
					item.setSubNodeName(dataElement.getXmlNodeName());
					buildComplexSubItem(item, node, encoding, parent, formatParam);
					formatParam.setFormat(fmt);
				}else{
					throw new BaseException("10004", new Object[] { "ItemType", item.getItemType() });
				}
			} catch (BaseException e) {
				throw e;
			} catch (Throwable e) {
				// Errors other than BaseException are wrapped as 11009 with the element and
				// sub-node names.
				throw new BaseException("11009", e, new Object[] { item.getElemName() + "/"
						+ item.getSubNodeName() });
			}
		}
	}
	
	/**
	 * 组织复合类型子域
	 * @param item
	 * @param node
	 * @param encoding
	 * @param parent
	 * @param formatParam
	 */
	protected void buildComplexSubItem(FormatItem item, Element node, String encoding, CompSDO parent,
			FormatParam formatParam){
		
		// Writes the records of one sub-format item under node. Records come from the parent's
		// field named by the sub-node name or, without one, from the pool array of the
		// sub-format's element. For each record a tag chain is built from the sub-format's labels,
		// and the sub-format's buildComplexElement fills the innermost tag. The registered format
		// object is cast to this class before use.
		String subFormatName = item.getSubName();
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		if (StringTool.isNullOrEmpty(subFormatName)) {
			subFormatName = subItemNameDispose(item.getSubExpr(), epId, groupId);
		}
		if (StringTool.isNullOrEmpty(subFormatName)) {
			throw new BaseException("10004", new Object[] { "SubName", "null" });
		}
		formatParam.setPareFormatItem(item);
		IFormat subFormat = formatParam.getFormatRegister().getFormat(formatParam);
		FieldSDO field = null;
		ArrayList<CompSDO> subCompSDOArray = null;
		String subNodeName = null;
		if(!StringTool.isNullOrEmpty(item.getSubNodeName())){
			field = parent.get(item.getSubNodeName());
			Format fmt = (Format) PoolOperate.getResData(PoolOperate.FORMAT, subFormatName);
			DataElement dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, fmt.getElemName());
			subNodeName = dataElement.getXmlNodeName();
		}else{
			Format subFormatS = (Format) PoolOperate.getResData(PoolOperate.FORMAT, subFormatName);
			subCompSDOArray = EPOper.getCompArray(epId, subFormatS.getElemName());
			DataElement subRootElem = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM,subFormatS.getElemName());
			subNodeName = subRootElem.getXmlNodeName();
		}
		int subIndex = 0;
		int expectSize = -1;
		// Record count: a RecNum item names a sibling field whose first value gives the count.
		// Without one, the count is the pool array size, else the field size, or 0 with no field.
		// The RecNum field must exist and be a scalar data-dictionary short or int; it must also
		// hold a value that is not negative, else 10004. Java precedence groups the last two tests
		// as not short and not int.
		if (!StringTool.isNullOrEmpty(item.getRecNum())) {
			FieldSDO rowNumField = parent.getItemList().get(item.getRecNum());
			if (rowNumField == null
					|| rowNumField.isArray()
					|| rowNumField.getDataElemItem().getItemType() != SystemParameter.ELEM_ITEMTYPE_DATADICT
					|| rowNumField.getDataElemItem().getDataDict().getDataType() != SystemParameter.DSHORT
					&& rowNumField.getDataElemItem().getDataDict().getDataType() != SystemParameter.DINT) {
				throw new BaseException("10004", new Object[] { "RecNum", item.getRecNum() });
			}
			if (rowNumField.get().isEmpty()) {
				throw new BaseException("10004", new Object[] { "RecNum", item.getRecNum() });
			}
			if (rowNumField.getDataElemItem().getDataDict().getDataType() == SystemParameter.DSHORT) {
				expectSize = ((Short) rowNumField.get().get(0)).shortValue();
			} else {
				expectSize = ((Integer) rowNumField.get().get(0)).intValue();
			}
			if (expectSize < 0) {
				throw new BaseException("10004", new Object[] { "RecNum", expectSize });
			}
		} else if (null != subCompSDOArray) {
			expectSize = subCompSDOArray.size();
		} else {
			expectSize = null == field ? 0 : field.get().size();
		}
		
		// Example: a RecNum of 3 over a pool array of 5 records writes records 0 to 2; a RecNum of
		// 6 over 5 records raises 10004.
		if(null != subCompSDOArray){
			if (expectSize > subCompSDOArray.size()) {
				throw new BaseException("10004", new Object[] { "RecNum", expectSize });
			}
			// The wrapper chain is built once for all records. subNode is the outermost tag, null
			// in the outer-only layout. inNode receives each record's tag; it is null in the
			// outer-only layout and for a scalar in the inner-only layout.
			Element subNode = buildOutComplexSubItem(item, formatParam, subFormatName);
			Element inNode = buildInComplexSubItem(item, formatParam, field, subFormatName, subNode);
			Element lastNode = null;
			
			String outLabel = ResPool.configMap.get(subFormatName+OUTLABEL);
			String presentLabel = ResPool.configMap.get(subFormatName+PRESENTLABEL);
			String innerLabel = ResPool.configMap.get(subFormatName+INNERLABEL);
			String itemPresentLabel = ResPool.configMap.get(subFormatName+ITEMPRESENTLABEL);
			String itemInnerLabel = ResPool.configMap.get(subFormatName+ITEMINNERLABEL);
			while (subIndex < expectSize) {
				// On this pool-array path field is always null, so in the inner-only layout each
				// record's inner tag goes straight under the item-present tag.
				if(StringTool.isNullOrEmpty(outLabel) && StringTool.isNullOrEmpty(presentLabel) && !StringTool.isNullOrEmpty(innerLabel)
						&& !StringTool.isNullOrEmpty(itemPresentLabel) && !StringTool.isNullOrEmpty(itemInnerLabel)){
					if (null != field && field.isArray()) {
						lastNode = buildLastComplexSubItem(item, formatParam, subFormatName, inNode);
					}else{
						lastNode = buildLastComplexSubItem(item, formatParam, subFormatName, subNode);
					}
				}else{
					lastNode = buildLastComplexSubItem(item, formatParam, subFormatName, inNode);
				}
				formatParam.getLogger().inSub(subFormatName, subIndex);
				// The sub-format replaces the current one while the record is built, so its items
				// and labels apply, and the caller's format is restored afterwards.
				Format fmt = formatParam.getFormat();
				Format subFmt = (Format) PoolOperate.getResData(PoolOperate.FORMAT, subFormatName);
				formatParam.setFormat(subFmt);
				formatParam.setFormatName(subFmt.getName());
				((XMLMessageTFormatSpclComplex) subFormat).buildComplexElement(lastNode, subCompSDOArray.get(subIndex), encoding, formatParam);
				formatParam.setFormat(fmt);
				formatParam.setFormatName(fmt.getName());
				// Outer-only layout: each record tag stands alone and is added under node at once,
				// but only if it received children or attributes or the item asks for empty tags.
				if(!StringTool.isNullOrEmpty(outLabel) && StringTool.isNullOrEmpty(presentLabel) && StringTool.isNullOrEmpty(innerLabel)
						&& !StringTool.isNullOrEmpty(itemPresentLabel) && !StringTool.isNullOrEmpty(itemInnerLabel)){
					if(!lastNode.getChildren().isEmpty() || !lastNode.getAttributes().isEmpty() || item.isBuildNullTag()){
						node.addContent(lastNode);
					}
				}
				formatParam.getLogger().outSub();
				subIndex++;
			}
			// 仅配置外层标签时各记录已逐个加入，其余配置整体加入外层节点
			if(StringTool.isNullOrEmpty(outLabel) || !StringTool.isNullOrEmpty(presentLabel) || !StringTool.isNullOrEmpty(innerLabel)
					|| StringTool.isNullOrEmpty(itemPresentLabel) || StringTool.isNullOrEmpty(itemInnerLabel)){
				// The wrapper is added once, judged by the last record's tag alone; with zero
				// records lastNode is null, so nothing is added on this path.
				if(lastNode != null && (!lastNode.getChildren().isEmpty() || !lastNode.getAttributes().isEmpty()|| item.isBuildNullTag())){
					node.addContent(subNode);
				}
			}
		}else{
			// Field path: a scalar field allows at most one record and an array at most its size.
			// A larger count, such as a RecNum of 2 for a scalar, raises 10004.
			if (null != field && !field.isArray() && expectSize > 1) {
				throw new BaseException("10004", new Object[] { "RecNum", expectSize });
			}
			if (null != field && field.isArray() && expectSize > field.size()) {
				throw new BaseException("10004", new Object[] { "RecNum", expectSize });
			}
			// With no records an empty skeleton is built. It is an error (11008) when isNotNull()
			// is false and the field is absent or empty. Otherwise it is added only when the item
			// builds empty tags. Entry 0 is read only after the size test shows it exists.
			if (expectSize == 0) {
				formatParam.getLogger().inSub(subFormatName, subIndex);
				Element subNode = buildNullComplexSubItem(item, formatParam, field, subFormatName);
				if (!item.isNotNull() && (field == null || field.get().size()==0)) {
					throw new BaseException("11008", new Object[] { item.getSubNodeName() });
				} else if ((field == null || field.get().size()==0 || field.get().get(subIndex) == null) && item.isBuildNullTag()) {
					node.addContent(subNode);
				}
				formatParam.getLogger().outSub();
			}else{
				String outLabel = ResPool.configMap.get(subFormatName+OUTLABEL);
				String presentLabel = ResPool.configMap.get(subFormatName+PRESENTLABEL);
				String innerLabel = ResPool.configMap.get(subFormatName+INNERLABEL);
				String itemPresentLabel = ResPool.configMap.get(subFormatName+ITEMPRESENTLABEL);
				String itemInnerLabel = ResPool.configMap.get(subFormatName+ITEMINNERLABEL);
				Element subNode = buildOutComplexSubItem(item, formatParam, subFormatName);
				Element inNode = buildInComplexSubItem(item, formatParam, field, subFormatName, subNode);
				Element lastNode = null;
				while (subIndex < expectSize) {
					if(StringTool.isNullOrEmpty(outLabel) && StringTool.isNullOrEmpty(presentLabel) && !StringTool.isNullOrEmpty(innerLabel)
							&& !StringTool.isNullOrEmpty(itemPresentLabel) && !StringTool.isNullOrEmpty(itemInnerLabel)){
						if (field.isArray()) {
							lastNode = buildLastComplexSubItem(item, formatParam, subFormatName, inNode);
						}else{
							lastNode = buildLastComplexSubItem(item, formatParam, subFormatName, subNode);
						}
					}else{
						lastNode = buildLastComplexSubItem(item, formatParam, subFormatName, inNode);
					}
					formatParam.getLogger().inSub(subFormatName, subIndex);
					Format fmt = formatParam.getFormat();
					Format subFmt = (Format) PoolOperate.getResData(PoolOperate.FORMAT, subFormatName);
					formatParam.setFormat(subFmt);
					formatParam.setFormatName(subFmt.getName());
					// A positive RecNum with no field still reaches this loop; when isNotNull() is
					// false it is reported as 11008.
					if (!item.isNotNull() && (field == null || field.get().size()==0)) {
						throw new BaseException("11008", new Object[] { item.getSubNodeName() });
					}
					((XMLMessageTFormatSpclComplex) subFormat).buildComplexElement(lastNode, (CompSDO) field.get().get(subIndex), encoding, formatParam);
					formatParam.setFormat(fmt);
					formatParam.setFormatName(fmt.getName());
					if(!StringTool.isNullOrEmpty(outLabel) && StringTool.isNullOrEmpty(presentLabel) && StringTool.isNullOrEmpty(innerLabel)
							&& !StringTool.isNullOrEmpty(itemPresentLabel) && !StringTool.isNullOrEmpty(itemInnerLabel)){
						if(!lastNode.getChildren().isEmpty() || !lastNode.getAttributes().isEmpty() || item.isBuildNullTag()){
							node.addContent(lastNode);
						}
					}
					formatParam.getLogger().outSub();
					subIndex++;
				}
				// 仅配置外层标签时各记录已逐个加入，其余配置整体加入外层节点
				if(StringTool.isNullOrEmpty(outLabel) || !StringTool.isNullOrEmpty(presentLabel) || !StringTool.isNullOrEmpty(innerLabel)
						|| StringTool.isNullOrEmpty(itemPresentLabel) || StringTool.isNullOrEmpty(itemInnerLabel)){
					// The count is positive on this path, so lastNode holds the last record's tag
					// and decides whether the wrapper is added.
					if(!lastNode.getChildren().isEmpty() || !lastNode.getAttributes().isEmpty()|| item.isBuildNullTag()){
						node.addContent(subNode);
					}
				}
			}
		}
	}
	
	/**
	 * Builds the tag skeleton written for a sub-format item with no records, following the
	 * sub-format's labels. For an array field, the full layout gives out > present[name] > array,
	 * outer-only an empty out tag, and inner-only an item-present[name] tag of the current format
	 * holding an array tag. Other fields get the same shapes with an empty inner tag in place of
	 * the array tag. Returns null when no layout matches.
	 */
	protected Element buildNullComplexSubItem(FormatItem item, FormatParam formatParam, FieldSDO field, String fmtname){
		String outLabel = ResPool.configMap.get(fmtname+OUTLABEL);
		String presentLabel = ResPool.configMap.get(fmtname+PRESENTLABEL);
		String innerLabel = ResPool.configMap.get(fmtname+INNERLABEL);
		String itemPresentLabel = ResPool.configMap.get(fmtname+ITEMPRESENTLABEL);
		String itemInnerLabel = ResPool.configMap.get(fmtname+ITEMINNERLABEL);
		Element subNode = null;
		if(null != field && field.isArray()){
			if(!StringTool.isNullOrEmpty(outLabel) && !StringTool.isNullOrEmpty(presentLabel) && !StringTool.isNullOrEmpty(innerLabel)
					&& !StringTool.isNullOrEmpty(itemPresentLabel) && !StringTool.isNullOrEmpty(itemInnerLabel)){
				// With no prefix configured, tags are created with the configured URI and no
				// prefix. With a prefix configured, they are created without a namespace argument.
				// The name attribute is the item's tag name if set, else its sub-node name.
				if(StringTool.isNullOrEmpty(formatParam.getNameSpaceNS())){
					subNode = new Element(outLabel, formatParam.getNameSpace());
					Element presentNode = new Element(presentLabel, formatParam.getNameSpace());
					if(StringTool.isNullOrEmpty(item.getTagName())){
						presentNode.setAttribute(NAMEATTRIBUTE, item.getSubNodeName());
					}else{
						presentNode.setAttribute(NAMEATTRIBUTE, item.getTagName());
					}
					Element arrayNode = new Element(ARRAYXMLNODE, formatParam.getNameSpace());
					presentNode.addContent(arrayNode);
					subNode.addContent(presentNode);
				}else{
					subNode = new Element(outLabel);
					Element presentNode = new Element(presentLabel);
					if(StringTool.isNullOrEmpty(item.getTagName())){
						presentNode.setAttribute(NAMEATTRIBUTE, item.getSubNodeName());
					}else{
						presentNode.setAttribute(NAMEATTRIBUTE, item.getTagName());
					}
					Element arrayNode = new Element(ARRAYXMLNODE);
					presentNode.addContent(arrayNode);
					subNode.addContent(presentNode);
				}
			}else if(!StringTool.isNullOrEmpty(outLabel) && StringTool.isNullOrEmpty(presentLabel) && StringTool.isNullOrEmpty(innerLabel)
					&& !StringTool.isNullOrEmpty(itemPresentLabel) && !StringTool.isNullOrEmpty(itemInnerLabel)){
				if(StringTool.isNullOrEmpty(formatParam.getNameSpaceNS())){
					subNode = new Element(outLabel, formatParam.getNameSpace());
				}else{
					subNode = new Element(outLabel);
				}
			}else if(StringTool.isNullOrEmpty(outLabel) && StringTool.isNullOrEmpty(presentLabel) && !StringTool.isNullOrEmpty(innerLabel)
					&& !StringTool.isNullOrEmpty(itemPresentLabel) && !StringTool.isNullOrEmpty(itemInnerLabel)){
				Format fatherFmt = formatParam.getFormat();
				if(StringTool.isNullOrEmpty(formatParam.getNameSpaceNS())){
					subNode = new Element(ResPool.configMap.get(fatherFmt.getName()+ITEMPRESENTLABEL), formatParam.getNameSpace());
					if(StringTool.isNullOrEmpty(item.getTagName())){
						subNode.setAttribute(NAMEATTRIBUTE, item.getSubNodeName());
					}else{
						subNode.setAttribute(NAMEATTRIBUTE, item.getTagName());
					}
					Element arrayNode = new Element(ARRAYXMLNODE, formatParam.getNameSpace());
					subNode.addContent(arrayNode);
				}else{
					subNode = new Element(ResPool.configMap.get(fatherFmt.getName()+ITEMPRESENTLABEL));
					if(StringTool.isNullOrEmpty(item.getTagName())){
						subNode.setAttribute(NAMEATTRIBUTE, item.getSubNodeName());
					}else{
						subNode.setAttribute(NAMEATTRIBUTE, item.getTagName());
					}
					Element arrayNode = new Element(ARRAYXMLNODE);
					subNode.addContent(arrayNode);
				}
			}
		}else{
			if(!StringTool.isNullOrEmpty(outLabel) && !StringTool.isNullOrEmpty(presentLabel) && !StringTool.isNullOrEmpty(innerLabel)
					&& !StringTool.isNullOrEmpty(itemPresentLabel) && !StringTool.isNullOrEmpty(itemInnerLabel)){
				if(StringTool.isNullOrEmpty(formatParam.getNameSpaceNS())){
					subNode = new Element(outLabel, formatParam.getNameSpace());
					Element presentNode = new Element(presentLabel, formatParam.getNameSpace());
					if(StringTool.isNullOrEmpty(item.getTagName())){
						presentNode.setAttribute(NAMEATTRIBUTE, item.getSubNodeName());
					}else{
						presentNode.setAttribute(NAMEATTRIBUTE, item.getTagName());
					}
					Element arrayNode = new Element(innerLabel, formatParam.getNameSpace());
					presentNode.addContent(arrayNode);
					subNode.addContent(presentNode);
				}else{
					subNode = new Element(outLabel);
					Element presentNode = new Element(presentLabel);
					if(StringTool.isNullOrEmpty(item.getTagName())){
						presentNode.setAttribute(NAMEATTRIBUTE, item.getSubNodeName());
					}else{
						presentNode.setAttribute(NAMEATTRIBUTE, item.getTagName());
					}
					Element arrayNode = new Element(innerLabel);
					presentNode.addContent(arrayNode);
					subNode.addContent(presentNode);
				}
			}else if(!StringTool.isNullOrEmpty(outLabel) && StringTool.isNullOrEmpty(presentLabel) && StringTool.isNullOrEmpty(innerLabel)
					&& !StringTool.isNullOrEmpty(itemPresentLabel) && !StringTool.isNullOrEmpty(itemInnerLabel)){
				if(StringTool.isNullOrEmpty(formatParam.getNameSpaceNS())){
					subNode = new Element(outLabel, formatParam.getNameSpace());
				}else{
					subNode = new Element(outLabel);
				}
			}else if(StringTool.isNullOrEmpty(outLabel) && StringTool.isNullOrEmpty(presentLabel) && !StringTool.isNullOrEmpty(innerLabel)
					&& !StringTool.isNullOrEmpty(itemPresentLabel) && !StringTool.isNullOrEmpty(itemInnerLabel)){
				Format fatherFmt = formatParam.getFormat();
				if(StringTool.isNullOrEmpty(formatParam.getNameSpaceNS())){
					subNode = new Element(ResPool.configMap.get(fatherFmt.getName()+ITEMPRESENTLABEL), formatParam.getNameSpace());
					if(StringTool.isNullOrEmpty(item.getTagName())){
						subNode.setAttribute(NAMEATTRIBUTE, item.getSubNodeName());
					}else{
						subNode.setAttribute(NAMEATTRIBUTE, item.getTagName());
					}
					Element arrayNode = new Element(innerLabel, formatParam.getNameSpace());
					subNode.addContent(arrayNode);
				}else{
					subNode = new Element(ResPool.configMap.get(fatherFmt.getName()+ITEMPRESENTLABEL));
					if(StringTool.isNullOrEmpty(item.getTagName())){
						subNode.setAttribute(NAMEATTRIBUTE, item.getSubNodeName());
					}else{
						subNode.setAttribute(NAMEATTRIBUTE, item.getTagName());
					}
					Element arrayNode = new Element(innerLabel);
					subNode.addContent(arrayNode);
				}
			}
		}
		return subNode;
	}
	
	/**
	 * Creates the outermost tag for a sub-format's records: the out tag in the full layout, or in
	 * the inner-only layout an item-present tag of the current format carrying the name attribute.
	 * The tag is left detached; the caller adds it after the records are built. Returns null in
	 * the outer-only layout, where each record is its own out tag.
	 */
	protected Element buildOutComplexSubItem(FormatItem item, FormatParam formatParam, String fmtname){
		Element subNode = null;
		String outLabel = ResPool.configMap.get(fmtname+OUTLABEL);
		String presentLabel = ResPool.configMap.get(fmtname+PRESENTLABEL);
		String innerLabel = ResPool.configMap.get(fmtname+INNERLABEL);
		String itemPresentLabel = ResPool.configMap.get(fmtname+ITEMPRESENTLABEL);
		String itemInnerLabel = ResPool.configMap.get(fmtname+ITEMINNERLABEL);
		if(!StringTool.isNullOrEmpty(outLabel) && !StringTool.isNullOrEmpty(presentLabel) && !StringTool.isNullOrEmpty(innerLabel)
				&& !StringTool.isNullOrEmpty(itemPresentLabel) && !StringTool.isNullOrEmpty(itemInnerLabel)){
			if(StringTool.isNullOrEmpty(formatParam.getNameSpaceNS())){
				subNode = new Element(outLabel, formatParam.getNameSpace());
			}else{
				subNode = new Element(outLabel);
			}
		}else if(!(!StringTool.isNullOrEmpty(outLabel) && !StringTool.isNullOrEmpty(presentLabel) && !StringTool.isNullOrEmpty(innerLabel)
				&& !StringTool.isNullOrEmpty(itemPresentLabel) && !StringTool.isNullOrEmpty(itemInnerLabel))
				&& StringTool.isNullOrEmpty(outLabel) && StringTool.isNullOrEmpty(presentLabel) && !StringTool.isNullOrEmpty(innerLabel)
				&& !StringTool.isNullOrEmpty(itemPresentLabel) && !StringTool.isNullOrEmpty(itemInnerLabel)){
			Format fatherFmt = formatParam.getFormat();
			if(StringTool.isNullOrEmpty(formatParam.getNameSpaceNS())){
				subNode = new Element(ResPool.configMap.get(fatherFmt.getName()+ITEMPRESENTLABEL), formatParam.getNameSpace());
			}else{
				subNode = new Element(ResPool.configMap.get(fatherFmt.getName()+ITEMPRESENTLABEL));
			}
			if(StringTool.isNullOrEmpty(item.getTagName())){
				subNode.setAttribute(NAMEATTRIBUTE, item.getSubNodeName());
			}else{
				subNode.setAttribute(NAMEATTRIBUTE, item.getTagName());
			}
		}
		return subNode;
	}
	
	/**
	 * Creates the tag that receives each record's tag and attaches it under subNode. Full layout:
	 * a present tag with the name attribute, plus an array tag inside it for an array field,
	 * returning the innermost of the two. Inner-only layout: an array tag for an array field, null
	 * otherwise. Outer-only layout: null. subNode must be non-null whenever a tag is attached.
	 */
	protected Element buildInComplexSubItem(FormatItem item, FormatParam formatParam, FieldSDO field, String fmtname, Element subNode){
		Element inNode = null;
		String outLabel = ResPool.configMap.get(fmtname+OUTLABEL);
		String presentLabel = ResPool.configMap.get(fmtname+PRESENTLABEL);
		String innerLabel = ResPool.configMap.get(fmtname+INNERLABEL);
		String itemPresentLabel = ResPool.configMap.get(fmtname+ITEMPRESENTLABEL);
		String itemInnerLabel = ResPool.configMap.get(fmtname+ITEMINNERLABEL);
		if(!StringTool.isNullOrEmpty(outLabel) && !StringTool.isNullOrEmpty(presentLabel) && !StringTool.isNullOrEmpty(innerLabel)
				&& !StringTool.isNullOrEmpty(itemPresentLabel) && !StringTool.isNullOrEmpty(itemInnerLabel)){
			if(null != field && field.isArray()){
				if(StringTool.isNullOrEmpty(formatParam.getNameSpaceNS())){
					Element presentNode = new Element(presentLabel, formatParam.getNameSpace());
					if(StringTool.isNullOrEmpty(item.getTagName())){
						presentNode.setAttribute(NAMEATTRIBUTE, item.getSubNodeName());
					}else{
						presentNode.setAttribute(NAMEATTRIBUTE, item.getTagName());
					}
					inNode = new Element(ARRAYXMLNODE, formatParam.getNameSpace());
					presentNode.addContent(inNode);
					subNode.addContent(presentNode);
				}else{
					Element presentNode = new Element(presentLabel);
					if(StringTool.isNullOrEmpty(item.getTagName())){
						presentNode.setAttribute(NAMEATTRIBUTE, item.getSubNodeName());
					}else{
						presentNode.setAttribute(NAMEATTRIBUTE, item.getTagName());
					}
					inNode = new Element(ARRAYXMLNODE);
					presentNode.addContent(inNode);
					subNode.addContent(presentNode);
				}
			}else{
				if(StringTool.isNullOrEmpty(formatParam.getNameSpaceNS())){
					inNode = new Element(presentLabel, formatParam.getNameSpace());
					if(StringTool.isNullOrEmpty(item.getTagName())){
						inNode.setAttribute(NAMEATTRIBUTE, item.getSubNodeName());
					}else{
						inNode.setAttribute(NAMEATTRIBUTE, item.getTagName());
					}
					subNode.addContent(inNode);
				}else{
					inNode = new Element(presentLabel);
					if(StringTool.isNullOrEmpty(item.getTagName())){
						inNode.setAttribute(NAMEATTRIBUTE, item.getSubNodeName());
					}else{
						inNode.setAttribute(NAMEATTRIBUTE, item.getTagName());
					}
					subNode.addContent(inNode);
				}
			}
		}else if(!(!StringTool.isNullOrEmpty(outLabel) && !StringTool.isNullOrEmpty(presentLabel) && !StringTool.isNullOrEmpty(innerLabel)
				&& !StringTool.isNullOrEmpty(itemPresentLabel) && !StringTool.isNullOrEmpty(itemInnerLabel))
				&& StringTool.isNullOrEmpty(outLabel) && StringTool.isNullOrEmpty(presentLabel) && !StringTool.isNullOrEmpty(innerLabel)
				&& !StringTool.isNullOrEmpty(itemPresentLabel) && !StringTool.isNullOrEmpty(itemInnerLabel)){
			formatParam.getFormat();
			if(null != field && field.isArray()){
				if(StringTool.isNullOrEmpty(formatParam.getNameSpaceNS())){
					inNode = new Element(ARRAYXMLNODE, formatParam.getNameSpace());
					subNode.addContent(inNode);
				}else{
					inNode = new Element(ARRAYXMLNODE);
					subNode.addContent(inNode);
				}
			}
		}
		return inNode;
	}
	
	/**
	 * Creates one record's tag. In the full and inner-only layouts this is an inner tag attached
	 * to inNode, so inNode must be non-null there. In the outer-only layout it is a detached out
	 * tag, which the caller attaches itself.
	 */
	protected Element buildLastComplexSubItem(FormatItem item, FormatParam formatParam, String fmtname, Element inNode){
		Element lastNode = null;
		String outLabel = ResPool.configMap.get(fmtname+OUTLABEL);
		String presentLabel = ResPool.configMap.get(fmtname+PRESENTLABEL);
		String innerLabel = ResPool.configMap.get(fmtname+INNERLABEL);
		String itemPresentLabel = ResPool.configMap.get(fmtname+ITEMPRESENTLABEL);
		String itemInnerLabel = ResPool.configMap.get(fmtname+ITEMINNERLABEL);
		if(!StringTool.isNullOrEmpty(outLabel) && !StringTool.isNullOrEmpty(presentLabel) && !StringTool.isNullOrEmpty(innerLabel)
				&& !StringTool.isNullOrEmpty(itemPresentLabel) && !StringTool.isNullOrEmpty(itemInnerLabel)){
			if(StringTool.isNullOrEmpty(formatParam.getNameSpaceNS())){
				lastNode = new Element(innerLabel, formatParam.getNameSpace());
				inNode.addContent(lastNode);
			}else{
				lastNode = new Element(innerLabel);
				inNode.addContent(lastNode);
			}
		}else if(!StringTool.isNullOrEmpty(outLabel) && StringTool.isNullOrEmpty(presentLabel) && StringTool.isNullOrEmpty(innerLabel)
				&& !StringTool.isNullOrEmpty(itemPresentLabel) && !StringTool.isNullOrEmpty(itemInnerLabel)){
			if(StringTool.isNullOrEmpty(formatParam.getNameSpaceNS())){
				lastNode = new Element(outLabel, formatParam.getNameSpace());
			}else{
				lastNode = new Element(outLabel);
			}
		}else if(StringTool.isNullOrEmpty(outLabel) && StringTool.isNullOrEmpty(presentLabel) && !StringTool.isNullOrEmpty(innerLabel)
				&& !StringTool.isNullOrEmpty(itemPresentLabel) && !StringTool.isNullOrEmpty(itemInnerLabel)){
			if(StringTool.isNullOrEmpty(formatParam.getNameSpaceNS())){
				lastNode = new Element(innerLabel, formatParam.getNameSpace());
				inNode.addContent(lastNode);
			}else{
				lastNode = new Element(innerLabel);
				inNode.addContent(lastNode);
			}
		}
		return lastNode;
	}

	/**
	 * 将复杂报文简单单元组织到 XML 节点
	 * @param item
	 * @param dataElemItem
	 * @param node
	 * @param encoding
	 * @param parent
	 * @param formatParam
	 */
	protected void buildComplexSimpleItem(FormatItem item, DataElemItem dataElemItem, Element node, String encoding,
			CompSDO parent, FormatParam formatParam){
		// Writes one simple item from the record's field under the element name. A scalar value
		// becomes an attribute, or an item-present tag holding one item-inner tag. An array writes
		// one item-present tag with an array tag and an item-inner tag per non-null, non-empty
		// entry. Each serialized value is put in __ITEMDATA so an item build expression can read
		// it. With no field or a null first entry, only empty tags are written.
		FieldSDO field = parent.getItemList().get(item.getElemName());
		String data = null;
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		if (field != null && null != field.get(0)) {
			if(!field.isArray()){
				data = serialize(field, 0,item,encoding);
				byte[] tempData;
				try {
					tempData = data.getBytes(encoding);
					EPOper.put(epId, "__GDTA_FORMAT[" + groupId + "].__ITEMDATA" + "[0]", tempData);
					EPOper.put(epId, "__GDTA_FORMAT[" + groupId + "].__ITEMDATA_LENGTH" + "[0]", tempData.length);
				} catch (UnsupportedEncodingException e) {
					throw new BaseException("11019", e, new Object[] { item.getElemName() });
				}
				if (dataElemItem.getNodeType() == SystemParameter.ELEM_NODETYPE_ATT) {
					// The condition holds when the empty-tag flag is set or the text is non-empty,
					// so empty text is otherwise left out of the output.
					if(item.isBuildNullTag() || (!item.isBuildNullTag() && !StringTool.isNullOrEmpty(data))){
						buildComplexSimpleItemSubArray(data, item, formatParam, field, dataElemItem, node, encoding, 0, parent);
					}
				}else{
					if(item.isBuildNullTag() || (!item.isBuildNullTag() && !StringTool.isNullOrEmpty(data))){
						Element interNode = buildItemPresentLabel(item, formatParam, node, dataElemItem);
						buildComplexSimpleItemSubArray(data, item, formatParam, field, dataElemItem, interNode, encoding, 0, parent);
					}
				}
			}else{
				int index = 0;
				Element interNode = null;
				// Entry 0 alone decides whether the item-present and array tags are created; later
				// entries are written into them.
				data = serialize(field, index ,item, encoding);
				if(item.isBuildNullTag() || (!item.isBuildNullTag() && !StringTool.isNullOrEmpty(data))){
					interNode = buildItemPresentLabel(item, formatParam, node, dataElemItem);
				}
				// index counts every position, including null entries, so the index passed on and
				// logged matches the field even when entries are skipped.
				for(Object obj : field.get()){
					if(obj != null){
						data = serialize(field, index ,item, encoding);
						byte[] tempData;
						try {
							tempData = data.getBytes(encoding);
							EPOper.put(epId, "__GDTA_FORMAT[" + groupId + "].__ITEMDATA" + "[0]", tempData);
							EPOper.put(epId, "__GDTA_FORMAT[" + groupId + "].__ITEMDATA_LENGTH" + "[0]", tempData.length);
						} catch (UnsupportedEncodingException e) {
							throw new BaseException("11019", e, new Object[] { item.getElemName() });
						}
						if(!StringTool.isNullOrEmpty(data)){
							buildComplexSimpleItemSubArray(data, item, formatParam, field, dataElemItem, interNode, encoding, index, parent);
						}
					}
					index++;
				}
			}
		} else {
			// Here data is always null, so the tests reduce to the empty-tag flag. An attribute
			// then gets an empty value, and an array item only its item-present and array tags. A
			// scalar element also gets an item-inner tag, which has no value unless an item build
			// expression supplies one.
			if (dataElemItem.getNodeType() == SystemParameter.ELEM_NODETYPE_ATT) {
				if(item.isBuildNullTag() || (!item.isBuildNullTag() && !StringTool.isNullOrEmpty(data))){
					buildComplexSimpleItemSubArray(data, item, formatParam, field, dataElemItem, node, encoding, 0, parent);
				}
			} else {
				if(item.isBuildNullTag() || (!item.isBuildNullTag() && !StringTool.isNullOrEmpty(data))){
					Element interNode = buildItemPresentLabel(item, formatParam, node, dataElemItem);
					if (!dataElemItem.isArray()) {
						buildComplexSimpleItemSubArray(data, item, formatParam, field, dataElemItem, interNode, encoding, 0, parent);
					}
				}
			}
		}
	}
	
	/**
	 * Writes one value under node. Node type 2 sets an attribute named by the tag name or element
	 * name, using empty text for null. Node type 1 adds an item-inner tag carrying scale, type and
	 * length attributes from the data dictionary, with the value as text or CDATA. An item build
	 * expression, when set, replaces the value first and can read the __ITEMDATA the caller just
	 * stored.
	 */
	private void buildComplexSimpleItemSubArray(String data, FormatItem item, FormatParam formatParam, FieldSDO field, DataElemItem dataElemItem, Element node, String encoding, int index, CompSDO parent){
		if (!StringTool.isNullOrEmpty(item.getItemBuildExpr())) {
			data = buildItemDispose(item.getItemBuildExpr(), formatParam);
		}
		if (2 == dataElemItem.getNodeType()) {
			if(StringTool.isNullOrEmpty(data)) data = "";
			if (StringTool.isNullOrEmpty(item.getTagName())) {
				node.setAttribute(item.getElemName(), data);
			} else {
				node.setAttribute(item.getTagName(), data);
			}
		} else if (1 == dataElemItem.getNodeType()) {
			String itemInnerLabel = ResPool.configMap.get(formatParam.getFormat().getName()+ITEMINNERLABEL);
			Element subNode = null;
			if(StringTool.isNullOrEmpty(formatParam.getNameSpaceNS())){
				subNode = new Element(itemInnerLabel, formatParam.getNameSpace());
			}else{
				subNode = new Element(itemInnerLabel);
			}
			subNode.setAttribute(DATASCALE, String.valueOf(dataElemItem.getDataDict().getDataDec()));
			// The type attribute is the dictionary's data type looked up in DATADICT_UN_DATA_TYPE
			// and lower-cased.
			subNode.setAttribute(DATATYPE, SystemParameter.DATADICT_UN_DATA_TYPE.get(dataElemItem.getDataDict().getDataType()).toLowerCase());
			subNode.setAttribute(DATALENGTH, String.valueOf(dataElemItem.getDataDict().getMaxLen()));
			// CDATA keeps characters such as < and & unescaped inside the section, whereas plain
			// text has them escaped by the outputter.
			if(item.isCdataFlag()){
				subNode.addContent(new CDATA(data));
			}else{
				subNode.setText(data);
			}
			node.addContent(subNode);
		}
		// Logging uses the element name with index 0 and no value when there is no text, or the
		// entry at index with the text's character count.
		if (null != field && null == data) {
			formatParam.getLogger().itemFmtLog(item.getElemName(), item.getItemDesc(), 0,
					field.getDataElemItem().getDataDict().getDataType(), null, 0, data, field.getDataElemItem().getDataDict());
		} else if (null != field && null != data) {
			formatParam.getLogger().itemFmtLog(item.getElemName(), item.getItemDesc(), index, field.getDataElemItem().getDataDict().getDataType(), field.get(index),
					data.length(), data, field.getDataElemItem().getDataDict());
		}
	}
	
	/**
	 * Adds the item-present tag with the name attribute under node and returns the tag that
	 * receives item-inner tags. For an array item that is the array tag inside it; otherwise it is
	 * the item-present tag itself. Attribute items (node type 2) get nothing and null is returned,
	 * since their value goes on node itself.
	 */
	private Element buildItemPresentLabel(FormatItem item, FormatParam formatParam, Element node, DataElemItem dataElemItem){
		Element interNode = null;
		if (2 == dataElemItem.getNodeType()) {
		} else if (1 == dataElemItem.getNodeType()) {
			String itemPresentLabel = ResPool.configMap.get(formatParam.getFormat().getName()+ITEMPRESENTLABEL);
			if (dataElemItem.isArray()) {
				if(StringTool.isNullOrEmpty(formatParam.getNameSpaceNS())){
					Element itemPresentNode = new Element(itemPresentLabel, formatParam.getNameSpace());
					if (StringTool.isNullOrEmpty(item.getTagName())) {
						itemPresentNode.setAttribute(NAMEATTRIBUTE, item.getElemName());
					} else {
						itemPresentNode.setAttribute(NAMEATTRIBUTE, item.getTagName());
					}
					interNode = new Element(ARRAYXMLNODE, formatParam.getNameSpace());
					itemPresentNode.addContent(interNode);
					node.addContent(itemPresentNode);
				}else{
					Element itemPresentNode = new Element(itemPresentLabel);
					if (StringTool.isNullOrEmpty(item.getTagName())) {
						itemPresentNode.setAttribute(NAMEATTRIBUTE, item.getElemName());
					} else {
						itemPresentNode.setAttribute(NAMEATTRIBUTE, item.getTagName());
					}
					interNode = new Element(ARRAYXMLNODE);
					itemPresentNode.addContent(interNode);
					node.addContent(itemPresentNode);
				}
			}else{
				if(StringTool.isNullOrEmpty(formatParam.getNameSpaceNS())){
					interNode = new Element(itemPresentLabel, formatParam.getNameSpace());
					if (StringTool.isNullOrEmpty(item.getTagName())) {
						interNode.setAttribute(NAMEATTRIBUTE, item.getElemName());
					} else {
						interNode.setAttribute(NAMEATTRIBUTE, item.getTagName());
					}
					node.addContent(interNode);
				}else{
					interNode = new Element(itemPresentLabel);
					if (StringTool.isNullOrEmpty(item.getTagName())) {
						interNode.setAttribute(NAMEATTRIBUTE, item.getElemName());
					} else {
						interNode.setAttribute(NAMEATTRIBUTE, item.getTagName());
					}
					node.addContent(interNode);
				}
			}
		}
		return interNode;
	}
	

	@Override
	public boolean checkFormat(FormatParam formatParam) {
		// Accepts the format only when its type is FORMAT_FMTTYPE_XML.
		if (formatParam.getFormat().getFmtType() != SystemParameter.FORMAT_FMTTYPE_XML) {
			return false;
		}
		return true;
	}
	
	/**
	 * 解析前表达式处理
	 * 
	 * @param expr
	 * @param formatParam
	 * @return byte[]
	 * @throws BaseException
	 */
	protected byte[] parseBeforeDispose(String expr, FormatParam formatParam) throws BaseException {
		// Runs the parse expression, which has to leave the rewritten message in __ITEMDATA; the
		// slot is read back as a byte array. A null slot, or any failure other than BaseException
		// such as a value that is not a byte array, is wrapped as 11017 with the expression text.
		// An empty expression returns null.
		byte[] buffer = null;
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		try {
			if (!StringTool.isNullOrEmpty(expr)) {
				Expr.calc(expr, epId, groupId);
				byte[] bytes = (byte[]) EPOper.get(epId, "__GDTA_FORMAT[" + groupId + "].__ITEMDATA");
				if (null == bytes) {
					throw new Exception("解析处理表达式执行后，__GDTA_FORMAT.__ITEMDATA为空");
				} else {
					buffer = bytes;
				}
			}
		} catch (BaseException e) {
			throw e;
		} catch (Throwable e) {
			throw new BaseException("11017", e, new Object[] { expr });
		}
		return buffer;
	}
	
	/**
	 * 组织后表达式处理
	 * 
	 * @param expr
	 * @param formatParam
	 * @return byte[]
	 * @throws BaseException
	 */
	private byte[] buildAfterDispose(String expr, FormatParam formatParam) throws BaseException {
		// Same contract as parseBeforeDispose for the build expression: it reads back __ITEMDATA
		// after evaluation, and a null result becomes 11017. An empty expression returns null so
		// the caller keeps its own bytes.
		byte[] buffer = null;
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		try {
			if (!StringTool.isNullOrEmpty(expr)) {
				Expr.calc(expr, epId, groupId);
				byte[] bytes = (byte[]) EPOper.get(epId, "__GDTA_FORMAT[" + groupId + "].__ITEMDATA");
				if (null == bytes) {
					throw new Exception("组织处理表达式执行后，__GDTA_FORMAT.__ITEMDATA为空");
				} else {
					buffer = bytes;
				}
			}
		} catch (BaseException e) {
			throw e;
		} catch (Throwable e) {
			throw new BaseException("11017", e, new Object[] { expr });
		}
		return buffer;
	}
	
	/**
	 * 元素解析表达式处理
	 * 
	 * @param expr
	 * @param formatParam
	 * @return IBuffer
	 * @throws BaseException
	 */
	private IBuffer parseItemDispose(String expr, FormatParam formatParam) {
		// The item parse expression must return a byte array, which is wrapped as a read-only
		// buffer. A null result gives a null buffer, which parseComplexElement can report as
		// missing.
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		IBuffer buffer = null;
		try {
			byte[] bytes = (byte[]) Expr.calc(expr, epId, groupId);
			if (null != bytes) {
				buffer = new ReadonlyByteBuffer(bytes);
			}
		} catch (BaseException e) {
			throw e;
		} catch (Throwable e) {
			throw new BaseException("11017", e, new Object[] { expr });
		}
		return buffer;
	}
	
	/**
	 * 元素组织表达式处理
	 * 
	 * @param expr
	 * @param formatParam
	 * @return String
	 * @throws BaseException
	 */
	private String buildItemDispose(String expr, FormatParam formatParam) {
		// The item build expression's result is cast to String and replaces the value being
		// written. A result of another type surfaces as ClassCastException, which
		// buildComplexElement wraps as 11009.
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		return (String) Expr.calc(expr, epId, groupId);
	}

	@Override
	protected boolean beforeParse(IBuffer inBuffer, FormatParam formatParam) throws BaseException {
		// The hook overrides from here on, apart from the IBuffer parse entry, return false or
		// null or do nothing. This class reads and writes through the JDOM methods above instead.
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
	public int IOFParseFmt(IBuffer inBuffer, String encoding, FieldSDO parent,FmtLog logger, FormatParam param)
			throws BaseException{
		
        // Entry used when this format is nested in a buffer-based parse. All bytes of inBuffer are
        // parsed as a complete XML message with the format's own encoding. The pool record of the
        // format's element is then set on parent.
        byte[] bb=inBuffer.getAllData();
        Format format = param.getFormat();
        String sdoName=format.getElemName();
        int num = IOFParseFmt(bb,0,bb.length,logger,param);
    	CompSDO compSDO=EPOper.getCompSDO(param.getEpId(), sdoName);
        parent.set(compSDO);
        return num;
	}

	@Override
	protected boolean afterParseItem(IBuffer inBuffer, FormatParam formatParam) throws BaseException {
		return false;
	}

	@Override
	protected IBuffer beforeParseSubFmt(FormatItem item, IBufferFormat subFormat, DataElemItem elemItem,
			IBuffer inBuffer, int expectSize) throws BaseException {
		return null;
	}

	@Override
	protected void afterParseSubFmt(FormatItem item, DataElemItem elemItem, IBuffer inBuffer) throws BaseException {
	}

	@Override
	protected SubInfo beforeParseSubItem(FormatItem item, IBufferFormat subFormat, DataElemItem elemItem,
		IBuffer inBuffer, FormatParam formatParam) throws BaseException {
		return null;
	}

	@Override
	protected boolean afterParseSubItem(FormatItem item, IBufferFormat subFormat, DataElemItem elemItem,
		IBuffer inBuffer, FormatParam formatParam) throws BaseException {
		return false;
	}

	@Override
	protected IBuffer unpack(FormatItem item, IBuffer inBuffer, FormatParam formatParam) throws BaseException {
		return null;
	}

	@Override
	protected IBuffer decoding(FormatItem item, IBuffer inBuffer) throws BaseException {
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
	protected boolean afterBuildItem(CompSDO root, ItemInfo info, FormatParam formatParam) throws BaseException {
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
	 * This overload writes nothing; buildComplexElement calls the three-argument buildSubItem
	 * instead.
	 */
	@Override
	protected void buildSubItem(FormatItem item, IBufferFormat subFormat, DataElemItem elemItem, CompSDO sdo,
		boolean isLast, IBuffer outBuffer, String encoding, FormatParam formatParam) throws BaseException {
	}

	@Override
	protected IBuffer encoding(FormatItem item, IBuffer outBuffer, FormatParam formatParam) throws BaseException {
		return null;
	}

	@Override
	protected IBuffer pack(FormatItem item, IBuffer outBuffer, FormatParam formatParam) throws BaseException {
		return null;
	}
}
