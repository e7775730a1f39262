/*
 * Holds a static concurrent map and a parse method that builds a named StackParam.
 */
package com.seltaza.starring.handlerstack.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoadStackParam {
	private static Map map = new ConcurrentHashMap();

	public void parse(String fileName){
		StackParam stackParam=new StackParam();
		stackParam.setName("");
		
	}
	
}
