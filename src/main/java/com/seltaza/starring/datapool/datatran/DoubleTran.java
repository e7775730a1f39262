/*
 * Converts a Double to a String with Double.toString for target code 1, or to a Float rounded to
 * the given decimals for code 5; any other code returns the input unchanged.
 */
package com.seltaza.starring.datapool.datatran;

import java.text.DecimalFormat;

public class DoubleTran extends DataTransformOper implements DataTransformInterface{
	public DoubleTran(){
		
	}
	
	public Object transformObject(Object obj,int dataType,int decimal,int platDec){
		Object result = null;
		switch(dataType){
		case 1:
			result = DoubleToString(obj);
			break;
		case 5:
			result = DoubleToFloat(obj,decimal);
			break;
		default:
			result = obj;
			break;
		}
		return result;
	}
	
	/**
	 * Rounds in double before narrowing, so 2.71828 with 2 becomes 2.72 and then the float nearest
	 * 2.72.
	 */
	public Object DoubleToFloat(Object obj,int decimal){
		double tempDouble;
		if(obj instanceof Double){
			tempDouble = (Double)obj;
			tempDouble = round(tempDouble,decimal);
			return new Float((float)tempDouble);
		}else{
			return null;
		}
	}
	
	public Object DoubleToString(Object obj){
		double tempDouble;
		if(obj instanceof Double){
			tempDouble = (Double)obj;
			return Double.toString(tempDouble);
		}else{
			return null;
		}
	}
	
	/**
	 * Builds the pattern "#0" followed by a dot and dec zeros, so dec 3 gives "#0.000" and 1.5
	 * prints as "1.500". A dec of 0 or less prints a whole number. DecimalFormat uses the default
	 * locale's symbols and HALF_EVEN rounding.
	 */
	public Object DoubleToString(Object obj,int dec){
		double tempDouble;
		if(obj instanceof Double){
			tempDouble = (Double)obj;
			String formatStr = "#0";
			
			if(dec > 0){
				formatStr = formatStr + ".";
				for(int i=0;i<dec;i++){
					formatStr = formatStr + "0";
				}
			}
			DecimalFormat decimalFormat = new DecimalFormat(formatStr);
			return decimalFormat.format(tempDouble);
			
		}else{
			return null;
		}
	}
}
