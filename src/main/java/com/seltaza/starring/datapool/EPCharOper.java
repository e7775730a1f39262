/*
 * Validates a value for a char-array data item. Null passes through as null, any type other than
 * char[] raises 10126, and an array longer than maxLen raises 10120. dataDec is ignored.
 */
package com.seltaza.starring.datapool;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.struct.dataelem.DataElemItem;

public class EPCharOper extends EPDataOper {
	@Override
	public Object checkValue(int maxLen, int dataDec, Object obj,
			DataElemItem dataElemItem) {
		if (null == obj)
			return null;
		if (!(obj instanceof char[])) 
			throw new BaseException("10126", new Object[] {
					dataElemItem.getItemName(),obj.getClass().getName() });
		char[] elementValue = (char[]) obj;
		if (elementValue.length > maxLen)
			throw new BaseException("10120", new Object[] {
					dataElemItem.getItemName(), obj, Integer.valueOf(elementValue.length),
					Integer.valueOf(maxLen) });
		return obj;
	}
}
