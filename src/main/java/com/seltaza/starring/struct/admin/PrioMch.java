/*
 * Records, for one machine, a thread count for each of five priority levels, a total count, and
 * per level a binding flag and the names of the instances bound to it. getPalNumByPrio maps a
 * priority onto the matching count, while print and toString render every field in two formats.
 * objectClone returns a copy whose five instance arrays are the same arrays as the original's.
 */
package com.seltaza.starring.struct.admin;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 模块分级调度信息
 */
public class PrioMch implements Serializable,Cloneable,IResData{

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 机器名称
	 */
	private String mchName;

	/**
	 * 优先级为1的线程数
	 */
	private int    palNum1;

	/**
	 * 优先级为2的线程数
	 */
	private int    palNum2;

	/**
	 * 优先级为3的线程数
	 */
	private int    palNum3;

	/**
	 * 优先级为4的线程数
	 */
	private int    palNum4;

	/**
	 * 优先级为5的线程数
	 */
	private int    palNum5;

	/**
	 * 机器总线程数
	 */
	private int    tolPalNum;

	/**
	 * 优先级为1的线程是否绑定了实例
	 */
	private boolean instBingFlag1;

	/**
	 * 优先级为1的线程绑定的实例
	 */
	private String[]   instNo1 = new String[0];

	/**
	 * 优先级为2的线程是否绑定了实例
	 */
	private boolean instBingFlag2;

	/**
	 * 优先级为2的线程绑定的实例
	 */
	private String[]   instNo2 = new String[0];

	/**
	 * 优先级为3的线程是否绑定了实例
	 */
	private boolean instBingFlag3;

	/**
	 * 优先级为3的线程绑定的实例
	 */
	private String[]   instNo3 = new String[0];

	/**
	 * 优先级为4的线程是否绑定了实例
	 */
	private boolean instBingFlag4;

	/**
	 * 优先级为4的线程绑定的实例
	 */
	private String[]   instNo4 = new String[0];

	/**
	 * 优先级为5的线程是否绑定了实例
	 */
	private boolean instBingFlag5;

	/**
	 * 优先级为5的线程绑定的实例
	 */
	private String[]   instNo5 = new String[0];
	
	public String getMchName() {
		return mchName;
	}
	
	public void setMchName(String mchName) {
		this.mchName = mchName;
	}

	/**
	 * Selects palNum1 to palNum5 by svcPrio, so a priority of 3 returns palNum3. Any other value,
	 * such as 0 or 6, falls to the default branch and yields 0, the same result as a level
	 * configured with no threads.
	 */
	public int getPalNumByPrio(short svcPrio){
		int pal = 0;
		switch(svcPrio){
		case 1:
			pal = palNum1;
			break;
		case 2:
			pal = palNum2;
			break;
		case 3:
			pal = palNum3;
			break;
		case 4:
			pal = palNum4;
			break;
		case 5:
			pal = palNum5;
			break;
		default:
			break;
		}
		
		return pal;
	}

	public int getPalNum1() {
		return palNum1;
	}
	
	public void setPalNum1(int palNum1) {
		this.palNum1 = palNum1;
	}
	
	public int getPalNum2() {
		return palNum2;
	}
	
	public void setPalNum2(int palNum2) {
		this.palNum2 = palNum2;
	}
	
	public int getPalNum3() {
		return palNum3;
	}
	
	public void setPalNum3(int palNum3) {
		this.palNum3 = palNum3;
	}
	
	public int getPalNum4() {
		return palNum4;
	}
	
	public void setPalNum4(int palNum4) {
		this.palNum4 = palNum4;
	}
	
	public int getPalNum5() {
		return palNum5;
	}
	
	public void setPalNum5(int palNum5) {
		this.palNum5 = palNum5;
	}
	
	public int getTolPalNum() {
		return tolPalNum;
	}
	
	/**
	 * Stored as given; it is neither computed from nor checked against the five level counts, so
	 * levels of 2 each with a total of 8 are kept as they are.
	 */
	public void setTolPalNum(int tolPalNum) {
		this.tolPalNum = tolPalNum;
	}
	
	/**
	 * Kept apart from instNo1; nothing here ties the flag to whether the array holds entries.
	 */
	public boolean isInstBingFlag1() {
		return instBingFlag1;
	}
	
	public void setInstBingFlag1(boolean instBingFlag1) {
		this.instBingFlag1 = instBingFlag1;
	}
	
	/**
	 * Returns the internal array, so writing into its elements changes this object and any clone
	 * made by objectClone.
	 */
	public String[] getInstNo1() {
		return instNo1;
	}
	
	/**
	 * Keeps the given array without copying it; a null here makes print throw NullPointerException
	 * at instNo1.length, while toString shows null. The other four setInstNo methods act alike.
	 */
	public void setInstNo1(String[] instNo1) {
		this.instNo1 = instNo1;
	}
	
	public boolean isInstBingFlag2() {
		return instBingFlag2;
	}
	
	public void setInstBingFlag2(boolean instBingFlag2) {
		this.instBingFlag2 = instBingFlag2;
	}
	
	public String[] getInstNo2() {
		return instNo2;
	}
	
	public void setInstNo2(String[] instNo2) {
		this.instNo2 = instNo2;
	}
	
	public boolean isInstBingFlag3() {
		return instBingFlag3;
	}
	
	public void setInstBingFlag3(boolean instBingFlag3) {
		this.instBingFlag3 = instBingFlag3;
	}
	
	public String[] getInstNo3() {
		return instNo3;
	}
	
	public void setInstNo3(String[] instNo3) {
		this.instNo3 = instNo3;
	}
	
	public boolean isInstBingFlag4() {
		return instBingFlag4;
	}
	
	public void setInstBingFlag4(boolean instBingFlag4) {
		this.instBingFlag4 = instBingFlag4;
	}
	
	public String[] getInstNo4() {
		return instNo4;
	}
	
	public void setInstNo4(String[] instNo4) {
		this.instNo4 = instNo4;
	}
	
	public boolean isInstBingFlag5() {
		return instBingFlag5;
	}
	
	public void setInstBingFlag5(boolean instBingFlag5) {
		this.instBingFlag5 = instBingFlag5;
	}
	
	public String[] getInstNo5() {
		return instNo5;
	}
	
	public void setInstNo5(String[] instNo5) {
		this.instNo5 = instNo5;
	}

	@Override
	public String getName(){
		// Returns mchName, which is null until setMchName is called.
		return this.mchName;
	}
	
	/**
	 * 打印方法。
	 */
	@Override
	public void print(){
		// Each loop reads its array's length; the arrays start empty, as the loader gives a table
		// without Inst, so one never set prints only its label. Every listed instance is followed
		// by a comma, including the last.
		System.out.println("----PrioMch:" + getName() + "----");
		System.out.println("MchName:" + mchName);
		System.out.println("PalNum1:" + palNum1);
		System.out.println("PalNum2:" + palNum2);
		System.out.println("PalNum3:" + palNum3);
		System.out.println("PalNum4:" + palNum4);
		System.out.println("PalNum5:" + palNum5);
		System.out.println("TolPalNum:" + tolPalNum);
		System.out.println("InstBingFlag1:" + instBingFlag1);
		System.out.print("InstNo1:");
		for(int i=0;i<instNo1.length;i++){
			System.out.print(instNo1[i] + ",");
		}
		// Ends the instance line so the next flag starts on its own line, even when the array is
		// empty.
		System.out.println();
		System.out.println("InstBingFlag2:" + instBingFlag2);
		System.out.print("InstNo2:");
		for(int i=0;i<instNo2.length;i++){
			System.out.print(instNo2[i] + ",");
		}
		System.out.println();
		System.out.println("InstBingFlag3:" + instBingFlag3);
		System.out.print("InstNo3:");
		for(int i=0;i<instNo3.length;i++){
			System.out.print(instNo3[i] + ",");
		}
		System.out.println();
		System.out.println("InstBingFlag4:" + instBingFlag4);
		System.out.print("InstNo4:");
		for(int i=0;i<instNo4.length;i++){
			System.out.print(instNo4[i] + ",");
		}
		System.out.println();
		System.out.println("InstBingFlag5:" + instBingFlag5);
		System.out.print("InstNo5:");
		for(int i=0;i<instNo5.length;i++){
			System.out.print(instNo5[i] + ",");
		}
		System.out.println();
	}
	
	/**
	 * 对象克隆方法，数组成员与原对象共用。
	 */
	@Override
	public Object objectClone(){
		PrioMch clone = null;
		try{
			// Object.clone copies the counts, flags and array references; calling a setInstNo
			// method on the copy replaces only the copy's reference.
			clone = (PrioMch) super.clone();
		}catch(CloneNotSupportedException e){
			// Not reached while the class implements Cloneable; if it were, null would be
			// returned.
			e.printStackTrace();
		}
		return clone;
	}

	@Override
	public String toString() {
		// Arrays.toString shows each instance list as [a, b] with no trailing comma, and an empty
		// list as [].
		return "PrioMch [mchName=" + mchName + ", palNum1=" + palNum1
				+ ", palNum2=" + palNum2 + ", palNum3=" + palNum3
				+ ", palNum4=" + palNum4 + ", palNum5=" + palNum5
				+ ", tolPalNum=" + tolPalNum + ", instBingFlag1="
				+ instBingFlag1 + ", instNo1=" + Arrays.toString(instNo1)
				+ ", instBingFlag2=" + instBingFlag2 + ", instNo2="
				+ Arrays.toString(instNo2) + ", instBingFlag3="
				+ instBingFlag3 + ", instNo3=" + Arrays.toString(instNo3)
				+ ", instBingFlag4=" + instBingFlag4 + ", instNo4="
				+ Arrays.toString(instNo4) + ", instBingFlag5="
				+ instBingFlag5 + ", instNo5=" + Arrays.toString(instNo5) + "]";
	}
	
	/**
	 * 转换为XML数据。
	 * 暂时不支持。
	 */
	@Override
	public String toXML(){
		// Always null; no XML form is produced.
		return null;
	}
}
