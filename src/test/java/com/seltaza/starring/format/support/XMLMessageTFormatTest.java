/*
 * Tests the XML message format and its SpclSimple and SpclComplex variants, using a resource pool
 * built once for the whole class. loadResources loads a data dictionary, three data elements and
 * six one-item formats, then registers the pool and a parameter pool under fixed versions.
 * newTransaction gives each test a fresh data pool in which HEAD.CNT is 0. Each test wraps one
 * format implementation in a FormatTool and either builds a named format from that pool or parses
 * bytes into it. Tests then check the text produced, the error code raised, or the value parsed
 * into the pool.
 */
package com.seltaza.starring.format.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.format.FormatTool;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.xml.DataDictXML;
import com.seltaza.starring.respool.xml.DataElementXML;
import com.seltaza.starring.respool.xml.FormatXML;
import com.seltaza.starring.struct.dta.DtaInfo;

/**
 * XML 报文（XMLMessageTFormat 及其 SpclSimple/SpclComplex 变体）的子格式项：不带 SubNodeName、数据区中没有子格式数组时
 * 按零条记录组包；数据项文本交给子格式解析时按格式编码取字节。
 */
public class XMLMessageTFormatTest {

	/**
	 * Key for the resource pool in PoolManager's map; newTransaction sets it as the deploy version
	 * so that format and element lookups resolve to this pool.
	 */
	private static final String VERSION = "XMLT_TEST";

	/**
	 * One temporary folder serves the whole class; it holds the generated DataElement.xml and
	 * Format.xml and the etc folder the parameter pool is loaded from.
	 */
	@ClassRule
	public static TemporaryFolder work = new TemporaryFolder();

	/**
	 * Parameter version read back from the loaded pool in loadResources and copied into each
	 * test's DtaInfo.
	 */
	private static String parmVersion;

	/**
	 * Data pool id of the current test; newTransaction replaces it before each test, so values put
	 * by one test are not seen by the next.
	 */
	private String epId;

	/** 一个格式只有一项：item 为 null 时是 FMT 项（子格式 sub，TagName line），否则是数据项 item（sub 为其子格式） */
	private static String format(String fmt, String elem, String encoding, String item, String sub, String recNum, String notNull, String nullTag) {
		// For example, format("HEAD_S", "HEAD", "UTF-8", null, "LINE_X", "CNT", "yes", "yes")
		// yields an FMT item with SubName LINE_X, RecNum CNT, NotNull yes, BuildNullTag yes and
		// TagName line; every other attribute is fixed or empty.
		return "<Format FmtName=\"" + fmt + "\" FmtDesc=\"\" IOType=\"BUF\" Compress=\"no\" FmtType=\"XML\" SignName=\"\" BitMapType=\"\" VarityLen=\"no\""
				+ " LengthBytes=\"0\" LengthDlmt=\"\" FileFmtType=\"\" EnCoding=\"" + encoding + "\" Comment=\"\" XMLType=\"STANDARD\" ElemName=\"" + elem + "\">"
				+ "<FileName/><FilePath/><LengthParseExpr/><LengthBuildExpr/><ParseExpr/><BuildExpr/><NodeClass Name=\"t\" Desc=\"t\"/><ItemTab>"
				+ "<Item ItemType=\"" + (item == null ? "FMT" : "ITEM") + "\" ItemSignName=\"\" ItemIgnr=\"no\" ItemDesc=\"\" ElemName=\"" + (item == null ? "" : item) + "\""
				+ " ItemDlmt=\"\" AsciiFlag=\"yes\" DecLocale=\"0\" FixFlag=\"no\" ItemFill=\"\" ItemAdj=\"NO\" LenDataFlag=\"no\" SubName=\"" + sub + "\""
				+ " SubNodeName=\"\" RecNum=\"" + recNum + "\" NotNull=\"" + notNull + "\" EnCoding=\"\" CDATAFlag=\"no\" BuildNullTag=\"" + nullTag + "\""
				+ " IsParentLevel=\"no\" PlatElemFlag=\"no\" TagName=\"" + (item == null ? "line" : "") + "\"><ConstData/><LengthExpr/><ItemParseExpr/><ItemBuildExpr/>"
				+ "<LenDataParseExpr/><LenDataBuildExpr/><SubExpr/><BeginTag/><EndTag/></Item></ItemTab><PlatElemMapTab/></Format>";
	}

	/**
	 * Files.write replaces any file of the same name; the XML declaration is prepended so the
	 * loaders read the file as UTF-8.
	 */
	private static String write(String name, String xml) throws Exception {
		File f = new File(work.getRoot(), name);
		Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	/**
	 * Builds the dictionary, elements and formats in a fixed order, since later loaders use what
	 * earlier ones put into the same pool.
	 */
	@BeforeClass
	public static void loadResources() throws Exception {
		// The dictionary comes from the classpath, while the elements and formats are generated
		// below.
		ResPool pool = new ResPool();
		DataDictXML dict = new DataDictXML(new File(XMLMessageTFormatTest.class.getResource("/format/DataDict.xml").toURI()).getPath(), "", pool);
		dict.init();
		dict.LoadDataToResPool();
		String item = "<Item ItemName=\"%s\" ItemDesc=\"%s\" ItemType=\"DataDict\" TypeName=\"%s\"/>";
		// __GDTA_FORMAT holds the service name, item data and length slots; HEAD holds CNT and DOC
		// and maps to the XML node head; LINE holds ID and maps to the node line.
		DataElementXML elem = new DataElementXML(write("DataElement.xml", "<DataElementTab>"
				+ "<DataElement ElemName=\"__GDTA_FORMAT\" ElemDesc=\"\" DataType=\"Struct\" ElemType=\"SYS_VAR\"><ItemTab>"
				+ String.format(item, "__GDTA_SVCNAME", "s", "__GDTA_SVCNAME") + String.format(item, "__ITEMDATA", "d", "__GDTA_DATA")
				+ String.format(item, "__ITEMDATA_LENGTH", "l", "__GDTA_LEN") + "</ItemTab></DataElement>"
				+ "<DataElement ElemName=\"HEAD\" ElemDesc=\"\" DataType=\"Struct\" ElemType=\"APP_VAR\" XmlNodeName=\"head\"><ItemTab>"
				+ String.format(item, "CNT", "c", "F_QTY") + String.format(item, "DOC", "d", "F_NOTE") + "</ItemTab></DataElement>"
				+ "<DataElement ElemName=\"LINE\" ElemDesc=\"\" DataType=\"Struct\" ElemType=\"APP_VAR\" XmlNodeName=\"line\"><ItemTab>"
				+ String.format(item, "ID", "i", "F_ID") + "</ItemTab></DataElement></DataElementTab>"), "", pool);
		elem.init();
		elem.LoadDataToResPool();
		// Six formats: LINE_X is the UTF-8 LINE record; HEAD_T requires LINE_X with no count
		// field; HEAD_S takes its count from CNT, may be empty and writes a null tag; HEAD_C may
		// be empty with no null tag; LINE_G and HEAD_G are GBK, with HEAD_G's DOC item parsed by
		// LINE_G.
		FormatXML fmt = new FormatXML(write("Format.xml", "<FormatTab>" + format("LINE_X", "LINE", "UTF-8", "ID", "", "", "no", "no")
				+ format("HEAD_T", "HEAD", "UTF-8", null, "LINE_X", "", "no", "no") + format("HEAD_S", "HEAD", "UTF-8", null, "LINE_X", "CNT", "yes", "yes")
				+ format("HEAD_C", "HEAD", "UTF-8", null, "LINE_X", "", "yes", "no") + format("LINE_G", "LINE", "GBK", "ID", "", "", "no", "no")
				+ format("HEAD_G", "HEAD", "GBK", "DOC", "LINE_G", "", "no", "no") + "</FormatTab>"), "", pool);
		fmt.init();
		fmt.LoadDataToResPool();
		PoolManager pm = PoolManager.getInstance();
		pm.getResPoolMap().put(VERSION, pool);
		// ESAdmin.xml is copied to etc/ESAdmin.xml under the folder root, and that root is the
		// path passed to preLoadParmPool.
		File etc = work.newFolder("etc");
		try (InputStream in = XMLMessageTFormatTest.class.getResourceAsStream("/format/etc/ESAdmin.xml")) {
			Files.copy(in, new File(etc, "ESAdmin.xml").toPath());
		}
		pm.preLoadParmPool(work.getRoot().getPath());
		ParmPool parm = pm.getPreParmPool();
		// The preloaded pool is registered under its own version and made current, both in
		// PoolManager and in the runtime local info, so later lookups use it.
		pm.getParmPoolMap().put(parm.getParmVersion(), parm);
		pm.setCurrParmVersion(parm.getParmVersion());
		parmVersion = parm.getParmVersion();
		RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().setCurParNewVer(parm.getParmVersion());
		// Keys are a format name plus a label constant; the values rename the output elements:
		// head for HEAD_S, rec for LINE_X and head for HEAD_C.
		ResPool.configMap.put("HEAD_S" + XMLMessageTFormatSpclSimple.ELEMLABEL, "head");
		ResPool.configMap.put("LINE_X" + XMLMessageTFormatSpclSimple.ELEMLABEL, "rec");
		ResPool.configMap.put("HEAD_C" + XMLMessageTFormatSpclComplex.OUTLABEL, "head");
	}

	/**
	 * Runs before each test: points DtaInfo at this class's pool versions and opens a new data
	 * pool.
	 */
	@Before
	public void newTransaction() {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		dtaInfo.setDepVersion(VERSION);
		dtaInfo.setParVersion(parmVersion);
		dtaInfo.setDtaType(2);
		epId = DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, "XMLT_TEST");
		dtaInfo.setTpId(epId);
		// Sets HEAD.CNT at index 0 to 0, so HEAD_S, whose RecNum is CNT, finds a count of zero
		// records.
		EPOper.put(epId, "HEAD.CNT", 0, 0);
	}

	/**
	 * The given implementation is registered as the XML message format, so FormatTool dispatches
	 * the XML formats to it.
	 */
	private static FormatTool tool(AbstractBufferFormat xml) {
		AbstractFormatRegister register = new AbstractFormatRegister();
		register.setXmlMessageFormat(xml);
		FormatTool tool = new FormatTool();
		tool.setAbstractFormatRegister(register);
		return tool;
	}

	private static String build(AbstractBufferFormat xml, String fmt) throws Exception {
		// Decoding as UTF-8 is correct here because only UTF-8 formats are built.
		return new String(tool(xml).build(fmt), StandardCharsets.UTF_8);
	}

	/** 子格式必须有数据（NotNull=no）而数据区中没有子格式数组、也无个数域：报 11008，而不是静默地不写 */
	@Test
	public void requiredPoolSubFormatWithoutRecordsFails() throws Exception {
		// fail throws an AssertionError, which the BaseException catch does not trap, so a
		// successful build fails the test.
		try {
			String xml = build(new XMLMessageTFormat(), "HEAD_T");
			fail("built without the required sub format: " + xml);
		} catch (BaseException e) {
			assertEquals("11008", e.getErrorCode());
		}
	}

	/** 数据区中没有子格式数组，个数域为 0（SpclSimple）或未配置（SpclComplex）：可缺省的子格式（NotNull=yes）照常组包，BuildNullTag 时写空占位 */
	@Test
	public void optionalPoolSubFormatWithZeroCountBuilds() throws Exception {
		// SpclSimple writes head and rec from the configured names, with rec carrying the TagName
		// line as its name attribute; the null tag appears even though CNT is 0.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><head><rec name=\"line\"></rec></head>",
				build(new XMLMessageTFormatSpclSimple(), "HEAD_S"));
		// SpclComplex has no null tag configured, so head is written empty.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><head></head>",
				build(new XMLMessageTFormatSpclComplex(), "HEAD_C"));
	}

	/** 数据项的文本交给子格式解析时按格式编码（GBK）取字节，而不是按平台缺省字符集 */
	@Test
	public void itemTextHandedToSubFormatInFormatEncoding() throws Exception {
		// The DOC text is escaped XML for LINE_G, and the whole message is GBK bytes; the Chinese
		// ID survives only if those bytes are decoded with GBK.
		tool(new XMLMessageTFormat()).parse("HEAD_G", "<head><DOC>&lt;line&gt;&lt;ID&gt;中文&lt;/ID&gt;&lt;/line&gt;</DOC></head>".getBytes("GBK"));
		assertEquals("中文", EPOper.get(epId, "LINE.ID", 0));
	}
}
