/*
 * Holds the configuration of one DTA or ALA (per the type field) as a serializable bean: identity,
 * startup, database, logging, connection limits, registration and subscription scripts, proxy
 * settings, and several concurrent maps of per-machine, per-priority, per-node, peer IP, instance
 * and link parameters. Callers fill it through setters and read it either through the live map
 * getters or through getPrioMch, getDtaMch and getDtaNode, which hand back copies made by each
 * entry's objectClone. objectClone copies the whole parameter set, duplicating the log, balance
 * info, priority map and node map while the other maps and the list stay shared. print writes part
 * of the contents to standard output and needs dtaLog to be set.
 */
package com.seltaza.starring.struct.admin;

import com.seltaza.starring.struct.IResData;
import com.seltaza.starring.struct.route.BalanDtaInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DtaParm implements Serializable,Cloneable,IResData{
	public static final String DTA = "DTA";
	public static final String ALA = "ALA";
	private static final long serialVersionUID = 1L;
	private String type;//类型 ALA/DTA
	private String dtaName;
	private String dtaDesc;
	private int startTyp;
	private String operDB;
	private String clusterDB;
	private boolean subSysRute;
	private boolean dupFlag;
	/**
	 * Starts at 0, like maxConn, and stays 0 unless its setter is called; nothing in this class
	 * checks the range of either value.
	 */
	private int sndMaxPalNum = 0;
	
	private LogParam dtaLog;
	private AutoReboot autoReboot;
	private int maxConn = 0;//DTA内最大连接数
	private boolean check;
	private boolean clean;
	private String url;//自动加载配置文件路径
	private int urlType;//自动加载配置文件路径类型
	/**
	 * Entries are read as copies through getDtaMch or directly through getDtaMchMap; objectClone
	 * does not rebuild this map, so a cloned DtaParm shares it with the original.
	 */
	private ConcurrentHashMap<String, DtaMch> dtaMchMap = new ConcurrentHashMap<String, DtaMch>();
	/**
	 * Maps a peer IP string to an integer that print shows as Num.
	 */
	private ConcurrentHashMap<String, Integer> peerIPMap = new ConcurrentHashMap<String, Integer>();
	private ConcurrentHashMap<String, PrioMch> prioMchMap = new ConcurrentHashMap<String, PrioMch>();
	private BalanDtaInfo balanDtaInfo;
	/**
	 * Unlike dtaMchMap, this map and prioMchMap are rebuilt entry by entry in objectClone, so a
	 * clone can change its nodes without touching the original.
	 */
	private ConcurrentHashMap<String, DtaNode> dtaNodeMap = new ConcurrentHashMap<String, DtaNode>();
	/**
	 * Declared as Map but initialised as a ConcurrentHashMap; the setters for this map and
	 * svcInstMap accept any Map, so thread safety then depends on what the caller passes.
	 */
	private Map<String, Integer> custInstMap=new ConcurrentHashMap<String, Integer>();
	private Map<String, Integer> svcInstMap=new ConcurrentHashMap<String, Integer>();
	// 数据库切换变量
	private ArrayList<DBRoute> dbRoutelist = new ArrayList<DBRoute>();  //DB切换
	private String   dbDomain;
	/** 注册地址 */
	private boolean regSvrFlag;
	/** 订阅地址 */
	private boolean getSvrFlag;
	/** 版本信息 */
	private String version;
	/** 订阅脚本 */
	private String getSvrExpr;
	/** 注册脚本 */
	private String regSvrExpr;
	/** 启动脚本 */
	private String beforeStartExpr;
	/** 单向与代理机服务质量控制开关 */
	private boolean qualitySvr;
	/** 是否追加服务名、适用于分组使用 **/
	private boolean isAddSvcName;
	private boolean regAddSvcName;
	/** 追加服务配置值的寻址原则*/
	private String findAddressType;
	/** ESB内部流程传递参数*/
	private ConcurrentHashMap<String,LinkParam> linkMap =new ConcurrentHashMap<String,LinkParam>();
	/**
	 * 配置是否开启直连外网代理 Y/N
	 */
	private boolean proxySet = false;
	/**
	 * 外网代理主机名
	 */
	private String proxyHost;
	/**
	 * 外网代理主机端口
	 */
	private int proxyPort;
	
	public boolean isProxySet() {
		return proxySet;
	}

	public void setProxySet(boolean proxySet) {
		this.proxySet = proxySet;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getClusterDB() {
		return clusterDB;
	}

	public void setClusterDB(String clusterDB) {
		this.clusterDB = clusterDB;
	}

	public String getFindAddressType() {
		return findAddressType;
	}

	public void setFindAddressType(String findAddressType) {
		this.findAddressType = findAddressType;
	}

	public boolean isAddSvcName() {
		return isAddSvcName;
	}

	public void setAddSvcName(boolean isAddSvcName) {
		this.isAddSvcName = isAddSvcName;
	}

	public String getGetSvrExpr() {
		return getSvrExpr;
	}

	public void setGetSvrExpr(String getSvrExpr) {
		this.getSvrExpr = getSvrExpr;
	}

	public String getRegSvrExpr() {
		return regSvrExpr;
	}

	public void setRegSvrExpr(String regSvrExpr) {
		this.regSvrExpr = regSvrExpr;
	}

	public String getBeforeStartExpr() {
		return beforeStartExpr;
	}

	public void setBeforeStartExpr(String beforeStartExpr) {
		this.beforeStartExpr = beforeStartExpr;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isRegSvrFlag() {
		return regSvrFlag;
	}

	public void setRegSvrFlag(boolean regSvrFlag) {
		this.regSvrFlag = regSvrFlag;
	}

	public boolean isGetSvrFlag() {
		return getSvrFlag;
	}

	public void setGetSvrFlag(boolean getSvrFlag) {
		this.getSvrFlag = getSvrFlag;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDtaName() {
		return dtaName;
	}

	public void setDtaName(String dtaName) {
		this.dtaName = dtaName;
	}

	public String getDtaDesc() {
		return dtaDesc;
	}

	public void setDtaDesc(String dtaDesc) {
		this.dtaDesc = dtaDesc;
	}

	public int getStartTyp() {
		return startTyp;
	}

	public void setStartTyp(int startTyp) {
		this.startTyp = startTyp;
	}

	public String getOperDB() {
		return operDB;
	}

	public void setOperDB(String operDB) {
		this.operDB = operDB;
	}

	public boolean isSubSysRute() {
		return subSysRute;
	}

	public void setSubSysRute(boolean subSysRute) {
		this.subSysRute = subSysRute;
	}

	public boolean isDupFlag() {
		return dupFlag;
	}

	public void setDupFlag(boolean dupFlag) {
		this.dupFlag = dupFlag;
	}

	public int getSndMaxPalNum() {
		return sndMaxPalNum;
	}

	public void setSndMaxPalNum(int sndMaxPalNum) {
		this.sndMaxPalNum = sndMaxPalNum;
	}

	public LogParam getDtaLog() {
		return dtaLog;
	}

	public void setDtaLog(LogParam dtaLog) {
		this.dtaLog = dtaLog;
	}

	public int getMaxConn() {
		return maxConn;
	}

	public void setMaxConn(int maxConn) {
		this.maxConn = maxConn;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}

	public boolean isClean() {
		return clean;
	}

	public void setClean(boolean clean) {
		this.clean = clean;
	}

	/**
	 * Returns the live map, not a copy: changes made through it are seen by every holder of this
	 * DtaParm and of its clones, since objectClone shares this map.
	 */
	public ConcurrentHashMap<String, Integer> getPeerIPMap() {
		return peerIPMap;
	}

	public void setPeerIPMap(ConcurrentHashMap<String, Integer> peerIPMap) {
		this.peerIPMap = peerIPMap;
	}

	public BalanDtaInfo getBalanDtaInfo() {
		return balanDtaInfo;
	}

	public void setBalanDtaInfo(BalanDtaInfo balanDtaInfo) {
		this.balanDtaInfo = balanDtaInfo;
	}
	/**
	 * Looks up the entry by key and returns a copy made by its objectClone, so callers may change
	 * the result without altering the stored entry; an absent key gives null, and a null key makes
	 * ConcurrentHashMap.get throw NullPointerException.
	 */
	public PrioMch getPrioMch(String key){
		//从内存获取的不是唯一的值，防止被修改
		PrioMch prioMchClone=null;
		PrioMch prioMch = prioMchMap.get(key);
		if(prioMch!=null){
			prioMchClone=(PrioMch) prioMch.objectClone();
		}
		return prioMchClone;
	}
	/**
	 * Same lookup-and-copy rule as getPrioMch, applied to dtaMchMap; a missing key yields null.
	 */
	public DtaMch getDtaMch(String key){
		//从内存获取的不是唯一的值，防止被修改
		DtaMch dtaMchClone=null;
		DtaMch dtaMch  = dtaMchMap.get(key);
		if(dtaMch!=null){
			dtaMchClone=(DtaMch) dtaMch.objectClone();
		}
		return dtaMchClone;
	}

	/**
	 * Gives the stored map itself, so edits here change the configuration directly, unlike
	 * getPrioMch which hands out a copy.
	 */
	public ConcurrentHashMap<String, PrioMch> getPrioMchMap() {
		return prioMchMap;
	}

	/**
	 * Replaces the map reference; objectClone uses this to install its own copy in the clone.
	 */
	public void setPrioMchMap(ConcurrentHashMap<String, PrioMch> prioMchMap) {
		this.prioMchMap = prioMchMap;
	}
	/**
	 * Returns a copy of the node stored under the key, or null when there is none, following the
	 * same rule as getPrioMch.
	 */
	public DtaNode getDtaNode(String key){
		DtaNode node = dtaNodeMap.get(key);
		if(node==null){
			return null;
		}
		return (DtaNode)node.objectClone();
	}

	public ConcurrentHashMap<String, DtaNode> getDtaNodeMap() {
		return dtaNodeMap;
	}

	public void setDtaNodeMap(ConcurrentHashMap<String, DtaNode> dtaNodeMap) {
		this.dtaNodeMap = dtaNodeMap;
	}

	/**
	 * Serves as the IResData name, taken from dtaName.
	 */
	@Override
	public String getName() {
		return dtaName;
	}
	@Override
	public void print() {
		System.out.println("----DtaParm:"+getName()+"----");
		System.out.println("DtaName:"+dtaName);
		System.out.println("DtaDesc:"+dtaDesc);
		System.out.println("StartTyp:"+startTyp);
		System.out.println("OperDB:"+operDB);
		System.out.println("SubSysRute:"+subSysRute);
		System.out.println("DupFlag:"+dupFlag);
		System.out.println("SndMaxPalNum:"+sndMaxPalNum);
		// dtaLog is dereferenced without a null check, so it must be set before print;
		// balanDtaInfo, by contrast, is optional.
		dtaLog.print();
		if(balanDtaInfo!=null){
			balanDtaInfo.print();
		}
		System.out.println("MacConn:"+maxConn);
		System.out.println("Check:"+check);
		System.out.println("Clean:"+clean);
		for(String str:peerIPMap.keySet()){
			int num = peerIPMap.get(str);
			System.out.println("IP:"+str+",Num:"+num);
		}
		for(String key:prioMchMap.keySet()){
			PrioMch prioMch = prioMchMap.get(key);
			System.out.println("key:"+key);
			prioMch.print();
		}
		for(String key:dtaNodeMap.keySet()){
			DtaNode dtaNode = dtaNodeMap.get(key);
			System.out.println("key:"+key);
			dtaNode.print();
		}
		
	}
	/**
	 * Starts from the field-by-field copy of super.clone, then replaces dtaLog, balanDtaInfo,
	 * prioMchMap and dtaNodeMap with copies built from each element's objectClone. dtaMchMap,
	 * peerIPMap, custInstMap, svcInstMap, linkMap and dbRoutelist keep pointing at the same
	 * objects as the original, so changes to them show in both.
	 */
	@Override
	public Object objectClone()  {
		DtaParm clone=null;
		try {
			clone=(DtaParm) super.clone();
			// Needs dtaLog to be non-null; a NullPointerException here is not caught by the
			// handler below and reaches the caller.
			LogParam dtaLogClone = (LogParam) dtaLog.objectClone();
			clone.setDtaLog(dtaLogClone);
			if(balanDtaInfo!=null){
				BalanDtaInfo balanDtaInfoclone = (BalanDtaInfo) balanDtaInfo.objectClone();
				clone.setBalanDtaInfo(balanDtaInfoclone);
			}
			// A fresh map is filled with copied entries under the same keys: an original holding
			// keys A and B gives a clone whose A and B are new PrioMch objects.
			ConcurrentHashMap<String, PrioMch> prioMchMapClone = new ConcurrentHashMap<String, PrioMch>();
			for(String key:prioMchMap.keySet()){
				PrioMch prioMch = prioMchMap.get(key);
				PrioMch prioMchClone = (PrioMch) prioMch.objectClone();
				prioMchMapClone.put(key, prioMchClone);
			}
			clone.setPrioMchMap(prioMchMapClone);
			
			ConcurrentHashMap<String, DtaNode> dtaNodeMapClone=new ConcurrentHashMap<String, DtaNode>();
			for(String key:dtaNodeMap.keySet()){
				DtaNode dtaNode = dtaNodeMap.get(key);
				DtaNode dtaNodeClone = (DtaNode)dtaNode.objectClone();
				dtaNodeMapClone.put(key, dtaNodeClone);
			}
			clone.setDtaNodeMap(dtaNodeMapClone);
			
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		// clone is null only if super.clone threw CloneNotSupportedException, which the Cloneable
		// declaration on this class rules out.
		return clone;
	}
	public ConcurrentHashMap<String, DtaMch> getDtaMchMap() {
		return dtaMchMap;
	}
	public void setDtaMchMap(ConcurrentHashMap<String, DtaMch> dtaMchMap) {
		this.dtaMchMap = dtaMchMap;
	}
	
	public AutoReboot getAutoReboot() {
		return autoReboot;
	}

	public void setAutoReboot(AutoReboot autoReboot) {
		this.autoReboot = autoReboot;
	}

	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}

	public int getUrlType() {
		return urlType;
	}

	public void setUrlType(int urlType) {
		this.urlType = urlType;
	}

	public Map<String, Integer> getCustInstMap() {
		return custInstMap;
	}

	public void setCustInstMap(Map<String, Integer> custInstMap) {
		this.custInstMap = custInstMap;
	}

	public Map<String, Integer> getSvcInstMap() {
		return svcInstMap;
	}

	public void setSvcInstMap(Map<String, Integer> svcInstMap) {
		this.svcInstMap = svcInstMap;
	}
	public ArrayList<DBRoute> getDbRoutelist() {
		return dbRoutelist;
	}

	public void setDbRoutelist(ArrayList<DBRoute> dbRoutelist) {
		this.dbRoutelist = dbRoutelist;
	}

	public String getDbDomain() {
		return dbDomain;
	}

	public void setDbDomain(String dbDomain) {
		this.dbDomain = dbDomain;
	}

	/**
	 * Returns the live link map; objectClone shares it with clones.
	 */
	public ConcurrentHashMap<String, LinkParam> getLinkMap() {
		return linkMap;
	}

	public void setLinkMap(ConcurrentHashMap<String, LinkParam> linkMap) {
		this.linkMap = linkMap;
	}

	public boolean isQualitySvr() {
		return qualitySvr;
	}

	public void setQualitySvr(boolean qualitySvr) {
		this.qualitySvr = qualitySvr;
	}

	public boolean isRegAddSvcName() {
		return regAddSvcName;
	}

	public void setRegAddSvcName(boolean regAddSvcName) {
		this.regAddSvcName = regAddSvcName;
	}
	
	@Override
	public String toXML(){
		return null;
	}
}
