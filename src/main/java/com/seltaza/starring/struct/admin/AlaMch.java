/*
 * Holds one machine entry of an application: a name, a run-parameter string and three counts that
 * start at 3, 6 and 5. objectClone copies field by field, which gives an independent object here
 * because every field is a String or an int. AlaParm keeps these objects in its machine map and
 * clones them when it copies itself or hands one out.
 */
package com.seltaza.starring.struct.admin;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/**
 * 应用信息Machine机器信息
 */
public class AlaMch implements Serializable,Cloneable,IResData{
	private static final long serialVersionUID = -2477482102302394884L;

	private String mchName;				//机器名称
	private String runParm;				//运行参数
	/**
	 * These defaults apply to objects built with the no-argument constructor until a setter
	 * replaces them.
	 */
	private int instNum = 3;				//实例数量
	private int maxInst = 6;				//最大实例数
	private int maxPalNum = 5;			//通信消息存储板个数
	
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
	@Override
	public String getName() {
		return null;
	}
	@Override
	public void print() {
		System.out.println("----AlaMch----");
		System.out.println("mchName:" + this.mchName);
		System.out.println("runParm:" + this.runParm);
		System.out.println("instNum:" + this.instNum);
		System.out.println("maxInst:" + this.maxInst);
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
  
	public static void main(String[] args)
	{
		AlaMch alaMch = new AlaMch();
		alaMch.setInstNum(1);
		alaMch.setMchName("acb");
		// The copy's setters leave the original unchanged: afterwards the original still holds 1
		// and acb, and the copy holds 2 and def.
		AlaMch clone = (AlaMch)alaMch.objectClone();
		clone.setInstNum(2);
		clone.setMchName("def");
	}
	@Override
	public String toXML() {
		return null;
	}
}
