/*
 * Checks DateTool's parsing of version strings in yyyy/MM/dd HH:mm:ss form, and its conversion of
 * such strings to a digits-only form.
 */
package com.seltaza.starring.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltaza.starring.exception.BaseException;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class DateToolTest {

	/** 版本号 yyyy/MM/dd HH:mm:ss 解析为日期，比较新旧；非此格式抛出 10401 */
	@Test
	public void parseVersionDate() throws Exception {
		Date d = DateTool.parseStringToDate("2012/11/07 10:57:08");
		// The expected date comes from SimpleDateFormat in the default time zone, so both sides
		// read the text as local time; a value one second later compares as after.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2012-11-07 10:57:08"), d);
		assertTrue(d.before(DateTool.parseStringToDate("2012/11/07 10:57:09")));
		// 资源回收按 getCurDateTimeMil 记录的最后交易时间解析
		assertTrue(DateTool.parseStringToDate(DateTool.getCurDateTimeMil()).getTime() <= System.currentTimeMillis());
		try {
			// A dash-separated date does not match the format, so this call must throw; fail() is
			// reached only if it returns.
			DateTool.parseStringToDate("2012-11-07");
			fail();
		} catch (BaseException e) {
			assertEquals("10401", e.getErrorCode());
		}
		BaseException.clearErrRegInfo();
	}

	/** 版本号转为版本文件名；不合法的版本号得到空串 */
	@Test
	public void versionToFileName() {
		assertEquals("20121107105708", DateTool.dateStringFormat("yyyy/MM/dd HH:mm:ss", "2012/11/07 10:57:08"));
		// Month 13 and day 40 give an empty string, just as non-date text does, so out-of-range
		// fields are not rolled into a later date.
		assertEquals("", DateTool.dateStringFormat("yyyy/MM/dd HH:mm:ss", "2012/13/40 10:57:08"));
		assertEquals("", DateTool.dateStringFormat("yyyy/MM/dd HH:mm:ss", "V1.0"));
	}
}
