/*
 * Holds the loaded resource definitions of one resource set, each kind in its own string-keyed
 * ConcurrentHashMap, alongside a version string and a Project object. Each getter hands out the
 * live map rather than a copy, so callers fill and read the pool through those references, while
 * each setter swaps in a whole new map. The class is Serializable, so the instance maps,
 * resVersion, project and svcLogic2Ala travel together when a pool is written out; the static
 * configMap does not.
 */
package com.seltaza.starring.respool;

import com.seltaza.starring.struct.Project;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.app.App;
import com.seltaza.starring.struct.basetype.BaseType;
import com.seltaza.starring.struct.bean.CustomBean;
import com.seltaza.starring.struct.data.Sql;
import com.seltaza.starring.struct.datacache.DataCache;
import com.seltaza.starring.struct.datadict.DataDict;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.desensitization.Desensitization;
import com.seltaza.starring.struct.designtable.DesignTable;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.enu.EnumInfo;
import com.seltaza.starring.struct.factory.FactoryConf;
import com.seltaza.starring.struct.filefmt.FileFmt;
import com.seltaza.starring.struct.form.Form;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.sign.Sign;
import com.seltaza.starring.struct.task.Task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResPool implements Serializable {

	/**
	 * Fixed stream identifier; changing it makes pools serialized under the old value fail to
	 * deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = -5434668972004927816L;

	/**
	 * Stays null until setResVersion is called, since nothing else assigns it.
	 */
	private String resVersion; // 资源版本

	/**
	 * Every map is created eagerly, so a fresh pool returns empty maps, not null, until a setter
	 * replaces one; ConcurrentHashMap rejects null keys and values, so put(id, null) throws
	 * NullPointerException.
	 */
	private ConcurrentHashMap<String, DataDict> dataDictHashMap = new ConcurrentHashMap<String, DataDict>();// 资源数据字典
																											// Map
																											// Key：数据字典ID

	private ConcurrentHashMap<String, DataElement> dataElemHashMap = new ConcurrentHashMap<String, DataElement>();// 资源数据元素
																													// Map
																													// Key：数据元素ID

	private ConcurrentHashMap<String, Format> formatHashMap = new ConcurrentHashMap<String, Format>();// 资源格式 Map
																										// Key：资源格式ID

	private ConcurrentHashMap<String, Form> formHashMap = new ConcurrentHashMap<String, Form>();// 资源表单 Map
																						// Key：资源表单id

	private ConcurrentHashMap<String, Sign> signHashMap = new ConcurrentHashMap<String, Sign>();// 资源报文签名规则
																								// Map
																								// Key：签名规则ID

	private ConcurrentHashMap<String, FileFmt> fileFmtHashMap = new ConcurrentHashMap<String, FileFmt>();// 资源采集模板定义
																											// Map
																											// Key：文件结构ID

	private ConcurrentHashMap<String, DTA> dtaHashMap = new ConcurrentHashMap<String, DTA>();// 资源业务流程规则 Map Key：业务流程ID

	private ConcurrentHashMap<String, ALA> alaHashMap = new ConcurrentHashMap<String, ALA>();// 资源应用日志 Map Key：应用日志ID

	/**
	 * Keyed by factory configuration ID; a second put with the same ID replaces the earlier
	 * FactoryConf.
	 */
	private ConcurrentHashMap<String, FactoryConf> factoryHashMap = new ConcurrentHashMap<String, FactoryConf>();// 资源工厂模式
																													// Map
																													// Key：工厂模式ID

	private ConcurrentHashMap<String, Task> taskHashMap = new ConcurrentHashMap<String, Task>();// 资源定时任务 Map
																								// Key：定时任务ID

	private Project project = new Project();// 项目信息

	/**
	 * Although typed like the other resource maps, the key here is an input id per its own
	 * comment, not a resource id.
	 */
	private ConcurrentHashMap<String, App> appHashMap = new ConcurrentHashMap<String, App>();// 交易 C2B对应 输入id，
																							// 输出资源id

	private ConcurrentHashMap<String, Sql> sqlHashMap = new ConcurrentHashMap<String, Sql>();// 数据库sql 输入报文id，

	/**
	 * Static, so it is shared by every ResPool instance and is skipped by Java serialization; it
	 * is a plain HashMap, unlike the instance maps.
	 */
	public static Map<String, String> configMap = new HashMap<String, String>();// 系统备份设置

	/** 业务报文id与应用日志资源的对应关系 C2B */
	private Map<String, String> svcLogic2Ala = new HashMap<String, String>();

	/**
	 * Lookups must build the composite key exactly as described below, resource type, then a pipe,
	 * then the resource id.
	 */
	private ConcurrentHashMap<String, EnumInfo> enumHashMap = new ConcurrentHashMap<String, EnumInfo>();// 枚举Map
	// key :资源类型+“|”+资源id
	private ConcurrentHashMap<String, DataCache> dataCacheHashMap = new ConcurrentHashMap<String, DataCache>();// 数据缓存
																												// Key:数据缓存ID

	private ConcurrentHashMap<String, Task> dataTaskHashMap = new ConcurrentHashMap<String, Task>();// 数据任务配置
																									// Key:调取标识

	private ConcurrentHashMap<String, Desensitization> desensitizationHashMap = new ConcurrentHashMap<String, Desensitization>();// 数据脱敏
																																// Key:规则ID

	private ConcurrentHashMap<String, CustomBean> customBeanHashMap = new ConcurrentHashMap<String, CustomBean>();// 自定义对象

	/**
	 * Keyed by base type id, one entry per id.
	 */
	private ConcurrentHashMap<String, BaseType> baseTypeHashMap = new ConcurrentHashMap<String, BaseType>();// 基本数据类型
																											// Key:id

	private ConcurrentHashMap<String, DesignTable> designTableHashMap = new ConcurrentHashMap<String, DesignTable>(); // 设计表管理
																														// id

	public ConcurrentHashMap<String, Desensitization> getDesensitizationHashMap() {
		// Returns the live map, so entries added or removed by the caller are seen by every other
		// holder of this pool.
		return desensitizationHashMap;
	}

	public void setDesensitizationHashMap(ConcurrentHashMap<String, Desensitization> desensitizationHashMap) {
		// Replaces the reference only; anyone who fetched the previous map through the getter
		// keeps working on the old, now detached map.
		this.desensitizationHashMap = desensitizationHashMap;
	}

	public ConcurrentHashMap<String, Task> getDataTaskHashMap() {
		// Holds Task objects like taskHashMap but keyed by call identifier, so the two maps are
		// separate lookups that can hold different entries.
		return dataTaskHashMap;
	}

	public void setDataTaskHashMap(ConcurrentHashMap<String, Task> dataTaskHashMap) {
		this.dataTaskHashMap = dataTaskHashMap;
	}

	public ConcurrentHashMap<String, DataCache> getDataCacheHashMap() {
		// Shared live reference, as with the other map getters.
		return dataCacheHashMap;
	}

	public void setDataCacheHashMap(ConcurrentHashMap<String, DataCache> dataCacheHashMap) {
		this.dataCacheHashMap = dataCacheHashMap;
	}

	public ConcurrentHashMap<String, EnumInfo> getEnumHashMap() {
		return enumHashMap;
	}

	public void setEnumHashMap(ConcurrentHashMap<String, EnumInfo> enumHashMap) {
		this.enumHashMap = enumHashMap;
	}

	public String getResVersion() {
		// Null until a version has been set.
		return resVersion;
	}

	public void setResVersion(String resVersion) {
		// Stores the value as given; no format check is made here.
		this.resVersion = resVersion;
	}

	public ConcurrentHashMap<String, DataDict> getDataDictHashMap() {
		// Keyed by data dictionary ID.
		return dataDictHashMap;
	}

	public void setDataDictHashMap(ConcurrentHashMap<String, DataDict> dataDictHashMap) {
		this.dataDictHashMap = dataDictHashMap;
	}

	public ConcurrentHashMap<String, DataElement> getDataElemHashMap() {
		// Keyed by data element ID.
		return dataElemHashMap;
	}

	public void setDataElemHashMap(ConcurrentHashMap<String, DataElement> dataElemHashMap) {
		this.dataElemHashMap = dataElemHashMap;
	}

	public ConcurrentHashMap<String, Format> getFormatHashMap() {
		return formatHashMap;
	}

	public void setFormatHashMap(ConcurrentHashMap<String, Format> formatHashMap) {
		this.formatHashMap = formatHashMap;
	}

	public ConcurrentHashMap<String, Form> getFormHashMap() {
		return formHashMap;
	}

	public void setFormHashMap(ConcurrentHashMap<String, Form> formHashMap) {
		// Replacing the form map does not touch the other maps, so cross-references to forms held
		// elsewhere are not updated.
		this.formHashMap = formHashMap;
	}

	public ConcurrentHashMap<String, Sign> getSignHashMap() {
		return signHashMap;
	}

	public void setSignHashMap(ConcurrentHashMap<String, Sign> signHashMap) {
		this.signHashMap = signHashMap;
	}

	public ConcurrentHashMap<String, DTA> getDtaHashMap() {
		return dtaHashMap;
	}

	public void setDtaHashMap(ConcurrentHashMap<String, DTA> dtaHashMap) {
		this.dtaHashMap = dtaHashMap;
	}

	public ConcurrentHashMap<String, ALA> getAlaHashMap() {
		return alaHashMap;
	}

	public void setAlaHashMap(ConcurrentHashMap<String, ALA> alaHashMap) {
		this.alaHashMap = alaHashMap;
	}

	public ConcurrentHashMap<String, FileFmt> getFileFmtHashMap() {
		return fileFmtHashMap;
	}

	public void setFileFmtHashMap(ConcurrentHashMap<String, FileFmt> fileFmtHashMap) {
		this.fileFmtHashMap = fileFmtHashMap;
	}

	public ConcurrentHashMap<String, FactoryConf> getFactoryHashMap() {
		return factoryHashMap;
	}

	public void setFactoryHashMap(ConcurrentHashMap<String, FactoryConf> factoryHashMap) {
		this.factoryHashMap = factoryHashMap;
	}

	public ConcurrentHashMap<String, Task> getTaskHashMap() {
		return taskHashMap;
	}

	public void setTaskHashMap(ConcurrentHashMap<String, Task> taskHashMap) {
		this.taskHashMap = taskHashMap;
	}

	public Project getProject() {
		// Returns the same Project instance each time, created empty at construction unless
		// replaced.
		return project;
	}

	public void setProject(Project project) {
		// Accepts null, after which getProject returns null.
		this.project = project;
	}

	public ConcurrentHashMap<String, App> getAppHashMap() {
		return appHashMap;
	}

	public void setAppHashMap(ConcurrentHashMap<String, App> appHashMap) {
		// Swaps the whole C2B mapping at once; readers holding the old map keep seeing the old
		// entries.
		this.appHashMap = appHashMap;
	}

	public ConcurrentHashMap<String, Sql> getSqlHashMap() {
		return sqlHashMap;
	}

	public void setSqlHashMap(ConcurrentHashMap<String, Sql> sqlHashMap) {
		// Same replacement semantics as the other setters.
		this.sqlHashMap = sqlHashMap;
	}

	public Map<String, String> getSvcLogic2Ala() {
		return svcLogic2Ala;
	}

	/**
	 * @return the customBeanHashMap
	 */
	public ConcurrentHashMap<String, CustomBean> getCustomBeanHashMap() {
		// Live map of custom object definitions; no key rule is shown for it.
		return customBeanHashMap;
	}

	/**
	 * @param customBeanHashMap
	 *            the customBeanHashMap to set
	 */
	public void setCustomBeanHashMap(ConcurrentHashMap<String, CustomBean> customBeanHashMap) {
		// Replaces the whole custom object map.
		this.customBeanHashMap = customBeanHashMap;
	}

	public ConcurrentHashMap<String, BaseType> getBaseTypeHashMap() {
		// Keyed by base type id.
		return baseTypeHashMap;
	}

	public void setBaseTypeHashMap(ConcurrentHashMap<String, BaseType> baseTypeHashMap) {
		this.baseTypeHashMap = baseTypeHashMap;
	}

	public ConcurrentHashMap<String, DesignTable> getDesignTableHashMap() {
		// Returns the live design table map.
		return designTableHashMap;
	}

	public void setDesignTableHashMap(ConcurrentHashMap<String, DesignTable> designTableHashMap) {
		// Last of the map setters; like the rest it keeps no copy of the map passed in.
		this.designTableHashMap = designTableHashMap;
	}

}
