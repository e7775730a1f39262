/*
 * Answers requests to list and control this machine's scheduled tasks. The list queries read the
 * task-name map from RuntimePool and fill in details from each task's pooled Task definition. They
 * can keep only tasks whose ALA belongs to the application named by busiName, through setToList.
 * They then narrow the list by decoded interval, name substring and cycle, and place it in retMap
 * through result. The control methods call the JobManager and JobEngine singletons. runTask,
 * startOneTask and stopOneTask act on custId, which setCustId must supply first. Each method
 * returns the outcome string "success" or "error".
 */
package com.seltaza.starring.action;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.job.IJobExecutor;
import com.seltaza.starring.job.IJobExecutorFactory;
import com.seltaza.starring.job.ITaskFilter;
import com.seltaza.starring.job.JobEngine;
import com.seltaza.starring.job.JobManager;
import com.seltaza.starring.job.LocalTaskFilter;
import com.seltaza.starring.job.MasterTaskFilter;
import com.seltaza.starring.job.OnceTimeFilter;
import com.seltaza.starring.job.StandardJobExecutorFactory;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.app.App;
import com.seltaza.starring.struct.task.Task;
import com.seltaza.starring.struct.task.TaskRuntime;
import com.seltaza.starring.util.StringTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 自动任务Action：查询、刷新、启动、停止自动任务
 */
public class TaskInfoAction extends BaseAction {

    private static final long serialVersionUID = 3326059091785138903L;

    /**
     * 属性查询返回信息
     */
    protected Map<String, Object> retMap = new HashMap<String, Object>();

    /**
     * 任务名
     */
    private String custId;

    /**
     * Holds the decoded form of the taskInterval request parameter. The interval filters in
     * execute and configTaskInfo compare each task against this field.
     */
    private String taskInterval;

    /**
     * 查询自动任务属性，前台返回列表
     *
     * @return
     * @throws Exception
     */
    public String execute() throws Exception {
        // 获取业务信息
        String tasklogin = (String) getParameter("taskLogin");
        // The interval parameter arrives as hex text and is decoded by hexStringToString before
        // use. A parameter that is null, empty or the literal text "null" counts as absent, here
        // and for every other parameter.
        String taskInter = (String) getParameter("taskInterval");
        String taskCyc = (String) getParameter("taskCyc");
        String busiName = (String) getParameter("busiName");
        // 执行间隔字符串转换成汉字
        if (!StringTool.isNullOrEmpty(taskInter) && !"null".equals(taskInter)) {
            this.taskInterval = hexStringToString(taskInter);
        }
        // 定义一个任务的list
        List<TaskRuntime> list = new ArrayList<TaskRuntime>();
        // 获取配置池定义的任务列表
        Map<String, TaskRuntime> taskMap = RuntimePool.getInstance().getPlatPubInfo().getTaskHashMap();
        Iterator<String> iterator = taskMap.keySet().iterator();
        // Walks the key set of the runtime task map. Each key is also used to look up that task's
        // definition in the TASK resource pool.
        while (iterator.hasNext()) {
            String taskName = iterator.next();
            TaskRuntime taskRuntime = taskMap.get(taskName);
            // 继续查询 设置任务运行环境中的 任务信息
            Task task = (Task) PoolOperate.getResData(PoolOperate.TASK, taskName);
            // These setters change the TaskRuntime object stored in the map itself, not a copy.
            // Anything else that reads the map sees the copied description, ALA, interval, cycle,
            // serial and cancel values.
            taskRuntime.setDesc(task.getTaskDesc());
            taskRuntime.setAlaName(task.getAlaName());
            taskRuntime.setTaskInterval(task.getTaskInterval());
            taskRuntime.setTaskCyc(task.getTaskCyc());
            taskRuntime.setSerial(task.isSerial());
            taskRuntime.setCancel(task.isCancel());

            // 根据传来的参数busiName，将自动任务机器名按应用ALA分组
            if (!StringTool.isNullOrEmpty(busiName) && !"null".equals(busiName)) {
                // 设置list
                setToList(busiName, list, taskRuntime);
            } else {
                // With no business name, every task on the machine is kept before the filters
                // below run.
                list.add(taskRuntime);
            }
        }

        // 查询 设置过滤 设置任务执行间隔
        if (!StringTool.isNullOrEmpty(taskInterval) && !"null".equals(taskInterval)) {
            // Filters run after the business grouping, in this order: exact interval match, then
            // name substring, then cycle. Each removeIf only narrows what the step before it left.
            list.removeIf(taskRuntime -> !(taskRuntime.getTaskInterval().equals(taskInterval)));
        }

        // 过滤不包含的自动任务
        if (!StringTool.isNullOrEmpty(tasklogin) && !"null".equals(tasklogin)) {
            // The name match ignores case and accepts any substring. For example, taskLogin "Sync"
            // keeps a task named "dailysync_job".
            list.removeIf(taskRuntime -> !taskRuntime.getName().toLowerCase().contains(tasklogin.toLowerCase()));
        }

        // 过滤任务执行周期
        if (!StringTool.isNullOrEmpty(taskCyc) && !"null".equals(taskCyc) && !"10".equals(taskCyc)) {
            // A taskCyc of "10" leaves the cycle unfiltered. Any other value is parsed with
            // Integer.parseInt once per remaining task, so it must be numeric whenever the list is
            // not empty.
            list.removeIf(taskRuntime -> taskRuntime.getTaskCyc() != Integer.parseInt(taskCyc));
        }
        // 判断是否传入业务名称，业务名称为查询条件时
        if (busiName != null && !"null".equals(busiName)) {
            // The message checks busiName only against null and the text "null". The grouping test
            // above also treats an empty name as absent.
            this.retMap = result("success", "查询业务[" + busiName + "]自动任务信息成功", list, this.retMap);
        } else {
            this.retMap = result("success", "查询机器[" + getLocalMachineName() + "]自动任务信息成功", list, this.retMap);
        }

        return "success";

    }

    /**
     * 查询自动任务属性，前台返回列表
     *
     * @return
     * @throws Exception
     */
    public String configTaskInfo() throws Exception {
        // 获取业务信息
        String tasklogin = (String) getParameter("taskLogin");
        String taskInter = (String) getParameter("taskInterval");
        String taskCyc = (String) getParameter("taskCyc");
        String busiName = (String) getParameter("busiName");
        // 执行间隔字符串转换成汉字
        if (!StringTool.isNullOrEmpty(taskInter) && !"null".equals(taskInter)) {
            this.taskInterval = hexStringToString(taskInter);
        }
        // 定义一个任务的list
        List<Task> list = new ArrayList<Task>();
        // 获取配置池定义的任务列表
        Map<String, TaskRuntime> taskMap = RuntimePool.getInstance().getPlatPubInfo().getTaskHashMap();
        Iterator<String> iterator = taskMap.keySet().iterator();
        JobManager jobManager = JobManager.getInstance();
        while (iterator.hasNext()) {
            String taskName = iterator.next();
            // 继续查询 设置任务运行环境中的 任务信息
            Task task = (Task) PoolOperate.getResData(PoolOperate.TASK, taskName);
            // Returns the pooled Task definitions rather than the runtime entries. JobManager's
            // current state for each task is stored on the definition as machDeploy before
            // filtering.
            task.setMachDeploy(jobManager.getTaskState(taskName));
            // 根据传来的参数busiName，将自动任务机器名按应用ALA分组
            if (!StringTool.isNullOrEmpty(busiName) && !"null".equals(busiName)) {
                // 设置list
                setToList(busiName, list, task);
            } else {
                // The business grouping and the three filters below work the same way as in
                // execute, but on Task objects.
                list.add(task);
            }
        }

        // 查询 设置过滤 设置任务执行间隔
        if (!StringTool.isNullOrEmpty(taskInterval) && !"null".equals(taskInterval)) {
            list.removeIf(task -> !(task.getTaskInterval().equals(taskInterval)));
        }

        // 过滤不包含的自动任务
        if (!StringTool.isNullOrEmpty(tasklogin) && !"null".equals(tasklogin)) {
            list.removeIf(task -> !task.getName().toLowerCase().contains(tasklogin.toLowerCase()));
        }

        // 过滤任务执行周期
        if (!StringTool.isNullOrEmpty(taskCyc) && !"null".equals(taskCyc) && !"10".equals(taskCyc)) {
            list.removeIf(task -> task.getTaskCyc() != Integer.parseInt(taskCyc));
        }
        // 判断是否传入业务名称，业务名称为查询条件时
        if (busiName != null && !"null".equals(busiName)) {
            this.retMap = result("success", "查询业务[" + busiName + "]自动任务信息成功", list, this.retMap);
        } else {
            this.retMap = result("success", "查询机器[" + getLocalMachineName() + "]自动任务信息成功", list, this.retMap);
        }

        return "success";

    }

    /**
     * 查询自动任务待执行队列
     *
     * @return
     * @throws Exception
     */
    public String taskJobInfo() throws Exception {
        // A null busiName lists the whole pending-executor queue. Any other value keeps only
        // queued tasks whose ALA belongs to that application.
        String busiName = (String) getParameter("busiName");
        // 定义所有等待队列的任务
        List<Task> list = new ArrayList<Task>();
        // 定义所有等待队列里的信息
        List<IJobExecutor> queue = JobEngine.getInstance().getQueue();
        Iterator<IJobExecutor> it = queue.iterator();
        while (it.hasNext()) {
            // 查询全局待执行队列内容
            if (busiName == null) {
                // Both branches call it.next() exactly once per pass, so the loop advances even
                // when the business branch skips with continue.
                IJobExecutor excuteJob = it.next();
                Task task = excuteJob.getInfo().getTaskInfo();
                list.add(task);
            } else {
                // 查询业务队内待执行队列
                IJobExecutor excuteJob = it.next();
                Task task = excuteJob.getInfo().getTaskInfo();
                // 查询所有应用信息
                ConcurrentHashMap<String, App> appMap = (ConcurrentHashMap<String, App>) PoolOperate.getResPool(PoolOperate.APP);
                // A busiName that is not a key of the app pool matches no task.
                App app = appMap.get(busiName);
                if (app == null) {
                    continue;
                }
                // Only ALA entries among the application's server parts are compared; other
                // entries are ignored. A queued task is added once for each ALA whose name equals
                // its alaName.
                List<Object> alalist = app.getSvrPartList();
                for (int i = 0; i < alalist.size(); i++) {
                    if (alalist.get(i) instanceof ALA) {
                        ALA ala = (ALA) alalist.get(i);
                        if (ala.getName().equals(task.getAlaName())) {
                            list.add(task);
                        }
                    }
                }
            }
        }
        if (busiName == null) {
            this.retMap = result("success", "查询机器[" + getLocalMachineName() + "]自动任务待执行队列信息成功", list, this.retMap);
        } else {
            this.retMap = result("success", "查询业务[" + busiName + "]自动任务待执行队列信息成功", list, this.retMap);
        }
        return "success";

    }

    /**
     * 查询全局自动任务执行状态
     *
     * @return
     */
    public String getTaskStatus() {
        // 获取任务状态
        JobManager jobManager = JobManager.getInstance();
        // The boolean job status is returned to the caller as a string through StringTool.value.
        boolean flag = jobManager.getJobsStatus();
        this.retMap = result("success", "查询机器[" + getLocalMachineName() + "]业务版本信息成功", StringTool.value(flag), this.retMap);
        return "success";
    }

    /**
     * @description 刷新自动任务 传入busiName，则刷新业务下的自动任务，不传，按机器刷新
     * @return
     */
    public String refreshTask() {

        String busiName = (String) getParameter("busiName");
        JobManager jobManager = JobManager.getInstance();
        // 按机器刷新自动任务
        if (busiName == null) {
            try {
                // A null busiName refreshes every job on this machine. A failure is caught and
                // still returns "success", with a false payload, so callers must read the payload
                // to tell the two cases apart.
                jobManager.refreshJobs(true);
                this.retMap = result("success", "刷新机器[" + getLocalMachineName() + "]自动任务成功", StringTool.value(true), this.retMap);
            } catch (Exception e) {
                this.retMap = result("success", "刷新机器[" + getLocalMachineName() + "]自动任务失败", StringTool.value(false), this.retMap);
            }
            return "success";
        } else {
            // 刷新业务下自动任务
            try {
                // The business refresh signals its result with the payload strings "busi_true" or
                // "busi_false" instead of a boolean value.
                jobManager.refreshBusiJobs(true, busiName);
                this.retMap = result("success", "刷新业务[" + busiName + "]下自动任务成功", "busi_true", this.retMap);
            } catch (Exception e) {
                this.retMap = result("success", "刷新业务[" + busiName + "]自动任务失败", "busi_false", this.retMap);
            }
            return "success";

        }
    }

    /**
     * 手工触发自动任务
     *
     * @return
     */
    public String runTask() {

        JobManager jm = JobManager.getInstance();

        try {
            // custId must already be set through setCustId. Only BaseException is caught here, so
            // any other exception leaves the method.
            jm.quickStart(custId);
            this.retMap = result("success", "触发机器[" + getLocalMachineName() + "]下自动任务[" + custId + "]成功", "", this.retMap);
            return "success";
        } catch (BaseException e) {
            e.printStackTrace(BaseLog.getExpOut());
            this.errResult("error", "触发机器[" + getLocalMachineName() + "]下自动任务[" + custId + "]失败!" + e.getErrorDesc());
            return "error";
        }

    }

    /**
     * 手工启动单个自动任务
     *
     * @return
     */
    public String startOneTask() {

        JobManager jm = JobManager.getInstance();
        DtaMch dtaMch = jm.getTaskDtaMch();
        try {
            // With the machine's custom run flag set, the task is only marked as enabled through
            // setTaskState. Without it, quickOneStart starts the task directly.
            if (dtaMch.isCustomRunFlag()) {
                jm.setTaskState(custId, true);
            } else {
                jm.quickOneStart(custId);
            }
            this.retMap = result("success", "启动机器[" + getLocalMachineName() + "]下自动任务[" + custId + "]成功", "", this.retMap);
            return "success";
        } catch (BaseException e) {
            e.printStackTrace(BaseLog.getExpOut());
            this.errResult("error", "启动机器[" + getLocalMachineName() + "]下自动任务[" + custId + "]失败!" + e.getErrorDesc());
            return "error";
        }

    }

    /**
     * 手工停止单个自动任务
     *
     * @return
     */
    public String stopOneTask() {

        JobManager jm = JobManager.getInstance();
        DtaMch dtaMch = jm.getTaskDtaMch();
        try {
            if (dtaMch.isCustomRunFlag()) {
                // Mirrors startOneTask. The custom run flag selects marking the task as disabled
                // rather than calling quickOneStop.
                jm.setTaskState(custId, false);
            } else {
                jm.quickOneStop(custId);
            }
            this.retMap = result("success", "停止机器[" + getLocalMachineName() + "]下自动任务[" + custId + "]成功", "", this.retMap);
            return "success";
        } catch (BaseException e) {
            e.printStackTrace(BaseLog.getExpOut());
            this.errResult("error", "停止机器[" + getLocalMachineName() + "]下自动任务[" + custId + "]失败!" + e.getErrorDesc());
            return "error";
        }

    }

    /**
     * 启动全局自动任务 传入busiName，则启动业务类下关联的自动任务调度，不传，则按机器启动
     *
     * @return
     */
    public String startTask() {

        String busiName = (String) getParameter("busiName");
        try {
            IJobExecutorFactory factory = new StandardJobExecutorFactory();
            JobManager jobManager = JobManager.getInstance();
            DtaMch dtaMch = jobManager.getTaskDtaMch();
            // 获取engine状态
            JobEngine engine = JobEngine.getInstance();
            // 按机器启动
            if (busiName == null) {
                // When the engine status is not STOPING, only the tasks are switched on. Otherwise
                // the full engine start sequence in the else branch runs.
                if (!JobEngine.STATUS.STOPING.equals(engine.getStatus())) {
                    // 获取配置池中的调度信息
                    Map<String, TaskRuntime> taskMap = RuntimePool.getInstance().getPlatPubInfo().getTaskHashMap();
                    Iterator<String> iterator = taskMap.keySet().iterator();
                    while (iterator.hasNext()) {
                        String taskName = iterator.next();
                        // Under the custom run flag, tasks marked as cancelled are skipped. The
                        // quickOneStart path starts every task in the map.
                        Task task = ((ConcurrentHashMap<String, Task>) PoolOperate.getResPool(PoolOperate.TASK)).get(taskName);
                        if (dtaMch.isCustomRunFlag()) {
                            if (!task.isCancel()) {
                                jobManager.setTaskState(taskName, true);
                            }
                        } else {
                            jobManager.quickOneStart(taskName);
                        }
                    }
                } else {
                    // 全局启动前
                    engine.setFactory(factory);
                    // 设置调度过滤条件
                    ITaskFilter filter = new LocalTaskFilter();
                    // The filters are chained with LocalTaskFilter at the head. setFilter receives
                    // that head, so MasterTaskFilter and OnceTimeFilter are reached through it.
                    filter.setNext(new MasterTaskFilter()).setNext(new OnceTimeFilter());
                    jobManager.setFilter(filter);
                    // 重新加载配置
                    jobManager.loadConfig();
                    // The task map is read after loadConfig, so the loop works on whatever entries
                    // the reload left.
                    Map<String, TaskRuntime> taskMap = RuntimePool.getInstance().getPlatPubInfo().getTaskHashMap();
                    Iterator<String> iterator = taskMap.keySet().iterator();
                    while (iterator.hasNext()) {
                        String taskName = iterator.next();
                        Task task = ((ConcurrentHashMap<String, Task>) PoolOperate.getResPool(PoolOperate.TASK)).get(taskName);
                        if (dtaMch.isCustomRunFlag()) {
                            if (!task.isCancel()) {
                                jobManager.setTaskState(taskName, true);
                            }
                        } else {
                            jobManager.quickOneStart(taskName);
                        }
                    }
                    // start is called last, after the factory, filter, reloaded configuration and
                    // task states are all in place.
                    jobManager.start();
                }

            } else {
                // 启动业务自动任务
                jobManager.startBusiTask(busiName);
            }
        } catch (BaseException e) {
            e.printStackTrace(BaseLog.getExpOut());
            // This one error code and description pair gets its own message. All other failures
            // report the exception message for either the machine or the business.
            if (e.getErrorCode().equals("12003") && e.getErrorDesc().equals("内部通讯失败")) {
                this.errResult("error", "机器[" + getLocalMachineName() + "]正在执行任务实例尚未结束,请稍后启动！");
            } else {
                if (busiName == null) {
                    this.errResult("error", "启动机器[" + getLocalMachineName() + "]下自动任务失败,异常信息:" + e.getMessage());
                } else {
                    this.errResult("error", "启动业务[" + busiName + "]下自动任务失败,异常信息:" + e.getMessage());
                }
            }
            return "error";
        }

        if (busiName == null) {
            // The success message is passed to result without reassigning retMap.
            this.result("success", "启动机器[" + getLocalMachineName() + "]下自动任务成功", "", this.retMap);
        } else {
            this.result("success", "启动业务[" + busiName + "]下自动任务成功", "", this.retMap);
        }
        return "success";
    }

    /**
     * 停止全局自动任务
     *
     * @return
     */
    public String stopTask() {

        String busiName = (String) getParameter("busiName");
        try {
            JobEngine.getInstance();
            // An empty busiName is treated as a machine-wide stop here. startTask checks busiName
            // only for null.
            if (busiName != null && !"".equals(busiName)) {
                JobManager.getInstance().stopBusiTask(busiName);
            } else {
                JobManager.getInstance().stop();
            }

        } catch (Exception e) {
            // Any Exception is caught here, whereas startTask catches only BaseException.
            e.printStackTrace(BaseLog.getExpOut());
            if (busiName != null && !"".equals(busiName)) {
                this.errResult("error", "停止业务[" + busiName + "]下自动任务失败,异常信息:" + e.getMessage());
            } else {
                this.errResult("error", "停止机器[" + getLocalMachineName() + "]下自动任务失败,异常信息:" + e.getMessage());
            }
            return "error";
        }
        if (busiName != null && !"".equals(busiName)) {
            this.result("success", "停止业务[" + busiName + "]下自动任务成功", "", this.retMap);
        } else {
            this.result("success", "停止机器[" + getLocalMachineName() + "]下自动任务成功", "", this.retMap);
        }

        return "success";
    }

    /**
     * 查询自动任务锁信息
     */
    public String queryAutotaskInfo() {
        List<DtaParm> list = new ArrayList<DtaParm>();
        // 直接获取配置池
        ConcurrentHashMap<String, DtaParm> map = PoolOperate.getParmPool().getEsadmin().getDtaParmMap();
        // Only the AUTOTASK entry is returned. If that key is absent, the list holds a single null
        // element.
        DtaParm dtaParm = map.get("AUTOTASK");
        list.add(dtaParm);
        retMap = result("success", "查询自动任务锁信息查询AUTOTASK的dtaParm成功", list, this.retMap);
        return "success";
    }

    /**
     * busiName must be a key of the APP pool, because the looked-up App is used directly. The raw
     * List lets the same call fill a list of TaskRuntime. The entry is added once per ALA whose
     * name equals its alaName, so two ALAs sharing that name add it twice.
     */
    public static void setToList(String busiName, List list, TaskRuntime taskRunTime) {
        // 查询所有应用信息
        ConcurrentHashMap<String, App> appMap = (ConcurrentHashMap<String, App>) PoolOperate.getResPool(PoolOperate.APP);
        List<Object> alalist = appMap.get(busiName).getSvrPartList();

        for (int i = 0; i < alalist.size(); i++) {
            if (alalist.get(i) instanceof ALA) {
                ALA ala = (ALA) alalist.get(i);
                if (ala.getName().equals(taskRunTime.getAlaName())) {
                    list.add(taskRunTime);
                }
            }
        }
    }

    // 根据busiName将任务信息分组到task的list
    public static void setToList(String busiName, List list, Task task) {
        // 查询所有应用信息
        ConcurrentHashMap<String, App> appMap = (ConcurrentHashMap<String, App>) PoolOperate.getResPool(PoolOperate.APP);
        // Same grouping as the TaskRuntime overload, matching the Task definition's alaName
        // against the application's ALA names.
        List<Object> alalist = appMap.get(busiName).getSvrPartList();

        for (int i = 0; i < alalist.size(); i++) {
            if (alalist.get(i) instanceof ALA) {
                ALA ala = (ALA) alalist.get(i);
                if (ala.getName().equals(task.getAlaName())) {
                    list.add(task);
                }
            }
        }
    }

    /**
     * Decodes hex text into a UTF-8 string. Null or "" gives null.
     */
    public static String hexStringToString(String str) {
        if (str == null || str.equals("")) {
            return null;
        }
        // Spaces are removed first, and the rest is read in pairs. For example, "41 42" becomes
        // "4142", the bytes 0x41 and 0x42, and then "AB". Input made only of spaces leaves "",
        // which decodes to "".
        str = str.replace(" ", "");
        // Integer division drops a trailing odd digit. For example, "414" yields one byte and
        // decodes to "A".
        byte[] baKeyword = new byte[str.length() / 2];
        for (int i = 0; i < baKeyword.length; i++) {
            try {
                // The cast keeps the low eight bits, so "e4" (228) is stored as -28. A pair that
                // is not valid hex prints its exception, and that byte stays 0.
                baKeyword[i] = (byte) (0xff & Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // The byte array is read as UTF-8, so multi-byte characters need every pair of their
            // encoding present.
            str = new String(baKeyword, "UTF-8");
            new String();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return str;
    }

    /**
     * Exposes the map that each action method fills through result.
     */
    public Map<String, Object> getRetMap() {
        return retMap;
    }

    /**
     * Supplies the task name used by runTask, startOneTask and stopOneTask.
     */
    public void setCustId(String custId) {

        this.custId = custId;

    }

}
