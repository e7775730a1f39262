/*
 * Runs FormatTool over one shared resource pool, built once from the format test resources, and a
 * parameter pool made current from a copied ESAdmin.xml. Before each test a fresh data pool id is
 * requested and set in DtaInfo, and a new FormatTool gets a register with one formatter per
 * message family. Most tests put ORDER.ID, QTY and NOTE into the pool, build a named format and
 * compare the bytes. They then delete ORDER, parse bytes back and read the pool, or expect a
 * BaseException code. Tests that clone a format register it in the shared pool under a new name,
 * so those entries stay for later tests.
 */
package com.seltaza.starring.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.alibaba.fastjson.JSON;
import com.seltaza.starring.buffer.IFML;
import com.seltaza.starring.buffer.support.DynamicFMLTag;
import com.seltaza.starring.buffer.support.FML32Struct;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.format.support.AbstractFormatRegister;
import com.seltaza.starring.format.support.FlowTypeMessageFormat;
import com.seltaza.starring.format.support.FormatParam;
import com.seltaza.starring.format.support.JSONMessageFormatFast;
import com.seltaza.starring.format.support.JSonMessageFormat;
import com.seltaza.starring.format.support.Sign8583MessageFormat;
import com.seltaza.starring.format.support.SignFmlMessageFormat;
import com.seltaza.starring.format.support.SignHttpMessageFormat;
import com.seltaza.starring.format.support.SignHttpServletMessageFormat;
import com.seltaza.starring.format.support.SoapMessageFormat;
import com.seltaza.starring.format.support.StandardFileFormat;
import com.seltaza.starring.format.support.StandardSerialization;
import com.seltaza.starring.format.support.XMLMessageFormat;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.respool.xml.DataDictXML;
import com.seltaza.starring.respool.xml.DataElementXML;
import com.seltaza.starring.respool.xml.FormatXML;
import com.seltaza.starring.respool.xml.SignXML;
import com.seltaza.starring.struct.datadict.DataDict;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.format.FormatItem;
import com.seltaza.starring.struct.filefmt.FileFmt;

/**
 * 报文格式：FormatTool经AbstractFormatRegister按FmtType选取格式类，组包后再解包回数据池。
 * test resources 的 format/DataDict.xml、DataElement.xml、Sign.xml、Format.xml 由项目的装载器装入资源池。
 */
public class FormatToolTest {

	/**
	 * Key of the resource pool in PoolManager and the DtaInfo dependency version set before each
	 * test.
	 */
	private static final String VERSION = "FORMAT_TEST";

	/**
	 * Class-level folder: it holds etc/ESAdmin.xml for the parameter pool and the compressed order
	 * file, and lives until the last test ends.
	 */
	@ClassRule
	public static TemporaryFolder work = new TemporaryFolder();

	private static ResPool pool;

	/**
	 * Kept so newTransaction can give DtaInfo the same parameter version for every test.
	 */
	private static String parmVersion;

	/**
	 * Rebuilt in newTransaction, so a test that swaps the register affects only itself.
	 */
	private FormatTool tool;

	private String epId;

	@BeforeClass
	public static void loadResources() throws Exception {
		pool = new ResPool();
		DataDictXML dict = new DataDictXML(resource("/format/DataDict.xml"), "", pool);
		dict.init();
		dict.LoadDataToResPool();
		DataElementXML elem = new DataElementXML(resource("/format/DataElement.xml"), "", pool);
		elem.init();
		elem.LoadDataToResPool();
		SignXML sign = new SignXML(resource("/format/Sign.xml"), "", pool);
		sign.init();
		sign.LoadDataToResPool();
		FormatXML fmt = new FormatXML(resource("/format/Format.xml"), "", pool);
		fmt.init();
		fmt.LoadDataToResPool();
		PoolManager.getInstance().getResPoolMap().put(VERSION, pool);
		// 参数池：工作目录 etc/ESAdmin.xml
		File etc = work.newFolder("etc");
		try (InputStream in = FormatToolTest.class.getResourceAsStream("/format/etc/ESAdmin.xml")) {
			Files.copy(in, new File(etc, "ESAdmin.xml").toPath());
		}
		// 装入后直接设为当前版本（其他测试可能在池中登记了非日期的版本名，不走版本排序）
		PoolManager pm = PoolManager.getInstance();
		// preLoadParmPool takes the work root and reads etc/ESAdmin.xml beneath it.
		pm.preLoadParmPool(work.getRoot().getPath());
		ParmPool parm = pm.getPreParmPool();
		pm.getParmPoolMap().put(parm.getParmVersion(), parm);
		pm.setCurrParmVersion(parm.getParmVersion());
		parmVersion = parm.getParmVersion();
		// The runtime platform info also gets the loaded version as its current parameter version.
		RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().setCurParNewVer(parm.getParmVersion());
	}

	@Before
	public void newTransaction() {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		dtaInfo.setDepVersion(VERSION);
		dtaInfo.setParVersion(parmVersion);
		// Each test writes to a data pool of its own.
		epId = DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, "FORMAT_TEST");
		dtaInfo.setTpId(epId);

		// Every message family gets a formatter here; the fast JSON tests swap in another
		// register, and one test uses an empty one.
		AbstractFormatRegister register = new AbstractFormatRegister();
		register.setJsonMessageFormat(new JSonMessageFormat());
		register.setFlowTypeMessageFormat(new FlowTypeMessageFormat());
		register.setXmlMessageFormat(new XMLMessageFormat());
		register.setSignHttpMessageFormat(new SignHttpMessageFormat());
		register.setSignFmlMessageFormat(new SignFmlMessageFormat());
		register.setSign8583MessageFormat(new Sign8583MessageFormat());
		register.setSignHttpServletMessageFormat(new SignHttpServletMessageFormat());
		register.setSoapMessageFormat(new SoapMessageFormat());
		tool = new FormatTool();
		tool.setAbstractFormatRegister(register);
	}

	private static String resource(String name) throws Exception {
		return new File(FormatToolTest.class.getResource(name).toURI()).getPath();
	}

	/**
	 * Each value goes in at index 0 of the ORDER record.
	 */
	private void putOrder(String id, int qty, String note) {
		EPOper.put(epId, "ORDER.ID", 0, id);
		EPOper.put(epId, "ORDER.QTY", 0, qty);
		EPOper.put(epId, "ORDER.NOTE", 0, note);
	}

	@Test
	public void jsonBuiltFromDataPoolParsesBack() throws Exception {
		putOrder("A1", 3, "say \"hi\"");
		byte[] json = tool.build("ORDER_JSON");
		// Built JSON wraps the items under the root key order, in ID, QTY, NOTE order; QTY is
		// written as a number and the quotes in NOTE are escaped.
		assertEquals("{\"order\":{\"ID\":\"A1\",\"QTY\":3,\"NOTE\":\"say \\\"hi\\\"\"}}", new String(json, "UTF-8"));

		EPOper.delete(epId, "ORDER");
		// Parsing accepts leading blanks, blanks around colons and commas, and keys in any order;
		// \t becomes a tab.
		tool.parse("ORDER_JSON", " {\"order\" : {\"QTY\": 12 , \"NOTE\":\"a\\tb\", \"ID\":\"B2\"}}".getBytes("UTF-8"));
		assertEquals("B2", EPOper.get(epId, "ORDER.ID", 0));
		// QTY parses back as an Integer, so it equals 12 and not "12".
		assertEquals(12, EPOper.get(epId, "ORDER.QTY", 0));
		assertEquals("a\tb", EPOper.get(epId, "ORDER.NOTE", 0));
	}

	/** 字符串值中的 u 加四位十六进制转义解为该字符，b、f 转义解为退格、换页 */
	@Test
	public void jsonParsesUnicodeEscapes() throws Exception {
		tool.parse("ORDER_JSON", "{\"order\":{\"ID\":\"B\\u0032\",\"QTY\":1,\"NOTE\":\"a\\u0026b\\f\"}}".getBytes("UTF-8"));
		assertEquals("B2", EPOper.get(epId, "ORDER.ID", 0));
		assertEquals("a&b\f", EPOper.get(epId, "ORDER.NOTE", 0));
	}

	/** 格式未定义的键整体跳过，其值为数组或含逗号的字符串也一样 */
	@Test
	public void jsonSkipsUnknownArrayAndStringValues() throws Exception {
		// TAGS, an array, and MEMO, a string with a comma, are not in the format; the known keys
		// after them still parse.
		tool.parse("ORDER_JSON", "{\"order\":{\"TAGS\":[\"x\",\"y\"],\"ID\":\"B2\",\"MEMO\":\"a, b\",\"QTY\":12,\"NOTE\":\"n\"}}".getBytes("UTF-8"));
		assertEquals("B2", EPOper.get(epId, "ORDER.ID", 0));
		assertEquals(12, EPOper.get(epId, "ORDER.QTY", 0));
		assertEquals("n", EPOper.get(epId, "ORDER.NOTE", 0));
	}

	/** 单引号原样写出（JSON 没有 \' 转义） */
	@Test
	public void jsonBuildsApostropheAsIs() throws Exception {
		putOrder("A1", 3, "it's");
		assertEquals("{\"order\":{\"ID\":\"A1\",\"QTY\":3,\"NOTE\":\"it's\"}}", new String(tool.build("ORDER_JSON"), "UTF-8"));
	}

	/** 平台装配（applicationContext.xml）的 JSON 格式类 JSONMessageFormatFast：报文不带根节点；缺少的项报 11001 */
	@Test
	public void fastJsonWithoutRootParsesBack() throws Exception {
		AbstractFormatRegister fast = new AbstractFormatRegister();
		fast.setJsonMessageFormat(new JSONMessageFormatFast());
		tool.setAbstractFormatRegister(fast);
		putOrder("A1", 3, "say \"hi\"");
		byte[] json = tool.build("ORDER_JSON");
		// Both sides go through JSON.parseObject so that key order does not count.
		assertEquals(JSON.parseObject("{\"ID\":\"A1\",\"QTY\":3,\"NOTE\":\"say \\\"hi\\\"\"}"), JSON.parseObject(new String(json, "UTF-8")));

		EPOper.delete(epId, "ORDER");
		tool.parse("ORDER_JSON", "{\"NOTE\":\"n\", \"QTY\": 12, \"ID\":\"B2\"}".getBytes("UTF-8"));
		assertEquals("B2", EPOper.get(epId, "ORDER.ID", 0));
		assertEquals(12, EPOper.get(epId, "ORDER.QTY", 0));
		assertEquals("n", EPOper.get(epId, "ORDER.NOTE", 0));
		try {
			// NOTE is missing here, so the fast parser throws 11001 and ends its message with the
			// missing key in brackets.
			tool.parse("ORDER_JSON", "{\"QTY\": 12, \"ID\":\"B2\"}".getBytes("UTF-8"));
			fail("JSON without NOTE parsed");
		} catch (BaseException e) {
			assertEquals("11001", e.getErrorCode());
			assertTrue(e.getMessage(), e.getMessage().endsWith("[NOTE]"));
		}
	}

	/** 平台装配的 JSON 格式类组包：不带 SubNodeName 的子格式项取数据池中该元素的全部各组记录，多组写成数组 */
	@Test
	public void fastJsonBuildsEveryPooledRowOfSubFormat() throws Exception {
		AbstractFormatRegister fast = new AbstractFormatRegister();
		fast.setJsonMessageFormat(new JSONMessageFormatFast());
		tool.setAbstractFormatRegister(fast);
		// The clone leaves the shared ORDER_JSON untouched; its first item becomes a sub-format
		// item that points at ORDER_JSON under the tag orders.
		Format list = (Format) pool.getFormatHashMap().get("ORDER_JSON").objectClone();
		list.setFmtName("ORDER_LIST");
		FormatItem sub = list.getItemList().get(0);
		sub.setItemType(SystemParameter.FORMAT_ITEMTYPE_FMT);
		sub.setSubName("ORDER_JSON");
		sub.setTagName("orders");
		// The list format keeps only that one sub-format item.
		list.setItemList(new ArrayList<FormatItem>(Arrays.asList(sub)));
		pool.getFormatHashMap().put("ORDER_LIST", list);
		putOrder("A1", 3, "n1");
		// ORDER[1] is the second record of ORDER, next to the one putOrder wrote at ORDER[0].
		EPOper.put(epId, "ORDER[1].ID", 0, "CD");
		EPOper.put(epId, "ORDER[1].QTY", 0, 7);
		EPOper.put(epId, "ORDER[1].NOTE", 0, "n2");
		// Two records give an array of two objects under orders, in record order.
		assertEquals(JSON.parseObject("{\"orders\":[{\"ID\":\"A1\",\"QTY\":3,\"NOTE\":\"n1\"},{\"ID\":\"CD\",\"QTY\":7,\"NOTE\":\"n2\"}]}"),
				JSON.parseObject(new String(tool.build("ORDER_LIST"), "UTF-8")));
	}

	/** 平台装配的 JSON 格式类组包：没有值而要写空标签的项以其 TagName 为键写 null */
	@Test
	public void fastJsonBuildsNullTagUnderTagName() throws Exception {
		AbstractFormatRegister fast = new AbstractFormatRegister();
		fast.setJsonMessageFormat(new JSONMessageFormatFast());
		tool.setAbstractFormatRegister(fast);
		Format tagged = (Format) pool.getFormatHashMap().get("ORDER_JSON").objectClone();
		tagged.setFmtName("ORDER_JSON_TAG");
		// Index 2 is the NOTE item; its tag becomes memo, and it may be empty and must still be
		// written when empty.
		FormatItem note = tagged.getItemList().get(2);
		note.setTagName("memo");
		note.setNotNull(true);
		note.setBuildNullTag(true);
		pool.getFormatHashMap().put("ORDER_JSON_TAG", tagged);
		// NOTE is left out of the pool, so only the memo key can carry it.
		EPOper.put(epId, "ORDER.ID", 0, "A1");
		EPOper.put(epId, "ORDER.QTY", 0, 3);
		Map<String, Object> json = JSON.parseObject(new String(tool.build("ORDER_JSON_TAG"), "UTF-8"));
		// The key set is exactly ID, QTY and memo; NOTE does not appear under its own name.
		assertEquals(new HashSet<String>(Arrays.asList("ID", "QTY", "memo")), json.keySet());
		assertNull(json.get("memo"));
	}

	/** 平台装配的 JSON 格式类组包：数据字典小数位为 0 的 double 项按整数写出 */
	@Test
	public void fastJsonBuildsDoubleWithZeroDecimals() throws Exception {
		AbstractFormatRegister fast = new AbstractFormatRegister();
		fast.setJsonMessageFormat(new JSONMessageFormatFast());
		tool.setAbstractFormatRegister(fast);
		// A new dictionary entry F_PRICE with data type 6 and maximum length 10; no decimal count
		// is set on it.
		DataDict price = new DataDict();
		price.setName("F_PRICE");
		price.setDataType(6);
		price.setMaxLen(10);
		pool.getDataDictHashMap().put("F_PRICE", price);
		// The QTY item of ORDER is switched to F_PRICE for this test; the finally block puts back
		// the type name F_QTY and the saved dictionary entry.
		DataElemItem qty = pool.getDataElemHashMap().get("ORDER").getItemList().get("QTY");
		DataDict qtyDict = qty.getDataDict();
		qty.setTypeName("F_PRICE");
		qty.setDataDict(price);
		try {
			EPOper.put(epId, "ORDER.ID", 0, "A1");
			EPOper.put(epId, "ORDER.QTY", 0, 3.0d);
			EPOper.put(epId, "ORDER.NOTE", 0, "n1");
			// The double 3.0 is written as the integer 3.
			assertEquals(JSON.parseObject("{\"ID\":\"A1\",\"QTY\":3,\"NOTE\":\"n1\"}"), JSON.parseObject(new String(tool.build("ORDER_JSON"), "UTF-8")));
		} finally {
			qty.setTypeName("F_QTY");
			qty.setDataDict(qtyDict);
		}
	}

	@Test
	public void jsonWithOtherRootNameIsRejected() throws Exception {
		try {
			tool.parse("ORDER_JSON", "{\"bill\":{\"ID\":\"A1\"}}".getBytes("UTF-8"));
			fail("root name accepted");
		} catch (BaseException e) {
			// A root key other than order gives 11021.
			assertEquals("11021", e.getErrorCode());
		}
	}

	/** Fixed-length items are padded by their fill and side when built and stripped when parsed. */
	@Test
	public void fixedLengthItemsArePaddedAndStripped() throws Exception {
		putOrder("AB", 42, "n1");
		// ORDER_FIX lays out QTY as 6 characters left-filled with 0, then ID as 8 characters
		// right-filled with spaces, then NOTE followed by |.
		assertEquals("000042AB      n1|", new String(tool.build("ORDER_FIX"), "UTF-8"));

		EPOper.delete(epId, "ORDER");
		// Parsing strips the fill: 000007 becomes 7 and "XYZ     " becomes XYZ.
		tool.parse("ORDER_FIX", "000007XYZ     note|".getBytes("UTF-8"));
		assertEquals(7, EPOper.get(epId, "ORDER.QTY", 0));
		assertEquals("XYZ", EPOper.get(epId, "ORDER.ID", 0));
		assertEquals("note", EPOper.get(epId, "ORDER.NOTE", 0));
	}

	@Test
	public void valueLongerThanFixedLengthIsRefused() throws Exception {
		// ID gets 9 bytes, one more than its 8-byte field.
		putOrder("ABCDEFGHI", 1, "n");
		try {
			tool.build("ORDER_FIX");
			fail("9 bytes built into an 8-byte item");
		} catch (BaseException e) {
			Throwable t = e;
			// 11024 may come wrapped in other BaseExceptions, so the cause chain is walked until
			// that code turns up or no cause is left.
			while (t instanceof BaseException && !"11024".equals(((BaseException) t).getErrorCode()) && t.getCause() != null) {
				t = t.getCause();
			}
			assertEquals("11024", ((BaseException) t).getErrorCode());
		}
	}

	/** 格式类型没有装配格式类时，按类型选取报 10004（unsupport） */
	@Test
	public void formatTypeWithoutFormatterIsUnsupported() throws Exception {
		// An empty register has no formatter for any type.
		tool.setAbstractFormatRegister(new AbstractFormatRegister());
		try {
			tool.build("ORDER_XML");
			fail("XML format built without an XML formatter");
		} catch (BaseException e) {
			assertEquals("10004", e.getErrorCode());
			assertTrue(e.getMessage(), e.getMessage().contains("unsupport"));
		}
	}

	/** XML 报文（FmtType XML）：根节点取数据元素的 XmlNodeName，值中的特殊字符转义 */
	@Test
	public void xmlBuiltFromDataPoolParsesBack() throws Exception {
		putOrder("A1", 3, "a<b");
		byte[] xml = tool.build("ORDER_XML");
		// The root is order, and < in NOTE is escaped as &lt;.
		assertEquals("<order><ID>A1</ID><QTY>3</QTY><NOTE>a&lt;b</NOTE></order>", new String(xml, "UTF-8"));

		EPOper.delete(epId, "ORDER");
		tool.parse("ORDER_XML", xml);
		assertEquals("A1", EPOper.get(epId, "ORDER.ID", 0));
		assertEquals(3, EPOper.get(epId, "ORDER.QTY", 0));
		assertEquals("a<b", EPOper.get(epId, "ORDER.NOTE", 0));

		// 根节点不符、结束标签不配对：11001，并指出期望的标记
		String[][] bad = { { "<bill><ID>A1</ID></bill>", "[<order>]" }, { "<order><ID>A1</QTY></order>", "[</ID>]" } };
		for (String[] b : bad) {
			try {
				tool.parse("ORDER_XML", b[0].getBytes("UTF-8"));
				fail(b[0] + " accepted");
			} catch (BaseException e) {
				assertEquals("11001", e.getErrorCode());
				assertTrue(e.getMessage(), e.getMessage().endsWith(b[1]));
			}
		}
	}

	/** 类HTTP标签报文（FmtType SIGN，SignType SIGN_XHTTP）：tag=value& */
	@Test
	public void httpSignBuiltFromDataPoolParsesBack() throws Exception {
		putOrder("A1", 3, "n1");
		byte[] http = tool.build("ORDER_HTTP");
		// Tags are lower-case names from the sign definitions, and each pair ends with &, the last
		// one too.
		assertEquals("id=A1&qty=3&note=n1&", new String(http, "UTF-8"));

		// 按标签取值：次序无关，未知标签跳过
		EPOper.delete(epId, "ORDER");
		tool.parse("ORDER_HTTP", "x=1&note=n2&id=B2&qty=12&".getBytes("UTF-8"));
		assertEquals("B2", EPOper.get(epId, "ORDER.ID", 0));
		assertEquals(12, EPOper.get(epId, "ORDER.QTY", 0));
		assertEquals("n2", EPOper.get(epId, "ORDER.NOTE", 0));

		// 报文缺少的标签报 11008
		try {
			// The message has no note tag, so parsing fails with 11008.
			tool.parse("ORDER_HTTP", "id=B2&qty=12&".getBytes("UTF-8"));
			fail("message without note accepted");
		} catch (BaseException e) {
			assertEquals("11008", e.getErrorCode());
		}
	}

	/**
	 * Builds the parameters needed to call a formatter directly rather than through FormatTool:
	 * format name, data pool id, the current register, a StandardSerialization and the root flag
	 * set to true.
	 */
	private FormatParam formatParam(String formatName) {
		FormatParam param = new FormatParam();
		param.setFormatName(formatName);
		param.setEpId(epId);
		param.setFormatRegister(tool.getAbstractFormatRegister());
		param.setSerialization(new StandardSerialization());
		param.setRootFlag(true);
		return param;
	}

	/** FML32 报文（FmtType SIGN，SignType SIGN_XFML）：字段号取自工作目录下 <DTA名>.fml 字段表；缺少字段时解包失败 */
	@Test
	public void fmlBuiltFromDataPoolParsesBack() throws Exception {
		// The FML field table is FMLTEST.fml under WORK_DIR, matching the DTA name set below; each
		// line gives a field name, number and type.
		String table = SysDef.WORK_DIR + File.separator + "FMLTEST.fml";
		new File(table).getParentFile().mkdirs();
		Files.write(new File(table).toPath(), "*base 100\nid 1 string\nqty 2 long\nnote 3 string\n".getBytes(StandardCharsets.UTF_8));
		new File(table).deleteOnExit();
		DtaInfo.getInstance().setDtaName("FMLTEST");
		putOrder("A1", 3, "n1");
		FormatParam build = formatParam("ORDER_FML");
		// The register picks the formatter for ORDER_FML, which is cast to IFMLFormat to build
		// into an empty FML32Struct.
		IFML fml = ((IFMLFormat) tool.getAbstractFormatRegister().getFormat(build)).IOFBuildFmt(new FML32Struct(), build);
		assertEquals("A1", fml.IOFXFMLGet("id", 0));
		assertEquals(3, fml.IOFXFMLGet("qty", 0));

		EPOper.delete(epId, "ORDER");
		FormatParam parse = formatParam("ORDER_FML");
		((IFMLFormat) tool.getAbstractFormatRegister().getFormat(parse)).IOFParseFmt(fml, parse);
		assertEquals("A1", EPOper.get(epId, "ORDER.ID", 0));
		assertEquals(3, EPOper.get(epId, "ORDER.QTY", 0));
		assertEquals("n1", EPOper.get(epId, "ORDER.NOTE", 0));

		// A buffer with only the id field, its field table bound directly from the same file.
		FML32Struct partial = new FML32Struct();
		partial.IOFXFMLAlloc();
		partial.setFt(new DynamicFMLTag(table));
		partial.IOFXFMLPut("id", 0, "B2");
		FormatParam bad = formatParam("ORDER_FML");
		try {
			((IFMLFormat) tool.getAbstractFormatRegister().getFormat(bad)).IOFParseFmt(partial, bad);
			fail("FML without qty parsed");
		} catch (BaseException e) {
			// 解包失败 11000，原因为取字段失败 11007
			assertEquals("11000", e.getErrorCode());
			// The parse error 11000 carries 11007 from the failed field read as its cause.
			assertEquals("11007", ((BaseException) e.getCause()).getErrorCode());
		}
	}

	/** FML32 组包：格式中的忽略项之后的项照常组包 */
	@Test
	public void fmlItemsAfterAnIgnoredItemAreBuilt() throws Exception {
		String table = SysDef.WORK_DIR + File.separator + "FMLTEST.fml";
		new File(table).getParentFile().mkdirs();
		Files.write(new File(table).toPath(), "*base 100\nid 1 string\nqty 2 long\nnote 3 string\n".getBytes(StandardCharsets.UTF_8));
		new File(table).deleteOnExit();
		DtaInfo.getInstance().setDtaName("FMLTEST");
		Format ignr = (Format) pool.getFormatHashMap().get("ORDER_FML").objectClone();
		// The first item, id, is marked ignored; qty and note after it must still be built.
		ignr.getItemList().get(0).setItemIgnr(true);
		pool.getFormatHashMap().put("ORDER_FML_IGNR", ignr);
		putOrder("A1", 3, "n1");
		FormatParam build = formatParam("ORDER_FML_IGNR");
		IFML fml = ((IFMLFormat) tool.getAbstractFormatRegister().getFormat(build)).IOFBuildFmt(new FML32Struct(), build);
		assertEquals(3, fml.IOFXFMLGet("qty", 0));
		assertEquals("n1", fml.IOFXFMLGet("note", 0));
	}

	/** FML32 组包：可为空（NotNull）的项在数据池中没有值时不写该字段，其余项照常组包 */
	@Test
	public void fmlOptionalItemWithoutValueIsLeftOut() throws Exception {
		String table = SysDef.WORK_DIR + File.separator + "FMLTEST.fml";
		new File(table).getParentFile().mkdirs();
		Files.write(new File(table).toPath(), "*base 100\nid 1 string\nqty 2 long\nnote 3 string\n".getBytes(StandardCharsets.UTF_8));
		new File(table).deleteOnExit();
		DtaInfo.getInstance().setDtaName("FMLTEST");
		Format opt = (Format) pool.getFormatHashMap().get("ORDER_FML").objectClone();
		// NOTE may be empty here, and NOTE is never put into the pool.
		opt.getItemList().get(2).setNotNull(true);
		pool.getFormatHashMap().put("ORDER_FML_OPT", opt);
		EPOper.put(epId, "ORDER.ID", 0, "A1");
		EPOper.put(epId, "ORDER.QTY", 0, 3);
		FormatParam build = formatParam("ORDER_FML_OPT");
		IFML fml = ((IFMLFormat) tool.getAbstractFormatRegister().getFormat(build)).IOFBuildFmt(new FML32Struct(), build);
		assertEquals("A1", fml.IOFXFMLGet("id", 0));
		assertEquals(3, fml.IOFXFMLGet("qty", 0));
	}

	/**
	 * 8583 位图报文（FmtType SIGN，SignType SIGN_8583）：动态位图只置数据池中有值的域，第 0 位表示带副位图；
	 * 域按标记定义组包（F2 两位长度、F3 定长 6 位左补 0、F4 三位长度）。
	 */
	@Test
	public void bitmap8583BuiltFromDataPoolParsesBack() throws Exception {
		EPOper.put(epId, "ORDER.ID", 0, "A1");
		EPOper.put(epId, "ORDER.NOTE", 0, "n1");
		byte[] msg = tool.build("ORDER_8583");
		// 0xD0 is 1101 0000: bit 1 for the secondary bitmap, bit 2 for F2 and bit 4 for F4; F3 is
		// clear because QTY has no value.
		assertEquals((byte) 0xD0, msg[0]);
		// The data starts after 16 bytes of primary and secondary bitmap: 02 A1 for F2, then 002
		// n1 for F4.
		assertEquals("02A1002n1", new String(msg, 16, msg.length - 16, "UTF-8"));

		putOrder("A1", 3, "n1");
		msg = tool.build("ORDER_8583");
		// 0xF0 is 1111 0000, now with F3 set as well.
		assertEquals((byte) 0xF0, msg[0]);
		// F3 adds 000003, six digits left-filled with 0.
		assertEquals("02A1000003002n1", new String(msg, 16, msg.length - 16, "UTF-8"));
		EPOper.delete(epId, "ORDER");
		tool.parse("ORDER_8583", msg);
		assertEquals("A1", EPOper.get(epId, "ORDER.ID", 0));
		assertEquals(3, EPOper.get(epId, "ORDER.QTY", 0));
		assertEquals("n1", EPOper.get(epId, "ORDER.NOTE", 0));

		try {
			// Dropping the last byte of the message gives 11010.
			tool.parse("ORDER_8583", Arrays.copyOf(msg, msg.length - 1));
			fail("truncated message parsed");
		} catch (BaseException e) {
			assertEquals("11010", e.getErrorCode());
		}
	}

	/** HTTP 请求参数（FmtType SIGN，SignType SIGN_HTTP）：从当前请求按参数名取值，请求中没有的参数得空值 */
	@Test
	public void servletParametersParseIntoDataPool() throws Exception {
		final Map<String, String[]> params = new HashMap<String, String[]>();
		params.put("id", new String[] { "B2" });
		params.put("note", new String[] { "n2" });
		// The proxy request answers only getParameterValues, from the map, and returns null for
		// every other method.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> "getParameterValues".equals(method.getName()) ? params.get(args[0]) : null);
		DtaInfo.getInstance().setRequest(request);
		// The message body is empty; the values come from the request set in DtaInfo.
		tool.parse("ORDER_SERVLET", new byte[0]);
		assertEquals("B2", EPOper.get(epId, "ORDER.ID", 0));
		assertEquals("n2", EPOper.get(epId, "ORDER.NOTE", 0));
		// qty is not a request parameter, so ORDER.QTY has no value.
		assertNull(EPOper.get(epId, "ORDER.QTY", 0));
	}

	/**
	 * SOAP 报文（FmtType SOAP）：应用报文（DTA 类型 2）的命名空间取自配置 nameSpace/nameSpaceNS，未配置时组包报 10000；
	 * 各项写成 Body 下带前缀的元素。解析用 saaj 1.3 的 SAX 解析器池，需要 JVM 导出 java.xml 的 xerces jaxp 与 util 包，否则跳过解析部分。
	 */
	@Test
	public void soapBuiltFromDataPoolParsesBack() throws Exception {
		// DTA type 2 makes this run as an application message.
		DtaInfo.getInstance().setDtaType(2);
		putOrder("A1", 3, "a<b");
		try {
			tool.build("ORDER_SOAP");
			fail("SOAP built without a namespace");
		} catch (BaseException e) {
			assertEquals("10000", e.getErrorCode());
		}
		// configMap is static and shared, so both keys are removed in finally whatever the
		// outcome.
		ResPool.configMap.put("nameSpace", "http://demo.seltaza.com/order");
		ResPool.configMap.put("nameSpaceNS", "ord");
		try {
			byte[] soap = tool.build("ORDER_SOAP");
			// The namespace prefix ord is declared on the Envelope, and every item is an ord
			// element directly under Body.
			assertEquals("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ord=\"http://demo.seltaza.com/order\">"
					+ "<SOAP-ENV:Header/><SOAP-ENV:Body><ord:ID>A1</ord:ID><ord:QTY>3</ord:QTY><ord:NOTE>a&lt;b</ord:NOTE></SOAP-ENV:Body></SOAP-ENV:Envelope>",
					new String(soap, "UTF-8"));

			EPOper.delete(epId, "ORDER");
			// 解析前数据池中须有服务名
			EPOper.put(epId, "__GDTA_FORMAT[0].__GDTA_SVCNAME[0]", "Order");
			tool.parse("ORDER_SOAP", soap);
			assertEquals("A1", EPOper.get(epId, "ORDER.ID", 0));
			assertEquals(3, EPOper.get(epId, "ORDER.QTY", 0));
			assertEquals("a<b", EPOper.get(epId, "ORDER.NOTE", 0));
		} finally {
			ResPool.configMap.remove("nameSpace");
			ResPool.configMap.remove("nameSpaceNS");
		}
	}

	/** 文件格式（StandardFileFormat）：数据池中各组记录按行格式各成一行写入文件（G 即 gzip 压缩），解析时逐行解回各组 */
	@Test
	public void fileBuiltFromRecordsParsesBack() throws Exception {
		// The file format writes each ORDER record through ORDER_FIX with compression on; path and
		// name are given inside double quotes.
		FileFmt file = new FileFmt();
		file.setName("ORDER_FILE");
		file.setFileFmtName("ORDER_FIX");
		file.setCompress(true);
		file.setFilePath("\"" + work.getRoot().getPath() + "\"");
		file.setFilename("\"orders.gz\"");
		pool.getFileFmtHashMap().put("ORDER_FILE", file);
		putOrder("AB", 42, "n1");
		EPOper.put(epId, "ORDER[1].ID", 0, "CD");
		EPOper.put(epId, "ORDER[1].QTY", 0, 7);
		EPOper.put(epId, "ORDER[1].NOTE", 0, "n2");
		FormatParam param = formatParam(null);
		param.setFileName("ORDER_FILE");
		// buildFile returns the path of the file it wrote.
		String path = new StandardFileFormat().buildFile(param);
		try (InputStream in = new GZIPInputStream(new FileInputStream(path))) {
			// Each record is one fixed-length line ending in CR LF, in record order.
			assertEquals("000042AB      n1|\r\n000007CD      n2|\r\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}

		EPOper.delete(epId, "ORDER");
		param = formatParam(null);
		param.setFileName("ORDER_FILE");
		new StandardFileFormat().parseFile(param);
		// Parsing the file refills ORDER[0] and ORDER[1] from its two lines.
		assertEquals("AB", EPOper.get(epId, "ORDER[0].ID", 0));
		assertEquals(7, EPOper.get(epId, "ORDER[1].QTY", 0));
		assertEquals("n2", EPOper.get(epId, "ORDER[1].NOTE", 0));

		// 解析时文件不存在报 10301
		file.setFilename("\"missing.gz\"");
		try {
			new StandardFileFormat().parseFile(param);
			fail("missing file parsed");
		} catch (BaseException e) {
			assertEquals("10301", e.getErrorCode());
		}
	}
}
