/*
 * Collects the bean elements under an XML file's root into CustomBean records keyed by id and
 * merges them into the resource pool's custom-bean map. init loads the document and runs loadData.
 * The three pool methods each copy the same local map.
 */
package com.seltaza.starring.respool.xml;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.struct.bean.CustomBean;

import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

public class CustomBeanXML extends LoadFileXML implements LoadXMLInterface,Serializable {

	private static final long serialVersionUID = 5781778359451626167L;
	private ConcurrentHashMap<String, CustomBean> custBeanHashMap = new ConcurrentHashMap<String, CustomBean>();
	
	
	
	/**
	 * The no-argument constructor sets no path or pool, so those inherited fields must be set some
	 * other way before init and the pool methods run.
	 */
	public CustomBeanXML(){
		
	}

	public CustomBeanXML(String pathFile, ResPool resPool,String sourceFile) {
		this.pathfile = pathFile;
		this.resPool = resPool;
		this.sourceFile = sourceFile;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void loadData() {
		
		// 获取根节点
		Element list = doc.getRootElement(); 
		Iterator<?> beanIter = list.elementIterator("bean");
		while(beanIter.hasNext()){
			CustomBean customBean = new CustomBean();
			Element  beanNode = (Element)beanIter.next();
			String  beanId  = getAttributeValue(beanNode,"id");
		    String  beanClass =getAttributeValue(beanNode, "class");
		    String beanName = getAttributeValue(beanNode, "name");
		    
		    customBean.setId(beanId);
		    customBean.setName(beanName);
		    customBean.setBeanClass(beanClass);
		    // An id already seen in this file throws BaseException 13323. The message parameters
		    // label the attribute as Name even though the key is the id attribute.
		    if(custBeanHashMap.containsKey(beanId)){
				throw new BaseException("13323", new Object[] { pathfile, beanNode.getName(), "Name", beanId });
			}
		    customBean.setSourceFile(sourceFile);
		    
		    
		    custBeanHashMap.put(beanId, customBean);
		}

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

		// Entries already in the pool with the same id are overwritten; an empty map skips the
		// copy.
		if(custBeanHashMap.size() > 0){
			resPool.getCustomBeanHashMap().putAll(custBeanHashMap);
		}

	}

	@Override
	public void RefDataToResPool() throws BaseException {
		if(custBeanHashMap.size() > 0){
			resPool.getCustomBeanHashMap().putAll(custBeanHashMap);
		}
		
	}

	@Override
	public void bakDataToResPool() throws BaseException {
		if(custBeanHashMap.size()> 0){
			resPool.getCustomBeanHashMap().putAll(custBeanHashMap);
		}
		
	}

}
