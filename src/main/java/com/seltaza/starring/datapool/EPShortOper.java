/*
 * Validates short values. Null returns null, and types other than Short raise 10126 with no
 * conversion. The decimal text, minus sign included, must not exceed maxLen, e.g. -32768 has
 * length 6.
 */
package com.seltaza.starring.datapool;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.struct.dataelem.DataElemItem;

public class EPShortOper extends EPDataOper {
	@Override
	public Object checkValue(int maxLen, int dataDec, Object obj,
			DataElemItem dataElemItem) {
		if (null == obj)
			return null;
		if (!(obj instanceof Short))
			throw new BaseException("10126", new Object[] {
					dataElemItem.getItemName(), obj.getClass().getName() });
		int len = ((Short) obj).toString().length();
		if (len > maxLen)
			throw new BaseException("10120", new Object[] {
					 dataElemItem.getItemName(), ((Short) obj).toString(),
					Integer.valueOf(len), Integer.valueOf(maxLen) });
		return obj;
	}
}
