/*
 * Describes one file format: a name, description, compression flag, int format type, format name,
 * file name and path, a bean name, a comment, a source and a node class name and description.
 * Setters fill it, print writes seven of the fields to standard output, and objectClone makes a
 * shallow copy. toXML renders ten of the fields as a pretty-printed FormatTab document, and only
 * toXML turns the boolean and the int type into fixed words.
 */
package com.seltaza.starring.struct.filefmt;

import com.seltaza.starring.struct.IResData;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class FileFmt implements Serializable,Cloneable,IResData{

	private static final long serialVersionUID = 8471718760371399241L;
	private String fmtBeanName;
	
	public String getFmtBeanName() {
		return fmtBeanName;
	}

	public void setFmtBeanName(String fmtBeanName) {
		this.fmtBeanName = fmtBeanName;
	}

	private String name;        //文件格式名称
	private String fileDesc;    //文件格式描述
	private boolean compress = false;  //是否压缩
	
	private int fileFmtType;        //文件格式类型
	private String fileFmtName;     //格式名称
	private String filename;        //文件名
	private String filePath;        //文件路径	
	private String comment;   //注释
	
	/**
	 * Starts as an empty String rather than null; neither print nor toXML outputs it.
	 */
	private String sourceFile = ""; // 文件的来源
	/**
	 * Both node class fields start as the Chinese word for unclassified, so toXML has a value for
	 * the NodeClass attributes unless a setter stores null.
	 */
	private String nodeClassName = "未分类";  //分支类别的名称
	private String nodeClassDesc = "未分类";  //分支类别的描述
	
	/**
	 * @return the nodeClassName
	 */
	public String getNodeClassName() {
		return nodeClassName;
	}

	/**
	 * @param nodeClassName the nodeClassName to set
	 */
	public void setNodeClassName(String nodeClassName) {
		this.nodeClassName = nodeClassName;
	}

	/**
	 * @return the nodeClassDesc
	 */
	public String getNodeClassDesc() {
		return nodeClassDesc;
	}

	/**
	 * @param nodeClassDesc the nodeClassDesc to set
	 */
	public void setNodeClassDesc(String nodeClassDesc) {
		this.nodeClassDesc = nodeClassDesc;
	}

	/**
	 * @return the sourceFile
	 */
	public String getSourceFile() {
		return sourceFile;
	}
	
	/**
	 * @param sourceFile the sourceFile to set
	 */
	public void setSourceFile(String sourceFile) {
		this.sourceFile = sourceFile;
	}

	public String getName() {
		return name;
	}
	
	public String getFileDesc() {
		return fileDesc;
	}
	public void setFileDesc(String fileDesc) {
		this.fileDesc = fileDesc;
	}
	public boolean isCompress() {
		return compress;
	}
	public void setCompress(boolean compress) {
		this.compress = compress;
	}
	public int getFileFmtType() {
		return fileFmtType;
	}
	public void setFileFmtType(int fileFmtType) {
		this.fileFmtType = fileFmtType;
	}
	public String getFileFmtName() {
		return fileFmtName;
	}
	public void setFileFmtName(String fileFmtName) {
		this.fileFmtName = fileFmtName;
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public void print(){
		System.out.println("----FileFmt----");
		System.out.println("name:" + name);
		System.out.println("fileDesc:" + fileDesc);
		System.out.println("compress:" + compress);
		System.out.println("fileFmtType:" + fileFmtType);
		System.out.println("fileFmtName:" + fileFmtName);
		System.out.println("filename:" + filename);
		System.out.println("filePath:" + filePath);
	}

	public Object objectClone() {
		Object clone = null;
		try {
			// All fields are Strings, ints or booleans, so the shallow copy from super.clone
			// shares no mutable state; Cloneable is implemented, so the catch branch is not taken.
			clone = super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}

	/**
	 * @return the comment
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * @param comment the comment to set
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	public String toXML() {
		// Builds a FormatTab root holding one Format element whose attributes carry name,
		// description, compression, type, format name and bean name, with FileName and FilePath as
		// CDATA children and a NodeClass child; comment and sourceFile are left out.
		Document document = DocumentHelper.createDocument();
		Element dom = document.addElement("FormatTab");	// Element元素
		Element root = dom.addElement("Format");
		root.addAttribute("FmtName", name);
		root.addAttribute("FmtDesc", fileDesc);
		// For compress true and fileFmtType 0 the attributes read Compress="yes" and
		// FileFmtType="filefmt"; only 0 maps to filefmt, so a type of 1 or -5 gives "subfmt".
		root.addAttribute("Compress", compress?"yes":"no");
		root.addAttribute("FileFmtType", fileFmtType==0?"filefmt":"subfmt");
		root.addAttribute("FileFmtName", fileFmtName);
		root.addAttribute("FmtBeanName", fmtBeanName);
		Element FileName = root.addElement("FileName");
		// CDATA keeps characters such as < or & in the file name and path from being escaped in
		// the output.
		FileName.addCDATA(filename);
		Element FilePath = root.addElement("FilePath");
		FilePath.addCDATA(filePath);

		Element nodeClass = root.addElement("NodeClass");
		nodeClass.addAttribute("Name", nodeClassName);
		nodeClass.addAttribute("Desc", nodeClassDesc);
		
		OutputFormat format = OutputFormat.createPrettyPrint();
		StringWriter writer = new StringWriter();
		XMLWriter xmlwriter = new XMLWriter(writer,format);
		try {
			// On an IOException the method returns an empty String, but the finally block still
			// closes both writers first.
			xmlwriter.write(document);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}finally {
			try {
				if(writer != null) 
					writer.close();
				if(xmlwriter != null)
					xmlwriter.close();
			}catch (IOException e2) {
				e2.printStackTrace();
			}
		}
		// Reading the StringWriter after close still works because closing a StringWriter has no
		// effect on its buffer.
		return writer.toString();
	}

}
