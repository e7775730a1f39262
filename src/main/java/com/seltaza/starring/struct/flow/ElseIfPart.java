/*
 * Pairs a condition String with an ArrayList of Part items; it implements IResData directly rather
 * than extending Part.
 */
package com.seltaza.starring.struct.flow;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;
import java.util.ArrayList;

public class ElseIfPart implements Serializable,Cloneable,IResData{

	private static final long serialVersionUID = 1L;
	private String condition;
	private ArrayList<Part> itemList;
	public String getCondition() {
		return condition;
	}
	/**
	 * The condition is kept as raw text; nothing here parses or evaluates it.
	 */
	public void setCondition(String condition) {
		this.condition = condition;
	}
	public ArrayList<Part> getItemList() {
		return itemList;
	}
	/**
	 * Stores the list itself, not a copy.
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
