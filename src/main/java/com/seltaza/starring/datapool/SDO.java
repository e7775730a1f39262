/*
 * Base for data elements, each holding a name plus array and used flags. It offers XML and JSON
 * load and output hooks that do nothing at this level: the loads are empty and the outputs return
 * null, leaving real behaviour to subclasses that override them.
 */
package com.seltaza.starring.datapool;

import java.io.Serializable;

/**
 * SDO基类
 * 
 * @see com.seltaza.starring.datapool.CompSDO
 * @see com.seltaza.starring.datapool.FieldSDO
 * @see com.seltaza.starring.datapool.EnumCompSDO
 * @see com.seltaza.starring.datapool.DynamicCompSDO
 */

public abstract class SDO implements Cloneable, Serializable
{

	private static final long serialVersionUID = 1L;

	private String elementName;
	
	private boolean isArray;
	
	private boolean isUsed;
	
	public SDO(String name)
	{	
		this.elementName=name;
	}
	
	public String getElementName()
	{
		return elementName;
	}

	public void setElementName(String elementName)
	{
		this.elementName = elementName;
	}

	public boolean isArray()
	{
		return isArray;
	}

	public void setArray(boolean isArray)
	{
		this.isArray = isArray;
	}
	
	public boolean isUsed()
	{
		return isUsed;
	}

	public void setUsed(boolean isUsed)
	{
		this.isUsed = isUsed;
	}

	/*
	 * 从xmlStr装入SDO的内容,基类中为空实现
	 */
	public void loadFromXML(String xmlStr)
	{
		
	}

	/*
	 * 从json装入SDO的内容,基类中为空实现
	 */
	public void loadFromJSON(String json)
	{
		
	}

	/*
	 * 将SDO的内容输出为XML,基类中返回null
	 */
	public String toXML()
	{
		return null;
	}

	/*
	 * 将SDO的内容输出为JSON,基类中返回null
	 */
	public String toJSON()
	{
		return null;
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException 
	{
		return super.clone();
	}
	
	public void clear()
	{}
	
	/**
	 * Picks the compound type by exact name: "__ENUM_DATA" gives an EnumCompSDO, "__DYNAMIC_DATA"
	 * a DynamicCompSDO, and any other name a plain CompSDO; a null name throws
	 * NullPointerException.
	 */
	public static CompSDO getCompSDO(String name)
	{
		if(name.equals("__ENUM_DATA"))
		{

			return new EnumCompSDO(name);

		}
		else if(name.equals("__DYNAMIC_DATA"))
		{
			return new DynamicCompSDO(name);
		}
		else
		{
			return new CompSDO(name);
		}
	}	
	
}
