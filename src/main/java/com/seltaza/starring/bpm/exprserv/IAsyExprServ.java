package com.seltaza.starring.bpm.exprserv;

/**
 * 异步表达式服务接口
 */
public interface IAsyExprServ {

	/**
	 * 异步计算表达式。立即返回，表达式在异步表达式服务线程池中计算，流程结束前等待其完成。
	 * 
	 * @param expr 表达式
	 * @param shareData true与当前交易共用数据池，false在调用时的数据池副本上计算
	 */
	public void asynCallExpr(String expr, boolean shareData);
}
