/*
 * Parses one DTA parameter XML document into a DtaParam and hands it to the resource pool under
 * the owning sub-application. init loads the file at the stored path and then runs loadData.
 * loadData first builds the base DtaParam from the root's attributes and child texts, then adds
 * nodes, error entries, links, compile properties, heartbeat format and, for INPOINT only, service
 * aliases and nexus lists. The finished object is kept in dtaParam; LoadDataToResPool,
 * RefDataToResPool and bakDataToResPool each store that same object on the resource pool's DTA
 * entry for subAppName, and do nothing while it is still null.
 */
package com.seltaza.starring.respool.xml;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dataelem.SimpleDataElemItem;
import com.seltaza.starring.struct.dataelem.SimpleDataElement;
import com.seltaza.starring.struct.dta.CompileProperty;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.ErrTab;
import com.seltaza.starring.struct.dta.FlowBean;
import com.seltaza.starring.struct.dta.HeartbeatFMT;
import com.seltaza.starring.struct.dta.Link;
import com.seltaza.starring.struct.dta.Node;
import com.seltaza.starring.struct.dta.SvcAlias;
import com.seltaza.starring.util.StringTool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

/**
 * 
 *DTA参数描述信息 
 *
 */
public class DtaParmXML extends LoadFileXML implements LoadXMLInterface,Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Result of the last loadData call; it stays null until loadData runs, and each ResPool method
	 * skips its assignment while it is null.
	 */
	private DtaParam dtaParam = null;


	public DtaParmXML() {

	}

	/**
	 * Fills the inherited path, sub-application name and pool fields that init and the ResPool
	 * methods read; sourceFile is left unset here.
	 */
	public DtaParmXML(String pathFile,String subAppNameNew,ResPool resPool) {
		this.pathfile = pathFile;
		this.subAppName=subAppNameNew;
		this.resPool = resPool;
	}

	/**
	 * Same as the three-argument form, and also records sourceFile, which loadData copies onto the
	 * built DtaParam.
	 */
	public DtaParmXML(String pathFile,String subAppNameNew,ResPool resPool,String sourceFile) {
		this.pathfile = pathFile;
		this.subAppName=subAppNameNew;
		this.resPool = resPool;
		this.sourceFile=sourceFile;
	}

	/**
	 * Needs the inherited doc to hold a parsed document already, which init arranges by calling
	 * LoadXmlFile first. The base parameters are built before the tables because the INPOINT
	 * branch at the end reads the converted ConsType from dtaParam.
	 */
	@Override
	public void loadData() {

		Element list = doc.getRootElement();
		List<Node> nodeList = new ArrayList<Node>();
		List<ErrTab> errList = new ArrayList<ErrTab>();
		CompileProperty cp=null;
		HeartbeatFMT hbf=null;
		
		// Builds the base object first; later steps attach their tables to it and read its
		// ConsType.
		dtaParam = getDtaParam(list);
		dtaParam.setSourceFile(sourceFile);
		
		//NodeTab
		Element nodeTab = getSubNodeElement(list, "NodeTab");
		// Each Node child of NodeTab becomes one Node, in document order.
		Iterator<?> nodeIter = nodeTab.elementIterator("Node");
		while(nodeIter.hasNext()) {
			Element node = (Element)nodeIter.next();
			nodeList.add(getNode(node));
		}
		
		//ErrTab
		Element errTab = getSubNodeElement(list, "ErrTab");
		// Each ErrNode child of ErrTab becomes one ErrTab entry, in document order.
		Iterator<?> errIter = errTab.elementIterator("ErrNode");
		while(errIter.hasNext()) {
			Element errNode = (Element)errIter.next();
			errList.add(getErrTab(errNode));
		}
		
		//LinkTab
		Iterator iter = list.elementIterator("LinkTab");
		// LinkTab is optional: the iterator checks that one exists before getSubNodeElement is
		// asked for it, so a file without links leaves the link collection as DtaParam supplies
		// it.
		if (iter.hasNext()) {
			Element linkTab = getSubNodeElement(list, "LinkTab");
			@SuppressWarnings("rawtypes")
			Iterator linkIterator = linkTab.elementIterator("Link");
			while(linkIterator.hasNext()) {
				Element element = (Element) linkIterator.next();
				Link link = getLink(element);
				// Links are stored keyed by their Name attribute.
				dtaParam.getLinkList().put(link.getName(), link);
			}
		}
		
		//CompileProperty
		Element compileProperty = getSubNodeElement(list, "CompileProperty");
		cp = getCompilePro(compileProperty);
		//HeartbeatFMT
		Element heartbeatFMT = getSubNodeElement(list, "HeartbeatFMT");
		hbf = getHeartbFmt(heartbeatFMT);
		
		// The tables are attached only after all of them have been parsed; an exception in an
		// earlier step leaves dtaParam without them.
		dtaParam.setNodeTab(nodeList);
		dtaParam.setErrTab(errList);
		dtaParam.setCompileProperty(cp);	
		dtaParam.setHeartbeatFMT(hbf);
		
		
		// Service aliases and the two nexus lists are read only when the converted ConsType equals
		// the INPOINT constant; other DTAs keep whatever DtaParam holds for them.
		if(dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {
			//SvcAliasTab
			Map<String, SvcAlias> svcAliasMap = new ConcurrentHashMap<>();
			Element svcAliasTab = this.getSubNodeElement(list, "SvcAliasTab");
			
			Iterator<?> svcAliasIt = svcAliasTab.elementIterator("SvcAlias");
			while (svcAliasIt.hasNext()) {
				SvcAlias s = new SvcAlias();
				Element itemNode = (Element) svcAliasIt.next();
				
				String name 	 = itemNode.attributeValue("Name");
				String desc      = itemNode.attributeValue("Desc");
				String alaName   = itemNode.attributeValue("AlaName");
				String dstType   = itemNode.attributeValue("DstType");
				String svcLogic  = itemNode.attributeValue("SvcLogic");
				
				s.setName(name);
				s.setDesc(desc);
				s.setAlaName(alaName);
				// DstType is mapped to a number: exactly "DTA" gives 1, and anything else,
				// including a missing attribute or "dta" in lower case, gives 2.
				s.setDstType(("DTA".equals(dstType)?1:2));
				s.setSvcLogic(svcLogic);
				svcAliasMap.put(name, s);
			}
			
			dtaParam.setSvcAilasMap(svcAliasMap);
			
			//AlaNexusTab
			List<String> alaNexusList = new ArrayList<String>();
			// element returns null when AlaNexusTab is absent, so the list then stays empty rather
			// than null.
			Element alaNexusTab = list.element("AlaNexusTab");
			if(null != alaNexusTab) {
				Iterator<?> alaIt = alaNexusTab.elementIterator("Ala");
				while(alaIt.hasNext()) {
					Element itemNode = (Element) alaIt.next();
					String name = itemNode.attributeValue("Name");
					
					// Names are kept in document order; duplicates and null names are added as
					// they come.
					alaNexusList.add(name);
				}
			}
			dtaParam.setAlaNexusList(alaNexusList);
			
			//DtaNexusTab
			List<String> dtaNexusList = new ArrayList<String>();
			// DtaNexusTab is optional in the same way: an absent table yields an empty list.
			Element dtaNexusTab = list.element("DtaNexusTab");
			if(null != dtaNexusTab) {
				Iterator<?> dtaIt = dtaNexusTab.elementIterator("Dta");
				while(dtaIt.hasNext()) {
					Element itemNode = (Element) dtaIt.next();
					String name = itemNode.attributeValue("Name");
					
					dtaNexusList.add(name);
				}
			}
			dtaParam.setDtaNexusList(dtaNexusList);
		}
	}

	/**
	 * Builds one data-element item from its ItemName, TypeName and TagName attributes, the same
	 * three fields that parseSimpleItem sets for each ItemTab child.
	 */
	private SimpleDataElemItem getItem(Element item) { 
		SimpleDataElemItem simpleDataElemItem = new SimpleDataElemItem();
		String itemName = getAttributeValue(item, "ItemName");
		String typeName = getAttributeValue(item, "TypeName");
		String tagName = getAttributeValue(item, "TagName");
		simpleDataElemItem.setItemName(itemName);
		simpleDataElemItem.setTypeName(typeName);
		simpleDataElemItem.setTagName(tagName);
		return simpleDataElemItem;
	}

	/**
	 * Reads root attributes and named child texts into a new DtaParam. Coded attributes (ConsType,
	 * RoleType, ProtocolType, SaFlag, CnctType) are turned into numbers through retValueFromSP
	 * with the matching SystemParameter table; text fields are stored as read.
	 */
	private DtaParam getDtaParam(Element list) {
		DtaParam dp = new DtaParam();
		String dtaName = getAttributeValue(list, "Name");
		String dtaDesc = getAttributeValue(list, "DTADesc");
		String consType = getAttributeValue(list, "ConsType");
		String roleType = getAttributeValue(list, "RoleType");
		String protocolType = getAttributeValue(list,"ProtocolType");
		String sa_flag = getAttributeValue(list,"SaFlag");
		// After trimming, "yes" in any case gives true; every other value gives false.
		// IsHavePrefix below follows the same rule.
		boolean dBOpen = getAttributeValue(list,"DBOpen").trim().equalsIgnoreCase("yes")?true:false;
		String cnctType = getAttributeValue(list,"CnctType");
		String timeOut = getAttributeValue(list,"TimeOut");
		String errFmt = getAttributeValue(list,"ErrFmt");
		String iPrtcFmt =getAttributeValue(list,"IPrtcFmt");
		String oPrtcFmt =getAttributeValue(list,"OPrtcFmt");
		String iFmt = getAttributeValue(list,"IFmt");
		String oFmt = getAttributeValue(list,"OFmt");
		String maxRevsTms = getAttributeValue(list,"MaxRevsTms");
		String belongDta = getAttributeValue(list,"BelongDta");
		String nameSpace = getAttributeValue(list,"NameSpace");
		Boolean isHavePrefix = getAttributeValue(list,"IsHavePrefix").trim().equalsIgnoreCase("yes")?true:false;
		String nameSpaceNS = getAttributeValue(list,"NameSpaceNS");
		String soapBinding = getAttributeValue(list,"SoapBinding");		
		String encoding = getAttributeValue(list,"EnCoding");
		String temp = getAttributeValue(list,"CreateConTimeOut");
		// CreateConTimeOut defaults to 0 and is parsed only when StringTool.isNullOrEmpty rejects
		// the text; for example "30" gives 30. IntervalTime below works the same way.
		Integer createConTimeOut = 0;
		if(!StringTool.isNullOrEmpty(temp)){
			createConTimeOut = Integer.parseInt(temp);
		}
		
		temp = getAttributeValue(list,"IntervalTime");
		Integer intervalTime = 0;
		if(!StringTool.isNullOrEmpty(temp)){
			intervalTime = Integer.parseInt(temp);
		}
		
		// An empty or missing EnCoding falls back to "UTF-8".
		if(StringTool.isNullOrEmpty(encoding)){
			encoding = "UTF-8";
		}
		
		String fmtSendBegin = toASCII(getAttributeValue(list,"FMTSendBegin"),"FMTSendBegin");
		String fmtRecvBegin = toASCII(getAttributeValue(list,"FMTRecvBegin"),"FMTRecvBegin");
		
		String custExpr = getStringValue(getSubNodeElement(list, "CustExpr"));
		String prioExpr = getStringValue(getSubNodeElement(list, "PrioExpr"));
		String svrIdExpr = getStringValue(getSubNodeElement(list, "SvrIdExpr"));
		String errOpn = getStringValue(getSubNodeElement(list, "ErrOpn"));
		String session = getStringValue(getSubNodeElement(list, "Session"));
		String revsInit = getStringValue(getSubNodeElement(list, "RevsInit"));
		String revsSucc = getStringValue(getSubNodeElement(list, "RevsSucc"));
		String revsFail = getStringValue(getSubNodeElement(list, "RevsFail"));
		String revsCond = getStringValue(getSubNodeElement(list, "RevsCond"));
		String evtInitEnd = getStringValue(getSubNodeElement(list, "EvtInitEnd"));
		String evtTermBegin = getStringValue(getSubNodeElement(list, "EvtTermBegin"));
		String evtIprtcfmtBegin = getStringValue(getSubNodeElement(list, "EvtIprtcfmtBegin"));
		String evtIprtcfmtEnd = getStringValue(getSubNodeElement(list, "EvtIprtcfmtEnd"));
		String evtOprtcfmtBegin = getStringValue(getSubNodeElement(list, "EvtOprtcfmtBegin"));
		String evtOprtcfmtEnd = getStringValue(getSubNodeElement(list, "EvtOprtcfmtEnd"));
		String evtIfmtBegin = getStringValue(getSubNodeElement(list, "EvtIfmtBegin"));
		String evtIfmtEnd = getStringValue(getSubNodeElement(list, "EvtIfmtEnd"));
		String evtOfmtBegin = getStringValue(getSubNodeElement(list, "EvtOfmtBegin"));
		String evtOfmtEnd = getStringValue(getSubNodeElement(list, "EvtOfmtEnd"));
		String evtAcallBegin = getStringValue(getSubNodeElement(list, "EvtAcallBegin"));
		String evtAcallEnd = getStringValue(getSubNodeElement(list, "EvtAcallEnd"));		
		String evtReturnBegin = getStringValue(getSubNodeElement(list, "EvtReturnBegin"));
		String evtReturnEnd = getStringValue(getSubNodeElement(list, "EvtReturnEnd"));	
		String evtConvsvcBegin = getStringValue(getSubNodeElement(list, "EvtConvsvcBegin"));
		String evtConvsvcEnd = getStringValue(getSubNodeElement(list, "EvtConvsvcEnd"));
		
		String evtPfileBegin = getStringValue(getSubNodeElement(list, "EvtPfileBegin"));
		String evtPfileEnd = getStringValue(getSubNodeElement(list, "EvtPfileEnd"));
		String evtBfileBegin = getStringValue(getSubNodeElement(list, "EvtBfileBegin"));
		String evtBfileEnd = getStringValue(getSubNodeElement(list, "EvtBfileEnd"));
		String evtSfileBegin = getStringValue(getSubNodeElement(list, "EvtSfileBegin"));
		String evtSfileEnd = getStringValue(getSubNodeElement(list, "EvtSfileEnd"));
		String evtRfileBegin = getStringValue(getSubNodeElement(list, "EvtRfileBegin"));
		String evtRfileEnd = getStringValue(getSubNodeElement(list, "EvtRfileEnd"));
		
		/**
		 * 处理INPOINT/OUTPOINT DTA 中的InElemItemTab OutElemItemTab ErrElemItemTab
		 */
		if("INPOINT".equalsIgnoreCase(consType) || "OUTPOINT".equalsIgnoreCase(consType)) {
			//DTAPARAM节点的子节点InElemItemTab,OutElemItemTab，ErrElemItemTab
			boolean enable = false;
			
			// Each of the three item tables is read only when its element exists and its Enable
			// attribute is "yes" in any case. Otherwise enable stays false and an empty map is
			// stored, so the getters never return null for these tables.
			Element subNodeElement = getSubNodeElement(list,"InElemItemTab");
			ConcurrentHashMap<String, SimpleDataElement> simpleElemMap = new ConcurrentHashMap<String, SimpleDataElement>();
			if (subNodeElement != null) {
				enable = "yes".equalsIgnoreCase(getAttributeValue(subNodeElement, "Enable")) ? true : false;
				if (enable) {
					simpleElemMap = parseSimpleItem(subNodeElement);
				}
			}
			dp.setInEnable(enable);
			dp.setInElemItemTab(simpleElemMap);
			
			// enable and the map are reset before each table so that OutElemItemTab never inherits
			// the in-table's flag or shares its map object; ErrElemItemTab repeats this.
			subNodeElement = getSubNodeElement(list,	"OutElemItemTab");
			enable = false;
			simpleElemMap = new ConcurrentHashMap<String, SimpleDataElement>();
			if (subNodeElement != null) {
				enable = "yes".equalsIgnoreCase(getAttributeValue(subNodeElement, "Enable")) ? true : false;
				if (enable) {
					simpleElemMap = parseSimpleItem(subNodeElement);
				}
			}
			dp.setOutEnable(enable);
			dp.setOutElemItemTab(simpleElemMap);
			
			subNodeElement = getSubNodeElement(list,"ErrElemItemTab");
			enable = false;
			simpleElemMap = new ConcurrentHashMap<String, SimpleDataElement>();
			if (subNodeElement != null) {
				enable = "yes".equalsIgnoreCase(getAttributeValue(subNodeElement,"Enable")) ? true : false;
				if (enable) {
					simpleElemMap = parseSimpleItem(subNodeElement);
				}
			}
			dp.setErrEnable(enable);
			dp.setErrElemItemTab(simpleElemMap);	
		}
		
		dp.setName(dtaName);
		dp.setdTADesc(dtaDesc);
		// The ConsType check at the top of this block compares the raw text, whereas from here on
		// the numeric code is used. It must be set before the INPOINT test just below.
		dp.setConsType(retValueFromSP("ConsType",consType,SystemParameter.DTAPARM_CONSTYPE,"DTAPARM_CONSTYPE"));
		if(dp.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {
			// EvtSvcCode is read only for INPOINT DTAs; other kinds never get it set.
			String evtSvcCode = getStringValue(getSubNodeElement(list, "EvtSvcCode"));
			dp.setEvtSvcCode(evtSvcCode);
		}
		dp.setRoleType(retValueFromSP("RoleType", roleType, SystemParameter.DTAPARM_ROLETYPE, "DTAPARM_ROLETYPE"));
		dp.setProtocolType(retValueFromSP("ProtocolType",protocolType,SystemParameter.DTAPARAM_PROTOCOLTYPE,"DTAPARAM_PROTOCOLTYPE"));
		
		String isReqExpr = null;
		String isRsp = null;
		// IsReqExpr and IsRsp are read only for the link protocol type; for any other protocol
		// both stay null and are stored as null below.
		if(dp.getProtocolType()==SystemParameter.DTAPARAM_PROTCOLTYPE_LINK){
			isReqExpr = getStringValue(getSubNodeElement(list, "IsReqExpr"));
			isRsp = getStringValue(getSubNodeElement(list, "IsRsp"));
		}
		
		dp.setSaFlag(retValueFromSP("SaFlag",sa_flag,SystemParameter.DTAPARM_SA_FLAG,"DTAPARAM_SA_FLAG"));
		dp.setdBOpen(dBOpen);
		dp.setCnctType(retValueFromSP("CnctType",cnctType,SystemParameter.DTAPARM_CNCTTYPE,"DTAPARM_CNCTTYPE"));
		// TimeOut gets no empty check, unlike CreateConTimeOut, so parseInt needs a decimal
		// integer here or throws NumberFormatException. MaxRevsTms below is parsed the same way.
		dp.setTimeOut(Integer.parseInt(timeOut));
		dp.setErrFmt(errFmt);
		dp.setiPrtcFmt(iPrtcFmt);
		dp.setoPrtcFmt(oPrtcFmt);
		dp.setiFmt(iFmt);
		dp.setoFmt(oFmt);
		dp.setMaxRevsTms(Integer.parseInt(maxRevsTms));
		dp.setBelongDta(belongDta);
		dp.setNameSpace(nameSpace);
		dp.setNameSpaceNS(nameSpaceNS);
		dp.setIsHavePrefix(isHavePrefix);
		dp.setSoapBinding(soapBinding);
		
		dp.setfMTSendBegin(fmtSendBegin);
		dp.setfMTRecvBegin(fmtRecvBegin);
		dp.setCustExpr(custExpr);
		dp.setPrioExpr(prioExpr);
		dp.setSvrIdExpr(svrIdExpr);
		dp.setErrOpn(errOpn);
		dp.setSession(session);
		dp.setRevsInit(revsInit);
		dp.setRevsSucc(revsSucc);
		dp.setRevsFail(revsFail);
		dp.setRevsCond(revsCond);
		dp.setEvtInitEnd(evtInitEnd);
		dp.setEvtTermBegin(evtTermBegin);
		dp.setEvtIprtcfmtBegin(evtIprtcfmtBegin);
		dp.setEvtIprtcfmtEnd(evtIprtcfmtEnd);
		dp.setEvtOprtcfmtBegin(evtOprtcfmtBegin);
		dp.setEvtOprtcfmtEnd(evtOprtcfmtEnd);
		dp.setEvtIfmtBegin(evtIfmtBegin);
		dp.setEvtIfmtEnd(evtIfmtEnd);
		dp.setEvtOfmtBegin(evtOfmtBegin);
		dp.setEvtOfmtEnd(evtOfmtEnd);
		dp.setEvtAcallBegin(evtAcallBegin);
		dp.setEvtAcallEnd(evtAcallEnd);
		dp.setEvtReturnBegin(evtReturnBegin);
		dp.setEvtReturnEnd(evtReturnEnd);
		dp.setEvtConvsvcBegin(evtConvsvcBegin);
		dp.setEvtConvsvcEnd(evtConvsvcEnd);
		dp.setEvtPfileBegin(evtPfileBegin);
		dp.setEvtPfileEnd(evtPfileEnd);
		dp.setEvtBfileBegin(evtBfileBegin);
		dp.setEvtBfileEnd(evtBfileEnd);
		dp.setEvtSfileBegin(evtSfileBegin);
		dp.setEvtSfileEnd(evtSfileEnd);
		dp.setEvtRfileBegin(evtRfileBegin);
		dp.setEvtRfileEnd(evtRfileEnd);
		dp.setEncoding(encoding);
		dp.setCreateConTimeOut(createConTimeOut);
		dp.setIntervalTime(intervalTime);
		dp.setIsRsp(isRsp);
		dp.setIsReqExpr(isReqExpr);
		return dp;
	}

	@SuppressWarnings("rawtypes")
	private ConcurrentHashMap<String,SimpleDataElement> parseSimpleItem(Element childNode) {
		
		ConcurrentHashMap<String,SimpleDataElement>  map = new ConcurrentHashMap<String,SimpleDataElement>();
		// Every child element is taken, whatever its tag name; one without an ItemTab has no items.
		Iterator iter = childNode.elementIterator();
		
		while (iter.hasNext()) {
			Element elem = (Element)iter.next();
			
			SimpleDataElement simpleElem = new SimpleDataElement();	

			String elemName = getAttributeValue(elem, "ElemName");
			simpleElem.setElementName(elemName);
			Element itemTab = getSubNodeElement(elem, "ItemTab");
			// A child without an ItemTab yields a null iterator, which the loop condition treats
			// as no items, so the element is still stored, just empty.
			Iterator elementIterator = itemTab == null ? null : itemTab.elementIterator();
			
			while (elementIterator != null && elementIterator.hasNext()) {
				Element item = (Element)elementIterator.next();
				SimpleDataElemItem simpleElemItem = new SimpleDataElemItem();
				String itemName = getAttributeValue(item, "ItemName");
				String typeName = getAttributeValue(item, "TypeName");
				String tagName = getAttributeValue(item, "TagName");
				simpleElemItem.setItemName(itemName);
				simpleElemItem.setTypeName(typeName);
				simpleElemItem.setTagName(tagName);
				// Items are added under ItemName; how a repeated ItemName is handled depends on
				// addDataElemItem.
				simpleElem.addDataElemItem(itemName, simpleElemItem);
			}
			
			map.put(elemName, simpleElem);
		}
		return map;
	}

	/**
	 * Copies the four heartbeat format names as text and parses HeartbeatFmtTime as an int. That
	 * attribute has no default, so a blank or non-numeric value throws NumberFormatException.
	 * HeartbeatExpr is taken from the child element's text.
	 */
	private HeartbeatFMT getHeartbFmt(Element heartbeatFMT) {
		
		HeartbeatFMT hbf = new HeartbeatFMT();
		String sendHeartbeatFMT = getAttributeValue(heartbeatFMT, "SendHeartbeatFMT");
		String recvHeartbeatFmt = getAttributeValue(heartbeatFMT, "RecvHeartbeatFmt");
		String requestHeartbeatFmt = getAttributeValue(heartbeatFMT, "RequestHeartbeatFmt");
		String responseHeartbeatFmt = getAttributeValue(heartbeatFMT, "ResponseHeartbeatFmt");
		
		String heartbeatFmtTime = getAttributeValue(heartbeatFMT, "HeartbeatFmtTime");
		int heartbeatFmtTimeInt = Integer.parseInt(heartbeatFmtTime);
		String heartbeatExpr = getStringValue(getSubNodeElement(heartbeatFMT, "HeartbeatExpr"));
		
		hbf.setSendHeartbeatFMT(sendHeartbeatFMT);
		hbf.setRecvHeartbeatFmt(recvHeartbeatFmt);
		hbf.setRequestHeartbeatFmt(requestHeartbeatFmt);
		hbf.setResponseHeartbeatFmt(responseHeartbeatFmt);
		hbf.setHeartbeatFmtTime(heartbeatFmtTimeInt);
		hbf.setHeartbeatExpr(heartbeatExpr);
		return hbf;
	}

	/**
	 * Only ComType is converted to a code through retValueFromSP; the seven interface attributes
	 * are stored as the raw attribute text.
	 */
	private CompileProperty getCompilePro(Element compileProperty) {
		CompileProperty cp = new CompileProperty();

		String comType = getAttributeValue(compileProperty, "ComType");
		String dTAInterface = getAttributeValue(compileProperty, "DTAInterface");
		String comInterface = getAttributeValue(compileProperty, "COMInterface");
		String sFMTInterface = getAttributeValue(compileProperty, "SFMTInterface");
		String xFMTInterface = getAttributeValue(compileProperty, "XFMTInterface");
		String jFMTInterface = getAttributeValue(compileProperty, "JFMTInterface");
		String oFMTInterface = getAttributeValue(compileProperty, "OFMTInterface");
		String nFMTInterface = getAttributeValue(compileProperty, "NFMTInterface");
		
		cp.setComType(retValueFromSP("ComType", comType, SystemParameter.DTAPARM_COMTYPE, "DTAPARM_COMTYPE"));
		cp.setdTAInterface(dTAInterface);
		cp.setComInterface(comInterface);
		cp.setsFMTInterface(sFMTInterface);
		cp.setxFMTInterface(xFMTInterface);
		cp.setjFMTInterface(jFMTInterface);
		cp.setoFMTInterface(oFMTInterface);
		cp.setnFMTInterface(nFMTInterface);
		
		return cp;
	}

	/**
	 * Keeps only the Name and Desc attributes of a NodeTab entry.
	 */
	private Node getNode(Element node) {
		Node nodeInfo = new Node();
		String nodeName = getAttributeValue(node, "Name");
		String nodeDesc = getAttributeValue(node, "Desc");
		
		nodeInfo.setDesc(nodeDesc);
		nodeInfo.setName(nodeName);
		return nodeInfo;
	}
	
	/**
	 * ErrCode is converted through the DTAPARM_ERRCODE table, while Desc and the ErrExpr child
	 * text are kept as written.
	 */
	private ErrTab getErrTab(Element errNode) {
		ErrTab errTab = new ErrTab();
		String errCode = getAttributeValue(errNode, "ErrCode");
		String errDesc = getAttributeValue(errNode, "Desc");
		String errExpr = getStringValue(getSubNodeElement(errNode, "ErrExpr"));
		
		errTab.setErrCode(retValueFromSP("ErrCode", errCode, SystemParameter.DTAPARM_ERRCODE, "DTAPARM_ERRCODE"));
		errTab.setDesc(errDesc);
		errTab.setErrExpr(errExpr);
		return errTab;
	}

	/**
	 * Type, ReturnType, WorkMode and SRMode are each converted through their own SystemParameter
	 * table; Name, Desc, LoginSvc and ReturnLink stay as text.
	 */
	private Link getLink(Element element) {
		Link link = new Link();
		String name = getAttributeValue(element, "Name");
		String desc =getAttributeValue(element, "Desc");
		String type =getAttributeValue(element, "Type");
		String loginSvc =getAttributeValue(element, "LoginSvc");
		String returnType =getAttributeValue(element, "ReturnType");
		String workMode =getAttributeValue(element, "WorkMode");
		String srMode =getAttributeValue(element, "SRMode");
		String returnLink =getAttributeValue(element, "ReturnLink");
		
		link.setName(name);
		link.setDesc(desc);
		link.setType(retValueFromSP("LinkType", type, SystemParameter.LINK_TYPE, "DTAPARM_LINKTYPE"));
		link.setLoginSvc(loginSvc);
		link.setReturnType(retValueFromSP("ReturnType", returnType, SystemParameter.LINK_RETURNMODE, "DTAPARM_LINKRETURNTYPE"));
		link.setWorkMode(retValueFromSP("WorkMode", workMode, SystemParameter.LINK_WORKMODE, "DTAPARM_LINKWORKMODE"));
		link.setSrMode(retValueFromSP("SRMode", srMode, SystemParameter.LINK_SRMODE, "DTAPARM_LINKSRMODE"));
		link.setReturnLink(returnLink);
		
		return link;
	}

	/**
	 * Collects the text of each direct "bean" child, in document order, into the FlowBean's list;
	 * an element with no such children gives an empty list.
	 */
	@SuppressWarnings({"unchecked"})
	private FlowBean getFlowBean(Element bean) {
		FlowBean flowBean = new FlowBean();
		List<String> list=new ArrayList<String>();
		Iterator<Element> iterator =bean.elementIterator("bean");
		while (iterator.hasNext()) {
			Element e = iterator.next();
			list.add(e.getStringValue());
		}
		flowBean.setBeanList(list);
		return flowBean;
	}

	@Override
	public void IsStratResPool() throws BaseException {

	}

	/**
	 * Order matters: LoadXmlFile must run before loadData, which reads the document that
	 * LoadXmlFile is given the path of.
	 */
	@Override
	public void init() throws BaseException {
		LoadXmlFile(this.getPathfile());
		this.loadData();
	}

	/**
	 * Stores the parsed DtaParam on the DTA already registered under subAppName in the pool, so
	 * that entry must exist before this is called.
	 */
	@Override
	public void LoadDataToResPool() throws BaseException {
		if (dtaParam != null) {
			resPool.getDtaHashMap().get(this.subAppName).setDtaParm(this.dtaParam);
		}
	}

	/**
	 * Performs the same assignment as LoadDataToResPool, replacing the DTA's parameters with the
	 * latest parsed object.
	 */
	@Override
	public void RefDataToResPool() throws BaseException {
		if (dtaParam != null) {
			resPool.getDtaHashMap().get(this.subAppName).setDtaParm(this.dtaParam);
		}
	}

	/**
	 * Identical assignment again: the current dtaParam replaces whatever the DTA under subAppName
	 * held.
	 */
	@Override
	public void bakDataToResPool() throws BaseException {
		if (dtaParam != null) {
			resPool.getDtaHashMap().get(this.subAppName).setDtaParm(this.dtaParam);
		}
	}
}
