/*
 * Holds only an ArrayList of Part items, with the same shape as DefaultPart and CasePart.
 */
package com.seltaza.starring.struct.flow;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;
import java.util.ArrayList;

public class ElsePart implements Serializable,Cloneable,IResData{

	private static final long serialVersionUID = 1L;
	private ArrayList<Part> itemList;

	public ArrayList<Part> getItemList() {
		return itemList;
	}

	/**
	 * Keeps the caller's list reference, so both sides see the same list.
	 */
	public void setItemList(ArrayList<Part> itemList) {
		this.itemList = itemList;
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
