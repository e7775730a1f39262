/*
 * Describes one host: its name, address, port, id, adapter, status and node type, plus a copy of
 * the transaction counters. It repeats the counter names of BaseCountInfo without extending it and
 * with other types: allTime is a String and maxSecond and minSecond are int, so values taken from
 * that class need converting. It is Serializable, so any field added here must be serializable too
 * or marked transient.
 */
package com.seltaza.starring.struct.bean;

import java.io.Serializable;

/**
 * 机器主机信息
 *
 */
public class MachineInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String machineName;
	private String machineAddress;
	/**
	 * The port is text as well, and nothing here checks that it is numeric.
	 */
	private String machinePort;
	private String machineId;
	private String adapterName;
	private String machineStatus;
	private String nodeType;
	private int doneNum;
	/**
	 * The total time is held as text, so sums or comparisons must parse it first, and no format is
	 * fixed here.
	 */
	private String allTime; 
	private int maxSecond;
	private int minSecond;
	private int successNum;

	public String getMachineName() {
		return machineName;
	}

	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}

	public String getMachineAddress() {
		return machineAddress;
	}

	public void setMachineAddress(String machineAddress) {
		this.machineAddress = machineAddress;
	}

	public String getMachinePort() {
		return machinePort;
	}

	public void setMachinePort(String machinePort) {
		this.machinePort = machinePort;
	}

	public String getAdapterName() {
		return adapterName;
	}

	public void setAdapterName(String adapterName) {
		this.adapterName = adapterName;
	}

	public String getMachineStatus() {
		return machineStatus;
	}

	public void setMachineStatus(String machineStatus) {
		this.machineStatus = machineStatus;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public int getDoneNum() {
		return doneNum;
	}

	public void setDoneNum(int doneNum) {
		this.doneNum = doneNum;
	}

	public String getAllTime() {
		return allTime;
	}

	public void setAllTime(String allTime) {
		this.allTime = allTime;
	}

	public int getMaxSecond() {
		return maxSecond;
	}

	public void setMaxSecond(int maxSecond) {
		this.maxSecond = maxSecond;
	}

	public int getMinSecond() {
		return minSecond;
	}

	public void setMinSecond(int minSecond) {
		this.minSecond = minSecond;
	}

	public int getSuccessNum() {
		return successNum;
	}

	public void setSuccessNum(int successNum) {
		this.successNum = successNum;
	}

	public String getMachineId() {
		return machineId;
	}

	public void setMachineId(String machineId) {
		this.machineId = machineId;
	}

}
