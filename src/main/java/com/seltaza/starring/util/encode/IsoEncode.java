/*
 * Supplies ISO_ENCODE as the source charset for every CharsetEncode conversion.
 */
package com.seltaza.starring.util.encode;

/**
 * 传入字符串视为 ISO-8859-1 编码的数据，转为其他编码
 */
public class IsoEncode extends CharsetEncode {

	public IsoEncode() {
		super(ISO_ENCODE);
	}
}
