/*
 * Holds one enumeration definition: its name, description, class node and a table of key-value
 * pairs keyed by string. getDefaultKup scans the table for the pair flagged as default.
 * objectClone copies the table pair by pair, so the clone can be edited on its own, and toXML
 * writes every pair under a KvpTab element. The table is a ConcurrentHashMap, so it can be read
 * while other threads add to it, but its iteration order is not fixed.
 */
package com.seltaza.starring.struct.enu;

import com.seltaza.starring.struct.IResData;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * 枚举定义：枚举名、描述及键值对表。
 */
public class EnumInfo implements Serializable,Cloneable,IResData {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 枚举名
	 */
	private String enumName;
	/**
	 * 枚举描述
	 */
	private String enumDesc;
	/**
	 * 键值对表
	 */
	private ConcurrentHashMap<String, Kvp> kvpHashMap = new ConcurrentHashMap<String, Kvp>();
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

	public String getEnumName() {
		return enumName;
	}

	public void setEnumName(String enumName) {
		this.enumName = enumName;
	}

	public String getEnumDesc() {
		return enumDesc;
	}

	public void setEnumDesc(String enumDesc) {
		this.enumDesc = enumDesc;
	}

	/**
	 * Returns the live map, so puts and removes by the caller change this enumeration.
	 */
	public ConcurrentHashMap<String, Kvp> getKvpHashMap() {
		return kvpHashMap;
	}

	public void setKvpHashMap(ConcurrentHashMap<String, Kvp> kvpHashMap) {
		this.kvpHashMap = kvpHashMap;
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
	public String getName() {
		return enumName;
	}

	/**
	 * 取缺省键值对：DefaultFlag 为 YES 的那一项，没有时返回 null。
	 */
	public Kvp getDefaultKup() {
		// The setter can install null, so the scan is guarded and returns null instead of failing.
		if (kvpHashMap == null) {
			return null;
		}
		// Map order is not defined. If more than one pair is flagged as default, which one is
		// returned is not fixed.
		for (Kvp kvp : kvpHashMap.values()) {
			if (kvp.isDefaultFlag()) {
				return kvp;
			}
		}
		return null;
	}

	@Override
	public void print() {
		System.out.println("----EnumInfo:" + getName() + "----");
		System.out.println("EnumName:" + enumName);
		System.out.println("EnumDesc:" + enumDesc);
		for (Kvp kvp : kvpHashMap.values()) {
			kvp.print();
		}
	}

	/**
	 * 键值对表及其中的键值对复制为新对象，克隆对象修改不影响原对象。
	 */
	@Override
	public Object objectClone() {
		EnumInfo clone = null;
		try {
			clone = (EnumInfo) super.clone();
			// A fresh map is filled with clones of each Kvp, so changing a pair or the table in
			// the clone leaves the original alone. Without this step, super.clone would share the
			// same map.
			ConcurrentHashMap<String, Kvp> kvpClone = new ConcurrentHashMap<String, Kvp>();
			for (String key : kvpHashMap.keySet()) {
				kvpClone.put(key, (Kvp) kvpHashMap.get(key).objectClone());
			}
			clone.kvpHashMap = kvpClone;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}

	/**
	 * 生成 EnumTab 根节点下的一个 Enum 节点，KvpTab 中每项写 Key、Value、DefaultFlag（YES/NO）。
	 */
	@Override
	public String toXML() {
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("EnumTab");
		Element enu = root.addElement("Enum");
		enu.addAttribute("EnumName", this.enumName);
		enu.addAttribute("EnumDesc", this.enumDesc);
		enu.addAttribute("NodeClassName", this.nodeClassName);
		enu.addAttribute("NodeClassDesc", this.nodeClassDesc);
		Element kvpTab = enu.addElement("KvpTab");
		// RecNum is the map size at this moment, e.g. two pairs give RecNum="2". The Kvp elements
		// follow map order, not insertion order, and sourceFile is not written.
		kvpTab.addAttribute("RecNum", this.kvpHashMap.size() + "");
		Iterator<Kvp> it = this.kvpHashMap.values().iterator();
		while (it.hasNext()) {
			Kvp kvp = it.next();
			Element item = kvpTab.addElement("Kvp");
			item.addAttribute("Key", kvp.getKey());
			item.addAttribute("Value", kvp.getValue());
			item.addAttribute("DefaultFlag", kvp.isDefaultFlag() ? "YES" : "NO");
		}
		/* 格式化输出*/
		OutputFormat format = OutputFormat.createPrettyPrint();
		// The document is pretty-printed into memory. On an IOException the trace is printed and
		// null is returned.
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
