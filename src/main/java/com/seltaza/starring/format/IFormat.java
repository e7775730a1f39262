package com.seltaza.starring.format;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.format.support.FormatParam;
import com.seltaza.starring.log.FmtLog;

import java.io.InputStream;

/**
 * This is the main message-format contract. AbstractFormatRegister selects an implementation and
 * rejects it when checkFormat returns false. The FmtLog overloads are used for nested formats:
 * BaseFormat passes the parent's logger, so entries logged between inSub and outSub belong to the
 * sub-format.
 */
public interface IFormat {
	/**
	 * 报文解析,解析byte数组
	 * 
	 * @param buffer
	 * @param offset
	 * @param length
	 * @param param
	 * @throws BaseException
	 */
	public abstract int IOFParseFmt(byte[] buffer
			                , int offset
			                , int length
			                , FormatParam param) throws BaseException;
	/**
	 * 报文解析,解析byte数组
	 * 
	 * @param buffer
	 * @param offset
	 * @param length
	 * @param logger
	 * @param formatParam
	 * @throws BaseException
	 */
	public abstract int IOFParseFmt(byte[] buffer
			                , int offset
			                , int length
			                , FmtLog logger
			                , FormatParam formatParam) throws BaseException;
	/**
	 * 报文解析,解析来自输入流的报文
	 * 
	 * @param input
	 * @param formatParam
	 * @throws BaseException
	 */
	public abstract int IOFParseFmt(InputStream input
							, FormatParam formatParam) throws BaseException;
	/**
	 * 报文解析,解析来自输入流的报文
	 * 
	 * @param input
	 * @param logger
	 * @param formatParam
	 * @throws BaseException
	 */
	public abstract int IOFParseFmt(InputStream input
							, FmtLog logger
							, FormatParam formatParam) throws BaseException;
	/**
	 * 报文打包
	 * 
	 * @param param
	 * @throws BaseException
	 */
	public abstract byte[] IOFBuildFmt(FormatParam param) throws BaseException;
	/**
	 * 报文打包
	 * 
	 * @param logger
	 * @param formatParam
	 * @throws BaseException
	 */
	public abstract byte[] IOFBuildFmt(FmtLog logger, FormatParam formatParam) throws BaseException;
	/**
	 * 工具方法，检查报文内部配置的正确性，主要用于根据格式名及别名，检查报文解析或打包类型的正确性
	 * 
	 * @param formatParam
	 */
	public abstract boolean checkFormat(FormatParam formatParam);
}
