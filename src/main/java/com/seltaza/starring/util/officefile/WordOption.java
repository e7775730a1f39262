/*
 * Keeps a JACOB ActiveX component and a Dispatch handle for working with Word over COM;
 * IOfficeOption's getEPID and getFilePath are met by the versions inherited from OfficeOption.
 */
package com.seltaza.starring.util.officefile;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;

public class WordOption extends OfficeOption implements IOfficeOption {
	private Dispatch document;
	private ActiveXComponent MsWordApp ;
	
	public void openWord(boolean bReadOnly){
	}
	
	public void createNewDocument(){           
	} 
	    
	public void saveFileAs(String newFilepath){  
	}
	    
	public void printFile(){    
	}   
	    
	public void closeWord(){   
	}
	    
	public void closeDocument(){    
	}
	
	public StringBuffer readWord(String wordPath){
		return null; 
		    
	}	
	
	public void toOfficeFile(){
	}

	public void toOfficeFile(String docFile) {
	}
	
	public void close(){
	}
}
