/*
 * Loads service-logic definitions from XML files into SvcLogic objects keyed by logic name, then
 * publishes them into the resource pool entry of one ALA. init reads a Logic.txt index in the
 * configured directory, loads each listed XML file and hands its root element to
 * loadData(Element). The no-argument loadData instead walks every child of an already loaded
 * document root. parseLogicItem reads a logic's attributes, hooks, SQL ids, route entrances and
 * check items, and turns its Flow element into a tree of Part objects through getFlowPart and
 * getPartItemList, which call each other recursively. Every logic lands in the shared
 * svcLogicHashMap, where a repeated name raises 13323; the three ResPool methods then install or
 * merge that map.
 */
package com.seltaza.starring.respool.xml;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.flow.CasePart;
import com.seltaza.starring.struct.flow.CatchPart;
import com.seltaza.starring.struct.flow.ChkItemPart;
import com.seltaza.starring.struct.flow.CmdPart;
import com.seltaza.starring.struct.flow.ComputationPart;
import com.seltaza.starring.struct.flow.ContainerPart;
import com.seltaza.starring.struct.flow.DataBasePart;
import com.seltaza.starring.struct.flow.DefaultPart;
import com.seltaza.starring.struct.flow.ElseIfPart;
import com.seltaza.starring.struct.flow.ElsePart;
import com.seltaza.starring.struct.flow.EventKeyPart;
import com.seltaza.starring.struct.flow.EventPart;
import com.seltaza.starring.struct.flow.ExtCommPart;
import com.seltaza.starring.struct.flow.FilePart;
import com.seltaza.starring.struct.flow.FlowParam;
import com.seltaza.starring.struct.flow.IfPart;
import com.seltaza.starring.struct.flow.OutItemPart;
import com.seltaza.starring.struct.flow.Part;
import com.seltaza.starring.struct.flow.RepeatUntilPart;
import com.seltaza.starring.struct.flow.SubSvrLogicPart;
import com.seltaza.starring.struct.flow.SwitchPart;
import com.seltaza.starring.struct.flow.ThrowPart;
import com.seltaza.starring.struct.flow.WhilePart;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.util.StringTool;
import com.seltaza.starring.util.TypeConversion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

/*************************************************************************
 * 交易逻辑定义XML文件对象
 */
public class SvcLogicXML extends LoadFileXML implements LoadXMLInterface,Serializable{
	
	private static final long serialVersionUID = -711268714834986337L;

	/********************************************************
	 * 交易逻辑对象Map
	 ********************************************************/
	private ConcurrentHashMap<String,SvcLogic> svcLogicHashMap=new ConcurrentHashMap<String,SvcLogic>();
		/********************************************************
		 * Key:交易逻辑名称
		 *******************************************************/
	
	/********************************************************
	* 构造函数
	* @param  fileName  XML文件
	* @param  subAppNameNew ALA名称
	* @param  resPool 资源池对象
	*******************************************************/
	public SvcLogicXML(String fileName,String subAppNameNew,ResPool resPool){
		super.pathfile=fileName;
		super.subAppName=subAppNameNew;
		super.resPool=resPool;
	}
	
	/********************************************************
	* 构造函数
	* @param  fileName  XML文件
	* @param  subAppNameNew ALA名称
	* @param  resPool 资源池对象
	* @param  sourceFile 源文件
	*******************************************************/
	public SvcLogicXML(String fileName,String subAppNameNew,ResPool resPool,String sourceFile){
		// Same as the three-argument constructor, but also records sourceFile, which
		// loadData(Element) stamps onto every SvcLogic it builds.
		super.pathfile=fileName;
		super.subAppName=subAppNameNew;
		super.resPool=resPool;
		super.sourceFile=sourceFile;
	}
	
	/**************************************************************
	 * 资源池影响检查
	 *************************************************************/
	public void IsStratResPool()throws BaseException{
	}
	
	/*******************************************************
	 * 交易逻辑数据初始化
	 ******************************************************/
	public void init()throws BaseException{
		// The path is used as a directory: it must hold Logic.txt plus one XML file per listed
		// logic name.
		String path=getPathfile();
		
		String filePath = path+"/Logic.txt";
		File file = null;
		InputStreamReader read = null;
		BufferedReader bufferedReader=null; // 用来把读入到输入流的文本缓存起来，减少读取次数
		try{
		    String encoding = "UTF-8"; 
		    file = new File(filePath);
		    // A missing path or a directory named Logic.txt fails with 10301 before any reading
		    // starts.
		    if(!file.isFile()||!file.exists())
		    	throw new BaseException("10301", new Object[]{filePath});
		    
		    // 判断文件是否存在，然后用InputStreamReader 打开文件
		    read = new InputStreamReader(new FileInputStream(file), encoding);
		    // The index is decoded as UTF-8, so logic names with non-ASCII characters must be
		    // saved in that encoding.
		    bufferedReader= new BufferedReader(read);
		    // 定义文件的每行内容
		    String lineTxt = null;
		    // Each line is trimmed and blank lines are skipped; a line "Order" loads
		    // path/Order.xml. Files load in index order, so on a name clash the later file is the
		    // one reported by 13323.
		    while ((lineTxt = bufferedReader.readLine()) != null) {
		    	 lineTxt =StringTool.trim(lineTxt);
		    	 if(lineTxt.length()>0)
		    	 {
		    		 filePath = path+"/"+lineTxt+".xml";
		    		 // LoadXmlFile must run before doc is read on the next line, because the root
		    		 // element is taken from doc. The whole root is passed as one logic, so each
		    		 // listed file holds exactly one logic definition.
		    		 LoadXmlFile(filePath);
		    		 Element logicTab=doc.getRootElement();
		    		 loadData(logicTab); // 循环解析每行内容，并保存到对象中
		    	 }
		     }
		    
		 } catch (BaseException e) {
			// BaseException is rethrown unchanged so codes such as 10301, 13323 or 13341 reach the
			// caller intact; any other failure is wrapped as 13338 with the directory path.
			throw e;
		 } catch (Exception e) {
		   throw new BaseException("13338",e, new Object[]{path});
		 }finally{
			 // Each close sits in its own try, so a failure closing one reader still lets the
			 // other close, and close errors are only printed, never thrown over the original
			 // exception.
			 try{
				 if(read!= null)
					 read.close();
			 }catch(IOException e){
				 e.printStackTrace();
			 }
			 try{
				 if(bufferedReader!= null)
					 bufferedReader.close();
			 }catch(IOException e){
				 e.printStackTrace();
			 }
		 }
	}
	
	/**
	 * Builds one logic from an element, copies in sourceFile, and records in the pool's
	 * SvcLogic2Ala map that this logic name belongs to subAppName. That mapping is written before
	 * the duplicate check, so it is already stored when 13323 is thrown for a repeated name.
	 */
	public void loadData(Element logic){ 
		// 调用解析Logic元素的方法
		SvcLogic svcLogic=parseLogicItem(logic);
		svcLogic.setSourceFile(sourceFile);
		String svcLogicName=svcLogic.getName();
		resPool.getSvcLogic2Ala().put(svcLogicName, subAppName);
		// 检查是否有重复逻辑，保存到ConcurrentHashMap中
		if(svcLogicHashMap.containsKey(svcLogicName))
			throw new BaseException("13323", new Object[]{pathfile,logic.getName(),"Name",svcLogicName});
		else
			svcLogicHashMap.put(svcLogicName, svcLogic);
	}
	
	/*******************************************************
	 * 交易逻辑数据初始化
	 ******************************************************/
	public void loadData(){ 
		  // Expects doc to be loaded already; each direct child of the root is parsed as a
		  // separate logic. Unlike loadData(Element), this path sets neither sourceFile nor the
		  // SvcLogic2Ala entry.
		  Element logicTab=doc.getRootElement();
		  /********************************************************
		   * 获取根节点的所有子节点(定位到Logic节点)
		   ********************************************************/
		  Iterator<?> iter = logicTab.elementIterator(); 
		  while(iter.hasNext()){
				Element logic=(Element)iter.next();
				/********************************************************
				* parseLogicItem(logic)  解析Logic节点的所有属性及子节点
				**********************************************************/
				SvcLogic svcLogic=parseLogicItem(logic); // 调用解析Logic元素的方法
				// Names are compared exactly, so "Pay" and "pay" count as two different logics.
				String svcLogicName=svcLogic.getName();
				// 检查是否有重复逻辑，保存到ConcurrentHashMap中
				if(svcLogicHashMap.containsKey(svcLogicName))
						throw new BaseException("13323", new Object[]{pathfile,logic.getName(),"Name",svcLogicName});
				else
					svcLogicHashMap.put(svcLogicName, svcLogic);
		  }
	}
	
	/**********************************************************
	 * 解析应用逻辑元素
	 * 封装到SvcLogic对象中，返回对象
	 * @param  logic  应用逻辑元素
	 * @return  svcLogic  SvcLogic对象
	 *********************************************************/
	public SvcLogic parseLogicItem(Element logic){
		// Reads the logic's attributes first, then applies them to a new SvcLogic, then parses
		// SqlTab, route entrances, Flow and ChkItemTab in that order.
		SvcLogic svcLogic=new SvcLogic();
		/*******************************************************
		 *获取Logic元素属性值 
		 ******************************************************/
		String name=getAttributeValue(logic,"Name");
		String desc=getAttributeValue(logic,"Desc");
		String logicType=getAttributeValue(logic,"LogicType");
		String loadParm=getAttributeValue(logic,"LoadParm");
		String prioParm=getAttributeValue(logic,"PrioParm");
		String timeOut=getAttributeValue(logic,"TimeOut");
		String transaction=getAttributeValue(logic,"Transaction");
		// DestTimeOut is matched to "yes" ignoring case; any other text gives false.
		boolean destTimeOut=getAttributeValue(logic,"DestTimeOut").equalsIgnoreCase("yes")?true:false;
		String revsSeq=getAttributeValue(logic,"RevsSeq");
		String iForm=getAttributeValue(logic,"IForm");
		String oForm=getAttributeValue(logic,"OForm");
		String inElemName=getAttributeValue(logic,"InElemName");
		String outElemName=getAttributeValue(logic,"OutElemName");
		// With the literal on the left, LocalCall and RemoteCall are true only for "Yes" in any
		// letter case, and an absent value gives false.
		boolean localCall="Yes".equalsIgnoreCase(getAttributeValue(logic,"LocalCall"))?true:false;
		boolean remoteCall="Yes".equalsIgnoreCase(getAttributeValue(logic,"RemoteCall"))?true:false;
		String dsAlias=getAttributeValue(logic,"DsAlias");
		
		/*******************************************************
		 *获取NodeClass子元素
		 ******************************************************/
		Element nodeClass=getSubNodeElement(logic,"NodeClass");
		// Name and Desc come from the NodeClass child element, not from the Logic element itself.
		String nodeClassName=getAttributeValue(nodeClass,"Name");
		String nodeClassDesc=getAttributeValue(nodeClass,"Desc");
		
		/*******************************************************
		 *获取与Revs&Comps相关的属性值
		 ******************************************************/
		String revsSvcName=getAttributeValue(logic,"RevsSvcName");
		svcLogic.setRevsSvcName(revsSvcName);
		String revsDtaType=getAttributeValue(logic,"RevsDtaType");
		svcLogic.setRevsDtaType(revsDtaType);
		String revsDtaName=getAttributeValue(logic,"RevsDtaName");
		svcLogic.setRevsDtaName(revsDtaName);
		String compsSvcName=getAttributeValue(logic,"CompsSvcName");
		svcLogic.setCompsSvcName(compsSvcName);
		String compsDtaType=getAttributeValue(logic,"CompsDtaType");
		svcLogic.setCompsDtaType(compsDtaType);
		String compsDtaName=getAttributeValue(logic,"CompsDtaName");
		svcLogic.setCompsDtaName(compsDtaName);
		// These seven hooks are taken from the text of child elements rather than from attributes.
		String svcPreProc=getStringValue(getSubNodeElement(logic,"SvcPreProc"));
		String svcSuccProc=getStringValue(getSubNodeElement(logic,"SvcSuccProc"));
		String svcLostProc=getStringValue(getSubNodeElement(logic,"SvcLostProc"));
		String svcTermEnd=getStringValue(getSubNodeElement(logic,"SvcTermEnd"));
		String revsInit=getStringValue(getSubNodeElement(logic,"RevsInit"));
		String revsSucc=getStringValue(getSubNodeElement(logic,"RevsSucc"));
		String revsFail=getStringValue(getSubNodeElement(logic,"RevsFail"));
		
		String merged=getAttributeValue(logic,"Merged");
		// Merged uses a case-sensitive check: only "Yes" gives true, while "yes" or "YES" give
		// false.
		svcLogic.setMerged("Yes".equals(merged)?true:false);
		
		//封装相关属性
		svcLogic.setName(name);
		svcLogic.setDesc(desc);
		// retValueFromSP converts the raw text through a SystemParameter lookup table; the extra
		// arguments give the attribute name and the table name. RevsSeq and Transaction go through
		// the same conversion.
		svcLogic.setLogicType(retValueFromSP("LogicType", logicType, SystemParameter.LOGICTYPE,"LOGICTYPE"));
		// LoadParm, PrioParm and TimeOut are kept as XML text until here and become ints through
		// TypeConversion.
		svcLogic.setLoadParm(TypeConversion.StringToint(loadParm));
		svcLogic.setPrioParm(TypeConversion.StringToint(prioParm));
		svcLogic.setTimeOut(TypeConversion.StringToint(timeOut));
		svcLogic.setTransaction(retValueFromSP("Transaction", transaction, SystemParameter.TRANSACTION,"TRANSACTION"));
		svcLogic.setDestTimeOut(destTimeOut);
		svcLogic.setRevsSeq(retValueFromSP("RevsSeq", revsSeq, SystemParameter.REVSSEQ,"REVSSEQ"));
		svcLogic.setiForm(iForm);
		svcLogic.setoForm(oForm);
		svcLogic.setSvcPreProc(svcPreProc);
		svcLogic.setSvcSuccProc(svcSuccProc);
		svcLogic.setSvcLostProc(svcLostProc);
		svcLogic.setSvcTermEnd(svcTermEnd);
		svcLogic.setRevsInit(revsInit);
		svcLogic.setRevsSucc(revsSucc);
		svcLogic.setRevsFail(revsFail);
		svcLogic.setInElemName(inElemName);
		svcLogic.setOutElemName(outElemName);
		
		svcLogic.setLocalCall(localCall);
		svcLogic.setRemoteCall(remoteCall);	
		svcLogic.setDsAlias(dsAlias);
		// The same DsAlias text fills both the data-source alias and the database domain.
		svcLogic.setDbDomain(dsAlias);
		svcLogic.setNodeClassName(nodeClassName);
		svcLogic.setNodeClassDesc(nodeClassDesc);
		
		//设置应用逻辑下的SQL表
		Element sqlTab=getSubNodeElement(logic,"SqlTab");
		Map<String,String> sqlMap=new HashMap<String,String>();
		Element node;
		String sqlId;
		// Only the id attribute of each SqlTab child is kept, stored as both key and value, so the
		// map acts as a set of SQL ids and repeated ids collapse into one entry.
		List<Element> list =sqlTab.elements(); 
		for(int i=0; i<list.size(); i++){
			node=list.get(i);
			sqlId=getAttributeValue(node,"id");
			sqlMap.put(sqlId,sqlId);
		}
		svcLogic.setSqlMap(sqlMap);
		
		/*******************************************************
		 *设置应用逻辑下的EntranceTab表 
		 ******************************************************/
		Element routeExprNode=logic.element("RouteExpr");
		// EntranceTab is read only when a RouteExpr element exists; without RouteExpr, any
		// EntranceTab is ignored.
		if(routeExprNode!=null){
			String routeExpr=getStringValue(routeExprNode);  //设置路由表达式
			svcLogic.setRouteExpr(routeExpr);
			Element tab=logic.element("EntranceTab");
			Iterator iter = tab.elementIterator("Entrance"); 
			node=null;
			Element event=null;
			String key;
			String ename;
			String type;
			String value=null;
			int j=0;
			while(iter.hasNext()){
					node=(Element)iter.next();
					// Each Entrance's Value attribute becomes the route key, and that key gets its
					// own map of its Event children.
					key=getAttributeValue(node,"Value");
					ConcurrentHashMap<String,String> map=new ConcurrentHashMap<String,String>();
					Iterator eventIter = node.elementIterator("Event");
					int i=0;
					while(eventIter.hasNext()){
						event=(Element)eventIter.next();
						ename=getAttributeValue(event,"Name");
						type=getAttributeValue(event,"Type");
						value=getStringValue(event);
						// Event key joins Name and Type with "|": Name="A", Type="S" and text "x"
						// give the entry "A|S" -> "x". A second Event with the same Name and Type
						// replaces the first.
						map.put(ename+"|"+type,value);
						i++;
					}
					svcLogic.setRouteEntrance(key,map);
					j++;
			}
		}
		
		/*********************************************
		 * 获取设置FlowParam属性	 
		 ********************************************/
		svcLogic.setFlowParam(getFlowParam(getSubNodeElement(logic,"Flow")));
		
		/*******************************************************
		 *获取设置应用逻辑下的ChkItemTab表 
		 ******************************************************/
		Element tab=logic.element("ChkItemTab");
		// ChkItemTab is optional; without it no check-item map is set on the logic.
		if(tab!=null){
			Iterator iter = tab.elementIterator("Item"); 
			ConcurrentHashMap<Object,ChkItemPart> itemMap=new ConcurrentHashMap<Object,ChkItemPart>();
			int j=0;
			String iOGenre;
			String elemName;
			String itemName;
			String chkType;
			String keyStr;
			while(iter.hasNext()){
					Element initemElement=(Element)iter.next();
					iOGenre=getAttributeValue(initemElement,"IOGenre");
					elemName=getAttributeValue(initemElement,"ElemName");
					itemName=getAttributeValue(initemElement,"ItemName");
					chkType=getAttributeValue(initemElement,"ChkType");
					// Key is IOGenre + the CHKITEMMODULE_TYPE value for ChkType + ElemName +
					// ItemName. For IOGenre "I", ElemName "Req", ItemName "amt" and a ChkType that
					// maps to v, the key is "I"+v+"Req"+"amt". Items producing the same key keep
					// only the last one.
					keyStr=iOGenre+SystemParameter.CHKITEMMODULE_TYPE.get(chkType)+elemName+itemName;
					itemMap.put(keyStr, getItemData(initemElement));
					j++;
			}
			svcLogic.setChkItemPartMap(itemMap);
		}
		
		/*******************************************************
		 *返回SvcLogic对象 
		 ******************************************************/
		return svcLogic;
	}
	
	/*********************************************************** 
	 * 获取应用逻辑流程参数
	 * 返回FlowParam对象
	 * @param  flowElement  流程Element
	 * @return  flowParam  流程参数对象
	 **********************************************************/
	public FlowParam getFlowParam(Element flowElement){
		// FlowParam is created before the list is built, so getItemList can store a Catch part
		// straight into it during the walk.
		FlowParam flowParam=new FlowParam();
		flowParam.setItemList(getItemList(flowParam,flowElement));
		return flowParam;
	}
	
	/************************************************************
	 * 获取流程节点项
	 * 将所有节点保存到ArrayList数组中，返回该数组
	 * @param  itemList  (流程)元素节点
	 * @return  partList ArrayList
	 ************************************************************/
	public ArrayList<Part> getItemList(FlowParam flowParam,Element itemList){
		 
		// Builds the top-level flow: every child element becomes a Part through getFlowPart, in
		// document order.
		ArrayList<Part> partList=new ArrayList<Part>();
		Element node;
		Part part;
		List<Element> list =itemList.elements(); // 获得Flow元素的所有子元素
		for(int i=0; i<list.size(); i++){
			node=list.get(i); 
			part=getFlowPart(node); // 根据节点名称获取相应的Part对象
			// A part of type 16 is cast to CatchPart and kept on flowParam instead of the step
			// list. Each such part is passed to setCatchPart in order, so the steps list never
			// contains one.
			if(16==part.getType())//将CATCH部分保存到FlowParam中。
				flowParam.setCatchPart((CatchPart)part);
			else
				partList.add(part);
		}
		return partList;
	}
	
	/**********************************************************
	 * 获取节点下的所有流程节点信息
	 * 保存ArrayList
	 * @param  itemList  节点
	 * @return  partList
	 *********************************************************/
	public ArrayList<Part> getItemList(Element itemList){
		 
		// Unlike the FlowParam overload, this one keeps every child as a step, Catch parts
		// included, and has no FlowParam to fill.
		ArrayList<Part> partList=new ArrayList<Part>();
		Element node;
		List<Element> list =itemList.elements();
		for(int i=0; i<list.size(); i++){
			node=list.get(i); 
			partList.add(getFlowPart(node));
		}
		return partList;
	}

	/*************************************************
	 * 解析部分流程节点数据
	 * 保存流程节点属性
	 * 返回ArrayList<Part>
	 * @param  item  流程节点
	 * @return  partList  保存流程部分数据
	 ***********************************************/
	public ArrayList<Part> getPartItemList(Element item){
		  
		// Collects the body of a nested block such as If, ElseIf, While or Case.
		ArrayList<Part> partList=new ArrayList<Part>();
		Element node;
		
		List<Element> list =item.elements();
		for(int i=0; i<list.size(); i++){
			node=list.get(i); 
			String nodeName=node.getName();
			nodeName=nodeName.toUpperCase();
			// Only children whose upper-cased name PART_TYPE contains are parsed, so data children
			// such as Condition are skipped when PART_TYPE lacks them. ElseIf, Else, Case and
			// Default are skipped too because the If and Switch branches read them separately. An
			// If with Condition, Computation, ElseIf and Else children gives a body holding only
			// the Computation part.
			if(FlowParam.PART_TYPE.containsKey(nodeName))
				if(!("ELSEIF".equals(nodeName)||"ELSE".equals(nodeName)
						||"CASE".equals(nodeName)||"DEFAULT".equals(nodeName)))
					partList.add(getFlowPart(node));
		}
		return partList;
	}
	
	/*****************************************************
	 * 根据节点名称获取相应的Part对象,返回Part(FlowItem)
	 * Part: 流程节点接口
	 * @param  node  流程节点对象
	 * @return  Part(flowPart): 根据节点对象的名称，返回相应的节点接口对象
	 ****************************************************/
	public Part getFlowPart(Element node){
		/***********************************************************
		 * 获取流程节点项名称
		 * 根据节点项名称获取相应的Part类型
		 ***********************************************************/
		String nodeName=node.getName();
		//FaultHandlers节点取其Catch子节点
		if(nodeName!=null&&nodeName.toUpperCase().equals("FAULTHANDLERS")){
			node=getSubNodeElement(node,"Catch");
			nodeName=node.getName();
		}
		// The lookup result is unboxed to int, so an element name that PART_TYPE lacks ends in an
		// exception instead of a part.
		int type=FlowParam.PART_TYPE.get(nodeName.toUpperCase());
		// getInstance creates the concrete Part class for the type; each cast in the switch below
		// relies on it returning the class that matches.
		Part part=FlowParam.getInstance(type);
		/***********************************************************
		 * 封装公共属性
		 ***********************************************************/
		part.setName(getAttributeValue(node,"Name"));
		// The part description comes from the FlowDesc attribute, while the logic itself reads
		// Desc.
		part.setDesc(getAttributeValue(node,"FlowDesc"));
		part.setType(type);
		// The three event hooks are read from child element text for every part type before the
		// type-specific fields.
		part.setEvtBefore(getSubNodeValue(node,"EvtBefore"));
		part.setEvtSuccessAfter(getSubNodeValue(node,"EvtSuccessAfter"));
		part.setEvtFailedAfter(getSubNodeValue(node,"EvtFailedAfter"));
		/***********************************************************
		 * 根据不同节点项类型分别进行属性封装
		 ***********************************************************/
		Iterator iter;
		// Types that have no case below keep only the common fields set above.
		switch(type){
		/****************************************************************
		 * 流程项类型：COMPUTATION
		 * 流程项名：ComputationPart (计算表达式)
		 * 对应XML文件流程节点为：COMPUTATION项名为：ComputationPart
		 **************************************************************/
			case FlowParam.COMPUTATION:{	
				//将流程节点项强转为ComputationPart类型
				ComputationPart cPart=(ComputationPart)part;
				//获取节点表达式
				cPart.setExpression(getSubNodeValue(node,"Expression"));
				//获取节点异步参数，如果为空，默认为false
				cPart.setAsyExpr(TypeConversion.StringToboolean(getAttributeValue(node,"AsyExpr"),false));
				/* TypeConversion 该类可以使输入参数在字符串，数字和布尔等类型间灵活转换，
				 *  包括所有型变量转换为String型。							*/
				cPart.setShareData(TypeConversion.StringToboolean(getAttributeValue(node,"ShareData"),false));
				break;
			}
		/****************************************************************
		 * 流程项类型：DATABASE
		 * 流程项名：DataBasePart
		 * 对应XML文件流程节点为：DATABASE项名为：DataBasePart
		 **************************************************************/
			case FlowParam.DATABASE:{
				//将流程节点项强转为DataBasePart类型
				DataBasePart dbPart=(DataBasePart)part;
				//设置节点的数据库链接别名
				dbPart.setDsAlias(getAttributeValue(node,"DsAlias"));
				// As at logic level, the DsAlias text fills both the alias and the database
				// domain.
				dbPart.setDbDomain(getAttributeValue(node,"DsAlias"));
				//设置节点输入元素名
				dbPart.setInElement(getAttributeValue(node,"InElement"));
				//设置节点输出元素名
				dbPart.setOutElement(getAttributeValue(node,"OutElement"));
				//设置节点开始位置
				dbPart.setStartIndex(getAttributeValue(node,"StartIndex"));
				//设置节点开始记录
				dbPart.setStartRecordNum(getAttributeValue(node,"StartRecordNum"));
				//设置节点所选取的最大记录
				dbPart.setSelectMaxNum(getAttributeValue(node,"SelectMaxNum"));
				//设置节点的记录元素名
				dbPart.setRecordElement(getAttributeValue(node,"RecordElement"));
				//设置节点的SQL名称
				dbPart.setSqlName(getAttributeValue(node,"SqlName"));
				//设置页面
				dbPart.setPage(getAttributeValue(node,"Page").equalsIgnoreCase("Yes")?true:false);
				//批量
				dbPart.setBatch(getAttributeValue(node,"IsBatch").equalsIgnoreCase("Yes")?true:false);
				//JDBC
				dbPart.setJDBC(getAttributeValue(node,"IsJDBC").equalsIgnoreCase("Yes")?true:false);
				//TransSelf
				dbPart.setTransSelf(TypeConversion.StringToboolean(getAttributeValue(node,"TransSelf"),false));
				break;
			}
		/**************************************************************************
		 * 流程项类型：EXTENCOMMPART
		 * 流程项名：ExtCommPart(交易扩展公共服务) 
		 * 对应XML文件流程节点为：EXTENCOMMPART项名为：ExtCommPart
		 *************************************************************************/
			case FlowParam.EXTCOMM:{
				//将流程节点项强转为EXTENCOMMPART 类型
				ExtCommPart exPart=(ExtCommPart)part;
				// CommPartType is upper-cased before matching, so "d" and "D" are equal. D or L
				// give 1, C gives 2, O gives 4 and P gives 5; any other value, empty included,
				// stops loading with 13341 naming this file.
				exPart.setCommPartName(getAttributeValue(node,"CommPartName"));
				String typeStr=getAttributeValue(node,"CommPartType");
				typeStr=(null==typeStr?"":StringTool.StrtoUpperCase(typeStr));
				if(typeStr.equals("D")||typeStr.equals("L")){//动态调用
					exPart.setCommPartType(1);
				}else if(typeStr.equals("C")){
					exPart.setCommPartType(2);
				}else if(typeStr.equals("O")){//外部调用
					exPart.setCommPartType(4);
				}else if(typeStr.equals("P")){//平台服务
					exPart.setCommPartType(5);
				}else{ //配置错误
					throw new BaseException("13341", new Object[]{pathfile,"CommPartType"});
				}
				exPart.setSvcName(getAttributeValue(node,"SvcName"));
				exPart.setInElmapName(getAttributeValue(node,"InElmapName"));
				exPart.setOutElmapName(getAttributeValue(node,"OutElmapName"));
				String rspType=getAttributeValue(node,"RspType");
				// RspType is upper-cased and looked up in RSPTYPENAME, so the table keys must be
				// upper case.
				exPart.setRspType(ExtCommPart.RSPTYPENAME.get(rspType.toUpperCase()));
				String asynMatch=getAttributeValue(node,"AsynMatch");
				// AsynMatch "SOMEONE" in any case gives 1; every other value gives 2.
				exPart.setAsynMatch(asynMatch.toUpperCase().equals("SOMEONE")?1:2);
				exPart.setAsynMatchFlag(getAttributeValue(node,"AsynMatchFlag"));
				exPart.setFileTransit(getAttributeValue(node,"FileTransit"));
				String flag=getAttributeValue(node,"RepairOper");
				// RepairOper is case-sensitive: only "Yes" gives true.
				exPart.setRepairOper(flag.equals("Yes")?true:false);
				break;
			}
		/*****************************************************************
		 * 流程项类型：SUBSVRLOGIC 
		 * 流程项名：SubSvrLogicPart(子应用逻辑)
		 * 对应XML文件流程节点为：SUBSVRLOGIC项名为：SubSvrLogicPart
		 **********************************************************************/
			case FlowParam.SUBSVRLOGIC:{
				//将流程节点项强转为SUBSVRLOGIC类型
				SubSvrLogicPart sslPart=(SubSvrLogicPart)part;
				sslPart.setSvcName(getAttributeValue(node,"SvcName"));
				sslPart.setAlaName(getAttributeValue(node,"AlaName"));
				sslPart.setInElmapName(getAttributeValue(node,"InElmapName"));
				sslPart.setOutElmapName(getAttributeValue(node,"OutElmapName"));
				// HandlingEvent and ExtendsTran are true for "yes" in any letter case.
				sslPart.setHandlingEvent(getAttributeValue(node,"HandlingEvent").equalsIgnoreCase("Yes")?true:false);
				sslPart.setExtendsTran(getAttributeValue(node,"ExtendsTran").equalsIgnoreCase("Yes")?true:false);
				break;
			}
		/****************************************************************
		 * 流程项类型：FILEOPER
		 * 流程项名：FilePart（文件操作）
		 * 对应XML文件流程节点为：FILEOPER项名为：FilePart
		 **********************************************************/
			case FlowParam.FILE:{
				//将流程节点项强转为FILEOPER类型
				FilePart filePart=(FilePart)part;
				String operTypeStr=getAttributeValue(node,"OperType");
				// Only the exact value "P" selects PARSE; every other OperType value, lower-case
				// "p" included, selects BUILD.
				filePart.setOperType(operTypeStr.equals("P")?FilePart.PARSE:FilePart.BUILD);
				filePart.setFileOperFormat(getAttributeValue(node,"FileOperFormat"));
				break;
			}
		/****************************************************************
		 * 流程项类型：CMD
		 * 流程项名：CmdPart（命令操作）
		 * 对应XML文件流程节点为：CMD项名为：CmdPart
		 **********************************************************/
			case FlowParam.CMD:{
				//将流程节点项强转为CMD类型
				CmdPart cmdPart=(CmdPart)part;
				// Command name and parameters come from child element text, not from attributes.
				cmdPart.setCmdName(getSubNodeValue(node,"CmdName"));
				cmdPart.setCmdParam(getSubNodeValue(node,"CmdParam"));
				break;
			}
		/**************************************************************
		 * 流程项类型：IF
		 * 流程项名：IfPart（IF选择操作）
		 * 对应XML文件流程节点为：IF项名为：IfPart
		 **********************************************************/
			case FlowParam.IF:{
				//将流程节点项强转为IF类型
				IfPart ifPart=(IfPart)part;
				ifPart.setCondition(getSubNodeValue(node,"Condition"));
				// The If body excludes ElseIf and Else children, which are gathered separately
				// just below.
				ifPart.setItemList(getPartItemList(node));
				//获取IF节点下的ElseIf子节点，并封装（Iterator）
				iter = node.elementIterator("ElseIf");
				ArrayList<ElseIfPart> elseIfPartList=new ArrayList<ElseIfPart>();
				int j=0;
				// ElseIf branches are kept in document order, each with its own condition and
				// body.
				while(iter.hasNext()){
					//获取节点对象
					Element elseIfElement=(Element)iter.next();
					//创建新的ELSEIF对象
					ElseIfPart eiPart=new ElseIfPart();
					//调用封装方法对ELSEIF对象属性封装
					eiPart.setCondition(getSubNodeValue(elseIfElement,"Condition"));
					eiPart.setItemList(getPartItemList(elseIfElement));
					elseIfPartList.add(eiPart);
					j++;
				}
				//将整个ELSEIF列表，保存到IF属性中
				ifPart.setElseIfList(elseIfPartList);
				
				/*****************************************************
				 * 获取IF节点下的Else子节点，并封装
				 ****************************************************/
				iter = node.elementIterator("Else");	
				// Only the first Else child is used; any further Else elements are ignored.
				if(iter.hasNext()){
					//获取节点对象
					Element elseElement=(Element)iter.next();
					//创建ELSE对象
					ElsePart elsePart=new ElsePart();
					//调用封装方法对ELSE块中的内容进行属性封装
					elsePart.setItemList(getPartItemList(elseElement));
					//把ELSE块属性封装到IF块中
					ifPart.setElsePart(elsePart);
				}
				break;
			}
		/**************************************************************
		 * 流程项类型：WHILE
		 * 流程项名：WhilePart(循环操作)
		 * 对应XML文件流程节点为：WHILE项名为：WhilePart
		 **********************************************************/
			case FlowParam.WHILE:{
				//将流程节点项强转为WHILE类型
				WhilePart whilePart=(WhilePart)part;
				//调用封装方法封装WHILE属性
				whilePart.setCondition(getSubNodeValue(node,"Condition"));
				// WHILE and REPEATUNTIL are stored the same way here, a condition plus a body; how
				// they loop is left to the Part classes.
				whilePart.setItemList(getPartItemList(node));
				break;
			}
		
		/**************************************************************
		 * 流程项类型：REPEATUNTIL
		 * 流程项名：RepeatUntilPart(直到循环操作) 
		 * 对应XML文件流程节点为：REPEATUNTIL项名为：RepeatUntilPart
		 **********************************************************/
			case FlowParam.REPEATUNTIL:{
				//将流程节点项强转为REPEATUNTIL 类型
				RepeatUntilPart ruPart=(RepeatUntilPart)part;
				//调用封装方法对REPEATUNTIL 属性封装
				ruPart.setCondition(getSubNodeValue(node,"Condition"));
				ruPart.setItemList(getPartItemList(node));
				break;
			}
		/**************************************************************
		 * 流程项类型：SWITCH
		 * 流程项名：SwitchPart(SWITCH选择) 
		 * 对应XML文件流程节点为：SWITCH项名为：SwitchPart
		 **********************************************************/
			case FlowParam.SWITCH:{
				//将流程节点项强转为switch类型
				SwitchPart sPart=(SwitchPart)part;
				// ReturnType is case-sensitive: "int", "String" and "Char" pick those types, and
				// anything else, "INT" or a missing value included, falls to BYTES.
				String typeStr=getAttributeValue(node,"ReturnType");
				if("int".equals(typeStr)){
					sPart.setReturnType(SwitchPart.INT);
				}else if("String".equals(typeStr)){
					sPart.setReturnType(SwitchPart.STRING);
				}else if("Char".equals(typeStr)){
					sPart.setReturnType(SwitchPart.CHAR);
				}else{
					sPart.setReturnType(SwitchPart.BYTES);
				}
				sPart.setCondition(getSubNodeValue(node,"Condition"));
				
				/*************************************************
				 * 获取SWITCH下CASE子节点，并封装其属性
				 *************************************************/
				iter = node.elementIterator("Case");
				// Case keys are stored in the key type that matches ReturnType, so a lookup must
				// use the same type.
				Map<Object,CasePart> casePartMap=new ConcurrentHashMap<Object,CasePart>();
				int j=0;
				while(iter.hasNext()){
					//获取节点对象
					Element caseElement=(Element)iter.next();
					//创建新的CASE对象
					CasePart casePart=new CasePart();
					casePart.setItemList(getPartItemList(caseElement));
					String keyStr=getAttributeValue(caseElement,"Key");
					
					// INT stores the number from TypeConversion, STRING the raw text, CHAR only
					// the first character, and BYTES the result of getBytes in the platform
					// default charset. With ReturnType "Char", Key "Yes" becomes 'Y', and an empty
					// key is skipped. Two cases with the same key keep only the last.
					switch(sPart.getReturnType()){
						case SwitchPart.INT://INT型
							Object key=TypeConversion.StringToint(keyStr);
							casePartMap.put(key, casePart);
							break;
						case SwitchPart.STRING://String型
							casePartMap.put(keyStr, casePart);
							break;
						case SwitchPart.CHAR://Char型
							if(null!=keyStr&&keyStr.length()>0){
								key=keyStr.toCharArray()[0];
								casePartMap.put(key, casePart);
							}
							break;
						case SwitchPart.BYTES://Byte型
							key=keyStr.getBytes();
							casePartMap.put(key, casePart);
							break;
					}
					j++;
				}
				sPart.setCaseList(casePartMap);
				
				/***********************************************
				 *获取DEFAULT选项 
				 ***********************************************/
				iter = node.elementIterator("Default");	
				// Only the first Default child is used.
				if(iter.hasNext()){
					//获取节点对象
					Element dElement=(Element)iter.next();
					DefaultPart defaultPart=new DefaultPart();
					defaultPart.setItemList(getPartItemList(dElement));
					sPart.setDefaultPart(defaultPart);
				}
				break;
			}
			
		/****************************************************************
		 * 流程项类型：CONTAINER
		 * 流程项名：ContainerPart（交易扩充控制）
		 * 对应XML文件流程节点为：CONTAINER项名为：ContainerPart
		 **********************************************************/
			case FlowParam.CONTAINER:{
				//将流程节点项强转为CONTAINER类型
				ContainerPart cPart=(ContainerPart)part;
				String transaction=getAttributeValue(node,"Transaction");
				// Transaction is upper-cased, so "yes", "Yes" and "YES" all turn the container
				// transaction on.
				cPart.setTransaction(transaction.toUpperCase().equals("YES")?true:false);
				cPart.setDsAlias(getAttributeValue(node,"DsAlias"));
				cPart.setDbDomain(getAttributeValue(node,"DsAlias"));
				cPart.setItemList(getPartItemList(node));
				break;
			}
		/****************************************************************
		 * 流程项类型：CATCH
		 * 流程项名：CatchPart（异常捕获选择）
		 * 对应XML文件流程节点为：CATCH项名为：CatchPart
		 **********************************************************/
			case FlowParam.CATCH:{
				//将流程节点项强转为CATCH 类型
				CatchPart cPart=(CatchPart)part;
				// The Catch body is parsed like any other block; getItemList decides whether it is
				// split out of the step list.
				cPart.setItemList(getPartItemList(node));
				break;
			}
		/****************************************************************
		 * 流程项类型：THROW
		 * 流程项名：ThrowPart（抛出用户异常）
		 * 对应XML文件流程节点为：THROW项名为：ThrowPart
		 **********************************************************/
			case FlowParam.THROW:{
				//将流程节点项强转为THROW类型
				ThrowPart tPart=(ThrowPart)part;
				// ErrorCode and ErrorMsg come from child element text.
				tPart.setErrorCode(getSubNodeValue(node,"ErrorCode"));
				tPart.setErrorMsg(getSubNodeValue(node,"ErrorMsg"));
				break;
			}
		/****************************************************************
		 * 流程项类型：EVENTS
		 * 流程项名：EventPart(事件控制)
		 * 对应XML文件流程节点为：EVENTS项名为：EventPart
		 **********************************************************/
			case FlowParam.EVENT:{
				//将流程节点项强转为EVENTS类型
				EventPart ePart=(EventPart)part;
				ePart.setCondition(getSubNodeValue(node,"Condition"));
				
				/***********************************************************
				 * 获取EVENTS节点下的子节点EventKey。并封装EventKeyPart对象
				 ***********************************************************/
				iter = node.elementIterator("EventKey");
				Map<Object,EventKeyPart> ekPartMap=new ConcurrentHashMap<Object,EventKeyPart>();
				int j=0;
				while(iter.hasNext()){
					//获取节点对象
					Element ekElement=(Element)iter.next();
					EventKeyPart eventKeyPart=new EventKeyPart();
					// The event value is the EventKey's trimmed text, and its Key attribute is the
					// map key; repeated keys keep the last value.
					eventKeyPart.setEnventValue(ekElement.getTextTrim());
					String keyStr=getAttributeValue(ekElement,"Key");
					ekPartMap.put(keyStr, eventKeyPart);
					j++;
				}
				ePart.setEventKeyList(ekPartMap);
				break;
			}
		}
		return part;
		//返回类型为Part接口的对象
	}

	/*************************************************
	 * 获取设置申请校验类型
	 * 返回ChkItemPart对象
	 * @param  list  节点
	 ***********************************************/
	private ChkItemPart getItemData(Element list){
		// Builds one check item for ChkItemTab. ChkParameter is read as child element text here,
		// while every other field comes from an attribute.
		ChkItemPart itemPart=new ChkItemPart();
		String iOGenre=getAttributeValue(list,"IOGenre");
		String elemName=getAttributeValue(list,"ElemName");
		String itemName=getAttributeValue(list,"ItemName");
		String chkType=getAttributeValue(list,"ChkType");
		String chkParameter=list.elementText("ChkParameter");
		String errorCode=getAttributeValue(list,"ErrorCode");
		itemPart.setiOGenre(iOGenre);
		itemPart.setElemName(elemName);
		itemPart.setChkParameter(chkParameter);
		itemPart.setChkType(chkType);
		itemPart.setErrorCode(errorCode);
		itemPart.setItemName(itemName);
		return itemPart;
	}
	
	/*************************************************
	 * 获取设置返回参数校验类型
	 * 返回OutItemPart对象
	 * @param  list  节点
	 ***********************************************/
	private OutItemPart getOutItemData(Element list){
		// Builds a return-value check item. Unlike getItemData, ChkParameter is read from an
		// attribute here.
		OutItemPart itemPart=new OutItemPart();
		String itemName=getAttributeValue(list,"ItemName");
		String chkType=getAttributeValue(list,"ChkType");
		String chkParameter=getAttributeValue(list,"ChkParameter");
		itemPart.setChkParameter(chkParameter);
		itemPart.setChkType(chkType);
		itemPart.setItemName(itemName);
		return itemPart;
	}
	
	// 资源池加载 -- 加载数据到资源池
	@Override
	public void LoadDataToResPool() throws BaseException {
		// Installs the map on the ALA named subAppName, which must already be in alaHashMap; when
		// nothing was loaded, the ALA's current map is left as it was.
		if(svcLogicHashMap.size()>0){
			resPool.getAlaHashMap().get(subAppName).setSvcLogicHashMap(svcLogicHashMap);
		}
	}
	
	// 资源池刷新，读取待刷新的数据并覆盖到资源池 -- 刷新数据到资源池
	@Override
	public void RefDataToResPool() throws BaseException {
		// Refresh merges instead of replacing: names loaded here overwrite existing entries, and
		// logics not in this load stay in the pool.
		if(svcLogicHashMap.size()>0){
			resPool.getAlaHashMap().get(subAppName).getSvcLogicHashMap().putAll(svcLogicHashMap);
		}
	}
	
	// 资源池备份，备份工作 -- 备份数据到资源池
	@Override
	public void bakDataToResPool() throws BaseException {
		// Backup does the same merge as a refresh, overwriting matching names in the ALA's map and
		// keeping the rest.
		if(svcLogicHashMap.size()>0){
			resPool.getAlaHashMap().get(subAppName).getSvcLogicHashMap().putAll(svcLogicHashMap);
		}
	}
}
