/*
 * Plain mutable bean holding one task's scheduling settings: thirteen string fields plus a
 * TimeTab, a TaskDay and a TaskErrExpr. Every accessor reads or writes its field directly, with no
 * validation, defaults or copying. So every field starts null, and each setter stores whatever
 * reference it is given, null included. DataCache keeps one instance in its updateTask field.
 */
package com.seltaza.starring.bean;

import com.seltaza.starring.struct.task.TaskDay;

public class UpdateTask {

    /**
     * Every scalar setting is kept as a String, including flag-like fields such as isQueue and
     * cancel and count-like fields such as retryTimes and retryInterval. Any conversion to numbers
     * or booleans, and any handling of null or non-numeric text, is up to the code that reads
     * them.
     */
    private String   taskCol;
    private String   taskCyc;
    private String   taskInterval;
    private String   taskBeginTime;
    private String   mastMachine;
    private String   serial;
    private String   isQueue;
    private String   cancel;
    private String   taskChkRet;
    private String   retryInterval;
    private String   retryTimes;
    private String   nodeClassName;
    private String   nodeClassDesc;
    /**
     * The three nested objects are stored by reference, so changing one after passing it to a
     * setter also changes what the matching getter returns.
     */
    private TimeTab  timeTab;
    private TaskDay  taskDay;
    private TaskErrExpr tee;

	public String getTaskCol() {
		return taskCol;
	}

	public void setTaskCol(String taskCol) {
		this.taskCol = taskCol;
	}

	public String getTaskCyc() {
		return taskCyc;
	}

	public void setTaskCyc(String taskCyc) {
		this.taskCyc = taskCyc;
	}

	public String getTaskInterval() {
		return taskInterval;
	}

	public void setTaskInterval(String taskInterval) {
		this.taskInterval = taskInterval;
	}

	public String getTaskBeginTime() {
		return taskBeginTime;
	}

	public void setTaskBeginTime(String taskBeginTime) {
		this.taskBeginTime = taskBeginTime;
	}

	public String getMastMachine() {
		return mastMachine;
	}

	public void setMastMachine(String mastMachine) {
		this.mastMachine = mastMachine;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getIsQueue() {
		return isQueue;
	}

	public void setIsQueue(String isQueue) {
		this.isQueue = isQueue;
	}

	public String getCancel() {
		return cancel;
	}

	public void setCancel(String cancel) {
		this.cancel = cancel;
	}

	public String getTaskChkRet() {
		return taskChkRet;
	}

	public void setTaskChkRet(String taskChkRet) {
		this.taskChkRet = taskChkRet;
	}

	public String getRetryInterval() {
		return retryInterval;
	}

	public void setRetryInterval(String retryInterval) {
		this.retryInterval = retryInterval;
	}

	public String getRetryTimes() {
		return retryTimes;
	}

	public void setRetryTimes(String retryTimes) {
		this.retryTimes = retryTimes;
	}

	public String getNodeClassName() {
		return nodeClassName;
	}

	public void setNodeClassName(String nodeClassName) {
		this.nodeClassName = nodeClassName;
	}

	public String getNodeClassDesc() {
		return nodeClassDesc;
	}

	public void setNodeClassDesc(String nodeClassDesc) {
		this.nodeClassDesc = nodeClassDesc;
	}

	public TimeTab getTimeTab() {
		return timeTab;
	}

	public void setTimeTab(TimeTab timeTab) {
		this.timeTab = timeTab;
	}

	public TaskDay getTaskDay() {
		return taskDay;
	}

	public void setTaskDay(TaskDay taskDay) {
		this.taskDay = taskDay;
	}

	public TaskErrExpr getTee() {
		return tee;
	}

	public void setTee(TaskErrExpr tee) {
		this.tee = tee;
	}

}
