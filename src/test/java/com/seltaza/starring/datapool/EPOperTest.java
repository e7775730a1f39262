/*
 * Tests path-based reads and writes on the public data area through EPOper. loadPools registers a
 * parameter pool and a resource pool (data dictionary and data elements) under one version, makes
 * that version current, points DtaInfo at it, and requests a shared data area for element set
 * EP_TEST. setUp points DtaInfo at the test version again before each test. Tests that need a
 * clean area request their own id and return it with restoreEpId; the others use the shared epId.
 */
package com.seltaza.starring.datapool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.seltaza.starring.datapool.util.DynamicCreateClass;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.xml.DataDictXML;
import com.seltaza.starring.respool.xml.DataElementXML;
import com.seltaza.starring.respool.xml.LoadESAdminXML;
import com.seltaza.starring.struct.dta.DtaInfo;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 公共数据区按名称路径存取:名称中的下标优先于下标参数;放置的值按数据字典类型转换,不能转换时为10121;
 * 按数据元素动态生成的类把公共数据区的数据转为对象(epToObject)。
 * 数据元素 TXN(AMT 整数, NAME 字符串)取自 test resources 的 datapool/*.xml,以版本 EP_TEST 登记。
 */
public class EPOperTest {

	/**
	 * Both pools are registered under this date-time string.
	 */
	private static final String VERSION = "2026/12/01 10:00:01";

	/**
	 * Shared data area for the tests that do not request their own.
	 */
	private static String epId;

	@BeforeClass
	public static void loadPools() throws Exception {
		ParmPool parm = new ParmPool();
		LoadESAdminXML esAdmin = new LoadESAdminXML(resource("/datapool/ESAdmin.xml"), parm);
		esAdmin.init();
		// init parses the file and putToParmPool then fills the pool, so the two calls are made in
		// that order; the data dictionary and element loaders do the same.
		esAdmin.putToParmPool();
		PoolManager.getInstance().getParmPoolMap().put(VERSION, parm);
		// epToJSON 按当前参数版本取脱敏开关
		PoolManager.getInstance().setCurrParmVersion(VERSION);

		ResPool pool = new ResPool();
		DataDictXML dict = new DataDictXML(resource("/datapool/DataDict.xml"), "", pool);
		dict.init();
		dict.LoadDataToResPool();
		DataElementXML elem = new DataElementXML(resource("/datapool/DataElement.xml"), "", pool);
		elem.init();
		elem.LoadDataToResPool();
		PoolManager.getInstance().getResPoolMap().put(VERSION, pool);
		useTestVersions();
		epId = DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, "EP_TEST");
	}

	@Before
	public void setUp() {
		useTestVersions();
	}

	/**
	 * Points DtaInfo's parameter and resource versions at the pools registered under VERSION.
	 */
	private static void useTestVersions() {
		DtaInfo.getInstance().setParVersion(VERSION);
		DtaInfo.getInstance().setDepVersion(VERSION);
	}

	private static String resource(String name) throws Exception {
		// The XML loaders take file paths, so the classpath resource is turned into one; this
		// works only while the resource is a plain file, not a jar entry.
		return new File(EPOperTest.class.getResource(name).toURI()).getPath();
	}

	@Test
	public void indexInNameOverridesSuffix() {
		// The index 1 in the name wins over the index argument 0, so the value goes to row 1 and
		// the element has rows 0 and 1.
		EPOper.put(epId, "TXN[1].AMT", 0, 9);
		assertEquals(9, EPOper.get(epId, "TXN.AMT", 1));
		// Row 0 exists but its AMT was never set, so it reads null.
		assertNull(EPOper.get(epId, "TXN.AMT", 0));
		assertEquals(2, EPOper.getSuffixNo(epId, "TXN"));
	}

	@Test
	public void valueIsConvertedToDictionaryType() {
		// The string "12" is converted to the dictionary's integer type, so get returns the
		// Integer 12.
		EPOper.put(epId, "TXN.AMT", 0, "12");
		assertEquals(12, EPOper.get(epId, "TXN.AMT", 0));
		try {
			EPOper.put(epId, "TXN.AMT", 0, "twelve");
			fail("text accepted for an int item");
		} catch (BaseException e) {
			assertEquals("10121", e.getErrorCode());
		}
	}

	@Test
	public void longBeyondIntIsRejected() {
		String ep = DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, "EP_TEST");
		try {
			// 4294967297 is 2^32 + 1, above Integer.MAX_VALUE; a plain cast would wrap it to 1,
			// but put rejects it with 10120.
			EPOper.put(ep, "TXN.AMT", 0, 4294967297L);
			fail("4294967297 stored in an int item");
		} catch (BaseException e) {
			assertEquals("10120", e.getErrorCode());
		}
		// Reached only when the expected exception was thrown; gives the area back.
		DataPoolManager.restoreEpId(ep);
	}

	@Test
	public void readPastLastRowGivesNull() {
		String ep = DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, "EP_TEST");
		EPOper.put(ep, "TXN.AMT", 0, 5);
		// Only row 0 exists, so reading row 3 yields null rather than an error.
		assertNull(EPOper.get(ep, "TXN[3].AMT"));
		DataPoolManager.restoreEpId(ep);
	}

	@Test
	public void compSDOOfDeletedFirstRowIsInPool() {
		String ep = DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, "EP_TEST");
		EPOper.put(ep, "TXN.AMT", 0, 5);
		// After the only row is deleted, getCompSDO for row 0 returns an object held by the pool,
		// so the value set on it is seen by the later get.
		EPOper.delete(ep, "TXN[0]");
		EPOper.getCompSDO(ep, "TXN", 0).setValue("AMT", 7);
		assertEquals(7, EPOper.get(ep, "TXN[0].AMT"));
		DataPoolManager.restoreEpId(ep);
	}

	@Test
	public void jsonWithNullValueLoads() {
		String ep = DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, "EP_TEST");
		// A JSON null for NAME loads without error and leaves that item null.
		EPOper.jsonToEP(ep, "{\"TXN\":[{\"AMT\":3,\"NAME\":null}]}");
		assertEquals(3, EPOper.get(ep, "TXN.AMT", 0));
		assertNull(EPOper.get(ep, "TXN.NAME", 0));
		DataPoolManager.restoreEpId(ep);
	}

	@Test
	public void dynamicJsonArrayKeepsEveryValue() throws Exception {
		// 平台的 __DYNAMIC_DATA 及其字典项取自 classpath 的 DataDict.xml、DataElement.xml
		ResPool pool = PoolManager.getInstance().getResPoolMap().get(VERSION);
		// The platform dictionary and elements are added to the same pool registered under
		// VERSION, so the test version also defines __DYNAMIC_DATA.
		DataDictXML dict = new DataDictXML(resource("/DataDict.xml"), "", pool);
		dict.init();
		dict.LoadDataToResPool();
		DataElementXML elem = new DataElementXML(resource("/DataElement.xml"), "", pool);
		elem.init();
		elem.LoadDataToResPool();
		DynamicCompSDO sdo = new DynamicCompSDO("__DYNAMIC_DATA");
		// A JSON array of two strings in __BUF gives TXN_NAME two values, at index 0 and 1.
		sdo.setValue("__BUF", "{\"TXN_NAME\":[\"a\",\"b\"]}");
		assertEquals("a", sdo.getValue("TXN_NAME", 0));
		assertEquals("b", sdo.getValue("TXN_NAME", 1));
	}

	@Test
	public void jsonOfPlainValueArraysLoadsBack() {
		// 冲正流水以 epToJSON 存下、jsonToEP 取回；HDR 的两项是基本值数组，同平台的 __HTTP_HEADER
		String src = DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, "EP_TEST");
		// HDR row 0 gets two KEY and two VALUE entries, pairing Host with a.b and Accept with
		// text/plain.
		EPOper.put(src, "HDR[0].KEY[0]", "Host");
		EPOper.put(src, "HDR[0].VALUE[0]", "a.b");
		EPOper.put(src, "HDR[0].KEY[1]", "Accept");
		EPOper.put(src, "HDR[0].VALUE[1]", "text/plain");
		String dst = DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, "EP_TEST");
		// Round trip: src is written as UTF-8 JSON and loaded into the fresh area dst.
		EPOper.jsonToEP(dst, EPOper.epToJSON(src, "UTF-8"));
		assertEquals("Accept", EPOper.get(dst, "HDR[0].KEY[1]"));
		assertEquals("text/plain", EPOper.get(dst, "HDR[0].VALUE[1]"));
		assertEquals("a.b", EPOper.get(dst, "HDR[0].VALUE[0]"));
		DataPoolManager.restoreEpId(src);
		DataPoolManager.restoreEpId(dst);
	}

	@Test
	public void epToObjectFillsGeneratedClasses() throws Exception {
		// 生成 com.java.clazz.TXN(WORK_DIR/src 下),再把两条 TXN 转为对象
		DynamicCreateClass.startCreateClass();
		// The classes are generated first, before any conversion is made.
		String ep = DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, "EP_TEST");
		EPOper.put(ep, "TXN.AMT", 0, 5);
		EPOper.put(ep, "TXN.NAME", 0, "Li");
		EPOper.put(ep, "TXN.AMT", 1, 7);
		// Two TXN rows give two objects; row 1's NAME was never set.
		List<Object> list = EPOper.epToObject(ep, "TXN");
		assertEquals(2, list.size());
		Object first = list.get(0);
		assertEquals("com.java.clazz.TXN", first.getClass().getName());
		// getField finds only public fields, so the generated AMT and NAME must be public; AMT
		// holds the Integer 5.
		assertEquals(5, first.getClass().getField("AMT").get(first));
		assertEquals("Li", first.getClass().getField("NAME").get(first));
		assertEquals(7, list.get(1).getClass().getField("AMT").get(list.get(1)));
		DataPoolManager.restoreEpId(ep);
	}
}
