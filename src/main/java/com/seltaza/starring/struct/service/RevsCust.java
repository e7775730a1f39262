/*
 * Holds one string, elem, which getName also returns. print writes it to standard output, and
 * objectClone returns a shallow copy, or null if cloning throws.
 */
package com.seltaza.starring.struct.service;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

public class RevsCust implements Serializable, Cloneable, IResData{
	private static final long serialVersionUID = 1L;
    private String elem;
	
	public String getName() {
		return elem;
	}
	
	public void print() {
		System.out.println("----RevsCust:"+getName()+"----");
		System.out.println("Elem:"+elem);
	}

	public Object objectClone(){
		RevsCust cloneed = null;
		try {
			cloneed = (RevsCust) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return cloneed;

	}

	public String getElem() {
		return elem;
	}

	public void setElem(String elem) {
		this.elem = elem;
	}

	public String toXML() {
		return null;
	}

}
