package com.seltaza.starring.util.encode;

/**
 * 中文字符与 \\uXXXX 转义形式之间的转换
 */
public class UTF2GBK {

	/**
	 * 把非 ASCII 字符转为 \\uXXXX 转义，ASCII 字符不变。例："中a" 得到 "\\u4e2da"
	 */
	public static String GBK2Unicode(String str) {
		if (str == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c < 0x80) {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int k = hex.length(); k < 4; k++) {
					sb.append('0');
				}
				sb.append(hex);
			}
		}
		return sb.toString();
	}

	/**
	 * 把 \\uXXXX 转义还原为字符，其他内容不变
	 */
	public static String Unicode2GBK(String str) {
		if (str == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < str.length()) {
			if (str.startsWith("\\u", i) && i + 6 <= str.length() && isHex(str, i + 2, i + 6)) {
				sb.append((char) Integer.parseInt(str.substring(i + 2, i + 6), 16));
				i += 6;
			} else {
				sb.append(str.charAt(i++));
			}
		}
		return sb.toString();
	}

	/**
	 * 同 Unicode2GBK，并还原 \\t \\r \\n \\f 及 \\\\ 转义(属性文件的写法)
	 */
	public static String unicodeToUtf8(String str) {
		if (str == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < str.length()) {
			char c = str.charAt(i);
			if (c == '\\' && i + 1 < str.length()) {
				char n = str.charAt(i + 1);
				if (n == 'u' && i + 6 <= str.length() && isHex(str, i + 2, i + 6)) {
					sb.append((char) Integer.parseInt(str.substring(i + 2, i + 6), 16));
					i += 6;
					continue;
				}
				switch (n) {
				case 't': sb.append('\t'); i += 2; continue;
				case 'r': sb.append('\r'); i += 2; continue;
				case 'n': sb.append('\n'); i += 2; continue;
				case 'f': sb.append('\f'); i += 2; continue;
				case '\\': sb.append('\\'); i += 2; continue;
				default: break;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	private static boolean isHex(String s, int begin, int end) {
		for (int i = begin; i < end; i++) {
			if (Character.digit(s.charAt(i), 16) < 0) {
				return false;
			}
		}
		return true;
	}
}
