package com.seltaza.starring.bpm.flow;

/**
 * 此抽象类预留,其中方法也预留,目前未启用
 * 
 */
public abstract class ModuleSupport {
	
	/**
	 * 初始化
	 */
	public void init(){};
	
	/**
	 * 关闭
	 */
	public void stop(){};
	
	/**
	 * 异常处理
	 */
	public void handlerException(){};
	
	/**
	 * 预处理
	 */
	public void beforeEvent(){};
	
	/**
	 * 后处理
	 */
	public void afterEvent(){};
	
	/**
	 * 错误控制处理
	 */
	public void errEvent(){};
}
