/*
 * Runtime type tags that ExpValue assigns from a value's class.
 */
package com.seltaza.starring.expr;

public enum OType{
	OBOOLEAN,OBYTE,OCHAR,OSHORT,OINT,OLONG,OFLOAT,ODOUBLE,OSTRING,OOBJECT,ONULL;
	
	public static void main(String[] arg){
		OType type=OType.OSTRING;
	}
}
