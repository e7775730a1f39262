/*
 * Parses a project backup XML file into a Project structure and queues one loader object for each
 * configuration file it references. A caller runs init, which reads the document and then calls
 * loadData. loadData walks the root attributes, then PubDtaTab, InPointTab, OutPointTab and
 * AppTab, with each app's SubAppTab, DtaTab and its own in/out points. At each step addLoadXml
 * resolves the "file:/" prefix against etcParePath and picks a loader class from the attribute
 * name. dtaHashMap and alaHashMap collect names during the walk so that repeated names raise
 * BaseException "13323".
 */
package com.seltaza.starring.respool.xml;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.Project;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.app.App;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.util.StringTool;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

/**
 * 工程信息加载类，完成对工程信息备份文件（Project.bak）的加载和解析工作。
 * 
 */
public class LoadProjectBak extends LoadFileXML implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 事务。
	 */
	private DTA dta = null;

	/**
	 * 需要装入的xml文件列表。
	 */
	private List<LoadXMLInterface> loadXMLList = new ArrayList<LoadXMLInterface>();

	/**
	 * 工程数据结构体
	 */
	private Project projectStruct;

	/**
	 * 应用数据映射表（应用名＋应用结构）。
	 */
	private ConcurrentHashMap<String, App> appHashMap = new ConcurrentHashMap<String, App>();

	/**
	 * 事务数据映射表（事务名＋事务结构）
	 */
	private ConcurrentHashMap<String, DTA> dtaHashMap = new ConcurrentHashMap<String, DTA>();

	/**
	 * 功能数据映射表（功能名＋功能结构）
	 */
	private ConcurrentHashMap<String, ALA> alaHashMap = new ConcurrentHashMap<String, ALA>();

	/**
	 * etc目录的父目录
	 */
	private String etcParePath;

	/**
	 * 类构造器，指定工程备份文件路径。
	 */
	public LoadProjectBak(String bakpath, ResPool resPool) {

		// pathfile and resPool are inherited fields; pathfile must be set before the File is built
		// from it.
		pathfile = bakpath;
		// For a path such as /opt/app/etc/Project.bak, the parent is /opt/app/etc and its parent,
		// /opt/app, becomes etcParePath. If the path has no parent, getParentFile() returns null
		// and the next line throws. If the parent has no parent of its own, etcParePath is left
		// null.
		File proFile = new File(pathfile);
		// 工程管理文件Project.bak所在目录上一层目录是所有相关文件目录
		etcParePath = proFile.getParentFile().getParent();
		// The same resPool is handed to every loader object that addLoadXml creates.
		this.resPool = resPool;
	}

	/**
	 * 获得映射目标（工程）。
	 * 
	 * @return 指定内存的工程映射结构指针。
	 */
	 public Project getProjectStruct() {
	 // Stays null until loadData has run, and each loadData call replaces it with a new Project.
	 return projectStruct;
	 }

	/**
	 * 获得需装入的xml文件列表。
	 * 
	 * @return 需装入文件列表。
	 */
	public List getLoadXMLList() {
		// Returns the live list, not a copy, so its entries follow the order in which loadData
		// called addLoadXml, starting with the root's Desensitization and DataDict.
		return loadXMLList;
	}

	/**
	 * 清空已加载的列表。
	 */
	public void clearLoadXMLList() {
		// Assigns a new list instead of clearing the old one, so a list that getLoadXMLList
		// returned earlier keeps its entries.
		this.loadXMLList = new ArrayList<LoadXMLInterface>();
	}

	/**
	 * 获取所有事务。
	 * 
	 * @return dtaHashMap
	 */
	public ConcurrentHashMap<String, DTA> getDtaHashMap() {
		// Returns the live map, which loadData fills with public transactions, in-points,
		// out-points and business transactions under their Name attributes.
		return dtaHashMap;
	}

	/**
	 * 获得版本号。
	 * 
	 * @return 版本号。
	 */
	public String getVersion() {
		// Reads and parses the file again on each call and replaces the document held in doc, so
		// it works without init having run.
		LoadXmlFile(getPathfile());
		Element project = doc.getRootElement();
		return getAttributeValue(project, "Version");
	}

	/**
	 * 加载工程信息（一次加载）。
	 */
	public void init() {
		// The document must be parsed first, because loadData reads its root from doc.
		LoadXmlFile(getPathfile());
		loadData();
		// 去掉文件名“Project.bak”，得到该文件所在路径。
		etcParePath = StringTool.replace(pathfile, "Project.bak", "");
		return;
	}

	/**
	 * 解析工程文件信息的内容,并将装入数据保存在proj结构中。
	 */
	public void loadData() {
		// 申请一项目数据结构
		projectStruct = new Project();
		Element project = doc.getRootElement();
		// 文件版本申明
		String version = getAttributeValue(project, "Version");
		// The same Version value is set again further down, after all root-level files are queued.
		projectStruct.setVersion(version);
		// 数据装载表的解析
		String errMsg;
		String springFile;
		// 脱敏文件。
		addLoadXml(project, "Desensitization");
		// 数据字典文件
		addLoadXml(project, "DataDict");
		// 错误语定义文件
		errMsg = getAttributeValue(project, "ErrorMsg");
		// 将原路径根路径set为相对路径，不被替换
		projectStruct.addFile("ErrorMsg", errMsg);
		// The raw attribute, with "file:/" still in it, was recorded in the file map on the line
		// above. Only the resolved path goes into setErrorMsg, and this file is not queued in
		// loadXMLList.
		errMsg = StringTool.replace(errMsg, "file:/", etcParePath);
		projectStruct.setErrorMsg(errMsg);
		// 枚举文件
		addLoadXml(project, "EnumTab");
		// 数据元素文件
		addLoadXml(project, "DataElem");
		// 获取自定义类后缀文件Bean名称
		springFile = getAttributeValue(project, "Bean");
		// Unlike the other root file attributes, Bean is recorded in the file map only when it is
		// non-empty. It is then queued as a CustomBeanXML loader, and its resolved path is added
		// to the project's spring files.
		if (!StringTool.isNullOrEmpty(springFile)) {
			// 将原路径根路径set为相对路径，不被替换
			projectStruct.addFile("Bean", springFile);
			// Bean文件定义文件
			addLoadXml(project, "Bean");
			springFile = StringTool.replace(springFile, "file:/", etcParePath);
			projectStruct.addSpringFile(springFile);
		}
		// 签名因子文件
		addLoadXml(project, "Sign");
		// 通用报文数据格式文件
		addLoadXml(project, "Format");
		// 文件类型格式文件类型定义文件
		addLoadXml(project, "FileFmt");
		// 基本类型数据文件
		addLoadXml(project, "BaseType");

		// 将配置文件名称存入结构
		projectStruct.setSourceFile(pathfile);
		// 文件版本申明
		projectStruct.setVersion(getAttributeValue(project, "Version"));
		// 通用文件映射路径
		projectStruct.addFile("Desensitization",
				getAttributeValue(project, "Desensitization"));
		// These entries store the raw attribute values with the "file:/" prefix intact. They are
		// recorded whether or not addLoadXml queued a loader, which it skips when the value is
		// empty.
		projectStruct.addFile("DataDict", getAttributeValue(project, "DataDict"));
		projectStruct.addFile("EnumTab", getAttributeValue(project, "EnumTab"));
		projectStruct
				.addFile("DataElem", getAttributeValue(project, "DataElem"));
		projectStruct
				.addFile("BaseType", getAttributeValue(project, "BaseType"));
		projectStruct.addFile("FileFmt", getAttributeValue(project, "FileFmt"));
		projectStruct.addFile("Format", getAttributeValue(project, "Format"));
		projectStruct.addFile("Sign", getAttributeValue(project, "Sign"));

		// 公共事务表的解析
		Element pubDtaTab = getSubNodeElement(project, "PubDtaTab");
		// PubDtaTab is used directly with no presence check, unlike the optional tables below.
		// Each PubDta child becomes one DTA, and its attributes name the files to queue.
		Iterator<?> itera = pubDtaTab.elementIterator("PubDta");
		while (itera.hasNext()) {
			Element node = (Element) itera.next();
			String name = getAttributeValue(node, "Name");
			// The field this.dta is reused on each pass, so after the loop it holds the last
			// public transaction.
			this.dta = new DTA();
			// 事务元素定义文件
			addLoadXml(node, "DtaParm");
			addLoadXml(node, "DataElem");
			// 数据对应表文件(公共事务)
			addLoadXml(node, "DataMap");
			addLoadXml(node, "Sign");
			addLoadXml(node, "Format");
			addLoadXml(node, "Service");
			addLoadXml(node, "Route");
			addLoadXml(node, "FileFmt");
			addLoadXml(node, "Service");
			addLoadXml(node, "Route");
			// 格式文件定义文件
			addLoadXml(node, "Form");
			// 事务服务依赖表文件(公共事务)
			addLoadXml(node, "SvcDepend");
			// 将公共事务结构写入临时事务映射表
			dtaHashMap.put(name, dta);

			// 获取自定义类后缀文件Bean名称
			springFile = getAttributeValue(node, "Bean");
			// Both Bean and Spring values of a public transaction end up in the project's spring
			// file list after "file:/" is resolved. Their raw values go into the transaction's own
			// file map.
			if (!StringTool.isNullOrEmpty(springFile)) {
				dta.addFile("Bean", springFile);
				springFile = StringTool.replace(springFile, "file:/", etcParePath);
				projectStruct.addSpringFile(springFile);
			}
			// 获取Spring文件名称
			springFile = getAttributeValue(node, "Spring");
			if (!StringTool.isNullOrEmpty(springFile)) {
				dta.addFile("Spring", springFile);
				springFile = StringTool.replace(springFile, "file:/", etcParePath);
				projectStruct.addSpringFile(springFile);
			}

			// Raw values are stored here as well, and an empty or missing attribute is still
			// recorded.
			dta.addFile("DtaParm", getAttributeValue(node, "DtaParm"));
			dta.addFile("DataElem", getAttributeValue(node, "DataElem"));
			dta.addFile("DataMap", getAttributeValue(node, "DataMap"));
			dta.addFile("Sign", getAttributeValue(node, "Sign"));
			dta.addFile("Format", getAttributeValue(node, "Format"));
			dta.addFile("Service", getAttributeValue(node, "Service"));
			dta.addFile("Route", getAttributeValue(node, "Route"));
			dta.addFile("Form", getAttributeValue(node, "Form"));
			dta.addFile("SvcDepend", getAttributeValue(node, "SvcDepend"));

			// Bean文件定义文件
			addLoadXml(node, "Bean");
			// Public transactions go into dtaHashMap with no duplicate check, so a repeated PubDta
			// name replaces the earlier map entry. The in-point, out-point and business
			// transaction sections check their names against these entries.
			projectStruct.addDta(name, dta);
		}

		// 入口点附属表
		Iterator iter = project.elementIterator("InPointTab");
		if (iter.hasNext()) {
			Element inPointTab = getSubNodeElement(project, "InPointTab");
			Iterator<?> iterInPoint = inPointTab.elementIterator("InPoint");
			while (iterInPoint.hasNext()) {
				Element node = (Element) iterInPoint.next();
				String name = getAttributeValue(node, "Name");
				// 入口点的结构也是事务结构
				DTA dta = new DTA();
				// 数据元素文件
				addLoadXml(node, "DataElem");
				// 入口事务文件
				addLoadXml(node, "InDta");
				// 入口服务文件
				addLoadXml(node, "InService");
				// A name already used by any transaction or point stops the whole load. Loaders
				// queued so far and map entries already stored are kept.
				if (dtaHashMap.containsKey(name)) {
					throw new BaseException("13323", new Object[] { pathfile,
							node.getName(), "Name", name });
				} else {
					dtaHashMap.put(name, dta);
					// 获取Spring文件名称
					springFile = getAttributeValue(node, "Spring");
					if (!StringTool.isNullOrEmpty(springFile)) {
						dta.addFile("Spring", springFile);
						springFile = StringTool.replace(springFile, "file:/", etcParePath);
						projectStruct.addSpringFile(springFile);
						// Only in-points and out-points that declare a Spring file also record
						// their name as a bean name.
						projectStruct.addBeanName(name);
					}

					// The consType marks this DTA as an in-point; out-points get
					// DTAPARM_CONSTYPE_OUTPOINT below.
					dta.setConsType(SystemParameter.DTAPARM_CONSTYPE_INPOINT);
					dta.setDtaName(name);
					dta.setDtaDesc(getAttributeValue(node, "Desc"));
					dta.addFile("InDta", getAttributeValue(node, "InDta"));
					dta.addFile("InService", getAttributeValue(node, "InService"));
					dta.addFile("DataElem", getAttributeValue(node, "DataElem"));
					projectStruct.addDta(name, dta);
				}
			}
		}

		// 出口点附属表
		iter = project.elementIterator("OutPointTab");
		if (iter.hasNext()) {
			Element outPointTab = getSubNodeElement(project, "OutPointTab");
			Iterator<?> iterOutPoint = outPointTab.elementIterator("OutPoint");
			while (iterOutPoint.hasNext()) {
				Element node = (Element) iterOutPoint.next();
				String name = getAttributeValue(node, "Name");
				// 出口点的结构也是事务结构
				DTA dta = new DTA();
				// 数据元素文件
				addLoadXml(node, "DataElem");
				// 出口事务文件
				addLoadXml(node, "OutDta");
				// 服务文件
				addLoadXml(node, "Service");
				// 出口服务文件
				addLoadXml(node, "OutService");
				// Out-point names share dtaHashMap with public transactions and in-points, so all
				// of these names must be unique together.
				if (dtaHashMap.containsKey(name)) {
					throw new BaseException("13323", new Object[] { pathfile,
							node.getName(), "Name", name });
				} else {
					dtaHashMap.put(name, dta);
					// 获取Spring文件名称
					springFile = getAttributeValue(node, "Spring");
					if (!StringTool.isNullOrEmpty(springFile)) {
						dta.addFile("Spring", springFile);
						springFile = StringTool.replace(springFile, "file:/", etcParePath);
						projectStruct.addSpringFile(springFile);
						projectStruct.addBeanName(name);
					}

					dta.setDtaName(name);
					dta.setDtaDesc(getAttributeValue(node, "Desc"));
					dta.setConsType(SystemParameter.DTAPARM_CONSTYPE_OUTPOINT);
					dta.addFile("OutDta", getAttributeValue(node, "OutDta"));
					dta.addFile("DataElem", getAttributeValue(node, "DataElem"));
					dta.addFile("Service", getAttributeValue(node, "Service"));
					dta.addFile("OutService", getAttributeValue(node, "OutService"));

					projectStruct.addDta(name, dta);
				}
			}
		}

		// 应用节点管理表的解析
		iter = project.elementIterator("AppTab");
		// Each App child produces one App, its sub-apps (ALA), and, for apps other than PubApp,
		// its business transactions and app-level points.
		if (iter.hasNext()) {
			Element appTab = getSubNodeElement(project, "AppTab");
			Iterator<?> iterAla = appTab.elementIterator("App");
			int j = 0;
			while (iterAla.hasNext()) {
				Element node = (Element) iterAla.next();
				// 数据字典
				addLoadXml(node, "DataDict");
				// 枚举文件
				addLoadXml(node, "EnumTab");
				// 文件定义文件
				addLoadXml(node, "FileFmt");
				// 签名因子文件
				addLoadXml(node, "Sign");
				// 数据格式文件
				addLoadXml(node, "Format");

				// 数据元素文件
				addLoadXml(node, "DataElem");
				// 格式文件定义文件
				addLoadXml(node, "Form");
				// 计划任务表文件(应用成员)
				addLoadXml(node, "TaskTab");
				// 公共缓存参数文件
				addLoadXml(node, "DataCache");
				// Sql语句文件
				addLoadXml(node, "Sql");
				// Mapper文件
				String mapperFile = getAttributeValue(node, "Mapper");
				// Mapper is handed to parseMappingList as the raw attribute together with
				// etcParePath and projectStruct. It is not routed through addLoadXml, which has no
				// Mapper branch.
				parseMappingList(mapperFile, etcParePath, projectStruct);
				
				// 应用结构体定义开始.源自app明细列表
				App app = new App();
				String appName = getAttributeValue(node, "Name");
				String svcPreProc = getSubNodeValue(node, "SvcPreProc");
				String svcSuccProc = getSubNodeValue(node, "SvcSuccProc");
				String svcLostProc = getSubNodeValue(node, "SvcLostProc");
				String svcTermEnd = getSubNodeValue(node, "SvcTermEnd");
				app.setName(appName);
				app.setSvcPreProc(svcPreProc);
				app.setSvcSuccProc(svcSuccProc);
				app.setSvcLostProc(svcLostProc);
				app.setSvcTermEnd(svcTermEnd);
				// appHashMap has no duplicate check, so a repeated app name replaces the earlier
				// entry here.
				appHashMap.put(appName, app);

				// 获取自定义类后缀文件名称
				springFile = getAttributeValue(node, "Bean");
				if (!StringTool.isNullOrEmpty(springFile)) {
					// 将原路径根路径set为相对路径，不被替换
					app.addFile("Bean", springFile);
					springFile = StringTool.replace(springFile, "file:/", etcParePath);
					projectStruct.addSpringFile(springFile);
				}

				// 将字符型节点作为文件处理，组成结构
				app.addFile("DataDict", getAttributeValue(node, "DataDict"));
				app.addFile("EnumTab", getAttributeValue(node, "EnumTab"));
				app.addFile("FileFmt", getAttributeValue(node, "FileFmt"));
				app.addFile("Sign", getAttributeValue(node, "Sign"));
				app.addFile("Format", getAttributeValue(node, "Format"));
				app.addFile("DataElem", getAttributeValue(node, "DataElem"));
				app.addFile("Form", getAttributeValue(node, "Form"));
				app.addFile("TaskTab", getAttributeValue(node, "TaskTab"));
				app.addFile("DataCache", getAttributeValue(node, "DataCache"));
				app.addFile("Sql", getAttributeValue(node, "Sql"));
				// Raw attribute values are recorded in the app's file map, including empty ones,
				// for the same names that were queued above.
				app.addFile("Mapper", getAttributeValue(node, "Mapper"));

				// Bean文件定义文件
				addLoadXml(node, "Bean");
				projectStruct.addApp(appName, app);

				// 查找功能子节点
				Element subAppTab = getSubNodeElement(node, "SubAppTab");
				// SubAppTab is used without a presence check, so each App element is expected to
				// contain one.
				Iterator<?> subItera = subAppTab.elementIterator("SubApp");
				while (subItera.hasNext()) {
					Element subNode = (Element) subItera.next();
					// 获取name属性值
					String subName = getAttributeValue(subNode, "Name");
					// 树节点申请一个组件结构
					ALA ala = new ALA(appName);
					// 装入功能参数定义文件
					addLoadXml(subNode, "AlaParm");
					// 文件定义文件
					addLoadXml(subNode, "FileFmt");
					// 签名因子文件
					addLoadXml(subNode, "Sign");
					// 数据格式文件
					addLoadXml(subNode, "Format");
					// 数据元素文件
					addLoadXml(subNode, "DataElem");
					// 装入 格式文件定义文件
					addLoadXml(subNode, "Form");
					// 数据对应表文件
					addLoadXml(subNode, "DataMap");

					// 装入 逻辑
					addLoadXml(subNode, "Logic");
					// 依赖表文件
					addLoadXml(subNode, "SvcDepend");

					// alaHashMap is shared by all apps, so a sub-app name must be unique across
					// the whole project, not just within its app.
					if (alaHashMap.containsKey(subName)) {
						throw new BaseException("13323", new Object[] {
								pathfile, subNode.getName(), "Name", subName });
					} else {// 将组件加入映射表
						alaHashMap.put(subName, ala);
						// 获取自定义类后缀文件Bean名称
						springFile = getAttributeValue(subNode, "Bean");
						if (!StringTool.isNullOrEmpty(springFile)) {
							// 将原路径根路径set为相对路径，不被替换
							ala.addFile("Bean", springFile);
							springFile = StringTool.replace(springFile, "file:/", etcParePath);
							projectStruct.addSpringFile(springFile);
						}

						ala.setAlaName(subName);
						ala.setAlaDesc(getAttributeValue(subNode, "Desc"));

						ala.addFile("AlaParm", getAttributeValue(subNode, "AlaParm"));
						ala.addFile("FileFmt", getAttributeValue(subNode, "FileFmt"));
						ala.addFile("Sign", getAttributeValue(subNode, "Sign"));
						ala.addFile("Format", getAttributeValue(subNode, "Format"));
						ala.addFile("DataElem", getAttributeValue(subNode, "DataElem"));
						ala.addFile("Form", getAttributeValue(subNode, "Form"));
						ala.addFile("DataMap", getAttributeValue(subNode, "DataMap"));

						ala.addFile("Logic", getAttributeValue(subNode, "Logic"));
						// 依赖表文件
						ala.addFile("SvcDepend",
								getAttributeValue(subNode, "SvcDepend"));

						// Bean文件定义文件
						addLoadXml(subNode, "Bean");
						// 将组件加入应用表
						app.addAla(subName, ala);
					}
				}
				// The app named "PubApp" stops after its sub-apps; its DtaTab and app-level in/out
				// points are not read.
				if (!appName.equals("PubApp")) {
					// 事务文件：加载业务事务、公共事务入口文件（InDta、OutDta）
					// 查找事务子节点
					Element dtaTab = getSubNodeElement(node, "DtaTab");
					// 业务事务
					Iterator<?> dtaItera = dtaTab.elementIterator("Dta");
					while (dtaItera.hasNext()) {
						Element priDtaNode = (Element) dtaItera.next();
						String priDtaName = getAttributeValue(priDtaNode, "Name");
						// 事务元素申明结构体
						DTA priDta = new DTA();
						// 事务元素定义文件
						addLoadXml(priDtaNode, "DtaParm");
						addLoadXml(priDtaNode, "Sign");
						addLoadXml(priDtaNode, "Format");
						addLoadXml(priDtaNode, "Service");
						addLoadXml(priDtaNode, "Route");
						// 数据对应表文件(业务事务)
						addLoadXml(priDtaNode, "DataMap");
						// 事务服务依赖表文件(业务事务)
						addLoadXml(priDtaNode, "SvcDepend");
						// 检查是否存在本名，存在则报错，不存在则填入
						if (dtaHashMap.containsKey(priDtaName)) {
							// Business transaction names are checked against the same dtaHashMap,
							// so they cannot repeat any public transaction, project point or
							// earlier business transaction, even one in another app.
							throw new BaseException("13323", new Object[] {
									pathfile, priDtaNode.getName(), "Name",
									priDtaName });
						} else {
							// 原表中不存在本名
							dtaHashMap.put(priDtaName, priDta);
							priDta.setDtaName(priDtaName);
							priDta.setDtaDesc(getAttributeValue(priDtaNode,"Desc"));
							priDta.addFile("DtaParm",getAttributeValue(priDtaNode, "DtaParm"));
							priDta.addFile("Sign",getAttributeValue(priDtaNode, "Sign"));
							priDta.addFile("Format",getAttributeValue(priDtaNode, "Format"));
							priDta.addFile("Service",getAttributeValue(priDtaNode, "Service"));
							priDta.addFile("Route",getAttributeValue(priDtaNode, "Route"));
							priDta.addFile("DataMap",getAttributeValue(priDtaNode, "DataMap"));
							priDta.addFile("SvcDepend",getAttributeValue(priDtaNode, "SvcDepend"));
							app.addDta(priDtaName, priDta);
						}
					}

					// 应用事务: 应用事务的入口出口信息，如下:
					// 查找入口点附属表子节点
					Element inPointTab = node.element("InPointTab");
					// dom4j's element(name) returns null when the child is absent, so app-level
					// in-point and out-point tables are optional.
					if (null != inPointTab) {
						// 入口点
						Iterator iterInPoint = inPointTab
								.elementIterator("InPoint");
						while (iterInPoint.hasNext()) {
							Element inPoint = (Element) iterInPoint.next();
							String name = getAttributeValue(inPoint, "Name");
							// 事务元素申明结构体
							DTA dta = new DTA();
							// 数据元素文件
							addLoadXml(inPoint, "DataElem");
							// 入口事务文件
							addLoadXml(inPoint, "InDta");
							// 入口服务文件
							addLoadXml(inPoint, "InService");

							// 检查是否存在本名，存在则报错，不存在则填入
							if (dtaHashMap.containsKey(name)) {
								throw new BaseException("13323", new Object[] {
										pathfile, inPoint.getName(), "Name",name });
							} else {
								// 原表中不存在本名
								dtaHashMap.put(name, dta);
								dta.setDtaName(name);
								dta.setDtaDesc(getAttributeValue(inPoint, "Desc"));
								dta.setConsType(SystemParameter.DTAPARM_CONSTYPE_INPOINT);
								dta.addFile("InDta",getAttributeValue(inPoint, "InDta"));
							    dta.addFile("InService",getAttributeValue(inPoint, "InService"));
								// App-level in-points are stored on the app rather than on
								// projectStruct, unlike the project-level in-points above.
								app.addDta(name, dta);
							}
						}
					}
					// 查找出口点附属表子节点
					Element outPointTab = node.element("OutPointTab");
					if (null != outPointTab) {
						// 出口点
						Iterator iterOutPoint = outPointTab.elementIterator("OutPoint");
						while (iterOutPoint.hasNext()) {
							Element outPoint = (Element) iterOutPoint.next();
							String name = getAttributeValue(outPoint, "Name");
							// 事务元素申明结构体
							DTA dta = new DTA();
							// 数据元素文件
							addLoadXml(outPoint, "DataElem");
							// 出口事务文件
							addLoadXml(outPoint, "OutDta");
							// 服务文件
							addLoadXml(outPoint, "Service");
							// 出口服务文件
							addLoadXml(outPoint, "OutService");

							// 检查是否存在本名，存在则报错，不存在则填入
							if (dtaHashMap.containsKey(name)) {
								throw new BaseException("13323", new Object[] {
										pathfile, outPoint.getName(), "Name", name });
							} else {
								// 原表中不存在本名
								dtaHashMap.put(name, dta);
								dta.setDtaName(name);
								dta.setDtaDesc(getAttributeValue(outPoint,"Desc"));
								dta.setConsType(SystemParameter.DTAPARM_CONSTYPE_OUTPOINT);
								dta.addFile("OutDta",getAttributeValue(outPoint, "OutDta"));
								dta.addFile("DataElem",getAttributeValue(outPoint, "DataElem"));
								dta.addFile("Service",getAttributeValue(outPoint, "Service"));
								dta.addFile("OutService",getAttributeValue(outPoint, "OutService"));
								// App-level out-points are likewise added to the app's own
								// transaction list.
								app.addDta(name, dta);
							}
						}
					}
				}
				j++;
			}
		}
	}

	/**
	 * 添加待加载文件名进入列表，供整体加载使用。
	 * 
	 * @param node
	 *            待查的xml树id。
	 * @param name
	 *            期望的节点名称。
	 * @throws BaseException
	 */
	public void addLoadXml(Element node, String name) throws BaseException {
		// 获取name属性值
		String subappname = getAttributeValue(node, "Name");
		// The owner name passed on is the node's own Name attribute. For root-level calls this is
		// the Name attribute of the project element.
		addLoadXml(node, name, subappname);
	}

	/**
	 * 添加待加载文件名进入列表，供整体加载使用。
	 * 
	 * @param node
	 *            待查的xml树id。
	 * @param name
	 *            期望的节点名称。
	 * @param subappname
	 *            所属名称。
	 * @throws BaseException
	 */
	public void addLoadXml(Element node, String name, String subappname)
			throws BaseException {
		// Chooses a loader class by the attribute name. "DtaParm", "InDta" and "OutDta" all map to
		// DtaParmXML. TaskTab, Sql, EnumTab, DataCache, Bean and BaseType loaders take no owner
		// name, and DesignTableXML gets no raw source path. A name with no matching branch queues
		// nothing.
		String file = new String();
		file = getAttributeValue(node, name);
		// A missing or empty attribute queues nothing, so optional file references can simply be
		// left out of the XML.
		if (file != null && !file.equals("")) {
			// The loader receives both the resolved path and the raw value. With etcParePath
			// "/opt/app", "file:/etc/a.xml" is resolved by swapping "file:/" for "/opt/app", while
			// sourceFile keeps "file:/etc/a.xml".
			String sourceFile = file;
			// 将路径前缀“file:/”替换为etc目录的父目录
			file = StringTool.replace(file, "file:/",
					etcParePath);
			// 加入相应数据的数据结构类型。
			if ("DataDict".equals(name)) {
				// 数据字典文件
				loadXMLList.add(new DataDictXML(file, subappname, resPool,
						sourceFile));
			} else if ("DataElem".equals(name)) {
				// 数据元素
				loadXMLList.add(new DataElementXML(file, subappname, resPool,
						sourceFile));
			} else if ("Format".equals(name)) {
				// 格式
				loadXMLList.add(new FormatXML(file, subappname, resPool,
						sourceFile));
			} else if ("DtaParm".equals(name)
					|| "InDta".equals(name)
					|| "OutDta".equals(name)) {
				// 事务参数
				loadXMLList.add(new DtaParmXML(file, subappname, resPool,
						sourceFile));
			} else if ("DataMap".equals(name)) {
				// 数据对应
				loadXMLList.add(new DataMapXML(file, subappname, resPool,
						sourceFile));
			} else if ("Sign".equals(name)) {
				// 签名因子
				loadXMLList.add(new SignXML(file, subappname, resPool,
						sourceFile));
			} else if ("Service".equals(name)) {
				// 服务
				loadXMLList.add(new ServiceXML(file, subappname, resPool,
						sourceFile));
			} else if ("Route".equals(name)) {
				// 路由
				loadXMLList.add(new RouteXML(file, subappname, resPool,
						sourceFile));
			} else if ("Form".equals(name)) {
				// 样式
				loadXMLList.add(new FormXML(file, subappname, resPool,
						sourceFile));
			} else if ("AlaParm".equals(name)) {
				// 组件参数
				loadXMLList.add(new AlaParmXML(file, subappname, resPool,
						sourceFile));
			} else if ("Logic".equals(name)) {
				// 服务逻辑
				loadXMLList.add(new SvcLogicXML(file, subappname, resPool,
						sourceFile));
			} else if ("FileFmt".equals(name)) {
				// 文件类型
				loadXMLList.add(new FileFmtXML(file, subappname, resPool,
						sourceFile));
			} else if ("TaskTab".equals(name)) {
				// 计划任务
				loadXMLList.add(new TaskXML(file, resPool, sourceFile));
			} else if ("Sql".equals(name)) {
				// SQL语句
				loadXMLList.add(new SqlXML(file, resPool, sourceFile));
			} else if ("SvcDepend".equals(name)) {
				// 服务依赖
				loadXMLList.add(new SvcDependXML(file, subappname, resPool,
						sourceFile));
			} else if ("EnumTab".equals(name)) {
				// 枚举映射文件
				loadXMLList.add(new EnumTabXML(file, resPool, sourceFile));
			} else if ("DataCache".equals(name)) {
				// 公共参数文件
				loadXMLList.add(new DataCacheXML(file, resPool, sourceFile));
			} else if ("Desensitization".equals(name)) {
				// 脱敏文件
				loadXMLList.add(new DesensitizationXML(file, subappname, resPool, sourceFile));
			} else if ("InService".equals(name)) {
				// 入口服务文件
				loadXMLList
						.add(new InServiceXML(file, subappname, resPool, sourceFile));
			} else if ("OutService".equals(name)) {
				// 出口服务文件
				loadXMLList.add(new OutServiceXML(file, subappname, resPool,
						sourceFile));
			} else if ("Bean".equals(name)) {
				// 自定义类
				loadXMLList.add(new CustomBeanXML(file, resPool, sourceFile));
			} else if ("BaseType".equals(name)) {
				// 装载基本数据类型文件
				loadXMLList.add(new BaseTypeXML(file, resPool, sourceFile));
			} else if ("DesignTable".equals(name)) {
				// 设计表
				loadXMLList.add(new DesignTableXML(file, subappname, resPool));
			}
		}
	}

}
