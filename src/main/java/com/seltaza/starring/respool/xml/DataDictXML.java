/*
 * Loads data-dictionary entries into DataDict objects keyed by Name and then copies them into the
 * shared ResPool. The entries come either from a file path or from the bundled /DataDict.xml
 * resource. init or initPlatDataElement fills doc and calls loadData, which passes each DataDict
 * element to getDataDictData. Each entry's desensitization rule is looked up in the pool, so that
 * pool map should be filled before loading.
 */
package com.seltaza.starring.respool.xml;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.datadict.DataDict;
import com.seltaza.starring.struct.desensitization.Desensitization;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class DataDictXML extends LoadFileXML implements LoadXMLInterface,Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 数据字典
	 */
	private  ConcurrentHashMap<String, DataDict> dataDictHashMap = new ConcurrentHashMap<>();
	
	
	public DataDictXML(String fileName,String subAppNameNew, ResPool resPool) {
		this.pathfile   = fileName;
		this.subAppName = subAppNameNew;
		this.resPool    = resPool;
	}
	
	public DataDictXML(String fileName,String subAppNameNew, ResPool resPool, String sourceFile) {
		this.pathfile = fileName;
		this.subAppName = subAppNameNew;
		this.resPool = resPool;
		this.sourceFile = sourceFile;
	}	
	
	@Override
	public void loadData() {
		Element list = doc.getRootElement();
		
		// Only direct children named DataDict are read; other tags under the root are ignored.
		Iterator<Element> iter = list.elementIterator("DataDict");
		while (iter.hasNext()) {
			Element node = iter.next();
			if(null == node){
				break;
			}
			DataDict dataDict =null;
			String dataDictName = getAttributeValue(node,"Name");
			dataDict = getDataDictData(node);
			 // The entry is fully parsed before this duplicate-name check. A repeat throws 13323
			 // and leaves the earlier entries in the map.
			 if(dataDictHashMap.containsKey(dataDictName)){
				 throw new BaseException("13323", new Object[]{pathfile, node.getName(), "Name", dataDictName});
			 }
			 
			 dataDict.setSourceFile(sourceFile);
			 dataDictHashMap.put(dataDictName, dataDict);
		}
	}

	
	/**
	 * MaxLen and DataDec go through Integer.parseInt, so an empty or non-numeric value throws
	 * NumberFormatException. DataType is mapped through the DATADICT_DATA_TYPE table.
	 */
	private DataDict getDataDictData(Element list) {
		
		DataDict dataDict = new DataDict();
		String name = getAttributeValue(list,"Name");
		String desc = getAttributeValue(list,"Desc");
		String cName = getAttributeValue(list,"CName");
		String baseTypeName = getAttributeValue(list,"BaseTypeName");
		String maxlen = getAttributeValue(list,"MaxLen");
		String dataType = getAttributeValue(list,"DataType");
		String dataDec = getAttributeValue(list,"DataDec");
		String desensitizationType = getAttributeValue(list,"DesensitizationType");//脱敏规则
		String nodeClassName = getAttributeValue(list,"NodeClassName");
		String nodeClassDesc = getAttributeValue(list,"NodeClassDesc");
		
		dataDict.setName(name);
		dataDict.setDesc(desc);
		dataDict.setcName(cName);
		dataDict.setBaseTypeName(baseTypeName);
		dataDict.setMaxLen(Integer.parseInt(maxlen));
		dataDict.setDataType(retValueFromSP("DataType",dataType,SystemParameter.DATADICT_DATA_TYPE,"DATADICT_DATA_TYPE"));
		dataDict.setDataDec(Integer.parseInt(dataDec));
		// The rule is looked up in the pool by DesensitizationType. A name the pool map does not
		// hold sets a null rule.
		dataDict.setDesensitization(resPool.getDesensitizationHashMap().get(desensitizationType));
		dataDict.setNodeClassName(nodeClassName);
		dataDict.setNodeClassDesc(nodeClassDesc);
		
		return dataDict;
	}


	
	@Override
	public void IsStratResPool() throws BaseException {
	
	}

	@Override
	public void init() throws BaseException {
		LoadXmlFile(this.getPathfile());
		loadData();
	}
	
	public void initPlatDataElement() throws BaseException {
		// Reads the classpath resource into doc. Any read or parse failure becomes error 13318,
		// which reports pathfile rather than the resource name.
		try (InputStream is = getClass().getResourceAsStream("/DataDict.xml")) {
			doc = (new SAXReader()).read(is);
			xmlEncoding = doc.getXMLEncoding();
		} catch (Exception e) {
			throw new BaseException("13318", e, new Object[]{pathfile});
		}
		loadData();
	}

	
	@Override
	public void LoadDataToResPool() throws BaseException {
		 // Copies the entries into the pool, overwriting entries with the same name; the refresh
		 // and backup methods below do the same copy.
		 if(dataDictHashMap.size()>0)
			 resPool.getDataDictHashMap().putAll(dataDictHashMap);
	}
	
	@Override
	public void RefDataToResPool() throws BaseException {
		if(dataDictHashMap.size()>0)
			 resPool.getDataDictHashMap().putAll(dataDictHashMap);
	}
	
	@Override
	public void bakDataToResPool() throws BaseException {
		if(dataDictHashMap.size()>0)
			resPool.getDataDictHashMap().putAll(dataDictHashMap);
	}
		
}
