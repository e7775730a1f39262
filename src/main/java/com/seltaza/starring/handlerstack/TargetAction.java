/*
 * Declares the wrapped action that DefaultHandlerStack runs after its last handler.
 */
package com.seltaza.starring.handlerstack;

/**
 * 这里是被包裹的实际的处理。
 * 
 *
 */
public interface TargetAction {
	Object execute(Object input);
}
