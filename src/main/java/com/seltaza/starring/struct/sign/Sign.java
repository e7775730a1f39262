/*
 * Holds a named configuration made of type and control codes, length-field settings, delimiters,
 * two length expressions and an ordered list of SignItem entries, and renders it as pretty-printed
 * XML with dom4j. toXML writes the scalar settings as attributes of a Sign element under SignTab
 * and puts the two length expressions and each item's five expressions into CDATA child elements.
 * Integer codes become text through getSignType, getCtrlType and getItemAdj. objectClone gives the
 * copy its own list of cloned items, so editing the copy's items does not reach the original.
 */
package com.seltaza.starring.struct.sign;

import com.seltaza.starring.struct.IResData;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class Sign implements Serializable,Cloneable,IResData {
	private static final long serialVersionUID = 1L;
	private String signName;              	//报文配置名
	/**
	 * Converted by getSignType: codes 1 to 4 have names, and any other value, including the
	 * default 0, becomes an empty SignType attribute.
	 */
	private int signType;					//报文类型
	private String signDesc;              	//报文说明
	/**
	 * Converted by getCtrlType: only 1, 2 and 3 have names, and other values, such as the default
	 * 0, give an empty CtrlType.
	 */
	private int ctrlType;					//控制方式
	private int lengthBytes;				//自定义长度域的长度
	private String lengthDlmt;              //自定义长度域的分隔符
	private String signDlmt;				//标签之间分隔符
	private String dataDlmt;				//长度域与数据域之间的分隔符
	private String elemName;               	//数据元名
	private String lengthParseExpr;    		//长度域解析表达式
	private String lengthBuildExpr;     	//长度域组包表达式
	/**
	 * A list keeps its order, so items appear in the XML in the order they were added.
	 */
	private List<SignItem> itemList=new ArrayList<SignItem>();    //报文项表
	/**
	 * toXML writes these for every boolean item flag: true gives yes and false gives no.
	 */
	public static final String YES ="yes";                   	
	public static final String NO ="no";                     	
	/**
	 * Neither toXML nor print writes this; it defaults to an empty string.
	 */
	private String sourceFile = "";
	/**
	 * Both NodeClass attributes fall back to this default text when their setters have not been
	 * called.
	 */
	private String nodeClassName="未分类";	//节点描述
	private String nodeClassDesc="未分类";	//节点描述
	public String getName() {
		return signName;
	}
	
	public void print() {
		System.out.println("----Sign:"+getName()+"----");
		System.out.println("SignName:"+signName);
		System.out.println("SignType:"+signType);
		System.out.println("SignDesc:"+signDesc);
		System.out.println("CtrlType:"+ctrlType);
		System.out.println("LengthBytes:"+lengthBytes);
		System.out.println("LengthDlmt:"+lengthDlmt);
		System.out.println("SignDlmt:"+signDlmt);
		System.out.println("DataDlmt:"+dataDlmt);
		System.out.println("LengthParseExpr:"+lengthParseExpr);
		System.out.println("LengthBuildExpr:"+lengthBuildExpr);
		for (SignItem signItem : itemList) {
			signItem.print();
		}
	}

	/**
	 * The item list is rebuilt from objectClone copies of each SignItem, so changing an item in
	 * the copy leaves the original's item unchanged, while the other fields come straight from
	 * super.clone. The cast requires the current list to be an ArrayList, and a null or empty list
	 * yields a new empty list.
	 */
	public Object objectClone(){
		Sign cloneed = null;
		try {
			cloneed = (Sign) super.clone();
			ArrayList<SignItem> itemList = (ArrayList<SignItem>) this.getItemList();
			ArrayList<SignItem> itemListClone = new ArrayList<SignItem>();
			if(null!=itemList && itemList.size()>0){
				for(int i=0; i<itemList.size();i++){
					itemListClone.add((SignItem) itemList.get(i).objectClone());
				}
			}
			cloneed.setItemList(itemListClone);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return cloneed;
	
	}

	public String getSignName() {
		return signName;
	}

	public void setSignName(String signName) {
		this.signName = signName;
	}

	public int getSignType() {
		return signType;
	}

	public void setSignType(int signType) {
		this.signType = signType;
	}

	public String getSignDesc() {
		return signDesc;
	}

	public void setSignDesc(String signDesc) {
		this.signDesc = signDesc;
	}

	public int getCtrlType() {
		return ctrlType;
	}

	public void setCtrlType(int ctrlType) {
		this.ctrlType = ctrlType;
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

	public String getSignDlmt() {
		return signDlmt;
	}

	public void setSignDlmt(String signDlmt) {
		this.signDlmt = signDlmt;
	}

	public String getDataDlmt() {
		return dataDlmt;
	}

	public void setDataDlmt(String dataDlmt) {
		this.dataDlmt = dataDlmt;
	}

	public String getLengthParseExpr() {
		return lengthParseExpr;
	}

	public void setLengthParseExpr(String lengthParseExpr) {
		this.lengthParseExpr = lengthParseExpr;
	}

	public String getLengthBuildExpr() {
		return lengthBuildExpr;
	}

	public void setLengthBuildExpr(String lengthBuildExpr) {
		this.lengthBuildExpr = lengthBuildExpr;
	}

	public List<SignItem> getItemList() {
		return itemList;
	}

	public void setItemList(List<SignItem> itemList) {
		this.itemList = itemList;
	}
	
	public String getElemName() {
		return elemName;
	}

	public void setElemName(String elemName) {
		this.elemName = elemName;
	}

	public String toXML() {
		Document document   = DocumentHelper.createDocument();					//创建文档
		Element dom  = document.addElement("SignTab");    
		
		Element root  = dom.addElement("Sign");    //创建树根
		//添加根的属性
		root.addAttribute("SignName", signName);
		root.addAttribute("SignDesc", signDesc);
		// Codes without a name write an empty string; for example, signType 7 gives SignType="".
		root.addAttribute("SignType", getSignType(signType));
		root.addAttribute("CtrlType", getCtrlType(ctrlType));
		root.addAttribute("LengthBytes", lengthBytes+"");
		root.addAttribute("LengthDlmt", lengthDlmt);
		root.addAttribute("SignDlmt", signDlmt);
		root.addAttribute("DataDlmt", dataDlmt);
		root.addAttribute("ElemName", elemName);
		Element LengthParseExpr = root.addElement("LengthParseExpr");
		// CDATA keeps the expression text exactly as it is, without escaping characters such as <
		// or &.
		LengthParseExpr.addCDATA(lengthParseExpr);
		Element LengthBuildExpr = root.addElement("LengthBuildExpr");
		LengthBuildExpr.addCDATA(lengthBuildExpr);
		
		//增加报文节点描述
		Element nodeClass=root.addElement("NodeClass");
		nodeClass.addAttribute("Name", nodeClassName);
		nodeClass.addAttribute("Desc", nodeClassDesc);
		//end支持node描述元素
		
		Element ItemTab = root.addElement("ItemTab");
		// The count is taken before iterating; with two items, RecNum is "2" and two Item elements
		// follow.
		int itemSize = itemList.size();
		ItemTab.addAttribute("RecNum", itemSize+"");
		Iterator<SignItem> it_item = itemList.iterator();		    	//itemList的迭代器
		while(it_item.hasNext())											//遍历itemList
		{
			SignItem sign = it_item.next();
			Element Item =ItemTab.addElement("Item");//创建子结点
			//添加子结点属性
			Item.addAttribute("ItemSignName", sign.getItemSignName());
			Item.addAttribute("ItemDesc", sign.getItemDesc());	
			Item.addAttribute("ElemName", sign.getElemName());
			Item.addAttribute("AsciiFlag", sign.isAsciiFlag()?YES:NO);
			Item.addAttribute("DecLocale", sign.getDecLocale());
			Item.addAttribute("FixFlag", sign.isFixFlag()?YES:NO);	
			// getItemAdj maps the item's default 1 to no, 2 to left and 3 to right; any other
			// number writes an empty string.
			Item.addAttribute("ItemAdj", getItemAdj(sign.getItemAdj()));
			//ItemFill用16进制显示的方法。
			Item.addAttribute("ItemFill", convertStringToHex(sign.getItemFill()));
			Item.addAttribute("LenDataFlag", sign.isLenDataFlag()?YES:NO);	
			// -1 is written as an empty attribute; any other number, including SignItem's default
			// 0, is written as digits.
			Item.addAttribute("LengthBytes", (sign.getLengthBytes()==-1)?"":sign.getLengthBytes()+"");
			Item.addAttribute("LengthDlmt", sign.getLengthDlmt());	

			Element LengthExpr = Item.addElement("LengthExpr");
			LengthExpr.addCDATA(sign.getLengthExpr());
			
			Element LenDataParseExpr = Item.addElement("LenDataParseExpr");
			LenDataParseExpr.addCDATA(sign.getLenDataParseExpr());
			
			Element LenDataBuildExpr = Item.addElement("LenDataBuildExpr");
			LenDataBuildExpr.addCDATA(sign.getLenDataBuildExpr());
			
			Element ParseExpr = Item.addElement("ParseExpr");
			ParseExpr.addCDATA(sign.getParseExpr());
			
			Element BuildExpr = Item.addElement("BuildExpr");
			BuildExpr.addCDATA(sign.getBuildExpr());
 		}
		
		OutputFormat format = OutputFormat.createPrettyPrint();					//创建输出格式对象
		StringWriter writer=new StringWriter();									//创建字符串输出流对象
		XMLWriter xmlwriter=new XMLWriter(writer,format);						//创建xml文档包装对象
		
		// An IOException is not rethrown: its stack trace is printed and the method returns an
		// empty string.
		try {
			xmlwriter.write(document);											//写入文档
			return writer.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally
		{
			//关闭流
			try {
				if(writer!=null)
					writer.close();
				if(xmlwriter!=null)
					xmlwriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * This overload takes the code as an argument instead of reading the field, and turns it into
	 * its name; toXML passes the field in.
	 */
	public String getSignType(int signType)
	{
		String stype = "";
		switch (signType)
		{
			case 1:
				stype = "sign_8583";
				break;
			case 2:
				stype = "sign_xfml";
				break;
			case 3:
				stype = "sign_xhttp";
				break;
			case 4:
				stype = "sign_http";
				break;
		}
		return stype;
	}
	
	public String getCtrlType(int ctrlType)
	{
		String ctype = "";
		switch (ctrlType)
		{
		case 1:
			ctype = "ctrltype_tag";
			break;
		case 2:
			ctype = "ctrltype_lentag";
			break;
		case 3:
			ctype = "ctrltype_taglen";
			break;
		}
		return ctype;
	}
	
	public String getItemAdj(int ItemAdj)
	{
		String itype = "";
		switch (ItemAdj)
		{
		case 1:
			itype = "no";
			break;
		case 2:
			itype = "left";
			break;
		case 3:
			itype = "right";
			break;
		}
		return itype;
		
	}
	
	/**
	 * Each char becomes its code in lowercase hex with no padding and no separator: 'A' (65) gives
	 * 41 and a space (32) gives 20, so "A " yields 4120, while a tab (9) gives just 9. An empty
	 * string yields an empty result.
	 */
	public String convertStringToHex(String str){
		  
		  char[] chars = str.toCharArray();
		  
		  StringBuffer hex = new StringBuffer();
		  for(int i = 0; i < chars.length; i++){
		   hex.append(Integer.toHexString((int)chars[i]));
		  }
		  
		  return hex.toString();
		 }

	public String getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(String sourceFile) {
		this.sourceFile = sourceFile;
	}


	public String getNodeClassName() {
		return nodeClassName;
	}


	public void setNodeClassName(String nodeClassName) {
		this.nodeClassName = nodeClassName;
	}


	public String getNodeClassDesc() {
		return nodeClassDesc;
	}


	public void setNodeClassDesc(String nodeClassDesc) {
		this.nodeClassDesc = nodeClassDesc;
	}
	
	
	
	
}
