/*
 * Starts the monitors defined in spring-mons.xml through MonsManager for a one-DTA run map under a
 * fresh node name. It feeds one DTA info, warning, debug record and transaction record into their
 * queues, then polls the node's directory until each expected output file shows its entry. It
 * checks the separator-joined fields of each line and that stopAll leaves no monitor or extra
 * timer threads. A second test runs DeBugManager alone and checks that entries queued just before
 * stop still reach its file.
 */
package com.seltaza.starring.mons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.seltaza.starring.mons.debug.DeBugInfo;
import com.seltaza.starring.mons.debug.DeBugManager;
import com.seltaza.starring.mons.desc.DtaInfoManager;
import com.seltaza.starring.mons.tran.TranInfo;
import com.seltaza.starring.mons.tran.TranInfoManager;
import com.seltaza.starring.mons.warn.WarnInfoPool;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.ServiceCountInfo;
import com.seltaza.starring.util.SpringUtil;

/**
 * 监控总控：MonsManager.start 取 spring-mons.xml 的各监控 bean 起线程，定时统计 DTA/服务/系统并写出队列中的
 * DTA 信息、告警、调试现场、交易记录（系统启停记录见 SysInfoManagerTest）；stopAll 停下所有监控线程及其定时器。
 */
public class MonsManagerTest {

	@Test
	public void startWritesCountsAndQueuedRecordsAndStopAllEndsThreads() throws Exception {
		// A nanoTime suffix gives each run a new node directory, so files left by earlier runs
		// cannot satisfy the waits below.
		String node = "MT" + System.nanoTime();
		BaseMons.setNodeName(node);
		// Counts the timer threads already alive, so that only timers started by the monitors are
		// expected to disappear.
		int timersBefore = countThreads("Timer-");
		DtaRunInfo run = new DtaRunInfo();
		run.setMaxTradeTime(90);
		run.setMinTradeTime(5);
		run.setAllTradeNum(7);
		ServiceCountInfo svc = new ServiceCountInfo();
		svc.setTranNum(3);
		svc.setSucessdNum(2);
		run.getSrvInfoHashMap().put("Quote", svc);
		Map<String, DtaRunInfo> dtaMap = new HashMap<String, DtaRunInfo>();
		dtaMap.put("HttpIn", run);

		try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("mons/spring-mons.xml")) {
			SpringUtil.setContext(ctx);
			MonsManager.start(dtaMap, node);
			((DtaInfoManager) ctx.getBean("dtaInfoManager")).addInfo("HttpIn", "up");
			WarnInfoPool.getInstance().addWarnInfo("10:00:00", 1, "W01", 3, "queue full");
			DeBugInfo debug = new DeBugInfo();
			debug.setTime("10:00:01");
			debug.setDtaName("HttpIn");
			debug.setSvcName("Quote");
			debug.setSeqNo("S1");
			debug.setReqNo("R1");
			debug.setInBytes("in".getBytes(StandardCharsets.UTF_8));
			debug.setOutBytes("out".getBytes(StandardCharsets.UTF_8));
			debug.setErrLogBytes("err".getBytes(StandardCharsets.UTF_8));
			((DeBugManager) ctx.getBean("deBugManager")).addInfo(debug);
			TranInfo tran = new TranInfo();
			tran.setReqNo("R2");
			tran.setSvcCode("Quote");
			((TranInfoManager) ctx.getBean("tranInfoManager")).addTranInfo(tran);

			File dir = new File(BaseMons.path, node);
			String dpt = waitFor(dir, "DPT-", "HttpIn");
			String svcLines = waitFor(dir, "SVC-", "Quote");
			String sys = waitFor(dir, "NODE-", "#$@");
			String dta = waitFor(dir, "DTA.nmon", "HttpIn");
			String warn = waitFor(dir, "WARN.nmon", "W01");
			String debugLines = waitFor(dir, "DEBUG.nmon", "R1");
			String tranLines = waitFor(dir, "TRAN.nmon", "R2");
			// DTA 行：名称、交易数、总时间、最大、最小 ...（最小取自最小交易时间）
			assertTrue(dpt, dpt.contains("#$@HttpIn#$@7#$@0#$@90#$@5#$@"));
			// Service line: DTA, service, transaction count 3, three zero fields, then the success
			// count 2 set above.
			assertTrue(svcLines, svcLines.contains("#$@HttpIn#$@Quote#$@3#$@0#$@0#$@0#$@2"));
			assertTrue(sys, sys.contains("#$@0#$@0#$@1#$@0#$@0#$@0#$@"));
			assertTrue(dta, dta.startsWith("HttpIn#$@up"));
			// 出错交易现场：请求、应答、错误日志各以 Base64 写出
			assertTrue(debugLines, debugLines.startsWith("#$@10:00:01#$@HttpIn#$@Quote#$@S1#$@R1#$@aW4=#$@b3V0#$@ZXJy"));
			assertTrue(tranLines, tranLines.startsWith("#$@#$@#$@#$@R2#$@") && tranLines.contains("#$@Quote#$@"));
			// The warning line carries the node name from BaseMons.setNodeName, then 1, two empty
			// fields, the code W01, 3 and the text passed to addWarnInfo.
			assertTrue(warn, warn.contains("#$@" + node + "#$@1#$@#$@#$@W01#$@3#$@queue full#$@"));
		} finally {
			// stopAll sits in finally so that monitor threads do not outlive a failed assertion.
			MonsManager.stopAll();
		}
		// 队列线程在 3 秒轮询内退出，定时器随 stop 取消
		for (int i = 0; i < 100 && (countThreads("com.seltaza.starring.mons") > 0 || countThreads("Timer-") > timersBefore); i++) {
			Thread.sleep(100);
		}
		// Threads named with the monitors' package prefix must all be gone, and the timer count
		// must be back to where it started.
		assertEquals(0, countThreads("com.seltaza.starring.mons"));
		assertEquals(timersBefore, countThreads("Timer-"));
	}

	@Test
	public void debugEntriesQueuedAtStopAreStillWritten() throws Exception {
		// pathFile is assigned in an instance initializer of an anonymous subclass, so the manager
		// writes to this temporary file.
		final File file = File.createTempFile("DEBUG", ".nmon");
		file.deleteOnExit();
		DeBugManager manager = new DeBugManager() {
			{
				pathFile = file.getPath();
			}
		};
		// A 60 second cycle keeps regular cycles out of the test's timespan, so the check depends
		// on what stop writes.
		manager.setCycleTime(60000);
		Thread thread = new Thread(manager);
		thread.start();
		for (int i = 0; i < 300; i++) {
			DeBugInfo info = new DeBugInfo();
			info.setReqNo("R" + i);
			info.setInBytes(new byte[0]);
			info.setOutBytes(new byte[0]);
			info.setErrLogBytes(new byte[0]);
			manager.addInfo(info);
		}
		manager.stop();
		thread.join(10000);
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// R0 and R299 are the first and last entries queued, so both being present means both ends
		// of the queue were written.
		assertTrue(text.contains("#$@R0#$@") && text.contains("#$@R299#$@"));
	}

	/**
	 * Counts live threads whose names start with the prefix, taken from the JVM-wide set returned
	 * by Thread.getAllStackTraces.
	 */
	private static int countThreads(String prefix) {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.isAlive() && t.getName().startsWith(prefix)) {
				n++;
			}
		}
		return n;
	}

	/** 等到目录下以 prefix 开头的文件中出现 text，返回这些文件的内容 */
	private static String waitFor(File dir, String prefix, String text) throws Exception {
		String all = "";
		// Re-reads every matching file each round, for up to 100 rounds of 50 ms. It returns
		// whatever it has even if the text never appears, leaving the caller's assertion to report
		// the failure.
		for (int i = 0; i < 100 && !all.contains(text); i++) {
			Thread.sleep(50);
			all = "";
			File[] files = dir.listFiles();
			// A directory that does not exist yet lists as null and is treated as empty until the
			// monitors create it.
			for (File f : files == null ? new File[0] : files) {
				if (f.getName().startsWith(prefix)) {
					all += new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
				}
			}
		}
		return all;
	}
}
