/*
 * Base class shared by the converters. It offers digit checks for plain and decimal number
 * strings, and rounding of float or double values to a set number of decimal places by formatting
 * and reparsing. It also maps type codes to names.
 */
package com.seltaza.starring.datapool.datatran;

import com.seltaza.starring.util.StringTool;

import java.text.NumberFormat;
import java.util.Locale;

public class DataTransformOper {
    
    
	/**
	 * Rejects null, empty strings and any string containing a space, and drops one leading minus
	 * sign. Every remaining character must pass Character.isDigit, so "-123" passes and "12.3"
	 * fails.
	 */
	public boolean allDigits(String str){
		if(null == str||"".equals(str) || -1 != str.indexOf(" "))
		{
			return false;
		}
		else
		{
		    //考虑负数
			if(str.indexOf("-") == 0)
			{
				str = str.substring(1,str.length());
			}
			for (int i = 0; i < str.length(); i++)
		    {
		        if (!Character.isDigit(str.charAt(i)))
		          return false;
		    }
		   return true;
		}
	}
	
	
	/**
	 * Like allDigits, but it also drops one trailing 'f' and checks each part between dots, so
	 * "-1.5f" becomes "1.5", whose parts "1" and "5" are both digits. A null part fails the check.
	 */
	public boolean allDigits2(String str)
    {
        if(null == str||"".equals(str) || -1 != str.indexOf(" "))
        {
            return false;
        }
        else
        {
            if(str.indexOf("-") == 0)
            {
                str = str.substring(1,str.length());
            }
            //去掉浮点结尾的 f
            int index = str.lastIndexOf("f");
            if(-1 != index && str.length()-1 == index)
            {
                str = str.substring(0, index);
            }
            
            String[] strs = StringTool.splitStr(str, ".");
            //按小数点分段,逐段检查是否全为数字
            for(int i = 0; i < strs.length; i++)
            {
                String strValue = strs[i];
                if(null == strValue)
                    return false;
                for (int j = 0; j < strValue.length(); j++)
                {
                    if (!Character.isDigit(strValue.charAt(j)))
                      return false;
                }
            }
            
            return true;
        }
    }
	
	
	//精度控制   
	public float round(float inputValue,int decimal){         
        // Rounds by formatting with a US-locale NumberFormat, then removing grouping
        // commas, e.g. 1234.567 with 2 gives "1,234.57", then 1234.57.
        NumberFormat ddf1=NumberFormat.getNumberInstance(Locale.US);         
 
        // Fraction digits beyond decimal are dropped with NumberFormat's default HALF_EVEN
        // rounding, so 0.125 with 2 gives 0.12.
        ddf1.setMaximumFractionDigits(decimal);    //保留几位小数          
        String s= ddf1.format(inputValue); 

        s=StringTool.replaceAll(s, ",", "");

        return Float.parseFloat(s);     
    }     
	//精度控制
	public double round(double inputValue,int decimal){         
        // Follows the same steps as the float overload; removing the grouping commas is what lets
        // parseDouble read the text, e.g. 1234567.891 with 1 formats as "1,234,567.9".
        NumberFormat ddf1=NumberFormat.getNumberInstance(Locale.US);         
 
        ddf1.setMaximumFractionDigits(decimal);    //保留几位小数          
        String s= ddf1.format(inputValue); 

        s=StringTool.replaceAll(s, ",", "");

        return Double.parseDouble(s);     
    }
	/**
	 * Codes with no case, 11 among them, return the empty string.
	 */
	public static String getTypeName(int dataType){
		String result = "";
		
		switch(dataType){
		
			case 1:
				result = "STRING";
				break;
			case 2:
				result = "SHORT";
				break;
			case 3:
				result = "INT";
				break;
			case 4:
				result = "LONG";
				break;
			case 5:
				result = "FLOAT";
				break;
			case 6:
				result = "DOUBLE";
				break;
			case 7:
				result = "BINARY";
				break;
			case 8:
				result = "ANYVALUE";
				break;
			case 9:
				result = "CHAR";
				break;
			case 10:
				result = "POINTER";
				break;	
			case 0:
				result = "VOID";
				break;
			case -1:
				result = "NULL";
				break;
			default:
				break;
		}
		
		return result;
	}
	
	
	/**
	 * Demo that prints 65.97 rounded to 2 places, 143.53f rounded to 2 places, and the Float
	 * parsed from "65.97".
	 */
	public static void main(String[] args) {
        DataTransformOper oper = new DataTransformOper();
        
        double d = 65.97;
        d = oper.round(d, 2);
        System.out.println(d);
        
        float f = 143.53f;
        f = oper.round(f, 2);
        System.out.println(f);
        
        String strValue = "65.97";
        
        Object value = Float.valueOf(strValue);
        System.out.println(value);
        
    }
	
}
