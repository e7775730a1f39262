/*
 * Converts a Float to fixed-decimal text for target code 1 or to a rounded Double for code 6; any
 * other code returns the input unchanged.
 */
package com.seltaza.starring.datapool.datatran;

import java.text.DecimalFormat;

public class FloatTran extends DataTransformOper implements DataTransformInterface{
	public FloatTran(){
		
	}
	public Object transformObject(Object obj,int dataType,int decimal,int platDec){
		Object result = null;
		switch(dataType){
		case 1:
			result = FloatToString(obj,decimal);
			break;
		case 6:
			result = FloatToDouble(obj,decimal);
			break;
		default:
			result = obj;
			break;
		}
		return result;
	}
	
	/**
	 * Widens first, then rounds, so 0.1f, which widens to 0.10000000149..., comes back as 0.1 with
	 * 2 decimals.
	 */
	public Object FloatToDouble(Object obj,int decimal){
		float tempFloat;
		if(obj instanceof Float){
			tempFloat = (Float)obj;
			double result = tempFloat;
			return new Double(round(result,decimal));
		}else{
			return null;
		}
	}
	
	/**
	 * transformObject calls the two-argument overload; this one gives Float.toString's shortest
	 * form.
	 */
	public Object FloatToString(Object obj){
		float tempFloat;
		if(obj instanceof Float){
			tempFloat = (Float)obj;
			return Float.toString(tempFloat);
		}else{
			return null;
		}
	}
	
	/**
	 * With decimal 2, 3.14159f gives "3.14"; with decimal 0 or less, the pattern stays "#0" and
	 * gives "3".
	 */
	public Object FloatToString(Object obj,int decimal){
		float tempFloat;
		if(obj instanceof Float){
			tempFloat = (Float)obj;
			String formatStr = "#0";
			
			if(decimal > 0){
				formatStr = formatStr + ".";
				for(int i=0;i<decimal;i++){
					formatStr = formatStr + "0";
				}
			}
			
			DecimalFormat decimalFormat = new DecimalFormat(formatStr);
			return decimalFormat.format(tempFloat);
		}else{
			return null;
		}
	}
	public static void main(String[] args) {
	}
}
