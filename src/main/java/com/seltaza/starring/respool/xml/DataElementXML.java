/*
 * Loads data-element definitions, each a named set of typed items, from a file or from the bundled
 * /DataElement.xml resource, and copies them into the shared ResPool. loadData walks every
 * DataElement element, and getDataElemItem builds each item. For DataDict items it resolves the
 * dictionary from the pool and converts the default value through getValueDeft. An unknown
 * dictionary fails with 13322, so dictionaries must already be in the pool's dictionary map before
 * this loader runs.
 */
package com.seltaza.starring.respool.xml;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.datadict.DataDict;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.util.StringTool;
import com.seltaza.starring.util.TypeConversion;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 加载DataElement
 *
 */
public class DataElementXML extends LoadFileXML implements LoadXMLInterface,Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 存储DataElement
	 */
	private ConcurrentHashMap<String, DataElement> dataElemHashMap = new ConcurrentHashMap<>();
	
    /**
     * Returns the live map rather than a copy, so callers see and can change the loaded elements.
     */
    public ConcurrentHashMap<String, DataElement> getDataElemHashMap() {
		return dataElemHashMap;
	}
	
	/**
	 * 构造函数
	 * @param fileName
	 * @param subAppNameNew
	 * @param resPool
	 */
	public DataElementXML(String fileName,String subAppNameNew, ResPool resPool) {
		this.pathfile   = fileName;
		this.subAppName = subAppNameNew;
		this.resPool	= resPool;
	}
	
	/**
	 * 构造函数
	 * @param fileName
	 * @param subAppNameNew
	 * @param resPool
	 * @param sourceFile
	 */
	public DataElementXML(String fileName,String subAppNameNew, ResPool resPool, String sourceFile) {
		this.pathfile 	= fileName;
		this.subAppName = subAppNameNew;
		this.resPool 	= resPool;
		this.sourceFile = sourceFile;
	}
	
	/**
	 * Leaves the path, sub-application name and pool unassigned.
	 */
	public DataElementXML() {
		
	}
	
	/**
	 * 加载xml文件内容
	 */
	@Override
	public void loadData() {
		Element list = doc.getRootElement();
		
		// Only root children named DataElement are read.
		Iterator<Element> iter = list.elementIterator("DataElement");
		DataElement dataElement = null;
		ConcurrentHashMap<String,DataElemItem> itemListMap = null;
		while (iter.hasNext()) {
			Element node = iter.next();
			dataElement=new DataElement();
			itemListMap = new ConcurrentHashMap<String,DataElemItem>();
			String dataType=getAttributeValue(node,"DataType");
			int dataTypeInt=retValueFromSP("DataType",dataType,SystemParameter.ELEM_DATA_TYPE,"ELEM_DATA_TYPE");
			String elemName=getAttributeValue(node,"ElemName");
			
			 // A duplicate ElemName is rejected with 13323 before any item of that element is
			 // parsed.
			 if(dataElemHashMap.containsKey(elemName)){
				 throw new BaseException("13323", new Object[]{pathfile, node.getName(), "ElemName", elemName});
			 }
			 
			String elemDesc=getAttributeValue(node,"ElemDesc");
			String elemType=getAttributeValue(node,"ElemType");
			int elemTypeInt=retValueFromSP("ElemType",elemType,SystemParameter.ELEM_XML_TYPE,"ELEM_XML_TYPE");
			
			String nodeClassName = getAttributeValue(node,"NodeClassName");
			String nodeClassDesc = getAttributeValue(node,"NodeClassDesc");
			String xmlNodeName = getAttributeValue(node,"XmlNodeName");
			
			Element itemTab= getSubNodeElement(node, "ItemTab");
			Iterator<Element> subIter = itemTab.elementIterator("Item");
			//存放item中的itemName
			ArrayList<String> itemNameList = new ArrayList<>();
			DataElemItem item = null;
			while (subIter.hasNext()) {
				Element subNode = subIter.next();
				String itemName = getAttributeValue(subNode,"ItemName");
				//Field 类型不校验 ItemName 重复
				if(!dataType.equalsIgnoreCase("Field") ){
					if (itemNameList.contains(itemName)) {
						throw new BaseException("13323",
								new Object[]{pathfile, itemTab.getName(), subNode.getName(), "ItemName"});
					}
					itemNameList.add(itemName);
				}
				item=getDataElemItem(subNode,elemName,elemTypeInt);
				item.setItemName(itemName);
				itemListMap.put(itemName, item);					
				// The element's name is overwritten for each item, so it ends as the last item's
				// ItemName. Items A then B give the name B, and an element with no items never has
				// its name set here.
				dataElement.setName(itemName);
			}
			dataElement.setDataType(dataTypeInt);
			dataElement.setElementName(elemName);
			dataElement.setElementDesc(elemDesc);
			dataElement.setXmlNodeName(xmlNodeName);
			dataElement.setItemList(itemListMap);
			dataElement.setSourceFile(sourceFile);
			dataElement.setNodeClassName(nodeClassName);
			dataElement.setNodeClassDesc(nodeClassDesc);
			dataElemHashMap.put(elemName, dataElement);
		}    	
	}
	
	/**
	 * 获取DataElemItem数据
	 * @param subNode
	 * @param elemName
	 * @param elemTypeInt
	 * @return DataElemItem
	 */
	public DataElemItem getDataElemItem(Element subNode,String elemName,int elemTypeInt){
		DataElemItem item=new DataElemItem();
		DataDict dataDict=null;
		String itemDesc=getAttributeValue(subNode,"ItemDesc");
		String itemType=getAttributeValue(subNode,"ItemType");
		String typeName=getAttributeValue(subNode,"TypeName");
		String itemDeft=getAttributeValue(subNode,"ItemDeft");
		String array = getAttributeValue(subNode,"Array");
		String nodeType = getAttributeValue(subNode,"NodeType");
		int nodeTypeInt = retValueFromSP("NodeType",nodeType,SystemParameter.ELEM_ITEM_NODETYPE,"ELEM_ITEM_NODETYPE");
		String security = getAttributeValue(subNode,"Security");
		String elemType=getAttributeValue(subNode,"ElemType");
		String enumName=getAttributeValue(subNode,"EnumName");
		String enumKvp = getAttributeValue(subNode,"EnumKvp");
		
		String relateItemName = getAttributeValue(subNode,"RelateItemName");
		
		//如果不存在类型值，就引用其父的类型值
        int itemElemType = elemTypeInt;
		if(elemType != ""){
			itemElemType = retValueFromSP("ElemType",elemType,SystemParameter.ELEM_XML_TYPE,"ELEM_XML_TYPE");
		}
		
		item.setItemDesc(itemDesc);
		item.setItemType(retValueFromSP("ItemType",itemType,SystemParameter.ELEM_ITEM_TYPE,"ELEM_ITEM_TYPE"));
		item.setTypeName(typeName);;
		
		// Array and Security are true only for a case-insensitive YES; Array is trimmed first.
		item.setArray(array.trim().equalsIgnoreCase((new String("YES")))?true:false);
		item.setNodeType(nodeTypeInt);
		item.setSecurity(security.equalsIgnoreCase((new String("YES")))?true:false);

		//引用数据字典时，字典必须已加载
		if(itemType.trim().equals(new String("DataDict"))){
			dataDict=resPool.getDataDictHashMap().get(typeName.trim());
			if(dataDict==null){
				throw new BaseException("13322",
						new Object[]{pathfile,elemName, typeName});
			}
			item.setDataDict(dataDict);
		}			
		// The default is converted only after the item type and dictionary are set, because
		// getValueDeft reads both.
		Object obj=getValueDeft(item, itemDeft);
		item.setValueDeft(obj);	
		
		item.setEnumName(enumName);
		item.setEnumKvp(enumKvp);
		item.setRelateItemName(relateItemName);
		return item;		
	}

	
	@Override
	public void IsStratResPool() throws BaseException {
		
	}

	@Override
	public void init() throws BaseException {
		LoadXmlFile(this.getPathfile());
		loadData();
	}

	
	/**
	 * Reads the bundled resource into doc and wraps any failure as 13318 naming that resource,
	 * then parses it with loadData.
	 */
	public void initPlatDataElement() throws BaseException {
		try (InputStream is = getClass().getResourceAsStream(
					"/DataElement.xml")) {
			doc = (new SAXReader()).read(is);
			xmlEncoding = doc.getXMLEncoding();
		} catch (Exception e) {
			throw new BaseException("13318", e,
					new Object[]{"/DataElement.xml"});
		}
		loadData();
	}

	
	@Override
	public void LoadDataToResPool() throws BaseException {
		 // Copies all elements into the pool, replacing elements with the same name and keeping
		 // the others.
		 if(dataElemHashMap.size()>0)
			 resPool.getDataElemHashMap().putAll(dataElemHashMap);
	}
	
	@Override
	public void RefDataToResPool() throws BaseException {
		 if(dataElemHashMap.size()>0)
			 resPool.getDataElemHashMap().putAll(dataElemHashMap);
	}
	
	/**
	 * Converts a default value's text into the Java value of the item's dictionary type. Null or
	 * empty text gives null, and so does any item whose type is not ELEM_ITEMTYPE_DATADICT.
	 * DSTRING and unlisted types keep the text, DBINARY uses String.getBytes with the platform
	 * charset, and the numeric and boolean types go through TypeConversion. For a DINT dictionary,
	 * "42" becomes the result of StringToint("42"). Any conversion failure is rethrown as 13337
	 * with the path, item name and raw text.
	 */
	public Object getValueDeft(DataElemItem dataElemItem,String valueDeft){
		if(StringTool.isNullOrEmpty(valueDeft))
			return null;
		else{
			try{
				if(dataElemItem.getItemType() != SystemParameter.ELEM_ITEMTYPE_DATADICT)
					return null;
				
				DataDict dataDict = dataElemItem.getDataDict();
				switch(dataDict.getDataType()) {
					case SystemParameter.DSTRING:
						return valueDeft;
					case SystemParameter.DSHORT:
						return TypeConversion.StringToshort(valueDeft);
					case SystemParameter.DINT:
						return TypeConversion.StringToint(valueDeft);
					case SystemParameter.DLONG:
						return TypeConversion.StringTolong(valueDeft);
					case SystemParameter.DFLOAT:
						return TypeConversion.StringTofloat(valueDeft);
					case SystemParameter.DDOUBLE:
						return TypeConversion.StringTodouble(valueDeft);
					case SystemParameter.DBINARY:
						return valueDeft.getBytes();
					case SystemParameter.DBOOLEAN:
						return TypeConversion.StringToboolean(valueDeft);
					default:
						return valueDeft;
				}			
			}catch (Exception e)
			{
				throw new BaseException("13337",e,new Object[]{pathfile,dataElemItem.getName(),valueDeft});
			}	
		}
		
	}


	@Override
	public void bakDataToResPool() throws BaseException {
		// Does the same copy as LoadDataToResPool and RefDataToResPool.
		if(dataElemHashMap.size()>0)
			resPool.getDataElemHashMap().putAll(dataElemHashMap);
	}
	
}
