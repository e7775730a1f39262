/*
 * One key-value pair of an enumeration, with a flag marking the default pair. getName returns the
 * key.
 */
package com.seltaza.starring.struct.enu;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/**
 * 枚举的一个键值对，defaultFlag 为 true 时是该枚举的缺省项。
 */
public class Kvp implements Serializable,Cloneable,IResData {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 键
	 */
	private String key;
	/**
	 * 值
	 */
	private String value;
	/**
	 * 是否缺省项
	 */
	private boolean defaultFlag;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * EnumInfo.getDefaultKup returns the first pair it meets with this flag set, and
	 * EnumInfo.toXML writes the flag as YES or NO.
	 */
	public boolean isDefaultFlag() {
		return defaultFlag;
	}

	public void setDefaultFlag(boolean defaultFlag) {
		this.defaultFlag = defaultFlag;
	}

	@Override
	public String getName() {
		return key;
	}

	@Override
	public void print() {
		System.out.println("----Kvp:" + getName() + "----");
		System.out.println("Key:" + key);
		System.out.println("Value:" + value);
		System.out.println("DefaultFlag:" + defaultFlag);
	}

	@Override
	public Object objectClone() {
		// This is a shallow copy of two strings and a boolean. That is all EnumInfo's deep clone
		// needs for each pair.
		Kvp clone = null;
		try {
			clone = (Kvp) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}

	/**
	 * The pair has no XML form of its own. EnumInfo writes the pair attributes itself.
	 */
	@Override
	public String toXML() {
		return null;
	}

}
