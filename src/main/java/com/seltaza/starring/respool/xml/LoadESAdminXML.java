/*
 * Reads a runtime-parameter XML file into an ESAdmin structure, using the document, path and
 * helper methods inherited from LoadFileXML. init() loads the file and calls loadData, which
 * parses SysParm first because that step can set the local flag. The later parsers read that flag
 * to rewrite machine names and IPs. loadData then fills the sequence, alias, database, route,
 * domain, machine, log, DTA/ALA, file-server and routing tables, and returns the external
 * parameter file paths it collected. initDtaAndAla loads only the DTA/ALA and routing tables and
 * merges them into the existing maps, and putToParmPool hands the finished ESAdmin to the shared
 * ParmPool.
 */
package com.seltaza.starring.respool.xml;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.admin.AutoReboot;
import com.seltaza.starring.struct.admin.DBDomain;
import com.seltaza.starring.struct.admin.DBEntrance;
import com.seltaza.starring.struct.admin.DBRoute;
import com.seltaza.starring.struct.admin.DataBase;
import com.seltaza.starring.struct.admin.DrqSeq;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaNode;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.DtaRut;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.FSrvParm;
import com.seltaza.starring.struct.admin.IPInfo;
import com.seltaza.starring.struct.admin.LinkParam;
import com.seltaza.starring.struct.admin.LogParam;
import com.seltaza.starring.struct.admin.MchParm;
import com.seltaza.starring.struct.admin.PrioMch;
import com.seltaza.starring.struct.admin.RutEnt;
import com.seltaza.starring.util.DateTool;
import com.seltaza.starring.util.StringTool;
import com.seltaza.starring.util.TypeConversion;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

/**
 * 
 * 类 功 能: 读取运行参数XML文件到结构中
 * 程 序 名: LoadESAdminXML
 */

public class LoadESAdminXML extends LoadFileXML implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Target structure that every load writes into; the three-argument constructor replaces it
	 * with a caller's instance, so loadData can then merge into maps that already hold entries,
	 * and it updates existing MchParm objects in place.
	 */
	private ESAdmin esadmin = new ESAdmin();
	/**
	 * Local-mode switch, set true by parseSysParm when Master is "localhost"; parseFSrvParm,
	 * parsePrioMch, parseDtaMch, parseAlaMch and parseMchParm then substitute SysDef.LOCAL_MCH or
	 * LOCAL_MCHIP for the configured names and addresses.
	 */
	private boolean flag = false;// 标记local

	/**
	 * @return flag
	 */
	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	/**
	 * Directory named "etc" beside the config file's parent directory, e.g. /app/conf/run.xml
	 * gives /app/etc; it is the base that FileName values starting with file:/ are resolved
	 * against.
	 */
	private String etcParePath;
	/**
	 * External DTA/ALA parameter files found by loadData; the list is never cleared, so repeated
	 * init calls on the same instance keep appending to it.
	 */
	private List<String> dtaParmFiles = new ArrayList<String>();

	/**
	 * Only records the path and pool; nothing is parsed until init, initDtaAndAla or getVersion
	 * loads the document. The path needs a parent directory, since getParentFile returns null for
	 * a bare file name and the next dereference would then throw.
	 */
	public LoadESAdminXML(String filepath, ParmPool parmPool) {
		this.pathfile = filepath;
		this.parmPool = parmPool;
		File proFile = new File(pathfile);
		etcParePath = proFile.getParentFile().getParent() + File.separator + "etc";
	}

	/**
	 * Same as the two-argument constructor, but later loads update the supplied ESAdmin instead of
	 * a fresh one.
	 */
	public LoadESAdminXML(String filepath, ESAdmin esadmin, ParmPool parmPool) {
		this.pathfile = filepath;
		this.parmPool = parmPool;
		this.esadmin = esadmin;
		File proFile = new File(pathfile);
		etcParePath = proFile.getParentFile().getParent() + File.separator + "etc";
	}

	public ESAdmin getESAdmin() {
		return esadmin;
	}

	/**
	 * Parses every DtaParm and AlaParm inline, ignoring FileName, which is meant for loading one
	 * of the external files that init returns. The results are merged with putAll, so entries
	 * already in the ESAdmin maps that this file does not name stay in place.
	 */
	public void loadDtaAndAlaData() {
		Element list = this.doc.getRootElement();
		// 加载DtaParm
		Element dtaParmTab = getSubNodeElement(list, "DtaParmTab");
		ConcurrentHashMap<String, DtaParm> dtaParmMap = new ConcurrentHashMap<String, DtaParm>();
		DtaParm dtaParmObj = null;
		String filePath = null;
		if (dtaParmTab != null) {
			for (@SuppressWarnings("unchecked")
			Iterator<Element> dtaParmIter = dtaParmTab.elementIterator("DtaParm"); dtaParmIter.hasNext();) {
				Element dtaParm = dtaParmIter.next();
				dtaParmObj = parseDtaParm(dtaParm);
				// Keyed by DtaName; a repeated name keeps the last element parsed.
				dtaParmMap.put(dtaParmObj.getDtaName(), dtaParmObj);
			}
		}

		// AlaParm
		Element alaParmTab = getSubNodeElement(list, "AlaParmTab");
		if (null != alaParmTab) {
			for (@SuppressWarnings("unchecked")
			Iterator<Element> alaParmIter = alaParmTab.elementIterator("AlaParm"); alaParmIter.hasNext();) {
				Element alaParm = alaParmIter.next();
				dtaParmObj = parseAlaParm(alaParm);
				// ALA entries go into the same map as DTA entries, so an AlaName equal to a
				// DtaName replaces the DTA entry.
				dtaParmMap.put(dtaParmObj.getDtaName(), dtaParmObj);
			}
		}

		// Merge rather than replace: keys from this file overwrite, and all other keys survive.
		esadmin.getDtaParmMap().putAll(dtaParmMap);
		// DtaRutTab
		Element dtaRutTab = getSubNodeElement(list, "DtaRutTab");
		DtaRut dtaRutObj = null;
		ConcurrentHashMap<String, DtaRut> dtaRutMap = new ConcurrentHashMap<String, DtaRut>();
		if (null != dtaRutTab) {
			for (@SuppressWarnings("unchecked")
			Iterator<Element> dtaRutIter = dtaRutTab.elementIterator("DtaRut"); dtaRutIter.hasNext();) {
				dtaRutObj = new DtaRut();
				Element dtaRut = dtaRutIter.next();
				String dtaName = getAttributeValue(dtaRut, "DtaName");
				Element ruleTab = getSubNodeElement(dtaRut, "RuleTab");
				// The RuleTab child is passed straight to parseRuleTab, which iterates it
				// directly, so every DtaRut needs one.
				ConcurrentHashMap<String, ConcurrentHashMap<String, RutEnt>> ruleMap = this.parseRuleTab(ruleTab);
				dtaRutObj.setDtaName(dtaName);
				dtaRutObj.setRulemap(ruleMap);
				dtaRutMap.put(dtaName, dtaRutObj);
			}

		}
		esadmin.getDtarutMap().putAll(dtaRutMap);

	}

	/**
	 * Fills the whole ESAdmin from the loaded document. The order matters only in that SysParm
	 * must come first, because it sets flag, which the machine, DTA/ALA and file-server parsers
	 * read. Every table is parsed into local maps and assigned together at the end.
	 */
	public void loadData() {

		Element list = this.doc.getRootElement();

		Element sysParm = getSubNodeElement(list, "SysParm");
		// Must stay first: it validates Version and MaxShmVer by throwing BaseException, and it
		// decides flag before any machine name is parsed.
		parseSysParm(sysParm, esadmin);

		// 加载 DrqSeq
		Element drqSeqTab = getSubNodeElement(list, "DrqSeqTab");
		ConcurrentHashMap<String, DrqSeq> drqSeqMap = new ConcurrentHashMap<String, DrqSeq>();
		DrqSeq drqSeqObj = null;
		// DrqSeqTab is iterated without a null check, unlike the optional DBAliasTab, DBRouteTab
		// and DBDomainTab, so the file must contain it.
		for (@SuppressWarnings("unchecked")
		Iterator<Element> drqSeqIter = drqSeqTab.elementIterator("DrqSeq"); drqSeqIter.hasNext();) {
			Element drqSeq = drqSeqIter.next();
			drqSeqObj = parseDrqSeq(drqSeq);
			// Sequences are keyed by their ID attribute; duplicate IDs keep the last one.
			drqSeqMap.put(drqSeqObj.getId(), drqSeqObj);
		}

		// 表DBAliasTab
		ConcurrentHashMap<String, String> dbAliasMap = new ConcurrentHashMap<String, String>();
		// Looked up with element() and null-checked, so a file without DBAliasTab just yields an
		// empty alias map.
		Element dbAliasTab = list.element("DBAliasTab");
		if (null != dbAliasTab) {
			Iterator<?> dbAliasIter = dbAliasTab.elementIterator("Item");
			while (dbAliasIter.hasNext()) {
				Element item = (Element) dbAliasIter.next();
				String alias = getAttributeValue(item, "Alias");
				String dataSource = getAttributeValue(item, "DataSource");
				// Alias to data-source name; a repeated Alias keeps the last DataSource.
				dbAliasMap.put(alias, dataSource);
			}
		}

		// DataBase
		Element dataBaseTab = getSubNodeElement(list, "DataBaseTab");
		ConcurrentHashMap<String, DataBase> dataBaseList = new ConcurrentHashMap<String, DataBase>();
		// DataBaseTab is required here, since its iterator is taken without a null check.
		Iterator<?> dbIter = dataBaseTab.elementIterator("DataBase");
		while (dbIter.hasNext()) {
			Element item = (Element) dbIter.next();
			String dbName = getAttributeValue(item, "Name");
			String dbType = getAttributeValue(item, "DBType");
			// TypeConversion.StringToboolean is given false as the fallback argument for
			// GetSvrFlag.
			boolean getSvrFlag = TypeConversion.StringToboolean(getAttributeValue(item, "GetSvrFlag"), false);
			String dataSrcType = getAttributeValue(item, "DataSrcType");
			String dataSrcDesc = getAttributeValue(item, "Desc");
			DataBase dataBase = new DataBase(dbName, dbType, getSvrFlag, dataSrcDesc, dataSrcType);
			String getSvrExpr = getSubNodeValue(item, "GetSvrExpr");
			dataBase.setGetSvrExpr(getSvrExpr);
			// Keyed by the Name attribute, so a repeated database name keeps the last definition.
			dataBaseList.put(dbName, dataBase);
		}

		// 表 DBRoute
		Element dBRouteTab = list.element("DBRouteTab");
		ArrayList<DBRoute> dbRouteList = new ArrayList<DBRoute>();
		if (null != dBRouteTab) {
			// parseDBRouteMap appends into the list it is given and returns that same list.
			dbRouteList = parseDBRouteMap(dBRouteTab, dbRouteList);

		}
		// Set even when DBRouteTab is absent, in which case ESAdmin gets an empty list rather than
		// keeping an older one.
		esadmin.setDbRoutelist(dbRouteList);
		// 表 DBDomain
		ConcurrentHashMap<String, DBDomain> dbDomainMap = new ConcurrentHashMap<String, DBDomain>();
		Element dBDomainTab = list.element("DBDomainTab");
		if (null != dBDomainTab) {
			dbDomainMap = parseDBDomaineMap(dBDomainTab, dbDomainMap);

		}
		// MchParmTab
		Element mchParmTab = getSubNodeElement(list, "MchParmTab");
		// Starts from the ESAdmin's current machine map, so reloading updates existing MchParm
		// objects in place and keeps machines this file does not list.
		ConcurrentHashMap<String, MchParm> mchParmMap = esadmin.getMachParmMap();
		if (null == mchParmMap) {
			mchParmMap = new ConcurrentHashMap<String, MchParm>();
		}
		MchParm mchParmObj = null;
		for (@SuppressWarnings("unchecked")
		Iterator<Element> mchParmIter = mchParmTab.elementIterator("MchParm"); mchParmIter.hasNext();) {
			Element mchParm = mchParmIter.next();
			String mchName = getAttributeValue(mchParm, "MchName");
			// Looked up by the raw MchName before any local-mode rewrite, so in local mode the
			// lookup and the later put can use different keys.
			mchParmObj = mchParmMap.get(mchName);
			if (null == mchParmObj) {
				mchParmObj = new MchParm();
			}
			mchParmObj = parseMchParm(mchParm, mchParmObj);
			// The key is the name after parseMchParm; with flag set every MchParm maps to
			// SysDef.LOCAL_MCH, so several machines collapse into one entry, which the last
			// element updates.
			mchParmMap.put(mchParmObj.getMchName(), mchParmObj);
		}

		// LogParm
		Element logParm = getSubNodeElement(list, "LogParm");
		// LogParm is required: parseLogParm trims several attributes without null checks.
		LogParam logParmObj = parseLogParm(logParm);

		// DtaParm
		Element dtaParmTab = getSubNodeElement(list, "DtaParmTab");
		ConcurrentHashMap<String, DtaParm> dtaParmMap = new ConcurrentHashMap<String, DtaParm>();
		DtaParm dtaParmObj = null;
		String filePath = null;
		if (dtaParmTab != null) {
			for (@SuppressWarnings("unchecked")
			Iterator<Element> dtaParmIter = dtaParmTab.elementIterator("DtaParm"); dtaParmIter.hasNext();) {
				Element dtaParm = dtaParmIter.next();
				// An empty or missing FileName means the DtaParm is defined inline; otherwise its
				// definition lives in a separate file that the caller loads.
				filePath = getAttributeValue(dtaParm, "FileName");
				if (StringTool.isNullOrEmpty(filePath)) {
					dtaParmObj = parseDtaParm(dtaParm);
					dtaParmMap.put(dtaParmObj.getDtaName(), dtaParmObj);
				} else {
					filePath = StringTool.replace(filePath, "file:/", etcParePath + File.separator);
					// Only the path is collected here; init returns these paths to the caller.
					dtaParmFiles.add(filePath);
				}
			}
		}

		// AlaParm
		Element alaParmTab = getSubNodeElement(list, "AlaParmTab");
		if (null != alaParmTab) {
			for (@SuppressWarnings("unchecked")
			Iterator<Element> alaParmIter = alaParmTab.elementIterator("AlaParm"); alaParmIter.hasNext();) {
				Element alaParm = alaParmIter.next();
				// Same FileName rule as for DtaParm: parse inline when empty, otherwise collect
				// the resolved path.
				filePath = getAttributeValue(alaParm, "FileName");
				if (StringTool.isNullOrEmpty(filePath)) {
					dtaParmObj = parseAlaParm(alaParm);
					dtaParmMap.put(dtaParmObj.getDtaName(), dtaParmObj);
				} else {
					filePath = StringTool.replace(filePath, "file:/", etcParePath + File.separator);
					dtaParmFiles.add(filePath);
				}

			}
		}

		// FSrvParmTab
		Element fSrvParmTab = getSubNodeElement(list, "FSrvParmTab");
		ConcurrentHashMap<String, FSrvParm> fSrvParmMap = new ConcurrentHashMap<String, FSrvParm>();
		FSrvParm fSrvParmObj = null;
		// FSrvParmTab is iterated without a null check, so the file must contain it.
		for (@SuppressWarnings("unchecked")
		Iterator<Element> fSrvParmIter = fSrvParmTab.elementIterator("FSrvParm"); fSrvParmIter.hasNext();) {
			Element fSrvParm = fSrvParmIter.next();
			fSrvParmObj = parseFSrvParm(fSrvParm);
			// File servers are keyed by FSrvName.
			fSrvParmMap.put(fSrvParmObj.getfSrvName(), fSrvParmObj);
		}

		// DtaRutTab
		Element dtaRutTab = getSubNodeElement(list, "DtaRutTab");
		DtaRut dtaRutObj = null;
		ConcurrentHashMap<String, DtaRut> dtaRutMap = new ConcurrentHashMap<String, DtaRut>();
		if (null != dtaRutTab) {
			for (@SuppressWarnings("unchecked")
			Iterator<Element> dtaRutIter = dtaRutTab.elementIterator("DtaRut"); dtaRutIter.hasNext();) {
				dtaRutObj = new DtaRut();
				Element dtaRut = dtaRutIter.next();
				String dtaName = getAttributeValue(dtaRut, "DtaName");
				Element ruleTab = getSubNodeElement(dtaRut, "RuleTab");
				// Builds RuleID to entrance map for this DTA; see parseRuleTab.
				ConcurrentHashMap<String, ConcurrentHashMap<String, RutEnt>> ruleMap = this.parseRuleTab(ruleTab);
				dtaRutObj.setDtaName(dtaName);
				dtaRutObj.setRulemap(ruleMap);
				dtaRutMap.put(dtaName, dtaRutObj);
			}

		}

		// 赋值
		esadmin.setDrqSeqMap(drqSeqMap);
		// All tables are assigned only after parsing finishes, so an exception part way through
		// leaves the tables untouched, although SysParm values and flag may already be set.
		esadmin.setMachParmMap(mchParmMap);
		esadmin.setLogParam(logParmObj);
		// DtaParm and DtaRut are merged with putAll, while the other tables replace the ESAdmin's
		// previous maps outright.
		esadmin.getDtaParmMap().putAll(dtaParmMap);
		esadmin.setfSrvParmMap(fSrvParmMap);
		esadmin.getDtarutMap().putAll(dtaRutMap);

		esadmin.setDbAliasMap(dbAliasMap);
		esadmin.setDataBaseList(dataBaseList);
		esadmin.setDbDomainMap(dbDomainMap);

	}

	/**
	 * Builds a two-level routing map, RuleID to (entrance Name to RutEnt), from the Rule elements
	 * of one RuleTab; a duplicate RuleID keeps the last rule.
	 */
	private ConcurrentHashMap<String, ConcurrentHashMap<String, RutEnt>> parseRuleTab(Element ruleTab) {
		ConcurrentHashMap<String, ConcurrentHashMap<String, RutEnt>> ruleMap = new ConcurrentHashMap<String, ConcurrentHashMap<String, RutEnt>>();

		for (@SuppressWarnings("unchecked")
		Iterator<Element> ruleIter = ruleTab.elementIterator("Rule"); ruleIter.hasNext();) {
			Element rule = ruleIter.next();
			String ruleId = getAttributeValue(rule, "RuleID");
			Element entrTab = getSubNodeElement(rule, "EntranceTab");
			ConcurrentHashMap<String, RutEnt> entrMap = this.parseEntrTab(entrTab);
			ruleMap.put(ruleId, entrMap);
		}

		return ruleMap;
	}

	/**
	 * Maps each Entrance Name to a RutEnt holding its name and machine name; EntranceTab must be
	 * present, and a repeated Name keeps the last entry.
	 */
	private ConcurrentHashMap<String, RutEnt> parseEntrTab(Element entrTab) {
		ConcurrentHashMap<String, RutEnt> entrMap = new ConcurrentHashMap<String, RutEnt>();
		RutEnt rutEnt = null;
		for (@SuppressWarnings("unchecked")
		Iterator<Element> entrIter = entrTab.elementIterator("Entrance"); entrIter.hasNext();) {
			rutEnt = new RutEnt();
			Element entr = entrIter.next();
			String name = getAttributeValue(entr, "Name");
			String mchName = getAttributeValue(entr, "MchName");
			rutEnt.setName(name);
			rutEnt.setMachName(mchName);
			entrMap.put(name, rutEnt);
		}
		return entrMap;
	}

	/**
	 * Builds one file-server entry from FSrvParm attributes and the RegSvrExpr child text; in
	 * local mode the machine name and IP are forced to the local values.
	 */
	private FSrvParm parseFSrvParm(Element fSrvParm) {
		FSrvParm fsp = new FSrvParm();
		String fSrvName = getAttributeValue(fSrvParm, "FSrvName");
		String fSrvDesc = getAttributeValue(fSrvParm, "FSrvDesc");
		String mchName = getAttributeValue(fSrvParm, "MchName");
		String fSrvIP = getAttributeValue(fSrvParm, "FSrvIP");
		String fSrvPort = getAttributeValue(fSrvParm, "FSrvPort");
		String fSPNum = getAttributeValue(fSrvParm, "FSPNum");
		String maxCNum = getAttributeValue(fSrvParm, "MaxCNum");
		String rcvFileDir = getAttributeValue(fSrvParm, "RcvFileDir");
		String sndFileDir = getAttributeValue(fSrvParm, "SndFileDir");
		String isInfoPub = getAttributeValue(fSrvParm, "IsInfoPub");
		String publishTime = getAttributeValue(fSrvParm, "PublishTime");
		String publishAddr = getAttributeValue(fSrvParm, "PublishAddr");
		// Local mode points every file server at this machine regardless of the configured MchName
		// and FSrvIP.
		if (flag) {
			mchName = SysDef.LOCAL_MCH;
			fSrvIP = SysDef.LOCAL_MCHIP;
		}
		fsp.setfSrvName(fSrvName);
		fsp.setfSrvDesc(fSrvDesc);
		fsp.setMchName(mchName);
		fsp.setfSrvIP(fSrvIP);
		fsp.setfSrvPort(fSrvPort);
		// FSPNum and MaxCNum go through Integer.parseInt, so both must be decimal integers.
		fsp.setfSPNum(Integer.parseInt(fSPNum));
		fsp.setMaxCNum(Integer.parseInt(maxCNum));
		fsp.setRcvFileDir(rcvFileDir);
		fsp.setSndFileDir(sndFileDir);
		// True only when IsInfoPub is "yes" (case and surrounding spaces ignored); missing, empty
		// or any other value gives false.
		fsp.setInfoPub(StringTool.isNullOrEmpty(isInfoPub) ? false : "yes".equalsIgnoreCase(isInfoPub.trim()));
		// PublishTime uses TypeConversion.StringToint rather than Integer.parseInt.
		fsp.setPublishTime(TypeConversion.StringToint(publishTime));
		fsp.setPublishAddr(publishAddr);

		fsp.setInfoPub(StringTool.isNullOrEmpty(isInfoPub) ? false : "yes".equalsIgnoreCase(isInfoPub.trim()));
		String regSvrFlag = getAttributeValue(fSrvParm, "RegSvrFlag");
		// RegSvrFlag follows the same rule: only "yes" enables it.
		fsp.setRegSvrFlag(StringTool.isNullOrEmpty(regSvrFlag) ? false : "yes".equalsIgnoreCase(regSvrFlag.trim()));
		String regSvrExpr = getSubNodeValue(fSrvParm, "RegSvrExpr");
		fsp.setRegSvrExpr(regSvrExpr);

		return fsp;
	}

	/**
	 * 表 DtaParm
	 * 
	 * @param dtaParm
	 * @return
	 */
	@SuppressWarnings({ "static-access" })
	private DtaParm parseDtaParm(Element dtaParm) {
		DtaParm dtaParmObj = new DtaParm();
		String dtaName = getAttributeValue(dtaParm, "DtaName");
		String dtaDesc = getAttributeValue(dtaParm, "DtaDesc");
		String startTyp = getAttributeValue(dtaParm, "StartTyp");
		String operDB = getAttributeValue(dtaParm, "OperDB");
		String dbDomain = getAttributeValue(dtaParm, "DBDomain");
		String subSysRute = getAttributeValue(dtaParm, "SubSysRute");
		String dupFlag = getAttributeValue(dtaParm, "DupFlag");
		String sndMaxPalNum = getAttributeValue(dtaParm, "SndMaxPalNum");
		// Url字段
		Element urlElement = getSubNodeElement(dtaParm, "Url");
		// The Url child is dereferenced directly, so every inline DtaParm needs one.
		String url = urlElement.getText();
		String urlType = getAttributeValue(dtaParm, "UrlType");

		// DtaLog表 小表 不用验证必查属性
		Element dtaLog = getSubNodeElement(dtaParm, "DtaLog");
		// DtaLog goes through the same parser as the global LogParm, so it needs the same
		// attributes.
		LogParam logParm = parseLogParm(dtaLog);

		// DtaMchTab 表
		Element dtaMchTab = getSubNodeElement(dtaParm, "DtaMchTab");
		ConcurrentHashMap<String, DtaMch> dtaMchMap = new ConcurrentHashMap<String, DtaMch>();

		DtaMch dtaMchObj = null;
		// 遍历DtaMch表
		for (@SuppressWarnings("unchecked")
		Iterator<Element> dtaMchIter = dtaMchTab.elementIterator("DtaMch"); dtaMchIter.hasNext();) {
			Element dtaMch = dtaMchIter.next();
			dtaMchObj = parseDtaMch(dtaMch);
			// Keyed by machine name; in local mode parseDtaMch returns SysDef.LOCAL_MCH for every
			// machine, so only the last DtaMch survives.
			dtaMchMap.put(dtaMchObj.getMchName(), dtaMchObj);
		}

		// DtaNodeTab 表
		Element dtaNodeTab = getSubNodeElement(dtaParm, "DtaNodeTab");
		ConcurrentHashMap<String, DtaNode> dtaNodeMap = new ConcurrentHashMap<String, DtaNode>();

		DtaNode dtaNodeObj = null;
		// 遍历dtaNode表
		for (@SuppressWarnings("unchecked")
		Iterator<Element> dtaNodeIter = dtaNodeTab.elementIterator("DtaNode"); dtaNodeIter.hasNext();) {
			Element dtaNode = dtaNodeIter.next();
			dtaNodeObj = parseDtaNode(dtaNode);
			// Nodes are keyed by NodeName; a repeated name keeps the last node.
			dtaNodeMap.put(dtaNodeObj.getNodeName(), dtaNodeObj);
		}

		// PrioTab 表 小表 不验证必查字段
		Element prioTab = getSubNodeElement(dtaParm, "PrioTab");
		ConcurrentHashMap<String, PrioMch> prioMchMap = new ConcurrentHashMap<String, PrioMch>();
		PrioMch prioMchObj = null;
		// PrioTab is iterated without a null check, so every DtaParm needs one.
		for (@SuppressWarnings("unchecked")
		Iterator<Element> prioMchIter = prioTab.elementIterator("PrioMch"); prioMchIter.hasNext();) {
			Element prioMch = prioMchIter.next();
			prioMchObj = parsePrioMch(prioMch);
			prioMchMap.put(prioMchObj.getMchName(), prioMchObj);
		}

		// CustInstTab 表
		Element instTab = null;
		Iterator<?> iter = dtaParm.elementIterator("CustInstTab");
		int j = 0;
		// Walks all CustInstTab children and keeps only the last one, so with several such tables
		// the earlier ones are ignored.
		while (iter.hasNext()) {
			instTab = (Element) iter.next();
			j++;
		}
		// CustInstMap is set only when the table exists; otherwise the DtaParm keeps whatever its
		// constructor initialised.
		if (instTab != null) {
			Map<String, Integer> custInstMap = parseInstMap(instTab);
			dtaParmObj.setCustInstMap(custInstMap);
		}
		// SvcInstTab 表
		instTab = null;
		// Same last-one-wins scan for SvcInstTab.
		iter = dtaParm.elementIterator("SvcInstTab");
		int j1 = 0;
		while (iter.hasNext()) {
			instTab = (Element) iter.next();
			j1++;
		}

		if (instTab != null) {
			Map<String, Integer> svcInstMap = parseInstMap(instTab);
			dtaParmObj.setSvcInstMap(svcInstMap);
		}

		// 赋值
		dtaParmObj.setType("DTA");
		dtaParmObj.setDtaName(dtaName);
		dtaParmObj.setDtaDesc(dtaDesc);
		// StartTyp is resolved through retValueFromSP against SystemParameter.DTA_STARTTYPE, with
		// the attribute name and table name passed along.
		dtaParmObj.setStartTyp(this.retValueFromSP("StartTyp", startTyp, SystemParameter.DTA_STARTTYPE, "DTA_STARTTYPE"));
		dtaParmObj.setOperDB(operDB);
		dtaParmObj.setDbDomain(dbDomain);
		// SubSysRute and DupFlag are true unless the value is exactly "no" (case and spaces
		// ignored), so "yes" or any other text enables them.
		dtaParmObj.setSubSysRute(!subSysRute.trim().equalsIgnoreCase("no"));
		dtaParmObj.setDupFlag(!dupFlag.trim().equalsIgnoreCase("no"));
		// SndMaxPalNum must be a decimal integer.
		dtaParmObj.setSndMaxPalNum(Integer.parseInt(sndMaxPalNum));
		dtaParmObj.setDtaLog(logParm);
		dtaParmObj.setDtaMchMap(dtaMchMap);// 设置机器容器MAP
		dtaParmObj.setDtaNodeMap(dtaNodeMap);// 设置节点容器MAP
		dtaParmObj.setPrioMchMap(prioMchMap);// 设置优先级容器MAP
		dtaParmObj.setUrl(url);
		dtaParmObj.setUrlType(this.retValueFromSP("POINT_URLTYPE", urlType, SystemParameter.POINT_URLTYPE, "POINT_URLTYPE"));
		// 表 DBRoute
		Element dBRouteTab = dtaParm.element("DBRouteTab");
		ArrayList<DBRoute> dbRouteList = new ArrayList<DBRoute>();
		if (null != dBRouteTab) {
			// A DTA can carry its own DBRouteTab, parsed exactly like the global one; without it
			// the list is empty.
			dbRouteList = parseDBRouteMap(dBRouteTab, dbRouteList);
		}
		dtaParmObj.setDbRoutelist(dbRouteList);

		// DTA动态加载节点服务标识、 添加外部定义的服务名到REGSVR命令中标识
		boolean regSvrFlag = TypeConversion.StringToboolean(getAttributeValue(dtaParm, "RegSvrFlag"), false);
		boolean getSvrFlag = TypeConversion.StringToboolean(getAttributeValue(dtaParm, "GetSvrFlag"), false);
		// IsAddSvcName is given true as its fallback, unlike the neighbouring flags, which use
		// false.
		boolean isAddSvcName = TypeConversion.StringToboolean(getAttributeValue(dtaParm, "IsAddSvcName"), true);
		String version = getAttributeValue(dtaParm, "Version");
		dtaParmObj.setVersion(version);
		dtaParmObj.setRegSvrFlag(regSvrFlag);
		dtaParmObj.setGetSvrFlag(getSvrFlag);
		dtaParmObj.setAddSvcName(isAddSvcName);
		boolean qualitySvr = TypeConversion.StringToboolean(getAttributeValue(dtaParm, "QualitySvr"), false);
		dtaParmObj.setQualitySvr(qualitySvr);
		// Only "node" in any case selects Node; every other value selects Service. The attribute
		// name starts with a lowercase f.
		String findAddressType = getAttributeValue(dtaParm, "findAddressType").equalsIgnoreCase("Node") ? "Node" : "Service";
		dtaParmObj.setFindAddressType(findAddressType);

		String getSvrExpr = getSubNodeValue(dtaParm, "GetSvrExpr");
		String regSvrExpr = getSubNodeValue(dtaParm, "RegSvrExpr");
		dtaParmObj.setGetSvrExpr(getSvrExpr);
		dtaParmObj.setRegSvrExpr(regSvrExpr);
		// soip调微服务外部服务，GETSVCIN 添加外部定义的服务名标识
		boolean regAddSvcName = TypeConversion.StringToboolean(getAttributeValue(dtaParm, "IsRegAddSvcName"), false);
		dtaParmObj.setRegAddSvcName(regAddSvcName);
		// 设置动态代理标识
		boolean proxySet = TypeConversion.StringToboolean(getAttributeValue(dtaParm, "ProxySet"), false);
		String proxyHost = getAttributeValue(dtaParm, "ProxyHost");
		String proxyPort = getAttributeValue(dtaParm, "ProxyPort");
		dtaParmObj.setProxySet(proxySet);
		dtaParmObj.setProxyHost(proxyHost);
		// A missing or empty ProxyPort is stored as 0; otherwise it goes through
		// TypeConversion.StringToint.
		if (StringTool.isNullOrEmpty(proxyPort)) {
			dtaParmObj.setProxyPort(0);
		} else {
			dtaParmObj.setProxyPort(TypeConversion.StringToint(proxyPort));
		}
		// url链接参数
		if (dtaParm.elementIterator("LinkTab").hasNext()) {
			Element linkTab = getSubNodeElement(dtaParm, "LinkTab");
			Iterator<?> linkIter = linkTab.elementIterator("Link");
			// Links are put into the map returned by getLinkMap rather than a new map being set,
			// keyed by link Name.
			Map<String, LinkParam> linkParamMap = dtaParmObj.getLinkMap();
			while (linkIter.hasNext()) {
				Element linkElement = (Element) linkIter.next();
				LinkParam linkParam = parseLinkParam(linkElement);
				linkParamMap.put(linkParam.getName(), linkParam);
			}
		}
		return dtaParmObj;
	}

	/**
	 * Builds one link definition; Port and MaxConnNum go through Integer.parseInt, and ControlMode
	 * is resolved against SystemParameter.LINK_CONTROLMODE.
	 */
	private LinkParam parseLinkParam(Element linkElement) {

		LinkParam linkParam = new LinkParam();
		String name = this.getAttributeValue(linkElement, "Name");
		linkParam.setName(name);
		String desc = this.getAttributeValue(linkElement, "Desc");
		linkParam.setDesc(desc);
		String ip = this.getAttributeValue(linkElement, "Ip");
		linkParam.setIp(ip);
		Integer port = Integer.parseInt(this.getAttributeValue(linkElement, "Port"));
		linkParam.setPort(port);
		String controlMode = this.getAttributeValue(linkElement, "ControlMode");
		linkParam.setControlMode(retValueFromSP("ControlMode", controlMode, SystemParameter.LINK_CONTROLMODE, "ControlMode"));
		Integer maxConnNum = Integer.parseInt(this.getAttributeValue(linkElement, "MaxConnNum"));
		linkParam.setMaxConnNum(maxConnNum);
		return linkParam;
	}

	/**
	 * 表 AlaParm 为了方便起见，还是归结到DtaParm中
	 * 
	 * @param alaParm
	 * @return
	 */
	private DtaParm parseAlaParm(Element alaParm) {
		DtaParm alaParam = new DtaParm();

		String alaName = getAttributeValue(alaParm, "AlaName");
		String alaDesc = getAttributeValue(alaParm, "AlaDesc");
		String startTyp = getAttributeValue(alaParm, "StartTyp");
		String operDB = getAttributeValue(alaParm, "OperDB");
		String dbDomain = getAttributeValue(alaParm, "DBDomain");
		String subSysRute = getAttributeValue(alaParm, "SubSysRute");
		String clusterDB = getAttributeValue(alaParm, "ClusterDB");

		// alalog表 小表 不强调必查属性
		Element alaLog = getSubNodeElement(alaParm, "AlaLog");
		LogParam logParm = parseLogParm(alaLog);

		// AlaMchTab 表
		Element alaMchTab = getSubNodeElement(alaParm, "AlaMchTab");
		ConcurrentHashMap<String, DtaMch> alaMchMap = new ConcurrentHashMap<String, DtaMch>();
		DtaMch alaMchObj = null;

		// 遍历dtaMch表
		for (@SuppressWarnings("unchecked")
		Iterator<Element> alaMchIter = alaMchTab.elementIterator("AlaMch"); alaMchIter.hasNext();) {
			Element alaMch = alaMchIter.next();
			alaMchObj = parseAlaMch(alaMch);
			// The exact, case-sensitive name AUTOTASK enables per-machine task selection through
			// CustomRunFlag and RunTaskName children.
			if (alaName.equals("AUTOTASK")) {
				String customRunFlag = getAttributeValue(alaMch, "CustomRunFlag");
				alaMchObj.setCustomRunFlag(StringTool.isNullOrEmpty(customRunFlag) ? false : "yes".equalsIgnoreCase(customRunFlag.trim()));
				if (alaMchObj.isCustomRunFlag()) {
					Iterator<?> taskNameIter = alaMch.elementIterator("RunTaskName");
					Element runTaskName = null;
					String Name = null;
					while (taskNameIter.hasNext()) {
						runTaskName = (Element) taskNameIter.next();
						Name = getAttributeValue(runTaskName, "Name");
						// Skips empty names and names already in the list, so RunTaskName values
						// A, B, A give [A, B].
						if (!StringTool.isNullOrEmpty(Name) && !alaMchObj.getRunTaskList().contains(Name)) {
							alaMchObj.getRunTaskList().add(Name);
						}
					}
				}
			}
			// Keyed by machine name; in local mode all machines collapse to SysDef.LOCAL_MCH, so
			// only the last one survives.
			alaMchMap.put(alaMchObj.getMchName(), alaMchObj);

		}

		// 1 AutoReboot 表 小表 不验证必查属性
		Element autoReboot = getSubNodeElement(alaParm, "AutoReboot");
		// AutoReboot is required: parseAutoReboot trims and parses its attributes directly.
		AutoReboot ar = parseAutoReboot(autoReboot);

		// 3 PrioTab 表 小表 不验证必查属性
		Element prioTab = getSubNodeElement(alaParm, "PrioTab");
		ConcurrentHashMap<String, PrioMch> prioMchMap = new ConcurrentHashMap<String, PrioMch>();
		PrioMch prioMchObj = null;
		for (@SuppressWarnings("unchecked")
		Iterator<Element> prioMchIter = prioTab.elementIterator("PrioMch"); prioMchIter.hasNext();) {
			Element prioMch = prioMchIter.next();
			prioMchObj = parsePrioMch(prioMch);
			prioMchMap.put(prioMchObj.getMchName(), prioMchObj);
		}

		// 赋值
		alaParam.setType("ALA");
		alaParam.setDtaName(alaName);
		alaParam.setDtaDesc(alaDesc);
		// ALA start types use the same DTA_STARTTYPE table as DTA.
		alaParam.setStartTyp(this.retValueFromSP("StartTyp", startTyp, SystemParameter.DTA_STARTTYPE, "DTA_STARTTYPE"));
		alaParam.setOperDB(operDB);
		alaParam.setDbDomain(dbDomain);
		alaParam.setClusterDB(clusterDB);
		// As for DTA, SubSysRute is true unless it is "no".
		alaParam.setSubSysRute(!subSysRute.trim().equalsIgnoreCase("no"));
		alaParam.setDtaLog(logParm);
		alaParam.setDtaMchMap(alaMchMap);// 设置机器容器MAP
		alaParam.setAutoReboot(ar);
		alaParam.setPrioMchMap(prioMchMap);// 设置优先级容器MAP
		// 表 DBRoute
		Element dBRouteTab = alaParm.element("DBRouteTab");
		ArrayList<DBRoute> dbRouteList = new ArrayList<DBRoute>();
		if (null != dBRouteTab) {
			dbRouteList = parseDBRouteMap(dBRouteTab, dbRouteList);
		}
		alaParam.setDbRoutelist(dbRouteList);

		// SvcInstTab 表
		Element instTab = null;
		Iterator<?> iter = alaParm.elementIterator("SvcInstTab");
		// As in parseDtaParm, only the last SvcInstTab child is used.
		int j = 0;
		while (iter.hasNext()) {
			instTab = (Element) iter.next();
			j++;
		}

		if (instTab != null) {
			Map<String, Integer> svcInstMap = parseInstMap(instTab);
			alaParam.setSvcInstMap(svcInstMap);
		}
		// DTA动态加载节点服务标识
		boolean regSvrFlag = TypeConversion.StringToboolean(getAttributeValue(alaParm, "RegSvrFlag"), false);
		boolean getSvrFlag = TypeConversion.StringToboolean(getAttributeValue(alaParm, "GetSvrFlag"), false);
		alaParam.setRegSvrFlag(regSvrFlag);
		alaParam.setGetSvrFlag(getSvrFlag);
		String version = getAttributeValue(alaParm, "Version");
		alaParam.setVersion(version);
		// BeforeStartExpr is read only for the ALA named exactly AUTOTASK.
		if (alaName.equals("AUTOTASK")) {
			String beforeStartExpr = getSubNodeValue(alaParm, "BeforeStartExpr");
			alaParam.setBeforeStartExpr(beforeStartExpr);
		}
		return alaParam;
	}

	/**
	 * Builds one machine's priority settings: five PalNum values, a total, and five InstTab
	 * children, each with a BindFlag and a list of instance numbers. All of these are read
	 * unconditionally, so a PrioMch needs all five tables.
	 */
	private PrioMch parsePrioMch(Element prioMch) {
		PrioMch pm = new PrioMch();
		String mchName = getAttributeValue(prioMch, "MchName");
		// Local mode makes every priority entry refer to this machine.
		if (flag) {
			mchName = SysDef.LOCAL_MCH;
		}
		String palNum1 = getAttributeValue(prioMch, "PalNum1");
		String palNum2 = getAttributeValue(prioMch, "PalNum2");
		String palNum3 = getAttributeValue(prioMch, "PalNum3");
		String palNum4 = getAttributeValue(prioMch, "PalNum4");
		String palNum5 = getAttributeValue(prioMch, "PalNum5");
		String tolPalNum = getAttributeValue(prioMch, "TolPalNum");

		Element instTab1 = getSubNodeElement(prioMch, "InstTab1");
		String instBingFlag1 = getAttributeValue(instTab1, "BindFlag");
		String[] instNo1 = parseInst(instTab1);

		Element instTab2 = getSubNodeElement(prioMch, "InstTab2");
		String instBingFlag2 = getAttributeValue(instTab2, "BindFlag");
		String[] instNo2 = parseInst(instTab2);

		Element instTab3 = getSubNodeElement(prioMch, "InstTab3");
		String instBingFlag3 = getAttributeValue(instTab3, "BindFlag");
		String[] instNo3 = parseInst(instTab3);

		Element instTab4 = getSubNodeElement(prioMch, "InstTab4");
		String instBingFlag4 = getAttributeValue(instTab4, "BindFlag");
		String[] instNo4 = parseInst(instTab4);

		Element instTab5 = getSubNodeElement(prioMch, "InstTab5");
		String instBingFlag5 = getAttributeValue(instTab5, "BindFlag");
		String[] instNo5 = parseInst(instTab5);

		pm.setMchName(mchName);
		// The pal numbers and TolPalNum must be decimal integers.
		pm.setPalNum1(Integer.parseInt(palNum1));
		pm.setPalNum2(Integer.parseInt(palNum2));
		pm.setPalNum3(Integer.parseInt(palNum3));
		pm.setPalNum4(Integer.parseInt(palNum4));
		pm.setPalNum5(Integer.parseInt(palNum5));
		pm.setTolPalNum(Integer.parseInt(tolPalNum));
		// A binding flag is true only for "Yes", compared ignoring case and surrounding spaces.
		pm.setInstBingFlag1(instBingFlag1.trim().equalsIgnoreCase("Yes"));
		pm.setInstBingFlag2(instBingFlag2.trim().equalsIgnoreCase("Yes"));
		pm.setInstBingFlag3(instBingFlag3.trim().equalsIgnoreCase("Yes"));
		pm.setInstBingFlag4(instBingFlag4.trim().equalsIgnoreCase("Yes"));
		pm.setInstBingFlag5(instBingFlag5.trim().equalsIgnoreCase("Yes"));
		pm.setInstNo1(instNo1);
		pm.setInstNo2(instNo2);
		pm.setInstNo3(instNo3);
		pm.setInstNo4(instNo4);
		pm.setInstNo5(instNo5);

		return pm;
	}

	/**
	 * Returns the No attribute of each Inst child in document order; a table without Inst children
	 * gives a zero-length array, never null.
	 */
	private String[] parseInst(Element instTab) {
		String[] instNo = null;
		List<String> instList = new ArrayList<String>();
		for (@SuppressWarnings("unchecked")
		Iterator<Element> instIter = instTab.elementIterator("Inst"); instIter.hasNext();) {
			Element inst = instIter.next();
			String no = getAttributeValue(inst, "No");
			instList.add(no);
		}

		// Copies the list into an array of exactly the same size, preserving order.
		instNo = new String[instList.size()];
		for (int i = 0; i < instList.size(); i++) {
			instNo[i] = instList.get(i);
		}
		return instNo;
	}

	/**
	 * Reads three yes/no switches (transaction count, time, memory) and their thresholds; RunTime
	 * is parsed as a long and the others as ints, so all six attributes must be present.
	 */
	private AutoReboot parseAutoReboot(Element autoReboot) {
		AutoReboot ar = new AutoReboot();
		String tranFlag = getAttributeValue(autoReboot, "TranFlag");
		String tranNum = getAttributeValue(autoReboot, "TranNum");
		String timeFlag = getAttributeValue(autoReboot, "TimeFlag");
		String runtime = getAttributeValue(autoReboot, "RunTime");
		String memFlag = getAttributeValue(autoReboot, "MemFlag");
		String memSize = getAttributeValue(autoReboot, "MemSize");
		// Each switch is true only for "yes", ignoring case and surrounding spaces.
		ar.setTranFlag(tranFlag.trim().equalsIgnoreCase("yes"));
		ar.setTranNum(Integer.parseInt(tranNum));
		ar.setTimeFlag(timeFlag.trim().equalsIgnoreCase("yes"));
		ar.setRuntime(Long.parseLong(runtime));
		ar.setMemFlag(memFlag.trim().equalsIgnoreCase("yes"));
		ar.setMemSize(Integer.parseInt(memSize));
		return ar;
	}

	/**
	 * 表 DtaNode
	 * 
	 * @param dtaNode
	 * @return
	 */
	@SuppressWarnings("static-access")
	private DtaNode parseDtaNode(Element dtaNode) {
		DtaNode dtaNodeObj = new DtaNode();
		String nodeName = getAttributeValue(dtaNode, "NodeName");
		String nodeIP = getAttributeValue(dtaNode, "NodeIP");
		String nodePort = getAttributeValue(dtaNode, "NodePort");
		String nodeFIP = getAttributeValue(dtaNode, "NodeFIP");
		String nodeFPort = getAttributeValue(dtaNode, "NodeFPort");
		String nodeFUser = getAttributeValue(dtaNode, "NodeFUser");
		String nodeFPass = getAttributeValue(dtaNode, "NodeFPass");
		String maxConn = getAttributeValue(dtaNode, "MaxConn");
		// Url字段
		Element urlElement = getSubNodeElement(dtaNode, "Url");
		// Unlike the Url under a DtaMch IP item, this Url child is dereferenced without a null
		// check.
		String url = urlElement.getText();
		String urlType = getAttributeValue(dtaNode, "UrlType");

		// 设置动态代理标识
		boolean proxySet = TypeConversion.StringToboolean(getAttributeValue(dtaNode, "ProxySet"), false);
		String proxyHost = getAttributeValue(dtaNode, "ProxyHost");
		String proxyPort = getAttributeValue(dtaNode, "ProxyPort");
		dtaNodeObj.setProxySet(proxySet);
		dtaNodeObj.setProxyHost(proxyHost);
		if (StringTool.isNullOrEmpty(proxyPort)) {
			dtaNodeObj.setProxyPort(0);
		} else {
			dtaNodeObj.setProxyPort(TypeConversion.StringToint(proxyPort));
		}
		dtaNodeObj.setNodeName(nodeName);
		dtaNodeObj.setNodeIP(nodeIP);
		dtaNodeObj.setNodePort(nodePort);
		dtaNodeObj.setNodeFIP(nodeFIP);
		dtaNodeObj.setNodeFPort(nodeFPort);
		dtaNodeObj.setNodeFUser(nodeFUser);
		dtaNodeObj.setNodeFPass(nodeFPass);
		dtaNodeObj.setMaxConn(Integer.parseInt(maxConn));
		dtaNodeObj.setUrl(url);
		dtaNodeObj.setUrlType(this.retValueFromSP("POINT_URLTYPE", urlType, SystemParameter.POINT_URLTYPE, "POINT_URLTYPE"));
		return dtaNodeObj;
	}

	/**
	 * 表 DtaMch
	 * 
	 * @param dtaMch
	 * @return
	 */
	private DtaMch parseDtaMch(Element dtaMch) {
		// 0 遍历dtaMch表
		DtaMch dtaMchObj = new DtaMch();
		String mchName = getAttributeValue(dtaMch, "MchName");
		String runParm = getAttributeValue(dtaMch, "RunParm");
		String instNum = getAttributeValue(dtaMch, "InstNum");
		String sndInst = getAttributeValue(dtaMch, "SndInst");
		String rcvInst = getAttributeValue(dtaMch, "RcvInst");
		String maxInst = getAttributeValue(dtaMch, "MaxInst");
		String groupName = getAttributeValue(dtaMch, "GroupName");
		String maxPalNum = getAttributeValue(dtaMch, "MaxPalNum");
		// In local mode the machine name is always replaced by SysDef.LOCAL_MCH.
		if (flag) {
			mchName = SysDef.LOCAL_MCH;
		}
		// 0.1 DtaMch表下样的IPTab表
		Element iPTab = getSubNodeElement(dtaMch, "IPTab");
		List<IPInfo> ipItemList = new ArrayList<IPInfo>();
		for (@SuppressWarnings("unchecked")
		Iterator<Element> ipIter = iPTab.elementIterator("Item"); ipIter.hasNext();) {
			Element ipItem = ipIter.next();
			String ipAddr = getAttributeValue(ipItem, "IPAddr");
			String port = getAttributeValue(ipItem, "Port");
			String maxConn = getAttributeValue(ipItem, "MaxConn");
			Element urlElement = getSubNodeElement(ipItem, "Url");
			String Url = null;
			// Url is optional per IP item and stays null when absent.
			if (urlElement != null) {
				Url = urlElement.getText();
			}

			if (flag) {
				if (ipAddr.equals("127.0.0.1") || ipAddr.equals("localhost")) {
					ipAddr = SysDef.LOCAL_MCHIP;
				}
			}
			IPInfo ipItemObj = new IPInfo();
			ipItemObj.setIpAddr(ipAddr);
			// Port uses TypeConversion.StringToint, while MaxConn must be a valid integer for
			// Integer.parseInt.
			ipItemObj.setPort(TypeConversion.StringToint(port));
			ipItemObj.setMaxConn(Integer.parseInt(maxConn));
			ipItemObj.setUrl(Url);

			ipItemList.add(ipItemObj);
		}
		dtaMchObj.setMchName(mchName);
		dtaMchObj.setRunParm(runParm);
		// InstNum, SndInst, RcvInst, MaxInst and MaxPalNum all go through Integer.parseInt and
		// must be present.
		dtaMchObj.setInstNum(Integer.parseInt(instNum));
		dtaMchObj.setSndInst(Integer.parseInt(sndInst));
		dtaMchObj.setRcvInst(Integer.parseInt(rcvInst));
		dtaMchObj.setMaxInst(Integer.parseInt(maxInst));
		dtaMchObj.setMaxPalNum(Integer.parseInt(maxPalNum));
		dtaMchObj.setIpList(ipItemList);
		return dtaMchObj;
	}

	/**
	 * 表 AlaMch
	 * 
	 * @param alaMch
	 * @return
	 */
	private DtaMch parseAlaMch(Element alaMch) {
		DtaMch alaMchObj = new DtaMch();
		String mchName = getAttributeValue(alaMch, "MchName");
		String runParm = getAttributeValue(alaMch, "RunParm");
		String instNum = getAttributeValue(alaMch, "InstNum");
		String maxInst = getAttributeValue(alaMch, "MaxInst");
		String maxPalNum = getAttributeValue(alaMch, "MaxPalNum");
		if (flag) {
			mchName = SysDef.LOCAL_MCH;
		}
		alaMchObj.setMchName(mchName);
		alaMchObj.setRunParm(runParm);
		alaMchObj.setInstNum(TypeConversion.StringToint(instNum));
		alaMchObj.setMaxInst(TypeConversion.StringToint(maxInst));
		alaMchObj.setMaxPalNum(Integer.parseInt(maxPalNum));
		return alaMchObj;
	}

	/**
	 * 表 LogParm或者DtaLog等日志设置的标签
	 * 
	 * @return
	 */
	@SuppressWarnings("static-access")
	private LogParam parseLogParm(Element list) {
		LogParam logParm = new LogParam();
		String logDir = getAttributeValue(list, "LogDir");
		String ctch = getAttributeValue(list, "Catch");
		String locale = getAttributeValue(list, "Locale");
		String rolling = getAttributeValue(list, "Rolling");
		String maxSize = getAttributeValue(list, "MaxSize");
		String delLog = getAttributeValue(list, "DelLog");
		String dbgTyp = getAttributeValue(list, "DbgTyp");
		String extCmLog = getAttributeValue(list, "ExtCmLog");
		String extCmLogType = getAttributeValue(list, "ExtCmLogType");
		String fmtLog = getAttributeValue(list, "FmtLog");
		String rutLog = getAttributeValue(list, "RutLog");
		String exprLog = getAttributeValue(list, "ExprLog");
		String dbLog = getAttributeValue(list, "DbLog");
		String epxLog = getAttributeValue(list, "EpxLog");
		String fileLog = getAttributeValue(list, "FileLog");
		String heartLog = getAttributeValue(list, "HeartLog");
		String flwLog = getAttributeValue(list, "FlwLog");
		String rvsLog = getAttributeValue(list, "RvsLog");
		String cFLog = getAttributeValue(list, "CFLog");// 关闭日志序号的日志记录开关
		String transLog = getAttributeValue(list, "TransLog");// 交易日志生成类型
		String logPrio = getAttributeValue(list, "LogPrio");
		String logByDate = getAttributeValue(list, "LogByDate");
		String logMaxTime = getAttributeValue(list, "LogMaxTime");// 保留日志文件的天数
		String logMaxNum = getAttributeValue(list, "LogMaxNum");// 保留日志文件的个数

		boolean logByDateBool = logByDate.trim().equalsIgnoreCase("yes");
		// Caching is on by default: any Catch value other than "no" enables it.
		boolean ctchBool = !ctch.trim().equalsIgnoreCase("no");
		boolean delLogBool = delLog.trim().equalsIgnoreCase("yes");
		boolean extCmLogBool = extCmLog.trim().equalsIgnoreCase("yes");
		boolean fmtLogBool = fmtLog.trim().equalsIgnoreCase("yes");
		boolean rutLogBool = rutLog.trim().equalsIgnoreCase("yes");
		boolean exprLogBool = exprLog.trim().equalsIgnoreCase("yes");
		boolean flwLogBool = false;
		boolean rvsLogBool = false;
		boolean cFLogBool = false;
		// FlwLog, RvsLog and CFLog are null-checked and fall back to false; the other switches are
		// trimmed directly and need their attribute.
		if (flwLog != null) {
			flwLogBool = flwLog.trim().equalsIgnoreCase("yes");
		}
		if (rvsLog != null) {
			rvsLogBool = rvsLog.trim().equalsIgnoreCase("yes");
		}
		if (cFLog != null) {
			cFLogBool = cFLog.trim().equalsIgnoreCase("yes");
		}
		boolean dbLogBool = dbLog.trim().equalsIgnoreCase("yes");
		boolean epxLogBool = epxLog.trim().equalsIgnoreCase("yes");
		boolean fileLogBool = fileLog.trim().equalsIgnoreCase("yes");

		logParm.setLogDir(logDir);
		logParm.setLocale(locale);
		logParm.setCache(ctchBool);
		logParm.setLogByDate(logByDateBool);
		// Rolling and MaxSize must be decimal integers.
		logParm.setRolling(Integer.parseInt(rolling));
		logParm.setMaxSize(Integer.parseInt(maxSize));
		logParm.setDelLog(delLogBool);
		// DbgTyp, LogPrio and TransLog are each resolved against their own SystemParameter table
		// through retValueFromSP.
		logParm.setDbgTyp(this.retValueFromSP("DbgTyp", dbgTyp, SystemParameter.DBGTYP, "DBGTYP"));
		logParm.setExtCmLog(extCmLogBool);
		logParm.setExtCmLogType(extCmLogType);
		logParm.setFmtLog(fmtLogBool);
		logParm.setRutLog(rutLogBool);
		logParm.setExprLog(exprLogBool);
		logParm.setFlwLog(flwLogBool);
		logParm.setRvsLog(rvsLogBool);
		logParm.setDbLog(dbLogBool);
		logParm.setCfLog(cFLogBool);
		logParm.setEpxLog(epxLogBool);
		logParm.setFileLog(fileLogBool);
		// The constant-first comparison makes a missing HeartLog give false.
		logParm.setHeartLog("yes".equalsIgnoreCase(heartLog));
		logParm.setLogPrio(this.retValueFromSP("LogPrio", logPrio, SystemParameter.LOGPRIO, "LOGPRIO"));
		logParm.setTransLog(this.retValueFromSP("TransLog", transLog, SystemParameter.TRANSLOG, "TRANSLOG"));

		// LogMaxTime and LogMaxNum are applied only when given, so the LogParam keeps its own
		// defaults otherwise.
		if (!StringTool.isNullOrEmpty(logMaxTime)) {
			logParm.setLogMaxTime(Integer.parseInt(logMaxTime));
		}

		if (!StringTool.isNullOrEmpty(logMaxNum)) {
			logParm.setLogMaxNum(Integer.parseInt(logMaxNum));
		}
		return logParm;
	}

	/**
	 * 表 MchParm
	 * 
	 * @param mchParm
	 * @return
	 */
	private MchParm parseMchParm(Element mchParm, MchParm mchParmObj) {

		String mchName = getAttributeValue(mchParm, "MchName");
		String mchIP = getAttributeValue(mchParm, "MchIP");
		String mchPort = getAttributeValue(mchParm, "MchPort");
		String useMchMonitor = getAttributeValue(mchParm, "UseMchMonitor");
		String operDB = getAttributeValue(mchParm, "OperDB");
		String nodeId = getAttributeValue(mchParm, "NodeId");
		String minInstNum = getAttributeValue(mchParm, "MinInstNum");
		String maxInstNum = getAttributeValue(mchParm, "MaxInstNum");
		String maxConn = getAttributeValue(mchParm, "MaxConn");
		String mchSvrPort = getAttributeValue(mchParm, "MchSvrPort");
		String mchPower = getAttributeValue(mchParm, "MchPower");
		String mchFilePort = getAttributeValue(mchParm, "MchFilePort");
		String dbDomain = getAttributeValue(mchParm, "DBDomain");
		String webProName = getAttributeValue(mchParm, "WebProName");
		// MaxThreads, HttpsMchPort, HttpsMaxThreads and the Rpc values use
		// TypeConversion.StringToint, unlike MinInstNum, MaxInstNum, MaxConn and MchPower further
		// down, which use Integer.parseInt.
		int maxThreads = TypeConversion.StringToint(getAttributeValue(mchParm, "MaxThreads"));
		int httpsMchPort = TypeConversion.StringToint(getAttributeValue(mchParm, "HttpsMchPort"));
		int httpsMaxThreads = TypeConversion.StringToint(getAttributeValue(mchParm, "HttpsMaxThreads"));
		boolean longFlag = TypeConversion.StringToboolean(getAttributeValue(mchParm, "Long"), false);
		mchParmObj.setMaxThreads(maxThreads);
		mchParmObj.setHttpsMchPort(httpsMchPort);
		mchParmObj.setHttsMaxThreads(httpsMaxThreads);
		mchParmObj.setLongFlag(longFlag);

		int rpcSvrPort = TypeConversion.StringToint(getAttributeValue(mchParm, "RpcSvrPort"));
		int rpcSvrInitNum = TypeConversion.StringToint(getAttributeValue(mchParm, "RpcSvrInitNum"));
		int rpcTimeOut = TypeConversion.StringToint(getAttributeValue(mchParm, "RpcTimeOut"));
		int rpcMaxConn = TypeConversion.StringToint(getAttributeValue(mchParm, "RpcMaxConn"));
		mchParmObj.setRpcSvrPort(rpcSvrPort);
		mchParmObj.setRpcSvrInitNum(rpcSvrInitNum);
		mchParmObj.setRpcTimeOut(rpcTimeOut);
		mchParmObj.setRpcMaxConn(rpcMaxConn);

		// Local mode replaces the configured machine name and IP, and rebuilds NodeId from the
		// digits of the local machine name.
		if (flag) {
			mchName = SysDef.LOCAL_MCH;
			mchIP = SysDef.LOCAL_MCHIP;
			// 节点号取机器名中的数字
			String nodeDigits = "";
			// Keeps the characters whose codes are 48 to 57, the ASCII digits '0' to '9', in
			// order; e.g. a name srv10b2 gives node id 102, and a name without digits gives an
			// empty string.
			if (mchName != null && !"".equals(mchName.trim())) {
				int size = mchName.length();
				int ch = 0;
				for (int i = 0; i < size; i++) {
					ch = mchName.charAt(i);
					if (ch >= 48 && ch <= 57)
						nodeDigits = nodeDigits + (char) ch;
				}
			}
			nodeId = nodeDigits;
		}
		mchParmObj.setMchName(mchName);
		mchParmObj.setMchIP(mchIP);
		mchParmObj.setMchPort(mchPort);
		mchParmObj.setWebProName(webProName);
		// The monitor is used only when UseMchMonitor is "Yes", ignoring case and surrounding
		// spaces.
		mchParmObj.setUseMchMonitor(useMchMonitor.trim().equalsIgnoreCase("Yes"));
		mchParmObj.setOperDB(operDB);
		mchParmObj.setNodeId(nodeId);
		mchParmObj.setMinInstNum(Integer.parseInt(minInstNum));
		mchParmObj.setMaxInstNum(Integer.parseInt(maxInstNum));
		mchParmObj.setMaxConn(Integer.parseInt(maxConn));
		mchParmObj.setMchSvrPort(mchSvrPort);
		mchParmObj.setMchPower(Integer.parseInt(mchPower));
		mchParmObj.setMchFilePort(mchFilePort);
		mchParmObj.setDbDomain(dbDomain);
		return mchParmObj;
	}

	private void length() {

	}

	/**
	 * 表DrqSeq
	 * 
	 * @return
	 */
	private DrqSeq parseDrqSeq(Element drqSeq) {
		DrqSeq drqSeqObj = new DrqSeq();
		String id = getAttributeValue(drqSeq, "ID");
		String desc = getAttributeValue(drqSeq, "Desc");
		String minVal = getAttributeValue(drqSeq, "MinVal");
		String maxVal = getAttributeValue(drqSeq, "MaxVal");
		String step = getAttributeValue(drqSeq, "Step");
		drqSeqObj.setId(id);
		drqSeqObj.setDesc(desc);
		drqSeqObj.setMinVal(Integer.parseInt(minVal));
		drqSeqObj.setMaxVal(Integer.parseInt(maxVal));
		drqSeqObj.setStep(Integer.parseInt(step));

		return drqSeqObj;
	}

	/**
	 * 表SysParm
	 */
	private void parseSysParm(Element sysParm, ESAdmin esadmin) {
		String version = getAttributeValue(sysParm, "Version");
		// Version must match yyyy/MM/dd HH:mm:ss as checked by DateTool; an empty formatted result
		// counts as invalid.
		String verDate = DateTool.dateStringFormat("yyyy/MM/dd HH:mm:ss", version);
		if (verDate.equalsIgnoreCase("")) {
			throw new BaseException("13331", new Object[] { pathfile, version });
		}

		String master = getAttributeValue(sysParm, "Master");
		if ("localhost".equals(master) && !SysDef.LOCAL_MCH.equals("127.0.0.1")) {
			// 将localhost替换ip
			master = SysDef.LOCAL_MCH;
			flag = true;
		}
		String maxShmVer = getAttributeValue(sysParm, "MaxShmVer");
		int verMaxShmVer = TypeConversion.StringToint(maxShmVer);
		// Checked with the StringToint result before Integer.parseInt is applied below, so values
		// 0 and 1 are rejected with the offending number.
		if (verMaxShmVer < 2) {
			throw new BaseException("13332", new Object[] { pathfile, verMaxShmVer });
		}

		String rcyShmTime = getAttributeValue(sysParm, "RcyShmTime");
		String shmFullAct = getAttributeValue(sysParm, "ShmFullAct");
		String scanTime = getAttributeValue(sysParm, "ScanTime");
		String isPwdEnc = getAttributeValue(sysParm, "IsPwdEnc");
		String balaFlag = getAttributeValue(sysParm, "BalaFlag");
		String fullTimeOut = getAttributeValue(sysParm, "IsFullTimeOut");
		String maxMessageNo = getAttributeValue(sysParm, "MaxMessageNo");

		esadmin.setVersion(version);
		esadmin.setMaster(master);
		// MaxMessageNo, MaxShmVer, RcyShmTime and ScanTime must be decimal integers.
		esadmin.setMaxMessage(Integer.parseInt(maxMessageNo));
		esadmin.setMaxShmVer(Integer.parseInt(maxShmVer));
		esadmin.setRcyShmTime(Integer.parseInt(rcyShmTime));
		// ShmFullAct is resolved against SystemParameter.SHMFULLACT.
		esadmin.setShmFullAct(this.retValueFromSP("ShmFullAct", shmFullAct, SystemParameter.SHMFULLACT, "SHMFULLACT"));
		esadmin.setScanTime(Integer.parseInt(scanTime));
		// IsPwdEnc, BalaFlag, IsFullTimeOut, NodeIDByMSF and IsSerial are true only for "yes" and
		// are trimmed without a null check.
		esadmin.setPwdEnc(isPwdEnc.trim().equalsIgnoreCase("yes"));
		esadmin.setBalaFlag(balaFlag.trim().equalsIgnoreCase("yes"));
		esadmin.setFullTimeOut(fullTimeOut.trim().equalsIgnoreCase("yes"));

		String nodeIdByMsf = getAttributeValue(sysParm, "NodeIDByMSF");
		String nodeIdLen = getAttributeValue(sysParm, "NodeIDLen");
		esadmin.setNodeIDByMsf(nodeIdByMsf.trim().equalsIgnoreCase("yes"));
		// NodeIDLen is optional; when absent, the ESAdmin keeps its current value.
		if (!StringTool.isNullOrEmpty(nodeIdLen)) {
			esadmin.setNodeIDLen(Integer.parseInt(nodeIdLen));
		}

		String operDB = getAttributeValue(sysParm, "OperDB");
		esadmin.setOperDB(operDB);

		String dbDomain = getAttributeValue(sysParm, "DBDomain");
		esadmin.setDbDomain(dbDomain);
		String ip = getAttributeValue(sysParm, "ConsoleIP");
		String port = getAttributeValue(sysParm, "ConsolePort");
		esadmin.setConsoleIP(ip);
		esadmin.setConsolePort(port);
		String monsConsoleIP = getAttributeValue(sysParm, "MonsConsoleIP");
		String monsConsolePort = getAttributeValue(sysParm, "MonsConsolePort");
		esadmin.setMonsConsoleIP(monsConsoleIP);
		esadmin.setMonsConsolePort(monsConsolePort);

		String serial = getAttributeValue(sysParm, "IsSerial");
		esadmin.setSerial(serial.trim().equalsIgnoreCase("yes"));

		boolean IsMicroSvcFrame = TypeConversion.StringToboolean(getAttributeValue(sysParm, "IsMicroSvcFrame"), false);
		esadmin.setMicroSvcFrame(IsMicroSvcFrame);

		boolean IsMicroSvcFrameConsole = TypeConversion.StringToboolean(getAttributeValue(sysParm, "IsMicroSvcFrameConsole"), false);
		esadmin.setMicroSvcFrameConsole(IsMicroSvcFrameConsole);

		boolean production = TypeConversion.StringToboolean(getAttributeValue(sysParm, "Production"), false);
		esadmin.setProduction(production);

		boolean mons = TypeConversion.StringToboolean(getAttributeValue(sysParm, "Mons"), false);
		esadmin.setMonsOpen(mons);

		boolean isDesensitization = TypeConversion.StringToboolean(getAttributeValue(sysParm, "IsDesensitization"), false);
		esadmin.setIsDesensitization(isDesensitization);

		// Sets the pool's version as a side effect, before the rest of loadData runs.
		parmPool.setParmVersion(version);

	}

	/**
	 * Reads Item children as Key to integer Value; a non-numeric Value throws
	 * NumberFormatException, and a repeated Key keeps the last value.
	 */
	private Map<String, Integer> parseInstMap(Element CustInstTab) {
		Map<String, Integer> instMap = new ConcurrentHashMap<String, Integer>();
		Iterator<?> ciIter = CustInstTab.elementIterator("Item");
		while (ciIter.hasNext()) {
			Element itemNode = (Element) ciIter.next();
			String key = getAttributeValue(itemNode, "Key");
			String value = getAttributeValue(itemNode, "Value");
			int valueInt = Integer.parseInt(value);
			instMap.put(key, valueInt);
		}
		return instMap;
	}

	/**
	 * 表 DBRouteTab
	 * 
	 * @param bBRouteTab
	 * @return
	 */
	private ArrayList<DBRoute> parseDBRouteMap(Element bBRouteTab, ArrayList<DBRoute> list) {
		Iterator<?> ciIter = bBRouteTab.elementIterator("DBRoute");
		Element subItemNote = null;
		DBRoute dbRoute = null;
		DBEntrance dbEnt = null;
		while (ciIter.hasNext()) {
			Element itemNode = (Element) ciIter.next();

			dbRoute = new DBRoute();
			dbRoute.setName(getAttributeValue(itemNode, "Name"));
			dbRoute.setDesc(getAttributeValue(itemNode, "Desc"));
			dbRoute.setDbDomain(getAttributeValue(itemNode, "DBDomain"));
			dbRoute.setSvcExpr(getSubNodeValue(itemNode, "SvcExpr"));
			dbRoute.setRouteExpr(getSubNodeValue(itemNode, "RouteExpr"));
			subItemNote = getSubNodeElement(itemNode, "EntranceTab");
			ArrayList<DBEntrance> dbEntList = new ArrayList<DBEntrance>();
			Iterator<?> iIter = subItemNote.elementIterator("Entrance");
			while (iIter.hasNext()) {
				Element ebEntNode = (Element) iIter.next();
				dbEnt = new DBEntrance();
				dbEnt.setMatchExpr(getSubNodeValue(ebEntNode, "MatchExpr"));
				dbEnt.setDesc(getAttributeValue(ebEntNode, "Desc"));
				dbEnt.setDataSource(getAttributeValue(ebEntNode, "DataSource"));
				dbEntList.add(dbEnt);
			}
			dbRoute.setEntranceTab(dbEntList);
			list.add(dbRoute);

		}
		return list;
	}

	/**
	 * 表DBDomain
	 */
	private ConcurrentHashMap<String, DBDomain> parseDBDomaineMap(Element bBDomainTab,
			ConcurrentHashMap<String, DBDomain> dbDomainMap) {

		Iterator<?> ciIter = bBDomainTab.elementIterator("DBDomain");
		DBDomain dbDomain = null;

		while (ciIter.hasNext()) {
			Element itemNode = (Element) ciIter.next();
			dbDomain = new DBDomain();
			dbDomain.setName(getAttributeValue(itemNode, "Name"));
			dbDomain.setDesc(getAttributeValue(itemNode, "Desc"));
			Iterator<?> iIter = itemNode.elementIterator("DataSource");
			ArrayList<String> list = new ArrayList<String>();
			while (iIter.hasNext()) {
				Element dataSoutceNode = (Element) iIter.next();
				list.add(getAttributeValue(dataSoutceNode, "Name"));
			}
			dbDomain.setDataSoucreList(list);
			dbDomainMap.put(dbDomain.getName(), dbDomain);
		}
		return dbDomainMap;
	}

	/**
	 * 将解析的系统参数结构放入到参数池中
	 */
	public void putToParmPool() {
		this.parmPool.setEsadmin(this.esadmin);
	}

	/**
	 * Loads the document, parses everything, and returns the instance's own list of external
	 * DTA/ALA file paths, not a copy.
	 */
	public List<String> init() {
		this.LoadXmlFile(this.getPathfile());
		loadData();
		return dtaParmFiles;
	}

	/**
	 * Loads the document and merges only the DTA/ALA and routing tables; useful for the external
	 * files returned by init.
	 */
	public void initDtaAndAla() {
		this.LoadXmlFile(this.getPathfile());
		loadDtaAndAlaData();
	}

	/**
	 * Reloads the file, replacing the current document, and returns SysParm's Version after the
	 * same timestamp check as parseSysParm, without touching the ESAdmin or the pool.
	 */
	public String getVersion() {
		this.LoadXmlFile(this.getPathfile());
		Element list = this.doc.getRootElement();
		Element sysParm = getSubNodeElement(list, "SysParm");
		String version = getAttributeValue(sysParm, "Version");
		String verDate = DateTool.dateStringFormat("yyyy/MM/dd HH:mm:ss", version);
		if (verDate.equalsIgnoreCase("")) {
			throw new BaseException("13331", new Object[] { pathfile, version });
		}

		return version;
	}

}
