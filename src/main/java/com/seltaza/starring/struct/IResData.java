/*
 * Shared contract for named resources that print, clone and render XML.
 */
package com.seltaza.starring.struct;

public interface IResData 
{
	public String getName();

	public void print();

	public Object objectClone();
	
	public String toXML();
}
