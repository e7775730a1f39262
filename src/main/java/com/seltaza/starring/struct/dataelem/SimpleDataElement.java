/*
 * Keeps a named set of SimpleDataElemItem entries in a concurrent map keyed by string; entries are
 * added with addDataElemItem and read back by key. print writes the element name, then each key
 * followed by that item's own print output. objectClone makes a copy whose map holds each item's
 * objectClone result, so adding or removing entries on the copy does not change this map.
 */
package com.seltaza.starring.struct.dataelem;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 简单数据元素类<br>
 * 
 */
public class SimpleDataElement implements Serializable, Cloneable,IResData {
	private static final long serialVersionUID = -744232242709616967L;
	private String elementName; // 数据元素名称
	/**
	 * ConcurrentHashMap rejects null keys and values, and its iteration order, which print and
	 * objectClone follow, is not insertion order.
	 */
	private ConcurrentHashMap<String, SimpleDataElemItem> itemList = new ConcurrentHashMap<String, SimpleDataElemItem>();// 数据元素项集合

	/**
	 * 添加数据元素项到数据元素的映射表中来
	 * 
	 */
	public void addDataElemItem(String key, SimpleDataElemItem elemItem) {
		// An existing key is overwritten. A null key or item throws NullPointerException.
		itemList.put(key, elemItem);
	}

	/**
	 * 获取数据元素项对象的实例
	 * 
	 * @return 数据元素项对象
	 */
	public SimpleDataElemItem getDataElemItem(String key) {
		// Returns null when the key is absent; a null key throws NullPointerException.
		return itemList.get(key);
	}

	/**
	 * @return Returns the elementName.
	 */
	public String getElementName() {
		return elementName;
	}

	/**
	 * @param elementName
	 *            The elementName to set.
	 */
	public void setElementName(String elementName) {
		this.elementName = elementName;

	}

	/**
	 * @return Returns the itemList.
	 */
	public ConcurrentHashMap<String, SimpleDataElemItem> getItemList() {
		// Returns the live map, so changes made by the caller change this element.
		return itemList;
	}

	/**
	 * @param itemList
	 *            The itemList to set.
	 */
	public void setItemList(
			ConcurrentHashMap<String, SimpleDataElemItem> itemList) {
		// Stores the given map by reference without copying it.
		this.itemList = itemList;
	}

	/**
	 * 获取数据元素名称。
	 * 
	 */
	public String getName() {
		return elementName;
	}
	public void print() {
		System.out.println("----SimpleDataElement:" + getName() + "----");
		System.out.println("ElementName:" + elementName);

		for (String key : itemList.keySet()) {
			SimpleDataElemItem dataElemItem = itemList.get(key);
			System.out.println("SimpleDataElemItem.Key:" + key);
			dataElemItem.print();
		}
	}

	public Object objectClone() {
		SimpleDataElement dataElementClone = null;
		try {
			// The shallow copy shares itemList with the original until setItemList below replaces
			// it.
			dataElementClone = (SimpleDataElement) super.clone();
			ConcurrentHashMap<String, SimpleDataElemItem> itemListClone = new ConcurrentHashMap<String, SimpleDataElemItem>();
			for (String key : itemList.keySet()) {
				SimpleDataElemItem dataElemItem = itemList.get(key);
				SimpleDataElemItem dataElemItemClone = (SimpleDataElemItem) dataElemItem
						.objectClone();
				itemListClone.put(key, dataElemItemClone);
			}
			dataElementClone.setItemList(itemListClone);
		} catch (CloneNotSupportedException e) {
			// If cloning throws, the stack trace is printed and null is returned.
			e.printStackTrace();
		}

		return dataElementClone;
	}

	@Override
	public String toXML() {
		return null;
	}
}
