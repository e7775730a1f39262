/*
 * Exercises ServletDtaServer and HttpServletDta without a servlet container. setUp fills the
 * resource, parameter and runtime pools for one DTA under a test version, registers the source
 * flow bean in a fresh Spring context and puts the server into DtaManager. post fakes the request
 * and response with dynamic proxies, calls HttpServletDta.service directly, and returns the status
 * and body. Tests cover each reply path by swapping the srcDta bean for failing flows, breaking
 * the comm factory or skipping start. tearDown removes what setUp put into the shared singletons.
 */
package com.seltaza.starring.dta.protocol.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.DtaManager;
import com.seltaza.starring.dta.HttpServletDta;
import com.seltaza.starring.dta.SrcDtaServiceFlow;
import com.seltaza.starring.dta.SrcFlowParam;
import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.xml.DataDictXML;
import com.seltaza.starring.respool.xml.DataElementXML;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.LogParam;
import com.seltaza.starring.struct.admin.MchParm;
import com.seltaza.starring.struct.dta.CompileProperty;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.factory.FactoryConf;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.util.SpringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Servlet 接入：ServletDtaServer 启动时按本机实例数重建实例表，之后 HttpServletDta 才受理；请求路径 httpService 后一段为 DTA 名，
 * 请求体(按行拼接)放入数据池交源DTA服务流程(dtaSvrInit、dtaSvrDown 为项目本身的)，应答经工厂配置的 ServletHttpComm 写回；
 * 流程出错时 finallyDone 仍写应答，本次请求的两个数据池ID(tp、cp)都归还；未知或未启动的 DTA 回 404。
 */
public class ServletDtaServerTest {

	/**
	 * Name under which the DTA is registered in every pool and map; it is also the path segment
	 * after httpService in requests.
	 */
	private static final String DTA_NAME = "SDTA";
	/**
	 * Version key for both the resource and the parameter pool; setUp makes it current.
	 */
	private static final String VER = "SERVLET_TEST";

	/** 源DTA服务流程：取数据池里的请求体，经 servlet 交来的通讯写回 */
	static class EchoFlow extends SrcDtaServiceFlow {
		/**
		 * Request body the flow saw. It stays null when the flow never ran, which the 404 and 500
		 * tests check, and it is volatile so a write from the flow's thread is visible to the
		 * test.
		 */
		volatile String body;

		@Override
		protected IComm getComm() {
			return null; // 通讯由 HttpServletDta 交来
		}

		@Override
		public boolean dtaRevService(SrcFlowParam p) {
			// The request body sits as bytes at this data-pool path under the request's tp pool
			// ID.
			body = new String((byte[]) EPOper.get(p.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA"), StandardCharsets.UTF_8);
			byte[] reply = ("re:" + body).getBytes(StandardCharsets.UTF_8);
			// Replies through the comm carried in the parameter; getComm returns null, so this is
			// the one the servlet side supplied.
			p.getiComm().send(null, reply, reply.length);
			return true;
		}

		@Override
		public void finallyDone(SrcFlowParam p) {
		}
	}

	/** 解析失败的服务流程：dtaRevService 抛出，finallyDone 写错误应答，并记下本次请求的两个数据池ID */
	static class FailingFlow extends EchoFlow {
		/**
		 * Pool IDs are captured before the throw, so the test can afterwards check that both were
		 * given back.
		 */
		volatile String tpId;
		volatile String cpId;

		@Override
		public boolean dtaRevService(SrcFlowParam p) {
			tpId = p.getTpId();
			cpId = p.getCpId();
			// Simulates a parse failure, so the only reply can come from finallyDone.
			throw new IllegalStateException("bad body");
		}

		@Override
		public void finallyDone(SrcFlowParam p) {
			// The test expects this body instead of an echo.
			byte[] reply = "error-reply".getBytes(StandardCharsets.UTF_8);
			p.getiComm().send(null, reply, reply.length);
		}
	}

	/** 服务初始化失败的服务流程：dtaSvrInit 记下本次请求的两个数据池ID后抛出 */
	static class FailingInitFlow extends EchoFlow {
		volatile String tpId;
		volatile String cpId;

		@Override
		public void dtaSvrInit(SrcFlowParam p) {
			tpId = p.getTpId();
			cpId = p.getCpId();
			// Unlike the exception from dtaRevService, this one is expected to reach the caller of
			// service.
			throw new IllegalStateException("init failed");
		}
	}

	/**
	 * Default srcDta bean; tests that need another flow replace the Spring context.
	 */
	private final EchoFlow flow = new EchoFlow();
	/**
	 * Fresh server for each test; only the tests that need it call start.
	 */
	private final ServletDtaServer dta = new ServletDtaServer();

	@Before
	public void setUp() throws Exception {
		// Loads the test data dictionary and data elements into a new resource pool before the DTA
		// entries are added.
		ResPool pool = new ResPool();
		DataDictXML dict = new DataDictXML(resource("/servlet/DataDict.xml"), "", pool);
		dict.init();
		dict.LoadDataToResPool();
		DataElementXML elem = new DataElementXML(resource("/servlet/DataElement.xml"), "", pool);
		elem.init();
		elem.LoadDataToResPool();
		CompileProperty compile = new CompileProperty();
		// SERVLETCOMM is also the key of the factory map entry below, so the two strings must
		// match.
		compile.setComInterface("SERVLETCOMM");
		DtaParam dtaParam = new DtaParam();
		dtaParam.setName(DTA_NAME);
		dtaParam.setCnctType(1);
		dtaParam.setCompileProperty(compile);
		DTA dtaRes = new DTA();
		dtaRes.setDtaParm(dtaParam);
		pool.getDtaHashMap().put(DTA_NAME, dtaRes);
		FactoryConf factory = new FactoryConf();
		factory.setFactoryClass(ServletHttpComm.class.getName());
		pool.getFactoryHashMap().put("SERVLETCOMM", factory);
		PoolManager.getInstance().getResPoolMap().put(VER, pool);

		ESAdmin admin = new ESAdmin();
		admin.setLogParam(new LogParam());
		admin.setMaxMessage(10);
		MchParm mchParm = new MchParm();
		mchParm.setNodeId("N1");
		admin.getMachParmMap().put("M1", mchParm);
		DtaMch dtaMch = new DtaMch();
		// Three instances on M1; in the last test, start rebuilds the instance table to IDs 1
		// through 3.
		dtaMch.setInstNum(3);
		DtaParm dtaParm = new DtaParm();
		dtaParm.getDtaMchMap().put("M1", dtaMch);
		admin.getDtaParmMap().put(DTA_NAME, dtaParm);
		ParmPool parmPool = new ParmPool();
		parmPool.setEsadmin(admin);
		PoolManager.getInstance().getParmPoolMap().put(VER, parmPool);
		PoolManager.getInstance().setCurrResVersion(VER);
		PoolManager.getInstance().setCurrParmVersion(VER);
		// M1 is the key used above in both the machine map and the DtaMch map.
		LocalInfo local = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
		local.setLocMchName("M1");
		local.setCurResNewVer(VER);
		local.setCurParNewVer(VER);
		// Each setUp puts a new run info here; tearDown does not remove it, and its instance table
		// is the one start rebuilds.
		RuntimePool.getInstance().getDtaInfoHashMap().put(DTA_NAME, new DtaRunInfo());
		DRQ.initMsg(DTA_NAME);

		// The flow is registered as the bean srcDta in a context handed to SpringUtil before any
		// request.
		GenericApplicationContext ctx = new GenericApplicationContext();
		ctx.getBeanFactory().registerSingleton("srcDta", flow);
		ctx.refresh();
		SpringUtil.setContext(ctx);
		dta.setDtaOrAlaName(DTA_NAME);
		dta.setParmVersion(VER);
		dta.setResVersion(VER);
		// Registers the server under its name; NODTA is never put here, which gives the 404 test
		// its unknown case.
		DtaManager.dtaAndAlaMap.put(DTA_NAME, dta);
	}

	@After
	public void tearDown() {
		// These static maps and the Spring context outlive a test, so clearing them keeps tests
		// from seeing each other's DTA and flow.
		DtaManager.dtaAndAlaMap.remove(DTA_NAME);
		SpringUtil.setContext(null);
		PoolManager.getInstance().getResPoolMap().remove(VER);
		PoolManager.getInstance().getParmPoolMap().remove(VER);
	}

	/** 经 HttpServletDta 发一个 POST，返回 [状态, 应答体] */
	private Object[] post(String uri, String body) throws Exception {
		ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
		ServletInputStream sin = new ServletInputStream() {
			public int read() {
				return in.read();
			}

			public boolean isFinished() {
				// Reports finished once the byte array is drained.
				return in.available() == 0;
			}

			public boolean isReady() {
				return true;
			}

			public void setReadListener(ReadListener l) {
			}
		};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ServletOutputStream sout = new ServletOutputStream() {
			public void write(int b) {
				out.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener l) {
			}
		};
		// Held in a one-element array so the lambda can change it; it stays 200 unless the code
		// calls setStatus.
		int[] status = { 200 };
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
					// Only these three request methods are answered; every other call, headers
					// included, gets null.
					switch (m.getName()) {
					case "getRequestURI":
						return uri;
					case "getInputStream":
						return sin;
					case "getMethod":
						return "POST";
					default:
						return null;
					}
				});
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
					// Only getOutputStream and setStatus are handled; setStatus stores its first
					// argument, and any other call, such as sendError, is ignored.
					if (m.getName().equals("getOutputStream")) {
						return sout;
					}
					if (m.getName().equals("setStatus")) {
						status[0] = (Integer) a[0];
					}
					return null;
				});
		new HttpServletDta().service(req, resp);
		// The body is decoded as UTF-8, matching how the flows encode their replies.
		return new Object[] { status[0], out.toString(StandardCharsets.UTF_8) };
	}

	@Test
	public void requestOnAStartedChannelIsAnsweredByTheFlowThroughTheFactoryComm() throws Exception {
		// Started first; an unstarted DTA gets 404, as the 404 test shows.
		dta.start();
		// The trailing /any is extra path after the DTA name; the two-line body is expected back
		// with its newline kept.
		Object[] r = post("/app/httpService/" + DTA_NAME + "/any", "line1\nline2");
		assertEquals(200, r[0]);
		assertEquals("re:line1\nline2", r[1]);
	}

	@Test
	public void failingFlowStillRepliesAndGivesBothPoolIdsBack() throws Exception {
		FailingFlow failing = new FailingFlow();
		// Replacing the context before the request swaps which flow handles it.
		GenericApplicationContext ctx = new GenericApplicationContext();
		ctx.getBeanFactory().registerSingleton("srcDta", failing);
		ctx.refresh();
		SpringUtil.setContext(ctx);
		dta.start();
		// The "{" body is arbitrary because the flow throws anyway; index 1 holds the reply body.
		assertEquals("error-reply", post("/app/httpService/" + DTA_NAME + "/any", "{")[1]);
		// cpId is set only if the flow ran, so this also proves the request reached dtaRevService.
		assertNotNull(failing.cpId);
		assertGivenBack(failing.tpId, failing.cpId);
	}

	@Test
	public void failingServiceInitGivesBothPoolIdsBack() throws Exception {
		FailingInitFlow failing = new FailingInitFlow();
		GenericApplicationContext ctx = new GenericApplicationContext();
		ctx.getBeanFactory().registerSingleton("srcDta", failing);
		ctx.refresh();
		SpringUtil.setContext(ctx);
		dta.start();
		try {
			post("/app/httpService/" + DTA_NAME + "/any", "x");
			// Reached only if service returns normally despite the init exception.
			fail("init failure not passed on");
		} catch (IllegalStateException expected) {
		}
		assertNotNull(failing.cpId);
		assertGivenBack(failing.tpId, failing.cpId);
	}

	@Test
	public void missingCommFactoryClassGetsAServerError() throws Exception {
		// Points the SERVLETCOMM factory at a class that does not exist, so the comm cannot be
		// built; the request ends in 500 and the flow never runs.
		PoolManager.getInstance().getResPoolMap().get(VER).getFactoryHashMap().get("SERVLETCOMM").setFactoryClass("no.such.Comm");
		dta.start();
		assertEquals(500, post("/app/httpService/" + DTA_NAME + "/any", "x")[0]);
		assertNull(flow.body);
	}

	@Test
	public void unknownOrNotStartedChannelGets404WithoutRunningTheFlow() throws Exception {
		// NODTA is not in DtaManager, and SDTA is there but was never started; both give 404.
		assertEquals(404, post("/app/httpService/NODTA/any", "x")[0]);
		assertEquals(404, post("/app/httpService/" + DTA_NAME + "/any", "x")[0]);
		assertNull(flow.body);
	}

	@Test
	public void startKeepsCachedRequestReplyInstancesUpToTheInstanceCountAndMarksTheRestRetired() {
		// Instance table of the DTA's run info, seeded here before start.
		Map<Long, DtaInstInfo> table = RuntimePool.getInstance().getDtaInfoHashMap().get(DTA_NAME).getDtaInstHashMap();
		// inst(id, type) always sets state 1; going by the test name, type 1 marks request-reply
		// instances, and the entry with ID 7 has type 2.
		DtaInstInfo kept = inst(2, 1);
		DtaInstInfo extra = inst(5, 1);
		table.put(2L, kept);
		table.put(5L, extra);
		table.put(7L, inst(7, 2));
		dta.start();
		// Expected after start with three instances: IDs 1 to 3 at state 0, with the cached entry
		// 2 reused; 5 is beyond the count and set to 2; the type-2 entry 7 is removed.
		assertEquals(Map.of(1L, 0, 2L, 0, 3L, 0, 5L, 2), states(table));
		// assertSame proves the cached object for ID 2 was kept, not replaced by a new one.
		assertSame(kept, table.get(2L));
		assertTrue(dta.isState());
	}

	/**
	 * A pool ID counts as given back when getEpById fails with error code 10102; finding the pool
	 * fails the test.
	 */
	private static void assertGivenBack(String... poolIds) {
		for (String id : poolIds) {
			try {
				DataPoolManager.getEpById(id);
				fail("pool " + id + " not given back");
			} catch (BaseException e) {
				assertEquals("10102", e.getErrorCode());
			}
		}
	}

	private static DtaInstInfo inst(long id, int type) {
		DtaInstInfo info = new DtaInstInfo();
		info.setInstId(id);
		info.setType(type);
		info.setDtaInstState(1);
		return info;
	}

	/**
	 * Snapshot of ID to state, compared as a whole so that extra or missing IDs also fail.
	 */
	private static Map<Long, Integer> states(Map<Long, DtaInstInfo> table) {
		Map<Long, Integer> m = new java.util.HashMap<>();
		table.forEach((k, v) -> m.put(k, v.getDtaInstState()));
		return m;
	}

	/**
	 * Turns a classpath resource into a file path, the form the XML loaders are given.
	 */
	private static String resource(String name) throws Exception {
		return new File(ServletDtaServerTest.class.getResource(name).toURI()).getPath();
	}
}
