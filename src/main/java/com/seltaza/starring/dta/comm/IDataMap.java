/*
 * Declares one data-mapping call over input and output data, their types and lengths, returning a
 * boolean.
 */
package com.seltaza.starring.dta.comm;

public interface IDataMap //数据映射
{
	boolean processDataMap( String map_id, String mapName, int type, int len, String inData, String inDataType, String outData, String toDataType, int outDataLen, String errExp);
	
}
