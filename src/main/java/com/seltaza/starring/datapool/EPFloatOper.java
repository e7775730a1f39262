/*
 * Validates float values for data items. Only Float is accepted, with no BigDecimal conversion as
 * in the double checker. The value goes through the inherited two-argument round, and the length
 * of its Float.toString text is compared with maxLen.
 */
package com.seltaza.starring.datapool;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.struct.dataelem.DataElemItem;

/**
 * @ClassName: EPFloatOper
 * @Description: 单精度操作
 * 问题描述：程序里输出double类型的变量时，通常使用system.
 *               out.println（val,Val为double）；得到的结果可能是
 *               10.000000000002或者8.99999999999或者
 *               0.00000002的;此类问题是由double型计算产生的：在不同计算机中，
 *               对同一浮点运算结果的取舍可能是不同的（误差本身就是客观存在的） 
 * 
 */
public class EPFloatOper extends EPDataOper {
	public Object checkValue(int maxLen, int dataDec, Object obj,DataElemItem dataElemItem) {
		if (null == obj)
			return null;
		if (!(obj instanceof Float)) {
			throw new BaseException("10126", new Object[] { dataElemItem.getItemName(),obj.getClass().getName() });
		}
		float ft = round(((Float) obj).floatValue(), dataDec);
		// Float.toString always keeps a fraction part, so 3f counts as "3.0" (length 3). Large or
		// tiny values use exponent form such as "1.0E10".
		int len = Float.valueOf(ft).toString().length();
		if (len > maxLen)
			throw new BaseException("10120", new Object[] {  dataElemItem.getItemName()
					,Float.valueOf(ft).toString(), Integer.valueOf(len),Integer.valueOf(maxLen) });

		return Float.valueOf(ft);
	}

	/**
	 * Runs sample values through the inherited round and discards the results.
	 */
	public static void main(String[] args) {
		EPFloatOper op = new EPFloatOper();
		float value = op.round(10.11f, 2);
		value = op.round(10.13f, 2);
		value = op.round(10.116f, 2);
	}

}
