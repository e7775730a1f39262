/*
 * Parses a service-dependency file with dom4j into SvcDepend records and attaches them to the
 * subsystem named by subAppName. The root element's SrcType and SrcName are shared by every
 * record. Each SvcDepend child contributes its SrcSvcName, and each Item beneath its ItemList
 * becomes one record with its own destination and service. init must run before the pool methods,
 * which copy the map into the matching ALA entry when one exists and otherwise into the DTA entry.
 */
package com.seltaza.starring.respool.xml;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.svcdepend.SvcDepend;

import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

/**
 * svcdepend.xml文件映射
 */
public class SvcDependXML extends LoadFileXML implements LoadXMLInterface, Serializable {

	/**
	 * Stays null until loadData runs, so the pool methods do nothing if init was never called.
	 */
	private ConcurrentHashMap<String, SvcDepend> svcDependMap;

	/**
	 * @param file 文件名
	 * @param subappname 子系统名
	 * @param resPool 资源池
	 */
	public SvcDependXML(String file, String subappname, ResPool resPool) {
		pathfile = file;
		subAppName = subappname;
		this.resPool = resPool;
	}
	
	/**
	 * @param file 文件名
	 * @param subappname 子系统名
	 * @param resPool 资源池
	 * @param sourceFile 来源文件
	 */
	public SvcDependXML(String file, String subappname, ResPool resPool, String sourceFile) {
		pathfile = file;
		subAppName = subappname;
		this.resPool = resPool;
		this.sourceFile = sourceFile;
	}

	/**
	 * 没有内容
	 */
	@Override
	public void IsStratResPool() throws BaseException {

	}

	/**
	 * 使用dom4j加载文档
	 */
	@Override
	public void init() throws BaseException {
		LoadXmlFile(getPathfile());
		loadData();
	}

	/**
	 * 解析服务依赖，以源名+源服务名+目标名+服务名作为键
	 */
	@Override
	public void loadData() {
		Element list = doc.getRootElement();
		String srcType = list.attributeValue("SrcType");
		String srcName = list.attributeValue("SrcName");
		Iterator<?> svcDependList = list.elementIterator("SvcDepend");
		// A fresh map is created on each call, so parsing again discards earlier results instead
		// of merging with them.
		svcDependMap = new ConcurrentHashMap<String, SvcDepend>();
		while (svcDependList.hasNext()) {
			SvcDepend svcDepend;
			Element svcDependNode = (Element) svcDependList.next();
			String srcSvcName = svcDependNode.attributeValue("SrcSvcName");
			// Each SvcDepend element needs an ItemList child, because dom4j's element returns null
			// when it is absent.
			Element element = svcDependNode.element("ItemList");
			Iterator<?> itemList = element.elementIterator("Item");
			while (itemList.hasNext()) {
				svcDepend = new SvcDepend();
				svcDepend.setSrcType(srcType);
				svcDepend.setSrcName(srcName);
				svcDepend.setSrcSvcName(srcSvcName);
				Element ItemNode = (Element) itemList.next();
				String destType = ItemNode.attributeValue("DestType");
				String destName = ItemNode.attributeValue("DestName");
				String svcName = ItemNode.attributeValue("SvcName");
				svcDepend.setDestType(destType);
				svcDepend.setDestName(destName);
				svcDepend.setSvcName(svcName);
				svcDepend.setSourceFile(sourceFile);
				// The key is plain concatenation, e.g. A, S1, B and S2 give "AS1BS2". The types
				// are not part of it, and a repeated key replaces the earlier record without
				// error.
				svcDependMap.put(srcName + srcSvcName + destName + svcName, svcDepend);
			}
		}
	}

	/**
	 * 加入资源池
	 */
	@Override
	public void LoadDataToResPool() throws BaseException {
		if( svcDependMap != null && svcDependMap.size() >0 ) {
			// An ALA registered under subAppName takes precedence over a DTA of the same name.
			if (resPool.getAlaHashMap().get(subAppName) != null) {
				resPool.getAlaHashMap().get(subAppName).getSvcDependMap().putAll(svcDependMap);
			} else {
				resPool.getDtaHashMap().get(subAppName).getSvcDependMap().putAll(svcDependMap);
			}
		}
	}

	/**
	 * 重新加入资源池
	 */
	@Override
	public void RefDataToResPool() throws BaseException {
		if( svcDependMap != null && svcDependMap.size() >0 ) {
			if (resPool.getAlaHashMap().get(subAppName) != null) {
				resPool.getAlaHashMap().get(subAppName).getSvcDependMap().putAll(svcDependMap);
			} else {
				resPool.getDtaHashMap().get(subAppName).getSvcDependMap().putAll(svcDependMap);
			}
		}
	}

	/**
	 * 加入资源池，ALA和DTA都不存在时忽略
	 */
	@Override
	public void bakDataToResPool() throws BaseException {
		if( svcDependMap != null && svcDependMap.size() >0 ) {
			// Both lookups are null-checked here, unlike the two methods above, so a subsystem
			// with neither entry is skipped.
			ALA ala = resPool.getAlaHashMap().get(subAppName);
			DTA dta = resPool.getDtaHashMap().get(subAppName);
			if (ala != null) {
				ala.getSvcDependMap().putAll(svcDependMap);
			} else if(dta != null) {
				dta.getSvcDependMap().putAll(svcDependMap);
			}
		}
	}
}
