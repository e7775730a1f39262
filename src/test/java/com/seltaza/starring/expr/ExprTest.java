/*
 * Loads a parameter pool and a resource pool under the private version, takes one data pool id
 * shared by all tests, and evaluates through calc, which passes that id and index 0 to Expr.calc.
 * useTestVersions runs at class setup and again before each test so that the thread running each
 * test reads the test version through DtaInfo. Values written into the pool, such as TXN.AMT and
 * TXN.NAME, persist across tests, so a test that reads one sets it first.
 */
package com.seltaza.starring.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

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

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 表达式计算(Expr.calc → ExprY):运算优先级、字符串连接、比较与逻辑、内置函数、数据池变量读写、语法错误。
 * 数据池元素 TXN(AMT 整数, NAME 字符串)由 test resources 的 expr/DataDict.xml、expr/DataElement.xml 装入资源池,
 * 日志参数取自 expr/ESAdmin.xml;两个池以版本 EXPR_TEST 登记,本线程经 DtaInfo 使用该版本,不改动当前版本。
 */
public class ExprTest {

	private static final String VERSION = "EXPR_TEST";

	private static String epId;

	@BeforeClass
	public static void loadPools() throws Exception {
		ParmPool parm = new ParmPool();
		LoadESAdminXML esAdmin = new LoadESAdminXML(resource("/expr/ESAdmin.xml"), parm);
		esAdmin.init();
		esAdmin.putToParmPool();
		// Registered only under VERSION in the map, so the current version is left untouched.
		PoolManager.getInstance().getParmPoolMap().put(VERSION, parm);

		ResPool pool = new ResPool();
		DataDictXML dict = new DataDictXML(resource("/expr/DataDict.xml"), "", pool);
		dict.init();
		dict.LoadDataToResPool();
		DataElementXML elem = new DataElementXML(resource("/expr/DataElement.xml"), "", pool);
		elem.init();
		elem.LoadDataToResPool();
		PoolManager.getInstance().getResPoolMap().put(VERSION, pool);
		useTestVersions();
		// Requested after useTestVersions, so this thread already points at VERSION when the pool
		// id is created.
		epId = DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, "EXPR_TEST");
	}

	@Before
	public void setUp() {
		useTestVersions();
	}

	private static void useTestVersions() {
		// 本线程使用测试资源版本
		DtaInfo.getInstance().setParVersion(VERSION);
		DtaInfo.getInstance().setDepVersion(VERSION);
	}

	private static String resource(String name) throws Exception {
		return new File(ExprTest.class.getResource(name).toURI()).getPath();
	}

	private static Object calc(String expr) {
		return Expr.calc(expr, epId, 0);
	}

	@Test
	public void precedenceAndParentheses() {
		assertEquals(14, calc("2+3*4"));
		assertEquals(20, calc("(2+3)*4"));
		// Subtraction is left-associative: (10-4)-3 = 3.
		assertEquals(3, calc("10-4-3"));
		// 7%4 = 3, and unary minus applies to 2, giving 3 + -2 = 1.
		assertEquals(1, calc("7%4+-2"));
		// An int combined with a double yields a double: 1.5*5 = 7.5.
		assertEquals(7.5, calc("1.5*(4+1)"));
		// 9999999999 exceeds the int range, so the sum is the Long 10000000000.
		assertEquals(10000000000L, calc("9999999999+1"));
	}

	@Test
	public void stringConcatenation() {
		assertEquals("abcd", calc("\"ab\"+\"cd\""));
		// 3*4 is computed first and then joined to the string, giving n=12.
		assertEquals("n=12", calc("\"n=\"+3*4"));
	}

	@Test
	public void comparisonAndLogic() {
		assertEquals(true, calc("3>2 && 2>=2"));
		assertEquals(false, calc("1==2 || !(1<2)"));
		assertEquals(true, calc("\"abc\"<\"abd\" && \"x\"!=\"y\""));
		// null compares unequal to a number instead of raising an error.
		assertEquals(true, calc("null != 5"));
		assertEquals(false, calc("5 == null"));
		// 左边已定结果时右边(未定义的变量)不计算
		assertEquals(true, calc("1<2 || NO_SUCH.ITEM"));
	}

	@Test
	public void funmapFunctions() {
		assertEquals("HELLO", calc("UPPER(\"hel\"+\"lo\")"));
		assertEquals(5, calc("ABS(2-7)"));
	}

	@Test
	public void longMeetsDoubleWithoutFloatRounding() {
		// 16777217 is 2^24+1, which a float cannot hold exactly, so the exact 16777217.5 shows
		// that the long was widened straight to double.
		assertEquals(16777217.5, calc("16777217+0.5"));
	}

	/** 表达式中调用的函数,在其中再算一个带引号的字符串 */
	public static String inner() {
		// Runs while an outer calc on the same thread is still evaluating, so the outer
		// expression's state must survive this nested evaluation.
		return (String) calc("\"in\"");
	}

	@Test
	public void nestedCalcKeepsOuterVariables() {
		EPOper.put(epId, "TXN.NAME", 0, "Li");
		// An expression may call a public static method by its fully qualified class name.
		assertEquals("inLi", calc("com.seltaza.starring.expr.ExprTest.inner() + TXN.NAME"));
	}

	@Test
	public void variableWrittenAndReadThroughDataPool() {
		assertEquals(100, calc("TXN.AMT = 100"));
		assertEquals(120, calc("TXN.AMT += 20"));
		// Postfix ++ yields the old value 120 and stores 121.
		assertEquals(120, calc("TXN.AMT++"));
		assertEquals(121, EPOper.get(epId, "TXN.AMT", 0));
		// Prefix -- stores 120 and yields it.
		assertEquals(120, calc("--TXN.AMT"));

		EPOper.put(epId, "TXN.NAME", 0, "Li");
		assertEquals("Li Lei", calc("TXN.NAME + \" Lei\""));
		// 第一级下标:写入第二条TXN,不影响第一条
		calc("TXN[1].AMT = TXN.AMT * 2");
		// Index 1 in EPOper.get matches [1] in the expression: 120*2 = 240.
		assertEquals(240, EPOper.get(epId, "TXN.AMT", 1));
		assertEquals(120, calc("TXN[0].AMT"));
	}

	@Test
	public void badExpressionGivesBaseException() {
		// Each case must fail with 10200: a dangling operator, an unclosed parenthesis, assignment
		// to a literal, an unclosed string, an empty path segment, and a number compared with a
		// boolean.
		String[] bad = { "1 +", "(1+2", "3 = 4", "\"open", "TXN..AMT", "1 == true" };
		for (String expr : bad) {
			try {
				calc(expr);
				fail(expr + " accepted");
			} catch (BaseException e) {
				assertEquals(expr, "10200", e.getErrorCode());
			}
		}
	}
}
