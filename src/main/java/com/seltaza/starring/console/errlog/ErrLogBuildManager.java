/*
 * Holds the process-wide settings and pending entries for error-log output, and launches the
 * background writer. start() records the project, node and machine names, builds the configuration
 * from environment variables and runs the shared ErrLogBuildThread on a new thread. That thread
 * reads the names, configuration and cache back through these static getters. Other code adds
 * entries to the shared cache, and stop() tells the writer to end.
 */
package com.seltaza.starring.console.errlog;

import com.seltaza.starring.global.EnvTool;
import com.seltaza.starring.respool.ErrLogConfig;
import com.seltaza.starring.util.StringTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ErrLogBuildManager {
	/**
	 * One Runnable is shared by start() and stop(), and each start() call wraps this same instance
	 * in a new Thread.
	 */
	private static ErrLogBuildThread logBuild = new ErrLogBuildThread();

	/**
	 * Starts as a default-constructed ErrLogConfig until start() replaces it with the result of
	 * initParam(); the writer thread replaces it again after every cycle.
	 */
	private static ErrLogConfig config = new ErrLogConfig();

	/**
	 * The synchronized wrapper makes single add or remove calls atomic; copying or bulk removal
	 * must hold the list's own lock, as ErrLogBuildThread.writeLog does.
	 */
	private static List<String> logCache = Collections.synchronizedList(new ArrayList<String>());

	private static String nodeID;

	private static String projectName;

	private static String mchName;

	public static void start(String nodeId, String proName, String machineName) {

		projectName = proName;
		nodeID = nodeId;
		mchName = machineName;
		// The names and config are set before the thread starts, so its first cycle sees them.
		config = initParam();
		new Thread(logBuild).start();
	}

	public static void stop() {
		logBuild.stop();
	}

	public static String getMchName() {
		return mchName;
	}

	public static void setMchName(String mchName) {
		ErrLogBuildManager.mchName = mchName;
	}

	public static String getProjectName() {
		return projectName;
	}

	public static void setProjectName(String projectName) {
		ErrLogBuildManager.projectName = projectName;
	}

	public static ErrLogConfig initParam() {
		ErrLogConfig config = new ErrLogConfig();

		// 输出日志间隔时间,默认30
		String upInterTime = EnvTool.getenv("UpInterTime");
		// 输出缓存器的循环等待时间 默认30秒
		String errTime = EnvTool.getenv("ErrTime");
		// 异常输出路径
		String errWorkDir = EnvTool.getenv("ErrWorkDir");

		// Integer.parseInt throws NumberFormatException on a non-numeric value, so a bad variable
		// makes this method fail instead of falling back to 30.
		if (!StringTool.isNullOrEmpty(upInterTime)) {
			config.setUpInterTime(Integer.parseInt(upInterTime));
		} else {
			config.setUpInterTime(30);
		}

		if (!StringTool.isNullOrEmpty(errTime)) {
			config.setErrTime(Integer.parseInt(errTime));
		} else {
			config.setErrTime(30);
		}
		
		// The output directory falls back from ErrWorkDir to HOME, then to the current directory.
		if (((errWorkDir == null)) || errWorkDir.equals("")) {
			errWorkDir = EnvTool.getenv("HOME");
		}

		if ((errWorkDir == null) || errWorkDir.equals("")) {
			errWorkDir = ".";
		}

		// Backslashes become forward slashes and a trailing slash is added, e.g. C:\logs becomes
		// C:/logs/.
		errWorkDir = errWorkDir.replace("\\", "/");
		if (!errWorkDir.endsWith("/")) {
			errWorkDir += "/";
		}
		config.setErrWorkDir(errWorkDir);

		return config;
	}

	public static ErrLogConfig getConfig() {
		return config;
	}

	public static void setConfig(ErrLogConfig config) {
		ErrLogBuildManager.config = config;
	}

	public static List<String> getLogCache() {
		return logCache;
	}

	public static void setLogCache(List<String> logCache) {
		ErrLogBuildManager.logCache = logCache;
	}

	public static String getNodeID() {
		return nodeID;
	}

	public static void setNodeID(String nodeID) {
		ErrLogBuildManager.nodeID = nodeID;
	}
}
