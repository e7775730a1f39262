/*
 * Returns its input unchanged for every target code.
 */
package com.seltaza.starring.datapool.datatran;

public class ObjectTran extends DataTransformOper implements DataTransformInterface{
	public ObjectTran(){
		
	}
	
	public Object transformObject(Object obj,int dataType,int decimal,int platDec){
		return obj;
	}
}
