/*
 * Abstract base of the blocks in a flow. It supplies the name, description, numeric type and three
 * event names (before running, after success and after failure) that subclasses share, and
 * implements getName from IResData. The other IResData methods are left to subclasses. Subclasses
 * built through FlowParam.getInstance need an accessible no-argument constructor.
 */
package com.seltaza.starring.struct.flow;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/**
 * 业务服务测试平台系统
 * 交易流程参数->流程中子处理块抽象类
 *
 */
public abstract class Part implements Serializable,Cloneable,IResData
{
	/**
	 * 串化版本
	 */
	private static final long serialVersionUID = 1L;

	// 处理流程主体类型：Computation、DataBase、ExtComm、SubSvrLogic、File、Cmd、
	//                If、ElseIf、Else、Switch、Case、Default、While、RepeatUntil、Container、
	//                Catch、Throw、Event
	public static final int		COMPUTATION    = 1;
	/**
	 * This numbering differs from FlowParam's: here EXTCOMM is 2 and DATABASE is 4, but FlowParam
	 * has DATABASE 2 and EXTCOMM 3. There is also no code 18 here. A type value must be read with
	 * the same table it was written with.
	 */
	public static final int		EXTCOMM        = 2;
	public static final int		SUBSVRLOGIC	   = 3;
	public static final int		DATABASE       = 4;
	public static final int		CMD            = 5;
	public static final int		FILE           = 6;
	public static final int		IF             = 7;
	public static final int		ELSEIF         = 8;
	public static final int		ELSE           = 9; 
	public static final int		SWITCH         = 10;
	public static final int		CASE           = 11;
	public static final int		DEFAULT        = 12;
	public static final int		WHILE          = 13;
	public static final int		REPEATUNTIL    = 14;
	public static final int		CONTAINER      = 15;
	public static final int		THROW         = 16;
	public static final int		CATCH         = 17;
	public static final int		EVENT         = 19;

	/**
	 * Protected, so subclasses can read and write these directly as well as through the accessors.
	 */
	protected String 			name;
	protected String 			desc;
	/**
	 * It is 0 until setType is called, and 0 is not a code in either table.
	 */
	protected int 	 			type;
	/**
	 * 本节点执行前要触发的事件。
	 */
	protected String evtBefore;
	/**
	 * 本节点成功完成时要触发的事件
	 */
	protected String evtSuccessAfter;
	/**
	 * 本节点执行失败时要触发的事件
	 */
	protected String evtFailedAfter;

	/**
	 * Returns the name set by setName, or null until then. Subclasses that do not override getName
	 * report this value.
	 */
	@Override
	public String getName ()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDesc ()
	{
		return this.desc;
	}

	public void setDesc(String desc)
	{
		this.desc = desc;
	}

	public int getType ()
	{
		return this.type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public String getEvtBefore ()
	{
		return this.evtBefore;
	}

	public void setEvtBefore(String evtBefore)
	{
		this.evtBefore = evtBefore;
	}

	public String getEvtSuccessAfter ()
	{
		return this.evtSuccessAfter;
	}

	public void setEvtSuccessAfter(String evtSuccessAfter)
	{
		this.evtSuccessAfter = evtSuccessAfter;
	}

	public String getEvtFailedAfter ()
	{
		return this.evtFailedAfter;
	}

	public void setEvtFailedAfter(String evtFailedAfter)
	{
		this.evtFailedAfter = evtFailedAfter;
	}



		
	

}
