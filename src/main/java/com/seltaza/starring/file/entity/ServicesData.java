/*
 * Holds one service's communication settings as plain strings, bound to capitalized JSON keys
 * through fastjson's @JSONField names, so an object with keys such as "IP" or "RecvPath" maps onto
 * the lowercase Java fields. Every field has a plain getter and setter with no checks or
 * conversion, so callers must parse flags and lengths themselves.
 */
package com.seltaza.starring.file.entity;

import com.alibaba.fastjson.annotation.JSONField;

public class ServicesData {
	/**
	 * The JSON key is the annotation name "Status", not the field name; renaming the field does
	 * not change the serialized form, but changing the annotation does.
	 */
	@JSONField(name="Status")
	private String status;
	@JSONField(name="Name")
    private String name;
	@JSONField(name="EnName")
    private String enName;
	@JSONField(name="IP")
    private String ip;
	@JSONField(name="Port")
    private String port;
	@JSONField(name="RecvPath")
    private String recvPath;
	@JSONField(name="SendPath")
    private String sendPath;
	/**
	 * Yes/no options such as IsCont, IsPwd and IsSign are kept as text, so any value the JSON
	 * carries is accepted unchanged.
	 */
	@JSONField(name="IsCont")
    private String isCont;
	@JSONField(name="IsPwd")
    private String isPwd;
	@JSONField(name="IsSign")
    private String isSign;
	@JSONField(name="IsCompress")
    private String isCompress;
	@JSONField(name="IsSpeedlimit")
    private String isSpeedlimit;
	/**
	 * Send and receive limits are strings with no numeric range or unit enforced here; TimeUnit is
	 * a separate string stored beside them.
	 */
	@JSONField(name="SendLimitLen")
    private String sendLimitLen;
	@JSONField(name="RecvLimitLen")
    private String recvLimitLen;
	@JSONField(name="TimeUnit")
    private String timeUnit;
	/**
	 * PwdClass, SignClass and CompressClass sit beside the IsPwd, IsSign and IsCompress flags, but
	 * nothing in this class links a flag to its class value.
	 */
	@JSONField(name="PwdClass")
    private String pwdClass;
	@JSONField(name="SignClass")
    private String signClass;
	@JSONField(name="CompressClass")
    private String compressClass;
    

	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getEnName() {
		return enName;
	}
	public void setEnName(String enName) {
		this.enName = enName;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getPort() {
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}
	public String getRecvPath() {
		return recvPath;
	}
	public void setRecvPath(String recvPath) {
		this.recvPath = recvPath;
	}
	public String getSendPath() {
		return sendPath;
	}
	public void setSendPath(String sendPath) {
		this.sendPath = sendPath;
	}
	public String getIsPwd() {
		return isPwd;
	}
	public void setIsPwd(String isPwd) {
		this.isPwd = isPwd;
	}
	public String getIsSign() {
		return isSign;
	}
	public void setIsSign(String isSign) {
		this.isSign = isSign;
	}
	public String getIsCompress() {
		return isCompress;
	}
	public void setIsCompress(String isCompress) {
		this.isCompress = isCompress;
	}
	public String getIsSpeedlimit() {
		return isSpeedlimit;
	}
	public void setIsSpeedlimit(String isSpeedlimit) {
		this.isSpeedlimit = isSpeedlimit;
	}
	public String getSendLimitLen() {
		return sendLimitLen;
	}
	public void setSendLimitLen(String sendLimitLen) {
		this.sendLimitLen = sendLimitLen;
	}
	public String getRecvLimitLen() {
		return recvLimitLen;
	}
	public void setRecvLimitLen(String recvLimitLen) {
		this.recvLimitLen = recvLimitLen;
	}
	public String getTimeUnit() {
		return timeUnit;
	}
	public void setTimeUnit(String timeUnit) {
		this.timeUnit = timeUnit;
	}
	public String getPwdClass() {
		return pwdClass;
	}
	public void setPwdClass(String pwdClass) {
		this.pwdClass = pwdClass;
	}
	public String getSignClass() {
		return signClass;
	}
	public void setSignClass(String signClass) {
		this.signClass = signClass;
	}
	public String getCompressClass() {
		return compressClass;
	}
	public void setCompressClass(String compressClass) {
		this.compressClass = compressClass;
	}
	/**
	 * The IsCont accessors come after the others; the JSON key still comes from the annotation on
	 * the field.
	 */
	public String getIsCont() {
		return isCont;
	}
	public void setIsCont(String isCont) {
		this.isCont = isCont;
	}

}
