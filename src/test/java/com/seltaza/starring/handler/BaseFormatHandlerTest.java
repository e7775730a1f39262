/*
 * Tests JSON handling between message bodies and data pool elements. TestPool.begin registers an
 * access point with input and output element names and returns a new pool id.
 * JSONRootProtocolFormatHandler parses the body into the input element, runs the callback, then
 * builds the reply from the output element, or rethrows the callback's exception when no reply can
 * be built. BaseFormatHandler's parse and build methods are also driven directly to show a
 * protocol element's abstract item carrying the inner transaction body.
 */
package com.seltaza.starring.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.pubmethod.Head;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

/**
 * 报文体与数据池元素的解析/组织：JSON报文经JSON协议处理栈解析入池、调用后由输出元素组织响应；
 * 协议报文的抽象项承载交易报文。
 */
public class BaseFormatHandlerTest {

	/**
	 * Used only to read built replies back as maps.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	@Test
	public void jsonRequestParsedIntoPoolAndReplyBuiltFromPool() throws Exception {
		// Access point JSON_IN with cons type 4, input element REQ and output element RSP.
		final String tpId = TestPool.begin("JSON_IN", 4, "REQ", "RSP");
		byte[] body = "{\"NAME\":\"bob\",\"AMT\":\"12.5\",\"LINES\":[{\"CODE\":\"a\"},{\"CODE\":\"b\"}]}"
				.getBytes(StandardCharsets.UTF_8);
		Message message = new Message("JSON_IN", new Head(), body, null, null);

		// The callback runs between parsing and building, so it can read the parsed request and
		// put the reply values the handler then builds from.
		Object result = new JSONRootProtocolFormatHandler().handle(message, input -> {
			// 服务调用时请求已在数据池中
			assertEquals("bob", EPOper.get(tpId, "REQ[0].NAME"));
			assertEquals(12.5, ((Number) EPOper.get(tpId, "REQ[0].AMT")).doubleValue(), 0.0);
			assertEquals("b", EPOper.get(tpId, "REQ[0].LINES[1].CODE"));
			EPOper.put(tpId, "RSP[0].RESULT", "ok");
			EPOper.put(tpId, "RSP[0].TOTAL", 3.0);
			return "done";
		});

		assertEquals("done", result);
		// After handling, the message body holds the built reply as JSON bytes.
		Map<?, ?> reply = MAPPER.readValue((byte[]) message.getBody(), Map.class);
		assertEquals("ok", reply.get("RESULT"));
		// The expected text is "3.00", not the "3.0" that Double.toString gives.
		assertEquals("3.00", reply.get("TOTAL"));
	}

	/** 服务调用失败、未配置错误格式时，无出报文格式或文件请求不组织应答，异常照常抛出，不作为成功返回 */
	@Test
	public void failedCallWithoutAReplyToBuildIsRethrown() throws Exception {
		// No output element is set, so there is no reply to build.
		TestPool.begin("JSON_NOOUT", 4, "REQ", null);
		assertRethrown();
		TestPool.begin("JSON_FILE", 4, "REQ", "RSP");
		// Same point with an output element, but marked as a file request.
		DtaInfo.getInstance().getDrqInfo().setisFile(true);
		assertRethrown();
	}

	/**
	 * The fail call sits inside the try, but its AssertionError is not a BaseException and passes
	 * through.
	 */
	private static void assertRethrown() {
		Message message = new Message("JSON", new Head(), "{\"NAME\":\"bob\"}".getBytes(StandardCharsets.UTF_8), null, null);
		try {
			new JSONRootProtocolFormatHandler().handle(message, input -> {
				throw new BaseException("10008", "down");
			});
			fail("failure returned as success");
		} catch (BaseException e) {
			assertEquals("10008", e.getErrorCode());
		}
	}

	@Test
	public void abstractItemCarriesTheTransactionBody() throws Exception {
		// PRT serves as both input and output element of this point.
		String tpId = TestPool.begin("JSON_PRT", 4, "PRT", "PRT");
		BaseFormatHandler handler = new BaseFormatHandler();
		Message message = new Message("JSON_PRT", new Head(),
				"{\"HEAD\":\"h1\",\"BODY\":{\"NAME\":\"amy\"}}".getBytes(StandardCharsets.UTF_8), null, null);

		// 协议层解析后消息体为抽象项BODY的子报文，交易层再解析
		handler.parseJsonFormat(message, "PRT");
		assertEquals("h1", EPOper.get(tpId, "PRT[0].HEAD"));
		// After the PRT parse, the body is the inner BODY message, and parsing it as REQ reads
		// NAME.
		handler.parseJsonFormat(message, "REQ");
		assertEquals("amy", EPOper.get(tpId, "REQ[0].NAME"));

		DataElement prt = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, "PRT");
		assertEquals("BODY", handler.findAbstractDataElement(prt));
		FieldSDO slot = handler.findAbstractFieldSDO(prt);
		// The slot returned is the same object the pool holds under BODY, not a copy.
		assertSame(slot, ((CompSDO) EPOper.get(tpId, "PRT")).get("BODY"));

		// 交易层组织的结果放入协议报文的抽象项
		EPOper.put(tpId, "RSP[0].RESULT", "fine");
		// RSP is built first and PRT second, so the PRT build finds the RSP result to place under
		// BODY.
		handler.buildJsonFormat(message, "RSP", null);
		handler.buildJsonFormat(message, "PRT", null);
		// After buildJsonFormat the body is a Map, not bytes.
		Map<?, ?> out = (Map<?, ?>) message.getBody();
		assertEquals("h1", out.get("HEAD"));
		assertEquals("fine", ((Map<?, ?>) out.get("BODY")).get("RESULT"));
	}
}
