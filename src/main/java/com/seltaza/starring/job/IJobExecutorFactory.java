package com.seltaza.starring.job;

public interface IJobExecutorFactory {
	
	/**
	 * 根据任务信息创建任务执行器
	 * @param info
	 * @return IJobExecutor
	 */
	public IJobExecutor getInstance(JobInfo info);

}
