/*
 * Holds one complete configuration set: scalar system settings, a log parameter object and a group
 * of tables covering sequence parameters, machines, DtaParm entries, file service entries, routes,
 * data sources, database domains, aliases and database routes. The state is set and read through
 * plain accessors, and the collection getters return the live field objects rather than copies.
 * objectClone builds a second instance with new containers, using per-entry objectClone copies for
 * five tables and shared elements for the rest. toXML walks the fields in a fixed order to build
 * an ESAdmin dom4j tree and pretty-prints it to a string, using the getStartType, getDbgTyp,
 * getLogPrio and getTransLog helpers to turn SystemParameter int codes into text. BuildInstTab
 * writes instance-number lists, and print dumps part of the same state to standard output.
 */
package com.seltaza.starring.struct.admin;

import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.IResData;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * ESAdmin.java 该类用于描述ESB配置文件
 * 
 */
public class ESAdmin implements Serializable, Cloneable, IResData {

	/**
	 * Explicit serialization id. Because it is fixed, a change to the field layout is not reported
	 * as an id mismatch when an older serialized instance is read back.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Lower-case flag text, used by toXML for most boolean attributes on SysParm, LogParm, DtaLog,
	 * AlaLog and FSrvParm. The output mixes this pair with the capitalized pair below, attribute
	 * by attribute, so moving a field from one pair to the other changes the written text.
	 */
	public static final String yes = "yes";
	public static final String no = "no";

	/**
	 * Capitalized flag text, used by toXML for IsMicroSvcFrame, GetSvrFlag, the MchParm, DtaParm,
	 * DtaNode, AlaParm and AlaMch flags, the AutoReboot flags and every BindFlag.
	 */
	public static final String YES = "Yes";
	public static final String NO = "No";
	
	/**
	 * Codes for shmFullAct. toXML writes "Force" only when the field equals FORCE and "Fail" for
	 * every other value. This includes the field's default of 0, so an instance whose shmFullAct
	 * was never set is written as ShmFullAct="Fail".
	 */
	public static final int FORCE = 1;
	public static final int FAIL = 2;

	private String master; // ESB名称
	/**
	 * The default of 3 applies until setScanTime is called. toXML writes it as the ScanTime
	 * attribute, and print shows it.
	 */
	private int scanTime = 3; // TCL循环扫描时间
	private String version; // 产品版本号
	private int maxShmVer; // 共享内存最大扩充数
	private int rcyShmTime; // 共享内存回收时间

	// 共享内存满时处理动作，1 强扩，2 失败
	private int shmFullAct;
	private boolean pwdEnc; // 是否为密文
	private boolean fullTimeOut = false; // 测试状态时,共享内存满是否超时
	/**
	 * Defaults to 3000. toXML writes it under the attribute name MaxMessageNo, not MaxMessage.
	 */
	private int maxMessage = 3000; // 报文长度上限
	private boolean balaFlag = false; // 调度机启动标志
	/**
	 * Has no default value. toXML calls getters on this object without a null check to build the
	 * LogParm element, so it must be set before toXML runs. objectClone leaves the clone pointing
	 * at this same LogParam instance.
	 */
	private LogParam logParam; // ESB系统本身的日志参数
	private String operDB;	//操作型数据库数据源别名
	private String dbDomain;	//默认的数据库域
	private String consoleIP;	//运维平台集中解析IP
	private String consolePort;	//运维平台集中解析端口
	private boolean isMicroSvcFrame=false;	//是否为微服务框架
	private boolean isMicroSvcFrameConsole=false;	//是否为微服务框架下的微服务注册功能
	private boolean production = false;	//是否定制生产型产品
	
	/**
	 * toXML writes each value by its own getId(), not by the map key, so a key and its ID can
	 * differ without the output showing it. objectClone copies each value with DrqSeq.objectClone.
	 */
	private ConcurrentHashMap<String, DrqSeq> drqSeqMap = new ConcurrentHashMap<String, DrqSeq>(); // 流水号生成参数DrqSeq表
	private ConcurrentHashMap<String, MchParm> machParmMap = new ConcurrentHashMap<String, MchParm>(); // 物理机表，key为机器名
	/**
	 * Holds both "DTA" and "ALA" entries, told apart by getType(). toXML splits them into
	 * DtaParmTab and AlaParmTab, and writes entries of any other type into neither.
	 */
	private ConcurrentHashMap<String, DtaParm> dtaParmMap = new ConcurrentHashMap<String, DtaParm>(); // 业务数据传递表
	private ConcurrentHashMap<String, FSrvParm> fSrvParmMap = new ConcurrentHashMap<String, FSrvParm>(); // 文件服务传递表，key为FSrvName
	/**
	 * Each DtaRut holds a two-level map from rule IDs to entrance maps. toXML writes the DtaRut
	 * name from the value, not from this key.
	 */
	private ConcurrentHashMap<String, DtaRut> dtarutMap = new ConcurrentHashMap<String, DtaRut>(); // 路由表
	/**
	 * objectClone gives the clone a new map that holds the same string keys and values.
	 */
	private ConcurrentHashMap<String, String> dbAliasMap = new ConcurrentHashMap<String, String>(); // 数据库别名表
	/**
	 * A map despite its name. objectClone copies it into a new map, but both instances then share
	 * the DataBase objects, so a change made to a DataBase through one is visible through the
	 * other.
	 */
	private ConcurrentHashMap<String, DataBase> dataBaseList = new ConcurrentHashMap<String, DataBase>();// 数据源表
	private boolean monsOpen = false;	//是否开启监控
	private String monsConsoleIP;	//监控数据采集IP
	private String monsConsolePort;	//监控数据采集端口
	private String monsPath = "mons/"; //监控数据路径
	private boolean serial;	//是否作为前置机解析前台报文
	
	/**
	 * A list, so toXML writes DBRouteTab children in list order. The map-backed tables follow
	 * ConcurrentHashMap iteration order instead, which need not match insertion order. objectClone
	 * copies the list but shares the DBRoute elements.
	 */
	private ArrayList<DBRoute> dbRoutelist = new ArrayList<DBRoute>();//数据库路由表
	/**
	 * objectClone gives the clone a new map that holds the same DBDomain objects.
	 */
	private ConcurrentHashMap<String, DBDomain> dbDomainMap = new ConcurrentHashMap<String, DBDomain>();//数据库域表
	private boolean isDesensitization = false;	//报文是否脱敏
	
	private boolean nodeIDByMsf=false; //是否使用微服务注册自动生成的节点编号
	/**
	 * Defaults to 10. toXML writes it in decimal as NodeIDLen, next to NodeIDByMSF.
	 */
	private int nodeIDLen=10; //自动生成的节点编号的长度
	
	
	
	public boolean isNodeIDByMsf() {
		return nodeIDByMsf;
	}

	public void setNodeIDByMsf(boolean nodeIDByMsf) {
		this.nodeIDByMsf = nodeIDByMsf;
	}

	public int getNodeIDLen() {
		return nodeIDLen;
	}

	public void setNodeIDLen(int nodeIDLen) {
		this.nodeIDLen = nodeIDLen;
	}

	public boolean isDesensitization() {
		return isDesensitization;
	}

	public void setIsDesensitization(boolean isDesensitization) {
		this.isDesensitization = isDesensitization;
	}

	/**
	 * Returns the live map, not a copy. Entries added or removed through it change this instance
	 * and what print and toXML produce.
	 */
	public ConcurrentHashMap<String, DBDomain> getDbDomainMap() {
		return dbDomainMap;
	}

	/**
	 * Replaces the map reference itself. objectClone calls this setter on the clone to swap in the
	 * clone's own copy, so the two instances do not share the container.
	 */
	public void setDbDomainMap(ConcurrentHashMap<String, DBDomain> dbDomainMap) {
		this.dbDomainMap = dbDomainMap;
	}
	
	public boolean isMonsOpen() {
		return monsOpen;
	}

	public void setMonsOpen(boolean monsOpen) {
		this.monsOpen = monsOpen;
	}

	public String getMonsPath() {
		return monsPath;
	}

	public void setMonsPath(String monsPath) {
		this.monsPath = monsPath;
	}

	/**
	 * Returns the live alias map. Only objectClone replaces it with a separate container, through
	 * setDbAliasMap.
	 */
	public ConcurrentHashMap<String, String> getDbAliasMap() {
		return dbAliasMap;
	}

	public void setDbAliasMap(ConcurrentHashMap<String, String> dbAliasMap) {
		this.dbAliasMap = dbAliasMap;
	}

	/**
	 * @return the dtarutMap
	 */
	public ConcurrentHashMap<String, DtaRut> getDtarutMap() {
		return dtarutMap;
	}

	/**
	 * @param dtarutMap
	 *            the dtarutMap to set
	 */
	public void setDtarutMap(ConcurrentHashMap<String, DtaRut> dtarutMap) {
		this.dtarutMap = dtarutMap;
	}

	/**
	 * @return the balaFlag
	 */
	public boolean isBalaFlag() {
		return balaFlag;
	}

	/**
	 * @param balaFlag
	 *            the balaFlag to set
	 */
	public void setBalaFlag(boolean balaFlag) {
		this.balaFlag = balaFlag;
	}

	/**
	 * @return the logParam
	 */
	public LogParam getLogParam() {
		return logParam;
	}

	/**
	 * @param logParam
	 *            the logParam to set
	 */
	public void setLogParam(LogParam logParam) {
		this.logParam = logParam;
	}


	/**
	 * @return the machParmMap
	 */
	public ConcurrentHashMap<String, MchParm> getMachParmMap() {
		return machParmMap;
	}

	/**
	 * @param machParmMap
	 *            the machParmMap to set
	 */
	public void setMachParmMap(ConcurrentHashMap<String, MchParm> machParmMap) {
		this.machParmMap = machParmMap;
	}

	/**
	 * @return the dtaParmMap
	 */

	public ConcurrentHashMap<String, DtaParm> getDtaParmMap() {
		return dtaParmMap;
	}

	/**
	 * @param dtaParmMap
	 *            the dtaParmMap to set
	 */

	public void setDtaParmMap(ConcurrentHashMap<String, DtaParm> dtaParmMap) {
		this.dtaParmMap = dtaParmMap;
	}
	
	/**
	 * @return the fSrvParmMap
	 */

	public ConcurrentHashMap<String, FSrvParm> getfSrvParmMap() {
		return fSrvParmMap;
	}

	/**
	 * @param fSrvParmMap
	 *            the fSrvParmMap to set
	 */

	public void setfSrvParmMap(ConcurrentHashMap<String, FSrvParm> fSrvParmMap) {
		this.fSrvParmMap = fSrvParmMap;
	}

	/**
	 * @return the fullTimeOut
	 */
	public boolean isFullTimeOut() {
		return fullTimeOut;
	}

	/**
	 * @param fullTimeOut
	 *            the fullTimeOut to set
	 */
	public void setFullTimeOut(boolean fullTimeOut) {
		this.fullTimeOut = fullTimeOut;
	}

	/**
	 * @return the maxMessage
	 */
	public int getMaxMessage() {
		return maxMessage;
	}

	/**
	 * @param maxMessage
	 *            the maxMessage to set
	 */
	public void setMaxMessage(int maxMessage) {
		this.maxMessage = maxMessage;
	}

	/**
	 * @return the master
	 */
	public String getMaster() {
		return master;
	}

	/**
	 * @param master
	 *            the master to set
	 */
	public void setMaster(String master) {
		this.master = master;
	}

	/**
	 * @return the scanTime
	 */
	public int getScanTime() {
		return scanTime;
	}

	/**
	 * @param scanTime
	 *            the scanTime to set
	 */
	public void setScanTime(int scanTime) {
		this.scanTime = scanTime;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @return the maxShmVer
	 */
	public int getMaxShmVer() {
		return maxShmVer;
	}

	/**
	 * @param maxShmVer
	 *            the maxShmVer to set
	 */
	public void setMaxShmVer(int maxShmVer) {
		this.maxShmVer = maxShmVer;
	}

	/**
	 * @return the rcyShmTime
	 */
	public int getRcyShmTime() {
		return rcyShmTime;
	}

	/**
	 * @param rcyShmTime
	 *            the rcyShmTime to set
	 */
	public void setRcyShmTime(int rcyShmTime) {
		this.rcyShmTime = rcyShmTime;
	}

	/**
	 * @return the shmFullAct
	 */
	public int getShmFullAct() {
		return shmFullAct;
	}

	/**
	 * @param shmFullAct
	 *            the shmFullAct to set
	 */
	public void setShmFullAct(int shmFullAct) {
		this.shmFullAct = shmFullAct;
	}

	/**
	 * @return the pwdEnc
	 */
	public boolean isPwdEnc() {
		return pwdEnc;
	}

	/**
	 * @param pwdEnc
	 *            the pwdEnc to set
	 */
	public void setPwdEnc(boolean pwdEnc) {
		this.pwdEnc = pwdEnc;
	}

	/**
	 * Implements IResData's name by returning master, so the configuration is identified by its
	 * master name. The result is null until setMaster is called.
	 */
	@Override
	public String getName() {
		return this.master;
	}

	public ConcurrentHashMap<String, DrqSeq> getDrqSeqMap() {
		return drqSeqMap;
	}

	public void setDrqSeqMap(ConcurrentHashMap<String, DrqSeq> drqSeqMap) {
		this.drqSeqMap = drqSeqMap;
	}

	/**
	 * Uses ConcurrentHashMap.get, which returns null when no entry has this key and throws
	 * NullPointerException for a null key. The three lookups below behave the same way against
	 * their own maps.
	 */
	public DrqSeq getDrqSeq(String key) {
		return drqSeqMap.get(key);
	}

	public MchParm getMachParm(String key) {
		return machParmMap.get(key);
	}

	public DtaParm getDtaParm(String key) {
		return dtaParmMap.get(key);
	}
	
	public FSrvParm getFSrvParm(String key) {
		return fSrvParmMap.get(key);
	}

	/**
	 * Prints a fixed set of scalar settings, then, for six of the tables, each key followed by
	 * that entry's own print() output. dataBaseList, dbRoutelist, dbAliasMap and the log
	 * parameters are not part of this dump.
	 */
	@Override
	public void print() {
		System.out.println("----ESAdmin----");
		System.out.println("Master:" + master);
		System.out.println("ScanTime:" + scanTime);
		System.out.println("MaxMessage:" + maxMessage);
		System.out.println("Version:" + version);
		System.out.println("MaxShmVer:" + maxShmVer);
		System.out.println("RcyShmTime:" + rcyShmTime);
		System.out.println("ShmFullAct:" + shmFullAct);
		System.out.println("pwdEnc:" + pwdEnc);
		System.out.println("fullTimeOut:" + fullTimeOut);
		System.out.println("BalaFlag:" + balaFlag);
		System.out.println("OperDB:" + operDB);
		System.out.println("DBDomain:" + dbDomain);

		// Iterates the key set and looks each value up again. ConcurrentHashMap iteration is
		// weakly consistent, so the loop does not throw ConcurrentModificationException if the map
		// changes while it runs.
		for (String key : drqSeqMap.keySet()) {
			DrqSeq drqSeq = drqSeqMap.get(key);
			System.out.println("drqSeqMap.Key:" + key);
			drqSeq.print();
		}
		for (String key : machParmMap.keySet()) {
			MchParm machParm = machParmMap.get(key);
			System.out.println("MachParm.Key:" + key);
			machParm.print();
		}
		for (String key : dtaParmMap.keySet()) {
			DtaParm dtaParm = dtaParmMap.get(key);
			System.out.println("DtaParm.Key:" + key);
			dtaParm.print();
		}
		for (String key : fSrvParmMap.keySet()) {
			FSrvParm fsrvParm = fSrvParmMap.get(key);
			System.out.println("FSrvParm.key:" + key);
			fsrvParm.print();
		}
		for (String key : dtarutMap.keySet()) {
			DtaRut dtaRut = dtarutMap.get(key);
			System.out.println("dtarutMap.key:" + key);
			dtaRut.print();
		}
		for (String key : dbDomainMap.keySet()) {
			// This local dbDomain shadows the String field dbDomain for the rest of the loop body;
			// the field was already printed above.
			DBDomain dbDomain = dbDomainMap.get(key);
			System.out.println("dbDomain.key:" + key);
			dbDomain.print();
		}
	}

	/**
	 * super.clone() first copies every field value, so the scalars are independent and logParam
	 * stays shared. The steps that follow swap each of the nine collections for a new one, so the
	 * original and the clone share no container.
	 */
	@Override
	public Object objectClone() {
		// Stays null only if super.clone() throws CloneNotSupportedException. Object.clone throws
		// that only for classes that do not implement Cloneable, and this class does implement it.
		ESAdmin eSAdminClone = null;
		try {
			eSAdminClone = (ESAdmin) super.clone();

			// Data sources get a new map holding the same DataBase values. The five tables that
			// follow differ: each of their values gets its own objectClone copy.
			ConcurrentHashMap<String, DataBase> dbaseClone = new ConcurrentHashMap<String, DataBase>();
			DataBase db;
			for (String key : this.dataBaseList.keySet()) {
				db = this.dataBaseList.get(key);
				dbaseClone.put(key, db);
			}
			eSAdminClone.setDataBaseList(dbaseClone);

			ConcurrentHashMap<String, DrqSeq> drqSeqMapClone = new ConcurrentHashMap<String, DrqSeq>();
			DrqSeq drqSeqClone;
			for (String key : this.drqSeqMap.keySet()) {
				DrqSeq drqSeq = this.drqSeqMap.get(key);
				// Each value is copied through its own objectClone, so DrqSeq decides how deep the
				// copy goes below this level. The same pattern repeats for MchParm, DtaParm,
				// FSrvParm and DtaRut.
				drqSeqClone = (DrqSeq) drqSeq.objectClone();
				drqSeqMapClone.put(key, drqSeqClone);
			}
			eSAdminClone.setDrqSeqMap(drqSeqMapClone);

			ConcurrentHashMap<String, MchParm> machParmMapClone = new ConcurrentHashMap<String, MchParm>();
			MchParm machParmClone;
			for (String key : this.machParmMap.keySet()) {
				MchParm machParm = this.machParmMap.get(key);
				machParmClone = (MchParm) machParm.objectClone();
				machParmMapClone.put(key, machParmClone);
			}
			eSAdminClone.setMachParmMap(machParmMapClone);

			ConcurrentHashMap<String, DtaParm> dtaParmMapClone = new ConcurrentHashMap<String, DtaParm>();
			DtaParm dtaParmClone;
			for (String key : this.dtaParmMap.keySet()) {
				DtaParm dtaParm = this.dtaParmMap.get(key);
				dtaParmClone = (DtaParm) dtaParm.objectClone();
				dtaParmMapClone.put(key, dtaParmClone);
			}
			eSAdminClone.setDtaParmMap(dtaParmMapClone);
			
			ConcurrentHashMap<String, FSrvParm> fSrvParmMapClone = new ConcurrentHashMap<String, FSrvParm>();
			FSrvParm fsrvParmClone;
			for (String key : this.fSrvParmMap.keySet()) {
				FSrvParm fsrvParm = this.fSrvParmMap.get(key);
				fsrvParmClone = (FSrvParm) fsrvParm.objectClone();
				fSrvParmMapClone.put(key, fsrvParmClone);
			}
			eSAdminClone.setfSrvParmMap(fSrvParmMapClone);
			
			ConcurrentHashMap<String, DtaRut> dtaRutMapClone = new ConcurrentHashMap<String, DtaRut>();
			DtaRut dtaRutClone;
			for (String key : this.dtarutMap.keySet()) {
				DtaRut dtaRut = this.dtarutMap.get(key);
				dtaRutClone = (DtaRut) dtaRut.objectClone();
				dtaRutMapClone.put(key, dtaRutClone);
			}
			eSAdminClone.setDtarutMap(dtaRutMapClone);

			// The copy constructors build new containers that hold the same element references.
			// DBRoute and DBDomain objects therefore stay shared between the original and the
			// clone, while adding or removing entries in one does not affect the other.
			eSAdminClone.setDbRoutelist(new ArrayList<DBRoute>(this.dbRoutelist));
			eSAdminClone.setDbDomainMap(new ConcurrentHashMap<String, DBDomain>(this.dbDomainMap));
			eSAdminClone.setDbAliasMap(new ConcurrentHashMap<String, String>(this.dbAliasMap));
			
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		// The overridden signature returns Object, so callers cast the result back to ESAdmin.
		return eSAdminClone;
	}


	public String getOperDB() {
		return operDB;
	}

	public void setOperDB(String operDB) {
		this.operDB = operDB;
	}

	public ConcurrentHashMap<String, DataBase> getDataBaseList() {
		return dataBaseList;
	}

	public void setDataBaseList(
			ConcurrentHashMap<String, DataBase> dataBaseList) {
		this.dataBaseList = dataBaseList;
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

	public String getConsoleIP() {
		return consoleIP;
	}

	public void setConsoleIP(String consoleIP) {
		this.consoleIP = consoleIP;
	}

	public String getConsolePort() {
		return consolePort;
	}

	public void setConsolePort(String consolePort) {
		this.consolePort = consolePort;
	}

	public boolean isMicroSvcFrame() {
		return isMicroSvcFrame;
	}

	public void setMicroSvcFrame(boolean isMicroSvcFrame) {
		this.isMicroSvcFrame = isMicroSvcFrame;
	}

	public boolean isProduction() {
		return production;
	}

	public void setProduction(boolean production) {
		this.production = production;
	}

	public String getMonsConsoleIP() {
		return monsConsoleIP;
	}

	public void setMonsConsoleIP(String monsConsoleIP) {
		this.monsConsoleIP = monsConsoleIP;
	}

	public String getMonsConsolePort() {
		return monsConsolePort;
	}

	public void setMonsConsolePort(String monsConsolePort) {
		this.monsConsolePort = monsConsolePort;
	}

	public boolean isSerial() {
		return serial;
	}

	public void setSerial(boolean serial) {
		this.serial = serial;
	}

	/**
	 * Builds the whole tree in memory before writing anything. The elements appear under the
	 * ESAdmin root in this order: SysParm, DrqSeqTab, DataBaseTab, DBDomainTab, DBRouteTab,
	 * MchParmTab, LogParm, DtaParmTab, AlaParmTab, FSrvParmTab, DtaRutTab. Each top-level table
	 * carries a RecNum attribute with its entry count.
	 */
	@Override
	public String toXML() {
		// Counted separately because DtaParmTab and AlaParmTab are both filled from the one mixed
		// dtaParmMap, so their RecNum values can only be set after the loop. For a map holding
		// types DTA, ALA and DTA, dtaParmSize ends at 2 and alaParmSize at 1.
		int dtaParmSize = 0;
		int alaParmSize = 0;

		Document document = DocumentHelper.createDocument(); // 创建文档
		Element root = document.addElement("ESAdmin"); // ESAdmin根节点

		// Every attribute value is a string. Numeric fields are turned into text by concatenating
		// them with "", and flags are turned into text by one of the two yes/no pairs.
		Element SysParm = root.addElement("SysParm");
		SysParm.addAttribute("Version", version);
		SysParm.addAttribute("Master", master);
		SysParm.addAttribute("MaxShmVer", maxShmVer + "");
		SysParm.addAttribute("RcyShmTime", rcyShmTime + "");
		// Example: shmFullAct 1 (FORCE) gives "Force"; 2 (FAIL), 0 or any other number gives
		// "Fail".
		SysParm.addAttribute("ShmFullAct", (shmFullAct == FORCE) ? "Force" : "Fail");
		SysParm.addAttribute("ScanTime", scanTime + "");
		SysParm.addAttribute("IsPwdEnc", isPwdEnc() ? yes : no);
		SysParm.addAttribute("BalaFlag", balaFlag ? yes : no);
		SysParm.addAttribute("MaxMessageNo", maxMessage + "");
		SysParm.addAttribute("DBDomain", dbDomain);
		SysParm.addAttribute("ConsoleIP", consoleIP);
		SysParm.addAttribute("ConsolePort", consolePort);
		// Unlike the flags around it, this one uses the capitalized Yes/No pair.
		SysParm.addAttribute("IsMicroSvcFrame", isMicroSvcFrame?YES:NO);
		SysParm.addAttribute("Mons", monsOpen?yes:no);
		SysParm.addAttribute("MonsConsoleIP", monsConsoleIP);
		SysParm.addAttribute("MonsConsolePort", monsConsolePort);
		SysParm.addAttribute("IsFullTimeOut", fullTimeOut ? yes : no);
		// 附加值
		SysParm.addAttribute("AlaMaxLength", "");
		SysParm.addAttribute("AlaMaxNum", "");
		SysParm.addAttribute("AlaRefreshTime", "");
		SysParm.addAttribute("AlaRunNum", "");
		SysParm.addAttribute("AsyExprMaxLength", "");
		SysParm.addAttribute("AsyExprMaxNum", "");
		SysParm.addAttribute("AsyExprRefreshTime", "");
		SysParm.addAttribute("AsyExprRunNum", "");
		//产品化版本
		SysParm.addAttribute("Production", production?yes:no);
		//节点编号及是否脱敏
		SysParm.addAttribute("NodeIDByMSF", nodeIDByMsf?yes:no);
		SysParm.addAttribute("NodeIDLen", nodeIDLen + "");
		SysParm.addAttribute("IsDesensitization", isDesensitization?yes:no);
		//是否作为前置机解析前台报文
		SysParm.addAttribute("IsSerial", serial?yes:no);

		Element DrqSeqTab = root.addElement("DrqSeqTab");
		// RecNum is the map size read before iterating, and each entry then adds exactly one
		// DrqSeq child.
		DrqSeqTab.addAttribute("RecNum", drqSeqMap.size() + "");

		Iterator<Entry<String, DrqSeq>> it_seq = drqSeqMap.entrySet()
				.iterator();
		while (it_seq.hasNext()) {
			Entry<String, DrqSeq> entry = it_seq.next();
			DrqSeq drqSeq = entry.getValue();
			Element DrqSeq1 = DrqSeqTab.addElement("DrqSeq");
			// ID and Desc come from the DrqSeq itself. The numeric limits and the step are turned
			// into strings by concatenation.
			DrqSeq1.addAttribute("ID", drqSeq.getId());
			DrqSeq1.addAttribute("Desc", drqSeq.getDesc());
			DrqSeq1.addAttribute("MinVal", drqSeq.getMinVal() + "");
			DrqSeq1.addAttribute("MaxVal", drqSeq.getMaxVal() + "");
			DrqSeq1.addAttribute("Step", drqSeq.getStep() + "");
		}

		Element DataBaseTab = root.addElement("DataBaseTab");
		// Each DataBase becomes one DataBase element whose GetSvrExpr expression is kept in a
		// CDATA child. Characters such as < and & in the expression are therefore written without
		// entity escaping.
		DataBaseTab.addAttribute("RecNum", dataBaseList.size() + "");
		Iterator<Entry<String, DataBase>> it_db = dataBaseList.entrySet()
				.iterator();
		while (it_db.hasNext()) {
			Entry<String, DataBase> entry = it_db.next();
			DataBase db = entry.getValue();
			Element DataBase1 = DataBaseTab.addElement("DataBase");
			DataBase1.addAttribute("Name", db.getName());
			DataBase1.addAttribute("Desc", db.getDataSrcDesc());
			DataBase1.addAttribute("DBType", db.getDbType());
			DataBase1.addAttribute("DataSrcType", db.getDataSrcType());
			DataBase1.addAttribute("GetSvrFlag", db.isGetSvrFlag()? YES : NO);
			Element GetSvrExpr = DataBase1.addElement("GetSvrExpr");
			GetSvrExpr.addCDATA(db.getGetSvrExpr());
		}
		
		//加载DBDomainTab标签数据
		Element DBDomainTab = root.addElement("DBDomainTab");
		// For each domain, a nested RecNum gives the size of its data source name list. Each name
		// then becomes a DataSource child, in the list's own iteration order.
		DBDomainTab.addAttribute("RecNum", dbDomainMap.size() + "");
		Iterator<Entry<String, DBDomain>> it_dbDomain = dbDomainMap.entrySet().iterator();
		while (it_dbDomain.hasNext()) {
			Entry<String, DBDomain> entry = it_dbDomain.next();
			// This local dbDomain shadows the String field of the same name; the field has already
			// been written as SysParm's DBDomain attribute.
			DBDomain dbDomain = entry.getValue();
			Element DBDomain1 = DBDomainTab.addElement("DBDomain");
			
			DBDomain1.addAttribute("Name", dbDomain.getName());
			DBDomain1.addAttribute("Desc", dbDomain.getDesc());
			DBDomain1.addAttribute("RecNum",dbDomain.getDataSoucreList().size()+"");
			
			Iterator<String> it_sourl = dbDomain.getDataSoucreList().iterator();
			while(it_sourl.hasNext()) {
				String name = it_sourl.next();
				Element DataSource = DBDomain1.addElement("DataSource");
				DataSource.addAttribute("Name", name);
			}
		}

		Element DBRouteTab = root.addElement("DBRouteTab");
		// Routes come from the class-level list, in list order. Each route writes its SvcExpr and
		// RouteExpr as CDATA, then an EntranceTab whose Entrance children each carry a MatchExpr
		// CDATA. The EntranceTab itself gets no RecNum attribute, and the same layout is repeated
		// later for each ALA entry's own route list.
		DBRouteTab.addAttribute("RecNum", dbRoutelist.size() + "");
		Iterator<DBRoute> it_dbroute = dbRoutelist.iterator();
		while (it_dbroute.hasNext()) {
			DBRoute dbRout = it_dbroute.next();
			Element DBRoute1 = DBRouteTab.addElement("DBRoute");
			DBRoute1.addAttribute("Name", dbRout.getName());
			DBRoute1.addAttribute("Desc", dbRout.getDesc());
			DBRoute1.addAttribute("DBDomain", dbRout.getDbDomain());
			Element SvcExpr = DBRoute1.addElement("SvcExpr");
			SvcExpr.addCDATA(dbRout.getSvcExpr());
			Element RouteExpr=DBRoute1.addElement("RouteExpr");
			RouteExpr.addCDATA(dbRout.getRouteExpr());
			
			Element EntranceTab = DBRoute1.addElement("EntranceTab");
			Iterator<DBEntrance> it_ent = dbRout.getEntranceTab().iterator();
			while(it_ent.hasNext()) {
				DBEntrance dbEntrance = it_ent.next();
				Element Entrance = EntranceTab.addElement("Entrance");
				Entrance.addAttribute("Desc", dbEntrance.getDesc());
				Entrance.addAttribute("DataSource", dbEntrance.getDataSource());
				Element MatchExpr = Entrance.addElement("MatchExpr");
				MatchExpr.addCDATA(dbEntrance.getMatchExpr());
			}
			
		}

		Element MchParmTab = root.addElement("MchParmTab");
		// Writes one MchParm element per machine entry. Numeric fields are converted by string
		// concatenation, and UseMchMonitor and Long use the capitalized Yes/No pair.
		MchParmTab.addAttribute("RecNum", machParmMap.size() + "");
		Iterator<Entry<String, MchParm>> it_mchparm = machParmMap.entrySet()
				.iterator();
		while (it_mchparm.hasNext()) {
			Entry<String, MchParm> entry = it_mchparm.next();
			MchParm mch = entry.getValue();
			Element MchParm1 = MchParmTab.addElement("MchParm");
			MchParm1.addAttribute("MchName", mch.getMchName());
			MchParm1.addAttribute("MchIP", mch.getMchIP());
			MchParm1.addAttribute("MchPort", mch.getMchPort());
			MchParm1.addAttribute("UseMchMonitor", mch.isUseMchMonitor()?YES:NO);
			MchParm1.addAttribute("DBDomain", mch.getDbDomain());
			MchParm1.addAttribute("NodeId", mch.getNodeId());
			MchParm1.addAttribute("MinInstNum", mch.getMinInstNum() + "");
			MchParm1.addAttribute("MaxInstNum", mch.getMaxInstNum() + "");
			MchParm1.addAttribute("MaxConn", mch.getMaxConn() + "");
			MchParm1.addAttribute("MchSvrPort", mch.getMchSvrPort());
			MchParm1.addAttribute("MchFilePort", mch.getMchFilePort());
			MchParm1.addAttribute("MchPower", mch.getMchPower() + "");
			MchParm1.addAttribute("WebProName", mch.getWebProName());
			MchParm1.addAttribute("MaxThreads", mch.getMaxThreads() + "");
			int httpsMchPort = mch.getHttpsMchPort();
			// -1 is written as an empty attribute and any other port as its number. For example,
			// -1 gives HttpsMchPort="" and 443 gives HttpsMchPort="443".
			MchParm1.addAttribute("HttpsMchPort", httpsMchPort == -1 ? "" : httpsMchPort + "");
			MchParm1.addAttribute("HttpsMaxThreads", mch.getHttsMaxThreads() + "");
			MchParm1.addAttribute("Long", mch.isLongFlag()?YES:NO);
		}

		Element LogParm = root.addElement("LogParm");
		// Reads logParam without a null check, so if it was never set this line throws
		// NullPointerException and no XML is produced.
		LogParm.addAttribute("LogDir", logParam.getLogDir());
		LogParm.addAttribute("Locale", logParam.getLocale());
		LogParm.addAttribute("MaxSize", logParam.getMaxSize() + "");
		LogParm.addAttribute("DelLog", logParam.isDelLog() ? yes : no);
		// ESB日志按天生成
		LogParm.addAttribute("LogByDate", logParam.isLogByDate() ? yes : no);
		// The int codes for DbgTyp, LogPrio and TransLog go through the helper methods below. A
		// code the helper does not recognize is written as an empty string.
		LogParm.addAttribute("DbgTyp", getDbgTyp(logParam.getDbgTyp()));
		LogParm.addAttribute("HeartLog", logParam.isHeartLog() ? yes : no);
		LogParm.addAttribute("ExtCmLog", logParam.isExtCmLog() ? yes : no);
		LogParm.addAttribute("ExtCmLogType", logParam.getExtCmLogType());
		LogParm.addAttribute("FmtLog", logParam.isFmtLog() ? yes : no);
		LogParm.addAttribute("RutLog", logParam.isRutLog() ? yes : no);
		LogParm.addAttribute("ExprLog", logParam.isExprLog() ? yes : no);
		LogParm.addAttribute("FlwLog", logParam.isFlwLog() ? yes : no);
		LogParm.addAttribute("RvsLog", logParam.isRvsLog() ? yes : no);
		LogParm.addAttribute("DbLog", logParam.isDbLog() ? yes : no);
		LogParm.addAttribute("EpxLog", logParam.isEpxLog() ? yes : no);
		LogParm.addAttribute("FileLog", logParam.isFileLog() ? yes : no);
		LogParm.addAttribute("LogPrio", getLogPrio(logParam.getLogPrio()));
		// The attribute is named "Catch", while its value comes from isCache().
		LogParm.addAttribute("Catch", logParam.isCache() ? yes : no);
		LogParm.addAttribute("Rolling", logParam.getRolling() + "");
		// getTransLog has no TRACE case. A TransLog level equal to SystemParameter.TRACE is
		// therefore written as "" here, while the same code in LogPrio would give "Trace".
		LogParm.addAttribute("TransLog", getTransLog(logParam.getTransLog()));
		// String.valueOf produces the same text as the + "" concatenation used elsewhere in this
		// method.
		LogParm.addAttribute("LogMaxTime", String.valueOf(logParam.getLogMaxTime()));
		LogParm.addAttribute("LogMaxNum", String.valueOf(logParam.getLogMaxNum()));
		
		// Both table elements are created before the loop so that they keep their place right
		// after LogParm. Their RecNum attributes are added only once the loop has counted the
		// entries.
		Element DtaParmTab = root.addElement("DtaParmTab");
		Element AlaParmTab = root.addElement("AlaParmTab");

		Iterator<Entry<String, DtaParm>> it_dtaParm = dtaParmMap.entrySet()
				.iterator();
		while (it_dtaParm.hasNext()) {
			Entry<String, DtaParm> entry = it_dtaParm.next();
			DtaParm dtaParm = entry.getValue();
			// Calling equals on the literal means an entry with a null type matches neither branch
			// instead of throwing. Such entries, and any with a type other than "DTA" or "ALA",
			// are left out of the XML.
			if ("DTA".equals(dtaParm.getType())) {// dta参数信息
				dtaParmSize++;
				// 初始化DtaParm元素1,业务参数表
				Element DtaParm1 = DtaParmTab.addElement("DtaParm");
				DtaParm1.addAttribute("DtaName", dtaParm.getDtaName());
				DtaParm1.addAttribute("DtaDesc", dtaParm.getDtaDesc());
				// getStartType turns the int code into platform, trigger or user, and into "" for
				// any other code.
				DtaParm1.addAttribute("StartTyp",
						getStartType(dtaParm.getStartTyp()));
				DtaParm1.addAttribute("DBDomain", dtaParm.getDbDomain());
				DtaParm1.addAttribute("SubSysRute",
						dtaParm.isSubSysRute() ? YES : NO);
				DtaParm1.addAttribute("DupFlag", dtaParm.isDupFlag() ? YES
						: NO);
				DtaParm1.addAttribute("GetSvrFlag",
						dtaParm.isGetSvrFlag() ? YES : NO);
				DtaParm1.addAttribute("RegSvrFlag",
						dtaParm.isRegSvrFlag() ? YES : NO);
				DtaParm1.addAttribute("IsRegAddSvcName",
						dtaParm.isRegAddSvcName() ? YES : NO);
				DtaParm1.addAttribute("Version", dtaParm.getVersion());
				DtaParm1.addAttribute("QualitySvr",
						dtaParm.isQualitySvr() ? YES : NO);
				DtaParm1.addAttribute("SndMaxPalNum",
						dtaParm.getSndMaxPalNum() + "");
				DtaParm1.addAttribute("ProxySet",
						dtaParm.isProxySet() ? YES : NO);
				DtaParm1.addAttribute("ProxyHost", dtaParm.getProxyHost());
				int proxyPort = dtaParm.getProxyPort();
				// A proxy port of 0 is written as an empty attribute. For example, 0 gives
				// ProxyPort="" and 3128 gives ProxyPort="3128". The same rule is applied to each
				// DtaNode below.
				DtaParm1.addAttribute("ProxyPort", proxyPort == 0 ? ""
						: proxyPort + "");
				// Only the POINT_URL_C code is written as "C"; every other value becomes "E".
				DtaParm1.addAttribute("UrlType", dtaParm.getUrlType()==SystemParameter.POINT_URL_C?"C":"E");
				// The two expressions and the URL are written as CDATA children rather than
				// attributes, so their characters stay unescaped.
				Element GetSvrExpr = DtaParm1.addElement("GetSvrExpr");
				GetSvrExpr.addCDATA(dtaParm.getGetSvrExpr());
				Element RegSvrExpr = DtaParm1.addElement("RegSvrExpr");
				RegSvrExpr.addCDATA(dtaParm.getRegSvrExpr());
				Element Url = DtaParm1.addElement("Url");
				Url.addCDATA(dtaParm.getUrl());

				// DtaLog
				Element DtaLog = DtaParm1.addElement("DtaLog");
				// The DTA log block reads the entry's own LogParam. Its attribute set differs from
				// both the top-level LogParm and AlaLog; for example, it has HeartLog but no
				// FlwLog or RvsLog, so each block has to be edited on its own.
				LogParam dtaLog = dtaParm.getDtaLog();
				DtaLog.addAttribute("LogDir", dtaLog.getLogDir());
				DtaLog.addAttribute("Locale", dtaLog.getLocale());
				DtaLog.addAttribute("MaxSize", dtaLog.getMaxSize() + "");
				DtaLog.addAttribute("DelLog", dtaLog.isDelLog() ? yes : no);
				DtaLog.addAttribute("HeartLog", dtaLog.isHeartLog() ? yes : no);
				DtaLog.addAttribute("DbgTyp", getDbgTyp(dtaLog.getDbgTyp()));
				DtaLog.addAttribute("ExtCmLog", dtaLog.isExtCmLog() ? yes
						: no);
				DtaLog.addAttribute("ExtCmLogType", dtaLog.getExtCmLogType());
				DtaLog.addAttribute("FmtLog", dtaLog.isFmtLog() ? yes : no);
				DtaLog.addAttribute("RutLog", dtaLog.isRutLog() ? yes : no);
				DtaLog.addAttribute("ExprLog", dtaLog.isExprLog() ? yes : no);
				DtaLog.addAttribute("DbLog", dtaLog.isDbLog() ? yes : no);
				DtaLog.addAttribute("EpxLog", dtaLog.isEpxLog() ? yes : no);
				DtaLog.addAttribute("FileLog", dtaLog.isFileLog() ? yes : no);
				DtaLog.addAttribute("LogPrio",
						getLogPrio(dtaLog.getLogPrio()));
				DtaLog.addAttribute("Catch", dtaLog.isCache() ? yes : no);
				DtaLog.addAttribute("Rolling", dtaLog.getRolling() + "");
				DtaLog.addAttribute("TransLog",
						getTransLog(dtaLog.getTransLog()));

				// initialize DtaMchTab for DtaParm
				Element DtaMchTab = DtaParm1.addElement("DtaMchTab");
				// Each machine of the DTA entry becomes a DtaMch element with its instance counts,
				// plus an IPTab listing every IPInfo. Each IP item keeps its URL in a CDATA child.
				ConcurrentHashMap<String, DtaMch> dtaMchMap = dtaParm
						.getDtaMchMap();
				DtaMchTab.addAttribute("RecNum", dtaMchMap.size() + "");
				Iterator<Entry<String, DtaMch>> it_mch = dtaMchMap.entrySet()
						.iterator();
				while (it_mch.hasNext()) {
					Entry<String, DtaMch> entr = it_mch.next();
					DtaMch dtamch = entr.getValue();

					Element DtaMch1 = DtaMchTab.addElement("DtaMch");
					DtaMch1.addAttribute("MchName", dtamch.getMchName());
					DtaMch1.addAttribute("RunParm", dtamch.getRunParm());
					DtaMch1.addAttribute("InstNum", dtamch.getInstNum() + "");
					DtaMch1.addAttribute("SndInst", dtamch.getSndInst() + "");
					DtaMch1.addAttribute("RcvInst", dtamch.getRcvInst() + "");
					DtaMch1.addAttribute("MaxInst", dtamch.getMaxInst() + "");
					DtaMch1.addAttribute("MaxPalNum",
							dtamch.getMaxPalNum() + "");
					// 初始化IPTab
					Element IPTab = DtaMch1.addElement("IPTab");
					List<IPInfo> ipList = dtamch.getIpList();
					IPTab.addAttribute("RecNum", ipList.size() + "");
					Iterator<IPInfo> it_iplist = ipList.iterator();
					while (it_iplist.hasNext()) {
						IPInfo ipInfo = it_iplist.next();
						Element Item = IPTab.addElement("Item");
						Item.addAttribute("IPAddr", ipInfo.getIpAddr());
						Item.addAttribute("Port", ipInfo.getPort() + "");
						Item.addAttribute("MaxConn", ipInfo.getMaxConn() + "");
						
						Element itemUrl = Item.addElement("Url");
						itemUrl.addCDATA(ipInfo.getUrl());
					}
				}// end dtaMch

				// initialize DtaNode Tab for DtaParm
				Element DtaNodeTab = DtaParm1.addElement("DtaNodeTab");
				// Each node writes its NodeIP, NodePort and NodeF attributes as the plain strings
				// it holds. The same UrlType rule and the same zero-port rule used for the DtaParm
				// itself also apply here.
				ConcurrentHashMap<String, DtaNode> dtaNodeMap = dtaParm
						.getDtaNodeMap();
				DtaNodeTab.addAttribute("RecNum", dtaNodeMap.size() + "");
				Iterator<Entry<String, DtaNode>> it_node = dtaNodeMap
						.entrySet().iterator();
				while (it_node.hasNext()) {
					Entry<String, DtaNode> entr = it_node.next();
					DtaNode dtaNode = entr.getValue();

					Element DtaNode1 = DtaNodeTab.addElement("DtaNode");
					DtaNode1.addAttribute("NodeName", dtaNode.getNodeName());
					DtaNode1.addAttribute("NodeIP", dtaNode.getNodeIP());
					DtaNode1.addAttribute("NodePort", dtaNode.getNodePort());
					DtaNode1.addAttribute("NodeFIP", dtaNode.getNodeFIP());
					DtaNode1.addAttribute("NodeFPort", dtaNode.getNodeFPort());
					DtaNode1.addAttribute("NodeFUser", dtaNode.getNodeFUser());
					DtaNode1.addAttribute("NodeFPass", dtaNode.getNodeFPass());
					DtaNode1.addAttribute("MaxConn", dtaNode.getMaxConn() + "");
					DtaNode1.addAttribute("UrlType", dtaNode.getUrlType()==SystemParameter.POINT_URL_C?"C":"E");
					DtaNode1.addAttribute("ProxySet", dtaNode.isProxySet()?YES:NO);
					DtaNode1.addAttribute("ProxyHost", dtaNode.getProxyHost());
					int proxPort = dtaNode.getProxyPort();
					DtaNode1.addAttribute("ProxyPort", proxPort==0?"":(proxPort+""));
					Element url=DtaNode1.addElement("Url");
					url.addCDATA(dtaNode.getUrl());
				}
				
				// 初始化PrioTab 优先级机器
				Element PrioTab = DtaParm1.addElement("PrioTab");
				// Each PrioMch writes five PalNum values and their total, then five InstTab groups
				// built the same way. In each group, BuildInstTab adds the instance numbers and
				// then the matching BindFlag is added as an attribute.
				ConcurrentHashMap<String, PrioMch> prioMchMap = dtaParm
						.getPrioMchMap();
				PrioTab.addAttribute("RecNum", prioMchMap.size() + "");
				Iterator<Entry<String, PrioMch>> it_priomch = prioMchMap
						.entrySet().iterator();
				while (it_priomch.hasNext()) {
					Entry<String, PrioMch> en_priomch = it_priomch.next();
					PrioMch prioMch = en_priomch.getValue();
					Element PrioMch1 = PrioTab.addElement("PrioMch");
					PrioMch1.addAttribute("MchName", prioMch.getMchName());
					PrioMch1.addAttribute("PalNum1", prioMch.getPalNum1() + "");
					PrioMch1.addAttribute("PalNum2", prioMch.getPalNum2() + "");
					PrioMch1.addAttribute("PalNum3", prioMch.getPalNum3() + "");
					PrioMch1.addAttribute("PalNum4", prioMch.getPalNum4() + "");
					PrioMch1.addAttribute("PalNum5", prioMch.getPalNum5() + "");
					PrioMch1.addAttribute("TolPalNum",
							prioMch.getTolPalNum() + "");
					// 初始化InstTab1
					Element InstTab1 = PrioMch1.addElement("InstTab1");
					String instNo1[] = prioMch.getInstNo1();
					// Adding BindFlag after the Inst children still places it on the InstTab start
					// tag, because XML attributes are written with their element no matter when
					// they were added.
					BuildInstTab(instNo1, InstTab1);
					InstTab1.addAttribute("BindFlag",
							prioMch.isInstBingFlag1() ? YES : NO);
					// 初始化InstTab2
					Element InstTab2 = PrioMch1.addElement("InstTab2");
					String instNo2[] = prioMch.getInstNo2();
					BuildInstTab(instNo2, InstTab2);
					InstTab2.addAttribute("BindFlag",
							prioMch.isInstBingFlag2() ? YES : NO);
					// 初始化InstTab3
					Element InstTab3 = PrioMch1.addElement("InstTab3");
					String instNo3[] = prioMch.getInstNo3();
					BuildInstTab(instNo3, InstTab3);
					InstTab3.addAttribute("BindFlag",
							prioMch.isInstBingFlag3() ? YES : NO);
					// 初始化InstTab4
					Element InstTab4 = PrioMch1.addElement("InstTab4");
					String instNo4[] = prioMch.getInstNo4();
					BuildInstTab(instNo4, InstTab4);
					InstTab4.addAttribute("BindFlag",
							prioMch.isInstBingFlag4() ? YES : NO);
					// 初始化InstTab5
					Element InstTab5 = PrioMch1.addElement("InstTab5");
					String instNo5[] = prioMch.getInstNo5();
					BuildInstTab(instNo5, InstTab5);
					InstTab5.addAttribute("BindFlag",
							prioMch.isInstBingFlag5() ? YES : NO);
					
				}
				// 初始化CustInstTab
				Element CustInstTab = DtaParm1.addElement("CustInstTab");
				// The custom instance counts here, and the service instance counts below, are
				// written as Key/Value items. A null Integer would be written as the text "null"
				// by the string concatenation.
				Map<String, Integer> custInstMap = dtaParm.getCustInstMap();
				CustInstTab.addAttribute("RecNum", custInstMap.size() + "");
				Iterator<Entry<String, Integer>> it_custInst = custInstMap
						.entrySet().iterator();
				while (it_custInst.hasNext()) {
					Entry<String, Integer> entr = it_custInst.next();
					String key = entr.getKey();
					Integer value = entr.getValue();
					Element Item = CustInstTab.addElement("Item");
					Item.addAttribute("Key", key);
					Item.addAttribute("Value", value + "");
				}
				// 初始化SvcInstTab,服务默认实例数
				Element SvcInstTab = DtaParm1.addElement("SvcInstTab");
				Map<String, Integer> SvcInstMap = dtaParm.getSvcInstMap();
				SvcInstTab.addAttribute("RecNum", SvcInstMap.size() + "");
				Iterator<Entry<String, Integer>> it_svcInst = SvcInstMap
						.entrySet().iterator();
				while (it_svcInst.hasNext()) {
					Entry<String, Integer> entr = it_svcInst.next();
					String key = entr.getKey();
					Integer value = entr.getValue();
					Element Item = SvcInstTab.addElement("Item");
					Item.addAttribute("Key", key);
					Item.addAttribute("Value", value + "");
				}
				// 初始化LINKTab
				Element LinkTab = DtaParm1.addElement("LinkTab");
				// Each link writes its name, description, address, port and connection limit,
				// followed by a control mode.
				ConcurrentHashMap<String, LinkParam> linkMap = dtaParm.getLinkMap();
				LinkTab.addAttribute("RecNum", linkMap.size() + "");
				Iterator<Entry<String, LinkParam>> it_link = linkMap.entrySet().iterator();
				while(it_link.hasNext()) {
					Entry<String, LinkParam> entr = it_link.next();
					LinkParam linkParam = entr.getValue();
					Element Link = LinkTab.addElement("Link");
					Link.addAttribute("Name",linkParam.getName());
					Link.addAttribute("Desc",linkParam.getDesc());
					Link.addAttribute("Ip",linkParam.getIp());
					Link.addAttribute("Port",linkParam.getPort()+"");
					Link.addAttribute("MaxConnNum",linkParam.getMaxConnNum()+"");
					// ControlMode 1 gives "CLOSEOLD". Any other value, for example 0 or 2, gives
					// "REJECTION".
					Link.addAttribute("ControlMode",(linkParam.getControlMode()==1)?"CLOSEOLD":"REJECTION");
				}

			} else if ("ALA".equals(dtaParm.getType())) {// ala参数信息
				// ALA entries go into AlaParmTab with a narrower attribute set than DTA entries,
				// plus ClusterDB. They also add a BeforeStartExpr, an AutoReboot block and their
				// own DBRouteTab.
				alaParmSize++;
				// 初始化AlaParm
				Element AlaParm = AlaParmTab.addElement("AlaParm");
				// The ALA name and description come from the same getDtaName and getDtaDesc
				// getters used for DTA entries.
				AlaParm.addAttribute("AlaName", dtaParm.getDtaName());
				AlaParm.addAttribute("AlaDesc", dtaParm.getDtaDesc());
				AlaParm.addAttribute("StartTyp",
						getStartType(dtaParm.getStartTyp()));
				AlaParm.addAttribute("DBDomain", dtaParm.getDbDomain());
				AlaParm.addAttribute("ClusterDB", dtaParm.getClusterDB());
				AlaParm.addAttribute("SubSysRute",
						dtaParm.isSubSysRute() ? YES : NO);
				AlaParm.addAttribute("GetSvrFlag",
						dtaParm.isGetSvrFlag() ? YES : NO);
				AlaParm.addAttribute("RegSvrFlag",
						dtaParm.isRegSvrFlag() ? YES : NO);
				AlaParm.addAttribute("Version", dtaParm.getVersion());
				// 表达式以CDATA形式写入
				Element BeforeStartExpr = AlaParm.addElement("BeforeStartExpr");
				BeforeStartExpr.addCDATA(dtaParm.getBeforeStartExpr());
				Element RegSvrExpr = AlaParm.addElement("RegSvrExpr");
				RegSvrExpr.addCDATA(dtaParm.getRegSvrExpr());
				Element GetSvrExpr = AlaParm.addElement("GetSvrExpr");
				GetSvrExpr.addCDATA(dtaParm.getGetSvrExpr());

				// AlaLog 日志参数表
				Element AlaLog = AlaParm.addElement("AlaLog");
				// The ALA log block reads the same getDtaLog object as the DTA branch. Unlike
				// DtaLog, it writes FlwLog, RvsLog and CFLog and leaves out HeartLog.
				LogParam dtaLog = dtaParm.getDtaLog(); // 日志信息
				AlaLog.addAttribute("LogDir", dtaLog.getLogDir());
				AlaLog.addAttribute("Locale", dtaLog.getLocale());
				AlaLog.addAttribute("MaxSize", dtaLog.getMaxSize() + "");
				AlaLog.addAttribute("DelLog", dtaLog.isDelLog() ? yes : no);
				AlaLog.addAttribute("DbgTyp", getDbgTyp(dtaLog.getDbgTyp()));
				AlaLog.addAttribute("ExtCmLog", dtaLog.isExtCmLog() ? yes
						: no);
				AlaLog.addAttribute("ExtCmLogType", dtaLog.getExtCmLogType());
				AlaLog.addAttribute("FmtLog", dtaLog.isFmtLog() ? yes : no);
				AlaLog.addAttribute("RutLog", dtaLog.isRutLog() ? yes : no);
				AlaLog.addAttribute("ExprLog", dtaLog.isExprLog() ? yes : no);
				AlaLog.addAttribute("FlwLog", dtaLog.isFlwLog() ? yes : no);
				AlaLog.addAttribute("RvsLog", dtaLog.isRvsLog() ? yes : no);
				AlaLog.addAttribute("DbLog", dtaLog.isDbLog() ? yes : no);
				AlaLog.addAttribute("CFLog", dtaLog.isCfLog() ? yes : no);
				AlaLog.addAttribute("EpxLog", dtaLog.isEpxLog() ? yes : no);
				AlaLog.addAttribute("FileLog", dtaLog.isFileLog() ? yes : no);
				AlaLog.addAttribute("LogPrio",
						getLogPrio(dtaLog.getLogPrio()));
				AlaLog.addAttribute("Catch", dtaLog.isCache() ? yes : no);
				AlaLog.addAttribute("Rolling", dtaLog.getRolling() + "");
				AlaLog.addAttribute("TransLog",
						getTransLog(dtaLog.getTransLog()));

				// AlaMchTab 节点机器表
				Element AlaMchTab = AlaParm.addElement("AlaMchTab");
				// ALA machines come from the same getDtaMchMap. AlaMch writes CustomRunFlag and
				// leaves out the SndInst and RcvInst counts that are written for DTA machines.
				ConcurrentHashMap<String, DtaMch> alaMchMap = dtaParm
						.getDtaMchMap();
				AlaMchTab.addAttribute("RecNum", alaMchMap.size() + "");
				Iterator<Entry<String, DtaMch>> it_mch = alaMchMap.entrySet()
						.iterator();
				while (it_mch.hasNext()) {
					Entry<String, DtaMch> entr = it_mch.next();
					DtaMch dtamch = entr.getValue();
					Element AlaMch = AlaMchTab.addElement("AlaMch");
					AlaMch.addAttribute("MchName", dtamch.getMchName());
					AlaMch.addAttribute("RunParm", dtamch.getRunParm());
					AlaMch.addAttribute("InstNum", dtamch.getInstNum() + "");
					AlaMch.addAttribute("MaxInst", dtamch.getMaxInst() + "");
					AlaMch.addAttribute("CustomRunFlag",
							dtamch.isCustomRunFlag() ? YES : NO);
					AlaMch.addAttribute("MaxPalNum",
							dtamch.getMaxPalNum() + "");
					// IPTab 机器IP地址表
					Element IPTab = AlaMch.addElement("IPTab");
					List<IPInfo> ipList = dtamch.getIpList();
					IPTab.addAttribute("RecNum", ipList.size() + "");
					Iterator<IPInfo> it_iplist = ipList.iterator();
					while (it_iplist.hasNext()) {
						IPInfo ipInfo = it_iplist.next();
						Element Item = IPTab.addElement("Item");
						Item.addAttribute("IPAddr", ipInfo.getIpAddr());
						Item.addAttribute("Port", ipInfo.getPort() + "");
						Item.addAttribute("MaxConn", ipInfo.getMaxConn() + "");
						
						Element itemUrl = Item.addElement("Url");
						itemUrl.addCDATA(ipInfo.getUrl());
					}
				}// end AlaMCHTab

				// AutoReboot 算法节点主动重启相关参数
				Element AutoReboot = AlaParm.addElement("AutoReboot");
				// getAutoReboot() is dereferenced directly, so every ALA entry needs an AutoReboot
				// object before toXML runs. Its flags use the capitalized Yes/No pair, and its
				// counts and sizes are concatenated as numbers.
				AutoReboot autoReboot = dtaParm.getAutoReboot();
				AutoReboot.addAttribute("TranFlag",
						autoReboot.isTranFlag() ? YES : NO);
				AutoReboot
						.addAttribute("TranNum", autoReboot.getTranNum() + "");
				AutoReboot.addAttribute("TimeFlag",
						autoReboot.isTimeFlag() ? YES : NO);
				AutoReboot.addAttribute("RunTime",
						autoReboot.getRuntime() + "");
				AutoReboot.addAttribute("MemFlag",
						autoReboot.isMemFlag() ? YES : NO);
				AutoReboot.addAttribute("MemSize",
						autoReboot.getMemSize() + "");
				
				// 初始化SvcInstTab,服务默认实例数
				Element SvcInstTab = AlaParm.addElement("SvcInstTab");
				Map<String, Integer> SvcInstMap = dtaParm.getSvcInstMap();
				SvcInstTab.addAttribute("RecNum", SvcInstMap.size() + "");
				Iterator<Entry<String, Integer>> it_svcInst = SvcInstMap
						.entrySet().iterator();
				while (it_svcInst.hasNext()) {
					Entry<String, Integer> entr = it_svcInst.next();
					String key = entr.getKey();
					Integer value = entr.getValue();
					Element Item = SvcInstTab.addElement("Item");
					Item.addAttribute("Key", key);
					Item.addAttribute("Value", value + "");
				}
				
				//初始化数据库路由DBRoute参数
				Element DBRouteTa = AlaParm.addElement("DBRouteTab");
				// Each ALA entry writes its own route list here, in the same layout as the
				// top-level DBRouteTab. This list belongs to the entry and is separate from the
				// class-level dbRoutelist.
				ArrayList<DBRoute> dbRoute = dtaParm.getDbRoutelist();
				DBRouteTa.addAttribute("RecNum", dbRoute.size()+"");
				Iterator<DBRoute> it_dbrout = dbRoute.iterator();
				while (it_dbrout.hasNext()) {
					DBRoute dbRout = it_dbrout.next();
					Element DBRoute1 = DBRouteTa.addElement("DBRoute");
					DBRoute1.addAttribute("Name", dbRout.getName());
					DBRoute1.addAttribute("Desc", dbRout.getDesc());
					DBRoute1.addAttribute("DBDomain", dbRout.getDbDomain());
					Element SvcExpr = DBRoute1.addElement("SvcExpr");
					SvcExpr.addCDATA(dbRout.getSvcExpr());
					Element RouteExpr=DBRoute1.addElement("RouteExpr");
					RouteExpr.addCDATA(dbRout.getRouteExpr());
					
					Element EntranceTab = DBRoute1.addElement("EntranceTab");
					Iterator<DBEntrance> it_ent = dbRout.getEntranceTab().iterator();
					while(it_ent.hasNext()) {
						DBEntrance dbEntrance = it_ent.next();
						Element Entrance = EntranceTab.addElement("Entrance");
						Entrance.addAttribute("Desc", dbEntrance.getDesc());
						Entrance.addAttribute("DataSource", dbEntrance.getDataSource());
						Element MatchExpr = Entrance.addElement("MatchExpr");
						MatchExpr.addCDATA(dbEntrance.getMatchExpr());
					}
				}
				
			}
		}
		// Set only now, after the loop has seen every entry. With two DTA entries and one ALA
		// entry, DtaParmTab gets RecNum="2" and AlaParmTab gets RecNum="1".
		DtaParmTab.addAttribute("RecNum", dtaParmSize + "");
		AlaParmTab.addAttribute("RecNum", alaParmSize + "");

		Element FSrvParmTab = root.addElement("FSrvParmTab");
		// File service entries are written one per map value. IsInfoPub uses the lower-case yes/no
		// pair, and RegSvrExpr goes into a CDATA child.
		FSrvParmTab.addAttribute("RecNum", fSrvParmMap.size() + "");
		Iterator<Entry<String, FSrvParm>> it_fsrv = fSrvParmMap.entrySet()
				.iterator();
		while (it_fsrv.hasNext()) {
			Entry<String, FSrvParm> entry = it_fsrv.next();
			FSrvParm fsrv = entry.getValue();
			Element FSrvParm1 = FSrvParmTab.addElement("FSrvParm");
			FSrvParm1.addAttribute("FSrvName", fsrv.getfSrvName());
			FSrvParm1.addAttribute("FSrvDesc", fsrv.getfSrvDesc());
			FSrvParm1.addAttribute("MchName", fsrv.getMchName());
			FSrvParm1.addAttribute("FSrvIP", fsrv.getfSrvIP());
			FSrvParm1.addAttribute("FSrvPort", fsrv.getfSrvPort());
			
			FSrvParm1.addAttribute("FSPNum", fsrv.getfSPNum() + "");
			FSrvParm1.addAttribute("MaxCNum", fsrv.getMaxCNum() + "");
			FSrvParm1.addAttribute("RcvFileDir", fsrv.getRcvFileDir());
			FSrvParm1.addAttribute("SndFileDir", fsrv.getSndFileDir());
			FSrvParm1.addAttribute("IsInfoPub", fsrv.isInfoPub()?yes:no);
			FSrvParm1.addAttribute("PublishTime", fsrv.getPublishTime() + "");
			FSrvParm1.addAttribute("PublishAddr", fsrv.getPublishAddr());

			// FSrvParm1子元素RegSvrExpr
			Element RegSvrExpr = FSrvParm1.addElement("RegSvrExpr");
			RegSvrExpr.addCDATA(fsrv.getRegSvrExpr());

		}

		Element DtaRutTab = root.addElement("DtaRutTab");
		// Each DtaRut writes its name and a RuleTab containing one Rule per rule ID of its
		// two-level map; each Rule holds an EntranceTab with one Entrance per RutEnt. For rule IDs
		// R1 and R2 mapping to 2 and 1 entrances, RuleTab gets RecNum="2" and three Entrance
		// elements are written in total.
		DtaRutTab.addAttribute("RecNum", dtarutMap.size() + "");
		Iterator<Entry<String, DtaRut>> it_dtaRut = dtarutMap.entrySet()
				.iterator();
		while (it_dtaRut.hasNext()) {
			Entry<String, DtaRut> entry = it_dtaRut.next();
			DtaRut dtaRut = entry.getValue();
			Element DtaRut1 = DtaRutTab.addElement("DtaRut");
			DtaRut1.addAttribute("DtaName", dtaRut.getDtaName());
			Element RuleTab = DtaRut1.addElement("RuleTab");
			ConcurrentHashMap<String, ConcurrentHashMap<String, RutEnt>> rulemap = dtaRut
					.getRulemap();
			RuleTab.addAttribute("RecNum", rulemap.size() + "");
			Iterator<Entry<String, ConcurrentHashMap<String, RutEnt>>> it_rut = rulemap
					.entrySet().iterator();
			while (it_rut.hasNext()) {
				Entry<String, ConcurrentHashMap<String, RutEnt>> entr = it_rut
						.next();
				String RuleID = entr.getKey();
				ConcurrentHashMap<String, RutEnt> rutEntMap = entr.getValue();
				Element Rule = RuleTab.addElement("Rule");
				Rule.addAttribute("RuleID", RuleID);
				Element EntranceTab = Rule.addElement("EntranceTab");
				Iterator<Entry<String, RutEnt>> it_rutEnt = rutEntMap
						.entrySet().iterator();
				while (it_rutEnt.hasNext()) {
					Entry<String, RutEnt> ent = it_rutEnt.next();
					RutEnt rutEnt = ent.getValue();
					Element Entrance = EntranceTab.addElement("Entrance");
					Entrance.addAttribute("Name", rutEnt.getName());
					Entrance.addAttribute("MchName", rutEnt.getMachName());
				}
			}
		}

		// The pretty-print format indents nested elements and puts each one on its own line.
		OutputFormat format = OutputFormat.createPrettyPrint();
		StringWriter writer = new StringWriter();
		XMLWriter xmlwriter = new XMLWriter(writer, format); // 创建XML输出
		try {
			// The StringWriter collects the output in memory. writer.toString() is taken before
			// the finally block closes the writers, so closing them cannot change the returned
			// text.
			xmlwriter.write(document); // 写入文档
			return writer.toString();
		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			try {
				if (writer != null) {
					// Closing a StringWriter leaves the text it already holds unchanged.
					writer.close();
				}
				if (xmlwriter != null) {
					xmlwriter.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Reached only when write throws IOException. The caller then gets an empty string instead
		// of an exception, while a successful write always yields at least the ESAdmin root.
		return "";
	}

	/**
	 * Maps the three start type codes to text. Any other code yields "" rather than an exception,
	 * and then appears as StartTyp="" in the XML.
	 */
	public String getStartType(int StartTyp) {
		switch (StartTyp) {
		case SystemParameter.DTA_STARTTYPE_PLAT:
			return "platform";

		case SystemParameter.DTA_STARTTYPE_TRIGGER:
			return "trigger";
		case SystemParameter.DTA_STARTTYPE_USER:
			return "user";

		default:
			return "";
		}
	}

	/**
	 * Returns "no", "yes" or "delay" for the three debug codes, in lower case like the yes/no
	 * constants, and "" for anything else.
	 */
	public String getDbgTyp(int DbgTyp) {
		switch (DbgTyp) {
		case SystemParameter.DBGTYP_NO:
			return "no";

		case SystemParameter.DBGTYP_YES:
			return "yes";
		case SystemParameter.DBGTYP_DELAY:
			return "delay";

		default:
			return "";
		}
	}

	/**
	 * Maps the five log levels to capitalized names and any other code to "". Because all five
	 * case labels compile in one switch, the five SystemParameter constants must be distinct
	 * values.
	 */
	public String getLogPrio(int LogPrio) {
		switch (LogPrio) {
		case SystemParameter.ERROR:
			return "Error";

		case SystemParameter.WARN:
			return "Warn";
		case SystemParameter.INFO:
			return "Info";

		case SystemParameter.DEBUG:
			return "Debug";

		case SystemParameter.TRACE:
			return "Trace";

		default:
			return "";
		}
	}

	/**
	 * Same mapping as getLogPrio, but without TRACE, so a TRACE code returns "" here.
	 */
	public String getTransLog(int TransLog) {
		switch (TransLog) {
		case SystemParameter.ERROR:
			return "Error";

		case SystemParameter.WARN:
			return "Warn";
		case SystemParameter.INFO:
			return "Info";

		case SystemParameter.DEBUG:
			return "Debug";

		default:
			return "";
		}
	}

	/**
	 * Writes RecNum as the array length, then one Inst child per element in array order. For
	 * example, {"2","5"} gives RecNum="2" with Inst No="2" and Inst No="5", and an empty array
	 * gives RecNum="0" with no children. A null array throws NullPointerException when its length
	 * is read.
	 */
	public static void BuildInstTab(String instNo[], Element InstTab) {
		int len = instNo.length;
		InstTab.addAttribute("RecNum", len + "");
		for (int i = 0; i < len; i++) {
			String str = instNo[i];
			Element Inst = InstTab.addElement("Inst");
			Inst.addAttribute("No", str);
		}
	}

	public boolean isMicroSvcFrameConsole() {
		return isMicroSvcFrameConsole;
	}

	public void setMicroSvcFrameConsole(boolean isMicroSvcFrameConsole) {
		this.isMicroSvcFrameConsole = isMicroSvcFrameConsole;
	}

}
