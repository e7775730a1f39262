package com.seltaza.starring.handlerstack;

/**
 * The implementations shown keep one iterator, so each call moves one step further.
 */
public interface StackInvocation{
	/**
	 * 触发执行下一个处理器，或实际的目标action。
	 * 
	 * @param input 需要传递的输入数据。
	 * @return 返回执行结果。
	 */
	Object invoke(Object input);


}
