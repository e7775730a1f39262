/*
 * Describes a while loop block: a condition string and the list of Parts in its body, held as
 * plain fields. FlowParam.getInstance builds it for code 10, while Part's own table uses 13 for
 * WHILE.
 */
package com.seltaza.starring.struct.flow;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 业务服务测试平台系统
 * 交易流程参数->while-end处理块
 *
 */
public class WhilePart extends Part implements Serializable, Cloneable, IResData
{
	/**
	 * 串化版本
	 */
	private static final long serialVersionUID = 1L;

	// 循环条件
	private String				condition;

	// include part
	private ArrayList<Part>		itemList;

	public String getCondition()
	{
		return condition;
	}

	public void setCondition(String condition)
	{
		this.condition = condition;
	}

	/**
	 * Returns the list itself, null until set; changes made through it alter this block.
	 */
	public ArrayList<Part> getItemList()
	{
		return itemList;
	}

	public void setItemList(ArrayList<Part> itemList)
	{
		this.itemList = itemList;
	}

	@Override
	public void print()
	{

	}

	@Override
	public Object objectClone()
	{
		return null;
	}

	@Override
	public String toXML()
	{
		return null;
	}

}
