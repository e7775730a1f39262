package com.seltaza.starring.exception;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 错误信息表<br>
 * ERR_MSG 由 LoadResources 从 classpath 下 error/*.lang.code.properties 及项目的自定义错误信息目录加载，
 * 键为错误码，值为错误信息(可带 %s 等格式参数)；<br>
 * ERR_MSG_CUSTOM 按 "文件名|资源版本" 保存每个自定义错误信息文件的内容。
 */
public class ErrMsg {

	/** 错误码 -> 错误信息 */
	public static final Map<String, String> ERR_MSG = new ConcurrentHashMap<String, String>();

	/** "自定义错误信息文件名|资源版本" -> (错误码 -> 错误信息) */
	public static final Map<String, Map<String, String>> ERR_MSG_CUSTOM = new ConcurrentHashMap<String, Map<String, String>>();

	/** 未加载错误信息时使用的描述 */
	public static final String UNDEFINED_MSG = "未定义的错误信息";

	/**
	 * 取错误码对应的错误信息
	 * @param errCode 错误码
	 * @return 错误信息，未登记时返回 "未定义的错误信息[错误码]"
	 */
	public static String get(String errCode) {
		String msg = (errCode == null) ? null : ERR_MSG.get(errCode);
		if (msg == null) {
			msg = UNDEFINED_MSG + "[" + errCode + "]";
		}
		return msg;
	}
}
