/*
 * Serves one machine's data cache admin requests: listing each configured cache with its schedule
 * and run state, showing cached records, forcing reloads, and starting or stopping the scheduled
 * reload tasks. The listing joins the current resource pool's cache definitions with the task,
 * runtime and SQL maps of the DataCacheManager singleton, all keyed by cache name. Start and stop
 * calls go to the DataCacheJobEngine singleton. The start and stop of all tasks also flip the
 * cancel flag of every task in the manager's task map. Each handler records its outcome in retMap,
 * which getRetMap exposes.
 */
package com.seltaza.starring.action;

import com.seltaza.starring.data.data.DataCacheInter;
import com.seltaza.starring.data.data.DataCacheManager;
import com.seltaza.starring.data.data.DataCachePool;
import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.job.DataCacheEngine;
import com.seltaza.starring.job.DataCacheJoFactory;
import com.seltaza.starring.job.DataCacheJobEngine;
import com.seltaza.starring.job.IJobExecutorFactory;
import com.seltaza.starring.job.ITaskFilter;
import com.seltaza.starring.job.LocalTaskFilter;
import com.seltaza.starring.job.MasterTaskFilter;
import com.seltaza.starring.job.OnceTimeFilter;
import com.seltaza.starring.job.StatusTaskFilter;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.struct.data.Sql;
import com.seltaza.starring.struct.datacache.DataCache;
import com.seltaza.starring.struct.datacache.DataCacheInfo;
import com.seltaza.starring.struct.task.Task;
import com.seltaza.starring.struct.task.TaskRuntime;
import com.seltaza.starring.tool.CycTool;
import com.seltaza.starring.tool.DataCacheTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 查询数据缓存配置信息
 *
 */
public class DataCacheAction extends BaseAction {

	private static final long serialVersionUID = 1L;

	/**
	 * Response body of the last handler. Each handler assigns the map returned by result(...) back
	 * here, and getRetMap hands it out.
	 */
	protected Map<String, Object> retMap = new HashMap<String, Object>();

	//对应前台提交的custId
	private String custId;

	/**
	 * @return the custId
	 */
	public String getCustId() {
		return custId;
	}

	/**
	 * @param custId
	 *            the custId to set
	 */
	public void setCustId(String custId) {
		this.custId = custId;
	}

	/**
	 * Returns "success" on both paths, so whether the query worked is carried only by the status
	 * inside retMap. Every cache name from the resource pool must also be a key in the manager's
	 * runtime, task and SQL maps. Otherwise get returns null, the following call throws, and the
	 * caught error result carries only the entries built before that name.
	 */
	public String execute() throws Exception {
		List<DataCacheInfo> list = new ArrayList<DataCacheInfo>();
		ConcurrentHashMap<String, DataCache> dataCacheHashMap = null;
		ConcurrentHashMap<String, TaskRuntime> dataTaskRunHashMap = null;

		ConcurrentHashMap<String, Sql> sqlHashMap = null;
		ConcurrentHashMap<String, Task> dataTaskHashMap = null;

		DataCacheInfo dataCacheInfo = null;

		try {
			// 资源池初始化
			ResPool resPool = PoolOperate.getCurrVerResPool();
			dataCacheHashMap = resPool.getDataCacheHashMap();
			// 数据缓存运行状态
			dataTaskRunHashMap = DataCacheManager.getInstance().getDataTaskRunHashMap();
			// 数据缓存任务
			dataTaskHashMap = DataCacheManager.getInstance().getDataTaskHashMap();
			
			// 数据缓存SQL
			sqlHashMap = DataCacheManager.getInstance().getSqlHashMap();

			ConcurrentHashMap.KeySetView<String, DataCache> DCnames = dataCacheHashMap.keySet();

			for (String DCname : DCnames) {
				dataCacheInfo = new DataCacheInfo();
				DataCache dataCache = dataCacheHashMap.get(DCname);
				dataCacheInfo.setName(dataCache.getName());
				dataCacheInfo.setDsAlias(dataCache.getDsAlias());
				dataCacheInfo.setSqlName(dataCache.getSqlName());
				// The schedule text is the interval number followed directly by the unit string
				// CycTool.getUnit returns for the cycle code, with no separator.
				int taskCyc = dataCache.getUpdateTask().getTaskCyc();
				String timeUnit = CycTool.getUnit(taskCyc);
				dataCacheInfo.setTime(
						dataCache.getUpdateTask().getTaskInterval() + timeUnit);
				System.out.println(dataCacheInfo.getTime());
				TaskRuntime taskRuntime = dataTaskRunHashMap.get(DCname);
				Task task = dataTaskHashMap.get(DCname);
				dataCacheInfo.setLastTime(taskRuntime.getLastTime());
				dataCacheInfo.setFinishCount(taskRuntime.getFinishCount().toString());
				dataCacheInfo.setTabName(sqlHashMap.get(DCname).getTabName());
				// The flag passed to setCencle is true while the task is not cancelled, so it
				// marks the task as active.
				Boolean isCen = false;
				if (false == task.isCancel()) {
					isCen = true;
				}
				dataCacheInfo.setCencle(isCen);
				list.add(dataCacheInfo);
			}

			retMap = result(
					"success", "查询机器[" + getLocalMachineName() + "]数据缓存信息成功",
					list, retMap);
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			retMap = result(
					"error", "查询机器[" + getLocalMachineName() + "]数据缓存信息失败",
					list, retMap);
		}
		return "success";
	}

	/**
	 * 缓存的详细数据信息
	 *
	 * @return
	 */
	public String queryDataCacheDetail() {
		// With an id, only that one record of the named cache is flattened into field maps.
		// Without an id, every record of the named cache is flattened and the field lists are
		// appended in the map's iteration order.
		String name = (String) getParameter("name");
		String id=(String) getParameter("id");
		DataCacheInter dataCacheInter = new DataCacheInter();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			if (id != null) {
				CompSDO compSDO = dataCacheInter.getMap(name, id);
				list = DataCacheTool.getFields(compSDO);

			} else {
				DataCachePool dataCachePool = dataCacheInter.getMap(name);
				ConcurrentMap<String, CompSDO> dataCacheHashMap = dataCachePool.getDataCacheHashMap();
				Iterator<Map.Entry<String, CompSDO>> iterator = dataCacheHashMap.entrySet().iterator();
				List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
				while (iterator.hasNext()) {
					Map.Entry<String, CompSDO> compSDOs = iterator.next();
					CompSDO compSDO = compSDOs.getValue();
					fields = DataCacheTool.getFields(compSDO);
					list.addAll(fields);
				}
			}
			retMap = result(
					"success", "查询机器[" + getLocalMachineName() + "]数据缓存详细信息成功",
					list, retMap);
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			retMap = result(
					"error", "查询机器[" + getLocalMachineName() + "]数据缓存详细信息失败",
					list, retMap);
		}
		return "success";
	}

	/**
	 * 重新加载缓存数据
	 *
	 * @return
	 */
	public String reloadDataCacheDetail() {
		String name = (String) getParameter("name");
		
		DataCacheInter dataCacheInter = new DataCacheInter();
		
		try {
			// A missing name reloads every cache, and the name variable then holds a label used
			// only in the result message.
			if(name != null) {
				dataCacheInter.update(name);
			}else {
				name = "全部" ;
				dataCacheInter.update();
			}

			retMap =
					result("success", "触发[" + name + "]重加载数据缓存成功!", "",
							retMap);
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			retMap = result("error", "触发[" + name + "]重加载数据缓存失败!", "",
					retMap);
		}
		return "success";
	}

	/**
	 * 启动一个任务
	 */
	public String startOneTask() {

		String name = (String) getParameter("name");
		// 获取单例的任务引擎对象
		DataCacheJobEngine dc = DataCacheJobEngine.getInstance();
		// The success result is stored before the start attempt. A failure is reported through
		// errResult and the "error" return value instead.
		retMap =
				result("success", "启动机器[" + getLocalMachineName() + "]下数据缓存自动任务[" + name + "]成功",
						"", retMap);

		try {

			dc.quickOneStart(name);
			return "success";
		} catch (BaseException e) {
			e.printStackTrace(BaseLog.getExpOut());
			errResult("error", "启动机器[" + getLocalMachineName() + "]下数据缓存自动任务[" + name + "]失败!" + e.getMessage());

			return "error";

		}
	}

	/**
	 * 停止一个任务
	 */
	public String stopOneTask() {
		String name = (String) getParameter("name");

		// 获取单例的任务引擎对象
		DataCacheJobEngine dc = DataCacheJobEngine.getInstance();
		// As in startOneTask, the success result is set first and the failure path reports through
		// errResult and the "error" return.
		retMap =
				result("success", "停止机器[" + getLocalMachineName() + "]下数据缓存自动任务[" + name + "]成功", "",
						retMap);
		try {
			dc.quickOneStop(name);
			return "success";
		} catch (BaseException e) {
			e.printStackTrace(BaseLog.getExpOut());
			errResult("error", "停止机器[" + getLocalMachineName() + "]下数据缓存自动任务[" + name + "]失败!" + e.getMessage());
			return "error";

		}

	}

	/**
	 * 开启定时加载任务
	 */
	public String startTask() {
		try {

			ConcurrentHashMap<String, Task> dataTaskHashMap = null;

			// 数据缓存任务
			dataTaskHashMap = DataCacheManager.getInstance().getDataTaskHashMap();

			IJobExecutorFactory factory = new DataCacheJoFactory();
			DataCacheJobEngine jobManager = DataCacheJobEngine.getInstance();
			// 工厂加载进引擎
			DataCacheEngine engine = DataCacheEngine.getInstance();
			// Engine wiring only happens while the engine reports STOPING. Calling this on a
			// running engine skips setup and only clears the cancel flags below.
			if (DataCacheEngine.STATUS.STOPING.equals(engine.getStatus())) {
				engine.setFactory(factory);
				// 设置过滤器的先后责任
				ITaskFilter filter = new StatusTaskFilter();
				ITaskFilter local = new LocalTaskFilter();
				ITaskFilter master = new MasterTaskFilter();
				filter.setNext(local);
				local.setNext(master);
				master.setNext(new OnceTimeFilter());

				jobManager.setFilter(filter);
				jobManager.loadConfig();
				jobManager.start();
			}

			// 设置任务运行为未关闭
			for (String key : dataTaskHashMap.keySet()) {
				Task task = dataTaskHashMap.get(key);
				task.setCancel(false);
			}		

		} catch (BaseException e) {
			e.printStackTrace(BaseLog.getExpOut());
			errResult("error", "启动机器[" + getLocalMachineName() + "]下数据缓存自动任务失败,异常信息:"
					+ e.getMessage());
			return "error";
		}
		result("success",
				"启动机器[" + getLocalMachineName() + "]下数据缓存自动任务成功", "", retMap);
		return "success";
	}

	/**
	 * 停止定时加载任务
	 */
	public String stopTask() {
		try {
			ConcurrentHashMap<String, Task> dataTaskHashMap = null;
			// 数据缓存任务
			dataTaskHashMap = DataCacheManager.getInstance().getDataTaskHashMap();
			// Stops the job engine first, then marks every task cancelled so execute lists them as
			// inactive. Any exception, not only BaseException, becomes an error response.
			DataCacheJobEngine.getInstance().stop();
			// 设置任务运行为关闭
			for (String key : dataTaskHashMap.keySet()) {
				Task task = dataTaskHashMap.get(key);
				task.setCancel(true);
			}

		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			errResult("error", "停止机器[" + getLocalMachineName() + "]下数据缓存自动任务失败,异常信息:" + e.getMessage());
			return "error";
		}
		result("success",
				"停止机器[" + getLocalMachineName() + "]下数据缓存自动任务成功", "", retMap);

		return "success";
	}

	public Map<String, Object> getRetMap() {
		return retMap;
	}
}
