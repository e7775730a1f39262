/*
 * Carries a command name and its parameter as one step of a transaction flow, on top of what Part
 * holds.
 */
package com.seltaza.starring.struct.flow;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/**
 * 业务服务测试平台系统
 * 交易流程参数->命令操作
 *
 */
public class CmdPart extends Part implements Serializable,Cloneable,IResData
{

	/**
	 * 串化版本
	 */
	private static final long serialVersionUID = 1L;

	// 命令名
	private String cmdName;
	// 命令参数
	private String cmdParam;

	public String getCmdName()
	{
		return cmdName;
	}

	public void setCmdName(String cmdName)
	{
		this.cmdName = cmdName;
	}

	public String getCmdParam()
	{
		return cmdParam;
	}

	public void setCmdParam(String cmdParam)
	{
		this.cmdParam = cmdParam;
	}

	/**
	 * print does nothing, and objectClone and toXML return null, so no copy or XML text comes from
	 * these methods.
	 */
	public void print() {
	}

	public Object objectClone() {
		return null;
	}

	public String toXML() {
		return null;
	}

}
