package com.seltaza.starring.format;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.format.support.FormatParam;

/**
 * This is the file-level format contract. Each operation takes either a FormatParam or the file
 * format name, path and file directly.
 */
public interface IFileFormat {
	/**
	 * 解包
	 * 
	 * @param formatParam
	 * @throws BaseException
	 */
	public abstract int parseFile(FormatParam formatParam) throws BaseException;
	/**
	 * 解包
	 * 
	 * @param fileFmtName
	 * @param filePath
	 * @param file
	 * @throws BaseException
	 */
	public abstract int parseFile(String fileFmtName, String filePath, String file) throws BaseException;
	/**
	 * 打包
	 * 
	 * @param formatParam
	 * @throws BaseException
	 */
	public abstract String buildFile(FormatParam formatParam) throws BaseException;
	/**
	 * 打包
	 * 
	 * @param fileFmtName
	 * @param filePath
	 * @param file
	 * @throws BaseException
	 */
	public abstract String buildFile(String fileFmtName, String filePath, String file)
			throws BaseException;

}
