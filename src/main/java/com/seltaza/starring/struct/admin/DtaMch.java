/*
 * Holds one machine's settings: its name, run parameter, instance counts and limits, board count,
 * a custom-run flag, an IP list and a run-task list. Getters and setters expose each field
 * directly. getName supplies the machine name as the IResData name, and objectClone returns a copy
 * with its own list objects.
 */
package com.seltaza.starring.struct.admin;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * xml: DataParm->DtaMch
 * 			即对应此文件DtaMch.java
 */
public class DtaMch implements Serializable,Cloneable,IResData {
	private static final long serialVersionUID = 1L;
	
	private String mchName;				//机器名称
	private String runParm;				//运行参数
	/**
	 * Defaults match AlaMch: 3 instances, a maximum of 6 and 5 boards. sndInst and rcvInst start
	 * at 0, and nothing checks them against maxInst.
	 */
	private int instNum = 3;				//实例数量
	private int sndInst;
	private int rcvInst;
	private int maxInst = 6;				//最大实例数
	private int maxPalNum = 5;			//通信消息存储板个数
	private boolean customRunFlag;
	/**
	 * Both lists start empty rather than null.
	 */
	private List<IPInfo> ipList = new ArrayList<>();//IP信息列表
	private List<String> runTaskList = new ArrayList<>();
	
	@Override
	public String getName() {
		return mchName;
	}
	
	@Override
	public void print() {
		System.out.println("----DtaMch:" + getName() + "----");
		System.out.println("MchName:" + this.mchName);
		System.out.println("RunParm:" + this.runParm);
		System.out.println("InstNum:" + this.instNum);
		System.out.println("SndInst:" + this.sndInst);
		System.out.println("RcvInst:" + this.rcvInst);
		System.out.println("MaxInst:" + this.maxInst);
	}
	
	@Override	
	public Object objectClone() {
		DtaMch object = null;
		try {
			// super.clone copies fields shallowly, so without the next steps both objects would
			// share the same two lists.
			object = (DtaMch) super.clone();
			// setIpList and setRunTaskList accept null, so a null list is left null in the copy
			// instead of failing here.
			if (ipList != null) {
				// The new list still holds the same IPInfo objects, so changing an element through
				// the copy shows in the original.
				object.ipList = new ArrayList<>(ipList);
			}
			if (runTaskList != null) {
				object.runTaskList = new ArrayList<>(runTaskList);
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		// The class implements Cloneable, so super.clone is not expected to throw; if it did, null
		// would be returned.
		return object;
	}
	public String getMchName() {
		return mchName;
	}
	public void setMchName(String mchName) {
		this.mchName = mchName;
	}
	public String getRunParm() {
		return runParm;
	}
	public void setRunParm(String runParm) {
		this.runParm = runParm;
	}
	public int getInstNum() {
		return instNum;
	}
	public void setInstNum(int instNum) {
		this.instNum = instNum;
	}
	public int getSndInst() {
		return sndInst;
	}
	public void setSndInst(int sndInst) {
		this.sndInst = sndInst;
	}
	public int getRcvInst() {
		return rcvInst;
	}
	public void setRcvInst(int rcvInst) {
		this.rcvInst = rcvInst;
	}
	public int getMaxInst() {
		return maxInst;
	}
	public void setMaxInst(int maxInst) {
		this.maxInst = maxInst;
	}
	public int getMaxPalNum() {
		return maxPalNum;
	}
	public void setMaxPalNum(int maxPalNum) {
		this.maxPalNum = maxPalNum;
	}
	
	/**
	 * Returns the live list, so callers that add or remove entries change this object's state.
	 */
	public List<IPInfo> getIpList() {
		return ipList;
	}
	/**
	 * Keeps the caller's reference without copying, so later changes to that list show here.
	 */
	public void setIpList(List<IPInfo> ipList) {
		this.ipList = ipList;
	}
	public List<String> getRunTaskList() {
		return runTaskList;
	}
	public void setRunTaskList(List<String> runTaskList) {
		this.runTaskList = runTaskList;
	}
	
	public boolean isCustomRunFlag() {
		return customRunFlag;
	}

	public void setCustomRunFlag(boolean customRunFlag) {
		this.customRunFlag = customRunFlag;
	}

	@Override
	public String toXML() {
		return null;
	}
}
