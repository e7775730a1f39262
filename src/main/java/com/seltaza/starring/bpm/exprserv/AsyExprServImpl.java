/*
 * Runs an expression on the executor pool held by ExprServManger while the flow that asked for it
 * keeps going. Each call appends a "1" slot to the caller pool's __PLAT_FLOW.__AEXPR_COUNT list.
 * The expression runs on either the caller's data pool or a copy taken at call time. finish sets
 * that slot to "0" and notifies waiters on the list; it also runs when the calculation fails or
 * the pool rejects the task.
 */
package com.seltaza.starring.bpm.exprserv;

import com.seltaza.starring.datapool.DataPool;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.struct.dta.DtaInfo;

import java.util.ArrayList;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 异步表达式服务实现(bean asyExprServImpl)
 * 表达式交给异步表达式线程池计算。提交时在__PLAT_FLOW.__AEXPR_COUNT中登记"1"，计算结束后改为"0"并唤醒流程引擎，
 * 流程引擎(FlowEngineImpl)在流程结束前等待该列表中不再有"1"。
 */
public class AsyExprServImpl implements IAsyExprServ {

	@Override
	public void asynCallExpr(final String expr, final boolean shareData) {
		final DtaInfo dtaInfo = DtaInfo.getInstance();
		final String tpid = dtaInfo.getTpId();

		ThreadPoolTaskExecutor executor = ExprServManger.getInstance().getExprExecutor();
		if (executor == null) {
			throw new BaseException("10000", new Object[] { "异步表达式服务未初始化" });
		}

		// 不共用数据时，在调用时刻复制一份数据池，表达式在副本上计算
		final String exprTpid;
		if (shareData) {
			exprTpid = tpid;
		} else {
			// The copy gets a fresh pool id for this pipe and is filled from the caller's pool
			// now, so the expression does not see later changes made by the caller; finish hands
			// the id back.
			exprTpid = DataPoolManager.requestEpId(1, dtaInfo.getDtaName());
			DataPool.copyPool(tpid, exprTpid);
		}

		// 登记计数。流程引擎以这个列表本身作为等待对象，所以直接在列表上登记，而不是替换字段值
		final ArrayList<Object> aExprCount = EPOper.getCompSDO(tpid, "__PLAT_FLOW").get("__AEXPR_COUNT").get();
		final int index;
		// The slot index is the list size read under the list lock, so concurrent calls get
		// distinct slots; for example, after two earlier calls the third call gets index 2.
		synchronized (aExprCount) {
			index = aExprCount.size();
			aExprCount.add("1");
		}

		// The clone carries the expression's pool id and is installed as the worker thread's
		// Dta_Run_Info, so calculation and logging on that thread use exprTpid.
		final DtaInfo exprDtaInfo = dtaInfo.objectClone();
		exprDtaInfo.setTpId(exprTpid);
		// 浅拷贝共用日志缓冲，表达式线程使用自己的缓冲，避免重复写出流程日志
		exprDtaInfo.setLogBuffer(new StringBuffer());

		try {
			executor.execute(new Runnable() {
				public void run() {
					String threadName = Thread.currentThread().getName();
					// The thread name and start time stay in ExprServManger's thread map only
					// while the calculation runs; the finally block removes them.
					ExprServManger.getInstance().getThreadInfo().put(threadName, System.currentTimeMillis());
					GVarContainer.setVar("Dta_Run_Info", exprDtaInfo);
					try {
						Object obj = Expr.calc(expr, exprTpid, 0);
						TransLog.getInstance().info("异步表达式[" + expr + "]计算结果[" + obj + "]");
					} catch (Exception e) {
						e.printStackTrace(BaseLog.getExpOut());
						new ErrLog().errlog("10000", new Object[] { "异步表达式[" + expr + "]计算失败:" + e.getMessage() });
					} finally {
						ExprServManger.getInstance().getThreadInfo().remove(threadName);
						// finish runs before the log flush and the variable clearing, so the
						// waiting flow is released even if those later steps fail.
						finish(aExprCount, index, shareData, exprTpid);
						try {
							new BaseLog().writeLogToFile();
						} catch (Exception e) {
							e.printStackTrace(BaseLog.getExpOut());
						}
						try {
							GVarContainer.clearVar();
						} catch (Exception e) {
							e.printStackTrace(BaseLog.getExpOut());
						}
					}
				}
			});
		} catch (RuntimeException e) {
			// 线程池拒绝任务时撤销登记，避免流程白等
			finish(aExprCount, index, shareData, exprTpid);
			throw new BaseException("10000", e, new Object[] { "异步表达式[" + expr + "]提交失败" });
		}
	}

	/**
	 * 撤销登记并唤醒等待的流程引擎，释放数据池副本
	 */
	private void finish(ArrayList<Object> aExprCount, int index, boolean shareData, String exprTpid) {
		// A copied pool is returned to the pool manager before the slot is released; with shared
		// data, the caller's pool is left alone.
		if (!shareData) {
			try {
				DataPoolManager.restoreEpId(exprTpid);
			} catch (Exception e) {
				e.printStackTrace(BaseLog.getExpOut());
			}
		}
		synchronized (aExprCount) {
			// Slots are set to "0" but never removed, so the indices held by other pending calls
			// stay valid.
			aExprCount.set(index, "0");
			aExprCount.notifyAll();
		}
	}
}
