/*
 * Starts five access points, each listening on its own free local port with its own handler stack,
 * plus a separate HttpServer for simulator URLs. All of them share one resource pool, a parameter
 * pool loaded from the test resources, and a Spring context that holds a proxy ALA flow. The proxy
 * records "ALA.service:NAME" in alaCalls and writes "hi NAME" into the reply element, so each test
 * can check both the HTTP answer and whether the ALA was reached. After a request, the tests poll
 * until the point's single instance is back in its idle map. Setup order matters: pools, the H2
 * journal and the context must exist before start() registers and starts each point.
 */
package com.seltaza.starring.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltaza.starring.bpm.IALAFlow;
import com.seltaza.starring.data.route.DataSourceRouteImpl;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.exception.ErrMsg;
import com.seltaza.starring.handler.GetProtocolFormatHandler;
import com.seltaza.starring.handler.JSONRootProtocolFormatHandler;
import com.seltaza.starring.handler.JSONTranFormatHandler;
import com.seltaza.starring.handler.PostToJSONTranFormatHandler;
import com.seltaza.starring.handler.ReversalHandler;
import com.seltaza.starring.handler.ServiceCodeHandler;
import com.seltaza.starring.handler.XMLTranFormatHandler;
import com.seltaza.starring.handlerstack.IHandler;
import com.seltaza.starring.handlerstack.InHandlerStack;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.xml.DataDictXML;
import com.seltaza.starring.respool.xml.DataElementXML;
import com.seltaza.starring.struct.admin.DBDomain;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.IPInfo;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.ala.AlaParam;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.SvcAlias;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.util.SpringUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * HTTP接入点：平台启动接入点(start)时在其参数的监听地址上开启 /HttpServer/接入点 的HTTP服务，
 * URL .../HttpServer/接入点/服务码 经 ServiceHttpHandler 交给接入点bean(DefaultAccessPointImpl)，
 * URL中的服务码交给处理栈(InHandlerStack: 服务码映射、各格式的报文解析)，由ALA流程处理后应答写回；
 * JSON、XML、表单(POST转JSON)、GET 处理栈各一个接入点；未知服务码按输出报文应答、已停止的接入点应答错误信息，
 * 都不到ALA，实例都归还；带冲正处理栈的接入点调ALA时记冲正流水；模拟测试模式下XML请求直接交给ALA服务。
 */
public class ServiceHttpHandlerTest {

	/**
	 * Key under which the resource pool is registered and made current, and the resource version
	 * given to every access point.
	 */
	private static final String VERSION = "INPOINT_TEST";
	private static final String IN = "IN_JSON";
	private static final String IN_XML = "IN_XML";
	private static final String IN_FORM = "IN_FORM";
	private static final String IN_GET = "IN_GET";
	private static final String IN_REV = "IN_REV";

	private static ResPool pool;
	private static HttpServer server;
	private static GenericApplicationContext context;
	/**
	 * Listening port of each access point by name, filled in by start() and used to build request
	 * URLs.
	 */
	private static final Map<String, Integer> ports = new HashMap<String, Integer>();
	private static final List<DefaultAccessPointImpl> inPoints = new ArrayList<DefaultAccessPointImpl>();
	private static JdbcDataSource revDs;
	private static IALAFlow alaFlow;
	/**
	 * Appended by the proxy while requests are handled and read by the test thread, hence a
	 * copy-on-write list; tests compare its size or its last entry.
	 */
	private static final List<String> alaCalls = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void startInPoints() throws Exception {
		pool = new ResPool();
		// Dictionary and element definitions load first, so the REQ and RSP elements that EPOper
		// paths such as REQ[0].NAME refer to exist in the pool.
		DataDictXML dict = new DataDictXML(resource("/inpoint/DataDict.xml"), "", pool);
		dict.init();
		dict.LoadDataToResPool();
		DataElementXML elem = new DataElementXML(resource("/inpoint/DataElement.xml"), "", pool);
		elem.init();
		elem.LoadDataToResPool();
		// ALA1 的服务逻辑 S001(冲正服务 R001)
		SvcLogic logic = new SvcLogic();
		logic.setName("S001");
		logic.setInElemName("REQ");
		logic.setOutElemName("RSP");
		logic.setRevsSvcName("R001");
		SvcLogic revs = new SvcLogic();
		revs.setName("R001");
		ALA ala = new ALA("ALA1");
		ala.setAlaParam(new AlaParam());
		ala.getSvcLogicHashMap().put("S001", logic);
		ala.getSvcLogicHashMap().put("R001", revs);
		pool.getAlaHashMap().put("ALA1", ala);
		// Registering the pool under VERSION and making it current lets every point started with
		// that resource version find ALA1 and its DTA entries.
		PoolManager.getInstance().getResPoolMap().put(VERSION, pool);
		PoolManager.getInstance().setCurrResVersion(VERSION);
		// The path passed is two directories above ESAdmin.xml: getParentFile() gives the etc
		// directory, and getParent() gives the inpoint directory that contains it.
		PoolManager.getInstance().preLoadParmPool(new File(resource("/inpoint/etc/ESAdmin.xml")).getParentFile().getParent());
		PoolManager.getInstance().operParmPool();
		LocalInfo local = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
		local.setCurResNewVer(VERSION);
		local.setLocMchName("127.0.0.1");

		// 冲正流水库(H2)，IN_REV 的数据域 REVDB 只有数据源 revDs
		revDs = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection closes;
		// without it the tables created here would vanish before any request.
		revDs.setURL("jdbc:h2:mem:inpointrev;DB_CLOSE_DELAY=-1");
		try (Connection conn = revDs.getConnection(); Statement st = conn.createStatement()) {
			st.execute("create table t_auto_rev(seq_no varchar(40), seri_no int, src_dta varchar(40), src_mch varchar(40),"
					+ " svc_name varchar(60), dst_dta varchar(40), thd_svc varchar(60), rev_code varchar(60), thd_seq_no varchar(40),"
					+ " tran_date varchar(10), tran_time varchar(10), rev_stat varchar(2), last_time bigint, rev_times int,"
					+ " save_data_seq int, rev_pid int, rev_mch varchar(40), step_no int, cust_seq_no varchar(40),"
					+ " dep_version varchar(30), par_version varchar(30), type varchar(2), max_time int)");
			st.execute("create table t_auto_data(thd_seq_no varchar(40), data_seq int, rev_buf clob)");
		}
		DBDomain domain = new DBDomain();
		domain.setName("REVDB");
		// The domain lists the bean name "revDs", which is registered in the Spring context
		// further down.
		domain.setDataSoucreList(new ArrayList<String>(Arrays.asList("revDs")));
		PoolOperate.getParmPool().getEsadmin().getDbDomainMap().put("REVDB", domain);

		// ALA流程：记下所调服务与请求，把结果放入输出报文；名称为 fail 时ALA处理失败(错误号3)
		alaFlow = (IALAFlow) Proxy.newProxyInstance(IALAFlow.class.getClassLoader(),
				new Class<?>[] { IALAFlow.class }, (proxy, method, args) -> {
					// Only remoteCall is modelled; any other method of IALAFlow returns null.
					if (!method.getName().equals("remoteCall")) {
						return null;
					}
					// The request and reply data are reached through the transaction id of the
					// current DtaInfo, the same context the access point filled before calling.
					String tpId = DtaInfo.getInstance().getTpId();
					Object name = EPOper.get(tpId, "REQ[0].NAME");
					// The first two arguments form the "ALA1.S001" part that the tests compare
					// against.
					alaCalls.add(args[0] + "." + args[1] + ":" + name);
					EPOper.put(tpId, "RSP[0].RESULT", "hi " + name);
					// A NAME of "fail" sets DRQ error number 3 after the result is already
					// written, so the reply still carries "hi fail" while the ALA counts as
					// failed.
					if ("fail".equals(name)) {
						DtaInfo.getInstance().getDrqInfo().setDrqErrNo(3);
					}
					return true;
				});
		context = new GenericApplicationContext();
		// The context is refreshed once here; beans are added afterwards as singletons, including
		// each access point that start() registers under its own name.
		context.refresh();
		context.getBeanFactory().registerSingleton("alaFlowBean", alaFlow);
		context.getBeanFactory().registerSingleton("dsRoute", new DataSourceRouteImpl());
		context.getBeanFactory().registerSingleton("revDs", revDs);
		// SpringUtil hands this context to code that looks beans up by name; stopInPoints clears
		// it again.
		SpringUtil.setContext(context);

		// 各接入点如平台(DtaManager)那样启动：JSON(表单协议承载JSON)、XML、表单、GET、带冲正
		start(IN, 4, "REQ", "RSP", new JSONRootProtocolFormatHandler(), new ServiceCodeHandler());
		start(IN_XML, 1, null, null, new ServiceCodeHandler(), new XMLTranFormatHandler());
		start(IN_FORM, 4, null, null, new ServiceCodeHandler(), new PostToJSONTranFormatHandler());
		start(IN_GET, 16, "REQ", "RSP", new ServiceCodeHandler(), new GetProtocolFormatHandler());
		start(IN_REV, 2, null, null, new ServiceCodeHandler(), new ReversalHandler(), new JSONTranFormatHandler());

		// 模拟测试的URL不属于任何接入点：另用一个HTTP服务
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new ServiceHttpHandler());
		server.start();
	}

	/** 登记接入点(服务码 S001 映射到 ALA1 的 S001)，如平台那样启动，在空闲端口上监听 */
	private static void start(String name, int protocolType, String iPrtcFmt, String oPrtcFmt, IHandler... handlers)
			throws Exception {
		DtaParam param = new DtaParam();
		param.setConsType(4);
		param.setProtocolType(protocolType);
		param.setEncoding("UTF-8");
		param.setiPrtcFmt(iPrtcFmt);
		param.setoPrtcFmt(oPrtcFmt);
		// The alias maps service code S001 to service logic S001 of ALA1 with destination type 2,
		// so /S001 resolves and any other code does not.
		SvcAlias alias = new SvcAlias();
		alias.setAlaName("ALA1");
		alias.setSvcLogic("S001");
		alias.setDstType(2);
		param.setSvcAilasMap(new HashMap<String, SvcAlias>());
		param.getSvcAilasMap().put("S001", alias);
		DTA dta = new DTA();
		dta.setDtaParm(param);
		pool.getDtaHashMap().put(name, dta);

		// The probe socket is closed when the try block ends, which leaves the port free for the
		// access point to bind.
		try (ServerSocket free = new ServerSocket(0)) {
			ports.put(name, free.getLocalPort());
		}
		IPInfo address = new IPInfo();
		address.setIpAddr("127.0.0.1");
		address.setPort(ports.get(name));
		address.setMaxConn(4);
		DtaMch mch = new DtaMch();
		mch.setMchName("127.0.0.1");
		mch.setInstNum(1);
		mch.setIpList(new ArrayList<IPInfo>(Arrays.asList(address)));
		DtaParm dtaParm = new DtaParm();
		dtaParm.setDtaName(name);
		dtaParm.setDtaMchMap(new ConcurrentHashMap<String, DtaMch>());
		dtaParm.getDtaMchMap().put("127.0.0.1", mch);
		// Only IN_REV gets the REVDB domain, which gives it the H2 journal tables.
		if (IN_REV.equals(name)) {
			dtaParm.setDbDomain("REVDB");
		}
		PoolOperate.getParmPool().getEsadmin().getDtaParmMap().put(name, dtaParm);

		InHandlerStack stack = new InHandlerStack();
		for (IHandler handler : handlers) {
			stack.addHandler(handler);
		}
		DefaultAccessPointImpl inPoint = new DefaultAccessPointImpl();
		inPoint.setStack(stack);
		inPoint.setAlaFlowBean(alaFlow);
		context.getBeanFactory().registerSingleton(name, inPoint);
		DtaRunInfo runInfo = new DtaRunInfo();
		// Status 1 marks the point as running; a test sets it to 0 to get the stopped-point reply.
		runInfo.setDta_stat(1);
		RuntimePool.getInstance().getDtaInfoHashMap().put(name, runInfo);
		inPoint.setDtaOrAlaName(name);
		// The message setup, versions and name come before init() and start(), so the point is
		// fully configured when it begins listening.
		DRQ.initMsg(name);
		inPoint.setParmVersion(PoolOperate.getParmPool().getParmVersion());
		inPoint.setResVersion(VERSION);
		inPoint.init();
		inPoint.start();
		inPoints.add(inPoint);
	}

	@AfterClass
	public static void stopInPoints() {
		for (DefaultAccessPointImpl inPoint : inPoints) {
			inPoint.stop();
		}
		if (server != null) {
			server.stop(0);
		}
		// The context is cleared from SpringUtil before it is closed, after every point and the
		// simulator server have stopped.
		SpringUtil.setContext(null);
		context.close();
	}

	@Test
	public void requestToTheInPointsListenerRunsThroughTheStackToTheAlaAndBack() throws Exception {
		// 服务码只在URL中(接入点未配服务码表达式)
		String reply = post(IN, "/S001", "application/json", "{\"NAME\":\"bob\"}");

		// The reply holds only the fields of RSP written by the proxy.
		assertEquals("{\"RESULT\":\"hi bob\"}", reply);
		assertEquals("ALA1.S001:bob", alaCalls.get(alaCalls.size() - 1));
		assertTrue(instanceReturned(IN));
	}

	@Test
	public void xmlStackAnswersInXml() throws Exception {
		String reply = post(IN_XML, "/S001", "application/xml", "<REQ><NAME>amy</NAME></REQ>");

		assertTrue(reply, reply.contains("<RSP>") && reply.contains("<RESULT>hi amy</RESULT>"));
		assertTrue(instanceReturned(IN_XML));
	}

	@Test
	public void formStackAnswersInJson() throws Exception {
		String reply = post(IN_FORM, "/S001", "application/x-www-form-urlencoded", "NAME=cy");

		assertEquals("{\"RESULT\":\"hi cy\"}", reply);
		assertTrue(instanceReturned(IN_FORM));
	}

	@Test
	public void getStackParsesTheQueryAndAnswersAForm() throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(
				"http://127.0.0.1:" + ports.get(IN_GET) + "/HttpServer/" + IN_GET + "/S001?NAME=dan").openConnection();

		// The form answer encodes the space in "hi dan" as "+".
		assertEquals("RESULT=hi+dan", read(conn));
		assertEquals("ALA1.S001:dan", alaCalls.get(alaCalls.size() - 1));
		assertTrue(instanceReturned(IN_GET));
	}

	@Test
	public void getStackAnswersWithoutQueryAndDecodesTheQueryOnce() throws Exception {
		// 值中编码的&只解码一次；不带查询串的GET也交给ALA
		assertEquals("RESULT=hi+a%26b", read((HttpURLConnection) new URL(
				"http://127.0.0.1:" + ports.get(IN_GET) + "/HttpServer/" + IN_GET + "/S001?NAME=a%26b").openConnection()));
		assertEquals("ALA1.S001:a&b", alaCalls.get(alaCalls.size() - 1));
		// Without a query string NAME is never set; the proxy's string concatenation turns the
		// null into "hi null".
		assertEquals("RESULT=hi+null", read((HttpURLConnection) new URL(
				"http://127.0.0.1:" + ports.get(IN_GET) + "/HttpServer/" + IN_GET + "/S001").openConnection()));
		assertTrue(instanceReturned(IN_GET));
	}

	@Test
	public void unknownServiceAndStoppedInPointNeverReachTheAla() throws Exception {
		int calls = alaCalls.size();
		// 未配错误格式时，服务码映射失败仍按输出报文应答(结果为空)
		assertEquals("{\"RESULT\":\"\"}", post(IN, "/S999", "application/json", "{\"NAME\":\"bob\"}"));
		assertTrue(instanceReturned(IN));
		// 接入点已停止(16017)：应答错误信息
		DtaRunInfo runInfo = RuntimePool.getInstance().getDtaInfoHashMap().get(IN);
		runInfo.setDta_stat(0);
		try {
			// With dta_stat 0 the point answers with the error text instead of calling the ALA;
			// finally restores status 1 so later tests see a running point.
			assertEquals("error desc", post(IN, "/S001", "application/json", "{\"NAME\":\"bob\"}"));
		} finally {
			runInfo.setDta_stat(1);
		}
		// An unchanged call count shows that neither request reached the proxy.
		assertEquals(calls, alaCalls.size());
		assertTrue(instanceReturned(IN));
	}

	@Test
	public void stoppedPlatformAnswersItsErrorText() throws Exception {
		// platformStatus is a static shared by all points, so it is set back to 1 in finally
		// whatever the assertion does.
		DtaRunInfo.platformStatus = 0;
		try {
			assertEquals(ErrMsg.get("10008"), post(IN, "/S001", "application/json", "{\"NAME\":\"bob\"}"));
		} finally {
			DtaRunInfo.platformStatus = 1;
		}
	}

	@Test
	public void alaCallThroughTheReversalHandlerLeavesItsJournalWhenTheAlaFails() throws Exception {
		// The ALA reports failure through error number 3, yet the reply still carries the result
		// the proxy wrote.
		assertEquals("{\"RESULT\":\"hi fail\"}", post(IN_REV, "/S001", "application/json", "{\"NAME\":\"fail\"}"));

		// 冲正流水：目的ALA1的服务S001，冲正服务R001，ALA失败后待冲正(0)
		try (Connection conn = revDs.getConnection(); Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("select src_dta, dst_dta, thd_svc, rev_code, rev_stat from t_auto_rev")) {
			assertTrue(rs.next());
			// The five columns are joined with spaces: source point, destination ALA, service,
			// reversal service and a status of 0, which stands for waiting to be reversed.
			assertEquals(IN_REV + " ALA1 S001 R001 0", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3)
					+ " " + rs.getString(4) + " " + rs.getString(5));
		}
		assertTrue(instanceReturned(IN_REV));
	}

	@Test
	public void alaIsNotCalledWhenTheReversalJournalCannotBeWritten() throws Exception {
		int calls = alaCalls.size();
		try (Connection conn = revDs.getConnection(); Statement st = conn.createStatement()) {
			// Renaming the journal table makes the journal write fail; finally renames it back so
			// the table is in place for other tests.
			st.execute("alter table t_auto_rev rename to t_auto_rev_off");
			try {
				assertEquals("error desc", post(IN_REV, "/S001", "application/json", "{\"NAME\":\"nojournal\"}"));
			} finally {
				st.execute("alter table t_auto_rev_off rename to t_auto_rev");
			}
		}
		// An unchanged count shows the ALA was never called once the journal could not be written.
		assertEquals(calls, alaCalls.size());
		assertTrue(instanceReturned(IN_REV));
	}

	@Test
	public void simulatorRunsTheAlaServiceOnAnXmlRequest() throws Exception {
		// 模拟测试：URL .../HttpServer/ALASimulatorTest/服务码，XML请求直接交给该服务所在的ALA
		ResPool.configMap.put("isSimulateTest", "yes");
		try {
			// The body is XML although the content type says JSON, and the reply is expected in
			// XML.
			String reply = post(server.getAddress().getPort(), "/esb/HttpServer/ALASimulatorTest/S001",
					"application/json", "<REQ><NAME>amy</NAME></REQ>");
			assertTrue(reply, reply.contains("<RESULT>hi amy</RESULT>"));
			assertEquals("ALA1.S001:amy", alaCalls.get(alaCalls.size() - 1));
			// A code that has no service logic in any ALA is answered with a plain message instead
			// of a call.
			assertEquals("[S999]对应的ala业务逻辑不存在",
					post(server.getAddress().getPort(), "/esb/HttpServer/ALASimulatorTest/S999", "application/json", "<REQ/>"));
		} finally {
			ResPool.configMap.remove("isSimulateTest");
		}
	}

	/** 应答发出后处理器才归还实例：稍等 */
	private static boolean instanceReturned(String name) throws InterruptedException {
		DtaRunInfo runInfo = RuntimePool.getInstance().getDtaInfoHashMap().get(name);
		// Waits up to 100 × 20 ms, about 2 s, while the idle map is empty; the result is true only
		// when exactly one instance is idle.
		for (int i = 0; i < 100 && runInfo.getIdleReqAndRspInstMap().isEmpty(); i++) {
			Thread.sleep(20);
		}
		return runInfo.getIdleReqAndRspInstMap().size() == 1;
	}

	/** 发往接入点自己的监听地址 */
	private static String post(String inPoint, String svcPath, String contentType, String body) throws Exception {
		return post(ports.get(inPoint), "/HttpServer/" + inPoint + svcPath, contentType, body);
	}

	private static String post(int port, String path, String contentType, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", contentType);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return read(conn);
	}

	private static String read(HttpURLConnection conn) throws Exception {
		// Every reply, including the error replies, is expected with status 200.
		assertEquals(200, conn.getResponseCode());
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = conn.getInputStream()) {
			in.transferTo(buf);
		}
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}

	private static String resource(String name) throws Exception {
		// The resource is turned into a filesystem path through its URI, so it must sit in a
		// directory rather than inside a jar.
		return new File(ServiceHttpHandlerTest.class.getResource(name).toURI()).getPath();
	}
}
