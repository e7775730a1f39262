/*
 * Groups the performance-monitoring settings, implementing only Serializable: an on/off switch
 * that defaults to true, a data path that defaults to the relative mons/, and five MonsInfoParm
 * blocks for platform, description, transaction, debug and warning data, each created with the
 * object so its getter returns a non-null block unless null is set.
 */
package com.seltaza.starring.struct.admin;

import java.io.Serializable;

/**
 * 
 * @ClassName MonsParm
 * @Description 性能监控参数信息。
 */
public class MonsParm implements Serializable {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * 是否启动性能监控流程。true-启动、false-不启动。默认为启动状态。
	 */
	private boolean open = true;
	/**
	 * 性能数据文件路径。
	 */
	private String path = "mons/";
	/**
	 * 平台服务信息参数。
	 */
	private MonsInfoParm sysMonsInfoParm = new MonsInfoParm();
	/**
	 * 应用服务描述信息参数。
	 */
	private MonsInfoParm descMonsInfoParm = new MonsInfoParm();
	/**
	 * 应用服务交易信息参数。
	 */
	private MonsInfoParm tranMonsInfoParm = new MonsInfoParm();
	/**
	 * 应用服务调试信息参数。
	 */
	private MonsInfoParm debugMonsInfoParm = new MonsInfoParm();
	/**
	 * 应用服务警告信息参数。
	 */
	private MonsInfoParm warnMonsInfoParm = new MonsInfoParm();
	
	public boolean isOpen() {
		return open;
	}
	public void setOpen(boolean open) {
		this.open = open;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	/**
	 * Returns the held block itself, not a copy, so changes made through it alter this
	 * configuration; the other four getters behave the same.
	 */
	public MonsInfoParm getSysMonsInfoParm() {
		return sysMonsInfoParm;
	}
	/**
	 * Replaces the block outright; a null given here is returned by later calls to the getter.
	 */
	public void setSysMonsInfoParm(MonsInfoParm sysMonsInfoParm) {
		this.sysMonsInfoParm = sysMonsInfoParm;
	}
	public MonsInfoParm getDescMonsInfoParm() {
		return descMonsInfoParm;
	}
	public void setDescMonsInfoParm(MonsInfoParm descMonsInfoParm) {
		this.descMonsInfoParm = descMonsInfoParm;
	}
	public MonsInfoParm getTranMonsInfoParm() {
		return tranMonsInfoParm;
	}
	public void setTranMonsInfoParm(MonsInfoParm tranMonsInfoParm) {
		this.tranMonsInfoParm = tranMonsInfoParm;
	}
	public MonsInfoParm getDebugMonsInfoParm() {
		return debugMonsInfoParm;
	}
	public void setDebugMonsInfoParm(MonsInfoParm debugMonsInfoParm) {
		this.debugMonsInfoParm = debugMonsInfoParm;
	}
	public MonsInfoParm getWarnMonsInfoParm() {
		return warnMonsInfoParm;
	}
	public void setWarnMonsInfoParm(MonsInfoParm warnMonsInfoParm) {
		this.warnMonsInfoParm = warnMonsInfoParm;
	}
	
}
