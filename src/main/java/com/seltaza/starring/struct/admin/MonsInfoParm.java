/*
 * Serializable settings for one monitoring category. A new instance is open by default, while
 * cycle time starts at 0 and the file path at null until set.
 */
package com.seltaza.starring.struct.admin;

import java.io.Serializable;

/**
 * 性能监控的某一类信息参数：是否开启、输出周期及文件。
 */
public class MonsInfoParm implements Serializable {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 是否开启
	 */
	private boolean open = true;
	/**
	 * 输出周期（秒）
	 */
	private int cycleTime;
	/**
	 * 监控文件
	 */
	private String pathFile;

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public int getCycleTime() {
		return cycleTime;
	}

	/**
	 * Stored unchecked, so a zero or negative cycle is accepted.
	 */
	public void setCycleTime(int cycleTime) {
		this.cycleTime = cycleTime;
	}

	public String getPathFile() {
		return pathFile;
	}

	public void setPathFile(String pathFile) {
		this.pathFile = pathFile;
	}

}
