/*
 * Runs each time one of the cron triggers set up by QuartzConfig fires, turning the stored JobInfo
 * into a fresh JobInfo for the current firing and handing it to an engine queue. Scheduled tasks
 * go to JobEngine, and only when this machine is allowed to run them. Data-cache tasks go to
 * DataCacheEngine. Both paths first block until this machine appears in the runtime node info map.
 * Nothing runs while the platform status is 0.
 */
package com.seltaza.starring.job;

import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.res.LocalInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 自动任务接口
 * 
 *
 */
public class StandardJob implements Job {
  /**
   * 自动任务的触发方法
   * 
   * @param context
   */

  public void execute(JobExecutionContext context) throws JobExecutionException {
    // 平台状态为0时不执行任务
    if (DtaRunInfo.platformStatus == 0) {
      return;
    }
    // QuartzConfig stores the payload under one of these two keys. If both keys are present, both
    // branches run in order.
    JobInfo info = (JobInfo) context.getJobDetail().getJobDataMap().get("JobInfo");
    JobInfo dataInfo = (JobInfo) context.getJobDetail().getJobDataMap().get("dataJobInfo");
    if (info == null && dataInfo == null) {
      return;
    }
    // 自动任务
    if (info != null) {
      TrcLog.log("StandardJob.log", info.getTaskInfo().getTaskLogic() + "触发自动任务...");
      Date begin = new Date();
      // Begin and end are read as HH:mm:ss by fixed positions, so "08:30:00" becomes today at
      // 08:30:00 local time, with the milliseconds kept from now. A shorter string or one with
      // non-digits in these positions throws, and the job is not queued.
      begin.setHours(Integer.parseInt(info.getBegin().substring(0, 2)));
      begin.setMinutes(Integer.parseInt(info.getBegin().substring(3, 5)));
      begin.setSeconds(Integer.parseInt(info.getBegin().substring(6, 8)));
      Date end = new Date();
      end.setHours(Integer.parseInt(info.getEnd().substring(0, 2)));
      end.setMinutes(Integer.parseInt(info.getEnd().substring(3, 5)));
      end.setSeconds(Integer.parseInt(info.getEnd().substring(6, 8)));
      LocalInfo localInfo = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
      Date nextBegin = new Date();
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
      // This writes a 14-digit timestamp into the TaskInfo shared with the scheduled JobInfo, and
      // the copy below holds that same TaskInfo, so later firings see the value too.
      info.getTaskInfo().setBeginD(sdf.format(nextBegin));
      JobInfo jobInfo = new JobInfo();
      jobInfo.setBegin(info.getBegin());
      jobInfo.setBeginD(begin);
      jobInfo.setEnd(info.getEnd());
      jobInfo.setEndD(end);
      jobInfo.setJobGroup(info.getJobGroup());
      jobInfo.setJobName(info.getJobName());
      jobInfo.setTaskInfo(info.getTaskInfo());
      jobInfo.setTimeExpr(info.getTimeExpr());
      // Versions are taken when the trigger fires, so each queued copy records the resource and
      // parameter versions current at that moment.
      jobInfo.setDepVersion(localInfo.getCurResNewVer());
      jobInfo.setParVersion(localInfo.getCurParNewVer());
      // 等待本节点信息就绪
      Object object = new Object();
      // Blocks this Quartz worker thread until the local machine appears in the node info map,
      // rechecking every scanTime seconds (5 gives 5000 ms). Nothing notifies the local lock, so
      // each wait is only a timed pause, and a scanTime of 0 makes it wait indefinitely.
      // An interrupt is printed, the interrupt status is kept and the job returns without queueing.
      if (RuntimePool.getInstance().getPlatAllInfo().getNodeInfoMap().get(localInfo.getLocMchName()) == null) {
        do {
          synchronized (object) {
            try {
              object.wait(PoolOperate.getParmPool().getEsadmin().getScanTime() * 1000);
            } catch (InterruptedException e) {
              e.printStackTrace();
              Thread.currentThread().interrupt();
              return;
            }
          }
        } while (RuntimePool.getInstance().getPlatAllInfo().getNodeInfoMap().get(localInfo.getLocMchName()) == null);
      }
      // The local machine's AUTOTASK entry decides eligibility: with the custom-run flag set, only
      // task logics named in its run list are queued, and otherwise every task is queued.
      DtaParm dtaParm = PoolOperate.getParmPool().getEsadmin().getDtaParm("AUTOTASK");
      DtaMch dtaMch = dtaParm.getDtaMchMap().get(localInfo.getLocMchName());
      if (dtaMch.isCustomRunFlag()) {
        List<String> runTaskList = dtaMch.getRunTaskList();
        String currTask = info.getTaskInfo().getTaskLogic();
        if (runTaskList.contains(currTask)) {
          JobEngine.getInstance().putOne(jobInfo);
        }
      } else {
        JobEngine.getInstance().putOne(jobInfo);
      }
    }

    // 数据缓存
    if (dataInfo != null) {
      // The name is set before logging and queueing, which marks this firing as data-cache work
      // for code that reads DtaInfo.
      DtaInfo.getInstance().setDtaName("DATATASK");
      TrcLog.log("DataStandardJob.log", dataInfo.getTaskInfo().getTaskLogic() + "触发+数据自动任务...");
      Date begin = new Date();
      begin.setHours(Integer.parseInt(dataInfo.getBegin().substring(0, 2)));
      begin.setMinutes(Integer.parseInt(dataInfo.getBegin().substring(3, 5)));
      begin.setSeconds(Integer.parseInt(dataInfo.getBegin().substring(6, 8)));
      Date end = new Date();
      end.setHours(Integer.parseInt(dataInfo.getEnd().substring(0, 2)));
      end.setMinutes(Integer.parseInt(dataInfo.getEnd().substring(3, 5)));
      end.setSeconds(Integer.parseInt(dataInfo.getEnd().substring(6, 8)));
      LocalInfo localInfo = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
      // Unlike the scheduled-task branch, this copy leaves the shared TaskInfo's begin time
      // unchanged and skips the run-list check.
      JobInfo dataJobInfo = new JobInfo();
      dataJobInfo.setBegin(dataInfo.getBegin());
      dataJobInfo.setBeginD(begin);
      dataJobInfo.setEnd(dataInfo.getEnd());
      dataJobInfo.setEndD(end);
      dataJobInfo.setJobGroup(dataInfo.getJobGroup());
      dataJobInfo.setJobName(dataInfo.getJobName());
      dataJobInfo.setTaskInfo(dataInfo.getTaskInfo());
      dataJobInfo.setTimeExpr(dataInfo.getTimeExpr());
      dataJobInfo.setDepVersion(localInfo.getCurResNewVer());
      dataJobInfo.setParVersion(localInfo.getCurParNewVer());
      // 等待本节点信息就绪
      Object object = new Object();
      // This wait works like the one in the scheduled-task branch. An interrupt here returns
      // before the data job is queued.
      if (RuntimePool.getInstance().getPlatAllInfo().getNodeInfoMap().get(localInfo.getLocMchName()) == null) {
        do {
          synchronized (object) {
            try {
              object.wait(PoolOperate.getParmPool().getEsadmin().getScanTime() * 1000);
            } catch (InterruptedException e) {
              e.printStackTrace();
              Thread.currentThread().interrupt();
              return;
            }
          }
        } while (RuntimePool.getInstance().getPlatAllInfo().getNodeInfoMap().get(localInfo.getLocMchName()) == null);
      }
      // Every data-cache firing that reaches here is queued, whatever the local machine's AUTOTASK
      // settings.
      DataCacheEngine.getInstance().putOne(dataJobInfo);
    }
  }

}
