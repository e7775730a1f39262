/*
 * Models one data mapping between a source and a destination data flow, with its mapping rules and
 * its input and output element names, and renders it as XML with dom4j. toXML writes a DataMapTab
 * root holding one DataMap element. That element's attributes come from the source and destination
 * fields, and it is followed by NodeClass, an ItemTab built from itemList, and InElemTab and
 * OutElemTab built from the two element name lists. The separate iItemList and OItemList are shown
 * by print but not written by toXML. Item paths in the XML are prefixed with the input or output
 * SDO names, so the values those names hold when toXML runs shape each path.
 */
package com.seltaza.starring.struct.datamap;

import com.seltaza.starring.struct.IResData;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * @description 数据映射表
 *
 */
public class DataMapInfo implements Serializable,Cloneable,IResData{
	private static final long serialVersionUID = 1L;
	//源数据流
	private String srcDta;
	//源数据流类型
	private int srcType;
	//目的数据流
	private String dstDta;
	//目的数据流类型
	private int dstType;
	//源程序
	private String srcSvcName;
	//目的程序
	private String dstSvcName;
	//映射规则
	private ArrayList<DataMapItem> itemList= new ArrayList<DataMapItem>();
	//输入SDO
	private ArrayList<DataMapItem> iItemList  = new ArrayList<DataMapItem>();
	//输出SDO
	private ArrayList<DataMapItem> OItemList  = new ArrayList<DataMapItem>();
	//输入源SDO名
	private String iSrcSdoName;
	//输入目的SDO名
	private String iDstSdoName;
	//输出源SDO名
	private String oSrcSdoName;
	//输出目的SDO名
	private String oDstSdoName;
	
	//输入元素项
	private ArrayList<String> iElemList = new ArrayList<String>();
	//输出元素项
	private ArrayList<String> oElemList = new ArrayList<String>();
	
	public static final String FORMAT_KEY = "%s|%s|%s|%s|%s|%s";
	
	private String sourceFile;
	/**
	 * toXML writes this as the NodeClass Name attribute, and it keeps its default text unless the
	 * setter replaces it; nodeClassDesc is written the same way as the Desc attribute.
	 */
	private String nodeClassName = "未分类";
	private String nodeClassDesc = "未分类";
	
	/**
	 * Returns the held list itself, not a copy, so changes the caller makes are seen by print and
	 * by later clones.
	 */
	public ArrayList<DataMapItem> getiItemList() {
		return iItemList;
	}

	/**
	 * Stores the given reference; print walks this list, so passing null makes print throw
	 * NullPointerException.
	 */
	public void setiItemList(ArrayList<DataMapItem> iItemList) {
		this.iItemList = iItemList;
	}

	public ArrayList<DataMapItem> getOItemList() {
		return OItemList;
	}

	public void setOItemList(ArrayList<DataMapItem> oItemList) {
		OItemList = oItemList;
	}

	public String getSrcDta() {
		return srcDta;
	}

	public void setSrcDta(String srcDta) {
		this.srcDta = srcDta;
	}

	public int getSrcType() {
		return srcType;
	}

	public void setSrcType(int srcType) {
		this.srcType = srcType;
	}

	public String getDstDta() {
		return dstDta;
	}

	public void setDstDta(String dstDta) {
		this.dstDta = dstDta;
	}

	public int getDstType() {
		return dstType;
	}

	public void setDstType(int dstType) {
		this.dstType = dstType;
	}

	public String getSrcSvcName() {
		return srcSvcName;
	}

	public void setSrcSvcName(String srcSvcName) {
		this.srcSvcName = srcSvcName;
	}

	public String getDstSvcName() {
		return dstSvcName;
	}

	public void setDstSvcName(String dstSvcName) {
		this.dstSvcName = dstSvcName;
	}

	/**
	 * Returns the live list that toXML serializes into ItemTab.
	 */
	public ArrayList<DataMapItem> getItemList() {
		return itemList;
	}

	/**
	 * toXML calls size on this list, so setting null makes it throw NullPointerException.
	 */
	public void setItemList(ArrayList<DataMapItem> itemList) {
		this.itemList = itemList;
	}

	@Override
	public String getName() {
		return "数据映射";
	}

	public String getiSrcSdoName() {
		return iSrcSdoName;
	}

	public void setiSrcSdoName(String iSrcSdoName) {
		this.iSrcSdoName = iSrcSdoName;
	}

	public String getiDstSdoName() {
		return iDstSdoName;
	}

	public void setiDstSdoName(String iDstSdoName) {
		this.iDstSdoName = iDstSdoName;
	}

	public String getoSrcSdoName() {
		return oSrcSdoName;
	}

	public void setoSrcSdoName(String oSrcSdoName) {
		this.oSrcSdoName = oSrcSdoName;
	}

	public String getoDstSdoName() {
		return oDstSdoName;
	}

	public void setoDstSdoName(String oDstSdoName) {
		this.oDstSdoName = oDstSdoName;
	}

	public ArrayList<String> getiElemList() {
		return iElemList;
	}

	/**
	 * toXML writes each string of this list as an Item under InElemTab, so a null list makes it
	 * throw NullPointerException.
	 */
	public void setiElemList(ArrayList<String> iElemList) {
		this.iElemList = iElemList;
	}

	public ArrayList<String> getoElemList() {
		return oElemList;
	}

	/**
	 * Same as above for OutElemTab.
	 */
	public void setoElemList(ArrayList<String> oElemList) {
		this.oElemList = oElemList;
	}

	@Override
	public void print() {
		System.out.println("----DataMapInfo:"+getName()+"----");
		System.out.println("SrcDta:"+srcDta);
		System.out.println("SrcType:"+srcType);
		System.out.println("DstDta:"+dstDta);
		System.out.println("DstType:"+dstType);
		System.out.println("SrcSvcName:"+srcSvcName);
		System.out.println("DstSvcName:"+dstSvcName);
		System.out.println("ISrcSdoName:"+iSrcSdoName);
		System.out.println("IDstSdoName:"+iDstSdoName);
		System.out.println("OSrcSdoName:"+oSrcSdoName);
		System.out.println("ODstSdoName:"+oDstSdoName);
		System.out.println("----iItemList-----");
		for(DataMapItem dmi : iItemList) {
			dmi.print();
		}
		System.out.println("----oItemList-----");
		for(DataMapItem dmi : OItemList) {
			dmi.print();
		}
	}

	@Override
	public Object objectClone() {
		// Stays null only if super.clone throws, which cannot happen because the class implements
		// Cloneable.
		DataMapInfo dmiClone = null;
		try {
			// Object.clone copies fields shallowly, so the five lists are copied afterwards and the
			// clone's lists are separate from the original's.
			dmiClone = (DataMapInfo)super.clone();
			dmiClone.itemList = copyList(itemList);
			dmiClone.iItemList = copyList(iItemList);
			dmiClone.OItemList = copyList(OItemList);
			dmiClone.iElemList = copyList(iElemList);
			dmiClone.oElemList = copyList(oElemList);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return dmiClone;
	}

	/**
	 * Copies the list but not its elements, so a cloned DataMapInfo shares the same DataMapItem
	 * objects with the original; a null list stays null.
	 */
	private static <T> ArrayList<T> copyList(ArrayList<T> list) {
		return list == null ? null : new ArrayList<T>(list);
	}

	/**
	 * Builds the whole document in memory and pretty-prints it to a string, returning an empty
	 * string if writing fails.
	 */
	@Override
	public String toXML() {
		Document document = DocumentHelper.createDocument();
		Element dom = document.addElement("DataMapTab");
		Element root = dom.addElement("DataMap");
		root.addAttribute("SrcDta", this.srcDta);
		root.addAttribute("SrcSvc", this.srcSvcName);
		root.addAttribute("SrcType", getAdeptType(this.srcType));
		root.addAttribute("DstDta", this.dstDta);
		root.addAttribute("DstSvc", this.dstSvcName);
		root.addAttribute("DstType", getAdeptType(this.dstType));
		Element NodeClass = root.addElement("NodeClass");
		NodeClass.addAttribute("Name", this.nodeClassName);
		NodeClass.addAttribute("Desc", this.nodeClassDesc);
		Element ItemTab = root.addElement("ItemTab");
		int itemSize = itemList.size();
		// RecNum carries the element count as text: three items give "3", and an empty list gives
		// "0" with an empty ItemTab.
		ItemTab.addAttribute("RecNum", itemSize+"");
		Iterator<DataMapItem> it_item = itemList.iterator();
		for(DataMapItem item ;it_item.hasNext();) {
			item = it_item.next();
			Element Item = ItemTab.addElement("Item");
			// Codes outside the known sets become empty attribute values.
			Item.addAttribute("IOType", getIOType(item.getIoType()));
			Item.addAttribute("MapType", getMapType(item.getMapType()));
			String srcSdo="";
			String dstSdo ="";
			// A root-flagged or empty path is written unchanged. Otherwise it is qualified by the
			// SDO name for its direction: ioType 1 uses the input name and any other value uses
			// the output name. For example, ioType 1 with iSrcSdoName "IN" and srcSdo "A.B" gives
			// "IN.A.B".
			if (item.isSrcRootFlag() || "".equals(item.getSrcSdo())) {
				srcSdo = item.getSrcSdo();
			} else {
				if(item.getIoType()==1) {
					srcSdo = this.iSrcSdoName +"."+item.getSrcSdo();
				}else {
					srcSdo = this.oSrcSdoName +"."+item.getSrcSdo();
				}
			}
			// The destination path is prefixed in the same way, using the destination SDO names.
			if (item.isDstRootFlag()  || "".equals(item.getDestSdo())) {
				dstSdo = item.getDestSdo();
			} else {
				if(item.getIoType()==1) {
					dstSdo = this.iDstSdoName +"."+item.getDestSdo();
				}else {
					dstSdo = this.oDstSdoName +"."+item.getDestSdo();
				}
			}
			Item.addAttribute("SrcSdo", srcSdo);
			Item.addAttribute("DstSdo", dstSdo);
			Element MapExpr = Item.addElement("MapExpr");
			// The expression goes into a CDATA section, so characters such as < and & need no
			// escaping.
			MapExpr.addCDATA(item.getExprt());
		}
		Element InElemTab = root.addElement("InElemTab");
		int iElemSize = iElemList.size();
		InElemTab.addAttribute("RecNum", iElemSize+"");
		Iterator<String> it_iElem = iElemList.iterator();
		for(String str; it_iElem.hasNext();) {
			str = it_iElem.next();
			Element Item = InElemTab.addElement("Item");
			Item.setText(str);
		}
		Element OutElemTab = root.addElement("OutElemTab");
		int oElemSize = oElemList.size();
		OutElemTab.addAttribute("RecNum", oElemSize+"");
		Iterator<String> it_oElem = oElemList.iterator();
		for(String str; it_oElem.hasNext();) {
			str = it_oElem.next();
			Element Item = OutElemTab.addElement("Item");
			Item.setText(str);
		}
		
		OutputFormat format = OutputFormat.createPrettyPrint();
        StringWriter writer = new StringWriter();
		XMLWriter xmlwriter = new XMLWriter(writer,format);
		try {
			xmlwriter.write(document);
			// The string is captured before the finally block closes the writers, and closing a
			// StringWriter does not clear its buffer.
			return writer.toString();
		}catch (IOException e) {
			e.printStackTrace();
		}
		finally {
		       try {
		        if (writer!=null) {
		        	writer.close();
				}
				if (xmlwriter!=null) {
					xmlwriter.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only when write throws IOException.
		return "";
	}

	/**
	 * Maps source or destination type codes: 1 gives "DTA", 2 gives "ALA", and any other value
	 * gives an empty string.
	 */
	public String getAdeptType(int srcType) {
		switch (srcType) {
		case 1:return "DTA";
		case 2:return "ALA";
		}
		return "";
	}

	public String getIOType(int IOType) {
		switch (IOType) {
		case 1:return "I";
		case 2:return "O";
		}
		return "";
	}
	
	/**
	 * Code 3 has no letter, so it, like any unlisted code, is written as an empty string.
	 */
	public String getMapType(int MapType) {
		switch (MapType) {
		case 0:return "D";
		case 1:return "E";
		case 2:return "X";
		case 4:return "A";
		}
		return "";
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
