/*
 * Accepts a file whose name contains the given text anywhere; filter log accepts act.log.
 */
package com.seltaza.starring.log;

import java.io.File;
import java.io.FilenameFilter;

public class DirFilter implements FilenameFilter{
	
	private String filter;
	
	public DirFilter(String fname){
		filter = fname;
	}
	
	public boolean accept (File dir,String name){
		return (name.indexOf(filter) != -1);
	}

}
