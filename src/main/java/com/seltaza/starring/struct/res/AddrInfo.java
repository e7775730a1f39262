/*
 * Holds one login address: a name, user, IP address, password, default marker, command port and
 * environment name. It is a plain holder. getName returns addrName, print writes each field to
 * standard output, and objectClone makes a field copy.
 */
package com.seltaza.starring.struct.res;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/**
 * 登录地址信息。
 */
public class AddrInfo implements Serializable,Cloneable,IResData {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 地址名称
	 */
	private String addrName;
	/**
	 * 用户名
	 */
	private String userName;
	/**
	 * IP 地址
	 */
	private String ipAddr;
	/**
	 * 密码
	 */
	private String passwd;
	/**
	 * 是否缺省地址
	 */
	private int defAddr;
	/**
	 * 命令端口
	 */
	private String escmdPort;
	/**
	 * 环境名
	 */
	private String envName;

	public String getAddrName() {
		return addrName;
	}

	public void setAddrName(String addrName) {
		this.addrName = addrName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getIpAddr() {
		return ipAddr;
	}

	public void setIpAddr(String ipAddr) {
		this.ipAddr = ipAddr;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	/**
	 * defAddr is an int marker, and which value means default is not fixed in this class.
	 */
	public int getDefAddr() {
		return defAddr;
	}

	public void setDefAddr(int defAddr) {
		this.defAddr = defAddr;
	}

	/**
	 * The port is kept as text, so it is not checked as a number here.
	 */
	public String getEscmdPort() {
		return escmdPort;
	}

	public void setEscmdPort(String escmdPort) {
		this.escmdPort = escmdPort;
	}

	public String getEnvName() {
		return envName;
	}

	public void setEnvName(String envName) {
		this.envName = envName;
	}

	@Override
	public String getName() {
		return addrName;
	}

	@Override
	public void print() {
		System.out.println("----AddrInfo:" + getName() + "----");
		System.out.println("AddrName:" + addrName);
		System.out.println("UserName:" + userName);
		System.out.println("IpAddr:" + ipAddr);
		System.out.println("Passwd:" + passwd);
		System.out.println("DefAddr:" + defAddr);
		System.out.println("EscmdPort:" + escmdPort);
		System.out.println("EnvName:" + envName);
	}

	@Override
	public Object objectClone() {
		// Object.clone copies every field. Strings are immutable, so the copy is independent of
		// the original.
		AddrInfo clone = null;
		try {
			clone = (AddrInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}

	/**
	 * No XML form is built, and null is returned.
	 */
	@Override
	public String toXML() {
		return null;
	}

}
