package com.seltaza.starring.struct.res;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/**
 * Resource Define
 */
public class Resource implements Serializable,Cloneable,IResData {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Resource Type
	 */
	private String  rcType;
	
	/**
	 * Resource Unique flag
	 */
	private String  rcUniqueFlag;
	
	/**
	 * malloc time
	 */
	private long    rcMallocTime;
	
	/**
	 * force time
	 */
	private long    rcForceTime;
	
	/**
	 * status
	 */
	private int rcState;
	
	/*==========================Set|Get方法========================================*/
	
	/**
	 * @return the rcType
	 */
	public String getRcType() {
		return rcType;
	}
	/**
	 * @param rcType the rcType to set
	 */
	public void setRcType(String rcType) {
		this.rcType = rcType;
	}
	/**
	 * @return the rcUniqueFlag
	 */
	public String getRcUniqueFlag() {
		return rcUniqueFlag;
	}
	/**
	 * @param rcUniqueFlag the rcUniqueFlag to set
	 */
	public void setRcUniqueFlag(String rcUniqueFlag) {
		this.rcUniqueFlag = rcUniqueFlag;
	}
	/**
	 * @return the rcMallocTime
	 */
	public long getRcMallocTime() {
		return rcMallocTime;
	}
	/**
	 * @param rcMallocTime the rcMallocTime to set
	 */
	public void setRcMallocTime(long rcMallocTime) {
		// The malloc and force times are plain longs with no unit fixed here. Both default to 0.
		this.rcMallocTime = rcMallocTime;
	}
	/**
	 * @return the rcForceTime
	 */
	public long getRcForceTime() {
		return rcForceTime;
	}
	/**
	 * @param rcForceTime the rcForceTime to set
	 */
	public void setRcForceTime(long rcForceTime) {
		this.rcForceTime = rcForceTime;
	}
	/**
	 * @return the rcState
	 */
	public int getRcState() {
		return rcState;
	}
	/**
	 * @param rcState the rcState to set
	 */
	public void setRcState(int rcState) {
		// rcState is stored as given. Nothing here defines or checks its values.
		this.rcState = rcState;
	}

	/*=============================共有方法=====================================*/

	public String getName(){
		// The unique flag is the resource's name, so resources are identified by rcUniqueFlag
		// rather than rcType.
		return this.rcUniqueFlag;
	}

	public void print(){
		
		System.out.println("----Resource:"+getName()+"----");
		System.out.println("RcType:"+this.rcType);
		System.out.println("RcUniqueFlag:"+this.rcUniqueFlag);
		System.out.println("RcMallocTime:"+this.rcMallocTime);
		System.out.println("RcForceTime:"+this.rcForceTime);
		System.out.println("RcState:"+this.rcState);
	}
	
	public Object objectClone(){
		
		Resource cloneed = null;
		
		try {
			
			// All fields are Strings or primitives, so the copy shares no mutable state. The catch
			// does not run because the class is Cloneable.
			cloneed = (Resource)super.clone();
			
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		return cloneed;
	}

	public String toXML(){

		return null;
	}
	
}
