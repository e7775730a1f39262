package com.seltaza.starring.esb.drq.util;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.util.StringTool;

public class DRQFormatOper {
	
	/**
	 * Only adj 3 is handled: leading fill bytes are stripped. Any other adj returns null.
	 */
	public static byte[] decodingByFixLength(byte[] dataBuffer,
			String fill, int adj) throws BaseException {
		byte[] data = null;

		// 填充符(初始时为0x00)
		byte fillFlag = 0x00;
		if (!StringTool.isNullOrEmpty(fill)) {
			try {
				// Fill is read as hex and cast to a byte, so "20" gives 0x20 and "1FF" keeps its
				// low byte 0xFF.
				fillFlag = (byte) Integer.parseInt(fill, 16);
			} catch (Exception e) {
				throw new BaseException("10004", new Object[] { "ItemFill",
						fill });
			}
		}

		switch (adj) {
		case 3:
			// 左调整,在数据最左侧去除填充符
			int start = 0;
			for (start = 0; start < dataBuffer.length; start++) {
				if (dataBuffer[start] != fillFlag) {
					break;
				}
			}
			// A buffer made only of fill bytes gives an empty array.
			int length = dataBuffer.length - start;
			data = new byte[length];
			System.arraycopy(dataBuffer, start, data, 0, length);
			break;
		}// end switch
		
		return data;
	}
	

	/**
	 * 依据长度将指定对象按照类型转换为字符串
	 * 
	 * @param strValue 参与 format 的参数
	 * @param type 对象格式
	 * @param len 期望长度
	 * @return 格式化后的字符串
	 * 
	 */
	public static String packItem(Object strValue, String type, int len) {
		// 空指针处理
		if (strValue == null) {
			strValue = "";
		}// end if
		// Builds a pattern such as "%1$10s" for len 10 and type "s". A negative len
		// left-justifies.
		return String.format("%1$" + len + type,
				new Object[] { strValue });
	}

	/**
	 * 从缓冲区指定位置读取指定长度的数据
	 */
	public static byte[] read(byte[] buffer, int start, int counter) {
		// Negative counter gives null and zero gives an empty array. A range past the buffer end
		// throws from arraycopy.
		if (counter < 0) {
			return null;
		}// end if

		if (counter == 0) {
			return new byte[0];
		}// end if

		byte[] data = new byte[counter];
		System.arraycopy(buffer, start, data, 0, counter);

		return data;
	}

	/**
	 * Encodes the given string using the hexadecimal string
	 * representation.
	 *
	 * @param param
	 *            数据
	 * @return 十六进制字符串
	 */
	public static String encode(String param) {
		String DIGITS = "0123456789ABCDEF";
		// Uses the platform default charset. Each byte becomes two lowercase hex digits, e.g. "A"
		// gives "41".
		byte[] data = param.getBytes();
		StringBuilder buf = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			buf.append(DIGITS.charAt((data[i] & 0xF0) >> 4));
			buf.append(DIGITS.charAt((data[i] & 0x0F) >> 0));
		}

		return buf.toString().toLowerCase();
	}
	
	
	

}
