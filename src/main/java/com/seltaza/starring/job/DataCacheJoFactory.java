/*
 * Factory that builds a new DataCacheJobExecutor for each given JobInfo.
 */
package com.seltaza.starring.job;

public class DataCacheJoFactory implements IJobExecutorFactory{

	@Override
	public IJobExecutor getInstance(JobInfo jobInfo) {
		return new DataCacheJobExecutor(jobInfo);
	}

}
