/*
 * Creates an IEncodeUtil from a code: encodeString maps the code to a class-name prefix, which is
 * joined to this package name and "Encode" and instantiated by reflection. For example, "E" yields
 * a new EbcdEncode on each call.
 */
package com.seltaza.starring.util.encode;

import java.util.Hashtable;

/**
 * 按编码类型代码创建对应的编码转换实例
 */
public class EncodeFactory {
	
	/**
	 * Codes are case-sensitive, and "GB" selects Gb1Encode while "B" selects GbEncode.
	 */
	public static Hashtable<String,String> encodeString=new Hashtable<String,String>();
	static{
	    encodeString.put("G", "Gbk");
	    encodeString.put("I", "Iso");
	    encodeString.put("U", "Utf");
	    encodeString.put("B", "Gb");
	    encodeString.put("E", "Ebcd");
	    encodeString.put("GB","Gb1");
	}
	
	public static IEncodeUtil getInstance(String encodeType){
		IEncodeUtil encode=null;
		String classname=null;
		String name=encodeString.get(encodeType);
		String packageName=EncodeFactory.class.getPackage().getName();
		classname=packageName+"."+name+"Encode";
		try{
		// An unmapped code yields the name "nullEncode", so loading fails, the error is printed
		// and null is returned.
		Class clazz=Class.forName(classname);
		encode=(IEncodeUtil)clazz.newInstance();
		}catch(ClassNotFoundException cnfex){
		    System.out.println(cnfex+"初始化失败");
		}catch(InstantiationException iex){
		    System.out.println(iex+"初始化失败");
		}catch(IllegalAccessException iaex){
		    System.out.println(iaex+"初始化失败");
		}
		return encode;
	}
}
