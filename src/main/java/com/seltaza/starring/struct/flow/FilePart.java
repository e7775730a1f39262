/*
 * Extends Part with an int operType and a fileOperFormat String, and declares the int constants
 * PARSE = 1 and BUILD = 2.
 */
package com.seltaza.starring.struct.flow;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

public class FilePart extends Part implements Serializable,Cloneable,IResData{

	private static final long serialVersionUID = 1L;
	public static final int PARSE =1;
	public static final int BUILD =2;
	private int operType;
	private String fileOperFormat;
	public int getOperType() {
		return operType;
	}
	/**
	 * Any int is accepted, so a value other than PARSE or BUILD, such as 0, is stored as is.
	 */
	public void setOperType(int operType) {
		this.operType = operType;
	}
	public String getFileOperFormat() {
		return fileOperFormat;
	}
	public void setFileOperFormat(String fileOperFormat) {
		this.fileOperFormat = fileOperFormat;
	}
	public void print() {

	}

	public Object objectClone() {
		return null;
	}

	public String toXML() {
		return null;
	}

}
