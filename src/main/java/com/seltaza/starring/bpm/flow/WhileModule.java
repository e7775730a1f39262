/*
 * Runs a flow while-loop that tests the condition before each pass, so the body may run zero
 * times. Each pass runs the body item list through the injected flow engine, using the pass number
 * as its index. Before each pass it also stores that number as __FLOW_POS in the transaction's
 * __PLAT_FLOW data object. The outer position idx is restored on every exit, including when the
 * body throws. When the loop finishes, the step's log body records the condition and the pass
 * count.
 */
package com.seltaza.starring.bpm.flow;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.FlowLogItem;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.struct.flow.FlowParam;
import com.seltaza.starring.struct.flow.Part;
import com.seltaza.starring.struct.flow.WhilePart;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * while模块处理类
 * 
 */
public class WhileModule implements IModule {
	
	//模块日志格式
	public static final String LOG="Expr[%s] Num[%d]"+SysDef.LINE_SP;
	
	//流程引擎
	private IFlowEngine flowEngine;

	public IFlowEngine getFlowEngine(){return flowEngine;}
	
	public void setFlowEngine(IFlowEngine flowEngine){this.flowEngine=flowEngine;}
	
	@Override
	public void init(String tpid, int idx, Part module) {
		//此方法预留,目前没用
	}

	@Override
	public void stop(String tpid, int idx, Part module) {
		//此方法预留,目前没用
		
	}

	@Override
	public void process(String tpid, int idx, Part module, FlowLogItem flowLogItem,ConcurrentHashMap<String, String> eventParam) {
		WhilePart whilePart=(WhilePart)module;
		ArrayList<FlowLogItem> logItemList=new ArrayList<FlowLogItem>();

		TransLog.getInstance().debug(FlowParam.PART_TYPE_NAME.get(module.getType())+":" + 
				module.getName() + " [" + whilePart.getCondition() + "]");
		//设置子日志条目
		flowLogItem.setSubList(logItemList);
		//记录循环次数
		int i=0;
		
		// The __PLAT_FLOW object is dereferenced in the finally block even when the loop runs zero
		// times, so it must exist for every call.
		CompSDO flowSDO=(CompSDO)EPOper.get(tpid, "__PLAT_FLOW", 0);
		
		//进入循环条件判断
		try{
		// The condition is evaluated with the outer idx, not the pass number, and there is no
		// limit on passes, so the loop stops only when the condition turns false or the body
		// throws.
		while(flowEngine.getExprValue(whilePart.getCondition(),tpid,idx,false)){
			// The position is set before the body runs, so passes see 0, 1, 2 and so on.
			flowSDO.setValue("__FLOW_POS", Integer.valueOf(i));
			//执行循环体内容
			flowEngine.process(tpid, i++, whilePart.getItemList(),logItemList,eventParam);
		}
		}finally{
		// The enclosing position (idx) is restored on every exit, including when the body throws.
		flowSDO.setValue("__FLOW_POS", Integer.valueOf(idx));
		}
		
		// For example, a condition that is false at the first test leaves i at 0 and logs Num[0],
		// while three passes log Num[3]. If the body throws, this line is not reached.
		flowLogItem.setBody(String.format(LOG,whilePart.getCondition(),i));
	}

	@Override
	public void handlerException(String tpid, int idx, Part module,
			Exception exception) {
		//此方法预留,目前没用
	}

}
