/*
 * Groups output-item checks as one Part of a flow, keyed by any Object. It is the block
 * FlowParam.getInstance creates for code 21. It also keeps a maximum record count as a String,
 * which is not parsed here.
 */
package com.seltaza.starring.struct.flow;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;
import java.util.Map;

/**
 * 业务服务测试平台系统
 * 交易流程参数->输出项检查表
 *
 */
public class OutItemTabPart extends Part implements Serializable,Cloneable,IResData
{
	/**
	 * 串化版本
	 */
	private static final long serialVersionUID = 1L;
	
	// 输出项检查列表
	private Map<Object, OutItemPart> outItemPart;
	// 查询最大记录条数
	private String recNum;
	
	/**
	 * Returns the map itself, so entries put through it change this part. It is null until set.
	 */
	public Map<Object, OutItemPart> getOutItemPart()
	{
		return this.outItemPart;
	}

	public void setOutItemPart(Map<Object, OutItemPart> outItemPart)
	{
		this.outItemPart=outItemPart;
	}

	public String getRecNum()
	{
		return this.recNum;
	}
	
	public void setRecNum(String recNum)
	{
		this.recNum=recNum;
	}
	
	
	
	@Override
	public void print ()
	{

	}

	@Override
	public Object objectClone ()
	{
		return null;
	}

	@Override
	public String toXML ()
	{
		return null;
	}

	
}
