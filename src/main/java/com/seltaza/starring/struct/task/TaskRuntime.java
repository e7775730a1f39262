/*
 * Holds a scheduled task's settings and its live run statistics: name, description, ALA name,
 * interval, cycle, serial and cancel flags, last run date and time, and three counters. The
 * counters are AtomicInteger objects that start at 0. They are handed out by reference, so callers
 * update them in place. The other fields are plain values with the defaults null, 0 or false.
 */
package com.seltaza.starring.struct.task;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 定时任务运行信息：最近执行日期时间及运行、完成、成功计数。
 */
public class TaskRuntime implements Serializable {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 任务名
	 */
	private String name;
	/**
	 * 描述
	 */
	private String desc;
	/**
	 * ALA 名称
	 */
	private String alaName;
	/**
	 * 执行间隔
	 */
	private String taskInterval;
	/**
	 * 执行周期
	 */
	private int taskCyc;
	/**
	 * 是否串行
	 */
	private boolean serial;
	/**
	 * 是否取消
	 */
	private boolean cancel;
	/**
	 * 最近执行日期
	 */
	private String lastDate;
	/**
	 * 最近执行时间
	 */
	private String lastTime;
	/**
	 * 运行中的次数
	 */
	private AtomicInteger runningCount = new AtomicInteger(0);
	/**
	 * 完成次数
	 */
	private AtomicInteger finishCount = new AtomicInteger(0);
	/**
	 * 成功次数
	 */
	private AtomicInteger succCount = new AtomicInteger(0);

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

	public String getAlaName() {
		return alaName;
	}

	public void setAlaName(String alaName) {
		this.alaName = alaName;
	}

	public String getTaskInterval() {
		return taskInterval;
	}

	public void setTaskInterval(String taskInterval) {
		this.taskInterval = taskInterval;
	}

	public int getTaskCyc() {
		return taskCyc;
	}

	public void setTaskCyc(int taskCyc) {
		this.taskCyc = taskCyc;
	}

	/**
	 * This is false by default, like cancel, because nothing in this class sets either flag except
	 * its setter.
	 */
	public boolean isSerial() {
		return serial;
	}

	public void setSerial(boolean serial) {
		this.serial = serial;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public String getLastDate() {
		return lastDate;
	}

	public void setLastDate(String lastDate) {
		this.lastDate = lastDate;
	}

	public String getLastTime() {
		return lastTime;
	}

	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}

	/**
	 * Returns the live counter rather than a snapshot, so calling incrementAndGet on the result
	 * changes this record directly.
	 */
	public AtomicInteger getRunningCount() {
		return runningCount;
	}

	/**
	 * Swaps in a new counter object. Any reference obtained earlier from getRunningCount keeps
	 * counting on the old object, and passing null makes the getter return null.
	 */
	public void setRunningCount(AtomicInteger runningCount) {
		this.runningCount = runningCount;
	}

	public AtomicInteger getFinishCount() {
		return finishCount;
	}

	public void setFinishCount(AtomicInteger finishCount) {
		this.finishCount = finishCount;
	}

	public AtomicInteger getSuccCount() {
		return succCount;
	}

	public void setSuccCount(AtomicInteger succCount) {
		this.succCount = succCount;
	}

}
