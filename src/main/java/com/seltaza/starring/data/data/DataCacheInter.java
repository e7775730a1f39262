/*
 * Reads and reloads named data caches, which live either in the process-local DataCacheManager
 * pool or in Redis, depending on whether the cache's update task is a cluster queue. The three
 * getMap overloads first find the cache's DataCache definition in the resource pool. In the
 * cluster case they then read the active version from the Redis hash DATA_CACHE_TASK_VERSION and
 * fetch rows from DATA_CACHE_TASK_DATA-name-version; otherwise they read DataCacheManager's map.
 * update(String) runs the cache's SQL through a routed data source under a temporary DATATASK run
 * info and EP id, and keys each row by its key items. It then either replaces the local pool entry
 * or writes the inactive Redis version before switching to it, and update() does this for every
 * cache, reporting success per name.
 */
package com.seltaza.starring.data.data;

import com.seltaza.starring.data.ibatis.IBaseDos;
import com.seltaza.starring.data.redis.RedisClientTemplate;
import com.seltaza.starring.data.route.IDataSourceRoute;
import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.data.Sql;
import com.seltaza.starring.struct.datacache.DataCache;
import com.seltaza.starring.struct.datacache.KeyItem;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.task.Task;
import com.seltaza.starring.struct.task.TaskRuntime;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DataCacheInter {
	/**
	 * Trace log file name, DataCacheInter.log, used by update's cluster branch for its start and
	 * failure messages.
	 */
	private static String trcLogName = DataCacheInter.class.getSimpleName() + ".log";
    
    /**
     * @param dataCacheName 数据缓存名
     * @return 数据缓存池
     */
    public DataCachePool getMap(String dataCacheName){
    	DataCachePool dcp = null;
    	// A name with no DataCache in the resource pool makes get return null, and the chained
    	// getUpdateTask call then throws NullPointerException; the task's cluster flag picks Redis
    	// or local storage.
    	Task taskInfo = ((DataCache)((ConcurrentHashMap)PoolOperate.getResPool(PoolOperate.DataCache)).get(dataCacheName)).getUpdateTask();
    	boolean isClusterQueue = taskInfo.isClusterQueue();
    	if(isClusterQueue){
    		//从缓存中取
    		//获取redis客户端
            DtaParm param = PoolOperate.getParmPool().getEsadmin().getDtaParm("DATATASK");
            // The Redis client is the Spring bean named by the DATATASK parameter's cluster DB;
            // without one the read fails with error 14109.
            if(StringTool.isNullOrEmpty(param.getClusterDB())){
            	throw new BaseException("14109", new Object[] { dataCacheName });
            }
            RedisClientTemplate redis = (RedisClientTemplate) SpringUtil.getBean(param.getClusterDB());
            //从redis中获取数据缓存任务当前使用的版本
            String version = redis.hget("DATA_CACHE_TASK_VERSION",dataCacheName);
            // A name with no entry in the version hash is reported as 14111 rather than read from
            // a guessed version.
            if(StringTool.isNullOrEmpty(version)){
            	throw new BaseException("14111", new Object[] { dataCacheName });
            }
            //redis中存放的数据缓存的key值格式为：DATA_CACHE_TASK_DATA-数据缓存任务名称-版本号
            String key = "DATA_CACHE_TASK_DATA" + "-" + dataCacheName + "-" + version;
            Map<String,String> valMap = redis.hgetAll(key);
            // An empty or missing hash leaves dcp null, so callers get null rather than an empty
            // pool; a pool built here carries only the map, with time null and chk false.
            if (null != valMap && valMap.size() != 0) {
            	dcp = new DataCachePool();
    			ConcurrentMap<String, CompSDO>  map = new ConcurrentHashMap<String, CompSDO>();
    			for (String fieldKey : valMap.keySet()) {
    				String value = valMap.get(fieldKey);
    				// Each field holds the JSON that update stored with CompSDO.toJSON, turned
    				// back into an SDO; the field name is the joined key string.
    				CompSDO sdo = EPOper.jsonToSDO(value);
					map.put(fieldKey, sdo);
				}
    			dcp.setDataCacheHashMap(map);
    			
            }
    		
    	}else{
    		// Local mode: an empty name returns null without a report, and an unknown name is
    		// reported through ErrLog with code 10000.
    		if(!StringTool.isNullOrEmpty(dataCacheName)){
        		if(DataCacheManager.getInstance().getDataCachePool().containsKey(dataCacheName)){
        			dcp = DataCacheManager.getInstance().getDataCachePool().get(dataCacheName);
        		}else{
        			new ErrLog().errlog("10000",new Object[] {"数据缓存名"+dataCacheName+"输入错误"});
        		}
        	}
    	}
    	return dcp;
    }
    
    /**
     * @param dataCacheName 数据缓存名
     * @param item 主键值
     * @return CompSDO
     */
    public CompSDO getMap(String dataCacheName,String item){
        // An empty name or key is reported through ErrLog with code 10000 before the lookup.
        if(StringTool.isNullOrEmpty(dataCacheName) || StringTool.isNullOrEmpty(item)){
        	new ErrLog().errlog("10000",new Object[] {"数据缓存名及主键值不能为空"});
        }
        CompSDO com = null;
    	Task taskInfo = ((DataCache)((ConcurrentHashMap)PoolOperate.getResPool(PoolOperate.DataCache)).get(dataCacheName)).getUpdateTask();
    	boolean isClusterQueue = taskInfo.isClusterQueue();
    	if(isClusterQueue){
    		//从缓存中取
    		//获取redis客户端
            DtaParm param = PoolOperate.getParmPool().getEsadmin().getDtaParm("DATATASK");
            if(StringTool.isNullOrEmpty(param.getClusterDB())){
            	throw new BaseException("14109", new Object[] { dataCacheName });
            }
            RedisClientTemplate redis = (RedisClientTemplate) SpringUtil.getBean(param.getClusterDB());
            //从redis中获取数据缓存任务当前使用的版本
            String version = redis.hget("DATA_CACHE_TASK_VERSION",dataCacheName);
            if(StringTool.isNullOrEmpty(version)){
            	throw new BaseException("14111", new Object[] { dataCacheName });
            }
            //redis中存放的数据缓存的key值格式为：DATA_CACHE_TASK_DATA-数据缓存任务名称-版本号
            String key = "DATA_CACHE_TASK_DATA" + "-" + dataCacheName + "-" + version;
            // item must be the joined key string that update builds, key-item values separated by
            // |, for example 001|CNY.
            String value = redis.hget(key,item);
            TrcLog.log("devtrace.log", "if null value ------"+value);
            // A missing field returns null straight away, without the ErrLog report that the local
            // branch gives.
            if (StringTool.isNullOrEmpty(value)) {
    			return null;
    		}
            com = EPOper.jsonToSDO(value);
    	}else{
    		// The local branch returns the pooled CompSDO reference itself, so changes made to it
    		// are seen by every later reader of that pool.
    		if(DataCacheManager.getInstance().getDataCachePool().containsKey(dataCacheName)){
            	if(DataCacheManager.getInstance().getDataCachePool().get(dataCacheName).getDataCacheHashMap().containsKey(item)){
                	com = DataCacheManager.getInstance().getDataCachePool().get(dataCacheName).getDataCacheHashMap().get(item);
                }else{
                	new ErrLog().errlog("10000",new Object[] {"数据缓存主键"+item+"输入错误"});
                }
            }else{
            	new ErrLog().errlog("10000",new Object[] {"数据缓存名"+dataCacheName+"输入错误"});
            }
    	}
        return com;
    }
    
    /**
     * @param dataCacheName 数据缓存名
     * @param item 主键值数组
     * @return ConcurrentMap
     */
    public ConcurrentMap<String,CompSDO> getMap(String dataCacheName,String [] item){
    	// The result holds only the keys that were found, so its size can be smaller than
    	// item.length.
    	ConcurrentMap<String,CompSDO> map = new ConcurrentHashMap<String,CompSDO>();
    	CompSDO com = null;
    	Task taskInfo = ((DataCache)((ConcurrentHashMap)PoolOperate.getResPool(PoolOperate.DataCache)).get(dataCacheName)).getUpdateTask();
    	boolean isClusterQueue = taskInfo.isClusterQueue();
    	if(isClusterQueue){
    		//从缓存中取
    		//获取redis客户端
            DtaParm param = PoolOperate.getParmPool().getEsadmin().getDtaParm("DATATASK");
            if(StringTool.isNullOrEmpty(param.getClusterDB())){
            	throw new BaseException("14109", new Object[] { dataCacheName });
            }
            RedisClientTemplate redis = (RedisClientTemplate) SpringUtil.getBean(param.getClusterDB());
            //从redis中获取数据缓存任务当前使用的版本
            String version = redis.hget("DATA_CACHE_TASK_VERSION",dataCacheName);
            if(StringTool.isNullOrEmpty(version)){
            	throw new BaseException("14111", new Object[] { dataCacheName });
            }
            //redis中存放的数据缓存的key值格式为：DATA_CACHE_TASK_DATA-数据缓存任务名称-版本号
            String key = "DATA_CACHE_TASK_DATA" + "-" + dataCacheName + "-" + version;
			// One HGET per key against the same version, so keys {001|CNY, 002|USD} cost two round
			// trips; empty or missing values are skipped without a report.
			for (int i = 0; i < item.length; i++) {
				String value = redis.hget(key, item[i]);
				if (StringTool.isNullOrEmpty(value)) {
					continue;
				}
				com = EPOper.jsonToSDO(value);
				map.put(item[i], com);
			}
    	}else{
        	if(DataCacheManager.getInstance().getDataCachePool().containsKey(dataCacheName)){
            	for(int i = 0;i < item.length;i ++){
            		// Empty keys and unknown keys are each reported through ErrLog and are not
            		// added to the result.
            		if(!StringTool.isNullOrEmpty(item[i])){
            			if(DataCacheManager.getInstance().getDataCachePool().get(dataCacheName).getDataCacheHashMap().containsKey(item[i])){
                			com = DataCacheManager.getInstance().getDataCachePool().get(dataCacheName).getDataCacheHashMap().get(item[i]);
                			map.put(item[i],com);
                		}else{
                			new ErrLog().errlog("10000",new Object[] {"数据缓存名"+item[i]+"输入错误"});
                		}
            		}else{
            			new ErrLog().errlog("10000",new Object[] {"数据缓存名"+item[i]+"不能为空"});
            		}
            	}
            }else{
            	// An unknown cache name yields an empty map rather than null.
            	new ErrLog().errlog("10000",new Object[] {"数据缓存名"+dataCacheName+"输入错误"});
            }
    	}
        
    	return map;
    }
    
    /**
     * Reloads every DataCache of the current resource version in turn and maps each name to
     * update(name)'s result; an exception from any reload propagates, and the partial map is lost.
     */
    public Map<String,Boolean> update(){
    	Map<String,Boolean> map = new HashMap<String,Boolean>();
        ResPool resPool = PoolOperate.getCurrVerResPool();
        // The class holds no instance state, so calling update on this fresh instance behaves as
        // calling it on this one.
        DataCacheInter dc = new DataCacheInter();
        Iterator it = resPool.getDataCacheHashMap().keySet().iterator();
        while(it.hasNext()){
            Object obj = it.next();
        	boolean re = dc.update(obj.toString());
            if(re){
            	map.put(obj.toString(), true);
            }else{
            	map.put(obj.toString(), false);
            }
        }
    	return map;
    }

    @SuppressWarnings("unchecked")
	public boolean update(String data){
        boolean re = false;
        // The dataCacheGetCom bean supplies the data source route that resolves the cache's
        // DsAlias to a data access object.
        DataCacheGetCom sqg = (DataCacheGetCom)SpringUtil.getBean("dataCacheGetCom");
        IDataSourceRoute dsRoute = sqg.getDsRoute();
        ResPool resPool = PoolOperate.getCurrVerResPool();
        DtaInfo dtaInfoBak = DtaInfo.getInstance();
		// A thread with no request in hand (e.g. the console's) has no DrqInfo to clone, and
		// gets a fresh run info instead.
		DtaInfo dtaInfo = dtaInfoBak.getDrqInfo() != null ? dtaInfoBak.objectClone() : new DtaInfo();
        // The thread's Dta_Run_Info is swapped for a clone renamed to DATATASK and is restored in
        // finally, where the EP of this reload is returned. The caller's run info therefore comes
        // back after both success and exceptions.
        String epId = null;
        try {
			GVarContainer.setVar("Dta_Run_Info", dtaInfo);
			dtaInfo.setDtaName("DATATASK");
			dtaInfo.setLogpath(null);
			//申请EP ID
			epId = DataPoolManager.requestEpId(
					2, dtaInfo.getDtaName());
			// The requested EP id is stored as the run info's TP id and is the pool passed to
			// Expr.calc and EPOper.getCompSDO below.
			dtaInfo.setTpId(epId);
			//设置当前参数版本及资源版本
			dtaInfo.setParVersion(RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getCurParNewVer());
			dtaInfo.setDepVersion(RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getCurResNewVer());
			// An unknown name yields null here, and getDsAlias then throws NullPointerException,
			// which still passes through finally.
			DataCache dc = resPool.getDataCacheHashMap().get(data);
			//获取数据源连接
			// The cache's own data domain, as at startup and in the scheduled reload.
			IBaseDos baseDos = dsRoute.getBaseDos(dc.getDsAlias());
			
			// The init expression runs in this reload's EP before the SQL input SDO is fetched
			// from that same EP.
			if(!StringTool.isNullOrEmpty(dc.getInitExpr())){//如果装入缓存初始化表达式不为空则先执行表达式
				Expr.calc(dc.getInitExpr(),epId,0);
			}
			Sql sql = (Sql)PoolOperate.getResData(PoolOperate.SQL,dc.getSqlName());
			CompSDO inSdo = null;
			// A SQL with no input parameter runs with a null input SDO.
			if(!StringTool.isNullOrEmpty(sql.getInParm())){
				inSdo = EPOper.getCompSDO(epId,sql.getInParm());
			}
			String outSdo = sql.getOutParm();
			// Rows come back as CompSDOs shaped by the SQL's output parameter name; the two
			// trailing 1 arguments are passed as they stand.
			CompSDO [] com = baseDos.selectList(dc.getSqlName(), inSdo, outSdo, 1, 1);
			DataCachePool dcp = new DataCachePool();
			//非集群队列时数据缓存在本地，否则存入redis中
			if (!dc.getUpdateTask().isClusterQueue()) {
				ConcurrentMap<String,CompSDO> map = new ConcurrentHashMap<String, CompSDO>();
				for (int i = 0; i < com.length; i++) {
					// Row key: each key item's field value in KeyItemTab order, joined by |, so
					// items BRANCH and CCY with 001 and CNY give 001|CNY; rows with equal keys
					// overwrite, and the last one wins.
					String item = new String();
					for (int j = 0; j < dc.getKeyItemTab().size(); j++) {
						if (j < dc.getKeyItemTab().size() - 1) {
							item = item + com[i].getFieldSDO(dc.getKeyItemTab().get(j).getItemName()).toString() + "|";
						} else {
							item = item + com[i].getFieldSDO(dc.getKeyItemTab().get(j).getItemName()).toString();
						}
					}
					map.put(item, com[i]);
				}
				Date time = new Date();
				// The load time, in yyyy-MM-dd HH:mm:ss form, is stored on the pool.
				SimpleDateFormat sdfe = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String date = sdfe.format(time);
				dcp.setDataCacheHashMap(map);
				dcp.setTime(date);
				// Success is marked when there is no result check, when the check has no error
				// expression, or when the expression returns true; false empties the map and marks
				// failure.
				if (dc.getUpdateTask().isTaskChkRet()) {// 如果是否检查执行结果为是执行以下操作
					if (!StringTool.isNullOrEmpty(dc.getUpdateTask().getTaskErrExpr())) {// 如果任务失败判断表达式不为空
						boolean t = (Boolean) Expr.calc(dc.getUpdateTask()
								.getTaskErrExpr(), epId, 0);// 执行任务失败判断表达式
						if (t) {// 判断表达式结果为真表示执行成功，假表示失败
							dcp.setChk(true);
							// Success stamps the task runtime with the last run date and time and
							// increments its finish count in place; a cache with no TaskRuntime
							// entry makes tr null here.
							TaskRuntime tr = DataCacheManager.getInstance().getDataTaskRunHashMap().get(data);
							Date timeY = new Date();
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
							String dateY = sdf.format(timeY);
							tr.setLastDate(dateY);

							SimpleDateFormat sdfm = new SimpleDateFormat("HH:mm:ss");
							String dateH = sdfm.format(timeY);
							tr.setLastTime(dateH);

							AtomicInteger ac = tr.getFinishCount();
							ac.incrementAndGet();
							tr.setFinishCount(ac);
						} else {
							// A failed check still publishes this pool, empty and with chk false,
							// at the put below, so local readers then find no rows.
							dcp.getDataCacheHashMap().clear();
							dcp.setChk(false);
						}
					} else {
						dcp.setChk(true);
						TaskRuntime tr = DataCacheManager.getInstance()
								.getDataTaskRunHashMap().get(data);
						Date timeY = new Date();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						String dateY = sdf.format(timeY);
						tr.setLastDate(dateY);
						SimpleDateFormat sdfm = new SimpleDateFormat("HH:mm:ss");
						String dateH = sdfm.format(timeY);
						tr.setLastTime(dateH);
						AtomicInteger ac = tr.getFinishCount();
						ac.incrementAndGet();
						tr.setFinishCount(ac);
					}
				} else {
					dcp.setChk(true);
					TaskRuntime tr = DataCacheManager.getInstance()
							.getDataTaskRunHashMap().get(data);
					Date timeY = new Date();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					String dateY = sdf.format(timeY);
					tr.setLastDate(dateY);
					SimpleDateFormat sdfm = new SimpleDateFormat("HH:mm:ss");
					String dateH = sdfm.format(timeY);
					tr.setLastTime(dateH);
					AtomicInteger ac = tr.getFinishCount();
					ac.incrementAndGet();
					tr.setFinishCount(ac);
				}
				// Replaces the whole entry in one put; a reader already holding the old pool keeps
				// seeing the old map.
				DataCacheManager.getInstance().getDataCachePool().put(data,
						dcp);
            }else{
            	//从数据库中查询出来的数据存到redis中
                DtaParm param = PoolOperate.getParmPool().getEsadmin().getDtaParm("DATATASK");
                // Cluster branch: the Redis hashes are named by the update task's name, not by the
                // cache name passed in.
                String clusterDB = param.getClusterDB();
                String taskName = dc.getUpdateTask().getName();
                if(StringTool.isNullOrEmpty(clusterDB)){
                	throw new BaseException("14109", new Object[] { taskName });
                }
                RedisClientTemplate redis = (RedisClientTemplate) SpringUtil.getBean(clusterDB);
                //从redis中获取当前使用的版本信息A或B，新数据缓存至另一版本中，为空时缓存至A中
                String version = redis.hget("DATA_CACHE_TASK_VERSION",taskName);
                // A/B rotation: if the current version is B or none, write to A; if it is A or
                // anything else, write to B. Readers stay on the current version until the version
                // hash is switched after writing.
                if(StringTool.isNullOrEmpty(version)|| version.equalsIgnoreCase("B")){
                	version = "A";
                }else{
                	version = "B";
                }
                //redis中存放的数据缓存的key值格式为：DATA_CACHE_TASK_DATA-数据缓存任务名称-版本号
                String key = "DATA_CACHE_TASK_DATA" + "-" + taskName + "-" + version;
                Date time = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String date = sdf.format(time);
				//判断配置的失败判断表达式
				boolean t = true;
				// When the check fails, the method returns false before Redis is touched, so the
				// active version is unchanged; finally still restores the run info.
				if(dc.getUpdateTask().isTaskChkRet()&& !StringTool.isNullOrEmpty(dc.getUpdateTask().getTaskErrExpr())){// 如果是否检查执行结果为是且任务失败判断表达式不为空，则执行以下操作
					//执行任务失败判断表达式并接收结果
					t = (Boolean) Expr.calc(dc.getUpdateTask()
							.getTaskErrExpr(), epId, 0);
						
				}
				if(!t){
					TrcLog.log("DataTimeLog", date);
					TrcLog.log(trcLogName, "begin service code is [" + taskName
							+ "] ala name ["+ taskName+"],执行失败判断表达式结果[失败]！");
					return false;
				}else {
					dcp.setChk(true);
					try {
						//先清空目标版本的缓存
						Set<String> oldSet = redis.hkeys(key);
						// The target version hash is cleared one HDEL per field, so keys from its
						// previous load don't survive into the new one.
						if(null != oldSet && oldSet.size() != 0){
    						for (String fieldKey : oldSet) {
								redis.hdel(key, fieldKey);
							}
						}
						
						//将新数据存放至redis中
						for (int i = 0; i < com.length; i++) {
							String fieldKey = new String();
							// Values are stored as CompSDO JSON, which getMap turns back into SDOs
							// with EPOper.jsonToSDO.
							String jsonValue = com[i].toJSON();
							
							// Same key rule as the local branch, so both stores accept the same
							// lookup strings.
							for (int j = 0; j < dc.getKeyItemTab().size(); j++) {
								if (j < dc.getKeyItemTab().size() - 1) {
									fieldKey = fieldKey + com[i].getFieldSDO(dc.getKeyItemTab().get(j).getItemName()).toString() + "|";
								} else {
									fieldKey = fieldKey + com[i].getFieldSDO(dc.getKeyItemTab().get(j).getItemName()).toString();
								}
							}
							redis.hset(key, fieldKey, jsonValue);
						}
					} catch (Exception e) {
						// A Redis or conversion error becomes 14110 before the version switch, so
						// the previous version stays active, though the target hash may be partly
						// written.
						throw new BaseException("14110", new Object[] { e.getMessage() });
					}
				}
				//更新版本
				redis.hset("DATA_CACHE_TASK_VERSION", taskName, version);

				TrcLog.log("DataTimeLog", date);
				TrcLog.log(trcLogName, "begin service code is [" + taskName
						+ "] ala name ["+ taskName+"]");
            	
            }
			// In the cluster branch chk is always true when this point is reached; in the local
			// branch it carries the check result.
			if (dcp.isChk()) {
				TrcLog.log("DataCache.log", data + "缓存执行成功");
				re = true;
			} else {
				TrcLog.log("DataCache.log", data + "缓存执行失败");
			}
		} finally {
			GVarContainer.setVar("Dta_Run_Info", dtaInfoBak);
			if (epId != null) {
				// The EP id is returned only when requestEpId succeeded; an earlier failure leaves
				// nothing to release.
				DataPoolManager.restoreEpId(epId);
			}
		}
    	
        
        return re;
    }
}
