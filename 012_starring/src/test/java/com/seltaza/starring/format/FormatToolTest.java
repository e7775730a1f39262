package com.seltaza.starring.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.format.support.AbstractFormatRegister;
import com.seltaza.starring.format.support.FlowTypeMessageFormat;
import com.seltaza.starring.format.support.JSonMessageFormat;
import com.seltaza.starring.format.support.XMLMessageFormat;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.xml.DataDictXML;
import com.seltaza.starring.respool.xml.DataElementXML;
import com.seltaza.starring.respool.xml.FormatXML;
import com.seltaza.starring.struct.dta.DtaInfo;

/**
 * 报文格式：FormatTool经AbstractFormatRegister按FmtType选取格式类，组包后再解包回数据池。
 * test resources 的 format/DataDict.xml、DataElement.xml、Format.xml 由项目的装载器装入资源池。
 */
public class FormatToolTest {

	private static final String VERSION = "FORMAT_TEST";

	@ClassRule
	public static TemporaryFolder work = new TemporaryFolder();

	private static ResPool pool;

	private static String parmVersion;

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
		pm.preLoadParmPool(work.getRoot().getPath());
		ParmPool parm = pm.getPreParmPool();
		pm.getParmPoolMap().put(parm.getParmVersion(), parm);
		pm.setCurrParmVersion(parm.getParmVersion());
		parmVersion = parm.getParmVersion();
		RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().setCurParNewVer(parm.getParmVersion());
	}

	@Before
	public void newTransaction() {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		dtaInfo.setDepVersion(VERSION);
		dtaInfo.setParVersion(parmVersion);
		epId = DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, "FORMAT_TEST");
		dtaInfo.setTpId(epId);

		AbstractFormatRegister register = new AbstractFormatRegister();
		register.setJsonMessageFormat(new JSonMessageFormat());
		register.setFlowTypeMessageFormat(new FlowTypeMessageFormat());
		register.setXmlMessageFormat(new XMLMessageFormat());
		tool = new FormatTool();
		tool.setAbstractFormatRegister(register);
	}

	private static String resource(String name) throws Exception {
		return new File(FormatToolTest.class.getResource(name).toURI()).getPath();
	}

	private void putOrder(String id, int qty, String note) {
		EPOper.put(epId, "ORDER.ID", 0, id);
		EPOper.put(epId, "ORDER.QTY", 0, qty);
		EPOper.put(epId, "ORDER.NOTE", 0, note);
	}

	@Test
	public void jsonBuiltFromDataPoolParsesBack() throws Exception {
		putOrder("A1", 3, "say \"hi\"");
		byte[] json = tool.build("ORDER_JSON");
		assertEquals("{\"order\":{\"ID\":\"A1\",\"QTY\":3,\"NOTE\":\"say \\\"hi\\\"\"}}", new String(json, "UTF-8"));

		EPOper.delete(epId, "ORDER");
		tool.parse("ORDER_JSON", " {\"order\" : {\"QTY\": 12 , \"NOTE\":\"a\\tb\", \"ID\":\"B2\"}}".getBytes("UTF-8"));
		assertEquals("B2", EPOper.get(epId, "ORDER.ID", 0));
		assertEquals(12, EPOper.get(epId, "ORDER.QTY", 0));
		assertEquals("a\tb", EPOper.get(epId, "ORDER.NOTE", 0));
	}

	@Test
	public void jsonWithOtherRootNameIsRejected() throws Exception {
		try {
			tool.parse("ORDER_JSON", "{\"bill\":{\"ID\":\"A1\"}}".getBytes("UTF-8"));
			fail("root name accepted");
		} catch (BaseException e) {
			assertEquals("11021", e.getErrorCode());
		}
	}

	/** Fixed-length items are padded by their fill and side when built and stripped when parsed. */
	@Test
	public void fixedLengthItemsArePaddedAndStripped() throws Exception {
		putOrder("AB", 42, "n1");
		assertEquals("000042AB      n1|", new String(tool.build("ORDER_FIX"), "UTF-8"));

		EPOper.delete(epId, "ORDER");
		tool.parse("ORDER_FIX", "000007XYZ     note|".getBytes("UTF-8"));
		assertEquals(7, EPOper.get(epId, "ORDER.QTY", 0));
		assertEquals("XYZ", EPOper.get(epId, "ORDER.ID", 0));
		assertEquals("note", EPOper.get(epId, "ORDER.NOTE", 0));
	}

	@Test
	public void valueLongerThanFixedLengthIsRefused() throws Exception {
		putOrder("ABCDEFGHI", 1, "n");
		try {
			tool.build("ORDER_FIX");
			fail("9 bytes built into an 8-byte item");
		} catch (BaseException e) {
			Throwable t = e;
			while (t instanceof BaseException && !"11024".equals(((BaseException) t).getErrorCode()) && t.getCause() != null) {
				t = t.getCause();
			}
			assertEquals("11024", ((BaseException) t).getErrorCode());
		}
	}

	@Test
	public void xmlBuiltFromDataPoolParsesBack() throws Exception {
		putOrder("A1", 3, "a<b");
		byte[] xml = tool.build("ORDER_XML");
		System.out.println("XML[" + new String(xml, "UTF-8") + "]");

		EPOper.delete(epId, "ORDER");
		tool.parse("ORDER_XML", xml);
		assertEquals("A1", EPOper.get(epId, "ORDER.ID", 0));
		assertEquals(3, EPOper.get(epId, "ORDER.QTY", 0));
		assertEquals("a<b", EPOper.get(epId, "ORDER.NOTE", 0));
	}
}
