/*
 * Translates bytes between EBCDIC code page IBM037 and single-byte ASCII/ISO-8859-1 using two
 * tables. The tables are built once at class load from the JDK charset. Each conversion returns a
 * new array of the same length.
 */
package com.seltaza.starring.util.encode;

import java.nio.charset.Charset;

/**
 * 单字节 EBCDIC(IBM037，美国/加拿大代码页) 与 ASCII/ISO-8859-1 字节之间的转换<br>
 * 对照表由 JDK 的 IBM037 字符集生成；无对应字符的字节转为 '?'。
 */
public class EBCDICCoder {

	private static final byte[] E2A = new byte[256];
	private static final byte[] A2E = new byte[256];

	static {
		Charset ebcdic = Charset.forName("IBM037");
		java.util.Arrays.fill(A2E, (byte) 0x6F); // EBCDIC '?'
		// Each EBCDIC byte is decoded on its own. A char above 0xFF cannot fit in a byte, so it
		// maps to '?'. Slots in A2E that no EBCDIC byte reaches keep the default fill.
		for (int i = 0; i < 256; i++) {
			char c = new String(new byte[] { (byte) i }, ebcdic).charAt(0);
			if (c <= 0xFF) {
				E2A[i] = (byte) c;
				A2E[c] = (byte) i;
			} else {
				E2A[i] = (byte) '?';
			}
		}
	}

	/**
	 * EBCDIC 字节转为 ASCII 字节，返回新数组
	 */
	public static byte[] EBCDICToASCII(byte[] ebcdic) {
		byte[] ret = new byte[ebcdic.length];
		for (int i = 0; i < ebcdic.length; i++) {
			// The & 0xff turns negative bytes into indexes 128 to 255.
			ret[i] = E2A[ebcdic[i] & 0xff];
		}
		return ret;
	}

	/**
	 * ASCII 字节转为 EBCDIC 字节，返回新数组
	 */
	public static byte[] ASCIIToEBCDIC(byte[] ascii) {
		byte[] ret = new byte[ascii.length];
		for (int i = 0; i < ascii.length; i++) {
			ret[i] = A2E[ascii[i] & 0xff];
		}
		return ret;
	}
}
