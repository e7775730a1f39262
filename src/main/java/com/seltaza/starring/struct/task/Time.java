/*
 * Describes a timed trigger window, with begin and end time strings and a list of trigger entries.
 * The accessors share the list by reference, so only objectClone separates one object's list from
 * another's.
 */
package com.seltaza.starring.struct.task;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 定时任务的触发时间段：开始时间、结束时间及触发时间表。
 */
public class Time implements Serializable,Cloneable,IResData {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 开始时间
	 */
	private String taskBeginTime;
	/**
	 * 结束时间
	 */
	private String taskEndTime;
	/**
	 * 触发时间表
	 */
	private List<String> trrigerTab = new ArrayList<String>();

	public String getTaskBeginTime() {
		return taskBeginTime;
	}

	public void setTaskBeginTime(String taskBeginTime) {
		this.taskBeginTime = taskBeginTime;
	}

	public String getTaskEndTime() {
		return taskEndTime;
	}

	public void setTaskEndTime(String taskEndTime) {
		this.taskEndTime = taskEndTime;
	}

	public List<String> getTrrigerTab() {
		return trrigerTab;
	}

	/**
	 * Keeps the caller's list itself, so later changes to that list show here. Null is allowed,
	 * and objectClone then leaves the clone's list null.
	 */
	public void setTrrigerTab(List<String> trrigerTab) {
		this.trrigerTab = trrigerTab;
	}

	@Override
	public String toXML() {
		return null;
	}

	/**
	 * 无自身名称，返回 null。
	 */
	@Override
	public String getName() {
		return null;
	}

	@Override
	public void print() {
		System.out.println("  ----Time----");
		System.out.println("  TaskBeginTime:" + taskBeginTime);
		System.out.println("  TaskEndTime:" + taskEndTime);
		System.out.println("  TrrigerTab:" + trrigerTab);
	}

	/**
	 * 触发时间表复制为新列表，克隆对象修改触发时间不影响原对象。
	 */
	@Override
	public Object objectClone() {
		Time clone = null;
		try {
			clone = (Time) super.clone();
			// Skipping the copy when the list is null avoids the NullPointerException that the
			// ArrayList copy constructor would throw.
			if (trrigerTab != null) {
				clone.trrigerTab = new ArrayList<String>(trrigerTab);
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}

}
