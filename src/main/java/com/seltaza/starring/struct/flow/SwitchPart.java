/*
 * Describes a switch block: a condition string, a code for the type of value it yields, case parts
 * keyed by that value, and an optional default part. INT, STRING, CHAR and BYTES are the codes
 * meant for returnType. returnType starts at 0, so it matches none of them until set.
 */
package com.seltaza.starring.struct.flow;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;
import java.util.Map;

/**
 * 业务服务测试平台系统
 * 交易流程参数->switch处理块
 *
 */
public class SwitchPart extends Part implements Serializable,Cloneable,IResData
{
	/**
	 * 串化版本
	 */
	private static final long serialVersionUID = 1L;
	

	// 数据类型INT
	public static final int INT = 1;
	// 数据类型STRING
	public static final int STRING = 2;
	// 数据类型CHAR
	public static final int CHAR = 3;
	// 数据类型BYTES
	public static final int BYTES = 4;
	
	//switch条件
	private String condition;
	//switch中的返回类型
	private int returnType;
	//case块内容，KEY：value值
	private Map<Object,CasePart> caseList;
	//default块
	private DefaultPart defaultPart;

	public String getCondition()
	{
		return condition;
	}

	public void setCondition(String condition)
	{
		this.condition = condition;
	}

	public int getReturnType()
	{
		return returnType;
	}

	public void setReturnType(int returnType)
	{
		this.returnType = returnType;
	}

	/**
	 * Keys are plain Objects, so a lookup only succeeds when the key's equals matches. For
	 * example, Integer 1 and String "1" are different keys.
	 */
	public Map<Object, CasePart> getCaseList()
	{
		return caseList;
	}

	public void setCaseList(Map<Object, CasePart> caseList)
	{
		this.caseList = caseList;
	}

	/**
	 * Null when the switch has no default part or it is not yet set.
	 */
	public DefaultPart getDefaultPart()
	{
		return defaultPart;
	}

	public void setDefaultPart(DefaultPart defaultPart)
	{
		this.defaultPart = defaultPart;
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
