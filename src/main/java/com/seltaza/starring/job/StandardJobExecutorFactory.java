/*
 * Builds a fresh StandardJobExecutor for each JobInfo, so no executor state is shared between
 * runs.
 */
package com.seltaza.starring.job;

/**
 * 创建StandardJobExecutor的工厂类
 */
public class StandardJobExecutorFactory implements IJobExecutorFactory {

	public StandardJobExecutorFactory() {

	}

	@Override
	public IJobExecutor getInstance(JobInfo jobInfo) {
		return new StandardJobExecutor(jobInfo);
	}

}
