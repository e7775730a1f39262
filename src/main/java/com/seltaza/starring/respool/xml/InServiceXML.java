/*
 * Reads the in-service XML file into a map from service name to InService, each carrying an input
 * and an output element table, and hands that map to the DTA stored in the resource pool under
 * subAppName. init must run first: it validates and trims the path, parses the file into doc, then
 * loadData walks every InService child of the root. Both LoadDataToResPool and RefDataToResPool
 * set the parsed map on that DTA, while bakDataToResPool merges it into the DTA's existing map.
 */
package com.seltaza.starring.respool.xml;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.struct.dataelem.SimpleDataElemItem;
import com.seltaza.starring.struct.dataelem.SimpleDataElement;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.service.InService;

import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

/**
 * 解析InService.xml
 *
 */
public class InServiceXML  extends LoadFileXML implements LoadXMLInterface, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by SvcName and filled only by loadData; a name seen twice stops loading with an
	 * exception.
	 */
	private ConcurrentHashMap<String,InService> srvHashMap = new ConcurrentHashMap<String,InService>();
	
	public InServiceXML() {
		super();
	}

	public InServiceXML(String pathFile, String subAppNameNew, ResPool resPool) {
		super();
		this.pathfile = pathFile;
		this.subAppName = subAppNameNew;
		this.resPool=resPool;
	}
	
	/**
	 * sourceFile is stamped on every parsed service; with the other constructors it stays null.
	 */
	public InServiceXML(String pathFile, String subAppNameNew, ResPool resPool,String sourceFile) {
		super();
		this.pathfile = pathFile;
		this.subAppName = subAppNameNew;
		this.resPool=resPool;
		this.sourceFile=sourceFile;
	}
	
	@Override
	public void loadData() {
		// doc is set by LoadXmlFile, so this must run after it, as init does.
		Element list = doc.getRootElement();   //获得根节点
		Iterator<?> svrIter = list.elementIterator("InService");
		
		while(svrIter.hasNext()) {
			InService service = new InService();          //new一个入口服务类
			//获取<InService>标签之间的数据 
			Element svrNode = (Element)svrIter.next();
			//获取svrname属性值
			String svcName = getAttributeValue(svrNode, "SvcName");
			this.parseService(svrNode, service);
			service.setSvcName(svcName);
			
			//判断名称是否重复
			if(this.srvHashMap.containsKey(svcName)){
				// The exception carries the file path, element name, "Name" and the repeated
				// value; services parsed before it stay in the map.
				throw new BaseException("13323",new Object[]{this.pathfile,svrNode.getName(),"Name",svcName});
			}
			//设置来源文件
			service.setSourceFile(this.sourceFile);
			//将入口服务放到map中
			this.srvHashMap.put(svcName, service); 
		}
	}
	
	/**
	 * Each table is parsed only when present and its Enable attribute equals "yes" ignoring case,
	 * so Enable="YES" loads the items but Enable="true" leaves the flag false; either way the
	 * service gets a non-null, possibly empty map.
	 */
	private void parseService(Element svrNode,InService service){
		Element subNodeElement=null;
		
		boolean enable = false ;
		subNodeElement = this.getSubNodeElement(svrNode, "InElemItemTab");
		ConcurrentHashMap<String, SimpleDataElement> simpleElemMap = new ConcurrentHashMap<String,SimpleDataElement>();
		if(subNodeElement!=null){
			enable = "yes".equalsIgnoreCase(getAttributeValue(subNodeElement,"Enable"));
			if(enable){
				simpleElemMap = this.parseSimpleItem(subNodeElement);
			}
		}
		service.setInEnable(enable);
		service.setInElemList(simpleElemMap);
		
		//获取出口map集合
		subNodeElement = this.getSubNodeElement(svrNode, "OutElemItemTab");
		// Both the map and the flag are reset so the output side does not inherit the input
		// table's result.
		simpleElemMap = new ConcurrentHashMap<String,SimpleDataElement>();
		enable = false;
		if(subNodeElement!=null){
			enable = "yes".equalsIgnoreCase(getAttributeValue(subNodeElement,"Enable"));
			if(enable){
				simpleElemMap = this.parseSimpleItem(subNodeElement);
			}
		}
		service.setOutEnable(enable);
		service.setOutElemList(simpleElemMap);
	}
	/**
	 * 解析XML配置文件元素和项目
	 * @param childNode  XML中<InElemItemTab> 或 <OutElemItemTab>标签的数据
	 * @return  解析返回ConcurrentHashMap<String, SimpleDataElement>
	 */
	private ConcurrentHashMap<String, SimpleDataElement> parseSimpleItem(Element childNode){
		Element elem;                                                                                //元素定义
		Element item;                                                                                    //项目定义
		
		//childNode是<InElemItemTab>或<OutElemItemTab>  labelNode是<ItemTab>
		
		SimpleDataElement simpleElem;                                                                    //简单元素
		
		SimpleDataElemItem simpleElemItem;                                                               //简单元素项目
		
		Element labelNode;
		
		String elemName; //元素名称
		
		String itemName; //名称
		String typeName; //数据类型名称
		String tagName;  //标签

		ConcurrentHashMap<String,SimpleDataElement> map = new ConcurrentHashMap<String,SimpleDataElement>();
		// Every direct child is taken as an element definition whatever its tag, such as Array or
		// Element.
		Iterator iter = childNode.elementIterator();  //获取到<InElemItemTab  <OutElemItemTab 下一级的标签数据，即<Array   ，<Element 

		while(iter.hasNext()) {
			elem = (Element)iter.next();
			simpleElem = new SimpleDataElement();
			
			elemName = this.getAttributeValue(elem, "ElemName");
			simpleElem.setElementName(elemName);                                     //为simpleElem设置元素名称
			
			// An element without ItemTab yields an empty SimpleDataElement; with several ItemTab
			// nodes only the last is read.
			labelNode = this.getSubNodeElement(elem, "ItemTab");            
			Iterator elementIterator = labelNode == null ? null : labelNode.elementIterator();
			while(elementIterator != null && elementIterator.hasNext()) {
				item = (Element)elementIterator.next();
				simpleElemItem = new SimpleDataElemItem();
				
				itemName = this.getAttributeValue(item, "ItemName");
				typeName = this.getAttributeValue(item, "TypeName");
				tagName = this.getAttributeValue(item, "TagName");
	
				simpleElemItem.setItemName(itemName);
				simpleElemItem.setTypeName(typeName);
				simpleElemItem.setTagName(tagName);
				
				simpleElem.addDataElemItem(itemName, simpleElemItem);                        //调用SimpleDataElement类的方法，将项目名称和项目对象添加到Map中
				
			}
			// A repeated ElemName replaces the earlier entry, so the last definition wins.
			map.put(elemName, simpleElem);                       //将元素名称和元素对象添加到Map中
		}
		return map;
	}

	@Override
	public void IsStratResPool() throws BaseException {
		
	}

	@Override
	public void init() throws BaseException {
		// getPathfile throws before parsing when the path is empty or the file does not exist.
		this.LoadXmlFile(this.getPathfile());
		this.loadData();
	}

	@Override
	public void LoadDataToResPool() throws BaseException {
		// With no services parsed the DTA is left untouched; the pool must already hold a DTA
		// under subAppName.
		if(srvHashMap.size() > 0) {
			this.resPool.getDtaHashMap().get(this.subAppName).setInServiceMap(srvHashMap);
		}
	}
	/**
	 * 将解析出的入口服务设置到对应DTA中
	 */
	@Override
	public void RefDataToResPool() throws BaseException {
		if(srvHashMap.size() > 0) {
			this.resPool.getDtaHashMap().get(this.subAppName).setInServiceMap(srvHashMap);
		}
	}

	@Override
	public void bakDataToResPool() throws BaseException {
		if(srvHashMap.size() > 0) {
			// Merges instead of replacing: services with the same name are overwritten and the
			// others already in the DTA are kept.
			this.resPool.getDtaHashMap().get(this.subAppName).getInServiceMap().putAll(srvHashMap);
		}
	}
	
}
