/*
 * Holds the attributes of one data cache as seven independent text properties (name, desc,
 * tableName, elemName, dsAlias, sqlName, initExpr), each with a plain getter and setter. Nothing
 * is validated, defaulted, trimmed or converted. Each getter returns null until its setter runs,
 * and any string, empty or not, is kept exactly as given until the next call to that setter.
 */
package com.seltaza.starring.bean;

/**
 * Plain holder for a data cache's own attributes, all kept as text with no checks.
 */
public class DataC {

    private String name;
    private String desc;
    private String tableName;
    private String elemName;
    private String dsAlias;
    private String sqlName;
    private String initExpr;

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

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getElemName() {
        return elemName;
    }

    public void setElemName(String elemName) {
        this.elemName = elemName;
    }

    public String getDsAlias() {
        return dsAlias;
    }

    public void setDsAlias(String dsAlias) {
        this.dsAlias = dsAlias;
    }

    public String getSqlName() {
        return sqlName;
    }

    public void setSqlName(String sqlName) {
        this.sqlName = sqlName;
    }

    public String getInitExpr() {
        return initExpr;
    }

    public void setInitExpr(String initExpr) {
        this.initExpr = initExpr;
    }
}
