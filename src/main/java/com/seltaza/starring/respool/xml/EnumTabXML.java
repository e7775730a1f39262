/*
 * Reads Enum elements into EnumInfo objects keyed by EnumName, each holding its key/value pairs
 * keyed by Key, and copies them into the resource pool. init parses the file and then loadData
 * walks the chain getEnumTabData, getEnumInfoData, getKvpTabData and getKvpInfoData, one level per
 * element depth. A repeated enum name within this loader, or a repeated key within one enum,
 * raises error 13323. After loading, the kvpHashMap field holds only the pairs of the last enum
 * parsed.
 */
package com.seltaza.starring.respool.xml;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.struct.enu.EnumInfo;
import com.seltaza.starring.struct.enu.Kvp;

import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

/**
 * 枚举类信息XML.
 *
 */
public class EnumTabXML extends LoadFileXML implements LoadXMLInterface, Serializable {

	private static final long serialVersionUID = 1L;
	private  ConcurrentHashMap<String, EnumInfo> enumHashMap = new ConcurrentHashMap<String, EnumInfo>();
	// 最近解析的枚举的键值对Map
	private ConcurrentHashMap<String, Kvp> kvpHashMap = null;

	public EnumTabXML(String filename, ResPool resPool) {
		pathfile = filename;
		this.resPool = resPool;
	}

	/**
	 * 
	 * @param filename
	 * @param resPool
	 * @param sourceFile 源文件信息
	 */
	public EnumTabXML(String filename, ResPool resPool,String sourceFile) {
		pathfile = filename;
		this.resPool = resPool;
		this.sourceFile = sourceFile;
	}
	
	public ConcurrentHashMap<String, EnumInfo> getEnumHashMap() {
		return enumHashMap;
	}

	public void setEnumHashMap(ConcurrentHashMap<String, EnumInfo> enumHashMap) {
		this.enumHashMap = enumHashMap;
	}

	public ConcurrentHashMap<String, Kvp> getKvpHashMap() {
		return kvpHashMap;
	}

	public void setKvpHashMap(ConcurrentHashMap<String, Kvp> kvpHashMap) {
		this.kvpHashMap = kvpHashMap;
	}

	@Override
	public void loadData() {
		Element root = doc.getRootElement();
		getEnumTabData(root);

	}

	private void getEnumTabData(Element list) {
		Iterator<?> iter = list.elementIterator("Enum");
		while (iter.hasNext()) {
			Element node = (Element) iter.next();
			if (node == null) {
				break;
			}
			String name = getAttributeValue(node, "EnumName");
			// Writes every enum name to standard output as it is read.
			System.out.println("EnumName********"+name);
			// The enum, including its pairs, is fully parsed before the duplicate-name check, so a
			// duplicate key inside it raises its error first.
			EnumInfo enu = getEnumInfoData(node);
			// Names are checked only against enums from this loader, not against those already in
			// the pool.
			if (enumHashMap.containsKey(name)) {
				throw new BaseException("13323", new Object[] { pathfile,
						node.getName(), "EnumName",
						name });
			}
			// 设置该文件对应的源文件信息
			enu.setSourceFile(sourceFile);
			enumHashMap.put(name, enu);
		}
	}

	/**
	 * 
	 * @param list Enum节点
	 * @return 枚举信息
	 */
	private EnumInfo getEnumInfoData(Element list) {
		EnumInfo enu = new EnumInfo();
		String enumName = getAttributeValue(list, "EnumName");
		String enumDesc = getAttributeValue(list, "EnumDesc");
		String nodeClassName = getAttributeValue(list,
				"NodeClassName");
		String nodeClassDesc = getAttributeValue(list,
				"NodeClassDesc");
		// An Enum element must have a KvpTab child, because getKvpTabData calls methods on it
		// directly.
		Element KvpTab = list.element("KvpTab");
		enu.setKvpHashMap(getKvpTabData(KvpTab));
		enu.setEnumName(enumName);
		enu.setEnumDesc(enumDesc);
		enu.setNodeClassName(nodeClassName);
		enu.setNodeClassDesc(nodeClassDesc);
		return enu;
	}

	/**
	 * 
	 * @param list KvpTab节点
	 * @return 键值对Map
	 */
	private ConcurrentHashMap<String, Kvp> getKvpTabData(Element list) {
		// A fresh map on each call keeps each enum's pairs separate, even though the same field is
		// reused for the next enum.
		kvpHashMap = new ConcurrentHashMap<String, Kvp>();
		Iterator<?> iter = list.elementIterator("Kvp");
		while (iter.hasNext()) {
			Element node = (Element) iter.next();
			if (node == null) {
				break;
			}
			Kvp kvp = new Kvp();
			String name = getAttributeValue(node, "Key");
			kvp = getKvpInfoData(node);
			// The check runs before put, so the first pair with a given key is never overwritten;
			// the second one raises error 13323 with "key" as the attribute label.
			if (kvpHashMap.containsKey(name)) {
				throw new BaseException("13323", new Object[] { pathfile,
						node.getName(), "key",
						name });
			}
			kvpHashMap.put(name, kvp);
		}
		return kvpHashMap;
	}

	private Kvp getKvpInfoData(Element list) {
		Kvp kvp = new Kvp();
		String key = getAttributeValue(list, "Key");
		String value = getAttributeValue(list, "Value");
		String defaultFlag = getAttributeValue(list,
				"DefaultFlag");
		// DefaultFlag is trimmed and compared with "YES" ignoring case, so " yes " counts as the
		// default pair.
		kvp.setDefaultFlag(defaultFlag.trim().equalsIgnoreCase("YES"));
		kvp.setKey(key);
		kvp.setValue(value);
		return kvp;
	}

	@Override
	public void IsStratResPool() throws BaseException {
	}

	@Override
	public void init() throws BaseException {
		LoadXmlFile(getPathfile());
		loadData();
	}

	@Override
	public void LoadDataToResPool() throws BaseException {
	    // Overwrites pool enums of the same name without a duplicate check.
	    resPool.getEnumHashMap().putAll(enumHashMap);
	}

	/**
	 * Refresh makes no change to the pool.
	 */
	@Override
	public void RefDataToResPool() throws BaseException {

	}

	@Override
	public void bakDataToResPool() throws BaseException {
		// The backup path copies every parsed enum into the pool, the same as the initial load.
		resPool.getEnumHashMap().putAll(enumHashMap);
	}
}
