/*
 * Holds one machine's entry in a resource pool: its name, an identifier, a version number, a last
 * visit time, whether it runs the current version, and an integer pool flag. Each field is read
 * and written through plain getters and setters, with no checks.
 */
package com.seltaza.starring.struct.bean;

public class ResPoolInfo {

	private String machineName; // 机器名称
	private String machineId; // 机器IP
	private String versionNo; // 版本号
	/**
	 * Stored as the caller gives it; the class neither parses nor checks its format.
	 */
	private String lastVisitTime;
	/**
	 * The accessors drop the is prefix, so bean tools see this as the boolean property
	 * currentVersion.
	 */
	private boolean isCurrentVersion;
	/**
	 * Defaults to 0; any int is accepted, since no set of valid values is defined here.
	 */
	private int poolFlag;

	public String getMachineName() {
		return machineName;
	}

	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}

	public String getMachineId() {
		return machineId;
	}

	public void setMachineId(String machineId) {
		this.machineId = machineId;
	}

	public String getVersionNo() {
		return versionNo;
	}

	public void setVersionNo(String versionNo) {
		this.versionNo = versionNo;
	}

	public String getLastVisitTime() {
		return lastVisitTime;
	}

	public void setLastVisitTime(String lastVisitTime) {
		this.lastVisitTime = lastVisitTime;
	}

	public boolean isCurrentVersion() {
		return isCurrentVersion;
	}

	public void setCurrentVersion(boolean isCurrentVersion) {
		this.isCurrentVersion = isCurrentVersion;
	}

	public int getPoolFlag() {
		return poolFlag;
	}

	public void setPoolFlag(int poolFlag) {
		this.poolFlag = poolFlag;
	}

}
