/*
 * Parses a task scheduling file with dom4j into Task objects keyed by their TaskLogic attribute,
 * then copies them into the resource pool's task map. Each root child goes through parseTaskItem,
 * which reads flat attributes and builds a list of Time windows through parseTimeItem. It reads a
 * TaskDay block only for cycles that need one. Codes such as the cycle and the day type are
 * converted to integers through SystemParameter tables before they are stored. init must fill
 * taskHashMap before any of the three pool methods runs, and each of those methods does the same
 * putAll.
 */
package com.seltaza.starring.respool.xml;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.task.Task;
import com.seltaza.starring.struct.task.TaskDay;
import com.seltaza.starring.struct.task.Time;
import com.seltaza.starring.util.TypeConversion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

/**
 * task.xml文件映射
 */
public class TaskXML extends LoadFileXML implements LoadXMLInterface, Serializable {
	
	/*** 序列化UID*/
	private static final long serialVersionUID = -6710798385430528308L;
	
	/*** task信息HashMap*/
	private ConcurrentHashMap<String, Task> taskHashMap = new ConcurrentHashMap<String, Task>();
	
	/** 
	 * @param pathFile 配置文件所在位置
	 * @param resPool 资源池
	 */
	public TaskXML(String pathFile, ResPool resPool) {
		super.pathfile = pathFile;
		super.resPool = resPool;
	}
	
	/** 
	 * @param pathFile 配置文件所在位置
	 * @param resPool 资源池
	 * @param sourceFile 来源文件
	 */
	public TaskXML(String pathFile, ResPool resPool, String sourceFile) {
		super.pathfile = pathFile;
		super.resPool = resPool;
		super.sourceFile = sourceFile;
	}
	
	/**
	 * 无内容
	 */
	@Override
	public void IsStratResPool() throws BaseException{}

	/**
	 * 使用dom4j解析xml文档
	 */
	@Override
	public void init() throws BaseException {
		super.LoadXmlFile(super.getPathfile());
		loadData();
	} 
	
	/**
	 * 遍历taskItem节点
	 */
	@Override
	public void loadData() {
		Element taskTab = doc.getRootElement();
		Element taskItem;
		for (Iterator<?> iter = taskTab.elementIterator(); iter.hasNext();) {
			taskItem = (Element) iter.next();
			Task task = parseTaskItem(taskItem);
			String name = task.getTaskLogic();
			// TaskLogic values must be unique within the file; a duplicate throws 13323 and aborts
			// loading, with earlier tasks already in the map.
			if (taskHashMap.containsKey(name)) {
				throw new BaseException("13323", new Object[]{pathfile, taskItem.getName(), "Name", name});
			}
			task.setSourceFile(sourceFile);
			taskHashMap.put(name, task);
		}
	}	
	
	/**
	 * 向task对象set属性，分别设置TaskCyc、TaskDay、TimeTab、TaskInterval属性，其余设置普通字符串属性
	 * @param taskItem task.xml文件的某taskItem节点
	 * @return task对象
	 */
	public Task parseTaskItem(Element taskItem) {
		Task task = new Task();
		// 为普通属性赋值
		String taskCol = getAttributeValue(taskItem,"TaskCol");
		String taskLogic = getAttributeValue(taskItem,"TaskLogic");
		String taskDesc = getAttributeValue(taskItem,"TaskDesc");
		String alaName = getAttributeValue(taskItem,"ALAName");
		String isStartExecute = getAttributeValue(taskItem,"IsStartExecute");
		String taskCyc = getAttributeValue(taskItem,"TaskCyc");	// 需要做转换
		// Converted early because the integer cycle decides below whether the TaskDay element is
		// read at all.
		int taskCycInt = retValueFromSP("TaskCyc", taskCyc, SystemParameter.TASK_CYC, "TASK_CYC");
		String taskInterval = getAttributeValue(taskItem,"TaskInterval");
		String taskBeginDate = getAttributeValue(taskItem,"TaskBeginDate");
		String mastMachine = getAttributeValue(taskItem,"MastMachine");
		String serial = getAttributeValue(taskItem,"Serial");
		String cancel = getAttributeValue(taskItem,"Cancel");
		String clusterQueue = getAttributeValue(taskItem,"ClusterQueue");
		String taskChkRet = getAttributeValue(taskItem,"TaskChkRet");
		String retryInterval = getAttributeValue(taskItem,"RetryInterval");
		String retryTimes = getAttributeValue(taskItem,"RetryTimes");
		String nodeClassName = getAttributeValue(taskItem,"Name");
		String nodeClassDesc = getAttributeValue(taskItem,"Desc");
		String isQueue = getAttributeValue(taskItem,"isQueue");
		// 获取TimeTab子节点,具体信息在parseTimeItem方法中解析
		Element timeTab = getSubNodeElement(taskItem, "TimeTab");
		ArrayList<Time> timeArray = new ArrayList<Time>();
		Element timeItem;
		Time time;
		// Every child of TimeTab becomes one Time, kept in document order.
		for (Iterator<?> iter = timeTab.elementIterator(); iter.hasNext();) {
			timeItem = (Element) iter.next();
			time = parseTimeItem(timeItem);
			timeArray.add(time);
		}
		
		// 为TaskDay子节点赋值，TaskCyc为4或-1时不需要TaskDay
		if (taskCycInt != SystemParameter.CYC_ONCE && -1 != taskCycInt) {
			TaskDay taskDay = new TaskDay();
			Element taskDayItem = getSubNodeElement(taskItem, "TaskDay");
			String type = getAttributeValue(taskDayItem,"Type");	// 需要转换成TYPEINT
			int typeInt = retValueFromSP("Type", type, SystemParameter.TASK_DAYTYPE, "TASK_DAYTYPE");
			taskDay.setType(typeInt);
			// Type 1 reads the week settings and type 2 reads MonthBitMap; any other type stores
			// only the type itself.
			if (1 == typeInt) {
				String weekType = getAttributeValue(taskDayItem,"WeekType"); // 需要转换成WEEKTYPEINT
				int weekTypeInt = retValueFromSP("WeekType", weekType, SystemParameter.TASK_WEEKTYPE, "TASK_WEEKTYPE");
				taskDay.setWeekType(weekTypeInt);
				// Week type 1 keeps LastWeekDay and week type 2 keeps WeekBitMap; other values
				// store neither string.
				if (1 == weekTypeInt) {
					String lastWeekDay = getAttributeValue(taskDayItem,"LastWeekDay");
					taskDay.setLastWeekDay(lastWeekDay);
				} else if (2 == weekTypeInt) {
					String weekBitMap = getAttributeValue(taskDayItem,"WeekBitMap");
					taskDay.setWeekBitMap(weekBitMap);
				}
			} else if (2 == typeInt) {
				String monthBitMap = getAttributeValue(taskDayItem,"MonthBitMap");
				taskDay.setMonthBitMap(monthBitMap);
			}
			task.setTaskDay(taskDay);
		}
		
		String taskErrExpr = getStringValue(getSubNodeElement(taskItem,"TaskErrExpr"));
		// An empty or null interval is stored as the literal text 无.
		if ("".equals(taskInterval) || taskInterval == null) {
			taskInterval = "无";
		}else {
			TypeConversion.StringToint(taskInterval);
		}
		// 将值复制给task对象
		task.setTaskCol(taskCol);
		task.setTaskLogic(taskLogic);
		task.setTaskDesc(taskDesc);
		task.setAlaName(alaName);
		// Each boolean flag becomes true only for "yes" in any letter case, e.g. "YES" or "Yes";
		// every other value gives false.
		task.setStartExecute(isStartExecute.equalsIgnoreCase("yes"));
		task.setTaskCyc(taskCycInt);
		task.setTaskInterval(taskInterval);
		task.setTaskBeginDate(taskBeginDate);
		task.setMastMachine(mastMachine.equalsIgnoreCase("yes"));
		task.setSerial(serial.equalsIgnoreCase("yes"));
		task.setCancel(cancel.equalsIgnoreCase("yes"));
		task.setClusterQueue(clusterQueue.equalsIgnoreCase("yes"));
		task.setTaskChkRet(taskChkRet.equalsIgnoreCase("yes"));
		// The retry settings are converted to int here, while TaskInterval stays a string.
		task.setRetryInterval( TypeConversion.StringToint(retryInterval));
		task.setRetryTimes( TypeConversion.StringToint(retryTimes));
		task.setNodeClassName(nodeClassName);
		task.setNodeClassDesc(nodeClassDesc);
		// The constant-first comparison makes a null isQueue give false.
		task.setIsQueue("yes".equalsIgnoreCase(isQueue));
		task.setTimeTab(timeArray);
		task.setTaskErrExpr(taskErrExpr);
		return task;
	}	
	
	/**
	 * 根据xml文件Task的子节点TimeItem信息封装Time对象
	 * @param timeItem TimeItem节点
	 * @return Time对象
	 */
	public Time parseTimeItem(Element timeItem) {
		Time time = new Time(); // time对象初始化
		String taskBeginTime = getAttributeValue(timeItem,"TaskBeginTime");
		String taskEndTime = getAttributeValue(timeItem,"TaskEndTime");
		Element trrigerTab = getSubNodeElement(timeItem, "TrrigerTab");
		ArrayList<String> trrigerArray = new ArrayList<String>();
		Element trrigerItem;
		String trriger;
		// Each TrrigerTab child contributes its text in document order. The begin and end times
		// are stored as the raw strings.
		for (Iterator<?> iter = trrigerTab.elementIterator(); iter.hasNext();) {
			trrigerItem = (Element) iter.next();
			trriger = getStringValue(trrigerItem);
			trrigerArray.add(trriger);
		}
		time.setTaskBeginTime(taskBeginTime);
		time.setTaskEndTime(taskEndTime);
		time.setTrrigerTab(trrigerArray);
		return time;
	}
	
	/**
	 * 以task.xml文件中taskLogic属性作为键解析放入资源池map中
	 */
	@Override
	public void LoadDataToResPool() throws BaseException {
		if (taskHashMap.size() > 0) {
			resPool.getTaskHashMap().putAll(taskHashMap);
		}
	}
	
	/**
	 * 重载task.xml文件时，以task.xml文件中taskLogic属性作为键放入资源池map中
	 */
	@Override
	public void RefDataToResPool() throws BaseException {
		if (taskHashMap.size() > 0) {
			resPool.getTaskHashMap().putAll(taskHashMap);
		}
	}

	/**
	 * 加入资源池
	 */
	@Override
	public void bakDataToResPool() throws BaseException {
		if (taskHashMap.size() > 0) {
			resPool.getTaskHashMap().putAll(taskHashMap);
		}
	}
}
