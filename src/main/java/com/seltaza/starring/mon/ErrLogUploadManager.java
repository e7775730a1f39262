/*
 * Holds static error-log upload settings that ErrLogUploadThread reads through the getters on
 * every cycle. start() records the node, project and machine, loads the config from
 * ErrLogBuildManager.initParam(), reads the monitor console IP and port from the current ESAdmin,
 * and then runs the shared runnable on a new thread. stop() stops that runnable and swaps in a new
 * one. Setters change values that the running thread picks up on its next cycle.
 */
package com.seltaza.starring.mon;

import com.seltaza.starring.console.errlog.ErrLogBuildManager;
import com.seltaza.starring.respool.ErrLogConfig;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.admin.ESAdmin;

/** 
 * 异常日志上传管理类
 */
public class ErrLogUploadManager {
	/**
	 * Runnable shared by start() and stop(); each start() call runs it on a new thread, and stop()
	 * replaces it with a fresh one.
	 */
	private static ErrLogUploadThread logUpload = new ErrLogUploadThread();
	/**
	 * Replaced in start(); the thread reads its wait interval and work directory from this field.
	 */
	private static ErrLogConfig config = new ErrLogConfig();
	//节点id
	private static String nodeID;
	//项目名称
	private static String projectName;
	//机器名
	private static String mchName;
	//监控端ip
	private static String monsConsoleIP;
	//监控端端口
	private static String monsConsolePort;
	
	
	/**
	 * 启动异常日志上传
	 * @param nodeId
	 * @param proName
	 * @param machineName
	 */
	public static void start(String nodeId, String proName, String machineName) {
		// These are set before the thread starts because the thread builds its file paths and tar
		// name from them.
		nodeID = nodeId;
		projectName = proName;
		mchName = machineName;
		//参数初始化
		config = ErrLogBuildManager.initParam();
		ESAdmin esAdmin = PoolOperate.getCurrVerParmPool().getEsadmin();
		monsConsoleIP = esAdmin.getMonsConsoleIP();
		monsConsolePort = esAdmin.getMonsConsolePort();
		// Each call starts another thread on the same runnable, so two start() calls without a
		// stop() leave two threads sharing one flag.
		new Thread(logUpload).start();	
	}

	public static String getMchName() {
		return mchName;
	}

	public static void setMchName(String mchName) {
		ErrLogUploadManager.mchName = mchName;
	}

	public static String getProjectName() {
		return projectName;
	}

	public static void setProjectName(String projectName) {
		ErrLogUploadManager.projectName = projectName;
	}

	/**
	 * 停止异常日志上传的线程
	 */
	public static void stop() {
		logUpload.stop();
		// A stopped runnable keeps flag false, so reusing it would exit run() at once; the
		// replacement lets a later start() run again.
		logUpload = new ErrLogUploadThread();
	}

	
	
	public static ErrLogConfig getConfig() {
		return config;
	}

	public static void setConfig(ErrLogConfig config) {
		ErrLogUploadManager.config = config;
	}

	public static String getNodeID() {
		return nodeID;
	}

	public static void setNodeID(String nodeID) {
		ErrLogUploadManager.nodeID = nodeID;
	}

	public static String getMonsConsoleIP() {
		return monsConsoleIP;
	}

	public static void setMonsConsoleIP(String monsConsoleIP) {
		ErrLogUploadManager.monsConsoleIP = monsConsoleIP;
	}

	public static String getMonsConsolePort() {
		return monsConsolePort;
	}

	public static void setMonsConsolePort(String monsConsolePort) {
		ErrLogUploadManager.monsConsolePort = monsConsolePort;
	}


	
	
}
