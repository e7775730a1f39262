/*
 * Describes an if block of a flow: the condition text, the Parts in its own body, any number of
 * else-if branches and an optional else branch. All four are plain fields with accessors and no
 * checks. A null list or null else part means that branch is absent or not yet set.
 */
package com.seltaza.starring.struct.flow;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 业务服务测试平台系统
 * 交易流程参数->if处理块
 *
 */
public class IfPart extends Part implements Serializable,Cloneable,IResData
{
	/**
	 * 串化版本
	 */
	private static final long serialVersionUID = 1L;

	// 判断条件
	private String				 condition;

	// else if块列表（可能有多个else if块）
	private ArrayList<ElseIfPart> elseIfList;

	//else块（可能没有）
	private ElsePart			  elsePart;

	// 业务参数列表
	private ArrayList<Part>		 itemList;

	
	/**
	 * The body of the if itself, kept apart from elseIfList and elsePart.
	 */
	public ArrayList<Part> getItemList()
	{
		return this.itemList;
	}
	
	public void setItemList(ArrayList<Part> itemList)
	{
		this.itemList=itemList;
	}
	
	public String getCondition ()
	{
		return this.condition;
	}
	
	public void setCondition(String condition)
	{
		this.condition=condition;
	}
	
	public ArrayList<ElseIfPart> getElseIfList()
	{
		return this.elseIfList;
	}
	
	public void setElseIfList(ArrayList<ElseIfPart> elseIfList)
	{
		this.elseIfList=elseIfList;
	}
	
	public ElsePart getElsePart()
	{
		return this.elsePart;
	}
	
	public void setElsePart(ElsePart elsePart)
	{
		this.elsePart=elsePart;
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
