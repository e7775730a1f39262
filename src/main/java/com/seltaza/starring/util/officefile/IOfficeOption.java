/*
 * Declares the EPID and file-path lookups shared by office-format option classes.
 */
package com.seltaza.starring.util.officefile;

public interface IOfficeOption {
	public abstract void getEPID();
	public abstract String getFilePath(String xlsFileName);
}
