/*
 * Runs a repeat-until loop block whose body executes once before the condition is first tested,
 * then repeats while the condition evaluates true. Each pass runs the body item list through the
 * injected flow engine, using the pass number as its index. Before each pass it also stores that
 * number as __FLOW_POS in the transaction's __PLAT_FLOW data object, so steps inside the body see
 * the current iteration. The outer position idx is written back whether the loop ends normally or
 * throws.
 */
package com.seltaza.starring.bpm.flow;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.FlowLogItem;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.struct.flow.FlowParam;
import com.seltaza.starring.struct.flow.Part;
import com.seltaza.starring.struct.flow.RepeatUntilPart;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * repeat-until处理模块
 * 
 */
public class RepeatUntilModule implements IModule {
	
	/**
	 * 模块日志格式
	 */
	public static final String LOG="Expr[%s] Num[%d]"+SysDef.LINE_SP;
	
	/**
	 * 流程引擎
	 */
	private IFlowEngine flowEngine;

	public IFlowEngine getFlowEngine(){return flowEngine;}
	
	public void setFlowEngine(IFlowEngine flowEngine){this.flowEngine=flowEngine;}
	
	@Override
	public void handlerException(String tpid,int idx,Part module,Exception exception) {
		//此处预留,目前未用
	}

	@Override
	public void init(String tpid,int idx,Part module) {
		//此处预留,目前未用
	}

	@Override
	public void stop(String tpid,int idx,Part module) {
		//此处预留,目前未用
	}

	@Override
	public void process(String tpid,int idx,Part module,FlowLogItem flowLogItem,ConcurrentHashMap<String, String> eventParam) {
		RepeatUntilPart repeatUntilPart=(RepeatUntilPart)module;
		//记录日志
		TransLog.getInstance().debug(FlowParam.PART_TYPE_NAME.get(module.getType())+":" + 
				module.getName() + " [" + repeatUntilPart.getCondition() + "]");
		//设置根步骤下文件日志步骤
		ArrayList<FlowLogItem> logItemList=new ArrayList<FlowLogItem>();
		//设置子条目
		flowLogItem.setSubList(logItemList);
		
		//当前循环的次数
		int i=0;
		//获取流程根元素
		CompSDO flowSDO=(CompSDO)EPOper.get(tpid, "__PLAT_FLOW", 0);
		try{
		// The condition is evaluated with the outer idx rather than the pass number. For example,
		// if it is false after the first pass, the body ran once with index 0, i ends at 1 and the
		// body reads Num[1]. If the body throws, the log body is never set.
		do {
			//设置流程步骤号为当前循环次数
			flowSDO.setValue("__FLOW_POS", Integer.valueOf(i));
			//执行循环体内容,条件成立时继续循环
			flowEngine.process(tpid, i++, repeatUntilPart.getItemList(), logItemList,eventParam);
		} while (flowEngine.getExprValue(repeatUntilPart.getCondition(),tpid,idx,false));
		}finally{
		//流程步骤号复位为外层位置(idx)，循环体抛出异常时也复位
		flowSDO.setValue("__FLOW_POS", Integer.valueOf(idx));
		}
		//设置当前循环条目的日志
		flowLogItem.setBody(String.format(LOG, repeatUntilPart.getCondition(),i));
	}

}
