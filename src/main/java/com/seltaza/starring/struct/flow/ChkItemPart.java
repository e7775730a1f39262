/*
 * Holds six String settings for one check item: an iOGenre, an element name, the item name, a
 * check type, its parameter and an error code. It is a plain record with getters and setters; no
 * value is parsed or validated here, so any string, including null, is accepted.
 */
package com.seltaza.starring.struct.flow;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

public class ChkItemPart implements Serializable,Cloneable,IResData{

	private static final long serialVersionUID = 1L;
	private String iOGenre;
	private String elemName;
	private String itemName;  //校验项
	private String chkType;
	private String chkParameter;
	private String errorCode;
	/**
	 * The getter keeps the field's lowercase first letter, giving getiOGenre rather than
	 * getIOGenre, and callers must use this exact name.
	 */
	public String getiOGenre() {
		return iOGenre;
	}
	public void setiOGenre(String iOGenre) {
		this.iOGenre = iOGenre;
	}
	public String getElemName() {
		return elemName;
	}
	public void setElemName(String elemName) {
		this.elemName = elemName;
	}
	public String getItemName() {
		return itemName;
	}
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	public String getChkType() {
		return chkType;
	}
	public void setChkType(String chkType) {
		this.chkType = chkType;
	}
	public String getChkParameter() {
		return chkParameter;
	}
	public void setChkParameter(String chkParameter) {
		this.chkParameter = chkParameter;
	}
	public String getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	public String getName() {
		return null;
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
