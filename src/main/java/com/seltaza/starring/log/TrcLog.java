/*
 * Writes trace and application logs for the current transaction, whose context comes from DtaInfo.
 * The constructor resolves the parameter version, reads the production flag, and builds or reuses
 * the log header stored on DtaInfo. The instance checks isLog and chkLogLvl combine the adapter's
 * LogParam with the subsystem's LogParam to decide whether a trace type or level is written.
 * Static helpers such as log, error and txRunLog create a throwaway TrcLog for the level check and
 * format a line with step, sequence and caller location. They then either enqueue that line on the
 * global LOG_LIST queue or append it directly to a file.
 */
package com.seltaza.starring.log;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.exception.LocInfo;
import com.seltaza.starring.global.EnvTool;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.Project;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.LogParam;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.util.DateTool;
import com.seltaza.starring.util.StringTool;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 平台内各引擎的跟踪日志.
 * 通常要获得当前执行交易的内存对象, 因此各方法多为非静态
 *
 * 结构如下:
	TIME[yyyyMMdd-HHmmss.ms] STEP[02] TYPE[RUT] <动作的详细信息>
	INFO   RUT:[河北站方包1]

	INFO   MAP IN.河北帐务(8583):[VER: INS: OUT: 2]
	INFO      MAP IN.[00] 帐务数据:[ERR:状态或数据为空:FROM   _CURR_UNPACK[1].key=暂无]
	INFO   MAP IN.法层(PBOC3):[VER: INS: OUT: 8]
	INFO      MAP IN.[07] 交易日期时间:[ERR:There is a static cast exception:EXPR:[@@::<FROM:[DDETAIL][1].key=car_zh_sb>[1]]]
	INFO      MAP IN.[08] 个人电子钱包标识:[OFF:状态或数据为空]
	INFO      MAP IN.[10] IC卡认证代码:[OFF:状态或数据为空]
	INFO      MAP IN.[11] 个人信息:[OFF:状态或数据为空]
	INFO      MAP IN.[12] Alu_tooth 校验数据:[OFF:状态或数据为空]
	INFO      MAP IN.[13] 80数据:[OFF:状态或数据为空]
	INFO      MAP IN.[2A] ExtraData:[OFF:状态或数据为空]
	INFO      MAP IN.[MAC] 个人信息:[ERR:There is a static cast exception:EXPR:[@@::<FROM:[DDETAIL][1].den_pay_sn>[1]:ERROR:正常取CONICRE数据时发生异常:exp=com.seltaza.starring.exception.BaseException:取数据时发生错误:]]
	INFO   MAP OUT.法层(PBOC3):[VER: INS: OUT: 11]
	INFO      MAP OUT.[00] 电子钱包个人实体识别号:[ERR:There is a static cast exception:EXPR:[@@::<FROM:[WFORM][2]:ERROR:程序异常:exp=java.lang.IndexOutOfBoundsException:Index: 2, Size: 2>]]
	INFO INS RUT.过联快速体检流程:[FORMULA:<@@::<FROM:[_ERRO][FLOW_STATUS] 等于 '00'	[1]>[1]>]
 */
public class TrcLog extends BaseLog {
	/**
	 * 跟踪日志记录类型 常量
	 */
	public static final int EXPR = 1;// 公式类型
	public static final int COMM = 2;// 通讯类型
	public static final int FTSF = 3;// 文件传输
	public static final int DB   = 4;// 数据库
	public static final int PACK = 5;// 拆包组包
	public static final int RUT  = 6;// 映射路由

	/**
	 * TRANS has no case in isLog's switch, so isLog(TRANS) falls to the default branch and returns
	 * false.
	 */
	public static final int TRANS= 7;// trans跟踪
	public static final int EPX  = 8;// EPX跟踪
	public static final int ACT  = 9;// ACT跟踪
	public static final int FLOW = 10;// FLOW跟踪

	/**
	 * These values are compared against the ext-comm log type in transBytes. Simple suppresses the
	 * hex dump; any other value keeps it.
	 */
	public static final String COMMTYPE_DETAILED = "Detailed";//详细测试日志
	public static final String COMMTYPE_SIMPLE = "Simple";//简单测试日志


	/**
	 * 跟踪日志类型名称 常量
	 */
	public static final String EXPR_LOG = "EXPR";// 公式类型
	public static final String COMM_LOG = "COMM";// 通讯类型
	public static final String FTSF_LOG = "FTSF";// 文件传输
	public static final String DB_LOG   = "DB";  // 数据库
	public static final String PACK_LOG = "PACK";// 拆包组包
	public static final String RUT_LOG  = "RUT"; // 映射路由
	public static final String TRANS_LOG= "TRANS"; // TRANS
	public static final String EPX_LOG  = "EPX"; // EPX
	public static final String ACT_LOG  = "ACT"; // ACT
	public static final String FLOW_LOG  = "FLOW"; // FLOW

	/**
	 * LOG级别 常量
	 */
	public static final int ERROR= 1;// 错误
	/**
	 * Lower numbers are more severe. chkLogLvl passes a level when the adapter's log priority is
	 * at least that number, so a priority of INFO (3) admits ERROR, WARN and INFO but not DEBUG or
	 * TRACE.
	 */
	public static final int WARN = 2;// 警告
	public static final int INFO = 3;// 信息
	public static final int DEBUG= 4;// 调试
	public static final int TRACE= 5;// 跟踪

	protected StringBuffer    currentBuffer = new StringBuffer();
	/**
	 * The constructor replaces this with the buffer held in DtaInfo, so every TrcLog built for the
	 * same DtaInfo shares one header object.
	 */
	protected StringBuffer    headBuffer = new StringBuffer();

	/**
	 * These placeholders stay in the text until writeLogToFile runs. It replaces CURDATETIMEMIL
	 * with the current time and STEP with the parent step number followed by the current step
	 * number.
	 */
	public static final String CURDATETIMEMIL = "@@CURDATETIMEMIL@@";
	public static final String STEP = "@@STEP@@";

	/**
	 * The %s slots are filled once in the constructor with sequence number, DTA name and node
	 * name, while STEP, REQ and TIME stay as placeholders. A null sequence number formats as
	 * SEQ[null], which the constructor treats as a header that must be rebuilt.
	 */
	private static final String HEAD_TEMPLATE = "STEP[" + STEP +"] SEQ[%s] REQ[@@REQ@@] DTANAME[%s] NODENAME[%s] TIME[" + CURDATETIMEMIL + "]" + SysDef.LINE_SP;
	private static final String VER_TEMPLATE = " P[%s] D[%s]" + SysDef.LINE_SP;
	/**
	 * 数据/动作处理日志行定义， 格式: TIME[%s] STEP[«行号»] TYPE[TRANS] «日志内容»
	 * 分别对应   STEP(父步骤号+子步骤号) 日志时间（格式要与交易日志开始结束的utc相同）移动日志类型 注意本模板只用于数据移动，而交易的开始结束日志不使用本模板
	 */
	public static final String  TEMPLATE      = "STEP[" + STEP + "] TIME[%s] TYPE[%s] " + SysDef.LINE_SP;

	/**
	 * 构造函数为运行时分配好相关内存对象
	 */
	public TrcLog(){
		/**
		 * 初始化当前日志内容块
		 */
		DtaInfo dtaInfo = getDTAInfo();
		// A null or empty version on the context falls back to the platform's current new
		// parameter version, so the production flag is read from that pool instead.
		String currParmVersion = dtaInfo.getParVersion();
		if (null == currParmVersion || currParmVersion.equals("")) {
			LocalInfo localInfo =  RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
			currParmVersion = localInfo.getCurParNewVer();
		}
		ParmPool parmPool = PoolOperate.getParmPoolByVersion(currParmVersion);
		ESAdmin esAdmin = parmPool.getEsadmin();
		this.production =  esAdmin.isProduction();
		
		// The header is built only when none exists yet, or when the cached one was made before a
		// sequence number was known; otherwise the existing header is reused.
		if (dtaInfo.getHeadBuffer() == null || dtaInfo.getHeadBuffer().indexOf("SEQ[null]") != -1) {

			headBuffer.append(String.format(HEAD_TEMPLATE,
					dtaInfo.getSeqNo(),
					dtaInfo.getDtaName(),
					dtaInfo.getNodeName()));

			headBuffer.append(String.format(VER_TEMPLATE,
					dtaInfo.getParVersion(),
					dtaInfo.getDepVersion()));

			dtaInfo.setHeadBuffer(headBuffer);

			// 生产模式只取第0次尝试缓存的日志头内容
			if (production) {
				// In production, the header is written into the transaction's log buffer once,
				// with time and request sequence filled in and the STEP prefix removed. A
				// non-empty buffer means an earlier attempt already did this, so nothing is
				// appended again.
				StringBuffer buf = dtaInfo.getLogBuffer();
				if (buf.length() == 0){
					String temp = headBuffer.toString();
					String time = DateTool.getCurDateTimeMil();
					temp = StringTool.replace(temp, CURDATETIMEMIL, time);
					temp = StringTool.replace(temp, "STEP[" + STEP + "] ", "");
					// Nodes that never unpacked a request sequence get an empty REQ[] rather than
					// the raw placeholder.
					if (null != dtaInfo.getReqSeq()){//防止有的特殊节点没拆到请求序号
						temp = StringTool.replace(temp, "@@REQ@@", dtaInfo.getReqSeq());
					}else{
						temp = StringTool.replace(temp, "@@REQ@@", "");
					}
					buf.append(temp) ;
				}
				// In production the log buffer itself becomes the header, so header and
				// accumulated log are one object.
				dtaInfo.setHeadBuffer(buf);
			}
		}
		headBuffer = dtaInfo.getHeadBuffer();
	}


	/**
	 * 查看是否要进行正式代码日志输出
	 *<br>1.检测调试适配器 -> DevelopMode，检测调试适配器 -> LoggingLevel，(适配器 -> LoggingLevel, 环境参数 -> LoggingLevel) 交集.(包含)
	 *<br>1.1 若检测应用器类型，没有代码分组，不记<br>
	 *<br>
	 *<br>2.检测系统参数 -> 开启Warning
	 *<br>3更新调试适配器日志级别
	 *<br>
	 *<br>新增 生产模式 -> 查看 应用器 -> DevelopMode
	 * @param logType
	 * @return
	 */
	public boolean isLog(int logType) {
		LogParam  logParm = null;
		LogParam  sysLog  = null;
		DtaInfo   dtaInfo = getDTAInfo();

		// Both parameters are cached on DtaInfo after lookup. The cache is consulted only when the
		// DTA name is set, so without a name both are looked up again on every call.
		if (dtaInfo.getDtaName() != null && dtaInfo.getAdapterLogParam() != null) {
			logParm = dtaInfo.getAdapterLogParam();
		} else {
			// A null array or a null first element leaves logParm null, and that null is cached.
			Object[] obj = getLogParmByDTAInfo(getDTAInfo());
			if (obj != null && obj[0] != null) {
				logParm = (LogParam)obj[0];
			}
			dtaInfo.setAdapterLogParam(logParm);
		}

		if (dtaInfo.getDtaName() != null && dtaInfo.getSysLogParam() != null) {
			sysLog = dtaInfo.getSysLogParam();
		} else {
			sysLog = getSysLogParm();	//检测 -> 子系统参数 -> 开启Warning
			dtaInfo.setSysLogParam(sysLog);
		}

		boolean logFlag = false;


		//生产模式 或 调试模式，不跟踪日志
		if (logParm != null && logParm.getDbgTyp() == SystemParameter.DBGTYP_NO ||
			sysLog  != null && sysLog.getDbgTyp()  == SystemParameter.DBGTYP_NO) {
			return logFlag;
		}

		// With no adapter LogParam nothing is traced, even when the subsystem allows it. With both
		// present, a type is traced only if both flags are set: sysLog.isDbLog() true and
		// logParm.isDbLog() false gives false. Without a subsystem parameter, the adapter flag
		// decides alone.
		if (logParm != null && logParm.getDbgTyp() != SystemParameter.DBGTYP_NO) {
			switch (logType) {
			case EXPR:
				if (null != sysLog) {
					if (sysLog.getDbgTyp() != SystemParameter.DBGTYP_NO){
						logFlag = sysLog.isExprLog() & logParm.isExprLog();
					}
				} else {
					logFlag = logParm.isExprLog();
				}
				break;

			case COMM:
				if (null != sysLog) {
					if (sysLog.getDbgTyp() != SystemParameter.DBGTYP_NO){
						logFlag = sysLog.isExtCmLog() & logParm.isExtCmLog();
					}
				} else {
					logFlag = logParm.isExtCmLog();
				}
				break;

			case FTSF:
				if (null != sysLog) {
					if (sysLog.getDbgTyp() != SystemParameter.DBGTYP_NO){
						logFlag = sysLog.isFileLog() & logParm.isFileLog();
					}
				} else {
					logFlag = logParm.isFileLog();
				}
				break;

			case DB:
				if (null != sysLog) {
					if (sysLog.getDbgTyp() != SystemParameter.DBGTYP_NO){
						logFlag = sysLog.isDbLog() & logParm.isDbLog();
					}
				} else {
					logFlag = logParm.isDbLog();
				}
				break;
			case PACK :
				if (null != sysLog) {
					if (sysLog.getDbgTyp() != SystemParameter.DBGTYP_NO){
						logFlag = sysLog.isFmtLog() & logParm.isFmtLog();
					}
				} else {
					logFlag = logParm.isFmtLog();
				}
				break;
			case RUT :
				if (null != sysLog) {
					if (sysLog.getDbgTyp() != SystemParameter.DBGTYP_NO){
						logFlag = sysLog.isRutLog() & logParm.isRutLog();
					}
				} else {
					logFlag = logParm.isRutLog();
				}
				break;
			case EPX :
				if (null != sysLog) {
					if (sysLog.getDbgTyp() != SystemParameter.DBGTYP_NO){
						logFlag = sysLog.isEpxLog() & logParm.isEpxLog();
					}
				} else {
					logFlag = logParm.isEpxLog();
				}
				break;
			case ACT :
				if (null != sysLog) {
					if (sysLog.getDbgTyp() != SystemParameter.DBGTYP_NO){
						logFlag = sysLog.isActLog() & logParm.isActLog();
					}
				} else {
					logFlag = logParm.isActLog();
				}
				break;
			case FLOW:
				if (null != sysLog) {
					if (sysLog.getDbgTyp() != SystemParameter.DBGTYP_NO){
						logFlag = sysLog.isFlwLog() & logParm.isFlwLog();
					}
				} else {
					logFlag = logParm.isFlwLog();
				}
				break;

			// TRANS and any unknown type code land here, leaving logFlag false.
			default :
				break;
			}
		}
		return logFlag;
	}

	/*
	 * 获取日志等级做是否需要输出的判断
	 */
	private boolean chkLogLvl(int lvl) {
		// Unlike isLog, this reads both parameters fresh on each call instead of using the DtaInfo
		// cache.
		LogParam sysLog = getSysLogParm();
		LogParam  logParm = null;
		Object[] obj = getLogParmByDTAInfo(getDTAInfo());
		if (obj != null && obj[0] != null) {
			logParm = (LogParam)obj[0];
		}

		boolean flag = false;
		// This needs an adapter LogParam, neither dbgTyp equal to 1, and a log priority at or
		// above the requested level. For example, priority 4 admits DEBUG (4) but not TRACE (5).
		if (logParm != null &&
			1 != sysLog.getDbgTyp() &&
			1 != logParm.getDbgTyp() &&
			logParm.getLogPrio() >= lvl) {
			flag = true;
		}

		return flag;
	}

	/**
	 * 跟踪日志.
	 *
	 * @param expr 公式
	 * @return true 成功，false 失败
	 * @throws BaseException
	 */
	public boolean trcExpr(String expr) throws BaseException {
		//判断是否需要输出，若是生产模式，则不输出编译信息
		if (! isLog(EXPR)) return true;

		String logname = getLogFileName("expr.log");

		String mesg = new String();
		DateTool.getNowTimeInMillis();

		writeLog(logname, mesg);
		return true;
	}

	/**
	 * 跟踪公式执行结果.
	 *
	 * @return true 成功，false 失败
	 * @throws BaseException
	 */
	public boolean trcExprResult(Object result) throws BaseException {
		// It returns true without writing when EXPR tracing is off, so true does not mean a line
		// was written.
		if (! isLog(EXPR)) return true;

		String logname = getLogFileName("expr.log");

		StringBuffer msgBuf = new StringBuffer();
		// log result type and value
		int operNum = 0;
		int idx = 0;

		// A null result is labelled NULL and is still printed as VALUE[null] through string
		// concatenation.
		if (null == result) {
			msgBuf.append("RESULT TYPE[NULL], ");
		} else {
			msgBuf.append("RESULT TYPE[" + result.getClass().getSimpleName() + "], ");
		}
		msgBuf.append("VALUE[" + result + "]" + SysDef.LINE_SP);

		msgBuf.append("---- OPERATED ELEMENTS[" + operNum + "] ----" + SysDef.LINE_SP);

		writeLog(logname, msgBuf.toString());
		return true;
	}

	/**
	 * 记数据库Sql语句 Trace日志.
	 *
	 * @param strSql 被执行的SQL语句
	 * @param sqlCode SQL语句执行结果
	 * @return 无
	 * @throws BaseException
	 */
	public void trcDBSql(String strSql, int sqlCode) throws BaseException {
		if (!isLog(DB)) return;

		String logName = getLogFileName("database.log");

		StringBuffer msgBuf = new StringBuffer();
		// The leading line separator puts a blank line between entries. The time recorded is taken
		// when this method runs, after the statement has finished.
		msgBuf.append(String.format(SysDef.LINE_SP +  "SQLCODE[%d] END TIME[%s]" + SysDef.LINE_SP,
        		sqlCode,
        		DateTool.getNowTimeInMillis()));

		msgBuf.append(String.format("SQL:[%s]" + SysDef.LINE_SP, strSql));

		writeLog(logName,msgBuf.toString());
	}


	/**
	 * 不用实例化直接记录自己的日 志 <logName>日志名称
	 * 参考printf格式
	 * @param fmt    格式化字符串
	 * @param argv   不定参数，参考printf
	 */
	public static void log(String logName, String fmt, Object... argv){
		// This uses DEBUG, so the line is written only when the adapter's log priority is at least
		// 4.
		logByLevel(logName, DEBUG, fmt, argv);
	}

	public static void log2(String logName, String fmt, Object... argv){
		// The checks are the same as log, but the line is appended to the file immediately through
		// writeLogToFile2 instead of being queued.
		logByLevel2(logName, DEBUG, fmt, argv);
	}

	/**
	 * 不用实例化直接记录自己的日志, 参考printf格式
	 * @param fmt    格式化字符串
	 * @param argv   不定参数，参考printf
	 */
	public static void log(String fmt, Object... argv){
		DtaInfo dtaInfo = DtaInfo.getInstance();
		// The file is named after the current DTA name and instance id, so DTA name PAY with id 3
		// gives PAY-3.log.
		String logName = dtaInfo.getDtaName() + "-" + dtaInfo.getInstId() + ".log";
		logByLevel(logName, DEBUG, fmt, argv);
	}

	/**
	 * 不用实例化直接记录自己的日 志 <logName>日志名称, 输出错误日志. 参考printf格式
	 * @param logName (e.g. AA.log)
	 * @param fmt    格式化字符串
	 * @param argv   不定参数，参考printf
	 */
	public static void error(String logName, String fmt, Object... argv){
		logByLevel(logName, ERROR, fmt, argv);
	}

	/**
	 * 不用实例化直接记录自己的日 志 <logName>日志名称, 输出警告日志. 参考printf格式
	 * @param logName (e.g. AA.log)
	 * @param fmt    格式化字符串
	 * @param argv   不定参数，参考printf
	 */
	public static void warn(String logName, String fmt, Object... argv){
		logByLevel(logName, WARN, fmt, argv);
	}

	/**
	 * 不用实例化直接记录自己的日 志 <logName>日志名称, 输出信息日志. 参考printf格式
	 * @param logName (e.g. AA.log)
	 * @param fmt    格式化字符串
	 * @param argv   不定参数，参考printf
	 */
	public static void info(String logName, String fmt, Object... argv){
		logByLevel(logName, INFO, fmt, argv);
	}

	/**
	 * 不用实例化直接记录自己的日 志 <logName>日志名称, 输出跟踪日志. 参考printf格式
	 * @param logName (e.g. AA.log)
	 * @param fmt    格式化字符串
	 * @param argv   不定参数，参考printf
	 */
	public static void trace(String logName, String fmt, Object... argv){
		logByLevel(logName, TRACE,fmt, argv);
	}

	/**
	 * 通用方法，记录各级日志，须判日志级别. 不用实例化直接记录自己的日志, 参考printf格式
	 *
	 * @param logName (e.g. AA.log)
	 * @param level  日志级别 DEBUG=4
	 * @param fmt    格式化字符串
	 * @param argv   不定参数，参考printf
	 */
	private static void logByLevel(String logName, int level, String fmt, Object... argv){
		// This TrcLog exists only for the level check, but its constructor also builds the shared
		// header on DtaInfo if none exists yet.
		TrcLog t = new TrcLog();
		if (!t.chkLogLvl(level)){
			return;
		}

		String dlog = getLogPath() + logName;
		// LocInfo gets 2 here, one more than in logByte and txRunLog, because every path into this
		// method first passes through a public wrapper such as info or error.
		LocInfo loc = new LocInfo(new Throwable(), 2);
		StringBuffer buf = new StringBuffer();
		String strLevel = "I";

		switch (level) {
		case ERROR :
			strLevel = "E";
			break;
		case WARN :
			strLevel = "W";
			break;
		case INFO :
			strLevel = "I";
			break;
		case DEBUG :
			strLevel = "D";
			break;
		case TRACE :
			strLevel = "T";
			break;
		default :
			break;
		}
		DtaInfo dtaInfo = DtaInfo.getInstance();
		String nodeNo = dtaInfo.getNodeName();
		String seqNo = dtaInfo.getSeqNo();
		// The step is the parent step number and the sub step number concatenated as strings.
		String stepNo = dtaInfo.getParentLogStepNo() +dtaInfo.getLogSubStepNo();

		Project project =PoolOperate.getCurrVerResPool().getProject();
		String projectName = project.getName();

		String req = dtaInfo.getReqSeq();
		buf.append("STEP[" + stepNo +"] SEQ[" + seqNo+"] REQ[" + req+"] ["+DateTool.getNowTimeInMillis()
				+"] [" + strLevel + "] ["+loc.getFileName()+":"+loc.getLineNum()
				+ "] [ProjectName:" + projectName +"] [NodeNo:" + nodeNo
				+"].[");

		// If the arguments do not fit fmt, the format exception is swallowed and the raw fmt is
		// logged instead.
		String msg = fmt;
		try {
			msg = String.format(fmt, argv);
		} catch (RuntimeException e) {}

		buf.append(msg+"]");
		// Each thread gets its own file: AA.log written from thread 57 goes to AA.log-57 under the
		// log path.
		String idxName = "-" + Thread.currentThread().getId();
		writeLogToFile(dlog + idxName, buf.toString());
	}

	private static void logByLevel2(String logName, int level, String fmt, Object... argv){
		TrcLog t = new TrcLog();
		if (!t.chkLogLvl(level)){
			return;
		}

		String dlog = getLogPath() + logName;
		LocInfo loc = new LocInfo(new Throwable(), 2);
		StringBuffer buf = new StringBuffer();
		String strLevel = "I";

		switch (level) {
		case ERROR :
			strLevel = "E";
			break;
		case WARN :
			strLevel = "W";
			break;
		case INFO :
			strLevel = "I";
			break;
		case DEBUG :
			strLevel = "D";
			break;
		case TRACE :
			strLevel = "T";
			break;
		default :
			break;
		}
		DtaInfo dtaInfo = DtaInfo.getInstance();
		String nodeNo = dtaInfo.getNodeName();
		String seqNo = dtaInfo.getSeqNo();
		String stepNo = dtaInfo.getParentLogStepNo() +dtaInfo.getLogSubStepNo();

		Project project =PoolOperate.getCurrVerResPool().getProject();
		String projectName = project.getName();

		String req = dtaInfo.getReqSeq();
		buf.append("STEP[" + stepNo +"] SEQ[" + seqNo+"] REQ[" + req+"] ["+DateTool.getNowTimeInMillis()
				+"] [" + strLevel + "] ["+loc.getFileName()+":"+loc.getLineNum()
				+ "] [ProjectName:" + projectName +"] [NodeNo:" + nodeNo
				+"].[");

		String msg = fmt;
		try {
			msg = String.format(fmt, argv);
		} catch (RuntimeException e) {}

		buf.append(msg+"]");
		// This is written synchronously, without the thread suffix, so all threads append to one
		// file.
		writeLogToFile2(dlog, buf.toString());
	}
	/**
	 * 专供内存数据使用的写日志工具方法。
	 * 供用户记录自己的日 志。不用实例化直接调用，记日志 <logName>日志 名称 (e.g. AA.log)
	 *
	 * @param logName (e.g. AA.log)
	 * @param dumpBuf 要dump出来的内容数组
	 *
	 */
	public static void logByte(String logName, byte[] dumpBuf, int bufLen) {
		String dlog = getLogPath() + logName;
		// Unlike the other static helpers, this writes without any level or debug-type check; the
		// instance only supplies writeLog.
		TrcLog t = new TrcLog();
		LocInfo loc = new LocInfo(new Throwable(), 1);
		StringBuffer buf = new StringBuffer();

		buf.append("[" + DateTool.getNowTimeInMillis() + "] ["+loc.getFileName()+":"+loc.getLineNum()
				+ "] length=" + bufLen);
		buf.append(SysDef.LINE_SP + "< 0  1  2  3  4  5  6  7  8  9  A  B  C  D  E  F  > DISPLAY ASCII   " + SysDef.LINE_SP);

		byte[] asc = new byte[16];
		int i = 0;
		// Each row holds 16 bytes as two-digit hex. Bytes 0 to 32 show as '.' in the ASCII column,
		// while negative bytes are kept so multi-byte text stays in place.
		while (i < bufLen) {
			if (i % 16 == 0) buf.append("< ");
			buf.append(String.format("%02X ", dumpBuf[i]&0xFF));
			asc[i % 16] = (dumpBuf[i] < 0 || dumpBuf[i] > 32)? dumpBuf[i] : 0x2E; // from 0x21 to 0x7E is printable
			// After the 16th byte of a row, the ASCII column is closed and a fresh array is
			// started, so bytes from the previous row never reappear.
			if (++i % 16 == 0) {
				buf.append("> " + new String(asc) + SysDef.LINE_SP);
				asc = new byte[16];
			}
		}

		// A partial last row gets three spaces per missing hex cell so its ASCII column lines up.
		// For bufLen 20, i ends at 4, so 12 pads follow and 4 characters are shown.
		i %= 16;
		if (i != 0) {
			while (i++ < 16) buf.append("   ");
			buf.append("> " + new String(asc, 0, bufLen % 16) + SysDef.LINE_SP);
		}
		t.writeLog(dlog, buf.toString());
	}

	/**
	 * 生成内存报文结构
	 * @param dumpBuf 场景的响应内容字节数组
	 * @param bufLen 响应字节缓冲区长度
	 * @return
	 */
	public String transBytes(byte[] dumpBuf, int bufLen){
		// The subsystem's ext-comm log type wins when it is set; only when it is null or empty
		// does the adapter's type decide. Simple gives the header plus raw text, and any other
		// value adds the hex dump before the raw text.
		String sysExtCmtype = getSysLogParm().getExtCmLogType();
		LocInfo loc = new LocInfo(new Throwable(), 1);
		StringBuffer buf = new StringBuffer();

		buf.append("[" + DateTool.getNowTimeInMillis() + "] ["+loc.getFileName()+":"+loc.getLineNum()
				+ "] length=" + bufLen);
		// Without an adapter LogParam, only the header line is returned, even if the subsystem
		// type is set.
		Object[] obj = getLogParmByDTAInfo(getDTAInfo());
		if (obj != null && obj[0] != null) {
			LogParam  logParam = (LogParam)obj[0];
			String extCmLogType = logParam.getExtCmLogType();
			if (StringTool.isNullOrEmpty(sysExtCmtype)){
				if(COMMTYPE_SIMPLE.equals(extCmLogType)){//不返回16进制日志
					buf.append(SysDef.LINE_SP);
					// This converts the whole array with the platform default charset, not just
					// the first bufLen bytes.
					buf.append(new String(dumpBuf));
					return buf.toString();
				}else{
					buf.append(SysDef.LINE_SP + "< 0  1  2  3  4  5  6  7  8  9  A  B  C  D  E  F  > DISPLAY ASCII   " + SysDef.LINE_SP);

					byte[] asc = new byte[16];
					int i = 0;
					while (i < bufLen) {
						if (i % 16 == 0) buf.append("< ");
						buf.append(String.format("%02X ", dumpBuf[i]&0xFF));
						asc[i % 16] = (dumpBuf[i] < 0 || dumpBuf[i] > 32)? dumpBuf[i] : 0x2E; // from 0x21 to 0x7E is printable
						if (++i % 16 == 0) {
							buf.append("> " + new String(asc) + SysDef.LINE_SP);
							asc = new byte[16];
						}
					}

					i %= 16;
					if (i != 0) {
						while (i++ < 16) buf.append("   ");
						buf.append("> " + new String(asc, 0, bufLen % 16) + SysDef.LINE_SP);
					}
					buf.append(SysDef.LINE_SP);
					buf.append(new String(dumpBuf));
					return buf.toString();
				}
			}else{
				if (COMMTYPE_SIMPLE.equals(sysExtCmtype)){
					buf.append(SysDef.LINE_SP);
					buf.append(new String(dumpBuf));
					return buf.toString();
				}else{
					buf.append(SysDef.LINE_SP + "< 0  1  2  3  4  5  6  7  8  9  A  B  C  D  E  F  > DISPLAY ASCII   " + SysDef.LINE_SP);

					byte[] asc = new byte[16];
					int i = 0;
					while (i < bufLen) {
						if (i % 16 == 0) buf.append("< ");
						buf.append(String.format("%02X ", dumpBuf[i]&0xFF));
						asc[i % 16] = (dumpBuf[i] < 0 || dumpBuf[i] > 32)? dumpBuf[i] : 0x2E; // from 0x21 to 0x7E is printable
						if (++i % 16 == 0) {
							buf.append("> " + new String(asc) + SysDef.LINE_SP);
							asc = new byte[16];
						}
					}

					i %= 16;
					if (i != 0) {
						while (i++ < 16) buf.append("   ");
						buf.append("> " + new String(asc, 0, bufLen % 16) + SysDef.LINE_SP);
					}
					buf.append(SysDef.LINE_SP);
					buf.append(new String(dumpBuf));
					return buf.toString();
				}//if (COMMTYPE_SIMPLE.equals(sysExtCmtype)) { end  子系统通讯类型设置 非Simple
			}//if (StringTool.isNullOrEmpty(sysExtCmtype))
		}//if (obj != null && obj[0] != null)
		return buf.toString();//通常不会出现这种情况
	}

	/**
	 * 记录交易运行记录日志. 参考printf格式
	 *
	 * @param keyStr 一般是交易种子
	 * @param fmt    格式化字符串
	 * @param argv   不定参数，参考printf
	 */
	public static void txRunLog(String keyStr, String fmt, Object... argv) {
		TrcLog t = new TrcLog();
		// The line is written only when the adapter's log priority admits INFO.
		if (!t.chkLogLvl(INFO)){
			return;
		}
		// The path falls back to HOME when JAVAWORKDIR is unset. JAVAWORKDIR /app with key T01
		// gives /app/log/translog/trans.log-T01.
		String logpath = EnvTool.getenv("JAVAWORKDIR");
		if (null == logpath) logpath = EnvTool.getenv("HOME");
		String fileName = logpath + "/log/translog/trans.log-" + keyStr;
		LocInfo loc = new LocInfo(new Throwable(), 1);
		StringBuffer buf = new StringBuffer();

		buf.append("[" + DateTool.getNowTimeInMillis() + "] ["+loc.getFileName()+":"+loc.getLineNum() +"].[");

		// Unlike logByLevel, a format mismatch here is not caught and propagates to the caller.
		String msg = String.format(fmt, argv);
		buf.append(msg+"]");
		writeLogToFile(fileName, buf.toString());
	}

	/**
	 * 以addToQueue的方式输出日志
	 * @param logPath
	 * @param msg
	 */
	private static void writeLogToFile(String logPath, String msg) {
		// Placeholders are resolved before enqueueing: time first, then STEP from the parent step
		// plus the current step number, then REQ. Without a request sequence, @@REQ@@ stays in the
		// text.
		String time = DateTool.getCurDateTimeMil();
		msg = StringTool.replace(msg, CURDATETIMEMIL, time);

		DtaInfo dtaInfo = DtaInfo.getInstance();
		String step = dtaInfo.getParentLogStepNo() + dtaInfo.getLogStepNo();
		msg= StringTool.replace(msg, STEP, step);
		if (!StringTool.isNullOrEmpty(dtaInfo.getReqSeq())) {
			msg = msg.replaceAll("@@REQ@@", dtaInfo.getReqSeq());
		}
		// The queue is shared process-wide through GVarContainer under LOG_LIST and is created on
		// first use.
		LinkedBlockingQueue<String[]> logList = (LinkedBlockingQueue<String[]>) GVarContainer.getVar("LOG_LIST");
		if( null == logList ){
			logList = new LinkedBlockingQueue<String[]>();
			GVarContainer.setVar("LOG_LIST",logList);
		}
		Object[] obj = getLogParmByDTAInfo(getDTAInfo());

		// 生产模式或者测试模式不写日志
		LogParam logParm = null;
		if (obj != null && obj[0] != null) {
			logParm = (LogParam)obj[0];
		}
		LogParam  sysLog  = getSysLogParm();
		// If either parameter is set to DBGTYP_NO, the message is dropped; the queue has already
		// been created by this point.
		if (sysLog != null && SystemParameter.DBGTYP_NO == sysLog.getDbgTyp()) {
			return;
		}
		if (logParm != null && SystemParameter.DBGTYP_NO == logParm.getDbgTyp()) {
			return;
		}

		// Each entry is a two-element array holding the target path, then the finished message.
		// This method only enqueues and writes no file itself.
		String[] values = new String [2];
		values[0] = logPath;
		values[1] = msg;
		logList.offer(values);
	}
	/**
	 * 直接以流的方式打开关闭日志
	 * @param logPath
	 * @param msg
	 */
	private static void writeLogToFile2(String logPath, String msg) {
		BaseLog basLog = new BaseLog();
		// Size control runs on the path before the file is opened for appending.
		basLog.logSizeCtrl(logPath);
		PrintStream log = null;
		try{
			FileOutputStream fout = new FileOutputStream(logPath, true);
		    // Autoflush is on, and the finally block flushes and closes the stream, so each call
		    // opens and closes the file once.
		    log = new PrintStream(fout, true);
		    StringBuffer sbuf = new StringBuffer(msg);
			sbuf.append(SysDef.LINE_SP);
			log.print(sbuf.toString());
		}catch(FileNotFoundException e){
			// A missing path or denied access becomes a BaseException with code 10301 or 10305.
			// The method declares no checked exceptions, so BaseException must be unchecked and
			// reaches callers of log2.
			throw new BaseException("10301",new Object[]{logPath});
		}catch(SecurityException e){
			throw new BaseException("10305",new Object[]{logPath});
		}catch (Exception ex){
			// Any other failure prints the stack trace and hands the same message to
			// writeLogToFile, so it may still be queued.
			ex.printStackTrace(getExpOut());
			writeLogToFile(logPath,msg);
		}finally{
		  if ( log != null ) { log.flush();log.close();}
	  	}
	}
	/**
	 * This is a manual check: two formatted lines and a hex dump of mixed ASCII and multi-byte
	 * text.
	 */
	public static void main(String[] argv) {
		try {
			TrcLog.log("jl", "test mesg %d %s %.2f", 10, "aaa", 12.345);
			TrcLog.log("AA", "ABBBBCC");
			byte[] buf = "akjfkasjfksa;jf;saj;大小测试".getBytes();
			TrcLog.logByte("jl.log", buf, buf.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
