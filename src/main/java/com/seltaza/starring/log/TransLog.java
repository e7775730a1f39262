/*
 * Writes per-transaction trace logs as files under logHome, with the log's head line kept in
 * DtaInfo and shared by every TransLog built for it. getInstance caches one TransLog in
 * GVarContainer under "Trans_Log" and names its file from the DTA name and instance id. The
 * constructor sets logFlag through isLog and builds a head template with STEP and time
 * placeholders. writeLogHead fills those placeholders and appends the head. The four level methods
 * filter each message against the platform and DTA levels, then append one line through writeLog,
 * which opens and closes the file on every call. Failures are printed and passed to ErrLog instead
 * of being thrown.
 */
package com.seltaza.starring.log;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.exception.LocInfo;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.LogParam;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.util.DateTool;
import com.seltaza.starring.util.FileTool;
import com.seltaza.starring.util.StringTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

/**
 * 交易日志
 */
public class TransLog  extends BaseLog  {
	
	/**
	 * Set by setA or by writeLogHead; logByLevel uses it to append the elapsed milliseconds to any
	 * message containing "服务最终用时".
	 */
	private Date startTime = null;
	
	/**
	 * 设置流程开始时间
	 * @param startTime
	 */
	public void setA(Date startTime) {
		this.startTime = startTime;
	}
	
    /**日志标识名*/
	String logName;
	/** 日志开关 */
	boolean logFlag = false;

	protected StringBuffer headBuffer = new StringBuffer();
	public static final String CURDATETIMEMIL = "@@CURDATETIMEMIL@@";
	public static final String STEP = "@@STEP@@";

	// 日志头模板
	private static final String HEAD_TEMPLATE = "STEP[@@STEP@@] SEQ[%s] REQ[@@REQ@@] DTANAME[%s] NODENAME[%s] TIME[@@CURDATETIMEMIL@@]"
			+ SysDef.LINE_SP;
	// 版本号和依赖版本号
	private static final String VER_TEMPLATE = " P[%s] D[%s]" + SysDef.LINE_SP;
	// 日志模板 时间、步骤、类型
	public static final String TEMPLATE = "ITME[%s] STEP[@@STEP@@] TYPE[%s] "
			+ SysDef.LINE_SP;

	/**
	 * A smaller number means more severe; a message is written when its level is at most the
	 * effective threshold.
	 */
	public static final int ERROR = 1;  //错误级别
	public static final int WARN = 2;  //警告级别
	public static final int INFO = 3;  //普通级别
	public static final int DEBUG = 4;  //调试级别

	/**
	 * 基本的构造函数
	 * 
	 * @param logNameTmp
	 *            日志标识名
	 */
	public TransLog(String logNameTmp) {
		logName = logNameTmp;
		try {
			LogParam sysLog = getSysLogParm();
			if (isLog()) {
				logFlag = true;
				String path = "";
				// With date logging on, files go into a per-day folder, e.g.
				// <logHome>/<logDir>/2024-01-31/trans/<logName>.
				if (sysLog.isLogByDate()) {
					String curSysDate = DateTool.formatCurrentDate("yyyy-MM-dd");
					path = logHome + SysDef.FILE_SP+ sysLog.getLogDir() + SysDef.FILE_SP+ curSysDate + SysDef.FILE_SP+ "trans"
							+ SysDef.FILE_SP+ logName;
				} else {
					path = logHome + SysDef.FILE_SP+ sysLog.getLogDir() + SysDef.FILE_SP+ "trans"
							+ SysDef.FILE_SP+ logName;

				}
				// The path passed here is the same file path that writeLog builds for this
				// logName.
				logSizeCtrl(path);
			}
			
			DtaInfo dtaInfo = this.getDTAInfo();//获取DTA变量容器
			String currParmVersion = dtaInfo.getParVersion();//参数版本号
			// When DtaInfo carries no parameter version, the locally activated version from
			// RuntimePool is used to pick the parameter pool.
			if (null == currParmVersion
					|| currParmVersion.equals("")) {
				/**从RuntimePool中加载*/
				LocalInfo localInfo = RuntimePool.getInstance()
				.getPlatPubInfo().getLocalInfo();
				//获取本地已激活当前版本号
				currParmVersion = localInfo.getCurParNewVer();
				
			}
			ParmPool parmPool = PoolOperate.getParmPoolByVersion(currParmVersion);//获取配置值池
			ESAdmin esAdmin = parmPool.getEsadmin();
			production = esAdmin.isProduction();//判断是否为生产环境
			
			// A new head is built only when none exists or the cached one was made while the
			// sequence number was still null; otherwise the existing head is reused unchanged.
			if (dtaInfo.getHeadBuffer() == null
					|| dtaInfo.getHeadBuffer().indexOf("SEQ[null]") != -1) {
				headBuffer.append(String.format(HEAD_TEMPLATE, dtaInfo
						.getSeqNo(), dtaInfo.getDtaName(), dtaInfo
						.getNodeName()));
				headBuffer.append(String.format(VER_TEMPLATE, dtaInfo
						.getParVersion(), dtaInfo.getDepVersion()));
				dtaInfo.setHeadBuffer(headBuffer);
				
				// In production the head is also seeded into DtaInfo's log buffer, but only while
				// that buffer is still empty, so it appears at most once.
				if(production){
					StringBuffer buf = dtaInfo.getLogBuffer();
					if (buf.length() == 0) {
						String temp = headBuffer.toString();
						String time = DateTool.getCurDateTimeMil();
						temp = StringTool.replace(temp, CURDATETIMEMIL,
								time);
						// Drops the step field, e.g. "STEP[@@STEP@@] SEQ[42] ..." becomes "SEQ[42]
						// ...".
						temp = StringTool.replace(temp, "STEP[@@STEP@@] ",
								"");
						buf.append(temp);
					}
				}
			}
			// Rebinds to the shared head so that writeLogHead prints the same text as other
			// instances.
			headBuffer = dtaInfo.getHeadBuffer();
		} catch (Exception e) {
			// Construction never throws; on failure the fields keep their defaults, so logFlag can
			// stay false and every later write is skipped.
			e.printStackTrace(getExpOut());
			// 记录错误日志
			new ErrLog().errlog("10000", e, e.getMessage());
		}

	}

	/**
	 * 根据DTA名或系统参数确定是否需要打印日志
	 * 
	 * @return boolean ：true:需要打印日志；false:不打印日志
	 */
	private boolean isLog() {
		// Returns true only when both the system and the DTA log parameters exist and neither
		// debug type is DBGTYP_NO; a missing DTA name gives false.
		LogParam sysLogParam = getSysLogParm();
		DtaInfo dtaInfo = DtaInfo.getInstance();
		ParmPool parmPool = PoolOperate.getCurrVerParmPool();
		ESAdmin admin = parmPool.getEsadmin();
		DtaParm dtaParm = null;
		LogParam dtaLogParam = null;

		if (dtaInfo.getDrqInfo() != null) {
			dtaParm = admin.getDtaParm(dtaInfo.getDrqInfo().getSsDtaName());
			dtaLogParam = dtaParm.getDtaLog();
		} else {
			if (StringTool.isNullOrEmpty(dtaInfo.getDtaName())) {
				dtaLogParam = null;
			} else {
				dtaParm = admin.getDtaParm(dtaInfo.getDtaName());
				dtaLogParam = dtaParm.getDtaLog();
			}
		}

		if ((sysLogParam != null)
				&& (sysLogParam.getDbgTyp() != SystemParameter.DBGTYP_NO)
				&& ((dtaLogParam != null) && dtaLogParam.getDbgTyp() != SystemParameter.DBGTYP_NO)) {
			return true;
		}

		return false;
	}
	
	/**
	 * 获取单例的TransLog对象,根据参数加载系统级别和交易级别的日志
	 * <p>1、如果当前没有DTA信息，则使用trans.log</p>
	 * 
	 * @return 单例TransLog对象
	 */
	public static TransLog getInstance() {
		TransLog transLog = null;
		String logName = "";
		// Returns the cached instance when one exists, so later changes to DtaInfo do not rename
		// the file.
		if (GVarContainer.getVar("Trans_Log") != null) {
			transLog = (TransLog) GVarContainer.getVar("Trans_Log");
		} else {
			DtaInfo dtaInfo = DtaInfo.getInstance();
			String sDtaName = "";
			String sInstId = "";
			// Without DTA information the file is just "trans.log".
			if (dtaInfo == null) {
				logName = "trans.log";
				transLog = new TransLog(logName);
				GVarContainer.setVar("Trans_Log", transLog);
			} else {
				if (null == dtaInfo.getDrqInfo()) {
					/** 如果DrqInfo为空 */
					sDtaName = dtaInfo.getDtaName();
					sInstId = dtaInfo.getInstId() + "";
				} else {
					sDtaName = dtaInfo.getDrqInfo().getSsDtaName();
					sInstId = dtaInfo.getDrqInfo().getSinstId() + "";
				}
				// E.g. DTA "pay" with instance id 3 gives "trans-pay-3.log"; when DrqInfo is
				// present, its ss DTA name and sinst id are used instead.
				logName = "trans-" + sDtaName + "-" + sInstId + ".log";
				transLog = new TransLog(logName);
				GVarContainer.setVar("Trans_Log", transLog);
			}

		}

		return transLog;
	}
	
	/**
	 * 日志打印，WARN 级别
	 */
	public void warn(String fmt, Object... argv) {
		this.logByLevel(WARN, fmt, argv);
	}

	/**
	 * 日志打印，INFO级别
	 */
	public void info(String fmt, Object... argv) {
		this.logByLevel(INFO, fmt, argv);
	}

	/**
	 * 日志打印，DEBUG级别
	 */
	public void debug(String fmt, Object... argv) {
		this.logByLevel(DEBUG, fmt, argv);
	}

	/**
	 * 日志打印，ERROR 级别
	 */
	public void error(String fmt, Object... argv) {
		this.logByLevel(ERROR, fmt, argv);
	}

	private void logByLevel(int level, String fmt, Object... argv) {
		try {
			DtaInfo dtaInfo = DtaInfo.getInstance();
			ParmPool parmPool = PoolOperate.getCurrVerParmPool();
			ESAdmin admin = parmPool.getEsadmin();
			DtaParm dtaParm = null;
			LogParam dtaLogParam = null;

			// Resolves the DTA's log settings, preferring the DrqInfo DTA name; an unknown or
			// empty name leaves dtaLogParam null.
			if (dtaInfo.getDrqInfo() != null) {
				dtaParm = admin.getDtaParm(dtaInfo.getDrqInfo().getSsDtaName());
				dtaLogParam = dtaParm.getDtaLog();
			} else {
				if (StringTool.isNullOrEmpty(dtaInfo.getDtaName())) {
					dtaLogParam = null;
				} else {
					dtaParm = admin.getDtaParm(dtaInfo.getDtaName());
					if(null!=dtaParm){
						dtaLogParam = dtaParm.getDtaLog();
					}else{
						dtaLogParam = null;
					}
				}
			}
			
			/**获取平台级别的日志参数*/
			LogParam platLogParam = admin.getLogParam();
			// Without platform log parameters nothing is written at any level.
			if(platLogParam == null){
				return;
			}
			/**系统级别的日志级别*/
			int platLogLevel = platLogParam.getTransLog();
			/**服务/交易级别的日志级别：默认为DEBUG级别*/
			int dtaLogLevel = 4;
			if(dtaLogParam != null){
				dtaLogLevel = dtaLogParam.getTransLog();
			}
			
			// The effective threshold is the smaller of the two levels. E.g. platform 3 and DTA 4
			// give 3: INFO (3) is written and DEBUG (4) is dropped. flag stays true only when the
			// message must be dropped.
			boolean flag = true;
			/**
			 * 系统级别与服务或交易级别中较低的日志级别为准
			 */
			if (platLogLevel <= dtaLogLevel) {
				/**系统级别的日志级别小于等于服务或交易级别的，按系统级别的日志级别为准进行打印*/
				if(platLogLevel >= level){
					flag = false;
				}
			} else {
				/**系统级别的日志级别大于服务或交易级别的，按交易级别的日志级别为准进行打印*/
				if(dtaLogLevel >= level){
					flag = false;
				}
			}
			
			if (flag) {
				return;
			}

			// Checked after the level filter; false when isLog refused logging or the constructor
			// failed.
			if (!this.logFlag) {
				return;
			}
			
			// Each public level method calls this method directly, so the frame depth passed to
			// LocInfo is the same for all four.
			LocInfo loc = new LocInfo(new Throwable(), 2);
			StringBuffer buf = new StringBuffer();

			// "INFO" remains only for a level outside 1 to 4; known levels print as one letter.
			String strLevel = "INFO";
			switch (level) {
			case 1:
				strLevel = "E";
				break;
			case 2:
				strLevel = "W";
				break;
			case 3:
				strLevel = "I";
				break;
			case 4:
				strLevel = "D";
				break;
			}
			
			// The time is measured from startTime, e.g. a start 1500 ms earlier appends ":1500 ms"
			// to fmt.
			if(fmt!=null && fmt.indexOf("服务最终用时")!=-1 && startTime !=null){
				Date b = new Date();
				long interval = b.getTime() - startTime.getTime();
				fmt = fmt +":"+interval+" ms";
			}
			
			String time = DateTool.getCurDateTimeMil();

			// Combines the parent step number with the current sub-step number.
			String stepNo = dtaInfo.getParentLogStepNo() + dtaInfo.getLogSubStepNo();

			buf
					.append("STEP[" + stepNo + "] SEQ["
							+ dtaInfo.getSeqNo() + "] [" + dtaInfo.getDtaName()
							+ "] [" + strLevel + "] [" + time + "] ["
							+ loc.getFileName() + ":" + loc.getLineNum()
							+ "].[");
			String msg = fmt;
			// A call with no extra arguments still passes an empty array, so fmt is still run
			// through String.format and any '%' in it is read as a format specifier.
			if (argv != null && fmt != null) {
				msg = String.format(fmt, argv);
			}
			// The line looks like "STEP[s] SEQ[42] [dta] [I] [time] [File.java:10].[msg]".
			buf.append(msg + "]");
			this.writeLog(buf);

		} catch (Exception e) {
			e.printStackTrace(getExpOut());
			// 记录错误日志
			new ErrLog().errlog("10000", e, e.getMessage());
		}

	}

	/**
	 * 把StringBuffer写到日志文件中
	 * 
	 * @param sb
	 *            日志内容
	 */
	private void writeLog(StringBuffer sb) {
		PrintStream log = null;
		try {
			LogParam sysLog = getSysLogParm();
			// The path is rebuilt on every write, so with date logging a write made after midnight
			// goes into the new day's folder.
			String pathFile = logName;
			FileOutputStream fout;
			try {
				if (sysLog.isLogByDate()) {
					String curSysDate = DateTool
							.formatCurrentDate("yyyy-MM-dd");
					pathFile = logHome + SysDef.FILE_SP+ sysLog.getLogDir()+SysDef.FILE_SP + curSysDate + SysDef.FILE_SP+"trans"
							+SysDef.FILE_SP+ logName;
					File file = new File(logHome +SysDef.FILE_SP+ sysLog.getLogDir()+SysDef.FILE_SP + curSysDate +SysDef.FILE_SP+"trans");
				    // The folder is created when missing so that opening the stream in append mode
				    // does not fail.
				    if(!file.exists()){
				        file.mkdirs();
				    }	
					fout = new FileOutputStream(pathFile, true);
				} else {
					pathFile = logHome +SysDef.FILE_SP+ sysLog.getLogDir()+SysDef.FILE_SP+"trans" +SysDef.FILE_SP+ logName;
					File file = new File(logHome +SysDef.FILE_SP+ sysLog.getLogDir()+SysDef.FILE_SP+"trans");
				    if(!file.exists()){
				        file.mkdirs();
				    }
					fout = new FileOutputStream(pathFile, true);
				}	
			} catch (FileNotFoundException e) {
				// These wrapped errors are caught by the outer catch and reported to ErrLog;
				// callers never see them.
				throw new BaseException("10301", e, new Object[]{pathFile});
			} catch (SecurityException e) {
				throw new BaseException("10305", e, new Object[]{pathFile});
			}
	    	
			log = new PrintStream(fout, true);
			StringBuffer currentBuffer = new StringBuffer();
			currentBuffer.append(sb).append(SysDef.LINE_SP);
			log.print(currentBuffer.toString());
		} catch (Exception e) {
			e.printStackTrace(getExpOut());
			// 记录错误日志
			new ErrLog().errlog("10000", e, e.getMessage());
		} finally {
			if (log != null) {
				log.flush();
				log.close();
			}
		}
	}
	
	/**
	 * 写入日志头
	 */
	public void writeLogHead(){
		DtaInfo dtaInfo = DtaInfo.getInstance();
		ParmPool parmPool = PoolOperate.getCurrVerParmPool();
		ESAdmin admin = parmPool.getEsadmin();
		DtaParm dtaParm = null;
		LogParam dtaLogParam = null;
		if (dtaInfo.getDrqInfo() != null) {
			dtaParm = admin.getDtaParm(dtaInfo.getDrqInfo().getSsDtaName());
			dtaLogParam = (dtaParm == null) ? null : dtaParm.getDtaLog();
		} else {
			if (StringTool.isNullOrEmpty(dtaInfo.getDtaName())) {
				dtaLogParam = null;
			} else {
				dtaParm = admin.getDtaParm(dtaInfo.getDtaName());
				dtaLogParam = (dtaParm == null) ? null : dtaParm.getDtaLog();
			}
		}
		
		/**获取平台级别的日志参数*/
		LogParam platLogParam = admin.getLogParam();
		
		// Unlike logByLevel, a missing DTA setting suppresses the head instead of defaulting to
		// DEBUG.
		if ((dtaLogParam == null)||(platLogParam == null)) {
			return;
		}
		
		int platLogLevel = platLogParam.getTransLog();
		int dtaLogLevel = dtaLogParam.getTransLog();
		
		// The head is written only when the effective threshold is INFO or finer.
		boolean flag = true;
		/**
		 * 系统级别与服务或交易级别中较低的日志级别为准
		 */
		if (platLogLevel <= dtaLogLevel) {
			/**系统级别的日志级别小于等于服务或交易级别的，按系统级别的日志级别为准进行打印*/
			if (platLogLevel >= INFO) {
				flag = false;
			}
		} else {
			/**系统级别的日志级别大于服务或交易级别的，按交易级别的日志级别为准进行打印*/
			if (dtaLogLevel >= INFO) {
				flag = false;
			}
		}
		
		if (flag) {
			return;
		}
		if (!this.logFlag) {
			return;
		}
		PrintStream log = null;
		try {
			LogParam sysLog = getSysLogParm();
			FileOutputStream fout;
			try {
				String path;
				if(sysLog.isLogByDate()){
					String curSysDate = DateTool.formatCurrentDate("yyyy-MM-dd");
					path = logHome + SysDef.FILE_SP+ sysLog.getLogDir() + SysDef.FILE_SP +curSysDate+ SysDef.FILE_SP + "trans";
				}else{
					path = logHome + SysDef.FILE_SP+ sysLog.getLogDir() + SysDef.FILE_SP + "trans";
				}
				File dir = new File(path);
				if (!dir.exists()) {
					dir.mkdirs();
					// Permissions are set only on a folder created here, not on one that already
					// exists.
					FileTool.setDirReadableAndWritabl(dir);
				}
				fout = new FileOutputStream(path + SysDef.FILE_SP + logName, true);
			} catch (FileNotFoundException e) {
				throw new BaseException("10301", new Object[]{logName});
			} catch (SecurityException e) {
				throw new BaseException("10305", new Object[]{logName});
			}
			//记录日志开始记录的时间
			startTime = new Date();
			log = new PrintStream(fout, true);
			StringBuffer currentBuffer = new StringBuffer();
			String beginTime = DateTool.getCurDateTimeMil();
			// The placeholders are replaced in a local copy, so headBuffer and the head kept in
			// DtaInfo still hold @@CURDATETIMEMIL@@ and @@STEP@@ for later logs.
			String head = StringTool.replace(headBuffer
					.toString(), CURDATETIMEMIL, beginTime);
			// Uses the main step number, while ordinary log lines use the sub-step number.
			String step =  dtaInfo.getParentLogStepNo()+ dtaInfo.getLogStepNo();
			head = StringTool.replace(head, STEP, step);
			// The leading line separator leaves a blank line before each head in the file.
			currentBuffer.append(SysDef.LINE_SP).append(head);
			log.print(currentBuffer.toString());
		} catch (Exception e) {
			e.printStackTrace(getExpOut());
			// 记录错误日志
			new ErrLog().errlog("10000", e, e.getMessage());
		} finally {
			if (log != null) {
				log.flush();
				log.close();
			}
		}
	}
	
	/**
	 * 获取当前日志文件绝对路径
	 * 
	 * @return 当前日志文件绝对路径
	 * @throws BaseException 
	 */
	public String getFileAbsolutePath() throws BaseException {
		String idxName = "";
		// E.g. thread id 17 gives getLogPath() + "trans.log-17"; the instance's logName is not
		// used.
		idxName = "-" + Thread.currentThread().getId();
		return this.getLogPath() + "trans.log" + idxName;
	}
}
