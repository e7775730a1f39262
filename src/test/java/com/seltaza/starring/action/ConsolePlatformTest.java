/*
 * Starts a full platform from a copy of the sample work directory, then drives its console over
 * HTTP on the sample's web port. Effects are checked with service calls to the HttpIn adapter on
 * the sample's HTTP port and by reading the runtime and pool singletons. Before the platform
 * starts, start edits the Quote logic, so the first loaded pool already contains an If without
 * Else. The refresh helpers stage a copy of etc, stamp it with a higher version, pack it into
 * file/RES_POOL/etc.tar and call the refresh action. Every test shares one running platform, so
 * tests that change the node map, the ALA map, the DTA pool or the PrioMch map put them back in
 * finally blocks.
 */
package com.seltaza.starring.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.seltaza.starring.classloader.ClassLoaderManager;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.init.InitServlet;
import com.seltaza.starring.init.SampleWork;
import com.seltaza.starring.init.StarringStartUp;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.PrioMch;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.app.App;
import com.seltaza.starring.struct.bean.ParentMenu;
import com.seltaza.starring.struct.comm.NodeSyncInfo;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.util.FileTool;
import com.seltaza.starring.util.compress.TarCompress;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.tools.ToolProvider;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 控制台操作运行中的平台(示例工作目录副本启动，经 Struts2 过滤器访问 action，同 web.xml):
 * 刷新业务资源池(file/RES_POOL/etc.tar)改变服务应答、版本回退恢复；生效不存在的版本被拒绝而平台照常应答；
 * 按名字启停 DTA；报文组装工具按服务格式由数据 XML 组包；导出含无 Else 之 If 的服务逻辑；
 * 工作目录 src 下重新编译的 Spring bean 类在刷新后生效。
 * 示例工作目录没有 AUTOTASK，刷新也就不刷新自动任务。
 */
public class ConsolePlatformTest {

	/**
	 * Holds the work directory and every staging and source folder made by the helpers; JUnit
	 * deletes it once the whole class has run.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Copied sample work directory; its webPort and httpPort locate the console and the HttpIn
	 * adapter.
	 */
	private static SampleWork work;
	private static Server server;
	/**
	 * Console base URL ending in a slash, so an action name plus ".action" can be appended
	 * directly.
	 */
	private static String console;
	/** 刷新用的业务版本号按天递增，使每次刷新的版本都不低于当前版本 */
	private static int day = 1;

	@BeforeClass
	public static void start() throws Exception {
		work = new SampleWork(tmp.newFolder("work"));
		// 服务 Quote 的逻辑带一个没有 Else 的 If
		work.edit("etc/DemoApp/DemoAla/Logic/Quote.xml", "\t\t</Computation>\n\t</Flow>",
				"\t\t</Computation>\n\t\t<If Name=\"Vip\" FlowDesc=\"VIP\">\n\t\t\t<Condition>QuoteReq.NAME == \"vip\"</Condition>\n"
						+ "\t\t\t<Computation Name=\"VipPrice\" FlowDesc=\"VIP\"><Expression>QuoteRsp.QUOTE = \"vip-quote\"</Expression></Computation>\n"
						+ "\t\t</If>\n\t</Flow>");
		// The property is set before the platform starts. The assertion shows SysDef.WORK_DIR
		// resolved to this copy with a trailing slash, so InitServlet loads the edited sample.
		System.setProperty("JAVAWORKDIR", work.dir.getPath());
		assertEquals(work.dir.getPath() + "/", SysDef.WORK_DIR);
		// The platform is initialised in the test thread, so its pools are loaded before the
		// console accepts any request.
		new InitServlet().init();

		server = ConsoleHttp.startConsole(work.webPort).getServer();
		console = "http://127.0.0.1:" + work.webPort + "/";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		StarringStartUp.shutdown();
	}

	/**
	 * Reads the body from the error stream when the status is 400 or above, because getInputStream
	 * throws there; getErrorStream can be null when there is no body, which yields an empty
	 * string.
	 */
	private static String read(HttpURLConnection conn) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			if (in != null) {
				in.transferTo(out);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Sends the body as UTF-8 with the given content type. The 20 second read timeout makes a hung
	 * action fail the test instead of blocking it.
	 */
	private static String post(String url, String type, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setReadTimeout(20000);
		conn.setRequestProperty("Content-Type", type);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return read(conn);
	}

	/** 向接入 DTA HttpIn 发服务请求 */
	private static JSONObject call(String svc, String json) throws IOException {
		return JSONObject.parseObject(post("http://127.0.0.1:" + work.httpPort + "/HttpServer/HttpIn/" + svc,
				"application/json", json));
	}

	/**
	 * With a=2 and b=3 the sample logic answers sum 5, and the refresh tests add to that (for
	 * example +100 gives 105). The quote check also shows that Calc's outbound call through
	 * HttpOut worked.
	 */
	private static int calc() throws IOException {
		JSONObject reply = call("Calc", "{\"a\":2,\"b\":3,\"name\":\"abc\"}");
		assertEquals(reply.toJSONString(), "quote-for-abc", reply.getString("quote"));
		return reply.getIntValue("sum");
	}

	/** 控制台 action(表单参数 kv)，返回 JSON 应答 */
	private static JSONObject action(String name, String... kv) throws IOException {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			form.append(form.length() == 0 ? "" : "&").append(kv[i]).append('=')
					.append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		return JSONObject.parseObject(post(console + name + ".action", "application/x-www-form-urlencoded",
				form.toString()));
	}

	/**
	 * The whole JSON is the failure message, so an error reply shows its response text.
	 */
	private static void assertSuccess(JSONObject json) {
		assertEquals(json.toJSONString(), "success", json.getString("status"));
	}

	private static String refresh(String from, String to) throws IOException {
		return refresh(new File(work.dir, "etc"), from, to);
	}

	/** 以目录 src(如工作目录 etc)的副本(其 Calc.xml 中 from 换成 to)、新版本号打成 file/RES_POOL/etc.tar(条目 etc/...)，刷新生效 */
	private static String refresh(File src, String from, String to) throws IOException {
		// Each refresh stages into its own new folder, so a later refresh never picks up files
		// left from an earlier one.
		File stage = tmp.newFolder();
		FileTool.copyFileToDir(stage.getPath(), new String[] { src.getPath() });
		File etc = new File(stage, "etc");
		// The copy keeps the source folder's name. Renaming it to etc gives the tar entries the
		// etc/ prefix even when the source is an exported etc_<digits> folder.
		new File(stage, src.getName()).renameTo(etc);
		// The counter is incremented before use, so the first refresh gets 02, the next 03, and so
		// on; each version is higher than the one before, and the padding keeps every string the
		// same length.
		String version = String.format("2026/12/%02d 10:00:00", ++day);
		File project = new File(etc, "Project.xml");
		String xml = new String(Files.readAllBytes(project.toPath()), StandardCharsets.UTF_8);
		// Only the first space-prefixed Version attribute in Project.xml is replaced.
		Files.write(project.toPath(), xml.replaceFirst(" Version=\"[^\"]*\"", " Version=\"" + version + "\"")
				.getBytes(StandardCharsets.UTF_8));
		// A null from only bumps the version. Re-loading an export and picking up a recompiled
		// bean class both need just that.
		if (from != null) {
			SampleWork.edit(new File(etc, "DemoApp/DemoAla/Logic/Calc.xml"), from, to);
		}
		File resPool = new File(work.dir, "file/RES_POOL");
		resPool.mkdirs();
		new TarCompress().compressFile(etc, new File(resPool, "etc.tar").getPath());
		// After the action, the current resource version must equal the stamped one, which shows
		// the new tar was the pool that took effect.
		assertSuccess(action("RefreshPoolAction_refreshOperBusPool"));
		assertEquals(version, PoolOperate.getCurrVerResPool().getResVersion());
		return version;
	}

	@Test
	public void refreshChangesTheReplyAndReturnPoolRestoresIt() throws Exception {
		assertEquals(5, calc());
		// Appending + 100 to the sum expression changes the reply from 2+3=5 to 105.
		refresh("CalcReq.A + CalcReq.B;", "CalcReq.A + CalcReq.B + 100;");
		// 新逻辑生效，并已替换工作目录 etc 下的文件
		assertEquals(105, calc());
		// Besides changing the reply, a refresh writes the new Calc.xml over the work directory's
		// etc copy.
		assertTrue(new String(Files.readAllBytes(new File(work.dir, "etc/DemoApp/DemoAla/Logic/Calc.xml").toPath()),
				StandardCharsets.UTF_8).contains("+ 100"));

		// returnPool goes back to the previous version, and the reply returns to 5.
		assertSuccess(action("RefreshPoolAction_returnPool"));
		assertEquals(5, calc());
	}

	@Test
	public void unknownVersionIsRefusedAndPlatformKeepsAnswering() throws Exception {
		// Both current versions are recorded so the test can show that the refused requests
		// changed neither of them.
		String res = PoolOperate.getCurrVerResPool().getResVersion();
		String parm = PoolOperate.getCurrVerParmPool().getParmVersion();
		// 版本号中的 '-' 代表空格
		assertEquals("error", action("ResPoolInfoManageAction_operationBusResInfo", "versionNo", "2099/01/01-10:00:00")
				.getString("status"));
		assertEquals("error", action("ResPoolInfoManageAction_operationParmResInfo", "versionNo", "2099/01/01-10:00:00")
				.getString("status"));
		assertEquals(res, PoolOperate.getCurrVerResPool().getResVersion());
		assertEquals(parm, PoolOperate.getCurrVerParmPool().getParmVersion());
		// calc asserts the quote itself, so this line checks that services still answer after both
		// refusals.
		calc();
	}

	@Test
	public void byNameStopAndStartReportSuccess() throws Exception {
		assertSuccess(action("MachineInfoManager_adapterStopByName", "dtaName", "HttpOut"));
		// Calc 外呼 HttpOut: 停止后得到错误应答
		JSONObject reply = call("Calc", "{\"a\":2,\"b\":3,\"name\":\"abc\"}");
		// With HttpOut stopped, Calc's outbound step fails and its reply has no quote key.
		assertFalse(reply.toJSONString(), reply.containsKey("quote"));
		assertSuccess(action("MachineInfoManager_adapterStartByName", "dtaName", "HttpOut"));
		calc();
	}

	@Test
	public void restartWithoutNodeSyncEntryStartsTheAdapterAgain() throws Exception {
		String mch = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		// Removing this machine's NodeSyncInfo entry makes the restart run without a node sync
		// entry.
		NodeSyncInfo node = RuntimePool.getInstance().getPlatAllInfo().getNodeInfoMap().remove(mch);
		try {
			assertSuccess(action("DtaHandleAction_restartDta", "dtaName", "HttpOut"));
			// After the restart, HttpOut's run state in the runtime pool must be DTA_RUN.
			assertEquals(DtaRunInfo.DTA_RUN, RuntimePool.getInstance().getDtaInfoHashMap().get("HttpOut").getDta_stat());
		} finally {
			// The entry is put back unless the restart already added one. HttpOut is also started
			// by name so later tests find it running even when the restart failed.
			RuntimePool.getInstance().getPlatAllInfo().getNodeInfoMap().putIfAbsent(mch, node);
			action("MachineInfoManager_adapterStartByName", "dtaName", "HttpOut");
		}
	}

	@Test
	public void formatToolBuildsTheServiceMessageFromDataXml() throws Exception {
		// The tool packs the data XML with HttpIn's CalcRspFmt format for service Calc. It returns
		// the packed message as a JSON string under formataction, with the lowercase keys sum and
		// quote.
		JSONObject json = action("DataElementFmtAction_execute", "name", "CalcRspFmt", "dtaName", "HttpIn",
				"svcName", "Calc", "xmlText", "<data><CalcRsp><SUM>7</SUM><QUOTE>q-7</QUOTE></CalcRsp></data>");
		JSONObject message = JSONObject.parseObject(json.getString("formataction"));
		assertEquals(7, message.getIntValue("sum"));
		assertEquals("q-7", message.getString("quote"));
	}

	@Test
	public void exportWritesLogicWithIfWithoutElse() throws Exception {
		String version = PoolOperate.getCurrVerResPool().getResVersion();
		// The export action takes the version with spaces written as '-'.
		assertSuccess(action("ResPoolInfoManageAction_resPoolExportXML", "versionNo", version.replace(' ', '-')));
		// The export folder name is the version with '/', ':' and spaces removed, so "v1/2 3:4"
		// would become etc_v1234.
		File logic = new File(work.dir, "VERSION/etc/etc_" + version.replaceAll("[/: ]", "")
				+ "/DemoApp/DemoAla/Logic/Quote.xml");
		String xml = new String(Files.readAllBytes(logic.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<If Name=\"Vip\""));
		assertFalse(xml, xml.contains("<Else"));
		// The platform still runs Quote's If: name vip gets the vip-quote set inside it.
		assertEquals("vip-quote", call("Quote", "{\"name\":\"vip\"}").getString("quote"));
	}

	@Test
	public void exportAfterRefreshLoadsBackWithTheSameReplies() throws Exception {
		// Calc 的逻辑加一个 Else 有两项(先加 1000 再减 1000)的 If
		String version = refresh("\t\t<ExtComm", "\t\t<If Name=\"Big\"><Condition>CalcReq.A > 100</Condition><Else>"
				+ "<Computation Name=\"Add\"><Expression>CalcRsp.SUM = CalcRsp.SUM + 1000</Expression></Computation>"
				+ "<Computation Name=\"Sub\"><Expression>CalcRsp.SUM = CalcRsp.SUM - 1000</Expression></Computation>"
				+ "</Else></If>\n\t\t<ExtComm");
		assertEquals(5, calc());
		// The export is taken from the version that contains the If with its two-item Else.
		assertSuccess(action("ResPoolInfoManageAction_resPoolExportXML", "versionNo", version.replace(' ', '-')));
		// 导出(含 Project.xml)即可刷新生效，应答不变
		refresh(new File(work.dir, "VERSION/etc/etc_" + version.replaceAll("[/: ]", "")), null, null);
		assertEquals(5, calc());
		// 换回导出前的文件(导出的 Spring 文件不含 HttpIn_comm)
		assertSuccess(action("RefreshPoolAction_returnPool"));
	}

	/** 把通讯类 demo.TagComm(在应答 JSON 前加 "by":tag)编译进工作目录 src */
	private static void compileTagComm(String tag) throws Exception {
		// Each compile uses a fresh source folder in the class's temporary folder.
		File srcDir = tmp.newFolder();
		File java = new File(srcDir, "TagComm.java");
		// The generated send turns a reply such as {"sum":5} into {"by":"v1","sum":5} and then
		// hands it to the superclass.
		Files.write(java.toPath(), ("package demo;\n"
				+ "public class TagComm extends com.seltaza.starring.dta.protocol.http.HttpServerComm {\n"
				+ "  public void send(String svc, byte[] b, int len) {\n"
				+ "    byte[] t = new String(b, 0, len, java.nio.charset.StandardCharsets.UTF_8)\n"
				+ "        .replaceFirst(\"^\\\\{\", \"{\\\"by\\\":\\\"" + tag + "\\\",\").getBytes(java.nio.charset.StandardCharsets.UTF_8);\n"
				+ "    super.send(svc, t, t.length);\n"
				+ "  }\n"
				+ "}\n").getBytes(StandardCharsets.UTF_8));
		// The compile uses the test classpath and writes demo/TagComm.class into the work
		// directory's src; a result of 0 means the compile succeeded.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-cp",
				System.getProperty("java.class.path"), "-d", new File(work.dir, "src").getPath(), java.getPath()));
	}

	/** 等类加载管理线程(每 3 秒扫描工作目录 src)发现类文件变动，换上新的加载器 */
	private static void awaitNewClassLoader(ClassLoader old) throws InterruptedException {
		// Polls up to 100 times at 100 ms, about 10 seconds, until the manager holds a different
		// loader; the assertion fails if it never changes.
		for (int i = 0; i < 100 && ClassLoaderManager.getClassLoader() == old; i++) {
			Thread.sleep(100);
		}
		assertNotEquals(old, ClassLoaderManager.getClassLoader());
	}

	@Test
	public void hotBeanClassAnswersWithItsNewBehaviourAfterRefresh() throws Exception {
		// The HttpIn Spring bean class is switched to demo.TagComm in the work directory's etc;
		// the next refresh copies that etc and so picks up the change.
		work.edit("etc/DemoApp/HttpIn/Spring.xml", "class=\"com.seltaza.starring.dta.protocol.http.HttpServerComm\"",
				"class=\"demo.TagComm\"");
		// The loader is captured before compiling so awaitNewClassLoader can see it being
		// replaced.
		ClassLoader loader = ClassLoaderManager.getClassLoader();
		compileTagComm("v1");
		awaitNewClassLoader(loader);
		// A refresh with no logic edit packs the edited Spring.xml, and HttpIn then answers
		// through TagComm.
		refresh(null, null);
		assertEquals("v1", call("Quote", "{\"name\":\"x\"}").getString("by"));

		loader = ClassLoaderManager.getClassLoader();
		compileTagComm("v2");
		File cls = new File(work.dir, "src/demo/TagComm.class");
		// Moves the v2 class file's timestamp 2 seconds forward so it differs from the v1 file's.
		cls.setLastModified(cls.lastModified() + 2000);
		awaitNewClassLoader(loader);
		// 重新编译后、刷新前仍是原来的类
		assertEquals("v1", call("Quote", "{\"name\":\"x\"}").getString("by"));
		refresh(null, null);
		// Only after the refresh does the reply carry v2.
		assertEquals("v2", call("Quote", "{\"name\":\"x\"}").getString("by"));
	}

	/** 本机 HttpIn 参数中的实例优先级配置 */
	private static PrioMch httpInPrio() {
		String mch = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		// The lookup goes through the current parameter pool, keyed by the local machine name.
		return PoolOperate.getCurrVerParmPool().getEsadmin().getDtaParm("HttpIn").getPrioMch(mch);
	}

	@Test
	public void instLevelIsKeptInTheParameterPoolAndItsExport() throws Exception {
		String mch = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		try {
			// 示例 HttpIn 没有 PrioTab: 第一次设置新建本机的优先级配置
			assertSuccess(action("DtaHandleAction_setInstLevel", "dtaName", "HttpIn", "instId", "1", "level", "2"));
			// getInstNo2 holds the instance ids at level 2, so setting instance 1 to level 2 gives
			// [1].
			assertEquals("[1]", Arrays.toString(httpInPrio().getInstNo2()));
			// 设为已有的级别，实例在该级别仍只有一次
			assertSuccess(action("DtaHandleAction_setInstLevel", "dtaName", "HttpIn", "instId", "1", "level", "2"));
			assertEquals("[1]", Arrays.toString(httpInPrio().getInstNo2()));
			// 已有配置时的设置也记入参数池
			assertSuccess(action("DtaHandleAction_setInstLevel", "dtaName", "HttpIn", "instId", "2", "level", "3"));
			assertEquals("[2]", Arrays.toString(httpInPrio().getInstNo3()));
			// Instance 2 is now at level 3 and must not also appear at level 1.
			assertFalse(Arrays.asList(httpInPrio().getInstNo1()).contains("2"));

			// 导出参数资源池: 没有实例的级别写成空表，配置带本机名
			String version = PoolOperate.getCurrVerParmPool().getParmVersion();
			assertSuccess(action("ResPoolInfoManageAction_parmPoolExportXML", "versionNo", version.replace(' ', '-')));
			// The parameter export folder strips every non-digit from the version, unlike the
			// resource export, which strips only '/', ':' and spaces.
			String xml = new String(Files.readAllBytes(new File(work.dir, "VERSION/etc/etc_"
					+ version.replaceAll("\\D", "") + "/ESAdmin.xml").toPath()), StandardCharsets.UTF_8);
			assertTrue(xml, xml.contains("<PrioMch MchName=\"" + mch + "\""));
		} finally {
			// All instances are put back to level 1 and this machine's PrioMch is removed, so
			// later tests see HttpIn without the configuration created here.
			action("DtaHandleAction_setInstLevel", "dtaName", "HttpIn", "instId", "1", "level", "1");
			action("DtaHandleAction_setInstLevel", "dtaName", "HttpIn", "instId", "2", "level", "1");
			PoolOperate.getCurrVerParmPool().getEsadmin().getDtaParm("HttpIn").getPrioMchMap().remove(mch);
		}
	}

	/** 在本线程直接执行控制台 action(参数 kv)；先清掉启动(InitServlet 在本线程)留下的依赖资源版本，使其按当前版本取资源 */
	private static ConsoleHttp direct(String... kv) {
		GVarContainer.clearVar();
		// ConsoleHttp.params turns the pairs into request parameters, and actions constructed
		// after bind read them.
		return new ConsoleHttp(ConsoleHttp.params(kv), null).bind();
	}

	@Test
	public void menuOfAnAppWithoutAlaNamesTheAppInItsTaskChild() throws Exception {
		App demo = null;
		// DemoApp is found by its name among the pool's values, not by map key.
		for (App app : PoolOperate.getCurrVerResPool().getAppHashMap().values()) {
			if ("DemoApp".equals(app.getName())) {
				demo = app;
			}
		}
		// DemoApp 只剩 DTA HttpIn、HttpOut
		ALA ala = demo.getAlaMap().remove("DemoAla");
		try {
			direct();
			PlatformManageAction action = new PlatformManageAction();
			// The action is constructed after direct, so it reads the parameters bound there.
			assertEquals("success", action.execute());
			ParentMenu busi = null;
			for (Object menu : (List<?>) action.getRetMap().get(BaseAction.DATA)) {
				// The business menu is the top-level entry whose text starts with BUSI[.
				if (((ParentMenu) menu).getText().startsWith("BUSI[")) {
					busi = (ParentMenu) menu;
				}
			}
			// With no ALA left, the first child's id names the machine, DemoApp and the project,
			// in the form taskinbusi:on:<mch>:DemoApp:<project>.
			assertEquals("taskinbusi:on:" + RuntimePool.getInstance().getMchParm().getMchName() + ":DemoApp:"
					+ PoolOperate.getProject().getName(), busi.getChildren().get(0).getId());
		} finally {
			// DemoAla is put back so later tests find DemoApp complete.
			demo.getAlaMap().put("DemoAla", ala);
		}
	}

	@Test
	public void svcFmtOfAnUnknownDtaAnswersAnErrorNamingIt() throws Exception {
		direct("dtaName", "NoSuch", "svcName", "Calc");
		ResShowAction action = new ResShowAction();
		assertEquals("error", action.querySvcFmt());
		assertTrue(action.getErrMap().toString(), action.getErrMap().get(BaseAction.RESPONSE).contains("NoSuch"));
	}

	@Test
	public void oneAdapterNotInThePoolAnswersAnErrorNamingIt() throws Exception {
		// Both kinds of adapter lookup are tried. Each pass rebinds through direct before building
		// a new action.
		for (String belong : new String[] { "DTA", "ALA" }) {
			direct();
			ResShowAction action = new ResShowAction();
			action.setBelong(belong);
			action.setAdaptName("NoSuch");
			assertEquals("error", action.queryOneAdapter());
			assertTrue(action.getErrMap().toString(), action.getErrMap().get(BaseAction.RESPONSE).contains("NoSuch"));
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void svcFmtOfAnUnknownServiceAnswersAnErrorNamingIt() throws Exception {
		// The DTA exists but the service does not, and the error must name the service.
		direct("dtaName", "HttpIn", "svcName", "NoSvc");
		ResShowAction action = new ResShowAction();
		assertEquals("error", action.querySvcFmt());
		assertTrue(action.getErrMap().toString(), action.getErrMap().get(BaseAction.RESPONSE).contains("NoSvc"));
		// 还没有服务的接出(DESTINATION) DTA
		DTA dta = new DTA();
		// The DTA is added to the live DTA pool as a destination with an empty service map and is
		// removed in finally.
		dta.getDtaParm().setConsType(SystemParameter.DTAPARM_CONSTYPE_DES);
		Map<String, DTA> dtas = (Map<String, DTA>) PoolOperate.getResPool(PoolOperate.DTA);
		dtas.put("NoSvcDta", dta);
		try {
			direct("dtaName", "NoSvcDta", "svcName", "NoSvc");
			action = new ResShowAction();
			assertEquals("error", action.querySvcFmt());
			assertTrue(action.getErrMap().toString(), action.getErrMap().get(BaseAction.RESPONSE).contains("NoSvc"));
		} finally {
			dtas.remove("NoSvcDta");
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void svcFmtOfAnOutpointServiceWithoutOutServiceShowsItsElements() throws Exception {
		// 接出(OUTPOINT) DTA 的服务 Calc 没有 OutService 配置(运行时即不过滤)
		DTA dta = new DTA();
		// An outpoint DTA whose service Calc has only iElem and oElem set.
		dta.getDtaParm().setConsType(SystemParameter.DTAPARM_CONSTYPE_OUTPOINT);
		Service svc = new Service();
		svc.setExtCode("Calc");
		svc.setiElem("CalcReq");
		svc.setoElem("CalcRsp");
		dta.getSrvHashMap().put("Calc", svc);
		// Parameters are bound before the DTA is added to the pool; querySvcFmt reads the pool
		// only when it runs.
		direct("dtaName", "OutPoint", "svcName", "Calc");
		Map<String, DTA> dtas = (Map<String, DTA>) PoolOperate.getResPool(PoolOperate.DTA);
		dtas.put("OutPoint", dta);
		try {
			ResShowAction action = new ResShowAction();
			assertEquals(action.getErrMap().toString(), "success", action.querySvcFmt());
			// The shown data includes the CalcRsp element even without OutService filtering.
			assertTrue(action.getRetMap().toString(), action.getRetMap().get(BaseAction.DATA).toString().contains("CalcRsp"));
		} finally {
			dtas.remove("OutPoint");
		}
	}
}
