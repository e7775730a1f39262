/*
 * Holds one recorded error as BaseException.register stores it: code, message, location string and
 * a warning flag. It has no setters and performs no checks.
 */
package com.seltaza.starring.exception;

/**
 * 登记的错误信息：错误码、错误描述、出错位置及告警标识
 */
public class ErrInfo {
	private String errCode;
	private String errMsg;
	private String locInfo;
	private boolean warnFlag;

	public ErrInfo(String errCode, String errMsg, String locInfo, boolean warnFlag) {
		this.errCode = errCode;
		this.errMsg = errMsg;
		this.locInfo = locInfo;
		this.warnFlag = warnFlag;
	}

	public String getErrCode() {
		return errCode;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public String getLocInfo() {
		return locInfo;
	}

	public boolean isWarnFlag() {
		return warnFlag;
	}
}
