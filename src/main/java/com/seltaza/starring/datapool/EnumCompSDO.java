/*
 * Compound data object whose fields are created on first access and, for enum-typed items, filled
 * with the enum's key/value pairs. get, getValue and getSdoValue share one lazy path. Each looks
 * up the item definition, raises 10132 for an unknown name, builds a FieldSDO and runs getEnum on
 * it. It then caches the field in the inherited itemList so later calls reuse it. getValue and
 * getSdoValue also seed a new data-element field with an empty child CompSDO of the item's type.
 */
package com.seltaza.starring.datapool;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.enu.EnumInfo;
import com.seltaza.starring.struct.enu.Kvp;
import com.seltaza.starring.util.StringTool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EnumCompSDO extends CompSDO implements Serializable,Cloneable{
	private static final long serialVersionUID = 1L;

	public EnumCompSDO(String elementdata) {
		super(elementdata);
	}

	/** 
	* @Description: 动态增加枚举获得方法
	* @param @param elementdata 数据要素项的名称,例如tmpData
	* @param @param fieldSDO 需要设置的FieldSDO
	*/
	public void getEnum(String elementdata, FieldSDO fieldSDO) {
		// Each caller in this class has already checked that the item exists.
		DataElemItem item = elemStruct.getItemList().get(elementdata);
		@SuppressWarnings({ "rawtypes", "unchecked" })
		ArrayList al = new ArrayList();
		if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_ENUMELEM) {
			ConcurrentHashMap<String, EnumInfo> enumHashMap = PoolManager.getInstance().getEnumHashMap();
			String key = item.getEnumName();
			// An enum name that is blank or absent from the pool's enum map returns early and
			// leaves the field empty.
			EnumInfo ei = StringTool.isNullOrEmpty(key) ? null : enumHashMap.get(key);
			if ((ei == null) || (StringTool.isNullOrEmpty(key))) {
				return;
			}
			ConcurrentHashMap<String, Kvp> kvpHashMap = ei.getKvpHashMap();
			// Each pair becomes a CompSDO named __ENUM_DATA holding __KEY and __VALUE, in the
			// map's iteration order.
			for (Map.Entry entry : kvpHashMap.entrySet()) {
				Kvp kvp = (Kvp) entry.getValue();
				CompSDO csdo = new CompSDO("__ENUM_DATA");
				csdo.setValue("__KEY", kvp.getKey());
				csdo.setValue("__VALUE", kvp.getValue());
				al.add(csdo);
			}
			// Replaces the field's list directly rather than going through FieldSDO.set, which
			// rejects enum items with 10124.
			fieldSDO.setValue(al);
		}
	}

	/** 
	* @Description: 通过FieldSDO的name获取相应的SDO对象；
	* 如果客户要获取的对象没有创建，则会先创建一个对象返回，如果客户获取出错，则客户根据异常进行相应处理
	* @param  elementdata FieldSDO的name 
	* @return  SDO 取得的SDO对象
	* @see com.seltaza.starring.datapool.CompSDO#get(java.lang.String)  
	*/
	public FieldSDO get(String elementdata) {
		FieldSDO fieldSDO = this.itemList.get(elementdata);
		if (fieldSDO == null) {
			DataElemItem item = this.elemStruct.getItemList().get(elementdata);
			if (item == null) {
				throw new BaseException("10132", new Object[] { this.elemStruct.getElementName(), elementdata });
			}
			fieldSDO = new FieldSDO(item);
			getEnum(elementdata, fieldSDO);
			// Cached, so repeated calls return the same FieldSDO and getEnum runs once per name.
			this.itemList.put(elementdata, fieldSDO);
		}
		return fieldSDO;
	}

	/** 
	* @Description: 通过FieldSDO的name获取相应的数值；
	* 如果数值没有创建，则会先创建一个默认对象返回，
	* 如果客户获取出错，则客户根据异常进行相应处理
	* @param  elementdata FieldSDO的name 
	* @return  Object 具体的数据值，如果 为Int型则返回Int类型 
	* @see com.seltaza.starring.datapool.CompSDO#getValue(java.lang.String)  
	*/
	public Object getValue(String elementdata) {
		FieldSDO fieldSDO = this.itemList.get(elementdata);
		if (null == fieldSDO) {
			DataElemItem item = this.elemStruct.getItemList().get(elementdata);
			if (item == null) {
				throw new BaseException("10132", new Object[] { this.elemStruct.getElementName(), elementdata });
			}
			fieldSDO = new FieldSDO(item);
			getEnum(elementdata, fieldSDO);
			this.itemList.put(elementdata, fieldSDO);
			// The child is added straight into the list returned by get(), so set's type checks
			// are not applied. The caller receives that child to fill.
			if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				CompSDO subSDO = new CompSDO(item.getTypeName());
				fieldSDO.get().add(0, subSDO);
			}
			// For a new field this is the seeded child, the first enum entry, the default of a
			// dictionary item, or null.
			return (fieldSDO.get(0));
		}
		// For an existing array field only the first element is returned, whatever the item type.
		// A name missing from the structure still raises 10132.
		if (fieldSDO.isArray()) {
			DataElemItem item = this.elemStruct.getItemList().get(elementdata);
			if (item == null) {
				throw new BaseException("10132", new Object[] { this.elemStruct.getElementName(), elementdata });
			}
			if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				CompSDO subSDO = (CompSDO) fieldSDO.get(0);
				return subSDO;
			}
			return fieldSDO.get(0);
		}
		return fieldSDO.get(0);
	}

	/** 
	* @Description: 获取SDO数据
	* @param @param elementdata 要素名称
	* @param @return  
	*/
	public Object getSdoValue(String elementdata) {
		FieldSDO fieldSDO = this.itemList.get(elementdata);
		if (null == fieldSDO) {
			DataElemItem item = this.elemStruct.getItemList().get(elementdata);
			if (item == null) {
				throw new BaseException("10132", new Object[] { this.elemStruct.getElementName(),elementdata });
			}
			fieldSDO = new FieldSDO(item);
			getEnum(elementdata, fieldSDO);
			this.itemList.put(elementdata, fieldSDO);
			if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				CompSDO subSDO = new CompSDO(item.getTypeName());
				fieldSDO.get().add(0, subSDO);
			}
		}

		// Unlike getValue, an array field yields its whole list, including any seeded child. A
		// single-valued field yields element 0.
		if (fieldSDO.isArray()) {
			return fieldSDO.get();
		}
		return fieldSDO.get(0);
	}
}
