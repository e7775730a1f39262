/*
 * Holds the configuration of one service or task logic and renders it as an indented Logic XML
 * document. That configuration covers processing hooks, compensation settings, the
 * entrance-to-event route table, check items, SQL references and the flow tree. toXML writes the
 * scalar settings as root attributes and the script-like fields as CDATA children, then walks
 * routeMap, the FlowParam item list and chkItemPartMap in that order. The flow tree is written by
 * PartToXml, which recurses into each part kind that owns child lists, so nested If, While, Switch
 * or Container blocks come out nested in the same shape. The small int-to-text helpers turn stored
 * codes into the words the XML uses.
 */
package com.seltaza.starring.struct.svclogic;

import com.seltaza.starring.struct.IResData;
import com.seltaza.starring.struct.flow.CasePart;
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
import com.seltaza.starring.struct.flow.Part;
import com.seltaza.starring.struct.flow.RepeatUntilPart;
import com.seltaza.starring.struct.flow.SubSvrLogicPart;
import com.seltaza.starring.struct.flow.SwitchPart;
import com.seltaza.starring.struct.flow.ThrowPart;
import com.seltaza.starring.struct.flow.WhilePart;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * @description: 用于存放服务逻辑信息，包含其下的流程配置、入口路由、检查项等
 * 
 */
public class SvcLogic implements Serializable, Cloneable, IResData {

	private static final long serialVersionUID = 8974112030059452289L;

	private String name;

	private String desc;

	/* 逻辑类型:0—SvcLogic,1-TaskLogic */
	private int logicType;

	// 加载参数
	private int loadParm;

	/* 优先级参数 */
	private int prioParm;

	/* 超时时间 */
	private int timeOut;

	/* 服务逻辑事务属性：0-否，3-扩展，4-是 */
	private int transaction;

	/* 目的超时标志 */
	private boolean destTimeOut;

	/* 顺序：1-正序，2-逆序，3-随机 */
	private int revsSeq;

	/* 输入报文体 */
	private String iForm;

	/* 输出报文体 */
	private String oForm;

	/* 业务日志处理OBJ */
	private String busiJrnlProc;

	/* 服务前处理 */
	private String svcPreProc;

	/* 成功后处理 */
	private String svcSuccProc;

	/* 失败后处理 */
	private String svcLostProc;

	/* 服务结束处理 */
	private String svcTermEnd;

	/* 流程表达式 */
	private String flowExpr;

	/* 输入元素名称 */
	private String inElemName;

	/* 输出元素名称 */
	private String outElemName;

	/* 本地调用标志：true-是，false-不 */
	private boolean localCall;

	/* 远程调用标志：true-是，false-不 */
	private boolean remoteCall;

	/* 是否为融合服务逻辑 */
	private boolean merged = false;

	/* 数据源别名 */
	private String dsAlias;

	/* 补偿属性 */
	private String revsSvcName;

	private String revsDtaType;

	private String revsDtaName;

	private String compsSvcName;

	private String compsDtaType;

	private String compsDtaName;

	/* 数据库域 */
	private String dbDomain;

	/* 路由表达式 */
	private String routeExpr;

	public String getRevsInit() {
		return revsInit;
	}

	public void setRevsInit(String revsInit) {
		this.revsInit = revsInit;
	}

	public String getRevsSucc() {
		return revsSucc;
	}

	public void setRevsSucc(String revsSucc) {
		this.revsSucc = revsSucc;
	}

	public String getRevsFail() {
		return revsFail;
	}

	public void setRevsFail(String revsFail) {
		this.revsFail = revsFail;
	}

	/**
	 * Returns the field itself, not a copy, so entries added through it are the ones toXML writes;
	 * objectClone also leaves this map shared between an original and its clone.
	 */
	public ConcurrentHashMap<Object, ChkItemPart> getChkItemPartMap() {
		return chkItemPartMap;
	}

	public void setChkItemPartMap(ConcurrentHashMap<Object, ChkItemPart> chkItemPartMap) {
		this.chkItemPartMap = chkItemPartMap;
	}

	/* 入口列表 */
	private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> routeMap = new ConcurrentHashMap<String, ConcurrentHashMap<String, String>>();
	/* 检查项列表 */
	private ConcurrentHashMap<Object, ChkItemPart> chkItemPartMap = new ConcurrentHashMap<Object, ChkItemPart>();
	/* SqlRep表 */
	private Map<String, String> sqlMap;

	/* 流程结构 */
	private FlowParam flowParam;

	/* 补偿处理 */
	private String revsInit;

	private String revsSucc;

	private String revsFail;

	/**
	 * Same text as the boolean attribute values toXML writes, although toXML uses the literals
	 * "yes" and "no" directly rather than these constants.
	 */
	public static final String YES = "yes";

	public static final String NO = "no";

	/* 来源文件,该值只存在于内存中,不计入配置文件 */
	private String sourceFile = "";

	/* 节点分类名称 */
	private String nodeClassName = "未分类";

	/* 节点分类描述 */
	private String nodeClassDesc = "未分类";

	public String getDbDomain() {
		return dbDomain;
	}

	public void setDbDomain(String dbDomain) {
		this.dbDomain = dbDomain;
	}

	public String getCompsSvcName() {
		return compsSvcName;
	}

	public void setCompsSvcName(String compsSvcName) {
		this.compsSvcName = compsSvcName;
	}

	public String getCompsDtaType() {
		return compsDtaType;
	}

	public void setCompsDtaType(String compsDtaType) {
		this.compsDtaType = compsDtaType;
	}

	public String getCompsDtaName() {
		return compsDtaName;
	}

	public void setCompsDtaName(String compsDtaName) {
		this.compsDtaName = compsDtaName;
	}

	public String getRevsDtaType() {
		return revsDtaType;
	}

	public void setRevsDtaType(String revsDtaType) {
		this.revsDtaType = revsDtaType;
	}

	public String getRevsDtaName() {
		return revsDtaName;
	}

	public void setRevsDtaName(String revsDtaName) {
		this.revsDtaName = revsDtaName;
	}

	public String getRevsSvcName() {
		return revsSvcName;
	}

	public void setRevsSvcName(String revsSvcName) {
		this.revsSvcName = revsSvcName;
	}

	public boolean isMerged() {
		return merged;
	}

	public void setMerged(boolean merged) {
		this.merged = merged;
	}

	public String getSvcPreProc() {
		return svcPreProc;
	}

	public void setSvcPreProc(String svcPreProc) {
		this.svcPreProc = svcPreProc;
	}

	public String getSvcSuccProc() {
		return svcSuccProc;
	}

	public void setSvcSuccProc(String svcSuccProc) {
		this.svcSuccProc = svcSuccProc;
	}

	public String getSvcLostProc() {
		return svcLostProc;
	}

	public void setSvcLostProc(String svcLostProc) {
		this.svcLostProc = svcLostProc;
	}

	public String getSvcTermEnd() {
		return svcTermEnd;
	}

	public void setSvcTermEnd(String svcTermEnd) {
		this.svcTermEnd = svcTermEnd;
	}

	/**
	 * Has no initial value, so this may return null; toXML then writes an empty SqlTab element
	 * with no RecNum attribute and no Sql children.
	 */
	public Map<String, String> getSqlMap() {
		return sqlMap;
	}

	public void setSqlMap(Map<String, String> sqlMap) {
		this.sqlMap = sqlMap;
	}

	/**
	 * Null until set; while it is null toXML writes no Flow element at all.
	 */
	public FlowParam getFlowParam() {
		return flowParam;
	}

	public void setFlowParam(FlowParam flowParam) {
		this.flowParam = flowParam;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getLogicType() {
		return logicType;
	}

	public void setLogicType(int logicType) {
		this.logicType = logicType;
	}

	public int getLoadParm() {
		return loadParm;
	}

	public void setLoadParm(int loadParm) {
		this.loadParm = loadParm;
	}

	public int getPrioParm() {
		return prioParm;
	}

	public void setPrioParm(int prioParm) {
		this.prioParm = prioParm;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public int getTransaction() {
		return transaction;
	}

	public void setTransaction(int transaction) {
		this.transaction = transaction;
	}

	public boolean isDestTimeOut() {
		return destTimeOut;
	}

	public void setDestTimeOut(boolean destTimeOut) {
		this.destTimeOut = destTimeOut;
	}

	public int getRevsSeq() {
		return revsSeq;
	}

	public void setRevsSeq(int revsSeq) {
		this.revsSeq = revsSeq;
	}

	public String getiForm() {
		return iForm;
	}

	public void setiForm(String iForm) {
		this.iForm = iForm;
	}

	public String getoForm() {
		return oForm;
	}

	public void setoForm(String oForm) {
		this.oForm = oForm;
	}

	public String getBusiJrnlProc() {
		return busiJrnlProc;
	}

	public void setBusiJrnlProc(String busiJrnlProc) {
		this.busiJrnlProc = busiJrnlProc;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void print() {
		// Writes to standard output only. logicType, the message forms, the compensation fields,
		// sqlMap, flowParam and check items are not printed. Each route entrance line is followed
		// by one key:value line per event.
		System.out.println("----SvcLogic----");
		System.out.println("name:" + name);
		System.out.println("desc:" + desc);
		System.out.println("loadParm:" + loadParm);
		System.out.println("prioParm:" + prioParm);
		System.out.println("timeOut:" + timeOut);
		System.out.println("transaction:" + transaction);
		System.out.println("destTimeOut:" + destTimeOut);
		System.out.println("revsSeq:" + revsSeq);
		System.out.println("busiJrnlProc:" + busiJrnlProc);
		System.out.println("svcPreProc:" + svcPreProc);
		System.out.println("svcSuccProc:" + svcSuccProc);
		System.out.println("svcLostProc:" + svcLostProc);
		System.out.println("svcTermEnd:" + svcTermEnd);
		System.out.println("flowExpr:" + flowExpr);
		System.out.println("routeExpr:" + routeExpr);
		// routeMap starts as an empty map, but setRouteMap can replace it with null, which this
		// check covers.
		if (null != routeMap && routeMap.size() > 0) {
			ConcurrentHashMap<String, String> eventMap = null;
			for (String key : routeMap.keySet()) {
				System.out.println("Entrance:" + key);
				eventMap = routeMap.get(key);
				for (String skey : eventMap.keySet()) {
					System.out.println(skey + ":" + eventMap.get(skey));
				}
			}
		}
	}

	@Override
	public Object objectClone() {
		// 路由Map做深拷贝，其余字段为浅拷贝
		SvcLogic clone = null;
		try {
			// Both map levels are rebuilt, so calling setRouteEntrance on the clone or editing one
			// of its event maps leaves the original untouched. Adding a check item or editing the
			// flow on the clone does reach the original, because chkItemPartMap, sqlMap and
			// flowParam are not rebuilt.
			ConcurrentHashMap<String, ConcurrentHashMap<String, String>> routeMapClone = new ConcurrentHashMap<String, ConcurrentHashMap<String, String>>();
			ConcurrentHashMap<String, String> eventMap = null;
			for (String key : routeMap.keySet()) {
				eventMap = routeMap.get(key);
				ConcurrentHashMap<String, String> eventMapClone = new ConcurrentHashMap<String, String>();
				for (String skey : eventMap.keySet()) {
					eventMapClone.put(skey, eventMap.get(skey));
				}
				routeMapClone.put(key, eventMapClone);
			}
			// Object.clone copies each field by reference, so the clone first points at the
			// original routeMap until the next line swaps in the copy.
			clone = (SvcLogic) super.clone();
			clone.setRouteMap(routeMapClone);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		// Null when CloneNotSupportedException was caught above, so callers receive null rather
		// than an exception.
		return clone;
	}

	public String getFlowExpr() {
		return flowExpr;
	}

	public void setFlowExpr(String flowExpr) {
		this.flowExpr = flowExpr;
	}

	public String getInElemName() {
		return inElemName;
	}

	public void setInElemName(String inElemName) {
		this.inElemName = inElemName;
	}

	public String getOutElemName() {
		return outElemName;
	}

	public void setOutElemName(String outElemName) {
		this.outElemName = outElemName;
	}

	public boolean isLocalCall() {
		return localCall;
	}

	public void setLocalCall(boolean localCall) {
		this.localCall = localCall;
	}

	public boolean isRemoteCall() {
		return remoteCall;
	}

	public void setRemoteCall(boolean remoteCall) {
		this.remoteCall = remoteCall;
	}

	public String getDsAlias() {
		return dsAlias;
	}

	public void setDsAlias(String dsAlias) {
		this.dsAlias = dsAlias;
	}

	public String getRouteExpr() {
		return routeExpr;
	}

	public void setRouteExpr(String routeExpr) {
		this.routeExpr = routeExpr;
	}

	/**
	 * The outer key is the entrance value. Each inner map links an event key of the form Name|Type
	 * to that event's text, which is the layout toXML splits when writing Event elements.
	 */
	public ConcurrentHashMap<String, ConcurrentHashMap<String, String>> getRouteMap() {
		return routeMap;
	}

	public void setRouteMap(ConcurrentHashMap<String, ConcurrentHashMap<String, String>> routeMap) {
		this.routeMap = routeMap;
	}

	/**
	 * Stores the given map by reference and replaces any entrance already under the same key;
	 * ConcurrentHashMap rejects a null key or null map with a NullPointerException.
	 */
	public void setRouteEntrance(String key, ConcurrentHashMap<String, String> map) {
		this.routeMap.put(key, map);
	}

	/*
	 * 将对象以xml的格式输出  
	 */
	@Override
	public String toXML() {
		// loadParm, iForm, oForm, busiJrnlProc, flowExpr and dbDomain are not written by this
		// method. String fields go straight into attributes, while int and boolean fields are
		// converted to text first.
		Document document = null;
		document = DocumentHelper.createDocument();
		Element root = document.addElement("Logic");
		root.addAttribute("Name", this.name);
		root.addAttribute("Desc", this.desc);
		// Only 0 yields SvcLogic; any other value, for example 1 or 7, is written as TaskLogic.
		root.addAttribute("LogicType", this.logicType == 0 ? "SvcLogic" : "TaskLogic");
		root.addAttribute("PrioParm", this.prioParm + "");
		root.addAttribute("TimeOut", this.timeOut + "");
		// Goes through getTransaction, so a stored 4 becomes Yes and an unmapped value such as 1
		// becomes an empty attribute.
		root.addAttribute("Transaction", this.getTransaction(this.transaction));
		root.addAttribute("DestTimeOut", this.destTimeOut ? "yes" : "no");
		// Goes through getRevsSeq, so 2 becomes Desc and 0 becomes an empty attribute.
		root.addAttribute("RevsSeq", this.getRevsSeq(this.revsSeq));
		root.addAttribute("RevsSvcName", this.revsSvcName);
		root.addAttribute("RevsDtaType", this.revsDtaType);
		root.addAttribute("RevsDtaName", this.revsDtaName);
		root.addAttribute("CompsSvcName", this.compsSvcName);
		root.addAttribute("CompsDtaType", this.compsDtaType);
		root.addAttribute("CompsDtaName", this.compsDtaName);
		root.addAttribute("InElemName", this.inElemName);
		root.addAttribute("OutElemName", this.outElemName);
		root.addAttribute("LocalCall", this.localCall ? "yes" : "no");
		root.addAttribute("RemoteCall", this.remoteCall ? "yes" : "no");
		root.addAttribute("Merged", this.merged ? "yes" : "no");
		root.addAttribute("DsAlias", this.dsAlias);
		Element nodeClass = root.addElement("NodeClass");
		nodeClass.addAttribute("Name", this.nodeClassName);
		nodeClass.addAttribute("Desc", this.nodeClassDesc);
		// Hook and compensation scripts are placed in CDATA so that characters such as < and &
		// inside them need no entity escaping.
		Element RevsInit = root.addElement("RevsInit");
		RevsInit.addCDATA(this.revsInit);
		Element RevsSucc = root.addElement("RevsSucc");
		RevsSucc.addCDATA(this.revsSucc);
		Element RevsFail = root.addElement("RevsFail");
		RevsFail.addCDATA(this.revsFail);
		Element SvcSuccProc = root.addElement("SvcSuccProc");
		SvcSuccProc.addCDATA(this.svcSuccProc);
		Element SvcLostProc = root.addElement("SvcLostProc");
		SvcLostProc.addCDATA(this.svcLostProc);
		Element SvcPreProc = root.addElement("SvcPreProc");
		SvcPreProc.addCDATA(this.svcPreProc);
		Element SvcTermEnd = root.addElement("SvcTermEnd");
		SvcTermEnd.addCDATA(this.svcTermEnd);
		// SqlTab is always added, even when sqlMap is null; RecNum and the Sql children appear
		// only when the map exists.
		Element SqlTab = root.addElement("SqlTab");
		if (null != this.sqlMap) {
			SqlTab.addAttribute("RecNum", this.sqlMap.size() + "");
			Iterator<Entry<String, String>> it_sql = this.sqlMap.entrySet().iterator();
			while (it_sql.hasNext()) {
				Entry<String, String> entry = it_sql.next();
				// Only the map value is used, as the id attribute of each Sql element; the key is
				// not written.
				String sql = entry.getValue();
				Element Sql = SqlTab.addElement("Sql");
				Sql.addAttribute("id", sql);
			}
		}

		Element RouteExpr = root.addElement("RouteExpr");
		RouteExpr.addCDATA(this.routeExpr);
		// Entrance-Event

		if (null != this.routeExpr || !"".equals(this.routeExpr)) {
			Element EntranceTab = root.addElement("EntranceTab");
			EntranceTab.addAttribute("RecNum", this.routeMap.size() + "");
			Iterator<Entry<String, ConcurrentHashMap<String, String>>> it_route = this.routeMap.entrySet().iterator();
			while (it_route.hasNext()) {
				Entry<String, ConcurrentHashMap<String, String>> entry = it_route.next();
				Element Entrance = EntranceTab.addElement("Entrance");
				Entrance.addAttribute("Value", entry.getKey());
				ConcurrentHashMap<String, String> event = entry.getValue();
				// 事件键格式为 名称|类型
				Iterator<Entry<String, String>> it_event = event.entrySet().iterator();
				while (it_event.hasNext()) {
					Entry<String, String> ev = it_event.next();
					String key = ev.getKey();
					// split takes a regular expression, so the pipe is escaped. A key such as ok|1
					// gives Name ok and Type 1. Each key must contain a pipe for str[1] to exist.
					String[] str = key.split("\\|");
					Element Event = Entrance.addElement("Event");
					Event.addAttribute("Name", str[0]);
					Event.addAttribute("Type", str[1]);
					// The event value becomes plain element text, unlike the script fields, which
					// use CDATA.
					Event.addText(ev.getValue());
				}
			}
		}
		// 流程配置转换
		if (null != this.flowParam) {
			Element Flow = root.addElement("Flow");
			// Top-level parts are written in list order; PartToXml then writes each part's
			// descendants beneath it.
			ArrayList<Part> list = this.flowParam.getItemList();
			Iterator<Part> it_item = list.iterator();
			while (it_item.hasNext()) {
				Part part = it_item.next();
				// 解析Item
				PartToXml(Flow, part);
			}
		}
		// 检查项
		Element ChkItemTab = root.addElement("ChkItemTab");
		// The map is created when the object is built but can be set to null through the setter,
		// hence the check; the ChkItemTab element itself is always written.
		if (null != this.chkItemPartMap) {
			ChkItemTab.addAttribute("RecNum", this.chkItemPartMap.size() + "");
			Iterator<Entry<Object, ChkItemPart>> it_chkItem = this.chkItemPartMap.entrySet().iterator();
			while (it_chkItem.hasNext()) {
				// Map keys are ignored. Each ChkItemPart becomes one Item, with its settings as
				// attributes and its parameter text in a CDATA child.
				Entry<Object, ChkItemPart> entry = it_chkItem.next();
				ChkItemPart chkItem = entry.getValue();
				Element Item = ChkItemTab.addElement("Item");
				Item.addAttribute("IOGenre", chkItem.getiOGenre());
				Item.addAttribute("ElemName", chkItem.getElemName());
				Item.addAttribute("ItemName", chkItem.getItemName());
				Item.addAttribute("ChkType", chkItem.getChkType());
				Item.addAttribute("ErrorCode", chkItem.getErrorCode());
				Element ChkParameter = Item.addElement("ChkParameter");
				ChkParameter.addCDATA(chkItem.getChkParameter());
			}
		}
		// Output is indented and collected in an in-memory StringWriter. If writing fails, the
		// IOException branch returns an empty string rather than partial XML.
		OutputFormat format = OutputFormat.createPrettyPrint();
		StringWriter writer = new StringWriter();
		XMLWriter xmlwriter = new XMLWriter(writer, format);
		try {
			xmlwriter.write(document);
			// The text is taken before the finally block closes both writers; closing a
			// StringWriter has no effect on its buffer in any case.
			return writer.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			try {
				if (writer != null)
					writer.close();
				if (xmlwriter != null)
					xmlwriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * @description: 对流程配置中的流程进行递归解析
	 * @param flow
	 * @param part
	 */
	private void PartToXml(Element flow, Part part) {
		// Name属性为一级基本属性
		Element partName = flow.addElement(FlowParam.PART_TYPE_NAME.get(part.getType()));
		// The element name is looked up in FlowParam.PART_TYPE_NAME by the part's type and
		// appended to the given parent, so recursive calls on a child element produce nesting.
		// Name, FlowDesc and the three event children are written for each part before any
		// type-specific content.
		partName.addAttribute("Name", part.getName());
		partName.addAttribute("FlowDesc", part.getDesc());
		// 所有类型的Part都有处理前后事件
		Element EvtBefore = partName.addElement("EvtBefore");
		EvtBefore.addCDATA(part.getEvtBefore());
		Element EvtFailedAfter = partName.addElement("EvtFailedAfter");
		EvtFailedAfter.addCDATA(part.getEvtFailedAfter());
		Element EvtSuccessAfter = partName.addElement("EvtSuccessAfter");
		EvtSuccessAfter.addCDATA(part.getEvtSuccessAfter());

		// A type not listed below still gets the common attributes and event elements. Each cast
		// relies on getType matching the part's class; a mismatch throws ClassCastException.
		switch (part.getType()) {
			case FlowParam.COMPUTATION: // 计算
				ComputationPart cpart = (ComputationPart) part;
				Element Expression = partName.addElement("Expression");
				Expression.addCDATA(cpart.getExpression());
				partName.addAttribute("AsyExpr", cpart.isAsyExpr() ? "yes" : "no");
				partName.addAttribute("ShareData", cpart.isShareData() ? "yes" : "no");
				break;
			case FlowParam.DATABASE: // 数据库
				DataBasePart dpart = (DataBasePart) part;
				partName.addAttribute("DsAlias", dpart.getDsAlias());
				partName.addAttribute("StartIndex", dpart.getStartIndex());
				partName.addAttribute("StartRecordNum", dpart.getStartRecordNum());
				partName.addAttribute("InElement", dpart.getInElement());
				partName.addAttribute("OutElement", dpart.getOutElement());
				partName.addAttribute("SelectMaxNum", dpart.getSelectMaxNum());
				partName.addAttribute("RecordElement", dpart.getRecordElement());
				partName.addAttribute("SqlName", dpart.getSqlName());
				partName.addAttribute("Page", dpart.isPage() ? "yes" : "no");
				partName.addAttribute("IsBatch", dpart.isBatch() ? "yes" : "no");
				partName.addAttribute("IsJDBC", dpart.isJDBC() ? "yes" : "no");
				partName.addAttribute("TransSelf", dpart.isTransSelf() ? "yes" : "no");
				break;
			case FlowParam.EXTCOMM: // 外部交易
				ExtCommPart epart = (ExtCommPart) part;
				partName.addAttribute("CommPartType", getCommPartType(epart.getCommPartType()));
				partName.addAttribute("SvcName", epart.getSvcName());
				partName.addAttribute("CommPartName", epart.getCommPartName());
				partName.addAttribute("RspType", getRspType(epart.getRspType()));
				// Only ExtCommPart.SOMEONE writes someone; every other value writes anyone.
				partName.addAttribute("AsynMatch", epart.getAsynMatch() == ExtCommPart.SOMEONE ? "someone" : "anyone");
				partName.addAttribute("AsynMatchFlag", epart.getAsynMatchFlag());
				partName.addAttribute("FileTransit", epart.getFileTransit());
				partName.addAttribute("RepairOper", epart.isRepairOper() ? "yes" : "no");
				break;
			case FlowParam.SUBSVRLOGIC: // 子服务逻辑
				SubSvrLogicPart spart = (SubSvrLogicPart) part;
				partName.addAttribute("AlaName", spart.getAlaName());
				partName.addAttribute("SvcName", spart.getSvcName());
				partName.addAttribute("HandlingEvent", spart.isHandlingEvent() ? "yes" : "no");
				partName.addAttribute("ExtendsTran", spart.isExtendsTran() ? "yes" : "no");
				break;
			case FlowParam.FILE: // 文件
				FilePart fpart = (FilePart) part;
				// Only FilePart.PARSE writes P; any other operation type writes C.
				partName.addAttribute("OperType", fpart.getOperType() == FilePart.PARSE ? "P" : "C");
				partName.addAttribute("FileOperFormat", fpart.getFileOperFormat());
				break;
			case FlowParam.CMD: // 命令
				CmdPart cmdpart = (CmdPart) part;
				Element CmdName = partName.addElement("CmdName");
				CmdName.addCDATA(cmdpart.getCmdName());
				Element CmdParam = partName.addElement("CmdParam");
				CmdParam.addCDATA(cmdpart.getCmdParam());
				break;
			case FlowParam.IF: // 如果
				IfPart ifpart = (IfPart) part;
				// 条件处的原始表达式输出到CDATA中
				Element Condition = partName.addElement("Condition");
				Condition.addCDATA(ifpart.getCondition());

				// The output order is Condition, then the If's own parts placed directly under the
				// If element, then each ElseIf, then Else.
				ArrayList<Part> itemList = ifpart.getItemList();
				Iterator<Part> it_item = itemList.iterator();
				while (it_item.hasNext()) {
					Part itempart = it_item.next();
					// Item输出
					PartToXml(partName, itempart);
				}

				// 将ElseIf输出
				ArrayList<ElseIfPart> eiList = ifpart.getElseIfList();
				Iterator<ElseIfPart> it_elseif = eiList.iterator();
				while (it_elseif.hasNext()) {
					ElseIfPart elseIfPart = it_elseif.next();
					// Each ElseIf gets its own element, with its Condition first and its parts
					// nested inside it rather than under the If.
					Element ElseIf = partName.addElement("ElseIf");
					Element eicondt = ElseIf.addElement("Condition");
					eicondt.addCDATA(elseIfPart.getCondition());
					// 循环输出条件内部处理
					Iterator<Part> it_eiItem = elseIfPart.getItemList().iterator();
					while (it_eiItem.hasNext()) {
						Part eipart = it_eiItem.next();
						PartToXml(ElseIf, eipart);
					}
				}
				// 将else输出
				ElsePart elsePart = ifpart.getElsePart();
				// An If without Else (getElsePart null, as the loader and IfModule allow) writes no
				// Else element. One Else element holds all else children.
				ArrayList<Part> elseList = elsePart == null ? new ArrayList<Part>() : elsePart.getItemList();
				// An ElsePart with no items still produces an empty Else element. With no ElsePart
				// the list below is empty, so the loop never runs and the null parent is never
				// passed to PartToXml.
				Element elElem = elsePart == null ? null : partName.addElement("Else");
				Iterator<Part> it_else = elseList.iterator();
				while (it_else.hasNext()) {
					Part elsepart = it_else.next();
					PartToXml(elElem, elsepart);
				}
				break;
			case FlowParam.WHILE: // While
				WhilePart wpart = (WhilePart) part;
				Element wcondition = partName.addElement("Condition");
				wcondition.addCDATA(wpart.getCondition());
				// 处理所有子元素
				Iterator<Part> it_while = wpart.getItemList().iterator();
				while (it_while.hasNext()) {
					Part whilePart = it_while.next();
					PartToXml(partName, whilePart);
				}
				break;
			case FlowParam.REPEATUNTIL: // RepeatUntil
				// Written in the same shape as While: a Condition, then the loop's parts directly
				// under the loop element.
				RepeatUntilPart rpart = (RepeatUntilPart) part;
				Element rcondition = partName.addElement("Condition");
				rcondition.addCDATA(rpart.getCondition());
				// 循环所有子元素
				Iterator<Part> it_rept = rpart.getItemList().iterator();
				while (it_rept.hasNext()) {
					Part reptPart = it_rept.next();
					PartToXml(partName, reptPart);
				}
				break;
			case FlowParam.SWITCH: // Switch
				SwitchPart swcpart = (SwitchPart) part;
				// ReturnType drives both this attribute and the Key conversion below. caseList
				// keys must therefore have the matching Java type: Integer for INT, String for
				// STRING, Character for CHAR and byte[] for BYTES.
				partName.addAttribute("ReturnType", getReturnType(swcpart.getReturnType()));
				Element scondition = partName.addElement("Condition");
				scondition.addCDATA(swcpart.getCondition());
				Iterator<Entry<Object, CasePart>> it_case = swcpart.getCaseList().entrySet().iterator();
				// Case的Key类型不同，需要做类型转换
				while (it_case.hasNext()) {
					Entry<Object, CasePart> entry = it_case.next();
					Object caseKey = entry.getKey();
					Element Case = partName.addElement("Case");
					// A return type outside the four constants leaves the Case element without a
					// Key attribute, though its parts are still written.
					switch (swcpart.getReturnType()) {
						case SwitchPart.INT:
							int caseInt = (Integer) caseKey;
							Case.addAttribute("Key", caseInt + "");
							break;
						case SwitchPart.STRING:
							String caseStr = (String) caseKey;
							Case.addAttribute("Key", caseStr);
							break;
						case SwitchPart.CHAR:
							char caseCh = (Character) caseKey;
							Case.addAttribute("Key", caseCh + "");
							break;
						case SwitchPart.BYTES:
							byte[] bytes = (byte[]) caseKey;
							// Decodes with the platform default charset, so for non-ASCII bytes
							// the written key depends on the JVM's default encoding.
							String caseBy = new String(bytes);
							Case.addAttribute("Key", caseBy);
							break;
						default:
							break;
					}
					// 迭代子循环的内部元素
					CasePart casePart = entry.getValue();
					Iterator<Part> it_ceseItem = casePart.getItemList().iterator();
					while (it_ceseItem.hasNext()) {
						Part cItemPart = it_ceseItem.next();
						PartToXml(Case, cItemPart);
					}
				}

				// 处理Default内容
				DefaultPart defaultPart = swcpart.getDefaultPart();
				// getDefaultPart is dereferenced without a check, so a SwitchPart is expected to
				// carry a DefaultPart here. The Default element is created only once the first
				// default item is found, so a Switch with no default items has no Default element,
				// unlike an empty Else.
				Iterator<Part> it_def = defaultPart.getItemList().iterator();
				Element Default = null;
				while (it_def.hasNext()) {
					Part defPart = it_def.next();
					if (Default == null)
						Default = partName.addElement("Default");
					PartToXml(Default, defPart);
				}
				break;
			case FlowParam.CONTAINER: // 异常块
				ContainerPart ctnpart = (ContainerPart) part;
				// Container children are written directly under the container element, in the same
				// way as loop bodies.
				partName.addAttribute("Transaction", ctnpart.isTransaction() ? "yes" : "no");
				partName.addAttribute("DsAlias", ctnpart.getDsAlias());

				// 迭代输出子元素
				Iterator<Part> it_ctn = ctnpart.getItemList().iterator();
				while (it_ctn.hasNext()) {
					Part contpart = it_ctn.next();
					PartToXml(partName, contpart);
				}
				break;
			case FlowParam.THROW: // 错误
				ThrowPart thrpart = (ThrowPart) part;
				Element ErrorCode = partName.addElement("ErrorCode");
				ErrorCode.addCDATA(thrpart.getErrorCode());
				Element ErrorMsg = partName.addElement("ErrorMsg");
				ErrorMsg.addCDATA(thrpart.getErrorMsg());
				break;
			case FlowParam.EVENT: // 事件
				EventPart evpart = (EventPart) part;
				Element evenCondt = partName.addElement("Condition");
				evenCondt.addCDATA(evpart.getCondition());
				Iterator<Entry<Object, EventKeyPart>> it_ev = evpart.getEventKeyList().entrySet().iterator();
				while (it_ev.hasNext()) {
					Entry<Object, EventKeyPart> entr = it_ev.next();
					Element EventKey = partName.addElement("EventKey");
					// Event keys are cast to String, so the eventKeyList must use String keys;
					// each EventKeyPart's value becomes the EventKey element's text.
					String evenKey = (String) entr.getKey();
					EventKeyPart evKeyPart = entr.getValue();
					String enventValue = evKeyPart.getEnventValue();
					EventKey.addAttribute("Key", evenKey);
					EventKey.addText(enventValue);
				}
				break;
		}

	}

	/**
	 * @description: 根据值返回指定形式字符串
	 * @param Transaction
	 * @return
	 */
	public String getTransaction(int Transaction) {
		// Codes 0, 3 and 4 map to No, Extends and Yes. Any other code, for example 1, returns an
		// empty string, which toXML writes as an empty Transaction attribute.
		switch (Transaction) {
			case 0:
				return "No";
			case 3:
				return "Extends";
			case 4:
				return "Yes";
			default:
				return "";
		}
	}

	/**
	 * @description: 根据值返回指定形式字符串
	 * @param RevsSeq
	 * @return
	 */
	public String getRevsSeq(int RevsSeq) {
		// Codes 1, 2 and 3 give Asc, Desc and Random; 0 or any code above 3 gives an empty string.
		switch (RevsSeq) {
			case 1:
				return "Asc";
			case 2:
				return "Desc";
			case 3:
				return "Random";
			default:
				return "";
		}
	}

	public String getRspType(int RspType) {
		// Labels are keyed by ExtCommPart constants; an unknown code yields an empty RspType
		// attribute.
		switch (RspType) {
			case ExtCommPart.SYNC:
				return "sync";
			case ExtCommPart.ASYNC:
				return "async";
			case ExtCommPart.REPLAY:
				return "replay";
			case ExtCommPart.NOREPLAY:
				return "noreplay";
			default:
				return "";
		}
	}

	public String getCommPartType(int CommPartType) {
		// Codes 1, 2, 4 and 5 give D, C, O and P; 3, and anything outside that set, gives an empty
		// string.
		switch (CommPartType) {
			case 1:
				return "D";
			case 2:
				return "C";
			case 4:
				return "O";
			case 5:
				return "P";
			default:
				return "";
		}
	}

	public String getReturnType(int ReturnType) {
		// Uses the same SwitchPart constants that PartToXml switches on when converting Case keys,
		// so the label and the key conversion stay aligned.
		switch (ReturnType) {
			case SwitchPart.INT:
				return "Int";
			case SwitchPart.STRING:
				return "String";
			case SwitchPart.CHAR:
				return "Char";
			case SwitchPart.BYTES:
				return "Bytes";
			default:
				return "";
		}
	}

	/**
	 * Defaults to an empty string rather than null.
	 */
	public String getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(String sourceFile) {
		this.sourceFile = sourceFile;
	}

	/**
	 * Defaults to the same label as nodeClassDesc; toXML writes both into the NodeClass element.
	 */
	public String getNodeClassName() {
		return nodeClassName;
	}

	public void setNodeClassName(String nodeClassName) {
		this.nodeClassName = nodeClassName;
	}

	public String getNodeClassDesc() {
		return nodeClassDesc;
	}

	public void setNodeClassDesc(String nodeClassDesc) {
		this.nodeClassDesc = nodeClassDesc;
	}

}
