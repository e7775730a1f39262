package com.seltaza.starring.bpm.flow;

import com.seltaza.starring.log.FlowLogItem;
import com.seltaza.starring.struct.flow.Part;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 流程模块的接口
 * 
 *
 */

public interface IModule {
	
	/**
	 * 组件自带的初始化方法
	 * 
	 * @param tpid
	 * @param idx
	 * @param module
	 */
	public void init(String tpid,int idx,Part module);
	
	/**
	 * 组件自带的关闭方法
	 * 
	 * @param tpid
	 * @param idx
	 * @param module
	 */
	public void stop(String tpid,int idx,Part module);
	
	/**
	 * 组件自带的业务处理方法
	 * 
	 * @param tpid
	 * @param idx
	 * @param module
	 * @param logItem
	 * @param eventParam
	 */
	public void process(String tpid,int idx,Part module,FlowLogItem logItem,ConcurrentHashMap<String,String> eventParam);
	
	/**
	 * 组件自带处理异常方法
	 * 
	 * @param tpid
	 * @param idx
	 * @param module
	 * @param exception
	 */
	public void handlerException(String tpid,int idx,Part module,Exception exception);

}
