package com.seltaza.starring.util;

import com.seltaza.starring.exception.BaseException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期时间工具<br>
 * 版本号格式为 yyyy/MM/dd HH:mm:ss；SimpleDateFormat 非线程安全，每次调用新建。
 */
public class DateTool {

	/** 版本号(资源池、参数池)的日期格式 */
	public static final String VERSION_FORMAT = "yyyy/MM/dd HH:mm:ss";

	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 按格式输出当前时间
	 * @param pattern SimpleDateFormat 格式
	 */
	public static String formatCurrentDate(String pattern) {
		try {
			return format(pattern, new Date());
		} catch (IllegalArgumentException e) {
			throw new BaseException("10400", e, new Object[] { pattern });
		}
	}

	/**
	 * 按格式输出当前时间，也是表达式函数 DATE
	 */
	public static String getNowDateByFmt(String pattern) {
		return formatCurrentDate(pattern);
	}

	/**
	 * 将版本号日期文本(yyyy/MM/dd HH:mm:ss，其后的毫秒等内容忽略)转为日期
	 * @throws BaseException 10401 文本不是该格式
	 */
	public static Date parseStringToDate(String dateStr) {
		if (dateStr == null) {
			throw new BaseException("10401", new Object[] { dateStr, VERSION_FORMAT });
		}
		SimpleDateFormat sdf = new SimpleDateFormat(VERSION_FORMAT);
		sdf.setLenient(false);
		try {
			return sdf.parse(dateStr.trim());
		} catch (ParseException e) {
			throw new BaseException("10401", e, new Object[] { dateStr, VERSION_FORMAT });
		}
	}

	/**
	 * 按 pattern 校验日期文本，并转为可作文件名的 yyyyMMddHHmmss
	 * 例：("yyyy/MM/dd HH:mm:ss", "2012/11/07 10:57:08") 得到 "20121107105708"
	 * @return 转换结果，文本不符合 pattern 时为空串
	 */
	public static String dateStringFormat(String pattern, String dateStr) {
		if (dateStr == null || pattern == null) {
			return "";
		}
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		sdf.setLenient(false);
		try {
			return format("yyyyMMddHHmmss", sdf.parse(dateStr.trim()));
		} catch (ParseException e) {
			return "";
		}
	}

	/** @return 当前时间 yyyy-MM-dd HH:mm:ss.SSS */
	public static String getNowTimeInMillis() {
		return format("yyyy-MM-dd HH:mm:ss.SSS", new Date());
	}

	/** @return 当前时间 yyyy/MM/dd HH:mm:ss.SSS(与版本号同格式，可由 parseStringToDate 解析) */
	public static String getCurDateTimeMil() {
		return format("yyyy/MM/dd HH:mm:ss.SSS", new Date());
	}

	/** @return 当前时间 yyyyMMddHHmmss(可用于文件名) */
	public static String getCurDateTime() {
		return format("yyyyMMddHHmmss", new Date());
	}

	/** @return 当前时间 yyyy-MM-dd-HH-mm-ss(可用于文件名) */
	public static String getCurDateTimeSeparator() {
		return format("yyyy-MM-dd-HH-mm-ss", new Date());
	}

	/** @return 当前时间 yyyyMMddHHmmss */
	public static String getCurDateTimeNoSeparator() {
		return format("yyyyMMddHHmmss", new Date());
	}

	/** @return 当前时间 yyyyMMddHHmmss(RunMap 按此格式解析) */
	public static String getNowDateAndTime() {
		return format("yyyyMMddHHmmss", new Date());
	}

	/** @return 当前时间 yyyyMMddHHmmss(监控文件名) */
	public static String getCurFormatDateTime() {
		return format("yyyyMMddHHmmss", new Date());
	}

	/** @return 当前时间 HH:mm:ss.SSS */
	public static String getTimeMil() {
		return format("HH:mm:ss.SSS", new Date());
	}

	/** @return 当前时间 HH:mm:ss */
	public static String getCurTime() {
		return format("HH:mm:ss", new Date());
	}

	/** @return 当前时间 HHmmss */
	public static String getCurTimeNoSeparator() {
		return format("HHmmss", new Date());
	}

	/** @return 当前日期 yyyyMMdd */
	public static String getNowDate() {
		return format("yyyyMMdd", new Date());
	}

	/** @return 当前日期 yyyy-MM-dd */
	public static String getNowDate2() {
		return format("yyyy-MM-dd", new Date());
	}
}
