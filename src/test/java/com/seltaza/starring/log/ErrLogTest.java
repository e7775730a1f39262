/*
 * Checks that an error log call formats the message for its code and appends the errors this
 * thread registered through BaseException, most recent first. It writes that entry to the day's
 * log file, keeps the same text in the DtaInfo error buffer and clears the registry.
 * LogTestEnv.begin sets up the parameter pool before the call, and tearDown removes it afterwards.
 */
package com.seltaza.starring.log;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.exception.ErrMsg;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.struct.admin.LogParam;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.util.DateTool;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * 错误日志：按错误码取信息文本格式化，连同本线程登记过的错误链(后登记的在前)写到日志目录的 Starring.log.&lt;yyyyMMdd&gt;，
 * 同样内容留在 DtaInfo 的错误缓冲里，写完清空错误登记。
 */
public class ErrLogTest {

	@After
	public void tearDown() {
		LogTestEnv.end();
	}

	@Test
	public void messageAndRegisteredErrorsAreWrittenToTheDailyFileAndTheRegistryIsCleared() throws Exception {
		LogTestEnv.begin("ELOGDTA", new LogParam(), new LogParam());
		ErrMsg.ERR_MSG.put("19901", "first %s");
		ErrMsg.ERR_MSG.put("19902", "second %s");
		ErrMsg.ERR_MSG.put("19903", "bad value %s");
		new BaseException("19901", "A");
		new BaseException("19902", "B");
		DtaInfo.getInstance().setSeqNo("SEQ77");

		new ErrLog().errlog("19903", "X");

		File file = new File(SysDef.WORK_DIR, "log/Starring.log." + DateTool.getNowDate());
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// The daily file can hold entries from earlier runs, so the last entry carrying this run's
		// sequence number is the one examined.
		int at = text.lastIndexOf("SEQ[SEQ77]");
		assertTrue(text, at >= 0);
		String entry = text.substring(at);
		assertTrue(entry, entry.contains("].19903.bad value X"));
		// 19902 was registered after 19901, so it must appear first: a later registration comes
		// earlier in the written entry.
		assertTrue(entry, entry.indexOf("19902.second B") < entry.indexOf("19901.first A"));
		assertTrue(DtaInfo.getInstance().getErrBuffer().toString().contains("19903.bad value X"));
		assertNull(BaseException.getErrRegInfo());
	}
}
