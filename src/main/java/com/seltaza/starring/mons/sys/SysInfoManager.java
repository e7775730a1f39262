/*
 * Collects system status records from any thread into one static bounded queue and writes them
 * from a single writer thread to a file whose name can change while it runs. addInfo stamps and
 * enqueues each record; run polls the queue and prints each record with the shared separator,
 * reopening the stream when FILE_NAME changes. stop clears the open flag so that run drains the
 * rest of the queue and then closes the stream.
 */
package com.seltaza.starring.mons.sys;

import com.seltaza.starring.mons.BaseMons;
import com.seltaza.starring.mons.IMonsManager;
import com.seltaza.starring.util.DateTool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SysInfoManager extends BaseMons implements Runnable, IMonsManager {
	/**
	 * Static, so every instance feeds and drains this one queue.
	 */
	private static LinkedBlockingQueue<SysInfo> queue = new LinkedBlockingQueue<SysInfo>(
			99999999);
	/**
	 *系统开关状态 启动
	 */
	public static final String RUN="启动";

	/**
	 *系统开关状态 停止
	 */
	public static final String STOP="停止";
	
	public static final String YES = "Y";
	public static final String NO = "N";

	public static void addInfo(String name, String desc, String remarks,String platform) {
		try {
			SysInfo sysInfo = new SysInfo(DateTool.getCurDateTime(), name,
					desc, remarks,platform);
			// On a full queue add throws IllegalStateException; the catch prints it and the record
			// is lost.
			queue.add(sysInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void run() {
		begin();
		FILE_NAME = getFileName();
		String fileName = FILE_NAME;
		if (isOpen()) {
			timer();
		}
		// After stop, the loop keeps running until the queued records are written.
		while (isOpen() || (ps != null && !queue.isEmpty())) {
			SysInfo sysInfo = null;
			try {
				// The 3-second timeout lets the loop recheck isOpen after stop even when no record
				// arrives.
				sysInfo = queue.poll(3, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (null == sysInfo)
				continue;
			// The local copy records which name the stream was opened under, so a changed
			// FILE_NAME causes exactly one close and reopen.
			if (!FILE_NAME.equals(fileName)) {
				fileName = FILE_NAME;
				if (ps != null) {
					ps.flush();
					ps.close();
				}
				ps = createPrintStream(getFileName());
			}
			ps.print(sysInfo.toString(separator));
		}
		if (ps != null) {
			ps.flush();
			ps.close();
		}
	}

	@Override
	public synchronized void stop() {
		notifyAll();
		open = false;
		if (timer != null) timer.cancel();
		System.out.println("SysInfoManager stoping...");
	}
}
