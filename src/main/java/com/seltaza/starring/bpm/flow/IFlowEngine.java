package com.seltaza.starring.bpm.flow;

import com.seltaza.starring.log.FlowLogItem;
import com.seltaza.starring.struct.flow.FlowParam;
import com.seltaza.starring.struct.flow.Part;
import com.seltaza.starring.struct.svclogic.SvcLogic;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 流程管理引擎
 */
public abstract interface IFlowEngine {

	/**
	 * 流程的准备工作，设置一些内置的系统变量
	 * @param tpid 交易处理进程Id
	 * @param idx 交易处理线程ID
	 * @param flowParam 流程参数对象
	 */
	public abstract void init(String tpid, int idx, FlowParam flowParam);

	/**
	 * 调用流程引擎，执行流程
	 * @param tpid 交易处理进程Id
	 * @param idx 交易处理线程ID
	 * @param flowParam 流程参数对象
	 */
	public abstract void process(String tpid, int idx, FlowParam flowParam, ConcurrentHashMap<String, String> eventMap,
			SvcLogic svcLogic);

	/**
	 * 按照逻辑顺序执行流中包含的所有流模块
	 * @param tpid 交易处理进程Id
	 * @param idx 交易处理线程ID
	 * @param list 流模块列表
	 */
	public abstract void process(String tpid, int idx, ArrayList<Part> list, ArrayList<FlowLogItem> logItemList,
			ConcurrentHashMap<String, String> eventMap);

	/**
	 * 流程异常处理方法，可以设置用户自定义的流程的步骤包
	 * @param tpid 交易处理进程Id
	 * @param idx 交易处理线程ID
	 * @param flowParam 流程参数对象
	 * @param e 异常信息
	 */
	public abstract void handleException(String tpid, int idx, FlowParam flowParam, Exception e,
			ArrayList<FlowLogItem> logItemList, ConcurrentHashMap<String, String> eventMap);

	/**
	 * 流程的准备工作，设置一些内置的系统变量
	 * @param tpid 交易处理进程Id
	 * @param idx 交易处理线程ID
	 * @param flowParam 流程参数对象
	 */
	public abstract void start(String tpid, int idx, FlowParam flowParam);

	/**
	 * 流程的结束工作，清除所有流程运行相关的变量等
	 * @param tpid 交易处理进程Id
	 * @param idx 交易处理线程ID
	 * @param flowParam 流程参数对象
	 */
	public abstract void stop(String tpid, int idx, FlowParam flowParam);

	/**
	 * 逻辑判断，原子池操作
	 * @param strExprInfo 表达式字符串
	 * @param epID 数据空间tpid
	 * @param idx 序号
	 * @param dataDeft 逻辑默认值
	 * @return 表达式计算的实际值
	 */
	public abstract boolean getExprValue(String strExprInfo, String epID, int idx, boolean dataDeft);

	/**
	 * 获取访问数据库的数据源名称
	 * @param name 数据库别名
	 * @return 数据源名称
	 */
	public abstract String getDataSourceName(String name);
}
