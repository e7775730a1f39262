/*
 * Holds one mapping rule: its direction, map mode, source and destination SDO paths and
 * expression. It also holds two flags that tell DataMapInfo.toXML to write the paths without an
 * SDO name prefix.
 */
package com.seltaza.starring.struct.datamap;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/**
 * @description 数据映射项
 *
 */
public class DataMapItem implements Serializable,Cloneable,IResData{
	private static final long serialVersionUID = 1L;
	//输入输出类型(1-输入，2-输出)
	private int ioType;
	//映射模式(0-D,1-E,2-X,4-A)
	private int mapType;
	//源SDO项
	private String srcSdo;
	//目的SDO项
	private String destSdo;
	//表达式
	private String exprt;
	
	/**
	 * When true, DataMapInfo.toXML writes srcSdo as given instead of prefixing the source SDO
	 * name; dstRootFlag does the same for destSdo.
	 */
	private boolean srcRootFlag = false;
	
	private boolean dstRootFlag = false;
	
	public boolean isSrcRootFlag() {
		return srcRootFlag;
	}

	public void setSrcRootFlag(boolean srcRootFlag) {
		this.srcRootFlag = srcRootFlag;
	}

	public boolean isDstRootFlag() {
		return dstRootFlag;
	}

	public void setDstRootFlag(boolean dstRootFlag) {
		this.dstRootFlag = dstRootFlag;
	}

	public int getIoType() {
		return ioType;
	}

	public void setIoType(int ioType) {
		this.ioType = ioType;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	public String getSrcSdo() {
		return srcSdo;
	}

	public void setSrcSdo(String srcSdo) {
		this.srcSdo = srcSdo;
	}

	public String getDestSdo() {
		return destSdo;
	}

	public void setDestSdo(String destSdo) {
		this.destSdo = destSdo;
	}

	public String getExprt() {
		return exprt;
	}

	public void setExprt(String exprt) {
		this.exprt = exprt;
	}

	@Override
	public String getName() {
		return "数据映射项";
	}

	@Override
	public void print() {
		System.out.println("----DataMapItem:"+getName()+"----");
		System.out.println("IoType:"+ioType);
		System.out.println("MapType:"+mapType);
		System.out.println("SrcSdo:"+srcSdo);
		System.out.println("DestSdo:"+destSdo);
		System.out.println("Exprt:"+exprt);
		System.out.println("SrcRootFlag:"+srcRootFlag);
		System.out.println("DstRootFlag:"+dstRootFlag);
	}

	@Override
	public Object objectClone() {
		DataMapItem dmiClone = null;
		try {
			// A shallow copy suffices because every field is a primitive or an immutable String.
			dmiClone = (DataMapItem)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return dmiClone;
	}

	@Override
	public String toXML() {
		// Returns null; DataMapInfo.toXML builds each item's XML element from the getters instead.
		return null;
	}

}
