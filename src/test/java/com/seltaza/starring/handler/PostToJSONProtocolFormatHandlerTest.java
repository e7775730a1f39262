/*
 * Tests the form-to-JSON handler on an access point. A form body is parsed into REQ, and the
 * callback puts RSP's RESULT. The built JSON reply is then both the message body, as bytes, and
 * the value of __GDTA_FORMAT[0].__ITEMDATA.
 */
package com.seltaza.starring.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.pubmethod.Head;
import com.seltaza.starring.pubmethod.Message;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

/**
 * 表单转JSON协议处理栈作接入方：表单请求解析入池，调用后由输出元素组织的JSON应答以字节交出，并放入 __ITEMDATA。
 */
public class PostToJSONProtocolFormatHandlerTest {

	@Test
	public void formRequestIsAnsweredWithJsonBytes() throws Exception {
		// Input element REQ and output element RSP, with a new pool for this test.
		final String tpId = TestPool.begin("FORM_IN", 4, "REQ", "RSP");
		Message message = new Message("FORM_IN", new Head(), "NAME=bob".getBytes(StandardCharsets.UTF_8), null, null);

		new PostToJSONProtocolFormatHandler().handle(message, input -> {
			assertEquals("bob", EPOper.get(tpId, "REQ[0].NAME"));
			EPOper.put(tpId, "RSP[0].RESULT", "ok");
			return null;
		});

		// The reply is JSON bytes that read back with RESULT ok.
		byte[] reply = (byte[]) message.getBody();
		assertEquals("ok", new ObjectMapper().readValue(reply, Map.class).get("RESULT"));
		// The pool copy is checked byte for byte against the body.
		assertArrayEquals(reply, (byte[]) EPOper.get(tpId, "__GDTA_FORMAT[0].__ITEMDATA"));
	}
}
