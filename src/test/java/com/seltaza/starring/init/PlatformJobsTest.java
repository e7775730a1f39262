/*
 * Starts the platform from the sample folder plus the platjobs overlay and tests database parts,
 * error replies, error logging, transaction monitoring and the ALA parallel limit. Log and monitor
 * files are written by background threads, so waitForFile polls the work folder for them. The
 * parallel-limit test adds entries through ParalMsgReg and removes the same number in finally,
 * leaving the shared platform as it was for the other tests.
 */
package com.seltaza.starring.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSONObject;
import com.seltaza.starring.esb.drq.ParalMsgReg;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.respool.PoolOperate;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 平台作业: 以示例工作目录(work/)加 test resources 的 platjobs/etc 覆盖文件启动平台。覆盖文件配置数据库 demoDb
 * (H2 内存库，数据域 DemoDomain)、应用的 SQL 与映射文件、监控(Mons="yes")，服务 Cust(数据库部件先插入再按参数查询)
 * 与 Fail(流程抛出异常)。
 */
public class PlatformJobsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final String URL_PREFIX = "http://127.0.0.1:20013/HttpServer/HttpIn/";

	/**
	 * Kept so that tests can search its log and 01 folders for files the platform writes.
	 */
	private static Path work;

	@BeforeClass
	public static void start() throws Exception {
		// 工作目录在 SysDef 类加载时取定，须在其前设置
		work = tmp.newFolder("work").toPath();
		SampleWorkDir.copy(work, new File(PlatformJobsTest.class.getResource("/platjobs").toURI()).toPath());
		System.setProperty("JAVAWORKDIR", work.toString());
		assertEquals(work.toString().replace('\\', '/') + "/", SysDef.WORK_DIR);
		new InitServlet().init();
	}

	@AfterClass
	public static void stop() {
		StarringStartUp.shutdown();
	}

	private static JSONObject post(String svcCode, String json) throws IOException {
		return SampleWorkDir.post(URL_PREFIX + svcCode, json);
	}

	/** 在 dir 下找名字以 prefix 开头且含 text 的文件，至多等 10 秒(日志与监控文件由后台线程写出) */
	private static Path waitForFile(Path dir, String prefix, String text) throws Exception {
		// 100 tries at 100 ms, about 10 seconds. Returns null when nothing matches, leaving the
		// failure to the caller's assert.
		for (int i = 0; i < 100; i++) {
			// The folder may not exist yet, since it is created by background threads.
			if (Files.isDirectory(dir)) {
				try (Stream<Path> files = Files.walk(dir)) {
					// Walks the whole tree on every try and reads each file with a matching name
					// in full as UTF-8.
					for (Path p : (Iterable<Path>) files::iterator) {
						if (Files.isRegularFile(p) && p.getFileName().toString().startsWith(prefix)
								&& new String(Files.readAllBytes(p), StandardCharsets.UTF_8).contains(text)) {
							return p;
						}
					}
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	/** 数据库部件: 先插入请求的客户，再以客户号为参数查询，查回的行即响应 */
	@Test
	public void dataBasePartInsertsThenSelectsTheRowIntoTheReply() throws IOException {
		JSONObject reply = post("Cust", "{\"id\":7,\"name\":\"Alice\"}");
		assertEquals(7, reply.getIntValue("id"));
		assertEquals("Alice", reply.getString("name"));
	}

	/** 流程出错: 请求方得到错误码与信息，ALA 实例把错误写入错误日志 Starring.log.<日期> */
	@Test
	public void failingFlowRepliesErrorAndWritesErrorLog() throws Exception {
		JSONObject reply = post("Fail", "{\"id\":1,\"name\":\"x\"}");
		assertEquals("10000", reply.getString("code"));
		assertEquals("customer refused", reply.getString("msg"));
		assertNotNull("no error log entry from the ALA instance",
				waitForFile(work.resolve("log"), "Starring.log.", "DefaultALAInstImpl"));
	}

	/** 交易监控: Mons="yes" 时每笔交易在 <工作目录>/<NodeId>/TRAN.nmon 记一行 */
	@Test
	public void monitoringWritesTransactionFile() throws Exception {
		assertEquals("quote-for-m", post("Quote", "{\"name\":\"m\"}").getString("quote"));
		// The monitor file is looked for under folder 01 of the work folder and must contain
		// "Quote".
		Path tran = waitForFile(work.resolve("01"), "TRAN.nmon", "Quote");
		assertNotNull("no TRAN.nmon line for Quote", tran);
	}

	/** 服务逻辑分区 DemoAla 的并行数(MaxPalNum 4)已满时的请求(12007): 请求格式未设 __ERR_RET，HttpIn 的 ErrTab 按 DRQ 错误号设上，以 ErrRspFmt 应答 */
	@Test
	public void requestPastTheAlaParallelLimitGetsErrFmtReply() throws IOException {
		String version = PoolOperate.getUseParmVersion();
		// Registers four parallel entries for DemoAla under the current parameter version, filling
		// MaxPalNum 4 so that the next Quote request is refused.
		for (int i = 0; i < 4; i++) {
			ParalMsgReg.addParal("DemoAla", "127.0.0.1", version, (short) 3, 2);
		}
		try {
			JSONObject reply = post("Quote", "{\"name\":\"p\"}");
			assertEquals("10000", reply.getString("code"));
			assertEquals("内部请求失败", reply.getString("msg"));
		} finally {
			// Removes exactly the four entries added, even when an assert fails.
			for (int i = 0; i < 4; i++) {
				ParalMsgReg.reduceParal("DemoAla", "127.0.0.1", version, (short) 3, 2);
			}
		}
	}
}
