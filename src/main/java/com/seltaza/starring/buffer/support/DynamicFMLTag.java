/*
 * Field table loaded from the file named by the constructor argument.
 */
package com.seltaza.starring.buffer.support;

import weblogic.wtc.jatmi.DynamicFldTbl;

public final class DynamicFMLTag extends DynamicFldTbl
{
	public DynamicFMLTag(String USERFMLTABLEFILE)
	{
		super(USERFMLTABLEFILE,true);
	}

	/**
	 * Prints each field name next to the name got back by mapping it to its field id and back,
	 * then prints the entry count.
	 */
	public static void main( String[] args )
	{
		DynamicFMLTag bf = new DynamicFMLTag(args[0]);
		String[] list = bf.getFldNames();
		for( int i = 0; i < list.length; i++ )
		{
			System.out.println("field name = ["+list[i]+"]          field name from field id = ["
					+ bf.Fldid_to_name(bf.name_to_Fldid(list[i]))+"]");
		}
		
		System.out.println("Total entries = "+list.length);
	}
}
