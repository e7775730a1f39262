/*
 * Abstract base holding an ALA flow's settings and runtime counters: resource and business version
 * numbers, flow name and description, AlaParam settings, instance counts, state, type and data
 * source, exposed through plain getters and setters. The lifecycle hooks init, start, stop,
 * restart and listen have empty bodies here, and getInst returns null. Subclasses supply the
 * behaviour by overriding them.
 */
package com.seltaza.starring.bpm;

import com.seltaza.starring.struct.ala.AlaParam;

public abstract class ALASupport {

	protected String currResVersion; // 当前资源版本号
	protected String currParmVersion; // 当前业务版本号
	protected String bpmName; // 流程名称
	protected String bpmDesc; // 流程描述
	/**
	 * This field has no getter or setter, so only subclasses or code in this package can read or
	 * set it.
	 */
	protected AlaParam ala; // ala配置参数

	protected String instName; // 流程实例名称

	protected int initSize; // 流程初始实例个数
	protected int longSize; // 运行态实例个数
	protected int size; // 实例个数
	protected int state; // 实例状态
	protected String datasource; // 调用的数据源

	protected int type; // 类型
	/**
	 * The name argument is not kept here, so the name fields stay null until their setters are
	 * called.
	 */
	public ALASupport(String name) {
	}

	public void init() {
	}

	public void start() { // 启动
	}

	public void stop() { // 停止
	}

	public void restart() {
	}

	public void listen() {
	}

	/**
	 * The default returns null, so a caller that needs an instance depends on a subclass override.
	 */
	public IALAInst getInst() {
		return null;
	}

	public String getCurrResVersion() {
		return currResVersion;
	}

	public void setCurrResVersion(String currResVersion) {
		this.currResVersion = currResVersion;
	}

	public String getCurrParmVersion() {
		return currParmVersion;
	}

	public void setCurrParmVersion(String currParmVersion) {
		this.currParmVersion = currParmVersion;
	}

	public String getBpmName() {
		return bpmName;
	}

	public void setBpmName(String bpmName) {
		this.bpmName = bpmName;
	}

	public String getBpmDesc() {
		return bpmDesc;
	}

	public void setBpmDesc(String bpmDesc) {
		this.bpmDesc = bpmDesc;
	}

	public String getInstName() {
		return instName;
	}

	public void setInstName(String instName) {
		this.instName = instName;
	}

	public int getInitSize() {
		return initSize;
	}

	public void setInitSize(int initSize) {
		this.initSize = initSize;
	}

	public int getLongSize() {
		return longSize;
	}

	public void setLongSize(int longSize) {
		this.longSize = longSize;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getDatasource() {
		return datasource;
	}

	public void setDatasource(String datasource) {
		this.datasource = datasource;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
