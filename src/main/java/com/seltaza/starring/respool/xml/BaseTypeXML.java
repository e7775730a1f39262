/*
 * Parses every BaseType element under the root of an XML file into BaseType objects keyed by their
 * Name attribute, then copies them into the resource pool's shared base-type map. init loads the
 * document and runs loadData. The three pool methods each merge the same local map into the pool.
 */
package com.seltaza.starring.respool.xml;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.basetype.BaseType;

import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

public class BaseTypeXML extends LoadFileXML implements LoadXMLInterface,Serializable{
	
	private static final long serialVersionUID = 1L;
	
	//加载的原始缓存数据
	private ConcurrentHashMap<String, BaseType> baseTypeHashMap = new ConcurrentHashMap<String, BaseType>();
	
	public BaseTypeXML(String fileName, ResPool resPool,String sourceFile){
		this.pathfile = fileName;
		this.resPool = resPool;
		this.sourceFile = sourceFile;
	}
	
	/*
	 * 加载具体数据
	 * 遍历根节点下所有BaseType节点，取得初始数据
	 * */
	@SuppressWarnings("unchecked")
	public void loadData() {

		// 获取根节点
		Element list = doc.getRootElement(); 
		// Only direct children named BaseType are read; other elements are ignored.
		Iterator<?> iter = list.elementIterator("BaseType");
		BaseType baseType = null;
		while (iter.hasNext()) {
			Element node = (Element) iter.next();
			if(null == node){
				break;
			}
			String dataDictName = getAttributeValue(node, "Name");
			baseType = getBaseTypeData(node);
			// A Name repeated within this file throws BaseException 13323 with the path, element
			// name, attribute and value. The local map is never cleared, so running loadData again
			// on the same instance reports the first name as a duplicate.
			if(baseTypeHashMap.containsKey(dataDictName)){
				throw new BaseException("13323", new Object[] { pathfile, node.getName(), "Name", dataDictName });
			}
			baseType.setSourceFile(sourceFile);
			baseTypeHashMap.put(dataDictName, baseType);
		}

	}

	private BaseType getBaseTypeData(Element list){


		BaseType baseType = new BaseType();

		String name       = getAttributeValue(list, "Name");
		String desc       = getAttributeValue(list, "Desc");
		String cName      = getAttributeValue(list, "CName");
		String maxlen     = getAttributeValue(list, "MaxLen");
		String dataType   = getAttributeValue(list, "DataType");
		String dataDec    = getAttributeValue(list, "DataDec");
		String nodeClassName   = getAttributeValue(list, "NodeClassName");
		String nodeClassDesc      = getAttributeValue(list, "NodeClassDesc");


		baseType.setName(name);
		baseType.setDesc(desc);
		baseType.setcName(cName);
		// MaxLen and DataDec go through Integer.parseInt, so a missing or non-numeric value throws
		// NumberFormatException and stops the load.
		baseType.setMaxLen(Integer.parseInt(maxlen));
		
		//数据类型加载时效验
		baseType.setDataType(retValueFromSP("DataType", dataType,
			SystemParameter.DATADICT_DATA_TYPE, "DATADICT_DATA_TYPE"));	
		
		baseType.setDataDec(Integer.parseInt(dataDec));
		baseType.setNodeClassName(nodeClassName);
		baseType.setNodeClassDesc(nodeClassDesc);

		return baseType;
	}

	public void IsStratResPool() throws BaseException {

	}

	public void init() throws BaseException {
		LoadXmlFile(getPathfile());
		loadData();
	}

	public void LoadDataToResPool() throws BaseException {

		// putAll overwrites pool entries that have the same name, so across files the base type
		// pushed last wins. An empty map skips the copy.
		if(baseTypeHashMap.size() > 0){
			resPool.getBaseTypeHashMap().putAll(baseTypeHashMap);
		}

	}

	@Override
	public void RefDataToResPool() throws BaseException {
		if(baseTypeHashMap.size() > 0){
			resPool.getBaseTypeHashMap().putAll(baseTypeHashMap);
		}
		
	}

	@Override
	public void bakDataToResPool() throws BaseException {
		if(baseTypeHashMap.size() > 0){
			resPool.getBaseTypeHashMap().putAll(baseTypeHashMap);
		}
		
	}

}
