/*
 * Holds one scheduled task's definition: its number and logical name, cycle and interval, start
 * date, execution flags, retry settings, an error expression, a list of Time windows and a TaskDay
 * plan. objectClone returns a copy whose Time entries and TaskDay are cloned separately, so each
 * copy's schedule can be edited on its own. toXML writes everything into a TaskTab/Task document
 * with dom4j. It turns booleans into Yes/No and the cycle code into a word through getTaskCyc,
 * then nests TimeTab, TaskDay and TaskErrExpr children. The SystemParameter constants decide which
 * TaskDay attributes appear.
 */
package com.seltaza.starring.struct.task;

import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.IResData;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/** 
 *@类功能描述：定义任务结构
 **/
public class Task implements Serializable, Cloneable, IResData{
	private static final long serialVersionUID = 1L;
    private String taskCol = null;//任务号
    private String taskLogic = null;//逻辑任务
    private String taskDesc = null;//任务描述
    private String alaName = null;
    private boolean isStartExecute = false;
    /**
     * Holds a SystemParameter cycle code; toXML writes it through getTaskCyc, and CYC_ONCE or -1
     * suppress the TaskDay element.
     */
    private int taskCyc = 0;//任务执行的周期
    private String taskInterval = null;//任务执行间隔
    private String taskBeginDate = null;//任务激活日期
    private boolean mastMachine = false;//是否限主机执行 
    private boolean serial = false;//是否支持串行
    private boolean clusterQueue = false;//是否设置分布式队列
    private boolean cancel = false;//是否取消任务操作标志
    private boolean taskChkRet = false;//是否校验任务执行结果标志
    private String taskErrExpr = null;//任务执行错误表达式
    private int retryInterval = 0;//重试间隔
    private int retryTimes = 0;//重试次数
    /**
     * toXML reads every entry's trigger list, so each Time in this list is expected to have a
     * non-null trigger list.
     */
    private List<Time> timeTab = null;//触发模式时间表
    private TaskDay taskDay = null;//每周执行计划内容
    /**
     * Boxed so it can stay unset: when null, toXML leaves out the IsQueue attribute entirely
     * instead of writing No.
     */
    private Boolean isQueue;//是否设置任务队列    
    private String beginD = null;
    /**
     * Starts true, unlike the other flags, which all start false.
     */
    private boolean machDeploy=true;   //调度已部署到执行机标志
    private String sourceFile="";
    /**
     * Both class labels start with the same default text, and toXML writes them as NodeClassName
     * and NodeClassDesc on every call.
     */
    private String nodeClassName="未分类";
    private String nodeClassDesc="未分类";

	public boolean isMachDeploy() {
		return machDeploy;
	}

	public void setMachDeploy(boolean machDeploy) {
		this.machDeploy = machDeploy;
	}

	public String getBeginD() {
		return beginD;
	}

	public void setBeginD(String beginD) {
		this.beginD = beginD;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public String getTaskDesc() {
        return taskDesc;
    }

    public void setTaskDesc(String taskDesc) {
        this.taskDesc = taskDesc;
    }

    public boolean isStartExecute() {
        return isStartExecute;
    }

    public void setStartExecute(boolean isStartExecute) {
        this.isStartExecute = isStartExecute;
    }

    
    public Boolean getIsQueue() {
        return isQueue;
    }

    public void setIsQueue(Boolean isQueue) {
        this.isQueue = isQueue;
    }

    /**
     * Reports the logical task name, not the task number taskCol.
     */
    public String getName()
    {
      return this.taskLogic;
    }
    public void print()
    {
      StringBuffer buffer = new StringBuffer();
      buffer.append("----Task:"+taskLogic+"----\n");
      
    }
	
	   /**
	     * 克隆
	     * @return Object
	     */
	    public Object objectClone() {
	      // clone() copies fields shallowly, so timeTab and taskDay are replaced with per-element
	      // copies. Editing the clone's schedule then leaves the original untouched. Expects
	      // taskDay to be non-null; a null timeTab stays null. Returns null only if clone() itself fails.
	      Object o = null;
	      try {
	        o = clone();
	        //深拷贝
	        List<Time> tmpTimeTab = new ArrayList<Time>();
	        // The null check sits in the loop condition, so a missing table runs zero iterations
	        // instead of throwing.
	        for (int i = 0; timeTab != null && i < timeTab.size(); i++) {
	          Time tmpTime = timeTab.get(i);
	          tmpTimeTab.add((Time)tmpTime.objectClone());
	        }
	        ( (Task) o).setTimeTab(timeTab == null ? null : tmpTimeTab);
	        
	        ( (Task) o).taskDay=(TaskDay) taskDay.objectClone();
	      }
	      catch (Exception e) {
	        e.printStackTrace();
	      }
	      return o;
	    }

	public String getTaskCol() {
		return taskCol;
	}

	public void setTaskCol(String taskCol) {
		this.taskCol = taskCol;
	}

	public String getTaskLogic() {
		return taskLogic;
	}

	public void setTaskLogic(String taskLogic) {
		this.taskLogic = taskLogic;
	}

	public String getAlaName() {
		return alaName;
	}

	public void setAlaName(String alaName) {
		this.alaName = alaName;
	}

	public int getTaskCyc() {
		return taskCyc;
	}

	public void setTaskCyc(int taskCyc) {
		this.taskCyc = taskCyc;
	}

	public String getTaskInterval() {
		return taskInterval;
	}

	public void setTaskInterval(String taskInterval) {
		this.taskInterval = taskInterval;
	}

	public String getTaskBeginDate() {
		return taskBeginDate;
	}

	public void setTaskBeginDate(String taskBeginDate) {
		this.taskBeginDate = taskBeginDate;
	}

	public boolean isMastMachine() {
		return mastMachine;
	}

	public void setMastMachine(boolean mastMachine) {
		this.mastMachine = mastMachine;
	}

	public boolean isSerial() {
		return serial;
	}

	public void setSerial(boolean serial) {
		this.serial = serial;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}


	public boolean isClusterQueue() {
		return clusterQueue;
	}

	public void setClusterQueue(boolean clusterQueue) {
		this.clusterQueue = clusterQueue;
	}

	public boolean isTaskChkRet() {
		return taskChkRet;
	}

	public void setTaskChkRet(boolean taskChkRet) {
		this.taskChkRet = taskChkRet;
	}


	public int getRetryInterval() {
		return retryInterval;
	}

	public void setRetryInterval(int retryInterval) {
		this.retryInterval = retryInterval;
	}

	public String getTaskErrExpr() {
		return taskErrExpr;
	}

	public void setTaskErrExpr(String taskErrExpr) {
		this.taskErrExpr = taskErrExpr;
	}

	public int getRetryTimes() {
		return retryTimes;
	}

	public void setRetryTimes(int retryTimes) {
		this.retryTimes = retryTimes;
	}

	public List<Time> getTimeTab() {
		return timeTab;
	}

	public void setTimeTab(List<Time> timeTab) {
		this.timeTab = timeTab;
	}

	public TaskDay getTaskDay() {
		return taskDay;
	}

	public void setTaskDay(TaskDay taskDay) {
		this.taskDay = taskDay;
	}

	@Override
	public String toXML() {
		 Document doc = DocumentHelper.createDocument();
		    Element root = doc.addElement("TaskTab");
		    Element Task = root.addElement("Task");
		    
		    Task.addAttribute("TaskCol", taskCol);
		    Task.addAttribute("TaskLogic", taskLogic);
		    Task.addAttribute("TaskDesc", taskDesc);
		    Task.addAttribute("ALAName", alaName);
		    // A cycle code that matches none of the cases in getTaskCyc is written as an empty
		    // attribute value.
		    Task.addAttribute("TaskCyc", getTaskCyc(taskCyc));
		    Task.addAttribute("TaskInterval", taskInterval);
		    Task.addAttribute("TaskBeginDate", taskBeginDate);
		    Task.addAttribute("MastMachine", mastMachine?"Yes":"No");
		    Task.addAttribute("Serial", serial?"Yes":"No");
		    if(isQueue!=null)
		    	Task.addAttribute("IsQueue", isQueue?"Yes":"No");
		    Task.addAttribute("ClusterQueue", clusterQueue?"Yes":"No");
		    Task.addAttribute("Cancel", cancel?"Yes":"No");
		    Task.addAttribute("IsStartExecute", isStartExecute?"Yes":"No");
		    Task.addAttribute("TaskChkRet", taskChkRet?"Yes":"No");
		    Task.addAttribute("RetryInterval", retryInterval+"");
		    Task.addAttribute("RetryTimes", retryTimes+"");
		    Task.addAttribute("NodeClassName", this.nodeClassName);
		    Task.addAttribute("NodeClassDesc", this.nodeClassDesc);
		   
		    
		    // TimeTab is added even when timeTab is null; RecNum appears only when the list exists
		    // and equals its size, e.g. two Time entries give RecNum="2".
		    Element TimeTab = Task.addElement("TimeTab");
		    if(this.timeTab!=null)
		    {
		    	TimeTab.addAttribute("RecNum", this.timeTab.size()+"");
		    	 for(Iterator<Time> it_time=timeTab.iterator();it_time.hasNext();)
			    {
			    	 Time time=it_time.next();
			    	 Element Time1 = TimeTab.addElement("Time");
			    	 Time1.addAttribute("TaskBeginTime", time.getTaskBeginTime());
			    	 Time1.addAttribute("TaskEndTime", time.getTaskEndTime());
			    	 Element TrrigerTab = Time1.addElement("TrrigerTab");
			    	 // RecNum counts the triggers, and each trigger string goes into its own
			    	 // Trriger element as CDATA, so its text is written without escaping.
			    	 TrrigerTab.addAttribute("RecNum", time.getTrrigerTab().size()+"");
			    	 for(Iterator<String> it_trriger=time.getTrrigerTab().iterator();it_trriger.hasNext();)
			    	 {
			    		 String str=it_trriger.next();
			    		 Element Trriger = TrrigerTab.addElement("Trriger");
			    		 Trriger.addCDATA(str);
			    		 
			    	 }
			    }
		    }
		   
		   
		   // TaskDay is written only when a plan exists and the task repeats; CYC_ONCE and -1 both
		   // skip it, so a one-off task carries no day rules in the XML.
		   if((taskDay!=null)&&((SystemParameter.CYC_ONCE!=taskCyc)&&(-1!=taskCyc)))
		   {
			    Element TaskDay = Task.addElement("TaskDay");
			    // Any type other than the week code is labelled Month here, but MonthBitMap below
			    // is added only for the exact month code, so an unknown type yields Type="Month"
			    // with no bitmap.
			    TaskDay.addAttribute("Type", taskDay.getType()==SystemParameter.TASK_DAYTYPE_WEEK?"Week":"Month");
			    if(taskDay.getType()==SystemParameter.TASK_DAYTYPE_WEEK)
			    {
			    	// Same pattern for weekType: anything other than the LAST code reads Every,
			    	// yet WeekBitMap is written only for the EVERY code.
			    	TaskDay.addAttribute("WeekType", taskDay.getWeekType()==SystemParameter.TASK_WEEKTYPE_LAST?"Last":"Every");
			    	if(taskDay.getWeekType()==SystemParameter.TASK_WEEKTYPE_LAST)
			    	{
			    		TaskDay.addAttribute("LastWeekDay", taskDay.getLastWeekDay());
			    	}
			    	else if(taskDay.getWeekType()==SystemParameter.TASK_WEEKTYPE_EVERY)
			    	{
			    		TaskDay.addAttribute("WeekBitMap", taskDay.getWeekBitMap());
			    	}
			    }
			    else if(taskDay.getType()==SystemParameter.TASK_DAYTYPE_MONTH)
			    {
			    	TaskDay.addAttribute("MonthBitMap", taskDay.getMonthBitMap());
			    }
		   }
		    
		    // Added after TimeTab and TaskDay, so the children always come out in the order
		    // TimeTab, TaskDay, TaskErrExpr.
		    Element TaskErrExpr = Task.addElement("TaskErrExpr");
		    TaskErrExpr.addCDATA(taskErrExpr);
		    // Pretty printing into an in-memory StringWriter, so the returned string is the whole
		    // indented document.
		    OutputFormat format = OutputFormat.createPrettyPrint();
		    StringWriter stringWriter = new StringWriter();
		    XMLWriter xmlwriter = new XMLWriter(stringWriter,format);
		    try {
				xmlwriter.write(doc);
				// The string is taken before finally closes the writers, so closing them
				// afterwards does not change the returned value.
				return stringWriter.toString();
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				 try {
					if(null!=stringWriter)
					{
						 stringWriter.close();
					}
					if(null!=xmlwriter)
					{
						 xmlwriter.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		    // Reached only when writing throws IOException; callers then get an empty string
		    // instead of XML.
		    return "";
	}
	
	
	/**
	 * Maps a cycle code to the word used in the TaskCyc attribute by matching the SystemParameter
	 * constants; a code that matches none gives an empty string.
	 */
	public String getTaskCyc(int taskCyc) {
		switch (taskCyc) {
		case SystemParameter.CYC_DAY:
			return "day";
		case SystemParameter.CYC_HOURS:
			return "hours";
		case SystemParameter.CYC_MINUTE:
			return "minute";
		case SystemParameter.CYC_SECOND:
			return "second";
		case SystemParameter.CYC_ONCE:
			return "once";
		default:
			return "";
		}
	}

	public String getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(String sourceFile) {
		this.sourceFile = sourceFile;
	}

	public String getNodeClassName() {
		return nodeClassName;
	}

	public void setNodeClassName(String nodeClassName) {
		this.nodeClassName = nodeClassName;
	}

	public String getNodeClassDesc() {
		return nodeClassDesc;
	}

	public void setNodeClassDesc(String nodeClassDesc) {
		this.nodeClassDesc = nodeClassDesc;
	}

}
