/*
 * Validates a Boolean item's value: null becomes false, a non-Boolean raises 10126 naming the item
 * and the value's class, and a Boolean is returned as is.
 */
package com.seltaza.starring.datapool;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.struct.dataelem.DataElemItem;

/**
 * 
 * Boolean型操作类
 * 3、类型校检：Boolean类型
 */
public class EPBooleanOper extends EPDataOper {

	@Override
	public Object checkValue(int maxLen, int dataDec, Object obj,DataElemItem dataElemItem)  {
		
		 
		if(null == obj){
			return false;
		}
		
		if (!(obj instanceof Boolean)) {
			throw new BaseException("10126", 
					new Object[] {dataElemItem.getItemName(), obj.getClass().getName() });
		}
		return obj;
	}

}
