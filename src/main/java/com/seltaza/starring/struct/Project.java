/*
 * Holds one project's settings together with its applications and data areas, and renders the
 * whole tree as pretty-printed XML. Callers fill it through the setters and add methods, then call
 * toXML. toXML builds a dom4j document in createDocument: project attributes and hook texts come
 * first, then buildPubDtaTab sorts the project-level DTAs into three tables by connection type,
 * then buildAppTab writes each App with its own DTA tables and its ALA sub-applications. The
 * getters hand out the live lists and maps, so changes made through them show up in the next toXML
 * call.
 */
package com.seltaza.starring.struct;

import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.app.App;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.tool.EbcdicGbkTool;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class Project implements Serializable, Cloneable, IResData {

    private static final long serialVersionUID = 1L;
    //项目属性
    private String name;
    private String desc;
    private String version;
    private String packageName;
    //项目描述属性
    private String svcPreProc;
    private String svcSuccProc;
    private String svcLostProc;
    private String svcTermEnd;
    private String evtInitEnd;
    private String evtTermBegin;
    // 生成Spring所需要
    private ArrayList<String> springFileList = new ArrayList<String>();

    private ArrayList<String> beanNameList = new ArrayList<String>();
    //Ibatis 配置文件
    private ArrayList<String> ibatisMappingList =new ArrayList<String>();
    /*
     * 用于解析生成源文件时,记录错误消息
     */
    private String errorMsg;
    
    private EbcdicGbkTool ebcdicGbkTool = null;

    /**
     * Keyed by application name. Iteration order of a ConcurrentHashMap is unspecified, so App
     * elements can come out in any order.
     */
    private ConcurrentHashMap<String, App> appMap = new ConcurrentHashMap<String, App>();

    /**
     * Project-level DTAs keyed by name. buildPubDtaTab splits them into PubDtaTab, InPointTab and
     * OutPointTab.
     */
    private ConcurrentHashMap<String, DTA> dtaMap = new ConcurrentHashMap<String, DTA>();

    // 项目属性
    private ConcurrentHashMap<String, String> fileMap = new ConcurrentHashMap<String, String>();

    private String sourceFile;
	public EbcdicGbkTool getEbcdicGbkTool() {
		return ebcdicGbkTool;
	}
	public void setEbcdicGbkTool(EbcdicGbkTool ebcdicGbkTool) {
		this.ebcdicGbkTool = ebcdicGbkTool;
	}
	public String getErrorMsg() {
		return errorMsg;
	}
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	public ArrayList<String> getIbatisMappingList() {
		return ibatisMappingList;
	}
	public void setIbatisMappingList(ArrayList<String> ibatisMappingList) {
		this.ibatisMappingList = ibatisMappingList;
	}
	/**
	 * Prints each file to standard output. Duplicates are kept in call order.
	 */
	public void addIbatisMappingFile(String file)
	{
		System.out.println("addIbatisMappingFile:"+file);
		this.ibatisMappingList.add(file);
	}
	public ArrayList<String> getBeanNameList() {
		return beanNameList;
	}
	public void setBeanNameList(ArrayList<String> beanNameList) {
		this.beanNameList = beanNameList;
	}
	/**
	 * Appends without checking for duplicates, so a name added twice appears twice.
	 */
	public void addBeanName(String name)
	{
		this.beanNameList.add(name);
	}
	public ArrayList<String> getSpringFileList() {
		return springFileList;
	}
	public void setSpringFileList(ArrayList<String> springFileList) {
		this.springFileList = springFileList;
	}
	public void addSpringFile(String fileName)
	{
	    if(null==fileName||fileName.equals(""))
	    {
	        System.out.println();
	    }
		this.springFileList.add(fileName);
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getPackageName() {
		return packageName;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	public String getSvcPreProc() {
		return svcPreProc;
	}
	public void setSvcPreProc(String svcPreProc) {
		this.svcPreProc = svcPreProc;
	}
	public String getSvcSuccProc() {
		return svcSuccProc;
	}
	public void setSvcSuccProc(String svcSuccProc) {
		this.svcSuccProc = svcSuccProc;
	}
	public String getSvcLostProc() {
		return svcLostProc;
	}
	public void setSvcLostProc(String svcLostProc) {
		this.svcLostProc = svcLostProc;
	}
	public String getSvcTermEnd() {
		return svcTermEnd;
	}
	public void setSvcTermEnd(String svcTermEnd) {
		this.svcTermEnd = svcTermEnd;
	}
	public String getEvtInitEnd() {
		return evtInitEnd;
	}
	public void setEvtInitEnd(String evtInitEnd) {
		this.evtInitEnd = evtInitEnd;
	}
	public String getEvtTermBegin() {
		return evtTermBegin;
	}
	public void setEvtTermBegin(String evtTermBegin) {
		this.evtTermBegin = evtTermBegin;
	}
	public void print()
	{
		
	}    
	public Object objectClone() 
	{
		return null;
	}
	/**
	 * Returns the live map, not a copy, so puts through it bypass addApp but still reach the XML.
	 */
	public ConcurrentHashMap<String, App> getAppMap() {
		return appMap;
	}
	public void setAppMap(ConcurrentHashMap<String, App> appMap) {
		this.appMap = appMap;
	}
	/**
	 * A second app under the same name replaces the first. ConcurrentHashMap rejects nulls, so a
	 * null name or app throws NullPointerException.
	 */
	public void addApp(String name, App app)
	{
		this.appMap.put(name, app);
	}
	public ConcurrentHashMap<String, DTA> getDtaMap() {
		return dtaMap;
	}
	public void setDtaMap(ConcurrentHashMap<String, DTA> dtaMap) {
		this.dtaMap = dtaMap;
	}
	/**
	 * The same replace-on-duplicate and NullPointerException-on-null rules as addApp hold here.
	 */
	public void addDta(String name, DTA dta)
	{
		this.dtaMap.put(name, dta); 
	}
	public ConcurrentHashMap<String, String> getFileMap() {
		return fileMap;
	}
	public void setFileMap(ConcurrentHashMap<String, String> fileMap) {
		this.fileMap = fileMap;
	}
	/**
	 * Null or empty values are dropped, so an empty string never becomes a project attribute. A
	 * repeated name overwrites the earlier value, and a null name with a non-empty value throws
	 * NullPointerException from the map.
	 */
	public void addFile(String name, String value) 
	{
		if((null != value)&&(!value.equals("")))
			this.fileMap.put(name, value);
	}
    public String getSourceFile() 
	{
        return sourceFile;
    }
    public void setSourceFile(String sourceFile) 
	{
        this.sourceFile = sourceFile;
    }
	/**
	 * Returns text even when writing fails: an IOException is only printed, and the result is
	 * whatever had reached the StringWriter, possibly an empty string. Closing a StringWriter has
	 * no effect, so toString after the finally block still yields the written XML.
	 */
	public String toXML() 
	{
		OutputFormat of=OutputFormat.createPrettyPrint();
		// The output goes to a character writer, so this only sets the encoding named in the XML
		// declaration. The returned String is not encoded bytes.
		of.setEncoding("UTF-8");
		StringWriter writer=new StringWriter();
		XMLWriter xmlwriter=new XMLWriter(writer,of);
		try
		{
			Document document=createDocument();
			xmlwriter.write(document);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try 
			{
				writer.close();
				xmlwriter.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		return writer.toString();
	}
    /**
     * Builds the Project root in a fixed child order: the six hook elements, then PubDtaTab,
     * InPointTab, OutPointTab, then AppTab.
     */
    private Document createDocument()
	{
		Document document=DocumentHelper.createDocument();
		//生产XML内的元素元素
		Element project=document.addElement("Project");
		// dom4j leaves out an attribute whose value is null, so unset fields simply do not appear.
		project.addAttribute("Name", name);
		project.addAttribute("Version", version);
		project.addAttribute("Desc", desc);
		project.addAttribute("PackageName", packageName);
		// File-map entries are added after the fixed attributes. A key equal to one of them, such
		// as Name, replaces that value, because dom4j overwrites an existing attribute of the same
		// name.
		Iterator<String> fileIter=fileMap.keySet().iterator();
		while(fileIter.hasNext())
		{
			String attrName=fileIter.next();
			project.addAttribute(attrName, fileMap.get(attrName));
		}
		// Hook bodies are wrapped in CDATA, so text containing < or & is written without escaping.
		project.addElement("SvcPreProc").addCDATA(svcPreProc);
		project.addElement("SvcSuccProc").addCDATA(svcSuccProc);
		project.addElement("SvcLostProc").addCDATA(svcLostProc);
		project.addElement("SvcTermEnd").addCDATA(svcTermEnd);
		project.addElement("EvtInitEnd").addCDATA(evtInitEnd);
		project.addElement("EvtTermBegin").addCDATA(evtTermBegin);
		
		// 建立公用数据存放表
		buildPubDtaTab(project,dtaMap);
		// 建立应用表
		buildAppTab(project);
		return document;
	}
    /**
     * All three tables are created before the loop, so each one is written even when it is empty,
     * with RecNum 0.
     */
    private void buildPubDtaTab(Element elem,ConcurrentHashMap<String, DTA> dtaMap)
	{
		Element pubDtaTab=elem.addElement("PubDtaTab");
		Element inPointTab=elem.addElement("InPointTab");
		Element outPointTab=elem.addElement("OutPointTab");
		Iterator<String> pubDtaIter=dtaMap.keySet().iterator();
		// One counter per table. The count is kept by hand because the three tables share one
		// source map.
		int dtaRecNum=0;
		int inRecNum=0;
		int outRecNum=0;
		while(pubDtaIter.hasNext())
		{	
			String dtaName=pubDtaIter.next();
			DTA dta=dtaMap.get(dtaName);
			// The iterator is taken before the switch. Whichever branch runs copies the DTA's own
			// file map onto the new element as attributes.
			Iterator<String> fileIter=dta.getFileMap().keySet().iterator();
			// Type 4 (inpoint) goes to InPointTab, type 5 (outpoint) to OutPointTab, and any other
			// value to PubDtaTab.
			switch(dta.getConsType())
			{
				case SystemParameter.DTAPARM_CONSTYPE_INPOINT:
				{
					Element inPoint=inPointTab.addElement("InPoint");
					inPoint.addAttribute("Name", dtaName);
					inPoint.addAttribute("Desc", dta.getDtaDesc());
					while(fileIter.hasNext())
					{
						String attrName=fileIter.next();
						inPoint.addAttribute(attrName, dta.getFileMap().get(attrName));
					}
					inRecNum++;
					break;
				}
				case SystemParameter.DTAPARM_CONSTYPE_OUTPOINT:
				{
					Element outPoint=outPointTab.addElement("OutPoint");
					outPoint.addAttribute("Name", dtaName);
					outPoint.addAttribute("Desc", dta.getDtaDesc());
					while(fileIter.hasNext())
					{
						String attrName=fileIter.next();
						outPoint.addAttribute(attrName, dta.getFileMap().get(attrName));
					}
					outRecNum++;
					break;
				}
                default:
                {
                	Element pubDta=pubDtaTab.addElement("PubDta");
    				pubDta.addAttribute("Name", dtaName);
    				pubDta.addAttribute("Desc", dta.getDtaDesc());
    				while(fileIter.hasNext())
    				{
    					String attrName=fileIter.next();
    					pubDta.addAttribute(attrName, dta.getFileMap().get(attrName));
    				}
                	dtaRecNum++;
                }
			}
		}
		// Counts are attached only after the loop. For example, DTAs typed inpoint, other and
		// other give PubDtaTab RecNum 2, InPointTab 1 and OutPointTab 0.
		pubDtaTab.addAttribute("RecNum", ""+dtaRecNum);
		inPointTab.addAttribute("RecNum", ""+inRecNum);
		outPointTab.addAttribute("RecNum", ""+outRecNum);
	}
    /**
     * Writes one App per map entry, with its own hooks, its DTA tables and a SubAppTab listing its
     * ALA entries.
     */
    private void buildAppTab(Element elem)
	{
		Element appTab=elem.addElement("AppTab");
		// The map size is taken before the loop. It matches the number of App elements, because
		// every entry is written.
		appTab.addAttribute("RecNum", ""+appMap.size());
		Iterator<String> appIiter=appMap.keySet().iterator();
		while(appIiter.hasNext())
		{
			String appName=appIiter.next();
			App app=appMap.get(appName);
			Element appElem=appTab.addElement("App");
			appElem.addAttribute("Name", appName);
			appElem.addAttribute("Desc", app.getDesc());
			Iterator<String> fileIter=app.getFileMap().keySet().iterator();
			while(fileIter.hasNext())
			{
				String attrName=fileIter.next();
				appElem.addAttribute(attrName, app.getFileMap().get(attrName));
			}
			// Apps carry only the four service hooks; the two event hooks appear only on the
			// project root.
			appElem.addElement("SvcPreProc").addCDATA(app.getSvcPreProc());
			appElem.addElement("SvcSuccProc").addCDATA(app.getSvcSuccProc());
			appElem.addElement("SvcLostProc").addCDATA(app.getSvcLostProc());
			appElem.addElement("SvcTermEnd").addCDATA(app.getSvcTermEnd());
			// Appends DtaTab, InPointTab and OutPointTab inside this App element, between the hook
			// elements and SubAppTab.
			buildDtaTab(appElem,app.getDtaMap());
			
			Element subAppTab=appElem.addElement("SubAppTab");
			// Each ALA entry becomes one SubApp, so RecNum equals the alaMap size.
			subAppTab.addAttribute("RecNum", ""+app.getAlaMap().size());
			Iterator<String> subAppIter=app.getAlaMap().keySet().iterator();
			while(subAppIter.hasNext())
			{
				String subAppName=subAppIter.next();
				ALA ala=app.getAlaMap().get(subAppName);
				Element subApp=subAppTab.addElement("SubApp");
				subApp.addAttribute("Name", subAppName);
				subApp.addAttribute("Desc", ala.getAlaDesc());
				Iterator<String> alaFileIter=ala.getFileMap().keySet().iterator();
				while(alaFileIter.hasNext())
				{
					String attrName=alaFileIter.next();
					subApp.addAttribute(attrName, ala.getFileMap().get(attrName));
				}
			}
		}
	}
    /**
     * Splits DTAs by connection type as buildPubDtaTab does, but the other DTAs go to DtaTab as
     * Dta elements instead of PubDta.
     */
    private void buildDtaTab(Element elem,ConcurrentHashMap<String, DTA> dtaMap)
	{
		Element dtaTab=elem.addElement("DtaTab");
		Element inPointTab=elem.addElement("InPointTab");
		Element outPointTab=elem.addElement("OutPointTab");
		Iterator<String> pubDtaIter=dtaMap.keySet().iterator();
		int dtaRecNum=0;
		int inRecNum=0;
		int outRecNum=0;
		while(pubDtaIter.hasNext())
		{	
			String dtaName=pubDtaIter.next();
			DTA dta=dtaMap.get(dtaName);
			Iterator<String> fileIter=dta.getFileMap().keySet().iterator();
			switch(dta.getConsType())
			{
				case SystemParameter.DTAPARM_CONSTYPE_INPOINT:
				{
					Element inPoint=inPointTab.addElement("InPoint");
					inPoint.addAttribute("Name", dtaName);
					inPoint.addAttribute("Desc", dta.getDtaDesc());
					while(fileIter.hasNext())
					{
						String attrName=fileIter.next();
						inPoint.addAttribute(attrName, dta.getFileMap().get(attrName));
					}
					inRecNum++;
					break;
				}
				case SystemParameter.DTAPARM_CONSTYPE_OUTPOINT:
				{
					Element outPoint=outPointTab.addElement("OutPoint");
					outPoint.addAttribute("Name", dtaName);
					outPoint.addAttribute("Desc", dta.getDtaDesc());
					while(fileIter.hasNext())
					{
						String attrName=fileIter.next();
						outPoint.addAttribute(attrName, dta.getFileMap().get(attrName));
					}
					outRecNum++;
					break;
				}
                default:
                {
                	Element priDta=dtaTab.addElement("Dta");
                	priDta.addAttribute("Name", dtaName);
                	priDta.addAttribute("Desc", dta.getDtaDesc());
    				while(fileIter.hasNext())
    				{
    					String attrName=fileIter.next();
    					priDta.addAttribute(attrName, dta.getFileMap().get(attrName));
    				}
                	dtaRecNum++;
                }
			}
		}
		// For example, an app whose DTAs are typed outpoint and other gets DtaTab RecNum 1,
		// InPointTab 0 and OutPointTab 1.
		dtaTab.addAttribute("RecNum", ""+dtaRecNum);
		inPointTab.addAttribute("RecNum", ""+inRecNum);
		outPointTab.addAttribute("RecNum", ""+outRecNum);
	}
}
