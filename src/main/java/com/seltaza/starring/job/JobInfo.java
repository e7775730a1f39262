/*
 * Holds the settings of one scheduled job as a mutable bean. Each field is read and written only
 * through its plain getter and setter, with no checks, defaults or links between fields.
 */
package com.seltaza.starring.job;

import com.seltaza.starring.struct.task.Task;

import java.util.Date;

/**
 * 一个定时作业的信息：作业名和组、起止时间(HH:mm:ss文本及本次触发的日期)、触发时间表达式、
 * 对应的任务，以及作业所用的资源和参数版本
 */
public class JobInfo {
	/**
	 * Job name, stored exactly as given. Null or an empty value is kept without any check.
	 */
	private String jobName;
	private String jobGroup;
	/** 开始时间 HH:mm:ss */
	private String begin;
	/** 结束时间 HH:mm:ss */
	private String end;
	/**
	 * Date for the start time, stored apart from the begin text. setBegin leaves it unchanged, so
	 * callers must set both themselves.
	 */
	private Date beginD;
	/**
	 * Date for the end time. Like beginD, it is not updated by setEnd, and no check keeps it after
	 * beginD.
	 */
	private Date endD;
	/** 触发时间表达式(cron) */
	private String timeExpr;
	private Task taskInfo;
	/** 资源版本 */
	private String depVersion;
	/** 参数版本 */
	private String parVersion;

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getJobGroup() {
		return jobGroup;
	}

	public void setJobGroup(String jobGroup) {
		this.jobGroup = jobGroup;
	}

	public String getBegin() {
		return begin;
	}

	public void setBegin(String begin) {
		this.begin = begin;
	}

	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	public Date getBeginD() {
		return beginD;
	}

	public void setBeginD(Date beginD) {
		this.beginD = beginD;
	}

	public Date getEndD() {
		return endD;
	}

	public void setEndD(Date endD) {
		this.endD = endD;
	}

	public String getTimeExpr() {
		return timeExpr;
	}

	public void setTimeExpr(String timeExpr) {
		this.timeExpr = timeExpr;
	}

	public Task getTaskInfo() {
		return taskInfo;
	}

	/**
	 * Stores the given Task reference itself, so later changes to that object are visible through
	 * getTaskInfo.
	 */
	public void setTaskInfo(Task taskInfo) {
		this.taskInfo = taskInfo;
	}

	public String getDepVersion() {
		return depVersion;
	}

	public void setDepVersion(String depVersion) {
		this.depVersion = depVersion;
	}

	public String getParVersion() {
		return parVersion;
	}

	public void setParVersion(String parVersion) {
		this.parVersion = parVersion;
	}
}
