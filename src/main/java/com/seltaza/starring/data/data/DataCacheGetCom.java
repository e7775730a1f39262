/*
 * Loads every configured data cache from its SQL source and publishes the rows, either into the
 * in-process DataCacheManager pool or into a Redis hash when the cache's update task is in cluster
 * mode. getDataCacheMap requests one expression context id, then for each cache that is not
 * cancelled it runs the init expression, selects rows through the IBaseDos routed by the cache's
 * data source alias, and keys each row by its key item values joined with "|". putMap must run
 * first, because the in-memory branch updates the TaskRuntime that putMap registers under the same
 * cache key. dsRoute must also be set before any load.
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
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.data.Sql;
import com.seltaza.starring.struct.datacache.DataCache;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.task.TaskRuntime;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 缓存拉取
 *
 */
public class DataCacheGetCom {
	/**
	 * Resolves the IBaseDos for each cache's data source alias; getDataCacheMap dereferences it
	 * without a null check.
	 */
	private IDataSourceRoute dsRoute;

	public DataCacheGetCom() {
		super();
	}
	
	public IDataSourceRoute getDsRoute() {
		return dsRoute;
	}

	public void setDsRoute(IDataSourceRoute dsRoute) {
		this.dsRoute = dsRoute;
	}

	/**
	 * 拉取缓存结果到内存
	 * <br>缓存执行表达式，执行完表达式把缓存数据存入内存或redis中
	 */
	public void getDataCacheMap() {
		ResPool resPool = PoolOperate.getCurrVerResPool();
		
		DtaInfo dtaInfo = DtaInfo.getInstance();
		// The id is requested while the DtaInfo still carries its previous name, and only
		// afterwards is the name switched to DATATASK; every cache in the loop reuses this one id
		// for its expressions and input SDO.
		String epId = DataPoolManager.requestEpId(2, dtaInfo.getDtaName());
		dtaInfo.setTpId(epId);
		dtaInfo.setDtaName("DATATASK");
		dtaInfo.setLogpath(null);//日志路径
		dtaInfo.setParVersion(RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getCurParNewVer());
		dtaInfo.setDepVersion(RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getCurResNewVer());
		
		for(String key:resPool.getDataCacheHashMap().keySet())
		{	
			DataCache dc = resPool.getDataCacheHashMap().get(key);
			if(dc.getUpdateTask().isCancel())
			{			
				TrcLog.log("DataCache.log", key + "缓存已经停用，略过");				
				continue;
			}
			IBaseDos baseDos = dsRoute.getBaseDos(dc.getDsAlias());
			//建立交易上下文
			if(!StringTool.isNullOrEmpty(dc.getInitExpr()))
			{
				// The calc runs even when no init expression is configured, with null passed, so
				// each cache gets the same context step on epId before its input SDO is read.
				Expr.calc(dc.getInitExpr(), epId,0);
			}else
			{
				Expr.calc(null, epId,0);
			}
			//查询缓存数据		
			Sql sql = (Sql)PoolOperate.getResData(PoolOperate.SQL, dc.getSqlName());
			// Keeps the Sql under the cache key, replacing the one from the previous load.
			DataCacheManager.getInstance().getSqlHashMap().put(key, sql);
			CompSDO inSdo = null;
			// inSdo stays null when the SQL declares no input parameter.
			if(!StringTool.isNullOrEmpty(sql.getInParm()))
			{
				inSdo = EPOper.getCompSDO(epId, sql.getInParm());
			}			
			String outSdo = sql.getOutParm();
			CompSDO[] comSdos = baseDos.selectList(dc.getSqlName(), inSdo, outSdo, 1, 1);
			DataCachePool dcp = new DataCachePool();
			if(!dc.getUpdateTask().isClusterQueue())//非集群版
            {
				ConcurrentMap<String,CompSDO> map = new ConcurrentHashMap<String,CompSDO>();			
				for(int i=0;i<comSdos.length;i++)
				{
					// Builds the row key by joining the key item values with "|" between items, so
					// values "001" and "CNY" give "001|CNY". Rows with the same key overwrite each
					// other, and an empty key item list makes every row share the key "".
					String item = new String();
					for(int j=0;j<dc.getKeyItemTab().size();j++)
					{
						if(j<dc.getKeyItemTab().size()-1)
						{
							item = item+comSdos[i].getFieldSDO(dc.getKeyItemTab().get(j).getItemName()).toString()+"|";
						}else
						{
							item = item+comSdos[i].getFieldSDO(dc.getKeyItemTab().get(j).getItemName()).toString();
						}					
					}
					map.put(item, comSdos[i]);
				}
				Date time=new Date();
				SimpleDateFormat sdfa = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
				String date=sdfa.format(time);
				dcp.setDataCacheHashMap(map);
				dcp.setTime(date);
				// The check passes when checking is off, when no error expression is set, or when
				// the expression yields true. Each pass stamps the runtime's last date and time
				// and adds one to its finish count. A false result empties the row map and clears
				// the flag.
				if(dc.getUpdateTask().isTaskChkRet())
				{
				     if(!StringTool.isNullOrEmpty(dc.getUpdateTask().getTaskErrExpr()))
				     {
				    	 if((Boolean)Expr.calc(dc.getUpdateTask().getTaskErrExpr(), epId,0))
						 {
				    		 dcp.setChk(true);//加载缓存验证和校验通过
				    		 TaskRuntime tr = DataCacheManager.getInstance().getDataTaskRunHashMap().get(key);
				    		 Date timeY=new Date();
				    		 SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd");
				 			 String dateY=sdf.format(timeY);
				    		 tr.setLastDate(dateY);//最近执行日期
				    		 SimpleDateFormat sdfm = new SimpleDateFormat ("HH:mm:ss");
				    		 String dateH=sdfm.format(timeY);
				    		 tr.setLastTime(dateH);//最近执行时间
				    		 AtomicInteger ac = tr.getFinishCount();
				    		 ac.set(ac.get() + 1);
				    		 tr.setFinishCount(ac);
						 }else
						 {
							 dcp.getDataCacheHashMap().clear();
							 dcp.setChk(false);//加载缓存校验未通过
						 }
				     }else
			    	 {
			    		 dcp.setChk(true);//加载缓存校验通过	
			    		 TaskRuntime tr = DataCacheManager.getInstance().getDataTaskRunHashMap().get(key);
			    		 Date timeY=new Date();
			    		 SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd");
			 			 String dateY=sdf.format(timeY);
			    		 tr.setLastDate(dateY);//最近执行日期
			    		 SimpleDateFormat sdfm = new SimpleDateFormat ("HH:mm:ss");
			    		 String dateH=sdfm.format(timeY);
			    		 tr.setLastTime(dateH);//最近执行时间
			    		 AtomicInteger ac = tr.getFinishCount();
			    		 ac.set(ac.get() + 1);
			    		 tr.setFinishCount(ac);
			    	 }
				}else
				{
					dcp.setChk(true);//加载缓存校验通过	
					TaskRuntime tr = DataCacheManager.getInstance().getDataTaskRunHashMap().get(key);
					Date timeY=new Date();
					SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd");
				    String dateY=sdf.format(timeY);
					tr.setLastDate(dateY);//最近执行日期
					SimpleDateFormat sdfm = new SimpleDateFormat ("HH:mm:ss");
					String dateH=sdfm.format(timeY);
					tr.setLastTime(dateH);//最近执行时间
					AtomicInteger ac = tr.getFinishCount();
					ac.set(ac.get() + 1);
					tr.setFinishCount(ac);
				}
				// The entry is replaced even when the check failed, so a failed load publishes an
				// empty map.
				DataCacheManager.getInstance().getDataCachePool().put(key, dcp);
   	        }else//集群版
   	        {
   	        	// Cluster mode needs clusterDB in the DATATASK parameters; it names the Spring
   	        	// bean of the Redis client, and a missing value throws and stops the remaining
   	        	// caches.
   	        	DtaParm param =PoolOperate.getParmPool().getEsadmin().getDtaParm("DATATASK");
   	        	String clusterDB = param.getClusterDB();
   	        	String taskName = dc.getUpdateTask().getName();
   	        	if(StringTool.isNullOrEmpty(clusterDB))
				{
					throw new BaseException("14109",new Object[] {taskName});
				}
   	        	RedisClientTemplate redis = (RedisClientTemplate)SpringUtil.getBean(clusterDB);
   	        	
   	        	String version = redis.hget("DATA_CACHE_TASK_VERSION",taskName);
   	        	// Flips between two data keys: a stored "B" (compared case-insensitively), or no
   	        	// version at all, gives "A", and anything else gives "B". The new rows go to the
   	        	// key that is not currently published.
   	        	if (StringTool.isNullOrEmpty(version) || version.equalsIgnoreCase("B"))
   	        	{
   	        		version = "A";
   	        	}
   	        	else
   	        	{
   	        		version = "B";
   	        	}
   	        	String keyRedis="DATA_CACHE_TASK_DATA-"+taskName+"-"+version;   	        	
   	        	Date time=new Date();
   	        	SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
   	        	String date=sdf.format(time);
   	        	boolean isExprErr = false;
   	        	if(dc.getUpdateTask().isTaskChkRet())
				{
				     if(!StringTool.isNullOrEmpty(dc.getUpdateTask().getTaskErrExpr()))
				     {
				    	 if(!(Boolean)Expr.calc(dc.getUpdateTask().getTaskErrExpr(), epId,0))
						 {
							 isExprErr = true;
						 }
				     }
				}
   	        	// In cluster mode a failed error expression logs, clears the check flag and skips
   	        	// the write, so the published version stays the previous one.
   	        	dcp.setChk(!isExprErr);
   	        	if(isExprErr)
   	        	{
   	        		TrcLog.log("DataTimeLog", date);
       	        	TrcLog.log(trcLogName, "begin service code is [" + taskName
    					+ "] ala name [" + taskName + "],"
    					+ "执行失败判断表达式结果[失败]！");   
   	        	}
   	        	else
   	        	{
   	        	try{
   	        		// The target key still holds rows from two loads ago, so its old fields are
   	        		// deleted before the new rows are written.
   	        		Set<String> oldSet = redis.hkeys(keyRedis);
   	        		if(null != oldSet && oldSet.size() != 0){
   	   	        		for (String fieldKey : oldSet)
   	   	        		{
   	   	        			redis.hdel(keyRedis, fieldKey);
   	   	        		}
   	   	        	}  		   	        		
   	        		for(int i=0;i<comSdos.length;i++)
   	        		{
   	        			String fieldKey = new String();   	        			
   	        			String jsonValue = comSdos[i].toJSON();   	        			   	        			
   	        			for(int j=0;j<dc.getKeyItemTab().size();j++)
   	        			{
   	        				if(j<dc.getKeyItemTab().size()-1)
   	        				{
   	        					fieldKey = fieldKey + comSdos[i].getFieldSDO(dc.getKeyItemTab().get(
							              j).getItemName()).toString() + "|";
						}else
   	        				{
   	        					fieldKey = fieldKey + comSdos[i].getFieldSDO(dc.getKeyItemTab().get(
							             j).getItemName()).toString();
						}
   	        		}   	        		   
   	        			// Uses the same field key format as the in-memory map, with the row's JSON
   	        			// as the value.
   	        			redis.hset(keyRedis,fieldKey,jsonValue);   	        			   	        			
   	        		}   	        		
   	        	}catch(Exception e)
   	        	{
   	        		// Any Redis failure surfaces as error 14110 before the version switch, so the
   	        		// published version stays on the previous data and the remaining caches are
   	        		// not loaded.
   	        		throw new BaseException("14110",new Object[] {e.getMessage()});
   	        	}
   	        	// The version is switched only after every row is written, so readers change over
   	        	// to the new key in one step.
   	        	redis.hset("DATA_CACHE_TASK_VERSION", taskName, version);
   	        	}
   	        // 写入TIME日志
   	        	
   	        	TrcLog.log("DataTimeLog", date);
	 			// Written whether or not the error expression failed.
	 			TrcLog.log(trcLogName, "begin service code is [" + taskName
	 					+ "] ala name [" + taskName + "]");
   	        }
			// Cluster mode reaches this point with the check flag cleared only when the error
			// expression failed.
			if(dcp.isChk())
			{
				TrcLog.log("DataCache.log", key + "缓存执行成功");	
			}else
			{
				TrcLog.log("DataCache.log", key + "缓存执行失败");	
			}
			
			
		}
	}
	
	/**
	 * 把运行池中缓存执行加入运行中，用于动态管理
	 */
	public void putMap()
	{
		ResPool resPool = PoolOperate.getCurrVerResPool();
		for(String key:resPool.getDataCacheHashMap().keySet())
		{
			
			DataCache dc = resPool.getDataCacheHashMap().get(key);
			TaskRuntime tr = new TaskRuntime();
			tr.setName(key);
			// Replaces any existing runtime entry with a new TaskRuntime named after the cache
			// key, and registers the cache's update task under the same key.
			DataCacheManager.getInstance().getDataTaskRunHashMap().put(key, tr);
			DataCacheManager.getInstance().getDataTaskHashMap().put(key, dc.getUpdateTask());
		
		}
		
	}
    /**
     * Gives the trace log name "DataCacheGetCom.log", used by both cluster-mode log calls.
     */
    private static String trcLogName = DataCacheGetCom.class.getSimpleName()+ ".log";
}
