/*
 * Holds an iText Document for PDF output; IOfficeOption's getEPID and getFilePath are met by the
 * methods inherited from OfficeOption.
 */
package com.seltaza.starring.util.officefile;

import com.lowagie.text.Document;

public class PdfOption extends OfficeOption implements IOfficeOption {

    private Document document;

    public void writeCharpter(){
	}
	public StringBuffer readPdf(String fileName){
		return null;
	
	}
	public void toOfficeFile() {
		
	}
	public void toOfficeFile(String docFile) {
		
	}
	public void close() {
		
	}	
}
