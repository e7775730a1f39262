/*
 * Checks transaction logging per DTA instance. Each test deletes the instance's log file, installs
 * system and DTA log parameters through LogTestEnv, logs one error, one info and one debug line,
 * and returns what reached the file. The effective level is the lower of the two levels, and
 * DbgTyp 1 on the DTA suppresses all output.
 */
package com.seltaza.starring.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.struct.admin.LogParam;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * 交易日志：按 DTA 和实例写到 工作目录/&lt;LogDir&gt;/trans/trans-&lt;dta&gt;-&lt;实例&gt;.log；系统级和 DTA 级日志级别取低者，
 * 超过该级别的信息不写；DTA 的 DbgTyp 为 1 时不写。
 */
public class TransLogTest {

	private static final String DTA = "TLOGDTA";
	private final File file = new File(SysDef.WORK_DIR, "log/trans/trans-" + DTA + "-1.log");

	private String write(LogParam sysLog, LogParam dtaLog) throws Exception {
		// Deleting first means the returned text holds only this call's lines; an empty string
		// means no file was written at all.
		file.delete();
		LogTestEnv.begin(DTA, sysLog, dtaLog);
		TransLog log = TransLog.getInstance();
		log.error("error %s", "E1");
		log.info("info %s", "I1");
		log.debug("debug %s", "D1");
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	@After
	public void tearDown() {
		LogTestEnv.end();
	}

	private static LogParam level(int transLog, int dbgTyp) {
		LogParam p = new LogParam();
		p.setTransLog(transLog);
		p.setDbgTyp(dbgTyp);
		return p;
	}

	@Test
	public void theLowerOfSystemAndDtaLevelDecidesWhatIsWritten() throws Exception {
		// System level 4 and DTA level 3 give an effective level of 3: error and info lines are
		// written and the debug line is not.
		String text = write(level(4, 0), level(3, 0));
		assertTrue(text, text.contains("[" + DTA + "] [E]") && text.contains("error E1"));
		assertTrue(text, text.contains("[I]") && text.contains("info I1"));
		assertFalse(text, text.contains("debug D1"));
	}

	@Test
	public void dtaWithDebugTypeOneWritesNothing() throws Exception {
		assertFalse(write(level(4, 0), level(4, 1)).contains("E1"));
	}
}
