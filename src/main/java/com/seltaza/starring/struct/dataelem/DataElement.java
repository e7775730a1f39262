/*
 * Describes a data element as a set of named items kept in a concurrent map, plus a name,
 * description, type code, XML node name and node class labels that start as "未分类". Items are added
 * with addDataElemItem and looked up by key, while setName appends names to a separate ordered
 * list. toXML builds a dom4j document in which one DataElement node holds an ItemTab of Item
 * nodes, with the int codes turned into text by the getXxxType helpers, and returns it
 * pretty-printed. objectClone gives the copy its own item map and name list, and print dumps
 * everything to standard output.
 */
package com.seltaza.starring.struct.dataelem;

import com.seltaza.starring.struct.IResData;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * 数据元素类<br>
 *
 */
public class DataElement implements Serializable, Cloneable,IResData
{
	private static final long serialVersionUID = 1L;
	
	private String elementName; //数据元素名称
	private String elementDesc;  //数据元素描述
	/**
	 * toXML writes 1 as "Struct", 2 as "Field", and any other value as empty.
	 */
	private int dataType; //数据类别
	private String xmlNodeName; //元素节点名称
	/**
	 * ConcurrentHashMap rejects null keys and values, and it does not keep insertion order, so
	 * print and toXML list items in the map's own iteration order.
	 */
	private ConcurrentHashMap<String, DataElemItem> itemList = new ConcurrentHashMap<String, DataElemItem>();//数据元素项集合
	private String nodeClassName = "未分类"; // 节点分类名称
	private String nodeClassDesc = "未分类";  // 节点分类描述
	/**
	 * Keeps names in the order setName is called and allows duplicates. The shown code does not
	 * keep it in step with itemList.
	 */
	private ArrayList<String> nameList = new ArrayList<String>();
	/**
	 * Only stored and returned; toXML, print and toString do not use it.
	 */
	private String sourceFile;
	
	/**
	 * Returns the live list, so changes made by the caller change this element.
	 */
	public ArrayList<String> getNameList() {
		return nameList;
	}
	
	
	/**
	 * 设置数据元素项名到数据元素的映射表中来
	 * 
	 */
	public void setName(String name) 
	{   
		// Each call appends, so setting the same name twice stores it twice.
		this.nameList.add(name);
	}
	
	
	/**
	 * 添加数据元素项到数据元素的映射表中来
	 * 
	 */
	public void addDataElemItem(String key, DataElemItem elemItem) 
	{
		// A second put with the same key replaces the earlier item. A null key or item throws
		// NullPointerException.
		itemList.put(key, elemItem);
	}

	/**
	 * 获取数据元素项对象的实例
	 * 
	 * @return 数据元素项对象
	 */
	public DataElemItem getDataElemItem(String key) {		
		// Returns null when no item has this key; a null key throws NullPointerException.
		return itemList.get(key);
	}

	/**
	 * @return Returns the elementName.
	 */
	public String getElementName() {
		return elementName;
	}
	/**
	 * @param elementName The elementName to set.
	 */
	public void setElementName(String elementName) {
		this.elementName = elementName;

	}
	

	/**
	 * @return Returns the elementDesc.
	 */
	public String getElementDesc() {
		return elementDesc;
	}
	/**
	 * @param elementDesc The elementDesc to set.
	 */
	public void setElementDesc(String elementDesc) {
		this.elementDesc = elementDesc;
	}

	/**
	 * @return Returns the dataType.
	 */
	public int getDataType() {
		return dataType;
	}
	/**
	 * @param dataType The dataType to set.
	 */
	public void setDataType(int dataType) {
		this.dataType = dataType;
	}
	/**
	 * Returns the live map rather than a copy.
	 */
	public ConcurrentHashMap<String, DataElemItem> getItemList() {
		return itemList;
	}
	/**
	 * Stores the given map by reference, so the caller and this element then share it.
	 */
	public void setItemList(ConcurrentHashMap<String, DataElemItem> itemList) {
		this.itemList = itemList;
	}
	
	/**
	 * 获取数据元素名称。
	 * 
	 * @return 数据元素名称
	 */
	public String getName() {
		return elementName;
	}

	/**
	 * @return Returns the xmlNodeName.
	 */
	public String getXmlNodeName() {
		return xmlNodeName;
	}
	/**
	 * @param xmlNodeName The xmlNodeName to set.
	 */
	public void setXmlNodeName(String xmlNodeName) {
		this.xmlNodeName = xmlNodeName;
	}

	/**
	 * 打印数据元素信息
	 */
	public void print()
	{
		System.out.println("----DataElement:" + getName()+"----");
		System.out.println("ElementName:" + elementName);
		System.out.println("ElementDesc:" + elementDesc);
		System.out.println("DataType:" + dataType);
		System.out.println("XmlNodeName:" + xmlNodeName );
		
		for(String key : itemList.keySet()) 
		{
			DataElemItem dataElemItem = itemList.get(key);
			System.out.println("DataElemItem.Key:" +key );
			// Each item's print also prints its DataDict when one is set.
			dataElemItem.print();
		}
	}
	
	public Object objectClone()
	{
		DataElement dataElementClone = null;
		try {
			// The shallow copy shares itemList and nameList with the original until the steps
			// below replace them. The strings and ints carry over as they are.
			dataElementClone = (DataElement) super.clone();
			// A fresh map holds a clone of each item, so adding, removing or editing items on the
			// clone leaves the original untouched. nameList is copied into a new list, so the clone
			// and the original do not share it.
			ConcurrentHashMap<String, DataElemItem> itemListClone = new ConcurrentHashMap<String, DataElemItem>();
			for(String key : itemList.keySet()) 
			{
				DataElemItem dataElemItem = itemList.get(key);
				DataElemItem dataElemItemClone = (DataElemItem) dataElemItem.objectClone();
				itemListClone.put(key, dataElemItemClone);
			}
			dataElementClone.setItemList(itemListClone);
			dataElementClone.nameList = new ArrayList<String>(nameList);
		} catch (CloneNotSupportedException e) {
			// If cloning throws, the stack trace is printed and null is returned.
			e.printStackTrace();
		}
		
		return dataElementClone;
	}

	public String toXML()
	{  
		Document document=DocumentHelper.createDocument();
		// The DataElementTab root wraps a single DataElement node.
		Element dom=document.addElement("DataElementTab");
		Element root = dom.addElement("DataElement");
		// For example, dataType 1 gives DataType="Struct".
		root.addAttribute("DataType", getDataType(dataType));
		root.addAttribute("ElemName", elementName);	
		root.addAttribute("ElemDesc", elementDesc);
		root.addAttribute("NodeClassName", nodeClassName);
	    root.addAttribute("NodeClassDesc", nodeClassDesc);
	    root.addAttribute("XmlNodeName", xmlNodeName);
	    
	    Element ItemTab =root.addElement("ItemTab");
	    int size = itemList.size();
        // RecNum is the map size read once, before the items are written.
        ItemTab.addAttribute("RecNum", size+"");
	    
		Iterator<Map.Entry<String, DataElemItem>> it = itemList.entrySet().iterator();
		while(it.hasNext()) 
		{
			Map.Entry<String, DataElemItem> entry = it.next();
			DataElemItem dataItem = entry.getValue();
			Element Item = ItemTab.addElement("Item");
			Item.addAttribute("ItemName", dataItem.getItemName());	
			Item.addAttribute("ItemDesc", dataItem.getItemDesc());	
			int itemType = dataItem.getItemType();
			Item.addAttribute("ItemType", getItemType(itemType));
			Item.addAttribute("TypeName", dataItem.getTypeName());
			// Both null and an empty string give ItemDeft="". A value such as Long 10 gives "10".
			if(dataItem.getValueDeft()!=null&&!"".equals(dataItem.getValueDeft()))
		    {
				
				Item.addAttribute("ItemDeft", dataItem.getValueDeft().toString());
		    }
			else
			{
				Item.addAttribute("ItemDeft", "");
			}
			// For item type 2 with elementType 3, ElemType is "Yes". For item type 1 or 3, it is
			// blank whatever elementType holds.
			Item.addAttribute("ElemType", isDataElem(itemType)?"":getElementType(dataItem.getElementType()));	
			Item.addAttribute("Array", dataItem.isArray()?"Yes":"No");
			Item.addAttribute("NodeType", getNodeType(dataItem.getNodeType()));	
			// The nested ternary gives "" for item types 1 and 3 and otherwise gives "Yes" or "No"
			// from isSecurity.
			Item.addAttribute("Security", isDataElem(itemType)?"":dataItem.isSecurity()?"Yes":"No");
			Item.addAttribute("EnumName", dataItem.getEnumName());
			Item.addAttribute("EnumKvp", dataItem.getEnumKvp());
			Item.addAttribute("RelateItemName", dataItem.getRelateItemName());

		}
		
		      //Generating XML in a memory stream
		    OutputFormat format = OutputFormat.createPrettyPrint();
		    // The pretty-print format adds indentation and new lines, and the StringWriter
		    // collects the text in memory.
		    StringWriter writer = new StringWriter();
		    XMLWriter xmlwriter = new XMLWriter(writer, format );
		    try {
		      xmlwriter.write(document);
		      // The return value is fixed here, but the finally block still runs and closes both
		      // writers.
		      return writer.toString();
		    } catch (IOException e) {
		    	e.printStackTrace();
		    }
		    finally
		    {
		    	try {
		    		if(writer!=null)
						writer.close();
					if(xmlwriter!=null)
						xmlwriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		    }
		   // Reached only when write throws IOException, so a failed write yields an empty string.
		   return "";
		  }
    
    public String getDataType(int dataType)
    {
    	switch(dataType)
    	{
    	case 1:
    	    return "Struct";
    	case 2:
            return "Field";
    	}
    	return "";
    }
    public String getItemType(int itemType)
    {
    	switch(itemType)
    	{
    	case 1:
    	    return "DataElem";
    	case 2:
            return "DataDict";
    	case 3:
    	    return "Abstract";
    	case 4:
            return "EnumElem";
    	}
    	return "";
    }
    /**
     * Codes 0 and 4 both give "No" and 3 gives "Yes". Other codes, such as 1 or 2, give "".
     */
    public String getElementType(int elementType)
    {
    	switch(elementType)
    	{
    	case 0:
    	    return "No";
    	case 3:
    	    return "Yes";
    	case 4:
    	    return "No";
    	}
    	return "";
    }
    public String getNodeType(int nodeType)
    {
    	switch(nodeType)
    	{
    	case 1:
    		return "Node";
    	case 2:
            return "Att";
    	}
    	return "";
    }
    /**
     * True only for item types 1 (DataElem) and 3 (Abstract). For these, toXML leaves ElemType and
     * Security blank.
     */
    public boolean isDataElem(int itemType)
    {
    	if(itemType==1||itemType==3)
    	{
    		return true;
    	}
    	return false;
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

	/**
	 * Leaves out items, node class labels, sourceFile and nameList.
	 */
	@Override
	public String toString() {
		return "[elementName:" + elementName + ", elementDesc:" + elementDesc +", dataType:" + dataType
				+", xmlNodeName:" + xmlNodeName +"]";
	}	
	
	
}
