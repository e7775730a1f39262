package com.seltaza.starring.struct.format;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/**
 * Plat Elem Map Item
 */
public class PlatElemMapItem implements Serializable,Cloneable,IResData {

	/**
	 * serialVersion
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Format Elem
	 */
	private String fmtElem;
	
	/**
	 * Platform Elem
	 */
	private String platElem;
	
	/*===========================Set、Get方法=================================================*/
	
	/**
	 * @return the fmtElem
	 */
	public String getFmtElem() {
		return fmtElem;
	}
	/**
	 * @param fmtElem the fmtElem to set
	 */
	public void setFmtElem(String fmtElem) {
		this.fmtElem = fmtElem;
	}
	/**
	 * @return the platElem
	 */
	public String getPlatElem() {
		return platElem;
	}
	/**
	 * @param platElem the platElem to set
	 */
	public void setPlatElem(String platElem) {
		this.platElem = platElem;
	}
	
	/*===========================共有方法======================================================*/
	

	public String getName(){
		// The format element name is this entry's name, so entries are identified by fmtElem, not
		// platElem.
		return this.fmtElem;
	}


	public void print(){
		
		System.out.println("----PlatElemMapItem:"+getName()+"----");
		System.out.println("FmtElem:"+this.fmtElem);
		System.out.println("PlatElem:"+this.platElem);
	}

	public Object objectClone(){
		
		PlatElemMapItem pemClone = null;
		
		try {
			
			// Both fields are Strings, so the copy from Object.clone stands on its own. The class
			// is Cloneable, so the catch does not run.
			pemClone = (PlatElemMapItem)super.clone();
			
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		return pemClone;
	}

	public String toXML(){

		return null;
	}
	
}
