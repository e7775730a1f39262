/*
 * Converts a string into the Java type picked by a numeric type code. transformObject dispatches
 * on the code to one converter per target type, and codes without a case return the input
 * unchanged. The numeric converters return null for non-String input or when the inherited digit
 * check rejects the text: allDigits for whole numbers, allDigits2 for float and double. Float and
 * double results then pass through the inherited round with the requested decimal count. The two
 * checkAllDigits overloads apply the same digit checks across one- or two-dimensional string
 * arrays.
 */
package com.seltaza.starring.datapool.datatran;

public class StringTran extends DataTransformOper implements DataTransformInterface{

	/**
	 * Codes 2, 3, 4, 5, 6, 7, 9 and 11 map to short, int, long, float, double, byte[], char[] and
	 * boolean; platDec is never read, and decimal is passed on only for codes 5 and 6.
	 */
	public Object transformObject(Object obj, int dataType, int decimal, int platDec) {
		Object result=null;
 		switch(dataType){
 		// 3 int
 		case 3:
 				result = StringToInt(obj);
 				break;
 			// 2 short
 		case 2:
 				result = StringToShort(obj);
 				break;
 			// 4 long
 		case 4:
 				result = StringToLong(obj);
 				break;
 			// 5 float
 		case 5:
 				result = StringToFloat(obj, decimal);
 				break;
 			// 6 double
 		case 6:
 				result = StringToDouble(obj, decimal);
 				break;
 			// 7 byte[]
 		case 7:
 				result = StringToBinary(obj);
 				break;
 			// 9 char[]
 		case 9:
 				result = StringToChar(obj);
 				break;
 			// 11 boolean
 		case  11:
 				result = StringToBoolean(obj);
 				break;    
 
 			default:
 				// Any other code, such as 1 or 8, returns the same object, so an unsupported type
 				// passes through without conversion.
 				result=obj;
				break;
		}
		
		return result;	
		
	}
	/**
	 * * @param: String
	 * * @return: byte[]
	 */	
	public Object StringToBinary(Object obj)
	{
		if(obj instanceof String){
			return ((String)obj).getBytes();
		} else{
			return null;
		}

	}
	/**
	 * * @param: String
	 * * @return: char[]
	 */
	public Object StringToChar(Object obj)
	{
		if(obj instanceof String){
	      return ((String)obj).toCharArray();
		} else{
			return null;
		}

	}

	/**
	 * * @param: String
	 * * @return: double
	 */
	public Object StringToDouble(Object obj, int decimal)
	{
		if(obj instanceof String){
	    String value = (String)obj;
	    
	    
		if(!allDigits2(value)){
			return null;
		}
	    
		double d = Double.parseDouble(value);
		d=round(d,decimal);
      return d;
		} else{
			return null;
		}

	}
	
	/**
	 * * @param: String
	 * * @return: float
	 */
	public Object StringToFloat(Object obj, int decimal)
	{
		if(obj instanceof String){
	    String value = (String)obj;
		if(!allDigits2(value)){
			return null;
		}
	    
		float result = Float.parseFloat(value);
		result=round(result,decimal); 
		 
      return new Float(result);
		} else{
			return null;
		}

	}

	/**
	 * * @param: String
	 * * @return: int
	 */
	
	public Object StringToInt(Object obj)
	{
		if(obj instanceof String){
		String value = (String)obj;
		// Parsing runs only after allDigits accepts the text; a rejected value returns null
		// without reaching parseInt.
		if(!allDigits(value)){
			return null;
		}
	    
		int result =Integer.parseInt(value);
      return new Integer(result);
		} else{
			return null;
		}

	}

	/**
	 * * @param: String
	 * * @return: long
	 */
	public Object StringToLong(Object obj)
	{
		if(obj instanceof String){
			String value = (String)obj;
			if(!allDigits(value)){
				return null;
			}
	    
			long result = Long.parseLong(value);
		
			return new Long(result);
       } else{
			return null;
		}
	}

	/**
	 * * @param: String
	 * * @return: short
	 */

	public Object StringToShort(Object obj)
	{
		if(obj instanceof String){
	      String value = (String)obj;
			if(!allDigits(value)){
				return null;
			}
	    
			short result = Short.parseShort(value);
		return new Short(result);
		} else{
			return null;
		}	
	}
	
	/**
	 * * @param: String
	 * * @return: boolean
	 */

	public Object StringToBoolean(Object obj)
	{
		// Boolean.parseBoolean returns true only for the text true, ignoring case, and false for
		// any other text or null.
		return Boolean.parseBoolean((String)obj);
	}
	

	

	public boolean checkAllDigits(String []s, int dataType){
		// Codes 5 and 6 (float and double) use allDigits2 and every other code uses allDigits; the
		// first failing element ends the scan with false, and an empty array returns true.
		if((dataType!=6)&&(dataType!=5)){
		for(int i=0; i< s.length; i++){
			if(!allDigits(s[i])){
				return false;
			}
		}
		} else{
		for(int i=0; i< s.length; i++){
			if(!allDigits2(s[i])){
				return false;
			} 		
		}			
		}
		return true;
	}
	
/**
 * Same rule as the one-dimensional form, applied row by row; rows may differ in length, and empty
 * rows add no checks.
 */
public boolean checkAllDigits(String [][]s, int dataType){
		if((dataType!=6)&&
				(dataType!=5)){
		for(int i=0; i< s.length; i++){
			for(int j=0;j<s[i].length;j++){
				if(!allDigits(s[i][j])){
					return false;
				}
			}
		}
		} else{
		for(int i=0; i< s.length; i++){
			for(int j=0;j<s[i].length;j++){
				if(!allDigits2(s[i][j])){
					return false;
				} 		
			}
		}			
		}
		return true;
	}

/**
 * Runs the double check (code 6) on one negative decimal value and prints the result.
 */
public static void main(String[] args){
    int dataType=6;

	 String[][] test=new String[1][1];
	 test[0][0]    = "-5.00";

		System.out.println(new StringTran().checkAllDigits(test,dataType));

}

}
