package com.seltaza.starring.data.assign;

import com.seltaza.starring.datapool.CompSDO;

import java.util.ArrayList;
import java.util.Map;

/**
 * 数据赋值
 *
 */
public interface IDataAssign {
	
	/**
	 * po类选择性赋值
	 * <br>将PO中有值的属性赋给SDO中对应的属性，如果SDO中没有了这个属性则忽略
	 * <br>sdo一定要有元数据
	 * @param Object po
	 * @param CompSDO sdo
	 */
	void poToSdo(Object po, CompSDO sdo);
	
	/**
	 * sdo映射到po
	 * <br>sdo name往po中set,如果sdo中没有这个属性,忽略
	 * <br>po与sdo属性名称要对应
	 * @param Object po
	 * @param CompSDO sdo
	 */
	void sdoToPo(Object po, CompSDO sdo);
	
	/**
	 * map映射到sdo 
	 * <br>sdo与map key值要相同
	 * <br>sdo一定要有元数据
	 * @param CompSDO sdo
	 * @param Map map
	 */
	void mapToSdo(CompSDO sdo, Map map);
	
	/**
	 * sdo映射到Map 
	 * <br>sdo一定要有元数据
	 * <br>sdo没有赋好值的属性也得在map中
	 * @param CompSDO sdo
	 * @return Map
	 */
	Map sdoToMap(CompSDO sdo);
	
	/**
	 * map列表映射到SDO数组
	 * <br>sdo的key与map中key不能乱
	 * <br>sdo一定要有元数据
	 * @param ArrayList list
	 * @param String sdoName
	 * @return CompSDO[]
	 */
	CompSDO[] listToSdo(ArrayList<Map> list, String sdoName);

}
