/*
 * Holds one rule for checking an output item: the item's name, a check-type string and a parameter
 * for that check. It does not extend Part, so FlowParam.getInstance never creates it;
 * OutItemTabPart keeps these rules in a map.
 */
package com.seltaza.starring.struct.flow;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/**
 * 业务服务测试平台系统
 * 交易流程参数->输出项检查接口类
 *
 */
public class OutItemPart implements Serializable,Cloneable,IResData
{
	/**
	 * 串化版本
	 */
	private static final long serialVersionUID = 1L;
	
	// 输出项名称
	private String				 itemName;
	
	// 值检查方式
	private String				 chkType;
	
	// 条件值
	private String				 chkParameter;

	public String getItemName()
	{
		return this.itemName;
	}
	
	public void setItemName(String itemName)
	{
		this.itemName=itemName;
	}
	
	/**
	 * Stored as free text; no set of allowed values is checked here.
	 */
	public String getChkType()
	{
		return this.chkType;
	}
	
	public void setChkType(String chkType)
	{
		this.chkType=chkType;
	}
	
	public String getChkParameter()
	{
		return this.chkParameter;
	}
	
	public void setChkParameter(String chkParameter)
	{
		this.chkParameter=chkParameter;
	}

	@Override
	public String getName ()
	{
		return null;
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
