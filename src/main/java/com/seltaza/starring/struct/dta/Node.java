/*
 * Names one DTA node and gives its description. getName returns the node name.
 */
package com.seltaza.starring.struct.dta;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/**
 * DTA 节点信息：名称及描述。
 */
public class Node implements Serializable,Cloneable,IResData {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 节点名称
	 */
	private String name;
	/**
	 * 描述
	 */
	private String desc;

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

	@Override
	public void print() {
		System.out.println("----Node:" + getName() + "----");
		System.out.println("Name:" + name);
		System.out.println("Desc:" + desc);
	}

	@Override
	public Object objectClone() {
		// This is a shallow copy. Both fields are strings, so the copy can be changed without
		// touching the original.
		Node clone = null;
		try {
			clone = (Node) super.clone();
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
