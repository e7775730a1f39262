/*
 * Process-wide holder of the maps shared by cache readers and reloads: loaded pools by cache name,
 * tasks, task runtime records and SQL definitions. getInstance creates the single instance lazily
 * under the class lock. The maps are concurrent, but the setters swap whole maps, so a caller
 * holding a map returned earlier keeps working on the old one.
 */
package com.seltaza.starring.data.data;

import com.seltaza.starring.struct.data.Sql;
import com.seltaza.starring.struct.task.Task;
import com.seltaza.starring.struct.task.TaskRuntime;

import java.util.concurrent.ConcurrentHashMap;

public class DataCacheManager {
    private static DataCacheManager dataCacheManager;
    /**
     * Cache name to loaded pool; DataCacheInter.update replaces entries here and the local getMap
     * branches read them.
     */
    private ConcurrentHashMap<String,DataCachePool> dataCachePool = new ConcurrentHashMap<String,DataCachePool>();
    private ConcurrentHashMap<String,Task> dataTaskHashMap = new ConcurrentHashMap<String,Task>();
    /**
     * TaskRuntime per cache name; successful local reloads stamp the run time and increment the
     * finish count.
     */
    private ConcurrentHashMap<String,TaskRuntime> dataTaskRunHashMap = new ConcurrentHashMap<String,TaskRuntime>();
    private ConcurrentHashMap<String,Sql> sqlHashMap = new ConcurrentHashMap<String,Sql>();
    
    public static synchronized DataCacheManager getInstance(){
        if(dataCacheManager == null){
            dataCacheManager = new DataCacheManager();
        }
        return dataCacheManager;
    }
    
    public ConcurrentHashMap<String, Sql> getSqlHashMap() {
		return sqlHashMap;
	}

	public void setSqlHashMap(ConcurrentHashMap<String, Sql> sqlHashMap) {
		this.sqlHashMap = sqlHashMap;
	}

	public ConcurrentHashMap<String, TaskRuntime> getDataTaskRunHashMap() {
		return dataTaskRunHashMap;
	}

	public void setDataTaskRunHashMap(
			ConcurrentHashMap<String, TaskRuntime> dataTaskRunHashMap) {
		this.dataTaskRunHashMap = dataTaskRunHashMap;
	}

	public ConcurrentHashMap<String,DataCachePool> getDataCachePool() {
        return dataCachePool;
    }
    public void setDataCachePool(ConcurrentHashMap<String,DataCachePool> dataCachePool) {
        this.dataCachePool = dataCachePool;
    }

    public ConcurrentHashMap<String, Task> getDataTaskHashMap() {
        return dataTaskHashMap;
    }

    public void setDataTaskHashMap(ConcurrentHashMap<String, Task> dataTaskHashMap) {
        this.dataTaskHashMap = dataTaskHashMap;
    }
    
    
}
