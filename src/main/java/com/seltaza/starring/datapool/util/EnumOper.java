/*
 * Looks up named enumerations (sets of key/value items held in the ENUM resource pool) and
 * translates between keys and values. Each lookup fetches an EnumInfo by name, then either reads
 * one Kvp by key or scans every Kvp for a matching value. Key lookups fall back to the enum's
 * default item. setEnumValue reads a field item of a CompSDO and takes the enum name, the
 * direction and the related item name from that field's data element. It then translates each
 * element and writes the result into the related item at the same index.
 */
package com.seltaza.starring.datapool.util;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.enu.EnumInfo;
import com.seltaza.starring.struct.enu.Kvp;
import com.seltaza.starring.util.StringTool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EnumOper {
	/**
	 * Static reference to the ENUM pool, cast without a type check; getEnumValueDefault and main
	 * use it directly, while the other lookups go through PoolOperate.getResData.
	 */
	public static ConcurrentHashMap<String,EnumInfo> enumHashMap = 
			(ConcurrentHashMap)PoolOperate.getResPool(PoolOperate.ENUM);
	/**
	 * <enumName='x' enumdesc='x'><item key='' value=''/></Enum>
	 * 根据枚举名称获取该枚举对象
	 * 存放在ConcurrentHashMap中  Key:x
	 * Enum节点信息存放在EnumInfo类中
	 * item节点信息存放在Kvp类中
	 * 
	 * */
	public static EnumInfo getEnumMap(String enumName){
		// Returns whatever the pool holds under enumName; getEnumKey and checkEnumKeyValue treat a
		// null result as "no such enum" and return their empty results.
		EnumInfo eunm = (EnumInfo)PoolOperate.getResData(
				PoolOperate.ENUM,enumName);

		return eunm;
	}
	/**
	 * 通过过枚举名称和枚举Key 获取枚举中的value
	 * eg：<Enum enumName ='sex' enumDesc='性别'>
	 *        <item key='0' value='男'/>
	 *        <item key='1' value='女'/>
	 *        <item key='S' value='不详'/>
	 *        <item key='' default='true'value='未知'/>
	 *      </Enum>
	 * 以上列举sex的所有的枚举值 各自对应的value值
	 * */
	public static String getEnumValue(String enumName,String key){
		// Stays "" only when the key is absent and the enum has no default item; for example, key
		// "9" in the sex enum yields the default '未知'.
		String retValue = "";
		ConcurrentHashMap<String, Kvp> kvpHashMap = new ConcurrentHashMap<>();
		//枚举对象实体
		EnumInfo eunm ;

		
		eunm = getEnumMap(enumName);
			kvpHashMap = eunm.getKvpHashMap();

			Kvp kep = kvpHashMap.get(key);
			if(kep!=null){
				retValue =kep.getValue();
			}else{
				if(null!=eunm.getDefaultKup()){
					retValue = eunm.getDefaultKup().getValue();
				}
			}
		return retValue;
	}
	//key-->value
	public static String getEnumValueDefault(
			String enumName,String key,String defaultValue){
		String retValue = "";
		ConcurrentHashMap<String, Kvp> kvpHashMap = null;
		EnumInfo eunm ;

	    // An unknown enum returns "" at once, so defaultValue is not used in that case.
	    eunm = enumHashMap.get(enumName);
		if(eunm==null){
			return retValue;
		}
			kvpHashMap = eunm.getKvpHashMap();
			Kvp kep = kvpHashMap.get(key);
			if(kep!=null){
				retValue =kep.getValue();
			}else if(null!=eunm.getDefaultKup()){
				retValue = eunm.getDefaultKup().getValue();
			}else{
				retValue = defaultValue;
			}
		return retValue;
	}

	/**
	 * 根据枚举名称和value获取该枚举对象中对应的key
	 * */
	//value ---> key
	public static String getEnumKey(String enumName,String value){

		String retkey = "";
		ConcurrentHashMap<String, Kvp> kvpHashMap = new ConcurrentHashMap<>();
		//枚举对象实体
		EnumInfo eunm ;

		
		eunm = getEnumMap(enumName);
			if(eunm == null){
				return retkey;
			}
			kvpHashMap = eunm.getKvpHashMap();
		Kvp kep = null;
		// Linear scan in ConcurrentHashMap iteration order, which is unspecified, so if two items
		// share a value, which key comes back is not fixed; "" if none matches.
		Iterator<Map.Entry<String, Kvp>> iterator = kvpHashMap.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry<String, Kvp> entry = iterator.next();
			kep = entry.getValue();
			if(kep.getValue().equals(value)){
				retkey = kep.getKey();
				break;
			}
		}
		return retkey;
	}
	//校验key value
	public static boolean checkEnumKeyValue(String enumName,String key,String value){
		// True only when the enum exists, the key is present and its value equals the given value
		// exactly; the default item is never consulted here.
		Boolean retb = false;
		ConcurrentHashMap<String, Kvp> kvpHashMap = new ConcurrentHashMap<>();
		//枚举对象实体
		EnumInfo eunm ;

		
		eunm = getEnumMap(enumName);
			if(eunm == null){
				return retb;
			}
		kvpHashMap = eunm.getKvpHashMap();
		
		Kvp kep = kvpHashMap.get(key);
		if(kep != null && kep.getValue().equals(value)){
			retb = true;
		}
		return retb;
	
	}
	/**
	 * 根据数据对象名称和数据元素,给字段型元素项关联元素项赋值 
	 */
	public static void setEnumValue(String sdoName ,String itemName) {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		// Resolves the SDO by name within the current DtaInfo's tpId, then delegates to the
		// CompSDO overload.
		CompSDO sdo = (CompSDO) EPOper.get(dtaInfo.getTpId(),sdoName);
		setEnumValue(sdo, itemName);
	}
	
	/**
	 * 根据给定的SDO内的其他元素项，给指定的字段型元素项关联元素项赋值
	 * 例如：主键、值对象的枚举字段型元素项（数组形式）对应的枚举名称、关联枚举字段名称
	 */
	public static void setEnumValue(CompSDO sdo, String itemName){
		//转化成字段对象并校验
		FieldSDO fSdo = (FieldSDO) sdo.getFieldSDO(itemName);
		DataElemItem dataElemItem = fSdo.getDataElemItem();
		String enumName = dataElemItem.getEnumName();
		
		if(StringTool.isNullOrEmpty(enumName)){
			// An item with no enum configured fails with code 10000 before any lookup.
			throw new BaseException("10000",new Object[]{"数据对象" + sdo.getElementName() +"未在" + itemName + "上指定枚举"});
		}
		//枚举对应关联（key or value）
		String enumKvp=dataElemItem.getEnumKvp();
		String relateItemName=dataElemItem.getRelateItemName();
		EnumInfo eunm = getEnumMap(enumName);
		int idx = 0;
		// "key" means the field holds keys and the related item receives values; any other enumKvp
		// means the field holds values and the related item receives keys.
		if(enumKvp.equals("key")){
			if(dataElemItem.isArray()){
				ArrayList list = fSdo.get();
				for(Object keyObject:list){
					// Concatenation turns an Integer 1 into "1", so numeric keys match string item
					// keys; a null element becomes "null".
					String key = keyObject + "";
					Kvp kvp;
					if(eunm.getKvpHashMap().containsKey(key)){
						kvp = eunm.getKvpHashMap().get(key);
					}else{
						kvp = eunm.getDefaultKup();
					}
					// With the sex enum, list [0, 1] writes '男' at index 0 and '女' at index 1; a
					// missing key with no default item writes "".
					Object value = kvp == null ? "" : kvp.getValue();
					sdo.setValue(relateItemName, value, idx);
					idx++;
				}
			}else{
				// A null scalar skips the lookup and takes the default item's value directly.
				if(null==fSdo.get(0)){
					Kvp kvp = eunm.getDefaultKup();
					sdo.setValue(relateItemName, kvp == null ? "" : kvp.getValue(), 0);
				}else{
					String key = fSdo.get(0) + "";
					Kvp kvp;
					if(eunm.getKvpHashMap().containsKey(key)){
						kvp = eunm.getKvpHashMap().get(key);
					}else{
						kvp = eunm.getDefaultKup();
					}
					Object value = kvp == null ? "" : kvp.getValue();
					sdo.setValue(relateItemName, value, 0);
				}
					
			}
		}else{
			Object key= null;
			Kvp kvp = null;
			// n counts only the items that did not match, so n reaching size means the scan found
			// nothing.
			int size = eunm.getKvpHashMap().size();
			if(!dataElemItem.isArray()){
				int n = 0;
				Object value = fSdo.get(0);
				Iterator iterator = eunm.getKvpHashMap().values().iterator();
				while (iterator.hasNext()) 
				{
					Object object = iterator.next();
					kvp = (Kvp) object;
					// Compares the stored value with the field object itself, so the field object
					// must equal the item's value, for example by being a String.
					if(kvp.getValue().equals(value)){
						key = kvp.getKey();
						break;
					}
					n++;
				}
				// With 3 items and no match, n ends at 3 == size and code 10000 is raised with an
				// empty message.
				if(n == size){
					throw new BaseException("10000",new Object[]{""});
				}
				sdo.setValue(relateItemName, key, 0);
			}else{
				ArrayList list = fSdo.get();
				for(Object value:list){
					int n = 0;
					// Every element restarts the scan from the first item; key keeps its last
					// match only until the next element overwrites it or the scan throws.
					Iterator iterator = eunm.getKvpHashMap().values().iterator();
					while (iterator.hasNext()) 
					{
						Object object = iterator.next();
						kvp = (Kvp) object;
						if(kvp.getValue().equals(value)){
							key = kvp.getKey();
							break;
						}
						n++;
					}
					if(n == size){
						throw new BaseException("10000",new Object[]{""});
					}
					sdo.setValue(relateItemName, key, idx);
					idx++;
				}
			}
				
		}
	}
	public static void main(String[] args) {
		// Replaces enumHashMap with a fresh map holding one "color" enum, then prints the value of
		// key "1" and the key of value 红色.
		enumHashMap = new ConcurrentHashMap<>();
		EnumInfo e = new EnumInfo();
		e.setEnumDesc("123");
		e.setEnumName("color");
		ConcurrentHashMap<String, Kvp> kvpHashMap = new ConcurrentHashMap<>();
		Kvp k = new Kvp();
		k.setDefaultFlag(false);
		k.setKey("1");
		k.setValue("红色");
		kvpHashMap.put("1", k);
		e.setKvpHashMap(kvpHashMap);
		enumHashMap.put("color", e);
		getEnumMap("color");
		System.out.println(getEnumValue("color", "1"));
		System.out.println(getEnumKey("color",  "红色"));
	}
}
