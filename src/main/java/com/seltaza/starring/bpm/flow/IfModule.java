/*
 * Runs a flow if-block: it tests the if condition, then each else-if condition in list order, and
 * passes the item list of the first branch that holds (or else the else branch) to the flow
 * engine. The engine must be set through setFlowEngine before process is called, because process
 * uses it both to evaluate conditions and to run branches. Every branch writes its step logs into
 * one list, attached as the sub-list of the caller's log item, so nested steps appear beneath this
 * if step. The init, stop and handlerException hooks do nothing.
 */
package com.seltaza.starring.bpm.flow;

import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.FlowLogItem;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.struct.flow.ElseIfPart;
import com.seltaza.starring.struct.flow.ElsePart;
import com.seltaza.starring.struct.flow.FlowParam;
import com.seltaza.starring.struct.flow.IfPart;
import com.seltaza.starring.struct.flow.Part;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * If模块
 */
public class IfModule implements IModule {
	
	/**
	 * If模块日志格式
	 */
	public static final String LOG = "If[%s] Result[%s]"+SysDef.LINE_SP;
	
	/**
	 * 流程引擎
	 */
	private IFlowEngine flowEngine;
	
	public IFlowEngine getFlowEngine(){
		return flowEngine;
	}
	
	public void setFlowEngine(IFlowEngine flowEngine){
		this.flowEngine=flowEngine;
	}
	
	@Override
	public void handlerException(String tpid,int idx,Part module,Exception exception) {
		//此方法预留,目前未用
	}

	@Override
	public void init(String tpid,int idx,Part module) {
		//此方法预留,目前未用
	}

	@Override
	public void stop(String tpid,int idx,Part module) {
		//此方法预留,目前未用
	}

	@Override
	public void process(String tpid,int idx,Part module,FlowLogItem flowLogItem,ConcurrentHashMap<String, String> eventParam) {
		// The cast assumes only IfPart instances reach this module; any other Part type raises
		// ClassCastException here.
		IfPart ifPart=(IfPart)module;
		//输出日志
		TransLog.getInstance().debug(FlowParam.PART_TYPE_NAME.get(module.getType())+":" + 
				module.getName() + " [" + ifPart.getCondition() + "]");

		//在根步骤号下增加文件日志记录步骤
		ArrayList<FlowLogItem> logItemList = new ArrayList<FlowLogItem>();
		//设置子条目
		flowLogItem.setSubList(logItemList);
		
		//判断if条件是否成立,成立则执行if内部流程,并返回
		if(flowEngine.getExprValue(ifPart.getCondition(),tpid,idx,false)) {
			// The body records only the outcome of the if condition, so when an else-if or the
			// else branch runs, the body still reads Result[False].
			flowLogItem.setBody(String.format(LOG, ifPart.getCondition(),"True"));
			//执行if的内部流水
			flowEngine.process(tpid, idx, ifPart.getItemList(), logItemList,eventParam);
			return;
		}else{
			//设置当前循环条目的日志
			flowLogItem.setBody(String.format(LOG, ifPart.getCondition(),"False"));
		}
		//判断else-if条件是否成立,成立则执行内容,并返回,不成立则进入else
		ArrayList<ElseIfPart> elseIflist=ifPart.getElseIfList();
		
		// A null else-if list is skipped; otherwise the first else-if whose condition holds runs
		// and returns, and later conditions are never evaluated.
		if(null!=elseIflist){
			for(ElseIfPart elseIfPart : elseIflist)	{
				if(flowEngine.getExprValue(elseIfPart.getCondition(),tpid,idx,false)){
					flowEngine.process(tpid, idx, elseIfPart.getItemList(), logItemList,eventParam);
					return;
				}
			}
		}
		// When no condition holds and there is no else part, nothing runs and the attached
		// sub-list stays empty.
		ElsePart elsePart=ifPart.getElsePart();
		if(null!=elsePart){
			flowEngine.process(tpid, idx, elsePart.getItemList(), logItemList,eventParam);
			return;
		}
		
	}

}
