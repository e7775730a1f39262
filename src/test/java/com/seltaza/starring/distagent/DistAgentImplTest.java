package com.seltaza.starring.distagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltaza.agent.service.AddressingService;
import com.seltaza.agent.service.AgentMngService;
import com.seltaza.agent.service.QualityService;
import com.seltaza.agent.service.UserDataService;
import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.xml.DataDictXML;
import com.seltaza.starring.respool.xml.DataElementXML;
import com.seltaza.starring.respool.xml.LoadESAdminXML;
import com.seltaza.starring.struct.dta.DtaInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 微服务代理：经代理服务（替身）注册、寻址、注销服务地址及存取用户数据。
 * 交易数据 __GDTA_FORMAT 的定义由 test resources 的 distagent/DataDict.xml、distagent/DataElement.xml 装入资源池，
 * 日志参数取自 distagent/ESAdmin.xml；两个池以测试版本登记，本线程经 DtaInfo 使用该版本。
 */
public class DistAgentImplTest {

	/** 测试资源池版本（日期格式，与其他按版本日期排序的资源池并存） */
	private static final String VERSION = "2000/01/01 00:00:00";

	/**
	 * Data area shared by all tests and stored in DtaInfo as the current tp id.
	 */
	private static String tpId;

	/**
	 * A new agent is built by setUp before each test.
	 */
	private DistAgentImpl agent;

	@BeforeClass
	public static void loadPools() throws Exception {
		ParmPool parm = new ParmPool();
		LoadESAdminXML esAdmin = new LoadESAdminXML(resource("/distagent/ESAdmin.xml"), parm);
		esAdmin.init();
		esAdmin.putToParmPool();
		PoolManager.getInstance().getParmPoolMap().put(VERSION, parm);

		ResPool pool = new ResPool();
		DataDictXML dict = new DataDictXML(resource("/distagent/DataDict.xml"), "", pool);
		dict.init();
		dict.LoadDataToResPool();
		DataElementXML elem = new DataElementXML(resource("/distagent/DataElement.xml"), "", pool);
		elem.init();
		elem.LoadDataToResPool();
		PoolManager.getInstance().getResPoolMap().put(VERSION, pool);
		DtaInfo.getInstance().setParVersion(VERSION);
		DtaInfo.getInstance().setDepVersion(VERSION);
		// Requested with type 2 and no element set name; the area holds __GDTA_FORMAT, which setUp
		// fills.
		tpId = DataPoolManager.requestEpId(2, "");
	}

	private static String resource(String name) throws Exception {
		return new File(DistAgentImplTest.class.getResource(name).toURI()).getPath();
	}

	@Before
	public void setUp() {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		dtaInfo.setParVersion(VERSION);
		dtaInfo.setDepVersion(VERSION);
		dtaInfo.setTpId(tpId);
		// Filled on the data area that DtaInfo now points to, before the agent is created.
		CompSDO format = EPOper.getCompSDO(tpId, "__GDTA_FORMAT");
		format.setValue("__GLOBAL_SEQ", "G0001");
		format.setValue("__SVC_VERSION", "1.0");

		agent = new DistAgentImpl();
		agent.setAddressingService(new AddressingService());
		agent.setAgentMngService(new AgentMngService());
		agent.setQualityService(new QualityService());
		agent.setUserDataService(new UserDataService());
		// initEnv runs after all four services are set and before startAgent.
		agent.initEnv();
		agent.startAgent("127.0.0.1", "9001");
	}

	/** 以 TCP 地址注册的服务可寻址，注销后寻址失败 */
	@Test
	public void registerLookUpCancel() {
		// Pay is registered at a TCP host and port; the lookup returns the same host and port and
		// this agent's node id.
		assertTrue(agent.regSvrAddr("Pay", "127.0.0.1", "9100"));

		ServiceAddress addr = agent.getSvrAddr("Pay");
		assertEquals("127.0.0.1", addr.getHostName());
		assertEquals("9100", addr.getPort());
		assertEquals(agent.getNodeId(), addr.getNodeId());

		// Cancelling names the owning DTA, Starring, and the service; after that, lookup throws
		// 17001.
		assertTrue(agent.cancelService("Starring", "Pay"));
		try {
			agent.getSvrAddr("Pay");
			fail("cancelled service still found");
		} catch (BaseException e) {
			assertEquals("17001", e.getErrorCode());
		}
	}

	/** 一个 DTA 一次注册多个服务，逐个可寻址；注销 DTA 注销全部 */
	@Test
	public void multiRegisterAndCancelDta() {
		// Builds a multi-register request: a Services list of name and version maps, a
		// ProtocolType, and a section under that same key, COM_HTTP, that holds the host, port and
		// URL.
		HashMap<String, Object> req = new HashMap<String, Object>();
		List<Map> services = new ArrayList<Map>();
		for (String svc : new String[] { "Query", "Transfer" }) {
			Map<String, Object> svcMap = new HashMap<String, Object>();
			svcMap.put("SvrName", svc);
			svcMap.put("Version", "1.0");
			services.add(svcMap);
		}
		req.put("Services", services);
		req.put("ProtocolType", "COM_HTTP");
		HashMap<String, Object> http = new HashMap<String, Object>();
		http.put("HostName", "127.0.0.1");
		http.put("Port", "8080");
		http.put("URL", "http://127.0.0.1:8080/HttpServer/Bank");
		req.put("COM_HTTP", http);
		// Both services are registered under the DTA name Bank.
		assertTrue(agent.regMultiSvrAddr(req, "Bank"));

		// Transfer has one instance, and its URL comes from the COM_HTTP section.
		List<ServiceAddress> list = agent.getSvrAddrs("Transfer");
		assertEquals(1, list.size());
		assertEquals("http://127.0.0.1:8080/HttpServer/Bank", list.get(0).getUrl());

		assertTrue(agent.cancelDta("Bank"));
		// Cancelling the DTA removes each service it registered, so Query has no instances left.
		assertEquals(0, agent.getSvrAddrs("Query").size());
		// 已注销的 DTA 不再有登记的实例
		try {
			agent.cancelDta("Bank");
			fail("DTA cancelled twice");
		} catch (BaseException e) {
			assertEquals("17005", e.getErrorCode());
		}
	}

	/** 用户数据的保存、读取与删除 */
	@Test
	public void userData() {
		// Saved, read back, deleted, then read as null.
		agent.setUserData("route", "A");
		assertEquals("A", agent.getUserData("route"));
		agent.deleteUserData("route");
		assertNull(agent.getUserData("route"));
	}
}
