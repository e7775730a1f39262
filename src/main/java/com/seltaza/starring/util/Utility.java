/*
 * Fixed-width byte helpers for a string's bytes, hex text, filling an array and dropping one byte
 * value. Every method is static and keeps no state.
 */
package com.seltaza.starring.util;

/**
 * 字节数组工具
 */
public class Utility {

	/**
	 * 取字符串的字节(平台缺省字符集)，截断或在末尾补 0 到 len 个字节
	 */
	public static byte[] getBytes(String str, int len) {
		// A null str leaves len zero bytes. str.getBytes() uses the platform default charset, so
		// truncation may cut a multibyte character; for example, ("ab", 4) gives 61 62 00 00.
		byte[] ret = new byte[len];
		if (str != null) {
			byte[] src = str.getBytes();
			System.arraycopy(src, 0, ret, 0, Math.min(len, src.length));
		}
		return ret;
	}

	/**
	 * 字节数组转为大写十六进制文本，如 {0x1F, 0xA0} 得到 "1FA0"
	 */
	public static String byte2hex(byte[] buf) {
		StringBuilder sb = new StringBuilder(buf.length * 2);
		for (byte b : buf) {
			// The & 0xff stops sign extension, so (byte) 0xA0 gives "a0" and not "ffffffa0".
			String s = Integer.toHexString(b & 0xff);
			if (s.length() == 1) {
				sb.append('0');
			}
			sb.append(s);
		}
		return sb.toString().toUpperCase();
	}

	/**
	 * 用字符 c 填满字节数组
	 */
	public static void setByteArray(byte[] buf, char c) {
		// The cast keeps only the low 8 bits of c.
		java.util.Arrays.fill(buf, (byte) c);
	}

	/**
	 * 去掉字节数组中所有等于 b 的字节
	 */
	public static byte[] removeByte(byte[] buf, byte b) {
		int n = 0;
		byte[] tmp = new byte[buf.length];
		for (byte x : buf) {
			if (x != b) {
				tmp[n++] = x;
			}
		}
		byte[] ret = new byte[n];
		System.arraycopy(tmp, 0, ret, 0, n);
		return ret;
	}
}
