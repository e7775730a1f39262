/*
 * Holds compile settings for one component: an int interface type and seven interface strings, set
 * and read through plain accessors. print dumps every field to standard output. objectClone gives
 * a field-by-field copy, and with only an int and Strings that copy shares nothing mutable with
 * its source.
 */
package com.seltaza.starring.struct.dta;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

public class CompileProperty implements Serializable, Cloneable, IResData {
	private static final long serialVersionUID = 1L;
	// 接口类型0-public，1-extern，2-internal
	private int comType;
	// dtaServicePackage.dtaName.dtaCom
	private String dTAInterface;
	// starring.services.dtaName.dtaServicePackage.service.com
	private String comInterface;
	// SFMT传递
	private String sFMTInterface;
	// XFMT传递
	private String xFMTInterface;
	// JFMT传递
	private String jFMTInterface;
	// OFMT传递
	private String oFMTInterface;
	// NFMT传递
	private String nFMTInterface;

	/**
	 * Always returns the constant "compileProperty", whatever the fields hold.
	 */
	public String getName() {
		return "compileProperty";
	};

	/**
	 * The header joins the class label and getName with no separator, so it always prints
	 * "----CompilePropertycompileProperty----". One line per field follows, and a null String
	 * prints as "null".
	 */
	public void print() {
		System.out.println("----CompileProperty" + getName() + "----");
		System.out.println("ComType:" + this.comType);
		System.out.println("DTAInterface:" + this.dTAInterface);
		System.out.println("COMInterface:" + this.comInterface);
		System.out.println("SFMTInterface:" + this.sFMTInterface);
		System.out.println("XFMTInterface:" + this.xFMTInterface);
		System.out.println("JFMTInterface:" + this.jFMTInterface);
		System.out.println("OFMTInterface:" + this.oFMTInterface);
		System.out.println("NFMTInterface:" + this.nFMTInterface);
	}

	/**
	 * Uses Object.clone, so the copy gets its own comType and the same String references, which
	 * cannot change. If cloning fails, the stack trace is printed and null is returned, so callers
	 * should check the result.
	 */
	public Object objectClone() {
		CompileProperty cpClone = null;
		try {
			cpClone = (CompileProperty) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return cpClone;
	}

	// Getter/Setter methods
	public int getComType() {
		return this.comType;
	}

	public void setComType(int comType) {
		this.comType = comType;
	}

	public String getdTAInterface() {
		return this.dTAInterface;
	}

	public void setdTAInterface(String dTAInterface) {
		this.dTAInterface = dTAInterface;
	}

	public String getsFMTInterface() {
		return this.sFMTInterface;
	}

	public void setsFMTInterface(String sFMTInterface) {
		this.sFMTInterface = sFMTInterface;
	}

	public String getxFMTInterface() {
		return this.xFMTInterface;
	}

	public void setxFMTInterface(String xFMTInterface) {
		this.xFMTInterface = xFMTInterface;
	}

	public String getjFMTInterface() {
		return this.jFMTInterface;
	}

	public void setjFMTInterface(String jFMTInterface) {
		this.jFMTInterface = jFMTInterface;
	}

	public String getoFMTInterface() {
		return this.oFMTInterface;
	}

	public void setoFMTInterface(String oFMTInterface) {
		this.oFMTInterface = oFMTInterface;
	}

	public String getnFMTInterface() {
		return this.nFMTInterface;
	}

	public void setnFMTInterface(String nFMTInterface) {
		this.nFMTInterface = nFMTInterface;
	}

	public String getComInterface() {
		return comInterface;
	}

	public void setComInterface(String comInterface) {
		this.comInterface = comInterface;
	}
	
	public String toXML() {
		return null;

	}
}
