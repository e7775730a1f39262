/*
 * Holds the logging settings as a mutable bean: the log directory and locale, a registration
 * level, size, rolling and deletion limits, and on/off flags for each log category, with each
 * default set where the field is declared. Every setter stores its argument as given, with no
 * range or null check. print dumps a subset of the fields to standard output, objectClone returns
 * a field copy through Object.clone, and getName and toXML always return null.
 */
package com.seltaza.starring.struct.admin;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/**
 * 日志参数信息。
 */
public class LogParam implements Serializable,Cloneable,IResData{

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 日志目录。
	 */
	private String 	logDir   = "log";
	
	/**
	 * 是否启动缓存。
	 */
	private boolean cache    = false;
	
	/**
	 * 语言信息。
	 */
	private String  locale;
	
	/**
	 *运行情况信息登记的层次。0-关闭，10-程序流，20-数据，30-公开，40-保密，50-私密，60-绝密。
	 */
	private int  regLvl = 50;
	
	/**
	 * 日志滚动。
	 */
	private int rolling = 0;
	
	/**
	 * 最大日志记录数。
	 */
	private int maxSize = 3000;
	
	/**
	 * 是否删除旧日志。
	 */
	private boolean delLog  = true;
	
	/**
	 * 打印日志选项。
	 */
	private int dbgTyp = 0;
	
	/**
	 * 外部通信日志标志。true-打印，false-不打印。
	 */
	private boolean extCmLog = true;
	
	/**
	 * 外部通信日志类型。bcd-BCD码，ebc-EBC码。
	 */
	private String extCmLogType = null;
	
	/**
	 * 是否记录SPF层流程日志。true-记录、false-不记录、默认记录。
	 */
	private boolean fmtLog = true;
	
	/**
	 * 是否记录规则选择日志。true-记录、false-不记录、默认记录。
	 */
	private boolean rutLog = true;
	
	/**
	 * 是否记录表达式计算日志。true-记录、false-不记录、默认记录。
	 */
	private boolean exprLog = true;
	
	/**
	 * 是否记录数据库SQL语句。true-记录、false-不记录、默认记录。
	 */
	private boolean dbLog = true;
	
	/**
	 * 是否记录查询返回报文。true-记录、false-不记录、默认记录。
	 */
	private boolean epxLog = true;
	
	/**
	 * 文件读取报文日志。true-记录、false-不记录、默认记录。
	 */
	private boolean fileLog = true;
	
	/**
	 *服务流日志。true-记录、false-不记录、默认记录。
	 */
	private boolean flwLog = true;
	
	/**
	 * 冲正服务流日志。true-记录、false-不记录、默认记录。
	 */
	private boolean rvsLog = true;
	
	/**
	 * 自定义日志。true-记录、false-不记录、默认记录。
	 */
	private boolean cfLog = true;
	/**
	 * 心跳日志。true-记录、false-不记录、默认记录。
	 */
	private boolean heartLog = true;
	
	/**
	 * 业务处理时长日志标志。
	 */
	private boolean actLog = true;
	
	/**
	 * 记录交易流程日志级别。
	 * 0: 不记录交易流程日志    1:交易流程基本信息,不记录错误日志及报文日志 2:记录所有交易 3:错误信息 4:接入交易报文 5:输出交易报文 6:管理日志 7:数据处理类函数
	 */
	private int transLog = 1;
	
	/**
	 * 日志打印优先级，0,1,2。
	 */
	private int logPrio = 1;
	
	/**
	 * 日志按照日期文件生成。默认是否
	 */
	private boolean LogByDate = false;
	
	/**
	 * 日志删除时长s限制
	 */
	private int logMaxTime= 300;
	
	/**
	 * 日志删除数字限制
	 */
	private int logMaxNum= 10;
	
	
	/**
	 * Defaults to 300; the field's comment gives the unit as seconds.
	 */
	public int getLogMaxTime() {
		return logMaxTime;
	}

	public void setLogMaxTime(int logMaxTime) {
		this.logMaxTime = logMaxTime;
	}

	/**
	 * Defaults to 10; nothing here checks that a new value is positive.
	 */
	public int getLogMaxNum() {
		return logMaxNum;
	}

	public void setLogMaxNum(int logMaxNum) {
		this.logMaxNum = logMaxNum;
	}

	public boolean isLogByDate() {
		return LogByDate;
	}

	public void setLogByDate(boolean logByDate) {
		// The field is spelled with a capital L, so the parameter logByDate does not shadow it and
		// the assignment needs no this qualifier.
		LogByDate = logByDate;
	}

	public String getLogDir() {
		return logDir;
	}

	/**
	 * Defaults to the relative path log; a null given here is stored unchanged.
	 */
	public void setLogDir(String logDir) {
		this.logDir = logDir;
	}

	public boolean isCache() {
		return cache;
	}

	public void setCache(boolean cache) {
		this.cache = cache;
	}

	/**
	 * No default is assigned, so this returns null until setLocale is called.
	 */
	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public int getRolling() {
		return rolling;
	}

	public void setRolling(int rolling) {
		this.rolling = rolling;
	}

	public int getRegLvl() {
		return regLvl;
	}

	/**
	 * Any int is stored; the field's comment lists levels 0 to 60 in steps of 10, and a value such
	 * as 55 is neither rounded nor rejected. The default is 50.
	 */
	public void setRegLvl(int regLvl) {
		this.regLvl = regLvl;
	}

	/**
	 * Defaults to 3000 entries.
	 */
	public int getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public boolean isDelLog() {
		return delLog;
	}

	public void setDelLog(boolean delLog) {
		this.delLog = delLog;
	}

	public int getDbgTyp() {
		return dbgTyp;
	}

	public void setDbgTyp(int dbgTyp) {
		this.dbgTyp = dbgTyp;
	}

	public boolean isExtCmLog() {
		return extCmLog;
	}

	public void setExtCmLog(boolean extCmLog) {
		this.extCmLog = extCmLog;
	}

	/**
	 * Null by default, and print then shows the text ExtCmLogType:null.
	 */
	public String getExtCmLogType() {
		return extCmLogType;
	}

	public void setExtCmLogType(String extCmLogType) {
		this.extCmLogType = extCmLogType;
	}

	public boolean isFmtLog() {
		return fmtLog;
	}

	public void setFmtLog(boolean fmtLog) {
		this.fmtLog = fmtLog;
	}

	public boolean isRutLog() {
		return rutLog;
	}

	public void setRutLog(boolean rutLog) {
		this.rutLog = rutLog;
	}

	public boolean isExprLog() {
		return exprLog;
	}

	public void setExprLog(boolean exprLog) {
		this.exprLog = exprLog;
	}

	public boolean isDbLog() {
		return dbLog;
	}

	public void setDbLog(boolean dbLog) {
		this.dbLog = dbLog;
	}

	public boolean isEpxLog() {
		return epxLog;
	}

	public void setEpxLog(boolean epxLog) {
		this.epxLog = epxLog;
	}

	public boolean isFileLog() {
		return fileLog;
	}

	public void setFileLog(boolean fileLog) {
		this.fileLog = fileLog;
	}
	
	public int getTransLog() {
		return transLog;
	}

	/**
	 * Accepts any int; the field's comment defines codes 0 to 7 and the default is 1, but no check
	 * limits the value to that range.
	 */
	public void setTransLog(int transLog) {
		this.transLog = transLog;
	}

	public boolean isActLog() {
		return actLog;
	}

	public void setActLog(boolean actLog) {
		this.actLog = actLog;
	}

	public int getLogPrio() {
		return logPrio;
	}

	/**
	 * Defaults to 1; values outside the 0, 1, 2 named in the field's comment are stored without
	 * complaint.
	 */
	public void setLogPrio(int logPrio) {
		this.logPrio = logPrio;
	}

	/**
	 * 获取配置项名称。
	 */
	@Override
	public String getName() {
		// No name is kept for this settings block, so the result is always null.
		return null;
	}

	/**
	 * 打印配置项内容。
	 */
	@Override
	public void print() {
		// Prints a header line, then one Name:value line per field from LogDir to TransLog; the
		// flow, reversal, custom, heartbeat and timing flags, the by-date flag and both deletion
		// limits do not appear.
		System.out.println("----LogParam----");
		System.out.println("LogDir:" + logDir);
		System.out.println("Locale:" + locale);
		System.out.println("Cache:" + cache);
		System.out.println("RegLvl:" + regLvl);
		System.out.println("Rolling:" + rolling);
		System.out.println("MaxSize:" + maxSize);
		System.out.println("DelLog:" + delLog);
		System.out.println("DbgTyp:" + dbgTyp);
		System.out.println("ExtCmLog:" + extCmLog);
		System.out.println("ExtCmLogType:" + extCmLogType);
		System.out.println("FmtLog:" + fmtLog);
		System.out.println("RutLog:" + rutLog);
		System.out.println("ExprLog:" + exprLog);
		System.out.println("DbLog:" + dbLog);
		System.out.println("EpxLog:" + epxLog);
		System.out.println("FileLog:" + fileLog);
		System.out.println("LogPrio:" + logPrio);
		System.out.println("TransLog:"+transLog);		
	}

	/**
	 * 对象克隆方法。
	 */
	@Override
	public Object objectClone() {
		LogParam clone = null;
		try{
			// Object.clone copies every field; all of them are primitives or Strings, so the copy
			// shares no mutable state with this object.
			clone = (LogParam) super.clone();
		}catch(CloneNotSupportedException e){
			// Cannot occur while the class implements Cloneable; if it did, the stack trace is
			// printed and null is returned.
			e.printStackTrace();
		}
		return clone;
	}
	
	/**
	 * 获取是否记录服务流。
	 * @return 是否记录服务流。
	 */
	public boolean isFlwLog() {
		return flwLog;
	}

	/**
	 * 设置是否记录服务流。
	 * @param flwLog 是否记录服务流。
	 */
	public void setFlwLog(boolean flwLog) {
		this.flwLog = flwLog;
	}
	
	/**
	 * 获取是否记录冲正服务流。
	 * @return 是否记录冲正服务流。
	 */
	public boolean isRvsLog() {
		return rvsLog;
	}

	/**
	 * 设置是否记录冲正服务流。
	 * @param rvsLog 是否记录冲正服务流。
	 */
	public void setRvsLog(boolean rvsLog) {
		this.rvsLog = rvsLog;
	}

	/**
	 * 获取是否记录自定义日志。
	 * @return 是否记录自定义日志。
	 */
	public boolean isCfLog() {
		return cfLog;
	}

	/**
	 * 设置是否记录自定义日志。
	 * @param cfLog 是否记录自定义日志。
	 */
	public void setCfLog(boolean cfLog) {
		this.cfLog = cfLog;
	}

	/**
	 * 是否记录心跳日志。
	 * @return 是否记录心跳日志。
	 */
	public boolean isHeartLog() {
		return heartLog;
	}

	/**
	 * 设置是否记录心跳日志。
	 * @param heartLog 是否记录心跳日志。
	 */
	public void setHeartLog(boolean heartLog) {
		this.heartLog = heartLog;
	}
	
	/**
	 * 转换为XML数据。
	 * 暂时不支持。
	 */
	@Override
	public String toXML() {
		// Returns null rather than an XML string, so callers get no text to parse.
		return null;
	}
}
