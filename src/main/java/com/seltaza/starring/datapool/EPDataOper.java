package com.seltaza.starring.datapool;

import com.seltaza.starring.datapool.datatran.DataTransformOper;
import com.seltaza.starring.struct.dataelem.DataElemItem;

import java.util.ArrayList;

/** 
* @ClassName: EPDataOper 
* @Description: 数据对象基础操作类
*  
*/
public class EPDataOper extends DataTransformOper implements EPInterface {
	/** 
	* @Description: 根据最大长度、精度和当前数据项，判断传值是否合法 
	* @param maxLen 最大长度
	* @param dataDec 精度
	* @param obj 项值
	* @param dataElemItem 当前处理的数据项
	* @return 检查后的值
	*/
	public Object checkValue(int maxLen, int dataDec, Object obj,
			DataElemItem dataElemItem) {
		// The base class returns null for any input. Each typed subclass overrides this with its
		// own conversion and limits.
		return null;
	}

	@SuppressWarnings("rawtypes")
	public ArrayList<Object> checkValues(int maxLen, int dataDec, Object obj,
			DataElemItem dataElemItem) {
		ArrayList<Object> valueList = null;
		valueList = new ArrayList<Object>();
		// The result is always a one-element list, even when the checked value is null, so callers
		// never receive an empty list.
		Object value = checkValue(maxLen, dataDec, obj, dataElemItem);
		valueList.add(value);
		return valueList;

	}
}
