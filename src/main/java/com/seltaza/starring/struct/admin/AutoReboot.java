/*
 * Holds three on/off switches for automatic reboot, each paired with a number: tranFlag with
 * tranNum, timeFlag with runtime and memFlag with memSize. Every switch starts false, and the
 * numbers start at 100, 120 and 100. All fields are primitives, so the objectClone copy shares
 * nothing with the original, which AlaParm depends on when it copies its reboot settings.
 */
package com.seltaza.starring.struct.admin;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

public class AutoReboot implements Serializable,Cloneable,IResData{
	private static final long serialVersionUID = 1L;
	
    private boolean tranFlag = false;
    private int tranNum = 100;
    private boolean timeFlag = false;
    /**
     * This class gives no unit for runtime or memSize; it only stores and prints them.
     */
    private long runtime = 120; 
    private boolean memFlag = false;  
    private int memSize = 100; 
	public boolean isTranFlag() {
		return tranFlag;
	}
	public void setTranFlag(boolean tranFlag) {
		this.tranFlag = tranFlag;
	}
	public int getTranNum() {
		return tranNum;
	}
	public void setTranNum(int tranNum) {
		this.tranNum = tranNum;
	}
	public boolean isTimeFlag() {
		return timeFlag;
	}
	public void setTimeFlag(boolean timeFlag) {
		this.timeFlag = timeFlag;
	}
	public long getRuntime() {
		return runtime;
	}
	public void setRuntime(long runtime) {
		this.runtime = runtime;
	}
	public boolean isMemFlag() {
		return memFlag;
	}
	public void setMemFlag(boolean memFlag) {
		this.memFlag = memFlag;
	}
	public int getMemSize() {
		return memSize;
	}
	public void setMemSize(int memSize) {
		this.memSize = memSize;
	}
  
	@Override
	public void print() {
		System.out.println("----AutoReboot----");
		System.out.println("tranFlag:" + this.tranFlag);
		System.out.println("tranNum:" + this.tranNum);
		
		System.out.println("timeFlag:" + this.timeFlag);
		System.out.println("runtime:" + this.runtime);
		System.out.println("memFlag:" + this.memFlag);
		System.out.println("memSize:" + this.memSize);
}

	@Override
	public Object objectClone() {
		Object object = null;
		try {
			object = super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	@Override
	public String getName() {
		// getName and toXML return null for this type.
		return null;
	}
	@Override
	public String toXML() {
		return null;
	}
}
