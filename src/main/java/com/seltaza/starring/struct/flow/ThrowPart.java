/*
 * Carries the error code and message of a user exception raised as one step of a transaction flow.
 */
package com.seltaza.starring.struct.flow;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/**
 * 业务服务测试平台系统
 * 交易流程参数->抛出用户异常
 *
 */
public class ThrowPart extends Part implements Serializable,Cloneable,IResData
{

	/**
	 * 串化版本
	 */
	private static final long serialVersionUID = 1L;

	// 错误码
	private String errorCode;
	// 错误信息
	private String errorMsg;

	public String getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(String errorCode)
	{
		this.errorCode = errorCode;
	}

	public String getErrorMsg()
	{
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg)
	{
		this.errorMsg = errorMsg;
	}

	/**
	 * print does nothing, and objectClone and toXML return null, so this step has no copy or XML
	 * form from these methods.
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
