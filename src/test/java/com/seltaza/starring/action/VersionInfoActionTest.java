/*
 * Copies ESAdmin.xml, Project.xml and one error message file from test resources into a temporary
 * etc folder. It loads the parameter and resource pools, then edits ESAdmin.xml from V1 to V2 and
 * reloads only the parameter pool. The parameter pool ends up with versions V1 and V2, current V2,
 * while the resource pool keeps only V1. The two tests query current versions and the parameter
 * version list through VersionInfoAction.
 */
package com.seltaza.starring.action;

import static org.junit.Assert.assertEquals;

import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.bean.ResPoolInfo;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 控制台资源池版本查询：参数池先后生效两个版本、业务池生效一个版本(PoolManager 装载工作目录 etc/ 下的文件)，
 * 当前版本查询只报各池的当前版本，参数池版本列表列出全部版本并只标记当前版本。
 */
public class VersionInfoActionTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * V1 must match the version text in the copied resources, or the replace below would leave the
	 * file unchanged and no second version would appear.
	 */
	private static final String V1 = "2026/12/01 10:00:00";
	private static final String V2 = "2026/12/02 10:00:00";

	@BeforeClass
	public static void loadPools() throws Exception {
		File etc = tmp.newFolder("etc");
		new File(etc, "ErrorMsg").mkdir();
		for (String name : new String[] { "ESAdmin.xml", "Project.xml", "ErrorMsg/demo.properties" }) {
			// Each resource is copied under the same relative name, which is why the ErrorMsg
			// subfolder is created first.
			try (InputStream in = VersionInfoActionTest.class.getResourceAsStream("/workdir/etc/" + name)) {
				Files.copy(in, new File(etc, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		String dir = tmp.getRoot().getPath();
		PoolManager pm = PoolManager.getInstance();
		// Each pool is preloaded from the folder, then activated by its oper call, in that order.
		pm.preLoadParmPool(dir);
		pm.operParmPool();
		pm.preLoadResPool(dir);
		pm.operResPool();
		File esAdmin = new File(etc, "ESAdmin.xml");
		String xml = new String(Files.readAllBytes(esAdmin.toPath()), StandardCharsets.UTF_8);
		// Only the parameter pool is reloaded after the edit, so it gains V2 while the resource
		// pool stays at V1.
		Files.write(esAdmin.toPath(), xml.replace(V1, V2).getBytes(StandardCharsets.UTF_8));
		pm.preLoadParmPool(dir);
		pm.operParmPool();
		// This machine name is the one reported for the resource pool.
		RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().setLocMchName("127.0.0.1");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void currentVersionsOfBothPools() throws Exception {
		VersionInfoAction action = new VersionInfoAction();
		assertEquals("success", action.queryCurrPoolVersion());
		Map<String, ResPoolInfo> map = (Map<String, ResPoolInfo>) action.getRetMap().get(BaseAction.DATA);
		assertEquals(V2, map.get(VersionInfoAction.PARM).getVersionNo());
		assertEquals(V1, map.get(VersionInfoAction.RES).getVersionNo());
		assertEquals("127.0.0.1", map.get(VersionInfoAction.RES).getMachineName());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void parmVersionListFlagsOnlyTheCurrentOne() throws Exception {
		VersionInfoAction action = new VersionInfoAction();
		assertEquals("success", action.queryParmVersionList());
		List<ResPoolInfo> list = (List<ResPoolInfo>) action.getRetMap().get(BaseAction.DATA);
		assertEquals(2, list.size());
		for (ResPoolInfo info : list) {
			// Each entry is flagged current exactly when its version is V2.
			assertEquals(V2.equals(info.getVersionNo()), info.isCurrentVersion());
		}
	}
}
