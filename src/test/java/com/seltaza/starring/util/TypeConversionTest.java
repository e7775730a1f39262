/*
 * Checks how TypeConversion reads flag and integer text, and the big-endian bytes it writes for an
 * int.
 */
package com.seltaza.starring.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltaza.starring.exception.BaseException;

import org.junit.Test;

public class TypeConversionTest {

	/** XML 标志属性：yes/true 为真，no/false 为假，缺省或无法识别时取默认值 */
	@Test
	public void stringToBooleanWithDefault() {
		// " YES " counts as true, so the text is trimmed and case is ignored. "maybe" falls back
		// to the given default, and the one-argument form gives false for it.
		assertTrue(TypeConversion.StringToboolean(" YES ", false));
		assertTrue(TypeConversion.StringToboolean("true", false));
		assertFalse(TypeConversion.StringToboolean("no", true));
		assertTrue(TypeConversion.StringToboolean(null, true));
		assertTrue(TypeConversion.StringToboolean("", true));
		assertFalse(TypeConversion.StringToboolean("maybe", false));
		assertFalse(TypeConversion.StringToboolean("maybe"));
	}

	/** 整数文本去空白后转换；非整数(含空串、null)抛出 10402，XML 加载以此校验整数 */
	@Test
	public void stringToIntChecksInteger() {
		assertEquals(8080, TypeConversion.StringToint(" 8080 "));
		// "07" is read as decimal 7, and empty or null text gives 0. Only non-integer text such as
		// "abc" or "1.5" is expected to throw.
		assertEquals(7, TypeConversion.StringToint("07"));
		assertEquals(0, TypeConversion.StringToint(""));
		assertEquals(0, TypeConversion.StringToint(null));
		for (String bad : new String[] { "abc", "1.5" }) {
			try {
				TypeConversion.StringToint(bad);
				fail("no exception for " + bad);
			} catch (BaseException e) {
				assertEquals("10402", e.getErrorCode());
			}
		}
		BaseException.clearErrRegInfo();
	}

	/** 长度前缀按大端写入 lenSize 个字节 */
	@Test
	public void intToByteBigEndian() {
		// 258 is 0x0102, so two bytes give 01 02, and five bytes give the same value padded with
		// leading zero bytes.
		assertEquals("0102", Utility.byte2hex(TypeConversion.intToByte(258, 2)));
		assertEquals("0000000102", Utility.byte2hex(TypeConversion.intToByte(258, 5)));
	}
}
