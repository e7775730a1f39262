/*
 * Extends Part with the Strings commPartName, svcName, inElmapName, outElmapName, asynMatchFlag
 * and fileTransit, the ints commPartType, rspType and asynMatch, and the boolean repairOper. It
 * also defines three groups of int codes and two shared static maps that translate the four codes
 * SYNC to NOREPLAY into names and back. The constructor fills these maps, so they are empty until
 * the first instance is created.
 */
package com.seltaza.starring.struct.flow;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ExtCommPart extends Part implements Serializable,Cloneable,IResData{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Each construction puts the same four pairs again, so after the first instance each map holds
	 * four entries and later constructions overwrite those keys with the same values.
	 */
	public ExtCommPart(){
		// The static fields declared below are initialised when the class loads, before any
		// constructor runs, so the maps exist here. For example RSPTYPE.get(REPLAY), that is
		// get(3), returns "REPLAY".
		RSPTYPE.put(SYNC, "SYNC");
		RSPTYPE.put(ASYNC, "ASYNC");
		RSPTYPE.put(REPLAY, "REPLAY");
		RSPTYPE.put(NOREPLAY, "NOREPLAY");
		
		// These names must match the ones put into RSPTYPE above, e.g. RSPTYPENAME.get("ASYNC")
		// gives ASYNC (2), and RSPTYPE.get(2) gives "ASYNC".
		RSPTYPENAME.put("SYNC", SYNC);
		RSPTYPENAME.put("ASYNC", ASYNC);
		RSPTYPENAME.put("REPLAY", REPLAY);
		RSPTYPENAME.put("NOREPLAY", NOREPLAY);
	}
	public static Map<Integer,String> RSPTYPE = new HashMap<Integer,String>();
	public static Map<String,Integer> RSPTYPENAME = new HashMap<String,Integer>();
	public static final int SYNC = 1;
	public static final int ASYNC = 2;
	public static final int REPLAY = 3;
	public static final int NOREPLAY = 4;
	/**
	 * The codes are plain ints shared across groups: SOMEONE, DTA and SYNC are all 1, so a bare 1
	 * cannot be told apart without knowing which field it came from, and no setter checks its
	 * range.
	 */
	public static final int SOMEONE = 1;
	public static final int ANYONE = 2;
	public static final int DTA = 1;
	public static final int ALA = 2;
	public static final int OUT = 3;
	private int commPartType;
	
	private String commPartName;
	private String svcName;
	private String inElmapName;
	private String outElmapName;
	private int rspType;
	private int asynMatch;
	private String asynMatchFlag;
	private String fileTransit;
	private boolean repairOper;
	public int getCommPartType() {
		return commPartType;
	}
	public void setCommPartType(int commPartType) {
		this.commPartType = commPartType;
	}
	public String getCommPartName() {
		return commPartName;
	}
	public void setCommPartName(String commPartName) {
		this.commPartName = commPartName;
	}
	public String getSvcName() {
		return svcName;
	}
	public void setSvcName(String svcName) {
		this.svcName = svcName;
	}
	public String getInElmapName() {
		return inElmapName;
	}
	public void setInElmapName(String inElmapName) {
		this.inElmapName = inElmapName;
	}
	public String getOutElmapName() {
		return outElmapName;
	}
	public void setOutElmapName(String outElmapName) {
		this.outElmapName = outElmapName;
	}
	public int getRspType() {
		return rspType;
	}
	public void setRspType(int rspType) {
		this.rspType = rspType;
	}
	public int getAsynMatch() {
		return asynMatch;
	}
	public void setAsynMatch(int asynMatch) {
		this.asynMatch = asynMatch;
	}
	public String getAsynMatchFlag() {
		return asynMatchFlag;
	}
	public void setAsynMatchFlag(String asynMatchFlag) {
		this.asynMatchFlag = asynMatchFlag;
	}
	public String getFileTransit() {
		return fileTransit;
	}
	public void setFileTransit(String fileTransit) {
		this.fileTransit = fileTransit;
	}
	public boolean isRepairOper() {
		return repairOper;
	}
	public void setRepairOper(boolean repairOper) {
		this.repairOper = repairOper;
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
