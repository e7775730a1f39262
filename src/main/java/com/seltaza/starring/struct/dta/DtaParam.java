/*
 * Holds the full configuration of one data transfer adapter in memory: plain settings, expression
 * and event strings, node, error, link and service-alias tables, two name lists, and three element
 * tables with on/off switches. Callers fill it through setters, and the collection getters hand
 * back the stored objects, so the instance and its callers share those tables. toXML turns most of
 * this state into a dom4j document, passing integer codes through the get...(int) mappers at the
 * end of the class to get text tokens. objectClone makes a copy with its own node and error lists,
 * print dumps the fields to standard output, and consType alone decides whether the alias and
 * nexus tables reach the XML.
 */
package com.seltaza.starring.struct.dta;

import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.IResData;
import com.seltaza.starring.struct.dataelem.SimpleDataElement;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class DtaParam implements Serializable, Cloneable,IResData {
	/**
	 * Java serialization rejects a stream whose serialVersionUID differs from the class's, so
	 * keeping this fixed at 1L lets streams written before a compatible field change still be
	 * read, with absent fields left at their defaults.
	 */
	private static final long serialVersionUID = 1L;
	private String name;
	private String dTADesc;
	/**
	 * consType, protocolType, roleType, saFlag and cnctType hold integer codes. Their setters take
	 * any int without checking it, so a bad code is not caught when set and only shows up later as
	 * a blank token in the XML. consType also chooses whether toXML writes the alias and nexus
	 * tables.
	 */
	private int consType;
	private int protocolType;
	private int roleType;
	/**
	 * Defaults to false, so an adapter built without calling setdBOpen is written as DBOpen="no".
	 */
	private boolean dBOpen = false;
	private int cnctType;
	private int saFlag;
	/**
	 * timeOut and maxRevsTms have no range check; toXML writes whatever int is stored, negative
	 * values included.
	 */
	private int timeOut;
	private String errFmt;
	private String iPrtcFmt;
	private String oPrtcFmt;
	private String iFmt;
	private String oFmt;
	private int maxRevsTms;
	private String belongDta;
	private String nameSpace;
	private String nameSpaceNS;
	/**
	 * Boxed so it can stay null until set; dBOpen is a primitive and so always has a value to
	 * write.
	 */
	private Boolean isHavePrefix;
	private String soapBinding;
	private String fMTSendBegin;
	private String fMTRecvBegin;
	private String custExpr;
	private String prioExpr;
	private String svrIdExpr;
	private String channelExpr;
	private String errOpn;
	private String session;
	private String revsInit;
	private String revsSucc;
	private String revsFail;
	private String revsCond;

	/**
	 * Each event string from here down becomes its own CDATA child in toXML, in the order
	 * declared, except evtSvcCode, which neither toXML nor print reads; only its getter does.
	 */
	private String evtInitEnd;
	private String evtTermBegin;
	private String evtIprtcfmtBegin;
	private String evtIprtcfmtEnd;
	private String evtOprtcfmtBegin;
	private String evtOprtcfmtEnd;

	private String evtIfmtBegin;
	private String evtIfmtEnd;
	private String evtOfmtBegin;
	private String evtOfmtEnd;

	private String evtAcallBegin;
	private String evtAcallEnd;
	private String evtReturnBegin;
	private String evtReturnEnd;
	private String evtConvsvcBegin;
	private String evtConvsvcEnd;
	private String evtPfileBegin;
	private String evtPfileEnd;
	private String evtBfileBegin;
	private String evtBfileEnd;
	private String evtSfileBegin;
	private String evtSfileEnd;
	private String evtRfileBegin;
	private String evtRfileEnd;
	private String evtSvcCode;

	/**
	 * nodeTab and errTab start empty, so toXML writes RecNum="0" for them. A null passed to
	 * setNodeTab or setErrTab makes toXML, print and objectClone throw NullPointerException.
	 */
	private List<Node> nodeTab = new ArrayList<Node>();
	private List<ErrTab> errTab = new ArrayList<ErrTab>();
	private CompileProperty compileProperty;
	private HeartbeatFMT heartbeatFMT;
	/**
	 * svcAilasMap, alaNexusList and dtaNexusList have no initial value. toXML reads them only when
	 * consType is 4.
	 */
	private Map<String,SvcAlias> svcAilasMap;

	/**
	 * Order is kept in the XML: toXML writes one child per string, with that string as its Name
	 * attribute, in list order.
	 */
	private List<String> alaNexusList;
	private List<String> dtaNexusList;
	/**
	 * print shows custId as the last scalar line; apart from that only its getter reads it.
	 */
	private String custId;
	
	/**
	 * toXML builds its OutputFormat without reading this field, so setting it does not change the
	 * encoding declared in the generated XML text.
	 */
	private String encoding;
	
	
	/**
	 * linkList starts as a ConcurrentHashMap, but setLinkList accepts any Map, and toXML walks
	 * whatever is stored there.
	 */
	private Map<String, Link> linkList = new ConcurrentHashMap<String, Link>();
	private Integer intervalTime;
	
	private Integer createConTimeOut;
	/**
	 * isReqExpr and isRsp become CDATA children written after HeartbeatFMT and before LinkTab;
	 * print does not show either of them.
	 */
	private String isReqExpr;
	private String isRsp;
	
	//数据字段
	
	//三个开关
	private boolean inEnable = false;
	private boolean outEnable = false;
	private boolean errEnable = false;
	
	//定义三张表
	private ConcurrentHashMap<String, SimpleDataElement> inElemItemTab = new ConcurrentHashMap<String, SimpleDataElement>();
	private ConcurrentHashMap<String, SimpleDataElement> outElemItemTab = new ConcurrentHashMap<String, SimpleDataElement>();
	private ConcurrentHashMap<String, SimpleDataElement> errElemItemTab = new ConcurrentHashMap<String, SimpleDataElement>();
	
	private String sourceFile;
	
	
	/**
	 * The getters for the three tables and the other collections return the stored objects, not
	 * copies, so changes made through them alter this instance. ConcurrentHashMap rejects null
	 * keys and null values, so every put into these tables needs both.
	 */
	public ConcurrentHashMap<String, SimpleDataElement> getInElemItemTab() {
		return inElemItemTab;
	}
	public void setInElemItemTab(ConcurrentHashMap<String, SimpleDataElement> inElemItemTab) {
		this.inElemItemTab = inElemItemTab;
	}
	public ConcurrentHashMap<String, SimpleDataElement> getOutElemItemTab() {
		return outElemItemTab;
	}
	public void setOutElemItemTab(ConcurrentHashMap<String, SimpleDataElement> outElemItemTab) {
		this.outElemItemTab = outElemItemTab;
	}
	public ConcurrentHashMap<String, SimpleDataElement> getErrElemItemTab() {
		return errElemItemTab;
	}
	public void setErrElemItemTab(ConcurrentHashMap<String, SimpleDataElement> errElemItemTab) {
		this.errElemItemTab = errElemItemTab;
	}
	/**
	 * print builds its header line from getName, while every other part of this class reads the
	 * name field directly, so overriding getName only changes that header.
	 */
	@Override
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getdTADesc() {
		return dTADesc;
	}
	public void setdTADesc(String dTADesc) {
		this.dTADesc = dTADesc;
	}
	public int getConsType() {
		return consType;
	}
	public void setConsType(int consType) {
		this.consType = consType;
	}
	public int getRoleType() {
		return roleType;
	}
	public void setRoleType(int roleType) {
		this.roleType = roleType;
	}
	public boolean isdBOpen() {
		return dBOpen;
	}
	public void setdBOpen(boolean dBOpen) {
		this.dBOpen = dBOpen;
	}
	public int getCnctType() {
		return cnctType;
	}
	public void setCnctType(int cnctType) {
		this.cnctType = cnctType;
	}
	public int getTimeOut() {
		return timeOut;
	}
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}
	public String getErrFmt() {
		return errFmt;
	}
	public void setErrFmt(String errFmt) {
		this.errFmt = errFmt;
	}
	public String getiPrtcFmt() {
		return iPrtcFmt;
	}
	public void setiPrtcFmt(String iPrtcFmt) {
		this.iPrtcFmt = iPrtcFmt;
	}
	public String getoPrtcFmt() {
		return oPrtcFmt;
	}
	public void setoPrtcFmt(String oPrtcFmt) {
		this.oPrtcFmt = oPrtcFmt;
	}
	public String getiFmt() {
		return iFmt;
	}
	public void setiFmt(String iFmt) {
		this.iFmt = iFmt;
	}
	public String getoFmt() {
		return oFmt;
	}
	public void setoFmt(String oFmt) {
		this.oFmt = oFmt;
	}
	public int getMaxRevsTms() {
		return maxRevsTms;
	}
	public void setMaxRevsTms(int maxRevsTms) {
		this.maxRevsTms = maxRevsTms;
	}
	public String getBelongDta() {
		return belongDta;
	}
	public void setBelongDta(String belongDta) {
		this.belongDta = belongDta;
	}
	public String getNameSpace() {
		return nameSpace;
	}
	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}
	public String getNameSpaceNS() {
		return nameSpaceNS;
	}
	public void setNameSpaceNS(String nameSpaceNS) {
		this.nameSpaceNS = nameSpaceNS;
	}
	public String getfMTSendBegin() {
		return fMTSendBegin;
	}
	public void setfMTSendBegin(String fMTSendBegin) {
		this.fMTSendBegin = fMTSendBegin;
	}
	public String getfMTRecvBegin() {
		return fMTRecvBegin;
	}
	public void setfMTRecvBegin(String fMTRecvBegin) {
		this.fMTRecvBegin = fMTRecvBegin;
	}
	public String getCustExpr() {
		return custExpr;
	}
	public void setCustExpr(String custExpr) {
		this.custExpr = custExpr;
	}
	public String getPrioExpr() {
		return prioExpr;
	}
	public void setPrioExpr(String prioExpr) {
		this.prioExpr = prioExpr;
	}
	public String getSvrIdExpr() {
		return svrIdExpr;
	}
	public void setSvrIdExpr(String svrIdExpr) {
		this.svrIdExpr = svrIdExpr;
	}
	public String getChannelExpr() {
		return channelExpr;
	}
	public void setChannelExpr(String channelExpr) {
		this.channelExpr = channelExpr;
	}
	public String getErrOpn() {
		return errOpn;
	}
	public void setErrOpn(String errOpn) {
		this.errOpn = errOpn;
	}
	public String getSession() {
		return session;
	}
	public void setSession(String session) {
		this.session = session;
	}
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
	public String getRevsCond() {
		return revsCond;
	}
	public void setRevsCond(String revsCond) {
		this.revsCond = revsCond;
	}
	public String getEvtInitEnd() {
		return evtInitEnd;
	}
	public void setEvtInitEnd(String evtInitEnd) {
		this.evtInitEnd = evtInitEnd;
	}
	public String getEvtTermBegin() {
		return evtTermBegin;
	}
	public void setEvtTermBegin(String evtTermBegin) {
		this.evtTermBegin = evtTermBegin;
	}
	public String getEvtIprtcfmtBegin() {
		return evtIprtcfmtBegin;
	}
	public void setEvtIprtcfmtBegin(String evtIprtcfmtBegin) {
		this.evtIprtcfmtBegin = evtIprtcfmtBegin;
	}
	public String getEvtIprtcfmtEnd() {
		return evtIprtcfmtEnd;
	}
	public void setEvtIprtcfmtEnd(String evtIprtcfmtEnd) {
		this.evtIprtcfmtEnd = evtIprtcfmtEnd;
	}
	public String getEvtOprtcfmtBegin() {
		return evtOprtcfmtBegin;
	}
	public void setEvtOprtcfmtBegin(String evtOprtcfmtBegin) {
		this.evtOprtcfmtBegin = evtOprtcfmtBegin;
	}
	public String getEvtOprtcfmtEnd() {
		return evtOprtcfmtEnd;
	}
	public void setEvtOprtcfmtEnd(String evtOprtcfmtEnd) {
		this.evtOprtcfmtEnd = evtOprtcfmtEnd;
	}
	public String getEvtIfmtBegin() {
		return evtIfmtBegin;
	}
	public void setEvtIfmtBegin(String evtIfmtBegin) {
		this.evtIfmtBegin = evtIfmtBegin;
	}
	public String getEvtIfmtEnd() {
		return evtIfmtEnd;
	}
	public void setEvtIfmtEnd(String evtIfmtEnd) {
		this.evtIfmtEnd = evtIfmtEnd;
	}
	public String getEvtOfmtBegin() {
		return evtOfmtBegin;
	}
	public void setEvtOfmtBegin(String evtOfmtBegin) {
		this.evtOfmtBegin = evtOfmtBegin;
	}
	public String getEvtOfmtEnd() {
		return evtOfmtEnd;
	}
	public void setEvtOfmtEnd(String evtOfmtEnd) {
		this.evtOfmtEnd = evtOfmtEnd;
	}
	public String getEvtAcallBegin() {
		return evtAcallBegin;
	}
	public void setEvtAcallBegin(String evtAcallBegin) {
		this.evtAcallBegin = evtAcallBegin;
	}
	public String getEvtAcallEnd() {
		return evtAcallEnd;
	}
	public void setEvtAcallEnd(String evtAcallEnd) {
		this.evtAcallEnd = evtAcallEnd;
	}
	public String getEvtReturnBegin() {
		return evtReturnBegin;
	}
	public void setEvtReturnBegin(String evtReturnBegin) {
		this.evtReturnBegin = evtReturnBegin;
	}
	public String getEvtReturnEnd() {
		return evtReturnEnd;
	}
	public void setEvtReturnEnd(String evtReturnEnd) {
		this.evtReturnEnd = evtReturnEnd;
	}
	public String getEvtConvsvcBegin() {
		return evtConvsvcBegin;
	}
	public void setEvtConvsvcBegin(String evtConvsvcBegin) {
		this.evtConvsvcBegin = evtConvsvcBegin;
	}
	public String getEvtConvsvcEnd() {
		return evtConvsvcEnd;
	}
	public void setEvtConvsvcEnd(String evtConvsvcEnd) {
		this.evtConvsvcEnd = evtConvsvcEnd;
	}
	public String getEvtPfileBegin() {
		return evtPfileBegin;
	}
	public void setEvtPfileBegin(String evtPfileBegin) {
		this.evtPfileBegin = evtPfileBegin;
	}
	public String getEvtPfileEnd() {
		return evtPfileEnd;
	}
	public void setEvtPfileEnd(String evtPfileEnd) {
		this.evtPfileEnd = evtPfileEnd;
	}
	public String getEvtBfileBegin() {
		return evtBfileBegin;
	}
	public void setEvtBfileBegin(String evtBfileBegin) {
		this.evtBfileBegin = evtBfileBegin;
	}
	public String getEvtBfileEnd() {
		return evtBfileEnd;
	}
	public void setEvtBfileEnd(String evtBfileEnd) {
		this.evtBfileEnd = evtBfileEnd;
	}
	public String getEvtSfileBegin() {
		return evtSfileBegin;
	}
	public void setEvtSfileBegin(String evtSfileBegin) {
		this.evtSfileBegin = evtSfileBegin;
	}
	public String getEvtSfileEnd() {
		return evtSfileEnd;
	}
	public void setEvtSfileEnd(String evtSfileEnd) {
		this.evtSfileEnd = evtSfileEnd;
	}
	public String getEvtRfileBegin() {
		return evtRfileBegin;
	}
	public void setEvtRfileBegin(String evtRfileBegin) {
		this.evtRfileBegin = evtRfileBegin;
	}
	public String getEvtRfileEnd() {
		return evtRfileEnd;
	}
	public void setEvtRfileEnd(String evtRfileEnd) {
		this.evtRfileEnd = evtRfileEnd;
	}
	public String getCustId() {
		return custId;
	}
	public void setCustId(String custId) {
		this.custId = custId;
	}
	/**
	 * The returned list is the one toXML, print and objectClone iterate, so adding to it changes
	 * all three results. Adding to it from another thread while toXML walks the default ArrayList
	 * can make its iterator throw ConcurrentModificationException.
	 */
	public List<Node> getNodeTab() {
		return nodeTab;
	}
	/**
	 * objectClone calls this on the clone to install its copied list, so any extra work added to
	 * this setter also runs for every clone made.
	 */
	public void setNodeTab(List<Node> nodeTab) {
		this.nodeTab = nodeTab;
	}
	public List<ErrTab> getErrTab() {
		return errTab;
	}
	public void setErrTab(List<ErrTab> errTab) {
		this.errTab = errTab;
	}
	public CompileProperty getCompileProperty() {
		return compileProperty;
	}
	public void setCompileProperty(CompileProperty compileProperty) {
		this.compileProperty = compileProperty;
	}
	public HeartbeatFMT getHeartbeatFMT() {
		return heartbeatFMT;
	}
	public void setHeartbeatFMT(HeartbeatFMT heartbeatFMT) {
		this.heartbeatFMT = heartbeatFMT;
	}

	/**
	 * Dumps the fields to standard output for debugging. Unlike toXML, it dereferences
	 * compileProperty and heartbeatFMT without a null check, so both must be set before calling.
	 * It prints neither custExpr, protocolType, saFlag, nor the link and alias tables.
	 */
	@Override
	public void print() {
		// The header goes through getName, so it matches the Name line below unless getName is
		// overridden.
		System.out.println("----DtaParam:" + this.getName() + "----");
		System.out.println("Name:" + this.name);
		System.out.println("DTADesc:" + this.dTADesc);
		System.out.println("ConsType:" + this.consType);
		System.out.println("RoleType:" + this.roleType);
		System.out.println("DBOpen:" + this.dBOpen);
		System.out.println("CnctType:" + this.cnctType);
		System.out.println("TimeOut:" + this.timeOut);
		System.out.println("ErrFmt:" + this.errFmt);
		System.out.println("IPrtcFmt:" + this.iPrtcFmt);
		System.out.println("OPrtcFmt:" + this.oPrtcFmt);
		System.out.println("IFmt:" + this.iFmt);
		System.out.println("OFmt:" + this.oFmt);
		System.out.println("MaxRevsTms:" + this.maxRevsTms);
		System.out.println("BelongDta:" + this.belongDta);
		System.out.println("NameSpace:" + this.nameSpace);
		System.out.println("NameSpaceNS:" + this.nameSpaceNS);
		System.out.println("FMTSendBegin:" + this.fMTSendBegin);
		System.out.println("FMTRecvBegin:" + this.fMTRecvBegin);
		System.out.println("PrioExpr:" + this.prioExpr);
		System.out.println("SvrIdExpr:" + this.svrIdExpr);
		System.out.println("ChannelExpr:" + this.channelExpr);
		System.out.println("ErrOpn:" + this.errOpn);
		System.out.println("Session:" + this.session);
		System.out.println("RevsInit:" + this.revsInit);
		System.out.println("RevsSucc:" + this.revsSucc);
		System.out.println("RevsFail:" + this.revsFail);
		System.out.println("RevsCond:" + this.revsCond);
		System.out.println("EvtInitEnd:" + this.evtInitEnd);
		System.out.println("EvtTermBegin:" + this.evtTermBegin);
		System.out.println("EvtIprtcfmtBegin:" + this.evtIprtcfmtBegin);
		System.out.println("EvtIprtcfmtEnd:" + this.evtIprtcfmtEnd);
		System.out.println("EvtOprtcfmtBegin:" + this.evtOprtcfmtBegin);
		System.out.println("EvtOprtcfmtEnd:" + this.evtOprtcfmtEnd);
		System.out.println("EvtIfmtBegin:" + this.evtIfmtBegin);
		System.out.println("EvtIfmtEnd:" + this.evtIfmtEnd);
		System.out.println("EvtOfmtBegin:" + this.evtOfmtBegin);
		System.out.println("EvtOfmtEnd:" + this.evtOfmtEnd);
		System.out.println("EvtAcallBegin:" + this.evtAcallBegin);
		System.out.println("EvtAcallEnd:" + this.evtAcallEnd);
		System.out.println("EvtReturnBegin:" + this.evtReturnBegin);
		System.out.println("EvtReturnEnd:" + this.evtReturnEnd);
		System.out.println("EvtConvsvcBegin:" + this.evtConvsvcBegin);
		System.out.println("EvtConvsvcEnd:" + this.evtConvsvcEnd);
		System.out.println("EvtPfileBegin:" + this.evtPfileBegin);
		System.out.println("EvtPfileEnd:" + this.evtPfileEnd);
		System.out.println("EvtBfileBegin:" + this.evtBfileBegin);
		System.out.println("EvtBfileEnd:" + this.evtBfileEnd);
		System.out.println("EvtSfileBegin:" + this.evtSfileBegin);
		System.out.println("EvtSfileEnd:" + this.evtSfileEnd);
		System.out.println("EvtRfileBegin:" + this.evtRfileBegin);
		System.out.println("EvtRfileEnd:" + this.evtRfileEnd);
		System.out.println("CustId:" + this.custId);

		// These two calls come after all the scalar lines, so when either field is null the scalar
		// dump is fully printed before the NullPointerException stops the method.
		this.compileProperty.print();
		this.heartbeatFMT.print();

		// Nodes are printed first and then error entries, each in list order; an empty list adds
		// no output.
		for (Node node : nodeTab) {
			node.print();
		}

		for (ErrTab err : errTab) {
			err.print();
		}
	}
	/**
	 * Returns a copy whose nodeTab and errTab are fresh ArrayLists holding each element's own
	 * objectClone. Every other reference field is shared with the source through super.clone,
	 * including linkList, svcAilasMap, the nexus lists, the three element tables, compileProperty
	 * and heartbeatFMT. A null entry in either list throws NullPointerException. The result is
	 * null only if super.clone fails, and the Cloneable declaration rules that out.
	 */
	@Override
	public Object objectClone(){
		  DtaParam dtaParamClone = null;
		  try {
			  // super.clone copies every field as it stands: primitives by value and references to
			  // the same objects, including the two lists that the steps below replace.
			  dtaParamClone = (DtaParam)super.clone();
		  } catch (CloneNotSupportedException e){
			  // The exception is only logged. Because the class declares Cloneable, this branch is
			  // not reached in practice.
			  e.printStackTrace();
		  }
		  // The copies are built from this instance's lists, which at this point are the very
		  // objects the shallow clone also refers to.
		  List<Node> nodeTabClone = new ArrayList<Node>();
		  List<ErrTab> errTabClone = new ArrayList<ErrTab>();
		  for (Node node :this.nodeTab){
			    // The cast relies on Node.objectClone returning a Node; any other type would throw
			    // ClassCastException here. The same holds for ErrTab below.
			    Node nodeClone = (Node) node.objectClone();
		  	    nodeTabClone.add(nodeClone);
		  }
		  for (ErrTab et:this.errTab){
			    ErrTab etClone = (ErrTab)et.objectClone();
			    errTabClone.add(etClone);
		  }
		  // Without these two calls the clone and the source would share nodeTab and errTab, so a
		  // node added to one would show up in the other.
		  if(dtaParamClone != null){
			  dtaParamClone.setNodeTab(nodeTabClone);
			  dtaParamClone.setErrTab(errTabClone);
		  }
		  return dtaParamClone;
	  }
	public int getProtocolType() {
		return protocolType;
	}
	public void setProtocolType(int protocolType) {
		this.protocolType = protocolType;
	}

	/**
	 * Entries reach SvcAliasTab in the map's own iteration order, so passing a LinkedHashMap to
	 * the setter keeps insertion order in the XML, while a HashMap does not.
	 */
	public Map<String,SvcAlias> getSvcAilasMap() {
		return svcAilasMap;
	}
	public void setSvcAilasMap(Map<String,SvcAlias> svcAilasMap) {
		this.svcAilasMap = svcAilasMap;
	}

	public String getEvtSvcCode() {
		return evtSvcCode;
	}

	public void setEvtSvcCode(String evtSvcCode) {
		this.evtSvcCode = evtSvcCode;
	}

	public String getSoapBinding() {
		return soapBinding;
	}

	public void setSoapBinding(String soapBinding) {
		this.soapBinding = soapBinding;
	}

	public Boolean getIsHavePrefix() {
		return isHavePrefix;
	}

	public void setIsHavePrefix(Boolean isHavePrefix) {
		this.isHavePrefix = isHavePrefix;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public List<String> getAlaNexusList() {
		return alaNexusList;
	}

	public void setAlaNexusList(List<String> alaNexusList) {
		this.alaNexusList = alaNexusList;
	}

	public List<String> getDtaNexusList() {
		return dtaNexusList;
	}

	public void setDtaNexusList(List<String> dtaNexusList) {
		this.dtaNexusList = dtaNexusList;
	}

	public int getSaFlag() {
		return saFlag;
	}

	public void setSaFlag(int saFlag) {
		this.saFlag = saFlag;
	}

	/**
	 * Passing a LinkedHashMap to the setter keeps LinkTab in insertion order. Passing null makes
	 * toXML throw NullPointerException when it reads the map's size.
	 */
	public Map<String, Link> getLinkList() {
		return linkList;
	}

	public void setLinkList(Map<String, Link> linkList) {
		this.linkList = linkList;
	}

	public Integer getIntervalTime() {
		return intervalTime;
	}

	public void setIntervalTime(Integer intervalTime) {
		this.intervalTime = intervalTime;
	}

	public Integer getCreateConTimeOut() {
		return createConTimeOut;
	}

	public void setCreateConTimeOut(Integer createConTimeOut) {
		this.createConTimeOut = createConTimeOut;
	}

	public String getIsReqExpr() {
		return isReqExpr;
	}

	public void setIsReqExpr(String isReqExpr) {
		this.isReqExpr = isReqExpr;
	}

	public String getIsRsp() {
		return isRsp;
	}

	public void setIsRsp(String isRsp) {
		this.isRsp = isRsp;
	}

	
	public boolean isInEnable() {
		return inEnable;
	}
	public void setInEnable(boolean inEnable) {
		this.inEnable = inEnable;
	}
	public boolean isOutEnable() {
		return outEnable;
	}
	public void setOutEnable(boolean outEnable) {
		this.outEnable = outEnable;
	}
	public boolean isErrEnable() {
		return errEnable;
	}
	public void setErrEnable(boolean errEnable) {
		this.errEnable = errEnable;
	}
	/**
	 * Builds the DataTransferAdapter document from the current fields. Plain settings become root
	 * attributes, the expression and event strings become CDATA child elements, and each table
	 * becomes a *Tab element whose RecNum holds its entry count. Integer codes pass through the
	 * get...(int) mappers below, so a code with no case is written as an empty attribute.
	 * channelExpr, custId, encoding, evtSvcCode, sourceFile, the three element tables and their
	 * switches are not written. Returns the pretty-printed text, or "" if writing fails.
	 */
	@Override
	public String toXML() {
	  Document document = DocumentHelper.createDocument();
	  Element root = document.addElement("DataTransferAdapter");
	  // dom4j treats a null attribute value as a request to remove that attribute, so a String
	  // field that is still null is left out of the element instead of being written as an empty
	  // value.
	  root.addAttribute("Name",this.name);
	  root.addAttribute("DTADesc",this.dTADesc);
	  root.addAttribute("ConsType",getConsType(this.consType));
	  root.addAttribute("RoleType",getRoleType(this.roleType));
	  root.addAttribute("ProtocolType",getProtocolType(this.protocolType));
	  root.addAttribute("SaFlag",getSaFlag(this.saFlag));
	  // dBOpen is written as "yes" or "no", the same convention IsHavePrefix uses.
	  root.addAttribute("DBOpen",this.dBOpen?"yes":"no");
	  root.addAttribute("CnctType",getCnctType(this.cnctType));
	  // Primitive ints are turned into text by concatenation with "", so a timeOut of 30 gives
	  // TimeOut="30" and an unset one gives TimeOut="0", never an omitted attribute.
	  root.addAttribute("TimeOut",this.timeOut+"");
	  root.addAttribute("ErrFmt",this.errFmt);
	  root.addAttribute("IPrtcFmt",this.iPrtcFmt);
	  root.addAttribute("OPrtcFmt",this.oPrtcFmt);
	  root.addAttribute("IFmt",this.iFmt);
	  root.addAttribute("OFmt",this.oFmt);
	  root.addAttribute("MaxRevsTms",this.maxRevsTms+"");
	  root.addAttribute("BelongDta",this.belongDta);
	  root.addAttribute("NameSpace",this.nameSpace);
	  root.addAttribute("NameSpaceNS",this.nameSpaceNS);
	  root.addAttribute("SoapBinding",this.soapBinding);
	  
	  // isHavePrefix is a Boolean where null means unset. The check leaves the attribute out in
	  // that case, and it also avoids the NullPointerException that unboxing null in the ternary
	  // would throw.
	  if(this.isHavePrefix != null){
		  root.addAttribute("IsHavePrefix",this.isHavePrefix?"yes":"no");
	  }
	  root.addAttribute("FMTSendBegin",this.fMTSendBegin);
	  root.addAttribute("FMTRecvBegin",this.fMTRecvBegin);
	  
	  // Both fields are Integer, so an unset value is concatenated as the text "null" instead of
	  // being left out. For example, a null intervalTime gives IntervalTime="null".
	  root.addAttribute("CreateConTimeOut",this.createConTimeOut+"");
	  root.addAttribute("IntervalTime",this.intervalTime+"");
	  // dom4j keeps children in the order they are added, so the output always lists CustExpr
	  // first among these CDATA elements, then the event elements, then the tables; a reader that
	  // relies on element position depends on this order.
	  Element CustExpr = root.addElement("CustExpr");
	  CustExpr.addCDATA(this.custExpr);
	  Element PrioExpr = root.addElement("PrioExpr");
	  PrioExpr.addCDATA(this.prioExpr);
	  Element SvrIdExpr = root.addElement("SvrIdExpr");
	  SvrIdExpr.addCDATA(this.svrIdExpr);
	  Element ErrOpn = root.addElement("ErrOpn");
	  ErrOpn.addCDATA(this.errOpn);
	  Element Session = root.addElement("Session");
	  Session.addCDATA(this.session);
	  Element RevsInit = root.addElement("RevsInit");
	  RevsInit.addCDATA(this.revsInit);
	  Element RevsSucc = root.addElement("RevsSucc");
	  RevsSucc.addCDATA(this.revsSucc);
	  Element RevsFail = root.addElement("RevsFail");
	  RevsFail.addCDATA(this.revsFail);
	  Element RevsCond = root.addElement("RevsCond");
	  RevsCond.addCDATA(this.revsCond);
	  Element EvtInitEnd = root.addElement("EvtInitEnd");
	  EvtInitEnd.addCDATA(this.evtInitEnd);
	  Element EvtTermBegin = root.addElement("EvtTermBegin");
	  EvtTermBegin.addCDATA(this.evtTermBegin);
	  Element EvtIprtcfmtBegin = root.addElement("EvtIprtcfmtBegin");
	  EvtIprtcfmtBegin.addCDATA(this.evtIprtcfmtBegin);
	  Element EvtIprtcfmtEnd = root.addElement("EvtIprtcfmtEnd");
	  EvtIprtcfmtEnd.addCDATA(this.evtIprtcfmtEnd);
	  Element EvtOprtcfmtBegin = root.addElement("EvtOprtcfmtBegin");
	  EvtOprtcfmtBegin.addCDATA(this.evtOprtcfmtBegin);
	  Element EvtOprtcfmtEnd = root.addElement("EvtOprtcfmtEnd");
	  EvtOprtcfmtEnd.addCDATA(this.evtOprtcfmtEnd);
	  Element EvtIfmtBegin = root.addElement("EvtIfmtBegin");
	  EvtIfmtBegin.addCDATA(this.evtIfmtBegin);
	  Element EvtIfmtEnd = root.addElement("EvtIfmtEnd");
	  EvtIfmtEnd.addCDATA(this.evtIfmtEnd);
	  Element EvtOfmtBegin = root.addElement("EvtOfmtBegin");
	  EvtOfmtBegin.addCDATA(this.evtOfmtBegin);
	  Element EvtOfmtEnd = root.addElement("EvtOfmtEnd");
	  EvtOfmtEnd.addCDATA(this.evtOfmtEnd);
	  Element EvtAcallBegin = root.addElement("EvtAcallBegin");
	  EvtAcallBegin.addCDATA(this.evtAcallBegin);
	  Element EvtAcallEnd = root.addElement("EvtAcallEnd");
	  EvtAcallEnd.addCDATA(this.evtAcallEnd);
	  Element EvtReturnBegin = root.addElement("EvtReturnBegin");
	  EvtReturnBegin.addCDATA(this.evtReturnBegin);
	  Element EvtReturnEnd = root.addElement("EvtReturnEnd");
	  EvtReturnEnd.addCDATA(this.evtReturnEnd);
	  Element EvtConvsvcBegin = root.addElement("EvtConvsvcBegin");
	  EvtConvsvcBegin.addCDATA(this.evtConvsvcBegin);
	  Element EvtConvsvcEnd = root.addElement("EvtConvsvcEnd");
	  EvtConvsvcEnd.addCDATA(this.evtConvsvcEnd);
	  Element EvtPfileBegin = root.addElement("EvtPfileBegin");
	  EvtPfileBegin.addCDATA(this.evtPfileBegin);
	  Element EvtPfileEnd = root.addElement("EvtPfileEnd");
	  EvtPfileEnd.addCDATA(this.evtPfileEnd);
	  Element EvtBfileBegin = root.addElement("EvtBfileBegin");
	  EvtBfileBegin.addCDATA(this.evtBfileBegin);
	  Element EvtBfileEnd = root.addElement("EvtBfileEnd");
	  EvtBfileEnd.addCDATA(this.evtBfileEnd);
	  Element EvtSfileBegin = root.addElement("EvtSfileBegin");
	  EvtSfileBegin.addCDATA(this.evtSfileBegin);
	  Element EvtSfileEnd = root.addElement("EvtSfileEnd");
	  EvtSfileEnd.addCDATA(this.evtSfileEnd);
	  Element EvtRfileBegin = root.addElement("EvtRfileBegin");
	  EvtRfileBegin.addCDATA(this.evtRfileBegin);
	  Element EvtRfileEnd = root.addElement("EvtRfileEnd");
	  EvtRfileEnd.addCDATA(this.evtRfileEnd);
	  
	  Element NodeTab = root.addElement("NodeTab");
	  // RecNum is read from the list size before the loop adds children, so it equals the number
	  // of Node elements; for example, two nodes give RecNum="2" and two Node children.
	  int nodeNum = nodeTab.size();
	  NodeTab.addAttribute("RecNum", nodeNum+"");
	  Node node;
	  Iterator<Node> it_node = nodeTab.iterator();
	  while(it_node.hasNext()){
		  node = it_node.next();
		  // Each Node child carries only the Desc and Name attributes, and a null value drops the
		  // attribute as it does on the root.
		  Element Node1 = NodeTab.addElement("Node");
		  Node1.addAttribute("Desc",node.getDesc());
		  Node1.addAttribute("Name",node.getName());
	  }
	  
	  Element ErrTab1 = root.addElement("ErrTab");
	  int errNum = errTab.size();
	  ErrTab1.addAttribute("RecNum", errNum+"");
	  ErrTab err;
	  Iterator<ErrTab> it_err = errTab.iterator();
	  while(it_err.hasNext()){
		  err = it_err.next();
		  Element ErrNode = ErrTab1.addElement("ErrNode");
		  // The error's integer code goes through getErrCode, and its expression is stored as a
		  // CDATA child instead of an attribute, so characters such as < and & need no escaping.
		  ErrNode.addAttribute("ErrCode", getErrCode(err.getErrCode()));
		  ErrNode.addAttribute("Desc", err.getDesc());
		  Element ErrExpr = ErrNode.addElement("ErrExpr");
		  ErrExpr.addCDATA(err.getErrExpr());
	  }
	    
	  // compileProperty and heartbeatFMT are optional here. When either is null, its element is
	  // simply not written.
	  if(this.compileProperty !=null){
	      Element CompileProperty1 = root.addElement("CompileProperty");
	      // ComType is mapped through getComType; the five interface strings are copied unchanged
	      // and, when null, dropped from the element.
	      CompileProperty1.addAttribute("ComType",getComType(this.compileProperty.getComType()));
	      CompileProperty1.addAttribute("DTAInterface",this.compileProperty.getdTAInterface());
	      CompileProperty1.addAttribute("SFMTInterface",this.compileProperty.getsFMTInterface());
	      CompileProperty1.addAttribute("XFMTInterface",this.compileProperty.getxFMTInterface());
	      CompileProperty1.addAttribute("JFMTInterface",this.compileProperty.getjFMTInterface());
	      CompileProperty1.addAttribute("OFMTInterface",this.compileProperty.getoFMTInterface());
	  }
	  
	  if(this.heartbeatFMT != null){
		  Element HeartbeatFMT1 = root.addElement("HeartbeatFMT");
		  HeartbeatFMT1.addAttribute("SendHeartbeatFMT", this.heartbeatFMT.getSendHeartbeatFMT());
		  HeartbeatFMT1.addAttribute("RecvHeartbeatFmt", this.heartbeatFMT.getRecvHeartbeatFmt());
		  HeartbeatFMT1.addAttribute("RequestHeartbeatFmt", this.heartbeatFMT.getRequestHeartbeatFmt());
		  HeartbeatFMT1.addAttribute("ResponseHeartbeatFmt", this.heartbeatFMT.getResponseHeartbeatFmt());
		  // HeartbeatFmtTime is made into text by concatenation with "", while the other heartbeat
		  // attributes take their getter values directly.
		  HeartbeatFMT1.addAttribute("HeartbeatFmtTime", this.heartbeatFMT.getHeartbeatFmtTime()+"");
		  Element HeartbeatExpr = HeartbeatFMT1.addElement("HeartbeatExpr");
		  HeartbeatExpr.addCDATA(this.heartbeatFMT.getHeartbeatExpr());
	  }
	  
	  // These two CDATA elements are added after HeartbeatFMT, so in the output they sit between
	  // the heartbeat element and LinkTab.
	  Element IsRsp = root.addElement("IsRsp");
	  IsRsp.addCDATA(this.isRsp);
	  Element IsReqExpr = root.addElement("IsReqExpr");
	  IsReqExpr.addCDATA(this.isReqExpr);
	  
	  Element LinkTab = root.addElement("LinkTab");
	  // LinkTab is always written, even for an empty map, in which case it carries RecNum="0" and
	  // no Link children.
	  int linkSize = this.linkList.size();
	  LinkTab.addAttribute("RecNum", linkSize+"");
	  Map.Entry<String, Link> entry;
	  Link link;
	  // Entries come out in the map's iteration order. With the default ConcurrentHashMap this is
	  // not the order in which links were put.
	  Iterator<Map.Entry<String, Link>> it_link = this.linkList.entrySet().iterator();
	  while (it_link.hasNext()) {
		  entry = it_link.next();
		  link = entry.getValue();
		  Element LinkElem = LinkTab.addElement("Link");
		  LinkElem.addAttribute("Name", link.getName());
		  LinkElem.addAttribute("Desc", link.getDesc());
		  // Type, WorkMode, SRMode and ReturnType go through their mappers; Name, Desc, LoginSvc
		  // and ReturnLink are copied as strings, and a null one is dropped from the element.
		  LinkElem.addAttribute("Type", getType(link.getType()));
		  LinkElem.addAttribute("LoginSvc", link.getLoginSvc());
		  LinkElem.addAttribute("WorkMode", getWorkMode(link.getWorkMode()));
		  LinkElem.addAttribute("SRMode", getSRMode(link.getSrMode()));
		  LinkElem.addAttribute("ReturnType", getReturnType(link.getReturnType()));
		  LinkElem.addAttribute("ReturnLink", link.getReturnLink());
	  }
	  
	  Element SvcAliasTab = root.addElement("SvcAliasTab");
	  SvcAliasTab.addAttribute("RecNum", "0");
	  // Only an inpoint adapter (consType 4, see getConsType) writes its alias and nexus tables.
	  // In that case svcAilasMap, alaNexusList and dtaNexusList must all be non-null, or this
	  // throws NullPointerException. Any other type keeps the RecNum of "0" set just above with an
	  // empty SvcAliasTab, and writes no AlaNexusTab or DtaNexusTab element at all.
	  if(this.consType == SystemParameter.DTAPARM_CONSTYPE_INPOINT){
		  int svcAilasSize = this.svcAilasMap.size();
		  // This replaces the placeholder RecNum of "0" rather than adding a second attribute.
		  SvcAliasTab.addAttribute("RecNum", svcAilasSize+"");
		  Map.Entry<String, SvcAlias> entry_svcAl;
		  SvcAlias svcAlia;
		  // Each alias writes Name, Desc, AlaName and SvcLogic as given and DstType through
		  // getDstType; for example, a DstType of 2 is written as DstType="ALA". The map keys
		  // themselves are not written.
		  Iterator<Map.Entry<String, SvcAlias>> it_svcAl = this.svcAilasMap.entrySet().iterator();
		  while (it_svcAl.hasNext()) {
			      entry_svcAl = it_svcAl.next();
			      svcAlia = entry_svcAl.getValue();
				  Element SvcAlias1 = SvcAliasTab.addElement("SvcAlias");
				  SvcAlias1.addAttribute("Name", svcAlia.getName());
				  SvcAlias1.addAttribute("Desc", svcAlia.getDesc());
				  SvcAlias1.addAttribute("AlaName", svcAlia.getAlaName());
				  SvcAlias1.addAttribute("DstType", getDstType(svcAlia.getDstType()));
				  SvcAlias1.addAttribute("SvcLogic", svcAlia.getSvcLogic());
		  }
		  
		  Element AlaNexusTab = root.addElement("AlaNexusTab");
		  // Each nexus table's RecNum is its list size; for example, three names give RecNum="3"
		  // and three children, each holding one Name attribute.
		  int alaNexusSize = this.alaNexusList.size();
		  AlaNexusTab.addAttribute("RecNum", alaNexusSize+"");
		  Iterator<String> it_ala = this.alaNexusList.iterator();
		  // str is declared once and reused as the loop variable by both nexus loops.
		  String str;
		  while(it_ala.hasNext()){
			  str = it_ala.next();
			  Element Ala = AlaNexusTab.addElement("Ala");
			  Ala.addAttribute("Name", str);
		  }
		  
		  
		  Element DtaNexusTab = root.addElement("DtaNexusTab");
		  int dtaNexusSize = this.dtaNexusList.size();
		  DtaNexusTab.addAttribute("RecNum", dtaNexusSize+"");
		  Iterator<String> it_dta = this.dtaNexusList.iterator();
		  while(it_dta.hasNext()){
			  str = it_dta.next();
			  Element Dta = DtaNexusTab.addElement("Ala");
			  Dta.addAttribute("Name", str);
		  }		  
		  
	  }

	  // createPrettyPrint makes the writer indent nested elements and put each one on its own
	  // line; the encoding field of this class plays no part in it.
	  OutputFormat format = OutputFormat.createPrettyPrint();  
	  StringWriter writer = new StringWriter();  
	  XMLWriter xmlwriter = new XMLWriter(writer, format);  
	  // The result string is taken before the finally block closes the writers. Closing a
	  // StringWriter does not affect text already produced.
	  try{
		  xmlwriter.write(document);
		  return writer.toString();
	  }catch(IOException e){
		  e.printStackTrace();
		  return "";
	  }finally {
		  // The returned text was already taken from the StringWriter before this runs. An
		  // IOException while closing is only logged and does not change what the caller receives.
		  try{
			    if(writer != null){
			         writer.close();       
			    }
			    if(xmlwriter != null){
		            xmlwriter.close();
			    }
		  }catch(IOException e){
			    e.printStackTrace();
		  }
	  }
	  
	}
	
	/**
	 * Maps the stored code to its XML token; for example, 4 becomes "inpoint". There is no code 3.
	 * Any code without a case, including the default field value 0, yields "". This overloads the
	 * getter getConsType(), which returns the raw int.
	 */
	public String getConsType(int consType){
		// Case labels must be compile-time constants, so the SystemParameter fields used here are
		// constant ints with distinct values. A new adapter type needs its own constant and a case
		// here to get a token.
		switch(consType){
		case SystemParameter.DTAPARM_CONSTYPE_SOUR : return "source";
		case SystemParameter.DTAPARM_CONSTYPE_DES : return "destination";
		case SystemParameter.DTAPARM_CONSTYPE_INPOINT : return "inpoint";
		case SystemParameter.DTAPARM_CONSTYPE_OUTPOINT : return "outpoint";
		case SystemParameter.DTAPARM_CONSTYPE_LINK : return "link";
		default : return "";
	    }
	}
	
	/**
	 * toXML uses this for the RoleType attribute; any code other than the three constants gives
	 * "".
	 */
	public String getRoleType(int roleType){
		switch(roleType){
		case SystemParameter.DTAPARM_ROLETYPE_REQ : return "request";
		case SystemParameter.DTAPARM_ROLETYPE_RSP : return "respond";
		case SystemParameter.DTAPARM_ROLETYPE_LINK : return "link";
		default : return "";
	    }
	}
	
	/**
	 * Valid codes run from 1 to 17. The default field value 0 has no case and is written as "".
	 */
	public String getProtocolType(int protocolType){
		// The codes here are literal numbers instead of SystemParameter constants. For example, a
		// protocolType of 6 is written as ProtocolType="HTTP".
		switch(protocolType){
		case 1 : return "XML";
		case 2 : return "JSON";
		case 3 : return "WEBSERVICE";
		case 4 : return "POST";
		case 5 : return "TCP";
		case 6 : return "HTTP";
		case 7 : return "TUXDO";
		case 8 : return "MQ";
		case 9 : return "HTTPS";
		case 10 : return "JMS";
		case 11 : return "RABBITMQ";
		case 12 : return "RPC";
		case 13 : return "CSE";
		case 14 : return "HTTPGET";
		case 15 : return "HTTPSGET";
		case 16 : return "GET";
		case 17 : return "LINK";
		default : return "";
	    }
	}
	
	/**
	 * 0 is a real value here ("async"), so an adapter whose saFlag was never set is written as
	 * async rather than blank.
	 */
	public String getSaFlag(int saFlag){
		switch(saFlag){
		case SystemParameter.DTA_ASYNC : return "async";
		case SystemParameter.DTA_SYNC : return "sync";
		default : return "";
	    }
	}
	
	/**
	 * print shows cnctType as the raw int, while toXML writes the token from this mapper, so the
	 * two outputs differ in form.
	 */
	public String getCnctType(int cnctType){
		switch(cnctType){
		case SystemParameter.DTAPARM_CNCTTYPE_SHORT : return "short";
		case SystemParameter.DTAPARM_CNCTTYPE_LONG : return "long";
		default : return "";
	    }
	}
	/**
	 * Only codes 0 to 4 have a name; any other error code is written as ErrCode="".
	 */
	public String getErrCode(int errCode){
		// toXML calls this once for each ErrTab entry to fill its ErrCode attribute.
		switch(errCode){
		case SystemParameter.SYSERR_OK : return "syserr_ok";
		case SystemParameter.SYSERR_APP : return "syserr_app";
		case SystemParameter.SYSERR_REQ : return "syserr_req";
		case SystemParameter.SYSERR_ACK : return "syserr_ack";
		case SystemParameter.SYSERR_BUS : return "syserr_bus";
		default : return "";
	    }
	}
	
	/**
	 * Reached only when compileProperty is set, with that object's getComType value.
	 */
	public String getComType(int comType){
		switch(comType){
		case SystemParameter.DTAPARM_COMTYPE_S : return "S";
		case SystemParameter.DTAPARM_COMTYPE_C : return "C";
		case SystemParameter.DTAPARM_COMTYPE_L : return "L";
		default : return "";
	    }
	}
	
	/**
	 * An alias destination is either 1 (DTA) or 2 (ALA); anything else becomes "".
	 */
	public String getDstType(int DstType){
		// Reached only on the inpoint path of toXML, once for each alias in svcAilasMap.
		switch(DstType){
		case 1 : return "DTA";
		case 2 : return "ALA";
		default : return "";
	    }
	}
	
	/**
	 * 0 is a real value ("Server"), so a link type of 0 is never written blank. The same holds for
	 * getWorkMode ("Simplex"), getSRMode ("S") and getReturnType ("same").
	 */
	public String getType(int type){
		// toXML calls this once per link for its Type attribute; codes other than the two
		// constants give "".
		switch(type){
		case SystemParameter.LINK_SERVER : return "Server";
		case SystemParameter.LINK_CLIENT : return "Client";
		default : return "";
	    }
	}
	
	/**
	 * Maps a link's work mode for the WorkMode attribute; codes other than the two constants give
	 * "".
	 */
	public String getWorkMode(int workMode){
		switch(workMode){
		case SystemParameter.LINK_SIMPLEX : return "Simplex";
		case SystemParameter.LINK_DUPLEXING : return "Duplexing";
		default : return "";
	    }
	}
	
	/**
	 * Maps a link's send or receive mode to a one-letter token for the SRMode attribute.
	 */
	public String getSRMode(int SRMode){
		switch(SRMode){
		case SystemParameter.LINK_SEND : return "S";
		case SystemParameter.LINK_RECV : return "R";
		default : return "";
	    }
	}
	
	/**
	 * Maps a link's return type for the ReturnType attribute; any code other than the three
	 * constants gives "".
	 */
	public String getReturnType(int ReturnType){
		switch(ReturnType){
		case SystemParameter.LINK_SAME : return "same";
		case SystemParameter.LINK_SPECIFIC : return "specific";
		case SystemParameter.LINK_RANDOM : return "random";
		default : return "";
	    }
	}

	/**
	 * sourceFile is only stored and returned: print and toXML leave it out, and a clone holds the
	 * same String reference.
	 */
	public String getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(String sourceFile) {
		this.sourceFile = sourceFile;
	}

	
}
