/*
 * Loads the parameter and resource pools from a temporary work directory holding copies of the
 * workdir/etc test resources, then checks values read from them. Each test gets a fresh
 * TemporaryFolder, but the PoolManager singleton is shared, so each test loads before asserting.
 * Two tests first edit the copied ESAdmin.xml: one replaces the version with a non-date and
 * expects code 13331, and one lowercases the declared encoding and expects Chinese text to
 * survive. One test writes the runtime pool to SysDef.WORK_DIR and reads it back. Tests that
 * expect a BaseException clear the error registration afterwards.
 */
package com.seltaza.starring.respool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.exception.ErrMsg;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.datadict.DataDict;
import com.seltaza.starring.struct.dta.DtaRunInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 资源池装载: 临时工作目录下的 etc/ESAdmin.xml、etc/Project.xml、etc/ManageInfo.xml，
 * classpath 下的平台 DataDict.xml、DataElement.xml。
 */
public class PoolManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 建立工作目录，复制 test resources 下 workdir/etc 的文件 */
	private File workDir() throws IOException {
		// ErrorMsg is created first because Files.copy does not create parent directories for
		// demo.properties.
		File etc = tmp.newFolder("etc");
		new File(etc, "ErrorMsg").mkdir();
		for (String name : new String[] { "ESAdmin.xml", "Project.xml", "ManageInfo.xml", "ErrorMsg/demo.properties" }) {
			try (InputStream in = getClass().getResourceAsStream("/workdir/etc/" + name)) {
				// A missing resource yields a null stream, and the copy then throws, failing the
				// test.
				Files.copy(in, new File(etc, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// Returns the folder that contains etc, which is the form preLoadParmPool and
		// preLoadResPool take.
		return etc.getParentFile();
	}

	@Test
	public void loadsParmAndResPoolsFromWorkDir() throws IOException {
		String dir = workDir().getPath();
		PoolManager pm = PoolManager.getInstance();
		// Each pool is first preloaded and then made active by its oper call, which returns true
		// on success.
		pm.preLoadParmPool(dir);
		assertTrue(pm.operParmPool());
		pm.preLoadResPool(dir);
		assertTrue(pm.operResPool());

		ESAdmin esAdmin = PoolOperate.getParmPool().getEsadmin();
		assertEquals("2026/12/01 10:00:00", PoolOperate.getUseParmVersion());
		assertEquals(3, esAdmin.getMaxShmVer());
		// TRANSEQ's maximum comes from the sequence definitions in the copied ESAdmin.xml.
		assertEquals(99999999, esAdmin.getDrqSeqMap().get("TRANSEQ").getMaxVal());
		assertNotNull(esAdmin.getMachParmMap().get("127.0.0.1"));

		assertEquals("Demo", PoolOperate.getProject().getName());
		// 平台数据字典并入业务资源池
		DataDict dict = (DataDict) PoolOperate.getResData(PoolOperate.DATADICT, "__GDTA_SVCNAME");
		// The platform entry is found in the business resource pool by name after the merge.
		assertEquals(64, dict.getMaxLen());
		// 项目 ErrorMsg 目录下的自定义错误信息
		assertEquals("custom error", ErrMsg.ERR_MSG.get("99001"));

		// Management info is loaded separately, after the two pools.
		pm.loadManageInfo(dir);
		assertEquals("demo", PoolOperate.getMangerInfo().getKey());
	}

	@Test
	public void restoredRuntimePoolHasNoParallelCountsOfTheLastRun() {
		// 上次运行未结束请求的并行数永不释放：随运行池恢复则重启后 ALA 一直 12007
		DtaRunInfo ala = new DtaRunInfo();
		// A parallel count of 4 is stored before saving; after restoring it must read 0.
		ala.getParaMsgInfo().setParal((short) 4);
		RuntimePool.getInstance().getDtaInfoHashMap().put("DemoAla", ala);
		RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().setCurResNewVer("2026/12/01 10:00:00");
		RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().setCurParNewVer("2026/12/01 10:00:00");
		// Written to and read back from SysDef.WORK_DIR, not the temporary folder.
		PoolManager.getInstance().runtimePoolToFile(SysDef.WORK_DIR);
		PoolManager.getInstance().fileToRuntimePool(SysDef.WORK_DIR);
		assertEquals(0, RuntimePool.getInstance().getDtaInfoHashMap().get("DemoAla").getParaMsgInfo().getParal());
	}

	@Test
	public void customSequenceWrapsToMinimum() throws IOException {
		PoolManager pm = PoolManager.getInstance();
		pm.preLoadParmPool(workDir().getPath());
		pm.operParmPool();
		// TESTSEQ: MinVal 1, MaxVal 3, Step 1
		assertEquals(2, StarringSeq.getCustomSeq("TESTSEQ"));
		assertEquals(3, StarringSeq.getCustomSeq("TESTSEQ"));
		assertEquals(1, StarringSeq.getCustomSeq("TESTSEQ"));
		try {
			StarringSeq.getCustomSeq("NOSEQ");
			fail("unknown sequence accepted");
		} catch (BaseException e) {
			// An undefined sequence name raises code 10415.
			assertEquals("10415", e.getErrorCode());
		}
		// Clears the registered error so later tests do not see it.
		BaseException.clearErrRegInfo();
	}

	@Test
	public void versionNotADateIsRejected() throws IOException {
		File dir = workDir();
		File esAdmin = new File(dir, "etc/ESAdmin.xml");
		String xml = new String(Files.readAllBytes(esAdmin.toPath()), StandardCharsets.UTF_8);
		// Every occurrence of the version string is replaced by "V1.0" before loading.
		Files.write(esAdmin.toPath(), xml.replace("2026/12/01 10:00:00", "V1.0").getBytes(StandardCharsets.UTF_8));
		try {
			PoolManager.getInstance().preLoadParmPool(dir.getPath());
			fail("Version V1.0 accepted");
		} catch (BaseException e) {
			assertEquals("13331", e.getErrorCode());
		}
		BaseException.clearErrRegInfo();
	}

	@Test
	public void lowerCaseDeclaredEncodingKeepsChineseText() throws IOException {
		File dir = workDir();
		File esAdmin = new File(dir, "etc/ESAdmin.xml");
		String xml = new String(Files.readAllBytes(esAdmin.toPath()), StandardCharsets.UTF_8);
		// Only the declared encoding name changes case; the bytes stay UTF-8.
		Files.write(esAdmin.toPath(), xml.replace("encoding=\"UTF-8\"", "encoding=\"utf-8\"").getBytes(StandardCharsets.UTF_8));
		PoolManager pm = PoolManager.getInstance();
		pm.preLoadParmPool(dir.getPath());
		pm.operParmPool();
		assertEquals("交易流水", PoolOperate.getParmPool().getEsadmin().getDrqSeqMap().get("TRANSEQ").getDesc());
	}
}
