/*
 * Carries the state of one file-transfer task as a serializable bean in which every value is held
 * as a String, including sizes, flags, status, port and time. The getters and setters only store
 * and return values, so any conversion to numbers or checks against the documented codes is done
 * outside this class.
 */
package com.seltaza.starring.file.server;

import java.io.Serializable;

/**
 * 文件传输信息：每个传输任务的状态，由文件服务端和客户端记录，经发布线程写入redis
 */
public class FileInfoBean implements Serializable {

	/**
	 * A fixed serial version keeps Java-serialized copies readable after compatible edits to the
	 * class; changing it makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 5170983512317408816L;

	/** 任务号 */
	private String taskNo;

	/** 文件名 */
	private String fileName;

	/** 操作类型：S发送，R接收 */
	private String operType;

	/** 状态：0处理中，1成功，2失败 */
	private String status;

	/** 文件总大小 */
	private String totalSize;

	/** 已完成大小 */
	private String completeSize;

	/** 操作时间 */
	private String operTime;

	/** 是否压缩 */
	private String isCompress;

	/** 是否断点续传 */
	private String isContinue;

	/** 是否加密 */
	private String isPwd;

	/** 是否签名 */
	private String isSign;

	/** 是否限速 */
	private String isSpeedLimit;

	/** 服务端IP地址 */
	private String ipAddress;

	/** 服务端端口 */
	private String port;

	/** 客户端IP地址 */
	private String cliIp;

	public String getTaskNo() {
		return taskNo;
	}

	public void setTaskNo(String taskNo) {
		this.taskNo = taskNo;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getOperType() {
		return operType;
	}

	public void setOperType(String operType) {
		this.operType = operType;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Any string, or null, is stored as given; nothing restricts it to the 0, 1 and 2 codes.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	public String getTotalSize() {
		return totalSize;
	}

	/**
	 * Sizes are text, so comparing completeSize with totalSize numerically means parsing both
	 * first; non-numeric or null text is accepted here.
	 */
	public void setTotalSize(String totalSize) {
		this.totalSize = totalSize;
	}

	public String getCompleteSize() {
		return completeSize;
	}

	public void setCompleteSize(String completeSize) {
		this.completeSize = completeSize;
	}

	public String getOperTime() {
		return operTime;
	}

	public void setOperTime(String operTime) {
		this.operTime = operTime;
	}

	public String getIsCompress() {
		return isCompress;
	}

	public void setIsCompress(String isCompress) {
		this.isCompress = isCompress;
	}

	public String getIsContinue() {
		return isContinue;
	}

	public void setIsContinue(String isContinue) {
		this.isContinue = isContinue;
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

	public String getIsSpeedLimit() {
		return isSpeedLimit;
	}

	public void setIsSpeedLimit(String isSpeedLimit) {
		this.isSpeedLimit = isSpeedLimit;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getPort() {
		return port;
	}

	/**
	 * The port is stored as text and is not range-checked.
	 */
	public void setPort(String port) {
		this.port = port;
	}

	public String getCliIp() {
		return cliIp;
	}

	public void setCliIp(String cliIp) {
		this.cliIp = cliIp;
	}

}
