/*
 * Checks how DefaultHandlerStack treats a format handler under the process-wide
 * combined-deployment flag in DtaInfo. With the flag on, JSONRootProtocolFormatHandler is passed
 * over, so a body that is not JSON still reaches the final action and a later handler still wraps
 * it. With the flag off, the same body fails in the format handler with error 16021.
 */
package com.seltaza.starring.handlerstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.handler.JSONRootProtocolFormatHandler;
import com.seltaza.starring.handler.TestPool;
import com.seltaza.starring.pubmethod.Head;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.struct.dta.DtaInfo;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * 处理栈：合并部署时跳过格式处理器(BaseFormatHandler)直达目标动作，否则格式处理器照常解析。
 */
public class DefaultHandlerStackTest {

	@Test
	public void formatHandlersRunOnlyWhenNotDeployedCombined() throws Exception {
		// Prepares the "STACK_IN" pool that the message below names, the same way in both tests.
		TestPool.begin("STACK_IN", 4, "REQ", "RSP");
		DefaultHandlerStack stack = new DefaultHandlerStack();
		stack.addHandler(new JSONRootProtocolFormatHandler());
		Message message = new Message("STACK_IN", new Head(), "not json".getBytes(StandardCharsets.UTF_8), null, null);

		// The flag lives on a singleton shared by all tests, so each test sets it explicitly
		// instead of relying on run order.
		DtaInfo.getInstance().setDeployComb(true);
		assertEquals("action", stack.doStack(message, input -> "action"));

		DtaInfo.getInstance().setDeployComb(false);
		try {
			stack.doStack(message, input -> "action");
			fail("format handler skipped");
		} catch (BaseException e) {
			// JSON格式错误
			assertEquals("16021", e.getErrorCode());
		}
	}

	@Test
	public void handlersAfterASkippedFormatHandlerStillRunWhenDeployedCombined() throws Exception {
		TestPool.begin("STACK_IN", 4, "REQ", "RSP");
		DefaultHandlerStack stack = new DefaultHandlerStack();
		stack.addHandler(new JSONRootProtocolFormatHandler());
		// The lambda prefixes whatever the rest of the stack returns, so "handler+action" shows
		// that this handler ran and then called through to the action.
		stack.addHandler((input, invocation) -> "handler+" + invocation.invoke(input));
		Message message = new Message("STACK_IN", new Head(), "not json".getBytes(StandardCharsets.UTF_8), null, null);

		DtaInfo.getInstance().setDeployComb(true);
		assertEquals("handler+action", stack.doStack(message, input -> "action"));
	}
}
