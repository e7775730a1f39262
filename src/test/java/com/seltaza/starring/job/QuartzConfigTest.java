/*
 * Starts a QuartzConfig built with 2, schedules one job that fires every second with LatchJob,
 * waits for the first firing and checks that the job's data map carried the same JobInfo instance.
 * Adding Q1 a second time must fail with 14100. The latch and the observed value are static
 * because Quartz creates LatchJob instances itself.
 */
package com.seltaza.starring.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltaza.starring.exception.BaseException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * 自动任务调度器(sign=2)：作业按时间表达式触发并带着 JobInfo，同名触发器不能重复添加。
 */
public class QuartzConfigTest {

	/**
	 * Count 1, so only the first firing matters; later firings before shutdown do no harm.
	 */
	static final CountDownLatch FIRED = new CountDownLatch(1);
	/**
	 * Written on a Quartz worker thread and read on the test thread, hence volatile.
	 */
	static volatile Object seen;

	public static class LatchJob implements Job {
		@Override
		public void execute(JobExecutionContext context) {
			seen = context.getJobDetail().getJobDataMap().get("JobInfo");
			FIRED.countDown();
		}
	}

	private QuartzConfig config = new QuartzConfig(2);

	@After
	public void tearDown() {
		config.shutdown();
	}

	@Test
	public void addedJobFiresWithItsJobInfoAndDuplicateIsRefused() throws Exception {
		JobInfo info = new JobInfo();
		// Clears any earlier jobs before Q1 is added.
		config.clear();
		config.addJob("Q1", "starring", "* * * * * ?", LatchJob.class, info);
		config.start();
		assertTrue(FIRED.await(5, TimeUnit.SECONDS));
		// Checks identity, not equality: the job must receive the exact object that was added.
		assertSame(info, seen);
		try {
			config.addJob("Q1", "starring", "* * * * * ?", LatchJob.class, info);
			fail("duplicate trigger accepted");
		} catch (BaseException e) {
			assertEquals("14100", e.getErrorCode());
		}
	}
}
