/*
 * Holds one service dependency edge: it runs from a source type, name and service to a destination
 * type, name and service, and also records the file the edge was read from. getName builds the
 * lookup key, which print also uses as its header. objectClone returns a field-for-field copy.
 * toXML renders the edge as a pretty-printed dom4j document that wraps this single edge in the
 * full tab structure. Every method reflects whatever values the setters last assigned, including
 * nulls.
 */
package com.seltaza.starring.struct.svcdepend;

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
 * 服务依赖：源（类型、名称、服务）依赖的目标（类型、名称、服务）。
 * 每个 Item 为一条依赖，键为 srcName + srcSvcName + destName + svcName。
 */
public class SvcDepend implements Serializable,Cloneable,IResData {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 源类型
	 */
	private String srcType;
	/**
	 * 源名称
	 */
	private String srcName;
	/**
	 * 源服务名
	 */
	private String srcSvcName;
	/**
	 * 目标类型
	 */
	private String destType;
	/**
	 * 目标名称
	 */
	private String destName;
	/**
	 * 目标服务名
	 */
	private String svcName;
	/**
	 * 来源文件
	 */
	private String sourceFile;

	public String getSrcType() {
		return srcType;
	}

	public void setSrcType(String srcType) {
		this.srcType = srcType;
	}

	public String getSrcName() {
		return srcName;
	}

	public void setSrcName(String srcName) {
		this.srcName = srcName;
	}

	public String getSrcSvcName() {
		return srcSvcName;
	}

	public void setSrcSvcName(String srcSvcName) {
		this.srcSvcName = srcSvcName;
	}

	public String getDestType() {
		return destType;
	}

	public void setDestType(String destType) {
		this.destType = destType;
	}

	public String getDestName() {
		return destName;
	}

	public void setDestName(String destName) {
		this.destName = destName;
	}

	public String getSvcName() {
		return svcName;
	}

	public void setSvcName(String svcName) {
		this.svcName = svcName;
	}

	public String getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(String sourceFile) {
		this.sourceFile = sourceFile;
	}

	@Override
	public void print() {
		System.out.println("----SvcDepend:" + getName() + "----");
		System.out.println("SrcType:" + srcType);
		System.out.println("SrcName:" + srcName);
		System.out.println("SrcSvcName:" + srcSvcName);
		System.out.println("DestType:" + destType);
		System.out.println("DestName:" + destName);
		System.out.println("SvcName:" + svcName);
		System.out.println("SourceFile:" + sourceFile);
	}

	@Override
	public Object objectClone() {
		SvcDepend clone = null;
		try {
			// Object.clone copies each String reference, and Strings cannot change, so the copy
			// shares no mutable state with this object.
			clone = (SvcDepend) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}

	/**
	 * 与加载时的键相同：srcName + srcSvcName + destName + svcName。
	 */
	@Override
	public String getName() {
		// No separator is inserted, so srcName "ab" with srcSvcName "c" gives the same prefix
		// "abc" as srcName "a" with srcSvcName "bc". A null field appears as the text null.
		return srcName + srcSvcName + destName + svcName;
	}

	/**
	 * 生成 SvcDependTab 根节点（SrcType、SrcName）下的一个 SvcDepend 节点（SrcSvcName），ItemList 中只有本条依赖。
	 */
	@Override
	public String toXML() {
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("SvcDependTab");
		root.addAttribute("SrcType", this.srcType);
		root.addAttribute("SrcName", this.srcName);
		Element svcDepend = root.addElement("SvcDepend");
		svcDepend.addAttribute("SrcSvcName", this.srcSvcName);
		Element item = svcDepend.addElement("ItemList").addElement("Item");
		item.addAttribute("DestType", this.destType);
		item.addAttribute("DestName", this.destName);
		item.addAttribute("SvcName", this.svcName);
		/* 格式化输出*/
		OutputFormat format = OutputFormat.createPrettyPrint();
		StringWriter writer = new StringWriter();
		XMLWriter xmlwriter = new XMLWriter(writer, format);
		try {
			xmlwriter.write(document);
			// The return value is computed here, but the finally block still runs before it is
			// handed back.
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
		// This is reached only when writing fails with an IOException, so callers get null instead
		// of XML.
		return null;
	}

}
