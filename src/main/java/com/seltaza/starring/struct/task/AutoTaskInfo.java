/*
 * Plain record of one automatic task run, covering the task name, machine, lock, start and end
 * times, status and error text. Every field is a String that is set and read through bean-style
 * accessors with no checks or conversion.
 */
package com.seltaza.starring.struct.task;

import java.io.Serializable;

/**
 * 自动任务在集群中的执行信息（以 JSON 存入 Redis）。
 * status 为执行状态码的文本。
 */
public class AutoTaskInfo implements Serializable {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 任务名
	 */
	private String autoTaskName;
	/**
	 * 执行机器
	 */
	private String mchName;
	/**
	 * 取得锁的时间
	 */
	private String getLockTime;
	/**
	 * 开始时间
	 */
	private String startTime;
	/**
	 * 结束时间
	 */
	private String endTime;
	/**
	 * 状态
	 */
	private String status;
	/**
	 * 异常信息
	 */
	private String exceptionInfo;

	public String getAutoTaskName() {
		return autoTaskName;
	}

	public void setAutoTaskName(String autoTaskName) {
		this.autoTaskName = autoTaskName;
	}

	public String getMchName() {
		return mchName;
	}

	public void setMchName(String mchName) {
		this.mchName = mchName;
	}

	/**
	 * Bean naming turns the field getLockTime into the accessor getGetLockTime, so bean-based
	 * tools see the property as getLockTime.
	 */
	public String getGetLockTime() {
		return getLockTime;
	}

	public void setGetLockTime(String getLockTime) {
		this.getLockTime = getLockTime;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * The status is stored as given; no status code is checked or mapped here.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	public String getExceptionInfo() {
		return exceptionInfo;
	}

	public void setExceptionInfo(String exceptionInfo) {
		this.exceptionInfo = exceptionInfo;
	}

}
