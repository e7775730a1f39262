/*
 * Builds Quartz schedulers for two kinds of work and lets callers schedule, replace, start, stop
 * and inspect cron jobs on them. A sign of 1 selects the data-cache scheduler, whose thread count
 * comes from the DATATASK parameters for the master machine. Any other sign selects a scheduler
 * built with default Quartz settings. Both factories are static, so every instance with the same
 * sign drives the same scheduler, and a new instance replaces the factory it builds. Callers
 * normally call config to register jobs, then start, and call shutdown when finished; StandardJob
 * reads the JobInfo that addJob stores.
 */
package com.seltaza.starring.job;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

/**
 * 基于Quartz 的一个简单工具类<br>
 * 自动任务和数据缓存任务使用不同的调度器， <br>
 * 用属性sign来区分，数据缓存任务使用sign=1，自动任务使用sign=2
 * 
 *
 */
public class QuartzConfig {
  /**
   * Default-settings factory, used by every method whenever sign is not 1; it is built only when
   * the constructor receives sign 2.
   */
  static SchedulerFactory schedulerFactory = null;
  /**
   * Data-cache factory, used only when sign is 1; it stays null if DATATASK has no entry for the
   * master machine, and the methods below then fail.
   */
  static SchedulerFactory schedulerFb = null;
  private String threadCount = "";
  private int sign = 0;

  /**
   * Any sign other than 2 takes the data-cache branch, while the methods pick schedulerFb only for
   * sign 1.
   */
  public QuartzConfig(int sign) {
    this.sign = sign;
    if (2==sign) {
      schedulerFactory = new StdSchedulerFactory();
    } else {
      Properties props = new Properties();
      try {
        ParmPool parmPool = PoolOperate.getCurrVerParmPool();
        ESAdmin esAdmin = parmPool.getEsadmin();
        DtaParm dtaDataTask = esAdmin.getDtaParm("DATATASK");
        if (dtaDataTask != null && dtaDataTask.getDtaMch(esAdmin.getMaster()) != null) {
          // The pool size is the instance count configured for the master machine; for example, 4
          // gives a Quartz pool of 4 worker threads.
          threadCount = String.valueOf(dtaDataTask.getDtaMch(esAdmin.getMaster()).getInstNum());
          props.put("org.quartz.scheduler.instanceName", "DataQuartzScheduler");//设置自定义Quartz实例的名称，实现集群环境下不重复的可以使用AUTO自动生成
          props.put("org.quartz.threadPool.threadCount", threadCount);//线程池中线程的数量, 最小为1
          schedulerFb = new StdSchedulerFactory(props);
        } else {
          System.out.println("---------您未添加数据缓存功能--------------");
        }
      } catch (Exception e) {
        e.printStackTrace();
        // Any failure while reading the parameter pool aborts construction with an unchecked
        // exception, so no half-configured object is returned.
        throw new IllegalStateException(e);
      }
    }
  }

  /**
   * 添加一个定时任务
   * @param jobName 任务名
   * @param jobGroup 任务组名
   * @param timeExpression 时间表达式
   * @param job 任务Quarts Job
   * @param jobInfo 任务详细信息
   */
  public void addJob(String jobName, String jobGroup, String timeExpression, Class<? extends Job> job, JobInfo jobInfo) throws BaseException {
    try {
      Scheduler scheduler = null;
      if (1 == sign) {
        scheduler = schedulerFb.getScheduler();
      } else {
        scheduler = schedulerFactory.getScheduler();
      }
      // An invalid cron expression throws here, before any trigger exists, and ends up in the
      // BaseException below.
      CronScheduleBuilder schedulerBuilder = CronScheduleBuilder.cronSchedule(timeExpression);
      TriggerKey triggerKey= TriggerKey.triggerKey(jobName, jobGroup);
      // The trigger and the job share the same name and group, so an existing trigger with that
      // key is treated as a duplicate; config avoids this by removing the job first.
      if (scheduler.checkExists(triggerKey)) {
				throw new Exception("trigger [" + jobName + "." + jobGroup + "] already existies");
			}
      Trigger trigger = TriggerBuilder.newTrigger().withIdentity(jobName, jobGroup).withSchedule(schedulerBuilder).build();

      // 创建任务
      JobDetail jobDetail = JobBuilder.newJob(job).withIdentity(jobName, jobGroup).build();
      // StandardJob tells the two kinds of work apart by this map key: "dataJobInfo" sends a
      // firing to the data-cache engine, and "JobInfo" sends it to the task engine.
      if (1 == sign) {
        jobDetail.getJobDataMap().put("dataJobInfo", jobInfo);
      } else {
        jobDetail.getJobDataMap().put("JobInfo", jobInfo);
      }
      scheduler.scheduleJob(jobDetail, trigger);
    } catch (Exception e) {
      e.printStackTrace();
      throw new BaseException("14100", e, new Object[] {"addJob[" + jobGroup + "." + jobName + "]"});
    }
  }

  public void clear() throws BaseException {
    try {
      if (1 == sign) {
        // Clearing drops every job and trigger in the scheduler, not just those added through this
        // instance.
        schedulerFb.getScheduler().clear();
      } else {
        schedulerFactory.getScheduler().clear();
      }
    } catch (SchedulerException e) {
      throw new BaseException("14100", e, new Object[] {"clear"});
    }

  }


  /**
   * 移除一个任务
   * @param jobName 任务名
   * @param jobGroup 任务组名
   */
  public void removeJob(String jobName, String jobGroup) throws BaseException {
    try {
      Scheduler scheduler = null;
      if (1 == sign) {
        scheduler = schedulerFb.getScheduler();
      } else {
        scheduler = schedulerFactory.getScheduler();
      }
      TriggerKey triggerKey = TriggerKey.triggerKey(jobName, jobGroup);
      JobKey jobKey = JobKey.jobKey(jobName, jobGroup);
      // Existence is checked by the job key, and the trigger with the same name is paused and
      // unscheduled before the job is deleted; an unknown name does nothing.
      if (scheduler.checkExists(jobKey)) {
        scheduler.pauseTrigger(triggerKey);
        scheduler.unscheduleJob(triggerKey);
        scheduler.deleteJob(jobKey);
      }
    } catch (Exception e) {
      throw new BaseException("14100", e, new Object[] {"removeJob[" + jobGroup + "." + jobName + "]"});
    }
  }

  /**
   * Config jobs
   * 
   */
  public void config(List<JobInfo> jobs, Class<? extends Job> job) throws BaseException {
    for (JobInfo jobInfo : jobs) {
      boolean cancel = jobInfo.getTaskInfo().isCancel();
      // Removing before adding lets a changed time expression replace the old schedule, and it
      // also drops jobs that are now cancelled. An exception stops the loop, and the entries
      // already handled stay applied.
      this.removeJob(jobInfo.getJobName(), jobInfo.getJobGroup());
      if (!cancel) {
        this.addJob(jobInfo.getJobName(), jobInfo.getJobGroup(), jobInfo.getTimeExpr(), job, jobInfo);
      }
    }
  }

  /**
   * 启动所有定时任务
   */
  public void start() throws BaseException {
    try {
      if (1 == sign) {
        schedulerFb.getScheduler().start();
      } else {
        schedulerFactory.getScheduler().start();
      }
    } catch (SchedulerException e) {
      throw new BaseException("14100", e, new Object[] {"start"});
    }
  }

  /**
   * 关闭所有定时任务
   */
  public void shutdown() throws BaseException {
    try {
      if (1 == sign) {
        // Only the data-cache factory is null-checked, because it may never have been built.
        if (schedulerFb != null) {
          schedulerFb.getScheduler().shutdown();
        }
      } else {
        schedulerFactory.getScheduler().shutdown();
      }
    } catch (SchedulerException e) {
      throw new BaseException("14100", e, new Object[] {"shutdown"});
    }
  }


  /**
   * 获取当前运行中的任务
   */
  public List<JobKey> getRunning() throws BaseException {
    List<JobKey> jobs = new ArrayList<JobKey>();
    try {
      Scheduler scheduler = null;
      if (1 == sign) {
        scheduler = schedulerFb.getScheduler();
      } else {
        scheduler = schedulerFactory.getScheduler();
      }
      // This lists only jobs executing at this moment in this scheduler, so a job can be scheduled
      // and still be absent from the result.
      List<JobExecutionContext> list = scheduler.getCurrentlyExecutingJobs();
      for (JobExecutionContext context : list) {
        jobs.add(context.getJobDetail().getKey());
      }
      return jobs;
    } catch (SchedulerException e) {
      throw new BaseException("14100", e, new Object[] {"get_running"});
    }
  }
}
