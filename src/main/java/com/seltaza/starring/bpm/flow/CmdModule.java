/*
 * Runs an operating-system command described by a flow part. If a parameter is present, it is
 * evaluated as an expression and appended to the command. On Windows the combined string goes
 * straight to Runtime.exec. Elsewhere it runs through /bin/sh -c with each argument single-quoted.
 * Standard output is drained on a separate thread and written to the trace log. Output on standard
 * error, or a non-zero exit code, fails with 15014.
 */
package com.seltaza.starring.bpm.flow;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.FlowLogItem;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.struct.flow.CmdPart;
import com.seltaza.starring.struct.flow.FlowParam;
import com.seltaza.starring.struct.flow.Part;
import com.seltaza.starring.util.StringTool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CmdModule implements IModule {

	public static final String LOG = "Cmd[%s]" + SysDef.LINE_SP;
	/**
	 * Joins command and arguments with one space.
	 */
	public static final String FORAMTSTR = "%s %s";

	@Override
	public void init(String tpid, int idx, Part module) {

	}

	@Override
	public void stop(String tpid, int idx, Part module) {

	}

	@Override
	public void process(String tpid, int idx, Part module, FlowLogItem logItem, ConcurrentHashMap<String, String> eventMap) {

		CmdPart cmdPart = (CmdPart) module;
		String cmd = cmdPart.getCmdName();

		TransLog.getInstance().debug(FlowParam.PART_TYPE_NAME.get(module.getType()) + ":" + module.getName() + " [" + cmd + "]");
		String param = cmdPart.getCmdParam();
		// Two strings are kept. shellCmd has quoted arguments for the shell, while cmd keeps the
		// raw arguments and is used for logging, error messages and the Windows exec.
		String shellCmd = cmd;
		if (!StringTool.isNullOrEmpty(param)) {
			// The expression result is cast to String, so a non-String result throws
			// ClassCastException.
			param = (String) Expr.calc(param, tpid, idx);
			shellCmd = String.format(FORAMTSTR, cmd, quoteArgs(param));
			cmd=String.format(FORAMTSTR, cmd, param);
		}
		logItem.setBody(String.format(LOG, cmd));
		String osName = System.getProperties().getProperty("os.name");
		InputStream in = null;
		InputStream err = null;
		Process process = null;
		try {
			if (osName.indexOf("Windows") > -1) {
				Runtime run = Runtime.getRuntime();
				process = run.exec(cmd);
			} else {
				String[] cmds = { "/bin/sh", "-c", shellCmd };
				process = Runtime.getRuntime().exec(cmds);
			}

			in = process.getInputStream();
			err = process.getErrorStream();

			// 正确输出流由另一线程先读出暂存，以免其管道写满后脚本阻塞，而下面一直等不到错误输出流结束
			final BufferedReader outRead = new BufferedReader(new InputStreamReader(in));
			final List<String> outLines = new ArrayList<String>();
			final IOException[] outError = new IOException[1];
			Thread outThread = new Thread() {
				public void run() {
					try {
						for (String outLine = outRead.readLine(); outLine != null; outLine = outRead.readLine()) {
							outLines.add(outLine);
						}
					} catch (IOException e) {
						outError[0] = e;
					}
				}
			};
			// A daemon thread will not keep the JVM alive if the process never closes its output.
			outThread.setDaemon(true);
			outThread.start();
			BufferedReader read = new BufferedReader(new InputStreamReader(err));
			// 判断脚本错误输出流
			String line = null;
			// Only the first error line is read, and it becomes the message argument. Any stderr
			// output fails the call even when the exit code would be zero.
			if ((line = read.readLine()) != null) {
				// 如果错误流有值则表明发生了错误，不再输出正确输出内容，直接抛出异常
				throw new BaseException("15014", new Object[] { cmd, line });
			}
			// Waiting here means every output line has been collected before it is logged.
			outThread.join();
			if (outError[0] != null) {
				throw outError[0];
			}
			// 以TRC日志输出脚本正确输出流内容
			for (String outLine : outLines) {
				TrcLog.log("Out.log", outLine);
			}

			// A non-zero exit fails with the exit code in the message. A zero exit destroys the
			// finished process.
			if (process.waitFor() == 0) {
				process.destroy();
			} else {
				throw new BaseException("15014", new Object[] { cmd, "退出码" + process.exitValue() });
			}

		} catch (IOException e) {
			throw new BaseException("15014", e, new Object[] { cmd, e.getMessage() });
		} catch (InterruptedException e) {
			throw new BaseException("15014", e, new Object[] { cmd, e.getMessage() });
		} finally {
			try {
				if (null != err)
					err.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (null != in)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void handlerException(String tpid, int idx, Part module, Exception exception) {

	}

	/**
	 * Splits on runs of whitespace and wraps each token in single quotes, escaping embedded
	 * quotes. For example, "a b's" becomes 'a' 'b'\''s'. Whitespace inside a token cannot survive,
	 * and a null param is quoted as the word null.
	 */
	private static String quoteArgs(String param) {
		StringBuilder sb = new StringBuilder();
		for (String token : String.valueOf(param).trim().split("\\s+")) {
			if (token.isEmpty()) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append('\'').append(token.replace("'", "'\\''")).append('\'');
		}
		return sb.toString();
	}

	/**
	 * Standalone entry point that runs a fixed cmd command and prints each stderr line prefixed
	 * with hashes. The operating-system check has no effect on what runs.
	 */
	public static void main(String[] args) {
		Runtime run = Runtime.getRuntime();
		try {
			String osName = System.getProperties().getProperty("os.name");
			if (osName.indexOf("Windows") > -1) {

			} else {

			}
			Process p = run.exec("cmd /c copy1 d:\\test.bat d:\\x.txt");
			InputStream in = p.getErrorStream();
			BufferedReader read = new BufferedReader(new InputStreamReader(in));
			String line = null;
			while ((line = read.readLine()) != null) {
				System.out.println("########" + line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
