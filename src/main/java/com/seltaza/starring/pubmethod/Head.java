/*
 * Carries request metadata as plain get/set pairs with no checks or copying, and each getter
 * returns exactly what its setter last stored.
 */
package com.seltaza.starring.pubmethod;

import java.nio.charset.Charset;

/**
 * 请求公共头：接入端从HTTP头等取出的关键信息(内容类型、URL、远程IP、端口、服务字符集)，
 * 随Message在处理栈中传递。未设置的项为null(端口为0)。
 */
public class Head {
	//Content-Type
	private String contentType;
	//请求URL
	private String url;
	//远程IP地址
	private String remoteIp;
	//端口
	private int port;
	//服务使用的字符集，为null时由接入端取DTA的编码
	private Charset serviceCharset;

	public String getContentType() {
		return contentType;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}

	public String getRemoteIp() {
		return remoteIp;
	}
	public void setRemoteIp(String remoteIp) {
		this.remoteIp = remoteIp;
	}

	public int getPort() {
		return port;
	}
	/**
	 * Any int is accepted, including values outside the valid TCP port range.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	public Charset getServiceCharset() {
		return serviceCharset;
	}
	public void setServiceCharset(Charset serviceCharset) {
		this.serviceCharset = serviceCharset;
	}
}
