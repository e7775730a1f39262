/*
 * Groups what is held for one application logic adapter under an application name: an AlaParam
 * with its settings, service logic keyed by string, data maps as both a list and a keyed table,
 * service dependencies and a name-to-value file map. The adapter's name is read from its AlaParam,
 * so getName and print need a non-null parameter object. objectClone returns a copy whose AlaParam
 * and service-logic entries are independent, while the other collections stay shared with the
 * source. Callers fill the collections through the getters, setters and addFile; the class itself
 * only stores, prints and copies them.
 */
package com.seltaza.starring.struct.ala;

import com.seltaza.starring.struct.IResData;
import com.seltaza.starring.struct.datamap.DataMapInfo;
import com.seltaza.starring.struct.svcdepend.SvcDepend;
import com.seltaza.starring.struct.svclogic.SvcLogic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用逻辑适配器
 */
public class ALA implements Serializable, Cloneable, IResData
{

    private static final long            serialVersionUID = -6605131622908568298L;
    
    private AlaParam                     alaParam         = new AlaParam();
    
    /**
     * Service logic by key; the only collection that objectClone copies entry by entry.
     */
    private ConcurrentHashMap<String, SvcLogic>  svcLogicHashMap  = new ConcurrentHashMap<String, SvcLogic>();
    private ArrayList<DataMapInfo>       dataMapList      = new ArrayList<DataMapInfo>();
    private ConcurrentHashMap<String, SvcDepend> svcDependMap    = new ConcurrentHashMap<String, SvcDepend>();

    /**
     * Keyed data maps, set through their own setter apart from dataMapList; the class never fills
     * one from the other.
     */
    private ConcurrentHashMap<String, DataMapInfo> dataMapTable   = new ConcurrentHashMap<String, DataMapInfo>();
    
    /**
     * Filled through addFile, which drops entries whose value is null or empty.
     */
    private ConcurrentHashMap<String, String> fileMap = new ConcurrentHashMap<String, String>();

    private String alaDesc = "";
    private String alaName = "";
    
    private String appName;
    
    /**
     * @return the dataMapTable
     */
    public ConcurrentHashMap<String, DataMapInfo> getDataMapTable() {
        return dataMapTable;
    }

    /**
     * @param dataMapTable the dataMapTable to set
     */
    public void setDataMapTable(ConcurrentHashMap<String, DataMapInfo> dataMapTable) {
        this.dataMapTable = dataMapTable;
    }

    public ALA(String appName) {
        this.appName  = appName;
    }
    
    /**
     * @return the appName
     */
    public String getAppName() {
        return appName;
    }

    /**
     * @param appName the appName to set
     */
    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * 获取名称
     * 
     * @return 应用逻辑适配器名称
     */
    @Override
    public String getName()
    {
        // Delegates to the parameter object, so this throws NullPointerException after
        // setAlaParam(null).
        return alaParam.getName();
    }

    /**
     * @return the alaparm
     */
    public AlaParam getAlaParam()
    {
        return alaParam;
    }

    /**
     * @param alaParm
     *            the alaparm to set
     */
    public void setAlaParam(AlaParam alaParm)
    {
        alaParam = alaParm;
    }

    @Override
    public void print()
    {
        // Prints the header, then the parameters, then each service logic in the map's iteration
        // order, which ConcurrentHashMap does not fix.
        System.out.println("----ALA:" + getName() + "----");
        alaParam.print();
        for (String key : svcLogicHashMap.keySet()) {
            SvcLogic svcLogic = svcLogicHashMap.get(key);
            svcLogic.print();
        }
    }

    @Override
    public Object objectClone()
    {
        ALA alaClone = null;
        try {
            // super.clone copies field references, so both objects now share the parameter object
            // and every collection; only alaParam and svcLogicHashMap are replaced below, while
            // dataMapList, svcDependMap, dataMapTable and fileMap stay shared.
            alaClone = (ALA) super.clone();
            if (null != alaParam) {
                AlaParam alaParamClone = (AlaParam) alaParam.objectClone();
                alaClone.setAlaParam(alaParamClone);
            }
            // A fresh map with the same keys and cloned values, so adding or removing logic on the
            // copy leaves the source map unchanged.
            ConcurrentHashMap<String, SvcLogic> svcLogicHashMapClone = new ConcurrentHashMap<String, SvcLogic>();
            for (String key : svcLogicHashMap.keySet()) {
                SvcLogic svcLogic = svcLogicHashMap.get(key);
                SvcLogic svcLogicClone = (SvcLogic) svcLogic.objectClone();
                svcLogicHashMapClone.put(key, svcLogicClone);
            }
            alaClone.setSvcLogicHashMap(svcLogicHashMapClone);
        }
        catch (CloneNotSupportedException e) {
            // The exception is only printed; if super.clone failed, null is returned.
            e.printStackTrace();
        }
        return alaClone;
    }

    public ConcurrentHashMap<String, SvcLogic> getSvcLogicHashMap()
    {
        return svcLogicHashMap;
    }

    public void setSvcLogicHashMap(ConcurrentHashMap<String, SvcLogic> svcLogicHashMap)
    {
        this.svcLogicHashMap = svcLogicHashMap;
    }

    public static void main(String[] agrs)
    {
        // Renaming the copy's parameter to "ac" leaves the original's name as "alaparam1", because
        // objectClone cloned the AlaParam.
        ALA ala = new ALA("app");
        AlaParam ap = new AlaParam();
        ap.setName("alaparam1");
        ala.setAlaParam(ap);
        ALA ac = (ALA) ala.objectClone();
        ac.getAlaParam().setName("ac");
        ala.getAlaParam().getName();
    }

    public ArrayList<DataMapInfo> getDataMapList()
    {
        return dataMapList;
    }

    public void setDataMapList(ArrayList<DataMapInfo> dataMapList)
    {
        this.dataMapList = dataMapList;
    }

    public ConcurrentHashMap<String, SvcDepend> getSvcDependMap() {
        return svcDependMap;
    }

    public void setSvcDependMap(ConcurrentHashMap<String, SvcDepend> svcDependMap) {
        this.svcDependMap = svcDependMap;
    }

    /**
     * @return the alaDesc
     */
    public String getAlaDesc()
    {
        return alaDesc;
    }

    /**
     * @param alaDesc the alaDesc to set
     */
    public void setAlaDesc(String alaDesc)
    {
        this.alaDesc = alaDesc;
    }

    /**
     * @return the alaName
     */
    public String getAlaName()
    {
        return alaName;
    }

    /**
     * @param alaName the alaName to set
     */
    public void setAlaName(String alaName)
    {
        this.alaName = alaName;
    }

    /**
     * @return the fileMap
     */
    public ConcurrentHashMap<String, String> getFileMap() {
        return fileMap;
    }

    /**
     * @param fileMap the fileMap to set
     */
    public void setFileMap(ConcurrentHashMap<String, String> fileMap) {
        this.fileMap = fileMap;
    }
    
    public void addFile(String name, String value) {
        // Null or empty values are skipped; a kept value replaces any earlier one for the same
        // name, and a null name makes ConcurrentHashMap throw NullPointerException.
        if (null != value && !value.equals("")) {
            fileMap.put(name, value);
        }
    }

    @Override
    public String toXML() {
        return null;
    }

}
