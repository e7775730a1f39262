/*
 * Reads a data-cache definition XML file into DataCache objects, each with a scheduled update
 * Task, and copies them into the shared ResPool. init parses the document and then runs loadData,
 * which hands every root child to parseDataCacheItem. That method builds the key items and calls
 * parseUpdateTaskItem, which calls parseTimeItem for each time entry. Results build up in two maps
 * keyed by the cache Name, one for caches and one for their tasks. The three publish methods copy
 * both maps into the pool, so init must run before any of them.
 */
package com.seltaza.starring.respool.xml;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.datacache.DataCache;
import com.seltaza.starring.struct.datacache.KeyItem;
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
 * 加载DataCache 组件
 *
 */
public class DataCacheXML extends LoadFileXML implements LoadXMLInterface,Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 数据缓存
	 */
	private ConcurrentHashMap<String, DataCache> dataCacheHashMap = new ConcurrentHashMap<>();
	/**
	 * 数据缓存定时任务
	 */
	private ConcurrentHashMap<String,Task> dataTaskHashMap = new ConcurrentHashMap<>();

	public DataCacheXML(String pathFile,	ResPool resPool) {
		this.pathfile   = pathFile;
		this.resPool 	= resPool;
	}
	
	public DataCacheXML(String pathFile, ResPool resPool, String sourceFile) {
		this.pathfile   = pathFile;
		this.resPool 	= resPool;
		this.sourceFile = sourceFile;
	}	
	
	/**
	 * No start-up check is done for this kind of file.
	 */
	@Override
	public void IsStratResPool() throws BaseException {
		
	}

	@Override
	public void init() throws BaseException {
		// The document must be parsed into doc before loadData reads its root element.
		LoadXmlFile(this.getPathfile());
		loadData();
	}
	
	@Override
	public void loadData() {
		Element dataCacheTab = doc.getRootElement();
		@SuppressWarnings("unchecked")
		Iterator<Element> iter = dataCacheTab.elementIterator();
		while(iter.hasNext()){
			Element dataCacheItem = iter.next();
			// Every child of the root is taken as a cache definition whatever its tag name. The
			// whole entry is parsed before the duplicate check, so a malformed entry fails before
			// its name is compared.
			DataCache dataCache = parseDataCacheItem(dataCacheItem);
			String name = dataCache.getName();
			 // A repeated Name stops loading with error 13323, carrying the file path, tag name,
			 // attribute name and value. Entries read before it stay in both maps.
			 if(dataCacheHashMap.containsKey(name)){
				 throw new BaseException("13323", new Object[]{pathfile,
				 dataCacheItem.getName(), "Name", name});
			 }
			 
			 dataCache.setSourceFile(sourceFile);
			 // The task logic is set to the cache name, so the task carries the key its cache is
			 // stored under; a cache named CUST gets a task whose logic is CUST.
			 dataCache.getUpdateTask().setTaskLogic(name);
			 dataTaskHashMap.put(name, dataCache.getUpdateTask());
			 dataCacheHashMap.put(name, dataCache);
		}
	}

	
	/**
	 * Builds a DataCache from one definition element. It reads six attributes and the InitExpr
	 * child's text, makes one KeyItem from the text of each KeyItemTab child in document order,
	 * and parses the Task from the UpdateTask child.
	 */
	public DataCache parseDataCacheItem(Element dataCacheItem){
		DataCache dataCache =new DataCache();
		String name = getAttributeValue(dataCacheItem,"Name");
		String desc = getAttributeValue(dataCacheItem,"Desc");
		String tableName = getAttributeValue(dataCacheItem,"TableName");
		String elemName = getAttributeValue(dataCacheItem,"ElemName");
		String dsAlias = getAttributeValue(dataCacheItem,"DsAlias");
		String sqlName = getAttributeValue(dataCacheItem,"SqlName");
		String initExpr = getSubNodeValue(dataCacheItem,"InitExpr");
		Element keyItemTab =getSubNodeElement(dataCacheItem, "KeyItemTab");
		ArrayList<KeyItem> keyItemArray = new ArrayList<KeyItem>();
		@SuppressWarnings("unchecked")
		Iterator<Element> iter = keyItemTab.elementIterator();
		 while(iter.hasNext()){
			 Element keyItemItem = iter.next();
			 String itemName =getStringValue(keyItemItem);
			 KeyItem keyItem = new KeyItem();
			 keyItem.setItemName(itemName);
			 keyItemArray.add(keyItem);
		 }
		 Element updateTaskItem = getSubNodeElement(dataCacheItem,"UpdateTask");
		 Task  updateTask = parseUpdateTaskItem(updateTaskItem);
		dataCache.setName(name);
		dataCache.setDesc(desc);
		dataCache.setTableName(tableName);
		dataCache.setElemName(elemName);
		dataCache.setDsAlias(dsAlias);
		dataCache.setSqlName(sqlName);
		dataCache.setInitExpr(initExpr);
		dataCache.setKeyItemTab(keyItemArray);
		dataCache.setUpdateTask(updateTask);
		return dataCache;
	}
	
	/**
	 * Builds a KeyItem whose name is the value of the element's ItemName child.
	 */
	public KeyItem parseKeyItemItem(Element keyItemItem){
		KeyItem keyItem = new KeyItem();
		String itemName = this.getSubNodeValue(keyItemItem, "ItemName");
		 keyItem.setItemName(itemName);
		return keyItem;
	}

	/**
	 * Turns an UpdateTask element into a Task made of its common attributes, a TimeTab list, a
	 * TaskDay schedule for repeating cycles, and the TaskErrExpr text.
	 */
	public Task parseUpdateTaskItem(Element taskItem){
		Task task = new Task();
		
		//任务公共属性
		String taskCol=getAttributeValue(taskItem,"TaskCol");
		String taskCyc=getAttributeValue(taskItem,"TaskCyc");
		// The TaskCyc text is mapped to an integer code through the TASK_CYC table of
		// SystemParameter. That code decides below whether a TaskDay is read.
		int taskCycInt=retValueFromSP("TaskCyc",taskCyc,SystemParameter.TASK_CYC,"TASK_CYC"); 
		String taskInterval=getAttributeValue(taskItem,"TaskInterval");
		String taskBeginDate=getAttributeValue(taskItem,"TaskBeginDate");
		String mastMachine=getAttributeValue(taskItem,"MastMachine");
		String serial=getAttributeValue(taskItem,"Serial");
		String cancel=getAttributeValue(taskItem,"Cancel");
		String clusterQueue=getAttributeValue(taskItem,"ClusterQueue");			 
		String taskChkRet=getAttributeValue(taskItem,"TaskChkRet");
		String retryInterval=getAttributeValue(taskItem,"RetryInterval");
		String retryTimes=getAttributeValue(taskItem,"RetryTimes");
		String nodeClassName = getAttributeValue(taskItem,"Name");
		String nodeClassDesc = getAttributeValue(taskItem,"Desc");
		String isQueue = getAttributeValue(taskItem,"isQueue");


		
		Element	timeTab = getSubNodeElement(taskItem,"TimeTab");
 		ArrayList<Time> timeArray = new ArrayList<Time>();
 		@SuppressWarnings("unchecked")
		Iterator<Element> iter = timeTab.elementIterator();
 		// Each TimeTab child becomes one Time, kept in document order.
 		while(iter.hasNext()){
 			Element timeItem = iter.next();
 	    	Time time = parseTimeItem(timeItem);
 	    	timeArray.add(time);
 		}
 		
 		//非单次执行的任务需要解析TaskDay
		if(taskCycInt != SystemParameter.CYC_ONCE && -1 != taskCycInt){
				TaskDay taskDay=new TaskDay();
				Element taskDayItem=getSubNodeElement(taskItem,"TaskDay");
				String type=getAttributeValue(taskDayItem,"Type"); 	   		
		   		int typeInt=retValueFromSP("Type",type,SystemParameter.TASK_DAYTYPE,"TASK_DAYTYPE"); 
		   		taskDay.setType(typeInt);
		   		// Day type 1 reads WeekType: WeekType 1 then takes LastWeekDay and 2 takes
		   		// WeekBitMap. Day type 2 takes MonthBitMap. Any other type value leaves the
		   		// TaskDay with only its type set.
		   		if(1 ==typeInt){
		   			String weekType=getAttributeValue(taskDayItem,"WeekType"); 
		   	   		int weekTypeInt=retValueFromSP("WeekType",weekType,SystemParameter.TASK_WEEKTYPE,"TASK_WEEKTYPE");
		   	   		taskDay.setWeekType(weekTypeInt);
		   	   		
		   	   		if(1 ==weekTypeInt){
		   	   			String lastWeekDay=getAttributeValue(taskDayItem,"LastWeekDay"); 
			   	   		taskDay.setLastWeekDay(lastWeekDay);
		   	   		}
		   	   		else if(2 ==weekTypeInt){
		   	   			String weekBitMap=getAttributeValue(taskDayItem,"WeekBitMap"); 
			   	   		taskDay.setWeekBitMap(weekBitMap);
		   	   		}
		   		}
		   		else if(2 ==typeInt){
		   			String monthBitMap=getAttributeValue(taskDayItem,"MonthBitMap"); 
		   			taskDay.setMonthBitMap(monthBitMap);
		   		}
		   		task.setTaskDay(taskDay);
		}
		
 		Element TaskErrExpr = getSubNodeElement(taskItem,"TaskErrExpr");
 		String taskErrExpr = getStringValue(TaskErrExpr);
 		
 		// An empty or null interval is stored as the placeholder text 无. Otherwise StringToint is
 		// called only as a check and its result is dropped, so the interval is kept as the
 		// original string.
 		if("".equals(taskInterval) || taskInterval==null){
 			taskInterval = "无";
		}
 		else
 		{
 			//校验间隔是否为整数
 			TypeConversion.StringToint(taskInterval);
		}
		
 		//任务属性设置
 		task.setTaskCol(taskCol);
 		task.setTaskCyc(taskCycInt);
 		task.setTaskInterval(taskInterval);
 		task.setTaskBeginDate(taskBeginDate);
 		// Each flag is true only for a case-insensitive yes, so YES or Yes give true while no, 1
 		// or empty give false. isQueue compares from the literal side, so a null value there also
 		// gives false.
 		task.setMastMachine(mastMachine.equalsIgnoreCase("yes")?true:false);
 		task.setSerial(serial.equalsIgnoreCase("yes")?true:false);
 		task.setCancel(cancel.equalsIgnoreCase("yes")?true:false);
 		task.setClusterQueue(clusterQueue.equalsIgnoreCase("yes")?true:false);
 		task.setTaskChkRet(taskChkRet.equalsIgnoreCase("yes")?true:false);
 		// The retry interval and count are stored as integers converted by StringToint.
 		task.setRetryInterval(TypeConversion.StringToint(retryInterval));
 		task.setRetryTimes(TypeConversion.StringToint(retryTimes));
 		task.setNodeClassName(nodeClassName);
 		task.setNodeClassDesc(nodeClassDesc);
 		task.setIsQueue("yes".equalsIgnoreCase(isQueue)?true:false);
 		task.setTimeTab(timeArray);
 		task.setTaskErrExpr(taskErrExpr);
 		
 		return task;
	} 
	
	
	//定时任务-触发时间
	public Time parseTimeItem(Element timeItem){
		// Reads the begin and end times as plain text and collects the text of each TriggerTab
		// child in document order.
		Time time = new Time();
		String taskBeginTime=getAttributeValue(timeItem,"TaskBeginTime"); 
    	String taskEndTime=getAttributeValue(timeItem,"TaskEndTime");
    	
    	Element	triggerTab = getSubNodeElement(timeItem,"TriggerTab");
 		ArrayList<String> trrigerArray = new ArrayList<String>();
 		@SuppressWarnings("unchecked")
		Iterator<Element> iter = triggerTab.elementIterator();
 		while(iter.hasNext()){
 			Element trrigerItem = iter.next();
 	    	String trriger = getStringValue(trrigerItem);
 	    	trrigerArray.add(trriger);
 		}
 		
 		time.setTaskBeginTime(taskBeginTime);
 		time.setTaskEndTime(taskEndTime);
 		time.setTrrigerTab(trrigerArray);
    	return time;
    }
	 
	@Override
	public void LoadDataToResPool() throws BaseException {
		 // Copies both maps into the pool's maps. Map.putAll replaces pool entries that have the
		 // same name and leaves other names in place; an empty map is skipped.
		 if(dataCacheHashMap.size()>0)
			 resPool.getDataCacheHashMap().putAll(dataCacheHashMap);
		 if(dataTaskHashMap.size()>0)
			 resPool.getDataTaskHashMap().putAll(dataTaskHashMap);
	};
	
	@Override
	public void RefDataToResPool() throws BaseException {
		 // Does the same copy as LoadDataToResPool, so a cache removed from the file stays in the
		 // pool; only matching names are overwritten.
		 if(dataCacheHashMap.size()>0)
			 resPool.getDataCacheHashMap().putAll(dataCacheHashMap);
		if(dataTaskHashMap.size()>0)
			resPool.getDataTaskHashMap().putAll(dataTaskHashMap);		
	};
	
	@Override
	public void bakDataToResPool() throws BaseException {
		// Does the same copy as the other two publish methods.
		if(dataCacheHashMap.size()>0)
			resPool.getDataCacheHashMap().putAll(dataCacheHashMap);
		if(dataTaskHashMap.size()>0)
			resPool.getDataTaskHashMap().putAll(dataTaskHashMap);
	}
	
}
