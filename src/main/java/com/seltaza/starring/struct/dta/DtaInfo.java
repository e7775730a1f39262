/*
 * Holds the working state of one rule run. This covers the rule and instance ids, timing, the
 * message and its header, text buffers for input, output, errors and logs, SQL and HTTP call
 * details, database handles and result-set maps, and log step counters. Most members are plain
 * getters and setters with no checks. The exceptions are getInstance, which fetches or creates the
 * object kept under the "Dta_Run_Info" key in GVarContainer; the log step getters, which advance
 * counters as they read; and objectClone, which makes a mostly shallow copy. Callers that go
 * through getInstance get the same stored object for as long as GVarContainer returns it, so a
 * value set by one caller is seen by the others.
 */
package com.seltaza.starring.struct.dta;

import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.struct.admin.LogParam;
import com.seltaza.starring.struct.dataelem.SimpleDataElement;
import com.seltaza.starring.struct.format.FormatItem;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.springframework.transaction.TransactionStatus;

/**
 * Implementing Cloneable is what lets objectClone call super.clone without it throwing
 * CloneNotSupportedException. Serializable lets the whole run state be written out, so any
 * non-serializable object put into the Object-typed fields would make that fail.
 */
public class DtaInfo implements Serializable,Cloneable{
	private static final long serialVersionUID = 1L;
	/**
	 * These are the values the syncType field comment names, 0 for synchronous and 1 for
	 * asynchronous. setSyncType does not check its argument, so any int can be stored.
	 */
	public static final int SHM_SYNC = 0;
	public static final int SHM_ASYNC = 1;

	private String machineName;//机器名称
	private String dtaName;//数据区转发规则节点ID,必输,数据区转发规则启动必设
	private long instId; //当前规则实例 Id
	private String tpId;//业务渠道(对于不经过 TPE 的规则,为输出数据空间内的业务渠道字段)
	private String cpId;//业务渠道内子渠道(对于不经过 TPE 的规则,为输出数据空间内的业务渠道内子渠道字段)
 	private DrqMsgInfo drqInfo ;//报文头信息
 	private String svcName;//服务名
 	private int dtaType ;//规则类型,规则类型id
 	private int syncType;//同步/异步标识(规则中指定该规则是同步还是异步):SHM_SYNC：同步 SHM_ASYNC：异步
 	private String nodeName;//数据区转发规则节点名	数据区转发规则节点名称，数据区转发规则启动必设
 	private short stidx ;//流程编号
 	private String mapId;//规则图的序号
 	private long dtaBegTime;//规则开始运行时,记录的运行时间
	private String sysNo;//本次处理系统编号
 	private String nodeNo;//规则节点编号,规则图中的节点编号
 	private int stepNo;//步骤顺序号
	private String depVersion;//字典版本
	private String parVersion;//参数版本
	private String seqNo;//本次规则图运行请求序号
	/**
	 * Starts as an empty string, while seqNo and the other String ids stay null until set. A
	 * caller can therefore concatenate or compare reqSeq without a null check.
	 */
	private String reqSeq = "";//本次规则图运行request请求id
	/**
	 * No initializer, so this stays null until setHeadBuffer is called. The in, out, err and log
	 * buffers below, by contrast, are created with the object.
	 */
	private StringBuffer headBuffer;//规则运行过程中临时字符串拼接
	private String logpath;//交易日志的子目录
	private LogParam adapterLogParam;//交易日志上报参数
	private LogParam sysLogParam;//系统日志参数
	private long dtaEndTime;//规则结束运行时,记录的运行时间
	
	private Object request;
	private long currTime;
	
	private StackInfo stackInfo;
 	/**
 	 * Starts at 1 rather than the int default of 0. It is exposed through getState and setState as
 	 * an Integer and stored as an int.
 	 */
 	private int state = 1;//运行状态
	private boolean isSendInnerRsped;//是否完成发来内部请求的响应
	private Object formatGroup;
	private int priority;//同步请求优先级
	private int tranState;//交易状态
	private byte[] messageId;//请求消息id
	private int errNo;//错误码
	private Object message;//请求消息
	private byte[] formatData;
	private boolean isEnable= false;
	private Map<String,SimpleDataElement> elemList;//要素列表
	private String sqlStr;
	private String sqlInput;
	private String sqlOutput;
	private int sqlUpdateCount=0;
	
	
	/**
	 * Declared as Integer, so null (never set) is a distinct value from 0.
	 */
	private Integer save_data_seq;
	
	private int inPointOrPointFmtLength ;//配置的接入点格式长度
	private String revSeq;
	
	private String inElemName;
	private String outElemName;
	
	/**
	 * Each new object gets its own empty buffers. The setters replace the buffer outright, while
	 * objectClone shares the same buffer instances with the copy, so appends through either object
	 * land in one buffer.
	 */
	private StringBuffer inBuffer = new StringBuffer();
	private StringBuffer outBuffer = new StringBuffer();
	private StringBuffer errBuffer = new StringBuffer();
	
	
	private Object httpClientMehtod;//HTTP请求方法对象
	private Object httpClient;//HTTP客户端
	private String respContentType = "";
	private int index = 0 ;
	private FormatItem item ;
	private Object dbexecuter;
	/**
	 * Starts as "1.", while the log step counters below start at 0. The first getLogStepNo call
	 * therefore returns 1, and the first getLogSubStepNo after it returns "1.1".
	 */
	private String parentLogStepNo = "1.";//上级日志步骤号
	private int logStepNo;
	private int logSubStepNo = 0;
	
	private Object svcAddr;
	private StringBuffer logBuffer = new StringBuffer();
	private boolean revFlag;
	
	private Object reqHeaders;
	private boolean sendEndFlag = false;
	
	private byte[] mqMsg;
	
	private int timeOut;//超时时间

	private TransactionStatus springStatus;//Spring事务状态

	/**
	 * These maps start empty rather than null, and the getters return the live map, so callers add
	 * and remove entries directly. jdbcResultSetMap holds an Object array per key. A setter swaps
	 * in a different map without copying entries from the old one.
	 */
	private Map<String,Object> jdbcInstMap = new HashMap<String,Object>();

	private Map<String,Object[]> jdbcResultSetMap = new HashMap<String,Object[]>();
	
	private Map<String,Object> pocResultSetMap = new HashMap<String,Object>();

	/**
	 * Defaults to an empty string, while thirdPort below defaults to 0.
	 */
	private String thirdIp = "";
	
	private int thirdPort;
	private boolean productionLogFlag = false;
	
	private boolean serial;
	private boolean reqIsFile = false;
	
	private boolean isDeployComb = false;
	/**
	 * outReqUrl and inPointName default to empty strings rather than null.
	 */
	private String outReqUrl = "";
	private String inPointName = "";



	public boolean isDeployComb() {
		return isDeployComb;
	}

	public void setDeployComb(boolean isDeployComb) {
		this.isDeployComb = isDeployComb;
	}

	public String getOutReqUrl() {
		return outReqUrl;
	}
	
	public void setOutReqUrl(String outReqUrl) {
		this.outReqUrl = outReqUrl;
	}

	public String getInPointName() {
		return inPointName;
	}

	public void setInPointName(String inPointName) {
		this.inPointName = inPointName;
	}

	public boolean isProductionLogFlag() {
		return productionLogFlag;
	}

	public void setProductionLogFlag(boolean productionLogFlag) {
		this.productionLogFlag = productionLogFlag;
	}
	public String getThirdIp() {
		return thirdIp;
	}

	public void setThirdIp(String thirdIp) {
		this.thirdIp = thirdIp;
	}
	
	public Map<String, Object> getPocResultSetMap() {
		return pocResultSetMap;
	}

	public void setPocResultSetMap(Map<String, Object> pocResultSetMap) {
		this.pocResultSetMap = pocResultSetMap;
	}

	public int getThirdPort() {
		return thirdPort;
	}

	public void setThirdPort(int thirdPort) {
		this.thirdPort = thirdPort;
	}

	public Map<String, Object[]> getJdbcResultSetMap() {
		return jdbcResultSetMap;
	}

	public void setJdbcResultSetMap(Map<String, Object[]> jdbcResultSetMap) {
		this.jdbcResultSetMap = jdbcResultSetMap;
	}
	
	public Map<String, Object> getJdbcInstMap() {
		return jdbcInstMap;
	}

	public void setJdbcInstMap(Map<String, Object> jdbcInstMap) {
		this.jdbcInstMap = jdbcInstMap;
	}

	public int getTimeOut() {
		return timeOut;
	}
	
	public TransactionStatus getSpringStatus() {
		return springStatus;
	}

	public void setSpringStatus(TransactionStatus springStatus) {
		this.springStatus = springStatus;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public boolean isSendEndFlag() {
		return sendEndFlag;
	}

	public void setSendEndFlag(boolean sendEndFlag) {
		this.sendEndFlag = sendEndFlag;
	}
	
	public Object getReqHeaders() {
		return reqHeaders;
	}

	public void setReqHeaders(Object reqHeaders) {
		this.reqHeaders = reqHeaders;
	}

	/**
	 * These three fields are typed as Object, so readers must cast them to whatever type the
	 * writer stored. Like the other reference fields, they are shared between an object and its
	 * objectClone copy.
	 */
	private Object rspHeaders;
	
	private Object requestURL;

	private Object inStreamBuffer;
	
	public Object getRspHeaders() {
		return rspHeaders;
	}

	public void setRspHeaders(Object rspHeaders) {
		this.rspHeaders = rspHeaders;
	}

	public Object getRequestURL() {
		return requestURL;
	}

	public void setRequestURL(Object requestURL) {
		this.requestURL = requestURL;
	}

	public Object getInStreamBuffer() {
		return inStreamBuffer;
	}

	public void setInStreamBuffer(Object inStreamBuffer) {
		this.inStreamBuffer = inStreamBuffer;
	}

	public StringBuffer getLogBuffer() {
		return logBuffer;
	}

	public void setLogBuffer(StringBuffer logBuffer) {
		this.logBuffer = logBuffer;
	}

	public Object getSvcAddr() {
		return svcAddr;
	}

	public void setSvcAddr(Object svcAddr) {
		this.svcAddr = svcAddr;
	}

	public StringBuffer getErrBuffer() {
		return errBuffer;
	}

	public void setErrBuffer(StringBuffer errBuffer) {
		this.errBuffer = errBuffer;
	}

	public StringBuffer getInBuffer() {
		return inBuffer;
	}



	public void setInBuffer(StringBuffer inBuffer) {
		this.inBuffer = inBuffer;
	}



	public StringBuffer getOutBuffer() {
		return outBuffer;
	}



	public void setOutBuffer(StringBuffer outBuffer) {
		this.outBuffer = outBuffer;
	}



	public String getInElemName() {
		return inElemName;
	}

	public void setInElemName(String inElemName) {
		this.inElemName = inElemName;
	}

	public String getOutElemName() {
		return outElemName;
	}

	public void setOutElemName(String outElemName) {
		this.outElemName = outElemName;
	}
	
	public int getInPointOrPointFmtLength() {
		return inPointOrPointFmtLength;
	}

	public void setInPointOrPointFmtLength(int inPointOrPointFmtLength) {
		this.inPointOrPointFmtLength = inPointOrPointFmtLength;
	}
	
	public int getSqlUpdateCount() {
		return sqlUpdateCount;
	}

	public void setSqlUpdateCount(int sqlUpdateCount) {
		this.sqlUpdateCount = sqlUpdateCount;
	}

	public String getSqlStr() {
		return sqlStr;
	}

	public void setSqlStr(String sqlStr) {
		this.sqlStr = sqlStr;
	}

	public String getSqlInput() {
		return sqlInput;
	}

	public void setSqlInput(String sqlInput) {
		this.sqlInput = sqlInput;
	}

	public String getSqlOutput() {
		return sqlOutput;
	}

	public void setSqlOutput(String sqlOutput) {
		this.sqlOutput = sqlOutput;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public StackInfo getStackInfo() {
		return stackInfo;
	}

	public void setStackInfo(StackInfo stackInfo) {
		this.stackInfo = stackInfo;
	}

	public long getCurrTime() {
		return currTime;
	}

	public void setCurrTime(long currTime) {
		this.currTime = currTime;
	}

	public String getSeqNo() {
		return seqNo;
	}

	public void setSeqNo(String seqNo) {
		this.seqNo = seqNo;
	}
	

	
	/**
	 * Returns the object stored under "Dta_Run_Info" if there is one. Otherwise it creates a new,
	 * empty DtaInfo, stores it under that key, and returns it. A caller never gets null, and a
	 * newly created object has only the field defaults.
	 */
	public static DtaInfo getInstance(){
		if (GVarContainer.getVar("Dta_Run_Info") != null){
			return (DtaInfo)(GVarContainer.getVar("Dta_Run_Info"));
		}else{
			DtaInfo dtaInfo = new DtaInfo();
			GVarContainer.setVar("Dta_Run_Info", dtaInfo);
			return dtaInfo;
		}
	}
	
	public String getMachineName() {
		return machineName;
	}



	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}



	public String getDtaName() {
		return dtaName;
	}



	public void setDtaName(String dtaName) {
		this.dtaName = dtaName;
	}



	public long getInstId() {
		return instId;
	}



	public void setInstId(long instId) {
		this.instId = instId;
	}



	public String getTpId() {
		return tpId;
	}



	public void setTpId(String tpId) {
		this.tpId = tpId;
	}



	public String getCpId() {
		return cpId;
	}



	public void setCpId(String cpId) {
		this.cpId = cpId;
	}



	public DrqMsgInfo getDrqInfo() {
		return drqInfo;
	}



	public void setDrqInfo(DrqMsgInfo drqInfo) {
		this.drqInfo = drqInfo;
	}



	public String getSvcName() {
		return svcName;
	}



	public void setSvcName(String svcName) {
		this.svcName = svcName;
	}



	public int getDtaType() {
		return dtaType;
	}



	public void setDtaType(int dtaType) {
		this.dtaType = dtaType;
	}



	public int getSyncType() {
		return syncType;
	}



	public void setSyncType(int syncType) {
		this.syncType = syncType;
	}



	public String getNodeName() {
		return nodeName;
	}



	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}



	public short getStidx() {
		return stidx;
	}



	public void setStidx(short stidx) {
		this.stidx = stidx;
	}



	public String getMapId() {
		return mapId;
	}



	public void setMapId(String mapId) {
		this.mapId = mapId;
	}



	public long getDtaBegTime() {
		return dtaBegTime;
	}



	public void setDtaBegTime(long dtaBegTime) {
		this.dtaBegTime = dtaBegTime;
	}



	public String getSysNo() {
		return sysNo;
	}



	public void setSysNo(String sysNo) {
		this.sysNo = sysNo;
	}



	public String getNodeNo() {
		return nodeNo;
	}



	public void setNodeNo(String nodeNo) {
		this.nodeNo = nodeNo;
	}



	public int getStepNo() {
		return stepNo;
	}



	public void setStepNo(int stepNo) {
		this.stepNo = stepNo;
	}



	public String getDepVersion() {
		return depVersion;
	}



	public void setDepVersion(String depVersion) {
		this.depVersion = depVersion;
	}



	public String getParVersion() {
		return parVersion;
	}



	public void setParVersion(String parVersion) {
		this.parVersion = parVersion;
	}



	public StringBuffer getHeadBuffer() {
		return headBuffer;
	}



	public void setHeadBuffer(StringBuffer headBuffer) {
		this.headBuffer = headBuffer;
	}



	public String getLogpath() {
		return logpath;
	}



	public void setLogpath(String logpath) {
		this.logpath = logpath;
	}



	public LogParam getAdapterLogParam() {
		return adapterLogParam;
	}



	public void setAdapterLogParam(LogParam adapterLogParam) {
		this.adapterLogParam = adapterLogParam;
	}



	public LogParam getSysLogParam() {
		return sysLogParam;
	}



	public void setSysLogParam(LogParam sysLogParam) {
		this.sysLogParam = sysLogParam;
	}



	public long getDtaEndTime() {
		return dtaEndTime;
	}



	public void setDtaEndTime(long dtaEndTime) {
		this.dtaEndTime = dtaEndTime;
	}



	public Object getRequest() {
		return request;
	}



	public void setRequest(Object request) {
		this.request = request;
	}


	/**
	 * The int field is boxed on the way out, so the result is never null.
	 */
	public Integer getState() {
		return state;
	}


	/**
	 * The Integer argument is unboxed into the int field, so passing null throws a
	 * NullPointerException.
	 */
	public void setState(Integer state) {
		this.state = state;
	}

	public Object getFormatGroup() {
		return formatGroup;
	}

	public void setFormatGroup(Object formatGroup) {
		this.formatGroup = formatGroup;
	}

	public boolean isSendInnerRsped() {
		return isSendInnerRsped;
	}

	public void setSendInnerRsped(boolean isSendInnerRsped) {
		this.isSendInnerRsped = isSendInnerRsped;
	}
	
	public int getTranState() {
		return tranState;
	}

	public void setTranState(int tranState) {
		this.tranState = tranState;
	}

	public int getErrNo() {
		return errNo;
	}

	public void setErrNo(int errNo) {
		this.errNo = errNo;
	}

	public Integer getSave_data_seq() {
		return save_data_seq;
	}

	public void setSave_data_seq(Integer save_data_seq) {
		this.save_data_seq = save_data_seq;
	}

	public byte[] getMessageId() {
		return messageId;
	}

	public void setMessageId(byte[] messageId) {
		this.messageId = messageId;
	}

	public Object getMessage() {
		return message;
	}

	public void setMessage(Object message) {
		this.message = message;
	}

	public byte[] getFormatData() {
		return formatData;
	}

	public void setFormatData(byte[] formatData) {
		this.formatData = formatData;
	}

	/**
	 * Shallow copy. Only drqInfo gets its own copy, made through its objectClone, and elemList is
	 * left null in the copy. Every other reference field, including the buffers, maps, arrays and
	 * client handles, is shared with the
	 * original, so a write through one object is seen by the other. Primitive fields such as the
	 * log step counters are copied by value.
	 */
	public DtaInfo objectClone(){
		// Stays null, and is returned as null, only if the catch branch runs.
		DtaInfo dtaInfoClone = null;
		try {
			// Copies every field value as-is, so reference fields point to the same objects as in
			// this instance. The next lines then override drqInfo and elemList.
			dtaInfoClone = (DtaInfo)super.clone();
			// drqInfo must be set before cloning, because objectClone is called on it directly.
			DrqMsgInfo msgInfo = this.getDrqInfo().objectClone();
			dtaInfoClone.setDrqInfo(msgInfo);
			// The copy therefore reports null from getElemList until setElemList is called on it.
			// Element lists are not carried across.
			dtaInfoClone.setElemList(null);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return dtaInfoClone;
	}

	public Object getHttpClientMethod() {
		return httpClientMehtod;
	}

	public void setHttpClientMethod(Object httpClientMehtod) {
		this.httpClientMehtod = httpClientMehtod;
	}

	public Object getHttpClient() {
		return httpClient;
	}

	public void setHttpClient(Object httpClient) {
		this.httpClient = httpClient;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public FormatItem getItem() {
		return item;
	}

	public void setItem(FormatItem item) {
		this.item = item;
	}


	public Object getDbexecuter() {
		return dbexecuter;
	}


	public void setDbexecuter(Object dbexecuter) {
		this.dbexecuter = dbexecuter;
	}
	


	public String getRevSeq() {
		return revSeq;
	}

	public void setRevSeq(String revSeq) {
		this.revSeq = revSeq;
	}

	/**
	 * Reading this advances the step: it resets the sub-step counter to 0 and returns the
	 * incremented step. For example, with logStepNo at 2, the call returns 3, and the next
	 * getLogSubStepNo yields "3.1". Two reads in a row give two different numbers.
	 */
	public int getLogStepNo() {
		this.logSubStepNo = 0;
		return ++logStepNo;
	}

	/**
	 * Sets the step without touching logSubStepNo. After setLogStepNo(4), the next getLogStepNo
	 * returns 5, while a getLogSubStepNo made first continues from the old sub-step as "4.n".
	 */
	public void setLogStepNo(int logStepNo) {
		this.logStepNo = logStepNo;
	}
	
	/**
	 * Increments the sub-step and pairs it with the current step without changing that step. With
	 * logStepNo 3 and logSubStepNo 0, successive calls give "3.1", "3.2", "3.3" until getLogStepNo
	 * resets the sub-step. parentLogStepNo is not part of this string.
	 */
	public String getLogSubStepNo() {
		logSubStepNo = logSubStepNo + 1;
		return logStepNo + "." + logSubStepNo;
	}

	public String getParentLogStepNo() {
		return parentLogStepNo;
	}

	public void setParentLogStepNo(String parentLogStepNo) {
		this.parentLogStepNo = parentLogStepNo;
	}

	

	public boolean isRevFlag() {
		return revFlag;
	}

	public void setRevFlag(boolean revFlag) {
		this.revFlag = revFlag;
	}

	public String getReqSeq() {
		return reqSeq;
	}

	public void setReqSeq(String reqSeq) {
		this.reqSeq = reqSeq;
	}

	public byte[] getMqMsg() {
		return mqMsg;
	}

	public void setMqMsg(byte[] mqMsg) {
		this.mqMsg = mqMsg;
	}

	public boolean isSerial() {
		return serial;
	}

	public void setSerial(boolean serial) {
		this.serial = serial;
	}

	/**
	 * There is no initializer, so this returns null until setElemList is called. It is also null
	 * on any objectClone copy.
	 */
	public Map<String, SimpleDataElement> getElemList() {
		return elemList;
	}

	public void setElemList(Map<String, SimpleDataElement> elemList) {
		this.elemList = elemList;
	}

	/**
	 * Defaults to false.
	 */
	public boolean isEnable() {
		return isEnable;
	}

	public void setEnable(boolean isEnable) {
		this.isEnable = isEnable;
	}

	public String getRespContentType() {
		return respContentType;
	}

	public void setRespContentType(String respContentType) {
		this.respContentType = respContentType;
	}

	

	/**
	 * Defaults to false. The method name is the same as the field name, without an "is" or "get"
	 * prefix.
	 */
	public boolean reqIsFile() {
		return reqIsFile;
	}

	public void setReqIsFile(boolean reqIsFile) {
		this.reqIsFile = reqIsFile;
	}

	

}
