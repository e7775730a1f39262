/*
 * Builds a readable trace of one message build or parse in the inherited currentBuffer and writes
 * it to fmt.log in writeFmtLog. Nothing is recorded unless PACK logging is on, and in production
 * mode bitmap and item lines are skipped. Callers add bitmap and field lines, wrap nested
 * sub-formats in matching inSub and outSub calls, and then write. depth and lineNo form a stack of
 * per-level line counters that itemFmtLog numbers its lines from.
 */
package com.seltaza.starring.log;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.datapool.DSTOper;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.datadict.DataDict;
import com.seltaza.starring.util.DateTool;
import com.seltaza.starring.util.StringTool;

import java.util.ArrayList;
import java.util.List;

/**
 * format日志管理
 */
public class FmtLog extends TrcLog {
	public static final int BUILD = 1;
	public static final int PARSE = 2;

	// 日志缩进格式深度
	private int depth = 0;
	// 每层缩进下当前日志行数（行号）
	private List<Integer> lineNo = new ArrayList<Integer>();
	// 表述格式日志的格式化模板
	private static final String FORMAT_TEMPLATE = "SERVICE[%s] %s[%s]" + SysDef.LINE_SP;
	/**
	 * Item columns: per-level line number, element name, field index, description padded to 10,
	 * value length, then the value; FLOAT and DOUBLE show five decimals.
	 */
	private static final String ITEM_ITEMPLATE_SHORT = "%-2d\t%s[%d]\t[%-10s]\tSHORT(%d):[%d]" + SysDef.LINE_SP;
	private static final String ITEM_ITEMPLATE_INT = "%-2d\t%s[%d]\t[%-10s]\tINT(%d):[%d]" + SysDef.LINE_SP;
	private static final String ITEM_ITEMPLATE_LONG = "%-2d\t%s[%d]\t[%-10s]\tLONG(%d):[%d]" + SysDef.LINE_SP;
	private static final String ITEM_ITEMPLATE_FLOAT = "%-2d\t%s[%d]\t[%-10s]\tFLOAT(%d):[%.5f]" + SysDef.LINE_SP;
	private static final String ITEM_ITEMPLATE_DOUBLE = "%-2d\t%s[%d]\t[%-10s]\tDOUBLE(%d):[%.5f]" + SysDef.LINE_SP;
	private static final String ITEM_ITEMPLATE_STRING = "%-2d\t%s[%d]\t[%-10s]\tSTRING(%d):[%s]" + SysDef.LINE_SP;
	private static final String ITEM_ITEMPLATE_BOOLEAN = "%-2d\t%s[%d]\t[%-10s]\tBOOLEAN(%d):[%s]" + SysDef.LINE_SP;
	// 子格式日志模板
	private static final String ITEM_ITEMPLATE_SUBMAT = "\t%s%s[%d]" + SysDef.LINE_SP;
	// 表述hex格式日志的格式化模板
	private static final String ITEM_ITEMPLATE_HEX = "%-2d\t%s[%d]\t[%-10s]\tHEX:(%d):[";
	private static final String ITEM_ASCII = "    \t\t\t\tSTRING:(%d):[%s]" + SysDef.LINE_SP;
	// 表述位图标签固定字符串
	private static final String BITMAP = "\tBITMAP:";
	// 位图字符串足位格式
	private static final String BITMAP_FORMAT = "00000000";

	private boolean isPrintLog = false;

	private String formatName = "";

	/**
	 * 格式日志管理构造函数
	 * @param type			格式日志类型(报文构建\报文解析)
	 * @param serviceName	服务编号
	 * @param formatName	格式节点标识
	 */
	public FmtLog(int type, String serviceName, String formatName) {
		isPrintLog = isLog(TrcLog.PACK);
		if (!isPrintLog)
			return;
		// Pushed before the production return, so the counter stack exists in both modes.
		lineNo.add(new Integer(1));
		if (production)
			return;
		String headStr = StringTool.replace(headBuffer.toString(), "@@CURDATETIMEMIL@@", DateTool.getCurDateTimeMil());
		currentBuffer.append(SysDef.LINE_SP).append(headStr);
		String tName = null;
		if (BUILD == type) {
			tName = "BUILD";
		} else {
			tName = "PARSE";
		}
		currentBuffer.append(String.format(FORMAT_TEMPLATE, serviceName, tName, formatName));
		this.formatName = formatName;
	}

	/**
	 * 对当前日志中的位图段记录
	 * @param mapA	位图a域
	 * @param mapB	位图b域
	 */
	public void bitmapLog(byte[] mapA, byte[] mapB) {
		// Each byte becomes eight binary digits; i runs across both arrays, so a new row starts
		// every three bytes, e.g. four bytes in mapA and two in mapB give rows A0 A1 A2, then A3
		// B0 B1.
		if (!isPrintLog)
			return;
		if (production)
			return;
		int i = 0;
		currentBuffer.append(BITMAP);
		if (mapA != null) {
			for (int n = 0; n < mapA.length; n++, i++) {
				if (0 == i % 3)
					currentBuffer.append(SysDef.LINE_SP).append('\t').append('\t');
				// Masking with 0xff maps the signed byte to 0..255, so 0x85 gives 10000101.
				String temp = Integer.toString(mapA[n] & 0xff, 2);
				if (temp.indexOf("-") == 0) {
					temp = temp.substring(1);
				}
				// Left-pads to eight digits: 5 gives "101", and BITMAP_FORMAT.substring(3) adds
				// five zeros for 00000101.
				String append = (temp.length() < 8) ? BITMAP_FORMAT.substring(temp.length()) : "";
				currentBuffer.append(append).append(temp);
			}
		}
		if (mapB != null) {
			for (int n = 0; n < mapB.length; n++, i++) {
				if (0 == i % 3)
					currentBuffer.append(SysDef.LINE_SP).append('\t').append('\t');
				String temp = Integer.toString(mapB[n] & 0xff, 2);
				if (temp.indexOf("-") == 0) {
					temp = temp.substring(1);
				}
				String append = (temp.length() < 8) ? BITMAP_FORMAT.substring(temp.length()) : "";
				currentBuffer.append(append).append(temp);
			}
		}
		currentBuffer.append(SysDef.LINE_SP);
	}

	/**
	 * 对当前日志中的具体日志项进行记录
	 * @param dataElemName	域名称
	 * @param desc			域描述
	 * @param idxNo			所在报文的域索引号
	 * @param type			域值类型
	 * @param value			域值(长度由len指定)
	 * @param len			域值长度
	 * @param byAscii		按ASCII翻译的域值(长度由len指定)
	 * @throws BaseException
	 */
	public void itemFmtLog(String dataElemName, String desc, int idxNo, int type, Object value, int len, String byAscii, DataDict dataDict) throws BaseException {
		if (!isPrintLog)
			return;
		if (production)
			return;
		// 描述字符串最多只能为10个字符，超过则自动截断
		if (desc != null) {
			// Cut to ten characters for the padded column; a null description prints as null.
			desc = desc.trim();
			if (desc.length() > 10) {
				desc = desc.substring(0, 10);
			}
		}
		// Takes and advances the counter of the current level, so each sub-format numbers its
		// items from 1.
		int line = lineNo.get(depth).intValue();
		lineNo.set(depth, line + 1);
		// Masking needs both the global switch and this element's dictionary flag; without a
		// dictionary entry the raw value is printed.
		boolean isDesensitization = PoolOperate.getCurrVerParmPool().getEsadmin().isDesensitization();
		//脱敏处理
		if(dataDict != null && isDesensitization && dataDict.isDesensitization()){
			String valueType = null;
			switch (type) {
				case 1:
					valueType = "STRING";
					break;
				case 2:
					valueType = "SHORT";
					break;
				case 3:
					valueType = "INT";
					break;
				case 4:
					valueType = "LONG";
					break;
				case 5:
					valueType = "FLOAT";
					break;
				case 6:
					valueType = "DOUBLE";
					break;
				case 11:
					valueType = "BOOLEAN";
					break;
				default:
					valueType = "HEX";
					break;
			}
			if(value != null){
				// The masked value is cast to String below and printed with %s whatever the type
				// code, which here only picks the label.
				value = DSTOper.getDSTValue(dataDict,value);
			}
			currentBuffer.append(String.format("%-2d\t%s[%d]\t[%-10s]\t" + valueType + "(%d):[%s]" + SysDef.LINE_SP, line, dataElemName, idxNo, desc, len, value == null ? null : (String) value));
			if (byAscii != null) {
				// The ASCII text is masked too, and the return keeps the raw value out of the log.
				byAscii = DSTOper.getDSTValue(dataDict,byAscii);
				currentBuffer.append(String.format(ITEM_ASCII, byAscii.length(), byAscii));
			}
			return;
		}
		// Codes 1 to 6 expect a String, Short, Integer, Long, Float or Double value in that order;
		// a null number prints as null.
		switch (type) {
		case 1:
			currentBuffer.append(String.format(ITEM_ITEMPLATE_STRING, line, dataElemName, idxNo, desc, len, value == null ? null : (String) value));
			break;
		case 2:
			currentBuffer.append(String.format(ITEM_ITEMPLATE_SHORT, line, dataElemName, idxNo, desc, len, value == null ? null : ((Short) value).shortValue()));
			break;
		case 3:
			currentBuffer.append(String.format(ITEM_ITEMPLATE_INT, line, dataElemName, idxNo, desc, len, value == null ? null : ((Integer) value).intValue()));
			break;
		case 4:
			currentBuffer.append(String.format(ITEM_ITEMPLATE_LONG, line, dataElemName, idxNo, desc, len, value == null ? null : ((Long) value).longValue()));
			break;
		case 5:
			currentBuffer.append(String.format(ITEM_ITEMPLATE_FLOAT, line, dataElemName, idxNo, desc, len, value == null ? null : ((Float) value).floatValue()));
			break;
		case 6:
			currentBuffer.append(String.format(ITEM_ITEMPLATE_DOUBLE, line, dataElemName, idxNo, desc, len, value == null ? null : ((Double) value).doubleValue()));
			break;
		case 11:
			currentBuffer.append(String.format(ITEM_ITEMPLATE_BOOLEAN, line, dataElemName, idxNo, desc, len, value == null ? "false" : value.toString()));
			break;
		default:
			// Any other code dumps value as hex, so it must be a byte array of at least len bytes;
			// the template is left open for the bytes and the closing bracket.
			currentBuffer.append(String.format(ITEM_ITEMPLATE_HEX, line, dataElemName, idxNo, desc, len));
			if (len > 0)
				currentBuffer.append(SysDef.LINE_SP).append('\t');
			for (int i = 0; i < len; i++) {
				currentBuffer.append(String.format("%02X ", ((byte[]) value)[i]));
				// Breaks after every 20 bytes but not after the last, so len 45 gives rows of 20,
				// 20 and 5; len 0 gives [].
				if (0 == (i + 1) % 20 && i + 1 != len)
					currentBuffer.append(SysDef.LINE_SP).append('\t');
			}
			currentBuffer.append("]").append(SysDef.LINE_SP);
			break;
		}
		if (byAscii != null) {
			currentBuffer.append(String.format(ITEM_ASCII, byAscii.length(), byAscii));
		}
	}

	
	/**
	 * 该报文体组包、报文解析本地文件日志方法
	 */
	public void writeFmtLog() throws BaseException {
		Thread.currentThread();
		try {
			// Rechecks PACK at write time and writes the whole buffer, header included, to the
			// fmt.log path.
			if (isLog(TrcLog.PACK))
				writeLog(getFileAbsolutePath(), currentBuffer.toString());
			else
				return;
		} catch (BaseException be) {
			throw be;
		}
	}

	/**
	 * Opens a nested level: depth 2 with format SUB and index 3 prints a tab then ..SUB[3], and a
	 * counter starting at 1 is pushed.
	 */
	public void inSub(String fmtName, int index) {
		if (!isPrintLog)
			return;
		depth++;
		StringBuffer temp = new StringBuffer();
		for (int i = 0; i < depth; i++) {
			temp.append('.');
		}
		currentBuffer.append(String.format(ITEM_ITEMPLATE_SUBMAT, temp, fmtName, index));
		lineNo.add(new Integer(1));
	}

	/**
	 * Drops the matching inSub's counter, so numbering resumes where the outer level stopped.
	 */
	public void outSub() {
		if (!isPrintLog)
			return;
		depth--;
		lineNo.remove(lineNo.size() - 1);
	}

	/**
	 * 获取日志文件存放的绝对路径
	 * @return fmt.log文件路径
	 * @throws BaseException
	 */
	private String getFileAbsolutePath() throws BaseException {
		return getLogFileName("fmt.log");
	}

}
