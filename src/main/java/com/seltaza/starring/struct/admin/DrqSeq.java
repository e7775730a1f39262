/*
 * Holds the parameters of one sequence number: id, description, allowed range, step, and two
 * current values. It does no range checks and no arithmetic of its own. As an IResData it is named
 * by its id, prints every field to standard output, clones shallowly, and has no XML form.
 */
package com.seltaza.starring.struct.admin;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/**
 * 流水号生成参数：流水号 ID、取值范围、步长及当前流水号。
 */
public class DrqSeq implements Serializable,Cloneable,IResData {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 流水号 ID
	 */
	private String id;
	/**
	 * 描述
	 */
	private String desc;
	/**
	 * 最小值
	 */
	private int minVal;
	/**
	 * 最大值
	 */
	private int maxVal;
	/**
	 * 步长
	 */
	private int step;
	/**
	 * 平台当前流水号
	 */
	private int seqNo;
	/**
	 * 自定义流水号的当前值
	 */
	private int customSeqNo;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getMinVal() {
		return minVal;
	}

	public void setMinVal(int minVal) {
		this.minVal = minVal;
	}

	public int getMaxVal() {
		return maxVal;
	}

	public void setMaxVal(int maxVal) {
		this.maxVal = maxVal;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public int getSeqNo() {
		return seqNo;
	}

	/**
	 * Any value is stored. Nothing keeps it between minVal and maxVal or aligned to step.
	 */
	public void setSeqNo(int seqNo) {
		this.seqNo = seqNo;
	}

	public int getCustomSeqNo() {
		return customSeqNo;
	}

	public void setCustomSeqNo(int customSeqNo) {
		this.customSeqNo = customSeqNo;
	}

	/**
	 * The name is the id, so any lookup by name uses the sequence id.
	 */
	@Override
	public String getName() {
		return id;
	}

	@Override
	public void print() {
		System.out.println("----DrqSeq:" + getName() + "----");
		System.out.println("Id:" + id);
		System.out.println("Desc:" + desc);
		System.out.println("MinVal:" + minVal);
		System.out.println("MaxVal:" + maxVal);
		System.out.println("Step:" + step);
		System.out.println("SeqNo:" + seqNo);
		System.out.println("CustomSeqNo:" + customSeqNo);
	}

	@Override
	public Object objectClone() {
		DrqSeq clone = null;
		try {
			// A shallow copy is enough, because every field is an int or an immutable String.
			clone = (DrqSeq) super.clone();
		} catch (CloneNotSupportedException e) {
			// This branch is not reached because the class implements Cloneable; if it were, null
			// would be returned.
			e.printStackTrace();
		}
		return clone;
	}

	@Override
	public String toXML() {
		return null;
	}

}
