/*
 * Parses the out-service definitions of one sub-application's XML file into OutService objects
 * keyed by SvcName, and hands them to that sub-application's DTA in the ResPool. init reads
 * pathfile and runs loadData. Each OutService element is filled by parseService, which reads its
 * optional InElemItemTab and OutElemItemTab through parseSimpleItem. The three ...ToResPool
 * methods look up the DTA by subAppName. Two of them pass the whole map to setOutServiceMap, while
 * bakDataToResPool adds its entries to the DTA's existing map.
 */
package com.seltaza.starring.respool.xml;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.struct.dataelem.SimpleDataElemItem;
import com.seltaza.starring.struct.dataelem.SimpleDataElement;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.service.OutService;

import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

public class OutServiceXML extends LoadFileXML implements LoadXMLInterface,
		Serializable {

	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Filled by loadData and never cleared here, so it gathers every service this instance has
	 * read.
	 */
	private ConcurrentHashMap<String, OutService> srvHashMap = new ConcurrentHashMap<String, OutService>();

	public OutServiceXML() {
		
	}
	/**
	 * pathfile, subAppName and resPool must be set before init and the pool methods run; the
	 * no-argument constructor leaves them at their defaults.
	 */
	public OutServiceXML(String pathFile,String subAppNameNew,ResPool resPool) {
		this.pathfile = pathFile;
		this.subAppName = subAppNameNew;
		this.resPool = resPool;
	}
	
	/**
	 * sourceFile is stamped on every OutService this loader builds.
	 */
	public OutServiceXML(String pathFile,String subAppNameNew,ResPool resPool,String sourceFile) {
		this.pathfile = pathFile;
		this.subAppName = subAppNameNew;
		this.resPool = resPool;
		this.sourceFile = sourceFile;
	}

	/**
	 * loadData
	 * 
	 * @see com.seltaza.starring.respool.xml.LoadFileXML#loadData()
	 */
	@Override
	public void loadData() {
		Element list = doc.getRootElement();
		for (Iterator<?> svrIter = list.elementIterator("OutService"); svrIter
				.hasNext();) {
			OutService service = new OutService();
			Element svrNode = (Element) svrIter.next();
			String svcName = this.getAttributeValue(svrNode, "SvcName");
			// The service is parsed before the duplicate check. A repeated SvcName therefore
			// throws BaseException 13323 only after its body has been read, and the first service
			// with that name stays in the map.
			parseService(svrNode, service);
			service.setSvcName(svcName);
			if(srvHashMap.containsKey(svcName)){
				throw new BaseException("13323",new Object[]{pathfile,svrNode.getName(),"Name",svcName});
			}
			service.setSourceFile(sourceFile);
			this.srvHashMap.put(svcName, service);
		}

	}

	/**
	 * 
	 * <br>params service:out service <br>return
	 */
	private void parseService(Element svrNode, OutService service) {
		// A tab is read only when its Enable attribute equals yes in any letter case. Enable="YES"
		// gives true and a filled map, while a missing tab or Enable="no" gives false and an empty
		// map, never null.
		boolean enable = false;
		
		// parse InElemItemTab
		Element subNodeElement = this.getSubNodeElement(svrNode, "InElemItemTab");
		ConcurrentHashMap<String, SimpleDataElement> simpleElemMap = new ConcurrentHashMap<String, SimpleDataElement>();
		if(subNodeElement != null){
			enable = "yes".equalsIgnoreCase(this.getAttributeValue(subNodeElement, "Enable"));
			if(enable){
				simpleElemMap = parseSimpleItem(subNodeElement);
			}
		}
		service.setInEnable(enable);
		service.setInElemItemTabMap(simpleElemMap);
		
		// parse OutElemItemTab
		subNodeElement = this.getSubNodeElement(svrNode, "OutElemItemTab");
		simpleElemMap = new ConcurrentHashMap<String, SimpleDataElement>();
		// Both enable and the map are reset, so the result for the in tab does not carry over to
		// the out tab.
		enable = false;
		if(subNodeElement != null){
			enable = "yes".equalsIgnoreCase(this.getAttributeValue(subNodeElement, "Enable"));
			if(enable){
				simpleElemMap = parseSimpleItem(subNodeElement);
			}
		}
		service.setOutEnable(enable);
		service.setOutElemItemTabMap(simpleElemMap);
	}
	/**
	 * 
	 * <br>params childNode <br>return
	 */
	private ConcurrentHashMap<String, SimpleDataElement> parseSimpleItem(Element childNode) {
		ConcurrentHashMap<String, SimpleDataElement> map = new ConcurrentHashMap<String, SimpleDataElement>();
		// Every child of the tab is read as a data element, whatever its tag. A child without an
		// ItemTab child has no items. A repeated ElemName replaces the earlier entry.
		for (Iterator<?> iter = childNode.elementIterator(); iter.hasNext();) {
			Element elem = (Element) iter.next();
			SimpleDataElement simpleElem = new SimpleDataElement();
			String elemName = this.getAttributeValue(elem, "ElemName");
			simpleElem.setElementName(elemName);
			Element itemTab = this.getSubNodeElement(elem, "ItemTab");
			for (Iterator<?> elementIterator = itemTab == null ? null : itemTab.elementIterator(); elementIterator != null
					&& elementIterator.hasNext();) {
				Element item = (Element) elementIterator.next();
				SimpleDataElemItem simpleElemItem = new SimpleDataElemItem();
				String itemName = this.getAttributeValue(item, "ItemName");
				String typeName = this.getAttributeValue(item,"TypeName");
				String tagName=this.getAttributeValue(item,"TagName");
				simpleElemItem.setItemName(itemName);
				simpleElemItem.setTypeName(typeName);
				simpleElemItem.setTagName(tagName);
				// Items are keyed by ItemName within their element.
				simpleElem.addDataElemItem(itemName, simpleElemItem);
			}
			map.put(elemName, simpleElem);
		}
		return map;
	}

	/**
	 * IsStratResPool
	 * 
	 * @see com.seltaza.starring.respool.xml.LoadXMLInterface#IsStratResPool()
	 */
	@Override
	public void IsStratResPool() throws BaseException {
	}

	/**
	 * init
	 * 
	 * @see com.seltaza.starring.respool.xml.LoadXMLInterface#init()
	 */
	@Override
	public void init() throws BaseException {
		this.LoadXmlFile(this.getPathfile());
		this.loadData();
	}

	/**
	 * LoadDataToResPool
	 * 
	 * @see com.seltaza.starring.respool.xml.LoadXMLInterface#LoadDataToResPool()
	 */
	@Override
	public void LoadDataToResPool() throws BaseException {
		// An empty map leaves the DTA untouched; otherwise the DTA found under subAppName receives
		// srvHashMap through setOutServiceMap.
		if (this.srvHashMap.size() > 0) {
			DTA dta = this.resPool.getDtaHashMap()
					.get(this.subAppName);
			dta.setOutServiceMap(srvHashMap);
		}
	}

	/**
	 * RefDataToResPool
	 * 
	 * @see com.seltaza.starring.respool.xml.LoadXMLInterface#RefDataToResPool()
	 */
	@Override
	public void RefDataToResPool() throws BaseException {
		if (this.srvHashMap.size() > 0) {
			DTA dta = this.resPool.getDtaHashMap()
					.get(this.subAppName);
			dta.setOutServiceMap(srvHashMap);
		}

	}

	/**
	 * bakDataToResPool
	 * 
	 * @see com.seltaza.starring.respool.xml.LoadXMLInterface#bakDataToResPool()
	 */
	@Override
	public void bakDataToResPool() throws BaseException {
		if (this.srvHashMap.size() > 0) {
			DTA dta = this.resPool.getDtaHashMap()
					.get(this.subAppName);
			// Merges instead of replacing: the DTA's services with other names stay, and a name
			// present in both takes the newly parsed service.
			dta.getOutServiceMap().putAll(srvHashMap);
		}
	}
}
