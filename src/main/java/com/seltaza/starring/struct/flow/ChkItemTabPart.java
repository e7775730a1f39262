/*
 * Extends Part with a map of ChkItemPart entries keyed by any Object and a String recNum.
 */
package com.seltaza.starring.struct.flow;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;
import java.util.Map;

public class ChkItemTabPart extends Part implements Serializable,Cloneable,IResData{

	private static final long serialVersionUID = 1L;
	private Map<Object,ChkItemPart> itemPart;
	private String recNum;
	public Map<Object,ChkItemPart> getItemPart() {
		return itemPart;
	}
	/**
	 * The map is stored by reference, so the caller and this object share one map.
	 */
	public void setItemPart(Map<Object,ChkItemPart> itemPart) {
		this.itemPart = itemPart;
	}
	
	public String getRecNum() {
		return recNum;
	}
	public void setRecNum(String recNum) {
		this.recNum = recNum;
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
