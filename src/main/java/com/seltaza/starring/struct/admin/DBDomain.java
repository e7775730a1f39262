/*
 * Describes a database domain as a name, a description and a list of data source names. It
 * implements IResData by printing its fields to standard output, returning null from toXML, and
 * cloning with its own copy of the list.
 */
package com.seltaza.starring.struct.admin;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 数据库域：域名称、描述及域内数据源名称列表。
 */
public class DBDomain implements Serializable,Cloneable,IResData {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 数据库域名称
	 */
	private String name;
	/**
	 * 描述
	 */
	private String desc;
	/**
	 * 数据源名称列表
	 */
	private ArrayList<String> dataSoucreList = new ArrayList<String>();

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

	/**
	 * Returns the live list, so adding or removing through it changes this domain.
	 */
	public ArrayList<String> getDataSoucreList() {
		return dataSoucreList;
	}

	public void setDataSoucreList(ArrayList<String> dataSoucreList) {
		// Stores the given list without copying, and null is accepted; objectClone handles a null
		// list.
		this.dataSoucreList = dataSoucreList;
	}

	@Override
	public String toXML() {
		return null;
	}

	@Override
	public void print() {
		System.out.println("----DBDomain:" + getName() + "----");
		System.out.println("Name:" + name);
		System.out.println("Desc:" + desc);
		System.out.println("DataSoucreList:" + dataSoucreList);
	}

	/**
	 * 数据源列表复制为新列表，克隆对象增删数据源不影响原对象。
	 */
	@Override
	public Object objectClone() {
		DBDomain clone = null;
		try {
			clone = (DBDomain) super.clone();
			if (dataSoucreList != null) {
				clone.dataSoucreList = new ArrayList<String>(dataSoucreList);
			}
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so this branch is not reached. If it were, null
			// would be returned.
			e.printStackTrace();
		}
		return clone;
	}

}
