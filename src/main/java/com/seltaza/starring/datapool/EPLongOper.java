/*
 * Validates long values. A BigDecimal is narrowed with longValue, dropping any fraction, and other
 * non-Long types raise 10126. The decimal text, sign included, must fit in maxLen characters.
 */
package com.seltaza.starring.datapool;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.struct.dataelem.DataElemItem;

import java.math.BigDecimal;

public class EPLongOper extends EPDataOper {
	public Object checkValue(int maxLen, int dataDec, Object obj,
			DataElemItem dataElemItem) {
		if (null == obj)
			return null;
		if (obj instanceof BigDecimal) {
			obj = Long.valueOf(((BigDecimal) obj).longValue());
		} else if (!(obj instanceof Long))
			throw new BaseException("10126", new Object[] {
					dataElemItem.getItemName(), obj.getClass().getName() });
		// For example, -1234567890 has length 11.
		int len = ((Long) obj).toString().length();
		if (len > maxLen)
			throw new BaseException("10120", new Object[] {
					 dataElemItem.getItemName(), ((Long) obj).toString(),
					Integer.valueOf(len), Integer.valueOf(maxLen) });
		return obj;
	}
}
