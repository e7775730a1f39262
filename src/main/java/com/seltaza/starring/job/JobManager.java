/*
 * Runs the platform's automatic tasks through two shared static parts: a QuartzConfig that holds
 * the scheduled jobs, and the JobEngine task scanner that queues and runs jobs. loadConfig must
 * succeed before start or firstStart do anything. It builds one JobInfo per trigger expression
 * from the task pool, after the optional filter chain, registers them with Quartz, matches the
 * runtime counter map to the pool and sets isPrepared. The refresh, stop and per-task or
 * per-business start and stop methods either rebuild and add or remove Quartz jobs or, in custom
 * run mode, edit the run-task list of this machine's DtaMch under the AUTOTASK parameter. All
 * state lives in the singleton, the static engine and Quartz helper, and the global resource and
 * runtime pools.
 */
package com.seltaza.starring.job;

import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.app.App;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.struct.task.Task;
import com.seltaza.starring.struct.task.TaskRuntime;
import com.seltaza.starring.struct.task.Time;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JobManager
{
    /**
     * Monitor that the stop watcher thread waits on for up to one second between checks of the
     * engine's running count.
     */
    private static Object objlock = new Object();
    
    /**
     * Key of the DtaParm whose per-machine DtaMch holds the custom run flag and run-task list. It
     * is also the name passed to DRQ.initMsg on every start.
     */
    private static final String AUTO_NAME = "AUTOTASK";
    
    private static final int SCAN_CYCLE = 1000;
    
    /**
     * Every JobInfo built here gets this group, and quickOneStop removes Quartz jobs under the
     * same group, so the two must match.
     */
    private static final String JOB_GROUP = "starring";
    
    /**
     * Shared Quartz helper; its running list is checked before refreshes, and it is cleared,
     * configured, started and shut down by the methods below.
     */
    private static QuartzConfig configTool = new QuartzConfig(2);
    
    /**
     * 任务扫描引擎
     */
    private static JobEngine engine = JobEngine.getInstance();
    
    private Class jobClass = null;
    
    /**
     * Head of the ITaskFilter chain that buildJobInfo applies; while null, every pooled task
     * produces jobs. startBusiTask installs a local, master and one-time filter chain here.
     */
    private ITaskFilter filter = null;
    
    private static JobManager manager = new JobManager();
    
    /**
     * Set to true only at the end of loadConfig, after the local DtaMch was found; start and
     * firstStart log and return early while it is false.
     */
    private boolean isPrepared = false;// 配置加载完成后才允许启动
    
    private JobManager()
    {
        
    }
    
    public static JobManager getInstance()
    {
        return manager;
    }
    
    public Class getJobClass()
    {
        return jobClass;
    }
    
    /**
     * 设置quartz工作类
     * 
     * @param jobClass 工作类
     */
    public void setJobClass(Class jobClass)
    {
        this.jobClass = jobClass;
    }
    
    public ITaskFilter getFilter()
    {
        return filter;
    }
    
    public void setFilter(ITaskFilter filter)
    {
        this.filter = filter;
    }
    
    /**
     * 刷新任务链
     * 
     * @throws BaseException
     */
    public void refreshJobs(boolean ignore)
        throws BaseException
    {
        // Unless ignore is true, the refresh is refused with 14101 while Quartz reports running
        // jobs or the engine counts running jobs, so a rebuild never cuts into work in progress.
        if (!ignore)
        {
            if (!configTool.getRunning().isEmpty())
            {
                throw new BaseException("14101", new Object[] {"refresh"});
            }
            if (engine.getRunningNumber() != 0)
            {
                throw new BaseException("14101", new Object[] {"refresh"});
            }
        }
        // Stopping first shuts down the old Quartz schedule and the engine before loadConfig
        // clears and rebuilds the job list; start only restarts them if loadConfig set isPrepared.
        stop();
        loadConfig();
        start();
    }
    
    public void refreshBusiJobs(boolean ignore, String busiName)
        throws BaseException
    {
        getInstance();
        List<String> refreshTasks = new ArrayList<String>();
        // The result is not kept; the call only makes the method fail with 14113 when this machine
        // has no DtaMch under AUTOTASK.
        getTaskDtaMch();
        if (!ignore)
        {
            if (!configTool.getRunning().isEmpty())
            {
                throw new BaseException("14101", new Object[] {"refresh"});
            }
            if (engine.getRunningNumber() != 0)
            {
                throw new BaseException("14101", new Object[] {"refresh"});
            }
        }
        // Jobs are built for every task that passes the filter and are then narrowed to the
        // business's tasks below.
        List<JobInfo> jobs = buildJobInfo();
        Map<String, TaskRuntime> taskMap =
            RuntimePool.getInstance().getPlatPubInfo().getTaskHashMap();
        // Collects the names of tasks whose ALA name matches an ALA part of the app named
        // busiName. Example: the app has ALA parts A1 and A2, so task T1 with ALA A1 is collected
        // and T2 with ALA A3 is not. A name may be added more than once, which only feeds contains
        // checks.
        for (Iterator<?> iterator = taskMap.keySet().iterator(); iterator.hasNext();)
        {
            String taskName = (String)iterator.next();
            Task task1 = (Task)PoolOperate.getResData(PoolOperate.TASK, taskName);
            ConcurrentHashMap appList = (ConcurrentHashMap)PoolOperate.getResPool(PoolOperate.APP);
            for (Iterator it = appList.keySet().iterator(); it.hasNext();)
            {
                String key = (String)it.next();
                if (key.equals(busiName))
                {
                    List alalist = ((App)appList.get(key)).getSvrPartList();
                    for (int i = 0; i < alalist.size(); i++)
                    {
                        if (alalist.get(i) instanceof ALA)
                        {
                            ALA ala1 = (ALA)alalist.get(i);
                            if (ala1.getName().equals(task1.getAlaName()))
                            {
                                refreshTasks.add(task1.getName());
                            }
                            
                        }
                        
                    }
                }
            }
            
        }
        // Drops every job whose task was not collected, leaving only the business's jobs.
        for (Iterator<JobInfo> jobiter = jobs.iterator(); jobiter.hasNext();)
        {
            JobInfo job = jobiter.next();
            String jfJobName = job.getTaskInfo().getName();
            if (!refreshTasks.contains(jfJobName))
            {
                jobiter.remove();
            }
        }
        // Unlike loadConfig, no clear precedes this, so the business's jobs are added next to
        // whatever Quartz already holds.
        configTool.config(jobs, StandardJob.class);
    }
    /**
     * 立即启动任务
     * 
     * @param jobName 
     * @throws BaseException
     */
    @SuppressWarnings("unchecked")
    public void quickStart(String jobName)
        throws BaseException
    {
        // A task must be present both in the runtime map and in the task pool, or the call fails
        // with 14106.
        Map<String, TaskRuntime> taskMap =
            RuntimePool.getInstance().getPlatPubInfo().getTaskHashMap();
        TaskRuntime runtime = taskMap.get(jobName);
        if (runtime == null)
        {
            throw new BaseException("14106", new Object[] {jobName});
        }
        Task task = ((ConcurrentHashMap<String, Task>)PoolOperate.getResPool(PoolOperate.TASK)).get(jobName);
        if (task == null)
        {
            throw new BaseException("14106", new Object[] {jobName});
        }
        // Cancelled tasks are refused with 14108. Serial tasks are refused with 14107 while their
        // runtime still counts a running instance.
        if (task.isCancel())
        {
            throw new BaseException("14108", new Object[] {jobName});
        }
        if (task.isSerial() && runtime.getRunningCount().get() != 0)
        {
            throw new BaseException("14107");
        }
        // The retry count is reset on the object returned by objectClone, not on the pooled task.
        task = (Task)task.objectClone();
        task.setRetryTimes(0);
        Date begin = new Date();
        LocalInfo localInfo = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
        // An immediate run has empty begin, end and time-expression strings, a begin date of now,
        // and the task logic as its job name instead of the name_index form used by buildJobInfo.
        JobInfo current = new JobInfo();
        current.setBegin("");
        current.setBeginD(begin);
        current.setEnd("");
        current.setEndD(null);
        current.setJobGroup(JOB_GROUP);
        current.setJobName(task.getTaskLogic());
        current.setTaskInfo(task);
        current.setTimeExpr("");
        // Resource and parameter versions are taken from the local info at the moment of the call.
        current.setDepVersion(localInfo.getCurResNewVer());
        current.setParVersion(localInfo.getCurParNewVer());
        // Same lookup as getTaskDtaMch, with the same 14113 failure when this machine has no
        // entry.
        DtaParm dtaParm = PoolOperate.getParmPool().getEsadmin().getDtaParm(AUTO_NAME);
        DtaMch dtaMch = dtaParm.getDtaMchMap().get(localInfo.getLocMchName());
        if (dtaMch == null)
        {
            throw new BaseException("14113", new Object[] {localInfo.getLocMchName()});
        }
        // In custom run mode the task logic must appear in the machine's run-task list or the call
        // fails with 14114. Otherwise any task that passed the checks above is queued.
        if (dtaMch.isCustomRunFlag())
        {
            List<String> runTaskList = dtaMch.getRunTaskList();
            String currTask = task.getTaskLogic();
            if (!runTaskList.contains(currTask))
            {
                throw new BaseException("14114", new Object[] {currTask});
            }
            JobEngine.getInstance().putOne(current);
        }
        else
        {
            JobEngine.getInstance().putOne(current);
        }
    }
    
    /**
     * Clears the task's cancel flag and registers its scheduled jobs with Quartz without reloading
     * the others; unlike quickStart, it queues no immediate run.
     */
    @SuppressWarnings("unchecked")
    public void quickOneStart(String jobName)
    {
        Map<String, TaskRuntime> taskMap =
            RuntimePool.getInstance().getPlatPubInfo().getTaskHashMap();
        TaskRuntime runtime = taskMap.get(jobName);
        if (runtime == null)
        {
            throw new BaseException("14106", new Object[] {jobName});
        }
        Task task = ((ConcurrentHashMap<String, Task>)PoolOperate.getResPool(PoolOperate.TASK)).get(jobName);
        if (task == null)
        {
            throw new BaseException("14106", new Object[] {jobName});
        }
        // The flag is cleared on the pooled task itself, so later quickStart and setTaskState
        // calls no longer reject it with 14108.
        task.setCancel(false);
        List<JobInfo> jobs = buildJobInfo();
        for (Iterator<JobInfo> iterator = jobs.iterator(); iterator.hasNext();)
        {
            JobInfo job = iterator.next();
            // Keeps the names built in buildJobInfo for this task, e.g. T1_0 and T1_1 for T1. The
            // test compares the job's task name exactly.
            if (!job.getTaskInfo().getName().equals(jobName))
            {
                iterator.remove();
            }
            
        }
        // Only this task's jobs are passed, and nothing is cleared first, so other registered jobs
        // stay as they are.
        configTool.config(jobs, StandardJob.class);
    }
    
    /**
     * Removes the task's Quartz jobs, marks it cancelled and deletes it from the engine's queue.
     */
    @SuppressWarnings("unchecked")
    public void quickOneStop(String jobName)
    {
        Map<String, TaskRuntime> taskMap =
            RuntimePool.getInstance().getPlatPubInfo().getTaskHashMap();
        TaskRuntime runtime = taskMap.get(jobName);
        if (runtime == null)
        {
            throw new BaseException("14106", new Object[] {jobName});
        }
        Task task = ((ConcurrentHashMap<String, Task>)PoolOperate.getResPool(PoolOperate.TASK)).get(jobName);
        if (task == null)
        {
            throw new BaseException("14106", new Object[] {jobName});
        }
        // Job names are rebuilt here rather than stored, so they match the registered names only
        // while the task's time table and filter result are unchanged. If the filter now rejects
        // the task, no jobs are removed.
        List<JobInfo> jobs = buildJobInfo();
        for (JobInfo jobInfo : jobs)
        {
            String jfJobName = jobInfo.getJobName();
            if (jobInfo.getTaskInfo().getName().equals(jobName))
            {
                configTool.removeJob(jfJobName, JOB_GROUP);
            }
        }
        // Cancelling after removal makes quickStart and setTaskState reject the task with 14108
        // until quickOneStart clears the flag.
        task.setCancel(true);
        JobEngine.getInstance().deleteOne(jobName);
    }
    
    /**
     * 启动整个任务链
     * 
     * @throws BaseException
     */
    public void start()
        throws BaseException
    {
        // Starting without a loaded configuration is logged and ignored rather than raised.
        if (!isPrepared)
        {
            TrcLog.log("JobManager.log", "当前状态禁止启动");
            return;
        }
        // DRQ.initMsg runs under the AUTOTASK name, then the engine starts with a scan cycle of
        // SCAN_CYCLE, and then Quartz starts.
        DRQ.initMsg(AUTO_NAME);
        engine.start(SCAN_CYCLE);
        configTool.start();
    }
    
    /**
     * Same steps as start; startBusiTask calls it after reloading the configuration.
     */
    public void firstStart()
        throws BaseException
    {
        if (!isPrepared)
        {
            TrcLog.log("JobManager.log", "当前状态禁止启动");
            return;
        }
        DRQ.initMsg(AUTO_NAME);
        engine.start(SCAN_CYCLE);
        configTool.start();
    }
    
    /**
     * 停止整个任务链
     * 
     * @throws BaseException
     */
    public void stop()
        throws BaseException
    {
        // Skipped when the engine already reports STOPING, so repeated calls start no second
        // watcher thread.
        if (!JobEngine.STATUS.STOPING.equals(engine.getStatus()))
        {
            // Quartz is shut down before the engine so that no new triggers fire while the engine
            // winds down; the jobs already running are waited for in the background.
            configTool.shutdown();
            engine.stop();
            // Polls the engine's running count about once a second until it reaches zero or the
            // deadline passes, and prints which of the two ended the wait.
            Runnable run = new Runnable()
            {
                
                @Override
                public void run()
                {
                    Date currdate = new Date();
                    long currTime = currdate.getTime();
                    // The deadline is 600 × 1000 = 600000 ms, ten minutes after the thread starts.
                    long finalTime = currTime + (600L * 1000L);
                    JobEngine engine = JobEngine.getInstance();
                    int runNum = 0;
                    while (true)
                    {
                        currdate = new Date();
                        currTime = currdate.getTime();
                        runNum = engine.getRunningNumber();
                        if (runNum == 0)
                        {
                            System.out.println("============================自动任务正常关闭=========================");
                            break;
                        }
                        if (currTime > finalTime)
                        {
                            System.out.println("===========================自动任务被强制关闭了========================");
                            break;
                        }
                        // wait must be called while holding the monitor. An interrupt is swallowed
                        // and the loop simply checks again.
                        synchronized (objlock)
                        {
                            try
                            {
                                objlock.wait(1000);
                            }
                            catch (InterruptedException e)
                            {
                            }
                        }
                    }
                    // Counters are reset whether the wait ended normally or by timeout, unless the
                    // engine has been started again meanwhile.
                    if (JobEngine.STATUS.STOPING.equals(engine.getStatus()))
                    {
                        engine.setRunningNumber();
                        Map<String, TaskRuntime> taskMap =
                            RuntimePool.getInstance().getPlatPubInfo().getTaskHashMap();
                        Collection<TaskRuntime> taskRuntimes = taskMap.values();
                        for (TaskRuntime taskRuntime : taskRuntimes)
                        {
                            // Zeroing the per-task counters keeps serial tasks from being refused
                            // by quickStart's running-count check because of runs cut off by the
                            // timeout.
                            taskRuntime.getRunningCount().set(0);
                        }
                    }
                }
            };
            // stop returns as soon as this thread starts and does not wait for the drain to
            // finish.
            Thread thread = new Thread(run);
            thread.start();
        }
    }
    
    public void stopBusiTask(String busiName)
        throws BaseException
    {
        String alaName = "";
        Map<String, TaskRuntime> taskMap =
            RuntimePool.getInstance().getPlatPubInfo().getTaskHashMap();
        // Fetched once for the whole loop; it throws 14113 if this machine has no DtaMch under
        // AUTOTASK.
        DtaMch dtaMch = getTaskDtaMch();//定时任务ala部件
        for (String key : taskMap.keySet())
        {
            // Each task's ALA is compared with the ALA parts of the app named busiName, which must
            // exist in the APP pool.
            Task task = (Task)PoolOperate.getResData(PoolOperate.TASK, key);
            alaName = task.getAlaName();
            ConcurrentHashMap appList = (ConcurrentHashMap)PoolOperate.getResPool(PoolOperate.APP);
            List alalist = ((App)appList.get(busiName)).getSvrPartList();//部件
            for (int i = 0; i < alalist.size(); i++)
            {
                if (alalist.get(i) instanceof ALA)
                {
                    ALA ala1 = (ALA)alalist.get(i);
                    if (ala1.getName().equals(alaName))
                    {
                        // In custom mode the task is only removed from the run-task list;
                        // cancelled tasks are skipped because setTaskState would throw 14108.
                        // Otherwise quickOneStop unschedules and cancels the task.
                        if (dtaMch.isCustomRunFlag())
                        {
                            if (!task.isCancel())
                                setTaskState(key, false);
                        }
                        else
                        {
                            quickOneStop(key);
                        }
                    }
                }
            }
        }
    }
    
    public void startBusiTask(String busiName)
    {
        ConcurrentHashMap appList = (ConcurrentHashMap)PoolOperate.getResPool(PoolOperate.APP);
        DtaMch dtaMch = getTaskDtaMch();//定时任务ala部件
        // While the engine is not stopping, the business's tasks are enabled in place: added to
        // the run-task list in custom mode, or rescheduled by quickOneStart otherwise.
        if (!JobEngine.STATUS.STOPING.equals(engine.getStatus()))//自动任务引擎运行中，直接开启该业务下的任务
        {
            Map<String, TaskRuntime> taskMap =
                RuntimePool.getInstance().getPlatPubInfo().getTaskHashMap();
            for (Iterator iterator = taskMap.entrySet().iterator(); iterator.hasNext();)
            {
                Map.Entry entry = (Map.Entry)iterator.next();
                // The map value is a TaskRuntime, and its name is the key used to look up the
                // pooled task.
                TaskRuntime taskName = (TaskRuntime)entry.getValue();
                List alalist = ((App)appList.get(busiName)).getSvrPartList();
                for (int i = 0; i < alalist.size(); i++)
                {
                    if (alalist.get(i) instanceof ALA)
                    {
                        ALA ala1 = (ALA)alalist.get(i);
                        Task task = (Task)PoolOperate.getResData(PoolOperate.TASK, taskName.getName());
                        if (ala1.getName().equals(task.getAlaName()))
                        {
                            if (dtaMch.isCustomRunFlag())
                            {
                                if (!task.isCancel())
                                {
                                    setTaskState(task.getName(), true);
                                }
                            }
                            else
                            {
                                quickOneStart(task.getName());
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // With the engine stopped, every app is visited: tasks on the business's ALA parts are
            // enabled and tasks on other apps' ALA parts are disabled, and then everything is
            // reloaded and started.
            Map<String, TaskRuntime> taskMap =
                RuntimePool.getInstance().getPlatPubInfo().getTaskHashMap();
            for (Iterator iterator = taskMap.keySet().iterator(); iterator.hasNext();)
            {
                String taskName = (String)iterator.next();
                Task task = (Task)PoolOperate.getResData(PoolOperate.TASK, taskName);
                for (Iterator it = appList.keySet().iterator(); it.hasNext();)
                {
                    String key = (String)it.next();
                    List alalist = ((App)appList.get(key)).getSvrPartList();
                    for (int i = 0; i < alalist.size(); i++)
                    {
                        if (alalist.get(i) instanceof ALA)
                        {
                            ALA ala1 = (ALA)alalist.get(i);
                            // Example in default mode: app B1 has ALA A1 and app B2 has ALA A2.
                            // startBusiTask("B1") sets cancel to false for tasks on A1 and to true
                            // for tasks on A2. In custom mode the run-task list is edited instead,
                            // and cancelled tasks are left alone.
                            if (key.equals(busiName))
                            {
                                if (ala1.getName().equals(task.getAlaName()))
                                {
                                    if (dtaMch.isCustomRunFlag())
                                    {
                                        if (!task.isCancel())
                                        {
                                            setTaskState(taskName, true);
                                        }
                                    }
                                    else
                                    {
                                        task.setCancel(false);//设置任务状态为开启
                                    }
                                }
                                
                            }
                            if (!key.equals(busiName))
                            {
                                if (ala1.getName().equals(task.getAlaName()))
                                {
                                    if (dtaMch.isCustomRunFlag())
                                    {
                                        if (!task.isCancel())
                                        {
                                            setTaskState(taskName, false);
                                        }
                                    }
                                    else
                                    {
                                        task.setCancel(true);
                                    }
                                }
                                
                            }
                        }
                        
                    }
                }
                
            }
            // The chain is linked through setNext in this order: local deployment, master-only,
            // one-time.
            LocalTaskFilter filter = new LocalTaskFilter();
            MasterTaskFilter masterFilter = new MasterTaskFilter();
            filter.setNext(masterFilter);
            OnceTimeFilter onceFilter = new OnceTimeFilter();
            masterFilter.setNext(onceFilter);
            setFilter(filter);
            // loadConfig builds the jobs through this chain and sets isPrepared, which firstStart
            // needs.
            loadConfig();
            firstStart();//启动
        }
    }
    
    /**
     * 从数据加载配置
     * 
     * @throws BaseException
     */
    @SuppressWarnings("unchecked")
    public void loadConfig()
        throws BaseException
    {
        DtaParm param = PoolOperate.getParmPool().getEsadmin().getDtaParm(AUTO_NAME);
        DtaMch mch =
            param.getDtaMch(RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName());
        // With no DtaMch for this machine, the method logs and returns, leaving isPrepared
        // unchanged, so start and firstStart stay no-ops.
        if (null == mch)
        {
            TrcLog.log("JobManager.log", "未启动自动任务内置ala");
            return;
        }
        List<JobInfo> jobs = buildJobInfo();
        // Clearing before config rebuilds the Quartz schedule from scratch instead of adding to
        // the old one.
        configTool.clear();
        configTool.config(jobs, StandardJob.class);
        engine.refresh();
        Map<String, TaskRuntime> taskMap =
            RuntimePool.getInstance().getPlatPubInfo().getTaskHashMap();
        ConcurrentHashMap<String, Task> map = (ConcurrentHashMap<String, Task>)PoolOperate.getResPool(PoolOperate.TASK);
        // Removes runtime entries whose task is no longer in the task pool.
        Iterator<Map.Entry<String, TaskRuntime>> iterator = taskMap.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry<String, TaskRuntime> entry = iterator.next();
            boolean found = false;
            if (map.containsKey(entry.getKey()))
            {
                found = true;
            }
            if (!found)
            {
                iterator.remove();
            }
        }
        // Adds a fresh runtime for each task that produced at least one job. Tasks filtered out or
        // without trigger expressions get no new entry, but an existing entry is kept as long as
        // the task is still pooled.
        for (JobInfo job : jobs)
        {
            if (!taskMap.containsKey(job.getTaskInfo().getName()))
            {
                TaskRuntime runtime = new TaskRuntime();
                runtime.setName(job.getTaskInfo().getName());
                taskMap.put(runtime.getName(), runtime);
            }
        }
        isPrepared = true;
    }
    
    /**
     * Builds one JobInfo per trigger expression across all Time entries of each task that passes
     * the filter, and numbers them with one running index per task. Example: task T1 with two Time
     * entries holding two and one expressions yields T1_0, T1_1 and T1_2, each with its own
     * entry's begin and end time. A task with an empty time table yields no jobs.
     */
    @SuppressWarnings("unchecked")
    private List<JobInfo> buildJobInfo()
        throws BaseException
    {
        List<JobInfo> jobList = new ArrayList<JobInfo>();
        ConcurrentHashMap<String, Task> map = (ConcurrentHashMap<String, Task>)PoolOperate.getResPool(PoolOperate.TASK);
        Iterator<Map.Entry<String, Task>> iterator = map.entrySet().iterator();
        while (iterator.hasNext())
        {
            JobInfo info = null;
            Map.Entry<String, Task> entry = iterator.next();
            Task task = entry.getValue();
            // A null filter lets every task through; otherwise a false check skips the task
            // entirely.
            if (filter != null && !filter.check(task))
            {
                continue;
            }
            int index = 0;
            for (Time time : task.getTimeTab())
            {
                for (String expr : time.getTrrigerTab())
                {
                    info = new JobInfo();
                    info.setJobName(task.getName() + "_" + String.valueOf(index++));
                    info.setJobGroup(JOB_GROUP);
                    info.setBegin(time.getTaskBeginTime());
                    info.setEnd(time.getTaskEndTime());
                    info.setTimeExpr(expr);
                    info.setTaskInfo(task);
                    jobList.add(info);
                }
            }
        }
        return jobList;
    }
    
    /**
     * 执行那些配置为立即执行且未取消的任务
     */
    @SuppressWarnings("unchecked")
    public void firstExecute()
    {
        ConcurrentHashMap<String, Task> map = (ConcurrentHashMap<String, Task>)PoolOperate.getResPool(PoolOperate.TASK);
        Map<String, TaskRuntime> taskMap =
            RuntimePool.getInstance().getPlatPubInfo().getTaskHashMap();
        
        // Iterates the runtime map, whose keys loadConfig keeps matched to the task pool, and
        // looks up each pooled task by key.
        for (Iterator<String> iterator = taskMap.keySet().iterator(); iterator.hasNext();)
        {
            String autoName = iterator.next();
            Task task = map.get(autoName);
            if (task.isStartExecute() && !task.isCancel())
            {
                // BaseException escapes unchecked here, so a refusal from quickStart, such as a
                // serial task still running or a task missing from the run list, ends the loop for
                // the remaining tasks.
                quickStart(task.getTaskLogic());
            }
        }
    }
    
    /**
     * Reports true whenever the engine status is anything other than STOPING.
     */
    public boolean getJobsStatus()
    {
        if (JobEngine.STATUS.STOPING.equals(engine.getStatus()))
            return false;
        else
            return true;
    }
    
    /**
     * Adds a task name to this machine's run-task list (flag true) or removes it (flag false). It
     * works only in custom run mode (14112 otherwise) and only for an existing task that is not
     * cancelled (14106, 14108).
     */
    public void setTaskState(String taskName, boolean flag)
    {
        Task task =
            ((ConcurrentHashMap<String, Task>)PoolOperate.getResPool(PoolOperate.TASK)).get(taskName);
        if (task == null)
        {
            throw new BaseException("14106", new Object[] {taskName});
        }
        if (task.isCancel())
        {
            throw new BaseException("14108", new Object[] {taskName});
        }
        DtaMch dtaMch = this.getTaskDtaMch();
        if (!dtaMch.isCustomRunFlag())
        {
            throw new BaseException("14112");
        }
        List<String> runTaskList = dtaMch.getRunTaskList();//可执行的任务链表
        // The contains check keeps the list free of duplicate names when a task is enabled twice.
        if (flag && !runTaskList.contains(taskName))
        {
            runTaskList.add(taskName);
        }
        if (!flag && runTaskList.contains(taskName))
        {
            // A String argument selects List.remove(Object), which drops the first equal entry.
            runTaskList.remove(taskName);
        }
    }
    
    public boolean getTaskState(String taskName)
    {
        Task task =
            ((ConcurrentHashMap<String, Task>)PoolOperate.getResPool(PoolOperate.TASK)).get(taskName);
        if (task == null)
        {
            throw new BaseException("14106", new Object[] {taskName});
        }
        DtaMch dtaMch = getTaskDtaMch();
        // Outside custom run mode every existing task counts as runnable, whatever the run-task
        // list holds.
        if (!dtaMch.isCustomRunFlag())
        {
            return true;
        }
        List<String> runTaskList = dtaMch.getRunTaskList();
        if (runTaskList.contains(taskName))
        {
            return true;
        }
        else
            return false;
    }
    
    /**
     * Returns this machine's DtaMch under the AUTOTASK parameter and throws 14113 instead of
     * returning null, so callers can use the result directly.
     */
    public DtaMch getTaskDtaMch()
    {
        DtaParm dtaParm = PoolOperate.getParmPool().getEsadmin().getDtaParm(AUTO_NAME);
        String mchName =
            RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
        DtaMch dtaMch = dtaParm.getDtaMchMap().get(mchName);
        if (dtaMch == null)
        {
            throw new BaseException("14113", new Object[] {mchName});
        }
        return dtaMch;
    }
    
}
