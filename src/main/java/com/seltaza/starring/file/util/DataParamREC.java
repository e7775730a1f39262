/*
 * Holds the decoded fields of one received file packet header: one-character flags as chars,
 * lengths and offset as longs, and checksums, signature and task number as strings. The class has
 * no logic: each setter stores its argument unchanged and each getter returns it, so no flag
 * value, length or offset is validated here.
 */
package com.seltaza.starring.file.util;

import java.io.Serializable;

/**
 * 接收数据POJO
 * 由FileUtil.buildRecDataParam从410字节的文件头解析得到，与FileUtil.buildHeadBuf的字段一一对应
 */
public class DataParamREC implements Serializable{

	/**
	 * A fixed serial version keeps serialized instances compatible across compatible class edits.
	 */
	private static final long serialVersionUID = -3861021715093652704L;
	// 处理类型
	private char type;
	// 文件名
	private String fileName;
	// 文件长度
	private long fileLen;
	// 命令标识
	private char code;
	// 压缩标识
	private char comp;
	// 校验标识
	private char crc;
	// 文件偏移量
	private long fileOffset;
	// 包长度
	private long dataLen;
	// 是否加密
	private char ispwd;
	// 是否签名
	private char issign;
	// 是否压缩
	private char iscompress;
	// 是否限速
	private char isspeedlimit;
	// 是否断点续传
	private char iscontinue;
	// 是否重建
	private char isrebuild;
	// 包校验和
	private String dataCrc;
	// 文件校验
	private String fileCrc;
	// 文件签名
	private String fileSign;
	// 任务号
	private String taskNo;

	// 处理类型
	public char getType() {
		return type;
	}

	public void setType(char type) {
		this.type = type;
	}

	// 文件名
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	// 文件长度
	public long getFileLen() {
		return fileLen;
	}

	/**
	 * long fields default to 0 until set, and a negative length is stored as given.
	 */
	public void setFileLen(long fileLen) {
		this.fileLen = fileLen;
	}

	// 命令标识
	public char getCode() {
		return code;
	}

	public void setCode(char code) {
		this.code = code;
	}

	// 压缩标识
	public char getComp() {
		return comp;
	}

	public void setComp(char comp) {
		this.comp = comp;
	}

	// 校验标识
	public char getCrc() {
		return crc;
	}

	public void setCrc(char crc) {
		this.crc = crc;
	}

	// 文件偏移量
	public long getFileOffset() {
		return fileOffset;
	}

	/**
	 * Nothing ties the offset to fileLen or dataLen; an offset past the file length is stored
	 * unchanged.
	 */
	public void setFileOffset(long fileOffset) {
		this.fileOffset = fileOffset;
	}

	// 包长度
	public long getDataLen() {
		return dataLen;
	}

	public void setDataLen(long dataLen) {
		this.dataLen = dataLen;
	}

	// 是否加密
	public char getIspwd() {
		return ispwd;
	}

	public void setIspwd(char ispwd) {
		this.ispwd = ispwd;
	}

	// 是否签名
	public char getIssign() {
		return issign;
	}

	public void setIssign(char issign) {
		this.issign = issign;
	}

	// 是否压缩
	public char getIscompress() {
		return iscompress;
	}

	public void setIscompress(char iscompress) {
		this.iscompress = iscompress;
	}

	// 是否限速
	public char getIsspeedlimit() {
		return isspeedlimit;
	}

	public void setIsspeedlimit(char isspeedlimit) {
		this.isspeedlimit = isspeedlimit;
	}

	// 是否断点续传
	public char getIscontinue() {
		return iscontinue;
	}

	public void setIscontinue(char iscontinue) {
		this.iscontinue = iscontinue;
	}

	// 是否重建
	public char getIsrebuild() {
		return isrebuild;
	}

	public void setIsrebuild(char isrebuild) {
		this.isrebuild = isrebuild;
	}

	// 包校验和
	public String getDataCrc() {
		return dataCrc;
	}

	/**
	 * The checksum is kept as text exactly as parsed; no format or length is checked.
	 */
	public void setDataCrc(String dataCrc) {
		this.dataCrc = dataCrc;
	}

	// 文件校验
	public String getFileCrc() {
		return fileCrc;
	}

	public void setFileCrc(String fileCrc) {
		this.fileCrc = fileCrc;
	}

	// 文件签名
	public String getFileSign() {
		return fileSign;
	}

	public void setFileSign(String fileSign) {
		this.fileSign = fileSign;
	}

	// 任务号
	public String getTaskNo() {
		return taskNo;
	}

	public void setTaskNo(String taskNo) {
		this.taskNo = taskNo;
	}

}
