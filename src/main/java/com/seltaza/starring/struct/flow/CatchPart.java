/*
 * Extends Part and adds an ArrayList of nested Part items, so a Part can contain other Parts,
 * including further CatchParts.
 */
package com.seltaza.starring.struct.flow;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;
import java.util.ArrayList;

public class CatchPart extends Part implements Serializable,Cloneable,IResData{

	private static final long serialVersionUID = 1L;
	private ArrayList<Part> itemList;

	public ArrayList<Part> getItemList() {
		return itemList;
	}

	/**
	 * Stores the caller's list reference itself; edits made through either reference affect both.
	 */
	public void setItemList(ArrayList<Part> itemList) {
		this.itemList = itemList;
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
