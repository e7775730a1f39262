/*
 * Contract for value checkers: checkValue validates or converts one value against length and
 * precision limits, and checkValues returns results as a list.
 */
package com.seltaza.starring.datapool;

import com.seltaza.starring.struct.dataelem.DataElemItem;

import java.util.ArrayList;

/** 
* @ClassName: EPInterface 
* @Description: 要素/变量项检查接口类
*  
*/
public interface EPInterface {
	public Object checkValue(int maxLen,int dataDec, Object obj, DataElemItem dataElemItem);
	public ArrayList<Object> checkValues(int maxLen ,int dataDec,Object obj, DataElemItem dataElemItem) ;
}
