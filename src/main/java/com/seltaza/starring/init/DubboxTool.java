/*
 * Generates Dubbo provider and consumer wiring for the DTAs that are deployed on the local machine
 * and use the Dubbox protocol. dynamicGenerateService walks the DTA parameters. Inbound DTAs add
 * dubbo:service entries and outbound ones add dubbo:reference entries. Where configured, each also
 * gets request and response body beans, one gateway interface per format pair, and an
 * implementation class with a bean entry. All sources are collected in javaList, keyed by full
 * class name, and each is also written under WORK_DIR/temp. compilerJava compiles them in memory
 * and writes class files next to this class's code source. Last, etc/thd_provider.xml is loaded
 * into Spring through the loadSpring bean; if the file does not exist, it is first written from
 * the DOM.
 */
package com.seltaza.starring.init;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.respool.LoadResources;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.respool.spring.LoadSpringFile;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.datadict.DataDict;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.SvcAlias;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.JavaFileObject.Kind;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DubboxTool {
	/**
	 * Key looked up in ResPool.configMap for the registry address, not the address itself; the
	 * same holds for port.
	 */
	private final String serverAddress = "dubboserveraddress"; // 服务地址
	private final String port = "serverport"; // 服务端启动端口
	/**
	 * Package of every generated class and interface; also the prefix of javaList keys and of the
	 * temp and class file paths.
	 */
	private final String packageName = "com.seltaza.dubbo"; // 包名
	
	/**
	 * Pools must be loaded before LoadResources.init and generation, since dynamicGenerateService
	 * reads the admin parameters and DTA resources from them.
	 */
	public static void main(String args[]) throws Exception {
		DubboxTool tool = new DubboxTool();
		tool.loadProject("D:/javaworkdir");
		LoadResources.init("zh_cn","utf8");
		tool.dynamicGenerateService(Thread.currentThread().getContextClassLoader());
		
	}
	
	/**
	 * 自动生成dubbox服务相关代码
	 */
	@SuppressWarnings("resource")
	public void dynamicGenerateService(ClassLoader classLoader) throws Exception {
		// Created lazily when the first alias or service is met, so it stays null when no Dubbox
		// DTA has any, and the XML write step then does nothing.
		Document docServer = null;
		Map<String, String> javaList = new HashMap<String, String>(); // 存储动态生成的java源码，键为类全名
		// Service names already handled across all outbound DTAs; putIfAbsent returns null only
		// for the first occurrence of a name.
		Map<String,String> clientService = new HashMap<String,String>();
		// Bean ids already written to the DOM, so each DTA gets one bean element even if
		// createService runs for it several times.
		Map<String,String> beanXmlMap = new HashMap<String,String>();
		ESAdmin admin = PoolOperate.getCurrVerParmPool().getEsadmin();
		String machineName = RuntimePool.getInstance().getPlatPubInfo()
						.getLocalInfo().getLocMchName();
		// 遍历所有的DTA，对于配置了协议类型为dubbo的，生成调用相关的java服务文件以和XML配置文件
		ConcurrentHashMap<String, DtaParm> dtaParmMap = admin.getDtaParmMap();
		Iterator<Entry<String, DtaParm>> dtaParmIterator = dtaParmMap.entrySet()
				.iterator();
		while (dtaParmIterator.hasNext()) {
			Entry<String, DtaParm> e = dtaParmIterator.next();
			DtaParm dtaParm = e.getValue();
			Map<String, DtaMch> dtaMchMap = dtaParm.getDtaMchMap();
			// Skips DTAs not deployed on the local machine, ALA-type entries and the database
			// service parameter entry.
			if(!dtaMchMap.containsKey(machineName) || "ALA".equals(dtaParm.getType()) || SysDef.PARAM_DBSERV.equals(e.getKey())){
				continue;
			}
			DTA dta  = (DTA)PoolOperate.getResData(PoolOperate.DTA, dtaParm.getName());
			// 如果是接入型对象中配置了协议类型为dubbo
			if(dta.getDtaParm().getConsType()==SystemParameter.DTAPARM_CONSTYPE_INPOINT && dta.getDtaParm().getProtocolType()==SystemParameter.DTAPARAM_PROTCOLTYPE_DUBBOX){ // 接入类型，dubbo协议
				// Ends holding the application name of the last alias's ALA; with no aliases it
				// stays null, and only the body beans below are generated for this DTA.
				String busName = null;
				Map<String, SvcAlias> svcMap = 
						dta.getDtaParm().getSvcAilasMap();
				Iterator<Entry<String, SvcAlias>> iterator = svcMap.entrySet().iterator();
				// Computed once per inbound DTA from its request and response formats, and shared
				// by every alias of that DTA.
				String interfaceName = getInterfaceName(dta);
				while (iterator.hasNext()) {
					if(docServer==null){
						docServer = this.getDocument();
					}
					Entry<String, SvcAlias> entry = iterator.next();
					SvcAlias svcAlias = entry.getValue();
					String svcLogicName = svcAlias.getName();
					String alaName = svcAlias.getAlaName();
					// Each alias names an ALA resource; that ALA's application name is what the
					// busName check below tests.
					ALA ala = (ALA) PoolOperate.getResData(PoolOperate.ALA, alaName);
					busName = ala.getAppName();
					// 生成dubbox的服务端配置文件，XML
					createServiceXml(docServer,interfaceName,dta.getName(),svcLogicName);
				}
				
				// Request and response body beans are produced before the early continue, so they
				// exist even when busName is empty.
				String rootInDataElement = dta.getDtaParm().getiPrtcFmt();
				String rootOutDataElement = dta.getDtaParm().getoPrtcFmt();
				// 生成dubbox服务bean定义文件，java类，该类中定义好了接口服务名，请求，响应的body属性的数据类型
				createJavaBean(new String[]{rootInDataElement,rootOutDataElement},javaList);
				if(StringTool.isNullOrEmpty(busName)){
					continue;
				}
				//生成组合服务接口
				if(!javaList.containsKey(interfaceName)){
					createInterface(javaList,dta);
				}
				
				//生成dubbox服务端实现类java文件和配置文件
				createService(docServer,interfaceName,dta,javaList,beanXmlMap);
			}else if(dta.getDtaParm().getConsType()==SystemParameter.DTAPARM_CONSTYPE_OUTPOINT && dta.getDtaParm().getProtocolType()==SystemParameter.DTAPARAM_PROTCOLTYPE_DUBBOX){ // 转发类型，dubbo协议
				// 对于客户端，循环出每个服务，其实就是交易配置的接口，一个服务一个ala
				Map<String,Service> serviceMap = dta.getSrvHashMap();
				Iterator<Entry<String, Service>> iterator = serviceMap.entrySet().iterator();
				while (iterator.hasNext()) {
					if(docServer == null){
						docServer = this.getDocument();
					}
					Entry<String, Service> entry = iterator.next();
					Service service = entry.getValue();
					String svcName = service.getName();
					// createService for this DTA runs again for each new service name; the put
					// under the same class key replaces the earlier source with identical text.
					String interfaceName = getInterfaceName(dta);
					// 同名服务只处理一次
					if(clientService.putIfAbsent(svcName, svcName)==null){
						// 动态生成xml配置文件
						createClientXml(docServer,interfaceName,dta.getName(),service,javaList);
						// 动态生成dubbox客户端调用服务接口java文件
						if(!javaList.containsKey(interfaceName)){
							createInterface(javaList,dta);
						}
						// 动态生成dubbox客户端调用服务实现类java文件，及XML配置对应的bean配置
						createService(docServer,interfaceName,dta,javaList,beanXmlMap);
						// 生成服务请求体和响应体对应的java类，同样写到javaList中
						createJavaBean(new String[]{service.getiElem(),service.getoElem()},javaList);
					}
				}
				
				// Formats for the outbound DTA itself, in addition to each service's own request
				// and response elements handled above.
				String rootInDataElement = dta.getDtaParm().getiPrtcFmt(); // 请求报文body数据元
				String rootOutDataElement = dta.getDtaParm().getoPrtcFmt(); // 响应报文body数据元
				// 根据请求和响应报文body数据元生成对应的java类
				createJavaBean(new String[]{rootInDataElement,rootOutDataElement},javaList);
			}
		}
		// With no generated source, nothing is compiled and no Spring file is read or written.
		if(javaList.size()>0){
			//动态编译java到JVM并且写入硬盘
			compilerJava(javaList);
			// 动态加载spring配置文件
			String fileName = SysDef.WORK_DIR + SysDef.FILE_SP + "etc" + SysDef.FILE_SP + "thd_provider.xml";
			File file = new File(fileName);
			LoadSpringFile loadSpring = (LoadSpringFile)SpringUtil.getBean("loadSpring");
			if(file.exists()){
				//若存在则加载
				try {
					BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
					try{
						String line = null;
						StringBuffer sb = new StringBuffer();
						// Blank lines are dropped and the rest are joined without separators; the
						// resulting bytes use the platform default charset.
						while ((line = br.readLine()) != null) {
							if (line.trim().length() == 0) {
								continue;
							}
							sb.append(line);
						}
						loadSpring.loadSpringFile(classLoader,sb.toString().getBytes());
					}finally{
						if(br!=null){
							br.close();
						}
					}
				} catch (Exception e) {
					e.printStackTrace(BaseLog.getExpOut());
				}
			}else{
				//不存在则生成
				if(docServer!=null && docServer.getDocumentElement()!=null){
					String dubboXml = this.createXml(docServer);
					if(!StringTool.isNullOrEmpty(dubboXml)){
						byte bytes[] = dubboXml.getBytes();
						try{
							FileOutputStream fos = new FileOutputStream(new File(SysDef.WORK_DIR + SysDef.FILE_SP + "etc" + SysDef.FILE_SP + "thd_provider.xml"));
							try{
								fos.write(bytes);
								// Loading follows the write in the same try, so a failed write
								// skips loading; either failure is only logged.
								loadSpring.loadSpringFile(classLoader,bytes);
							}finally{
								if(fos!=null){
									fos.close();
								}
							}
						}catch(Exception e){
							e.printStackTrace(BaseLog.getExpOut());
						}
					}
				}
			}
		}
	}
	
	/**
	 * 生成javabean对象类并保存到硬盘和javaList中
	 * @param dataElements
	 * @param javaList
	 */
	private void createJavaBean(String[] dataElements,Map<String, String> javaList){
		// Each non-empty element name becomes one class keyed packageName.<name>, so element
		// "ReqBody" is stored under packageName + ".ReqBody" and written to temp. Nested elements
		// are generated through createBeanClassBody, and a name met twice overwrites its earlier
		// entry.
		for(String dataElement : dataElements){
			if(StringTool.isNullOrEmpty(dataElement)){
				continue;
			}
			// 保存生成的java源码
			StringBuffer javaHead = new StringBuffer();
			javaHead.append("package "+this.packageName+";\r\n");
			javaHead.append("import java.io.Serializable;\r\n");
			javaHead.append("import com.alibaba.fastjson.annotation.JSONField;\r\n");
			DataElement element = (DataElement)PoolOperate.getResData(PoolOperate.DATAELEM, dataElement);
			// javaHead is passed in so the body builder can add List or Map imports after the
			// package line, before the body itself is appended.
			String body = this.createBeanClassBody(dataElement,element,javaList,javaHead);
			javaHead.append(body);
			javaList.put(this.packageName + "." + dataElement, javaHead.toString());
			// 将java源码写到工作目录的temp下
			writeJavaToFile(this.packageName + "." + dataElement, javaHead);
		}
	}
	
	private void writeJavaToFile(String javaName,StringBuffer buffer){
		// Dots become directory separators: "a.b.C" maps to WORK_DIR/temp/a/b/C.java. An existing
		// file is deleted first, otherwise its parent directories are created; write errors are
		// printed, not thrown.
		File file = new File(SysDef.WORK_DIR + "/temp/" + javaName.replace(".", File.separator) + ".java");
		if(!file.exists()){
			file.getParentFile().mkdirs();
		}else{
			file.delete();
		}
		try{
			FileOutputStream fo = new FileOutputStream(file);
			try{
				fo.write(buffer.toString().getBytes());
			}finally{
				if(fo!=null){
					fo.close();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a fresh Spring beans document with the Dubbo namespace and the application, provider,
	 * registry and protocol elements shared by every service and reference added later.
	 */
	private Document getDocument() throws Exception {
		Document doc = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		doc = builder.newDocument();
		doc.setXmlVersion("1.0");
		doc.setXmlStandalone(true);
		Element root = doc.createElement("beans");
		root.setAttribute("xmlns", "http://www.springframework.org/schema/beans");
		root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		root.setAttribute("xmlns:dubbo", "http://code.alibabatech.com/schema/dubbo");
		root.setAttribute("xsi:schemaLocation", 
				"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd http://code.alibabatech.com/schema/dubbo http://code.alibabatech.com/schema/dubbo/dubbo.xsd");
		doc.appendChild(root);
		
		Element application = doc.createElement("dubbo:application");
		application.setAttribute("name","nxy");
		root.appendChild(application);
		
		Element provider = doc.createElement("dubbo:provider"); 
		provider.setAttribute("timeout", "6000"); 
		provider.setAttribute("retries", "0"); 
		// 本文件加入已启动的上下文，不会再有刷新事件：延迟1毫秒暴露服务(delay为-1或0时等上下文刷新事件，服务永不暴露)
		provider.setAttribute("delay", "1");
		root.appendChild(provider);
		
		Element registry = doc.createElement("dubbo:registry");
		// createServiceXml refers to this registry id in each dubbo:service element it appends.
		registry.setAttribute("id", "dubboserver");
		registry.setAttribute("address",ResPool.configMap.get(this.serverAddress).trim());
		registry.setAttribute("timeout","5000");
		root.appendChild(registry);
		
		Element protocol = doc.createElement("dubbo:protocol");
		protocol.setAttribute("name","dubbo");
		// Port text from configuration; createService also compiles the same value into the
		// generated implementations.
		protocol.setAttribute("port", ResPool.configMap.get(this.port).trim());
		protocol.setAttribute("register","true");
		protocol.setAttribute("serialization", "java");
		protocol.setAttribute("charset", "UTF-8");
		protocol.setAttribute("threadpool", "fixed");
		protocol.setAttribute("server", "netty");
		protocol.setAttribute("threads", "100");
		root.appendChild(protocol);
		return doc;
	}
	
	/**
	 * Serializes only the document element, indented and declared UTF-8; any failure is rethrown
	 * as BaseException code 16028.
	 */
	private String createXml(Document doc) throws Exception {
		try {
			StringWriter strWtr = new StringWriter();
			try{
				StreamResult strResult = new StreamResult(strWtr);
				TransformerFactory tff = TransformerFactory.newInstance();

				Transformer tf = tff.newTransformer();
				tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				tf.setOutputProperty(OutputKeys.INDENT, "yes");
				tf.setOutputProperty(OutputKeys.METHOD, "xml");
				tf.transform(new DOMSource(doc.getDocumentElement()), strResult);
				return strResult.getWriter().toString();
			}finally{
				if(strWtr!=null){
					strWtr.close();
				}
			}
		} catch (Exception e) {
			throw new BaseException("16028", e, new Object[0]);
		}
	}
	
	/**
	 * 动态生成的javabean类代码，请求实体类和响应实体类
	 * @param className
	 * @param dataElement
	 * @param javaList
	 * @param javaHead
	 * @return
	 */
	private String createBeanClassBody(String className,DataElement dataElement,Map<String, String> javaList,StringBuffer javaHead){
		// Makes three passes over the element's items: first fields with @JSONField names plus
		// getters and setters, then the all-args constructor parameter list, then its assignments.
		// Nested data elements become their own class, dictionary items map to boxed String,
		// Integer, Long, Double or Boolean, and free-form items become List<Object> or
		// Map<String,Object>.
		StringBuffer buffer =new StringBuffer();
		buffer.append("public class " + className + " implements Serializable{\r\n");
		buffer.append("	private static final long serialVersionUID = 1L;\r\n\r\n");
		Iterator<Entry<String, DataElemItem>> iterator = dataElement.getItemList().entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, DataElemItem> e = iterator.next();
			DataElemItem item = e.getValue();
			String fieldType = null;
			buffer.append("	@JSONField(name = \""+item.getName()+"\")\r\n");
			if(item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM){ // 如果是数据元
				if(item.isArray()){ // 是否为数组类型
					javaHead.append("import java.util.List;\r\n");
					fieldType = "List<" + item.getTypeName() + "> ";
					buffer.append("	private List<" + item.getTypeName() + "> ");
				}else{
					fieldType = item.getTypeName() + " ";
					buffer.append("	private " + item.getTypeName() + " ");
				}
				// Recursion generates the class for the nested element type so the compile step
				// can resolve it.
				createJavaBean(new String[]{item.getTypeName()},javaList);
			}else if(item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT){ // 基本类型
				DataDict dataDict =(DataDict)PoolOperate.getResData(PoolOperate.DATADICT, item.getTypeName());
				if(dataDict.getDataType() == SystemParameter.DSTRING){
					fieldType = "String ";
					buffer.append("	private String ");
				}else if(dataDict.getDataType() == SystemParameter.DINT){
					//指定变量的类型为基本类型的包装类
					buffer.append("	private Integer ");
					fieldType = "Integer ";
				}else if(dataDict.getDataType() == SystemParameter.DLONG){
					buffer.append("	private Long ");
					fieldType = "Long ";
				}else if(dataDict.getDataType() == SystemParameter.DDOUBLE){
					buffer.append("	private Double ");
					fieldType = "Double ";
				}else if(dataDict.getDataType() == SystemParameter.DBOOLEAN){
					buffer.append("	private Boolean ");
					fieldType = "Boolean ";
				}
			}else if(item.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT){ // 自由体数据元
				if(item.isArray()){
					if(javaHead.indexOf("import java.util.List")==-1){
						javaHead.append("import java.util.List;\r\n");
					}
					fieldType = "List<Object> ";
					buffer.append("	private List<Object>");
				}else{
					if(javaHead.indexOf("import java.util.HashMap")==-1){
						javaHead.append("import java.util.Map;\r\n");
					}
					fieldType = "Map<String,Object> ";
					buffer.append("	private Map<String,Object> ");
				}
			}
			buffer.append(item.getName() + ";\r\n\r\n");
			// Accessor names upper-case only the first character: item "acctNo" gives getAcctNo
			// and setAcctNo.
			buffer.append("	public " + fieldType + " get"+(item.getName().charAt(0) + "").toUpperCase() + item.getName().substring(1) + "(){\r\n");
			buffer.append("		return "+item.getName()+";\r\n");
			buffer.append("	}\r\n");
			buffer.append("	public void set"+(item.getName().charAt(0) + "").toUpperCase() + item.getName().substring(1) + "("+fieldType+" ");
			buffer.append(item.getName() + "){\r\n");
			buffer.append("		this." + item.getName() + " = " + item.getName() + ";\r\n");
			buffer.append("	}\r\n");
		}
		// A no-arg constructor is emitted for every class; the all-args constructor below appears
		// only when the element has items.
		buffer.append("	public " + dataElement.getElementName() + "(){\r\n");
		buffer.append("	}\r\n");
		if(dataElement.getItemList().size() > 0){
			buffer.append("	public " + className + " (");
		}
		iterator = dataElement.getItemList().entrySet().iterator();
		// Iterates the same item map as the field pass, so parameter order follows field order.
		while (iterator.hasNext()) {
			Entry<String, DataElemItem> e = iterator.next();
			DataElemItem item = e.getValue();
			if(item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM){ // 数据元
				if(item.isArray()){ // 数据元数组
					buffer.append("List<" + item.getTypeName() + "> ");
				}else{
					buffer.append(item.getTypeName() + " ");
				}
			}else if(item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT){ // 基本数据类型
				DataDict dataDict =(DataDict)PoolOperate.getResData(PoolOperate.DATADICT, item.getTypeName());
				if(dataDict.getDataType() == SystemParameter.DSTRING){
					buffer.append("String ");
				}else if(dataDict.getDataType() == SystemParameter.DINT){
					buffer.append("Integer ");
				}else if(dataDict.getDataType() == SystemParameter.DLONG){
					buffer.append("Long ");
				}else if(dataDict.getDataType() == SystemParameter.DDOUBLE){
					buffer.append("Double ");
				}else if(dataDict.getDataType() == SystemParameter.DBOOLEAN){
					buffer.append("Boolean ");
				}
			}else if(item.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT){ // 自由体对象
				if(item.isArray()){ // 自由体对象数组
					buffer.append("List<Object> ");
				}else{
					buffer.append("Map<String,Object> ");
				}
			}
			buffer.append(item.getName());
			buffer.append(",");
		}
		if(dataElement.getItemList().size() > 0){
			// Drops the trailing comma: items a (String) and b (Integer) give "public X (String
			// a,Integer b){".
			buffer =  buffer.deleteCharAt(buffer.length()-1);
			buffer.append("){\r\n");
		}
		iterator = dataElement.getItemList().entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, DataElemItem> e = iterator.next();
			DataElemItem item = e.getValue();
			buffer.append("		this." + item.getName()+" = " + item.getName()+";\r\n");
		}
		if(dataElement.getItemList().size() > 0){
			buffer.append("	}\r\n");
		}
		buffer.append("}");
		return buffer.toString();
	}

	/**
	 * 组合服务接口全名：请求、响应报文body数据元不同的DTA各用一个接口，两端数据元相同即接口相同
	 * @param dta
	 * @return
	 */
	private String getInterfaceName(DTA dta) {
		// Example: request format ReqA and response format RspB give packageName +
		// ".IAssembleService_ReqA_RspB".
		return this.packageName + ".IAssembleService_" + dta.getDtaParm().getiPrtcFmt() + "_" + dta.getDtaParm().getoPrtcFmt();
	}

	/**
	 * 生成组合服务接口，方法包含请求实体类对象和响应实体类对象，其实可视为一个网关，请求处理入口
	 * @param javaCode
	 * @param dta
	 * @return
	 */
	private String createInterface(Map<String, String> javaCode,DTA dta) {
		String req = dta.getDtaParm().getiPrtcFmt();
		String rsp = dta.getDtaParm().getoPrtcFmt();
		// Both formats are needed for the method signature; if either is missing, BaseException
		// 10000 is raised naming the DTA.
		if(StringTool.isNullOrEmpty(req) || StringTool.isNullOrEmpty(rsp)){
			throw new BaseException("10000",new Object[]{dta.getName()+"未定义协议对象!"});
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append("package " + this.packageName + ";");
		buffer.append("\r\n/**\r\n" + "* {@docRoot 组合服务接口}\r\n" + "* \r\n" + "* @author auto\r\n" + "*\r\n" + "*/");
		String interfaceName = getInterfaceName(dta);
		// The simple name after the last dot must match the source file name that compilerJava
		// derives from the javaList key.
		buffer.append("\r\npublic interface " + interfaceName.substring(interfaceName.lastIndexOf('.') + 1) + "{");
		// One gateway method: it takes the request body bean and returns the response body bean.
		buffer.append("\r\n	public " + rsp + " execute(" + req + " req);");
		buffer.append("\r\n}");

		String path = System.getProperty("user.dir");
		path = path.substring(0, path.lastIndexOf(File.separator));
		path = path + File.separator + this.packageName + File.separator
				+ "src" + File.separator + "main" + File.separator + "java"
				+ File.separator + this.packageName.replace(".", File.separator) + File.separator;
		path = path + "IAssembleService.java";
		// Stored under the full interface name, which is the key dynamicGenerateService checks
		// before generating it again.
		javaCode.put(interfaceName, buffer.toString());
		// 将java源码写到工作目录的temp下
		writeJavaToFile(interfaceName,buffer);
		return interfaceName;
	}

	/**
	 * 动态生成xml
	 * 
	 * @param doc
	 * @param interfaceName
	 * @param inputName
	 * @param svcName
	 */
	private void createServiceXml(Document doc,String interfaceName, String inputName,
			String svcName) {
		// Each alias adds a dubbo:service that points at bean id <DTA name>Server (created by
		// createService), uses the dubboserver registry and sets group to the alias name, so
		// several aliases share one interface and implementation.
		Element root =  doc.getDocumentElement();
		Element service = doc.createElement("dubbo:service");
		service.setAttribute("interface", interfaceName);
		service.setAttribute("ref",inputName + "Server");
		service.setAttribute("registry", "dubboserver");
		service.setAttribute("group",svcName);
		root.appendChild(service);
	}

	/**
	 * 动态生成java服务
	 * 
	 * @param doc
	 * @param interfaceName
	 * @param dta
	 * @param javaList
	 * @param beanXmlMap
	 */
	private void createService(Document doc,String interfaceName, DTA dta,Map<String, String> javaList,Map<String,String> beanXmlMap) {
		// Generates the implementation class for a DTA. Its execute serializes the request bean to
		// JSON bytes, runs them through the access point's process and evaluates the DTA's
		// conversation-begin expression. It then parses the resulting message body into the
		// response type; cleanup mirrors the HTTP servlet entry.
		String req = dta.getDtaParm().getiPrtcFmt();
		String rsp = dta.getDtaParm().getoPrtcFmt();
		if(StringTool.isNullOrEmpty(req) || StringTool.isNullOrEmpty(rsp)){
			throw new BaseException("10000",new Object[]{dta.getName()+"未定义协议对象!"});
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append("package "+this.packageName+";\r\n");
		buffer.append("import com.seltaza.starring.expr.Expr;\r\n");
		buffer.append("import com.seltaza.starring.in.IAccessPoint;\r\n");
		buffer.append("import com.seltaza.starring.pubmethod.Message;\r\n");
		buffer.append("import com.seltaza.starring.respool.PoolOperate;\r\n");
		buffer.append("import com.seltaza.starring.struct.dta.DTA;\r\n");
		buffer.append("import com.seltaza.starring.struct.dta.DtaInfo;\r\n");
		buffer.append("import com.seltaza.starring.log.BaseLog;\r\n");
		buffer.append("import com.seltaza.starring.struct.dta.DtaInstInfo;");
		buffer.append("import com.seltaza.starring.struct.dta.DtaParam;\r\n");
		buffer.append("import com.seltaza.starring.dta.BaseDTA;");
		buffer.append("import com.seltaza.starring.util.SpringUtil;\r\n");
		buffer.append("import com.seltaza.starring.util.StringTool;\r\n");
		buffer.append("import com.seltaza.starring.pubmethod.Head;\r\n");
		buffer.append("import com.alibaba.fastjson.JSONObject;\r\n");
		buffer.append("import com.seltaza.starring.datapool.DataPoolManager;\r\n");
		buffer.append("import com.seltaza.starring.global.GVarContainer;\r\n");
		buffer.append("import com.seltaza.starring.exception.BaseException;\r\n");
		// The class name is the DTA name with its first letter upper-cased: DTA "inDubbo" gives
		// class "InDubbo" and bean id "inDubboServer".
		String className = String.valueOf(dta.getName().charAt(0)).toUpperCase() + dta.getName().substring(1);
		buffer.append("public class " + className + " implements " + interfaceName + "{\r\n");
		buffer.append("	public " + className + "(){}\r\n");
		buffer.append("	private String inputName = \"" + dta.getName() + "\";\r\n");
		buffer.append("	@Override\r\n");
		buffer.append("	public " + rsp + " execute(" + req + " req) {\r\n");
		buffer.append("	DtaInfo dtaInfo = DtaInfo.getInstance();\r\n");
		buffer.append("	" + rsp + " rspBean = null;\r\n");
		buffer.append("	BaseDTA iDta = null;\r\n");
		buffer.append("	DtaInstInfo dtaInstInfo = null;\r\n");
		buffer.append("	try {\r\n");
		buffer.append("		dtaInfo.setDtaName(inputName);\r\n");
		buffer.append("		DtaParam dtaParam = ((DTA) PoolOperate.getResData(PoolOperate.DTA,inputName)).getDtaParm();\r\n");
		buffer.append("		iDta = (BaseDTA)SpringUtil.getBean(inputName);\r\n");
		buffer.append("		dtaInstInfo = iDta.initAccessPointService();\r\n");
		buffer.append("		IAccessPoint accesPoint = (IAccessPoint) SpringUtil.getBean(inputName);\r\n");
		buffer.append("		Head head = new Head();\r\n");
		// The configured port text is pasted into the generated code, so it must form a valid
		// argument expression there.
		buffer.append("		head.setPort(" + ResPool.configMap.get(this.port).trim()+ ");\r\n");
		buffer.append("		byte[] reqData = JSONObject.toJSONString(req).getBytes();\r\n");
		buffer.append("		dtaInfo.setFormatData(reqData);\r\n");
		buffer.append("		Message message = new Message(this.inputName, head, reqData, null, null);\r\n");
		// The body is captured before processing; if it still equals this afterwards, execute
		// returns null instead of parsing the request back as a response.
		buffer.append("		String reqMessage = new String((byte[])message.getBody());\r\n");
		buffer.append("		accesPoint.process(message);\r\n");
		buffer.append("		//交易发送前事件\r\n");
		buffer.append("		String evtConvsvcBegin = dtaParam.getEvtConvsvcBegin();\r\n");
		buffer.append("		if(!StringTool.isNullOrEmpty(evtConvsvcBegin))\r\n");
		buffer.append("			Expr.calc(evtConvsvcBegin,dtaInfo.getTpId(), 0);\r\n");
		buffer.append("		String rspMessage = new String((byte[])message.getBody());\r\n");
		buffer.append("		if(reqMessage.equals(rspMessage))\r\n");
		buffer.append("			rspBean = null;\r\n");
		buffer.append("		else\r\n");
		buffer.append("			if(message == null || message.getBody() == null)\r\n");
		buffer.append("				rspBean = null;\r\n");
		buffer.append("			else\r\n");
		buffer.append("				rspBean = JSONObject.parseObject(new String((byte[])message.getBody()), " + rsp
				+ ".class);\r\n");
		// The generated catch only logs, so callers get null on failure rather than an exception.
		buffer.append("	} catch (Exception e) {\r\n");
		buffer.append("		e.printStackTrace(BaseLog.getExpOut());\r\n");
		buffer.append("	}finally{\r\n");
		buffer.append("		try{\r\n");
		buffer.append("		new BaseLog().writeLogToFile();\r\n");
		buffer.append("		}catch(Exception e){\r\n");
		buffer.append("		e.printStackTrace(BaseLog.getExpOut());\r\n");
		buffer.append("		}\r\n");
		buffer.append("		try{\r\n");
		buffer.append("		if(dtaInstInfo!=null){\r\n");
		buffer.append("		iDta.releaseDtaInstInfo(DtaInstInfo.TEPE_REQRSP_INST, dtaInstInfo);\r\n");
		buffer.append("		}\r\n");
		buffer.append("		}catch(Exception e){\r\n");
		buffer.append("		e.printStackTrace(BaseLog.getExpOut());\r\n");
		buffer.append("		}\r\n");
		buffer.append("		BaseException.clearErrRegInfo();\r\n");
		buffer.append("		GVarContainer.clearVar();\r\n");
		buffer.append("	}\r\n");
		buffer.append("	return rspBean;\r\n");
		buffer.append("	}\r\n");
		buffer.append("}\r\n");
		// The key packageName.<class name> is also used as the bean class attribute below and as
		// the class file path in compilerJava.
		javaList.put(this.packageName + "." + className, buffer.toString());

		Element root = doc.getDocumentElement();
		if(!beanXmlMap.containsKey(dta.getName()+"Server")){
			Element bean = doc.createElement("bean");
			bean.setAttribute("id", dta.getName()+"Server");
			bean.setAttribute("class", this.packageName + "." + className);
			root.appendChild(bean);
			beanXmlMap.put(dta.getName()+"Server", dta.getName()+"Server");
		}
		writeJavaToFile(this.packageName + "." + className,buffer);
	}

	/**
	 * 动态生成客户端xml
	 * 
	 * @param doc
	 * @param interfaceName
	 * @param dtaName
	 * @param service
	 * @param javaList
	 */
	private void createClientXml(Document doc,String interfaceName,String dtaName, Service service,Map<String,String> javaList) {
		// When the document lacks a root or a registry, a root with the namespaces, application
		// and an id-less registry is created; a document from getDocument already has both.
		Element root = doc.getDocumentElement();
		// 将注册中心的配置加入xml中
		if(root == null || root.getElementsByTagName("dubbo:registry").getLength()==0){
			root = doc.createElement("beans");
			root.setAttribute("xmlns", "http://www.springframework.org/schema/beans");
			root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			root.setAttribute("xmlns:dubbo", "http://code.alibabatech.com/schema/dubbo");
			root.setAttribute("xsi:schemaLocation", 
					"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd http://code.alibabatech.com/schema/dubbo http://code.alibabatech.com/schema/dubbo/dubbo.xsd");
			doc.appendChild(root);
			
			Element application = doc.createElement("dubbo:application");
			application.setAttribute("name", "nxy");
			root.appendChild(application);
			
			Element registry = doc.createElement("dubbo:registry");
			registry.setAttribute("address",ResPool.configMap.get(this.serverAddress).trim());
			registry.setAttribute("timeout","5000");
			root.appendChild(registry);
		}
		// 将服务引用的配置加入XML中
		Element serviceElement = doc.createElement("dubbo:reference");
		serviceElement.setAttribute("id",service.getName());
		serviceElement.setAttribute("check","false");
		serviceElement.setAttribute("injvm","false");
		if(StringTool.isNullOrEmpty(service.getExtCode())){
			serviceElement.setAttribute("group",service.getName());
		}else{
			serviceElement.setAttribute("group",service.getExtCode());
		}
		serviceElement.setAttribute("interface", interfaceName);
		root.appendChild(serviceElement);
	}
	
	/**
	 * 动态编译java代码获取到class
	 * @param javaCodeList
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 */
	public void compilerJava(Map<String, String> javaCodeList)
			throws IllegalAccessException, InstantiationException,
			IllegalArgumentException, InvocationTargetException,
			NoSuchMethodException, SecurityException {
		// Compiles all sources in one task so generated classes can refer to each other, then
		// writes each class file. Needs a JDK: ToolProvider.getSystemJavaCompiler returns null
		// when no compiler is available.
		long start = System.currentTimeMillis();
		
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();

		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();

		List<JavaFileObject> jfiles = new ArrayList<JavaFileObject>();
		// Compiler output is captured in memory by ClassFileManager, keyed by binary class name.
		ClassFileManager fileManager = new ClassFileManager(compiler.getStandardFileManager(diagnostics, null, null));
		Iterator<Entry<String, String>> iterator = javaCodeList.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, String> e = iterator.next();
			String fullName = e.getKey();
			final String javaCode = e.getValue();
			jfiles.add(new SimpleJavaFileObject(URI.create("string:///" + fullName.replace('.', '/') + Kind.SOURCE.extension),
					Kind.SOURCE) {
				@Override
				public CharSequence getCharContent(boolean ignoreEncodingErrors) {
					return javaCode;
				}
			});
		}
		String classpath = null;
		StringBuilder sb = new StringBuilder();
		// 取本类加载器及其上级中URLClassLoader的路径(jetty:run下含容器提供的servlet-api)；
		// Java 9起应用类加载器不是URLClassLoader(如StarringStartUp.main)，另加java.class.path
		for (ClassLoader loader = this.getClass().getClassLoader(); loader != null; loader = loader.getParent()) {
			URL[] urls = loader instanceof URLClassLoader ? ((URLClassLoader) loader).getURLs() : new URL[0];
			for (URL url : urls) {
				// URI.getPath decodes escapes, so a path containing "%20" becomes one with a
				// space.
				String p = URI.create(url.toString()).getPath();
				sb.append(p).append(File.pathSeparator);
			}
		}
		classpath = sb.append(System.getProperty("java.class.path")).toString();
		List<String> options = new ArrayList<String>();
		options.add("-encoding");
		options.add("UTF-8");
		options.add("-classpath");
		options.add(classpath);
		// 编译
		JavaCompiler.CompilationTask task = compiler.getTask(null, fileManager,
				diagnostics, options, null, jfiles);
		// On failure, every diagnostic is formatted and thrown as BaseException 16027, and no
		// class file is written.
		boolean success = task.call();
		try {
			// Closing first is harmless, since the compiled bytes already sit in the
			// JavaClassObject buffers.
			fileManager.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (success) {
			try {
				String classPath = URI.create(DubboxTool.class.getProtectionDomain()
						.getCodeSource().getLocation().toString()).getPath();
				Iterator<Entry<String, String>> it = javaCodeList.entrySet().iterator();
				// class文件写入本类所在的类目录，本类的类加载器(jetty:run下为WebAppClassLoader)即可加载
				while (it.hasNext()) {
					Entry<String, String> e = it.next();
					String fullName = e.getKey();
					try {
						// For a directory such as /app/classes/, the trim keeps it whole; for a
						// jar such as /app/lib/x.jar, it keeps /app/lib/. Repeating the trim in
						// later iterations leaves a path that ends in a slash unchanged.
						classPath = classPath.substring(0, classPath.lastIndexOf("/") + 1);
						File file = new File(classPath + File.separator + fullName.replace(".", File.separator) + ".class");
						if (file.exists()) {
							file.delete();
						} else {
							file.getParentFile().mkdirs();
						}
						try {
							FileOutputStream fo = new FileOutputStream(file);
							try {
								// The lookup uses the source key, which equals the compiled
								// top-level class name; a missing entry throws inside the try, and
								// only that class is skipped after printing.
								fo.write(fileManager.map.get(fullName).getBytes());
								fo.flush();
							} finally {
								if(fo!=null){
									fo.close();
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
				}
			} catch (SecurityException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			long end = System.currentTimeMillis();
			System.out.println("javaCodeToObject use:" + (end - start) + "ms");
			return;
		} else {
			StringBuffer error = new StringBuffer();
			for (Diagnostic diagnostic : diagnostics.getDiagnostics()) {
				error.append("Code:[" + diagnostic.getCode() + "]\n")
						.append("Kind:[" + diagnostic.getKind() + "]\n")
						.append("Position:[" + diagnostic.getPosition() + "]\n")
						.append("Start Position:[" + diagnostic.getStartPosition() + "]\n")
						.append("End Position:[" + diagnostic.getEndPosition() + "]\n")
						.append("Source:[" + diagnostic.getSource() + "]\n")
						.append("Message:[" + diagnostic.getMessage(null) + "]\n")
						.append("LineNumber:[" + diagnostic.getLineNumber() + "]\n")
						.append("ColumnNumber:["+ diagnostic.getColumnNumber() + "]\n");
			}
			System.err.println(error);
			throw new BaseException("16027", new Object[] { error.toString() });
		}
	}
	
	/**
	 * Redirects compiler output into JavaClassObject instances recorded in map by class name;
	 * jclassObject keeps only the most recent one.
	 */
	class ClassFileManager extends ForwardingJavaFileManager {
		Map<String, JavaClassObject> map = new HashMap<String, JavaClassObject>();
		private JavaClassObject jclassObject;
		
		public JavaClassObject getJavaClassObject(String className) {
			return map.get(className);
		}

		public ClassFileManager(StandardJavaFileManager standardManager) {
			super(standardManager);
		}
		
		@Override
		public JavaFileObject getJavaFileForOutput(JavaFileManager.Location location,
		String className, Kind kind, FileObject sibling) throws IOException {
			jclassObject = new JavaClassObject(className, kind);
			map.put(className, jclassObject);
			return jclassObject;
		}
	}
	
	/**
	 * openOutputStream returns the same buffer on every call, and getBytes copies its current
	 * contents.
	 */
	class JavaClassObject extends SimpleJavaFileObject {
		protected final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		private String className;

		public JavaClassObject(String name, Kind kind) {
			super(URI.create("string:///" + name.replace('.', '/') + kind.extension),
					kind);
			className = name;
		}

		public byte[] getBytes() {
			return bos.toByteArray();
		}

		@Override
		public OutputStream openOutputStream() throws IOException {
			return bos;
		}
	}
	
	/**
	 * Loads the parameter pool and then the business resource pool, each only when it is empty, by
	 * preloading from path and then processing. Any failure prints a banner and exits the JVM with
	 * status -1.
	 */
	private void loadProject(String path){
		PoolManager poolManager = PoolManager.getInstance();
		try{
			if(poolManager.getParmPoolCount() == 0){
				poolManager.preLoadParmPool(path);
				poolManager.operParmPool();
			}
		}catch(Exception e){
			System.err.println(SysDef.LINE_SP + "-------------------- 加载参数资源池失败 --------------------");
			e.printStackTrace();
			System.exit(-1);
		}
		try{
			if(poolManager.getResPoolCount() == 0){
				poolManager.preLoadResPool(path);
				poolManager.operResPool();
			}
		}catch(Exception e) {
			System.out.println(SysDef.LINE_SP + "-------------------- 加载业务资源池失败 --------------------");
			e.printStackTrace();
			System.exit(-1);
		}
	}
}
