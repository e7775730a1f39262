/*
 * Holds settings for one server entry named by fSrvName: host machine, IP and port, counts,
 * receive and send directories, information publishing, and registration. The initial values apply
 * until setters override them, and getName reports fSrvName as the IResData name. objectClone
 * returns a field-by-field copy; since every field is a primitive or an immutable String, the copy
 * can be changed without affecting the original.
 */
package com.seltaza.starring.struct.admin;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

public class FSrvParm implements Serializable,Cloneable,IResData{
	private static final long serialVersionUID = 1L;
	private String fSrvName;
	private String fSrvDesc;
	private String mchName;
	private String fSrvIP;
	/**
	 * The port is kept as a String, so no numeric check happens when it is set.
	 */
	private String fSrvPort;
	/**
	 * These initial values hold for any instance whose setters are not called; no setter checks
	 * ranges, so zero or negative counts are stored as given.
	 */
	private int fSPNum=5;
	private int maxCNum = 500;
	private String rcvFileDir = "print";
	private String sndFileDir = "print";
	private boolean isInfoPub = false;
	private int publishTime = 3000;
	private String publishAddr = "";
	/** 注册地址,默认是不进行注册 */
	private boolean regSvrFlag = false;
	/** 注册脚本 */
	private String regSvrExpr;
	
	public boolean isRegSvrFlag() {
		return regSvrFlag;
	}
	public void setRegSvrFlag(boolean regSvrFlag) {
		this.regSvrFlag = regSvrFlag;
	}
	public String getRegSvrExpr() {
		return regSvrExpr;
	}
	public void setRegSvrExpr(String regSvrExpr) {
		this.regSvrExpr = regSvrExpr;
	}
	public String getfSrvName() {
		return fSrvName;
	}
	public void setfSrvName(String fSrvName) {
		this.fSrvName = fSrvName;
	}
	public String getfSrvDesc() {
		return fSrvDesc;
	}
	public void setfSrvDesc(String fSrvDesc) {
		this.fSrvDesc = fSrvDesc;
	}
	public String getMchName() {
		return mchName;
	}
	public void setMchName(String mchName) {
		this.mchName = mchName;
	}
	public String getfSrvIP() {
		return fSrvIP;
	}
	public void setfSrvIP(String fSrvIP) {
		this.fSrvIP = fSrvIP;
	}
	public String getfSrvPort() {
		return fSrvPort;
	}
	public void setfSrvPort(String fSrvPort) {
		this.fSrvPort = fSrvPort;
	}
	public int getfSPNum() {
		return fSPNum;
	}
	public void setfSPNum(int fSPNum) {
		this.fSPNum = fSPNum;
	}
	public int getMaxCNum() {
		return maxCNum;
	}
	public void setMaxCNum(int maxCNum) {
		this.maxCNum = maxCNum;
	}
	public String getRcvFileDir() {
		return rcvFileDir;
	}
	public void setRcvFileDir(String rcvFileDir) {
		this.rcvFileDir = rcvFileDir;
	}
	public String getSndFileDir() {
		return sndFileDir;
	}
	public void setSndFileDir(String sndFileDir) {
		this.sndFileDir = sndFileDir;
	}
	@Override
	public String getName() {
		return fSrvName;
	}
	
	@Override
	public void print() {
		System.out.println("----FSrvParm:"+getName()+"----");
		System.out.println("FSrvName:"+fSrvName);
		System.out.println("FSrvDesc:"+fSrvDesc);
		System.out.println("MchName:"+mchName);
		System.out.println("FSrvIP:"+fSrvIP);
		System.out.println("FSrvPort:"+fSrvPort);
		System.out.println("FSPNum:"+fSPNum);
		System.out.println("MaxCNum:"+maxCNum);
		System.out.println("RcvFileDir:"+rcvFileDir);
		System.out.println("SndFileDir:"+sndFileDir);
		System.out.println("IsInfoPub:"+isInfoPub);
		System.out.println("PublishTime:"+publishTime);
		System.out.println("PublishAddr:"+publishAddr);
	}
	@Override
	public Object objectClone() {
		FSrvParm clone =null;
		try {
			clone=(FSrvParm) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}
	public int getPublishTime() {
		return publishTime;
	}
	public void setPublishTime(int publishTime) {
		this.publishTime = publishTime;
	}
	public boolean isInfoPub() {
		return isInfoPub;
	}
	public void setInfoPub(boolean isInfoPub) {
		this.isInfoPub = isInfoPub;
	}
	public String getPublishAddr() {
		return publishAddr;
	}
	public void setPublishAddr(String publishAddr) {
		this.publishAddr = publishAddr;
	}

	@Override
	public String toXML(){
		return null;
	}
}
