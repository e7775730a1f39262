/*
 * Converts a value to a requested type code by first classifying its runtime class into a numeric
 * code. It then takes a converter for that code from DataTransformFactory and asks it for the
 * target code, passing 0 as the last argument. If the factory has no converter, a BaseException
 * carries a message describing the input.
 */
package com.seltaza.starring.datapool.datatran;

import com.seltaza.starring.exception.BaseException;

public class DataTransform {
	/**
	 * The first matching instanceof test wins, and null or any class not listed falls through to
	 * code 10.
	 */
	public static int getObjectType(Object obj){
		int result = -2;
		if(obj instanceof String){
			result = 1;
		}else if(obj instanceof Short){
			result = 2;
		}else if(obj instanceof Integer){
			result = 3;
		}else if(obj instanceof Long){
			result = 4;
		}else if(obj instanceof Float){
			result = 5;
		}else if(obj instanceof Double){
			result = 6;
		}else if(obj instanceof byte[]){
			result = 7;
		}else if(obj instanceof char[]){
			result = 9;
		}else if(obj instanceof Boolean){
			result = 11;
		}else{
			result = 10;
		}
		return result;
	}
	
	public static Object ObjectToObject(Object obj,int dataType,int decimal) throws BaseException{
		
		//obj对象的数据类型
		int objectType = getObjectType(obj);
		
		DataTransformInterface dataTransformInterface = DataTransformFactory.getInstance(objectType);
		
		// The factory returns null only for codes outside its cases; the message then names the
		// source class and the requested target code.
		if(null == dataTransformInterface){
			
			if(null == obj){
				throw new BaseException("10000", new Object[]{"传入数据null 无法识别"});
			}else{
				throw new BaseException("10000", new Object[]{"["+obj.getClass().getSimpleName()+"]数据类型无法转换为["+dataType+"]数据类型"});
			}
			
		}
		
		return dataTransformInterface.transformObject(obj,dataType,decimal,0);
	}
}
