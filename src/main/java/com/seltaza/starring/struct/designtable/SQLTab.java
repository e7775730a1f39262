package com.seltaza.starring.struct.designtable;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/**
 * @Description: 表SQL配置信息
 */
public class SQLTab implements Serializable, Cloneable, IResData {

    /**The fields for the serial version UID */
    private static final long serialVersionUID = 1L;

    /** 列表类型 */
    private String subListType;

    /** 类型标识 */
    private String typeFlag;

    /** 数据库操作命名空间 */
    private String mapperName;

    /** 入参数据元名称 */
    private String inElemName;

    /** 出参数据元名称 */
    private String outElemName;

    /** 是否支持分页 */
    private boolean isPageFlag;

    /** SQL配置 */
    private String sqlStr;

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

        // The header line uses mapperName, so entries sharing a mapper name print identical
        // headers; the map key printed by DesignTable tells them apart.
        System.out.println("-----SQL:" + mapperName + "-----");

        System.out.println("SubListType:" + subListType);
        System.out.println("TypeFlag:" + typeFlag);
        System.out.println("MapperName:" + mapperName);
        System.out.println("InElemName:" + inElemName);
        System.out.println("OutElemName:" + outElemName);
        if(this.isPageFlag){
            System.out.println("PageFlag:Yes");
        }else {
            System.out.println("PageFlag:No");
        }
        // The SQL text prints raw, line breaks included; a null prints as the text null.
        System.out.println("SQLStr:" + sqlStr);

    }

    /**
     * The objectClone method is modifier is public,returnType is Object.
     *
     * @return Object
     */
    @Override
    public Object objectClone() {

        SQLTab sqlClone = null;
        try {
            // A shallow copy is enough: all fields are Strings or a boolean, so nothing mutable is
            // shared.
            sqlClone = (SQLTab) super.clone();
        } catch (CloneNotSupportedException e) {
            // Not expected since SQLTab implements Cloneable; the method would then return null.
            e.printStackTrace();
        }

        return sqlClone;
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
     * The getSubListType method is modifier is public,returnType is String.
     *
     * @return String
     */
    public String getSubListType() {
        return subListType;
    }

    /**
     * The setSubListType method is modifier is public,returnType is void.
     *
     * @param subListType
     *            列表类型
     */
    public void setSubListType(String subListType) {
        this.subListType = subListType;
    }

    /**
     * The getTypeFlag method is modifier is public,returnType is String.
     *
     * @return String
     */
    public String getTypeFlag() {
        return typeFlag;
    }

    /**
     * The setTypeFlag method is modifier is public,returnType is void.
     *
     * @param typeFlag
     *            类型标识
     */
    public void setTypeFlag(String typeFlag) {
        this.typeFlag = typeFlag;
    }

    /**
     * The getMapperName method is modifier is public,returnType is String.
     *
     * @return String
     */
    public String getMapperName() {
        return mapperName;
    }

    /**
     * The setMapperName method is modifier is public,returnType is void.
     *
     * @param mapperName
     *            数据库操作命名空间
     */
    public void setMapperName(String mapperName) {
        this.mapperName = mapperName;
    }

    /**
     * The getInElemName method is modifier is public,returnType is String.
     *
     * @return String
     */
    public String getInElemName() {
        return inElemName;
    }

    /**
     * The setInElemName method is modifier is public,returnType is void.
     *
     * @param inElemName
     *            入参数据元名称
     */
    public void setInElemName(String inElemName) {
        this.inElemName = inElemName;
    }

    /**
     * The getOutElemName method is modifier is public,returnType is String.
     *
     * @return String
     */
    public String getOutElemName() {
        return outElemName;
    }

    /**
     * The setOutElemName method is modifier is public,returnType is void.
     *
     * @param outElemName
     *            出参数据元名称
     */
    public void setOutElemName(String outElemName) {
        this.outElemName = outElemName;
    }

    /**
     * The isPageFlag method is modifier is public,returnType is boolean.
     *
     * @return boolean
     */
    public boolean isPageFlag() {
        return isPageFlag;
    }

    /**
     * The setPageFlag method is modifier is public,returnType is void.
     *
     * @param isPageFlag
     *            是否支持分页
     */
    public void setPageFlag(boolean isPageFlag) {
        // DesignTable.toXML writes this flag as PageFlag="Yes" or "No".
        this.isPageFlag = isPageFlag;
    }

    /**
     * The getSqlStr method is modifier is public,returnType is String.
     *
     * @return String
     */
    public String getSqlStr() {
        return sqlStr;
    }

    /**
     * The setSqlStr method is modifier is public,returnType is void.
     *
     * @param sqlStr
     *            SQL配置
     */
    public void setSqlStr(String sqlStr) {
        // Stored as given; DesignTable.toXML wraps it in literal CDATA markers with text escaping
        // turned off.
        this.sqlStr = sqlStr;
    }

}
