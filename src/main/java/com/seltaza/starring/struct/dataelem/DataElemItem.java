/*
 * Holds the settings of one item inside a data element: its name, description, type codes, default
 * value, array and secrecy flags, node type, enum data, linked item name and an optional DataDict.
 * DataElement keeps these items in a keyed map. It copies them through objectClone when it is
 * itself cloned, and it reads their getters to build each Item node of its XML. objectClone gives
 * each copy its own DataDict clone, while print writes every field and then the DataDict to
 * standard output.
 */
package com.seltaza.starring.struct.dataelem;

import com.seltaza.starring.struct.IResData;
import com.seltaza.starring.struct.datadict.DataDict;

import java.io.Serializable;

/**
 * 数据元素项类<br>
 *
 */
public class DataElemItem implements Serializable, Cloneable,IResData
{
	private static final long serialVersionUID = 1L;
	private String itemName;//元素项名称
	private String itemDesc;//元素项描述
	/**
	 * DataElement.toXML writes 1 as "DataElem", 2 as "DataDict", 3 as "Abstract", 4 as "EnumElem",
	 * and any other value as an empty string.
	 */
	private int itemType; //元素项类型
	private String typeName; //元素项数据类型
	/**
	 * In XML, null or "" becomes an empty ItemDeft; any other value is written with its toString,
	 * so an Integer 5 gives "5".
	 */
	private Object valueDeft; //元素项缺省值
	private boolean isArray;//是否变长数组
	/**
	 * In XML, 1 is written as "Node", 2 as "Att", and anything else as empty.
	 */
	private int nodeType;//节点类型
	private boolean isSecurity;//是否保密
	private DataDict dataDict; //对应的数据字典
	/**
	 * In XML, 0 and 4 are written as "No" and 3 as "Yes". It is left blank for item types 1 and 3.
	 */
	private int elementType; //对应元素类型
	private String enumName; //对应的枚举项元素名称
	private String enumKvp; //枚举项数据
	private String relateItemName; //联动元素项名称
	
	/**
	 * 获取数据元素项名称。
	 * 
	 * @return 数据元素项名称
	 */
	public String getName() {
		return itemName;
	}

	/**
	 * After the fields, the linked DataDict prints its own block, but only when one is set.
	 */
	public void print()
	{
		System.out.println("----DataElemItem:" + getName()+"----");
		System.out.println("ItemName:" + itemName );
		System.out.println("ItemDesc:" + itemDesc );
		System.out.println("ItemType:" + itemType );
		System.out.println("TypeName:" + typeName );
		System.out.println("ValueDeft:" + valueDeft );
		System.out.println("IsArray:" + isArray);
		System.out.println("NodeType:" + nodeType );
		System.out.println("IsSecurity:" + isSecurity);
		System.out.println("EnumName:" + enumName);
		System.out.println("EnumKvp:" + enumKvp);	
		System.out.println("RelateItemName:" + relateItemName);
		
		if(null!=dataDict)
		{
			dataDict.print();
		}
	}

	public Object objectClone()
	{
		DataElemItem dataElemItemClone = null;
		try {
			// Object.clone copies every field by reference, so the clone and the original still
			// share the same valueDeft object.
			dataElemItemClone = (DataElemItem) super.clone();
			if(dataDict!=null)
			{
				// The DataDict is replaced by its own objectClone, so edits to the copy's
				// dictionary do not reach the original.
				DataDict dataDictClone = (DataDict) dataDict.objectClone();
				dataElemItemClone.setDataDict(dataDictClone);
			}
		} catch (CloneNotSupportedException e) {
			// If cloning throws, the stack trace is printed and the method returns null.
			e.printStackTrace();
		}
		
		return dataElemItemClone;
	}

	public String toXML()
	{
		return null;
	}

	public String getItemName() {
		return itemName;
	}
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	public String getItemDesc() {
		return itemDesc;
	}
	public void setItemDesc(String itemDesc) {
		this.itemDesc = itemDesc;
	}
	public int getItemType() {
		return itemType;
	}
	public void setItemType(int itemType) {
		this.itemType = itemType;
	}
	public String getTypeName() {
		return typeName;
	}
	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
	public Object getValueDeft() {
		return valueDeft;
	}
	public void setValueDeft(Object valueDeft) {
		this.valueDeft = valueDeft;
	}
	public boolean isArray() {
		return isArray;
	}
	public void setArray(boolean isArray) {
		this.isArray = isArray;
	}
	public int getNodeType() {
		return nodeType;
	}
	public void setNodeType(int nodeType) {
		this.nodeType = nodeType;
	}
	public boolean isSecurity() {
		return isSecurity;
	}
	public void setSecurity(boolean isSecurity) {
		this.isSecurity = isSecurity;
	}
	public DataDict getDataDict() {
		return dataDict;
	}
	public void setDataDict(DataDict dataDict) {
		this.dataDict = dataDict;
	}

	public int getElementType() {
		return elementType;
	}

	public void setElementType(int elementType) {
		this.elementType = elementType;
	}

	public String getEnumName() {
		return enumName;
	}

	public void setEnumName(String enumName) {
		this.enumName = enumName;
	}

	public String getEnumKvp() {
		return enumKvp;
	}

	public void setEnumKvp(String enumKvp) {
		this.enumKvp = enumKvp;
	}

	public String getRelateItemName() {
		return relateItemName;
	}

	public void setRelateItemName(String relateItemName) {
		this.relateItemName = relateItemName;
	}

	/**
	 * Leaves out valueDeft, dataDict, enumName, enumKvp and relateItemName.
	 */
	@Override
	public String toString() {
		return "[itemName:" + itemName + ",itemDesc:" + itemDesc +",itemType:" + itemType
				+",typeName:" + typeName +",isArray:" + isArray +",nodeType:" + nodeType
				+",isSecurity:" + isSecurity +",elementType:" + elementType
				+"]";
	}

	
	
	
}
