/*
 * Reports and loads data sources for an admin front end. getDblist takes the database list from
 * the current parameter pool and fills in each entry's URL and connection counts from Spring
 * beans. Entries whose type is not "Redis" use a BasicDataSource, and Redis entries use three
 * beans named after the database. The two query actions put that list into retMap, and
 * datasourceApply loads one Spring bean file for a single data source. Each action returns
 * "success", and the real outcome is carried in retMap's status.
 */
package com.seltaza.starring.action;

import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.spring.LoadSpringFile;
import com.seltaza.starring.struct.admin.DataBase;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.util.SpringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.dbcp.BasicDataSource;

import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedisPool;

public class DataresOperAction extends BaseAction {

	private static final long serialVersionUID = 1L;


	/**
	 * Each action replaces this with the value from result, and getRetMap exposes it to the
	 * caller.
	 */
	protected Map<String, Object> retMap = new HashMap<String, Object>();

	private String machineName;

	private List<BasicDataSource> datasourceList = new ArrayList<BasicDataSource>();


	/**
	 * Same query as datasourceManage. The machine name is only used in the message.
	 */
	public String queryDataResInfo() {
		machineName = (String) getParameter("machineName");
		List<DataBase> dbList = new ArrayList<DataBase>();

		dbList = getDblist(machineName);
		retMap = result("success", "查询机器[" + machineName + "]下数据源成功", dbList, retMap);

		return "success";

	}

	public String datasourceManage() {
		machineName = (String) getParameter("machineName");
		List<DataBase> dbList = new ArrayList<DataBase>();
		dbList = getDblist(machineName);


		retMap = result("success", "查询机器[" + machineName + "]下数据源成功", dbList, retMap);

		return "success";
	}

	/**
	 * 加载机器下某一个数据源
	 *
	 * @return
	 */
	public String datasourceApply() {
		machineName = (String) getParameter("machineName");
		String dbName = (String) getParameter("dbName");
		// 数据源名不得含路径成分
		if (dbName != null && (dbName.contains("/") || dbName.contains("\\") || dbName.contains(".."))) {
			retMap = result("error", "设置应用数据源[" + dbName + "]失败", "", retMap);
			// The rejection still returns "success"; the error is carried in retMap's status.
			return "success";
		}
		LoadSpringFile loadSpring = (LoadSpringFile) SpringUtil.getBean("loadSpring");
		// The bean file is expected under etc/DataSourceBean, named after the data source.
		String filePath = SysDef.WORK_DIR + "/etc/DataSourceBean/" + dbName + ".xml";
		// 加载数据源
		loadSpring.loadSpringFile(filePath);
		// Success is reported as soon as loadSpringFile returns; any exception it throws leaves
		// this method instead.
		retMap = result("success", "设置应用数据源[" + dbName + "]成功", "", retMap);
		return "success";
	}

	public Map<String, Object> getRetMap() {
		return retMap;
	}

	/**
	* @Description: 在当前参数池下，通过ESAdmin类取得Redis或数据源的信息
	* 连接信息：URL、最大/最小连接数、当前活动连接数
	* @param machineName
	* @return List<DataBase>
	 */
	public List<DataBase> getDblist(String machineName) {
		List<DataBase> dbList = new ArrayList<DataBase>();
		ESAdmin esadmin = PoolOperate.getCurrVerParmPool().getEsadmin();

		// The empty map is replaced at once by the ESAdmin map, so the DataBase objects in that
		// map are changed in place before being added to the list.
		Map<String, DataBase> dataBaseMap = new ConcurrentHashMap<String, DataBase>();
		dataBaseMap = esadmin.getDataBaseList();

		for (Map.Entry<String, DataBase> entry : dataBaseMap.entrySet()) {

			DataBase database = entry.getValue();

			// The name is the Spring bean name for a data source, or the prefix for Redis beans:
			// "cache" gives "cacheJedisPoolConfig", "cacheJedisShardInfo" and
			// "cacheShardedJedisPool". Any type other than exactly "Redis" is cast to
			// BasicDataSource.
			String dbName = database.getName();
			// 如果是数据源
			if (!database.getDbType().equals("Redis")) {
				// 从Spring容器中得到数据源
				BasicDataSource dataSource = (BasicDataSource) SpringUtil.getBean(dbName);
				// 得到jdbc
				database.setUrl(dataSource.getUrl());
				database.setMaxActive(dataSource.getMaxActive());
				// The minimum field gets the pool's max idle count, here and in the Redis branch
				// at 759.
				database.setMinActive(dataSource.getMaxIdle());
				database.setCurrentNumActive(dataSource.getNumActive());
			} else {
				// 得到JedisPoolConfig 最大最小连接数等属性
				JedisPoolConfig poolconf = (JedisPoolConfig) SpringUtil.getBean(dbName + "JedisPoolConfig");
				database.setMaxActive(poolconf.getMaxTotal());
				database.setMinActive(poolconf.getMaxIdle());

				// 得到当前节点和端口，将两个合并为URL信息
				JedisShardInfo sharedinfo = (JedisShardInfo) SpringUtil.getBean(dbName + "JedisShardInfo");
				// The URL becomes host and port joined by a colon, for example "host:6379".
				database.setUrl(sharedinfo.getHost() + ":" + sharedinfo.getPort());
				// 得到当前活动连接数
				ShardedJedisPool jedispool = (ShardedJedisPool) SpringUtil.getBean(dbName + "ShardedJedisPool");
				database.setCurrentNumActive(jedispool.getNumActive());

			}
			dbList.add(database);
		}
		// The list follows the map's iteration order and holds one entry per configured database.
		return dbList;
	}

}
