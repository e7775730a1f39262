/*
 * Holds a single String, enventValue, and is the value type of the map kept in EventPart.
 */
package com.seltaza.starring.struct.flow;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

public class EventKeyPart implements Serializable,Cloneable,IResData{

	private static final long serialVersionUID = 1L;
	private String enventValue;

	public String getEnventValue() {
		return enventValue;
	}

	/**
	 * Any string, including null, is stored unchecked.
	 */
	public void setEnventValue(String enventValue) {
		this.enventValue = enventValue;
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
