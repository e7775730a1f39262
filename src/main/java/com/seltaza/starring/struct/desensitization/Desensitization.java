/*
 * Holds one masking rule read from a masking file and rebuilds its XML form. A rule names a type,
 * a start and end position, a replacement character and an optional replacement expression, plus
 * the class node it belongs to. toXML writes the scalar fields as attributes of one element under
 * a DesensitizationTab root and puts the expression into a CDATA child. objectClone gives an
 * independent copy because every field is a string or an int.
 */
package com.seltaza.starring.struct.desensitization;

import com.seltaza.starring.struct.IResData;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * 数据脱敏定义：名称、类型、替换起止位置、替换字符或替换表达式。
 */
public class Desensitization implements Serializable,Cloneable,IResData {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 脱敏名称
	 */
	private String name;
	/**
	 * 描述
	 */
	private String desc;
	/**
	 * 脱敏类型
	 */
	private String type;
	/**
	 * 替换起始位置
	 */
	private int startPos;
	/**
	 * 替换结束位置
	 */
	private int endPos;
	/**
	 * 替换字符
	 */
	private String replaceChar;
	/**
	 * 替换表达式
	 */
	private String replaceExpr;
	/**
	 * 分类名称
	 */
	private String nodeClassName;
	/**
	 * 分类描述
	 */
	private String nodeClassDesc;
	/**
	 * 来源文件
	 */
	private String sourceFile;

	/**
	 * The name given in the file is the resource name.
	 */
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getStartPos() {
		return startPos;
	}

	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}

	public String getReplaceChar() {
		return replaceChar;
	}

	public void setReplaceChar(String replaceChar) {
		this.replaceChar = replaceChar;
	}

	public String getReplaceExpr() {
		return replaceExpr;
	}

	public void setReplaceExpr(String replaceExpr) {
		this.replaceExpr = replaceExpr;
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

	public String getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(String sourceFile) {
		this.sourceFile = sourceFile;
	}

	@Override
	public void print() {
		System.out.println("----Desensitization:" + getName() + "----");
		System.out.println("Name:" + name);
		System.out.println("Desc:" + desc);
		System.out.println("Type:" + type);
		System.out.println("StartPos:" + startPos);
		System.out.println("EndPos:" + endPos);
		System.out.println("ReplaceChar:" + replaceChar);
		System.out.println("ReplaceExpr:" + replaceExpr);
		System.out.println("NodeClassName:" + nodeClassName);
		System.out.println("NodeClassDesc:" + nodeClassDesc);
		System.out.println("SourceFile:" + sourceFile);
	}

	@Override
	public Object objectClone() {
		// Object.clone copies all fields. The class implements Cloneable, so the catch is not
		// reached and a non-null copy is returned.
		Desensitization clone = null;
		try {
			clone = (Desensitization) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}

	/**
	 * 生成 DesensitizationTab 根节点下的一个 Desensitization 节点，属性与脱敏文件相同，替换表达式写入 RePlaceExpr 子节点。
	 */
	@Override
	public String toXML() {
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("DesensitizationTab");
		Element dst = root.addElement("Desensitization");
		dst.addAttribute("Name", this.name);
		dst.addAttribute("Desc", this.desc);
		dst.addAttribute("Type", this.type);
		// The ints are turned into text with + "", so an unset position is written as "0". For
		// example, startPos 3 and endPos 6 give StartPos="3" and EndPos="6".
		dst.addAttribute("StartPos", this.startPos + "");
		dst.addAttribute("EndPos", this.endPos + "");
		dst.addAttribute("ReplaceChar", this.replaceChar);
		dst.addAttribute("NodeClassName", this.nodeClassName);
		dst.addAttribute("NodeClassDesc", this.nodeClassDesc);
		// The child element name is RePlaceExpr, spelled exactly this way, and it is written only
		// when an expression is set. CDATA keeps its characters unescaped. sourceFile is not part
		// of the output.
		if (this.replaceExpr != null) {
			dst.addElement("RePlaceExpr").addCDATA(this.replaceExpr);
		}
		/* 格式化输出*/
		OutputFormat format = OutputFormat.createPrettyPrint();
		// This is the same pretty-printed in-memory write used by Sql and EnumInfo. A failed write
		// prints the trace and ends in null.
		StringWriter writer = new StringWriter();
		XMLWriter xmlwriter = new XMLWriter(writer, format);
		try {
			xmlwriter.write(document);
			return writer.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				writer.close();
				xmlwriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

}
