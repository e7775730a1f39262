package com.seltaza.starring.socket;

/**
 * 监听地址：IP地址与端口
 */
public class Address {

	/** IP地址 */
	private String ipAddress;

	/** 端口 */
	private int port;

	public Address(String ipAddress, int port) {
		this.ipAddress = ipAddress;
		this.port = port;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public int getPort() {
		return port;
	}

	public String toString() {
		return ipAddress + ":" + port;
	}
}
