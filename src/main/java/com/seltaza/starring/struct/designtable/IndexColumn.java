package com.seltaza.starring.struct.designtable;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/**
 * @Description: 表索引字段信息
 */
public class IndexColumn implements Serializable, Cloneable, IResData {

    /**The fields for the serial version UID */
    private static final long serialVersionUID = 1L;

    /** 序号 */
    private String               seqNo;

    /** 字段名称 */
    private String               columnName;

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
        // Unset fields print as the text null through string concatenation.
        System.out.println("-----IndexColumn:" + columnName + "-----");

        System.out.println("SeqNo:" + seqNo);
        System.out.println("ColumnName:" + columnName);
    }

    /**
     * The objectClone method is modifier is public,returnType is Object.
     *
     * @return Object
     */
    @Override
    public Object objectClone() {

        IndexColumn indexColumnClone = null;
        try {
            // A shallow copy suffices because both fields are Strings, which cannot be changed in
            // place.
            indexColumnClone = (IndexColumn) super.clone();
        } catch (CloneNotSupportedException e) {
            // Not expected since the class implements Cloneable; null would be returned.
            e.printStackTrace();
        }

        return indexColumnClone;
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
     * The getSeqNo method is modifier is public,returnType is String.
     *
     * @return String
     */
    public String getSeqNo() {
        return seqNo;
    }

    /**
     * The setSeqNo method is modifier is public,returnType is void.
     *
     * @param seqNo
     *            序号
     */
    public void setSeqNo(String seqNo) {
        // SeqNo is a String written to XML as given; nothing checks that it is numeric or unique.
        this.seqNo = seqNo;
    }

    /**
     * The getColumnName method is modifier is public,returnType is String.
     *
     * @return String
     */
    public String getColumnName() {
        return columnName;
    }

    /**
     * The setColumnName method is modifier is public,returnType is void.
     *
     * @param columnName
     *            字段名称
     */
    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

}
