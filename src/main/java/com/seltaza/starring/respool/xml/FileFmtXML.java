/*
 * Reads an XML document of Format elements into FileFmt objects keyed by their FmtName, then
 * merges them into the shared ResPool. init loads the file at getPathfile into doc and then runs
 * loadData. loadData walks each Format child of the root, builds a FileFmt from its attributes and
 * sub-elements through parseFormat, and stamps it with sourceFile. Each of the three ResPool
 * methods copies the local map into resPool's file-format map in the same way.
 */
package com.seltaza.starring.respool.xml;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.filefmt.FileFmt;

import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

public class FileFmtXML extends LoadFileXML implements LoadXMLInterface, Serializable {

    private static final long serialVersionUID = 7506492129642800539L;

    /**
     * Holds this loader's own results by FmtName until a ResPool method copies them; it stays
     * empty if loadData never ran.
     */
    private ConcurrentHashMap<String, FileFmt> fileFmtHashMap = new ConcurrentHashMap<String, FileFmt>();

    public FileFmtXML(String fileName, String subAppNameNew, ResPool resPool) {
        super.pathfile = fileName;
        super.subAppName = subAppNameNew;
        super.resPool = resPool;
    }

    /**
     * Same as the three-argument form, plus the sourceFile that loadData stamps onto every FileFmt
     * it builds.
     */
    public FileFmtXML(String fileName, String subAppNameNew, ResPool resPool,
                      String sourceFile) {
        super.pathfile = fileName;
        super.subAppName = subAppNameNew;
        super.resPool = resPool;
        super.sourceFile = sourceFile;
    }

    @Override
    public void IsStratResPool() throws BaseException {}

    @Override
    public void init() throws BaseException {
        // LoadXmlFile runs first because loadData reads the doc it fills.
        LoadXmlFile(getPathfile());
        loadData();
    }

    @Override
    public void loadData() {
        Element formatTab = doc.getRootElement();
        Iterator<?> iter = formatTab.elementIterator("Format");
        while (iter.hasNext()) {
            Element formatNode = (Element) iter.next();
            if (formatNode == null) {
                break;
            }
            FileFmt fileFmt = new FileFmt();
            String name = getAttributeValue(formatNode, "FmtName");
            fileFmt = parseFormat(formatNode);
            // 判断是否存在相同的FileFmt报文，存在则抛错误
            if (fileFmtHashMap.containsKey(name)) {
                // loadData declares no throws clause, so BaseException is unchecked; code 13323
                // stops the whole load, and FileFmts put before it stay in the map. With FmtName A
                // appearing twice, the second A throws.
                throw new BaseException("13323",
                        new Object[] {pathfile,formatNode.getName(),"FmtName",name});
            }
            fileFmt.setSourceFile(sourceFile);
            fileFmtHashMap.put(name, fileFmt);
        }
    }

    private FileFmt parseFormat(Element list) {
        FileFmt fileFmt = new FileFmt();
        String name = getAttributeValue(list, "FmtName");// 获取FmtName属性值
        String desc = getAttributeValue(list, "FmtDesc");// 获取FmtDesc属性值
        String compress = getAttributeValue(list, "Compress");// 获取Compress属性值
        // Trimming and ignoring case means " YES " gives true, while any other text, including
        // empty, gives false.
        boolean compressBool = compress.trim().equalsIgnoreCase("yes");// 如果Compress是yes，则该字段属于压缩格式
        String fileFmtType = getAttributeValue(list, "FileFmtType");// 获取FileFmtType属性值
        String fileFmtName = getAttributeValue(list, "FileFmtName");// 获取FileFmtName属性值
        String fileName = getStringValue(getSubNodeElement(list, "FileName"));// 获取FileName子节点值
        String filePath = getStringValue(getSubNodeElement(list, "FilePath"));// 获取FilePath子节点值
        Element nodeClass = getSubNodeElement(list, "NodeClass");
        String nodeClassName = getAttributeValue(nodeClass, "Name");// 获取节点类名
        String nodeClassDesc = getAttributeValue(nodeClass, "Desc");// 获取节点类描述
        String comment = toASCII(getAttributeValue(list, "Comment"), "Comment");// 获取备注信息
        String fmtBeanName = getAttributeValue(list, "FmtBeanName");// 获取FmtBeanName属性值

        fileFmt.setFmtBeanName(fmtBeanName);
        // 初始化FileFmt对象的属性值
        fileFmt.setName(name);
        fileFmt.setFileDesc(desc);
        fileFmt.setCompress(compressBool);
        // FileFmtType is the one attribute here converted through a SystemParameter table
        // (FILEFMTTYPE) instead of being stored as read.
        fileFmt.setFileFmtType(retValueFromSP("FileFmtType", fileFmtType,
                SystemParameter.FILEFMTTYPE, "FILEFMTTYPE"));
        fileFmt.setFileFmtName(fileFmtName);
        fileFmt.setFilename(fileName);
        fileFmt.setFilePath(filePath);
        fileFmt.setNodeClassName(nodeClassName);
        fileFmt.setNodeClassDesc(nodeClassDesc);
        fileFmt.setComment(comment);
        return fileFmt;

    }

    @Override
    public void LoadDataToResPool() throws BaseException {
        // An empty map skips the merge; otherwise putAll replaces any resPool entry with the same
        // name, so the loader that merges last wins for that FmtName.
        if (fileFmtHashMap.size() > 0) {
            resPool.getFileFmtHashMap().putAll(fileFmtHashMap);
        }

    }

    @Override
    public void RefDataToResPool() throws BaseException {
        // Same merge as LoadDataToResPool.
        if (fileFmtHashMap.size() > 0) {
            resPool.getFileFmtHashMap().putAll(fileFmtHashMap);
        }

    }

    @Override
    public void bakDataToResPool() throws BaseException {
        // Same merge as LoadDataToResPool; all three ResPool entry points behave identically here.
        if (fileFmtHashMap.size() > 0) {
            resPool.getFileFmtHashMap().putAll(fileFmtHashMap);
        }

    }

}
