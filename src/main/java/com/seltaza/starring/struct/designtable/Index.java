package com.seltaza.starring.struct.designtable;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @Description: 表索引信息
 */
public class Index implements Serializable, Cloneable, IResData {

    /**The fields for the serial version UID */
    private static final long serialVersionUID = 1L;

    /** 索引名称 */
    private String                          indexName;

    /** 索引描述 */
    private String                          indexDesc;

    /** 唯一性标识 */
    private boolean                         isUniqueFlag;

    /** 聚集性标识 */
    private boolean                         isClusteredFlag;

    /** 索引字段列表 */
    private ConcurrentHashMap<String, IndexColumn> indexColumnList;

    /**
     * 无参构造方法
     */
    public Index(){
        // Starts with an empty map so print, objectClone and DesignTable.toXML can iterate it
        // without a null check.
        this.indexColumnList = new ConcurrentHashMap<String, IndexColumn>();
    }

    /**
     * The getName method is modifier is public,returnType is String.
     *
     * @return String
     */
    @Override
    public  String getName() {
        return null;
    }

    /**
     * The print method is modifier is public,returnType is void.
     */
    @Override
    public void print() {
        System.out.println("-----Index:" + indexName + "-----");

        System.out.println("IndexName:" + indexName);
        System.out.println("IndexDesc:" + indexDesc);
        if(isUniqueFlag){
            System.out.println("UniqueFlag:Yes");
        }else {
            System.out.println("UniqueFlag:No");
        }
        if(isClusteredFlag){
            System.out.println("ClusteredFlag:Yes");
        }else {
            System.out.println("ClusteredFlag:No");
        }

        // Index columns print in hash iteration order, not SeqNo order; a null seqNo or columnName
        // prints as the text null.
        for(String key : this.indexColumnList.keySet()){
            IndexColumn indexColumn = this.indexColumnList.get(key);
            System.out.println("IndexColumn.Key:" + key);
            indexColumn.print();
        }
    }

    /**
     * The objectClone method is modifier is public,returnType is Object.
     *
     * @return Object
     */
    @Override
    public Object objectClone() {
        Index indexClone = null;
        try {
            // super.clone copies only the map reference. The loop below replaces it with a new map
            // of cloned IndexColumn entries under the same keys, so the copy and this index never
            // share columns.
            indexClone = (Index) super.clone();
            ConcurrentHashMap<String, IndexColumn> indexColumnCloneList = new ConcurrentHashMap<String, IndexColumn>();
            for(String indexColumnKey : this.indexColumnList.keySet()){
                IndexColumn indexColumn =  this.indexColumnList.get(indexColumnKey);
                IndexColumn indexColumnClone = (IndexColumn)indexColumn.objectClone();
                indexColumnCloneList.put(indexColumnKey, indexColumnClone);
            }
            indexClone.setIndexColumnList(indexColumnCloneList);
        } catch (CloneNotSupportedException e) {
            // Index implements Cloneable, so this is not expected; indexClone would stay null and
            // null would be returned.
            e.printStackTrace();
        }

        return indexClone;
    }

    /**
     * The toXML method is modifier is public,returnType is String.
     *
     * @return String
     */
    @Override
    public String toXML() {
        return null;
    }

    /**
     * The getIndexName method is modifier is public,returnType is String.
     *
     * @return String
     */
    public String getIndexName() {
        return indexName;
    }

    /**
     * The setIndexName method is modifier is public,returnType is void.
     *
     * @param indexName
     *            索引名称
     */
    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    /**
     * The getIndexDesc method is modifier is public,returnType is String.
     *
     * @return String
     */
    public String getIndexDesc() {
        return indexDesc;
    }

    /**
     * The setIndexDesc method is modifier is public,returnType is void.
     *
     * @param indexDesc
     *            索引描述
     */
    public void setIndexDesc(String indexDesc) {
        this.indexDesc = indexDesc;
    }

    /**
     * The isUniqueFlag method is modifier is public,returnType is boolean.
     *
     * @return boolean
     */
    public boolean isUniqueFlag() {
        return isUniqueFlag;
    }

    /**
     * The setUniqueFlag method is modifier is public,returnType is void.
     *
     * @param isUniqueFlag
     *            唯一性标识
     */
    public void setUniqueFlag(boolean isUniqueFlag) {
        this.isUniqueFlag = isUniqueFlag;
    }

    /**
     * The isClusteredFlag method is modifier is public,returnType is boolean.
     *
     * @return boolean
     */
    public boolean isClusteredFlag() {
        return isClusteredFlag;
    }

    /**
     * The setClusteredFlag method is modifier is public,returnType is void.
     *
     * @param isClusteredFlag
     *            聚集性标识
     */
    public void setClusteredFlag(boolean isClusteredFlag) {
        this.isClusteredFlag = isClusteredFlag;
    }

    /**
     * The getIndexColumnList method is modifier is public,returnType is ConcurrentHashMap<String, IndexColumn> .
     *
     * @return ConcurrentHashMap<String, IndexColumn>
     */
    public ConcurrentHashMap<String, IndexColumn> getIndexColumnList() {
        // Returns the live map, not a copy; DesignTable.toXML reads it directly to write
        // IndexColumnTab.
        return indexColumnList;
    }

    /**
     * The setIndexColumnList method is modifier is public,returnType is void.
     *
     * @param indexColumnList
     *            索引字段列表
     */
    public void setIndexColumnList(ConcurrentHashMap<String, IndexColumn> indexColumnList) {
        // Stores the caller's map itself; a null here would make print, objectClone and
        // DesignTable.toXML throw.
        this.indexColumnList = indexColumnList;
    }

}
