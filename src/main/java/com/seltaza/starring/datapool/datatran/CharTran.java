/*
 * Builds a String from a char array for target code 1; any other target code returns the input
 * unchanged.
 */
package com.seltaza.starring.datapool.datatran;

public class CharTran extends DataTransformOper implements DataTransformInterface{
	public CharTran(){
		
	}
	public Object transformObject(Object obj,int dataType,int decimal,int platDec){
		Object result = null;
		switch(dataType){
		case 1:
			result = CharacterToString(obj);
			break;
		default:
			result = obj;
			break;
		}
		return result;
	}
	
	/**
	 * Copies the characters into a new String; input that is not a char[] gives null.
	 */
	public Object CharacterToString(Object obj){
		char[] value;
		if(obj instanceof char[]){
			value = (char[])obj;
			return new String(value);
		}else{
			return null;
		}
	}
}
