/*
 * Serializable bean holding one action mapping: the implementing class, the method and the result
 * type, each stored and returned as given.
 */
package com.seltaza.starring.struct.admin;

import java.io.Serializable;

/**
 * Struts 动作映射信息：动作类、方法及结果类型。
 */
public class Action implements Serializable {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 动作实现类
	 */
	private String classs;
	/**
	 * 执行方法，缺省为 execute
	 */
	private String method;
	/**
	 * 第一个 result 的类型
	 */
	private String type;

	public String getClasss() {
		return classs;
	}

	public void setClasss(String classs) {
		this.classs = classs;
	}

	public String getMethod() {
		return method;
	}

	/**
	 * This setter applies no execute default; it stores whatever it is given, null included.
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
