/*
 * Runs the periodic writer that moves cached error-log entries into files. Each cycle waits
 * ErrTime seconds on a private monitor and writes whatever is in ErrLogBuildManager's cache to a
 * timestamped .elog file under ErrWorkDir/project/node/. It then reloads the configuration and
 * calls BaseLog.writeLogToFile. stop() clears the loop flag and wakes the wait under the same
 * monitor, so the thread ends without sitting out the rest of the interval.
 */
package com.seltaza.starring.console.errlog;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.util.FileTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ErrLogBuildThread implements Runnable {

	/**
	 * Cleared only by stop(); once it is false the loop ends.
	 */
	private boolean flag = true;

	/**
	 * Monitor for the timed wait, so stop() can notify the sleeping thread.
	 */
	private final Object object = new Object();

	@Override
	public void run() {
		System.out.println("-------------------- 异常日志输出线程启动成功 --------------------");
		Thread.currentThread().setName("StarringErrLogBuild is : " + Thread.currentThread().getId());
		while (flag) {
			synchronized (object) {
				try {
					// The wait is in milliseconds, so ErrTime 30 gives 30000; an ErrTime of 0
					// becomes wait(0), which sleeps until notified, and a negative value makes
					// wait throw IllegalArgumentException.
					object.wait(ErrLogBuildManager.getConfig().getErrTime() * 1000);
					// Checked straight after waking, so a stop() request returns before another
					// write step.
					if (!flag) {
						System.out.println("-------------------- 停止异常日志输出线程 --------------------");
						return;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			System.out.println("---------------异常日志生成触发---------------");
			if (!ErrLogBuildManager.getLogCache().isEmpty()) {
				try {
					writeLog();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Reading the environment again on every cycle lets the next wait length and output
			// directory follow the current values.
			ErrLogBuildManager.setConfig(ErrLogBuildManager.initParam());

			try {
				// Runs on every cycle, whether or not there were error entries, and its failures
				// print to BaseLog.getExpOut().
				new BaseLog().writeLogToFile();
			} catch (Exception e) {
				e.printStackTrace(BaseLog.getExpOut());
			}
		}
	}

	private void writeLog() {

		// 当前时间戳
		Date day = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		String time = df.format(day).toString();

		PrintStream log = null;
		String logInfoStr = "";
		int i = 1;
		try {
			List<String> logLines;
			// Takes a snapshot under the list lock, so producers can keep adding while the text is
			// built and the file is written.
			synchronized (ErrLogBuildManager.getLogCache()) {
				logLines = new ArrayList<String>(ErrLogBuildManager.getLogCache());
			}
			// Entries are joined with SysDef.LINE_SP between them and none after the last, so a,
			// b, c becomes a, separator, b, separator, c.
			for (String logInfo : logLines) {
				if (i != logLines.size()) {
					logInfoStr += (logInfo + SysDef.LINE_SP);
				} else {
					logInfoStr += logInfo;
				}
				i++;
			}

			String errDir = ErrLogBuildManager.getConfig().ErrWorkDir;

			// With directory /data/, project P, node N and machine M, the file is
			// /data/P/N/P-M-N-ERROR-time.elog.
			String filePath = (errDir.endsWith(File.separator) ? errDir : errDir + File.separator)
					+ ErrLogBuildManager.getProjectName() + File.separator + ErrLogBuildManager.getNodeID()
					+ File.separator;
			String fileName = filePath + ErrLogBuildManager.getProjectName() + "-" + ErrLogBuildManager.getMchName()
					+ "-" + ErrLogBuildManager.getNodeID() + "-ERROR-" + time + ".elog";

			File dir = new File(filePath);
			if (!dir.exists()) {
				dir.mkdirs();
				FileTool.setDirReadableAndWritabl(dir);
			}

			FileOutputStream fout;
			try {
				// Append mode means two writes within the same second extend one file.
				fout = new FileOutputStream(fileName, true);
			} catch (FileNotFoundException e) {
				throw new BaseException("10301", e, new Object[]{fileName});
			} catch (SecurityException e) {
				throw new BaseException("10305", e, new Object[]{fileName});
			}
			log = new PrintStream(fout, true);

			log.print(logInfoStr);
			// Only the first logLines.size() entries are removed, so entries added after the
			// snapshot stay for the next cycle. The removal comes after the print, so a failure to
			// open the file leaves the cache intact.
			synchronized (ErrLogBuildManager.getLogCache()) {
				ErrLogBuildManager.getLogCache().subList(0, logLines.size()).clear();
			}

		} catch (Exception e) {
			e.printStackTrace();
			new ErrLog().errlog("10000", e, e.getMessage());
		} finally {
			// Closing the PrintStream also closes the FileOutputStream under it.
			if (log != null) {
				log.flush();
				log.close();
			}
		}

	}

	public void stop() {
		synchronized (object) {
			flag = false;
			object.notify();
		}
	}

}
