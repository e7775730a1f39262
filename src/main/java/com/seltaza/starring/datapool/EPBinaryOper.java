/*
 * Accepts any value unchanged, returning null for null; maxLen, dataDec and the item are not
 * consulted.
 */
package com.seltaza.starring.datapool;

import com.seltaza.starring.struct.dataelem.DataElemItem;

/**
 * 
 * 二进制型操作类
 */
public class EPBinaryOper extends EPDataOper {

	@Override
	public Object checkValue(int maxLen, int dataDec, Object obj,
			DataElemItem dataElemItem) {
		
		if(null==obj){
			return null;
		}

		return obj;
	}

}
