package com.seltaza.starring.distagent;

import java.io.Serializable;

/**
 * 服务地址: the address of one service instance as the distributed agent returns it (registry
 * lookup of a service, a file server or a data base). DtaInfo keeps it (svcAddr) for the end of
 * the request, so it is serializable. Port stays a String: it may hold several ports separated
 * by ",".
 */
public class ServiceAddress implements Serializable {
	private static final long serialVersionUID = 1L;

	private String svcName;// 服务名
	private String version;// 服务版本
	private String tenant;// 租户
	private String system;// 系统
	private String image;// 组件(镜像)
	private String nodeId;// 节点ID
	private String dtaName;// DTA名称
	private String hostName;// 主机名/IP
	private String port;// 端口
	private String url;// URL
	private String dbName;// 数据库名
	private String dbType;// 数据库类型
	private String userName;// 数据库用户
	private String passwd;// 数据库密码
	private String driverClassName;// 数据库驱动类

	public String getSvcName() {
		return svcName;
	}

	public void setSvcName(String svcName) {
		this.svcName = svcName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	public void setSystem(String system) {
		this.system = system;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public void setDtaName(String dtaName) {
		this.dtaName = dtaName;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public void setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
	}
}
