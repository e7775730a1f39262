/*
 * Keeps every loaded version of the business resource pool and the parameter pool in maps keyed by
 * version string, together with the platform's built-in data dictionary and data elements, which
 * the constructor loads once. A candidate pool is built from the etc configuration or from a task
 * folder into preResPool or preParmPool. operResPool or operParmPool then checks its date-parsed
 * version against the one recorded in RuntimePool, frees room through beforeOperPool, stores the
 * pool and marks it current. poolToFile and recoverPool write every version to the VERSION
 * directory with a properties manifest and read them back. RuntimePool's per-version status maps
 * are kept in step with both pool maps.
 */
package com.seltaza.starring.respool;

import com.seltaza.starring.classloader.ClassLoaderManager;
import com.seltaza.starring.data.ibatis.Ibatis3SessionFactory;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.EnvTool;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.mons.desc.DtaInfoManager;
import com.seltaza.starring.mons.desc.SvcInfoManager;
import com.seltaza.starring.mons.desc.SystemManager;
import com.seltaza.starring.respool.spring.LoadSpringFile;
import com.seltaza.starring.respool.xml.DataDictXML;
import com.seltaza.starring.respool.xml.DataElementXML;
import com.seltaza.starring.respool.xml.LoadESAdminXML;
import com.seltaza.starring.respool.xml.LoadProjectBak;
import com.seltaza.starring.respool.xml.LoadProjectXML;
import com.seltaza.starring.respool.xml.LoadXMLInterface;
import com.seltaza.starring.respool.xml.ManageInfoXML;
import com.seltaza.starring.struct.Project;
import com.seltaza.starring.struct.admin.Action;
import com.seltaza.starring.struct.admin.DataBase;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.FSrvParm;
import com.seltaza.starring.struct.admin.IPInfo;
import com.seltaza.starring.struct.admin.MchParm;
import com.seltaza.starring.struct.admin.PrioMch;
import com.seltaza.starring.struct.bean.PendingInfo;
import com.seltaza.starring.struct.comm.ShmStatInfo;
import com.seltaza.starring.struct.datacache.DataCache;
import com.seltaza.starring.struct.datadict.DataDict;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.ParalMsgInfo;
import com.seltaza.starring.struct.enu.EnumInfo;
import com.seltaza.starring.struct.res.DtaAddModRcyInfo;
import com.seltaza.starring.struct.res.ManageInfo;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.DateTool;
import com.seltaza.starring.util.FileTool;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;
import com.seltaza.starring.util.compress.TarCompress;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 资源池管理处理类，完成资源的装载、刷新
 */

@SuppressWarnings("rawtypes")
public class PoolManager {

	/**
	 * Pool flags for the poolFlag parameters. getEtcVersion, beforeOperPool and comparedByVersion
	 * match them ignoring case, but poolToFile, recoverPool and fileSerializeObj use exact equals,
	 * so callers should pass these constants.
	 */
	public final static String RES_POOL = "RES_POOL";
	public final static String PARM_POOL = "PARM_POOL";
	/**
	 * Used only by the serialization and recovery paths, where it selects runtime.properties and a
	 * .rtobj snapshot of the RuntimePool singleton.
	 */
	public final static String RUNTIME_POOL = "RUNTIME_POOL";
	/**
	 * Key in resPoolMap of the business pool in use. It is set by operResPool and recoverPool and
	 * must be text that DateTool.parseStringToDate accepts, because versions are ordered by parsed
	 * date everywhere.
	 */
	private String currResVersion;// 当前正在使用的资源版本号

	/**
	 * Key in parmPoolMap of the parameter pool in use, set by operParmPool and recoverPool; it
	 * holds the same date-text format as currResVersion.
	 */
	private String currParmVersion;// 当前正在使用的参数版本号

	/**
	 * Candidate pool waiting to be activated. preLoadResPool and the task loaders fill it,
	 * operResPool makes it live, and getEtcVersion and comparedByVersion read it as the newer
	 * side.
	 */
	private ResPool preResPool = null;

	/**
	 * Parameter-side counterpart of preResPool, filled by preLoadParmPool or a task and activated
	 * by operParmPool.
	 */
	private ParmPool preParmPool = null;

	/**
	 * Version to pool. Its size is held to the parameter pool's maxShmVer by beforeOperPool, which
	 * reclaims one old version before each activation when the map is full.
	 */
	private ConcurrentHashMap<String, ResPool> resPoolMap = new ConcurrentHashMap<String, ResPool>();
	/**
	 * Version to parameter pool, bounded the same way as resPoolMap. The parameter pool under
	 * currParmVersion also supplies the limits used for both maps.
	 */
	private ConcurrentHashMap<String, ParmPool> parmPoolMap = new ConcurrentHashMap<String, ParmPool>();

	// 平台内部数据字典信息
	private ConcurrentHashMap<String, DataDict> platDataDictHashMap = new ConcurrentHashMap<String, DataDict>();

	// 平台内部数据字典元素信息
	private ConcurrentHashMap<String, DataElement> platDataElemHashMap = new ConcurrentHashMap<String, DataElement>();

	// 数据处理接口信息 <ACTIONNAME, ACTIONINFO>
	private ConcurrentHashMap<String, Action> actionHashMap = new ConcurrentHashMap<String, Action>();

	// 数据高速缓冲区信息
	private ConcurrentHashMap<String, DataCache> dataHashMap = new ConcurrentHashMap<String, DataCache>();

	// 管理参数信息
	private ManageInfo mangeInfo = new ManageInfo();

	/**
	 * Singleton slot, filled lazily by getInstance. getPoolManager returns it as is, so it gives
	 * null until getInstance has run once.
	 */
	private static PoolManager poolManager = null;

	/**
	 * Only handed out through getSqlMap; nothing in this class fills it.
	 */
	private ConcurrentHashMap<String, String> sqlMap = new ConcurrentHashMap<String, String>();

	/**
	 * Enum definitions gathered from every business pool that is preloaded. Entries are added with
	 * putAll and never removed here, so a later load overwrites an earlier enum with the same key.
	 */
	private ConcurrentHashMap<String, EnumInfo> enumHashMap = new ConcurrentHashMap<String, EnumInfo>();

	/**
	 * List exposed through its getter and setter only; the setter swaps the whole list reference.
	 */
	private List<PendingInfo> pendingInfoList = new ArrayList<PendingInfo>();

	/**
	 * Folder that initTask scans for task subfolders, each holding an etc and a src tree.
	 */
	public final static String TASKPATH = SysDef.WORK_DIR + File.separator + "etc" + File.separator + "task"
			+ File.separator;

	/**
	 * When true, an activation refuses a candidate older than the version recorded in RuntimePool.
	 * Each activation that gets past the check sets it back to true, so setLimitFlag(false) lifts
	 * the check for a single activation.
	 */
	private boolean limitFlag = true;

	/**
	 * Pass false just before one operResPool or operParmPool call to accept an older candidate,
	 * for example when rolling back.
	 */
	public void setLimitFlag(boolean limitFlag) {
		this.limitFlag = limitFlag;
	}

	public void setPreResPool(ResPool preResPool) {
		this.preResPool = preResPool;
	}

	public void setPreParmPool(ParmPool preParmPool) {
		this.preParmPool = preParmPool;
	}

	public ParmPool getPreParmPool() {
		return preParmPool;
	}

	public void setPendingInfoList(List<PendingInfo> pendingInfoList) {
		this.pendingInfoList = pendingInfoList;
	}

	public List<PendingInfo> getPendingInfoList() {
		return pendingInfoList;
	}

	/**
	 * Looks up a data processing interface by its action name; returns null when none is
	 * registered.
	 */
	public Action getActionByName(String name) {
		return actionHashMap.get(name);
	}

	protected String getCurrResVersion() {
		return currResVersion;
	}

	public void setCurrResVersion(String currResVersion) {
		this.currResVersion = currResVersion;
	}

	protected String getCurrParmVersion() {
		return currParmVersion;
	}

	public void setCurrParmVersion(String currParmVersion) {
		this.currParmVersion = currParmVersion;
	}

	public Map<String, ResPool> getResPoolMap() {
		return resPoolMap;
	}

	public Map<String, ParmPool> getParmPoolMap() {
		return parmPoolMap;
	}

	protected ConcurrentHashMap<String, DataDict> getPlatDataDictHashMap() {
		return platDataDictHashMap;
	}

	public ConcurrentHashMap<String, Action> getActionHashMap() {
		return actionHashMap;
	}

	public ConcurrentHashMap<String, DataCache> getDataCacheHashMap() {
		return dataHashMap;
	}

	public static String getResPool() {
		return RES_POOL;
	}

	public static String getParmPool() {
		return PARM_POOL;
	}

	/**
	 * Does not create the instance. Code that may run before getInstance should call getInstance
	 * instead.
	 */
	public static PoolManager getPoolManager() {
		return poolManager;
	}

	public ConcurrentHashMap<String, String> getSqlMap() {
		return sqlMap;
	}

	protected ConcurrentHashMap<String, DataElement> getPlatDataElemHashMap() {
		return platDataElemHashMap;
	}

	protected ManageInfo getMangeInfo() {
		return mangeInfo;
	}

	/**
	 * Loads the platform dictionary in the constructor so it is present before any preLoadResPool
	 * or recovery copies it into a pool.
	 */
	private PoolManager() {
		loadPlatRes();
	}

	public ConcurrentHashMap<String, EnumInfo> getEnumHashMap() {
		return enumHashMap;
	}

	public void setEnumHashMap(ConcurrentHashMap<String, EnumInfo> enumHashMap) {
		this.enumHashMap = enumHashMap;
	}

	/**
	 * Creates the singleton on the first call, which also runs loadPlatRes, and returns the same
	 * object on every later call.
	 */
	public static PoolManager getInstance() {
		if (null == poolManager) {
			poolManager = new PoolManager();
			return poolManager;
		}
		return poolManager;
	}

	/**
	 * 装载平台资源，包括：SDE\DataDict
	 * 
	 */
	private void loadPlatRes() {
		// 装载平台自带的数据字典和数据元素信息
		// 初始化数据字典信息资源池
		ResPool rp = new ResPool();
		// 初始化数据字典信息
		DataDictXML ddXML = new DataDictXML("", "", rp);
		// The same scratch ResPool serves both loaders. Only its dictionary map and element map
		// are copied out afterwards, and the pool itself is then dropped.
		ddXML.initPlatDataElement();
		ddXML.LoadDataToResPool();
		// Copies the built-in dictionary entries out of the scratch pool; preLoadResPool and
		// fileSerializeObj later merge them into every business pool.
		platDataDictHashMap.putAll(rp.getDataDictHashMap());

		// 初始化数据元素信息
		DataElementXML deXML = new DataElementXML("", "", rp);
		// Data elements are loaded into the same scratch pool after the dictionary, then copied
		// into platDataElemHashMap.
		deXML.initPlatDataElement();
		deXML.LoadDataToResPool();
		platDataElemHashMap.putAll(rp.getDataElemHashMap());
	}

	/**
	 * 装载etc路径下的Project.xml文件或ESAdmin的版本号
	 * 
	 * @return Etc配置文件版本号
	 */
	public String getEtcVersion(String etcParePath, String poolFlag) {

		// Reads only the version attribute of etc/Project.xml or etc/ESAdmin.xml under
		// etcParePath; it does not load the pool. Any failure in the loader becomes BaseException
		// 10000, and a flag that is neither pool name gives 13325 with the flag as argument.
		if (poolFlag.equalsIgnoreCase(RES_POOL)) {
			try {
				String filePath = etcParePath + File.separator + "etc" + File.separator + "Project.xml";
				LoadProjectXML loadProjectXml = new LoadProjectXML(filePath, this.preResPool);
				String etcResVersion = loadProjectXml.getVersion();
				String msg = String.format("-------------------- 获取ETC业务版本号[%s] --------------------", etcResVersion);
				System.out.println(msg);
				return etcResVersion;
			} catch (Exception e) {
				String msg = String.format("-------------------- 获取ETC业务版本号失败 --------------------");
				System.out.println(msg);
				throw new BaseException("10000", new Object[] { "版本比对 获取etc业务版本号失败!" });
			}
		} else if (poolFlag.equalsIgnoreCase(PARM_POOL)) {
			try {
				String filePath = etcParePath + File.separator + "etc" + File.separator + "ESAdmin.xml";
				LoadESAdminXML loadESAdmiXml = new LoadESAdminXML(filePath, this.preParmPool);
				String etcParamVersion = loadESAdmiXml.getVersion();
				String msg = String.format("-------------------- 获取ETC参数版本号[%s] --------------------", etcParamVersion);
				System.out.println(msg);
				return etcParamVersion;
			} catch (Exception e) {
				String msg = String.format("-------------------- 获取ETC参数版本号失败 --------------------");
				System.out.println(msg);
				throw new BaseException("10000", new Object[] { "版本比对 获取etc参数池版本号失败!" });
			}
		} else {
			// RUNTIME_POOL also ends here, because a runtime snapshot has no etc version.
			throw new BaseException("13325", new Object[] { poolFlag });
		}
	}

	/**
	 * 预加载参数资源池
	 * 
	 * @param etcParePath
	 *            装载文件的绝对路径
	 * 
	 */
	public void preLoadParmPool(String etcParePath) {
		// Each call starts from an empty ParmPool, so a candidate that was preloaded earlier but
		// never activated is discarded.
		preParmPool = new ParmPool();
		String filePath = etcParePath + File.separator + "etc" + File.separator + "ESAdmin.xml";
		initParmPool(filePath, preParmPool);
		String.format("预加载参数资源池[%s]版本[%s]成功", filePath, preParmPool.getParmVersion());
	}

	/**
	 * 预加载业务资源池
	 * 
	 * @param etcParePath
	 *            装载文件的绝对路径
	 * 
	 */
	public void preLoadResPool(String etcParePath) {
		// Starts a fresh candidate and copies the platform dictionary and elements in before the
		// project files load, so every business pool contains them whatever Project.xml defines.
		preResPool = new ResPool();
		// 预加载平台数据字典元素
		preResPool.getDataDictHashMap().putAll(platDataDictHashMap);
		preResPool.getDataElemHashMap().putAll(platDataElemHashMap);

		String filePath = etcParePath + File.separator + "etc" + File.separator + "Project.xml";
		initResPool(filePath, preResPool);
		// Enums are published as soon as the candidate is loaded, before operResPool has decided
		// whether to activate it.
		enumHashMap.putAll(preResPool.getEnumHashMap());
		String.format("预装载业务资源池[%s]版本[%s]成功", filePath, preResPool.getResVersion());
	}

	/**
	 * Variant for a caller-owned pool. etcParePath must be the folder that directly holds
	 * Project.xml, with no etc subfolder added, and preResPool is left untouched.
	 */
	public void preLoadResPool(String etcParePath, ResPool resPool) {
		// 预加载平台数据字典元素
		resPool.getDataDictHashMap().putAll(platDataDictHashMap);
		resPool.getDataElemHashMap().putAll(platDataElemHashMap);

		String filePath = etcParePath + File.separator + "Project.xml";
		initResPool(filePath, resPool);
		enumHashMap.putAll(resPool.getEnumHashMap());
		String.format("预装载业务资源池[%s]版本[%s]成功", filePath, resPool.getResVersion());
	}

	/**
	 * 初始化业务资源池
	 * 
	 * @param resPool
	 *            指定要操作的业务资源池
	 * 
	 */
	private void initResPool(String filePath, ResPool resPool) {
		// LoadProjectXML.init reads Project.xml and produces one loader per referenced file. Each
		// loader then runs init, LoadDataToResPool and clear in list order, all writing into the
		// same resPool.
		LoadProjectXML loadProjectXml = new LoadProjectXML(filePath, resPool);
		loadProjectXml.init();
		List<LoadXMLInterface> loadxmllist = loadProjectXml.getLoadXMLList();
		Iterator<LoadXMLInterface> it = loadxmllist.iterator();
		while (it.hasNext()) {
			LoadXMLInterface loadxml = it.next();
			// Start time for the per-file load duration.
			long time = System.currentTimeMillis();
			loadxml.init();
			loadxml.LoadDataToResPool();
			// Each loader is cleared straight after its data has moved into the pool, so its
			// parsed state is not kept.
			loadxml.clear();
			String.format("加载[%s]花费(ms):[%d]", loadxml.getFileName(), System.currentTimeMillis() - time);
		}
	}

	/**
	 * 关于ESAdmin的操作类 LoadESAdminXML
	 * 
	 * @param filePath
	 *            装载文件列表
	 * @param parmPool
	 *            参数资源池指定预装载是，传入预装载参数池
	 *                 
	 */
	private void initParmPool(String filePath, ParmPool parmPool) {
		// The main ESAdmin.xml load returns the list of DTA parameter files and yields the ESAdmin
		// object being built.
		LoadESAdminXML loadESAdmiXml = new LoadESAdminXML(filePath, parmPool);
		// Each DTA parameter file gets its own loader, but all share this ESAdmin and parmPool, so
		// their DTA and ALA entries build up in one structure.
		List<String> dtaParmFiles = loadESAdmiXml.init();
		boolean flag = loadESAdmiXml.isFlag();
		ESAdmin esAdmin = loadESAdmiXml.getESAdmin();
		for (String fileName : dtaParmFiles) {
			LoadESAdminXML loadESAdmin = new LoadESAdminXML(fileName, esAdmin, parmPool);
			// The per-file loaders take on the flag the main file set, so they treat their content
			// the same way.
			loadESAdmin.setFlag(flag);
			loadESAdmin.initDtaAndAla();
		}
		// The assembled ESAdmin is placed into the pool only after every DTA parameter file has
		// been merged.
		loadESAdmiXml.putToParmPool();
	}

	/**
	 * 实现对预装载参数资源池的版本控制检查，预装载版本号不低于当前版本号时，生效预装载池，成为新的当前版本参数资源池，
	 * 否则，抛出异常 预装载资源版本过低
	 * 
	 */
	public boolean operParmPool() {
		// Activates preParmPool. It throws 10000 if nothing was preloaded, or if the limit check
		// finds the candidate older than RuntimePool's recorded version. It returns false when
		// beforeOperPool allows no room. Otherwise the pool is stored under its own version and
		// becomes current.
		String preParmVersion = null;
		if (this.preParmPool == null) {
			throw new BaseException("10000", new Object[] { "预装载资源未加载" });
		}
		preParmVersion = this.preParmPool.getParmVersion();
		// 比较预装载参数资源池版本与当前使用版本
		if (this.limitFlag) //是否要判断大小
		{
			// Compares with the version RuntimePool recorded, not with currParmVersion. An empty
			// record, as on a first load, skips the check.
			String curParNewVer = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getCurParNewVer();
			if (!StringTool.isNullOrEmpty(curParNewVer)) {
				Date parmDate = DateTool.parseStringToDate(preParmVersion);
				Date currParmDate = DateTool.parseStringToDate(curParNewVer);
				// Only a strictly older candidate is refused. Example: recorded V2 and candidate
				// V2 give compareTo 0 and pass, and the map entry for V2 is then replaced.
				if (parmDate.compareTo(currParmDate) < 0) {
					throw new BaseException("10000", new Object[] { "预装载资源版本过低" });
				}
			}
		}

		// Restores the default, so a false value set by setLimitFlag applies to this activation
		// only.
		this.limitFlag = true;

		boolean flag = true;
		// May reclaim one old version first. When it returns false nothing is stored, and the
		// candidate stays in preParmPool.
		if (!beforeOperPool(PARM_POOL)) {
			return false;
		}
		
		// 将参数资源装入池中
		parmPoolMap.put(preParmVersion, preParmPool);
		// 将该参数资源池版本号设置为当前使用资源版本号
		currParmVersion = preParmVersion;

		// Records the new version in RuntimePool so the next activation's age check and the
		// runtime snapshot's PARM_POOL entry use it.
		RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().setCurParNewVer(currParmVersion);
		// 生成本机1状态信息，等待平台处理线程同步状态信息
		ShmStatInfo verInfo = new ShmStatInfo();
		// The status record for this version marks it attached, with its version and the
		// activation time. rcyParmPool later requires this record to exist when the version is
		// reclaimed.
		verInfo.setIsAttachment(1);
		verInfo.setShareMemVer(currParmVersion);
		verInfo.setLastTranTime(DateTool.getCurDateTimeMil());
		RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getParmPStatHashMap().put(currParmVersion, verInfo);
		String msg = String.format("-------------------- 生效参数资源池成功,当前使用版本号[%s],版本数[%d]个 --------------------",
				currParmVersion, parmPoolMap.size());
		System.out.println(msg);
		// Monitoring is updated only when the current parameter pool's ESAdmin has monitoring open
		// and platformStatus is 1.
		ParmPool parmPool = PoolOperate.getCurrVerParmPool();
		ESAdmin esAdmin = parmPool.getEsadmin();
		if (esAdmin.isMonsOpen() && DtaRunInfo.platformStatus == 1) {
			setMonsVersion(PARM_POOL);
		}
		return flag;
	}

	/**
	 * 实现对预装载业务资源池的版本控制检查，预装载版本号不低于当前版本号时，生效预装载池，成为新的当前版本业务资源池
	 * 否则，抛出异常 预装载资源版本过低
	 */
	public boolean operResPool() {
		// Business-pool version of operParmPool. It checks the candidate against RuntimePool's
		// recorded resource version, frees room, stores and marks the pool current, adds a status
		// record, reloads error messages and updates monitoring.
		String preResVersion = null;
		if (this.preResPool == null) {
			throw new BaseException("10000", new Object[] { "预装载资源未加载" });
		}
		preResVersion = this.preResPool.getResVersion();
		// 比较预装载业务资源池版本与当前使用版本
		if (this.limitFlag) //是否要去比较大小
		{
			// An empty recorded version, as on a first load, skips the age check. An equal version
			// passes and replaces the existing map entry.
			String curResNewVer = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getCurResNewVer();
			if (!StringTool.isNullOrEmpty(curResNewVer)) {
				Date resDate = DateTool.parseStringToDate(preResVersion);
				Date currResDate = DateTool.parseStringToDate(curResNewVer);
				if (resDate.compareTo(currResDate) < 0) {
					throw new BaseException("10000", new Object[] { "预装载资源版本过低" });
				}
			}
		}
		
		// Returns the limit check to its default after one use.
		this.limitFlag = true;
		boolean flag = true;
		// When beforeOperPool returns false, resPoolMap and currResVersion stay as they were and
		// the candidate is not activated.
		if (!beforeOperPool(RES_POOL)) {
			return false;
		}
		// 将业务资源装入池中
		resPoolMap.put(preResVersion, preResPool);
		// 将该参数资源池版本号设置为当前使用资源版本号
		currResVersion = preResVersion;
		// Later age checks and the runtime snapshot read the version from RuntimePool, so this
		// must follow every change of currResVersion.
		RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().setCurResNewVer(currResVersion);

		// 生成本机1状态信息，等待平台处理线程同步状态信息
		ShmStatInfo verInfo = new ShmStatInfo();
		verInfo.setIsAttachment(1);
		verInfo.setShareMemVer(currResVersion);
		verInfo.setLastTranTime(DateTool.getCurDateTimeMil());
		RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getResPStatHashMap().put(currResVersion, verInfo);
		// Error messages are rebuilt from the project of the pool that is now current.
		Project project = PoolOperate.getCurrVerResPool().getProject();
		// Has to run after currResVersion changes, so that the newly activated project's messages
		// are used.
		LoadResources.initErrMsg(project.getErrorMsg());
		String msg = String.format("-------------------- 生效业务资源池成功,当前使用版本号[%s],版本数[%d]个--------------------", currResVersion,
				resPoolMap.size());
		System.out.println(msg);

		// Reads the current parameter pool's ESAdmin without a null check, so a current parameter
		// pool must already exist when a business pool is activated.
		ParmPool parmPool = PoolOperate.getCurrVerParmPool();
		ESAdmin esAdmin = parmPool.getEsadmin();
		if (esAdmin.isMonsOpen() && DtaRunInfo.platformStatus == 1) {
			// DTA and service descriptions are registered first, then the version count.
			setMonsDtaAndSvcInfo();

			setMonsVersion(RES_POOL);

		}
		return flag;
	}

	/**
	 * Registers every DTA of the current business pool with its description, and every service
	 * with its DTA's name, in the monitoring beans from Spring. Any exception is printed and
	 * swallowed, so monitoring never stops an activation.
	 */
	public void setMonsDtaAndSvcInfo() {
		try {
			SvcInfoManager svcInfoManager = (SvcInfoManager) SpringUtil.getBean("svcInfoManager");

			DtaInfoManager dtaInfoManager = (DtaInfoManager) SpringUtil.getBean("dtaInfoManager");

			// Reads the pool under currResVersion, so this must run after the new version has been
			// made current.
			ResPool pool = getResPoolMap().get(currResVersion);

			Map<String, DTA> dtaMap = pool.getDtaHashMap();
			for (DTA dta : dtaMap.values()) {
				Map<String, Service> svcMap = dta.getSrvHashMap();

				// The DTA description comes from the DTA's parameter object.
				dtaInfoManager.addInfo(dta.getName(), dta.getDtaParm().getdTADesc());
				for (Service svc : svcMap.values()) {
					// Each service is registered with the name of the DTA that owns it.
					svcInfoManager.addInfo(svc.getName(), svc.getSvcDesc(), dta.getName());
				}
			}

			SystemManager systemManager = (SystemManager) SpringUtil.getBean("systemManager");
			// Sends the current version and the number of versions held.
			systemManager.setResVersion(currResVersion, resPoolMap.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the current version and version count to the monitoring bean. Any type other than
	 * RES_POOL is treated as the parameter pool, and exceptions are printed and ignored.
	 */
	public void setMonsVersion(String type) {
		try {
			SystemManager systemManager = (SystemManager) SpringUtil.getBean("systemManager");
			if (type.equalsIgnoreCase(RES_POOL)) {
				systemManager.setResVersion(currResVersion, resPoolMap.size());
			} else {
				systemManager.setParmVersion(currParmVersion, parmPoolMap.size());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 预装载前池空间检测
	 * 
	 * @param poolFlag
	 *            资源池标志
	 * @return 是否允许继续加载
	 * 
	 */
	private boolean beforeOperPool(final String poolFlag) {
		// Decides whether another version may be added. An empty map always allows it. When the
		// count has reached the current parameter pool's maxShmVer and shmFullAct is 1, exactly
		// one version is reclaimed and the load is allowed. The reclaimed version is the oldest by
		// parsed date that is not that pool's current version, or the only one when both the limit
		// and the count are 1. Any other action throws 13336. Returns false only when the pool is
		// full and every version equals that current version. Example: maxShmVer 3, versions A<B<C, current A: B
		// is reclaimed and the new version brings the count back to 3.
		boolean bFlag = false;
		// 资源池信息长度
		int count;
		// The current version of whichever pool is being checked; beforeOperPool does not reclaim
		// it, apart from the one-slot case.
		String currVersion;
		// Both counts are taken, but only the one matching poolFlag is used below.
		int resCount = getResPoolCount();
		int parmCount = getParmPoolCount();

		String[] verArray = null;
		if (poolFlag.equalsIgnoreCase(RES_POOL)) {
			count = resCount;
			currVersion = currResVersion;
			// An empty map needs no room check and returns before any parsing or sorting.
			if (count <= 0) {
				return true;
			}
			verArray = new String[count];
			resPoolMap.keySet().toArray(verArray);
		} else {
			count = parmCount;
			currVersion = currParmVersion;
			if (count <= 0) {
				return true;
			}
			verArray = new String[count];
			parmPoolMap.keySet().toArray(verArray);
		}
		// 对池中的数据按预装载版本号进行排序
		Arrays.sort(verArray, new Comparator<String>() {
			// Sorts the versions from oldest to newest by parsed date, so the first one that can
			// be reclaimed is the oldest.
			@Override
			public int compare(String arg0, String arg1) {
				Date date1 = DateTool.parseStringToDate(arg0);
				Date date2 = DateTool.parseStringToDate(arg1);
				return date1.compareTo(date2);
			}
		});
		// Without a current parameter pool there is no maxShmVer to enforce, so loading is
		// allowed.
		ParmPool parmPool = PoolOperate.getCurrVerParmPool();
		if (null != parmPool) {
			// 获取共享内存最大版本数
			int maxShmVer = parmPool.getEsadmin().getMaxShmVer();
			// 资源池已满
			if (count >= maxShmVer) {
				// 共享内存满动作 1 回收最旧版本,否则抛出异常
				if (1 == parmPool.getEsadmin().getShmFullAct()) {
					// Returns as soon as one version has been reclaimed. If the loop ends without
					// reclaiming, bFlag is still false and false is returned.
					for (String ver : verArray) {
						// 假设版本可以回收的话，不是当前版本可以回收 （但是如果预加装的版本等于当前版本，且池的个数为1，则可以回收）
						if ((!ver.equalsIgnoreCase(currVersion)
										|| (1 == maxShmVer && 1 == count))) {
							// Reclaiming also removes the version's status record and throws 13320
							// if either entry is missing.
							if (poolFlag.equalsIgnoreCase(RES_POOL)) {
								this.rcyResPool(ver);
								return true;
							} else {
								this.rcyParmPool(ver);
								return true;
							}
						}
					}
				} else {
					// The configured maximum is passed as the message argument.
					throw new BaseException("13336", new Object[] { maxShmVer });
				}
			} else {
				// 允许继续加载
				bFlag = true;
			}
		} else {
			bFlag = true;
		}
		return bFlag;
	}

	/**
	 * 装载ManageInfo.xml文件
	 * 
	 * @param etcParePath
	 *            装载文件的绝对路径
	 * 
	 */
	public void loadManageInfo(String etcParePath) {
		// Fills the same mangeInfo object each time, so a repeated call loads over what an earlier
		// call stored.
		String filePath = etcParePath + File.separator + "etc" + File.separator + "ManageInfo.xml";
		long time = System.currentTimeMillis();
		ManageInfoXML mf = new ManageInfoXML(filePath, mangeInfo);
		mf.init();
		mf.LoadDataToResPool();
		String.format("加载[%s]花费(ms):[%d]", filePath, System.currentTimeMillis() - time);
	}
	


	/**
	 * 将所有业务资源池版本序列化，并将版本清单记录到VERSION\\res.properties文件中
	 * 
	 */
	public void resPoolToFile(String verParePath) {
		// Writes every business version as a .robj file and lists them in VERSION/res.properties.
		poolToFile(verParePath, RES_POOL);
	}

	/**
	 * 将所有参数资源池版本序列化，并将版本清单记录到VERSION\\param.properties文件中
	 * 
	 */
	public void parmPoolToFile(String verParePath) {
		// Writes every parameter version as a .pobj file and lists them in
		// VERSION/param.properties.
		poolToFile(verParePath, PARM_POOL);
	}

	/**
	 * 将运行资源池序列化，并将清单记录到VERSION\\runtime.properties文件中
	 * 
	 */
	public void runtimePoolToFile(String verParePath) {
		// Writes the RuntimePool singleton as a .rtobj file and records its path and both current
		// versions in VERSION/runtime.properties.
		poolToFile(verParePath, RUNTIME_POOL);
	}
	
	

	/**
	 * 
	 * @param verParePath
	 *            版本文件的文件目录
	 * @param poolFlag
	 *            资源池标志
	 * 
	 */
	private void poolToFile(String verParePath, String poolFlag) {
		// The manifest is rebuilt from scratch and overwrites the old file, so it lists only
		// versions whose files were written in this call.
		Properties props = new Properties();

		File propF = null;
		FileOutputStream propFileStream = null;
		String propFile = null;

		// 设置资源池、参数池、运行池版本更新文件列表path
		if (poolFlag.equals(RES_POOL))
			propFile = verParePath + File.separator + "VERSION" + File.separator + "res.properties";
		else if (poolFlag.equals(PARM_POOL))
			propFile = verParePath + File.separator + "VERSION" + File.separator + "param.properties";
		else
			propFile = verParePath + File.separator + "VERSION" + File.separator + "runtime.properties";
		// Any flag other than the two pool names is handled as the runtime pool.
		propF = new File(propFile);
		// 避免文件夹不存在，新建文件夹
		File pf = propF.getParentFile();
		// Creates the VERSION folder, with any missing parents, before the manifest is opened.
		if (!pf.exists()) {
			pf.mkdirs();
		}
		try {
			// Opening truncates the manifest before any pool is written. Any failure is wrapped in
			// BaseException 13328 with the manifest path.
			propFileStream = new FileOutputStream(propFile);
			if (poolFlag.equals(RES_POOL)) {
				for (Iterator<Map.Entry<String, ResPool>> resIter = resPoolMap.entrySet().iterator(); resIter
						.hasNext();) {
					Map.Entry<String, ResPool> entry = resIter.next();
					String verison = entry.getKey();
					// The file name is derived from the version through DateTool.dateStringFormat.
					// An empty result means the version could not be formatted, and that version
					// is left out of the manifest.
					String fileName = DateTool.dateStringFormat("yyyy/MM/dd HH:mm:ss", verison);
					// The version's status record is stored in the same file after the pool. If
					// there is none, only the pool object is written.
					ShmStatInfo verInfo = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getResPStatHashMap()
							.get(verison);
					if (!fileName.equals("")) {
						String versionFile = verParePath + File.separator + "VERSION" + File.separator + fileName
								+ ".robj";
						// The manifest entry, version to absolute file path, is added only when
						// serialization succeeded.
						if (objSerializeFile(entry.getValue(), verInfo, versionFile)) {
							props.setProperty(verison, versionFile);
						}
					} else {
						String.format("业务资源池版本[%s]转换序列化文件失败！", verison);
					}
				}
				// currVersion is written only if the current version's file was listed, and
				// recoverPool rejects a manifest that lacks it.
				if (props.containsKey(this.currResVersion)) {
					props.setProperty("currVersion", this.currResVersion);
				}
			} else if (poolFlag.equals(PARM_POOL)) {
				for (Iterator<Map.Entry<String, ParmPool>> ParamIter = parmPoolMap.entrySet().iterator(); ParamIter
						.hasNext();) {
					Map.Entry<String, ParmPool> entry = ParamIter.next();
					String verison = entry.getKey();
					ShmStatInfo verInfo = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo()
							.getParmPStatHashMap().get(verison);
					String fileName = DateTool.dateStringFormat("yyyy/MM/dd HH:mm:ss", verison);
					if (!fileName.equals("")) {
						String versionFile = verParePath + File.separator + "VERSION" + File.separator + fileName
								+ ".pobj";
						if (objSerializeFile(entry.getValue(), verInfo, versionFile)) {
							props.setProperty(verison, versionFile);
						}
					} else {
						String.format("参数资源池版本[%s]转换序列化文件失败！", verison);
					}
				}
				if (props.containsKey(this.currParmVersion)) {
					props.setProperty("currVersion", this.currParmVersion);
				}
			} else if (poolFlag.equals(RUNTIME_POOL)) {
				// The runtime file is named after the current date-time, so each call writes a new
				// file and the manifest points to the latest one.
				String rtFile = verParePath + File.separator + "VERSION" + File.separator
						+ DateTool.getCurDateTime() + ".rtobj";
				RuntimePool rt = RuntimePool.getInstance();
				// No status record is written for the runtime snapshot.
				if (objSerializeFile(rt, null, rtFile)) {
					props.setProperty(RUNTIME_POOL, rtFile);
					props.setProperty(RES_POOL, rt.getPlatPubInfo().getLocalInfo().getCurResNewVer());
					props.setProperty(PARM_POOL, rt.getPlatPubInfo().getLocalInfo().getCurParNewVer());
				}
			}

			// The comment header written to the manifest is the current date-time.
			props.store(propFileStream, DateTool.getCurDateTime());
			if (poolFlag.equals(RES_POOL)) {
				System.out.println("-------------------- 序列化业务资源池完成--------------------");
			} else if (poolFlag.equals(PARM_POOL)) {
				System.out.println("-------------------- 序列化参数资源池完成--------------------");
			} else if (poolFlag.equals(RUNTIME_POOL)) {
				System.out.println("-------------------- 序列化运行资源池完成--------------------");
			}
		} catch (FileNotFoundException e) {
			// The three catches have the same effect: any failure is reported as 13328 with the
			// manifest path.
			throw new BaseException("13328", e, new Object[] { propFile });
		} catch (IOException e) {
			throw new BaseException("13328", e, new Object[] { propFile });
		} catch (Throwable e) {
			throw new BaseException("13328", e, new Object[] { propFile });
		} finally {
			if (propFileStream != null) {
				try {
					propFileStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 将相关对象写入文件
	 * 
	 * @param obj
	 *            要序列化对象
	 * @param verInfo
	 *            资源池版本状态信息
	 * @param versionFile
	 *            序列化对象文件名
	 * 
	 */

	@SuppressWarnings("unchecked")
	private boolean objSerializeFile(Object obj, ShmStatInfo verInfo, String versionFile) {
		// Returns true only when every write succeeded. Errors are printed and give false rather
		// than being thrown, so poolToFile just leaves that version out of the manifest.
		boolean bFlag = false;
		ObjectOutputStream out = null;
		FileOutputStream fileOutS = null;
		try {
			// 对象序列化流对象
			fileOutS = new FileOutputStream(versionFile);
			out = new ObjectOutputStream(fileOutS);
			// The pool is written first and the optional status record second; fileSerializeObj
			// and refResTask read them back in this order.
			out.writeObject(obj);
			if (null != verInfo) {
				out.writeObject(verInfo);
			}
			bFlag = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			String.format("序列化文件[%s]失败！", versionFile);
		} catch (IOException e) {
			e.printStackTrace();
			String.format("序列化文件[%s]失败！", versionFile);
		} catch (Throwable e) {
			e.printStackTrace();
			String.format("序列化文件[%s]失败！", versionFile);
		} finally {
			if (null != fileOutS) {
				try {
					fileOutS.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (null != out) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bFlag;
	}

	/**
	 * 将所有资源池补充是装载
	 * 
	 */
	public void fileToResPool(String verParePath) {
		// Restores every business version listed in VERSION/res.properties and makes the
		// manifest's currVersion current.
		recoverPool(verParePath, RES_POOL);
	}

	/**
	 * 将所有参数池补充是装载
	 * 
	 */
	public void fileToParmPool(String verParePath) {
		recoverPool(verParePath, PARM_POOL);
	}

	/**
	 * 将所有运行时补充是装载
	 * 
	 */
	public void fileToRuntimePool(String verParePath) {
		recoverPool(verParePath, RUNTIME_POOL);
	}

	/**
	 * 依据不同的poolFlag将资源池信息反序列化到内存中去
	 * 
	 * @param verParePath
	 *            版本文件的文件目录
	 * @param poolFlag
	 *            资源池标志
	 * 
	 */
	private void recoverPool(String verParePath, String poolFlag) {

		// Restores pools from a manifest written by poolToFile. A missing manifest returns quietly
		// and leaves the maps unchanged. A manifest that cannot be read throws 13329.
		Properties props = new Properties();

		InputStream propIn = null;
		String propFile = null;
		String currVer = "";
		String verDate = "";
		// 根据装载路径和池标志找到要加载的版本信息文件
		if (poolFlag.equals(RES_POOL))
			propFile = verParePath + File.separator + "VERSION" + File.separator + "res.properties";
		else if (poolFlag.equals(PARM_POOL))
			propFile = verParePath + File.separator + "VERSION" + File.separator + "param.properties";
		else
			propFile = verParePath + File.separator + "VERSION" + File.separator + "runtime.properties";
		File propF = new File(propFile);
		// No manifest is not an error; it means nothing has been serialized yet.
		if (!propF.exists()) {
			String.format("反序列化版本清单文件[%s]不存在", propFile);
			return;
		}

		try {
			propIn = new BufferedInputStream(new FileInputStream(propFile));
			props.load(propIn);

		} catch (FileNotFoundException e) {
			throw new BaseException("13329", e, new Object[] { propFile });
		} catch (IOException e) {
			throw new BaseException("13329", e, new Object[] { propFile });
		} catch (Throwable e) {
			throw new BaseException("13329", e, new Object[] { propFile });
		} finally {
			if (propIn != null) {
				try {
					propIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		// 判断当前使用版本是否存在
		if (poolFlag.equals(RES_POOL) || poolFlag.equals(PARM_POOL)) {
			// Business and parameter manifests must name a currVersion, otherwise 13330 is thrown
			// before anything is loaded.
			if (!props.containsKey("currVersion")) {
				throw new BaseException("13330", new Object[] { "无当前版本信息" });
			} else {
				for (Iterator<Map.Entry<Object, Object>> verIter = props.entrySet().iterator(); verIter.hasNext();) {
					Map.Entry<Object, Object> entry = verIter.next();
					String version = (String) entry.getKey();
					String versionFile = (String) entry.getValue();
					// The value of the currVersion entry is a version string, not a file path, so
					// it is only remembered and checked here.
					if (version.equalsIgnoreCase("currVersion")) {
						currVer = versionFile;
						verDate = DateTool.dateStringFormat("yyyy/MM/dd HH:mm:ss", versionFile);
						// An unformattable current version stops the scan, so later entries are
						// not loaded, and the containsKey check below then fails with 13330.
						if (verDate.equalsIgnoreCase("")) {
							String.format("当前使用版本号日期格式[%s]不合法", versionFile);
							break;
						}
					} else {
						// Other keys are versions whose values are file paths. A version that
						// cannot be formatted is skipped, and the scan goes on.
						verDate = DateTool.dateStringFormat("yyyy/MM/dd HH:mm:ss", version);
						if (verDate.equalsIgnoreCase("")) {
							String.format("版本号日期格式[%s]不合法", version);
						} else {
							// 将版本文件路径中VERSION之前的部分替换为当前工作目录
							int endIndex = versionFile.indexOf("VERSION");
							// Rebases the stored path onto this work directory. For a stored path
							// "a/VERSION/f.robj" the prefix "a/" is replaced by SysDef.WORK_DIR,
							// so files written under another directory are found here.
							String oldpath = versionFile.substring(0, endIndex);
							versionFile = versionFile.replace(oldpath, SysDef.WORK_DIR);
							// Loads the file into the matching map and status map. Failures are
							// only printed, so a lost version simply stays absent.
							fileSerializeObj(versionFile, version, poolFlag);
						}
					}
				}
			}
		} else if (poolFlag.equals(RUNTIME_POOL)) {
			// A runtime manifest must have the RUNTIME_POOL key (10000 otherwise); its RES_POOL
			// and PARM_POOL entries are not read here.
			if (!props.containsKey(RUNTIME_POOL)) {
				throw new BaseException("10000", new Object[] { "runtime.properties文件无建值RUNTIME_POOL" });
			} else {
				for (Iterator<Map.Entry<Object, Object>> verIter = props.entrySet().iterator(); verIter.hasNext();) {
					Map.Entry<Object, Object> entry = verIter.next();
					String key = (String) entry.getKey();
					String value = (String) entry.getValue();
					if (key.equalsIgnoreCase(RUNTIME_POOL)) {
						// The runtime file path is rebased onto the work directory the same way as
						// the pool files.
						int endIndex = value.indexOf("VERSION");
						String oldpath = value.substring(0, endIndex);
						value = value.replace(oldpath, SysDef.WORK_DIR);

						// Replaces the RuntimePool singleton with the one read from the file.
						fileSerializeObj(value, "", poolFlag);

					}
				}
			}
		}

		// 如果资源池或参数池的当前版本不存在，清空所有池中信息
		if (poolFlag.equals(RES_POOL)) {
			// If the current version did not load, every restored business version and status
			// record is dropped before 13330 is thrown, so recovery is all or nothing.
			if (!resPoolMap.containsKey(currVer)) {
				resPoolMap.clear();
				RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getResPStatHashMap().clear();
				throw new BaseException("13330", new Object[] { currVer });
			}
			// RuntimePool's recorded version is set as well, so the next activation's age check
			// compares against the recovered version.
			currResVersion = currVer;
			RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().setCurResNewVer(currResVersion);
			int resCount = resPoolMap.size();
			String.format("-------------------- 恢复业务资源池成功,当前使用版本号[%s],版本数[%d]个--------------------", currResVersion,
					resCount);
		} else if (poolFlag.equals(PARM_POOL)) {
			if (!parmPoolMap.containsKey(currVer)) {
				parmPoolMap.clear();

				RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getParmPStatHashMap().clear();
				throw new BaseException("13330", new Object[] { currVer });
			}
			currParmVersion = currVer;
			RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().setCurParNewVer(currParmVersion);
			int parmCount = parmPoolMap.size();
			String.format("-------------------- 恢复参数资源池成功,当前使用版本号[%s],版本数[%d]个 --------------------", currParmVersion,
					parmCount);

		} else if (poolFlag.equals(RUNTIME_POOL)) {

			// The restored snapshot's status maps are emptied. A business or parameter recovery
			// run after this one fills them again from the pool files, while one run before it
			// would lose its records.
			RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getResPStatHashMap().clear();
			RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getParmPStatHashMap().clear();
			// The parallel counts are those of the last run's requests, which no longer run and
			// would never be released: every DTA and ALA starts again with none.
			for (DtaRunInfo dtaRunInfo : RuntimePool.getInstance().getDtaInfoHashMap().values()) {
				dtaRunInfo.setParaMsgInfo(new ParalMsgInfo());
			}
			String.format("-------------------- 恢复运行资源池成功--------------------");
		}
	}

	/**
	 * 将相关对象写反序列&装填资源池
	 * 
	 * @param versionFile
	 *            序列化对象文件名
	 * @param version
	 *            资源池版本号
	 * @param poolFlag
	 *            资源池标志
	 * 
	 */
	private Object fileSerializeObj(String versionFile, String version, String poolFlag) {
		// Reads one serialized file and stores its contents according to poolFlag, returning the
		// pool object or null. Every error is printed and swallowed, so callers notice a failure
		// only because the map entry is missing.
		FileInputStream fileInStream = null;
		ObjectInputStream in = null;
		Object poolObj = null;
		Object statObj = null;
		ParmPool parmPool = null;
		ShmStatInfo shmStatInfo = null;
		try {
			fileInStream = new FileInputStream(versionFile);
			in = new ObjectInputStream(fileInStream);

			// 利用流对象反序列化对象，返回父类引用指向容器
			if (poolFlag.equals(RES_POOL)) {
				// The pool and its status record are read in the order objSerializeFile wrote
				// them. A file written without a status record reaches end of stream on the second
				// read, the IOException is caught and nothing is stored.
				poolObj = in.readObject();
				statObj = in.readObject();
				if (null != poolObj && null != statObj) {

					// The pool and its status record are stored under the version string from the
					// manifest, not the version held inside the pool.
					resPoolMap.put(version, (ResPool) poolObj);
					RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getResPStatHashMap().put(version,
							(ShmStatInfo) statObj);

					// 装入平台数据字典和数据元素
					((ResPool) poolObj).getDataDictHashMap().putAll(platDataDictHashMap);
					((ResPool) poolObj).getDataElemHashMap().putAll(platDataElemHashMap);
				}
			} else if (poolFlag.equals(PARM_POOL)) {

				// Both objects are cast before the null check. The Docker rewrite below changes
				// them before they are stored.
				poolObj = in.readObject(); 
				statObj = in.readObject();
				parmPool = (ParmPool) poolObj;
				shmStatInfo = (ShmStatInfo) statObj;
				if (null != poolObj && null != statObj) {
					// When the Docker environment variable parses as true, every reference to the
					// serialized master machine is moved to this machine's name and IP.
					String Docker = EnvTool.getenv("Docker");
					if (Boolean.parseBoolean(Docker)) {
						// 容器环境下将原主机名和IP替换为本机
						String master = parmPool.getEsadmin().getMaster();
						// Entries keyed by the old master name are removed through the iterator
						// and put back under SysDef.LOCAL_MCH.
						ConcurrentHashMap<String, MchParm> machParmMap = parmPool.getEsadmin().getMachParmMap();
						Iterator<String> iterator = machParmMap.keySet().iterator();
						while (iterator.hasNext()) {
							String machName = iterator.next();
							if (machName.equals(master)) {
								MchParm mchParm = machParmMap.get(machName);
								mchParm.setMchName(SysDef.LOCAL_MCH);
								mchParm.setMchIP(SysDef.LOCAL_MCHIP);
								// The old key is removed before the entry is put back under the
								// local name, so no entry stays under the old master name.
								iterator.remove();
								machParmMap.put(mchParm.getMchName(), mchParm);
							}
						}

						ConcurrentHashMap<String, DtaParm> dtaParmMap = parmPool.getEsadmin().getDtaParmMap();
						Iterator<String> iterator2 = dtaParmMap.keySet().iterator();
						while (iterator2.hasNext()) {
							String dtaName = iterator2.next();

							DtaParm dtaParm = dtaParmMap.get(dtaName);
							ConcurrentHashMap<String, DtaMch> dtaMchMap = dtaParm.getDtaMchMap();
							Iterator<String> iterator3 = dtaMchMap.keySet().iterator();
							while (iterator3.hasNext()) {
								String mchName = iterator3.next();
								if (mchName.equals(master)) {
									DtaMch dtaMch = dtaMchMap.get(mchName);
									dtaMch.setMchName(SysDef.LOCAL_MCH);

									// Only DTA-type parameters have their IP lists changed; other
									// types keep their addresses and only the machine key changes.
									if (dtaParm.getType().equals("DTA")) {
										List<IPInfo> ipList = dtaMch.getIpList();
										for (IPInfo ipInfo : ipList) {
											ipInfo.setIpAddr(SysDef.LOCAL_MCHIP);
										}
									}
									iterator3.remove();
									dtaMchMap.put(dtaMch.getMchName(), dtaMch);
								}
							}

							// Priority machine entries are moved to the local name the same way.
							ConcurrentHashMap<String, PrioMch> prioMchMap = dtaParm.getPrioMchMap();
							Iterator<String> iterator4 = prioMchMap.keySet().iterator();
							while (iterator4.hasNext()) {
								String mchName = iterator4.next();
								if (mchName.equals(master)) {
									PrioMch prioMch = prioMchMap.get(mchName);
									prioMch.setMchName(SysDef.LOCAL_MCH);
									iterator4.remove();
									prioMchMap.put(prioMch.getMchName(), prioMch);
								}
							}
						}

						// File-server entries keep their keys; only their machine name and IP are
						// replaced.
						ConcurrentHashMap<String, FSrvParm> fSrvParmMap = parmPool.getEsadmin().getfSrvParmMap();
						Iterator<String> iterator5 = fSrvParmMap.keySet().iterator();
						while (iterator5.hasNext()) {
							String fSrvName = iterator5.next();
							FSrvParm fSrvParm = fSrvParmMap.get(fSrvName);
							if (fSrvParm.getMchName().equals(master)) {
								fSrvParm.setMchName(SysDef.LOCAL_MCH);
								fSrvParm.setfSrvIP(SysDef.LOCAL_MCHIP);
							}
						}

						// The master is renamed last, because every loop above compares against
						// the old master name read before them.
						parmPool.getEsadmin().setMaster(SysDef.LOCAL_MCH);
						shmStatInfo.setMachName(SysDef.LOCAL_MCH);
					}

					// The parameter pool and status record are stored under the manifest version,
					// as on the business side.
					parmPoolMap.put(version, parmPool);
					RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getParmPStatHashMap().put(version,
							shmStatInfo);
				}
			} else if (poolFlag.equals(RUNTIME_POOL)) {

				// The runtime file holds no status record, so only one object is read.
				poolObj = in.readObject();
				RuntimePool.setRuntimePool((RuntimePool) poolObj);
			}
		} catch (FileNotFoundException e) {
			// Each catch only prints, so a failed file leaves the maps as they were, and the
			// method returns whatever poolObj had been read.
			e.printStackTrace();
			String.format("反序列化文件[%s]失败！", versionFile);
		} catch (IOException e) {
			e.printStackTrace();
			String.format("反序列化文件[%s]失败！", versionFile);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			String.format("反序列化文件[%s]失败！", versionFile);
		} catch (Throwable e) {
			e.printStackTrace();
			String.format("反序列化文件[%s]失败！", versionFile);
		} finally {
			if (null != fileInStream) {
				try {
					fileInStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return poolObj;
	}

	/**
	 * 通过两个版本比较返回DTA的增加，修改，删除信息
	 * 
	 * @param version
	 *            比较的资源池版本
	 * @param flag
	 *            资源池标志
	 * @param machineName
	 *            比较的主机名
	 * @return DTA相关信息
	 */
	public DtaAddModRcyInfo comparedByVersion(String version, String flag, String machineName) {
		// Lists the DTAs added in the candidate pool and the DTAs that would be reclaimed,
		// comparing the stored version against preResPool or preParmPool. The parameter path also
		// lists changed running DTAs, and any other flag returns empty lists. The named version
		// and the candidate must both exist.
		DtaAddModRcyInfo dtaamrinfo = new DtaAddModRcyInfo();
		Map mapcopy = null;
		Map mappre = null;
		if (flag.equalsIgnoreCase(RES_POOL)) {
			// A copy is used so that the removals below do not touch the stored pool's own map.
			mapcopy = new ConcurrentHashMap();
			ResPool rpver = resPoolMap.get(version);
			Map mapver = rpver.getDtaHashMap();
			mapcopy.putAll(mapver);
			mappre = preResPool.getDtaHashMap();
		} else if (flag.equalsIgnoreCase(PARM_POOL)) {
			mapcopy = new ConcurrentHashMap();
			// Changes are looked for only in DTAs present in the stored version; DTAs that are new
			// in the candidate go to the add list further down.
			ParmPool papver = parmPoolMap.get(version);
			ESAdmin esAdmin = papver.getEsadmin();
			mappre = preParmPool.getEsadmin().getDtaParmMap();
			Map mapver = papver.getEsadmin().getDtaParmMap();

			ConcurrentHashMap<String, DtaParm> mapbefore = papver.getEsadmin().getDtaParmMap();
			ConcurrentHashMap<String, DtaParm> mapRef = preParmPool.getEsadmin().getDtaParmMap();
			String machine = null;
			String dtaName = null;
			Map<String, DtaRunInfo> dtaRunInfoMap = RuntimePool.getInstance().getDtaInfoHashMap();
			DtaRunInfo dtaRunInfo = null;
			ConcurrentHashMap<String, DtaMch> dtaMchMap = null;
			ConcurrentHashMap<String, DtaMch> dtaMchMapRef = null;
			ConcurrentHashMap<String, PrioMch> prioMchMap = null;
			ConcurrentHashMap<String, PrioMch> prioMchMapRef = null;
			String keyMachine = null;
			PrioMch prioMchBefore = null;
			PrioMch prioMchAfter = null;
			List<String> modDtaList = dtaamrinfo.getModDtaList();
			// Scans each DTA of the stored version and adds it to modDtaList when its priority
			// machines, or its instances, connections or ports on machineName, differ from the
			// candidate.
			for (Map.Entry<String, DtaParm> entry : mapbefore.entrySet()) {
				int instBefore = 0;
				int instAfter = 0;
				StringBuffer prioMchBeforeBuffer = new StringBuffer();
				StringBuffer prioMchAfterBuffer = new StringBuffer();
				dtaName = entry.getKey();
				if (dtaName != null) {
					dtaRunInfo = dtaRunInfoMap.get(dtaName);
				}
				// Only DTAs currently in the running state are checked; stopped ones are never
				// listed as changed.
				if (dtaRunInfo == null || dtaRunInfo.getDta_stat() != DtaRunInfo.DTA_RUN) {// 非运行状态的交易
					continue;
				}
				DtaParm dtaParm = entry.getValue();
				// DTAs missing from either version are skipped here and handled by the add and
				// reclaim pass.
				DtaParm dtaParmRef = mapRef.get(dtaName);
				if (dtaParm == null || dtaParmRef == null) {
					continue;
				}
				dtaMchMap = dtaParm.getDtaMchMap();
				dtaMchMapRef = dtaParmRef.getDtaMchMap();
				prioMchMap = dtaParm.getPrioMchMap();
				prioMchMapRef = dtaParmRef.getPrioMchMap();
				// 优先级配置,分机优先级变动，师表刷新dta
				if (prioMchMap != null && prioMchMapRef != null) {
					// Priority text builds up across machines, so the concatenations are compared
					// step by step. Example: machines M1 and M2 with equal M1 entries and
					// different M2 entries add the DTA on the M2 step. Machines present only in
					// the candidate are not iterated.
					Enumeration<String> machineKeys = prioMchMap.keys();
					while (machineKeys.hasMoreElements()) {
						keyMachine = machineKeys.nextElement();

						prioMchBefore = prioMchMap.get(keyMachine);
						prioMchAfter = prioMchMapRef.get(keyMachine);
						if (prioMchBefore != null) {
							prioMchBeforeBuffer.append(prioMchBefore.toString());
						}

						if (prioMchAfter != null) {
							prioMchAfterBuffer.append(prioMchAfter.toString());
						}
						// The first difference adds the DTA and stops the priority scan.
						if (prioMchBeforeBuffer.toString().equals(prioMchAfterBuffer.toString())) {
							continue;
						} else {
							modDtaList.add(dtaName);
							break;
						}
					}
				}

				// 实例数
				int maxConnBefore = 0;
				// A DTA can be added to modDtaList both here and by the priority check, so the
				// list may hold duplicates.
				int maxConnAfter = 0;
				StringBuffer portBefore = new StringBuffer();
				StringBuffer portAfter = new StringBuffer();
				StringBuffer maxConnBeforeBuffer = new StringBuffer();
				StringBuffer maxConnAfterBuffer = new StringBuffer();
				if (dtaMchMap != null && dtaMchMapRef != null) {

					Enumeration<String> machineNames = dtaMchMap.keys();
					while (machineNames.hasMoreElements()) {

						machine = machineNames.nextElement();
						// Only the entry for machineName is compared; other machines are ignored.
						if (!machine.equals(machineName)) {
							continue;
						}
						DtaMch dtaMch = dtaMchMap.get(machine);
						DtaMch dtaMchRef = dtaMchMapRef.get(machine);
						if (dtaMch == null || dtaMchRef == null) {
							continue;
						}
						// Instance count is checked first, and a difference adds the DTA and
						// stops.
						instBefore = dtaMch.getInstNum();
						instAfter = dtaMchRef.getInstNum();

						if (instBefore != instAfter) {
							modDtaList.add(dtaName);
							break;
						}
						// maxConn and port values are joined in list order. Example: maxConn 10
						// and 20 give "1020", so the same values in another order count as a
						// change.
						List<IPInfo> ipInfoList = dtaMch.getIpList();
						if (ipInfoList != null && ipInfoList.size() > 0) {
							for (IPInfo ipInfo : ipInfoList) {
								maxConnBefore = ipInfo.getMaxConn();
								maxConnBeforeBuffer.append(maxConnBefore);
								int port = ipInfo.getPort();
								portBefore.append(port);
							}
						}

						List<IPInfo> ipInfoListRef = dtaMchRef.getIpList();
						if (ipInfoListRef != null && ipInfoListRef.size() > 0) {
							for (IPInfo ipInfo : ipInfoListRef) {
								maxConnAfter = ipInfo.getMaxConn();
								maxConnAfterBuffer.append(maxConnAfter);
								int portRef = ipInfo.getPort();
								portAfter.append(portRef);
							}
						}

						// A connection difference ends this machine's check; a port difference is
						// recorded without a break.
						if (!maxConnBeforeBuffer.toString().equals(maxConnAfterBuffer.toString())) {
							modDtaList.add(dtaName);
							break;
						}
						if (!portBefore.toString().equals(portAfter.toString())) {
							modDtaList.add(dtaName);
						}
					}
				}
			}

			// The stored version's DTA names are copied only now, after the change scan, for the
			// add and reclaim pass.
			mapcopy.putAll(mapver);
		} else {// 其他版本
			// A flag that is neither pool name gets empty lists.
			return dtaamrinfo;
		}
		// Candidate names found in the copy are removed from it; names not found are new. Example:
		// stored {A, B} and candidate {B, C} give added C and leave A to be reclaimed.
		for (Iterator iter = mappre.keySet().iterator(); iter.hasNext();) {
			String dtaname = (String) iter.next();
			if (mapcopy.containsKey(dtaname)) {
				mapcopy.remove(dtaname);
			} else {
				dtaamrinfo.getAddDtaList().add(dtaname);
			}
		}

		List<String> addList = dtaamrinfo.getAddDtaList();
		for (String add : addList) {
			System.out.println("增加的dta为:" + add);
		}
		// Whatever is left in the copy exists only in the stored version and is listed for
		// reclaim.
		if (mapcopy.size() > 0) {
			dtaamrinfo.getRcyDtaList().addAll(mapcopy.keySet());
		}
		List<String> deleteList = dtaamrinfo.getRcyDtaList();
		for (String delete : deleteList) {
			System.out.println("删除的dta为:" + delete);
		}

		return dtaamrinfo;
	}

	/**
	 * 用户通过页面点击刷新业务资源池，把etc下的Project.xml配置文件装载到当前池中去
	 * 
	 * @param etcParePath
	 *            装载文件的绝对路径
	 * 
	 */
	public void refResPool(String etcParePath) {
		// Reloads etc/Project.xml into the current pool in place. The version is not changed, and
		// no limit check, status record or serialization takes place.
		String filePath = etcParePath + File.separator + "etc" + File.separator + "Project.xml";
		ResPool curResPool = resPoolMap.get(currResVersion);
		initResPool(filePath, curResPool);
		String.format("刷新业务资源池[%s]版本[%s]成功", filePath, currResVersion);
	}

	/**
	 * Applies etc/Project.bak to the current pool in place, then loads the Spring files it lists,
	 * creates the named beans, and loads its mapper files into every configured database that is
	 * not Redis.
	 */
	public void refResPoolBak(String etcParePath) {
		String bakpath = etcParePath + "/etc/Project.bak";
		ResPool rp = resPoolMap.get(currResVersion);
		// LoadProjectBak.init must run before its DTA map, loader list and project structure are
		// read.
		LoadProjectBak loadProjectBak = new LoadProjectBak(bakpath, rp);
		loadProjectBak.init();
		ConcurrentHashMap<String, DTA> dtaHashtable = loadProjectBak.getDtaHashMap();
		Map map = rp.getDtaHashMap();
		Iterator<?> dtaiter = dtaHashtable.keySet().iterator();
		DtaAddModRcyInfo dtaamrinfo = new DtaAddModRcyInfo();
		while (dtaiter.hasNext()) {
			String dtaname = (String) dtaiter.next();
			// DTA names from the backup that the current pool lacks count as added, and every DTA
			// name in the backup is listed as modified.
			if (!map.keySet().contains(dtaname)) {
				dtaamrinfo.getAddDtaList().add(dtaname);
			}
		}
		Iterator<?> iter = loadProjectBak.getLoadXMLList().iterator();
		while (iter.hasNext()) {
			LoadXMLInterface loadxml = (LoadXMLInterface) iter.next();
			loadxml.init();
			loadxml.LoadDataToResPool();
		}
		dtaamrinfo.getModDtaList().addAll(dtaHashtable.keySet());

		// Spring files are loaded first, so the named beans below can be created from them; blank
		// names are skipped.
		LoadSpringFile loadSpring = (LoadSpringFile) SpringUtil.getBean("loadSpring");
		loadSpring.loadSpringFile(loadProjectBak.getProjectStruct().getSpringFileList());
		for (String name : loadProjectBak.getProjectStruct().getBeanNameList()) {
			if (!StringTool.isNullOrEmpty(name)) {
				SpringUtil.getBean(name);
			}
		}

		// 同步更新持久化层的业务
		ParmPool parmPool = PoolOperate.getCurrVerParmPool();
		ESAdmin esAdmin = parmPool.getEsadmin();
		DataBase db = null;
		// Mapper files go to every database of the current parameter pool except those of type
		// Redis.
		for (String dbName : esAdmin.getDataBaseList().keySet()) {
			System.out.println("loadMapper:" + dbName);
			db = esAdmin.getDataBaseList().get(dbName);
			if ("Redis".equals(db.getDbType())) {
				continue;
			}
			Ibatis3SessionFactory.loadMapperFile(dbName, loadProjectBak.getProjectStruct().getIbatisMappingList());
		}

	}

	/**
	 * 用户通过页面点击刷新参数资源池，把etc下的ESAdmin配置文件装载到当前池中去
	 * 
	 * @param etcParePath
	 *            装载文件的绝对路径
	 * 
	 */
	public void refParmPool(String etcParePath) {
		// Reloads etc/ESAdmin.xml and its DTA parameter files into the current parameter pool in
		// place, without a version change or activation.
		ParmPool curParmPool = parmPoolMap.get(currParmVersion);
		String espath = etcParePath + File.separator + "etc" + File.separator + "ESAdmin.xml";
		initParmPool(espath, curParmPool);
		String.format("刷新参数资源池[%s]版本[%s]成功", espath, currParmVersion);
	}

	/**
	 * 回收选择的资源池版本，同时删除对应的版本状态信息
	 * 
	 * @param version
	 *            版本号
	 * 
	 */
	public synchronized void rcyParmPool(String version) {
		// A null version does nothing. The pool entry is removed first, so if its status record is
		// missing, 13320 is thrown after the pool is already gone.
		if (version != null) {
			ParmPool pool = parmPoolMap.remove(version);
			if (null == pool) {
				throw new BaseException("13320", new Object[] { version });
			}
			// Every stored version is expected to have a status record; operParmPool and recovery
			// add them together with the pool.
			if (null == RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getParmPStatHashMap()
					.remove(version)) {
				throw new BaseException("13320", new Object[] { version });
			}
		}
	}

	/**
	 * 回收选择的资源池版本，同时删除对应的版本状态信息
	 * 
	 * @param version
	 *            版本号
	 * 
	 */
	public synchronized void rcyResPool(String version) {
		// Same as rcyParmPool for business versions; both methods lock this instance.
		if (version != null) {
			ResPool pool = resPoolMap.remove(version);
			if (null == pool) {
				throw new BaseException("13320", new Object[] { version });
			}
			if (null == RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getResPStatHashMap()
					.remove(version)) {
				throw new BaseException("13320", new Object[] { version });
			}
		}
	}

	/**
	 * 用于获取业务资源池的个数
	 * 
	 * @return 业务资源池的个数
	 * 
	 */
	public int getResPoolCount() {
		// Counts all stored versions, the current one included; beforeOperPool compares this with
		// maxShmVer.
		return resPoolMap.size();
	}

	/**
	 * 获取参数资源池的个数
	 * 
	 * @return 参数资源池的个数
	 * 
	 */
	public int getParmPoolCount() {
		return parmPoolMap.size();
	}

	/**
	 * 预加载业务资源池或参数资源池版本检查
	 * 
	 * @param poolFlag
	 *            检查的资源池标志
	 * @return 版本检查结果
	 * 
	 */

	public boolean compareToEtc(String poolFlag) {
		// Returns true only when the etc file's version is strictly newer than the current one;
		// equal or older gives false. A flag that is neither pool name reaches getEtcVersion,
		// which throws 13325.
		String version = "";
		if (poolFlag.equalsIgnoreCase(PARM_POOL)) {
			version = poolManager.currParmVersion;
		} else if (poolFlag.equalsIgnoreCase(RES_POOL)) {
			version = poolManager.currResVersion;
		}

		// The etc files are always read from SysDef.WORK_DIR.
		String etcVersion = getEtcVersion(SysDef.WORK_DIR, poolFlag);

		Date date1 = DateTool.parseStringToDate(version);
		Date date2 = DateTool.parseStringToDate(etcVersion);

		// Example: current V1 and etc V2 give a negative result, meaning the etc version is newer.
		int comdate = date1.compareTo(date2);
		if (comdate < 0) {
			return true;
		}

		return false;
	}

	/**
	 * 将当前业务资源池序列化到文件后再反序列化装入池中
	 * 
	 * @return 当前版本业务资源池
	 */
	public ResPool getResPoolByFile() {

		// Writes every business version to disk and then reads the current version's file back.
		// The map entry becomes the freshly read copy, while the method returns the instance held
		// before. Callers may change the returned pool while the stored copy keeps the old
		// content.
		String version = currResVersion; // 获取当前版本号
		ShmStatInfo verInfo = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getResPStatHashMap()
				.get(version);
		String fileName = DateTool.dateStringFormat("yyyy/MM/dd HH:mm:ss", version);

		String versionFile = SysDef.WORK_DIR + File.separator + "VERSION" + File.separator + fileName + ".robj";

		ResPool resPool = resPoolMap.get(version);
		// Serializes every version and rewrites res.properties, not just the current version.
		resPoolToFile(SysDef.WORK_DIR);

		// Replaces the map entry with the deserialized copy; if reading fails, the entry stays the
		// original instance.
		fileSerializeObj(versionFile, version, RES_POOL);

		// The object obtained before the reload, so changes to it do not reach the copy now in the
		// map.
		return resPool;

	}

	/**
	 * 将当前参数资源池序列化到文件后再反序列化装入池中
	 * 
	 * @return 当前版本参数资源池
	 */
	public ParmPool getParmPoolByFile() {

		// Parameter counterpart of getResPoolByFile: the map ends up with the reloaded copy, and
		// the earlier instance is returned.
		String version = currParmVersion; // 获取当前版本号
		ShmStatInfo verInfo = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getResPStatHashMap()
				.get(version);
		String fileName = DateTool.dateStringFormat("yyyy/MM/dd HH:mm:ss", version);

		String versionFile = SysDef.WORK_DIR + File.separator + "VERSION" + File.separator + fileName + ".pobj";

		ParmPool parmPool = parmPoolMap.get(version);
		// Rewrites param.properties and every .pobj file before the current version is read back.
		parmPoolToFile(SysDef.WORK_DIR);

		fileSerializeObj(versionFile, version, PARM_POOL);

		return parmPool;

	}

	/**
	 * Applies every task folder under TASKPATH in the order FileTool.orderDirByDate gives. A
	 * missing folder returns at once, and an empty one does nothing.
	 */
	public void initTask() {
		String pathStr = TASKPATH;
		File file = new File(pathStr);
		if (!file.exists()) {
			return;
		}
		String[] fileList = FileTool.orderDirByDate(pathStr);
		if (fileList.length > 0) {
			// etc and src are archived once, before the first task changes anything.
			bakEtcAndSrc();
			for (String path : fileList) {
				System.out.println("加载工单：" + path);
				// Each task activates new versions, and both pools are serialized once after the
				// last task.
				refResTask(path, true);
			}
			resPoolToFile(SysDef.WORK_DIR);
			parmPoolToFile(SysDef.WORK_DIR);
		}
	}

	/**
	 * Applies one task folder: its src classes become the thread's class loader, then Project.bak
	 * and ESAdmin.xml, each if present, build new versions from copies of the current pools and
	 * activate them.
	 */
	private void loadTask(String taskFilePath) {

		String srcFilePath = taskFilePath + SysDef.FILE_SP + "src";
		ClassLoaderManager classLoadrManager = ClassLoaderManager.getInstance(srcFilePath);
		// The task's src path is registered with the class loader manager before its loader is set
		// as this thread's context loader.
		classLoadrManager.addFilePath(srcFilePath);
		// 将类加载器加载到内存中
		Thread.currentThread().setContextClassLoader(ClassLoaderManager.getClassLoader()); // 加入当前线程

		String etcFileStr = taskFilePath + SysDef.FILE_SP + "etc";

		// The business part runs only if the task's etc contains Project.bak.
		String bakpath = etcFileStr + SysDef.FILE_SP + "Project.bak";
		File file = new File(bakpath);
		LoadProjectBak loadProjectBak = null;
		if(file.exists()){
			// 1、加载Project.bak文件
			ResPool resPool = getResPoolByFile();
			// The backup is applied to the instance getResPoolByFile returned, while the map keeps
			// the reloaded copy under the old version, so both versions stay available.
			loadProjectBak = new LoadProjectBak(bakpath, resPool);
			loadProjectBak.init();
			
			ConcurrentHashMap<String, DTA> dtaHashtable = loadProjectBak.getDtaHashMap();
			Map map = resPool.getDtaHashMap();
			Iterator<?> dtaiter = dtaHashtable.keySet().iterator();
			DtaAddModRcyInfo dtaamrinfo = new DtaAddModRcyInfo();
			while (dtaiter.hasNext()) {
				String dtaname = (String) dtaiter.next();
				if (!map.keySet().contains(dtaname)) {
					dtaamrinfo.getAddDtaList().add(dtaname);
				}
			}
			Iterator<?> iter = loadProjectBak.getLoadXMLList().iterator();
			while (iter.hasNext()) {
				LoadXMLInterface loadxml = (LoadXMLInterface) iter.next();
				loadxml.init();
				loadxml.LoadDataToResPool();
			}
			dtaamrinfo.getModDtaList().addAll(dtaHashtable.keySet());
			// 加载Spring配置
			LoadSpringFile loadSpring = (LoadSpringFile) SpringUtil.getBean("loadSpring");
			loadSpring.loadSpringFile(loadProjectBak.getProjectStruct().getSpringFileList());
			for (String name : loadProjectBak.getProjectStruct().getBeanNameList()) {
				if (!StringTool.isNullOrEmpty(name)) {
					SpringUtil.getBean(name);
				}
			}

			// The pool takes the backup's version, so operResPool stores it as a new entry instead
			// of replacing the old one.
			resPool.setResVersion(loadProjectBak.getProjectStruct().getVersion());
			
			preResPool = resPool;
			
			// The normal age check and room check apply; an older backup throws.
			poolManager.operResPool();
			
		}
			// 2、加载ESADmin.xml文件/
		String esAdminFilePath = etcFileStr + SysDef.FILE_SP + "ESAdmin.xml";
		file = new File(esAdminFilePath);
		
		if(file.exists()){	
			// Works from the current parameter pool, split off from its stored copy the same way
			// as the business pool.
			ParmPool parmPool = getParmPoolByFile();
			ESAdmin esAdmin = parmPool.getEsadmin();
			// The task's ESAdmin.xml is merged into the existing ESAdmin rather than into a new
			// one.
			LoadESAdminXML loadESAdmin = new LoadESAdminXML(esAdminFilePath, esAdmin, parmPool);
			List<String> dtaParmFiles = loadESAdmin.init();
			for (String fileName : dtaParmFiles) {
				loadESAdmin = new LoadESAdminXML(fileName, esAdmin, parmPool);
				loadESAdmin.initDtaAndAla();
			}
			// Only the last loader created is asked to put the ESAdmin into the pool, and its
			// version becomes the pool's version.
			loadESAdmin.putToParmPool();
			parmPool.setParmVersion(loadESAdmin.getVersion());
	
			
			// 3、扫描etc下的ESAdmin文件夹
			String[] fileList = FileTool.orderByDate(etcFileStr + SysDef.FILE_SP + "ESAdmin");
			
			// 4、加载交易、别名历史文件
			for (String filePath : fileList) {
				// History files in etc/ESAdmin are applied in FileTool.orderByDate order, after
				// the main file.
				loadESAdmin = new LoadESAdminXML(filePath, esAdmin, parmPool);
				loadESAdmin.initDtaAndAla();
			}
			// Activated through operParmPool with its age and room checks.
			preParmPool = parmPool;
			//5、生效
			poolManager.operParmPool();
		}
	}

	/**
	 * Creates etc, src and VERSION under the work directory if missing, then writes one tar of etc
	 * and src into VERSION.
	 */
	public void bakEtcAndSrc() {
		TarCompress comp = new TarCompress();
		String etcPath = SysDef.WORK_DIR + File.separator + "etc" + File.separator;
		String srcPath = SysDef.WORK_DIR + File.separator + "src" + File.separator;
		File etcFile = new File(etcPath);
		if (!etcFile.exists()) {
			etcFile.mkdir();
		}
		File srcFile = new File(srcPath);
		if (!srcFile.exists()) {
			srcFile.mkdir();
		}
		String[] files = { etcPath, srcPath };
		String versionPath = SysDef.WORK_DIR + File.separator + "VERSION" + File.separator;
		File verFile = new File(versionPath);
		if (!verFile.exists()) {
			verFile.mkdir();
		}
		// The current date-time in the name keeps each backup apart.
		String compressFileName = versionPath + "etc" + "_" + "src" + DateTool.getCurDateTime() + ".tar";
		comp.compressFiles(files, compressFileName);
	}

	/**
	 * Applies one task folder and returns true. Its Project.bak and ESAdmin.xml are used only if
	 * their versions are not older than the current ones. Both pools are written to disk
	 * afterwards, and the task folder is compressed. With updateFlag the changes go to a copy that
	 * becomes a new version; without it the business pool is changed in place.
	 */
	public boolean refResTask(String taskFilePath, boolean updateFlag) {
		String srcFilePath = taskFilePath + SysDef.FILE_SP + "src";
		// Passes the work directory and the task's src path to FileTool.copyDir.
		FileTool.copyDir(SysDef.WORK_DIR, srcFilePath);
		String etcFileStr = taskFilePath + SysDef.FILE_SP + "etc";

		String bakpath = etcFileStr + SysDef.FILE_SP + "Project.bak";
		File file = new File(bakpath);
		LoadProjectBak loadProjectBak = null;
		if (file.exists()) {

			// 1、加载Project.bak文件
			LoadProjectBak projectBak = new LoadProjectBak(bakpath, new ResPool());
			// A throwaway pool is used only to read the backup's version.
			String taskResVersion = projectBak.getVersion();
			Date taskResDate = DateTool.parseStringToDate(taskResVersion);
			Date currResDate = DateTool.parseStringToDate(currResVersion);
			// An older backup is skipped without an error; the task is still compressed and true
			// is returned.
			if(taskResDate.compareTo(currResDate)>=0){
				ResPool resPool = resPoolMap.get(currResVersion);
				
				// 2、处理古久资源池数据
				if(updateFlag){
					// With updateFlag the current pool is written to its .robj file and read back,
					// and the backup is then applied to that copy, so the instance in the map
					// keeps the old version intact.
					String fileName = DateTool.dateStringFormat("yyyy/MM/dd HH:mm:ss", resPool.getResVersion());
					ShmStatInfo verInfo = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getResPStatHashMap()
					.get(resPool.getResVersion());
					if (!fileName.equals("")) {
						// The copy is taken only when the version can be formatted and the file is
						// written; otherwise the live pool is modified.
						String versionFile = SysDef.WORK_DIR + File.separator + "VERSION" + File.separator+ fileName + ".robj";
						if (objSerializeFile(resPool, verInfo, versionFile)) {
							FileInputStream fileInStream = null;
							ObjectInputStream in = null;
							Object poolObj = null;
							try {					
								fileInStream = new FileInputStream(versionFile);
								in = new ObjectInputStream(fileInStream);
								poolObj = in.readObject();
								Object statObj = in.readObject();
								// 利用流对象反序列化对象，返回父类引用指向容器
								if (null != poolObj && null != statObj) {
									resPool = (ResPool) poolObj;
								}
							} catch (EOFException e) {
								// End of stream with a pool already read means no status record
								// was stored. resPool stays the live instance and processing goes
								// on. Without any pool read, false is returned.
								if (null == poolObj) {
									String errMsg = String.format("反序列化文件[%s]失败！", versionFile);
									System.err.println(errMsg);
									return false;
								}
							} catch (IOException | ClassNotFoundException e) {
								e.printStackTrace();
								String errMsg = String.format("反序列化文件[%s]失败！", versionFile);
								System.err.println(errMsg);
								return false;
							} catch (Throwable e) {
								e.printStackTrace();
								String errMsg = String.format("反序列化文件[%s]失败！", versionFile);
								System.err.println(errMsg);
							} finally {
								if (null != fileInStream) {
									try {
										fileInStream.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								if (null != in) {
									try {
										in.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}	
						}
					}
				}
					// Applied to the copy when updateFlag produced one, otherwise to the live
					// current pool.
					loadProjectBak = new LoadProjectBak(bakpath, resPool);
					loadProjectBak.init();
					ConcurrentHashMap<String, DTA> dtaHashtable = loadProjectBak.getDtaHashMap();
					Map map = resPool.getDtaHashMap();
					Iterator<?> dtaiter = dtaHashtable.keySet().iterator();
					DtaAddModRcyInfo dtaamrinfo = new DtaAddModRcyInfo();
					while (dtaiter.hasNext()) {
						String dtaname = (String) dtaiter.next();
						if (!map.keySet().contains(dtaname)) {
							dtaamrinfo.getAddDtaList().add(dtaname);
						}
					}
					Iterator<?> iter = loadProjectBak.getLoadXMLList().iterator();
					while (iter.hasNext()) {
						LoadXMLInterface loadxml = (LoadXMLInterface) iter.next();
						
						loadxml.init();
						// Backup loaders use bakDataToResPool instead of LoadDataToResPool.
						loadxml.bakDataToResPool();
					}
					// Every DTA in the backup is listed as modified, new or not.
					dtaamrinfo.getModDtaList().addAll(dtaHashtable.keySet());
					
					// 加载Spring配置
					LoadSpringFile loadSpring = (LoadSpringFile) SpringUtil.getBean("loadSpring");
					loadSpring.loadSpringFile(loadProjectBak.getProjectStruct().getSpringFileList());
					for (String name : loadProjectBak.getProjectStruct().getBeanNameList()) {
						if (!StringTool.isNullOrEmpty(name)) {
							SpringUtil.getBean(name);
						}
					}
					// Without updateFlag the changed pool stays under the current version and is
					// not activated again.
					if(updateFlag){
						resPool.setResVersion(loadProjectBak.getProjectStruct().getVersion());
						preResPool = resPool;
						
						poolManager.operResPool();
					}
				// Serializes every business version whether or not a new one was activated.
				resPoolToFile(SysDef.WORK_DIR);

			}
		}
		
		//解析ESadmin文件
		String esAdminFilePath = etcFileStr + SysDef.FILE_SP + "ESAdmin.xml";
		file = new File(esAdminFilePath);
		if(file.exists()){
			// Reads only the task ESAdmin.xml version through a throwaway pool, then applies the
			// same "not older" rule as the business side.
			LoadESAdminXML loadESAdmiXml = new LoadESAdminXML(esAdminFilePath, new ParmPool());
			String taskParamVersion = loadESAdmiXml.getVersion();
			Date taskParamDate = DateTool.parseStringToDate(taskParamVersion);
			Date currParamDate = DateTool.parseStringToDate(currParmVersion);
			
			
			// An equal version passes, so a task can be reapplied to the version in use.
			if(taskParamDate.compareTo(currParamDate)>=0){//进行版本比较，不低于当前版本
				ParmPool parmPool = parmPoolMap.get(currParmVersion);//获取当前参数池
				// With updateFlag the current parameter pool is copied through its .pobj file, so
				// the stored version stays unchanged.
				if(updateFlag){
					// 2、处理古久参数池数据
					String fileName = DateTool.dateStringFormat("yyyy/MM/dd HH:mm:ss", parmPool.getParmVersion());
					ShmStatInfo verInfo = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getParmPStatHashMap()
							.get(parmPool.getParmVersion());
					if (!fileName.equals("")) {
						// Any read failure of the copy returns false before anything is activated.
						String versionFile = SysDef.WORK_DIR + File.separator + "VERSION" + File.separator + fileName+ ".pobj";
						if (objSerializeFile(parmPool, verInfo, versionFile)) {
							FileInputStream fileInStream = null;
							ObjectInputStream in = null;
							Object poolObj = null;
							try {					
								fileInStream = new FileInputStream(versionFile);
								in = new ObjectInputStream(fileInStream);
								poolObj = in.readObject();
								Object statObj = in.readObject();
								// 利用流对象反序列化对象，返回父类引用指向容器
								if (null != poolObj && null != statObj) {
									parmPool = (ParmPool) poolObj;
								}
							} catch (EOFException e) {
								if (null == poolObj) {
									String errMsg = String.format("反序列化文件[%s]失败！", versionFile);
									System.err.println(errMsg);
									return false;
								}
							} catch (IOException | ClassNotFoundException e) {
								e.printStackTrace();
								String errMsg = String.format("反序列化文件[%s]失败！", versionFile);
								System.err.println(errMsg);
								return false;
							} catch (Throwable e) {
								e.printStackTrace();
								String errMsg = String.format("反序列化文件[%s]失败！", versionFile);
								System.err.println(errMsg);
								return false;
							} finally {
								if (null != fileInStream) {
									try {
										fileInStream.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								if (null != in) {
									try {
										in.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}	
						}
					}
				}
				// The task ESAdmin.xml and its DTA parameter files are merged into the selected
				// pool's existing ESAdmin.
				ESAdmin esAdmin = parmPool.getEsadmin();
				LoadESAdminXML loadESAdminxml = new LoadESAdminXML(esAdminFilePath, esAdmin, parmPool);
		
				// 3、扫描etc下的ESAdmin文件夹
				List<String> dtaParmFiles = loadESAdminxml.init();
				LoadESAdminXML loadESAdmin = null;
				// Each DTA parameter file gets its own loader sharing the ESAdmin and pool.
				for (String filePath : dtaParmFiles) {
					loadESAdmin = new LoadESAdminXML(filePath, esAdmin, parmPool);
					loadESAdmin.initDtaAndAla();
				}
				// 4、向参数池放入ESAdmin文件
				loadESAdminxml.putToParmPool();
				// The pool takes the task's version; unlike the business side, it is activated
				// whatever updateFlag is.
				parmPool.setParmVersion(loadESAdminxml.getVersion());
				
				// operParmPool checks the version again and throws if it is older than
				// RuntimePool's record.
				preParmPool = parmPool;
				poolManager.operParmPool();
				// Writes every parameter version and the manifest after activation.
				parmPoolToFile(SysDef.WORK_DIR);
				
			}
		}
		// The task folder is compressed at the end even if neither file was applied.
		TarCompress comp = new TarCompress();
		comp.compressFile(taskFilePath, true);
		System.out.println("加载工单["+taskFilePath+"]成功");
		// Read failures on either copy return false earlier; any other outcome returns true.
		return true;
	}
}
