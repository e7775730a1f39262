/*
 * Contract for formats that parse from and build into an IBuffer: parsing reads the named element
 * into a FieldSDO and returns an int, and building assembles a CompSDO into an IBuffer.
 */
package com.seltaza.starring.format;

import com.seltaza.starring.buffer.IBuffer;
import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.format.support.FormatParam;
import com.seltaza.starring.log.FmtLog;

public interface IBufferFormat {
	/**
	 * 解包
	 * 
	 * @param buffer
	 * @param name
	 * @param field
	 * @param logger
	 * @param formatParam
	 * @throws BaseException 
	 */
   public abstract int IOFParseFmt(IBuffer buffer, String name,
			                       FieldSDO field, FmtLog logger,
			                       FormatParam formatParam) throws BaseException;
   /**
    * Build counterpart of the parse above: takes the element name and composite data and returns
    * the built buffer, with failures raised as BaseException.
    */
   public abstract IBuffer IOFBuildFmt(String name,
									   CompSDO comp,
									   FormatParam formatParam) throws BaseException;


}
