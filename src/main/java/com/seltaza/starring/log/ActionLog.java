/*
 * Builds one action-log line from its fields and appends it to act.log under the inherited log
 * path. The fields come from the constructor or setters, and writeActionLog formats them into the
 * inherited currentBuffer, adding START_TIME, END_TIME and METHOD only when those are non-empty.
 * The line is written only when the ACT log level is enabled, and the buffer is emptied afterwards
 * either way.
 */
package com.seltaza.starring.log;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.util.DateTool;

public class ActionLog extends TrcLog{
    private String actionName ="";
    private String desc = "";
    private String method = "";
    private String status = "";
    private String startTime="";
    private String endTime="";
    public ActionLog(){
        // Clears the inherited buffer so a new entry does not begin with text left from an earlier
        // one.
        currentBuffer.delete(0,currentBuffer.length());
    }

    public ActionLog(String actionName,String desc,String status) {
        currentBuffer.delete(0,currentBuffer.length());
        this.actionName=actionName;
        this.desc=desc;
        this.status=status;
    }
    /**
     * 写行为日志
     */
    public void writeActionLog(){
        currentBuffer.append("[");
        // Resulting layout, for example: [millis] INFO [ACTION]
        // START_TIME[t1],ACTION_NAME[a],DESC[d],STATUS[s],METHOD[m].
        currentBuffer.append(DateTool.getNowTimeInMillis()).append("] INFO [ACTION] ");
        if(null!=startTime&&!"".equals(startTime)){
            currentBuffer.append("START_TIME[").append(startTime).append("],");
        }
        if(null!=endTime&&!"".equals(endTime)){
            currentBuffer.append("END_TIME[").append(endTime).append("],");
        }
        currentBuffer.append("ACTION_NAME[").append(actionName);
        currentBuffer.append("],DESC[").append(desc);
        currentBuffer.append("],STATUS[").append(status).append("]");
        if(null!=method&&!"".equals(method)){
            currentBuffer.append(",METHOD[").append(method).append("]");
        }
        Thread.currentThread();
        try {
            if(isLog(TrcLog.ACT)){
                writeLog(getFileAbsolutePath(),currentBuffer.toString());
            }
        }catch(BaseException be){
            throw be;
        }finally{
            // Resetting in finally empties the buffer after a failed or skipped write too, so the
            // next call starts from nothing.
            currentBuffer.setLength(0);
        }
    }

    private String getFileAbsolutePath()throws BaseException {
        return getLogPath()+ "act.log";
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
    
}
