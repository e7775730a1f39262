/*
 * Puts one data cache, Branch, into a new resource pool, makes that pool current and registers its
 * run info through DataCacheGetCom.putMap. Each test then runs DataCacheAction. Whether Branch
 * counts as loaded depends only on whether DataCacheManager holds a Sql under its name.
 */
package com.seltaza.starring.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltaza.starring.data.data.DataCacheGetCom;
import com.seltaza.starring.data.data.DataCacheManager;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.data.Sql;
import com.seltaza.starring.struct.datacache.DataCache;
import com.seltaza.starring.struct.datacache.DataCacheInfo;
import com.seltaza.starring.struct.task.Task;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * 控制台数据缓存信息：当前业务池中的每个数据缓存，带上启动时登记的运行信息(DataCacheGetCom.putMap)
 * 与加载时登记的 SQL 表名；缓存尚未加载过(没有 SQL)时整个查询报错。
 */
public class DataCacheActionTest {

	private static final String VER = "DATACACHE_ACTION_TEST";

	@Before
	public void setUp() {
		Task task = new Task();
		// A task of cycle 2 with interval "5" is reported as "5分钟".
		task.setTaskCyc(2);
		task.setTaskInterval("5");
		DataCache dc = new DataCache();
		dc.setName("Branch");
		dc.setDsAlias("db1");
		dc.setSqlName("selBranch");
		dc.setUpdateTask(task);
		ResPool pool = new ResPool();
		pool.setResVersion(VER);
		pool.getDataCacheHashMap().put("Branch", dc);
		// The pool is stored under its own version and made current before putMap runs, so putMap
		// registers Branch.
		PoolManager.getInstance().getResPoolMap().put(VER, pool);
		PoolManager.getInstance().setCurrResVersion(VER);
		RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().setLocMchName("127.0.0.1");
		new DataCacheGetCom().putMap();
	}

	@SuppressWarnings("unchecked")
	private static List<DataCacheInfo> query(DataCacheAction action) throws Exception {
		assertEquals("success", action.execute());
		return (List<DataCacheInfo>) action.getRetMap().get(BaseAction.DATA);
	}

	@Test
	public void reportsLoadedCacheWithItsTaskAndTable() throws Exception {
		Sql sql = new Sql();
		sql.setTabName("T_BRANCH");
		// Registering a Sql under the cache name marks Branch as loaded and supplies the table
		// name shown.
		DataCacheManager.getInstance().getSqlHashMap().put("Branch", sql);
		DataCacheAction action = new DataCacheAction();
		List<DataCacheInfo> list = query(action);
		assertEquals("success", action.getRetMap().get(BaseAction.STATUS_2));
		DataCacheInfo info = list.get(0);
		assertEquals("Branch", info.getName());
		assertEquals("5分钟", info.getTime());
		assertEquals("T_BRANCH", info.getTabName());
		// A cache that has not finished any load reports "0", and getCencle is true.
		assertEquals("0", info.getFinishCount());
		assertTrue(info.getCencle());
	}

	@Test
	public void cacheNeverLoadedIsAnError() throws Exception {
		// With no Sql, the list is empty and the status is error, though execute still returned
		// success.
		DataCacheManager.getInstance().getSqlHashMap().remove("Branch");
		DataCacheAction action = new DataCacheAction();
		assertTrue(query(action).isEmpty());
		assertEquals("error", action.getRetMap().get(BaseAction.STATUS_2));
	}
}
