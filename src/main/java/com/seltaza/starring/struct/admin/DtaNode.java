/*
 * Describes one node: its name, IP and port, an FTP server's IP, port, user and password, a
 * connection limit and transfer flag for file transfer, a URL with an integer type, and optional
 * proxy settings. getName returns the node name. print writes the node and FTP fields but masks
 * the password. objectClone makes a field-by-field copy, and since every field is a String, int or
 * boolean, the copy shares no mutable state with the original.
 */
package com.seltaza.starring.struct.admin;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

public class DtaNode implements Serializable,Cloneable,IResData {
	private static final long serialVersionUID = 1L;
	
	private String nodeName;//节点名称:name
	private String nodeIP;	//节点IP
	/**
	 * These ports are kept as Strings, while proxyPort is an int.
	 */
	private String nodePort;//节点端口
	
	private String nodeFIP;	//FTP服务器节点IP
	private String nodeFPort;//FTP服务器节点端口
	private String nodeFUser;//FTP服务器用户
	private String nodeFPass;//FTP服务器密码
	
	private int maxConn;	//文件传输方式的最大连接数
	private boolean tranFlag;//文件传输
	
	private String url;
	private int urlType;
	
	/**
	 * proxySet starts false, with proxyHost null and proxyPort 0 until they are set.
	 */
	private boolean proxySet = false;
	private String proxyHost;
	private int proxyPort;
	
	public boolean isProxySet() {
		return proxySet;
	}
	public void setProxySet(boolean proxySet) {
		this.proxySet = proxySet;
	}
	public String getProxyHost() {
		return proxyHost;
	}
	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}
	public int getProxyPort() {
		return proxyPort;
	}
	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}
	public String getNodeName() {
		return nodeName;
	}
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
	public String getNodeIP() {
		return nodeIP;
	}
	public void setNodeIP(String nodeIP) {
		this.nodeIP = nodeIP;
	}
	public String getNodePort() {
		return nodePort;
	}
	public void setNodePort(String nodePort) {
		this.nodePort = nodePort;
	}
	
	public String getNodeFIP() {
		return nodeFIP;
	}
	public void setNodeFIP(String nodeFIP) {
		this.nodeFIP = nodeFIP;
	}
	public String getNodeFPort() {
		return nodeFPort;
	}
	public void setNodeFPort(String nodeFPort) {
		this.nodeFPort = nodeFPort;
	}
	public String getNodeFUser() {
		return nodeFUser;
	}
	public void setNodeFUser(String nodeFUser) {
		this.nodeFUser = nodeFUser;
	}
	public String getNodeFPass() {
		return nodeFPass;
	}
	public void setNodeFPass(String nodeFPass) {
		this.nodeFPass = nodeFPass;
	}
	public int getMaxConn() {
		return maxConn;
	}
	public void setMaxConn(int maxConn) {
		this.maxConn = maxConn;
	}
	public boolean isTranFlag() {
		return tranFlag;
	}
	public void setTranFlag(boolean tranFlag) {
		this.tranFlag = tranFlag;
	}
	
	@Override
	public String getName() {
		return nodeName;
	}
	/**
	 * url, urlType and the proxy fields are not printed.
	 */
	@Override
	public void print() {
		System.out.println("----DtaNode:" + getName() + "----");
		System.out.println("NodeName:" + this.nodeName);
		System.out.println("NodeIP:" + this.nodeIP);
		System.out.println("NodePort:" + this.nodePort);
		System.out.println("NodeFIP:" + this.nodeFIP);
		System.out.println("NodeFPort:" + this.nodeFPort);
		System.out.println("NodeFUser:" + this.nodeFUser);
		// 密码不直接输出
		System.out.println("NodeFPass:" + (this.nodeFPass == null ? null : "******"));
		System.out.println("MaxConn:" + this.maxConn);
		System.out.println("TranFlag:" + this.tranFlag);
	}
	@Override
	public Object objectClone() {
		DtaNode clone = null;
		try {
			clone = (DtaNode) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public int getUrlType() {
		return urlType;
	}
	public void setUrlType(int urlType) {
		this.urlType = urlType;
	}
	@Override
	public String toXML() {
		return null;
	}
}
