/*
 * Bean that puts a task's name and its own business and parameter version pair beside a machine
 * name, node id, a second business and parameter version pair, and an integer state. Every field
 * is set and read on its own. Nothing here compares the two version pairs or checks the state
 * value.
 */
package com.seltaza.starring.struct.bean;

public class TaskOrder {

	/**
	 * Task-level fields. The version pair here is separate from busVersion and parmVersion below,
	 * and neither pair is derived from the other.
	 */
	private String taskName;
	private String taskBusVersion;
	private String taskParmVersion;
	
	/**
	 * Per-machine fields. state stays 0 until setState is called.
	 */
	private String mchName;
	private String nodeId;
	private String busVersion;
	private String parmVersion;
	private int    state;
	
	public String getTaskName() {
		return taskName;
	}
	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}	
	public String getMchName() {
		return mchName;
	}
	public void setMchName(String mchName) {
		this.mchName = mchName;
	}
	public String getNodeId() {
		return nodeId;
	}
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}	
	public String getBusVersion() {
		return busVersion;
	}
	public void setBusVersion(String busVersion) {
		this.busVersion = busVersion;
	}
	public String getParmVersion() {
		return parmVersion;
	}
	public void setParmVersion(String parmVersion) {
		this.parmVersion = parmVersion;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public String getTaskBusVersion() {
		return taskBusVersion;
	}
	public void setTaskBusVersion(String taskBusVersion) {
		this.taskBusVersion = taskBusVersion;
	}
	public String getTaskParmVersion() {
		return taskParmVersion;
	}
	public void setTaskParmVersion(String taskParmVersion) {
		this.taskParmVersion = taskParmVersion;
	}	
}
