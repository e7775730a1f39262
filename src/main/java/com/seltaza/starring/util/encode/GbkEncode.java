/*
 * Supplies GBK_ENCODE as the source charset for every CharsetEncode conversion.
 */
package com.seltaza.starring.util.encode;

/**
 * 传入字符串视为 GBK 编码的数据，转为其他编码
 */
public class GbkEncode extends CharsetEncode {

	public GbkEncode() {
		super(GBK_ENCODE);
	}
}
