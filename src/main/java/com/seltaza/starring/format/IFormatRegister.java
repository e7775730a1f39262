/*
 * Lookup contract that maps the format named in a FormatParam to its handling IFormat, raising
 * BaseException when none applies.
 */
package com.seltaza.starring.format;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.format.support.FormatParam;

public interface IFormatRegister {
	/**
	 * 获取指定格式的报文处理实现类
	 * 
	 * @param formatParam
	 * @throws BaseException
	 */
	public abstract IFormat getFormat(FormatParam formatParam) throws BaseException;
}
