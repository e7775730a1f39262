package com.seltaza.starring.handlerstack;

/**
 * 处理栈中的处理器基类。
 * 
 *
 */
public interface IHandler {
	/**
	 * 处理接口。
	 * 
	 * @param input 输入消息。
	 * @param invocation 用于触发执行下一个处理器。
	 * @return 处理结果。
	 */
	public Object handle(Object input,StackInvocation invocation);

}
