/*
 * Reads FactoryConf elements, each with a Name attribute and a FactoryClass child whose text is
 * the class name, into FactoryConf objects keyed by name. init parses the file and then runs
 * loadData, which raises error 13323 if a name repeats within the file. The initial load passes
 * the pool's factory map and the local map to isSameName before merging, while refresh and backup
 * merge directly, so entries with the same name are replaced.
 */
package com.seltaza.starring.respool.xml;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.struct.factory.FactoryConf;
import com.seltaza.starring.struct.format.Format;

import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

/**
 * 构造类信息XML.
 *
 */
public class FactoryXML extends LoadFileXML implements LoadXMLInterface, Serializable {

	private static final long serialVersionUID = 1L;
	private ConcurrentHashMap<String,FactoryConf> factoryMap = new ConcurrentHashMap<String,FactoryConf>();
	
	public FactoryXML(String fileName) {
		pathfile = fileName;
	}

	public FactoryXML(String fileName, String subAppNameNew, ResPool resPool) {
		pathfile = fileName;
		subAppName = subAppNameNew;
		this.resPool = resPool;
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
	public void loadData() {
		Element list = doc.getRootElement();
		Iterator<?> iter = list.elementIterator("FactoryConf");
		while (iter.hasNext()) {
			Element node = (Element) iter.next();
			if (node == null) {
				break;
			}
			new Format();
			String name = getAttributeValue(node, "Name");
			// The class name is the text of the FactoryClass child.
			String factoryClass = getStringValue(getSubNodeElement(node,
					"FactoryClass"));
			FactoryConf conf = new FactoryConf();
			conf.setName(name);
			conf.setFactoryClass(factoryClass);
			// The duplicate check covers only this file's entries; the first definition stays and
			// the second raises the error.
			if (factoryMap.containsKey(name)) {
				throw new BaseException("13323", new Object[] { pathfile,node.getName(), "Name", name });
			}
			factoryMap.put(name, conf);
		}
	}

	@Override
	public void LoadDataToResPool() throws BaseException {
		if (factoryMap.size() > 0) {
			// Runs before putAll, so isSameName sees the pool as it was before this file's entries
			// were added.
			isSameName(resPool.getFactoryHashMap(), factoryMap);
			resPool.getFactoryHashMap().putAll(
					factoryMap);
		}
	}

	@Override
	public void RefDataToResPool() throws BaseException {
		// 将刷新的信息替换到资源池中
		if (factoryMap.size() > 0) {
			resPool.getFactoryHashMap().putAll(
					factoryMap);
		}
	}

	@Override
	public void bakDataToResPool() throws BaseException {
		if (factoryMap.size() > 0) {
			resPool.getFactoryHashMap().putAll(
					factoryMap);
		}
	}
}
