/*
 * Parses one sign-definition XML file into Sign objects, each holding an ordered list of SignItem
 * entries, and publishes them to the ResPool. init must run first: it parses the file into doc,
 * then calls loadData. loadData walks the Sign elements, builds each header with getSignObj and
 * each Item with getSignItem, and fills signHashMap. The three publishing methods then copy that
 * map into the pool with putAll, so none of them removes entries already there. A duplicate
 * SignName or unparsable LengthBytes stops loadData part way, and signHashMap keeps the signs read
 * before that point.
 */
package com.seltaza.starring.respool.xml;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.sign.Sign;
import com.seltaza.starring.struct.sign.SignItem;
import com.seltaza.starring.util.TypeConversion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

/**
 * Loads the Sign elements of one XML file, keyed by SignName, into the ResPool's shared sign map.
 * The map is not split by subAppName.
 */
public class SignXML extends LoadFileXML implements LoadXMLInterface, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Filled only by loadData and read only by the publishing methods. putAll copies its entries
	 * into the pool map, so the pool does not hold this map instance itself.
	 */
	private ConcurrentHashMap<String, Sign> signHashMap = new ConcurrentHashMap<String, Sign>();

	public SignXML() {
	}
	public SignXML(String pathFile, String subAppNameNew, ResPool resPool) {
		this.pathfile = pathFile;
		this.subAppName = subAppNameNew;
		this.resPool = resPool;
	}
	/**
	 * Each Sign built by this loader is stamped with sourceFile; the three-argument constructor
	 * leaves it as the base class holds it.
	 */
	public SignXML(String pathFile, String subAppNameNew, ResPool resPool, String sourceFile) {
		this.pathfile = pathFile;
		this.subAppName = subAppNameNew;
		this.resPool = resPool;
		this.sourceFile = sourceFile;
	}
	@Override
	public void loadData() {
		// elementIterator visits only direct Sign children of the root, in document order; Sign
		// elements nested deeper are not read.
		Element list = doc.getRootElement();
		Element itemTab;
		Element node;
		Sign signObj = null;
		SignItem signItem = null;
		List<SignItem> signItemList = null;
		// The duplicate check uses signHashMap itself, so it also trips if loadData runs twice on
		// the same instance.
		for (Iterator<?> iter = list.elementIterator("Sign"); iter.hasNext();) {
			// A new list for each sign, so no two Sign objects share an item list.
			signItemList = new ArrayList<SignItem>();
			signItemList.clear();
			Element sign = (Element) iter.next();
			String signName = this.getAttributeValue(sign, "SignName");
			// The check runs before the sign is built. With two Sign elements both named A, the
			// first is stored at the put below and the second throws 13323 with the path, "Sign",
			// "SignName" and "A".
			if (signHashMap.containsKey(signName)) {
				throw new BaseException("13323", new Object[] { this.pathfile,
						sign.getName(), "SignName", signName });
			}
			signObj = this.getSignObj(sign);
			signObj.setSourceFile(this.sourceFile);
			// Items are added in document order, and that order is kept in the item list.
			itemTab = this.getSubNodeElement(sign, "ItemTab");
			for (Iterator<?> itemIter = itemTab.elementIterator("Item"); itemIter
					.hasNext();) {
				node = (Element) itemIter.next();
				// ItemSignName is set on the item after getSignItem builds it.
				String itemSignName = this.getAttributeValue(node, "ItemSignName");
				signItem = this.getSignItem(node);
				signItem.setItemSignName(itemSignName);
				signItemList.add(signItem);
			}
			signObj.setSignName(signName);
			signObj.setItemList(signItemList);
			// The put happens only after every item has parsed, so an item that throws leaves no
			// partial entry for this sign.
			signHashMap.put(signName, signObj);
		}
	}
	/**
	 * Delimiter attributes go through toASCII. LengthBytes must be a plain integer, or
	 * Integer.parseInt throws.
	 */
	private Sign getSignObj(Element sign) {
		Sign signObj = new Sign();
		String signType = this.getAttributeValue(sign, "SignType");
		String signDesc = this.getAttributeValue(sign, "SignDesc");
		String ctrlType = this.getAttributeValue(sign, "CtrlType");
		String lengthBytes = this.getAttributeValue(sign, "LengthBytes");
		String lengthDlmt = this.toASCII(this.getAttributeValue(sign,
				"LengthDlmt"), "LengthDlmt");
		String signDlmt = this.toASCII(this.getAttributeValue(sign, "SignDlmt"),
				"SignDlmt");
		String dataDlmt = this.toASCII(this.getAttributeValue(sign, "DataDlmt"),
				"DataDlmt");
		String elemName = this.getAttributeValue(sign, "ElemName");
		String lengthParseExpr = this.getStringValue(this.getSubNodeElement(
				sign, "LengthParseExpr"));
		String lengthBuildExpr = this.getStringValue(this.getSubNodeElement(
				sign, "LengthBuildExpr"));
		Element nodeClass = this.getSubNodeElement(sign, "NodeClass");
		String nodeClassName = this.getAttributeValue(nodeClass, "Name");
		String nodeClassDesc = this.getAttributeValue(nodeClass, "Desc");
		// SignType and CtrlType are translated through retValueFromSP with their SystemParameter
		// tables, not kept as read.
		signObj.setSignType(this.retValueFromSP("SignType", signType,
				SystemParameter.SIGNTYPE, "SIGNTYPE"));
		signObj.setSignDesc(signDesc);
		signObj.setCtrlType(this.retValueFromSP("CtrlType", ctrlType,
				SystemParameter.SIGN_CTRLTYPE, "SIGN_CTRLTYPE"));
		// parseInt does no trimming, so "4" gives 4 but " 4" throws NumberFormatException and ends
		// the file's load.
		signObj.setLengthBytes(Integer.parseInt(lengthBytes));
		signObj.setLengthDlmt(lengthDlmt);
		signObj.setSignDlmt(signDlmt);
		signObj.setDataDlmt(dataDlmt);
		signObj.setElemName(elemName);
		signObj.setLengthParseExpr(lengthParseExpr);
		signObj.setLengthBuildExpr(lengthBuildExpr);
		signObj.setNodeClassName(nodeClassName);
		signObj.setNodeClassDesc(nodeClassDesc);
		return signObj;
	}
	/**
	 * Builds one SignItem from an Item element; ItemSignName is not read here but set by loadData
	 * afterwards.
	 */
	private SignItem getSignItem(Element itemSign) {
		SignItem signItem = new SignItem();
		String itemDesc = this.getAttributeValue(itemSign, "ItemDesc");
		String elemName = this.getAttributeValue(itemSign, "ElemName");
		// Unlike the Service flags, item flags match only lowercase "yes" after trimming, so "Yes"
		// gives false.
		boolean asciiFlag = this
				.getAttributeValue(itemSign, "AsciiFlag").trim().equals("yes");
		String decLocale = this.getAttributeValue(itemSign, "DecLocale");
		boolean fixFlag = this.getAttributeValue(itemSign, "FixFlag").trim()
				.equals("yes");
		// ItemFill goes through toASCII like the sign delimiters, while ItemAdj is mapped through
		// the SIGN_ITEMADJ table instead.
		String itemFill = this.toASCII(this.getAttributeValue(itemSign,
				"ItemFill"), "ItemFill");
		String itemAdj = this.getAttributeValue(itemSign, "ItemAdj");
		boolean lenDataFlag = this
				.getAttributeValue(itemSign, "LenDataFlag").trim().equals("yes");
		// Item LengthBytes is converted by TypeConversion.StringToint, not by Integer.parseInt as
		// the sign's own LengthBytes is, so the two may treat the same text differently.
		String itemLengthBytes = this.getAttributeValue(itemSign, "LengthBytes");
		String itemLengthDlmt = this.toASCII(this.getAttributeValue(itemSign,
				"LengthDlmt"), "LengthDlmt");
		String lenDataParseExpr = this.getStringValue(this.getSubNodeElement(
				itemSign, "LenDataParseExpr"));
		String lenDataBuildExpr = this.getStringValue(this.getSubNodeElement(
				itemSign, "LenDataBuildExpr"));
		String lengthExpr = this.getStringValue(this.getSubNodeElement(itemSign,
				"LengthExpr"));
		String parseExpr = this.getStringValue(this.getSubNodeElement(itemSign,
				"ParseExpr"));
		String buildExpr = this.getStringValue(this.getSubNodeElement(itemSign,
				"BuildExpr"));
		signItem.setItemDesc(itemDesc);
		signItem.setElemName(elemName);
		signItem.setAsciiFlag(asciiFlag);
		signItem.setDecLocale(decLocale);
		signItem.setFixFlag(fixFlag);
		signItem.setItemFill(itemFill);
		signItem.setItemAdj(this.retValueFromSP("ItemAdj", itemAdj,
				SystemParameter.SIGN_ITEMADJ, "SIGN_ITEMADJ"));
		signItem.setLenDataFlag(lenDataFlag);
		signItem.setLengthBytes(TypeConversion.StringToint(itemLengthBytes));
		signItem.setLengthDlmt(itemLengthDlmt);
		signItem.setLenDataParseExpr(lenDataParseExpr);
		signItem.setLenDataBuildExpr(lenDataBuildExpr);
		signItem.setLengthExpr(lengthExpr);
		signItem.setParseExpr(parseExpr);
		signItem.setBuildExpr(buildExpr);
		return signItem;
	}
	@Override
	public void IsStratResPool() throws BaseException {

	}

	/**
	 * loadData reads doc, so the file is parsed first.
	 */
	@Override
	public void init() throws BaseException {
		LoadXmlFile(getPathfile());
		loadData();
	}

	/**
	 * Merges into the shared sign map. A sign with the same name from another file is overwritten,
	 * and an empty file changes nothing.
	 */
	@Override
	public void LoadDataToResPool() throws BaseException {
		if (signHashMap.size() > 0)
			resPool.getSignHashMap().putAll(signHashMap);
		
	}

	/**
	 * Same merge as LoadDataToResPool.
	 */
	@Override
	public void RefDataToResPool() throws BaseException {
		if (signHashMap.size() > 0)
			resPool.getSignHashMap().putAll(signHashMap);
	}
	
	/**
	 * Same merge as LoadDataToResPool.
	 */
	@Override
	public void bakDataToResPool() throws BaseException {
		if (signHashMap.size() > 0)
			resPool.getSignHashMap().putAll(signHashMap);
	}

}
