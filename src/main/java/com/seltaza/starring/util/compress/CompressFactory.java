/*
 * Maps a one-letter type key to an ICompress implementation in this package and creates a new
 * instance by reflection on each call.
 */
package com.seltaza.starring.util.compress;

import java.util.Hashtable;

public class CompressFactory {
	
    /**
     * Keys "G", "J", "T" and "Z" map to class-name stems. The table is public and mutable, so any
     * entry put later is also resolved.
     */
    public static Hashtable<String, String> compressString  = new Hashtable<String, String>();
    static{
        compressString.put( "G", "Gz" );
        compressString.put( "J", "Jar" );
        compressString.put( "T", "Tar" );
        compressString.put( "Z", "Zip" );
    }
	
	/**
	 * 初始化方法
	 */
	public static ICompress getInstance( String compressType ){
		ICompress encode = null;
		//类名称
		String classname = null;
        // For example, "T" maps to "Tar", which gives the class
        // com.seltaza.starring.util.compress.TarCompress. An unmapped key gives null, so the class
        // name ends in "nullCompress".
        String name = compressString.get( compressType );
        
		//包名
		String packageName = CompressFactory.class.getPackage().getName();
		//设置类名
		classname = packageName + "." + name + "Compress";
		try {
			//反射
			Class class01 = Class.forName(classname);
			//实例化
			encode=(ICompress) class01.newInstance();
		} catch (ClassNotFoundException cnfex) {
			// Every failure is only printed, and null is returned.
			System.out.println(cnfex+"初始化失败");
		} catch (InstantiationException iex) {
			System.out.println(iex+"初始化失败");
		} catch (IllegalAccessException iaex) {
			System.out.println(iaex+"初始化失败");
		}
		return encode;
	}
}
