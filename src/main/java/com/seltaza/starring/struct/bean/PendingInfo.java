/*
 * Describes one pending item seen on a connection queue: its project, machine, time, type, serial
 * and code. Equality leaves out the time, so items can be kept in hash sets or maps and matched
 * between passes. equals and hashCode must keep naming the same five fields, or equal items would
 * land in different buckets.
 */
package com.seltaza.starring.struct.bean;

import java.util.Objects;

public class PendingInfo {
    /**
     * 从连接队列接收的数据所属的项目
     */
    private String pendingProject;
    /**
     * 终端响应的机器名称
     */
    private String pendingMch;
    /**
     * 接收交易接收时间（或响应时间）
     */
    private String pendingTime;
    /**
     * 接收间隔事务类型
     */
    private String pendingType;
    /**
     * 接收间隔事务流水
     */
    private String pendingDesc;
    /**
     * 接收间隔事务码
     */
    private String pendingName;
    
    
	public String getPendingProject() {
		return pendingProject;
	}
	public void setPendingProject(String pendingProject) {
		this.pendingProject = pendingProject;
	}
	public String getPendingMch() {
		return pendingMch;
	}
	public void setPendingMch(String pendingMch) {
		this.pendingMch = pendingMch;
	}
	public String getPendingTime() {
		return pendingTime;
	}
	public void setPendingTime(String pendingTime) {
		this.pendingTime = pendingTime;
	}
	public String getPendingType() {
		return pendingType;
	}
	public void setPendingType(String pendingType) {
		this.pendingType = pendingType;
	}
	public String getPendingDesc() {
		return pendingDesc;
	}
	public void setPendingDesc(String pendingDesc) {
		this.pendingDesc = pendingDesc;
	}
	public String getPendingName() {
		return pendingName;
	}
	public void setPendingName(String pendingName) {
		this.pendingName = pendingName;
	}
	/**
	 * Two warnings are the same when they differ only in pendingTime, so a warning that stays
	 * from one monitor pass to the next is not seen as a change.
	 */
	@Override
	public boolean equals(Object o) {
		// A null argument fails instanceof and returns false, while a subclass instance can still
		// compare equal.
		if (!(o instanceof PendingInfo)) {
			return false;
		}
		PendingInfo p = (PendingInfo) o;
		// Objects.equals treats two nulls as equal, so items whose same fields are unset still
		// match.
		return Objects.equals(pendingProject, p.pendingProject) && Objects.equals(pendingMch, p.pendingMch)
				&& Objects.equals(pendingType, p.pendingType) && Objects.equals(pendingDesc, p.pendingDesc)
				&& Objects.equals(pendingName, p.pendingName);
	}
	@Override
	public int hashCode() {
		// Two items alike except for pendingTime hash to the same value, so a HashSet keeps only
		// one of them.
		return Objects.hash(pendingProject, pendingMch, pendingType, pendingDesc, pendingName);
	}
	@Override
	public String toString() {
		// The project is left out of this text, so items from different projects can print alike.
		return "PendingInfo [pendingMch=" + pendingMch + ", pendingTime=" + pendingTime + ", pendingType="
				+ pendingType + ", pendingDesc=" + pendingDesc + ", pendingName=" + pendingName + "]";
	}
    
    
}
