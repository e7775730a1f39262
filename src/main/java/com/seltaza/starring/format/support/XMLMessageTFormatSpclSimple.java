/*
 * Converts between XML message bytes and the data pool's CompSDO/FieldSDO tree, following a Format
 * definition and its data element. Parsing may first run a parse expression on the raw bytes. It
 * then builds a JDOM document, checks the root tag against the configured "_ELEMLABEL" label and
 * walks the format items in parseElement. Simple values come from attributes, or from the "value"
 * attribute of child elements whose "name" attribute matches; sub-formats recurse, and arrays sit
 * inside "array" wrapper elements. Building runs the same walk in reverse through buildElement and
 * writes the tree out. Throughout, the current Format in formatParam is swapped for each
 * sub-format and restored afterwards, and __GDTA_FORMAT[groupId].__ITEMDATA carries the bytes that
 * parse and build expressions read or replace.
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

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

/**
 * <p>
 * ClassName: XMLMessageTFormatSpclSimple
 * </p>
 * <p>
 * Description: XML报文格式化,根报文名和域字段名不一样
 * </p>
 */
public class XMLMessageTFormatSpclSimple extends AbstractBufferFormat {


	// 特殊格式报文才有[__ELEMLABEL]
	/**根元素名称**/
	public final static String ELEMLABEL = "_ELEMLABEL";
	
	/**标签名称,[_DICTLABEL]，特殊格式报文才有**/
	public final static String DICTLABEL = "_DICTLABEL";

	/**name属性**/
	public final static String NAMEATTRIBUTE = "name";
	
	/**value属性**/
	public final static String VALUEATTRIBUTE = "value";
	
	/**array节点**/
	public final static String ARRAYXMLNODE="array";
	
	/**length属性**/
	public final static String LENGTHATTRIBUTE="length";
	
	/**空数据**/
	public final static String NULLDATA = "";
	
	
	/**
	 * 
	 * <p>
	 * Description: 【解析过程】 按格式解析处理
	 * </p>
	 * 
	 * @param buffer
	 *            输入数据缓冲区
	 * @param offset
	 *            数据开始位置
	 * @param size
	 *            数据长度
	 * @param formatParam
	 *            格式化参数
	 * @return 解析结果, 成功返回0
	 * @throws BaseException
	 */
	@Override
	public int IOFParseFmt(byte[] buffer, int offset, int size,
			FormatParam formatParam) throws BaseException {
		// Passing a null logger makes the stream overload create its own FmtLog and write it out
		// in its finally block.
		return IOFParseFmt(buffer, offset, size, null, formatParam);

	}// end IOFParseFmt

	/**
	 * 
	 * <p>
	 * Description: 【解析过程】 按格式解析处理
	 * </p>
	 * 
	 * @param buffer
	 *            待解析的缓冲区
	 * @param offset
	 *            数据开始位置
	 * @param size
	 *            数据长度
	 * @param formatParam
	 *            格式化参数
	 * @param logger
	 * 			     日志输出对象
	 * @return int 解析结果, 成功返回0
	 */
	public int IOFParseFmt(byte[] buffer, int offset, int size, FmtLog logger,
			FormatParam formatParam) throws BaseException {

		// The endpoint id and group id together address the pool entries written below, for
		// example __GDTA_FORMAT[2].__ITEMDATA[0] when the group id is 2.
		Format format = formatParam.getFormat();
		String epId = formatParam.getEpId();
		int index = formatParam.getGroupId();
		

		// 处理解析描述表达式
		if (!StringTool.isNullOrEmpty(format.getParseExpr())) {
			// Unless the data fills the whole buffer it is copied out, so __ITEMDATA starts at the first
			// message byte and its stored length equals size.
			if (offset != 0 || size != buffer.length) {
				byte[] temp = new byte[size];
				System.arraycopy(buffer, offset, temp, 0, size);
				buffer = temp;
			}
			// The message and its length are published so the parse expression can read them;
			// parseBeforeDispose then reads __ITEMDATA back, so the expression may replace the
			// message before XML parsing.
			EPOper.put(epId, "__GDTA_FORMAT[" + index + "]." + "__ITEMDATA" + "[0]", buffer);
			EPOper.put(epId, "__GDTA_FORMAT[" + index + "]."
					+ "__ITEMDATA_LENGTH" + "[0]", buffer.length);

			// The expression is non-empty on this path, so parseBeforeDispose either returns the
			// bytes left in __ITEMDATA or throws 11017 when none remain.
			byte[] temp = parseBeforeDispose(format.getParseExpr(), formatParam);
			return IOFParseFmt(new ByteArrayInputStream(temp, 0, temp.length),
					logger, formatParam);
		}

		// Without a parse expression no copy is made; the stream reads only the window from offset
		// to offset+size.
		return IOFParseFmt(new ByteArrayInputStream(buffer, offset, size),
				logger, formatParam);

	}

	/**
	 * 
	 * <p>
	 * Description: 【解析过程】 按格式解析处理
	 * </p>
	 * 
	 * @param in
	 *            待解析的输入流
	 * @param formatParam
	 *            格式化参数
	 * @return int 解析结果, 成功返回0
	 */
	public int IOFParseFmt(InputStream in, FormatParam formatParam)
			throws BaseException {

		// A null logger here has the same effect as in the byte-array overload: a log is created
		// and flushed by this call.
		return IOFParseFmt(in, null, formatParam);
	}

	/**
	 * 
	 * <p>
	 * Description: 【解析过程】 按格式解析处理
	 * </p>
	 * 
	 * @param in
	 *            待解析的输入流
	 * @param formatParam
	 *            格式化参数
	 * @param logger
	 * 			     日志输出对象
	 * @return int 解析结果, 成功返回0
	 */
	public int IOFParseFmt(InputStream in, FmtLog logger, FormatParam formatParam)
			throws BaseException {
		// The shared DtaInfo input stream is replaced by this message for the length of the parse
		// and put back in the finally block, so the caller's stream returns even when parsing
		// throws.
		DtaInfo dtaInfo = DtaInfo.getInstance();
		Object oInBuffer = dtaInfo.getInStreamBuffer(); // 备份原输入数据区
		dtaInfo.setInStreamBuffer(in);

		// --------------------------------------------------------
		// 日志准备
		boolean isLogOwn = false; // 是否自己创建日志对象

		Format format = formatParam.getFormat();
		String epId = formatParam.getEpId();
		int index = formatParam.getGroupId();
		try {
		// A log created here is named after the service stored at
		// __GDTA_FORMAT[0].__GDTA_SVCNAME[0] and the format name; isLogOwn makes the finally block
		// write it, while a log passed in is left for its owner to write.
		if (logger == null) {
			// 创建日志对象
			formatParam.setLogger(new FmtLog(2,
					(String) EPOper.get(epId,
							"__GDTA_FORMAT[0].__GDTA_SVCNAME[0]"), format
							.getFmtName()));
			isLogOwn = true;
		} else {
			formatParam.setLogger(logger); // 采用传递进来的日志对象
		}

		// --------------------------------------------------------
		// 变量准备

		// 命名空间
		String nameSpace = null;
		String nameSpaceNS = null;
		
		// Namespace resolution: for DTA type 2 the URI and prefix come from ResPool.configMap;
		// otherwise they come from the DTA parameters, and a WSDL service named in DtaInfo
		// overrides them.
		if (DtaInfo.getInstance().getDtaType()==2)
		{
			nameSpace = ResPool.configMap
					.get("nameSpace");
			nameSpaceNS = ResPool.configMap
					.get("nameSpaceNS");
		} else {
			DTA dta = (DTA) PoolOperate.getResData(
					PoolOperate.DTA,
					dtaInfo.getDtaName());
			nameSpace = dta.getDtaParm().getNameSpace();
			nameSpaceNS = dta.getDtaParm()
					.getNameSpaceNS();
			if (!StringTool.isNullOrEmpty(dtaInfo.getSvcName())) {
				Service service = (Service) PoolOperate.getResData(
						dtaInfo.getDtaName(),
						PoolOperate.SERVICE,
						dtaInfo.getSvcName());
				if (service.isWsdl()) {
					nameSpace = service.getNameSpace();
					nameSpaceNS = service.getNameSpaceNS();
				}
			}
		}
		
		// Stored on formatParam because getChildrenElement and the build side read the namespace
		// from there rather than resolving it again.
		formatParam.setNameSpace(nameSpace);
		formatParam.setNameSpaceNS(nameSpaceNS);

		// 报文编码
		String encoding = format.getEncoding();
		// A format with no encoding is rejected with 10004 before any byte is read.
		if (StringTool.isNullOrEmpty(encoding)) {
			throw new BaseException("10004",
					new Object[]{"encoding", format.getEncoding()});
		}

			SAXBuilder build = new SAXBuilder();
			// 禁止加载外部实体和外部DTD
			build.setFeature("http://xml.org/sax/features/external-general-entities", false);
			build.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			build.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The reader decodes the bytes with the format's encoding before the parser sees
			// characters, so an encoding named in the XML declaration does not change how the
			// bytes are read.
			InputStreamReader isr = new InputStreamReader(in, encoding);

			// 获取根节点
			Document doc = build.build(isr);
			Element root = doc.getRootElement();
			String nodeName = root.getName();
			// The expected root tag is looked up under the format name plus "_ELEMLABEL", e.g.
			// format "F1" uses key "F1_ELEMLABEL"; a missing key yields null, which never equals a
			// tag name, so the message fails with 11001.
			String elemLabel = ResPool.configMap.get(
					format.getName() + ELEMLABEL);
			if (!nodeName.equals(elemLabel)) {
				// 节点标签与格式元素根节点标签名不一致
				throw new BaseException(
						"11001",
						new Object[]{"<" + elemLabel + ">"});
			}

			// A null parent makes parseElement fill the pool's root CompSDO for this group;
			// fmtToPlat runs only after every item has been stored.
			parseElement(root, null, encoding, formatParam);

			fmtToPlat(epId, index, format);
			
			return 0;
		} catch (BaseException e) {
			throw e;
		} catch (Throwable e) {
			throw new BaseException("11000",
					e, new Object[]{format.getFmtName()});
		} finally {	
			// Only a log created by this call is written, so nested parses that were handed a log
			// do not write it twice.
			if (isLogOwn) {
				formatParam.getLogger().writeFmtLog();
			}

			// Restoring here, not after the return, keeps the caller's input stream in place on
			// both the success and the failure path.
			dtaInfo.setInStreamBuffer(oInBuffer); // 恢复原输入数据区
		}
	}

	/**
	 * 
	 * @Description: 解析报文, 包括了解析数据元素和子格式。
	 * @param node
	 *            对应数据元素的Node
	 * @param parent
	 *            当前的数据元素的父节点
	 * @param encoding
	 *            报文编码
	 * @param formatParam
	 *            格式化参数
	 * @return void
	 */
	protected void parseElement(Element node, FieldSDO parent,
			String encoding, FormatParam formatParam) {
		// The data element named by the format supplies the type, array flag and node type for
		// each item the loop reads.
		Format format = formatParam.getFormat();
		String epId = formatParam.getEpId();
		int index = formatParam.getGroupId();
		DataElement dataElem = (DataElement) PoolOperate
				.getResData(PoolOperate.DATAELEM,
						format.getElemName());
		CompSDO rootSdo = null;
		// For a sub-format a fresh CompSDO is appended to the parent field, so each repeated XML
		// sub-node adds one entry; at the root the CompSDO already in the pool for this group is
		// filled instead.
		if (parent != null) {
			// 子格式
			rootSdo = new CompSDO(format.getElemName());
			parent.get().add(rootSdo);
		} else {
			// 根格式
			rootSdo = EPOper.getCompSDO(epId, format.getElemName(), index);
		}
		
		// The tag check is repeated here because parseSubItem also calls this method for every
		// matching child, and each child must carry the current format's label.
		String nodeName = node.getName();
		String elemLabel = ResPool.configMap.get(
				format.getName() + ELEMLABEL);
		if (!nodeName.equals(elemLabel)) {
			// 节点标签与格式元素根节点标签名不一致
			throw new BaseException(
					"11001",
					new Object[]{"<" + elemLabel + ">"});
		}
		// Items are handled in definition order; the first failing item stops the whole parse with
		// an exception.
		for (FormatItem item : format.getItemList()) {
			if (item.isItemIgnr()) {
				// 忽略成员域跳过此次循环直接解析下一个成员域
				continue;
			}

			try {
				// A null result from parseSimpleItem is an error unless item.isNotNull() returns
				// true; parseSimpleItem also returns null for items carrying constant data.
				if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_ITEM) {
					// 简单类型成员域
					IBuffer buffer = parseSimpleItem(item, dataElem, node, encoding, rootSdo, formatParam);
					if(buffer==null&&!item.isNotNull()){
						throw new BaseException("11001",new Object[]{getElemName(item)});
					}
					if(buffer!=null)
					{

						// 处理子域(本域是字节数组重组域)
						if (!StringTool.isNullOrEmpty(item.getSubName())
								|| !StringTool.isNullOrEmpty(item.getSubExpr())) {
							// The item's value bytes are read out in full and passed to the
							// inherited parseSubItem overload, which splits them by the sub name.
							int len = buffer.getLength();
							byte[] data = buffer.read(len);
							String subName = item.getSubName();
							// With no static sub name, the name comes from the sub expression
							// evaluated with the DtaInfo index, not with the format group id.
							if (StringTool.isNullOrEmpty(subName)) {
								DtaInfo dtaInfo = DtaInfo.getInstance();
								subName = subItemNameDispose(item.getSubExpr(), formatParam.getEpId(), dtaInfo.getIndex());
							}
						
							// The value stays stored in the SDO by parseOperItem; this step only
							// adds the sub-item parse on top of it.
							parseSubItem(subName, item, data,formatParam);	
						}
					}

				} else if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_FMT) {
					// 子格式成员域
					Format fmt = formatParam.getFormat();
					// The sub-format becomes the current format for the recursive call, because
					// parseSubItem, the format registry and parseElement all read it from
					// formatParam.
					Format subFmt = (Format) PoolOperate
							.getResData(PoolOperate.FORMAT,
									item.getSubName());
					formatParam.setFormat(subFmt);
					formatParam.setFormatName(subFmt.getName());
					
					parseSubItem(item, dataElem, node, encoding, rootSdo, formatParam);
					
					// The parent format is put back so the remaining items of this loop read their
					// own definitions again.
					formatParam.setFormat(fmt);
					formatParam.setFormatName(fmt.getName());
					

				} else if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_EXPR) {
					// 动态子格式成员域
					Format fmt = formatParam.getFormat();
					// The dynamic case differs only in how the sub-format name is found: the sub
					// expression is evaluated and its result cast to a String format name.
					Format subFmt = (Format) PoolOperate
							.getResData(PoolOperate.FORMAT, (String) Expr
									.calc(item.getSubExpr(), epId, index));
					formatParam.setFormat(subFmt);
					formatParam.setFormatName(subFmt.getName());
					
					parseSubItem(item, dataElem, node, encoding, rootSdo, formatParam);
						
					formatParam.setFormat(fmt);
					formatParam.setFormatName(fmt.getName());

				} else {
					// An item type other than simple, sub-format or dynamic sub-format is rejected
					// with 10004.
					throw new BaseException("10004",
							new Object[]{"ItemType", item.getItemType()});
				}
			} catch (BaseException e) {
				throw e;
			} catch (Throwable e) {
				// Unexpected failures are wrapped as 11007 with "elemName/subNodeName" so the log
				// points at the failing item.
				throw new  BaseException("11007",
						e, new Object[]{item.getElemName() + "/" + item.getSubNodeName()});
			}

		}

	}
	
	/**
	 * 
	 * @Description: 解析子格式成员域
	 * @param item 格式成员域
	 * @param dataElem 数据元素
	 * @param node 节点
	 * @param encoding 报文编码
	 * @param parent 父类SDO
	 * @param formatParam 格式化参数
	 * @return void
	 */
	protected void parseSubItem(FormatItem item, DataElement dataElem,
			Element node, String encoding, CompSDO parent,
			FormatParam formatParam) {

		String epId = formatParam.getEpId();
		int index = formatParam.getGroupId();
		DataElemItem dataElemItem = null;
		// An empty sub name means the sub-format is chosen at run time through the sub expression.
		String subFormatName = item.getSubName();
		if (StringTool.isNullOrEmpty(subFormatName)) {
			// 表达式
			subFormatName = subItemNameDispose(item.getSubExpr(),
					epId, index);

			if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_EXPR) {
				// 动态报文格式,获取应用数据元素
				dataElem = (DataElement) dataElem.objectClone();
				Format subFormat = (Format) PoolOperate
						.getResData(PoolOperate.FORMAT,
								subFormatName);
				String eleName = subFormat.getElemName();
				DataElement dataElement = (DataElement) PoolOperate
						.getResData(PoolOperate.DATAELEM,
								eleName);// 根节点应用元素,域名即为子格式名
				dataElemItem = new DataElemItem();
				dataElemItem.setItemDesc(dataElement.getElementDesc());
				dataElemItem
						.setItemType(1);
				dataElemItem.setTypeName(dataElement.getName());
				dataElemItem
						.setArray(dataElem.getItemList().get(
								item.getSubNodeName()).isArray());
				dataElemItem.setNodeType(1);
				dataElemItem.setSecurity(false);
				dataElemItem.setItemName(item.getSubNodeName());
				dataElem.getItemList().put(item.getSubNodeName(),
						dataElemItem);
				
			}
		}

		// Reached when neither a sub name nor an expression produced a name; 10004 is thrown
		// before any node is read.
		if (StringTool.isNullOrEmpty(subFormatName)) {
			// 检查子格式名
			throw new  BaseException("10004",
					new Object[]{"SubName", "null"});
		}

		FieldSDO field = null;
		String subNodeName;// 根子格式名
		// With a static sub name, the data element entry for subNodeName must itself be a data
		// element or an abstract type, otherwise 10004; the tag to look for comes from the
		// sub-format's root data element.
		if (!StringTool.isNullOrEmpty(item.getSubName())) {
			// 这里SubName根格式名，需要获取这个域对应的数据元素子节点名称
			dataElemItem = dataElem.getItemList().get(
					item.getSubNodeName());
			if (dataElemItem.getItemType() != SystemParameter.ELEM_ITEMTYPE_DATAELEM
					&& dataElemItem.getItemType() != SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
				// 检查成员域子节点名称
				throw new BaseException("10004",
						new Object[]{"SubNodeName", item.getSubNodeName()});
			}
			// 子节点名
			Format fmt = (Format) PoolOperate.getResData(
					PoolOperate.FORMAT, item.getSubName());
			DataElement dataElement = (DataElement) PoolOperate
					.getResData(PoolOperate.DATAELEM, fmt.getElemName());
			subNodeName = dataElement.getXmlNodeName();
		} else {
			// 子格式根格式名
			Format subFormat = (Format) PoolOperate
					.getResData(PoolOperate.FORMAT, subFormatName);
			DataElement subRootElem = (DataElement) PoolOperate
					.getResData(PoolOperate.DATAELEM,
							subFormat.getElemName());
			subNodeName = subRootElem.getXmlNodeName();
		}// 获取子格式对象

		// The registry picks the formatter using the parent item and the current format, which the
		// caller has already switched to the sub-format.
		formatParam.setPareFormatItem(item);
		IFormat subFormat = formatParam.getFormatRegister().getFormat(
				formatParam);
		// Only this class can parse the nested nodes because the loop below calls its parseElement
		// directly; any other formatter is rejected with 11014.
		if (subFormat instanceof XMLMessageTFormatSpclSimple) {
			// 此处特殊的简单格式与通用的格式的实现不同
			// 无论是子格式还是子格式中的数组，都是由它本身解析的。
		} else {
			throw new BaseException("11014",
					new Object[]{subFormat.getClass().getName(),
					XMLMessageTFormatSpclSimple.class.getSimpleName()});
		}

		// The field that collects one CompSDO per matching child node, marked as an array when the
		// data element item says so.
		if (null != dataElemItem) {
			field = new FieldSDO(dataElemItem);
			field.setElementName(dataElemItem.getItemName());
			field.setArray(dataElemItem.isArray());
		}
		
		List<Element> subNodeList = null; 
		// Dynamic items look the children up by the sub-format root's XML node name; static items
		// use subNodeName. In both cases a non-empty tag name takes precedence.
		if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_EXPR) {
			if (StringTool.isNullOrEmpty(item.getTagName()))
			{
				subNodeList = getChildrenElement(node, 
						subNodeName, dataElemItem, formatParam.getNameSpace(),
						formatParam.getNameSpaceNS());						
			} else {
				subNodeList = getChildrenElement(node, 
						item.getTagName(), dataElemItem, formatParam.getNameSpace(),
						formatParam.getNameSpaceNS());								
			}
		}
		else {
			if (StringTool.isNullOrEmpty(item.getTagName()))
			{
				subNodeList = getChildrenElement(node, 
						item.getSubNodeName(), dataElemItem, formatParam.getNameSpace(),
						formatParam.getNameSpaceNS());						
			} else {
				subNodeList = getChildrenElement(node, 
						item.getTagName(), dataElemItem, formatParam.getNameSpace(),
						formatParam.getNameSpaceNS());								
			}			
		}
		
		Iterator<Element> subNodeIterator = subNodeList.iterator();
		int subIndex = 0;
		while (subNodeIterator.hasNext())
		{
			Element subNode = subNodeIterator.next();
			// inSub and outSub bracket each child, so log entries are grouped by sub-format name
			// and the child's position.
			formatParam.getLogger().inSub(subFormatName, subIndex);
			
			String nodeName = subNode.getName();
			String elemLabel = ResPool.configMap.get(
					formatParam.getFormat().getName() + ELEMLABEL);
			// Every matched child must carry the label configured for the current sub-format, e.g.
			// key "SUB_ELEMLABEL" for sub-format "SUB".
			if (!nodeName.equals(elemLabel)) {
				// 节点标签与格式元素根节点标签名不一致
				throw new BaseException(
						"11001",
						new Object[]{"<" + elemLabel + ">"});
			}
			
			// 解析子格式
			((XMLMessageTFormatSpclSimple) subFormat).parseElement(subNode, field,
					encoding, formatParam);
			
			formatParam.getLogger().outSub();
			
			subIndex++;
		}
		
		// No matching child counts as a missing item unless item.isNotNull() returns true.
		if (subIndex == 0 && !item.isNotNull()){
			throw new BaseException("11001",new Object[]{getElemName(item)});
		}
					
		// The field is attached to the parent only after it has received at least one CompSDO, so
		// an absent sub-structure leaves no empty field behind.
		if (null != field) {
			if (!field.get().isEmpty()) {
				parent.set(field.getElementName(), field);
			}
		}			

	}
	
	/**
	 * Finds the nodes for one item, matched by the "name" attribute and not by tag name.
	 */
	private List<Element> getChildrenElement(Element element, String elemName, DataElemItem dataElemItem, 
			String nameSpace, String nameSpaceNS)  {

		List<Element> subNodeList = new ArrayList<Element>();
		
		// Array items sit inside an "array" wrapper; up to three lookups are tried: no namespace,
		// then the namespace URI without a prefix, then prefix plus URI when a URI is configured.
		if (dataElemItem.isArray()) {
			List<Element> arrayList = element.getChildren(ARRAYXMLNODE);
			if (arrayList.size() <=0 )
			{
				arrayList = element.getChildren(ARRAYXMLNODE,
						Namespace.getNamespace(nameSpace));
			}
			if (arrayList.size() <=0 && !StringTool.isNullOrEmpty(nameSpace))
			{
				arrayList = element.getChildren(ARRAYXMLNODE,
						Namespace.getNamespace(nameSpaceNS,nameSpace));
			}
			
			// Among the wrappers, the one whose "name" equals elemName supplies its children; if
			// several match, the last one wins because the list is reassigned.
			for (Element sub : arrayList )
			{
				String eleName = sub.getAttributeValue(NAMEATTRIBUTE);
		    	if (eleName.equals(elemName))
		    	{
		    		subNodeList = sub.getChildren(); 			
		    	}     		
				
			}

		} else {
			
			// Non-array items are direct children with a matching "name" attribute; every match is
			// collected in document order.
			List<Element> childsList = element.getChildren();
			
			for (Element sub : childsList )
			{
				String eleName = sub.getAttributeValue(NAMEATTRIBUTE);
		    	if (eleName.equals(elemName))
		    	{
		    		subNodeList.add(sub);			
		    	}     		
				
			}
		}
		
		return subNodeList;
	}

	/**
	 * Returns the last direct child whose "name" attribute equals elemName, or null when none
	 * matches; parseSimpleItem treats null as "no value".
	 */
	private Element getChildElement(Element element, String elemName)  {

		Element subNode = null;

		List<Element> subList = element.getChildren();

		for (Element sub : subList )
		{
			String eleName = sub.getAttributeValue(NAMEATTRIBUTE);
	    	if (eleName.equals(elemName))
	    	{
	    		subNode = sub;			
	    	}     		
			
		}

		return subNode;
	}
	
	/**
	 * The name used in 11001 messages: the sub node name when set, otherwise the element name.
	 */
	protected String getElemName(FormatItem item)
	{
		if (StringTool.isNullOrEmpty(item.getSubNodeName())) 
		{
			return item.getElemName();
		}
		return item.getSubNodeName();
		
	}

	/**
	 * 
	 * @Description: 解析简单类型成员域
	 * @param item
	 *            成员域描述
	 * @param dataElem
	 *            数据元素
	 * @param node
	 *            节点
	 * @param encoding
	 *            报文编码
	 * @param parent
	 *            父节点SDO
	 * @param formatParam
	 *            格式化参数
	 * @return 
	 * 			IBuffer 解析简单类型域结果值
	 * @throws IOException
	 */
	protected IBuffer parseSimpleItem(FormatItem item,
			DataElement dataElem, Element node, String encoding,
			CompSDO parent, FormatParam formatParam) 
	throws IOException {

		// The data element entry for the item decides where the value lives (attribute or child
		// element) and whether it repeats.
		String epId = formatParam.getEpId();
		int index = formatParam.getGroupId(); 

		// ----------------------------------------
		// 数据元素成员检查
		DataElemItem dataElemItem = dataElem
				.getItemList().get(item.getElemName());
		// An item with no matching data element entry is rejected with 10004 before the XML is
		// touched.
		if (dataElemItem == null) {
			throw new BaseException("10004",
					new Object[]{"DataElemItem", item.getElemName()});
		}
		
		// ------------------------------------------------------
		// 常量表达式(表达式执行结果不放入SDO)
		if (!StringTool.isNullOrEmpty(item.getConstData())) {
			// 执行常量表达式
			Expr.calc(item.getConstData(), epId, index);
			// Constant items take nothing from the message; the expression runs for its side
			// effects and no SDO value is written.
			return null;
		}
		
		String nameSpace = formatParam.getNameSpace();
		
		String nameSpaceNS = formatParam.getNameSpaceNS();
		
		// The tag that value-carrying child elements must have is configured per format under the
		// format name plus "_DICTLABEL".
		String dictLabel = ResPool.configMap.get(
				formatParam.getFormat().getName() + DICTLABEL);
		
		String data = null;
		// Node type 2 reads an attribute of the current element, named by the tag name if set,
		// else by the element name; a missing attribute leaves data null.
		if (2 == dataElemItem.getNodeType()) {
			
			if (!StringTool.isNullOrEmpty(item.getTagName()))
			{
				data = 	node.getAttributeValue(item.getTagName());
			} else {
				data = 	node.getAttributeValue(item.getElemName());
			
			}
		} else if(1 == dataElemItem.getNodeType())
		{
			
			// For an array, each wrapper child is checked against the configured label and its
			// "value" attribute is parsed in turn, appending one entry per child.
			if (dataElemItem.isArray())
			{
				List<Element> itemNodeList = null; 

				if (StringTool.isNullOrEmpty(item.getTagName()))
				{
					itemNodeList = getChildrenElement(node, 
							item.getElemName(), dataElemItem, nameSpace,
							nameSpaceNS);						
				} else {
					itemNodeList = getChildrenElement(node, 
							item.getTagName(), dataElemItem, nameSpace,
							nameSpaceNS);								
				}

				IBuffer buffer = null;
				
				// The buffer returned is the one from the last child; with no children it stays
				// null, which parseElement treats as missing unless isNotNull() is true.
				for (Element element : itemNodeList)
				{
					
					if(null!=element)
					{
						String nodeName = element.getName();
						if (!nodeName.equals(dictLabel)) {
							// 节点标签与格式元素根节点标签名不一致
							throw new BaseException(
									"11001",
									new Object[]{"<" + dictLabel + ">"});
						}
						data = element.getAttributeValue(VALUEATTRIBUTE);
					
						buffer = parseOperItem( data, item, dataElem, node, encoding, parent, formatParam);
					}
					
				}
				
				return buffer;
								
			} else
			{
				// Single values come from at most one matching child; with no match data stays
				// null and parseOperItem records nothing.
				Element itemNode =null;
				if (StringTool.isNullOrEmpty(item.getTagName()))
				{

					itemNode = getChildElement(node, item.getElemName());
				} else 
				{
					itemNode = getChildElement(node, item.getTagName());				
				}
				if(null!=itemNode)
				{
					String nodeName = itemNode.getName();
					if (!nodeName.equals(dictLabel)) {
						// 节点标签与格式元素根节点标签名不一致
						throw new BaseException(
								"11001",
								new Object[]{"<" + dictLabel + ">"});
					}
					
					data = itemNode.getAttributeValue(VALUEATTRIBUTE);
				}
			}
		}// ----获取报文值
			

		// Also reached for node types other than 1 or 2, in which case data is still null.
		return parseOperItem( data, item, dataElem, node, encoding, parent, formatParam);
		
	}

	private IBuffer parseOperItem (String data, FormatItem item,
			DataElement dataElem, Element node, String encoding,
			CompSDO parent, FormatParam formatParam) throws IOException
	{

		// Stores one value: publishes its bytes, fills or creates the field, converts the text,
		// then logs it.
		byte[] byteData = null;
		String epId = formatParam.getEpId();
		int index = formatParam.getGroupId(); 
		IBuffer buffer = null;
		DataElemItem dataElemItem = dataElem
		.getItemList().get(item.getElemName());
		// ----------------------------------------
		// 成员域解析
		if(null!=data)
		{

			// The bytes put into __ITEMDATA and the logged length follow the message encoding.
			byteData = data.getBytes(encoding);
			EPOper.put(epId, "__GDTA_FORMAT[" + index + "]." + "__ITEMDATA" + "[0]", byteData);
			EPOper.put(epId, "__GDTA_FORMAT[" + index + "]."
					+ "__ITEMDATA_LENGTH" + "[0]", byteData.length);		
		}
			
		// The field is reused when an earlier call, such as an earlier array element, already
		// created it, so values accumulate in one FieldSDO.
		FieldSDO field = null;
			
		// ----------------------------------------
		// 成员域解析处理表达式
		if (!StringTool.isNullOrEmpty(item.getItemParseExpr())) {
			
			//成员域解析处理表达式
			buffer = parseItemDispose(item.getItemParseExpr(), formatParam);
			
			// With an item parse expression the buffer comes from the expression, and deserialize
			// runs even when data is null; then string fields get null, numeric long, float and
			// double fields get 0, and short or int fields fail with 11018.
			if (parent.getItemList().containsKey(item.getElemName())) {
				field = parent.getItemList().get(item.getElemName());
			} else {
				field = new FieldSDO(dataElemItem);
				parent.set(item.getElemName(), field);
			}
			// 反序列化
			deserialize(field, item, encoding, data);

		} else {
			// Without an expression a missing value creates the field but adds no entry and
			// returns a null buffer.
			if (parent.getItemList().containsKey(item.getElemName())) {
				field = parent.getItemList().get(item.getElemName());
			} else {
				field = new FieldSDO(dataElemItem);
				parent.set(item.getElemName(), field);
			}

			if(null!=byteData)
			{
				// 反序列化
				deserialize(field, item, encoding, data);
				buffer = new ReadonlyByteBuffer(byteData);
			}
		}

		// The two log calls differ in index: with no bytes the next free position and a null value
		// are logged, otherwise the last entry, which is the one just stored.
		if (null==byteData) {
			// 日志输出
			formatParam.getLogger().itemFmtLog(
					field.getElementName(),
					item.getItemDesc(),
					field.size(),
					field.getDataElemItem().getDataDict().getDataType(),
					null, 0, data,
					field.getDataElemItem().getDataDict());
		} else {
			formatParam.getLogger().itemFmtLog(
					field.getElementName(),
					item.getItemDesc(),
					field.size() - 1,
					field.getDataElemItem().getDataDict().getDataType(),
					field.get().get(field.size() - 1), byteData.length,
					data, field.getDataElemItem().getDataDict());
		}
		
		return buffer;


	}
	
	/**
	 * 
	 * <p>
	 * Description: 【解析过程】 将报文串转换成数据表示形式
	 * </p>
	 * 
	 * @param sdo
	 *            输出SDO
	 * @param item
	 *            成员域
	 * @param encoding
	 *            报文编码
	 * @param strValue
	 *            报文内容
	 * @return void
	 */
	protected void deserialize(FieldSDO sdo, FormatItem item,
			String encoding, String strValue) {
		try {
		
			// The target type comes from the data dictionary of the field's data element item, not
			// from the format item.
			Object value = null;
			// 域类型
			switch (sdo.getDataElemItem().getDataDict().getDataType()) {
				// 字符串类型
				case SystemParameter.DSTRING:
					value = strValue;
					break;
				// short类型
				case SystemParameter.DSHORT:
					value = Short.valueOf(strValue);
					break;
				// int类型
				case SystemParameter.DINT:
					value = Integer.valueOf(strValue);
					break;
				// long类型
				case SystemParameter.DLONG:
					// Long, float and double treat null or "" as zero, e.g. "" becomes 0L; short
					// and int have no such case and fail with 11018 on an empty value.
					if (null == strValue || "".equals(strValue)) {
						value = Long.valueOf("0");
					} else {
						value = Long.valueOf(strValue);
					}
					break;
				// float类型
				case SystemParameter.DFLOAT:
					if (null == strValue || "".equals(strValue)) {
						value = Float.valueOf("0");
					} else {
						value = Float.valueOf(strValue);
					}
					break;
				// double类型
				case SystemParameter.DDOUBLE:
					if (null == strValue || "".equals(strValue)) {
						value = Double.valueOf("0");
					} else {
						value = Double.valueOf(strValue);
					}
					break;
				// byte类型
				case SystemParameter.DBINARY:
					value = (strValue.getBytes(encoding));
					break;
				// 布尔类型
				case SystemParameter.DBOOLEAN:
					// Boolean.parseBoolean is true only for "true" ignoring case, so "1", "yes" or
					// null all become false.
					value = Boolean.parseBoolean(strValue);
					break;
				// An unknown data type leaves value null, and that null is still stored in the
				// field.
				default:
					break;
			}
			// 设置查找的结果进SDO
			sdo.set(value);
		
		} catch (BaseException e) {
			throw e;
		} catch (Throwable e) {
			// 反序列化失败
			throw new BaseException(
					"11018",
					e, new Object[]{item.getElemName() , strValue});
		}

	}

	/**
	 * 
	 * <p>
	 * Description: 【组织过程】 将成员域序列化输出成报文串
	 * </p>
	 * 
	 * @param sdo
	 *            序列化的SDO
	 * @param idx
	 *            成员域索引
	 * @param item
	 *            成员域描述
	 * @param encoding
	 *            报文编码
	 * @return String 序列化输出的报文串
	 */
	protected String serialize(FieldSDO sdo, int idx,
			FormatItem item, String encoding) {

		/** 成员域序列化输出报文串 **/
		String value = "";

		// Index rules: a non-array field accepts only index 0, and an array field needs idx below
		// its size; otherwise 10003 names the field and the index.
		DataElemItem elemItem = sdo.getDataElemItem();
		if (!elemItem.isArray()) {
			// 非数组成员索引只能为0
			if (idx != 0) {
				throw new BaseException("10003", new Object[]{"FieldSDO["
						+ elemItem.getItemName() + "].Index[" + idx + "]", ""
						+ idx});
			}
		} else {
			if (idx >= sdo.get().size()) {
				// 数组越界
				throw new BaseException("10003", new Object[]{"FieldSDO["
						+ elemItem.getItemName() + "].Index[" + idx + "]", ""
						+ idx});
			}
		}

		Object data = sdo.get(idx);

		try {

			// The decimal count from the data dictionary shapes the float and double patterns
			// below.
			int dec = sdo.getDataElemItem().getDataDict().getDataDec();
			// 域类型
			switch (elemItem.getDataDict().getDataType()) {
				// 字符串类型
				case SystemParameter.DSTRING:
					value = (String) data;
					break;
				// short类型
				case SystemParameter.DSHORT:
					value = data.toString();
					break;
				// int类型
				case SystemParameter.DINT:
					value = data.toString();
					break;
				// long类型
				case SystemParameter.DLONG:
					value = data.toString();
					break;
				// float类型--浮点类型,保持此种序列化方式
				case SystemParameter.DFLOAT:
					// The pattern has exactly dec fraction digits: dec 3 gives "#.000" and dec 0
					// gives "#". With "#.00", 12.5 becomes "12.50"; with "#", rounding is
					// half-even, so 12.5 becomes "12".
					value = new DecimalFormat(dec == 0 ? "#" : String.format("#.%1$0" + dec + "d",
							0)).format(((Float) data).floatValue());
					// Passing the text through BigDecimal adds the integer zero that "#" omits,
					// e.g. ".50" becomes "0.50", and turns "-0" into "0".
					value = String.valueOf(new BigDecimal(value));
					break;
				// double类型--浮点类型,保持此种序列化方式
				case SystemParameter.DDOUBLE:
					value = new DecimalFormat(dec == 0 ? "#" : String.format("#.%1$0" + dec + "d",
							0)).format(((Double) data).doubleValue());
					value = String.valueOf(new BigDecimal(value));
					break;
				// byte类型
				case SystemParameter.DBINARY:
					// Binary values are decoded with the message encoding so they can be placed in
					// an XML attribute.
					value = new String((byte[]) data, encoding);
					break;
				// 布尔类型
				case SystemParameter.DBOOLEAN:
					value = data.toString();
					break;
				default:
					break;
			}
			
	
		} catch (BaseException e) {
			throw e;
		} catch (UnsupportedEncodingException e) {
			// 序列化失败
			throw new  BaseException(
					"11019", e,
					new Object[]{item.getElemName()});
		} catch (Throwable e) {
			// 序列化失败
			throw new  BaseException(
					"11019", e,
					new Object[]{item.getElemName()});
		}

		// An unknown data type returns the empty string set at the start.
		return value;

	}

	@Override
	public byte[] IOFBuildFmt(FormatParam formatParam) throws BaseException {
		// A null logger makes the build create, and later write, its own log.
		return IOFBuildFmt(null,formatParam);
	}

	@Override
	public byte[] IOFBuildFmt(FmtLog logger, FormatParam formatParam)
			throws BaseException {

		byte[] buffer = null;

		// ----------------------------------------
		// 日志准备
		boolean isLogOwn = false; // 是否自己创建日志对象

		// 变量准备
		Format format = formatParam.getFormat(); 
		String epId = formatParam.getEpId();
		int index = formatParam.getGroupId();

		// Build logs are created like parse logs, with the service name from
		// __GDTA_FORMAT[0].__GDTA_SVCNAME[0] and the format name, and written in the finally block
		// only when created here.
		if (logger == null) {
			// 创建日志对象
			formatParam.setLogger(new FmtLog(1,
					(String) EPOper.get(epId,
							"__GDTA_FORMAT[0].__GDTA_SVCNAME[0]"), format
							.getFmtName()));
			isLogOwn = true;
		} else {
			formatParam.setLogger(logger);
		}

		// 报文编码
		String encoding = format.getEncoding();
		// This encoding check comes before the try block, so its 10004 is thrown directly.
		if (StringTool.isNullOrEmpty(encoding)) {
			// 属性为空
			throw new BaseException("10004",
					new Object[]{"encoding", format.getEncoding()});
		}

		// platToFmt runs before any XML is built, so the tree is built from the pool data as it
		// stands after that step.
		try {
			// 将内表数据转换成输出报文数据
			platToFmt(epId, index, format);

			// Tabs are set as indent, and the empty line separator keeps line breaks out of the
			// output.
			org.jdom2.output.Format ft = org.jdom2.output.Format.getPrettyFormat();
			ft.setIndent("\t");// 缩进
			// xmlType 1 writes empty elements in short form; any other value writes an open and a
			// close tag.
			if (format.getXmlType() == 1) {
				ft.setExpandEmptyElements(false);
			} else {
				ft.setExpandEmptyElements(true);
			}
			
			ft.setLineSeparator("");// 换行符号
			XMLOutputter out = new XMLOutputter(ft.setEncoding(encoding));
			DataElement rootElem = (DataElement) PoolOperate
					.getResData(PoolOperate.DATAELEM,
							format.getElemName());
			
			
			String nameSpaceNS = null;
			String nameSpace = null;
			// The namespace is resolved the same way as when parsing, so built and parsed messages
			// use the same URI and prefix.
			if (DtaInfo.getInstance().getDtaType()==2)
			{
				nameSpace = ResPool.configMap
						.get("nameSpace");
				nameSpaceNS = ResPool.configMap
						.get("nameSpaceNS");
			} else {
				DtaInfo dtaInfo = DtaInfo.getInstance();
				DTA dta = (DTA) PoolOperate.getResData(
						PoolOperate.DTA, dtaInfo.getDtaName());
				nameSpace = dta.getDtaParm().getNameSpace();
				nameSpaceNS = dta.getDtaParm().getNameSpaceNS();
				if (!StringTool.isNullOrEmpty(dtaInfo.getSvcName())) {
					Service service = (Service) PoolOperate.getResData(
							dtaInfo.getDtaName(),
							PoolOperate.SERVICE, dtaInfo.getSvcName());
					if (service.isWsdl()) {
						nameSpace = service.getNameSpace();
						nameSpaceNS = service.getNameSpaceNS();
					}
				}
				
			}
			
			// Without a namespace URI the prefix is dropped, so the root element is written
			// without a prefix.
			if (StringTool.isNullOrEmpty(nameSpace))
			{
				nameSpaceNS=null;
			}
			
			CompSDO rootSdo = EPOper.getCompSDO(epId,
					format.getElemName(), index);
			
			// Stored on formatParam because the element builders choose the namespace of each new
			// element from these values.
			formatParam.setNameSpace(nameSpace);
			formatParam.setNameSpaceNS(nameSpaceNS);

			//设置Element的nameSpace和nameSpaceNS
			Element rootNode = new Element(ResPool.configMap.get(
					format.getName() + ELEMLABEL), 
					nameSpaceNS,nameSpace);

			// The root element takes its tag from the "_ELEMLABEL" key of this format, and
			// buildElement fills it from the pool's CompSDO for this group.
			buildElement(rootNode, rootSdo, encoding, formatParam);
			
			
			Document xmlDoc = new org.jdom2.Document(rootNode);
			// The document is serialized to a string and encoded once, then published to
			// __ITEMDATA so the build expression can rewrite it.
			buffer = out.outputString(xmlDoc).getBytes(encoding);
			EPOper.put(epId, "__GDTA_FORMAT[" + index + "]."
					+ "__ITEMDATA" + "[0]", buffer);
			EPOper.put(epId, "__GDTA_FORMAT[" + index + "]."
					+ "__ITEMDATA_LENGTH" + "[0]", buffer.length);
			
			// buildAfterDispose returns null when no build expression is set, which keeps the XML
			// just built.
			byte[] tempBuf = buildAfterDispose(format.getBuildExpr(), formatParam);
			if(null!=tempBuf)
			{
				buffer = tempBuf;
			}

		} catch (BaseException e) {
			throw e;
		} catch (Throwable e) {
			// Non-BaseException failures, such as an unsupported encoding, are wrapped as 11005
			// with the format name.
			throw new BaseException("11005",
					e, new Object[]{format.getFmtName()});
		} finally {
			if (isLogOwn) {
				formatParam.getLogger().writeFmtLog();
			}
			
		}

		return buffer;
	}


	
	/**
	 * @Description: 报文元素生成处理
	 * @param node 节点
	 * @param parent 数据输出SDO
	 * @param encoding
	 *            报文编码
	 * @param formatParam  格式化参数
	 * @return void
	 */
	protected void buildElement(Element node, 
			CompSDO parent, String encoding,
			FormatParam formatParam)  {


		// The current format in formatParam decides which items are written, so callers swap it
		// before building a sub-format.
		Format format = formatParam.getFormat(); 
		DataElement dataElem = (DataElement) PoolOperate
				.getResData(PoolOperate.DATAELEM,
						format.getElemName());
		for (FormatItem item : format.getItemList()) {
			// Constant items are skipped here because they take no value from the SDO; when
			// parsing they only run their expression.
			if (item.isItemIgnr() || !StringTool.isNullOrEmpty(item.getConstData())) {
				continue;
			}
			try {
				if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_ITEM) {
					// 简单类型成员域
					DataElemItem dataElemItem = dataElem
							.getItemList().get(item.getElemName());

					
					// 子域处理(成员对象作为重组域)
					if (!item.isItemIgnr()) {
						if (!StringTool.isNullOrEmpty(item
								.getSubName())
								|| !StringTool.isNullOrEmpty(item
										.getSubExpr())) {

							// A simple item with a sub name or sub expression is first built from
							// its sub-items by the inherited overload; the resulting bytes are
							// stored into the field at the DtaInfo index before the item itself is
							// written.
							String subName = item.getSubName();
							DtaInfo dtaInfo = DtaInfo.getInstance();
							if (StringTool.isNullOrEmpty(subName)) {
								// 表达式
								subName = subItemNameDispose(item
										.getSubExpr(),formatParam.getEpId(),dtaInfo.getIndex());
							}	
							
							
							byte[] bytes = buildSubItem(subName, item, formatParam);
							
							FieldSDO field = parent.get(item
									.getElemName());
							
							field.set(bytes, dtaInfo.getIndex());
						
						}
						
					}
					
					// buildSimpleItem then serializes whatever the field holds, including bytes
					// that the sub-item step just stored.
					buildSimpleItem(item, dataElemItem, node, encoding,
	                            parent, formatParam);
								
				} else if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_FMT) {
					// 子格式成员域
					buildSubItem(item, node, encoding, parent, formatParam);
				} else if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_EXPR) {
					// 动态子格式成员域
					
					Format subFormat = (Format) PoolOperate
							.getResData(PoolOperate.FORMAT, (String) Expr
									.calc(item.getSubExpr(),formatParam.getEpId(),formatParam.getGroupId()));
					// The dynamic sub-format becomes current for the build and the parent format
					// is restored afterwards; unlike the parse side, the format name in
					// formatParam is not changed here.
					Format fmt = formatParam.getFormat();
					formatParam.setFormat(subFormat);
					DataElement dataElement = (DataElement) PoolOperate
							.getResData(PoolOperate.DATAELEM,
									subFormat.getElemName());
					// A clone of the item receives the computed sub name and the sub-format root's
					// XML node name, so buildSubItem can treat it like a static sub-format item.
					item = (FormatItem) item.objectClone();
					item.setSubName(subFormat.getName());
					item.setSubNodeName(dataElement.getXmlNodeName());
					buildSubItem(item, node, encoding, parent, formatParam);
					formatParam.setFormat(fmt);
				} else {
					throw new BaseException("10004",
							new Object[]{"ItemType", item.getItemType()});
				}
			} catch (BaseException e) {
				throw e;
			} catch (Throwable e) {
				// Unexpected failures are wrapped as 11009 with "elemName/subNodeName".
				throw new BaseException("11009",
						e, new Object[]{item.getElemName() + "/" + item.getSubNodeName()});
			}
		}


	}


	/**
	 * 
	 * <p>
	 *  生成简单元素级Element
	 * </p>
	 * 
	 * @param item
	 *            成员域
	 * @param dataElemItem
	 *            数据元素成员
	 * @param node 节点
	 * @param encoding
	 *            报文编码
	 * @param parent
	 *            数据输出SDO
	 * @param formatParam
	 *            格式化描述对象
	 * @return void
	 */
	protected void buildSimpleItem(FormatItem item,
			DataElemItem dataElemItem, Element node, String encoding,
			CompSDO parent, FormatParam formatParam) {

		// The field may be absent when the pool has no value for this item; that case goes to the
		// empty-value path at the end.
		FieldSDO field = parent.getItemList().get(
				item.getElemName());
		
		String data = null;

		String epId = formatParam.getEpId();
		int index = formatParam.getGroupId();

		// Only entry 0 is tested, so an array field whose first entry is null also takes the
		// empty-value path.
		if (field != null && null != field.get(0)) {
			
			if (!field.isArray())
			{
			
				// The serialized text is published to __ITEMDATA, so an item build expression in
				// buildSimpleItemSubArray can read or rewrite it.
				data = serialize(field, 0, item, encoding);
				
				try{
					byte[] tempData = data.getBytes(encoding);
					EPOper.put(epId, "__GDTA_FORMAT[" + index + "]."
							+ "__ITEMDATA" + "[0]", tempData);
					EPOper.put(epId, "__GDTA_FORMAT[" + index + "]."
							+ "__ITEMDATA_LENGTH" + "[0]", tempData.length);
					
				} catch(UnsupportedEncodingException e) {
					throw new BaseException(
							"11019", e,
							new Object[]{item.getElemName()});
					
				}
				
				// ----------------------------------------
				// 数据域是否空处理
				if (item.isBuildNullTag() || !StringTool.isNullOrEmpty(data)
						|| dataElemItem.getNodeType() ==  SystemParameter.ELEM_NODETYPE_ATT) {
					// 简单类型生成,分离组装array节点防止重复代码
					buildSimpleItemSubArray(data, item, formatParam, field, dataElemItem, node, encoding,  0, parent);
				}
				
			}else
			{
				// index0 counts every entry, including null and empty ones, so the length
				// attribute equals the field size; e.g. entries "a", null, "" give one child and
				// length "3".
				int index0 = 0;	
				Element subNode = null;
				// Without a prefix the wrapper is placed in the namespace URI; with a prefix
				// configured it is created with no namespace.
				if (StringTool.isNullOrEmpty(formatParam.getNameSpaceNS())) {
					subNode = new Element(ARRAYXMLNODE,
							formatParam.getNameSpace());
				} else {
					subNode = new Element(ARRAYXMLNODE);
				}
				for (Object obj : field.get()) {
					if(!(null==obj))
					{
					
						data = serialize(field, index0, item, encoding);
					
						try{
							byte[] tempData = data.getBytes(encoding);
							EPOper.put(epId, "__GDTA_FORMAT[" + index + "]."
									+ "__ITEMDATA" + "[0]", tempData);
							EPOper.put(epId, "__GDTA_FORMAT[" + index + "]."
									+ "__ITEMDATA_LENGTH" + "[0]", tempData.length);
							
						} catch(UnsupportedEncodingException e) {
							throw new BaseException(
									"11019", e,
									new Object[]{item.getElemName()});
							
						}						
						// Entries that serialize to an empty string produce no child, although
						// they still count toward the length.
						if (StringTool.isNullOrEmpty(data))
						{
							index0++;	
							continue;
						}
						
						buildSimpleItemSubArray(data, item, formatParam, field, dataElemItem,
								subNode, encoding, index0, parent);
					}
					
					index0++;	
									
				}
									
				// The wrapper's "name" attribute matches how getChildrenElement finds it again
				// when parsing: the tag name if set, else the element name.
				subNode.setAttribute(LENGTHATTRIBUTE, String.valueOf(index0));
				if (StringTool.isNullOrEmpty(item.getTagName()))
				{
					subNode.setAttribute(NAMEATTRIBUTE, item.getElemName());					
				} else
				{
					subNode.setAttribute(NAMEATTRIBUTE, item.getTagName());										
				}
				
				// A wrapper with no children is written only when buildNullTag is set.
				if (item.isBuildNullTag() || !(subNode.getChildren().size() <= 0))
				{
					node.addContent(subNode);
				}

			}
			
		} else {
			
			// ----------------------------------------
			// 数据域空处理

			if (item.isBuildNullTag() ||
					(!item.isBuildNullTag() && !StringTool.isNullOrEmpty(data))) {
					// 简单类型生成,分离组装array节点防止重复代码
				if (dataElemItem.isArray())
				{
					
					// data is still null on this path, so only buildNullTag can lead here; an
					// array item gets an empty wrapper with length "0".
					Element subNode = null;
					if (StringTool.isNullOrEmpty(formatParam.getNameSpaceNS())) {
						subNode = new Element(ARRAYXMLNODE,
								formatParam.getNameSpace());
					} else {
						subNode = new Element(ARRAYXMLNODE);
					}
					subNode.setAttribute(LENGTHATTRIBUTE, "0");
					if (StringTool.isNullOrEmpty(item.getTagName()))
					{
						subNode.setAttribute(NAMEATTRIBUTE, item.getElemName());					
					} else
					{
						subNode.setAttribute(NAMEATTRIBUTE, item.getTagName());										
					}
					node.addContent(subNode);
					
				} else
				{
					// A non-array item is written with an empty value, because
					// buildSimpleItemSubArray turns null into "".
					buildSimpleItemSubArray(data, item, formatParam, field, dataElemItem,
					node, encoding, 0, parent);
					
				}
			}
		}


		
	}

	private void buildSimpleItemSubArray(String data, FormatItem item, 
			FormatParam formatParam, FieldSDO field, DataElemItem dataElemItem,
			Element node, String encoding, int index, CompSDO parent)
	{

		// 域组装描述表达式
		if (!StringTool.isNullOrEmpty(item.getItemBuildExpr())) {
			// 格式化描述对象
			data = buildItemDispose(item.getItemBuildExpr(), formatParam);
		}
		// The item build expression may replace the text, and null or empty text becomes "", so
		// attributes and "value" attributes are always written as a string.
		if (StringTool.isNullOrEmpty(data)) {
			data = "";
		}
		
		// Node type 2 becomes an attribute on the current element, named by the tag name if set,
		// else by the element name.
		if (2 == dataElemItem.getNodeType()) {
			if (StringTool.isNullOrEmpty(item.getTagName()))
			{
				node.setAttribute(item.getElemName(), data);				
				
			} else {
				
				node.setAttribute(item.getTagName(), data);			
			}

		} else  if(1 == dataElemItem.getNodeType())
		{

			// Node type 1 becomes a child element tagged with this format's "_DICTLABEL" label,
			// carrying the value in its "value" attribute.
			String dictLabel = ResPool.configMap.get(
					formatParam.getFormat().getName() + DICTLABEL);

			Element subNode = null;
			if (StringTool.isNullOrEmpty(formatParam.getNameSpaceNS())) {
				subNode = new Element(dictLabel,
						formatParam.getNameSpace());
			} else {
				subNode = new Element(dictLabel);
			}	

			// Array entries get an empty "name" because the enclosing "array" wrapper already
			// carries the item name.
			if (dataElemItem.isArray())
			{
				subNode.setAttribute(NAMEATTRIBUTE, "");									
			} else {
				if (StringTool.isNullOrEmpty(item.getTagName()))
				{
					subNode.setAttribute(NAMEATTRIBUTE, item.getElemName());					
				} else
				{
					subNode.setAttribute(NAMEATTRIBUTE, item.getTagName());					
				}		
			}

			subNode.setAttribute(VALUEATTRIBUTE,data);					
			node.addContent(subNode);
		}
			
		// Nothing is logged when field is null, as on the empty-value path of buildSimpleItem.
		if (null!=field&&null == data) {
			// 日志输出
			formatParam.getLogger().itemFmtLog(item.getElemName(),
					item.getItemDesc(),
					0,
					field.getDataElemItem().getDataDict().getDataType(),
					null, 0, data,
					field.getDataElemItem().getDataDict());
		} else if(null!=field&&null!=data) {
			// The logged length is the character count of the text, not its encoded byte count.
			formatParam.getLogger().itemFmtLog(item.getElemName(),
					item.getItemDesc(),
					index,
					field.getDataElemItem().getDataDict().getDataType(),
					field.get(index), data.length(), data,
					field.getDataElemItem().getDataDict());
		}


		
	}
	
	
	/**
	 * Builds the placeholder written for an empty sub-format: an "array" wrapper with length "0"
	 * for array fields, otherwise an element with the sub-format label; in both cases "name" comes
	 * from the tag name or the sub node name.
	 */
	protected Element buildNullLabel( FieldSDO field, String elemLabel,
			FormatParam formatParam, FormatItem item) {
		Element subNode =null;

		// 检查该成员域是否为数组类型
		if (null != field && field.isArray()) {
			// Namespace choice as elsewhere: without a prefix the element takes the namespace URI,
			// with a prefix it is created without a namespace.
			if (StringTool.isNullOrEmpty(formatParam.getNameSpaceNS())) {
				subNode = new Element(ARRAYXMLNODE,
						formatParam.getNameSpace());
			} else {
				subNode = new Element(ARRAYXMLNODE);
			}
			subNode.setAttribute(LENGTHATTRIBUTE,"0");
			if (StringTool.isNullOrEmpty(item.getTagName()))
			{
				subNode.setAttribute(NAMEATTRIBUTE, item.getSubNodeName());		
			} else {
				subNode.setAttribute(NAMEATTRIBUTE, item.getTagName());
			}
			
		} else {
			if (StringTool.isNullOrEmpty(formatParam.getNameSpaceNS())) {
				subNode = new Element(elemLabel,
						formatParam.getNameSpace());
			} else {
				subNode = new Element(elemLabel);
			}
			
			if (StringTool.isNullOrEmpty(item.getTagName()))
			{
				subNode.setAttribute(NAMEATTRIBUTE, item.getSubNodeName());		
			} else {
				subNode.setAttribute(NAMEATTRIBUTE, item.getTagName());
			}
			
		}

		return subNode;

	}
	
	
	/**
	 * 
	 * <p>
	 * Description: 生成子成员域级Element
	 * </p>
	 * 
	 * @param item 
	 * 			成员域
	 * @param node 节点
	 * @param encoding
	 *            报文编码
	 * @param parent
	 *            数据输出SDO
	 * @param formatParam
	 *            格式化描述对象
	 */
	protected void buildSubItem(FormatItem item,
			Element node, String encoding,
			CompSDO parent, FormatParam formatParam) 
			{

		// ----------------------------------------
		// 子格式检查
		String subFormatName = item.getSubName();

		// Writes one sub-format item: resolves the sub-format, decides how many repetitions to
		// write, and builds one element per repetition.
		String epId = formatParam.getEpId();
		int index = formatParam.getGroupId();
		
		// An empty sub name is replaced by the name computed from the sub expression; an empty
		// result is rejected with 10004.
		if (StringTool.isNullOrEmpty(subFormatName)) {
			// 计算格式化描述表达式
			subFormatName = subItemNameDispose(item.getSubExpr(), epId,
					index);
		}

		if (StringTool.isNullOrEmpty(subFormatName)) {
			// 检查子格式名
			throw new  BaseException("10004",
					new Object[]{"SubName", "null"});
		}

		// The registry returns the formatter for the sub-format; the loops below cast it to this
		// class to call buildElement.
		formatParam.setPareFormatItem(item);
		IFormat subFormat = formatParam.getFormatRegister().getFormat(
				formatParam);

		
		FieldSDO field = null;
	
		ArrayList<CompSDO> subCompSDOArray = null;
		
		// With a sub node name the repetitions come from that field of the parent SDO; without one
		// they come from the pool's CompSDO array named by the sub-format's element.
		if (!StringTool.isNullOrEmpty(item.getSubNodeName())) {
			// 这里SubName根格式名，需要获取这个域对应的数据元素子节点名称
			field = parent.get(item
					.getSubNodeName());
			// 子节点名
			Format fmt = (Format) PoolOperate.getResData(
					PoolOperate.FORMAT, subFormatName);
			DataElement dataElement = (DataElement) PoolOperate
					.getResData(PoolOperate.DATAELEM,
							fmt.getElemName());
			dataElement.getXmlNodeName();
		} else {
			// 子格式根格式名
			Format subFormatS = (Format) PoolOperate.getResData(
					PoolOperate.FORMAT, subFormatName);
			subCompSDOArray = EPOper.getCompArray(epId,
					subFormatS.getElemName());
			DataElement subRootElem = (DataElement) PoolOperate
					.getResData(PoolOperate.DATAELEM,
							subFormatS.getElemName());
			subRootElem.getXmlNodeName();
		}// 获取子格式对象

		int subIndex = 0;
		// 子格式实际组装次数,初始化0
		int expectSize = -1; // 子格式数组最大长度
		// 个数域描述不为null,获取个数域
		if (!StringTool.isNullOrEmpty(item.getRecNum())) {

			// 检查个数域的合法性,检查个数域是否存在，并设置个数值;
			FieldSDO rowNumField = parent
					.getItemList().get(item.getRecNum());

			// A record-count item must name a non-array data-dictionary field of short or int type
			// that holds a value, else 10004; e.g. a count field holding 3 asks for three
			// repetitions.
			if (rowNumField == null
					|| rowNumField.isArray()
					|| rowNumField.getDataElemItem().getItemType() != SystemParameter.ELEM_ITEMTYPE_DATADICT
					|| (rowNumField.getDataElemItem()
							.getDataDict().getDataType() != SystemParameter.DSHORT && rowNumField
							.getDataElemItem().getDataDict()
							.getDataType() != SystemParameter.DINT)) {
				throw new BaseException("10004",
						new Object[]{"RecNum", item.getRecNum()});
			}

			if (rowNumField.get().isEmpty()) {
				throw new BaseException("10004",
						new Object[]{"RecNum", item.getRecNum()});
			} else {
				if (rowNumField.getDataElemItem().getDataDict().getDataType() == SystemParameter.DSHORT) {
					expectSize = ((Short) rowNumField.get().get(0))
							.shortValue();
				} else {
					expectSize = ((Integer) rowNumField.get().get(0))
							.intValue();
				}
			}

			// A negative count is rejected with 10004.
			if (expectSize < 0) { // 个数域值小于0,检查合法性
				throw new BaseException("10004",
						new Object[]{"RecNum", expectSize});
			}

		} else {
			// Without a count field, every available repetition is written: the pool array size,
			// or the field size, or 0 when there is no field.
			if (null != subCompSDOArray) {
				expectSize = subCompSDOArray.size();
			} else {
				expectSize = null == field ? 0 : field.get().size();
			}
		}
		
		// The element label for each repetition is looked up under the sub-format name plus
		// "_ELEMLABEL".
		String elemLabel = ResPool.configMap.get(
				subFormatName + ELEMLABEL);
		
		if (null != subCompSDOArray) {
			// The count may not exceed the pool array; e.g. a count of 5 against 3 entries fails
			// with 10004.
			if (expectSize > subCompSDOArray.size()) {
				// 个数域数超过子格式SDO集合size,合法性检查
				throw new BaseException("10004",
						new Object[]{"RecNum", expectSize});
			}

			// 报文字节拼装
			while ((subIndex < expectSize)) {// 子格式报文合并循环处理
				formatParam.getLogger().inSub(subFormatName, subIndex);

				Element subNode =null;
				// Each repetition carries a "name" attribute (tag name, else sub node name) and is
				// filled by buildElement with the sub-format made current for that call.
				if (StringTool.isNullOrEmpty(formatParam.getNameSpaceNS())) {
					subNode = new Element(elemLabel,
							formatParam.getNameSpace());
				} else {
					subNode = new Element(elemLabel);
				}
				if (StringTool.isNullOrEmpty(item.getTagName()))
				{
					subNode.setAttribute(NAMEATTRIBUTE, item.getSubNodeName());		
				} else {
					subNode.setAttribute(NAMEATTRIBUTE, item.getTagName());
				}
				

				Format fmt = formatParam.getFormat();
				Format subFmt = (Format) PoolOperate.getResData(PoolOperate.FORMAT, subFormatName);
				formatParam.setFormat(subFmt);
				formatParam.setFormatName(subFmt.getName());
				// 生成子格式XML节点
				((XMLMessageTFormatSpclSimple) subFormat).buildElement(subNode,
						subCompSDOArray.get(subIndex), encoding, formatParam);
				formatParam.setFormat(fmt);
				formatParam.setFormatName(fmt.getName());

				// The "name" attribute is always present, so size-1 > 0 means the sub-format added
				// an attribute of its own; a repetition with nothing added is dropped unless
				// buildNullTag is set.
				if (item.isBuildNullTag() ||
						(subNode.getAttributes().size()-1 > 0)
						|| !subNode.getChildren().isEmpty()) {
					node.addContent(subNode);
				}
				formatParam.getLogger().outSub();
				subIndex++;

			}

			
			

		} else {
			// A non-array field holds one repetition, so a count above 1 is rejected, and an array
			// field cannot be asked for more repetitions than it holds.
			if (null != field && !field.isArray() && expectSize > 1) {
				// 无子格式数组,个数域值非法
				throw new BaseException("10004",
						new Object[]{"RecNum", expectSize});

			}
			
			

			if (null != field && field.isArray() && expectSize > field.size()) {
				// 个数域值超过字段数,合法性检查
				throw new BaseException("10004",
						new Object[]{"RecNum", expectSize});

			}
			

			// Zero repetitions: an empty field is an error (11008) unless isNotNull() is true;
			// otherwise the placeholder is written only when buildNullTag is set and the field is
			// empty or its first entry is null.
			if (expectSize == 0) {
				formatParam.getLogger().inSub(subFormatName, subIndex);

				Element subNode = buildNullLabel(field, elemLabel,
						formatParam, item);
				

				// 非空域检查
				if (!item.isNotNull()&&(field == null || field.get().size() == 0)) {
					throw new BaseException("11008",
							new Object[]{item.getSubNodeName()});
				}

				if (field == null || field.get().size() == 0
						|| field.get().get(subIndex) == null) {
					// 交易数据区不存在此子格式数组或该数组成员为空，并且此标志为false则忽略生成空节点
					if (item.isBuildNullTag()){
						node.addContent(subNode);
					}
						
				}
				formatParam.getLogger().outSub();

			} else {
				// 报文字节拼装
				int num = 0;
				// Array repetitions are collected under one "array" wrapper, using the same
				// namespace choice as the other builders.
				Element arrayNode = null;
				if (field.isArray())
				{
					// 检查该成员域是否为数组类型
					if (StringTool.isNullOrEmpty(formatParam.getNameSpaceNS())) {
						arrayNode = new Element(ARRAYXMLNODE,
								formatParam.getNameSpace());
					} else {
						arrayNode = new Element(ARRAYXMLNODE);
					}
				}
				

				while ((subIndex < expectSize)) {// 子格式报文合并循环处理

				
					formatParam.getLogger().inSub(
							subFormatName, subIndex);
					

					Element subNode =null;
					// Array entries get an empty "name", because the wrapper carries the item
					// name; single repetitions carry the name themselves.
					if (field.isArray())
					{
						if (StringTool.isNullOrEmpty(formatParam.getNameSpaceNS())) {
							subNode = new Element(elemLabel,
									formatParam.getNameSpace());
						} else {
							subNode = new Element(elemLabel);
						}
						subNode.setAttribute(NAMEATTRIBUTE,"");						
					} else {
						if (StringTool.isNullOrEmpty(formatParam.getNameSpaceNS())) {
							subNode = new Element(elemLabel,
									formatParam.getNameSpace());
						} else {
							subNode = new Element(elemLabel);
						}
						if (StringTool.isNullOrEmpty(item.getTagName()))
						{
							subNode.setAttribute(NAMEATTRIBUTE, item.getSubNodeName());		
						} else {
							subNode.setAttribute(NAMEATTRIBUTE, item.getTagName());
						}
						
					}
					
					// 非空域检查
					Format fmt = formatParam.getFormat();
					// The sub-format is made current for each repetition and restored right after
					// buildElement, so its items are read against its own definition.
					Format subFmt = (Format) PoolOperate
						.getResData(PoolOperate.FORMAT,
								subFormatName);
				
			
					formatParam.setFormat(subFmt);
					formatParam.setFormatName(subFmt.getName());
					
					if (!item.isNotNull()&&(field == null || field.get().size() == 0)) {
						throw new BaseException("11008",
								new Object[]{item.getSubNodeName()});
					}				
					
					// 生成子格式XML的Element
					((XMLMessageTFormatSpclSimple) subFormat).buildElement(subNode,
							(CompSDO) field.get().get(subIndex), encoding,
							formatParam);
					
					formatParam.setFormat(fmt);
					formatParam.setFormatName(fmt.getName());
					
					
					// Inside an array only repetitions that received content are appended and
					// counted, so here the length is the number written, unlike buildSimpleItem,
					// whose length counts every entry.
					if (field.isArray()) {
						if ((subNode.getAttributes().size()-1 > 0)|| !subNode.getChildren().isEmpty()) {
							num++;
							arrayNode.addContent(subNode);
						}
					} else {
						if (item.isBuildNullTag() ||
								(subNode.getAttributes().size()-1 > 0)
								|| !subNode.getChildren().isEmpty()) {
							node.addContent(subNode);
						}
						
					}				

					formatParam.getLogger().outSub();
					subIndex++;

				}
				if (field.isArray()) {
					arrayNode.setAttribute(LENGTHATTRIBUTE, String.valueOf(num));
					if (StringTool.isNullOrEmpty(item.getTagName()))
					{
						arrayNode.setAttribute(NAMEATTRIBUTE, item.getSubNodeName());					
					} else {
						
						arrayNode.setAttribute(NAMEATTRIBUTE, item.getTagName());					
						
					}
					
					
					// An array wrapper with no children is written only when buildNullTag is set.
					if (item.isBuildNullTag() || !arrayNode.getChildren().isEmpty())
					{
						node.addContent(arrayNode);
					}
					
					
					
				}		
			}
		}
		
	}

	/**
	 * <p>
	 * Description: 检查格式类型是否匹配
	 * </p>
	 * 
	 * @param formatParam
	 *            格式化参数
	 * @return boolean 匹配结果
	 */
	public boolean checkFormat(FormatParam formatParam) {

		// Only formats whose type is the XML format type are accepted.
		if (formatParam.getFormat().getFmtType() != SystemParameter.FORMAT_FMTTYPE_XML) {
			return false;
		}

		return true;
	}

	/**
	 * 执行格式解析处理表达式
	 * 
	 * @param expr
	 *            ：格式解析处理表达式
	 * @param formatParam
	 *            ：格式化参数
	 * @return byte[],如果为null，则继续后续解析
	 */
	protected byte[] parseBeforeDispose(String expr, FormatParam formatParam)
			throws BaseException {
		// Runs the parse expression and returns the bytes it leaves in __ITEMDATA; an empty
		// expression returns null, and a null __ITEMDATA after a run fails with 11017.
		byte[] buffer = null;
		String epId = formatParam.getEpId();
		int index = formatParam.getGroupId();
		
		try {
			if (!StringTool.isNullOrEmpty(expr)) {
				Expr.calc(expr, epId, index);

				// The read uses the path without "[0]", while the writers above use
				// "__ITEMDATA[0]".
				byte[] bytes = (byte[]) EPOper.get(epId,
						"__GDTA_FORMAT[" + index + "]." + "__ITEMDATA");
				if (null != bytes) {
					buffer = bytes;
				} else {
					throw new Exception(
							"解析处理表达式执行后，" + "__GDTA_FORMAT.__ITEMDATA" + "为空");
				}
			}
			return buffer;
		} catch (BaseException e) {
			throw e;
		} catch (Throwable e) {
			throw new BaseException(
					"11017", e, new Object[]{expr});
		}
	}

	/**
	 * 执行格式组织处理表达式
	 * 
	 * @param expr
	 *            ：格式组织处理表达式
	 * @param formatParam
	 *            ：格式化参数
	 * @return byte[],如果为null，则继续后续组织
	 */
	private byte[] buildAfterDispose(String expr, FormatParam formatParam)
			throws BaseException {
		// Same pattern as parseBeforeDispose but for the build expression; the null returned for
		// an empty expression tells IOFBuildFmt to keep its own XML.
		byte[] buffer = null;

		String epId = formatParam.getEpId();
		int index = formatParam.getGroupId();
		
		try {
			if (!StringTool.isNullOrEmpty(expr)) {
				Expr.calc(expr, epId, index);

				byte[] bytes = (byte[]) EPOper.get(epId,
						"__GDTA_FORMAT[" + index + "]." + "__ITEMDATA");
				if (null != bytes) {
					buffer =bytes;
				} else {
					throw new Exception(
							"组织处理表达式执行后，" + "__GDTA_FORMAT.__ITEMDATA" + "为空");
				}
			}
			return buffer;
		} catch (BaseException e) {
			throw e;
		} catch (Throwable e) {
			throw new BaseException(
					"11017", e, new Object[]{expr});
		}

	}
	
	/**
	 * 
	 * @Description: 执行成员域解析处理表达式
	 * @param expr
	 *            解析处理表达式
	 * @param formatParam
	 *            格式化参数
	 * @return
	 *          IBuffer
	 * @throws BaseException
	 */
	private IBuffer parseItemDispose(String expr, FormatParam formatParam) {

		// The item parse expression must yield a byte array or null; null gives a null buffer, and
		// any other type fails the cast and is wrapped as 11017.
		String epId = formatParam.getEpId();
		int index = formatParam.getGroupId();
		IBuffer buffer = null;
		try {
			byte[] bytes = (byte[])Expr.calc(expr, epId, index);

			if (null != bytes) {
				buffer = new ReadonlyByteBuffer(bytes);
			}
						
			return buffer;
		} catch (BaseException e) {
			throw e;
		} catch (Throwable e) {
			throw new  BaseException("11017",
					e, new Object[]{expr});
		}



	}
	

	/**
	 * 
	 * @Description: 执行成员域组织处理表达式
	 * @param expr
	 *            组织处理表达式
	 * @param formatParam
	 *            格式化参数
	 * @return String
	 * @throws BaseException
	 */
	private String buildItemDispose(String expr, FormatParam formatParam)
			{

		// The item build expression's result is cast to String; failures inside it are not wrapped
		// here and pass straight to buildElement's handler, which wraps them as 11009.
		String epId = formatParam.getEpId();
		int index = formatParam.getGroupId();
		return (String)Expr.calc(expr, epId, index);

	}

	/**
	 * Returns false with no side effects.
	 */
	@Override
	protected boolean beforeParse(IBuffer inBuffer, FormatParam formatParam)
			throws BaseException {
		return false;
	}

	@Override
	protected void afterParse(IBuffer inBuffer, CompSDO root,
			FormatParam formatParam) throws BaseException {
	
	}

	@Override
	protected ItemInfo beforeParseItem(IBuffer inBuffer, FormatParam formatParam)
			throws BaseException {
		return null;
	}

	@Override
	public int IOFParseFmt(IBuffer inBuffer, String encoding, FieldSDO parent, FmtLog logger,
			FormatParam formatParam) throws BaseException {
		// Adapts the buffer-based entry point: the whole buffer is parsed as one XML message, and
		// the root CompSDO named by the format's element is then fetched from the pool and set
		// into parent.
		byte[] bb = inBuffer.getAllData();
		
		Format format = formatParam.getFormat(); 
		String sdoName = format.getElemName();
		
		// The encoding argument is not passed on; the parse uses the format's own encoding.
		int num = IOFParseFmt(bb,0,bb.length,logger, formatParam);
		
		CompSDO compSDO = EPOper.getCompSDO(formatParam.getEpId(), sdoName);
		parent.set(compSDO);
		
		return num;
	}

	@Override
	protected boolean afterParseItem(IBuffer inBuffer,
			FormatParam formatParam) throws BaseException {
		return false;
	}

	@Override
	protected IBuffer beforeParseSubFmt(FormatItem item,
			IBufferFormat subFormat, DataElemItem elemItem, IBuffer inBuffer,
			int expectSize) throws BaseException {
		return null;
	}

	@Override
	protected void afterParseSubFmt(FormatItem item, DataElemItem elemItem, IBuffer inBuffer)
			throws BaseException {
	}

	@Override
	protected SubInfo beforeParseSubItem(FormatItem item,
			IBufferFormat subFormat, DataElemItem elemItem,
			IBuffer inBuffer, FormatParam formatParam) throws BaseException {
		return null;
	}

	@Override
	protected boolean afterParseSubItem(FormatItem item, IBufferFormat subFormat, 
			DataElemItem elemItem,IBuffer inBuffer, FormatParam formatParam)
			throws BaseException {
		return false;
	}

	@Override
	protected IBuffer unpack(FormatItem item, IBuffer inBuffer,
			FormatParam formatParam) throws BaseException {
		return null;
	}

	@Override
	protected IBuffer decoding(FormatItem item, IBuffer inBuffer)
			throws BaseException {
		return null;
	}

	@Override
	protected void beforeBuild(CompSDO root, IBuffer outBuffer,
			FormatParam formatParam) throws BaseException {

	}

	@Override
	protected IBuffer afterBuild(CompSDO root, IBuffer outBuffer,
			FormatParam formatParam) throws BaseException {
		return null;
	}

	@Override
	protected ItemInfo beforeBuildItem(CompSDO root,
			FormatParam formatParam) throws BaseException {
		return null;
	}

	@Override
	protected boolean afterBuildItem(CompSDO root,
			ItemInfo itemInfo, FormatParam formatParam)
			throws BaseException {
		return false;
	}

	@Override
	protected boolean beforeBuildSubFmt(FormatItem item,
			IBufferFormat subFormat, FieldSDO field, IBuffer outBuffer)
			throws BaseException {
		return false;
	}

	@Override
	protected void afterBuildSubFmt(FormatItem item, FieldSDO field,
			IBuffer outBuffer) throws BaseException {

	}

	/**
	 * This IBuffer-based overload is empty; buildElement writes sub-formats through the
	 * Element-based buildSubItem above.
	 */
	@Override
	protected void buildSubItem(FormatItem item,
			IBufferFormat subFormat, DataElemItem elemItem, CompSDO sdo,
			boolean isLast, IBuffer outBuffer,
			String encoding, FormatParam formatParam) throws BaseException {

	}

	@Override
	protected IBuffer encoding(FormatItem item, IBuffer outBuffer,
			FormatParam formatParam) throws BaseException {
		return null;
	}

	@Override
	protected IBuffer pack(FormatItem item, IBuffer outBuffer,
			FormatParam formatParam) throws BaseException {
		return null;
	}

}
