/*
 * Supplies GB_ENCODE as the source charset for every CharsetEncode conversion.
 */
package com.seltaza.starring.util.encode;

/**
 * 传入字符串视为 GB2312 编码的数据，转为其他编码
 */
public class GbEncode extends CharsetEncode {

	public GbEncode() {
		super(GB_ENCODE);
	}
}
