/*
 * Turns a Boolean into its text form for target code 1 and returns the input unchanged for every
 * other code.
 */
package com.seltaza.starring.datapool.datatran;

public class BooleanTran extends DataTransformOper implements DataTransformInterface{
	public BooleanTran(){
		
	}
	@Override
	public Object transformObject(Object obj,int dataType,int decimal,int platDec){
		Object result = null;
		switch(dataType){
		case 1:
			result = booleanToString(obj);
			break;
		default:
			result = obj;
			break;
		}
		return result;
	}
	
	/**
	 * Gives "true" or "false"; input that is not a Boolean, null included, gives null.
	 */
	public Object booleanToString(Object obj){
		boolean value;
		if(obj instanceof Boolean){
			value = (Boolean)obj;
			return String.valueOf(value);
		}else{
			return null;
		}
	}
}
