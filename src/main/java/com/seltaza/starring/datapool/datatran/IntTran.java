/*
 * Converts an Integer to a String, Long, Byte, Float or Double according to the target code; the
 * Float and Double results are rounded to the given decimals. Any other code returns the input
 * unchanged.
 */
package com.seltaza.starring.datapool.datatran;

public class IntTran extends DataTransformOper implements DataTransformInterface{
	public IntTran(){
		
	}
	public Object transformObject(Object obj,int dataType,int decimal,int platDec){
		Object result = null;
		switch(dataType){
		case 1:
			result = IntToString(obj);
			break;
		case 4:
			result = IntToLong(obj);
			break;
		case 7:
			result = IntToBinary(obj);
			break;			
		case 5:
			result = IntToFloat(obj,decimal);
			break;
		case 6:
			result = IntToDouble(obj,decimal);
			break;
		default:
			result = obj;
			break;
		}
		return result;
	}
	
	/**
	 * The cast keeps the low 8 bits as a signed byte, so 300 gives 44 and 200 gives -56.
	 */
	public Object IntToBinary(Object obj){
		int tempInt;
		if(obj instanceof Integer){
			tempInt = (Integer)obj;
			byte result = (byte)tempInt;
			return new Byte(result);
		}else{
			return null;
		}
	}
	/**
	 * Float holds integers exactly only up to 2^24, so 16777217 becomes 16777216f before rounding.
	 */
	public Object IntToFloat(Object obj,int decimal){
		int tempInt;
		if(obj instanceof Integer){
			tempInt = (Integer)obj;
			float result = tempInt;
			return new Float(round(result,decimal));
		}else{
			return null;
		}
	}
	/**
	 * Every int fits exactly in a double, so with no fraction the rounding step returns the same
	 * value, e.g. 42 becomes 42.0.
	 */
	public Object IntToDouble(Object obj,int decimal){
		int tempInt;
		if(obj instanceof Integer){
			tempInt = (Integer)obj;
			double result = tempInt;
			return new Double(round(result,decimal));
		}else{
			return null;
		}
	}
	/**
	 * Widening keeps both value and sign, so -7 becomes -7L.
	 */
	public Object IntToLong(Object obj){
		int tempInt;
		if(obj instanceof Integer){
			tempInt = (Integer)obj;
			long result = tempInt;
			return new Long(result);
		}else{
			return null;
		}
	}
	
	public Object IntToString(Object obj){
		int tempInt;
		if(obj instanceof Integer){
			tempInt = (Integer)obj;
			return Integer.toString(tempInt);
		}else{
			return null;
		}
	}
	public static void main(String[] args) {
	}
}
