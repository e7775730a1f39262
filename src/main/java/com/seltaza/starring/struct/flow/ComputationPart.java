/*
 * Carries a computation expression as one step of a transaction flow. It also has flags for
 * running asynchronously and for sharing data when it does, both false unless set.
 */
package com.seltaza.starring.struct.flow;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/**
 * 业务服务测试平台系统
 * 交易流程参数->计算表达式
 *
 */
public class ComputationPart extends Part implements Serializable,Cloneable,IResData
{

	/**
	 * 串化版本
	 */
	private static final long serialVersionUID = 1L;

	// 计算表达式
	private String expression;
	// 是否异步执行，缺省 false
	private boolean asyExpr = false;
	// 异步执行时是否共享数据，缺省 false
	private boolean shareData = false;

	public String getExpression()
	{
		return expression;
	}

	public void setExpression(String expression)
	{
		this.expression = expression;
	}

	public boolean isAsyExpr()
	{
		return asyExpr;
	}

	public void setAsyExpr(boolean asyExpr)
	{
		this.asyExpr = asyExpr;
	}

	/**
	 * Going by the field comments, shareData only has meaning together with asyExpr. Nothing here
	 * checks that pairing.
	 */
	public boolean isShareData()
	{
		return shareData;
	}

	public void setShareData(boolean shareData)
	{
		this.shareData = shareData;
	}

	/**
	 * print does nothing, and objectClone and toXML return null.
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
