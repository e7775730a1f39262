/*
 * Extends Part with a transaction flag, a dsAlias and dbDomain pair and an ArrayList of nested
 * Part items, letting Parts be grouped. print writes the flag and the two Strings to standard
 * output but not the nested list.
 */
package com.seltaza.starring.struct.flow;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;
import java.util.ArrayList;

public class ContainerPart extends Part implements Serializable,Cloneable,IResData{

	private static final long serialVersionUID = 1L;
	private boolean transaction;
	private String dsAlias;
	private String dbDomain;
	private ArrayList<Part> itemList;
	public boolean isTransaction() {
		return transaction;
	}
	public void setTransaction(boolean transaction) {
		this.transaction = transaction;
	}
	public ArrayList<Part> getItemList() {
		return itemList;
	}
	/**
	 * Stores the given list itself rather than a copy.
	 */
	public void setItemList(ArrayList<Part> itemList) {
		this.itemList = itemList;
	}
	public String getDsAlias() {
		return dsAlias;
	}
	public void setDsAlias(String dsAlias) {
		this.dsAlias = dsAlias;
	}
	
	public void print() {
		System.out.println("------ContainerPart---------");
		System.out.println("transaction:" + transaction);
		// The label printed here is dbAlias although the field is dsAlias; searches of the output
		// should use the printed label.
		System.out.println("dbAlias:" + dsAlias);
		System.out.println("dbDomain:" + dbDomain);
	}

	public Object objectClone() {
		return null;
	}
	/**
	 * @return the dbDomain
	 */
	public String getDbDomain() {
		return dbDomain;
	}
	/**
	 * @param dbDomain the dbDomain to set
	 */
	public void setDbDomain(String dbDomain) {
		this.dbDomain = dbDomain;
	}
	public String toXML() {
		return null;
	}
}
