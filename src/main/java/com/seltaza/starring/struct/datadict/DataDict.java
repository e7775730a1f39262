/*
 * Holds one data dictionary entry: names, maximum length, a numeric type code, precision, node
 * class labels and an optional Desensitization. It renders the entry as a pretty-printed XML
 * string. Fields are set through setters, and setDesensitization also keeps the isDesensitization
 * flag that print reads in step with the reference. toXML writes one DataDict element under a
 * DataDictTab root and uses getType to turn the type code into a word. objectClone is a
 * field-by-field copy, so a clone shares its Desensitization object with the original.
 */
package com.seltaza.starring.struct.datadict;

import com.seltaza.starring.struct.IResData;
import com.seltaza.starring.struct.desensitization.Desensitization;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * 数据字典
 */
public class DataDict implements Serializable, Cloneable, IResData {
    private static final long serialVersionUID = 1L;

    /**
     * Text fields start as empty strings rather than null, so toXML and print give "" for anything
     * never set.
     */
    private String name = "";//名称
    private String desc = "";//描述
    private String cName = "";//中文名称
    private int maxLen = 0;//最大长度
    private int dataType = 0;//数据类型
    private int dataDec = 0;//精度
    private Desensitization desensitization ;
    /**
     * Starts false to match the null desensitization reference; only setDesensitization changes it
     * afterwards.
     */
    private boolean isDesensitization = false;
    /**
     * Both node class fields default to the same non-empty label, so an entry with no class
     * assigned is still written with NodeClassName and NodeClassDesc values.
     */
    private String nodeClassName="未分类";
    private String nodeClassDesc="未分类";
    private String baseTypeName = "";

    @Override
    public void print() {
        System.out.println("----DataDict:"+getName()+"----");
        System.out.println("Name:" + name);
        System.out.println("Desc:" + desc);
        System.out.println("CName:" + cName);
        System.out.println("MaxLen:" + maxLen);
        System.out.println("DataType:" + dataType);
        System.out.println("DataDec:" + dataDec);
        System.out.println("IsDesensitization:"+this.isDesensitization);
    }

    @Override
    public Object objectClone() {
        Object o = null;
        try {
            // super.clone copies every field by reference, so the clone and the original point at
            // the same Desensitization object.
            o = (DataDict) super.clone();
            // 普通对象实现Cloneable接口，并实现Clone()方法调用了super.clone()方法
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // Null is returned only when super.clone throws CloneNotSupportedException.
        return o;
    }

    @Override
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

    public String getcName() {
        return cName;
    }

    public void setcName(String cName) {
        this.cName = cName;
    }

    public int getMaxLen() {
        return maxLen;
    }

    public void setMaxLen(int maxLen) {
        this.maxLen = maxLen;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public int getDataDec() {
        return dataDec;
    }

    public void setDataDec(int dataDec) {
        this.dataDec = dataDec;
    }

    public Desensitization getDesensitization() {
        return desensitization;
    }

    public void setDesensitization(Desensitization desensitization) {
        this.desensitization = desensitization;
        // The flag follows the reference: it turns on for a non-null value and off when null is
        // passed.
        if(desensitization != null){
            this.isDesensitization = true;
        } else {
            this.isDesensitization = false;
        }
    }

    public boolean isDesensitization() {
        return isDesensitization;
    }

    @Override
    public String toXML() {
        /* 创建XML对象*/
        Document document = DocumentHelper.createDocument();//建立document对象
        Element dom = document.addElement("DataDictTab");//根节点
        Element root = dom.addElement("DataDict");
        root.addAttribute("Name", this.name);
        root.addAttribute("Desc", this.desc);
        root.addAttribute("CName", this.cName);
        root.addAttribute("BaseTypeName", this.baseTypeName);

        // Without a desensitization the attribute is still written, with an empty value, so every
        // DataDict element carries the same set of attributes.
        if(desensitization == null) {
            root.addAttribute("DesensitizationType", "");
        } else {
            root.addAttribute("DesensitizationType", desensitization.getName());
        }

        // Numbers are appended to "" to become attribute text, so a maxLen of 32 is written as
        // "32".
        root.addAttribute("MaxLen", this.maxLen +"");
        // The stored code is converted by getType, so a data type of 3 is written as "int".
        root.addAttribute("DataType", getType(this.dataType));
        root.addAttribute("DataDec", this.dataDec+"");
        root.addAttribute("NodeClassName", this.nodeClassName);
        root.addAttribute("NodeClassDesc", this.nodeClassDesc);


        /* 格式化输出*/
        OutputFormat format = OutputFormat.createPrettyPrint();
        StringWriter writer = new StringWriter();
        XMLWriter xmlwriter = new XMLWriter(writer, format);
        try {
            xmlwriter.write(document);
            // The string is taken before the finally block closes the writers, so closing cannot
            // change the returned XML.
            return writer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                if (writer!=null){
                    writer.close();
                }
                if (xmlwriter!=null){
                    xmlwriter.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after an IOException in the write, giving an empty string instead of
        // partial XML.
        return "";
    }

    /**
     * 获取数据类型
     */
    public String getType(int paramType){
        // Codes 1 to 7 and 11 map to type names, so 11 gives "boolean". Any other code, including
        // the default 0 or 8, matches no case and leaves "", which toXML then writes as
        // DataType="".
        String typeXml = "";
        switch (paramType){
            case 1:
                typeXml="string";
                break;
            case 2:
                typeXml="short";
                break;
            case 3:
                typeXml="int";
                break;
            case 4:
                typeXml="long";
                break;
            case 5:
                typeXml="float";
                break;
            case 6:
                typeXml="double";
                break;
            case 7:
                typeXml="binary";
                break;
            case 11:
                typeXml="boolean";
                break;
        }
        return typeXml;
    }


    private String sourceFile ;//文件目录

    public String getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(String sourceFile) {
        this.sourceFile = sourceFile;
    }

    public String getNodeClassName() {
        return nodeClassName;
    }

    public void setNodeClassName(String nodeClassName) {
        this.nodeClassName = nodeClassName;
    }

    public String getNodeClassDesc() {
        return nodeClassDesc;
    }

    public void setNodeClassDesc(String nodeClassDesc) {
        this.nodeClassDesc = nodeClassDesc;
    }

    public String getBaseTypeName() {
        return baseTypeName;
    }

    public void setBaseTypeName(String baseTypeName) {
        this.baseTypeName = baseTypeName;
    }
}
