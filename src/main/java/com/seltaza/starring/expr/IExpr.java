/*
 * Declares one operation turning context, expression text and length into an Object.
 */
package com.seltaza.starring.expr;

/**
 * 表达式解释器接口
 *
 */
public interface IExpr
{
	public Object calcExpr(String context, String exprText, int length);
}
