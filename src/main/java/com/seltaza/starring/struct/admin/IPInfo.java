/*
 * Serializable holder for one listen entry: bind IP, port, connection limit and an optional URL.
 * Its setters store values unchecked.
 */
package com.seltaza.starring.struct.admin;

import java.io.Serializable;

/**
 * DTA 机器的监听地址信息：IP、端口、最大连接数及 URL。
 */
public class IPInfo implements Serializable {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 绑定 IP
	 */
	private String ipAddr;
	/**
	 * 监听端口
	 */
	private int port;
	/**
	 * 最大连接数
	 */
	private int maxConn;
	/**
	 * 访问路径，可为空
	 */
	private String url;

	public String getIpAddr() {
		return ipAddr;
	}

	public void setIpAddr(String ipAddr) {
		this.ipAddr = ipAddr;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getMaxConn() {
		return maxConn;
	}

	public void setMaxConn(int maxConn) {
		this.maxConn = maxConn;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * A null or empty URL is stored as it is, with no path normalization.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

}
