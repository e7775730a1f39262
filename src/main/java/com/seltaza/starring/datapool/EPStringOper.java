/*
 * Turns a value into a String before checking its length. Timestamps become yyyyMMddHHmmss text,
 * java.sql.Date values become yyyyMMdd text, oracle.sql.CLOB values become their full content, and
 * Strings pass as they are. Any other type, including a plain java.util.Date, raises 10126, and
 * the text length is then compared with maxLen.
 */
package com.seltaza.starring.datapool;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.struct.dataelem.DataElemItem;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import oracle.sql.CLOB;

public class EPStringOper extends EPDataOper {
	@Override
	public Object checkValue(int maxLen, int dataDec, Object obj, DataElemItem dataElemItem) {
		if (null == obj)
			return null;
		// 转换时间类型
		if (obj instanceof Timestamp) {
			// A new formatter is created per call, so no formatter state is shared between calls.
			// A four-digit year gives 14 characters, so maxLen below 14 rejects such a Timestamp.
			DateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			try {
				obj = sdf.format((Timestamp) obj);
			} catch (Exception e) {
				throw new BaseException("10126", e, new Object[] { dataElemItem.getItemName(),obj.getClass().getName() });
			}
		} else if (obj instanceof Date) {
			DateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			try {
				obj = sdf.format((Date) obj);
			} catch (Exception e) {
				throw new BaseException("10126", e, new Object[] { dataElemItem.getItemName(),obj.getClass().getName() });
			}
		} else if (obj instanceof CLOB) {
			CLOB clob = (CLOB) obj;
			try {
				// CLOB positions start at 1, so this reads from the first character over the whole
				// length, cast to int.
				obj = clob.getSubString(1L, (int) clob.length());
			} catch (SQLException e) {
				throw new BaseException("10126", e, new Object[] {
						dataElemItem.getItemName(), obj.getClass().getName() });
			}
		} else if (!(obj instanceof String)) {
			throw new BaseException("10126", new Object[] {
					dataElemItem.getItemName(), obj.getClass().getName() });
		}
		// Counts UTF-16 chars, not bytes.
		int len = ((String) obj).length();
		if (len > maxLen)
			throw new BaseException("10120", new Object[] {
					dataElemItem.getItemName(), (String) obj, Integer.valueOf(len),
					Integer.valueOf(maxLen) });
		return obj;
	}
}
