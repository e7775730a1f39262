/*
 * Static lookups into the versioned pools that PoolManager holds. Each request first picks a
 * version, preferring the dependency version from DtaInfo and falling back to PoolManager's
 * current one. It then finds the ResPool or ParmPool for that version and, for resources, the
 * per-type map chosen by an int code. Failures are BaseException codes: 13326 for a blank version,
 * 13320 for a version with no pool, 13324 for a blank resource name and 13319 for a name not in
 * its map. Fetching the DTA map also stamps the version's last transaction time in RuntimePool.
 */
package com.seltaza.starring.respool;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.struct.Project;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.comm.ShmStatInfo;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.enu.EnumInfo;
import com.seltaza.starring.struct.res.ManageInfo;
import com.seltaza.starring.util.DateTool;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 资源池操作类，用来配合PoolManager从资源池中取得各种资源
 *
 */
public class PoolOperate {
	/**
	 * Type codes taken by getResPool and getResData; the values skip 17 and 18. SERVICE, ROUTE and
	 * LOGIC have no branch in getResPool, which rejects them. SERVICE and LOGIC are served by the
	 * three-argument getResData instead.
	 */
	public static final int DATADICT = 1;
	public static final int DATAELEM = 2;
	public static final int FORMAT = 3;
	public static final int SERVICE = 4;
	public static final int DTA = 5;
	public static final int ROUTE = 6;
	public static final int ALA = 7;
	public static final int FORM = 8;
	public static final int SIGN = 9;
	public static final int LOGIC = 10;
	public static final int FILEFMT = 11;
	public static final int FACTORY = 12;
	public static final int TASK = 13;
	public static final int SQL = 14;
	public static final int APP = 15;
	public static final int PROJECT = 16;
	public static final int ENUM = 19;
	public static final int DataCache = 20;
	public static final int DESENSITIZATION = 21;// 数据脱敏

	/**
	 * 资源类型与资源描述的对应关系
	 */
	private static final Map<Integer, String> resTypeMap = new HashMap<Integer, String>();
	static{
		// These descriptions are used only as the readable type name in error 13319.
		resTypeMap.put(DATADICT, "数据字典");
		resTypeMap.put(DATAELEM, "数据元素");
		resTypeMap.put(FORMAT, "报文");
		resTypeMap.put(SERVICE, "服务定义");
		resTypeMap.put(DTA, "通信组件");
		resTypeMap.put(ROUTE, "路由");
		resTypeMap.put(ALA, "子业务");
		resTypeMap.put(FORM, "记录格式");
		resTypeMap.put(SIGN, "标记集");
		resTypeMap.put(LOGIC, "逻辑定义");
		resTypeMap.put(FILEFMT, "文件格式");
		resTypeMap.put(FACTORY, "工厂定义");
		resTypeMap.put(TASK, "自动任务定义");
		resTypeMap.put(SQL, "SQL");
		resTypeMap.put(APP, "业务");
		resTypeMap.put(PROJECT, "项目");
		resTypeMap.put(ENUM, "枚举");
		resTypeMap.put(DataCache, "数据缓存");
		resTypeMap.put(DESENSITIZATION, "数据脱敏");
	}

	/**
	 * 取得版本相关的资源 如：<br/>
	 * <code>PoolOperate.getResData(PoolOperate.DATADICT, "helloworld")</code><br/>
	 * 即取得id=helloworld的数据字典
	 * 
	 * @param type 取得资源的资源类别
	 * @param name 谁的资源
	 * @return Object型，需类型转换
	 */
	public static Object getResData(int type, String name) {
		// Only null and the exact empty string are rejected; a name made of spaces goes on to the
		// map lookup.
		Object resdata = null;
		
		//1、如果名称为空，抛出异常
		if ((name == null) || name.equals(""))
			throw new BaseException("13324", new Object[]{name});

		//2、获取指定版本资源池中的指定资源信息
		@SuppressWarnings("unchecked")
		ConcurrentHashMap<String,Object> resPool = (ConcurrentHashMap<String,Object>)getResPool(type);
		// getResPool already throws when the version or its pool is missing, so a null here means
		// the name is absent.
		resdata = resPool.get(name);
		
		//3、如果结果为NULL，抛出异常
		if (resdata == null)
			throw new BaseException("13319", new Object[]{getUseResVersion(), resTypeMap.get(type), name});
		
		return resdata;
	}

	/**
	 * 取得版本相关的工程定义 如：<br/>
	 * <code>Project pro = PoolOperate.getProject();</code>
	 * 
	 * @return 工程定义
	 */
	public static Project getProject() {
		/** 获取使用的资源版本 **/
		String version = getUseResVersion();
		if(version == null || version.trim().equals("")) {
			throw new BaseException("13326");
		}
		
		ResPool resPool = getResPoolByVersion(version);
		
		if (null == resPool) {
			throw new BaseException("13320", new Object[]{version});
		}
		
		return resPool.getProject();
	}

	/**
	 * 取得服务或逻辑的对象
	 * 
	 * @param adapterName DTA或ALA的名称
	 * @param type 取出的类型
	 * @param parmName 服务或逻辑的名称
	 * @return 服务或逻辑的对象
	 */
	public static Object getResData(String adapterName, int type, String parmName) {
		// For SERVICE, the DTA named adapterName is fetched through getResData. A missing DTA
		// therefore raises 13319, and the lookup stamps the DTA access time.
		Object resdata = null;
		Object destData = null;
		
		//1、资源类型为服务定义
		if (type == SERVICE)
		{
			//1.1、获取该通信组件的数据
			resdata = getResData(DTA, adapterName);

			//1.2、若指定要获取该通信组件上的某个服务定义，首先根据指定参数获取对应的哈希表
			if (parmName != null && !parmName.trim().equals("")){
				// A blank parmName returns the DTA's whole service map instead of one entry.
				destData = ((DTA) resdata).getSrvHashMap().get(parmName);
			}else{
				destData = ((DTA) resdata).getSrvHashMap();
			}
			
			//1.3、哈希表不存在，抛出异常
			if (destData == null){
				throw new BaseException("13319", new Object[]{getUseResVersion(), resTypeMap.get(type), parmName});
			}
			
		}
		//2、资源类型为逻辑定义
		else if(type == LOGIC)
		{
			//2.1、获取子业务逻辑的数据
			resdata = getResData(ALA, adapterName);
			
			//2.2、若指定要获取该子业务逻辑上的某个服务定义，首先根据指定参数获取对应的哈希表
			if (parmName != null && !parmName.trim().equals("")){
				// Unlike the SERVICE branch, a missing logic entry is returned as null rather than
				// raising 13319.
				destData = ((ALA) resdata).getSvcLogicHashMap().get(parmName);
			}else{
				destData = ((ALA) resdata).getSvcLogicHashMap();
			}
		}
		
		// Any type other than SERVICE or LOGIC falls through to here and returns null.
		return destData;
	}

	/**
	 * 取得对应版本的资源池
	 * 
	 * @param type 资源类别
	 * @return 该类别的资源池
	 */
	public static Object getResPool(int type) throws BaseException {

		//1、获取使用的资源版本
		String version = getUseResVersion();
		if(version == null || version.trim().equals("")) {
			throw new BaseException("13326");
		}
		
		ResPool resPool = getResPoolByVersion(version);
		
		//2、获取对应版本的ResPool对象
		if (null == resPool) {
			throw new BaseException("13320", new Object[]{version});
		}

		//通信组件被访问时记录最近交易时间
		if(type==DTA){
			ShmStatInfo resStatInfo = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo()
													.getResPStatHashMap().get(version);
			if(null != resStatInfo){
				resStatInfo.setLastTranTime(DateTool.getCurDateTimeMil());
			}
		}

		//3、根据不同的参数类型，获取和返回不同种类的资源池，捕获异常
		try {
			// PROJECT returns the Project object itself, not a map, so callers must cast according
			// to the type they asked for.
			switch (type) {
			case DATADICT:
				return resPool.getDataDictHashMap();
			case DATAELEM:
				return resPool.getDataElemHashMap();
			case FORMAT:
				return resPool.getFormatHashMap();
			case DTA:
				return resPool.getDtaHashMap();
			case ALA:
				return resPool.getAlaHashMap();
			case FORM:
				return resPool.getFormHashMap();
			case SIGN:
				return resPool.getSignHashMap();
			case FILEFMT:
				return resPool.getFileFmtHashMap();
			case FACTORY:
				return resPool.getFactoryHashMap();
			case TASK:
				return resPool.getTaskHashMap();
			case SQL:
				return resPool.getSqlHashMap();
			case APP:
				return resPool.getAppHashMap();	
			case PROJECT:
				return resPool.getProject();
			case ENUM:
				return resPool.getEnumHashMap();
			case DataCache:
				return resPool.getDataCacheHashMap();	
			case DESENSITIZATION:
				return resPool.getDesensitizationHashMap();	
			default:
				throw new BaseException("13325", new Object[]{type});
			}
		} catch (BaseException e) {
			// The 13325 thrown by default is caught here too, so every failure in the switch
			// reaches the caller as 10000 with the original as cause.
			throw new BaseException("10000", e, new Object[]{"取资源池失败！"});
		} catch (Exception ex) {
			throw new BaseException("10000", ex, new Object[]{"取资源池失败！"});
		}
	}

	/**
	 * 判断是否需要使用依赖，若需要则该次请求使用依赖版本
	 * 
	 * @return 资源版本号
	 */
	public static String getUseResVersion() {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		String version = dtaInfo.getDepVersion();
		//1、若没有依赖版本，则使用当前版本
		if (version == null) {
			// Only null triggers the fallback. An empty dependency version is returned as is, and
			// callers then raise 13326.
			version = PoolManager.getInstance().getCurrResVersion();
		}
		return version;
	}
	
	/**
	 * 判断是否需要使用依赖，若需要则该次请求使用依赖版本
	 * @return 参数版本号
	 */
	public static String getUseParmVersion() {
		String version="";
		DtaInfo dtaInfo = DtaInfo.getInstance();
		version = dtaInfo.getParVersion();
		//没有依赖或多层配置的parmVersion为空
		if(version == null){
			// As with getUseResVersion, only null falls back to PoolManager's current parameter
			// version.
			version= PoolManager.getInstance().getCurrParmVersion();
		}
		return version;
	}
	
	/**
	 * 根据版本号获取对应版本的ResPool
	 * @param version 版本号
	 * @return ResPool
	 */
	public static ResPool getResPoolByVersion(String version) {
		// Unlike getCurrVerResPool, a blank version or a missing pool raises an exception here
		// instead of returning null.
		ResPool resPool = null;
		//根据指定的版本号(verNo)获取相应版本的资源池
		if(version == null || version.trim().equals("")) {
			throw new BaseException("13326");
		}
		PoolManager poolMgr = PoolManager.getInstance();
		resPool = poolMgr.getResPoolMap().get(version);
		if (resPool == null) {
			throw new BaseException("13320", new Object[]{version});	
		}	
		return resPool;
	}
	
	/**
	 * 根据版本号获取对应版本的ParmPool
	 * @param version 版本号
	 * @return ParmPool
	 */
	public static ParmPool getParmPoolByVersion(String version) {
		ParmPool parmPool = null;
		//根据指定的版本号(verNo)获取相应版本的资源池
		if(version == null || version.trim().equals("")) {
			throw new BaseException("13326");
		}
		PoolManager poolMgr = PoolManager.getInstance();
		parmPool = poolMgr.getParmPoolMap().get(version);
		if (parmPool == null) {
			throw new BaseException("13320", new Object[]{version});	
		}		
		return parmPool;
	}

	/**
	 * Does no checks: it returns null when PoolManager has no pool under its current resource
	 * version, and it ignores any dependency version.
	 */
	public static ResPool getCurrVerResPool(){
		PoolManager pm = PoolManager.getInstance();
		return pm.getResPoolMap().get(pm.getCurrResVersion());
	}
	
	
	/**
	 * Same as getCurrVerResPool for parameters: it uses the current parameter version only and
	 * returns null when the pool is absent.
	 */
	public static ParmPool getCurrVerParmPool(){
		PoolManager pm = PoolManager.getInstance();
		return pm.getParmPoolMap().get(pm.getCurrParmVersion());
	}
	
	/**
	 * 获取当前版本或依赖版本的参数池
	 * 
	 * @return 参数池
	 */
	public static ParmPool getParmPool() {

		// Matches getParmPoolByVersion, except the version comes from getUseParmVersion, so a
		// dependency version is honoured.
		ParmPool parmPool = null;
		//1、获取在用参数版本
		String version = getUseParmVersion();
		//2、根据待访问的结构名与类型获取相应的数据对象
		if(version == null || version.trim().equals("")) {
			throw new BaseException("13326");
		}
		
		//根据参数版本号获取相应版本的参数池
		PoolManager poolMgr = PoolManager.getInstance();
		parmPool = poolMgr.getParmPoolMap().get(version);
		if (parmPool == null) {
			throw new BaseException("13320", new Object[]{version});	
		}
		
		//返回当前版本或依赖版本的参数池
		return parmPool;
	}
	
	/**
	 * 返回资源管理配置信息
	 * @return 资源管理配置信息
	 */
	public static ManageInfo getMangerInfo(){
		PoolManager poolMgr = PoolManager.getInstance();
		return poolMgr.getMangeInfo();
	}
	/**
	 * 返回枚举信息Map
	 * @return 枚举信息Map
	 */
	public static ConcurrentHashMap<String, EnumInfo> getEnumHashMap(){
		// This map comes from PoolManager itself, not from a versioned ResPool like the ENUM type
		// of getResPool.
		PoolManager poolMgr = PoolManager.getInstance();
		return poolMgr.getEnumHashMap();
	}
	
	/**
	 * 返回平台公有数据元素Map
	 * @return 平台公有数据元素Map
	 */
	public static ConcurrentHashMap<String, DataElement> getPlatDataElemHashMap(){
		PoolManager poolMgr = PoolManager.getInstance();
		return poolMgr.getPlatDataElemHashMap();
	}
}
