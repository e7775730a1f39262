/*
 * Implements IEncodeUtil for EBCDIC input. Each to* conversion takes the string's bytes in the
 * platform default charset, maps them through EBCDICCoder.EBCDICToASCII, and decodes the result
 * with the named target charset. Null or empty input comes back unchanged, and toEbcd returns its
 * argument as is. An unsupported charset raises BaseException 10407 with the data, this class's
 * ENCODE label and the target charset.
 */
package com.seltaza.starring.util.encode;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.util.StringTool;

import java.io.UnsupportedEncodingException;

public class EbcdEncode implements IEncodeUtil {
	/**
	 * Used only as the source-format argument of error 10407, never as a charset name.
	 */
	private static final String ENCODE = "DECBIC";

	@Override
	public String toGbk(String data) {
		if (StringTool.isNullOrEmpty(data)) {
			return data;
		}
		String newstring = null;
		try {
			// data.getBytes() uses the platform default charset, so the bytes handed to
			// EBCDICToASCII vary with it.
			newstring = new String(EBCDICCoder.EBCDICToASCII(data.getBytes()),
					GBK_ENCODE);			
		} catch (UnsupportedEncodingException e) {
			throw new BaseException("10407", e, new Object[]{data, ENCODE, GBK_ENCODE});
		}
		return newstring;
	}

	@Override
	public String toIso(String data) {
		if (StringTool.isNullOrEmpty(data)) {
			return data;
		}
		String newstring = null;
		try {
			newstring = new String(EBCDICCoder.EBCDICToASCII(data.getBytes()),
					ISO_ENCODE);
		} catch (UnsupportedEncodingException e) {
			throw new BaseException("10407", e, new Object[]{data, ENCODE, ISO_ENCODE});
		}
		return newstring;
	}

	@Override
	public String toUtf(String data) {
		if (StringTool.isNullOrEmpty(data)) {
			return data;
		}
		String newstring = null;
		try {
			newstring = new String(EBCDICCoder.EBCDICToASCII(data.getBytes()),
					UTF_ENCODE);
		} catch (UnsupportedEncodingException e) {
			throw new BaseException("10407", e, new Object[]{data, ENCODE, UTF_ENCODE});
		}
		return newstring;
	}

	@Override
	public String toGB2312(String data) {
		if (StringTool.isNullOrEmpty(data)) {
			return data;
		}
		String newstring = null;
		try {
			newstring = new String(EBCDICCoder.EBCDICToASCII(data.getBytes()),
					GB_ENCODE);
		} catch (UnsupportedEncodingException e) {
			throw new BaseException("10407", e, new Object[]{data, ENCODE, GB_ENCODE});
		}
		return newstring;
	}

	@Override
	public String toEbcd(String data) {

		// Input is taken as already EBCDIC, so nothing is converted.
		return data;
	}

	@Override
	public String toGB18030(String data) {
		if (StringTool.isNullOrEmpty(data)) {
			return data;
		}
		String newstring = null;
		try {
			newstring = new String(EBCDICCoder.EBCDICToASCII(data.getBytes()),
					GB1_ENCODE);
		} catch (UnsupportedEncodingException e) {
			throw new BaseException("10407", e, new Object[]{data, ENCODE, GB1_ENCODE});
		}
		return newstring;
	}

}
