/*
 * Widens a Short to Integer, Long, Float or Double, or turns it into text, according to the target
 * code; any other code returns the input unchanged.
 */
package com.seltaza.starring.datapool.datatran;

public class ShortTran extends DataTransformOper implements DataTransformInterface{
	public ShortTran(){
		
	}
	public Object transformObject(Object obj,int dataType,int decimal,int platDec){
		Object result = null;
		switch(dataType){
		case 3:
			result = shortToInt(obj);
			break;
		case 4:
			result = shortToLong(obj);
			break;
		case 5:
			result = shortToFloat(obj,decimal);
			break;
		case 6:
			result = shortToDouble(obj,decimal);
			break;	
		case 1:
			result = shortToString(obj);
			break;
		default:
			result = obj;
			break;
		}
		return result;
	}
	
	/**
	 * Widening keeps sign, so -5 becomes the Integer -5; shortToLong does the same with a Long.
	 */
	public Object shortToInt(Object obj){
		short tempInt;
		if(obj instanceof Short){
			tempInt = (Short)obj;
			int result = tempInt;
			return new Integer(result);
		}else{
			return null;
		}
	}
	public Object shortToLong(Object obj){
		short tempInt;
		if(obj instanceof Short){
			tempInt = (Short)obj;
			long result = tempInt;
			return new Long(result);
		}else{
			return null;
		}
	}
	/**
	 * Every short fits exactly in a float and has no fraction, so rounding keeps the value, e.g.
	 * -123 becomes -123.0f.
	 */
	public Object shortToFloat(Object obj,int decimal){
		short tempInt;
		if(obj instanceof Short){
			tempInt = (Short)obj;
			float result = tempInt;
			result = round(result,decimal);
			return new Float(result);
		}else{
			return null;
		}
	}
	/**
	 * Same as shortToFloat but widening to double, e.g. 300 becomes 300.0 whatever the decimal
	 * count.
	 */
	public Object shortToDouble(Object obj,int decimal){
		short tempInt;
		if(obj instanceof Short){
			tempInt = (Short)obj;
			double result = tempInt;
			result = round(result,decimal);
			return new Double(result);
		}else{
			return null;
		}
	}
	/**
	 * Gives the signed decimal text, e.g. -5 gives "-5"; input that is not a Short gives null.
	 */
	public Object shortToString(Object obj){
		short tempInt;
		if(obj instanceof Short){
			tempInt = (Short)obj;
			return Short.toString(tempInt);
		}else{
			return null;
		}
	}
	public static void main(String[] args) {
    }
}
