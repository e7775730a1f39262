/*
 * Each test empties log/baselogtest under the work directory, sets MaxSize 1 and Rolling 1 on one
 * LogParam and opens the log environment, which tearDown closes. The log helper queues one
 * message, flushes it to base.log and checks that the thread's LOG_LIST is empty afterward. The
 * tests cover request-number substitution, rolling a full file and writing only failed
 * transactions.
 */
package com.seltaza.starring.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.struct.admin.LogParam;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 交易结束时的日志落盘：writeLog 把信息排进本线程队列，writeLogToFile 写到各自的文件(@@REQ@@ 换成请求流水)并清空队列；
 * 文件到 MaxSize(MB) 时改名为 -bak-时间 另起新文件，允许删日志时只保留 Rolling 个备份；DbgTyp 为 3 时只有出错交易才落盘。
 */
public class BaseLogTest {

	private static final String DTA = "BLOGDTA";
	private final File dir = new File(SysDef.WORK_DIR, "log/baselogtest");
	private final File file = new File(dir, "base.log");
	private final LogParam param = new LogParam();

	@Before
	public void setUp() {
		// listFiles returns null if the path is not a directory, but it is called only when the
		// directory exists.
		if (dir.exists()) {
			for (File f : dir.listFiles()) {
				f.delete();
			}
		}
		// MaxSize 1 means a 1 MB file triggers a roll; Rolling 1 keeps one backup.
		param.setMaxSize(1);
		param.setRolling(1);
		// The same LogParam goes in as both arguments, so a change made in a test, such as DbgTyp,
		// applies to both.
		LogTestEnv.begin(DTA, param, param);
	}

	@After
	public void tearDown() {
		LogTestEnv.end();
	}

	private String text(File f) throws Exception {
		// A missing file reads as an empty string, so "nothing written" and "file never created"
		// look the same.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	private void log(String msg) {
		BaseLog log = new BaseLog();
		log.writeLog(file.getPath(), msg);
		log.writeLogToFile();
		assertTrue(((Collection<?>) GVarContainer.getVar("LOG_LIST")).isEmpty());
	}

	@Test
	public void queuedMessageIsWrittenWithTheRequestNumber() throws Exception {
		DtaInfo.getInstance().setReqSeq("R42");
		log("REQ[@@REQ@@] hello");
		assertEquals("REQ[R42] hello" + SysDef.LINE_SP, text(file));
	}

	@Test
	public void fullFileIsRolledAndOnlyRollingBackupsAreKept() throws Exception {
		dir.mkdirs();
		// An old backup plus a current file of exactly 1 MiB (1048576 bytes), which reaches
		// MaxSize 1.
		File old = new File(dir, "base.log-bak-20000101000000");
		old.createNewFile();
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.setLength(1024L * 1024L);
		}
		log("fresh");
		assertEquals("fresh" + SysDef.LINE_SP, text(file));
		// The old backup is deleted, and the only backup left has the full 1 MiB length, so it is
		// the file that was rolled.
		assertFalse(old.exists());
		String[] backups = dir.list((d, name) -> name.startsWith("base.log-bak-"));
		assertEquals(1, backups.length);
		assertEquals(1024L * 1024L, new File(dir, backups[0]).length());
	}

	@Test
	public void debugTypeThreeWritesOnlyFailedTransactions() throws Exception {
		param.setDbgTyp(3);
		DrqMsgInfo drq = new DrqMsgInfo();
		drq.setSsDtaName(DTA);
		DtaInfo.getInstance().setDrqInfo(drq);
		// No error number has been set on drq yet, so under DbgTyp 3 nothing is written.
		log("ok");
		assertEquals("", text(file));
		// A non-zero error number marks the transaction as failed, so this message is written.
		drq.setDrqErrNo(2);
		log("failed");
		assertEquals("failed" + SysDef.LINE_SP, text(file));
	}
}
