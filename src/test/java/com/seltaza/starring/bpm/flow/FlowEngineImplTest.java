/*
 * Loads a data dictionary and data elements from test resources into a resource pool, registers
 * ALA_T, and sets up a parameter pool with logging off. Both pools sit under one version key. It
 * also wires a two-thread executor and a Spring context holding asyExprServImpl for asynchronous
 * expressions. Before each test a data pool id is requested and DtaInfo is pointed at that version
 * and pool. A fresh FlowEngineImpl gets only the Computation module, and tests add other modules
 * before running parts built with FlowParam.getInstance. Results are read back from the data pool
 * by path, and cleanup reverses the setup.
 */
package com.seltaza.starring.bpm.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltaza.starring.bpm.exprserv.AsyExprServImpl;
import com.seltaza.starring.bpm.exprserv.ExprServManger;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.respool.xml.DataDictXML;
import com.seltaza.starring.respool.xml.DataElementXML;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.LogParam;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.flow.CasePart;
import com.seltaza.starring.struct.flow.CatchPart;
import com.seltaza.starring.struct.flow.CmdPart;
import com.seltaza.starring.struct.flow.ComputationPart;
import com.seltaza.starring.struct.flow.DefaultPart;
import com.seltaza.starring.struct.flow.EventKeyPart;
import com.seltaza.starring.struct.flow.EventPart;
import com.seltaza.starring.struct.flow.FlowParam;
import com.seltaza.starring.struct.flow.Part;
import com.seltaza.starring.struct.flow.RepeatUntilPart;
import com.seltaza.starring.struct.flow.SwitchPart;
import com.seltaza.starring.struct.flow.WhilePart;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.util.SpringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 流程引擎执行服务逻辑: 计算部件按顺序执行、失败部件的错误处理与Catch部件、异步表达式部件(等待计算完成，共用/不共用数据池)、命令部件、字节数组型Switch。
 * 数据元素 __PLAT_FLOW、__GDTA_FORMAT、TXN 由 test resources 的 bpm/DataDict.xml、bpm/DataElement.xml 装入资源池。
 */
public class FlowEngineImplTest {

	/**
	 * One version key names both the resource and the parameter pool, and newRequest sets
	 * DtaInfo's deploy and parameter versions to it.
	 */
	private static final String VERSION = "2026/12/01 10:00:02";
	private static final String ALA_NAME = "ALA_T";

	private static ThreadPoolTaskExecutor executor;
	private static GenericApplicationContext ctx;

	private FlowEngineImpl engine;
	private SvcLogic svcLogic;
	private String tpid;
	private DtaInfo dtaInfo;

	@BeforeClass
	public static void loadPools() throws Exception {
		ResPool pool = new ResPool();
		// init is called before LoadDataToResPool for both the dictionary and the element loaders.
		DataDictXML dict = new DataDictXML(resource("/bpm/DataDict.xml"), "", pool);
		dict.init();
		dict.LoadDataToResPool();
		DataElementXML elem = new DataElementXML(resource("/bpm/DataElement.xml"), "", pool);
		elem.init();
		elem.LoadDataToResPool();
		ALA ala = new ALA("APP_T");
		// ALA_T is the name used for the data pool request and the DTA name, and
		// __PLAT_FLOW.__ALA_NAME is checked against it.
		ala.getAlaParam().setTimeOut(10);
		pool.getAlaHashMap().put(ALA_NAME, ala);
		PoolManager.getInstance().getResPoolMap().put(VERSION, pool);
		// 参数池: 日志关闭
		LogParam logParam = new LogParam();
		logParam.setDbgTyp(SystemParameter.DBGTYP_NO);
		ESAdmin esAdmin = new ESAdmin();
		esAdmin.setLogParam(logParam);
		ParmPool parmPool = new ParmPool();
		parmPool.setEsadmin(esAdmin);
		PoolManager.getInstance().getParmPoolMap().put(VERSION, parmPool);

		// 异步表达式服务: 线程池与 Spring bean asyExprServImpl
		executor = new ThreadPoolTaskExecutor();
		executor.setCorePoolSize(2);
		executor.initialize();
		ExprServManger.getInstance().setExprExecutor(executor);
		ctx = new GenericApplicationContext();
		ctx.getBeanFactory().registerSingleton("asyExprServImpl", new AsyExprServImpl());
		ctx.refresh();
		SpringUtil.setContext(ctx);
	}

	@AfterClass
	public static void cleanUp() {
		// Shuts down the executor and clears the references to it and to the Spring context so
		// that later tests do not reuse them.
		executor.shutdown();
		ExprServManger.getInstance().setExprExecutor(null);
		SpringUtil.setContext(null);
		ctx.close();
		PoolManager.getInstance().getResPoolMap().remove(VERSION);
		PoolManager.getInstance().getParmPoolMap().remove(VERSION);
		GVarContainer.clearVar();
	}

	private static String resource(String name) throws Exception {
		return new File(FlowEngineImplTest.class.getResource(name).toURI()).getPath();
	}

	@Before
	public void newRequest() {
		// DtaInfo is reconfigured for each test, with input and output both using element TXN.
		dtaInfo = DtaInfo.getInstance();
		dtaInfo.setDepVersion(VERSION);
		dtaInfo.setParVersion(VERSION);
		// The pool id is returned in release. All values the tests check live under this id.
		tpid = DataPoolManager.requestEpId(DataPoolManager.THPOOLTYPE, ALA_NAME);
		dtaInfo.setDtaName(ALA_NAME);
		dtaInfo.setSvcName("SVC_T");
		dtaInfo.setSeqNo("1");
		dtaInfo.setTpId(tpid);
		dtaInfo.setInElemName("TXN");
		dtaInfo.setOutElemName("TXN");
		dtaInfo.setDrqInfo(new DrqMsgInfo());

		engine = new FlowEngineImpl();
		// Only Computation is registered here. A part of another type needs its module added
		// first, and CMD fails with 15018 without one.
		Map<String, IModule> moduleMap = new HashMap<String, IModule>();
		moduleMap.put("Computation", new ComputationModule());
		engine.setModuleMap(moduleMap);
		svcLogic = new SvcLogic();
	}

	@After
	public void release() {
		DataPoolManager.restoreEpId(tpid);
	}

	private static ComputationPart computation(String name, String expr) {
		// getInstance returns a part for the given kind, and its type is still set on it
		// explicitly.
		ComputationPart part = (ComputationPart) FlowParam.getInstance(FlowParam.COMPUTATION);
		part.setType(FlowParam.COMPUTATION);
		part.setName(name);
		part.setExpression(expr);
		return part;
	}

	private void run(Part... parts) {
		FlowParam flowParam = new FlowParam();
		ArrayList<Part> list = new ArrayList<Part>();
		for (Part p : parts) {
			list.add(p);
		}
		flowParam.setItemList(list);
		run(flowParam);
	}

	private void run(FlowParam flowParam) {
		// Runs the flow on this test's data pool with index 0 and no extra argument.
		engine.process(tpid, 0, flowParam, null, svcLogic);
	}

	private Object value(String path) {
		// Reads a value from the test's data pool at index 0.
		return EPOper.get(tpid, path, 0);
	}

	/** 计算部件按顺序执行，后置表达式在部件成功后执行，流程结束时错误码为"0"。 */
	@Test
	public void computationPartsRunInOrder() {
		ComputationPart second = computation("P2", "TXN.AMT += 20");
		second.setEvtSuccessAfter("TXN.NAME = \"done\"");
		run(computation("P1", "TXN.AMT = 100"), second);

		// 100 is set first, then 20 is added, giving 120. The success-after expression sets NAME.
		assertEquals(120, value("TXN.AMT"));
		assertEquals("done", value("TXN.NAME"));
		assertEquals("0", value("__PLAT_FLOW.__ERR_CODE"));
		assertEquals(ALA_NAME, value("__PLAT_FLOW.__ALA_NAME"));
	}

	/** 失败部件只有在失败后置表达式把错误码置为SUCCESS时才被跳过，否则执行Catch部件后抛出。 */
	@Test
	public void failedPartIsSwallowedOnlyWhenMarkedSuccess() {
		// The expression "1 +" is incomplete, so the part fails.
		ComputationPart bad = computation("BAD", "1 +");
		bad.setEvtFailedAfter("__PLAT_FLOW.__ERR_CODE = \"SUCCESS\"");
		run(bad, computation("P2", "TXN.AMT = 5"));
		assertEquals(5, value("TXN.AMT"));

		FlowParam flowParam = new FlowParam();
		ArrayList<Part> list = new ArrayList<Part>();
		list.add(computation("BAD", "1 +"));
		list.add(computation("NEVER", "TXN.AMT = 9"));
		flowParam.setItemList(list);
		CatchPart catchPart = (CatchPart) FlowParam.getInstance(FlowParam.CATCH);
		catchPart.setType(FlowParam.CATCH);
		catchPart.setName("CATCH");
		ArrayList<Part> catchList = new ArrayList<Part>();
		catchList.add(computation("C1", "TXN.NAME = __PLAT_FLOW.__ERR_CODE"));
		catchPart.setItemList(catchList);
		flowParam.setCatchPart(catchPart);
		try {
			run(flowParam);
			fail("failure swallowed");
		} catch (BaseException e) {
			// The thrown code and the code the catch part copies into TXN.NAME are both 10200.
			assertEquals("10200", e.getErrorCode());
		}
		// AMT is still 5 from the first run on the same data pool, which shows NEVER did not run
		// after BAD failed.
		assertEquals(5, value("TXN.AMT"));
		assertEquals("10200", value("TXN.NAME"));
	}

	/** 没有注册模块的部件类型报15018。 */
	@Test
	public void partWithoutModuleFails() {
		Part part = FlowParam.getInstance(FlowParam.CMD);
		part.setType(FlowParam.CMD);
		part.setName("CMD1");
		try {
			run(part);
			fail("unregistered part ran");
		} catch (BaseException e) {
			assertEquals("15018", e.getErrorCode());
		}
	}

	/**
	 * 异步计算部件交给异步表达式服务: 流程在结束前等待计算完成；共用数据池的结果写回交易数据，不共用的只写在副本上。
	 */
	@Test
	public void asyncExpressionsAreAwaited() {
		// slow sleeps 300 ms, so a value of 7 here shows the flow waited for the shared result.
		ComputationPart shared = computation("A1", "TXN.AMT = " + getClass().getName() + ".slow(7)");
		shared.setAsyExpr(true);
		shared.setShareData(true);
		ComputationPart copy = computation("A2", "TXN.NAME = \"copy\"");
		copy.setAsyExpr(true);
		copy.setShareData(false);
		run(shared, copy);

		assertEquals(7, value("TXN.AMT"));
		// The unshared part wrote only to a copy, so TXN.NAME stays unset.
		assertNull(value("TXN.NAME"));
		// Two marks are held in __AEXPR_COUNT, one for each asynchronous part, and none equals
		// "1". The executor's thread info is empty afterwards.
		ArrayList<Object> marks = EPOper.getCompSDO(tpid, "__PLAT_FLOW").get("__AEXPR_COUNT").get();
		assertEquals(2, marks.size());
		assertFalse(marks.contains("1"));
		assertTrue(ExprServManger.getInstance().getThreadInfo().isEmpty());
	}

	/** 事件部件的条件值没有对应的事件键时跳过事件，流程继续。 */
	@Test
	public void eventWithoutMatchingKeyIsSkipped() {
		engine.getModuleMap().put("Event", new EventModule());
		EventKeyPart key = new EventKeyPart();
		key.setEnventValue("TXN.NAME = \"one\"");
		Map<Object, EventKeyPart> keys = new HashMap<Object, EventKeyPart>();
		keys.put("1", key);
		EventPart event = (EventPart) FlowParam.getInstance(FlowParam.EVENT);
		event.setType(FlowParam.EVENT);
		event.setName("E1");
		// Condition "2" matches no key in the map, which holds only "1", so the event is skipped.
		event.setCondition("2");
		event.setEventKeyList(keys);
		run(event, computation("P2", "TXN.AMT = 5"));

		assertEquals(5, value("TXN.AMT"));
		assertNull(value("TXN.NAME"));
	}

	/** 内层循环(While、RepeatUntil)结束后，外层循环体读到的 __FLOW_POS 仍是外层的循环次数。 */
	@Test
	public void nestedLoopKeepsOuterPosition() {
		WhileModule whileModule = new WhileModule();
		whileModule.setFlowEngine(engine);
		RepeatUntilModule repeatModule = new RepeatUntilModule();
		repeatModule.setFlowEngine(engine);
		engine.getModuleMap().put("While", whileModule);
		engine.getModuleMap().put("RepeatUntil", repeatModule);
		// Trace: AMT 0; outer pass 0: inner 0→1, M1 appends 0, repeat 1→2, M2 appends 0 and
		// 2+8=10; pass 1: inner 10→11, M1 appends 1, repeat 11→12, M2 appends 1 and 12+8=20, outer
		// ends. NAME becomes "0011".
		String mark = "TXN[0].NAME = TXN[0].NAME + __PLAT_FLOW[0].__FLOW_POS";
		WhilePart inner = (WhilePart) FlowParam.getInstance(FlowParam.WHILE);
		inner.setType(FlowParam.WHILE);
		inner.setCondition("TXN[0].AMT % 10 == 0");
		inner.setItemList(new ArrayList<Part>(Arrays.asList(computation("I1", "TXN[0].AMT += 1"))));
		RepeatUntilPart repeat = (RepeatUntilPart) FlowParam.getInstance(FlowParam.REPEATUNTIL);
		repeat.setType(FlowParam.REPEATUNTIL);
		repeat.setCondition("false");
		repeat.setItemList(new ArrayList<Part>(Arrays.asList(computation("R1", "TXN[0].AMT += 1"))));
		WhilePart outer = (WhilePart) FlowParam.getInstance(FlowParam.WHILE);
		outer.setType(FlowParam.WHILE);
		outer.setCondition("TXN[0].AMT < 20");
		outer.setItemList(new ArrayList<Part>(Arrays.asList(inner, computation("M1", mark), repeat,
				computation("M2", mark + "; TXN[0].AMT += 8"))));
		run(computation("P0", "TXN[0].AMT = 0; TXN[0].NAME = \"\""), outer);

		assertEquals("0011", value("TXN.NAME"));
	}

	/** 命令部件: 只写大量正确输出的命令照常结束；没有错误输出、退出码非0的命令报15014。 */
	@Test(timeout = 60000)
	public void cmdPartEndsAndFailsByExitValue() {
		// timeout 时本方法在另一线程执行，交易信息随之放入
		GVarContainer.setVar("Dta_Run_Info", dtaInfo);
		engine.getModuleMap().put("Cmd", new CmdModule());
		// seq writes 200000 lines, far more output than a short command. The part must still end
		// and let P2 run within the test timeout.
		run(cmd("C1", "seq 1 200000"), computation("P2", "TXN.AMT = 5"));
		assertEquals(5, value("TXN.AMT"));

		try {
			// exit 3 writes no error output and fails by its exit value alone.
			run(cmd("C2", "exit 3"));
			fail("failed command passed");
		} catch (BaseException e) {
			assertEquals("15014", e.getErrorCode());
		}
	}

	/** 字节数组型Switch: 条件值与某个Case的Key内容相同即执行该Case。 */
	@Test
	public void bytesSwitchMatchesCaseByContent() {
		SwitchModule switchModule = new SwitchModule();
		switchModule.setFlowEngine(engine);
		engine.getModuleMap().put("Switch", switchModule);
		CasePart casePart = new CasePart();
		casePart.setItemList(new ArrayList<Part>(Arrays.asList(computation("K1", "TXN.NAME = \"case\""))));
		DefaultPart defaultPart = new DefaultPart();
		defaultPart.setItemList(new ArrayList<Part>(Arrays.asList(computation("D1", "TXN.NAME = \"default\""))));
		Map<Object, CasePart> cases = new HashMap<Object, CasePart>();
		// A byte[] key matches by identity in a HashMap, and bytes("B") returns a new array, so
		// this case is reached only through content comparison.
		cases.put("B".getBytes(), casePart);
		SwitchPart switchPart = (SwitchPart) FlowParam.getInstance(FlowParam.SWITCH);
		switchPart.setType(FlowParam.SWITCH);
		switchPart.setName("S1");
		switchPart.setReturnType(SwitchPart.BYTES);
		// The condition calls the static bytes method below by its class name.
		switchPart.setCondition(getClass().getName() + ".bytes(\"B\")");
		switchPart.setCaseList(cases);
		switchPart.setDefaultPart(defaultPart);
		run(switchPart);

		assertEquals("case", value("TXN.NAME"));
	}

	/** 字节数组型Switch条件调用的方法 */
	public static byte[] bytes(String value) {
		return value.getBytes();
	}

	private static CmdPart cmd(String name, String cmdName) {
		CmdPart part = (CmdPart) FlowParam.getInstance(FlowParam.CMD);
		part.setType(FlowParam.CMD);
		part.setName(name);
		part.setCmdName(cmdName);
		return part;
	}

	/** 异步表达式调用的慢方法 */
	public static int slow(int value) throws InterruptedException {
		// The 300 ms delay keeps the asynchronous computation running while the flow reaches its
		// end.
		Thread.sleep(300);
		return value;
	}
}
