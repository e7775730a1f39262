/*
 * Describes one bean entry: id, name, implementing class and the file it came from. Besides the
 * IResData printing and shallow cloning, toXML builds a dom4j document with a beans root holding a
 * single bean element and returns it pretty-printed. The source file is kept only in memory and
 * never written into the XML.
 */
package com.seltaza.starring.struct.bean;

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
 * 自定义 Bean：Bean 文件中一个 bean 的 id、名称、实现类及来源文件。
 */
public class CustomBean implements Serializable,Cloneable,IResData {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * bean id
	 */
	private String id;
	/**
	 * bean 名称
	 */
	private String name;
	/**
	 * 实现类
	 */
	private String beanClass;
	/**
	 * 来源文件
	 */
	private String sourceFile;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBeanClass() {
		return beanClass;
	}

	public void setBeanClass(String beanClass) {
		this.beanClass = beanClass;
	}

	public String getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(String sourceFile) {
		this.sourceFile = sourceFile;
	}

	@Override
	public void print() {
		System.out.println("----CustomBean:" + getName() + "----");
		System.out.println("Id:" + id);
		System.out.println("Name:" + name);
		System.out.println("BeanClass:" + beanClass);
		System.out.println("SourceFile:" + sourceFile);
	}

	@Override
	public Object objectClone() {
		CustomBean clone = null;
		try {
			clone = (CustomBean) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}

	/**
	 * 生成 beans 根节点下的一个 bean 节点，属性与 Bean 文件相同（id、name、class）。
	 */
	@Override
	public String toXML() {
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("beans");
		Element bean = root.addElement("bean");
		// In dom4j, a null attribute value leaves that attribute out, so a null id, name or class
		// gives a bean element without it.
		bean.addAttribute("id", this.id);
		bean.addAttribute("name", this.name);
		bean.addAttribute("class", this.beanClass);
		/* 格式化输出*/
		OutputFormat format = OutputFormat.createPrettyPrint();
		StringWriter writer = new StringWriter();
		// The pretty-print format indents the elements and starts the output with an XML
		// declaration.
		XMLWriter xmlwriter = new XMLWriter(writer, format);
		try {
			xmlwriter.write(document);
			// The string is taken before the finally block closes both writers, so closing them
			// does not change the result.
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
		// Reached only when writing the document throws an IOException.
		return null;
	}

}
