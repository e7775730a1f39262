/*
 * Generates Java source for a Dubbox service layer from definitions held in the resource pools.
 * init loads the parameter and business pools, then fixes the package and output directory, both
 * derived from the classpath root. createFile walks an ALA's service logics and writes a POJO
 * class for each data element, recursing into nested elements. It also writes two interfaces, a
 * JAX-RS REST class, a bean class, a serialization optimizer class and a properties file that maps
 * element names to classes. The static dataElemMap and the instance sBuf collect data across calls
 * and feed the last two outputs, while createOutInputFile separately writes an out-point class
 * that dispatches by service name to a Spring bean.
 */
package com.seltaza.starring.tool;

import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.util.FileTool;
import com.seltaza.starring.util.StringTool;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds per-run output settings in instance fields that init sets; the generator methods below
 * read them, so init should run first.
 */
public class DubboxTool {

	/**
	 * Root of the compiled classes. Output directories are derived by swapping its
	 * /target/classes/ part for the source path. For example, .../proj/target/classes/ becomes
	 * .../proj/src/main/java/com/seltaza/poc_pay/acct_input/.
	 */
	private String path = DubboxTool.class.getClassLoader().getResource(".").getPath();
	
	/**
	 * Package of the generated classes, com.seltaza.<project>.<input>; the REST and bean classes
	 * get this plus .service or .bean.
	 */
	private String packageName = null;
	/**
	 * Source-relative directory matching packageName; init splices it into path to form basePath.
	 */
	private String classPath = null;
	/**
	 * Absolute output directory ending in '/', so file names are appended to it directly; init
	 * creates its service and bean subdirectories.
	 */
	private String basePath = null;
	
	/**
	 * Body of the generated SerializationOptimizerImpl: each generated POJO adds a classes.add
	 * line here, and createFile puts the package line and T_S_O header in first, so entries added
	 * before createFile starts would land above that header.
	 */
	private StringBuffer sBuf = new StringBuffer();
	/**
	 * Lower-cased project segment of the package; createOutInputFile also builds its own package
	 * from it.
	 */
	private String projectName = null;
	
	/**
	 * Accessor templates for String.format: with nameU Amt, type int and nameL amt they give
	 * public void setAmt(int amt) { this.amt = amt ; } and public int getAmt() { return this.amt ;
	 * }.
	 */
	private static final String T_SET_HEAD = "\n	public void set%s(%s %s) {";
	private static final String T_GET_HEAD = "\n	public %s get%s() {";
	private static final String T_SET_BODY = "\n		this.%s = %s ;";
	private static final String T_GET_BODY = "\n		return this.%s ;";
	/**
	 * Shared method signature of response type, name, parameter type and parameter name, e.g. Out,
	 * pay, In, in give " Out pay(In in)"; the leading space lets the REST class write "public"
	 * straight before it.
	 */
	private static final String T_FUN = " %s %s(%s %s)";
	
	/**
	 * Head of the generated Dubbo SerializationOptimizer with four fixed framework classes;
	 * createFile adds one line per generated POJO, then the return and closing braces.
	 */
	private static final String T_S_O = "\n" +
			"import java.util.Collection;\n" +
			"import java.util.LinkedList;\n" +
			"import java.util.List;\n" +
			"\n" +
			"import com.seltaza.starring.datapool.CompSDO;\n" +
			"import com.seltaza.starring.datapool.FieldSDO;\n" +
			"import com.seltaza.starring.struct.dataelem.DataElemItem;\n" +
			"import com.seltaza.starring.struct.dataelem.DataElement;\n" +
			"import com.alibaba.dubbo.common.serialize.support.SerializationOptimizer;\n" +
			"public class SerializationOptimizerImpl implements SerializationOptimizer {\n" +
			"\n" +
			"	public Collection<Class> getSerializableClasses() {\n" +
			"		List<Class> classes = new LinkedList<Class>();\n" +
			"		classes.add(CompSDO.class);\n" +
			"		classes.add(FieldSDO.class);\n" +
			"		classes.add(DataElement.class);\n" +
			"		classes.add(DataElemItem.class);";
	
	
	/**
	 * Imports for the class built by getOutInputFileString, which adds the bean interface import
	 * from its classPath argument.
	 */
	private static final String T_OUT = "\n" +
			"import com.seltaza.starring.datapool.CompSDO;\n" + 
			"import com.seltaza.starring.dta.IDTA;\n" + 
			"import com.seltaza.starring.exception.BaseException;\n" + 
			"import com.seltaza.starring.exception.SysErr;\n" + 
			"import com.seltaza.starring.out.DubboxPickOutPointImpl;\n" + 
			"import com.seltaza.starring.point.IPickOutPoint;\n" +
			"import com.seltaza.starring.util.SpringUtil;";
	
	/**
	 * Static map from element name, or the class name for protocol wrappers, to the fully
	 * qualified class; it records what is already generated, stops recursion from regenerating it,
	 * and becomes SdoToPojo.properties. It is shared by all instances and never cleared.
	 */
	private static final Map<String, String> dataElemMap = new HashMap<String, String>();
	
	/**
	 * Writes <DtaName>OutPointImpl.java into com.seltaza.<project>.<dtaName>, computing package
	 * and directory locally rather than from init's fields, which stay untouched; only projectName
	 * and path come from earlier state. An existing file is deleted and rewritten, and IO errors
	 * are printed, not thrown.
	 */
	public void createOutInputFile(String dtaName,String beanName,String classPath) {
		String classPath2 = String.format("/src/main/java/com/seltaza/%s/%s/",projectName,dtaName);
		String packageName = String.format("com.seltaza.%s.%s",projectName,dtaName);
		String className = this.getUpperCaseFirstOne(dtaName);
		
		// Example: path .../proj/target/classes/ with project p and dtaName acct gives
		// .../proj/src/main/java/com/seltaza/p/acct/.
		String basePath = StringTool.replace(this.path,"/target/classes/",classPath2);
		
		File file  = new File(basePath);
		// File.mkdir creates only the final directory level.
		if (!file.exists()) {
			FileTool.fileProber(file);
			file.mkdir();
		}
		
		String writerFileName = basePath + className+"OutPointImpl.java" ;
        BufferedWriter writer = null ;
		try {
			File writerFile = new File(writerFileName);
			if (writerFile.exists()) {
				writerFile.delete();
			}
			OutputStreamWriter write = new OutputStreamWriter(
					new FileOutputStream(writerFile), "UTF-8");
			writer = new BufferedWriter(write);
			
			writer.write("package "+packageName+";");
			
			writer.write(getOutInputFileString(className,dtaName,beanName,classPath));
		} catch (IOException e1) {
			e1.printStackTrace();
		}finally {
			try {
				if(writer!=null){
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds the out-point class source: one switch case per key of the DTA's service map, each
	 * calling the same-named method on the bean fetched from Spring by beanName, with any other
	 * name throwing BaseException. Case order follows the map's iteration order.
	 */
	public String getOutInputFileString(String className,String dtaName,String beanName,String classPath) {
		StringBuffer buf = new StringBuffer();

		DTA dta = (DTA)PoolOperate.getResData(PoolOperate.DTA, dtaName);
		Map<String, Service> map = dta.getSrvHashMap();
		
		buf.append(T_OUT);
		buf.append("\nimport ").append(classPath).append(";");
		
		// classPath is the bean interface's fully qualified name; its last dot-separated piece
		// becomes the cast type, e.g. a.b.AcctApi gives AcctApi. With no pieces iName stays empty.
		String[] tmp = StringTool.splitStr(classPath, ".");
		
		String iName = "";
		if(tmp.length>0){
			iName = tmp[tmp.length-1];
		}
		
		buf.append("\n\npublic  class ").append(getUpperCaseFirstOne(dtaName));
		buf.append("OutPointImpl extends DubboxPickOutPointImpl implements IPickOutPoint,IDTA{");
		
		// beanName and dtaName are pasted inside string literals of the generated code, so they
		// must not contain quotes or backslashes.
		buf.append("\n\n	private String beanName = \"").append(beanName).append("\";");
		buf.append("\n\n	private String dtaName = \"").append(dtaName).append("\";");
		
		buf.append("\n\n	public CompSDO service(String svcName,CompSDO in){");
		buf.append("\n\n		").append(iName).append(" bean = (").append(iName).append(")SpringUtil.getBean(beanName);");
		
		buf.append("\n		CompSDO out = null;");
		buf.append("\n		switch(svcName){");
		for(String name : map.keySet()){
			buf.append("\n			case \"").append(name).append("\":{");
			buf.append("\n				out = bean.").append(name).append("(in);");
			buf.append("\n				break;");
			buf.append("\n				}");
		}
		
		buf.append("\n			default:");
		buf.append("\n				throw new BaseException(SysErr.E_DTA_INPUTNOSERVICE,dtaName,svcName);");
		buf.append("\n			}");
		buf.append("\n		return out;");
		buf.append("\n		}");

		buf.append("\n\n}");		
	
		return buf.toString();
	}
	
	/**
	 * Replaces the classpath root from which every output directory is derived, then runs the
	 * normal initialisation.
	 */
	public void init(String path,String workDir, String projectStr, String inputName){
		this.path = path;
		init(workDir, projectStr, inputName);
	}
	
	/**
	 * Loads the pools only when their counts are zero and exits the process with -1 if either load
	 * fails. It then lower-cases the project and input names, sets classPath, packageName and
	 * basePath, and creates basePath with its service and bean subfolders.
	 */
	public void init(String workDir, String projectStr, String inputName) {
		// 加载参数资源池
		PoolManager poolManager = PoolManager.getInstance();
		try {
			// The parameter pool is loaded before the business pool, each by preLoad then oper on
			// the shared PoolManager singleton.
			if (poolManager.getParmPoolCount() == 0) {
				poolManager.preLoadParmPool(workDir);
				poolManager.operParmPool();
			}
		} catch (Exception e) {
			System.err.println(SysDef.LINE_SP + "-------------------- 加载参数资源池失败 --------------------");
			e.printStackTrace();
			System.exit(-1);
		}

		// 加载业务资源池
		try {
			if (poolManager.getResPoolCount() == 0) {
				poolManager.preLoadResPool(workDir);
				poolManager.operResPool();
			}
		} catch (Exception e) {
			System.out.println(SysDef.LINE_SP + "-------------------- 加载业务资源池失败 --------------------");
			e.printStackTrace();
			System.exit(-1);
		}
		// Lower-casing keeps package and directory in step: project Poc and input Acct give
		// com.seltaza.poc.acct and /src/main/java/com/seltaza/poc/acct/.
		this.projectName = projectStr.toLowerCase();
		inputName = inputName.toLowerCase();
		this.classPath = String.format("/src/main/java/com/seltaza/%s/%s/",
				this.projectName, inputName);
		this.packageName = String.format("com.seltaza.%s.%s", this.projectName,
				inputName);
		
		// Prints the classpath root, the relative path and the resulting output directory.
		System.out.println(path);
		this.basePath = StringTool.replace(this.path,"/target/classes/",this.classPath);
		System.out.println(this.classPath);
		System.out.println(this.basePath);
		
		File file  = new File(this.basePath);
		if (!file.exists()) {
			FileTool.fileProber(file);
			file.mkdir();
		}
		
		// basePath already ends in '/', so this path has a doubled slash, which File collapses to
		// one.
		file  = new File(this.basePath+"/service");
		if (!file.exists()) {
			FileTool.fileProber(file);
			file.mkdir();
		}
		
		file  = new File(this.basePath+"/bean");
		if (!file.exists()) {
			FileTool.fileProber(file);
			file.mkdir();
		}
	}
	
	/**
	 * Looks the element up in the business pool by name and generates its class; the recursion for
	 * nested element types goes through here.
	 */
	public void createJavaFile(String dataElemName) {
		
		DataElement dataElement = (DataElement)PoolOperate.getResData(PoolOperate.DATAELEM, dataElemName);
		
		this.createJavaFile(dataElement);
	}
	
	/**
	 * Writes <Name>.java for one data element: a Serializable class with one private field per
	 * item whose type name is not NULL_ELEMENT, then a setter and getter for each. Fields go
	 * straight to the file while accessors are buffered, so all fields come before all methods.
	 */
	public void createJavaFile(DataElement dataElem) {

		String name = dataElem.getName();
		String className = this.getUpperCaseFirstOne(name);
		
		sBuf.append("\n");
		sBuf.append("		classes.add(").append(className).append(".class);");
		String writerFileName = this.basePath + className+".java" ;
		
		String pathClass = this.packageName+"."+className;
		// The map entry is made before the items are read, so an item that refers back to this
		// element finds it and does not recurse again.
		dataElemMap.put(dataElem.getName(), pathClass);
		
        BufferedWriter writer = null ;
		try {
			File writerFile = new File(writerFileName);
			if (writerFile.exists()) {
				writerFile.delete();
			}
			OutputStreamWriter write = new OutputStreamWriter(
					new FileOutputStream(writerFile), "UTF-8");
			writer = new BufferedWriter(write);
			
			//包
			writer.write("package "+this.packageName+";");
			
			writer.write("\n");
			writer.write("\nimport java.io.Serializable;");
			writer.write("\nimport org.codehaus.jackson.annotate.JsonIgnore;");
			writer.write("\nimport org.codehaus.jackson.annotate.JsonProperty;\n");
			
			writer.write("\npublic class  "+className+" implements Serializable {");
			writer.write("\n\n	private static final long serialVersionUID = 1L;");
			
			//属性
			StringBuffer buf = new StringBuffer();
			String type = null;
			String nameL = null;
			String nameU = null;
			for (DataElemItem item : dataElem.getItemList().values()) {
				if(!item.getTypeName().equals("NULL_ELEMENT"))
				{
					
					writer.write("\n\n	@JsonIgnore");
					writer.write("\n	private ");
					nameL = getLowerCaseFirstOne(item.getName());
					nameU = getUpperCaseFirstOne(item.getName());
					
				// Nested element items take that element's class name and generate the class first
				// if the map lacks it; dictionary items map their data type code through
				// getTypeString; abstract items get a blank type.
				if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
					type = getUpperCaseFirstOne(item.getTypeName());
					if (!dataElemMap.containsKey(item.getTypeName())) {
						this.createJavaFile(item.getTypeName());
					}
				} else if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
					type = this.getTypeString(item.getDataDict().getDataType());
				} else if(item.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT){
					type = "  ";
				}if(item.isArray()){
					type = type+"[]";
				}
				
				writer.write(type+" "+nameL+";");
				
				
				// The setter is bound to the item's original name and the getter to its
				// lower-first form; item AcctNo gives AcctNo and acctNo.
				buf.append("\n\n	@JsonProperty(\"").append(item.getName()).append("\")");
				buf.append(String.format(T_SET_HEAD, nameU,type,nameL));
				buf.append(String.format(T_SET_BODY, nameL,nameL));
				buf.append("\n	}\n");
					
				buf.append("\n\n	@JsonProperty(\"").append(nameL).append("\")");
				buf.append(String.format(T_GET_HEAD, type,nameU));
				buf.append(String.format(T_GET_BODY, nameL));
				buf.append("\n	}\n");
				}
			}
			
			// The buffered accessors are written only once every field has been written.
			writer.write(buf.toString());

			writer.write("\n\n}");
			writer.write("");
		} catch (IOException e1) {
			e1.printStackTrace();
		}finally {
			try {
				if(writer!=null){
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	/**
	 * Writes a protocol wrapper named after the element and service, e.g. element payMsg and
	 * service transfer give PayMsg_transfer.java. Unlike the two-argument form, abstract items
	 * take bodyName's class, generating it if needed, so the wrapper carries the service's own
	 * body, and the map key is the class name rather than the element name.
	 */
	public void createJavaFile(DataElement dataElem,String svcName,String bodyName) {

		String name = dataElem.getName();
		String className = this.getUpperCaseFirstOne(name+"_"+svcName);
		
		sBuf.append("\n");
		sBuf.append("		classes.add(").append(className).append(".class);");
		
		String writerFileName = this.basePath + className+".java" ;
		String pathClass = this.packageName+"."+className;
		
		dataElemMap.put(className, pathClass);

		
        BufferedWriter writer = null ;
		try {
			File writerFile = new File(writerFileName);
			if (writerFile.exists()) {
				writerFile.delete();
			}
			OutputStreamWriter write = new OutputStreamWriter(
					new FileOutputStream(writerFile), "UTF-8");
			writer = new BufferedWriter(write);
			
			//包
			writer.write("package "+this.packageName+";");
			
			writer.write("\n");
			writer.write("\nimport java.io.Serializable;");
			writer.write("\nimport org.codehaus.jackson.annotate.JsonIgnore;");
			writer.write("\nimport org.codehaus.jackson.annotate.JsonProperty;\n");
			
			writer.write("\npublic class  " + className + " implements Serializable {");
			writer.write("\n\n	private static final long serialVersionUID = 1L;");
			
			//属性
			StringBuffer buf = new StringBuffer();
			String type = null;
			String nameL = null;
			String nameU = null;
			for (DataElemItem item : dataElem.getItemList().values()) {
				if(!item.getTypeName().equals("NULL_ELEMENT"))
				{
					writer.write("\n\n	@JsonIgnore");
					writer.write("\n	private ");
					nameL = getLowerCaseFirstOne(item.getName());
					nameU = getUpperCaseFirstOne(item.getName());
					if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
						if (!dataElemMap.containsKey(item.getTypeName())) {
							this.createJavaFile(item.getTypeName());
						}
						type = this.getUpperCaseFirstOne(item.getTypeName());
					} else if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
						type = this.getTypeString(item.getDataDict()
								.getDataType());
					} else if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
						type = this.getUpperCaseFirstOne(bodyName);
						if (!dataElemMap.containsKey(bodyName)) {
							this.createJavaFile(bodyName);
						}
					}
					
					if(item.isArray()){
						type = type+"[]";
					}
					
					writer.write(type+" "+nameL+";");
				
					buf.append("\n\n	@JsonProperty(\"").append(item.getName()).append("\")");
					buf.append(String.format(T_SET_HEAD, nameU,type,nameL));
					buf.append(String.format(T_SET_BODY, nameL,nameL));
					buf.append("\n	}\n");
						
					buf.append("\n\n	@JsonProperty(\"").append(nameL).append("\")");
					buf.append(String.format(T_GET_HEAD, type,nameU));
					buf.append(String.format(T_GET_BODY, nameL));
					buf.append("\n	}\n");
				}
			}
			
			writer.write(buf.toString());

			writer.write("\n\n}");
			writer.write("");
		} catch (IOException e1) {
			e1.printStackTrace();
		}finally {
			try {
				if(writer!=null){
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Upper-cases just the first character and keeps the rest: acct_input gives Acct_input. An
	 * empty name throws StringIndexOutOfBoundsException.
	 */
	private String getUpperCaseFirstOne(String name) {
		return name.substring(0, 1).toUpperCase() + name.substring(1);
	}
	
	/**
	 * Lower-cases just the first character: AcctNo gives acctNo.
	 */
	private String getLowerCaseFirstOne(String name) {
		return name.substring(0, 1).toLowerCase() + name.substring(1);
	}
	
	/**
	 * Maps a data type code to the simple type name written into generated fields: codes -1, 0, 8
	 * and 10 give Object, 7 gives byte[], and codes outside the switch give an empty string. Codes
	 * 2, 4 and 11 give boxed types, while 3, 5, 6 and 9 give primitives.
	 */
	public String getTypeString(int dataType) {
		
		switch (dataType) {
		case -1:
		case 0:
		case 8:
		case 10: {
			return Object.class.getSimpleName();
		}
		case 1: {
			return String.class.getSimpleName();
		}
		case 2: {
			return Short.class.getSimpleName();
		}
		case 3: {
			return int.class.getSimpleName();
		}
		case 4: {
			return Long.class.getSimpleName();
		}
		case 5: {
			return float.class.getSimpleName();
		}
		case 6: {
			return double.class.getSimpleName();
		}
		case 7: {
			return byte[].class.getSimpleName();
		}
		case 9: {
			return char.class.getSimpleName();
		}
		case 11: {
			return Boolean.class.getSimpleName();
		}
		default: {
			return "";
		}
		}
	}
	
	/**
	 * Generates every class one remote service needs: its input and output elements, then, for
	 * each protocol format the DTA parameters name, a wrapper for the service whose abstract items
	 * hold the matching body element. With an empty format no wrapper is made, and createFile then
	 * uses the plain element type.
	 */
	public void create(String inputName,String alaName,String svcName) {
		
		DTA dta = (DTA)PoolOperate.getResData(PoolOperate.DTA, inputName);
		
		DtaParam dtaParam = dta.getDtaParm();
		
		// The logic is looked up within the ALA named alaName.
		SvcLogic svcLogic = (SvcLogic)PoolOperate.getResData(alaName,PoolOperate.LOGIC, svcName);
		
		DataElement svcIn = (DataElement)PoolOperate.getResData(PoolOperate.DATAELEM, svcLogic.getInElemName());
		this.createJavaFile(svcIn);
		
		DataElement svcOut = (DataElement)PoolOperate.getResData(PoolOperate.DATAELEM, svcLogic.getOutElemName());
		this.createJavaFile(svcOut);
		
		//创建入参
		if(!StringTool.isNullOrEmpty(dtaParam.getiPrtcFmt())){
			DataElement dtaIn = (DataElement)PoolOperate.getResData(PoolOperate.DATAELEM, dtaParam.getiPrtcFmt());
			this.createJavaFile(dtaIn,svcName,svcLogic.getInElemName());
		}
		
		if(!StringTool.isNullOrEmpty(dtaParam.getoPrtcFmt())){
			DataElement dtaOut = (DataElement)PoolOperate.getResData(PoolOperate.DATAELEM, dtaParam.getoPrtcFmt());
			this.createJavaFile(dtaOut,svcName,svcLogic.getOutElemName());
		}
	}
	
	/**
	 * For each qualifying service of the ALA it calls create and appends methods to four buffers.
	 * It writes <Name>.java (POJO interface), <Name>Dubbox.java (CompSDO interface),
	 * service/<Name>RestImpl.java and bean/<Name>DubboxImpl.java, then
	 * SerializationOptimizerImpl.java and SdoToPojo.properties.
	 */
	public void createFile(String inputName,String alaName) {
		
		DTA dta = (DTA)PoolOperate.getResData(PoolOperate.DTA, inputName);
		DtaParam dtaParam = dta.getDtaParm();
		
		// iBuf, cBuf, xBuf and dBuf hold the POJO interface, REST class, bean class and CompSDO
		// interface; dBuf is reused later for the properties text.
		StringBuffer iBuf = new StringBuffer();
		StringBuffer cBuf = new StringBuffer();
		StringBuffer xBuf = new StringBuffer();
		StringBuffer dBuf = new StringBuffer();
		
		// The optimizer header goes into sBuf before any element is generated, so the classes.add
		// lines from create follow it.
		sBuf.append("package "+this.packageName+";");
		sBuf.append(T_S_O);
		
		iBuf.append("package "+this.packageName+";");
		cBuf.append("package "+this.packageName+".service;");
		xBuf.append("package "+this.packageName+".bean;");
		dBuf.append("package "+this.packageName+";");
		
		cBuf.append("\n\nimport javax.ws.rs.*;");
		cBuf.append("\nimport javax.ws.rs.core.*;");
		
		cBuf.append("\n\nimport "+this.packageName+".*;");
		
		cBuf.append("\nimport com.seltaza.starring.dubbox.api.DubboxRestBase;");

		dBuf.append("\nimport com.seltaza.starring.datapool.CompSDO;");
		xBuf.append("\n\nimport "+this.packageName+".*;");
		xBuf.append("\nimport com.seltaza.starring.dubbox.api.DubboxBase;");
		xBuf.append("\nimport com.seltaza.starring.datapool.CompSDO;");
		
		// The type name drops underscores after raising the first letter, so order_in becomes
		// Orderin, while the REST @Path keeps the raw inputName.
		String name = this.getUpperCaseFirstOne(inputName);
		name = name.replace("_", "");
		
		String obj = null;
		String rsp = null;
		iBuf.append("\n\npublic interface "+name+" {");
		
		cBuf.append("\n\n@Path(\""+inputName+"\")");
		
		String name2 = name+"Dubbox";
		cBuf.append("\n\npublic class "+name+"RestImpl extends DubboxRestBase implements "+name+"{");
		xBuf.append("\n\npublic class "+name2+"Impl extends DubboxBase implements "+name2+"{");
		dBuf.append("\n\npublic interface "+name2+" {");
		
		cBuf.append("\n\n	public ").append(name).append("RestImpl(){");
		cBuf.append("\n		inServerName=\"").append(inputName).append("\";");
		cBuf.append("\n	}");
		
		xBuf.append("\n\n	public ").append(name2).append("Impl(){");
		// The bean class names its server inputName plus Bean; the REST class uses plain
		// inputName.
		xBuf.append("\n		inServerName=\"").append(inputName).append("Bean\";");
		xBuf.append("\n	}");
		
		ALA ala = (ALA)PoolOperate.getResData(PoolOperate.ALA, alaName);
		Map<String, SvcLogic> map = ala.getSvcLogicHashMap();
		
		String funStr = null;
		// Iteration follows the HashMap's order, so method order in the generated files is not
		// fixed.
		for(SvcLogic svcLogic : map.values()){
			//创建元素
			if(0 == svcLogic.getLogicType() && svcLogic.isRemoteCall() && !svcLogic.getName().equals("loadVersion")){
				create(inputName,alaName,svcLogic.getName());
				
				// Without an input format the request is the service's input element; with one it
				// is the wrapper, e.g. format payMsg and service transfer give parameter name
				// payMsg_transfer and type PayMsg_transfer. The response type is chosen the same
				// way.
				if(StringTool.isNullOrEmpty(dtaParam.getiPrtcFmt())){
					obj = svcLogic.getInElemName();
				}else{
					obj = dtaParam.getiPrtcFmt()+"_"+svcLogic.getName();
				}
				String req = this.getUpperCaseFirstOne(obj);
				
				if(StringTool.isNullOrEmpty(dtaParam.getoPrtcFmt())){
					rsp = this.getUpperCaseFirstOne(svcLogic.getOutElemName());;
				}else{
					rsp = this.getUpperCaseFirstOne(dtaParam.getoPrtcFmt()+"_"+svcLogic.getName());
				}
				// With rsp Out, service pay, req In and obj in this yields " Out pay(In in)", used
				// as is in the interface and after "public" in the REST class.
				funStr = String.format(T_FUN,rsp,svcLogic.getName(),req,obj);
				iBuf.append("\n\n	").append(funStr);
				iBuf.append(";\n");
				
				dBuf.append("\n\n	").append("CompSDO ").append(svcLogic.getName()).append("(CompSDO req);");
				
				cBuf.append("\n\n	@POST");
				cBuf.append("\n	@Path(\"").append(svcLogic.getName()).append("\")");
				cBuf.append("\n	@Consumes({MediaType.APPLICATION_JSON})");
				cBuf.append("\n	@Produces({MediaType.APPLICATION_JSON})");
				cBuf.append("\n	public").append(funStr).append("{");
				// The REST method passes the POJO and service name to the inherited call and casts
				// the result to the response type; the bean method does the same with CompSDO.
				cBuf.append("\n		return (").append(rsp).append(")call(\"").append(svcLogic.getName()).append("\",").append(obj).append(");");
				cBuf.append("\n	}");
				
				xBuf.append("\n\n	public CompSDO ").append(svcLogic.getName()).append("(CompSDO req){");
				xBuf.append("\n		return (CompSDO)call(\"").append(svcLogic.getName()).append("\",req);");
				xBuf.append("\n	}");
			}
			
		}
		
		iBuf.append("\n\n}");
		cBuf.append("\n\n}");
		xBuf.append("\n\n}");
		dBuf.append("\n\n}");
		
		 // Each file is deleted and rewritten through one reused writer variable, closed in each
		 // finally; an IO failure is printed and the next file is still attempted.
		 String writerFileName = this.basePath + name+".java" ;
	        BufferedWriter writer = null ;
			try {
				File writerFile = new File(writerFileName);
				if (writerFile.exists()) {
					writerFile.delete();
				}
				OutputStreamWriter write = new OutputStreamWriter(
						new FileOutputStream(writerFile), "UTF-8");
				writer = new BufferedWriter(write);
				writer.write(iBuf.toString());
			} catch (IOException e1) {
				e1.printStackTrace();
			}finally {
				try {
					if(writer!=null){
						writer.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			writerFileName = this.basePath + name2+".java" ;
			try {
				File writerFile = new File(writerFileName);
				if (writerFile.exists()) {
					writerFile.delete();
				}
				OutputStreamWriter write = new OutputStreamWriter(
						new FileOutputStream(writerFile), "UTF-8");
				writer = new BufferedWriter(write);
				writer.write(dBuf.toString());
			} catch (IOException e1) {
				e1.printStackTrace();
			}finally {
				try {
					if(writer!=null){
						writer.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			writerFileName = this.basePath +"service/"+ name+"RestImpl.java" ;
			try {
				File writerFile = new File(writerFileName);
				if (writerFile.exists()) {
					writerFile.delete();
				}
				OutputStreamWriter write = new OutputStreamWriter(
						new FileOutputStream(writerFile), "UTF-8");
				writer = new BufferedWriter(write);
				writer.write(cBuf.toString());
			} catch (IOException e1) {
				e1.printStackTrace();
			}finally {
				try {
					if(writer!=null){
						writer.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			writerFileName = this.basePath +"bean/"+ name2+"Impl.java" ;
			try {
				File writerFile = new File(writerFileName);
				if (writerFile.exists()) {
					writerFile.delete();
				}
				OutputStreamWriter write = new OutputStreamWriter(
						new FileOutputStream(writerFile), "UTF-8");
				writer = new BufferedWriter(write);
				writer.write(xBuf.toString());
			} catch (IOException e1) {
				e1.printStackTrace();
			}finally {
				try {
					if(writer!=null){
						writer.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		// Closes the optimizer method and class once every service has added its lines.
		sBuf.append("\n").append("		return classes;").append("\n	}").append("\n\n}");
		
		writerFileName = this.basePath +"SerializationOptimizerImpl.java" ;
		try {
			File writerFile = new File(writerFileName);
			if (writerFile.exists()) {
				writerFile.delete();
			}
			OutputStreamWriter write = new OutputStreamWriter(
					new FileOutputStream(writerFile), "UTF-8");
			writer = new BufferedWriter(write);
			writer.write(sBuf.toString());
		} catch (IOException e1) {
			e1.printStackTrace();
		}finally {
			try {
				if(writer!=null){
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		String filePath = null;
		
		dBuf = new StringBuffer();
		// Writes every entry of the static map, including those from earlier calls, as
		// key=fully.qualified.Class lines in HashMap order.
		for(String key : dataElemMap.keySet()){
			System.out.println(key+"="+dataElemMap.get(key));
			dBuf.append(key + "=" + dataElemMap.get(key)).append("\n");
		}
		
		// The properties file goes to the project root: .../proj/target/classes/ becomes
		// .../proj/.
		filePath = StringTool.replace(this.path,"/target/classes/","/");
		writerFileName = filePath +"SdoToPojo.properties" ;
		try {
			File writerFile = new File(writerFileName);
			if (writerFile.exists()) {
				writerFile.delete();
			}
			OutputStreamWriter write = new OutputStreamWriter(
					new FileOutputStream(writerFile), "UTF-8");
			writer = new BufferedWriter(write);
			writer.write(dBuf.toString());
		} catch (IOException e1) {
			e1.printStackTrace();
		}finally {
			try {
				if(writer!=null){
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * init runs first because it loads the pools and sets the package and directories that
	 * createFile reads; the out-point class is generated last.
	 */
	public static void main(String[] args) {
		DubboxTool tool = new DubboxTool();
		tool.init("/Users/developer/Documents/temp/", "poc_pay", "acct_input");
		tool.createFile("acct_input", "pay");
		tool.createOutInputFile("","","");
	}
}
