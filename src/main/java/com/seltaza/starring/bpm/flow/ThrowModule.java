/*
 * Ends a flow step by raising a BaseException built from the part's configured error code, with
 * the error message as its only argument. Before throwing, it writes the code and message to the
 * debug log and to the step's log item body, so the step record keeps them even though process
 * never returns normally. The class holds no state, and its hooks do nothing.
 */
package com.seltaza.starring.bpm.flow;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.FlowLogItem;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.struct.flow.FlowParam;
import com.seltaza.starring.struct.flow.Part;
import com.seltaza.starring.struct.flow.ThrowPart;

import java.util.concurrent.ConcurrentHashMap;

/**
 * throw模块
 * 
 */
public class ThrowModule implements IModule {
	//日志模板
	public static final String LOG = "ErrCode[%s] Desc[%s]"+SysDef.LINE_SP;

	@Override
	public void init(String tpid, int idx, Part module) {
		//此方法预留,目前未用
	}

	@Override
	public void stop(String tpid, int idx, Part module) {
		//此方法预留,目前未用
	}

	@Override
	public void process(String tpid, int idx, Part module, FlowLogItem logItem,ConcurrentHashMap<String, String> eventParam) {
		ThrowPart throwPart=(ThrowPart)module;
		
		//获取错误吗和错误信息
		String errCode=throwPart.getErrorCode();
		// Both values are used as configured, with no null check; each appears in the debug line,
		// in the log body as ErrCode[...] Desc[...], and in the exception.
		String errMsg=throwPart.getErrorMsg();

		//写运行日志
		TransLog.getInstance().debug(FlowParam.PART_TYPE_NAME.get(module.getType())+":" + 
				module.getName() + " [" + errCode + ":" + errMsg + "]");
		//设置日志条目
		logItem.setBody(String.format(LOG, errCode,errMsg));
		//抛出异常
		throw new BaseException(errCode,new Object[]{errMsg});
	}

	@Override
	public void handlerException(String tpid, int idx, Part module, Exception exception) {
		//此方法预留,目前没用
	}

}
