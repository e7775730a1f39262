/*
 * Describes one item of a simple data element by its item, type and tag name. It also provides the
 * IResData methods for naming, printing and copying.
 */
package com.seltaza.starring.struct.dataelem;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/**
 * 简单数据元素项：数据项名、类型名及标签名。
 */
public class SimpleDataElemItem implements Serializable,Cloneable,IResData {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 数据项名
	 */
	private String itemName;
	/**
	 * 类型名
	 */
	private String typeName;
	/**
	 * 标签名
	 */
	private String tagName;

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	/**
	 * The item name is the resource name. typeName and tagName play no part in it.
	 */
	@Override
	public String getName() {
		return itemName;
	}

	@Override
	public void print() {
		System.out.println("----SimpleDataElemItem:" + getName() + "----");
		System.out.println("ItemName:" + itemName);
		System.out.println("TypeName:" + typeName);
		System.out.println("TagName:" + tagName);
	}

	@Override
	public Object objectClone() {
		// This is a shallow copy. All three fields are immutable strings, so nothing is shared
		// that could change.
		SimpleDataElemItem clone = null;
		try {
			clone = (SimpleDataElemItem) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}

	/**
	 * No XML form is built, and null is returned.
	 */
	@Override
	public String toXML() {
		return null;
	}

}
