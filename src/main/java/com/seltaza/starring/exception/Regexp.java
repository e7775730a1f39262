package com.seltaza.starring.exception;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串的正则替换与截取
 */
public class Regexp {

	/**
	 * 将 src 中所有匹配正则 regex 的部分替换为 replacement(按原文替换，不解析 $ 与 \)
	 * @return 替换后的字符串，src 为 null 时返回 null
	 */
	public static String replace(String src, String regex, String replacement) {
		if (src == null || regex == null) {
			return src;
		}
		return Pattern.compile(regex).matcher(src)
				.replaceAll(Matcher.quoteReplacement(replacement == null ? "" : replacement));
	}

	/**
	 * 取 src 中第一个 begin 之后、其后第一个 end 之前的文本
	 * 例：("a=\"10000\";", "\"", "\"") 得到 10000
	 * @return 截取的文本，找不到分隔符时返回空串
	 */
	public static String getBetweenSeparatorString(String src, String begin, String end) {
		if (src == null || begin == null || end == null) {
			return "";
		}
		int b = src.indexOf(begin);
		if (b < 0) {
			return "";
		}
		b += begin.length();
		int e = src.indexOf(end, b);
		if (e < 0) {
			return "";
		}
		return src.substring(b, e);
	}
}
