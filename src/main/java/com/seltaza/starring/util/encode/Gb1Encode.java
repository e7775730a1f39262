/*
 * Supplies GB1_ENCODE as the source charset for every CharsetEncode conversion.
 */
package com.seltaza.starring.util.encode;

/**
 * 传入字符串视为 GB18030 编码的数据，转为其他编码
 */
public class Gb1Encode extends CharsetEncode {

	public Gb1Encode() {
		super(GB1_ENCODE);
	}
}
