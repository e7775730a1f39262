/*
 * Passes the message unchanged to the rest of the handler stack and returns its result; the body
 * cast needs a byte array or null body.
 */
package com.seltaza.starring.handler;

import com.seltaza.starring.handlerstack.IHandler;
import com.seltaza.starring.handlerstack.StackInvocation;
import com.seltaza.starring.pubmethod.Message;

public class EventHandler implements IHandler {

	@Override
	public Object handle(Object paramObject, StackInvocation paramStackInvocation) {
		Message message = (Message)paramObject;
		byte[] data = (byte[])message.getBody();
		return paramStackInvocation.invoke(paramObject);
	}

}
