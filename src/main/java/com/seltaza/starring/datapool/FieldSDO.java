/*
 * Holds the values of one data item as a list and enforces the item's rules on writes. For
 * compound values, set checks them against the item's type name. For simple values it reads limits
 * from the data dictionary, converts the value with ObjectToString.ObjectToObject and validates it
 * with the checker from EPFactory, then places it by index. Arrays may grow or be padded;
 * single-valued items keep only index 0. get(int) reads back, substituting the item's default for
 * dictionary items. setValue, setValues, clone and objectClone differ in how much they share with
 * the source.
 */
package com.seltaza.starring.datapool;

import com.seltaza.starring.datapool.util.ObjectToString;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.datadict.DataDict;
import com.seltaza.starring.struct.dataelem.DataElemItem;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * FieldSDO 数据存储点
 * 
 */
public class FieldSDO extends SDO implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	/**
	 * List position is the index used by get(int) and set, and a single-valued item uses only
	 * index 0.
	 */
	private ArrayList<Object> value = new ArrayList<Object>();// 存储值的数组
	private DataElemItem dataElemItem; // 数据要素项
	public DataElemItem getDataElemItem() {
		return dataElemItem;
	}
	/** 
	 * @Description: 带参数的构造函数 
	 * @param  dataElemItem  
	 */
	public FieldSDO(DataElemItem dataElemItem)
			throws BaseException {
		super("");
		if (dataElemItem == null) {
			throw new BaseException("10001", new Object[] { "DataElemItem" });
		}
		this.setElementName(dataElemItem.getItemName());
		this.dataElemItem = dataElemItem;
		// 设置是否为数组
		this.setArray(this.dataElemItem.isArray());
	}

	/**
	 * 返回数组的大小
	 * 
	 * @return int值 数组大小
	 */
	public int size() {
		return this.value.size();
	}

	/** 
	 * @Description: 返回FIELD的值 
	 * @param  
	 * @return  ArrayList<Object> FIELD的值
	 */
	public ArrayList<Object> get() {
		// Returns the live list, not a copy. EnumCompSDO adds to it directly to seed a child
		// object.
		return this.value;
	}

	/** 
	* @Description: 返回FieldSDO某一位置的数据，并对异常的获取值作处理
	* @param @param suffixNo  需要索引的序号
	* @param @return  Object 返回具体值，这个值是对象类型，有可能接收后需要转换才能使用
	* @param @throws BaseException   
	*/
	public Object get(int suffixNo) {
		if (suffixNo < 0) {
			throw new BaseException("10003", new Object[] { Integer.valueOf(suffixNo) });
		}

		// An empty dictionary item reads index 0 as its configured default before any set; other
		// empty items read null at index 0.
		if ((this.value.size() == 0) && (suffixNo == 0)&&(this.dataElemItem.getItemType()==SystemParameter.ELEM_ITEMTYPE_DATADICT)) {
			return this.dataElemItem.getValueDeft();
		}
		if ((this.value.size() == 0) && (suffixNo == 0)) {
			return null;
		}
		// Any other index at or beyond the size raises 10109, so get(1) on an empty field fails.
		if (suffixNo >= this.value.size()) {
			throw new BaseException("10109", new Object[] { getElementName(), Integer.valueOf(suffixNo) });
		}
		Object obj = this.value.get(suffixNo);
		// A stored null at index 0 of a dictionary item also reads as the default; nulls at later
		// indexes stay null.
		if ((obj == null) && (suffixNo == 0)&&(this.dataElemItem.getItemType()==SystemParameter.ELEM_ITEMTYPE_DATADICT)) {
			obj = this.dataElemItem.getValueDeft();
		}
		return obj;
	}

	/** 
	* @Description: 在FieldSDO某一位置设置数据 
	* @param @param value  值
	* @param @param suffixNo  当前数据在这一位置
	* @param @throws BaseException   
	*/
	public void set(Object value, int suffixNo)
			throws BaseException {
		if (suffixNo < 0) {
			throw new BaseException("10003", new Object[] { Integer.valueOf(suffixNo) });
		}

		int itemType = dataElemItem.getItemType();
		// Code 10 with zero limits stays in force for compound values and nulls, and EPFactory
		// maps 10 to the pass-through checker.
		int dataType = 10;
		int maxLen = 0;
		int dataDec = 0;

		// A non-null value for a data-element or abstract item must be a CompSDO or an ArrayList.
		// A lone CompSDO for a data element must carry the item's type name; list entries are
		// checked later in addValue.
		if ((value != null) && ((itemType == SystemParameter.ELEM_ITEMTYPE_DATAELEM) || (itemType == SystemParameter.ELEM_ITEMTYPE_ABSTRACT))) {
			if ((!(value instanceof CompSDO)) && (!(value instanceof ArrayList))) {
				throw new BaseException("10121", new Object[] { Integer.valueOf(itemType),
						this.dataElemItem.getItemName(), Integer.valueOf(itemType) });
			}
			if ((!(value instanceof ArrayList)) && (itemType == SystemParameter.ELEM_ITEMTYPE_DATAELEM)) {
				if (!dataElemItem.getTypeName().equals(((SDO) value).getElementName())) {
					throw new BaseException("10121", new Object[] { dataElemItem.getTypeName(),
							this.dataElemItem.getItemName(), ((SDO) value).getElementName() });
				}
			}
		} else {
			// A null for a compound item also lands in this branch. Constant and enum items refuse
			// every write here, null included.
			if ((dataElemItem.getElementType() == SystemParameter.ELEM_XML_TYPE_APP_CONST) || (dataElemItem.getElementType() == SystemParameter.ELEM_XML_TYPE_SYS_CONST)
					|| (itemType == SystemParameter.ELEM_ITEMTYPE_ENUMELEM)) {
				throw new BaseException("10124", new Object[] { this.dataElemItem.getItemName() });
			}
			if (null != value) {
				// Type code, length and precision come from the dictionary entry named by the
				// item's type name.
				DataDict dataDict = EPOper.getDatadict(this.dataElemItem.getTypeName());
				dataType = dataDict.getDataType();
				maxLen = dataDict.getMaxLen();
				dataDec = dataDict.getDataDec();
			}
		}

		Object objDataTrans = null;
		if (value != null) {
			objDataTrans = ObjectToString.ObjectToObject(value, dataType, dataDec);
			// A null from conversion means the value cannot become the dictionary type; the error
			// reports that type's name.
			if (null == objDataTrans) {
				throw new BaseException("10121",
						new Object[] { value.getClass().getSimpleName(), dataElemItem.getItemName(),
								SystemParameter.DATADICT_UN_DATA_TYPE.get(Integer.valueOf(dataType)) });
			}

			EPInterface epInstance = EPFactory.getInstance(dataType);

			// The checker may convert as well as validate, so its result, not the original value,
			// is stored.
			value = epInstance.checkValue(maxLen, dataDec, objDataTrans, this.dataElemItem);
		}

		if (this.dataElemItem.isArray()) {
			// Array placement compares the index with the current size. An index beyond the size
			// pads with nulls, e.g. size 2 and index 5 adds nulls at 2, 3 and 4 and then the value
			// at 5. An index below the size replaces, and one equal to it appends.
			int start = this.value.size();
			if (start < suffixNo) {
				for (int i = start; i < suffixNo; i++) {
					this.value.add(null);
				}
				addValue(this.value, suffixNo, value);
			} else if ((this.value.size() != 0) && (start != suffixNo)) {
				// Replacement removes one element and then inserts every entry of an ArrayList
				// value. Replacing index 1 of three elements with a two-element list therefore
				// leaves four.
				this.value.remove(suffixNo);
				addValue(this.value, suffixNo, value);
			} else {
				addValue(this.value, suffixNo, value);
			}
		} else if (suffixNo == 0) {
			if (this.value.size() != 0) {
				this.value.remove(suffixNo);
			}
			addValue(this.value, suffixNo, value);
		} else {
			throw new BaseException("10003", new Object[] { dataElemItem.getName() });
		}
	}

	@SuppressWarnings("rawtypes")
	private void addValue(ArrayList<Object> list, int suffixNo, Object value) {
		// An ArrayList is spread over consecutive indexes from suffixNo, and each entry must be a
		// CompSDO or 10119 is raised. Entries before a rejected one are already inserted.
		if (value instanceof ArrayList) {
			for (int i = 0; i < ((ArrayList) value).size(); i++) {
				Object obj = ((ArrayList) value).get(i);
				if (!(obj instanceof CompSDO)) {
					throw new BaseException("10119");
				}
				list.add(suffixNo + i, obj);
			}
		} else {
			list.add(suffixNo, value);
		}
	}

	/** 
	 * @Description: 设置FieldSDO里的某个数据 
	 * @param @param value
	 * @param @throws BaseException   
	 */
	public void set(Object value) throws BaseException {
		// Arrays append at the current end; single-valued items overwrite index 0.
		int suffixNo = 0;
		if (this.dataElemItem.isArray()) {
			suffixNo = this.value.size();
		}
		set(value, suffixNo);
	}
	
	/** 
	* @Description: 通过这个FieldSDO里的序列值，设置其值
	* @param @param 需要设置的值
	* @param @throws BaseException   
	*/
	public void setValues(ArrayList<Object> value) throws BaseException {
		// Takes a shallow copy. Later changes to the caller's list do not affect this field, but
		// the elements are shared.
		this.value = ((ArrayList<Object>) value.clone());
	}

	protected Object clone() {
		try {
			FieldSDO fieldClone;
			// Builds a fresh FieldSDO from the same item. CompSDO elements are cloned, and other
			// elements are shared with the source.
			fieldClone = new FieldSDO(dataElemItem);
			// 进行数组的复制
			ArrayList<Object> valueClone = new ArrayList<Object>();
			for (Object item : this.value) {
				if (item instanceof CompSDO) {
					CompSDO compClone = (CompSDO) ((CompSDO) item).clone();
					valueClone.add(compClone);
				} else {
					valueClone.add(item);
				}
			}
			fieldClone.setValues(valueClone);
			return fieldClone;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			throw new BaseException("10139", new Object[] { this.getElementName() });
		}
	}

	public void clear() {
		this.value.clear();
	}

	public FieldSDO objectClone() {
		FieldSDO fSdoClone = null;
		try {
			// Copies this object through the parent clone, then gives the copy its own list below
			// so list changes on either side stay separate.
			fSdoClone = (FieldSDO) super.clone();

			ArrayList<Object> valueClone = new ArrayList<Object>();
			for (Object obj : this.value){
					if (null == obj) {
						valueClone.add(null);
					} else if (obj instanceof CompSDO) {
						valueClone.add(((CompSDO) obj).objectClone());
					} else if (obj instanceof FieldSDO) {
						valueClone.add(((FieldSDO) obj).objectClone());
					} else {
						valueClone.add(obj);
					}		
			}
			fSdoClone.setValue(valueClone);
		} catch (CloneNotSupportedException e) {
			throw new BaseException("10139", e, new Object[] { dataElemItem.getItemName() });
		}
		return fSdoClone;
	}

	public void setValue(ArrayList<Object> value) {
		// Stores the caller's list itself, unlike setValues, so both refer to one list.
		this.value = value;
	}
    /** 
     * @Description:  将FIELD的值转换成字符串
     * @return String 字符串
     */
	@Override
	public String toString() {
		// Concatenates elements without separators, rendering CompSDO as XML and null as "null".
		// Values 1 and null for an item named amt give "amt:1null".
		String valueStr = "";
		for (Object object : value) {
			if (object instanceof CompSDO == true) {
				valueStr += ((CompSDO) object).toXML();
			} else {
				if (object != null) {
					valueStr += object.toString();
				} else {
					valueStr += "null";
				}
			}

		}
		return dataElemItem.getItemName() + ":" + valueStr;
	}
	/** 
     * @Description:  将FIELD的值转换成字符串，不带数据项名
     * @return String 字符串
     */
	public String toString2() {
		String valueStr = "";
		for (Object object : value) {
			if (object instanceof CompSDO == true) {
				valueStr += ((CompSDO) object).toXML();
			} else {
				// String.valueOf also renders null as "null", so the output matches toString
				// without the name prefix.
				valueStr += String.valueOf(object);
			}
		}
		return valueStr;
	}

}
