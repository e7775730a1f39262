/*
 * Holds one ArrayList of Part items and nothing else; EventPart keeps one of these as its
 * defaultPart.
 */
package com.seltaza.starring.struct.flow;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;
import java.util.ArrayList;

public class DefaultPart implements Serializable,Cloneable,IResData{

	private static final long serialVersionUID = 1L;
	private ArrayList<Part> itemList;

	public ArrayList<Part> getItemList() {
		return itemList;
	}

	/**
	 * The list reference is kept as given, so caller changes are visible here.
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
