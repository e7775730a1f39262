/*
 * Schedules and controls the periodic update tasks of the data caches for the local machine.
 * loadConfig turns every DataCache's update task into one JobInfo per trigger, registers them with
 * a shared QuartzConfig, refreshes the DataCacheEngine and keeps the data-task runtime map in line
 * with the jobs. start runs only after a loadConfig that found a machine entry, and refreshJobs
 * chains stop, loadConfig and start. The quickStart, quickOneStart and quickOneStop methods
 * launch, reschedule or unschedule a single named task.
 */
package com.seltaza.starring.job;

import com.seltaza.starring.data.data.DataCacheManager;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.datacache.DataCache;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.struct.task.Task;
import com.seltaza.starring.struct.task.TaskRuntime;
import com.seltaza.starring.struct.task.Time;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DataCacheJobEngine
{

    /**
     * Key used both to look up the machine parameters and to name the DRQ message queue that start
     * initialises and stop clears.
     */
    private static final String AUTO_NAME  = "DATATASK";

    /**
     * Passed to engine.start as its scan cycle.
     */
    private static final int     SCAN_CYCLE  =1000;

    /**
     * Every JobInfo built or submitted here gets this group, and quickOneStop removes jobs by name
     * within it.
     */
    private static final String  JOB_GROUP ="starring";


    /**
     * One scheduler wrapper shared by the singleton; it is cleared in loadConfig and shut down in
     * stop.
     */
    private static QuartzConfig configTool = new QuartzConfig(1);

    private static DataCacheEngine engine = DataCacheEngine.getInstance();

    /**
     * Eagerly created singleton returned by getInstance.
     */
    private static DataCacheJobEngine  manager = new DataCacheJobEngine();

    private Class    jobClass  = null;

    /**
     * When non-null, buildJobInfo drops any task whose checkDataCache returns false.
     */
    private ITaskFilter  filter = null;

    /**
     * Set to true only at the end of a loadConfig that found a machine entry, and never set back
     * to false in this class.
     */
    private boolean isPrepared = false;

    private DataCacheJobEngine()
    {

    }

    public static DataCacheJobEngine getInstance()
    {
        return manager;
    }

    public Class getJobClass()
    {
        return jobClass;
    }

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

    public void refreshJobs(boolean ignore) throws BaseException
    {
        // With ignore false, the refresh is refused with error 14101 while the scheduler reports
        // running jobs or the engine has running tasks; with ignore true it goes ahead regardless.
        if (!ignore)
        {
            if (!configTool.getRunning().isEmpty())
            {
                throw new BaseException("14101", new Object[] { "DataCache" });
            }
            if (engine.getRunningNumber() != 0)
            {
                throw new BaseException("14101", new Object[] { "DataCache" });
            }
        }
        // Stopping first shuts the scheduler and engine down before the configuration is rebuilt
        // and started again.
        this.stop();
        this.loadConfig();
        this.start();
    }

    //立即启动某个作业
    public void quickStart(String jobName) throws BaseException
    {

        // The task is looked up in the platform task map and the TASK pool, and both must hold the
        // name or 14106 is thrown.
        Map<String, TaskRuntime> taskMap = RuntimePool.getInstance().getPlatPubInfo().getTaskHashMap();
        TaskRuntime runtime = taskMap.get(jobName);
        if (runtime == null)
        {
            throw new BaseException("14106", new Object[] { jobName });
        }


        ConcurrentHashMap<String,Task>  taskPool = (ConcurrentHashMap<String, Task>) PoolOperate.getResPool(PoolOperate.TASK);
        Task task = taskPool.get(jobName);
        if (task == null)
        {
            throw new BaseException("14106", new Object[] { jobName });
        }
        //被取消的任务不启动
        if (task.isCancel())
        {
            throw new BaseException("14108", new Object[] { jobName });
        }

        //串行任务必须完全结束
        if (task.isSerial())
        {
            // A running instance blocks only serial tasks; a non-serial task starts even while
            // other runs are active.
            if (runtime.getRunningCount().get() != 0)
            {
                throw new BaseException("14107");
            }
        }
        // The retry count is reset on the object returned by objectClone rather than on the Task
        // taken from the pool.
        task = (Task) task.objectClone();
        task.setRetryTimes(0);

        Date begin = new Date();

        LocalInfo localInfo = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
        //生成JobInfo
        JobInfo current = new JobInfo();
        // A one-off job has no time window or trigger expression: begin is stamped with the
        // current time, the end is null, and the job name is the task logic.
        current.setBegin("");
        current.setBeginD(begin);
        current.setEnd("");
        current.setEndD(null);
        current.setJobGroup(JOB_GROUP);
        current.setJobName(task.getTaskLogic());
        current.setTaskInfo(task);
        current.setTimeExpr("");
        // The current resource and parameter versions of the local machine are recorded with the
        // job.
        current.setDepVersion(localInfo.getCurResNewVer());
        current.setParVersion(localInfo.getCurParNewVer());

        // The job goes to JobEngine to run now, not to this class's scheduler.
        JobEngine.getInstance().putOne(current);

    }

    /**
     * Clears the cancel flag on the stored data task, then rebuilds all jobs and schedules only
     * those whose task name equals jobName; 14106 is thrown if the name is missing from either
     * DataCacheManager map.
     */
    public void quickOneStart(String jobName) {

        Map<String, TaskRuntime> taskMap = DataCacheManager.getInstance().getDataTaskRunHashMap();
        TaskRuntime runtime = taskMap.get(jobName);
        if (runtime == null) {
            throw new BaseException("14106", new Object[] { jobName });
        }

        Task task = DataCacheManager.getInstance().getDataTaskHashMap().get(jobName);
        if (task == null) {
            throw new BaseException("14106", new Object[] { jobName });
        }
        task.setCancel(false);
        List<JobInfo> jobs = getInstance().buildJobInfo();
        Iterator<JobInfo> iterator = jobs.iterator();
        while (iterator.hasNext()) {
            JobInfo job = iterator.next();
            // buildJobInfo names jobs as task name, underscore, counter. A job is kept when its
            // task name equals the given name.
            if(!job.getTaskInfo().getName().equals(jobName)) {
               iterator.remove();
            }
        }
        // Unlike loadConfig, the scheduler is not cleared first, so only the kept jobs are added
        // to what is already configured.
        this.configTool.config(jobs, StandardJob.class);

    }

    //停止所有定时作业
    public void stop() throws BaseException
    {
        // The scheduler is shut down before the engine, and the queued messages under AUTO_NAME
        // are cleared last.
        configTool.shutdown();
        engine.stop();

        DRQ.clearMsg(AUTO_NAME);
    }

    /**
     * 条件初始化引擎
     */
    public void loadConfig() throws BaseException
    {
        //获取机器配置信息
        DtaParm dtaParm = PoolOperate.getParmPool().getEsadmin().getDtaParm(AUTO_NAME);
        String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
        DtaMch dtaMach = dtaParm.getDtaMch(machineName);
        // Without a machine entry the method returns before isPrepared is set, so a following
        // start only logs and does nothing.
        if (dtaMach == null)
        {
            TrcLog.log("DataCacheJobManager.log", "未启动数据缓存自动任务DtaMch", new Object[] {});
            return;
        }

        List<JobInfo> jobs = buildJobInfo();

        // 加载数据
        configTool.clear();
        configTool.config(jobs, StandardJob.class);

        //刷新数据缓存引擎
        engine.refresh();

        Map<String, TaskRuntime> taskMap = DataCacheManager.getInstance().getDataTaskRunHashMap();

        // Any runtime entry whose key matches no job's task name is removed.
        Iterator<Entry<String, TaskRuntime>> iterator = taskMap.entrySet().iterator();

        // 删除运行时已有，而任务中没有的
        while (iterator.hasNext()) {
            boolean find = false;
            Entry<String, TaskRuntime> entry = iterator.next();
            for (JobInfo job : jobs) {
                if (job.getTaskInfo().getName().equals(entry.getKey())) {
                    find = true;
                    break;
                }
            }
            if (!find) {
                iterator.remove();
            }
        }

        // 添加任务中有，而运行时没有的，便于状态查看
        for (JobInfo job : jobs) {
            if (!taskMap.containsKey(job.getTaskInfo().getName())) {
                // A fresh TaskRuntime is added for each task name with no entry yet, so status can
                // be viewed before the task has run.
                TaskRuntime runtime = new TaskRuntime();
                runtime.setName(job.getTaskInfo().getName());
                taskMap.put(runtime.getName(), runtime);
            }

        }

        isPrepared = true;
    }

    public void start() throws BaseException
    {
        // start refuses to run until a loadConfig has found a machine entry.
        if(!isPrepared) {
            TrcLog.log("DataCacheJobManager.log", "当前状态禁止启动", new Object[] {});
            return;
        }
        // The message queue is set up before the engine and scheduler begin, the reverse of the
        // order in stop.
        DRQ.initMsg(AUTO_NAME);


        engine.start(SCAN_CYCLE);

        configTool.start();
    }


    private List<JobInfo> buildJobInfo() throws BaseException
    {
        List<JobInfo> jobList = new ArrayList<JobInfo>();

        // Keyed by cache name, so each cache yields one Task.
        ConcurrentHashMap<String, Task> map = new ConcurrentHashMap<String, Task>();
        ConcurrentHashMap<String,DataCache> dataCacheMap = (ConcurrentHashMap<String, DataCache>) PoolOperate.getResPool(PoolOperate.DataCache);

        Set<String> keys = dataCacheMap.keySet();
        for(String key : keys) {
            DataCache dc = dataCacheMap.get(key);
            Task task = new Task();
            // Scheduling settings are copied field by field from the cache's update task into a
            // new Task, whose logic is set to the cache name.
            Task updateTask = dc.getUpdateTask();
            task.setTaskCol(updateTask.getTaskCol());
            task.setTaskCyc(updateTask.getTaskCyc());
            task.setTaskInterval(updateTask.getTaskInterval());
            task.setTaskBeginDate(updateTask.getTaskBeginDate());
            task.setMastMachine(updateTask.isMastMachine());
            task.setSerial(updateTask.isSerial());
            task.setIsQueue(updateTask.getIsQueue());
            task.setCancel(updateTask.isCancel());
            task.setTaskChkRet(updateTask.isTaskChkRet());
            task.setRetryInterval(updateTask.getRetryInterval());
            task.setRetryTimes(updateTask.getRetryTimes());
            task.setTimeTab(updateTask.getTimeTab());
            task.setTaskDay(updateTask.getTaskDay());
            task.setTaskLogic(dc.getName());
            task.setClusterQueue(updateTask.isClusterQueue());
            map.put(dc.getName(),task);
        }

        // 重新生成jobs
        Iterator<Entry<String, Task>> iterator = map.entrySet().iterator();

        while (iterator.hasNext())
        {
            Entry<String, Task> entry = iterator.next();
            Task task = entry.getValue();
            //过滤器不通过的任务不加载
            if(filter != null)
            {
                 if(!filter.checkDataCache(task))
                 {
                     continue;
                 }
            }
            // The counter runs per task across all of its Time entries: two Time entries with two
            // and one triggers give suffixes 0, 1 and 2.
            int index = 0;

            // 构造jobs
            for (Time time : task.getTimeTab())
            {
                for (String trriger : time.getTrrigerTab())
                {
                    //生成JobInfo
                    JobInfo info = new JobInfo();
                    // Each trigger expression becomes its own job, sharing the begin and end times
                    // of its Time entry.
                    info.setJobName(task.getName()+"_"+index++);
                    info.setJobGroup(JOB_GROUP);
                    info.setBegin(time.getTaskBeginTime());
                    info.setEnd(time.getTaskEndTime());
                    info.setTimeExpr(trriger);
                    info.setTaskInfo(task);

                    jobList.add(info);
                }
            }
        }

        return jobList;
    }

    /**
     * Returns a freshly built job list without changing the scheduler.
     */
    public List<JobInfo> getInfo(){
        return getInstance().buildJobInfo();
    }

    /**
     * 停止指定的定时作业
     */
    public void quickOneStop(String jobName) {
        // Both DataCacheManager maps must hold jobName, or 14106 is thrown.
        Map<String, TaskRuntime> taskMap = DataCacheManager.getInstance().getDataTaskRunHashMap();
        TaskRuntime runtime = taskMap.get(jobName);
        if (runtime == null) {
            throw new BaseException("14106", new Object[] { jobName });
        }

        Task task = DataCacheManager.getInstance().getDataTaskHashMap().get(jobName);
        if (task == null) {
            throw new BaseException("14106", new Object[] { jobName });
        }

        List<JobInfo> jobs = this.buildJobInfo();

        // Every scheduled job built for this task name is removed from the scheduler by its job
        // name.
        for(JobInfo jobInfo : jobs)
        {
            String jfJobName = jobInfo.getJobName();
            if(jobInfo.getTaskInfo().getName().equals(jobName)) {
                this.configTool.removeJob(jfJobName, JOB_GROUP);
            }
        }

        // After unscheduling, the stored task is marked cancelled and removed from the engine.
        task.setCancel(true);
        DataCacheEngine.getInstance().deleteOne(jobName);

        System.out.println("--------执行后：" + task.isCancel());


    }
}
