/*
 * Minimal Quartz job that prints its name and the current time on each firing. It ignores the
 * execution context.
 */
package com.seltaza.starring.job;

import java.util.Date;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class TestJob implements Job {

	public TestJob() {

	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		System.out.println("TestJob - " + new Date());
	}

}
