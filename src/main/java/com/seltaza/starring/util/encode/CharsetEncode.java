/*
 * Reinterprets a string as data in the source charset that each subclass fixes. trans() encodes
 * the string with source and decodes the bytes with the target charset. It returns null, empty or
 * same-charset input unchanged. toEbcd maps the source bytes through EBCDICCoder instead.
 */
package com.seltaza.starring.util.encode;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.util.StringTool;

import java.io.UnsupportedEncodingException;

/**
 * 把传入字符串视为某一字符集的数据：按该字符集取字节，再按目标字符集读出。
 * 目标为自身字符集时原样返回；toEbcd 把字节转为 EBCDIC 后按平台缺省字符集读出(与 EbcdEncode 读入方式相同)。
 * GbkEncode、IsoEncode、UtfEncode、GbEncode、Gb1Encode 由 EncodeFactory 按名称创建。
 */
abstract class CharsetEncode implements IEncodeUtil {

	private final String source;

	protected CharsetEncode(String source) {
		this.source = source;
	}

	private String trans(String data, String target) {
		// Null or empty input is returned unchanged, as in EbcdEncode.
		if (StringTool.isNullOrEmpty(data) || source.equals(target)) {
			return data;
		}
		try {
			// Example: with source GBK, "中" encodes to two bytes, which read as ISO-8859-1 become
			// two separate characters.
			return new String(data.getBytes(source), target);
		} catch (UnsupportedEncodingException e) {
			// The error carries the data and both charset names.
			throw new BaseException("10407", e, new Object[] { data, source, target });
		}
	}

	@Override
	public String toGbk(String data) {
		return trans(data, GBK_ENCODE);
	}

	@Override
	public String toIso(String data) {
		return trans(data, ISO_ENCODE);
	}

	@Override
	public String toUtf(String data) {
		return trans(data, UTF_ENCODE);
	}

	@Override
	public String toGB2312(String data) {
		return trans(data, GB_ENCODE);
	}

	@Override
	public String toGB18030(String data) {
		return trans(data, GB1_ENCODE);
	}

	@Override
	public String toEbcd(String data) {
		if (StringTool.isNullOrEmpty(data)) {
			return data;
		}
		try {
			// No charset is passed here, so the EBCDIC bytes are decoded with the platform default
			// charset.
			return new String(EBCDICCoder.ASCIIToEBCDIC(data.getBytes(source)));
		} catch (UnsupportedEncodingException e) {
			throw new BaseException("10407", e, new Object[] { data, source, EBCD_ENCODE });
		}
	}
}
