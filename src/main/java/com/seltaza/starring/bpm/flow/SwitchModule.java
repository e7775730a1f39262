/*
 * Runs a flow switch block: it evaluates the part's condition with Expr.calc and converts the
 * result into a key according to the part's return type. It then runs, through the injected flow
 * engine, the item list of the matching case or, when no case matches, the default part. A null
 * case map sends control straight to the default part. All branches log into one list, set as the
 * sub-list of the caller's log item. processCase is the shared tail that runs a found case or
 * falls back to the default; the init, stop and handlerException hooks do nothing.
 */
package com.seltaza.starring.bpm.flow;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.log.FlowLogItem;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.struct.flow.CasePart;
import com.seltaza.starring.struct.flow.DefaultPart;
import com.seltaza.starring.struct.flow.FlowParam;
import com.seltaza.starring.struct.flow.Part;
import com.seltaza.starring.struct.flow.SwitchPart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Switch模块
 * 
 */
public class SwitchModule implements IModule {
	//日志格式
	public static final String LOG = "Expr[%s] Result[%s] Key[%s]";
	//流程引擎
	private IFlowEngine flowEngine;
	
	public IFlowEngine getFlowEngine(){return flowEngine;}
	
	public void setFlowEngine(IFlowEngine flowEngine){this.flowEngine=flowEngine;}
	
	@Override
	public void init(String tpid, int idx, Part module) {
		//此方法预留,目前未用
	}

	@Override
	public void stop(String tpid, int idx, Part module) {
		//此方法预留,目前未用
	}

	@Override
	public void process(String tpid, int idx, Part module,FlowLogItem flowLogItem,ConcurrentHashMap<String, String> eventParam) {
		
		SwitchPart switchPart=(SwitchPart)module;

	    Object value=null;
		//记录日志
		TransLog.getInstance().debug(FlowParam.PART_TYPE_NAME.get(module.getType())+":" + 
				module.getName() + " [" + switchPart.getCondition() + "]");

		//在根步骤号下增加文件日志记录步骤
		ArrayList<FlowLogItem> logItemList = new ArrayList<FlowLogItem>();
		flowLogItem.setSubList(logItemList);
		
		// The return type selects the key conversion: 1 integer, 2 string, 3 character, 4 byte
		// array. Any other value matches no switch label, so neither a case nor the default runs.
		int valueType=switchPart.getReturnType();
		
		//通过表达式获取switch的key
		value=Expr.calc(switchPart.getCondition(),tpid,idx);
		Map<Object,CasePart> caseList= switchPart.getCaseList();
		// With no case map, the default runs if present, otherwise nothing; the condition has
		// already been evaluated by this point.
		if(null==caseList){
			DefaultPart defaultPart=switchPart.getDefaultPart();
			if(null!=defaultPart){//直接执行default代码快
				flowEngine.process(tpid, idx, defaultPart.getItemList(), logItemList,eventParam);
			}
			return;
		}
		
		//按返回值类型取key: 1-整型 2-字符串 3-字符 4-字节数组
		switch(valueType){
		case 1:
			int key=0;
			// When the expression yields null, neither a case nor the default runs, and the same
			// holds for every return type.
			if(null!=value){
				// A Long is narrowed with intValue, which keeps only its low 32 bits, so
				// 4294967297L becomes 1 and matches case 1. A Short is widened. Any other type
				// raises BaseException 10000.
				if(value instanceof Long){
					key=((Long)value).intValue();
			    }else if(value instanceof Integer){
			    	key=(Integer)value;
			    }else if(value instanceof Short){
			    	key=((Short)value).intValue();
			    }else{
			    	throw new BaseException("10000", new Object[]{"类型错误"});
			    }
				// The key is boxed to Integer, and Integer.equals is false for any other type, so
				// only case keys stored as Integer can match.
				CasePart casePart=caseList.get(key);
				// With no matching case and no default part, control falls through to processCase
				// with null, which also finds no default and runs nothing.
				if(null==casePart){
					DefaultPart defaultPart=switchPart.getDefaultPart();
					if(null!=defaultPart){//执行default语句
						flowEngine.process(tpid, idx, defaultPart.getItemList(), logItemList,eventParam);
						return;
					}
				}
				//执行case内容
				processCase(switchPart,casePart,tpid,idx,logItemList,eventParam);
				
			}
			break;
		case 2:
			String stringKey=null;
			if(null!=value){
				// A non-String result raises ClassCastException here rather than the BaseException
				// used for integers.
				stringKey=(String)value;
				CasePart casePart=caseList.get(stringKey);
				if(null==casePart){
					DefaultPart defaultPart=switchPart.getDefaultPart();
					if(null!=defaultPart){//执行default语句
						flowEngine.process(tpid, idx, defaultPart.getItemList(), logItemList,eventParam);
						return;
					}
				}
				//执行case内容
				processCase(switchPart,casePart,tpid,idx,logItemList,eventParam);
			}
			
			break;
		case 3:
			Character charKey;
			if(null!=value){
				// A non-Character result raises ClassCastException, as with strings.
				charKey=(Character)value;
				CasePart casePart=caseList.get(charKey);
				if(null==casePart){
					DefaultPart defaultPart=switchPart.getDefaultPart();
					if(null!=defaultPart){//执行default语句
						flowEngine.process(tpid, idx, defaultPart.getItemList(), logItemList,eventParam);
						return;
					}
				}
				//执行case内容
				processCase(switchPart,casePart,tpid,idx,logItemList,eventParam);
			}
			
			break;
		case 4:
			byte[] bytesKey;
			if(null!=value){
				bytesKey=(byte[])value;
				// Arrays as map keys compare by identity, so the case keys are compared by content.
				CasePart casePart=null;
				// Every case key must be a byte array for this cast. The loop does not stop at a
				// match, so if several keys have equal contents, the last one in iteration order
				// wins.
				for(Map.Entry<Object,CasePart> entry:caseList.entrySet()){
					if(Arrays.equals((byte[])entry.getKey(),bytesKey)){
						casePart=entry.getValue();
					}
				}
				if(null==casePart){
					DefaultPart defaultPart=switchPart.getDefaultPart();
					if(null!=defaultPart){//执行default语句
						flowEngine.process(tpid, idx, defaultPart.getItemList(), logItemList,eventParam);
						return;
					}
				}
				//执行case内容
				processCase(switchPart,casePart,tpid,idx,logItemList,eventParam);
			}
			
			break;
		}
		

	}

	@Override
	public void handlerException(String tpid, int idx, Part module,
			Exception exception) {
		//此方法暂时预留,目前未用
	}
	
	//执行case分支的方法
	public void processCase(SwitchPart switchPart,CasePart casePart,String tpid,int idx,ArrayList<FlowLogItem> logItem,ConcurrentHashMap<String, String> eventParam){
		// Within process, a null casePart reaches this method only when no default part exists, so
		// in that case this fallback runs nothing.
		if(null!=casePart){
			//单次执行
			flowEngine.process(tpid,idx, casePart.getItemList(), logItem,eventParam);
		}else{
			DefaultPart defaultPart=switchPart.getDefaultPart();
			if(null!=defaultPart){//执行default语句
				flowEngine.process(tpid, idx, defaultPart.getItemList(), logItem,eventParam);
			}
		}
	}

}
