/*
 * Parses trimmed text into primitives, wrapping any runtime failure from the JDK parsers into
 * `BaseException` with the text and target type. Booleans use a fixed word list with a fallback
 * value, and `intToByte` writes big-endian bytes of a chosen width.
 */
package com.seltaza.starring.util;

import com.seltaza.starring.exception.BaseException;

/**
 * 类型转换工具<br>
 * 数值转换前去掉首尾空白；文本不是合法数值(含 null、空串)时抛出 BaseException 10402。
 */
public class TypeConversion {

	private static final String ERR = "10402";

	/**
	 * 缺省(空)的可选数值取 0；其余非整数文本抛出 10402
	 */
	public static int StringToint(String str) {
		// Only the int conversion maps null or blank text to 0; the long, short, float and double
		// conversions throw for it.
		if (str == null || str.trim().length() == 0) {
			return 0;
		}
		try {
			return Integer.parseInt(str.trim());
		} catch (RuntimeException e) {
			throw new BaseException(ERR, e, new Object[] { str, "int" });
		}
	}

	public static long StringTolong(String str) {
		// For null input, `trim` throws `NullPointerException`, which this catch also reports as
		// 10402.
		try {
			return Long.parseLong(str.trim());
		} catch (RuntimeException e) {
			throw new BaseException(ERR, e, new Object[] { str, "long" });
		}
	}

	public static short StringToshort(String str) {
		// Out-of-range text such as "40000" fails `parseShort` and becomes 10402.
		try {
			return Short.parseShort(str.trim());
		} catch (RuntimeException e) {
			throw new BaseException(ERR, e, new Object[] { str, "short" });
		}
	}

	public static float StringTofloat(String str) {
		// `Float.parseFloat` also accepts forms such as "1e3", "NaN" and "1.5f".
		try {
			return Float.parseFloat(str.trim());
		} catch (RuntimeException e) {
			throw new BaseException(ERR, e, new Object[] { str, "float" });
		}
	}

	public static double StringTodouble(String str) {
		try {
			return Double.parseDouble(str.trim());
		} catch (RuntimeException e) {
			throw new BaseException(ERR, e, new Object[] { str, "double" });
		}
	}

	/**
	 * 文本转布尔值：true/yes/y/1 为 true，false/no/n/0 为 false(不区分大小写，去首尾空白)，
	 * 其他文本、null 或空串取 defaultValue
	 */
	public static boolean StringToboolean(String str, boolean defaultValue) {
		if (str == null) {
			return defaultValue;
		}
		String s = str.trim();
		// "1" and "0" are compared exactly, so "01" falls through to the default.
		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y") || s.equals("1")) {
			return true;
		}
		if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equalsIgnoreCase("n") || s.equals("0")) {
			return false;
		}
		return defaultValue;
	}

	/**
	 * 同 StringToboolean(str, false)
	 */
	public static boolean StringToboolean(String str) {
		return StringToboolean(str, false);
	}

	public static String intToString(int i) {
		return String.valueOf(i);
	}

	/**
	 * 整数转为 len 字节的大端(网络字节序)字节数组，超出 4 字节的高位补 0(负数补 0xFF)，
	 * 不足 4 字节时只保留低位。例：(258, 2) 得到 {0x01, 0x02}
	 */
	public static byte[] intToByte(int value, int len) {
		byte[] buf = new byte[len];
		for (int i = 0; i < len; i++) {
			// Counts the shift from the low end: (258, 5) gives shifts 32, 24, 16, 8, 0, so the
			// bytes are 00 00 00 01 02.
			int shift = 8 * (len - 1 - i);
			// Java masks int shift counts to 5 bits, so value >>> 32 would equal value; shifts of
			// 32 or more therefore take the explicit fill byte instead.
			buf[i] = (shift >= 32) ? (byte) (value < 0 ? 0xFF : 0) : (byte) (value >>> shift);
		}
		return buf;
	}
}
