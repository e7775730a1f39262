/*
 * Pass-through checker: returns whatever it receives, null included, with no type or length check.
 */
package com.seltaza.starring.datapool;

import com.seltaza.starring.struct.dataelem.DataElemItem;

public class EPObjectOper extends EPDataOper {
	public Object checkValue(int maxLen, int dataDec, Object obj,
			DataElemItem dataElemItem) {
		return obj;
	}
}
