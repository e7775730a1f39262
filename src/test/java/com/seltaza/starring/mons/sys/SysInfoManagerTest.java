/*
 * Checks that a system start/stop record queued with SysInfoManager.addInfo is written by the
 * manager's thread as one separator-joined line ending in the line separator. The record is queued
 * before the thread starts, and the manager writes to a temporary SYS.nmon set through an
 * anonymous subclass.
 */
package com.seltaza.starring.mons.sys;

import static org.junit.Assert.assertTrue;

import com.seltaza.starring.global.SysDef;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 系统启停信息: addInfo 入队，监控线程按分隔符写成一行到监控文件。
 */
public class SysInfoManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void queuedInfoIsWrittenAsOneLine() throws Exception {
		final String file = new File(tmp.getRoot(), "SYS.nmon").getPath();
		SysInfoManager manager = new SysInfoManager() {
			{
				pathFile = file;
			}
		};
		manager.setCycleTime(60000);
		SysInfoManager.addInfo("Demo.1", "start", "Starring", SysInfoManager.YES);
		Thread thread = new Thread(manager);
		thread.start();
		String text = "";
		// Waits until the file ends with a line separator, meaning a whole line has been written,
		// for at most 100 rounds of 50 ms.
		for (int i = 0; i < 100 && !text.endsWith(SysDef.LINE_SP); i++) {
			Thread.sleep(50);
			if (new File(file).exists()) {
				text = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
			}
		}
		manager.stop();
		thread.join(5000);
		assertTrue(text, text.startsWith("#$@"));
		// The YES flag passed to addInfo appears as Y, the last field of the line.
		assertTrue(text, text.endsWith("#$@Demo.1#$@start#$@Starring#$@Y" + SysDef.LINE_SP));
	}
}
