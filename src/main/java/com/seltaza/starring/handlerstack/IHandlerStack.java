package com.seltaza.starring.handlerstack;

/**
 * 处理栈基础接口。
 * 
 *
 */
public interface IHandlerStack {
	/**
	 * 执行该处理栈。
	 * 
	 * @param input 输入消息。
	 * @param action 被包裹的动作。
	 * @return 执行结果。
	 */
	Object doStack(Object input,TargetAction action);
	/**
	 * 获取当前栈的ID。
	 * 
	 * @return 栈ID。
	 */
	String getStackId();
	/**
	 * 添加处理器
	 */
	void addHandler(IHandler handler);
}
