/*
 * Keeps a service name with two tables of SimpleDataElement entries keyed by element name, one for
 * input and one for output, each with its own enable flag, and renders them as pretty-printed XML
 * through dom4j. toXML builds OutServiceTab, then OutService carrying SvcName, then an
 * InElemItemTab block and an OutElemItemTab block. Each block records its entry count and enable
 * flag and, for every entry, lists that element's items by item name, type name and tag name.
 * objectClone copies only the object itself, so a clone and its source share the same two maps.
 */
package com.seltaza.starring.struct.service;

import com.seltaza.starring.struct.IResData;
import com.seltaza.starring.struct.dataelem.SimpleDataElemItem;
import com.seltaza.starring.struct.dataelem.SimpleDataElement;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class OutService implements Serializable,Cloneable,IResData {
	private static final long serialVersionUID = 1L;
	private String svcName;              	//方向服务名
	/**
	 * Defaults to false, so a new instance writes Enable="no" for the input table until
	 * setInEnable(true) is called; outEnable works the same way.
	 */
	private boolean inEnable=false;				//是否有效
	/**
	 * Keys are written as ElemName in toXML. As a ConcurrentHashMap it rejects null keys and
	 * values, and its iteration order, which toXML follows, is not insertion order.
	 */
	private ConcurrentHashMap<String,SimpleDataElement> inElemItemTabMap=new ConcurrentHashMap<String,SimpleDataElement>();   //输入数据元项表登记项
	private boolean outEnable=false;			//是否有效
	private ConcurrentHashMap<String,SimpleDataElement> outElemItemTabMap=new ConcurrentHashMap<String,SimpleDataElement>();	//输出数据元项表登记项
	/**
	 * Neither toXML nor print writes this; it starts as an empty string rather than null.
	 */
	private String sourceFile = "";
	
	public OutService ()
	{
	}

	/**
	 * Returns the live map, not a copy, so entries a caller adds or removes change what toXML
	 * writes.
	 */
	public ConcurrentHashMap<String,SimpleDataElement> getInElemItemTabMap() {
		return inElemItemTabMap;
	}
	/**
	 * Stores the given map itself, so the caller's later changes to it show up in this object.
	 */
	public void setInElemItemTabMap(
			ConcurrentHashMap<String,SimpleDataElement> inElemItemTabMap) {
		this.inElemItemTabMap = inElemItemTabMap;
	}
	public ConcurrentHashMap<String,SimpleDataElement> getOutElemItemTabMap() {
		return outElemItemTabMap;
	}
	public void setOutElemItemTabMap(
			ConcurrentHashMap<String,SimpleDataElement> outElemItemTabMap) {
		this.outElemItemTabMap = outElemItemTabMap;
	}
	public boolean isInEnable() {
		return inEnable;
	}
	public void setInEnable(boolean inEnable) {
		this.inEnable = inEnable;
	}
	public boolean isOutEnable() {
		return outEnable;
	}
	public void setOutEnable(boolean outEnable) {
		this.outEnable = outEnable;
	}

	public String getName() {
		return svcName;
	}
	
	public String getSvcName() {
		return svcName;
	}

	public void setSvcName(String svcName) {
		this.svcName = svcName;
	}
	
	public void print() {
		System.out.println("----Service:"+getName()+"----");
		System.out.println("aName:"+svcName);
		System.out.println("inElemItemTabMap"+inElemItemTabMap);
		System.out.println("outElemItemTabMap"+outElemItemTabMap);
	}

	/**
	 * super.clone copies field by field, so both map fields of the result point to this object's
	 * maps, and putting an entry into the clone's input table also adds it here. Returns null if
	 * cloning throws.
	 */
	public Object objectClone(){
		OutService cloneed = null;
		try {
			cloneed = (OutService) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return cloneed;
	
	}
	/**
	 * 将出向服务转成xml
	 */ 
	public String toXML() {
		Document document   = DocumentHelper.createDocument();					//创建文档
		Element dom  = document.addElement("OutServiceTab");     
		
		Element root  = dom.addElement("OutService");    						//创建树根
		//添加根的属性
		root.addAttribute("SvcName", svcName);
		
		Element InElemItemTab = root.addElement("InElemItemTab");
		// RecNum is the map size when this line runs; for example, three registered elements give
		// RecNum="3".
		InElemItemTab.addAttribute("RecNum", inElemItemTabMap.size()+"");
		InElemItemTab.addAttribute("Enable", inEnable?"yes":"no");
		Iterator<Map.Entry<String, SimpleDataElement>> it_in = inElemItemTabMap.entrySet().iterator();    //inElemItemTabMap的迭代器
		while(it_in.hasNext())											//遍历树根的子结点
		{
			Map.Entry<String, SimpleDataElement> entry = it_in.next();
			Element DataElement=InElemItemTab.addElement("DataElement");//创建子结点
			
			SimpleDataElement dataElem = entry.getValue();
			
			//添加子结点的属性
			DataElement.addAttribute("ElemName",entry.getKey());
			
			Element ItemTab = DataElement.addElement("ItemTab");
			
			// Items are read from each element at serialization time, so a SimpleDataElement in
			// the map must return a non-null item list here.
			ConcurrentHashMap<String,SimpleDataElemItem> itemList = dataElem.getItemList();
			ItemTab.addAttribute("RecNum", itemList.size()+"");
			
			Iterator<Map.Entry<String, SimpleDataElemItem>> it_ilist = itemList.entrySet().iterator();    //ItemList的迭代器
			while(it_ilist.hasNext())
			{
			Map.Entry<String, SimpleDataElemItem> entr= it_ilist.next();
			SimpleDataElemItem dataItem = entr.getValue();
			
			Element Item = ItemTab.addElement("Item");
			
			Item.addAttribute("ItemName", dataItem.getItemName());
			Item.addAttribute("TypeName", dataItem.getTypeName());	
			Item.addAttribute("TagName", dataItem.getTagName());
			}

		}
		
		// The output table uses the same layout as the input table above, under OutElemItemTab
		// instead of InElemItemTab.
		Element OutElemItemTab = root.addElement("OutElemItemTab");
		OutElemItemTab.addAttribute("RecNum", outElemItemTabMap.size()+"");
		OutElemItemTab.addAttribute("Enable", outEnable?"yes":"no");
		Iterator<Map.Entry<String, SimpleDataElement>> it_out = outElemItemTabMap.entrySet().iterator();    //outElemItemTabMap的迭代器
		while(it_out.hasNext())											//遍历树根的子结点
		{
			Map.Entry<String, SimpleDataElement> entry = it_out.next();
			Element DataElement=OutElemItemTab.addElement("DataElement");//创建子结点
			
			SimpleDataElement dataElem = entry.getValue();
			
			//添加子结点的属性
			DataElement.addAttribute("ElemName",entry.getKey());
			
			Element ItemTab = DataElement.addElement("ItemTab");
			
			ConcurrentHashMap<String,SimpleDataElemItem> itemList = dataElem.getItemList();
			ItemTab.addAttribute("RecNum", itemList.size()+"");
			
			
			Iterator<Map.Entry<String, SimpleDataElemItem>> it_olist = itemList.entrySet().iterator();    //ItemList的迭代器
			while(it_olist.hasNext())										//遍历ItemList
			{
			Map.Entry<String, SimpleDataElemItem> entr= it_olist.next();
			SimpleDataElemItem dataItem = entr.getValue();
			
			Element Item = ItemTab.addElement("Item");
			
			Item.addAttribute("ItemName", dataItem.getItemName());
			Item.addAttribute("TypeName", dataItem.getTypeName());
			Item.addAttribute("TagName", dataItem.getTagName());	
			
			}
			
		}
		
		// createPrettyPrint indents nested elements and puts each one on its own line, so the
		// returned string spans several lines.
		OutputFormat format = OutputFormat.createPrettyPrint();					//创建输出格式对象
		StringWriter writer=new StringWriter();									//创建字符串输出流对象
		XMLWriter xmlwriter=new XMLWriter(writer,format);						//创建xml文档包装对象
		
		// An IOException is not rethrown: its stack trace goes to standard error and the method
		// returns an empty string.
		try {
			xmlwriter.write(document);											//写入文档
			return writer.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally
		{
			//关闭流
			try 
			{
				// The string has already been taken from the writer, and closing a StringWriter
				// has no effect on its buffer.
				if(writer!=null)
					writer.close();
				if(xmlwriter!=null)
					xmlwriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}

	public String getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(String sourceFile) {
		this.sourceFile = sourceFile;
	}

}
