/*
 * Holds one log line about a send: when it was written, the action, the send result and the
 * message text, all as plain strings with no format checked.
 */
package com.seltaza.starring.struct.bean;

import java.io.Serializable;

public class OutputInfo implements Serializable{
    /**
     * A fixed version id, so saved instances still read back after compatible changes to the
     * fields.
     */
    private static final long serialVersionUID = 5303271485795870044L;
    /**
     * 日志打印时间
     */
    private String outtime;
    /**
     * 日志动作（发送、返回）
     */
    private String outaction;
    /**
     * 交易发送状态（成功、失败）
     */
    private String outstatus;
    /**
     * 日志信息
     */
    private String outinfo;
	public String getOuttime() {
		return outtime;
	}
	public void setOuttime(String outtime) {
		this.outtime = outtime;
	}
	public String getOutaction() {
		return outaction;
	}
	public void setOutaction(String outaction) {
		this.outaction = outaction;
	}
	public String getOutstatus() {
		return outstatus;
	}
	public void setOutstatus(String outstatus) {
		this.outstatus = outstatus;
	}
	public String getOutinfo() {
		return outinfo;
	}
	public void setOutinfo(String outinfo) {
		this.outinfo = outinfo;
	}
}
