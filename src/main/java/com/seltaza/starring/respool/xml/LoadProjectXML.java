/*
 * Builds the project model from a project descriptor XML whose root is <Project>, and publishes it
 * into the shared ResPool. init() parses the document, creates a fresh Project, chooses the
 * project-wide EBCDIC/GBK table, then runs loadData. loadData walks the public DTA, InPoint and
 * OutPoint tables, then each App with its SubApp, Dta, InPoint and OutPoint children. For each
 * file-name attribute it appends a matching loader to loadXMLList through addLoadXml, for callers
 * to fetch with getLoadXMLList. The collected DTA, ALA and App maps reach resPool only in the last
 * step of loadData, so a duplicate name stops the merge.
 */
package com.seltaza.starring.respool.xml;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.Project;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.app.App;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.tool.EbcdicGbkTool;
import com.seltaza.starring.util.DateTool;
import com.seltaza.starring.util.StringTool;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

/**
 * 项目描述文件Project.xml文件解析出来之后的对象和资源对象池的信息整合更新
 */
public class LoadProjectXML extends LoadFileXML implements Serializable {
    private static final long serialVersionUID = 1L;
    /** 交易信息 */
    private ConcurrentHashMap<String, DTA> dtaHashMap = new ConcurrentHashMap<String, DTA>();
    /** 交易分区信息 */
    private ConcurrentHashMap<String, ALA> alaHashMap = new ConcurrentHashMap<String, ALA>();
    /** 加载xml类 */
    private List<LoadXMLInterface> loadXMLList = new ArrayList<LoadXMLInterface>();
    /** 项目描述 */
    private Project projectStruct;
    /** 应用信息 */
    private ConcurrentHashMap<String, App> appHashMap = new ConcurrentHashMap<String, App>();

    /**
     * Grandparent directory of the descriptor, used by loadEbcdToGbkDatFile and passed to
     * StringTool.replace as the replacement for every "file:/" prefix; it is set only by the
     * two-argument constructor.
     */
    private String etcParePath;

    /** 构造函数 */
    public LoadProjectXML() {
        // Only the default file name is set here; etcParePath and resPool are not assigned, so
        // init needs them set some other way before the "file:/" paths and the resPool update can
        // work.
        this.pathfile = "Project.xml";
    }

    /**
     * 带参构造函数
     * 
     * @param fileName
     * @param resPool
     */
    public LoadProjectXML(String fileName, ResPool resPool) {
        // fileName must have at least two parent levels: for "/opt/app/etc/cfg/Project.xml"
        // etcParePath becomes "/opt/app/etc", while a bare "Project.xml" makes getParentFile()
        // return null and the constructor throws.
        this.pathfile = fileName;
        File proFile = new File(pathfile);
        this.etcParePath = proFile.getParentFile().getParent();
        this.resPool = resPool;
    }

    /**
     * @return the loadXMLList
     */
    public List<LoadXMLInterface> getLoadXMLList() {
        // Returns the field itself rather than a copy, so callers see every loader that loadData
        // appended, in the order of the addLoadXml calls.
        return this.loadXMLList;
    }

    /** 初始化 */
    public void init() {
        // The order matters: the document must be loaded before loadData reads doc, and
        // projectStruct must exist before loadEbcdToGbkDatFile stores the table in it. Each DTA
        // built later falls back to that project table when it has none of its own.
        this.LoadXmlFile(this.getPathfile());
        projectStruct = new Project();
        // 处理转译表
        loadEbcdToGbkDatFile();
        // 加载数据
        loadData();
    }

    /** 转译表 Spring File:/etc/ebcd2gbk.dat或者etc/ebcd2gbk.dat */
    public void loadEbcdToGbkDatFile() {
        // With etcParePath "/opt/app/etc" the first candidate is "/opt/app/etc/ebcd2gbk.dat". If
        // that is missing or is a directory, the fixed path "/ebcd2gbk.dat" is handed to
        // EbcdicGbkTool without a further existence check.
        String filePath = etcParePath + "/ebcd2gbk.dat";
        File file = new File(filePath);
        if (!file.exists() || file.isDirectory()) {
            filePath = "/ebcd2gbk.dat";
        }
        EbcdicGbkTool tool = new EbcdicGbkTool(filePath);
        // Requires projectStruct to be non-null, which is why init creates the Project before
        // calling this method.
        projectStruct.setEbcdicGbkTool(tool);
    }

    /** 加载数据 */
    public void loadData() {
        // These locals are reused below: the Svc* values are read again for each App, and
        // springFile holds each Spring or Bean path in turn.
        String svcPreProc, svcSuccProc, svcLostProc, svcTermEnd, evtInitEnd, evtTermBegin, projectName, desc, verDate, springFile, packageName;
        // 获取<Project>节点
        Element project = doc.getRootElement();
        // 获得项目名、版本号信息
        String version = this.getAttributeValue(project, "Version");
        // Name, Desc, PackageName and Version are attributes of <Project>, while the service and
        // event hooks below are child-element text read with getSubNodeValue.
        projectName = this
                .getAttributeValue(project, "Name");
        desc = this.getAttributeValue(project, "Desc");
        packageName = this.getAttributeValue(project, "PackageName");
        svcPreProc = this.getSubNodeValue(project, "SvcPreProc");
        svcSuccProc = this.getSubNodeValue(project, "SvcSuccProc");
        svcLostProc = this.getSubNodeValue(project, "SvcLostProc");
        svcTermEnd = this.getSubNodeValue(project, "SvcTermEnd");
        evtInitEnd = this.getSubNodeValue(project, "EvtInitEnd");
        evtTermBegin = this.getSubNodeValue(project, "EvtTermBegin");
        // Only the project-level hooks go into projectStruct; each App later receives its own
        // SvcPreProc/SvcSuccProc/SvcLostProc/SvcTermEnd values from its own child elements.
        this.projectStruct.setName(projectName);
        this.projectStruct.setDesc(desc);
        this.projectStruct.setPackageName(packageName);
        this.projectStruct.setSvcPreProc(svcPreProc);
        this.projectStruct.setSvcSuccProc(svcSuccProc);
        this.projectStruct.setSvcLostProc(svcLostProc);
        this.projectStruct.setSvcTermEnd(svcTermEnd);
        this.projectStruct.setEvtInitEnd(evtInitEnd);
        this.projectStruct.setEvtTermBegin(evtTermBegin);
        // The raw ErrorMsg attribute is kept in the file map under "ErrorMsg", and the
        // "file:/"-resolved form becomes the working error-message path.
        springFile = this.getAttributeValue(project, "ErrorMsg");
        this.projectStruct.addFile("ErrorMsg", springFile);
        springFile = StringTool.replace(springFile,"file:/",this.etcParePath);
        this.projectStruct.setErrorMsg(springFile);

        // 校验版本号中的日期格式
        verDate = DateTool.dateStringFormat("yyyy/MM/dd HH:mm:ss", version);
        if (verDate.equalsIgnoreCase(""))
            throw new BaseException("13331", new Object[] { pathfile, verDate });
        // 向资源池里更新版本号
        resPool.setResVersion(version);

        // Project-level loaders are queued in call order (Desensitization, DataDict, EnumTab,
        // DataElem, BaseType, then Sign, Format, FileFmt, then Bean). With the two-argument
        // addLoadXml they carry the <Project> Name attribute as their sub-application name.
        this.addLoadXml(project, "Desensitization");
        // 轮询数据字典文件
        this.addLoadXml(project, "DataDict");
        // 轮询枚举列表文件
        this.addLoadXml(project, "EnumTab");
        // 轮询数据元件文件
        this.addLoadXml(project, "DataElem");
        this.addLoadXml(project, "BaseType");

        // The project Bean file is recorded raw under "Bean", and its resolved path is added to
        // the Spring file list. A CustomBeanXML loader for it is queued separately at the Bean
        // addLoadXml call.
        springFile = this.getAttributeValue(project, "Bean");
        this.projectStruct.addFile("Bean", springFile);
        springFile = StringTool.replace(springFile,"file:/",this.etcParePath);
        this.projectStruct.addSpringFile(springFile);

        // 报文签名
        this.addLoadXml(project, "Sign");
        // 报文信息
        this.addLoadXml(project, "Format");
        // 文件报文
        this.addLoadXml(project, "FileFmt");


        // pathfile and version are recorded unchanged; version is the raw attribute, not the
        // verDate string produced by the check.
        this.projectStruct.setSourceFile(pathfile);
        this.projectStruct.setVersion(version);
        // 自定义属性
        this.projectStruct.addFile("BaseType", this.getAttributeValue(project, "BaseType"));
        // These file-map entries keep the raw attribute values, with "file:/" still in place; only
        // the queued loaders receive resolved paths.
        this.projectStruct.addFile("DataDict", this.getAttributeValue(project, "DataDict"));
        this.projectStruct.addFile("DataElem", this.getAttributeValue(project, "DataElem"));
        this.projectStruct.addFile("Desensitization", this.getAttributeValue(project, "Desensitization"));
        this.projectStruct.addFile("EnumTab", this.getAttributeValue(project, "EnumTab"));
        this.projectStruct.addFile("FileFmt", this.getAttributeValue(project, "FileFmt"));
        this.projectStruct.addFile("Format", this.getAttributeValue(project, "Format"));
        this.projectStruct.addFile("Sign", this.getAttributeValue(project, "Sign"));
        // 增加 系统架构文件
        this.projectStruct.addFile("DesignSysArch", this.getAttributeValue(project, "DesignSysArch"));
        // 增加 交易总线设计文件
        this.projectStruct.addFile("DesignSwapBus", this.getAttributeValue(project, "DesignSwapBus"));

        
        // node is reassigned by each top-level loop and by the App loop, so it always refers to
        // the element of the loop currently running.
        Element node;
        // Queued after Sign, Format and FileFmt, so the project Bean loader follows them in
        // loadXMLList.
        this.addLoadXml(project, "Bean");    
        // 公共交易表
        Element pubDtaTab = this.getSubNodeElement(project, "PubDtaTab");
        // 循环公共交易表,获取公共耦合参数表、数据元件表、数据映射表、报文签名表、基础报文表及服务表
        for (Iterator<?> iterDta = pubDtaTab.elementIterator("PubDta"); iterDta
                .hasNext();) {
            // 获取公共交易表
            node = (Element) iterDta.next();
            // Each public DTA's loaders receive this Name as their sub-application name, because
            // the two-argument addLoadXml reads the node's own Name attribute.
            String name = this.getAttributeValue(node, "Name");
            DTA dta = new DTA();
            this.addLoadXml(node, "DtaParm");
            this.addLoadXml(node, "DataElem");
            this.addLoadXml(node, "DataMap");
            this.addLoadXml(node, "Sign");
            this.addLoadXml(node, "Format");
            this.addLoadXml(node, "FileFmt");
            this.addLoadXml(node, "Service");
            this.addLoadXml(node, "Route");
            this.addLoadXml(node, "Form");
            this.addLoadXml(node, "SvcDepend");
            // Public entries get the wsdl path "COMM", while DTAs under an App get "BUSI" plus
            // File.separator plus the application name. All DTA kinds share dtaHashMap, so a
            // repeated name anywhere in the file throws 13323.
            dta.setWsdlPath("COMM");
            // Both the Spring and the Bean file of a public DTA are resolved and added to the
            // project's Spring file list; the raw values stay in the DTA's file map.
            springFile = this.getAttributeValue(node, "Spring");
            dta.addFile("Spring", springFile);
            springFile = StringTool.replace(springFile,"file:/",this.etcParePath);
            this.projectStruct.addSpringFile(springFile);
            springFile = this.getAttributeValue(node, "Bean");
            dta.addFile("Bean", springFile);
            springFile = StringTool.replace(springFile,"file:/",this.etcParePath);
            this.projectStruct.addSpringFile(springFile);
            // For a public DTA the table is looked up next to the resolved Bean file:
            // ".../pub/Bean.xml" becomes ".../pub/ebcd2gbk.dat". If that file does not exist or is
            // a directory, the DTA shares the project-wide table.
            String path = StringTool.replace(springFile,"Bean.xml","ebcd2gbk.dat");
            File file = new File(path);
            if(file.exists() && !file.isDirectory()){
                EbcdicGbkTool tool = new EbcdicGbkTool(path);
                dta.setEbcdicGbkTool(tool);
            }else
                dta.setEbcdicGbkTool(this.projectStruct.getEbcdicGbkTool());  
            // 交易不存在公共耦合参数表
            if (!dtaHashMap.containsKey(name))
                dtaHashMap.put(name, dta);
            // 交易已存在公共耦合参数表
            else
                throw new BaseException("13323", new Object[] { pathfile,
                        node.getName(), "Name", name });
            // 更新公共耦合参数表信息
            dta.setDtaName(name);
            // The DTA was put into dtaHashMap before its name and files were set. Because the map
            // holds the same object, the entry still carries the values set here when putToResPool
            // copies it.
            dta.setDtaDesc(this.getAttributeValue(node, "Desc"));
            dta.addFile("DtaParm", this.getAttributeValue(node, "DtaParm"));
            dta.addFile("DataElem", this.getAttributeValue(node, "DataElem"));
            dta.addFile("DataMap", this.getAttributeValue(node, "DataMap"));
            dta.addFile("Format", this.getAttributeValue(node, "Format"));
            dta.addFile("Sign", this.getAttributeValue(node, "Sign"));
            dta.addFile("FileFmt", this.getAttributeValue(node, "FileFmt"));
            dta.addFile("Service", this.getAttributeValue(node, "Service"));
            dta.addFile("Route", this.getAttributeValue(node, "Route"));
            dta.addFile("ServiceDefine", this.getAttributeValue(node, "ServiceDefine"));
            dta.addFile("SvcDepend", this.getAttributeValue(node, "SvcDepend"));            
            // The Bean loader is queued after the other loaders of this DTA, matching the order
            // used for Apps and SubApps.
            this.addLoadXml(node, "Bean");
            // Besides dtaHashMap, the DTA is also registered on the project under the same name.
            this.projectStruct.addDta(name, dta);
        }
        // Project-level entry points queue DataElem, InDta and InService loaders. InDta is handled
        // by DtaParmXML in the dispatch.
        Element inPointTab = this.getSubNodeElement(project, "InPointTab");
        Iterator<?> iterInPoint = inPointTab.elementIterator("InPoint");
        while (iterInPoint.hasNext()) {        
            node = (Element) iterInPoint.next();
            String name = this.getAttributeValue(node, "Name");
            DTA dta = new DTA();
            this.addLoadXml(node, "DataElem");
            this.addLoadXml(node, "InDta");
            this.addLoadXml(node, "InService");
                        
            // As with public DTAs, a repeated Name throws 13323 before the Spring path of this
            // node is processed.
            dta.setWsdlPath("COMM");
            // 交易表不存在此交易节点
            if (!dtaHashMap.containsKey(name))
                dtaHashMap.put(name, dta);
            // 交易表已存在该交易节点
            else
                throw new BaseException("13323", new Object[] { pathfile,
                        node.getName(), "Name", name });
            // Entry points have no Bean attribute here. Their Spring file is resolved and listed,
            // and the point's name is added to the project's bean names.
            springFile = this.getAttributeValue(node, "Spring");
            dta.addFile("Spring", springFile);
            springFile = StringTool.replace(springFile,"file:/",this.etcParePath);
            this.projectStruct.addSpringFile(springFile);
            this.projectStruct.addBeanName(name);
            // The per-point table sits beside the Spring file: ".../in1/Spring.xml" becomes
            // ".../in1/ebcd2gbk.dat", with the project table as the fallback.
            String path = StringTool.replace(springFile,"Spring.xml","ebcd2gbk.dat");
            File file = new File(path);
            if(file.exists() && !file.isDirectory()){
                EbcdicGbkTool tool = new EbcdicGbkTool(path);
                dta.setEbcdicGbkTool(tool);
            }else
                dta.setEbcdicGbkTool(this.projectStruct.getEbcdicGbkTool());  
            // The constant marks this DTA as an inbound point; the OutPoint loops use the OUTPOINT
            // constant instead.
            dta.setConsType(SystemParameter.DTAPARM_CONSTYPE_INPOINT);
            // 更新交易表信息
            dta.setDtaName(name);
            dta.setDtaDesc(this.getAttributeValue(node, "Desc"));
            dta.addFile("InDta", this.getAttributeValue(node, "InDta"));
            dta.addFile("InService", this.getAttributeValue(node, "InService"));
            dta.addFile("DataElem", this.getAttributeValue(node, "DataElem"));
            this.projectStruct.addDta(name, dta);
        }

        // Project-level exit points queue DataElem, OutDta, Service and OutService loaders; OutDta
        // also goes to DtaParmXML.
        Element outPointTab = this.getSubNodeElement(project, "OutPointTab");
        Iterator<?> iterOutPoint = outPointTab.elementIterator("OutPoint");
        while (iterOutPoint.hasNext()) {        
            node = (Element) iterOutPoint.next();
            String name = this.getAttributeValue(node, "Name");
            // Prints every exit-point name to standard output while loading.
            System.out.println("name:"+name);
            DTA dta = new DTA();
            this.addLoadXml(node, "DataElem");
            this.addLoadXml(node, "OutDta");
            this.addLoadXml(node, "Service");
            this.addLoadXml(node, "OutService");
            
            if (!dtaHashMap.containsKey(name))
                dtaHashMap.put(name, dta);
            // 交易表已存在该交易节点
            else
                throw new BaseException("13323", new Object[] { pathfile,
                        node.getName(), "Name", name });
            // The handling of the Spring path, bean name and per-point table is the same as for
            // inbound points: the table is the Spring.xml sibling, with the project table as the
            // fallback.
            springFile = this.getAttributeValue(node, "Spring");
            dta.addFile("Spring", springFile);
            springFile = StringTool.replace(springFile,"file:/",this.etcParePath);
            this.projectStruct.addSpringFile(springFile);
            this.projectStruct.addBeanName(name);
            String path = StringTool.replace(springFile,"Spring.xml","ebcd2gbk.dat");
            File file = new File(path);
            if(file.exists() && !file.isDirectory()){
                EbcdicGbkTool tool = new EbcdicGbkTool(path);
                dta.setEbcdicGbkTool(tool);
            }else
                dta.setEbcdicGbkTool(this.projectStruct.getEbcdicGbkTool()); 
            // 更新交易表信息
            dta.setDtaName(name);
            dta.setDtaDesc(this.getAttributeValue(node, "Desc"));
            // The consType is set after the name and description but before the file map entries;
            // the order has no effect on the duplicate check, which already ran above.
            dta.setConsType(SystemParameter.DTAPARM_CONSTYPE_OUTPOINT);
            dta.addFile("OutDta", this.getAttributeValue(node, "OutDta"));
            dta.addFile("DataElem", this.getAttributeValue(node, "DataElem"));
            dta.addFile("Service", this.getAttributeValue(node, "Service"));
            dta.addFile("OutService", this.getAttributeValue(node, "OutService"));
            dta.addFile("ServiceDefine", this.getAttributeValue(node, "ServiceDefine"));
            this.projectStruct.addDta(name, dta);
        }
    
        // 获取应用信息表
        Element appTab = this.getSubNodeElement(project, "AppTab");
        // 循环应用信息表
        for (Iterator<?> iterAla = appTab.elementIterator("App"); iterAla
                .hasNext();) {
            // 获取应用信息表
            node = (Element) iterAla.next();
            // 更新应用信息表
            this.addLoadXml(node, "DataDict");
            // Each App's loaders carry the App's Name as their sub-application name. TaskTab, Sql,
            // EnumTab, DataCache and Bean are dispatched to constructors that take no
            // sub-application name.
            this.addLoadXml(node, "EnumTab");
            this.addLoadXml(node, "FileFmt");
            this.addLoadXml(node, "Sign");
            this.addLoadXml(node, "Format");
            this.addLoadXml(node, "DataElem");
            this.addLoadXml(node, "Form");
            this.addLoadXml(node, "TaskTab");
            this.addLoadXml(node, "DataCache");
            this.addLoadXml(node, "DesignTable");
            this.addLoadXml(node, "Sql");
            this.addLoadXml(node, "Factory");
            // The Mapper attribute is passed raw, with etcParePath and the project, to the
            // inherited parseMappingList, which runs now rather than being queued in loadXMLList.
            this.parseMappingList(this.getAttributeValue(node, "Mapper"),
                    this.etcParePath, this.projectStruct);
            // App hooks come from the App element's own children, so an App without them gets
            // whatever getSubNodeValue returns for a missing child, independent of the
            // project-level hooks.
            App app = new App();
            String appName = this
                    .getAttributeValue(node, "Name");
            svcPreProc = this.getSubNodeValue(node, "SvcPreProc");
            svcSuccProc = this.getSubNodeValue(node, "SvcSuccProc");
            svcLostProc = this.getSubNodeValue(node, "SvcLostProc");
            svcTermEnd = this.getSubNodeValue(node, "SvcTermEnd");
            String appDesc = this.getAttributeValue(node, "Desc");
            app.setDesc(appDesc);
            app.setName(appName);
            app.setSvcPreProc(svcPreProc);
            app.setSvcSuccProc(svcSuccProc);
            app.setSvcLostProc(svcLostProc);
            app.setSvcTermEnd(svcTermEnd);
            // appHashMap has no duplicate check: a second App with the same Name replaces the
            // first here. This differs from DTAs and SubApps, which throw 13323.
            this.appHashMap.put(appName, app);
            // The App Bean file is resolved into the Spring list here, and its CustomBeanXML
            // loader is queued after the other App loaders.
            springFile = this.getAttributeValue(node, "Bean");
            app.addFile("Bean", springFile);
            springFile = StringTool.replace(springFile,"file:/",this.etcParePath);
            this.projectStruct.addSpringFile(springFile);
            // 更新应用信息表所含信息
            app.addFile("FileFmt", this.getAttributeValue(node, "FileFmt"));
            app.addFile("Format", this.getAttributeValue(node, "Format"));
            app.addFile("Sign", this.getAttributeValue(node, "Sign"));
            app.addFile("DataDict", this.getAttributeValue(node, "DataDict"));
            app.addFile("DataElem", this.getAttributeValue(node, "DataElem"));
            app.addFile("EnumTab", this.getAttributeValue(node, "EnumTab"));
            app.addFile("TaskTab",this.getAttributeValue(node,"TaskTab"));
            app.addFile("DataCache",this.getAttributeValue(node,"DataCache"));
            app.addFile("ModelRelation",this.getAttributeValue(node,"ModelRelation"));
            app.addFile("Sql",this.getAttributeValue(node,"Sql"));
            app.addFile("Factory",this.getAttributeValue(node,"Factory"));
            app.addFile("Mapper",this.getAttributeValue(node,"Mapper"));
            // 增加 设计结果数据表
            app.addFile("DesignTable", this.getAttributeValue(node, "DesignTable"));
            app.addFile("ServiceRec", this.getAttributeValue(node, "ServiceRec"));
            
            // Queued after the App's DataDict through Factory loaders, so the App's Bean loader
            // follows them in loadXMLList.
            this.addLoadXml(node, "Bean");
            // The App is registered before its SubApps and DTAs are read; the same App object then
            // receives them through addAla and addDta.
            this.projectStruct.addApp(appName, app);

            // 子交易分区列表
            Element subAppTab = this.getSubNodeElement(node, "SubAppTab");
            // 循环子交易分区列表
            for (Iterator<?> subItera = subAppTab.elementIterator("SubApp"); subItera
                    .hasNext();) {
                // 获取子交易分区列表
                Element subNode = (Element) subItera.next();
                // ALA分区交易
                String subName = this.getAttributeValue(subNode, "Name");
                // Each ALA is created with the owning App's name. Its loaders, queued next, carry
                // the SubApp's own Name because they use the subNode attribute.
                ALA ala = new ALA(appName);
                this.addLoadXml(subNode, "AlaParm");
                this.addLoadXml(subNode, "FileFmt");
                this.addLoadXml(subNode, "Sign");
                this.addLoadXml(subNode, "Format");
                this.addLoadXml(subNode, "DataElem");
                this.addLoadXml(subNode, "Form");
                this.addLoadXml(subNode, "DataMap");
                this.addLoadXml(subNode, "Logic");
                this.addLoadXml(subNode, "SvcDepend");
                // SubApp names are unique across the whole file in alaHashMap, which is separate
                // from dtaHashMap, so a SubApp may share a name with a DTA without an error.
                if (this.alaHashMap.containsKey(subName))
                    throw new BaseException("13323", new Object[] { pathfile,
                            subNode.getName(), "Name", subName });
                else
                    this.alaHashMap.put(subName, ala);
                // Every partition of this App (ALA, Dta, InPoint, OutPoint) is passed to
                // setSvrPartList as it is built.
                app.setSvrPartList(ala);
                // A SubApp contributes both its Spring and its Bean file to the project Spring
                // list, and its name to the bean names. There is no per-SubApp table lookup.
                springFile = this.getAttributeValue(subNode, "Spring");
                ala.addFile("Spring", springFile);
                springFile = StringTool.replace(springFile,"file:/",this.etcParePath);
                this.projectStruct.addSpringFile(springFile);
                this.projectStruct.addBeanName(subName);
                springFile = this.getAttributeValue(subNode, "Bean");
                ala.addFile("Bean", springFile);
                springFile = StringTool.replace(springFile,"file:/",this.etcParePath);
                this.projectStruct.addSpringFile(springFile);
                // ala was already stored in alaHashMap, so the name, description and files set
                // here are visible through that map entry.
                ala.setAlaName(subName);
                ala.setAlaDesc(this.getAttributeValue(subNode, "Desc"));
                ala.addFile("AlaParm", this.getAttributeValue(subNode, "AlaParm"));
                ala.addFile("FileFmt", this.getAttributeValue(subNode, "FileFmt"));
                ala.addFile("Format", this.getAttributeValue(subNode, "Format"));
                ala.addFile("Sign", this.getAttributeValue(subNode, "Sign"));
                ala.addFile("DataElem", this.getAttributeValue(subNode, "DataElem"));
                ala.addFile("DataMap", this.getAttributeValue(subNode, "DataMap"));
                ala.addFile("Logic", this.getAttributeValue(subNode, "Logic"));
                ala.addFile("ServiceIntegrate", this.getAttributeValue(subNode, "ServiceIntegrate"));
                ala.addFile("ServiceDefine", this.getAttributeValue(subNode, "ServiceDefine"));
                ala.addFile("SvcDepend", this.getAttributeValue(subNode, "SvcDepend"));
                ala.addFile("ServicePublish", this.getAttributeValue(subNode, "ServicePublish"));  
                // The SubApp's Bean loader is queued last among its loaders, before the ALA is
                // attached to the App.
                this.addLoadXml(subNode, "Bean");
                app.addAla(subName, ala);
            }
            
            // For the App named exactly "PubApp" (case-sensitive), the DtaTab, InPointTab and
            // OutPointTab are skipped; its SubApps and App-level loaders were already handled
            // above. A missing Name makes appName null and throws here.
            if(appName.equals("PubApp"))
                continue;
            // DTA分区列表
            Element dtaTab = this.getSubNodeElement(node, "DtaTab");
            // 循环DTA分区列表
            for (Iterator<?> dtaItera = dtaTab.elementIterator("Dta"); dtaItera
                    .hasNext();) {
                // 获取DTA分区列表
                Element priDtaNode = (Element) dtaItera.next();
                // DTA分区交易
                String priDtaName = this.getAttributeValue(priDtaNode,
                        "Name");
                // Application DTAs queue DtaParm, Sign, Format, Service, Route, DataMap and
                // SvcDepend loaders, keyed by the Dta element's Name.
                DTA priDta = new DTA();
                this.addLoadXml(priDtaNode, "DtaParm");
                this.addLoadXml(priDtaNode, "Sign");
                this.addLoadXml(priDtaNode, "Format");
                this.addLoadXml(priDtaNode, "Service");
                this.addLoadXml(priDtaNode, "Route");
                this.addLoadXml(priDtaNode, "DataMap");
                this.addLoadXml(priDtaNode, "SvcDepend");
                // For appName "Loan" on a system where File.separator is "/", the wsdl path is
                // "BUSI/Loan".
                priDta.setWsdlPath("BUSI" + File.separator + appName);
                // 更新DTA分区列表所含信息
                springFile = this.getAttributeValue(priDtaNode, "Spring");
                // Only the Spring file of an application DTA is listed, and unlike inbound and
                // outbound points, its name is not added to the bean names.
                priDta.addFile("Spring", springFile);
                springFile = StringTool.replace(springFile,"file:/",this.etcParePath);
                this.projectStruct.addSpringFile(springFile);
                
                // The table is looked up next to this DTA's Spring file, with the project table as
                // the fallback.
                String path = StringTool.replace(springFile,"Spring.xml","ebcd2gbk.dat");
                File file = new File(path);
                if(file.exists() && !file.isDirectory()){
                    EbcdicGbkTool tool = new EbcdicGbkTool(path);
                    priDta.setEbcdicGbkTool(tool);
                }else
                    priDta.setEbcdicGbkTool(this.projectStruct.getEbcdicGbkTool());
                // DTA不存在该交易
                if (!this.dtaHashMap.containsKey(priDtaName))
                    this.dtaHashMap.put(priDtaName, priDta);
                // DTA存在该交易
                else
                    throw new BaseException("13323", new Object[] { pathfile,
                            priDtaNode.getName(), "Name", priDtaName });
                // The partition is attached to the App right after the duplicate check passes,
                // before its name and files are filled in.
                app.setSvrPartList(priDta);
                priDta.setDtaName(priDtaName);
                priDta.setDtaDesc(this.getAttributeValue(priDtaNode, "Desc"));
                priDta.addFile("DtaParm", this.getAttributeValue(priDtaNode,
                        "DtaParm"));
                priDta.addFile("Format", this
                        .getAttributeValue(priDtaNode, "Format"));
                priDta.addFile("Sign", this.getAttributeValue(priDtaNode,
                        "Sign"));
                priDta.addFile("Service", this.getAttributeValue(priDtaNode,
                        "Service"));
                priDta.addFile("Route", this.getAttributeValue(priDtaNode,
                        "Route"));
                priDta.addFile("ServiceDefine", this.getAttributeValue(priDtaNode,
                        "ServiceDefine"));
                priDta.addFile("SvcDepend", this.getAttributeValue(priDtaNode,
                		"SvcDepend"));
                priDta.addFile("DataMap", this.getAttributeValue(priDtaNode,
                        "DataMap"));
                // Application DTAs are registered on the App rather than on projectStruct, but
                // they still sit in the global dtaHashMap, so their names must differ from the
                // public and project-level DTAs.
                app.addDta(priDtaName, priDta);
            }

            // Unlike the project-level table, an App's InPointTab is optional: dom4j's element()
            // returns null when it is absent, and the block is skipped. The outer iterator
            // variables are reused.
            inPointTab = node.element("InPointTab");
            if(null!=inPointTab){
                iterInPoint = inPointTab.elementIterator("InPoint");
                while (iterInPoint.hasNext()) {        
                    Element inPoint = (Element) iterInPoint.next();
                    String name = this.getAttributeValue(inPoint, "Name");
                    DTA dta = new DTA();
                    // App-level inbound points queue only the InDta and InService loaders, and the
                    // same two files are recorded in the file map.
                    this.addLoadXml(inPoint, "InDta");
                    this.addLoadXml(inPoint, "InService");
                                
                    dta.setWsdlPath("BUSI" + File.separator + appName);
                    // 交易表不存在此交易节点
                    if (!dtaHashMap.containsKey(name))
                        dtaHashMap.put(name, dta);
                    // 交易表已存在该交易节点
                    else
                        throw new BaseException("13323", new Object[] { pathfile,
                                inPoint.getName(), "Name", name });
                    // The point joins the App's partition list and the global dtaHashMap, with
                    // wsdl path "BUSI" plus the App name.
                    app.setSvrPartList(dta);
                    springFile = this.getAttributeValue(inPoint, "Spring");
                    dta.addFile("Spring", springFile);
                    springFile = StringTool.replace(springFile,"file:/",this.etcParePath);
                    this.projectStruct.addSpringFile(springFile);
                    this.projectStruct.addBeanName(name);
                    String path = StringTool.replace(springFile,"Spring.xml","ebcd2gbk.dat");
                    File file = new File(path);
                    if(file.exists() && !file.isDirectory()){
                        EbcdicGbkTool tool = new EbcdicGbkTool(path);
                        dta.setEbcdicGbkTool(tool);
                    }else
                        dta.setEbcdicGbkTool(this.projectStruct.getEbcdicGbkTool()); 
                    // 更新交易表信息
                    dta.setDtaName(name);
                    dta.setDtaDesc(this.getAttributeValue(inPoint, "Desc"));
                    dta.setConsType(SystemParameter.DTAPARM_CONSTYPE_INPOINT);
                    dta.addFile("InDta", this.getAttributeValue(inPoint, "InDta"));
                    dta.addFile("InService", this.getAttributeValue(inPoint, "InService"));
                    // The point is attached to the App, not to projectStruct; its Spring path,
                    // bean name and table were handled as for project-level points.
                    app.addDta(name, dta);
                }
           }
       
           // The OutPointTab is likewise optional per App; null from element() skips the whole
           // block.
           outPointTab = node.element("OutPointTab");
           if(null!=outPointTab){
                iterOutPoint = outPointTab.elementIterator("OutPoint");
                while (iterOutPoint.hasNext()) {        
                    Element outPoint = (Element) iterOutPoint.next();
                    String name = this.getAttributeValue(outPoint, "Name");
                    DTA dta = new DTA();
                    // App-level exit points queue DataElem, OutDta, Service and OutService
                    // loaders. The duplicate check against dtaHashMap comes after these loaders
                    // are queued.
                    this.addLoadXml(outPoint, "DataElem");
                    this.addLoadXml(outPoint, "OutDta");
                    this.addLoadXml(outPoint, "Service");
                    this.addLoadXml(outPoint, "OutService");
                    if (!dtaHashMap.containsKey(name))
                        dtaHashMap.put(name, dta);
                    // 交易表已存在该交易节点
                    else
                        throw new BaseException("13323", new Object[] { pathfile,
                                outPoint.getName(), "Name", name });
                    // The remaining steps follow the project-level OutPoint loop, except that the
                    // DTA is attached to the App.
                    app.setSvrPartList(dta);
                    springFile = this.getAttributeValue(outPoint, "Spring");
                    dta.addFile("Spring", springFile);
                    springFile = StringTool.replace(springFile,"file:/",this.etcParePath);
                    this.projectStruct.addSpringFile(springFile);
                    this.projectStruct.addBeanName(name);
                    String path = StringTool.replace(springFile,"Spring.xml","ebcd2gbk.dat");
                    File file = new File(path);
                    if(file.exists() && !file.isDirectory()){
                        EbcdicGbkTool tool = new EbcdicGbkTool(path);
                        dta.setEbcdicGbkTool(tool);
                    }else
                        dta.setEbcdicGbkTool(this.projectStruct.getEbcdicGbkTool()); 
                    // 更新交易表信息
                    dta.setDtaName(name);
                    dta.setDtaDesc(this.getAttributeValue(outPoint, "Desc"));
                    dta.setConsType(SystemParameter.DTAPARM_CONSTYPE_OUTPOINT);
                    dta.addFile("OutDta", this.getAttributeValue(outPoint, "OutDta"));
                    dta.addFile("DataElem", this.getAttributeValue(outPoint, "DataElem"));
                    dta.addFile("Service", this.getAttributeValue(outPoint, "Service"));
                    dta.addFile("ServiceDefine", this.getAttributeValue(outPoint, "ServiceDefine"));
                    dta.addFile("OutService", this.getAttributeValue(outPoint, "OutService"));
                    // ServiceDefine is recorded in the file map even though addLoadXml has no
                    // branch for it.
                    app.addDta(name, dta);
                }
            }
        }     
        // The merge runs only if no duplicate or version error was thrown above. In that case
        // resPool receives the DTA, ALA and App maps together with the new project.
        this.putToResPool();
    } 
    
       

    /**
     * 从XML文件中读取配置项后更新到配置项对象和资源池
     * 
     * @param node 父节点
     * @param name 需要读取的节点
     * @throws BaseException
     */
    public void addLoadXml(Element node, String name) throws BaseException {
        // Uses the node's own Name attribute as the sub-application name, so loaders queued for a
        // DTA, SubApp or App are keyed by that element's name.
        String subappname = this.getAttributeValue(node, "Name");
        this.addLoadXml(node, name, subappname);
    }

    /**
     * 从XML文件中读取配置项后更新到配置项对象和资源池
     * 
     * @param node 父节点
     * @param name 需要读取的节点
     * @param subAppName 子应用名
     * @throws BaseException
     */
    public void addLoadXml(Element node, String name, String subAppName)
            throws BaseException {
        // 目标配置对象
        String file = new String();
        // 目标节点中的属性值
        file = this.getAttributeValue(node, name);
       
        
        // 目标属性值为空，直接返回
        if (file == null || file.equals("")){
            // A missing or empty attribute appends no loader, so optional files need no further
            // checks in loadData.
            return;
        }
            // sourceFile keeps the raw value. The resolved path picks the loader by attribute
            // name: DtaParm, InDta and OutDta share DtaParmXML. TaskTab, Sql, EnumTab, DataCache,
            // Bean and BaseType loaders get no sub-application name, and DesignTable and Factory
            // get no source file. A name with no branch, such as ServiceDefine, appends nothing.
            String sourceFile = file;
            file = StringTool.replace(file,"file:/",this.etcParePath);
            // 数据字典文件
            if("DataDict".equals(name))
                loadXMLList.add(new DataDictXML(file, subAppName, resPool, sourceFile));
            // 数据元件信息
            else if("DataElem".equals(name))
                loadXMLList.add(new DataElementXML(file, subAppName, resPool, sourceFile));
            // 报文表信息
            else if("Format".equals(name))
                loadXMLList.add(new FormatXML(file, subAppName, resPool, sourceFile));
            // 耦合参数表信息
            else if("DtaParm".equals(name)||"InDta".equals(name)||"OutDta".equals(name))
                loadXMLList.add(new DtaParmXML(file, subAppName, resPool, sourceFile));
            // 数据映射信息
            else if("DataMap".equals(name))
                loadXMLList.add(new DataMapXML(file, subAppName, resPool, sourceFile));
            // 报文签名信息
            else if("Sign".equals(name))
                loadXMLList.add(new SignXML(file, subAppName, resPool, sourceFile));
            // 服务表信息
            else if("Service".equals(name))
                loadXMLList.add(new ServiceXML(file, subAppName, resPool, sourceFile));
            else if("Route".equals(name))
                loadXMLList.add(new RouteXML(file, subAppName, resPool, sourceFile));
            // 事务调用信息
            else if("Form".equals(name))
                loadXMLList.add(new FormXML(file, subAppName, resPool, sourceFile));
            // 交易分区参数表信息
            else if("AlaParm".equals(name))
                loadXMLList.add(new AlaParmXML(file, subAppName, resPool, sourceFile));
            // 服务逻辑文件
            else if("Logic".equals(name))
                loadXMLList.add(new SvcLogicXML(file, subAppName, resPool, sourceFile));
            // 报文信息文件
            else if("FileFmt".equals(name))
                loadXMLList.add(new FileFmtXML(file, subAppName, resPool, sourceFile));
            // 定时任务表
            else if("TaskTab".equals(name))
                loadXMLList.add(new TaskXML(file, resPool, sourceFile));
            // 准备加载sql
            else if("Sql".equals(name))
                loadXMLList.add(new SqlXML(file, resPool, sourceFile));
            // 交易依赖
            else if("SvcDepend".equals(name))
                loadXMLList.add(new SvcDependXML(file, subAppName, resPool, sourceFile));
            // 枚举表参数表信息
            else if("EnumTab".equals(name))
                loadXMLList.add(new EnumTabXML(file, resPool, sourceFile));
            // 数据缓存表
            else if("DataCache".equals(name))
                loadXMLList.add(new DataCacheXML(file, resPool, sourceFile));
            // 数据脱敏文件
            else if("Desensitization".equals(name))
                loadXMLList.add(new DesensitizationXML(file, subAppName, resPool, sourceFile));
            // 入口报文文件
            else if("InService".equals(name))
                loadXMLList.add(new InServiceXML(file, subAppName, resPool, sourceFile));
            // 出口服务文件
            else if("OutService".equals(name))
                loadXMLList.add(new OutServiceXML(file, subAppName, resPool, sourceFile));
            // 准备加载Bean
            else if("Bean".equals(name))
                loadXMLList.add(new CustomBeanXML(file,resPool, sourceFile));
            // 加载基础数据类型信息文件
            else if("BaseType".equals(name))
                loadXMLList.add(new BaseTypeXML(file,resPool, sourceFile));
            // 加载设计结果数据表信息
            else if("DesignTable".equals(name))
                loadXMLList.add(new DesignTableXML(file, subAppName, resPool));
            // 工厂定义(通讯类)
            else if("Factory".equals(name))
                loadXMLList.add(new FactoryXML(file, subAppName, resPool));
    }
    
    /**
     * putAll merges into the pool's existing maps: a key already present from an earlier load is
     * replaced, and keys absent from this load are kept. Empty maps are skipped.
     */
    private void putToResPool(){
        if(this.dtaHashMap.size()>0)
            this.resPool.getDtaHashMap().putAll(this.dtaHashMap);
        if(this.alaHashMap.size()>0)
            this.resPool.getAlaHashMap().putAll(this.alaHashMap);
        // The project is replaced unconditionally, even when no DTA, ALA or App was found.
        this.resPool.setProject(this.projectStruct);
        if(this.appHashMap.size()>0)
            this.resPool.getAppHashMap().putAll(this.appHashMap);
    }
    
    /**
     * 获得所加载文件的版本号
     * 
     * @return 版本号
     */
    public String getVersion() {
        // Reloads the descriptor through LoadXmlFile without building the Project or queuing
        // loaders, so it can be called without init.
        this.LoadXmlFile(this.getPathfile());
        // 获取<Project>节点
        Element project = doc.getRootElement();
        // 获得项目名、版本号信息
        String version = this.getAttributeValue(project, "Version");
        
        // 校验版本号中的日期格式
        String verDate = DateTool.dateStringFormat("yyyy/MM/dd HH:mm:ss", version);
        // Uses the same check as loadData: a version that does not parse as "yyyy/MM/dd HH:mm:ss"
        // throws 13331.
        if (verDate.equalsIgnoreCase(""))
            throw new BaseException("13331", new Object[] { pathfile, verDate });
        // Returns the raw attribute, not the formatted verDate.
        return version;
    }
}
