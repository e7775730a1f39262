/*
 * Converts a byte array to a String when target code 1 is asked for; any other target code returns
 * the input unchanged.
 */
package com.seltaza.starring.datapool.datatran;

public class BinaryTran extends DataTransformOper implements DataTransformInterface{
	public BinaryTran(){
		
	}
	public Object transformObject(Object obj,int dataType,int decimal,int platDec){
		Object result = null;
		switch(dataType){
		case 1:
			result = ByteToString(obj);
			break;
		default:
			result = obj;
			break;
		}
		return result;
	}
	
	/**
	 * Decodes with the platform default charset; anything that is not a byte[], null included,
	 * gives null.
	 */
	private Object ByteToString(Object obj){
		byte[] value;
		if(obj instanceof byte[]){
			value = (byte[])obj;
			return new String(value);
		}else{
			return null;
		}
	}
}
