/*
 * Names one data item that is part of a cache key. getName returns that item name, and the item
 * name is the only state.
 */
package com.seltaza.starring.struct.datacache;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/**
 * 数据缓存的键项：组成缓存键的数据项名。
 */
public class KeyItem implements Serializable,Cloneable,IResData {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 数据项名
	 */
	private String itemName;

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	@Override
	public String getName() {
		return itemName;
	}

	@Override
	public void print() {
		System.out.println("----KeyItem:" + getName() + "----");
		System.out.println("ItemName:" + itemName);
	}

	@Override
	public Object objectClone() {
		// This is a shallow copy through Object.clone. The single string field is immutable, so
		// the copy is independent.
		KeyItem clone = null;
		try {
			clone = (KeyItem) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}

	/**
	 * No XML form is produced, and callers get null.
	 */
	@Override
	public String toXML() {
		return null;
	}

}
