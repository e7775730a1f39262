package com.seltaza.starring.struct.format;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/**
 * Format Item Define
 */
public class FormatItem implements Serializable,Cloneable,IResData {

	/**
	 * serialVersion
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Item Type[1-field;2-struct;3-repeat;4-choise] 
	 */
	private int   itemType   = 1;
	
	/**
	 * Sign Para Name
	 */
	private String itemSignName;
	
	/**
	 * Item Ignr
	 */
	private boolean  itemIgnr = false;
	
	/**
	 * Description
	 */
	private String itemDesc;
	
	/**
	 * Elem Name
	 */
	private String elemName;

	/**
	 * xml tag name
	 */
	private String tagName;
	
	/**
	 * Elem Delimiter
	 */
	private String itemDlmt;
	
	/**
	 * Ascii Flag
	 */
	private boolean  asciiFlag = false;
	
	/**
	 * Decimal length 
	 */
	private int   decLocale;
	
	/**
	 * Fix Flag
	 */
	private boolean  fixFlag = false;
	
	/**
	 * char to fill item
	 */
	private String itemFill;
	
	/**
	 * char to adjust ways [1-left;2-right]
	 */
	private int   itemAdj = 1;
	
	/**
	 * flag:the length of item is specifed by length of other item
	 */
	private boolean  lenDataFlag = false;
	
	/**
	 * the length of item is specifed by length of other item
	 */
	private int   lenDataBytes = 0;
	
	/**
	 * SUB name
	 */
	private String subName;
	
	/**
	 * SUB node name
	 */
	private String subNodeName;
	
	/**
	 * record number
	 */
	private String recNum;
	
	/**
	 * NotNull flag
	 */
	private boolean  notNull;
	
	/**
	 * Encoding
	 */
	private String enCoding;
	
	/**
	 * CDATA
	 */
	private boolean  cdataFlag;
	
	/**
	 * Const Data
	 */
	private String constData;
	
	
	/**
	 * the simple exp ,just for length
	 */
	private String lengthExpr; 
	
	/**
	 * ItemParseExpr Formula
	 */
	private String itemParseExpr;
	
	/**
	 * ItemBuild Formula
	 */
	private String itemBuildExpr;
	
	/**
	 * LenDataParseExpr Formula
	 */
	private String lenDataParseExpr;
	
	/**
	 * LenDataBuildExpr Formula
	 */
	private String lenDataBuildExpr;
	
	/**
	 * SubExpr Formula
	 */
	private String subExpr;
	
	/**
	 * platform begin tag
	 */
	private String beginTag;
	
	/**
	 * platform end tag
	 */
	private String endTag;
	
	/**
	 * format from platform Mapping, the item is platform element itself
	 */
	private boolean  platElemFlag;
	
	
	/**
	 * the flag to control whether a null tag is built
	 */
	private boolean  buildNullTag;
	
	/**
	 * flag, is parent level in tag tree
	 */
	private boolean  isParentLevel;
	
	/**
	 * tag name 
	 */
	private String TagName;
	
	
	/**
	 * The sign name doubles as this item's name for IResData, so an item with no sign name reports
	 * null here and in print's header line.
	 */
	public String getName(){
		return this.itemSignName;
	}
	
	
	/**
	 * Writes the item's settings to standard output, one "Label:value" line each, under a header
	 * line that carries getName().
	 */
	public void print(){
		
		System.out.println("----FormItem:"+getName()+"----");
		
		System.out.println("ItemType:"+this.itemType);
		System.out.println("ItemSignName:"+this.itemSignName);
		System.out.println("ItemIgnr:"+this.itemIgnr);
		System.out.println("ItemDesc:"+this.itemDesc);
		
		System.out.println("ElemName:"+this.elemName);
		System.out.println("ItemDlmt:"+this.itemDlmt);
		System.out.println("AsciiFlag:"+this.asciiFlag);
		System.out.println("DecLocale:"+this.decLocale);
		System.out.println("FixFlag:"+this.fixFlag);
		System.out.println("ItemFill:"+this.itemFill);
		System.out.println("ItemAdj:"+this.itemAdj);
		System.out.println("LenDataFlag:"+this.lenDataFlag);
		System.out.println("LenDataBytes:"+this.lenDataBytes);
		System.out.println("SubName:"+this.subName);
		System.out.println("SubNodeName:"+this.subNodeName);
		System.out.println("RecNum:"+this.recNum);
		System.out.println("NotNull:"+this.notNull);
		
		System.out.println("EnCoding:"+this.enCoding);
		System.out.println("CDATAFlag:"+this.cdataFlag);
		System.out.println("ConstData:"+this.constData);
		System.out.println("LengthExpr:"+this.lengthExpr);
		
		System.out.println("ItemParseExpr:"+this.itemParseExpr);
		System.out.println("IemBuildExpr:"+this.itemBuildExpr);
		System.out.println("LenDataParseExpr:"+this.lenDataParseExpr);
		System.out.println("LenDataBuildExpr:"+this.lenDataBuildExpr);
		System.out.println("SubExpr:"+this.subExpr);
		
		System.out.println("BeginTag:"+this.beginTag);
		System.out.println("EndTag:"+this.endTag);
		System.out.println("PlatElemFlag:"+this.platElemFlag);
		System.out.println("TagName:"+this.tagName);
	}
	
	/**
	 * Copies field by field through Object.clone. Primitives are duplicated, while String fields
	 * are shared references; strings cannot be changed through either copy.
	 */
	public Object objectClone(){
		
		FormatItem cloneed = null;
		
		try {
			
			// The class implements Cloneable, so Object.clone does not throw here. The catch
			// exists only because the exception is checked.
			cloneed = (FormatItem)super.clone();
			
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		// Null only if the catch ran. Callers must cast the result back to FormatItem.
		return cloneed;
	}
	
	public String toXML(){
		
		return null;
	}
	/**
	 * @return the itemType
	 */
	public int getItemType() {
		return itemType;
	}
	/**
	 * @param itemType the itemType to set
	 */
	public void setItemType(int itemType) {
		// Per the field comment: 1 field, 2 struct, 3 repeat, 4 choise. New items default to 1,
		// and any int is stored with no range check.
		this.itemType = itemType;
	}
	/**
	 * @return the itemSignName
	 */
	public String getItemSignName() {
		return itemSignName;
	}
	/**
	 * @param itemSignName the itemSignName to set
	 */
	public void setItemSignName(String itemSignName) {
		this.itemSignName = itemSignName;
	}
	/**
	 * @return the itemIgnr
	 */
	public boolean isItemIgnr() {
		return itemIgnr;
	}
	/**
	 * @param itemIgnr the itemIgnr to set
	 */
	public void setItemIgnr(boolean itemIgnr) {
		this.itemIgnr = itemIgnr;
	}
	/**
	 * @return the itemDesc
	 */
	public String getItemDesc() {
		return itemDesc;
	}
	/**
	 * @param itemDesc the itemDesc to set
	 */
	public void setItemDesc(String itemDesc) {
		this.itemDesc = itemDesc;
	}
	/**
	 * @return the elemName
	 */
	public String getElemName() {
		return elemName;
	}
	/**
	 * @param elemName the elemName to set
	 */
	public void setElemName(String elemName) {
		this.elemName = elemName;
	}
	/**
	 * @return the itemDlmt
	 */
	public String getItemDlmt() {
		return itemDlmt;
	}
	/**
	 * @param itemDlmt the itemDlmt to set
	 */
	public void setItemDlmt(String itemDlmt) {
		this.itemDlmt = itemDlmt;
	}
	/**
	 * @return the asciiFlag
	 */
	public boolean isAsciiFlag() {
		return asciiFlag;
	}
	/**
	 * @param asciiFlag the asciiFlag to set
	 */
	public void setAsciiFlag(boolean asciiFlag) {
		this.asciiFlag = asciiFlag;
	}
	/**
	 * @return the decLocale
	 */
	public int getDecLocale() {
		return decLocale;
	}
	/**
	 * @param decLocale the decLocale to set
	 */
	public void setDecLocale(int decLocale) {
		// decLocale is the decimal length. It is stored as given and is zero when never set.
		this.decLocale = decLocale;
	}
	/**
	 * @return the fixFlag
	 */
	public boolean isFixFlag() {
		return fixFlag;
	}
	/**
	 * @param fixFlag the fixFlag to set
	 */
	public void setFixFlag(boolean fixFlag) {
		this.fixFlag = fixFlag;
	}
	/**
	 * @return the itemFill
	 */
	public String getItemFill() {
		return itemFill;
	}
	/**
	 * @param itemFill the itemFill to set
	 */
	public void setItemFill(String itemFill) {
		// The fill is held as a String, not a char, so a caller may pass more than one character.
		// Nothing here limits its length.
		this.itemFill = itemFill;
	}
	/**
	 * @return the itemAdj
	 */
	public int getItemAdj() {
		return itemAdj;
	}
	/**
	 * @param itemAdj the itemAdj to set
	 */
	public void setItemAdj(int itemAdj) {
		// 1 means left and 2 means right, with 1 as the default. Values outside that are stored
		// unchanged.
		this.itemAdj = itemAdj;
	}
	/**
	 * @return the lenDataFlag
	 */
	public boolean isLenDataFlag() {
		return lenDataFlag;
	}
	/**
	 * @param lenDataFlag the lenDataFlag to set
	 */
	public void setLenDataFlag(boolean lenDataFlag) {
		// When set, the item's length comes from another item, and lenDataBytes holds that length
		// (default 0).
		this.lenDataFlag = lenDataFlag;
	}
	/**
	 * @return the lenDataBytes
	 */
	public int getLenDataBytes() {
		return lenDataBytes;
	}
	/**
	 * @param lenDataBytes the lenDataBytes to set
	 */
	public void setLenDataBytes(int lenDataBytes) {
		// Defaults to 0. There is no check for negative values.
		this.lenDataBytes = lenDataBytes;
	}
	/**
	 * @return the subName
	 */
	public String getSubName() {
		return subName;
	}
	/**
	 * @param subName the subName to set
	 */
	public void setSubName(String subName) {
		this.subName = subName;
	}
	/**
	 * @return the subNodeName
	 */
	public String getSubNodeName() {
		return subNodeName;
	}
	/**
	 * @param subNodeName the subNodeName to set
	 */
	public void setSubNodeName(String subNodeName) {
		this.subNodeName = subNodeName;
	}
	/**
	 * @return the recNum
	 */
	public String getRecNum() {
		return recNum;
	}
	/**
	 * @param recNum the recNum to set
	 */
	public void setRecNum(String recNum) {
		// recNum is kept as a String, not a number. Nothing in this class parses it.
		this.recNum = recNum;
	}
	/**
	 * @return the enCoding
	 */
	public String getEnCoding() {
		return enCoding;
	}
	/**
	 * @param enCoding the enCoding to set
	 */
	public void setEnCoding(String enCoding) {
		// The encoding name is kept as text and is not checked against available charsets here.
		this.enCoding = enCoding;
	}
	/**
	 * @return the constData
	 */
	public String getConstData() {
		return constData;
	}
	/**
	 * @param constData the constData to set
	 */
	public void setConstData(String constData) {
		this.constData = constData;
	}
	/**
	 * @return the itemParseExpr
	 */
	public String getItemParseExpr() {
		return itemParseExpr;
	}
	/**
	 * @param itemParseExpr the itemParseExpr to set
	 */
	public void setItemParseExpr(String itemParseExpr) {
		this.itemParseExpr = itemParseExpr;
	}
	/**
	 * @return the itemBuildExpr
	 */
	public String getItemBuildExpr() {
		return itemBuildExpr;
	}
	/**
	 * @param itemBuildExpr the itemBuildExpr to set
	 */
	public void setItemBuildExpr(String itemBuildExpr) {
		this.itemBuildExpr = itemBuildExpr;
	}
	/**
	 * @return the lenDataParseExpr
	 */
	public String getLenDataParseExpr() {
		return lenDataParseExpr;
	}
	/**
	 * @param lenDataParseExpr the lenDataParseExpr to set
	 */
	public void setLenDataParseExpr(String lenDataParseExpr) {
		this.lenDataParseExpr = lenDataParseExpr;
	}
	/**
	 * @return the lenDataBuildExpr
	 */
	public String getLenDataBuildExpr() {
		return lenDataBuildExpr;
	}
	/**
	 * @param lenDataBuildExpr the lenDataBuildExpr to set
	 */
	public void setLenDataBuildExpr(String lenDataBuildExpr) {
		this.lenDataBuildExpr = lenDataBuildExpr;
	}
	/**
	 * @return the subExpr
	 */
	public String getSubExpr() {
		return subExpr;
	}
	/**
	 * @param subExpr the subExpr to set
	 */
	public void setSubExpr(String subExpr) {
		this.subExpr = subExpr;
	}
	/**
	 * @return the beginTag
	 */
	public String getBeginTag() {
		return beginTag;
	}
	/**
	 * @param beginTag the beginTag to set
	 */
	public void setBeginTag(String beginTag) {
		this.beginTag = beginTag;
	}
	/**
	 * @return the endTag
	 */
	public String getEndTag() {
		return endTag;
	}
	/**
	 * @param endTag the endTag to set
	 */
	public void setEndTag(String endTag) {
		this.endTag = endTag;
	}
	/**
	 * @return the notNull
	 */
	public boolean isNotNull() {
		return notNull;
	}
	/**
	 * @param notNull the notNull to set
	 */
	public void setNotNull(boolean notNull) {
		this.notNull = notNull;
	}
	/**
	 * @return the lengthExpr
	 */
	public String getLengthExpr() {
		return lengthExpr;
	}
	/**
	 * @param lengthExpr the lengthExpr to set
	 */
	public void setLengthExpr(String lengthExpr) {
		this.lengthExpr = lengthExpr;
	}
	/**
	 * @return the cdataFlag
	 */
	public boolean isCdataFlag() {
		return cdataFlag;
	}
	/**
	 * @param cdataFlag the cdataFlag to set
	 */
	public void setCdataFlag(boolean cdataFlag) {
		this.cdataFlag = cdataFlag;
	}
	
	/**
	 * @return the platElemFlag
	 */
	public boolean isPlatElemFlag() {
		return platElemFlag;
	}
	/**
	 * @param platElemFlag the platElemFlag to set
	 */
	public void setPlatElemFlag(boolean platElemFlag) {
		this.platElemFlag = platElemFlag;
	}
	/**
	 * @return the buildNullTag
	 */
	public boolean isBuildNullTag() {
		return buildNullTag;
	}
	/**
	 * @param buildNullTag the buildNullTag to set
	 */
	public void setBuildNullTag(boolean buildNullTag) {
		this.buildNullTag = buildNullTag;
	}
	/**
	 * @return the isParentLevel
	 */
	public boolean isParentLevel() {
		// The field is isParentLevel, but the accessor pair is isParentLevel/setParentLevel, so
		// bean tools see a property named parentLevel.
		return isParentLevel;
	}
	/**
	 * @param isParentLevel the isParentLevel to set
	 */
	public void setParentLevel(boolean isParentLevel) {
		this.isParentLevel = isParentLevel;
	}
	/**
	 * @return the tagName
	 */
	public String getTagName() {
		// Returns tagName, the value print shows under the TagName label.
		return tagName;
	}
	/**
	 * @param tagName the tagName to set
	 */
	public void setTagName(String tagName) {
		this.tagName = tagName;
	}
	
	
}
