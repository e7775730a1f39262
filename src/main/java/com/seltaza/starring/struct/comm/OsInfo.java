/*
 * Snapshot of one machine's operating system: machine name, kerNel and release strings, CPU
 * figures for user, sys, nice, idle and wio, the CPU count, and physical, virtual, used and free
 * memory. Every figure is held as a String, so nothing here parses, sums or range-checks them.
 * print writes each field as name:value on its own line. objectClone returns a field-by-field
 * copy.
 */
package com.seltaza.starring.struct.comm;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

public class OsInfo implements Serializable ,Cloneable,IResData{
	
	private static final long serialVersionUID = 1L;
	private String machName;
	private String kerNel;
	private String release;
	/**
	 * Kept as text as received. A value of 12.5 stays the string "12.5", and callers must parse it
	 * themselves.
	 */
	private String cpuUser;
	private String cpuSys;
	private String cpuNice;
	private String cpuIdle;
	private String cpuWio;
	private String cpuNum;
	private String memPhy;
	private String memVirt;
	private String memUsed;
	private String memFree;
	
	public String getMachName() {
		return machName;
	}
	public void setMachName(String machName) {
		this.machName = machName;
	}
	public String getKerNel() {
		return kerNel;
	}
	public void setKerNel(String kerNel) {
		this.kerNel = kerNel;
	}
	public String getRelease() {
		return release;
	}
	public void setRelease(String release) {
		this.release = release;
	}
	public String getCpuUser() {
		return cpuUser;
	}
	public void setCpuUser(String cpuUser) {
		this.cpuUser = cpuUser;
	}
	public String getCpuSys() {
		return cpuSys;
	}
	public void setCpuSys(String cpuSys) {
		this.cpuSys = cpuSys;
	}
	public String getCpuNice() {
		return cpuNice;
	}
	public void setCpuNice(String cpuNice) {
		this.cpuNice = cpuNice;
	}
	public String getCpuIdle() {
		return cpuIdle;
	}
	public void setCpuIdle(String cpuIdle) {
		this.cpuIdle = cpuIdle;
	}
	public String getCpuWio() {
		return cpuWio;
	}
	public void setCpuWio(String cpuWio) {
		this.cpuWio = cpuWio;
	}
	public String getCpuNum() {
		return cpuNum;
	}
	public void setCpuNum(String cpuNum) {
		this.cpuNum = cpuNum;
	}
	public String getMemPhy() {
		return memPhy;
	}
	public void setMemPhy(String memPhy) {
		this.memPhy = memPhy;
	}
	public String getMemVirt() {
		return memVirt;
	}
	public void setMemVirt(String memVirt) {
		this.memVirt = memVirt;
	}
	public String getMemUsed() {
		return memUsed;
	}
	public void setMemUsed(String memUsed) {
		this.memUsed = memUsed;
	}
	public String getMemFree() {
		return memFree;
	}
	public void setMemFree(String memFree) {
		this.memFree = memFree;
	}
	
	@Override
	public String getName() {
		// The machine name doubles as this record's IResData name.
		return machName;
	}

	/**
	 * @see com.seltaza.starring.struct.IResData#print()
	 */
    @Override
	public void print(){
    	// Fields that are null print as the text null, since string concatenation converts null.
    	System.out.println("machName:" + machName);
    	System.out.println("kerNel:" + kerNel);
    	System.out.println("release:" + release);
    	System.out.println("cpuUser:" + cpuUser);
    	System.out.println("cpuSys:" + cpuSys);
    	System.out.println("cpuNice:" + cpuNice);
    	System.out.println("cpuIdle:" + cpuIdle);
    	System.out.println("cpuWio:" + cpuWio);
    	System.out.println("cpuNum:" + cpuNum);
    	System.out.println("memPhy:" + memPhy);
    	System.out.println("memVirt:" + memVirt);
    	System.out.println("memUsed:" + memUsed);
    	System.out.println("memFree:" + memFree);
	}
    
    /** 
	 * @see java.lang.Object#clone()
	 * @see com.seltaza.starring.struct.IResData#objectClone()
	 */
    @Override
	public Object objectClone(){
		OsInfo clone = null;
		try {
			// A shallow copy is complete here: every field is an immutable String, so clone and
			// original cannot affect each other.
			clone = (OsInfo)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}
    
	@Override
	public String toXML() {
		return null;
	}

}
