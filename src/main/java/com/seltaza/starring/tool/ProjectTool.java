package com.seltaza.starring.tool;

import com.seltaza.starring.exception.ErrMsg;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.spring.LoadSpringFile;
import com.seltaza.starring.struct.IResData;
import com.seltaza.starring.struct.Project;
import com.seltaza.starring.struct.admin.DataBase;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.ala.AlaParam;
import com.seltaza.starring.struct.basetype.BaseType;
import com.seltaza.starring.struct.bean.CustomBean;
import com.seltaza.starring.struct.data.Sql;
import com.seltaza.starring.struct.datacache.DataCache;
import com.seltaza.starring.struct.datadict.DataDict;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.datamap.DataMapInfo;
import com.seltaza.starring.struct.desensitization.Desensitization;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.enu.EnumInfo;
import com.seltaza.starring.struct.filefmt.FileFmt;
import com.seltaza.starring.struct.form.Form;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.route.Route;
import com.seltaza.starring.struct.service.InService;
import com.seltaza.starring.struct.service.OutService;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.struct.sign.Sign;
import com.seltaza.starring.struct.svcdepend.SvcDepend;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.struct.task.Task;
import com.seltaza.starring.util.FileTool;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.beans.factory.support.LookupOverride;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.beans.factory.support.ManagedProperties;
import org.springframework.beans.factory.support.MethodOverride;
import org.springframework.beans.factory.support.MethodOverrides;

/** 发布包生成器
 */
public class ProjectTool {

	/** 发布包生成方法，不指定版本
	 * @param dir 文件路径
	 */
	public void toFile(String dir) {
		// A null or empty dir falls back to the work directory. The trailing slash is added so
		// that the etc_ prefix used later becomes a subdirectory of dir instead of being glued
		// onto its last path segment.
		if (StringTool.isNullOrEmpty(dir))
			dir = SysDef.WORK_DIR;
		if (!dir.endsWith("/"))
			dir += "/";
		// Each map key is a version string in the form yyyy/MM/dd HH:mm:ss, and changeDateFormat
		// turns it into yyyyMMddHHmmss for the directory suffix. As a result, every pool held by
		// the manager gets its own output tree.
		Iterator<Entry<String, ResPool>> iter = PoolManager.getInstance().getResPoolMap().entrySet().iterator();
		while(iter.hasNext()) {
			Entry<String, ResPool> entry = iter.next();
			String version = changeDateFormat(entry.getKey());
			ResPool resPool = entry.getValue();
			createProjectFiles(dir, version, resPool);
			
		}
	}
	/** 根据指定版本，生成发布包
	 * @param dir 文件路径
	 * @param version 项目版本
	 */
	public void toFile(String dir,String version) {
		// Same directory defaulting and slash handling as the overload without a version.
		if (StringTool.isNullOrEmpty(dir))
			dir = SysDef.WORK_DIR;
		if (!dir.endsWith("/"))
			dir += "/";
		
		// The pool is looked up with the version exactly as passed in; only the reformatted value
		// is used to build output paths.
		ResPool resPool = PoolOperate.getResPoolByVersion(version);
		version = changeDateFormat(version);
		createProjectFiles(dir, version, resPool);
		
	}
	
	/**
	 * Writes every resource of one pool under dir + "etc_" + version. Mergeable resources are
	 * collected in docMap and written at the end, so the order of the type loops below only
	 * decides the order of children inside a merged file. Parameter XML, Spring files, service
	 * logic and error-message files bypass docMap and are written as soon as they are met.
	 */
	private void createProjectFiles(String dir,String version,ResPool resPool) {
		// loadSpring holds the parsed Spring bean definitions, which are needed to regenerate the
		// DTA and ALA Spring files.
		LoadSpringFile loadSpring = (LoadSpringFile) SpringUtil.getBean("loadSpring");
		
		Project project = resPool.getProject();
		String sourceFile = project.getSourceFile();
		String path = dir + "etc_" + version + sourceFile.substring(sourceFile.lastIndexOf("etc") + "etc".length());

		printFile(path, project.toXML());

		// Maps each output path to the document built up for it. mergeSimilarResources creates the
		// entry the first time a path is seen and merges into that entry on every later hit.
		Map<String, Document> docMap = new HashMap<String, Document>();

		Iterator<BaseType> baseTypeIter = resPool.getBaseTypeHashMap().values().iterator();
		while (baseTypeIter.hasNext()) {
			BaseType baseType = baseTypeIter.next();
			if (StringTool.isNullOrEmpty(baseType.getSourceFile()))
				continue;
			path = StringTool.replace(baseType.getSourceFile(), "file://etc", dir+"etc"+"_"+version);
			mergeSimilarResources(docMap,baseType,path);
		}
		Iterator<DataDict> dataDictIter = resPool.getDataDictHashMap().values().iterator();
		while (dataDictIter.hasNext()) {
			DataDict dataDict = dataDictIter.next();
			if (StringTool.isNullOrEmpty(dataDict.getSourceFile()))
				continue;
			path = StringTool.replace(dataDict.getSourceFile(), "file://etc", dir+"etc"+"_"+version);
			mergeSimilarResources(docMap,dataDict,path);
		}
		Iterator<DataElement> dataElemIter = resPool.getDataElemHashMap().values().iterator();
		while (dataElemIter.hasNext()) {
			DataElement dataElem = dataElemIter.next();
			if (StringTool.isNullOrEmpty(dataElem.getSourceFile()))
				continue;
			path = StringTool.replace(dataElem.getSourceFile(), "file://etc", dir+"etc"+"_"+version);
			mergeSimilarResources(docMap,dataElem,path);
		}
		Iterator<Format> formatIter = resPool.getFormatHashMap().values().iterator();
		while (formatIter.hasNext()) {
			Format format = formatIter.next();
			if (StringTool.isNullOrEmpty(format.getSourceFile()))
				continue;
			path = StringTool.replace(format.getSourceFile(), "file://etc", dir+"etc"+"_"+version);
			mergeSimilarResources(docMap,format,path);
		}
		Iterator<Form> formIter = resPool.getFormHashMap().values().iterator();
		while (formIter.hasNext()) {
			Form form = formIter.next();
			if (StringTool.isNullOrEmpty(form.getSourceFile()))
				continue;
			path = StringTool.replace(form.getSourceFile(), "file://etc", dir+"etc"+"_"+version);
			mergeSimilarResources(docMap,form,path);
		}
		Iterator<Sign> signIter = resPool.getSignHashMap().values().iterator();
		while (signIter.hasNext()) {
			Sign sign = signIter.next();
			if (StringTool.isNullOrEmpty(sign.getSourceFile()))
				continue;
			path = StringTool.replace(sign.getSourceFile(), "file://etc", dir+"etc"+"_"+version);
			mergeSimilarResources(docMap,sign,path);
		}
		Iterator<FileFmt> fileFmtIter = resPool.getFileFmtHashMap().values().iterator();
		while (fileFmtIter.hasNext()) {
			FileFmt fileFmt = fileFmtIter.next();
			if (StringTool.isNullOrEmpty(fileFmt.getSourceFile()))
				continue;
			path = StringTool.replace(fileFmt.getSourceFile(), "file://etc", dir+"etc"+"_"+version);
			mergeSimilarResources(docMap,fileFmt,path);
		}
		Iterator<Task> taskIter = resPool.getTaskHashMap().values().iterator();
		while (taskIter.hasNext()) {
			Task task = taskIter.next();
			if (StringTool.isNullOrEmpty(task.getSourceFile()))
				continue;
			path = StringTool.replace(task.getSourceFile(), "file://etc", dir+"etc"+"_"+version);
			mergeSimilarResources(docMap,task,path);
		}
		
		Iterator<Desensitization> desenIter = resPool.getDesensitizationHashMap().values().iterator();
		while(desenIter.hasNext()) {
			Desensitization desensitization = desenIter.next();
			if (StringTool.isNullOrEmpty(desensitization.getSourceFile()))
				continue;
			path = StringTool.replace(desensitization.getSourceFile(), "file://etc", dir+"etc"+"_"+version);
			mergeSimilarResources(docMap,desensitization,path);
		}
		
		Iterator<EnumInfo> emunIter = resPool.getEnumHashMap().values().iterator();
		while(emunIter.hasNext()) {
			EnumInfo enumInfo = emunIter.next();
			if (StringTool.isNullOrEmpty(enumInfo.getSourceFile()))
				continue;
			path = StringTool.replace(enumInfo.getSourceFile(), "file://etc", dir+"etc"+"_"+version);
			mergeSimilarResources(docMap,enumInfo,path);
		}
		
		Iterator<Sql> sqlIter = resPool.getSqlHashMap().values().iterator();
		while(sqlIter.hasNext()) {
			Sql sql = sqlIter.next();
			if (StringTool.isNullOrEmpty(sql.getSourceFile()))
				continue;
			path = StringTool.replace(sql.getSourceFile(), "file://etc", dir+"etc"+"_"+version);
			mergeSimilarResources(docMap,sql,path);
		}
		
		Iterator<DataCache> dataCacheIter = resPool.getDataCacheHashMap().values().iterator();
		while(dataCacheIter.hasNext()) {
			DataCache dataCache = dataCacheIter.next();
			if (StringTool.isNullOrEmpty(dataCache.getSourceFile()))
				continue;
			path = StringTool.replace(dataCache.getSourceFile(), "file://etc", dir+"etc"+"_"+version);
			mergeSimilarResources(docMap,dataCache,path);
		}
		
		//版本相同的每个错误信息文件各自写成一个本地文件，不合并
		Iterator<String> pvIter = ErrMsg.ERR_MSG_CUSTOM.keySet().iterator();
		// Keys of ERR_MSG_CUSTOM have the form "file|version". The version half is reformatted the
		// same way as this pool's version so the two can be compared, and only matching files are
		// written. Each file keeps its own name, appended to the ErrorMsg directory from the
		// project's file map before the prefix swap, and is never merged.
		while(pvIter.hasNext()){
			String pv = pvIter.next();
			String[] pathAndVer = StringTool.splitStr(pv, "|");
			if(version.equals(changeDateFormat(pathAndVer[1]))){
				// The header matches the one Properties.list prints. After it comes one key=value
				// line per entry, with the values written as stored and no escaping.
				StringBuffer err = new StringBuffer("-- listing properties --"+SysDef.LINE_SP);
				path = StringTool.replace(project.getFileMap().get("ErrorMsg")+"/"+pathAndVer[0], "file://etc", dir +"etc"+"_"+version);
				Iterator<String> keyIter = ErrMsg.ERR_MSG_CUSTOM.get(pv).keySet().iterator();
				while(keyIter.hasNext()){
					String key = keyIter.next();
					err.append(key).append("=").append(ErrMsg.ERR_MSG_CUSTOM.get(pv).get(key)).append(SysDef.LINE_SP);
				}
				printFile(path,err.toString());
			}
		}
		
		Iterator<CustomBean> customBeanIter = resPool.getCustomBeanHashMap().values().iterator();
		while (customBeanIter.hasNext()) {
			CustomBean customBean = customBeanIter.next();
			if (StringTool.isNullOrEmpty(customBean.getSourceFile()))
				continue;
			path = StringTool.replace(customBean.getSourceFile(), "file://etc", dir+"etc"+"_"+version);
			mergeSimilarResources(docMap,customBean,path);
		}
		
		// For each DTA, the parameter object goes to its own file first. Then the DTA's Spring
		// file is rebuilt from its bean definition. Finally its services, routes, dependencies,
		// data maps and in/out services go through the merge.
		Iterator<DTA> dtaIter = resPool.getDtaHashMap().values().iterator();
		while (dtaIter.hasNext()) {
			DTA dta = dtaIter.next();
			DtaParam dtaParm = dta.getDtaParm();
			if(!StringTool.isNullOrEmpty(dtaParm.getSourceFile())){
				path = StringTool.replace(dtaParm.getSourceFile(), "file://etc", dir+"etc"+"_"+version);
				// Written directly rather than merged, so the file holds exactly this parameter
				// object's XML.
				printFile(path,dtaParm.toXML());
			}
			// If loadSpring has no definition for the name, printSpringFile receives null and
			// writes nothing.
			BeanDefinition definition = loadSpring.getBeanDefinition(dta.getDtaName());
			//生成DTA的Spring文件
			printSpringFile(definition, dta.getDtaName(), dir+"etc"+"_"+version);
			Iterator<String> svrNameIter = dta.getSrvHashMap().keySet().iterator();
			while(svrNameIter.hasNext()) {
				String svrname = svrNameIter.next();
				Service service = dta.getSrvHashMap().get(svrname);
				if (StringTool.isNullOrEmpty(service.getSourceFile()))
					continue;
				path = StringTool.replace(service.getSourceFile(), "file://etc", dir+"etc"+"_"+version);
				mergeSimilarResources(docMap, service, path);
			}
			// Request and response routes follow the same path rule; when both come from one file,
			// their rules end up in a single RuleTab.
			Iterator<Route> reqRouteIter = dta.getReqRouteList().iterator();
			while(reqRouteIter.hasNext()){
				Route route = reqRouteIter.next();
				if (StringTool.isNullOrEmpty(route.getSourceFile()))
					continue;
				path = StringTool.replace(route.getSourceFile(), "file://etc", dir+"etc"+"_"+version);
				mergeSimilarResources(docMap, route, path);
			}
			Iterator<Route> rspRouteIter = dta.getRspRouteList().iterator();
			while(rspRouteIter.hasNext()){
				Route route = rspRouteIter.next();
				if (StringTool.isNullOrEmpty(route.getSourceFile()))
					continue;
				path = StringTool.replace(route.getSourceFile(), "file://etc", dir+"etc"+"_"+version);
				mergeSimilarResources(docMap, route, path);
			}
			Iterator<SvcDepend> svcDependIter = dta.getSvcDependMap().values().iterator();
			while(svcDependIter.hasNext()){
				SvcDepend svcDepend = svcDependIter.next();
				if (StringTool.isNullOrEmpty(svcDepend.getSourceFile()))
					continue;
				path = StringTool.replace(svcDepend.getSourceFile(), "file://etc", dir+"etc"+"_"+version);
				mergeSimilarResources(docMap, svcDepend, path);
			}
			Iterator<DataMapInfo> dataMapIter = dta.getDataMapTable().values().iterator();
			while(dataMapIter.hasNext()){
				DataMapInfo dataMapInfo = dataMapIter.next();
				if (StringTool.isNullOrEmpty(dataMapInfo.getSourceFile()))
					continue;
				path = StringTool.replace(dataMapInfo.getSourceFile(), "file://etc", dir+"etc"+"_"+version);
				mergeSimilarResources(docMap, dataMapInfo, path);
			}
			Iterator<InService> inServIter = dta.getInServiceMap().values().iterator();
			while(inServIter.hasNext()){
				InService inServ = inServIter.next();
				if (StringTool.isNullOrEmpty(inServ.getSourceFile()))
					continue;
				path = StringTool.replace(inServ.getSourceFile(), "file://etc", dir+"etc"+"_"+version);
				mergeSimilarResources(docMap, inServ, path);
			}
			Iterator<OutService> outServIter = dta.getOutServiceMap().values().iterator();
			while(outServIter.hasNext()){
				OutService outServ = outServIter.next();
				if (StringTool.isNullOrEmpty(outServ.getSourceFile()))
					continue;
				path = StringTool.replace(outServ.getSourceFile(), "file://etc", dir+"etc"+"_"+version);
				mergeSimilarResources(docMap, outServ, path);
			}
		}
		// ALAs are handled like DTAs, except that they have no services or routes and their
		// service logic is written file by file.
		Iterator<ALA> alaIter = resPool.getAlaHashMap().values().iterator();
		while (alaIter.hasNext()) {
			ALA ala = alaIter.next();
			AlaParam alaParam = ala.getAlaParam();
			if(!StringTool.isNullOrEmpty(alaParam.getSourceFile())){
				path = StringTool.replace(alaParam.getSourceFile(), "file://etc", dir+"etc"+"_"+version);
				printFile(path,alaParam.toXML());
			}
			BeanDefinition definition = loadSpring.getBeanDefinition(ala.getAlaName());
			//生成Ala的Spring文件
			printSpringFile(definition, ala.getAlaName(), dir+"etc"+"_"+version);
			Iterator<SvcDepend> svcDependIter = ala.getSvcDependMap().values().iterator();
			while(svcDependIter.hasNext()){
				SvcDepend svcDepend = svcDependIter.next();
				if (StringTool.isNullOrEmpty(svcDepend.getSourceFile()))
					continue;
				path = StringTool.replace(svcDepend.getSourceFile(), "file://etc", dir+"etc"+"_"+version);
				mergeSimilarResources(docMap, svcDepend, path);
			}
			Iterator<DataMapInfo> dataMapIter = ala.getDataMapTable().values().iterator();
			while(dataMapIter.hasNext()){
				DataMapInfo dataMapInfo = dataMapIter.next();
				if (StringTool.isNullOrEmpty(dataMapInfo.getSourceFile()))
					continue;
				path = StringTool.replace(dataMapInfo.getSourceFile(), "file://etc", dir+"etc"+"_"+version);
				mergeSimilarResources(docMap, dataMapInfo, path);
			}
			
			// Collects the names of this ALA's written logic files, one per line, for a Logic.txt
			// index.
			StringBuffer logicNames = new StringBuffer();
			Iterator<String> svcLogicNameIter = ala.getSvcLogicHashMap().keySet().iterator();
			while(svcLogicNameIter.hasNext()){
				String svcLogicName = svcLogicNameIter.next();
				SvcLogic svcLogic = ala.getSvcLogicHashMap().get(svcLogicName);
				if(StringTool.isNullOrEmpty(svcLogic.getSourceFile()))
					continue;
				// For service logic the mapped source path is a directory: each logic is written
				// to <directory>/<name>.xml and is never merged.
				path = StringTool.replace(svcLogic.getSourceFile(), "file://etc", dir+"etc"+"_"+version);
				logicNames.append(svcLogicName).append(SysDef.LINE_SP);
				printFile(path+File.separator+svcLogicName+".xml",svcLogic.toXML());
			}
			// Logic.txt goes into the directory of the last logic that was written, because path
			// still holds that value. An ALA whose logic entries all lack a source file gets no
			// index.
			if(logicNames.length()>0){
				printFile(path+"/Logic.txt",logicNames.toString());
			}
		}
		
		// Merged documents are written last. docToXML clears each document after serialising it,
		// so docMap's documents are empty once this loop is done.
		Iterator<String> pathIter = docMap.keySet().iterator();
		while(pathIter.hasNext()){
			path = pathIter.next();
			printFile(path,docToXML(docMap.get(path)));
		}
		
	}
	
	/**
	 * Parses the resource's XML and either stores it as the document for path or folds its
	 * elements into the document already stored there. How it folds depends on the root name of
	 * the stored document: SvcDependTab merges by SrcSvcName, RouteTab appends into RuleTab, beans
	 * appends bean children, and anything else appends all children of the incoming root. A parse
	 * error or a missing expected element is printed to the exception log, and that resource is
	 * left out.
	 */
	private void mergeSimilarResources(Map<String, Document> docMap, IResData data,String path) {
		Document sDoc = null;
		try {
			sDoc = DocumentHelper.parseText(data.toXML());
			if(docMap.containsKey(path)){
				Element root = docMap.get(path).getRootElement();
				Element sRoot = sDoc.getRootElement();
				// The incoming dependency document is read as holding one SvcDepend. If a stored
				// SvcDepend has the same SrcSvcName, only the first Item of the incoming ItemList
				// is copied into it; otherwise the whole incoming SvcDepend is appended to the
				// table.
				if("SvcDependTab".equals(root.getName())){
					Element sSvcD = sRoot.element("SvcDepend");
					String value = sSvcD.attributeValue("SrcSvcName");
					Iterator<?> svcDependIter = root.elementIterator("SvcDepend");
					while(svcDependIter.hasNext()){
						Object next = svcDependIter.next();
						if(next instanceof Element){
							Element elem = (Element)next;
							String srvSvcName = elem.attributeValue("SrcSvcName");
							if(srvSvcName.equals(value)){
								Element sItem = sSvcD.element("ItemList").element("Item");
								elem.element("ItemList").add((Element)sItem.clone());
								return;
							}
						}
					}
					root.add((Element)sSvcD.clone());
					return;
				}else if("RouteTab".equals(root.getName())){
					// Route files keep their rules inside RuleTab. Every incoming rule element is
					// appended there, and RecNum is reset to the element count of RuleTab: 2
					// stored rules plus 3 incoming rules give RecNum="5".
					Element ruleTab = root.element("RuleTab");
					Element sRuleTab = sRoot.element("RuleTab");
					Iterator<?> iter = sRuleTab.elementIterator();
					while(iter.hasNext()){
						Object next = iter.next();
						if(next instanceof Element){
							((Element)next).clone();
							ruleTab.add((Element)((Element)next).clone());
						}
					}
					ruleTab.addAttribute("RecNum", ruleTab.elements().size()+"");
				}else if("beans".equals(root.getName())){
					Iterator<?> iter = sRoot.elementIterator();
					while(iter.hasNext()){
						Object next = iter.next();
						if(next instanceof Element){
							((Element)next).clone();
							root.add((Element)((Element)next).clone());
						}
					}
				}else{
					// Generic case: after the append, RecNum on the root becomes the count of all
					// its child elements, so 4 stored records plus 1 incoming record give
					// RecNum="5".
					Iterator<?> iter = sRoot.elementIterator();
					while(iter.hasNext()){
						Object next = iter.next();
						if(next instanceof Element){
							((Element)next).clone();
							root.add((Element)((Element)next).clone());
						}
					}
					root.addAttribute("RecNum", root.elements().size()+"");
				}
			}else{
				// A clone is stored because the finally block clears sDoc; storing sDoc itself
				// would leave an empty document in the map.
				docMap.put(path, (Document)sDoc.clone());
			}
				
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
		}finally{
			if(sDoc != null){
				sDoc.clearContent();
			}
		}
	}

	/**
	 * Reformats a version from yyyy/MM/dd HH:mm:ss to yyyyMMddHHmmss. New formatter instances are
	 * made on every call, so no formatter state is shared between callers. On a parse error the
	 * trace is logged and an empty string is returned; the caller's directory then becomes plain
	 * "etc_", and the error-message version test compares against that empty result.
	 */
	private String changeDateFormat(String sDate) {
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss");
		String format = "";
		try {
			format = sdf2.format(sdf1.parse(sDate));
		} catch (ParseException e) {
			e.printStackTrace(BaseLog.getExpOut());
		}
		return format;

	}
	
	/**
	 * Writes value plus one line separator to path, replacing any earlier content. Because the
	 * method is synchronized, writes made through the same ProjectTool instance never interleave.
	 * If the stream cannot be opened, nothing is written and the caller is not told.
	 */
	private synchronized void printFile(String path,String value){
		PrintStream print = null;
		try {
			print = createPrintStream(path);
			if (print == null)
				return;
			StringBuffer buf = new StringBuffer(value);
			buf.append(SysDef.LINE_SP);
			print.print(buf.toString());
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
		} finally {
			if (print != null) {
				print.flush();
				print.close();
			}
		}
	}
	
	/**
	 * Creates missing parent directories and the file, then opens it for overwrite (append false)
	 * with auto-flush. An IOException is logged and yields null, which printFile treats as "skip
	 * this file".
	 */
	private PrintStream createPrintStream(String path) {
		try {
			File file = new File(path);
			File parent = file.getParentFile();
			if (!parent.exists()) {
				parent.mkdirs();
			}
			if (!file.exists()) {
				file.createNewFile();
			}
			return new PrintStream(new FileOutputStream(file, false), true);
		} catch (IOException e) {
			e.printStackTrace(BaseLog.getExpOut());
			return null;
		}

	}
	
	/**
	 * Rebuilds the Spring XML file that defined one bean. Given a resource description such as
	 * "file [/app/etc/dta/XSpring.xml]", the text between the last "etc" and the last "]" is
	 * appended to the versioned directory, giving ".../etc_V/dta/XSpring.xml". Only targets ending
	 * in Spring.xml are written; definitions loaded from any other file are skipped.
	 */
	private void printSpringFile(BeanDefinition definition, String beanName, String path) {
		if(definition == null)
			return;
		String sourceFile = definition.getResourceDescription();
		path = path + StringTool.substr(sourceFile,sourceFile.lastIndexOf("etc")+"etc".length(),sourceFile.lastIndexOf("]"));
		if(path.endsWith("Spring.xml")){
			Document document = DocumentHelper.createDocument();
			// Unlike beanToXmlFile, the extra namespaces are declared here as ordinary attributes,
			// and the schemaLocation pairs are separated by newlines.
			Element beans = document.addElement("beans","http://www.springframework.org/schema/beans");
			beans.addAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			beans.addAttribute("xmlns:c", "http://www.springframework.org/schema/c");
			beans.addAttribute("xmlns:p", "http://www.springframework.org/schema/p");
			beans.addAttribute("xmlns:context", "http://www.springframework.org/schema/context");
			beans.addAttribute("xsi:schemaLocation", "http://www.springframework.org/schema/beans\nhttp://www.springframework.org/schema/beans/spring-beans-4.0.xsd\nhttp://www.springframework.org/schema/context\nhttp://www.springframework.org/schema/context/spring-context-4.0.xsd");
			// Only this one bean, with its inner beans, goes into the file, and printFile
			// overwrites the target. The written file therefore holds a single top-level bean even
			// if the source file had several.
			buildSubElement(definition,beans,beanName);
			try {
				OutputFormat format = OutputFormat.createPrettyPrint();
				StringWriter writer = new StringWriter();
				XMLWriter xmlwriter = new XMLWriter(writer,format);
				xmlwriter.write(document);
				printFile(path, writer.toString());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Appends a bean element for definition under the given parent and recurses for inner beans;
	 * inner beans get no id because null is passed as their name. Property values are handled by
	 * type: inner bean definitions become nested bean elements, managed lists become list
	 * elements, bean references become a ref attribute and typed strings a value attribute. Any
	 * other value type leaves an empty property element, and constructor arguments and scope are
	 * not written here.
	 */
	private void buildSubElement(BeanDefinition definition, Element property, String beanName) {
		Element bean = property.addElement("bean");
		if(!StringTool.isNullOrEmpty(beanName))
			bean.addAttribute("id", beanName);
		bean.addAttribute("class", definition.getBeanClassName());
		if(definition instanceof GenericBeanDefinition){
			GenericBeanDefinition generic = (GenericBeanDefinition)definition;
			String initMethodName = generic.getInitMethodName();
			if(!StringTool.isNullOrEmpty(initMethodName))
				bean.addAttribute("init-method", initMethodName);
			String destroyMethodName = generic.getDestroyMethodName();
			if(!StringTool.isNullOrEmpty(destroyMethodName))
				bean.addAttribute("destroy-method", destroyMethodName);
			MethodOverrides methodOverrides = generic.getMethodOverrides();
			// Only lookup-method overrides are emitted; every other kind of MethodOverride is
			// dropped.
			Iterator<MethodOverride> iter = methodOverrides.getOverrides().iterator();
			while(iter.hasNext()){
				MethodOverride methodOverride = iter.next();
				if(methodOverride instanceof LookupOverride){
					LookupOverride lookupOverride = (LookupOverride)methodOverride;
					Element lookUp = bean.addElement("lookup-method");
					lookUp.addAttribute("name", lookupOverride.getMethodName());
					lookUp.addAttribute("bean", lookupOverride.getBeanName());
				}
			}
		}
		MutablePropertyValues values = definition.getPropertyValues();
		List<PropertyValue> valueList = values.getPropertyValueList();
		for(PropertyValue value:valueList){
			Element subProp = bean.addElement("property");
			subProp.addAttribute("name", value.getName());
			Object propValue = value.getValue();
			if(propValue instanceof BeanDefinitionHolder){
				BeanDefinitionHolder holder = (BeanDefinitionHolder)propValue;
				buildSubElement(holder.getBeanDefinition(),subProp,null);
				continue;
			}else if(propValue instanceof ManagedList){
				Element list = subProp.addElement("list");
				Iterator<?> iter = ((ManagedList)propValue).iterator();
				while(iter.hasNext()){
					Object next = iter.next();
					// List entries are written as ref elements or nested beans; entries of any
					// other type, such as plain values, are skipped.
					if(next instanceof RuntimeBeanReference){
						RuntimeBeanReference reference = (RuntimeBeanReference)next;
						Element ref = list.addElement("ref");
						ref.addAttribute("bean", reference.getBeanName());
						continue;
					}else if(next instanceof BeanDefinitionHolder){
						BeanDefinitionHolder holder = (BeanDefinitionHolder)next;
						buildSubElement(holder.getBeanDefinition(),list,null);
					}
				}
				continue;
			}else if(propValue instanceof RuntimeBeanReference){
				RuntimeBeanReference reference = (RuntimeBeanReference)propValue;
				subProp.addAttribute("ref", reference.getBeanName());
				continue;
			}else if(propValue instanceof TypedStringValue){
				TypedStringValue typedStr = (TypedStringValue)propValue;
				subProp.addAttribute("value", typedStr.getValue());
				continue;
			}
		}
	}

	/**
	 * Pretty-prints doc to a string and then clears it, so the document is empty after this call.
	 * Closing a StringWriter has no effect, so its text can still be read after the close. If the
	 * write fails, the error is printed and whatever had been written up to that point is
	 * returned.
	 */
	private String docToXML(Document doc){
		OutputFormat format = OutputFormat.createPrettyPrint();
		StringWriter writer = new StringWriter();
		XMLWriter xmlwriter = new XMLWriter(writer,format);
		try {
			xmlwriter.write(doc);
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				doc.clearContent();
				writer.close();
				xmlwriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return writer.toString();
	}
	
	/**生成ESAdmin.xml文件、线程池相关文件及各数据库的数据源文件
	 * @param path 输出根目录
	 * @param version 参数版本，为空时取当前版本
	 */
	public static void ParmPoolToXMLFile(String path,String version){
		
		//路径处理
		if (StringTool.isNullOrEmpty(path)) {
			path = SysDef.WORK_DIR;
		}
		if (!path.endsWith("/")) {
			path += "/";
		}
		// Unlike the instance methods, the directory suffix here is the version with every
		// non-digit removed; input in the yyyy/MM/dd HH:mm:ss form therefore yields the same 14
		// digits that changeDateFormat produces. A null or empty version gives plain "etc_", and
		// in that case the current parameter pool is used below.
		path = path + "etc_" + (version == null ? "" : version.replaceAll("\\D", ""));
		ParmPool parmPool = null;
		if (StringTool.isNullOrEmpty(version)) {
			parmPool = PoolOperate.getCurrVerParmPool();
		}else {
			parmPool = PoolOperate.getParmPoolByVersion(version);
		}
		//生成ESAdmin文件
		ESAdmin esadmin = parmPool.getEsadmin();
		String xml = esadmin.toXML();
		
		try {
			// The ESAdmin XML may carry thread-pool attributes that are empty; each call fills
			// them from the matching executor's Spring definition. If the second call throws, the
			// result of the first is kept; if the first throws, neither result is applied.
			xml = replaceBeanValue("alaTaskExecutor", xml);
			xml = replaceBeanValue("exprServExecutor", xml);
		} catch (Exception e) {
			e.printStackTrace();
		}
		File file = new File(path + SysDef.FILE_SP + "ESAdmin.xml");
		FileTool.writeFile(file, xml);
		//生成ala线程池文件
		beanToXmlFile("alaTaskExecutor", "ALA线程池", path + SysDef.FILE_SP + "AlaTask.xml");
		//生成表达式线程池文件		
		beanToXmlFile("exprServExecutor", "异步表达式服务部件线程池", path + SysDef.FILE_SP + "AsyExprPool.xml");
		//为每个数据库生成数据源文件
		ConcurrentHashMap<String, DataBase> dataBaseMap = esadmin.getDataBaseList();
		// Produces one file per database, under DataSourceBean, named after the database.
		Iterator<String> it = dataBaseMap.keySet().iterator();
		while(it.hasNext()){
			String dbName = it.next();
			DataBase db = dataBaseMap.get(dbName);
			dbBeanToXmlFile(db, path);
		}

	}
	
	/**根据Spring bean定义构建xml文件
	 * @param beanID bean的ID
	 * @param desc 文件描述
	 * @param path 输出文件路径
	 */
	public static void beanToXmlFile(String beanID,String desc,String path){
		
		//创建xml文档
		Document document = DocumentHelper.createDocument();
		//添加根节点
		Element dom = document.addElement("beans","http://www.springframework.org/schema/beans");
		// These are declared as real dom4j namespaces, so the writer emits them as xmlns
		// declarations on the root element.
		dom.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		dom.addNamespace("c", "http://www.springframework.org/schema/c");
		dom.addNamespace("p", "http://www.springframework.org/schema/p");
		dom.addNamespace("context", "http://www.springframework.org/schema/context");
		dom.addAttribute("xsi:schemaLocation", "http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans-4.0.xsd http://www.springframework.org/schema/context http://www.springframework.org/schema/context/spring-context-4.0.xsd");
		//添加描述及内容
		dom.addComment(desc);
		Element description = dom.addElement("description");
		// The null or empty check only guards the description text; the comment above was added
		// from desc unchanged.
		if (StringTool.isNullOrEmpty(desc)) {
			desc = "";
		}
		description.addText(desc);
		// If loadSpring has no definition for beanID, setBeanNode adds nothing and the file is
		// written with only the description.
		setBeanNode(dom,beanID);
		
		try {
			//格式化输出
			OutputFormat format = OutputFormat.createPrettyPrint();
			StringWriter writer = new StringWriter();
			XMLWriter xmlwriter = new XMLWriter(writer,format);
			xmlwriter.write(document);
			// Any exception raised while building or writing is printed, not thrown.
			FileTool.writeFile(new File(path), writer.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**数据库配置文件构建xml文件
	 * @param db 数据库配置
	 * @param path 输出根目录
	 */
	public static void dbBeanToXmlFile(DataBase db,String path){
		//处理path，在DataSourceBean目录下生成以数据库名命名的xml文件
		path = path+SysDef.FILE_SP+"DataSourceBean"+SysDef.FILE_SP+db.getName()+".xml";
		//创建xml文档
		Document document = DocumentHelper.createDocument();
		//添加根节点
		Element dom = document.addElement("beans","http://www.springframework.org/schema/beans");
		// These namespaces are common to both branches; each branch below adds its own namespaces
		// and its own schemaLocation.
		dom.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		dom.addNamespace("p", "http://www.springframework.org/schema/p");
		dom.addNamespace("tx", "http://www.springframework.org/schema/tx");
		dom.addNamespace("aop", "http://www.springframework.org/schema/aop");
		
		String dbName = db.getName();
		String beanID = "";
		try {
			//redis数据库生成连接池相关bean
			if("redis".equalsIgnoreCase(db.getDbType())){
				dom.addNamespace("jee", "http://www.springframework.org/schema/jee");
				dom.addAttribute("xsi:schemaLocation", "http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd http://www.springframework.org/schema/context http://www.springframework.org/schema/context/spring-context.xsd");
				dom.addNamespace("context", "http://www.springframework.org/schema/context");
				
				//注解扫描包
				Element cont_scan = dom.addElement("context:component-scan");
				// A database whose type is redis (case-insensitive) gets a component scan of the
				// redis package plus five beans: the database name followed by JedisPoolConfig,
				// JedisShardInfo, ShardedJedisPool and RedisDataSource, and the bare name. Any of
				// these without a definition is simply left out by setBeanNode.
				cont_scan.addAttribute("base-package", "com.seltaza.starring.data.redis");
				cont_scan.addText("");
				
				beanID = dbName + "JedisPoolConfig";
				setBeanNode(dom,beanID);
				beanID = dbName + "JedisShardInfo";
				setBeanNode(dom,beanID);
				beanID = dbName + "ShardedJedisPool";
				setBeanNode(dom,beanID);
				beanID = dbName + "RedisDataSource";
				setBeanNode(dom,beanID);
				beanID = dbName;
				setBeanNode(dom,beanID);
				
				
			}else{
				dom.addNamespace("c", "http://www.springframework.org/schema/c");
				dom.addNamespace("beans", "http://www.springframework.org/schema/beans");
				dom.addNamespace("context", "http://www.springframework.org/schema/context");
				dom.addAttribute("xsi:schemaLocation", "http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans-4.0.xsd http://www.springframework.org/schema/context http://www.springframework.org/schema/context/spring-context-4.0.xsd http://www.springframework.org/schema/aop http://www.springframework.org/schema/aop/spring-aop-4.0.xsd http://www.springframework.org/schema/tx http://www.springframework.org/schema/tx/spring-tx-4.0.xsd");
				
				// Other databases get the data-source bean under the bare name, followed by the
				// SessionFactory, Dos and TxManager beans. For example, a database named "core"
				// yields core, coreSessionFactory, coreDos and coreTxManager.
				beanID = dbName ;
				// For a JNDI data source the bean is built here rather than through setBeanNode.
				// String properties become nested value elements, and Properties values become
				// props whose text is written as CDATA. Other property types, as well as init,
				// destroy, scope and constructor data, are not written. A missing definition makes
				// definition null; the resulting exception is caught below, and no file is written
				// for that database.
				if("JNDI".equals(db.getDataSrcType())){
					Element root = dom.addElement("bean");
					LoadSpringFile loadSpring = (LoadSpringFile)SpringUtil.getBean("loadSpring");
					BeanDefinition definition = loadSpring.getBeanDefinition(beanID);
					root.addAttribute("id", beanID);
					root.addAttribute("class", definition.getBeanClassName());
					MutablePropertyValues values = definition.getPropertyValues();
					List<PropertyValue> valueList = values.getPropertyValueList();
					for(PropertyValue value:valueList){
						Object obj = value.getValue();
						if(obj instanceof TypedStringValue){
							Element property = root.addElement("property");
							property.addAttribute("name", value.getName());
							TypedStringValue StringVal = (TypedStringValue)obj;
							Element valEle = property.addElement("value");
							valEle.addText(StringVal.getValue());
						}else if(obj instanceof ManagedProperties){
							Element property = root.addElement("property");
							Element props = property.addElement("props");
							Properties properties = (Properties)obj;
							Iterator<Entry<Object, Object>> iteratorProp = properties.entrySet().iterator();
							
							while(iteratorProp.hasNext()){
								Element prop = props.addElement("prop");
								Entry<Object, Object> propEntry = iteratorProp.next();
								String key = "";
								String val = "";
								Object propKey = propEntry.getKey();
								Object propValue = propEntry.getValue();
								// Keys and values that are not TypedStringValue are written as
								// empty strings.
								if(propKey instanceof TypedStringValue){
									TypedStringValue TypeKey = (TypedStringValue)propKey;
									key = TypeKey.getValue();
								}
								if(propValue instanceof TypedStringValue){
									TypedStringValue TypeValue = (TypedStringValue)propValue;
									val = TypeValue.getValue();
								}
								prop.addAttribute("key", key);
								prop.addCDATA(val);
							}
						}
					}
				} else {
					setBeanNode(dom, beanID);
				}	
				beanID = dbName+"SessionFactory";
				setBeanNode(dom,beanID);
				beanID = dbName+"Dos";
				setBeanNode(dom,beanID);
				beanID = dbName+"TxManager";
				setBeanNode(dom,beanID);
			} 
			
						
			//格式化输出
			OutputFormat format = OutputFormat.createPrettyPrint();
			StringWriter writer = new StringWriter();
			XMLWriter xmlwriter = new XMLWriter(writer,format);
			xmlwriter.write(document);
			// The file is written only after every bean has been added, so any exception above
			// leaves no file for this database.
			FileTool.writeFile(new File(path), writer.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks beanID up in loadSpring's definitions and appends it as a bean element under dom, or
	 * does nothing when no definition exists. It writes init, destroy and scope for generic
	 * definitions, every property, and both generic and indexed constructor arguments. That covers
	 * more of a definition than buildSubElement does, but inner beans are reduced to their class
	 * name.
	 */
	public static <T> void setBeanNode(Element dom,String beanID){
		
		LoadSpringFile loadSpring = (LoadSpringFile)SpringUtil.getBean("loadSpring");
		BeanDefinition definition = loadSpring.getBeanDefinition(beanID);
		if(definition == null)
			return;
		Element bean = dom.addElement("bean");
		bean.addAttribute("id", beanID);
		bean.addAttribute("class", definition.getBeanClassName());
		if(definition instanceof GenericBeanDefinition){
			GenericBeanDefinition generic = (GenericBeanDefinition)definition;
			String initMethodName = generic.getInitMethodName();
			if(!StringTool.isNullOrEmpty(initMethodName))
				bean.addAttribute("init-method", initMethodName);
			String destroyMethodName = generic.getDestroyMethodName();
			if(!StringTool.isNullOrEmpty(destroyMethodName))
				bean.addAttribute("destroy-method", destroyMethodName);
			String scope = generic.getScope();
			if(!StringTool.isNullOrEmpty(scope))
				bean.addAttribute("scope", scope);
		} 
		MutablePropertyValues values = definition.getPropertyValues();
		List<PropertyValue> valueList = values.getPropertyValueList();
		for(PropertyValue value:valueList){
			Element property = bean.addElement("property");
			property.addAttribute("name", value.getName());
			String key = "";
			String val = "";
			Object obj = value.getValue();
			// Bean references and strings become ref or value attributes on the property. A
			// Properties value becomes nested props, and an inner bean becomes a nested bean
			// element carrying only its class; for these, and for any other type, key stays empty
			// and no attribute is added.
			if(obj instanceof RuntimeBeanReference){
				RuntimeBeanReference refrence = (RuntimeBeanReference)obj;
				key = "ref";
				val = refrence.getBeanName();
			}else if(obj instanceof TypedStringValue){
				TypedStringValue StringVal = (TypedStringValue)obj;
				key = "value";
				val = StringVal.getValue();
			}else if(obj instanceof ManagedProperties){
				Element props = property.addElement("props");
				ManagedProperties mngPro = (ManagedProperties)obj;
				Enumeration<?> names = mngPro.propertyNames();
				while(names.hasMoreElements()){
					String name = (String)names.nextElement();
					Object object = mngPro.get(name);
					// Names whose value is not a TypedStringValue get no prop element.
					if(object instanceof TypedStringValue){
						Element prop = props.addElement("prop");
						TypedStringValue typedStringValue = (TypedStringValue)object;
						String propVal = typedStringValue.getValue();
						prop.addAttribute("key", name);
						prop.addCDATA(propVal);
					}
				}
			}else if(obj instanceof BeanDefinitionHolder){
				Element pro_bean = property.addElement("bean");
				BeanDefinitionHolder holder = (BeanDefinitionHolder)obj;
				val = holder.getBeanDefinition().getBeanClassName();
				pro_bean.addAttribute("class", val);
			}
			if(!StringTool.isNullOrEmpty(key)){
				property.addAttribute(key, val);
			}
		}
		//构造函数参数
		ConstructorArgumentValues con_values = definition.getConstructorArgumentValues();
		//未指定下标的构造函数参数
		List<ConstructorArgumentValues.ValueHolder> conValList = con_values.getGenericArgumentValues();
		// Generic arguments carry their optional name. Only ref and string values are written; any
		// other kind leaves a bare constructor-arg element.
		for(ConstructorArgumentValues.ValueHolder value:conValList){
			Element construct = bean.addElement("constructor-arg");
			construct.addAttribute("name", value.getName());
			String key = "";
			String val = "";
			Object obj = value.getValue();
			if(obj instanceof RuntimeBeanReference){
				RuntimeBeanReference refrence = (RuntimeBeanReference)obj;
				key = "ref";
				val = refrence.getBeanName();
			}else if(obj instanceof TypedStringValue){
				TypedStringValue StringVal = (TypedStringValue)obj;
				key = "value";
				val = StringVal.getValue();
			}
			if(!StringTool.isNullOrEmpty(key)){
				construct.addAttribute(key, val);
			}
		}
		//按下标指定的构造函数参数
		Map<Integer, ConstructorArgumentValues.ValueHolder> holderMap = con_values.getIndexedArgumentValues();
		//循环处理,map的key是构造器的下标
		Iterator<Entry<Integer, ConstructorArgumentValues.ValueHolder>> it = holderMap.entrySet().iterator();
		// Indexed arguments keep their position in an index attribute, so key 0 gives index="0".
		// The element order follows the map, while the index attribute fixes each argument's
		// position.
		while(it.hasNext()){
			Entry<Integer, ConstructorArgumentValues.ValueHolder> entry = it.next();
			Element construct = bean.addElement("constructor-arg");
			String val = "";
			Integer index = entry.getKey();
			construct.addAttribute("index", index+"");
			ConstructorArgumentValues.ValueHolder holder = entry.getValue(); 
			Object obj = holder.getValue();
			if(obj instanceof RuntimeBeanReference){
				RuntimeBeanReference refrence = (RuntimeBeanReference)obj;
				val = refrence.getBeanName();
				construct.addAttribute("ref", val);
			}else if(obj instanceof TypedStringValue){
				TypedStringValue StringVal = (TypedStringValue)obj;
				val = StringVal.getValue();
				construct.addAttribute("value", val);
			}else if(obj instanceof ManagedList){
				// Each list item becomes a ref element whose bean attribute holds either the
				// referenced bean name or, for a string item, the string itself.
				Element list = construct.addElement("list");
				ManagedList lists = (ManagedList)obj; 
				Iterator iterator = lists.iterator();
				while(iterator.hasNext()){
					Object object = iterator.next();
					if(object instanceof RuntimeBeanReference){
						RuntimeBeanReference refrence = (RuntimeBeanReference)object;
						val = refrence.getBeanName();
					}else if(object instanceof TypedStringValue){
						TypedStringValue StringVal = (TypedStringValue)object;
						val = StringVal.getValue();
					}
					Element ref = list.addElement("ref");
					ref.addAttribute("bean", val);
				}
			}
		}
	}

	/**替换生成的xml中的值
	 * @param beanID Spring bean的ID
	 * @param xml esadmin中构造生产的xml
	 * @return 替换后的xml
	 * @throws Exception bean中不存在对应字段时抛出
	 */
	public static String replaceBeanValue(String beanID,String xml) throws Exception{
		// The running bean instance is fetched so that each string property can be checked against
		// a field declared on its own class. getDeclaredField ignores inherited fields and throws
		// NoSuchFieldException when the name is absent, which ends the whole replacement for this
		// bean.
		Object bean = SpringUtil.getBean(beanID);
		String replaceName = "";
		LoadSpringFile loadSpring = (LoadSpringFile)SpringUtil.getBean("loadSpring");
		BeanDefinition definition = loadSpring.getBeanDefinition(beanID);
		MutablePropertyValues values = definition.getPropertyValues();
		List<PropertyValue> valueList = values.getPropertyValueList();
		for(PropertyValue value:valueList){
			String name = value.getName();
			Object obj = value.getValue();
			if(obj instanceof TypedStringValue){
				TypedStringValue StringVal = (TypedStringValue)obj;
				Field field = bean.getClass().getDeclaredField(name);
				replaceName = "";
				// Property names map to ESAdmin attribute names: alaTaskExecutor uses the Ala set,
				// and any other bean id uses the AsyExpr set. Names outside the four known
				// properties leave replaceName empty, so the xml is not changed for them.
				if("alaTaskExecutor".equals(beanID)){
					if("corePoolSize".equals(name)){
						replaceName = "AlaRunNum";
					}else if("maxPoolSize".equals(name)){
						replaceName = "AlaMaxNum";
					}else if("queueCapacity".equals(name)){
						replaceName = "AlaMaxLength";
					}else if("keepAliveSeconds".equals(name)){
						replaceName = "AlaRefreshTime";
					}
				}else{
					if("queueCapacity".equals(name)){
						replaceName = "AsyExprMaxLength";
					}else if("maxPoolSize".equals(name)){
						replaceName = "AsyExprMaxNum";
					}else if("keepAliveSeconds".equals(name)){
						replaceName = "AsyExprRefreshTime";
					}else if("corePoolSize".equals(name)){
						replaceName = "AsyExprRunNum";
					}
				}
				field.setAccessible(true);
				if(!StringTool.isNullOrEmpty(replaceName)){
					// Only attributes written empty, as Name="", are filled, so any value already
					// present in the XML is kept. For alaTaskExecutor with corePoolSize "8",
					// AlaRunNum="" becomes AlaRunNum="8" at every place it occurs.
					xml = xml.replaceAll(replaceName+"=\"\"", replaceName+"=\""+StringVal.getValue()+"\"");
				}
			}
		}
		return xml;
	}
	
}
