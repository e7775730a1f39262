/*
 * Maps a service alias name to the ALA it points at, a target type and a service logic name. It
 * also provides the IResData naming, printing and copy methods.
 */
package com.seltaza.starring.struct.dta;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/**
 * 服务别名：别名指向的 ALA 与服务逻辑。
 * dstType 1 表示目标为 DTA，2 表示其它。
 */
public class SvcAlias implements Serializable,Cloneable,IResData {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 别名
	 */
	private String name;
	/**
	 * 描述
	 */
	private String desc;
	/**
	 * ALA 名称
	 */
	private String alaName;
	/**
	 * 目标类型 1:DTA 2:其它
	 */
	private int dstType;
	/**
	 * 服务逻辑名
	 */
	private String svcLogic;

	/**
	 * The alias name itself is the resource name.
	 */
	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getAlaName() {
		return alaName;
	}

	public void setAlaName(String alaName) {
		this.alaName = alaName;
	}

	/**
	 * Any int is accepted here. Only 1 and 2 carry the meanings given in the field comment.
	 */
	public int getDstType() {
		return dstType;
	}

	public void setDstType(int dstType) {
		this.dstType = dstType;
	}

	public String getSvcLogic() {
		return svcLogic;
	}

	public void setSvcLogic(String svcLogic) {
		this.svcLogic = svcLogic;
	}

	@Override
	public void print() {
		System.out.println("----SvcAlias:" + getName() + "----");
		System.out.println("Name:" + name);
		System.out.println("Desc:" + desc);
		System.out.println("AlaName:" + alaName);
		System.out.println("DstType:" + dstType);
		System.out.println("SvcLogic:" + svcLogic);
	}

	@Override
	public Object objectClone() {
		// Object.clone copies the four strings and the int. None of them is mutable, so the copy
		// is independent.
		SvcAlias clone = null;
		try {
			clone = (SvcAlias) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}

	/**
	 * No XML form is built, and null is returned.
	 */
	@Override
	public String toXML() {
		return null;
	}

}
