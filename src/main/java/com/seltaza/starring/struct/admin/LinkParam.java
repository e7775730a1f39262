/*
 * Holds one link's parameters: name, description, peer IP, peer port, control mode and connection
 * limit. Port and connection limit are Integer, so they stay null until set, while control mode
 * defaults to 0. As an IResData it is named by its link name, prints each field, clones shallowly,
 * and returns null from toXML.
 */
package com.seltaza.starring.struct.admin;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/**
 * 链路参数：链路名称、对端地址、控制模式及最大连接数。
 * struct.dta.Link 继承本类。
 */
public class LinkParam implements Serializable,Cloneable,IResData {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 链路名称
	 */
	private String name;
	/**
	 * 描述
	 */
	private String desc;
	/**
	 * 对端 IP
	 */
	private String ip;
	/**
	 * 对端端口
	 */
	private Integer port;
	/**
	 * 控制模式
	 */
	private int controlMode;
	/**
	 * 最大连接数
	 */
	private Integer maxConnNum;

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

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	/**
	 * May return null, and unboxing that null into an int throws NullPointerException.
	 */
	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public int getControlMode() {
		return controlMode;
	}

	public void setControlMode(int controlMode) {
		this.controlMode = controlMode;
	}

	public Integer getMaxConnNum() {
		return maxConnNum;
	}

	public void setMaxConnNum(Integer maxConnNum) {
		this.maxConnNum = maxConnNum;
	}

	@Override
	public void print() {
		System.out.println("----LinkParam:" + getName() + "----");
		System.out.println("Name:" + name);
		System.out.println("Desc:" + desc);
		System.out.println("Ip:" + ip);
		System.out.println("Port:" + port);
		System.out.println("ControlMode:" + controlMode);
		System.out.println("MaxConnNum:" + maxConnNum);
	}

	@Override
	public Object objectClone() {
		LinkParam clone = null;
		try {
			// A shallow copy is enough here: the strings and Integer values are immutable, so the
			// clone shares nothing that can change.
			clone = (LinkParam) super.clone();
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
