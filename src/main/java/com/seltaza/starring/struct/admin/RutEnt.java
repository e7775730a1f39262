/*
 * Pairs a route entry name with the machine that hosts it. As an IResData it is identified by that
 * name, prints both fields to standard output, clones shallowly, and returns null from toXML.
 */
package com.seltaza.starring.struct.admin;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/**
 * 路由入口：路由规则指向的名称及其所在机器。
 */
public class RutEnt implements Serializable,Cloneable,IResData {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 入口名称
	 */
	private String name;
	/**
	 * 机器名称
	 */
	private String machName;

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMachName() {
		return machName;
	}

	public void setMachName(String machName) {
		this.machName = machName;
	}

	@Override
	public void print() {
		System.out.println("----RutEnt:" + getName() + "----");
		System.out.println("Name:" + name);
		System.out.println("MachName:" + machName);
	}

	@Override
	public Object objectClone() {
		RutEnt clone = null;
		try {
			// Both fields are immutable strings, so the shallow copy is fully independent of the
			// original.
			clone = (RutEnt) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}

	@Override
	public String toXML() {
		return null;
	}

}
