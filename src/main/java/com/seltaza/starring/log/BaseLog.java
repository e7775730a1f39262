/*
 * Routes log output to files under a base directory built from the work directory plus tenant,
 * system and image. writeLog fills the time, step and request placeholders and queues each message
 * with its target path on the shared LOG_LIST queue. writeLogToFile later appends the queued
 * messages to their files according to the debug type, rotating oversized files through
 * logSizeCtrl, and then clears the queue. getLogPath builds the directory from the DTA or system
 * LogParam, optionally with a date folder, and caches it on the DtaInfo. System.out and System.err
 * can be redirected to files by dupStd and restored most-recent-first by resetStd, while getExpOut
 * hands out a cached estack.log stream for stack traces.
 */
package com.seltaza.starring.log;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.EnvTool;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.mons.debug.DeBugInfo;
import com.seltaza.starring.mons.debug.DeBugManager;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.LogParam;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.util.DateTool;
import com.seltaza.starring.util.FileTool;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class BaseLog {
	/**
	 * Makes init capture curSysDate on the first construction only; after that, getLogPath updates
	 * curSysDate itself.
	 */
	private static boolean initFlag = false;
	/**
	 * Maps each full estack.log path to its open stream so getExpOut can reuse it; logSizeCtrl
	 * replaces an entry when it recreates the file, and restoreExplogTab empties the map.
	 */
	private static Hashtable<String, PrintStream> explogTab = new Hashtable<String, PrintStream>();

	/**
	 * Stack of the System.out streams that dupStd replaced; resetStd pops the last one to restore
	 * it.
	 */
	private static List<PrintStream> stdout = new ArrayList<PrintStream>();

	/**
	 * Stack of the System.err streams that dupStd replaced, popped by resetStd in the same way.
	 */
	private static List<PrintStream> stderr = new ArrayList<PrintStream>();

	public boolean production = false;

	/**
	 * Day (yyyy-MM-dd) for which stdout and stderr were last redirected; getLogPath compares it
	 * with today to move the streams to a new day's files.
	 */
	private static String curSysDate;

	/**
	 * Computed once when the class loads; setLogHomeNode may later append a node id to it.
	 */
	public static String logHome = getLogHome();
	private static ConcurrentHashMap<Long, Boolean> writeLogFlag = new ConcurrentHashMap<Long, Boolean>();

	/**
	 * Returns the shared map itself, not a copy, so changes made by callers are seen everywhere.
	 */
	public static ConcurrentHashMap<Long, Boolean> getWriteLogFlag()
	{
		return writeLogFlag;
	}
	/**
	 * getLogPath calls equals on curSysDate, so curSysDate must be set before that point;
	 * constructing any BaseLog sets it.
	 */
	protected void init() {
		if (!initFlag) {
			curSysDate = DateTool.formatCurrentDate("yyyy-MM-dd");
			initFlag = true;
		}
	}

	/**
	 * Creates the shared LOG_LIST queue in GVarContainer if it is absent, so that writeLog and
	 * writeLogToFile can find it, then runs init.
	 */
	public BaseLog() {
		if (GVarContainer.getVar("LOG_LIST") == null)
			GVarContainer.setVar("LOG_LIST",
					new LinkedBlockingQueue<String[]>());
		init();
	}

	/**
	 * Starts from SysDef.WORK_DIR, or the HOME environment variable when that is null, and appends
	 * each non-empty tenant, system and image segment with "/". For example, "/app" with tenant
	 * "t1", an empty system and image "img" gives "/app/t1/img". Creates that directory and its
	 * log/trans subdirectory, setting permissions only on directories it creates, and prints the
	 * path.
	 */
	public static String getLogHome() {
		String logpath = SysDef.WORK_DIR;
		if (null == logpath) {
			logpath = EnvTool.getenv("HOME");
		}
		String tenant = SysDef.TENANT;
		if (!StringTool.isNullOrEmpty(tenant))
			logpath += "/" + tenant;
		String system = SysDef.SYSTEM;
		if (!StringTool.isNullOrEmpty(system))
			logpath += "/" + system;
		String image = SysDef.IMAGE;
		if (!StringTool.isNullOrEmpty(image))
			logpath += "/" + image;

		File dir = new File(logpath);
		if (!dir.exists()) {
			dir.mkdirs();
			FileTool.setDirReadableAndWritabl(dir);
		}
		File tranDir = new File(logpath + SysDef.FILE_SP + "log" + SysDef.FILE_SP + "trans");
		if (!tranDir.exists()) {
			tranDir.mkdirs();
			FileTool.setDirReadableAndWritabl(tranDir);
		}
		System.out.println("logpath:" + logpath);
		return logpath;
	}

	/**
	 * Returns early when logHome equals WORK_DIR exactly, which happens when no tenant, system or
	 * image segment was added. Otherwise appends the node id, so "/app/t1" with node "n2" becomes
	 * "/app/t1/n2", creates the directories, and pushes new stdout and stderr redirections into
	 * the new home.
	 */
	public static void setLogHomeNode(String nodeId) {
		if (SysDef.WORK_DIR.equals(logHome)) {
			return;
		}
		logHome = logHome + "/" + nodeId;
		File dir = new File(logHome);
		if (!dir.exists()) {
			dir.mkdirs();
			FileTool.setDirReadableAndWritabl(dir);
		}
		File tranDir = new File(logHome + "/log" + SysDef.FILE_SP + "trans");
		if (!tranDir.exists()) {
			tranDir.mkdirs();
			FileTool.setDirReadableAndWritabl(tranDir);
		}
		// The previous redirections are not reset here, so they stay on the stacks underneath the
		// new ones.
		dupStdout();
		dupStderr();
	}

	/**
	 * 按DTA获取日志参数
	 * 
	 * @param dtaInfo
	 *            DTA对象
	 * @return 对象数组，有两个元素。第一个元素是LogParam，为日志参数对象，
	 *         第二个元素是boolean，取自系统日志参数，true表示日志目录以日期为区分
	 */
	protected static Object[] getLogParmByDTAInfo(DtaInfo dtaInfo) {
		LogParam logParm = null;
		String currParmVersion = null;
		String dtaName = null;
		boolean logByDateFlag = false;
		// With no DTA, dtaName stays null, so the system LogParam is chosen below.
		if (null == dtaInfo) {
			LocalInfo localInfo = RuntimePool.getInstance().getPlatPubInfo()
					.getLocalInfo();
			currParmVersion = localInfo.getCurParNewVer();
		} else {
			currParmVersion = dtaInfo.getParVersion();
			dtaName = dtaInfo.getDtaName();
		}

		// Returns null when the parameter pools are empty or not yet usable, so every caller
		// treats null as having no parameters and falls back to defaults.
		try {
			// 防止服务环境还未启动
			if (PoolManager.getInstance().getParmPoolCount() == 0) {
				return null;
			}
		} catch (Exception e) {
			// 出现异常说明参数池还未初始化
			return null;
		}

		// A DTA with a null or empty version falls back to the platform's current new parameter
		// version.
		if (null == currParmVersion || currParmVersion.equals("")) {
			LocalInfo localInfo = RuntimePool.getInstance().getPlatPubInfo()
					.getLocalInfo();
			currParmVersion = localInfo.getCurParNewVer();
		}

		ParmPool parmPool = PoolOperate
				.getParmPoolByVersion(currParmVersion);
		if (parmPool == null) {
			return null;
		}

		ESAdmin esAdmin = parmPool.getEsadmin();
		// A named DTA uses its own DtaParm log settings when they exist; an unknown name or no
		// name uses the system LogParam.
		if (null != dtaName && !"".equals(dtaName)) {
			DtaParm dtaParm = esAdmin.getDtaParm(dtaName);
			if (null != dtaParm) {
				logParm = dtaParm.getDtaLog();
			} else {
				logParm = esAdmin.getLogParam();
			}
		} else {
			logParm = esAdmin.getLogParam();
		}
		// The by-date flag is always read from the system LogParam, even when element 0 holds a
		// DTA's own parameters.
		logByDateFlag = esAdmin.getLogParam().isLogByDate();
		Object[] obj = new Object[2];
		obj[0] = logParm;
		obj[1] = logByDateFlag;
		return obj;
	}

	/**
	 * 获取系统日志参数
	 * 
	 * @return 系统日志参数对象
	 */
	protected static LogParam getSysLogParm() {
		LogParam logParm = null;
		// Reads the pool from PoolOperate.getParmPool() rather than by version, so the result does
		// not depend on the current DTA's parameter version.
		ParmPool parmPool = PoolOperate.getParmPool();
		ESAdmin esadmin = parmPool.getEsadmin();
		logParm = esadmin.getLogParam();
		return logParm;
	}

	/**
	 * Returns the rotation threshold in bytes. A positive maxSize is in megabytes, so 5 gives
	 * 5*1024*1024 = 5242880. Otherwise MAXLOGSIZE is read as a byte count, and 10000000 is used
	 * when that variable is absent or cannot be parsed.
	 */
	protected long getLogMaxSize() {
		LogParam logParm = null;
		Object[] obj = getLogParmByDTAInfo(this.getDTAInfo());
		if (obj != null && obj[0] != null) {
			logParm = (LogParam) (obj[0]);
		}

		if (logParm != null && logParm.getMaxSize() > 0) {
			return logParm.getMaxSize() * 1024L * 1024L;
		} else if (!StringTool.isNullOrEmpty(EnvTool.getenv("MAXLOGSIZE"))) {
			try {
				return Long.parseLong(EnvTool.getenv("MAXLOGSIZE"));
			} catch (Exception e) {
				e.printStackTrace();
				return 10000000;
			}
		} else {
			return 10000000;
		}
	}

	/**
	 * Number of backups to keep, from the DTA or system rolling value; it is 0 when no parameters
	 * are available, which makes backupCtrl delete nothing.
	 */
	protected int getMaxBackup() {
		LogParam logParm = null;
		Object[] obj = getLogParmByDTAInfo(this.getDTAInfo());
		if (obj != null && obj[0] != null) {
			logParm = (LogParam) (obj[0]);
		}

		if (logParm != null) {
			return logParm.getRolling();
		} else
			return 0;
	}

	/**
	 * Deletes one backup only when the system LogParam allows deleting logs and the number of
	 * existing backups has reached the rolling limit. The backup deleted is the one whose
	 * timestamp suffix sorts lowest, which is the oldest.
	 */
	private void backupCtrl(File dir, String logPath) {
		ParmPool parmPool = PoolOperate.getParmPool();
		ESAdmin esadmin = parmPool.getEsadmin();
		LogParam logParm = esadmin.getLogParam();
		if (!logParm.isDelLog()) {
			return;
		}

		String fname = logPath.substring(logPath.lastIndexOf("/") + 1)
				+ "-bak-";

		File[] lst = dir.listFiles(new DirFilter(fname));

		if (getMaxBackup() <= 0) {
			return;
		}
		// With a rolling value of 3, three existing backups cause one deletion, while two cause
		// none.
		if (lst.length < getMaxBackup())
			return;

		String minName = "";
		int idx = 0;
		// Takes the text after the last "-" as the timestamp; fixed-width yyyyMMddHHmmss strings
		// compare as text in time order.
		for (int i = 0; i < lst.length; ++i) {
			int beg = lst[i].getName().lastIndexOf("-") + 1;
			String name = lst[i].getName().substring(beg);
			// The first entry seeds minName while idx is already 0; later entries replace it only
			// when strictly smaller, so on a tie the earlier index is kept.
			if (minName.length() <= 0) {
				minName = name;
			} else if (minName.compareTo(name) > 0) {
				minName = name;
				idx = i;
			}
		}
		if (lst.length > 0)
			lst[idx].delete();
	}

	/**
	 * Makes sure the directory and file exist and sets their permissions. When the file has
	 * reached getLogMaxSize, renames it to "<path>-bak-<timestamp>" so the next write starts a new
	 * file. Exceptions are printed and swallowed, so the caller's write goes ahead anyway.
	 */
	protected void logSizeCtrl(String logPath) {
		long fsize = 0;
		if (null == logPath || logPath.length() <= 0) {
			return;
		}
		try {
			File logFile = new File(logPath);

			File dir = new File(logFile.getParent());
			if (!dir.exists()) {
				dir.mkdirs();
				FileTool.setDirReadableAndWritabl(dir);
			}
			if (!logFile.exists()) {
				FileTool.createFile(logFile,true);
				// A newly created estack.log gets a fresh stream in explogTab, and any different
				// stream cached for that path is closed, so getExpOut writes to the new file.
				if (logPath.endsWith("estack.log")) {
					PrintStream ps = createPrintStream(logPath);
					PrintStream old = explogTab.put(logPath, ps);
					if (old != null && old != ps) {
						old.close();
					}
				}
			}
			// Gives everyone read and write access to the file only when SysDef.ISLOGCHMOD is
			// false; the FileTool permission call below runs in both cases.
			if(!SysDef.ISLOGCHMOD)
			{
				logFile.setReadable(true,false);
				logFile.setWritable(true,false);
			}
			FileTool.setDirReadableAndWritabl(logFile);

			fsize = logFile.length();

			if (fsize < getLogMaxSize()) {
				return;
			}
			/* 寻找需要删除的旧日志文件 */
			backupCtrl(dir, logPath);

			String fileName = logPath + "-bak-"
					+ DateTool.getNowDateByFmt("yyyyMMddHHmmss");
			// If the rename fails, the file is kept as it is and is checked again on the next
			// write.
			if (!logFile.renameTo(new File(fileName))) {
				return;
			}
			logFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static accessor that instance methods call through this; it returns whatever
	 * DtaInfo.getInstance() gives.
	 */
	protected static DtaInfo getDTAInfo() {
		return DtaInfo.getInstance();
	}

	/**
	 * Builds the directory once per DtaInfo and caches it with setLogpath, so later calls return
	 * the cached value even after the date changes. Every branch ends with a separator, which
	 * getLogFileName relies on. For example, logHome "/app" with no parameters and FILE_SP "/"
	 * gives "/app/log//".
	 */
	protected static String getLogPath() {
		DtaInfo dtaInfo = getDTAInfo();

		if (dtaInfo.getLogpath() == null) {
			String logpath = logHome;
			String datePath = "";
			// 确保curSysDate已初始化
			new BaseLog();
			Object[] obj = getLogParmByDTAInfo(getDTAInfo());
			LogParam logParm = null;
			if (obj != null) {
				if (obj[0] != null) {
					logParm = (LogParam) (obj[0]);
				}
				// When logging by date and the day has changed since the last redirection, each
				// standard stream is popped and pushed again so it points at the new day's file.
				// The class lock stops two threads from doing this switch at the same time.
				if (obj[1] != null && (Boolean) obj[1]) {
					datePath = DateTool.formatCurrentDate("yyyy-MM-dd");
					synchronized (BaseLog.class) {
						if (!curSysDate.equals(datePath)) {
							resetStd(StdStream.STDOUT);
							dupStdout();
							resetStd(StdStream.STDERR);
							dupStderr();
							curSysDate = datePath;
						}
					}

				}
			}

			if (logParm != null) {
				String custLogDir = logParm.getLogDir();
				if (custLogDir != null && custLogDir.length() > 0) {
					// Strips leading slashes and inserts the date after the first segment. For
					// example, "/a/b" with date D becomes "a/D/b/".
					if (obj[1] != null && (Boolean) obj[1]) {
						while (custLogDir.substring(0, 1).equals("/")) {
							custLogDir = custLogDir.substring(1);
						}
						String str[] = custLogDir.split("[/]");
						for (int i = 0; i < str.length; i++) {
							if (i == 0) {
								custLogDir = str[i] + SysDef.FILE_SP
										+ datePath + SysDef.FILE_SP;
							} else {
								custLogDir += str[i] + SysDef.FILE_SP;
							}
						}
					}
					logpath = logpath + SysDef.FILE_SP + custLogDir
							+ SysDef.FILE_SP;
				} else {
					logpath = logpath + SysDef.FILE_SP + "log"
							+ SysDef.FILE_SP + datePath + SysDef.FILE_SP;
				}
			} else {
				logpath = logpath + SysDef.FILE_SP + "log" + SysDef.FILE_SP
						+ datePath + SysDef.FILE_SP;
			}

			File dir = new File(logpath);
			if (!dir.exists()) {
				dir.mkdirs();
				FileTool.setDirReadableAndWritabl(dir);
			}
			dtaInfo.setLogpath(logpath);
		}
		return dtaInfo.getLogpath();
	}

	/**
	 * Appends "-<current thread id>" so that each thread writes its own file; for example, "abc"
	 * on thread 17 under "/app/log/" gives "/app/log/abc-17", and the caller adds any extension.
	 */
	protected static String getLogFileName(String fileName) throws BaseException {
		String idxName = "";
		idxName = "-" + Thread.currentThread().getId();
		return getLogPath() + fileName + idxName;
	}

	/**
	 * Does not open any file. It fills in the placeholders and queues the pair [logPath, msg] for
	 * a later writeLogToFile call, and it queues nothing when either the system or the DTA debug
	 * type is DBGTYP_NO.
	 */
	public void writeLog(String logPath, String msg) {
		// 用当前系统时间替换msg中的缺省时间字符串
		String time = DateTool.getCurDateTimeMil();
		msg = StringTool.replace(msg, "@@CURDATETIMEMIL@@", time);
		DtaInfo dtaInfo = DtaInfo.getInstance();
		// The step text is the parent step string followed by this step's number; for example, "P"
		// and 3 give "P3".
		String step = dtaInfo.getParentLogStepNo() + dtaInfo.getLogStepNo();
		msg = StringTool.replace(msg, "@@STEP@@", step);
		// 添加交易参考号
		if (!StringTool.isNullOrEmpty(dtaInfo.getReqSeq())) {
			msg = msg.replaceAll("@@REQ@@", dtaInfo.getReqSeq());
		}
		// 写入内存队列中
		LinkedBlockingQueue<String[]> logList = (LinkedBlockingQueue<String[]>) GVarContainer
				.getVar("LOG_LIST");

		// Recreates the queue if it was removed after construction.
		if (null == logList) {
			logList = new LinkedBlockingQueue<String[]>();
			GVarContainer.setVar("LOG_LIST", logList);
		}

		// DTA日志参数
		Object[] obj = getLogParmByDTAInfo(this.getDTAInfo());
		LogParam logParm = null;

		if (obj != null && obj[0] != null) {
			logParm = (LogParam) (obj[0]);
		}

		LogParam sysLog = getSysLogParm();

		// 系统日志不记录
		if (sysLog != null && SystemParameter.DBGTYP_NO == sysLog.getDbgTyp()) {
			return;
		}

		// DTA不记录
		if (logParm != null && SystemParameter.DBGTYP_NO == logParm.getDbgTyp()) {
			return;
		}
		
		String[] values = new String[2];
		values[0] = logPath;
		values[1] = msg;
		logList.add(values);
	}

	/**
	 * Opens the file in append mode with autoflush; FileNotFoundException maps to code 10301 and
	 * SecurityException to 10305, each with the path as argument.
	 */
	private static PrintStream createPrintStream(String path) throws BaseException {
		FileOutputStream fout;
		try {
			fout = new FileOutputStream(path, true);
		} catch (FileNotFoundException e) {
			throw new BaseException("10301", e, new Object[]{path});
		}catch(SecurityException e){
			throw new BaseException("10305", e, new Object[]{path});
		}
		return new PrintStream(fout, true);
	}

	/**
	 * Picks the stdout file from the current-version system LogParam. When logging by date it is
	 * logHome/<logDir with the date after its first segment>/stdout, or logHome/<date>/stdout with
	 * no logDir, which unlike getLogPath has no "log" folder. Otherwise it is
	 * logHome/<logDir>/stdout, and logHome/log/stdout when there is no ESAdmin.
	 */
	public static void dupStdout() {
		ESAdmin admin = PoolOperate.getCurrVerParmPool().getEsadmin();
		String fname = logHome;
		if (admin != null) {
			String logDir = admin.getLogParam().getLogDir();
			boolean logByDate = admin.getLogParam().isLogByDate();
			if (logByDate) {
				String datePath = DateTool.formatCurrentDate("yyyy-MM-dd");
				if (logDir != null && logDir.length() > 0) {
					while (logDir.substring(0, 1).equals("/")) {
						logDir = logDir.substring(1);
					}
					String str[] = logDir.split("[/]");
					for (int i = 0; i < str.length; i++) {
						if (i == 0) {
							logDir = str[i] + SysDef.FILE_SP + datePath
									+ SysDef.FILE_SP;
						} else {
							logDir += str[i] + SysDef.FILE_SP;
						}
					}
					fname = fname + SysDef.FILE_SP + logDir + SysDef.FILE_SP
							+ "stdout";
				} else {
					fname = fname + SysDef.FILE_SP + datePath + SysDef.FILE_SP
							+ "stdout";
				}
			} else {
				fname = fname + SysDef.FILE_SP + logDir + SysDef.FILE_SP
						+ "stdout";
			}
		} else {
			fname = fname + SysDef.FILE_SP + "log" + SysDef.FILE_SP
					+ "stdout";
		}
		File dir = new File(fname);
		File dirParent = new File(dir.getParent());
		if (!dirParent.exists()) {
			dirParent.mkdirs();
			FileTool.setDirReadableAndWritabl(dirParent);
		}

		dupStd(fname, StdStream.STDOUT);
	}

	/**
	 * Wraps a new append stream in a StdStream tagged with the type and installs it. Types other
	 * than STDOUT and STDERR are ignored. If the file cannot be opened, the trace goes to
	 * getExpOut and the current streams stay as they are.
	 */
	public static synchronized void dupStd(String fname, int type) {
		PrintStream out = null;
		if (type != StdStream.STDERR && type != StdStream.STDOUT)
			return;

		try {
			out = new StdStream(createPrintStream(fname), type);
			File dir = new File(fname);
			FileTool.setDirReadableAndWritabl(dir);
		} catch (Exception e) {
			e.printStackTrace(getExpOut());
			return;
		}
		// Pushes the current stream before replacing it so that resetStd can restore it.
		if (type == StdStream.STDERR) {
			stderr.add(System.err);
			System.setErr(out);
		} else {
			stdout.add(System.out);
			System.setOut(out);
		}

	}

	/**
	 * Undoes the latest dupStd for the type: it restores the stream pushed last, drops it from the
	 * stack and closes the stream that had been installed. Does nothing on an empty stack or an
	 * unknown type.
	 */
	public static synchronized void resetStd(int type) {
		PrintStream out = null;
		if (type == StdStream.STDERR) {
			int index = stderr.size() - 1;
			if (index < 0) {
				return;
			}
			out = System.err;
			System.setErr(stderr.get(index));
			stderr.remove(index);
		} else if (type == StdStream.STDOUT) {
			int index = stdout.size() - 1;
			if (index < 0) {
				return;
			}
			out = System.out;
			System.setOut(stdout.get(index));
			stdout.remove(index);
		}
		if (out != null) {
			out.close();
		}
	}

	/**
	 * Follows the same path rules as dupStdout for the stderr file, but joins the parts with "/"
	 * instead of SysDef.FILE_SP.
	 */
	public static void dupStderr() {
		ESAdmin admin = PoolOperate.getCurrVerParmPool().getEsadmin();
		String fname = logHome;
		if (admin != null) {
			String logDir = admin.getLogParam().getLogDir();
			boolean logByDate = admin.getLogParam().isLogByDate();
			if (logByDate) {
				String datePath = DateTool.formatCurrentDate("yyyy-MM-dd");
				if (logDir != null && logDir.length() > 0) {
					while (logDir.substring(0, 1).equals("/")) {
						logDir = logDir.substring(1);
					}
					String str[] = logDir.split("[/]");
					for (int i = 0; i < str.length; i++) {
						if (i == 0) {
							logDir = str[i] + "/" + datePath + "/";
						} else {
							logDir += str[i] + "/";
						}
					}
					fname = fname + "/" + logDir + "/" + "stderr";
				} else {
					fname = fname + "/" + datePath + "/" + "stderr";
				}
			} else {
				fname = fname + "/" + logDir + "/" + "stderr";
			}
		} else {
			fname = fname + "/log/" + "stderr";
		}
		File dir = new File(fname);
		File dirParent = new File(dir.getParent());
		if (!dirParent.exists()) {
			dirParent.mkdirs();
			FileTool.setDirReadableAndWritabl(dirParent);
		}
		dupStd(fname, StdStream.STDERR);
	}

	/**
	 * Opens both files in append mode and joins them in a MultiStream, without autoflush. Returns
	 * null unless exactly two names are given, and maps FileNotFoundException to 10301 with both
	 * names.
	 */
	private static PrintStream createPrintStream(String[] fileNames)
			throws BaseException {
		PrintStream ps = null;
		if (null != fileNames && 2 == fileNames.length) {
			try {
				FileOutputStream fo1 = new FileOutputStream(fileNames[0], true);
				FileOutputStream fo2 = new FileOutputStream(fileNames[1], true);
				MultiStream mStream = new MultiStream(fo1, fo2);
				ps = new PrintStream(mStream);
				return ps;
			} catch (FileNotFoundException fnfex) {
				throw new BaseException("10301", fnfex, new Object[]{fileNames[0]
						+ " " + fileNames[1]});
			}
		}
		return null;
	}

	/**
	 * Applies size control to estack.log in the current log directory, reuses or opens its stream,
	 * and writes a header with step, sequence, request, thread id and time, so each stack trace
	 * printed into it is labelled. Any failure falls back to System.err.
	 */
	public static PrintStream getExpOut() {
		PrintStream ps = null;
		try {
			String fname = getLogPath() + "estack.log";
			File file = new File(fname);
			BaseLog blog = new BaseLog();
			blog.logSizeCtrl(fname);
			ps = explogTab.get( fname);
			if(null == ps)
			{
				ps = createPrintStream( fname);
			}
			
			// After a rotation the file no longer exists under this name, so the cached stream,
			// which belonged to the file before the rename, is replaced by one on a new file.
			if( !file.exists()) {
				try {
					ps.close();
				} catch( Exception ee) {
					
				}
				ps = createPrintStream( fname);
			}
			DtaInfo dtaInfo = DtaInfo.getInstance();
			
			String seqNo = dtaInfo.getSeqNo();
			String pStep = dtaInfo.getParentLogStepNo() ;
			int step = dtaInfo.getLogStepNo() ;
			String reqSeq = dtaInfo.getReqSeq();
			// A null request sequence is printed as an empty REQ[].
			if( null == reqSeq) reqSeq = "";
			Long tID = Thread.currentThread().getId();
			ps.print( String.format("\nSTEP[%s%d] SEQ[%s] REQ[%s] TID[%d] [%s] \n", pStep, step, seqNo, reqSeq, tID, DateTool.getNowTimeInMillis()));			
			explogTab.put( fname,ps);
		} catch (Exception e) {
			e.printStackTrace();
			ps = System.err;
		}

		return ps;
	}

	protected static String getBusAppName() {
		// Always returns null here.
		return null;
	}

	/**
	 * Runs only test2.
	 */
	public static void main(String[] arg) {
		test2();
	}

	public static void test1() {
		// Sets the default time zone for the whole JVM, then exercises stdout and stderr
		// redirection and the error logs without undoing the redirection.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
		TimeZone tz = TimeZone.getDefault();
		System.out.println(EnvTool.getenv("ECAPWORKDIR"));
		System.out.println("123");
		System.out.println(tz.getID());
		System.out.println("print to stdout befor dup stdout filedescript");
		dupStdout();
		System.out.println("print to stdout after dup stdout filedescript");
		dupStderr();
		System.out.format("print to stdout....%d", 1);
		try {
			throw new FileNotFoundException();
		} catch (FileNotFoundException e) {
			e.printStackTrace(getExpOut());
			new ErrLog().errlog("10000", e.getMessage());
			TransLog.getInstance().error(e.getMessage());
			try {
				throw new BaseException("10000", new Object[]{"Socket连接失败!"});
			} catch (BaseException e1) {
				e1.printStackTrace(getExpOut());
				new ErrLog().errlog("10000", e1.getMessage());
				TransLog.getInstance().error(e1.getMessage());
			}
		}

	}

	/**
	 * Production path: appends the whole buffer collected on the DtaInfo in one write to
	 * "<logPath><dtaName>-<thread id>.log". getLogFileName and logSizeCtrl run outside the try, so
	 * failures there reach the caller.
	 */
	private void writeLogToFile(DtaInfo dtaInfo) {
		String fileName = dtaInfo.getDtaName();
		fileName = getLogFileName(fileName) + ".log";
		logSizeCtrl(fileName);
		PrintStream ps = null;
		try {
			// 生产环境日志缓存在dtaInfo中，此处统一写入文件
			ps = createPrintStream(fileName);
			String log = dtaInfo.getLogBuffer().toString();
			ps.print(log);
		}catch(Exception e)
		{
			e.printStackTrace(getExpOut());
		} 
		finally {
			if (ps != null) {
				ps.flush();
				ps.close();
			}
		}
	}

	/**
	 * Drains LOG_LIST, appending each queued message as one line and opening and closing its file
	 * per entry after size control. DBGTYP_NO at system or DTA level skips writing, and
	 * DBGTYP_DELAY writes only when the DRQ error number is non-zero. The queue is cleared whether
	 * or not anything was written, so skipped messages are dropped.
	 */
	public void writeLogToFile() {
		LinkedBlockingQueue<String[]> list = null;
		DtaInfo dtaInfo = DtaInfo.getInstance();
		try {
			
			
			if (dtaInfo.isProductionLogFlag()) {
				writeLogToFile(dtaInfo);
				return;
			}
			PrintStream log = null;
			list = (LinkedBlockingQueue<String[]>) GVarContainer.getVar("LOG_LIST");
			if (null == list){
				return;
			}

			// DTA日志参数
			LogParam logParm = null;
			Object[] obj = getLogParmByDTAInfo(this.getDTAInfo());
			if (obj != null && obj[0] != null) {
				logParm = (LogParam) (obj[0]);
			}

			LogParam sysLog = getSysLogParm();

			// 系统日志不记录
			if (sysLog != null && SystemParameter.DBGTYP_NO == sysLog.getDbgTyp()) {
				return;
			}

			// DTA不记录
			if (logParm != null && SystemParameter.DBGTYP_NO == logParm.getDbgTyp()) {
				return;
			}

			if (sysLog != null && SystemParameter.DBGTYP_DELAY == sysLog.getDbgTyp()
					|| logParm != null && SystemParameter.DBGTYP_DELAY == logParm.getDbgTyp()) {
				DrqMsgInfo drqInfo = dtaInfo.getDrqInfo();
				if (drqInfo == null) {
					return;
				}
				int errCode = drqInfo.getDrqErrNo();
				if (errCode == 0) {
					return;
				}
			}

			for (String[] values : list) {
				if (values == null){
					continue;
				}

				try {
					logSizeCtrl(values[0]);
					log = createPrintStream(values[0]);
					String str = values[1];

					// Messages queued before the request sequence was known still hold @@REQ@@; it
					// is filled in here, or removed when there is still no sequence.
					if (null != dtaInfo.getReqSeq()) {
						str = str.replaceAll("@@REQ@@", dtaInfo.getReqSeq());
					} else {
						str = str.replaceAll("@@REQ@@", "");
					}
					StringBuffer buf = new StringBuffer(str);
					buf.append(SysDef.LINE_SP);
					log.print(buf.toString());
				} catch (Exception ex) {
					ex.printStackTrace(getExpOut());
				} finally {
					if (log != null) {
						log.flush();
						log.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace(getExpOut());
			new ErrLog().errlog("10000", e, e.getMessage());
			TransLog.getInstance().error(e.getMessage());
		} finally {
			/*
			 * 监控开启(isMonsOpen)时，出错交易的现场交给DeBugManager记录
			 */
			if (list != null && list.size() > 0) {
				list.clear();
			}
			try {
				// 监控状态
				ESAdmin admin = null;
				if(StringTool.isNullOrEmpty(dtaInfo.getParVersion()))
				{
					admin = PoolOperate.getCurrVerParmPool()
							.getEsadmin();
				}
				else
				{
					admin = PoolOperate.getParmPoolByVersion(dtaInfo.getParVersion()).getEsadmin();
				}
				if (admin.isMonsOpen()) {
					DrqMsgInfo drqInfo = dtaInfo.getDrqInfo();
					if (drqInfo != null) {
						int errCode = drqInfo.getDrqErrNo();
						if (errCode == 0) {
							GVarContainer.removeVar("EXCEPTION_FLAG");
							return;
						}
						

						DeBugManager deBugManager = (DeBugManager) SpringUtil
								.getBean("deBugManager");
						DeBugInfo deBufInfo = new DeBugInfo();
						// The in, out and error buffers are encoded as UTF-8 bytes.
						deBufInfo.setInBytes(dtaInfo.getInBuffer().toString()
								.getBytes("UTF-8"));
						deBufInfo.setOutBytes(dtaInfo.getOutBuffer()
								.toString().getBytes("UTF-8"));
						deBufInfo.setErrLogBytes(dtaInfo.getErrBuffer()
								.toString().getBytes("UTF-8"));
						deBufInfo.setSeqNo(dtaInfo.getSeqNo());
						deBufInfo.setDtaName(dtaInfo.getDtaName());
						deBufInfo.setSvcName(dtaInfo.getSvcName());
						deBufInfo.setReqNo(dtaInfo.getReqSeq());
						deBugManager.addInfo(deBufInfo);
					}
				}
			} catch (Exception e) {
				e.printStackTrace(getExpOut());
				
				new ErrLog().errlog("10000", e, e.getMessage());
				TransLog.getInstance().error(e.getMessage());
			}

			GVarContainer.removeVar("EXCEPTION_FLAG");
		}
	}
	/**
	 * Follows the same flow as the no-argument version but drains the caller's queue; parameters,
	 * the request sequence and debug data still come from DtaInfo.getInstance().
	 */
	public void writeLogToFile(long thid,LinkedBlockingQueue<String[]> list) {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		
		try {
			
			if (dtaInfo.isProductionLogFlag()) {
				writeLogToFile(dtaInfo);
				return;
			}
			PrintStream log = null;

			if (null == list){
				return;
			}

			// DTA日志参数
			LogParam logParm = null;
			Object[] obj = getLogParmByDTAInfo(this.getDTAInfo());
			if (obj != null && obj[0] != null) {
				logParm = (LogParam) (obj[0]);
			}

			LogParam sysLog = getSysLogParm();

			// 系统日志不记录
			if (sysLog != null && SystemParameter.DBGTYP_NO == sysLog.getDbgTyp()) {
				return;
			}

			// DTA不记录
			if (logParm != null && SystemParameter.DBGTYP_NO == logParm.getDbgTyp()) {
				return;
			}

			if (sysLog != null && SystemParameter.DBGTYP_DELAY == sysLog.getDbgTyp()
					|| logParm != null && SystemParameter.DBGTYP_DELAY == logParm.getDbgTyp()) {
				DrqMsgInfo drqInfo = dtaInfo.getDrqInfo();
				if (drqInfo == null) {
					return;
				}
				int errCode = drqInfo.getDrqErrNo();
				if (errCode == 0) {
					return;
				}
			}

			for (String[] values : list) {
				if (values == null){
					continue;
				}

				try {
					logSizeCtrl(values[0]);
					log = createPrintStream(values[0]);
					String str = values[1];

					if (null != dtaInfo.getReqSeq()) {
						str = str.replaceAll("@@REQ@@", dtaInfo.getReqSeq());
					} else {
						str = str.replaceAll("@@REQ@@", "");
					}
					StringBuffer buf = new StringBuffer(str);
					buf.append(SysDef.LINE_SP);
					log.print(buf.toString());
				} catch (Exception ex) {
					ex.printStackTrace(getExpOut());
				} finally {
					if (log != null) {
						log.flush();
						log.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace(getExpOut());
			new ErrLog().errlog("10000", e, e.getMessage());
			TransLog.getInstance().error(e.getMessage());
		} finally {
			/*
			 * 监控开启(isMonsOpen)时，出错交易的现场交给DeBugManager记录
			 */
			if (list != null && list.size() > 0) {
				// Clears the queue passed in by the caller, not LOG_LIST.
				list.clear();
			}
			try {
				// 监控状态
				ESAdmin admin = null;
				if(StringTool.isNullOrEmpty(dtaInfo.getParVersion()))
				{
					admin = PoolOperate.getCurrVerParmPool()
							.getEsadmin();
				}
				else
				{
					admin = PoolOperate.getParmPoolByVersion(dtaInfo.getParVersion()).getEsadmin();
				}
				if (admin.isMonsOpen()) {
					DrqMsgInfo drqInfo = dtaInfo.getDrqInfo();
					if (drqInfo != null) {
						int errCode = drqInfo.getDrqErrNo();
						if (errCode == 0) {
							GVarContainer.removeVar("EXCEPTION_FLAG");
							return;
						}
						

						DeBugManager deBugManager = (DeBugManager) SpringUtil
								.getBean("deBugManager");
						DeBugInfo deBufInfo = new DeBugInfo();
						deBufInfo.setInBytes(dtaInfo.getInBuffer().toString()
								.getBytes("UTF-8"));
						deBufInfo.setOutBytes(dtaInfo.getOutBuffer()
								.toString().getBytes("UTF-8"));
						deBufInfo.setErrLogBytes(dtaInfo.getErrBuffer()
								.toString().getBytes("UTF-8"));
						deBufInfo.setSeqNo(dtaInfo.getSeqNo());
						deBufInfo.setDtaName(dtaInfo.getDtaName());
						deBufInfo.setSvcName(dtaInfo.getSvcName());
						deBufInfo.setReqNo(dtaInfo.getReqSeq());
						deBugManager.addInfo(deBufInfo);
					}
				}
			} catch (Exception e) {
				e.printStackTrace(getExpOut());
				new ErrLog().errlog("10000", e, e.getMessage());
				TransLog.getInstance().error(e.getMessage());
			}

			GVarContainer.removeVar("EXCEPTION_FLAG");
		}
	}
	/**
	 * Prints three exceptions through getExpOut, so each one gets its own header line.
	 */
	public static void test2() {
		try {
			throw new FileNotFoundException();
		} catch (Exception e) {
			e.printStackTrace(getExpOut());
			try {
				throw new BaseException("10001", new Object[]{"没有配置的错误码"});

			} catch (Exception e1) {
				e1.printStackTrace(getExpOut());
				try {
					throw new BaseException("10000", new Object[]{"配置过的错误码"});
				} catch (Exception e2) {
					e2.printStackTrace(getExpOut());
				}
			}
		}
	}

	public boolean isProduction() {
		return production;
	}

	public void setProduction(boolean production) {
		this.production = production;
	}

	/**
	 * Closes every cached estack stream, ignoring errors, and starts an empty map, so the next
	 * getExpOut call opens fresh streams.
	 */
	protected static void restoreExplogTab() {
		synchronized(explogTab) {
			for (PrintStream ps : explogTab.values()) {
				try {
					ps.close();
				} catch (Exception e) {

				}
			}
			explogTab = new Hashtable<String, PrintStream>();
		}
	}
}
