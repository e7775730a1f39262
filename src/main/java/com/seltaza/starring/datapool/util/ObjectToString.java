/*
 * Converts a value to another data type with a transformer that DataTransformFactory chooses by
 * the source value's type code. ObjectToObject passes the target type, the requested decimals and
 * a platform precision to that transformer. The platform precision is read from the __PLAT_FORMAT
 * SDO only when a double or float becomes a string. objToString returns the value's toString,
 * keeping null as null.
 */
package com.seltaza.starring.datapool.util;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.datatran.DataTransform;
import com.seltaza.starring.datapool.datatran.DataTransformFactory;
import com.seltaza.starring.datapool.datatran.DataTransformInterface;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dta.DtaInfo;

/**
 * 用于工具类的存在，把任何类型的数据，都转换成字符串，而后续使用工具类的方法直接转换
 * 
 */
public class ObjectToString {
	/**
	 * Used only to tag the conversion error message.
	 */
	private static String trcLogName = ObjectToString.class.getSimpleName()+ ".log";
	
	/**
	 * 转换数据对象为字符串
	 * @param object 数据对象
	 * @return 字符串
	 */
	public static String objToString (Object object) {
		if (object == null) {
			// Null stays null instead of becoming the text "null".
			return null;
		}
		return object.toString(); 
	}
	
	/**
	 * 根据dataType判断传入的obj所需要转换成的数据类型
	 * @param obj 传入数据
	 * @param dataType 转换后数据类型
	 * @param decimal 浮点数小数点位数
	 * @return 类型转换后的数据
	 * @throws BaseException 
	 */
	public static Object ObjectToObject(Object obj,int dataType,int decimal) throws BaseException{
		int objectType = DataTransform.getObjectType(obj);
		DataTransformInterface dataTransformInterface = DataTransformFactory.getInstance(objectType);
		// No transformer exists for the source type: null input gets its own message, and any
		// other input reports the target type code.
		if( null == dataTransformInterface){
			if (null == obj) {
				throw new BaseException("10000", new Object[]{"传入数据null 无法识别"});
			} 
			throw new BaseException("10000", new Object[]{"["+trcLogName+"]数据类型无法转换为[" + dataType  + "]数据类型"});
		}
		int platDec=0;
		//特定类型的数据，需要获取平台的精度
		if(dataType==SystemParameter.DSTRING&&(objectType==SystemParameter.DDOUBLE||objectType == SystemParameter.DFLOAT)){
			DtaInfo dtaInfo = DtaInfo.getInstance();
			CompSDO sdo = EPOper.getCompSDO(dtaInfo.getTpId(),  "__PLAT_FORMAT",0);
			// Reads __DEC from record 0 of __PLAT_FORMAT in the current tpId and casts it to
			// Integer.
			platDec = (Integer) sdo.getValue("__DEC");
		}
		return dataTransformInterface.transformObject(obj, dataType, decimal ,platDec);
	}
}
