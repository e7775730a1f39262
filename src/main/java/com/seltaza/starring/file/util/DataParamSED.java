/*
 * Serializable holder for a reply to a send: a status character, the file and chunk lengths, and
 * two checksum strings, all exposed through plain getters and setters with no validation.
 */
package com.seltaza.starring.file.util;

import java.io.Serializable;

/**
 * 发送数据POJO
 * 
 */
public class DataParamSED implements Serializable{

	/**
	 * Fixed so that serialized instances stay compatible while the fields are unchanged.
	 */
	private static final long serialVersionUID = 2709146740203881643L;
	// 处理标识
	private char ack;
	// 文件长度
	private long fileLen;
	// 包长度
	private long dataLen;
	// 包校验和
	private String dataCrc;
	// 文件校验
	private String fileCrc;

	//  处理标识
	public char getAck() {
		return ack;
	}

	public void setAck(char ack) {
		this.ack = ack;
	}

	//  文件长度
	public long getFileLen() {
		return fileLen;
	}

	public void setFileLen(long fileLen) {
		this.fileLen = fileLen;
	}

	//  包长度
	public long getDataLen() {
		return dataLen;
	}

	public void setDataLen(long dataLen) {
		this.dataLen = dataLen;
	}
	
	 //包校验和
	public String getDataCrc() {
		return dataCrc;
	}
	public void setDataCrc(String dataCrc) {
		this.dataCrc = dataCrc;
	}
	
	 //文件校验
	public String getFileCrc() {
		return fileCrc;
	}
	public void setFileCrc(String fileCrc) {
		this.fileCrc = fileCrc;
	}
}
