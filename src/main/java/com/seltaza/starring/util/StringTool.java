/*
 * Static string helpers, several of which also serve as expression functions. Most methods accept
 * a null string and return null, an empty result or a fixed value instead of throwing. The
 * `substr` overloads pass straight to `String.substring`, so null or out-of-range indices throw
 * there.
 */
package com.seltaza.starring.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 字符串工具<br>
 * 除平台代码直接调用外，trim、strcat、find、substr、length、lower、upper、mid、right、left、value、replace
 * 也是表达式函数(ExprUtil.FUNMAP)，由 ExprUtil.funCall 按参数类型反射查找，故参数使用基本类型 int。
 */
public class StringTool {

	/**
	 * Upper-case hex digits, indexed by a nibble value from 0 to 15.
	 */
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * @return str 为 null 或长度为 0 时为 true
	 */
	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 按原文替换 src 中所有的 oldStr；newStr 为 null 时按空串替换
	 * @return 替换后的字符串，src 或 oldStr 为空时原样返回
	 */
	public static String replace(String src, String oldStr, String newStr) {
		// An empty `oldStr` returns `src` unchanged; `String.replace` with "" would insert
		// `newStr` between every character.
		if (isNullOrEmpty(src) || isNullOrEmpty(oldStr)) {
			return src;
		}
		return src.replace(oldStr, newStr == null ? "" : newStr);
	}

	/**
	 * 按正则 regex 替换 src 中所有匹配部分
	 */
	public static String replaceAll(String src, String regex, String replacement) {
		if (src == null) {
			return null;
		}
		// The replacement follows regex rules, so "$" and "\" in it are special.
		return src.replaceAll(regex, replacement == null ? "" : replacement);
	}

	/**
	 * 按分隔串(原文，非正则)拆分字符串，空段不计入。例："a.b..c" 按 "." 得到 [a, b, c]
	 * @return 拆分结果，src 为 null 时为空数组
	 */
	public static String[] splitStr(String src, String separator) {
		if (src == null) {
			return new String[0];
		}
		if (isNullOrEmpty(separator)) {
			// With no separator, the whole text is one element, and an empty text yields none.
			return src.length() == 0 ? new String[0] : new String[] { src };
		}
		List<String> list = new ArrayList<String>();
		int begin = 0;
		int idx;
		while ((idx = src.indexOf(separator, begin)) >= 0) {
			// When idx equals begin, the segment is empty (leading or doubled separator), so
			// nothing is added.
			if (idx > begin) {
				list.add(src.substring(begin, idx));
			}
			// Skipping the full separator length handles multi-character separators: "a::b" with
			// "::" gives "a", then begin 3 leaves tail "b".
			begin = idx + separator.length();
		}
		// A trailing separator leaves begin equal to the length, so no empty last segment is
		// added.
		if (begin < src.length()) {
			list.add(src.substring(begin));
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * 取 begin(含) 到 end(不含) 的子串，同 String.substring
	 */
	public static String substr(String src, int begin, int end) {
		return src.substring(begin, end);
	}

	/**
	 * 取 begin(含) 到结尾的子串
	 */
	public static String substr(String src, int begin) {
		return src.substring(begin);
	}

	/**
	 * 去掉首尾空白，null 返回 null
	 */
	public static String trim(String src) {
		return src == null ? null : src.trim();
	}

	public static String StrtoUpperCase(String src) {
		return src == null ? null : src.toUpperCase();
	}

	public static String upper(String src) {
		return StrtoUpperCase(src);
	}

	public static String lower(String src) {
		return src == null ? null : src.toLowerCase();
	}

	/**
	 * 拼接字符串，null 按空串处理
	 */
	public static String strcat(String... strs) {
		StringBuilder sb = new StringBuilder();
		if (strs != null) {
			for (String s : strs) {
				if (s != null) {
					sb.append(s);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * @return sub 在 src 中第一次出现的位置(从 0 起)，没有时为 -1
	 */
	public static int find(String src, String sub) {
		if (src == null || sub == null) {
			return -1;
		}
		return src.indexOf(sub);
	}

	/**
	 * @return 字符串长度，null 为 0
	 */
	public static int length(String src) {
		return src == null ? 0 : src.length();
	}

	/**
	 * 从 start(从 0 起) 开始取 len 个字符，超出部分截止到结尾
	 */
	public static String mid(String src, int start, int len) {
		if (src == null) {
			return null;
		}
		// Clamps start into 0..length. mid("abcdef", 4, 10): b = 4, e = min(6, 14) = 6, giving
		// "ef". A negative start becomes 0 and a negative len gives "".
		int b = Math.max(0, Math.min(start, src.length()));
		int e = Math.max(b, Math.min(src.length(), b + Math.max(0, len)));
		return src.substring(b, e);
	}

	/**
	 * 取左边 len 个字符
	 */
	public static String left(String src, int len) {
		return mid(src, 0, len);
	}

	/**
	 * 取右边 len 个字符
	 */
	public static String right(String src, int len) {
		if (src == null) {
			return null;
		}
		// right("abc", 5) clamps n to 3 and returns "abc"; a negative len gives "".
		int n = Math.max(0, Math.min(len, src.length()));
		return src.substring(src.length() - n);
	}

	/**
	 * 转为字符串，null 为 "null"
	 */
	public static String value(Object obj) {
		return String.valueOf(obj);
	}

	public static String value(boolean b) {
		return String.valueOf(b);
	}

	public static String value(int i) {
		return String.valueOf(i);
	}

	public static String value(long l) {
		return String.valueOf(l);
	}

	public static String value(double d) {
		return String.valueOf(d);
	}

	/**
	 * 将十六进制文本转为字节后按 charsetName 解码。例：("3132", "ISO-8859-1") 得到 "12"
	 * @param hex 十六进制文本，长度须为偶数
	 */
	public static String decode(String hex, String charsetName) throws UnsupportedEncodingException {
		if (hex == null) {
			return null;
		}
		// The length is halved with truncation, so an odd final character is ignored: "313"
		// decodes one byte.
		byte[] buf = new byte[hex.length() / 2];
		for (int i = 0; i < buf.length; i++) {
			// `Character.digit` accepts both letter cases and returns -1 for non-hex characters.
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("not a hex string: " + hex);
			}
			// Packs two nibbles into one byte: "3A" gives 3 * 16 + 10 = 58.
			buf[i] = (byte) ((hi << 4) | lo);
		}
		return new String(buf, charsetName);
	}

	/**
	 * 用密钥对字符串逐字符异或(密钥循环使用)
	 * @param key 密钥，为空时原样返回
	 * @param src 原字符串
	 */
	public static String addSecret(String key, String src) {
		if (isNullOrEmpty(key) || src == null) {
			return src;
		}
		char[] chars = src.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// The key repeats by index modulo its length. XOR twice with the same key restores the
			// text, so one call encodes and a second decodes.
			chars[i] = (char) (chars[i] ^ key.charAt(i % key.length()));
		}
		return new String(chars);
	}

	/**
	 * 字符串按 UTF-8 编码后转为大写十六进制文本
	 */
	public static String toHexString(String src) {
		if (src == null) {
			return null;
		}
		byte[] bytes = src.getBytes(StandardCharsets.UTF_8);
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking with 0x0f removes sign extension: byte 0xE4 is -28, >> 4 gives -2, and &
			// 0x0f gives 14, written as 'E'.
			sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
		}
		return sb.toString();
	}
}
