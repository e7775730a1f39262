/*
 * Contract the job scheduler uses for each task: readiness, timeout and state checks around doJob,
 * then release or queueRelease.
 */
package com.seltaza.starring.job;

import com.seltaza.starring.struct.task.AutoTaskInfo;

import java.util.Date;

public interface IJobExecutor {
	public JobInfo getInfo();
	public String getName();
	public void doJob();
	public void release();
	public void queueRelease();
	public boolean isTimeout(Date time);
	public boolean isRunning();
	public boolean isPrepared(Date time);
	public boolean isFinal();
	public boolean isSerial();
	public boolean isMastMachine();
	public boolean isClusterQueue();
	public AutoTaskInfo getTaskInfo();
	public void setTaskInfo(AutoTaskInfo taskInfo);
}
