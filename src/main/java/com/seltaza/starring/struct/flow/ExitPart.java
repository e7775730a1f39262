/*
 * Extends Part without adding any field; only serialVersionUID and the print, objectClone and
 * toXML methods are declared.
 */
package com.seltaza.starring.struct.flow;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

public class ExitPart extends Part implements Serializable,Cloneable,IResData{

	private static final long serialVersionUID = 1L;

	public void print() {
	}

	public Object objectClone() {
		return null;
	}

	public String toXML() {
		return null;
	}

}
