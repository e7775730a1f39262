/*
 * Supplies UTF_ENCODE as the source charset for every CharsetEncode conversion.
 */
package com.seltaza.starring.util.encode;

/**
 * 传入字符串视为 UTF-8 编码的数据，转为其他编码
 */
public class UtfEncode extends CharsetEncode {

	public UtfEncode() {
		super(UTF_ENCODE);
	}
}
