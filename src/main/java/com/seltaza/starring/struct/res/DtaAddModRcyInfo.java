/*
 * Holds three separate string lists, each created empty per instance; the getters hand back the
 * live list itself, so callers fill them in place.
 */
package com.seltaza.starring.struct.res;

import java.util.ArrayList;
import java.util.List;

public class DtaAddModRcyInfo {
	
	/**
	 * These fields have no access modifier, so other classes in this package can also read or
	 * replace the lists directly.
	 */
	List<String> addDtaList = new ArrayList<String>();
	List<String> rcyDtaList = new ArrayList<String>();
	List<String> modDtaList = new ArrayList<String>();

	/**
	 * @return the addDtaList
	 */
	public List<String> getAddDtaList() {
		return addDtaList;
	}
	
	/**
	 * @return the rcyDtaList
	 */
	public List<String> getRcyDtaList() {
		return rcyDtaList;
	}
	
	/**
	 * @return the modDtaList
	 */
	public List<String> getModDtaList() {
		return modDtaList;
	}
	
}
