/*
 * Contract for formats that parse data out of an IFML structure and build data into one, both
 * driven by a FormatParam.
 */
package com.seltaza.starring.format;

import com.seltaza.starring.buffer.IFML;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.format.support.FormatParam;

public interface IFMLFormat {
	/**
	 * 解包
	 * 
	 * @param fml
	 * @param formatParam
	 * @throws BaseException
	 */
	public abstract void IOFParseFmt(IFML fml, FormatParam formatParam) throws BaseException;
	/**
	 * Returns the IFML that holds the built result.
	 */
	public abstract IFML IOFBuildFmt(IFML fml, FormatParam formatParam) throws BaseException;
}
