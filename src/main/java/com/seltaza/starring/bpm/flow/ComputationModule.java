/*
 * Evaluates one expression from a flow part and records the expression and its result in the log
 * item. Synchronous parts are calculated at once through Expr.calc against the current flow data.
 * Asynchronous parts are handed to a service bean looked up from Spring, so the log holds fixed
 * text instead of a result. An empty expression logs an empty expression with result NULL.
 */
package com.seltaza.starring.bpm.flow;

import com.seltaza.starring.bpm.exprserv.IAsyExprServ;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.FlowLogItem;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.struct.flow.ComputationPart;
import com.seltaza.starring.struct.flow.FlowParam;
import com.seltaza.starring.struct.flow.Part;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import java.util.concurrent.ConcurrentHashMap;

public class ComputationModule implements IModule {
	public static final String LOG = "Expr [%s] Result[%s]" + SysDef.LINE_SP;

	@Override
	public void init(String tpid, int idx, Part module) {

	}

	@Override
	public void stop(String tpid, int idx, Part module) {

	}

	@Override
	public void process(String tpid, int idx, Part module, FlowLogItem logItem, ConcurrentHashMap<String, String> eventMap) {
		TransLog.getInstance().debug(FlowParam.PART_TYPE_NAME.get(module.getType()) + ":" + module.getName());

		String strLog = "";
		ComputationPart part = (ComputationPart) module;
		String exprStr = part.getExpression();

		if (!StringTool.isNullOrEmpty(exprStr)) {
			if (part.isAsyExpr()) {
				// The bean is looked up by name on every call. The share flag is passed through,
				// and the result is not awaited.
				IAsyExprServ asyExprServ = (IAsyExprServ) SpringUtil.getBean("asyExprServImpl");
				asyExprServ.asynCallExpr(exprStr, part.isShareData());
				strLog = String.format(LOG, exprStr, "Calculated by the PARAM_EXPRSVC component");
			} else {
				Object obj = Expr.calc(exprStr, tpid, idx);
				strLog = String.format(LOG, exprStr, obj);
			}
		} else {
			strLog = String.format(LOG, "", "NULL");
		}

		logItem.setBody(strLog);
	}

	@Override
	public void handlerException(String tpid, int idx, Part module, Exception exception) {

	}
}
