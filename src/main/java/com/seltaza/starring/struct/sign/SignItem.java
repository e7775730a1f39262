/*
 * Holds the settings of one entry in a Sign's item list: names and a description, three flags,
 * fill text, an adjust code, length-field settings and five expression strings. Sign.toXML reads
 * these getters to write one Item element per entry, and Sign.objectClone copies each entry
 * through objectClone here. getName returns itemSignName.
 */
package com.seltaza.starring.struct.sign;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

public class SignItem implements Serializable,Cloneable,IResData {
	private static final long serialVersionUID = 1L;
	private String itemSignName;   //报文项名
	private String itemDesc;			//报文项描述
	private String elemName;		//数据元素主名
	/**
	 * False by default, which Sign.toXML writes as AsciiFlag="no"; fixFlag and lenDataFlag behave
	 * the same way.
	 */
	private boolean asciiFlag = false;	//解析类型
	private String DecLocale;	// 数据编码
	private boolean fixFlag = false;		//固定前后缀
	/**
	 * Sign.toXML writes this as the hex digits of each char, so it must be set before
	 * serialization; a null value makes that call throw NullPointerException.
	 */
	private String itemFill;					//填充字符
	/**
	 * Read by Sign.getItemAdj: 1, the default, writes no, 2 writes left, 3 writes right, and any
	 * other value writes an empty string.
	 */
	private int itemAdj = 1;					//组包自动调整
	private boolean lenDataFlag = false;	//报文项格式
	/**
	 * Starts at 0, which Sign.toXML writes as "0"; only -1 is written as an empty LengthBytes
	 * attribute.
	 */
	private int lengthBytes = 0;			//自定义长度域的长度
	private String lengthDlmt;				//自定义长度域的分隔符
	/**
	 * Sign.toXML writes each of the five expression fields into its own CDATA child element of
	 * Item.
	 */
	private String lenDataParseExpr;		//长度数据域解析表达式
	private String lenDataBuildExpr;		//长度数据域组包表达式
	private String lengthExpr;		//长度域表达式
	private String parseExpr;       //解析转换表达式
	private String buildExpr;     //组包转换表达式
	
	public String getName() {
		return itemSignName;
	}
	
	/**
	 * Writes every field to standard output, one per line, after a header line naming the item.
	 */
	public void print() {
		System.out.println("----SignItem:"+getName()+"----");
		System.out.println("ItemSignName:"+itemSignName);
		System.out.println("ItemDesc:"+itemDesc);
		System.out.println("ElemName:"+elemName);
		System.out.println("AsciiFlag:"+asciiFlag);	
		System.out.println("EecLocale:"+DecLocale);
		System.out.println("FixFlag:"+fixFlag);
		System.out.println("ItemFill:"+itemFill);
		System.out.println("ItemAdj:"+itemAdj);
		System.out.println("LenDataFlag:"+lenDataFlag);
		System.out.println("LengthBytes:"+lengthBytes);
		System.out.println("LengthDlmt:"+lengthDlmt);
		System.out.println("LenDataParseExpr"+lenDataParseExpr);
		System.out.println("LenDataBuildExpr"+lenDataBuildExpr);
		System.out.println("lengthExpr:"+lengthExpr);
		System.out.println("ParseExpr:"+parseExpr);
		System.out.println("BuildExpr:"+buildExpr);
	}

	/**
	 * A shallow copy is enough to separate the clone, because every field is a String or a
	 * primitive and Strings cannot change. Returns null if cloning throws.
	 */
	public Object objectClone(){
		SignItem cloneed = null;
		try {
			cloneed = (SignItem) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return cloneed;
	
	}

	public String getItemSignName() {
		return itemSignName;
	}

	public void setItemSignName(String itemSignName) {
		this.itemSignName = itemSignName;
	}

	public String getItemDesc() {
		return itemDesc;
	}

	public void setItemDesc(String itemDesc) {
		this.itemDesc = itemDesc;
	}

	public String getElemName() {
		return elemName;
	}

	public void setElemName(String elemName) {
		this.elemName = elemName;
	}

	public boolean isAsciiFlag() {
		return asciiFlag;
	}

	public void setAsciiFlag(boolean asciiFlag) {
		this.asciiFlag = asciiFlag;
	}

	public String getDecLocale() {
		return DecLocale;
	}

	public void setDecLocale(String decLocale) {
		DecLocale = decLocale;
	}

	public boolean isFixFlag() {
		return fixFlag;
	}

	public void setFixFlag(boolean fixFlag) {
		this.fixFlag = fixFlag;
	}

	public String getItemFill() {
		return itemFill;
	}

	public void setItemFill(String itemFill) {
		this.itemFill = itemFill;
	}

	public int getItemAdj() {
		return itemAdj;
	}

	public void setItemAdj(int itemAdj) {
		this.itemAdj = itemAdj;
	}

	public boolean isLenDataFlag() {
		return lenDataFlag;
	}

	public void setLenDataFlag(boolean lenDataFlag) {
		this.lenDataFlag = lenDataFlag;
	}

	public int getLengthBytes() {
		return lengthBytes;
	}

	public void setLengthBytes(int lengthBytes) {
		this.lengthBytes = lengthBytes;
	}

	public String getLengthDlmt() {
		return lengthDlmt;
	}

	public void setLengthDlmt(String lengthDlmt) {
		this.lengthDlmt = lengthDlmt;
	}

	public String getLenDataParseExpr() {
		return lenDataParseExpr;
	}

	public void setLenDataParseExpr(String lenDataParseExpr) {
		this.lenDataParseExpr = lenDataParseExpr;
	}

	public String getLenDataBuildExpr() {
		return lenDataBuildExpr;
	}

	public void setLenDataBuildExpr(String lenDataBuildExpr) {
		this.lenDataBuildExpr = lenDataBuildExpr;
	}

	public String getLengthExpr() {
		return lengthExpr;
	}

	public void setLengthExpr(String lengthExpr) {
		this.lengthExpr = lengthExpr;
	}

	public String getParseExpr() {
		return parseExpr;
	}

	public void setParseExpr(String parseExpr) {
		this.parseExpr = parseExpr;
	}

	public String getBuildExpr() {
		return buildExpr;
	}

	public void setBuildExpr(String buildExpr) {
		this.buildExpr = buildExpr;
	}

	public String toXML() {
		return null;
	}

}
