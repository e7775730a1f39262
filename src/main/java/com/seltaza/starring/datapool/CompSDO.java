/*
 * Holds one composite data element: a map from item name to FieldSDO, checked against an element
 * definition taken from the resource pool or built in place. Reads through get, getValue and
 * getSdoValue create and store a FieldSDO the first time an item is used. For items whose type is
 * a nested data element, the getValue family and getSdoValue also insert a child CompSDO taken
 * from SDO.getCompSDO, so the dotted paths in getItemValue and setItemValue can walk down through
 * nested objects. Writes check the item name against the definition before storing anything. The
 * same map feeds the XML, JSON and Map output, and the Map and dom4j Element input, each of which
 * recurses into child CompSDOs.
 */
package com.seltaza.starring.datapool;

import com.seltaza.starring.datapool.util.ObjectToString;
import com.seltaza.starring.datapool.util.XmlOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.datadict.DataDict;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.util.StringTool;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class CompSDO extends SDO implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/** 复合节点下的数据</br> */
	protected ConcurrentHashMap<String, FieldSDO> itemList = new ConcurrentHashMap<String, FieldSDO>();
	/** 复合节点基本属性 getDataElement() 取得具体属性 */
	protected DataElement elemStruct;

	public void setElemStruct(DataElement elemStruct) {
		this.elemStruct = elemStruct;
	}

	/**
	 * Looks the definition up by name in the resource pool; an unknown name makes
	 * getDataElement(String) throw 10100, so no instance exists without a definition.
	 */
	public CompSDO(String elementdata) {
		super(elementdata);
		setArray(true);
		// 取得elementName中的基本属性
		elemStruct = getDataElement(elementdata);
	}

	/**
	 * 用于自定义存储数据对象用。
	 * 
	 * @param elementdata
	 * @param dynamicflag
	 *            设置为非空标识即可
	 */
	public CompSDO(String elementdata, String dynamicflag) {
		// Builds the definition here instead of reading the resource pool, using the same name as
		// element name, description and XML node name; the value of dynamicflag is never read.
		super(elementdata);
		setArray(true);
		// 取得elementName中的基本属性
		elemStruct = new DataElement();
		elemStruct.setElementName(elementdata);
		elemStruct.setElementDesc(elementdata);
		elemStruct.setXmlNodeName(elementdata);
		elemStruct.setDataType(1);
	}

	/**
	 * 返回复合对象的基本属性。</br>
	 * 
	 * @return
	 */
	public DataElement getDataElement() {
		return elemStruct;
	}

	/**
	 * 根据elementName取得对应对象属性
	 * 
	 * @param elementName
	 * @return
	 */
	private DataElement getDataElement(String elementName) {
		// Throws instead of returning null, so the constructor can rely on elemStruct being set.
		DataElement dataElemet = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM,
				elementName);
		if (dataElemet == null) {
			throw new BaseException("10100",
					new Object[] { elementName });
		}
		return dataElemet;
	}

	public ConcurrentHashMap<String, FieldSDO> getItemList() {
		return itemList;
	}

	public void setItemList(ConcurrentHashMap<String, FieldSDO> itemList) {
		this.itemList = itemList;
	}

	/**
	 * 判断当前实例是否有内容
	 * 
	 * @return boolean
	 */
	public boolean isCompSdoValue() {
		// 属性不为空
		if (getItemList() != null && getItemList().size() != 0) {
			// True as soon as any key exists, including items that a read such as get() created
			// empty, so it reports stored keys rather than filled values.
			return true;
		}
		return false;
	}

	/**
	 * 根据属性名取得对应的FieldSDO，不存在时创建并保存
	 * 
	 * @param elementdata
	 * @return FieldSDO
	 */
	public FieldSDO get(String elementdata) {
		// Never returns null for a defined item: the first call creates an empty FieldSDO and
		// stores it, so later reads and writes share that instance. Unlike getValue, it does not
		// insert a child CompSDO for nested items. Names missing from the definition throw 10132.
		FieldSDO fieldSDO = itemList.get(elementdata);
		if (null == fieldSDO) {
			DataElemItem item = elemStruct.getItemList().get(elementdata);
			if (item == null) {
				throw new BaseException(
						"10132",
						new Object[] { elemStruct.getElementName(), elementdata });
			}
			fieldSDO = new FieldSDO(item);
			itemList.put(elementdata, fieldSDO);
		}
		return fieldSDO;
	}

	/**
	 * 返回对应的值</br> 用于其子项不是数组的
	 * 
	 * @param elementdata
	 * @return
	 */
	public Object getValue(String elementdata) {
		// Returns entry 0 of the item. On first use it stores a new FieldSDO, and for a nested
		// data-element item it inserts a fresh child at position 0, so the result can be cast to
		// CompSDO and filled in.
		FieldSDO fieldSDO = itemList.get(elementdata);
		if (null == fieldSDO) {
			DataElemItem item = elemStruct.getItemList().get(elementdata);
			if (item == null) {
				throw new BaseException(
						"10132",
						new Object[] { elemStruct.getElementName(), elementdata });
			}
			//当没有该字段的时候，调用方法后才创建set项
			fieldSDO = new FieldSDO(item);
			itemList.put(elementdata, fieldSDO);
			if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				CompSDO subSDO = SDO.getCompSDO(item.getTypeName());
				fieldSDO.get().add(0, subSDO);
			}
			return fieldSDO.get(0);
		}
		// Both branches return entry 0; the definition lookup here only turns an undefined name
		// into 10132.
		if (fieldSDO.isArray()) {
			DataElemItem item = elemStruct.getItemList().get(elementdata);
			if (item == null) {
				throw new BaseException(
						"10132",
						new Object[] { elemStruct.getElementName(), elementdata });
			}
			if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				CompSDO subSDO;
					subSDO = (CompSDO) fieldSDO.get(0);
				return subSDO;
			} else {
				return fieldSDO.get(0);
			}
		} else {
			// A stored non-array item that is still empty gets the same child insertion as on
			// first use, so repeated calls on a nested item return one and the same child.
			if (fieldSDO.size() > 0) {
				return fieldSDO.get(0);
			} else {
				DataElemItem item = elemStruct.getItemList().get(elementdata);
				if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
					CompSDO subSDO = SDO.getCompSDO(item.getTypeName());
					fieldSDO.get().add(0, subSDO);
				}
				return fieldSDO.get(0);
			}
		}
	}

	/**
	 * 取得对应节点数组的值</br> 用于其子元素为数组的。
	 * 
	 * @param elementdata
	 * @param suffixNo
	 * @return
	 */
	public Object getValue(String elementdata, int suffixNo) {
		// Same lazy creation as getValue(String), but the child is inserted at suffixNo. Example:
		// an array item with 2 entries and suffixNo 2 gets a new child at index 2, and that child
		// is returned. An index below the size returns the stored entry.
		FieldSDO fieldSDO = itemList.get(elementdata);
		if (null == fieldSDO) {
			DataElemItem item = elemStruct.getItemList().get(elementdata);
			if (item == null) {
				throw new BaseException(
						"10132",
						new Object[] { elemStruct.getElementName(), elementdata });
			}
			fieldSDO = new FieldSDO(item);
			itemList.put(elementdata, fieldSDO);
			if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				CompSDO subSDO = SDO.getCompSDO(item.getTypeName());
				fieldSDO.get().add(suffixNo, subSDO);
			}
			return fieldSDO.get(suffixNo);
		}
		if (fieldSDO.isArray()) {
			DataElemItem item = elemStruct.getItemList().get(elementdata);
			if (item == null) {
				throw new BaseException(
						"10132",
						new Object[] { elemStruct.getElementName(), elementdata });
			}
			if (fieldSDO.size() > suffixNo) {
				return fieldSDO.get(suffixNo);
			} else {
				if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
					CompSDO subSDO = SDO.getCompSDO(item.getTypeName());
					fieldSDO.get().add(suffixNo, subSDO);
					return subSDO;
				} else {
					return fieldSDO.get(suffixNo);
				}
			}
		} else {
			// A non-array item ignores a suffixNo beyond its size and falls back to entry 0; it
			// inserts a child only while the item is still empty.
			if (fieldSDO.size() > suffixNo) {
				return fieldSDO.get(suffixNo);
			} else {
				DataElemItem item = elemStruct.getItemList().get(elementdata);
				if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM && fieldSDO.size() == 0) {
					CompSDO subSDO = SDO.getCompSDO(item.getTypeName());
					fieldSDO.get().add(0, subSDO);
				}
				return fieldSDO.get(0);
			}
		}
	}

	/**
	 * 根据属性名和下标数组取得对应的值组合</br>
	 * 
	 * @param elementdata
	 * @return
	 */
	public Object[] getValue(String elementdata, int[] suffixNos) {
		// Checks the name first, then collects the entries at each requested index, in the order
		// given. A negative index throws 10134, an index at or past the size throws 10109, and a
		// non-array item throws 10114. When a new nested item is created, one child is appended,
		// so the list {0} would return that child.
		DataElemItem item = elemStruct.getItemList().get(elementdata);
		if (item == null) {
			throw new BaseException("10132", new Object[] {
					elemStruct.getElementName(), elementdata });
		}
		FieldSDO fieldSDO = itemList.get(elementdata);
		if (null == fieldSDO) {
			fieldSDO = new FieldSDO(item);
			itemList.put(elementdata, fieldSDO);
			if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				CompSDO subSDO = SDO.getCompSDO(item.getTypeName());
				fieldSDO.get().add(subSDO);
			}
		}
		if (fieldSDO.isArray()) {
			List<Object> values = new ArrayList<Object>();
			for (int index : suffixNos) {
				if (index < 0) {
					throw new BaseException("10134",
							new Object[] { elementdata });
				}
				Object obj;
				if (fieldSDO.size() > index) {
					obj = fieldSDO.get(index);

				} else {
					throw new BaseException("10109",
							new Object[] { elementdata, index });
				}
				values.add(obj);
			}
			return values.toArray();
		} else {
			throw new BaseException("10114",
					new Object[] { elementdata });
		}
	}
	
	/**
	 * 根据节点名返回对应的数据
	 * 如果是单属性返回对象，如果是数组则返回整个LIST
	 * @param elementdata
	 * @return
	 */
	public Object getSdoValue(String elementdata) {
		// For an array item, returns the list from fieldSDO.get(), the same list the other methods
		// add children to; for a single item, returns entry 0.
		FieldSDO fieldSDO = itemList.get(elementdata);
		if (null == fieldSDO) {
			DataElemItem item = elemStruct.getItemList().get(elementdata);
			if (item == null) {
				throw new BaseException(
						"10132",
						new Object[] { elemStruct.getElementName(), elementdata });
			}
			fieldSDO = new FieldSDO(item);
			itemList.put(elementdata, fieldSDO);
			if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				CompSDO subSDO = SDO.getCompSDO(item.getTypeName());
				fieldSDO.get().add(0, subSDO);
			}
		}
		if (fieldSDO.isArray()) {
			return fieldSDO.get();
		}
		return fieldSDO.get(0);
	}
	
	/**
	 * 如果数据不存在则创建（不保存到属性集）
	 * @param elementdata
	 * @return
	 */
	public Object getFieldSDO(String elementdata) {
		// Unlike get(), a missing item yields a new FieldSDO that is not stored, so filling it
		// changes nothing here unless it is passed back through set().
		FieldSDO fieldSDO = itemList.get(elementdata);
		if (null == fieldSDO) {
			DataElemItem item = elemStruct.getItemList().get(elementdata);
			if (item == null) {
				throw new BaseException(
						"10132",
						new Object[] { elemStruct.getElementName(), elementdata });
			}
			fieldSDO = new FieldSDO(item);
		}
		return fieldSDO;
	}

	/**
	 * 取得元素值
	 * 
	 * @param elementdata
	 * @return
	 */
	public FieldSDO getItemValue(String elementdata) {
		// Resolves a path such as "A.B.C" by calling getValue on "A" and then "B", which creates
		// intermediate children as needed, then get("C"). The caller receives fSdo.objectClone()
		// rather than the stored FieldSDO.
		String[] names = StringTool.splitStr(elementdata, ".");
		CompSDO sdo = this;
		for (int i = 0; i < names.length - 1; i++) {
			sdo = (CompSDO) sdo.getValue(names[i]);
			if (sdo == null) {
				return null;
			}
		}
		String name = elementdata;
		if (names.length > 1) {
			name = names[names.length - 1];
		}
		FieldSDO fSdo = sdo.get(name);
		return fSdo != null ? fSdo.objectClone() : fSdo;
	}

	/**
	 * 根据elementdata对应的key和FieldSDO设置对应值
	 * 
	 * @param elementdata
	 * @param value
	 */
	public void set(String elementdata, FieldSDO value) {
		// Accepts the FieldSDO only when the key equals the item name it was built from and that
		// name is defined for this element; otherwise throws 10132 naming the FieldSDO's item.
		if (itemList == null) {
			itemList = new ConcurrentHashMap<String, FieldSDO>();
		}
		String elemName = elemStruct.getElementName();
		String itemName = value.getDataElemItem().getItemName();
		if (elemStruct.getItemList().containsKey(itemName) && elementdata.equals(itemName)) {
			itemList.put(elementdata, value);
		} else {
			throw new BaseException("10132",
					new Object[] { elemName, itemName });
		}
	}

	/**
	 * 以新的FieldSDO设置属性值
	 * 
	 * @param itemName
	 * @param value
	 */
	public void setValue(String itemName, Object value) {
		// Replaces any stored FieldSDO with a new one holding only value, so earlier entries of an
		// array item are dropped; the indexed overload keeps them.
		if (itemList == null) {
			itemList = new ConcurrentHashMap<String, FieldSDO>();
		}
		String elemName = elemStruct.getElementName();
		DataElemItem dataElemItem = elemStruct.getItemList().get(itemName);
		if (null == dataElemItem) {
			throw new BaseException("10132",
					new Object[] { elemName, itemName });
		}
		FieldSDO fSdo = new FieldSDO(dataElemItem);
		fSdo.set(value);
		itemList.put(itemName, fSdo);
	}
	
	/**
	 * 按"."分隔的路径设置属性值
	 * 
	 * @param itemName
	 * @param value 
	 */
	public void setItemValue(String itemName, Object value) {
		// Walks the path like getItemValue, creating children on the way. A FieldSDO value is
		// unpacked and written entry by entry at indexes 0, 1, 2 and so on into the existing item;
		// this loop leaves stored entries beyond the source's size untouched. Any other value
		// replaces the item through setValue(String, Object).
		String[] names = StringTool.splitStr(itemName, ".");
		CompSDO sdo = this;
		for (int i = 0; i < names.length - 1; i++) {
			sdo = (CompSDO) sdo.getValue(names[i]);
		}
		String name = itemName;
		if (names.length > 1) {
			name = names[names.length - 1];
		}
		if (value instanceof FieldSDO) {
			FieldSDO fsdo = (FieldSDO) value;
			ArrayList<Object> list = fsdo.get();
			int i = 0;
			for (Object o : list) {
				sdo.setValue(name, o, i++);
			}
		}else{
			sdo.setValue(name, value);
		}
	}

	/**
	 * 设置属性指定下标的值
	 * 
	 * @param itemName
	 * @param value
	 * @param suffixNo
	 */
	public void setValue(String itemName, Object value, int suffixNo) {
		if (itemList == null) {
			itemList = new ConcurrentHashMap<String, FieldSDO>();
		}
		String elemName = elemStruct.getElementName();
		DataElemItem dataElemItem = elemStruct.getItemList().get(itemName);
		if (null == dataElemItem) {
			throw new BaseException("10132",
					new Object[] { elemName, itemName });
		}
		// Reuses the stored FieldSDO and creates one only when it is absent, so entries at other
		// indexes keep their values.
		FieldSDO fSdo = itemList.get(itemName);
		if (null == fSdo) {
			fSdo = new FieldSDO(dataElemItem);
			itemList.put(itemName, fSdo);
		}
		fSdo.set(value, suffixNo);
	}

	/**
	 * 对象克隆，拷贝
	 */
	protected Object clone() throws CloneNotSupportedException {
		// Gets a new instance from SDO.getCompSDO by element name, not from Object.clone, then
		// fills it with a clone() of each FieldSDO.
		CompSDO sdoClone = SDO.getCompSDO(this.getElementName());
		FieldSDO fieldSDO;
		ConcurrentHashMap<String, FieldSDO> listClone = new ConcurrentHashMap<String, FieldSDO>();
		for (Iterator<String> fieldIterator = itemList.keySet().iterator(); fieldIterator.hasNext();) {
			String key = fieldIterator.next();
			fieldSDO = (FieldSDO) itemList.get(key).clone();
			listClone.put(key, fieldSDO);
		}
		sdoClone.setItemList(listClone);
		return sdoClone;
	}

	/**
	 * 清空属性集。
	 */
	public void clear() {
		itemList.clear();
	}

	/**
	 * 将对象转换成XML<br>
	 */
	public String toXML() {
		// The root element is named after the definition's XML node name. EPOper.getSubNodeValue
		// fills in the children, and the result is serialized in the JVM's file.encoding.
		Document document = DocumentHelper.createDocument();
		Element element = document.addElement(elemStruct.getXmlNodeName());
		EPOper.getSubNodeValue(this, element);
		return XmlOper.doc2String(document, System.getProperty("file.encoding"));
	}

	/**
	 * 将对象转换成JSON<br>
	 */
	public String toJSON() {
		// Yields {elementName: {fields}}, a single object, whereas toMap wraps the same field map
		// in a one-element list. A serialization error is logged, and the result is then the empty
		// string.
		Map<String, Object> map = new HashMap<String, Object>();
		// 设置2级
		Map<String, Object> mapSub = getMap();
		map.put(this.getElementName(), mapSub);
		String json = "";
		try {
			json = JSONObject.toJSON(map).toString();
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
		}
		return json;
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		// 设置2级
		ArrayList<Object> list = new ArrayList<Object>();
		Map<String, Object> mapSub = getMap();
		list.add(mapSub);
		map.put(this.getElementName(), list);
		return map;
	}

	/**
	 * Converts each stored item in turn. Dictionary items become a value or a list of values;
	 * nested items become a child map or a list of child maps, through recursive getMap calls.
	 */
	public Map<String, Object> getMap() {
		// 组合属性
		ConcurrentHashMap<String, FieldSDO> sdoMap = this.getItemList();
		// 字段名到值的Map，复合字段递归转换
		Map<String, Object> map = new HashMap<String, Object>();
		if (sdoMap != null) {
			for (Iterator<String> compIterator = sdoMap.keySet().iterator(); compIterator.hasNext();) {
				String fieldName = compIterator.next();
				FieldSDO fieldSDO = sdoMap.get(fieldName);
				if (fieldSDO != null) {
					// For a non-array dictionary item, a field with no entries or a null entry 0
					// is left out of the map entirely.
					if (fieldSDO.getDataElemItem().getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
						int size = fieldSDO.get().size();
						DataDict dataDict = fieldSDO.getDataElemItem().getDataDict();
						if (fieldSDO.isArray()) {
							List<Object> sublist = new ArrayList<Object>();
							map.put(fieldName, sublist);
							for (int i = 0; i < size; i++) {
								Object value = fieldSDO.get(i);
								// Null entries are dropped, so the output list can be shorter than
								// the field.
								if (size > 0 && null != value) {
									// Double values are reformatted with the dictionary's decimal
									// count through doubleToNSC.
									if (dataDict.getDataType() == SystemParameter.DDOUBLE) {
										value = doubleToNSC(value, dataDict.getDataDec());
									}
									sublist.add(value);
								}
							}
						} else {
							Object value = fieldSDO.get(0);
							if (size > 0 && null != value) {
								if (dataDict.getDataType() == SystemParameter.DDOUBLE) {
									value = doubleToNSC(value, dataDict.getDataDec());
								}
								map.put(fieldName, value);
							}
						}
					} else {
						// For nested items, the definition's isArray flag decides between a list
						// and a single map, not fieldSDO.isArray().
						if (fieldSDO.getDataElemItem().isArray()) {
							ArrayList<Object> sublist = new ArrayList<Object>();
							map.put(fieldName, sublist);
							ArrayList<Object> sdoLsit = fieldSDO.get();
							for (int i = 0; i < sdoLsit.size(); i++) {
								CompSDO subSdo = (CompSDO) sdoLsit.get(i);
								Map<String, Object> mapSub = subSdo.getMap();
								sublist.add(mapSub);
							}
						} else {
							// A null list maps to null and an empty list to an empty map. So a
							// nested item that a read created but nobody filled still appears as
							// {}.
							if(null==fieldSDO.get()){
								map.put(fieldName, null);
								continue;
							}
							if(fieldSDO.get().size()==0){
								map.put(fieldName, new HashMap<String,Object>());
								continue;
							}
								CompSDO subSdo = (CompSDO) fieldSDO.get().get(0);
								if (null != subSdo) {
									Map<String, Object> mapSub = subSdo.getMap();
									map.put(fieldName, mapSub);
								}else{
									map.put(fieldName, null);
								}
						}
					}
				}
			}
		}
		return map;
	}

	/**
	 * Double转普通数型
	 * 
	 * @param obj
	 * @param dataDec
	 * @return
	 */
	private static Object doubleToNSC(Object obj, int dataDec) {
		// Temporarily sets __DEC in the transaction's __PLAT_FORMAT object to the dictionary's
		// decimal count, converts the value, then puts the previous __DEC back. That object is
		// looked up by transaction id, not created here, so the restore keeps later conversions
		// using the platform's own setting.
		DtaInfo dtaInfo = DtaInfo.getInstance();
		CompSDO sdo = EPOper.getCompSDO(dtaInfo.getTpId(), "__PLAT_FORMAT", 0);
		int platDec = (Integer) sdo.getValue("__DEC");
		sdo.setValue("__DEC", dataDec);
		Object result = ObjectToString.ObjectToObject(obj, 1, 0);
		sdo.setValue("__DEC", platDec);
		return result;
	}

	/**
	 * 返回一个属性相同，数据相同的CompSDO
	 * <p>
	 * elemStruct 与原对象共用同一个对象
	 * @return
	 */
	public CompSDO objectClone() {
		// Shallow-copies through super.clone(), then gives the copy its own map, filled with
		// objectClone of each FieldSDO, while sharing this elemStruct. Unlike clone(), it does not
		// make a new instance through SDO.getCompSDO.
		CompSDO cSdoClone = null;
		try {
			cSdoClone = (CompSDO) super.clone();
			// clone itemList
			ConcurrentHashMap<String, FieldSDO> listClone = new ConcurrentHashMap<String, FieldSDO>();
			FieldSDO fsdo = null;
			FieldSDO fSdoClone = null;
			for (String key : itemList.keySet()) {
				fsdo = itemList.get(key);
				if (null == fsdo) {
					listClone.put(key, null);
					continue;
				}
				fSdoClone = fsdo.objectClone();
				listClone.put(key, fSdoClone);
			}
			cSdoClone.setItemList(listClone);
			cSdoClone.setElemStruct(elemStruct);
		} catch (CloneNotSupportedException e) {
			throw new BaseException("10139", e,
					new Object[] { elemStruct.getElementName() });
		}
		return cSdoClone;
	}

	/**
	 * 将JSON串转换成为CompSDO将字段值
	 */
	@SuppressWarnings("unchecked")
	public void mapToValue(Map<String, Object> jsonMap) {
		// Fills this object from a JSON-style map. Lists write each element at its index, maps
		// recurse into the child that getValue returns, scalars replace the item, and null is
		// written through setValue(key, null). A list nested directly inside a list is ignored.
		// Every key must be an item of this element, or a 10132 exception follows.
		if (null == jsonMap) {
			return;
		}
		for (String key : jsonMap.keySet()) {
			Object node = jsonMap.get(key);
			// 创建Item
			if (null != node) {
				if (node instanceof ArrayList) {
					ArrayList list = (ArrayList) node;
					int size = list.size();
					for (int i = 0; i < size; i++) {
						Object obj = list.get(i);
						if (obj instanceof Map) {
							// getValue(key, i) inserts a child at index i for a nested item, so
							// the map is loaded into that child.
							CompSDO sdo = (CompSDO) getValue(key, i);
							if (sdo == null) {
								sdo = new CompSDO(key);
								setValue(key, sdo, i);
							}
							sdo.mapToValue((Map<String, Object>) obj);
						} else if (obj instanceof ArrayList) {
							// 嵌套数组不处理
						} else {
							setValue(key, obj, i);
						}
					}
				} else if (node instanceof Map) {
					CompSDO sdo = (CompSDO) getValue(key);
					if (null != sdo) {
						sdo.mapToValue((Map<String, Object>) node);
					}
				} else {
					setValue(key, node);
				}
			} else {
				setValue(key, null);
			}
		}
	}

	/**
	 * 将XML转换成为CompSDO
	 */
	public void elementToValue(Element element) {
		// Attributes are written as single basic items. Child elements are grouped by name: the
		// first occurrence of a name processes all siblings with that name at indexes 0..n-1, and
		// temp records the name so later siblings are skipped. Example:
		// <X><A>1</A><C>z</C><A>2</A></X> gives A[0]="1", A[1]="2", C[0]="z".
		int size = element.attributeCount();
		for (int i = 0; i < size; i++) {
			Node node = element.attribute(i);
			// 属性相当于基本字段
			String fieldSDOName = node.getName();
			String value = node.getText();
			setValue(fieldSDOName, value);
			TransLog.getInstance().debug(
					"xmltoSDO element.subAttr[" + i + "].name=[" + fieldSDOName + "], value=[" + value
							+ "]");
		}
		Map<String, String> temp = new HashMap<String, String>();
		size = element.nodeCount();
		// 获取所有子节点
		for (int i = 0; i < size; i++) {
			Node node = element.node(i);
			// 子元素
			if (node != null && node instanceof Element) {
				// 防止同名元素重复处理。
				if (temp.containsKey(node.getName())) {
					continue;
				}
				List<Element> list = element.elements(node.getName());
				for (int j = 0; j < list.size(); j++) {
					Element elem = list.get(j);
					String name = elem.getName();
					// 基本字段
					if (elem.isTextOnly()) {
						String value = elem.getText();
						setValue(name, value, j);
						// 单独的一个元素
					} else {
						// 新建SDO
						CompSDO sdo = (CompSDO) getValue(name, j);
						if (sdo.getElementName().equals("__DYNAMIC_DATA")) {
							sdo.setValue("__TYPE", 1);
						}
						TransLog.getInstance().debug(
								"xmltoSDO element.subElement[" + i + "].name=[" + name
										+ "] is CompSDO----");
						sdo.elementToValue(elem);
					}
					temp.put(name, name);
				}
			}
		}
	}

	/**
	 * 打印CompSDO自身的内部信息
	 */
	public void print() {
		// 转换成JSON格式的Map:{"元素名":[{...}]}
		Map<String, Object> map = new HashMap<String, Object>();
		// 设置2级
		ArrayList<Object> list = new ArrayList<Object>();
		// Builds {elementName: [...]} through EPOper.getMap at depth 0 and prints the JSON to
		// standard output; a serialization error is logged, and an empty string is printed.
		map.put(this.getElementName(), list);
		EPOper.getMap(list, this, 0);
		String json = "";
		try {
			json = JSONObject.toJSON(map).toString();
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
		}
		System.out.println("=========== Data Object prints Message===========");
		System.out.println(json);
	}

	/**
	 * Prints fastjson's output for nested maps and lists shaped like toMap's output; no CompSDO is
	 * involved.
	 */
	public static void main(String[] args) {
		Map<String, Object> mapRoot = new HashMap<String, Object>();
		ArrayList<Object> listRoot = new ArrayList<Object>();
		mapRoot.put("Element", listRoot);
		Map<String, Object> mapSub = new HashMap<String, Object>();
		mapSub.put("AA", "AA");
		Map<String, Object> mapBB= new HashMap<String, Object>();
		mapBB.put("CC", "CC");
		mapSub.put("MAP", mapBB);
		ArrayList<Object> listSub = new ArrayList<Object>();
		mapSub.put("listSub", listSub);
		listRoot.add(mapSub);
		String json = "";
		try {
			json = JSONObject.toJSON(mapRoot).toString();
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
		}
		System.out.println(json);
	}
}
