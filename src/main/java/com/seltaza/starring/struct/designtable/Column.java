package com.seltaza.starring.struct.designtable;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/**
 * @Description: 表字段信息
 */
public class Column implements Serializable, Cloneable, IResData {

    /**The fields for the serial version UID */
    private static final long serialVersionUID = 1L;

    /** 序号 */
    private String              seqNo;

    /** 中文名称 */
    private String              chineseName;

    /** 字段名称 */
    private String              columnName;

    /** 字段类型标识 */
    private String              typeFlag;

    /** 字段长度 */
    private String              length;

    /** 是否非空 */
    private boolean             isNullFlag;

    /** 缺省值 */
    private String              defStr;

    /** 是否主键 */
    private boolean             isPrimaryKey;

    /** 外键所属表名 */
    private String              foreignKeyTableName;

    /** 外键所属表字段名 */
    private String              foreignKeyColumnName;

    /** 字段描述 */
    private String              columnDesc;

    /** 字段取值范围 */
    private String              columnRange;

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
        // Fields are joined by string concatenation, so any unset field prints as the text null
        // instead of failing.
        System.out.println("-----Column:" + columnName + "-----");

        System.out.println("SeqNo:" + seqNo);
        System.out.println("ChineseName:" + chineseName);
        System.out.println("ColumnName:" + columnName);
        System.out.println("TypeFlag:" + typeFlag);
        System.out.println("Length:" + length);
        // Both boolean flags print as Yes or No, the same words DesignTable.toXML writes for them.
        if(isNullFlag){
            System.out.println("NullFlag:Yes");
        }else {
            System.out.println("NullFlag:No");
        }
        System.out.println("DefStr:" + defStr);
        if(isPrimaryKey){
            System.out.println("PrimaryKey:Yes");
        }else {
            System.out.println("PrimaryKey:No");
        }
        System.out.println("ForeignKeyTableName:" + foreignKeyTableName);
        System.out.println("ForeignKeyColumnName:" + foreignKeyColumnName);
        System.out.println("ColumnDesc:" + columnDesc);
        System.out.println("ColumnRange:" + columnRange);

    }

    /**
     * The objectClone method is modifier is public,returnType is Object.
     *
     * @return Object
     */
    @Override
    public Object objectClone() {

        Column columnClone = null ;
        try{
            // A shallow copy is enough here: every field is a String or a boolean, so the clone
            // shares no object that can be changed in place.
            columnClone = (Column)super.clone();
        }catch(CloneNotSupportedException e){
            // Column implements Cloneable, so super.clone is not expected to throw; if it did, the
            // trace is printed and null is returned.
            e.printStackTrace();
        }

       return columnClone;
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
        // SeqNo is kept as a String and written to XML unchanged; nothing here checks that it is
        // numeric or unique.
        this.seqNo = seqNo;
    }

    /**
     * The getChineseName method is modifier is public,returnType is String.
     *
     * @return String
     */
    public String getChineseName() {
        return chineseName;
    }

    /**
     * The setChineseName method is modifier is public,returnType is void.
     *
     * @param chineseName
     *            中文名称
     */
    public void setChineseName(String chineseName) {
        this.chineseName = chineseName;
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
     *            字段类型标识
     */
    public void setTypeFlag(String typeFlag) {
        this.typeFlag = typeFlag;
    }

    /**
     * The getLength method is modifier is public,returnType is String.
     *
     * @return String
     */
    public String getLength() {
        return length;
    }

    /**
     * The setLength method is modifier is public,returnType is void.
     *
     * @param length
     *            字段长度
     */
    public void setLength(String length) {
        // Length is a String as well and is passed through to the XML as given, with no numeric
        // check.
        this.length = length;
    }

    /**
     * The isNullFlag method is modifier is public,returnType is boolean.
     *
     * @return boolean
     */
    public boolean isNullFlag() {
        // Like isPrimaryKey, this flag is false until its setter is called.
        return isNullFlag;
    }

    /**
     * The setNullFlag method is modifier is public,returnType is void.
     *
     * @param isNullFlag
     *            是否非空
     */
    public void setNullFlag(boolean isNullFlag) {
        this.isNullFlag = isNullFlag;
    }

    /**
     * The getDefStr method is modifier is public,returnType is String.
     *
     * @return String
     */
    public String getDefStr() {
        return defStr;
    }

    /**
     * The setDefStr method is modifier is public,returnType is void.
     *
     * @param defStr
     *            缺省值
     */
    public void setDefStr(String defStr) {
        this.defStr = defStr;
    }

    /**
     * The isPrimaryKey method is modifier is public,returnType is boolean.
     *
     * @return boolean
     */
    public boolean isPrimaryKey() {
        return isPrimaryKey;
    }

    /**
     * The setPrimaryKey method is modifier is public,returnType is void.
     *
     * @param isPrimaryKey
     *            是否关键字
     */
    public void setPrimaryKey(boolean isPrimaryKey) {
        this.isPrimaryKey = isPrimaryKey;
    }

    /**
     * The getForeignKeyTableName method is modifier is public,returnType is String.
     *
     * @return String
     */
    public String getForeignKeyTableName() {
        return foreignKeyTableName;
    }

    /**
     * The setForeignKeyTableName method is modifier is public,returnType is void.
     *
     * @param foreignKeyTableName
     *            外键所属表名
     */
    public void setForeignKeyTableName(String foreignKeyTableName) {
        this.foreignKeyTableName = foreignKeyTableName;
    }

    /**
     * The getForeignKeyColumnName method is modifier is public,returnType is String.
     *
     * @return String
     */
    public String getForeignKeyColumnName() {
        return foreignKeyColumnName;
    }

    /**
     * The setForeignKeyColumnName method is modifier is public,returnType is void.
     *
     * @param foreignKeyColumnName
     *            外键所属表字段名
     */
    public void setForeignKeyColumnName(String foreignKeyColumnName) {
        this.foreignKeyColumnName = foreignKeyColumnName;
    }

    /**
     * The getColumnDesc method is modifier is public,returnType is String.
     *
     * @return String
     */
    public String getColumnDesc() {
        return columnDesc;
    }

    /**
     * The setColumnDesc method is modifier is public,returnType is void.
     *
     * @param columnDesc
     *            字段描述
     */
    public void setColumnDesc(String columnDesc) {
        this.columnDesc = columnDesc;
    }

    /**
     * The getColumnRange method is modifier is public,returnType is String.
     *
     * @return String
     */
    public String getColumnRange() {
        return columnRange;
    }

    /**
     * The setColumnRange method is modifier is public,returnType is void.
     *
     * @param columnRange
     *            字段取值范围
     */
    public void setColumnRange(String columnRange) {
        // DesignTable.toXML writes this value inside literal CDATA markers, so a null range
        // appears there as the text null.
        this.columnRange = columnRange;
    }

}
