/*
 * Checks that an RpcRequest keeps its fields through SerializationUtil.serialize and deserialize,
 * and that a request carrying a CompSDO survives the Netty path from RpcEncoder to RpcDecoder. The
 * class setup registers a resource pool under VERSION and loads the parameter pool once. The codec
 * test selects that version through DtaInfo before it builds any CompSDO, so both tests share this
 * static PoolManager state.
 */
package com.seltaza.starring.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.xml.DataDictXML;
import com.seltaza.starring.respool.xml.DataElementXML;
import com.seltaza.starring.struct.dta.DtaInfo;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rpc报文的序列化：RpcRequest经SerializationUtil往返；经RpcEncoder/RpcDecoder编解码时数据域随valueMap传递并还原为CompSDO。
 */
public class SerializationUtilTest {

	private static final String VERSION = "RPC_TEST";

	@BeforeClass
	public static void loadDataElements() throws Exception {
		ResPool pool = new ResPool();
		DataDictXML dict = new DataDictXML(resource("/rpc/DataDict.xml"), "", pool);
		dict.init();
		dict.LoadDataToResPool();
		DataElementXML elem = new DataElementXML(resource("/rpc/DataElement.xml"), "", pool);
		elem.init();
		elem.LoadDataToResPool();
		PoolManager.getInstance().getResPoolMap().put(VERSION, pool);
		// 参数池(日志参数等)由 rpc/etc/ESAdmin.xml 装入并启用
		PoolManager.getInstance().preLoadParmPool(new File(resource("/rpc/etc/ESAdmin.xml")).getParentFile().getParent());
		// preLoadParmPool above is handed the rpc directory: getParentFile() of
		// rpc/etc/ESAdmin.xml is rpc/etc, and getParent() of that is rpc.
		PoolManager.getInstance().operParmPool();
	}

	/**
	 * Going through toURI decodes escaped characters such as %20 in the resource URL. A missing
	 * resource makes getResource return null, so the call fails with a NullPointerException.
	 */
	private static String resource(String name) throws Exception {
		return new File(SerializationUtilTest.class.getResource(name).toURI()).getPath();
	}

	@Test
	public void requestRoundTrip() {
		RpcRequest request = new RpcRequest();
		request.setRequestId("r-1");
		request.setDtaName("RPC_OUT");
		request.setSvcName("S001");
		request.setSdoName("REQ");
		request.setCommFlag(true);
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("NAME", "bob");
		// singletonList is not an ArrayList, so the instanceof check on LINES below shows that
		// deserialization rebuilds the list as an ArrayList.
		values.put("LINES", Collections.singletonList(Collections.singletonMap("CODE", "a")));
		request.setValueMap(values);

		RpcRequest copy = SerializationUtil.deserialize(SerializationUtil.serialize(request), RpcRequest.class);

		assertEquals("r-1", copy.getRequestId());
		assertEquals("RPC_OUT", copy.getDtaName());
		assertEquals("S001", copy.getSvcName());
		assertEquals("REQ", copy.getSdoName());
		assertTrue(copy.isCommFlag());
		// sdoInValue was never set, so null must come back as null.
		assertNull(copy.getSdoInValue());
		assertEquals("bob", copy.getValueMap().get("NAME"));
		// CompSDO.mapToValue 只把 ArrayList 当作数组
		assertTrue(copy.getValueMap().get("LINES") instanceof ArrayList);
		assertEquals("a", ((Map<?, ?>) ((List<?>) copy.getValueMap().get("LINES")).get(0)).get("CODE"));
	}

	@Test
	public void requestSdoCrossesTheNettyCodec() {
		// Points the current version at the pool registered in loadDataElements before any CompSDO
		// is built.
		DtaInfo.getInstance().setDepVersion(VERSION);
		CompSDO sdo = new CompSDO("REQ");
		sdo.setValue("NAME", "bob");
		CompSDO line = new CompSDO("LINE");
		line.setValue("CODE", "a");
		// Element LINES holds the LINE SDO at index 0, which is read back with getValue("LINES",
		// 0).
		sdo.setValue("LINES", line, 0);
		RpcRequest request = new RpcRequest();
		request.setRequestId("r-2");
		request.setSdoName("REQ");
		request.setSdoInValue(sdo);

		EmbeddedChannel client = new EmbeddedChannel(new RpcEncoder(RpcRequest.class));
		// writeOutbound returns true only when the encoder put something in the outbound buffer,
		// and the single ByteBuf read next is the whole encoded frame.
		assertTrue(client.writeOutbound(request));
		ByteBuf wire = client.readOutbound();
		EmbeddedChannel server = new EmbeddedChannel(new RpcDecoder(RpcRequest.class));
		// Returns true once the decoder has produced a complete RpcRequest from the frame, which
		// readInbound then hands out.
		assertTrue(server.writeInbound(wire));
		RpcRequest received = server.readInbound();

		assertEquals("r-2", received.getRequestId());
		CompSDO in = received.getSdoInValue();
		assertEquals("bob", in.getValue("NAME"));
		assertEquals("a", ((CompSDO) in.getValue("LINES", 0)).getValue("CODE"));
	}
}
