/*
 * Tests TranFormatHandler for transaction messages and ProtocolForamtHandler for protocol messages
 * on access points. In these tests protocol type 1 carries XML, 2 JSON and 3 SOAP. inPoint
 * registers the point through TestPool, sets its protocol type, and maps service S001 to ALA1's
 * logic with REQ in and RSP out. Each test then handles a message and checks pool values inside
 * the callback, or checks the reply text afterwards. The callbacks fill the RSP items that the
 * reply build needs.
 */
package com.seltaza.starring.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.pubmethod.Head;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.svclogic.SvcLogic;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * 通用格式处理栈(TranFormatHandler 交易报文、ProtocolForamtHandler 协议报文)作接入方：
 * JSON值按原样入池(数字亦可)，XML按元素项名解析入池、按元素项名组织应答。
 */
public class TranFormatHandlerTest {

	/** 接入点(协议类型 protocolType)，服务码 S001 映射到 ALA1 的服务逻辑 S001(REQ/RSP) */
	private static String inPoint(String name, int protocolType, String iPrtcFmt, String oPrtcFmt) throws Exception {
		String tpId = TestPool.begin(name, 4, iPrtcFmt, oPrtcFmt);
		((DTA) PoolOperate.getResData(PoolOperate.DTA, name)).getDtaParm().setProtocolType(protocolType);
		SvcLogic logic = new SvcLogic();
		logic.setName("S001");
		logic.setInElemName("REQ");
		logic.setOutElemName("RSP");
		ALA ala = new ALA("ALA1");
		ala.getSvcLogicHashMap().put("S001", logic);
		// ALA1 is put straight into the shared pool, and the request is pointed at ALA1 with
		// service S001, so the handler finds REQ and RSP.
		PoolManager.getInstance().getResPoolMap().get(TestPool.VERSION).getAlaHashMap().put("ALA1", ala);
		DtaInfo.getInstance().getDrqInfo().setdDtaName("ALA1");
		DtaInfo.getInstance().setSvcName("S001");
		return tpId;
	}

	/** SOAP(document 绑定)接入点的请求：正文含 NAME 与两条 LINES */
	private static Message soapListMessage(String name) {
		DtaParam param = ((DTA) PoolOperate.getResData(PoolOperate.DTA, name)).getDtaParm();
		// Document binding with a namespace; the body has NAME and two LINES entries.
		param.setSoapBinding("D");
		param.setNameSpace("http://example.com/demo");
		param.setNameSpaceNS("demo");
		return new Message(name, new Head(),
				("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
						+ "<NAME>n</NAME><LINES><CODE>a</CODE></LINES><LINES><CODE>b</CODE></LINES></soapenv:Body></soapenv:Envelope>")
						.getBytes(StandardCharsets.UTF_8),
				null, null);
	}

	@Test
	public void jsonNumbersAreTakenAsTheyAre() throws Exception {
		// JSON with PRT as protocol input: HEAD sits at the top, and BODY holds the transaction
		// fields.
		final String tpId = inPoint("TRAN_JSON", 2, "PRT", null);
		Message message = new Message("TRAN_JSON", new Head(),
				"{\"HEAD\":\"h1\",\"BODY\":{\"NAME\":\"bob\",\"AMT\":12.5,\"LINES\":[{\"CODE\":\"a\"}]}}".getBytes(StandardCharsets.UTF_8),
				null, null);

		new TranFormatHandler().handle(message, input -> {
			assertEquals("bob", EPOper.get(tpId, "REQ[0].NAME"));
			// AMT is a JSON number, and the test checks it as a number.
			assertEquals(12.5, ((Number) EPOper.get(tpId, "REQ[0].AMT")).doubleValue(), 0.0);
			assertEquals("a", EPOper.get(tpId, "REQ[0].LINES[0].CODE"));
			// 应答组织要求各项有值
			EPOper.put(tpId, "RSP[0].RESULT", "ok");
			EPOper.put(tpId, "RSP[0].TOTAL", 1.0);
			return null;
		});
	}

	@Test
	public void xmlItemsAreReadAndWrittenUnderTheirItemNames() throws Exception {
		final String tpId = inPoint("TRAN_XML", 1, null, null);
		Message message = new Message("TRAN_XML", new Head(),
				"<REQ><NAME>amy</NAME><AMT>3</AMT></REQ>".getBytes(StandardCharsets.UTF_8), null, null);

		new TranFormatHandler().handle(message, input -> {
			assertEquals("amy", EPOper.get(tpId, "REQ[0].NAME"));
			EPOper.put(tpId, "RSP[0].RESULT", "ok");
			return null;
		});

		String reply = new String((byte[]) message.getBody(), StandardCharsets.UTF_8);
		// The reply text is passed as the failure message, so a failed check shows what was built.
		assertTrue(reply, reply.contains("<RSP>") && reply.contains("<RESULT>ok</RESULT>"));
	}

	@Test
	public void soapListEntriesEachKeepTheirOwnValues() throws Exception {
		// SOAP input with PRT as the output element.
		final String tpId = inPoint("TRAN_SOAP_LIST", 3, null, "PRT");
		Message message = soapListMessage("TRAN_SOAP_LIST");

		new TranFormatHandler().handle(message, input -> {
			assertEquals("a", EPOper.get(tpId, "REQ[0].LINES[0].CODE"));
			assertEquals("b", EPOper.get(tpId, "REQ[0].LINES[1].CODE"));
			EPOper.put(tpId, "RSP[0].RESULT", "ok");
			EPOper.put(tpId, "RSP[0].TOTAL", 1.0);
			return null;
		});
	}

	@Test
	public void xmlProtocolIsParsedAndBuiltUnderItemNamesWithTheElementNameAsRoot() throws Exception {
		// PRT is both input and output; its BODY is handed to the callback as the body.
		final String tpId = inPoint("PRTC_XML", 1, "PRT", "PRT");
		Message message = new Message("PRTC_XML", new Head(),
				"<PRT><HEAD>h1</HEAD><BODY><NAME>x</NAME></BODY></PRT>".getBytes(StandardCharsets.UTF_8), null, null);

		new ProtocolForamtHandler().handle(message, input -> {
			assertEquals("h1", EPOper.get(tpId, "PRT[0].HEAD"));
			// 抽象项的子报文成为消息体，交易层组织的应答放回消息体
			assertEquals("<BODY><NAME>x</NAME></BODY>", new String((byte[]) message.getBody(), StandardCharsets.UTF_8));
			message.setBody("<RSP><RESULT>ok</RESULT></RSP>".getBytes(StandardCharsets.UTF_8));
			return null;
		});

		// All whitespace is removed so layout does not matter; endsWith allows anything before the
		// root, such as a declaration.
		String reply = new String((byte[]) message.getBody(), StandardCharsets.UTF_8).replaceAll("\\s", "");
		assertTrue(reply, reply.endsWith("<PRT><HEAD>h1</HEAD><RSP><RESULT>ok</RESULT></RSP></PRT>"));
	}

	@Test
	public void amountWithoutDecimalPlacesIsWrittenAsAWholeNumber() throws Exception {
		// No input element and an empty body; only the output element CNT is built.
		final String tpId = inPoint("PRTC_CNT", 1, null, "CNT");
		Message message = new Message("PRTC_CNT", new Head(), new byte[0], null, null);

		new ProtocolForamtHandler().handle(message, input -> {
			EPOper.put(tpId, "CNT[0].AMT", 1200.0);
			return null;
		});

		String reply = new String((byte[]) message.getBody(), StandardCharsets.UTF_8).replaceAll("\\s", "");
		// The value 1200.0 must be written as 1200.
		assertTrue(reply, reply.endsWith("<CNT><AMT>1200</AMT></CNT>"));
	}

	@Test
	public void xmlProtocolListEntriesEachKeepTheirOwnValues() throws Exception {
		// Protocol type 1 with REQ as input, so the two LINES entries must land at indexes 0 and
		// 1.
		final String tpId = inPoint("PRTC_LIST", 1, "REQ", null);
		Message message = new Message("PRTC_LIST", new Head(),
				"<REQ><NAME>n</NAME><LINES><CODE>a</CODE></LINES><LINES><CODE>b</CODE></LINES></REQ>".getBytes(StandardCharsets.UTF_8),
				null, null);

		new ProtocolForamtHandler().handle(message, input -> {
			assertEquals("a", EPOper.get(tpId, "REQ[0].LINES[0].CODE"));
			assertEquals("b", EPOper.get(tpId, "REQ[0].LINES[1].CODE"));
			return null;
		});
	}

	@Test
	public void soapProtocolListEntriesEachKeepTheirOwnValues() throws Exception {
		// Same check for SOAP input.
		final String tpId = inPoint("PRTC_SOAP_LIST", 3, "REQ", null);
		Message message = soapListMessage("PRTC_SOAP_LIST");

		new ProtocolForamtHandler().handle(message, input -> {
			assertEquals("a", EPOper.get(tpId, "REQ[0].LINES[0].CODE"));
			assertEquals("b", EPOper.get(tpId, "REQ[0].LINES[1].CODE"));
			return null;
		});
	}
}
