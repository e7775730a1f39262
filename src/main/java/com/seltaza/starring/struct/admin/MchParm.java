/*
 * Holds one machine's node settings as a mutable bean: its name and bind address, ports (some as
 * Strings, some as ints), instance, connection and thread limits, RPC settings, and status and
 * registration markers. getName returns mchName, so the machine name is this object's identity
 * through IResData. print writes part of the fields to standard output, objectClone returns a
 * field copy, and toXML always returns null.
 */
package com.seltaza.starring.struct.admin;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/**
 * 机器配置项信息类。
 */
public class MchParm implements Serializable,Cloneable,IResData{

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 机器名称
	 */
	private String mchName;
	/**
	 * 机器绑定IP
	 */
	private String mchIP;
	/**
	 * 机器绑定端口号
	 */
	private String mchPort;
	/**
	 * 是否启动主机性能监控
	 */
	private boolean useMchMonitor;
	/**
	 * 生产数据库连接串
	 */
	private String operDB;
	/**
	 * 节点ID，集群用
	 */
	private String nodeId;
	/**
	 * 此机器预加载实例数
	 */
	private int minInstNum;
	/**
	 * 机器允许加载实例数
	 */
	private int maxInstNum;
	/**
	 * 此机器允许总连接数
	 */
	private int maxConn;
	/**
	 * 管理服务端口
	 */
	private String mchSvrPort;
	/**
	 * 机器性能，CPU
	 */
	private int mchPower;
	/**
	 * 日志目录
	 */
	private String logDir;
	/**
	 * 机器文件服务端口
	 */
	private String   mchFilePort;
	/**
	 * 数据库名
	 */
	private String dbDomain;
	/**
	 * 机器是否启动
	 */
	private String status = "0";
	
	/**
	 * Web容器部署平台URL
	 */
	private String webProName;
	
	/**
	 * 标记机器是否已注册成功。
	 */
	private boolean regFlag = false;
	
	/**
	 * HTTP 连接线程数
	 */
	private int maxThreads;
	/**
	 * HTTPS 连接端口
	 */
	private int httpsMchPort;
	/**
	 * HTTPS 连接线程数
	 */
	private int httsMaxThreads;
	/**
	 * 是否长连接：true 长连接，false短连接
	 */
	private boolean longFlag;
	
	/**
	 * RPC 通讯接口
	 */
	private int rpcSvrPort;
	/**
	 * 初始化RPC连接数
	 */
	private int rpcSvrInitNum;
	/**
	 * RPC 超时时间 s
	 */
	private int rpcTimeOut;
	/**
	 * 最大RPC 连接数
	 */
	private int rpcMaxConn;
	
	/**
	 * Every int field here has no initializer and so reads 0 until set; the booleans read false,
	 * and the Strings other than status read null.
	 */
	public int getRpcMaxConn() {
		return rpcMaxConn;
	}

	public void setRpcMaxConn(int rpcMaxConn) {
		this.rpcMaxConn = rpcMaxConn;
	}

	public int getRpcSvrPort() {
		return rpcSvrPort;
	}

	/**
	 * Stored as an int, while mchPort, mchSvrPort and mchFilePort are Strings; no range check is
	 * made, so 70000 is kept as given.
	 */
	public void setRpcSvrPort(int rpcSvrPort) {
		this.rpcSvrPort = rpcSvrPort;
	}

	public int getRpcSvrInitNum() {
		return rpcSvrInitNum;
	}

	public void setRpcSvrInitNum(int rpcSvrInitNum) {
		this.rpcSvrInitNum = rpcSvrInitNum;
	}

	public int getRpcTimeOut() {
		return rpcTimeOut;
	}

	/**
	 * Seconds, per the field's comment; 0 until set.
	 */
	public void setRpcTimeOut(int rpcTimeOut) {
		this.rpcTimeOut = rpcTimeOut;
	}

	public int getMaxThreads() {
		return maxThreads;
	}

	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}

	public int getHttpsMchPort() {
		return httpsMchPort;
	}

	public void setHttpsMchPort(int httpsMchPort) {
		this.httpsMchPort = httpsMchPort;
	}

	/**
	 * Spelled as the field is; it pairs with httpsMchPort as maxThreads does with the HTTP side.
	 */
	public int getHttsMaxThreads() {
		return httsMaxThreads;
	}

	public void setHttsMaxThreads(int httsMaxThreads) {
		this.httsMaxThreads = httsMaxThreads;
	}

	public boolean isLongFlag() {
		return longFlag;
	}

	public void setLongFlag(boolean longFlag) {
		this.longFlag = longFlag;
	}

	public String getWebProName() {
		return webProName;
	}

	public void setWebProName(String webProName) {
		this.webProName = webProName;
	}

	/**
	 * Starts as the String "0", not a boolean, so any test of it must compare text, for example
	 * with equals.
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	public boolean isRegFlag() {
		return regFlag;
	}

	/**
	 * False until set; nothing in this class sets it on its own.
	 */
	public void setRegFlag(boolean regFlag) {
		this.regFlag = regFlag;
	}

	public String getDbDomain() {
		return dbDomain;
	}

	public void setDbDomain(String dbDomain) {
		this.dbDomain = dbDomain;
	}

	public String getMchName() {
		return mchName;
	}

	public void setMchName(String mchName) {
		this.mchName = mchName;
	}

	public String getMchIP() {
		return mchIP;
	}

	public void setMchIP(String mchIP) {
		this.mchIP = mchIP;
	}

	public String getMchPort() {
		return mchPort;
	}

	/**
	 * The port is kept as text with no parsing, so a non-numeric value is stored without error.
	 */
	public void setMchPort(String mchPort) {
		this.mchPort = mchPort;
	}

	public boolean isUseMchMonitor() {
		return useMchMonitor;
	}

	public void setUseMchMonitor(boolean useMchMonitor) {
		this.useMchMonitor = useMchMonitor;
	}

	public String getOperDB() {
		return operDB;
	}

	public void setOperDB(String operDB) {
		this.operDB = operDB;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public int getMinInstNum() {
		return minInstNum;
	}

	public void setMinInstNum(int minInstNum) {
		this.minInstNum = minInstNum;
	}

	public int getMaxInstNum() {
		return maxInstNum;
	}

	/**
	 * Not checked against minInstNum; a minimum larger than the maximum is stored as given.
	 */
	public void setMaxInstNum(int maxInstNum) {
		this.maxInstNum = maxInstNum;
	}

	public int getMaxConn() {
		return maxConn;
	}

	public void setMaxConn(int maxConn) {
		this.maxConn = maxConn;
	}

	public String getMchSvrPort() {
		return mchSvrPort;
	}

	public void setMchSvrPort(String mchSvrPort) {
		this.mchSvrPort = mchSvrPort;
	}

	public int getMchPower() {
		return mchPower;
	}

	public void setMchPower(int mchPower) {
		this.mchPower = mchPower;
	}

	public String getLogDir() {
		return logDir;
	}

	public void setLogDir(String logDir) {
		this.logDir = logDir;
	}

	@Override
	public String getName(){
		// Null until setMchName is called.
		return this.mchName;
	}
	
	@Override
	public void print() {
		// Has no header line and covers MchName through WebProName; mchFilePort, status, regFlag,
		// the HTTP and HTTPS thread settings, longFlag and the RPC settings are not printed.
		System.out.println("MchName:" + mchName);
		System.out.println("MchIP:" + mchIP);
		System.out.println("MchPort:" + mchPort);
		System.out.println("UseMchMonitor:" + useMchMonitor);
		System.out.println("OperDB:" + operDB);
		System.out.println("NodeId:" + nodeId);
		System.out.println("MinInstNum:" + minInstNum);
		System.out.println("MaxInstNum:" + maxInstNum);
		System.out.println("MaxConn:" + maxConn);
		System.out.println("MchSvrPort:" + mchSvrPort);
		System.out.println("MchPower:" + mchPower);
		System.out.println("LogDir:" + logDir);
		System.out.println("DbDomain:" + dbDomain);
		System.out.println("WebProName:" + webProName);
	}

	@Override
	public Object objectClone() {
		MchParm clone = null;
		try{
			// Object.clone copies every field; all are primitives or Strings, so the copy shares
			// nothing mutable with the original.
			clone = (MchParm) super.clone();
		}catch(CloneNotSupportedException e){
			// Not reached while the class implements Cloneable; if it were, null would be
			// returned.
			e.printStackTrace();
		}
		return clone;
	}

	public String getMchFilePort() {
		return mchFilePort;
	}

	public void setMchFilePort(String mchFilePort) {
		this.mchFilePort = mchFilePort;
	}

	@Override
	public String toXML() {
		// Always null; no XML form is produced.
		return null;
	}

	
	
}
