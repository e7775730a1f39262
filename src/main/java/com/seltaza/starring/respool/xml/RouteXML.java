/*
 * Parses the routing rules of one sub-application's XML file and sorts them into a request list
 * and a response list for that sub-application's DTA. init reads pathfile and runs loadData.
 * loadData turns each Rule under RuleTab into a Route through getRoute and attaches the Entrance
 * objects that getEntrance builds from the rule's EntranceTab. A RuleID used twice in one file
 * stops the load with BaseException 13323. LoadDataToResPool and RefDataToResPool hand each
 * non-empty list to the DTA, while bakDataToResPool edits the DTA's lists so that newly loaded
 * rules replace older rules with the same RuleID.
 */
package com.seltaza.starring.respool.xml;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.route.Entrance;
import com.seltaza.starring.struct.route.Route;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class RouteXML extends LoadFileXML implements LoadXMLInterface,
		Serializable {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Both lists grow with each loadData call, and this class never clears them.
	 */
	private ArrayList<Route> reqRoutList = new ArrayList<Route>();
	private ArrayList<Route> rspRoutList = new ArrayList<Route>();

	public RouteXML() {
		
	}
	public RouteXML(String pathFile,String subAppNameNew,ResPool resPool) {
		this.pathfile = pathFile;
		this.subAppName = subAppNameNew;
		this.resPool = resPool;
	}
	
	/**
	 * sourceFile is stamped on every Route built here.
	 */
	public RouteXML(String pathFile,String subAppNameNew,ResPool resPool,String sourceFile) {
		this.pathfile = pathFile;
		this.subAppName = subAppNameNew;
		this.resPool = resPool;
		this.sourceFile = sourceFile;
	}

	/**
	 * 
	 * intro parse Route config
	 * 
	 * @see com.seltaza.starring.respool.xml.LoadFileXML#loadData()
	 */
	@Override
	public void loadData() {

		Element list = doc.getRootElement();

		Route route = null;
		Element ruleTab = this.getSubNodeElement(list, "RuleTab");
		// 组装EntranceTab
		ArrayList<Entrance> entrList = null;
		// Holds the RuleIDs already seen in this file. Both branches below add the ID, so the
		// check amounts to throwing when the ID is already present.
		List<String> ruleIDList = new ArrayList<String>();
		
		for(Iterator<?> iter = ruleTab.elementIterator("Rule") ; iter.hasNext() ; ){
			// A fresh list per rule gives each Route its own entrances.
			entrList = new ArrayList<Entrance>();
			entrList.clear();
			Element ruleNode = (Element) iter.next();
			String ruleID = this.getAttributeValue(ruleNode, "RuleID");
			if(ruleIDList.size() > 0){
				if(ruleIDList.contains(ruleID)){
					throw new BaseException("13323",new Object[]{pathfile,ruleNode.getName(),"RuleID",ruleID});
				}else{
					ruleIDList.add(ruleID);
				}
			}else{
				ruleIDList.add(ruleID);
			}
			
			route =  getRoute(ruleNode);
			route.setSourceFile(sourceFile);
			route.setRuleID(ruleID);
			
			Element entranceTab = this.getSubNodeElement(ruleNode, "EntranceTab");
			// Entrances are kept in document order.
			for(Iterator<?> entrIter = entranceTab.elementIterator("Entrance"); entrIter.hasNext() ; ){

				Element entrance = (Element) entrIter.next();
				
				entrList.add(getEntrance(entrance));
			}
			route.setEntranceTab(entrList);
			// 规则类型1放入请求路由表，其余放入响应路由表
			if(route.getRuleType() == SystemParameter.ROUTE_RULE_REQUEST)
				reqRoutList.add(route);
			else
				rspRoutList.add(route);
		}
	}
	
	/**
	 * 
	 * @param ruleNode
	 * @return
	 */
	private Route getRoute(Element ruleNode){
		
		Route route = new Route();
		
		// The RuleType text is resolved to an int with SystemParameter.ROUTE_RULETYPE; that int
		// later decides which list the route joins.
		String ruleType = this.getAttributeValue(ruleNode, "RuleType");
		
		Element nodeClass = this.getSubNodeElement(ruleNode , "NodeClass");
		String nodeClassName = this.getAttributeValue(nodeClass, "Name");
		String nodeClassDesc = this.getAttributeValue(nodeClass, "Desc");
		
		// SvcExpr and RouteExpr come from the text bodies of child elements, not from attributes.
		String svcExpr = this.getStringValue(this.getSubNodeElement(ruleNode , "SvcExpr"));
		String routeExpr = this.getStringValue(this.getSubNodeElement(ruleNode , "RouteExpr"));
		
		route.setRuleType(this.retValueFromSP("RuleType", ruleType , 
				SystemParameter.ROUTE_RULETYPE,"ROUTE_RULETYPE"));
		route.setNodeClassName(nodeClassName);
		route.setNodeClassDesc(nodeClassDesc);
		route.setSvcExpr(svcExpr);
		route.setRouteExpr(routeExpr);
		
		return route;
	}
	
	/**
	 * 
	 * @param entrance
	 * @return
	 */
	private Entrance getEntrance(Element entrance){
		
		Entrance entr = new Entrance();
		
		String entrDesc = this.getAttributeValue(entrance, "Desc");
		// Respond is true only for yes after trimming, and the match is case-sensitive: " yes "
		// gives true, while "Yes" gives false.
		boolean respond = this.getAttributeValue(entrance, "Respond").trim().equals("yes");
		String destination = this.getAttributeValue(entrance, "Destination");
		String dstType = this.getAttributeValue(entrance, "DstType");
		String svcName = this.getAttributeValue(entrance, "SvcName");
		String nodeName = this.getAttributeValue(entrance, "NodeName");
		String expr = this.getStringValue(this.getSubNodeElement(entrance, "Expr"));
		
		entr.setDesc(entrDesc);
		entr.setRespond(respond);
		entr.setDestination(destination);
		entr.setDstType(this.retValueFromSP("DstType", dstType,
				SystemParameter.ROUTE_ENTR_DSTTYPE,"ROUTE_ENTR_DSTTYPE"));
		entr.setSvcName(svcName);
		entr.setNodeName(nodeName);
		entr.setExpr(expr);
		
		return entr;
	}

	/**
	 * 
	 * @see com.seltaza.starring.respool.xml.LoadXMLInterface#IsStratResPool()
	 */
	@Override
	public void IsStratResPool() throws BaseException {
	}

	/**
	 * 
	 * @see com.seltaza.starring.respool.xml.LoadXMLInterface#init()
	 */
	@Override
	public void init() throws BaseException {
		this.LoadXmlFile(this.getPathfile());
		this.loadData();
	}

	/**
	 * 
	 * @see com.seltaza.starring.respool.xml.LoadXMLInterface#LoadDataToResPool()
	 */
	@Override
	public void LoadDataToResPool() throws BaseException {
		// Each list goes to the DTA only when it is non-empty, so a file with no response rules
		// leaves the DTA's response list as it was.
		if(this.reqRoutList.size() > 0){
			DTA dta = this.resPool.getDtaHashMap().get(this.subAppName);
			dta.setReqRouteList(reqRoutList);
		}
		if(this.rspRoutList.size() > 0){
			DTA dta = this.resPool.getDtaHashMap().get(this.subAppName);
			dta.setRspRouteList(rspRoutList);
		}
	}

	/**
	 * 
	 * @see com.seltaza.starring.respool.xml.LoadXMLInterface#RefDataToResPool()
	 */
	@Override
	public void RefDataToResPool() throws BaseException {
		if(this.reqRoutList.size() > 0){
			DTA dta = this.resPool.getDtaHashMap().get(this.subAppName);
			dta.setReqRouteList(reqRoutList);
		}
		if(this.rspRoutList.size() > 0){
			DTA dta = this.resPool.getDtaHashMap().get(this.subAppName);
			dta.setRspRouteList(rspRoutList);
		}
	}

	/**
	 * 
	 * @see com.seltaza.starring.respool.xml.LoadXMLInterface#bakDataToResPool()
	 */
	@Override
	public void bakDataToResPool() throws BaseException {
		// 用新规则替换同RuleID的已有规则
		DTA dta = this.resPool.getDtaHashMap().get(this.subAppName);
		ArrayList<Route> removeList = null;
		ArrayList<String> IDlist = null;
		// Collects the RuleIDs of the new request rules, then gathers the DTA's existing routes
		// that carry any of those IDs.
		if(reqRoutList.size() > 0){
			IDlist = new ArrayList<String>();
			for (Iterator<Route> iterator = reqRoutList.iterator(); iterator.hasNext();) {
				Route route = iterator.next();
				String ruleID = route.getRuleID();
				IDlist.add(ruleID);
			}
			removeList = new ArrayList<Route>();
			// The list returned by the DTA is edited in place.
			ArrayList<Route> reqRouteList = dta.getReqRouteList();
			for(int i = 0;i<reqRouteList.size();i++){
				Route route = reqRouteList.get(i);
				String ruleID = route.getRuleID();
				if(IDlist.contains(ruleID)){
					removeList.add(route);
				}
			}
			// New routes are appended before old ones are removed. With existing rules A and B and
			// new rules B2 and C, where B2 shares B's RuleID, removeList holds the old B. The list
			// becomes A, B, B2, C, and removeAll then takes out the elements equal to the old B.
			reqRouteList.addAll(reqRoutList);
			reqRouteList.removeAll(removeList);
			System.out.println();
		}
		// Applies the same RuleID replacement to the response rules.
		if(rspRoutList.size() > 0){
			IDlist = new ArrayList<String>();
			for (Iterator<Route> iterator = rspRoutList.iterator(); iterator.hasNext();) {
				Route route = iterator.next();
				String ruleID = route.getRuleID();
				IDlist.add(ruleID);
			}
			removeList = new ArrayList<Route>();
			ArrayList<Route> rspRouteList = dta.getRspRouteList();
			for(int i = 0;i<rspRouteList.size();i++){
				Route route = rspRouteList.get(i);
				String ruleID = route.getRuleID();
				if(IDlist.contains(ruleID)){
					removeList.add(route);
				}
			}
			rspRouteList.addAll(rspRoutList);
			rspRouteList.removeAll(removeList);
		}
	}
}
