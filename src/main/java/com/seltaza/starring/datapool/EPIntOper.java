/*
 * Validates int values. BigDecimal and Long inputs are narrowed to Integer first, and other
 * non-Integer types raise 10126. The decimal text, sign included, must not exceed maxLen; dataDec
 * is ignored.
 */
package com.seltaza.starring.datapool;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.struct.dataelem.DataElemItem;

import java.math.BigDecimal;

public class EPIntOper extends EPDataOper {
	public Object checkValue(int maxLen, int dataDec, Object obj,
			DataElemItem dataElemItem) {
		if (null == obj)
			return null;
		if (obj instanceof BigDecimal) {
			// intValue narrows without checking range. A BigDecimal loses its fraction; a Long
			// outside the int range is rejected.
			obj = Integer.valueOf(((BigDecimal) obj).intValue());
		} else if (obj instanceof Long) {
			// A Long fits only if narrowing and widening back give the same number. 3000000000
			// narrows to -1294967296, so it raises 10120.
			if (((Long) obj).intValue() != ((Long) obj).longValue())
				throw new BaseException("10120", new Object[] {
						dataElemItem.getItemName(), obj.toString() });
			obj = Integer.valueOf(((Long) obj).intValue());
		} else if (!(obj instanceof Integer))
			throw new BaseException("10126", new Object[] {
					dataElemItem.getItemName(), obj.getClass().getName() });
		// The minus sign counts, so -12345 has length 6 and fails when maxLen is 5.
		int len = ((Integer) obj).toString().length();
		if (len > maxLen)
			throw new BaseException("10120", new Object[] {
					dataElemItem.getItemName(), ((Integer) obj).toString(),
					Integer.valueOf(len), Integer.valueOf(maxLen) });
		return obj;
	}
}
