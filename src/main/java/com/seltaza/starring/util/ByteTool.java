/*
 * Writes primitive integers as big-endian byte arrays, most significant byte first; each cast
 * keeps only the low eight bits of its shift.
 */
package com.seltaza.starring.util;

/**
 * 数值转为大端(网络字节序)字节数组
 */
public class ByteTool {

	public static byte[] shortToBytes(short s) {
		return new byte[] { (byte) (s >> 8), (byte) s };
	}

	public static byte[] intToBytes(int i) {
		return new byte[] { (byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i };
	}

	public static byte[] longToBytes(long l) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			// For i = 0 the shift is 56, giving the top byte; b[7] gets the lowest.
			b[i] = (byte) (l >> (8 * (7 - i)));
		}
		return b;
	}
}
