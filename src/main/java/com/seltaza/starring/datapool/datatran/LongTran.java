/*
 * Gives the decimal text of a Long for target code 1; every other target code, narrowing ones
 * included, returns the Long unchanged.
 */
package com.seltaza.starring.datapool.datatran;

public class LongTran extends DataTransformOper implements DataTransformInterface{
	public LongTran(){
		
	}
	public Object transformObject(Object obj,int dataType,int decimal,int platDec){
		Object result = null;
		switch(dataType){
		case 1:
			result = LongToString(obj);
			break;	
		default:
			result = obj;
			break;
		}
		return result;
	}
	
	/**
	 * Input that is not a Long gives null; otherwise the result is the signed decimal form, e.g.
	 * -42 gives "-42".
	 */
	public Object LongToString(Object obj){
		long tempInt;
		if(obj instanceof Long){
			tempInt = (Long)obj;
			return Long.toString(tempInt);
		}else{
			return null;
		}
	}
	public static void main(String[] args) {
    }
}
