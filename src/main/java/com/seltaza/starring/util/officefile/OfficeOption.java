/*
 * Common base for the office option subclasses: it holds two integer IDs, an office type and the
 * output file path, and leaves toOfficeFile and close to each subclass.
 */
package com.seltaza.starring.util.officefile;

import com.seltaza.starring.global.EnvTool;

public abstract class OfficeOption {
	private int ipID;
	private int epID;

	public String officeType;
	/**
	 * The default joins the JAVAWORKDIR value with a fixed file name; setFilePath replaces it.
	 */
	public String filePath = EnvTool.getenv("JAVAWORKDIR")+"ECAP-另存为EXCEL.xls";
	
	public OfficeOption() {
	}
	public void setFilePath(String s){
		filePath = s;
	}
	public int getIpID() {
		return ipID;
	}
	public void setIpID(int ipID) {
		this.ipID = ipID;
	}
	public int getEpID() {
		return epID;
	}
	public void setEpID(int epID) {
		this.epID = epID;
	}
	public String getOfficeType() {
		return officeType;
	}
	public void setOfficeType(String officeType) {
		this.officeType = officeType;
	}
	/**
	 * The argument is ignored and the stored filePath is returned.
	 */
	public String getFilePath(String xlsFileName) {
		return filePath;
	}
	
	public void getEPID(){
	}
	
	abstract public void toOfficeFile();
	abstract public void toOfficeFile(String docFile);
	abstract public void close();
}
