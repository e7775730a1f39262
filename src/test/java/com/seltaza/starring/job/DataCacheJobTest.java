/*
 * Tests the data cache against an H2 database and, when one is installed, a local redis-server.
 * setUp registers one resource version and one parameter version in the shared PoolManager and
 * RuntimePool singletons, defines the RATES cache keyed by CUR and opens the Spring context that
 * supplies cacheDb. Before every test, fillTable rebuilds the RATE table with USD=7 and EUR=8.
 * Tests share static pool, cache and engine state, so any test that alters the cache, the data
 * domain or the cluster settings puts them back in a finally block. The redis process and its
 * client are created lazily by the first cluster test and stopped in tearDown.
 */
package com.seltaza.starring.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.alibaba.fastjson.JSON;
import com.seltaza.starring.data.assign.DataAssignImpl;
import com.seltaza.starring.data.data.DataCacheGetCom;
import com.seltaza.starring.data.data.DataCacheInter;
import com.seltaza.starring.data.data.DataCacheManager;
import com.seltaza.starring.data.data.DataCachePool;
import com.seltaza.starring.data.ibatis.Ibatis3SessionFactory;
import com.seltaza.starring.data.redis.RedisClientTemplate;
import com.seltaza.starring.data.redis.RedisDataSourceImpl;
import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.xml.DataDictXML;
import com.seltaza.starring.respool.xml.DataElementXML;
import com.seltaza.starring.struct.admin.DBDomain;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.comm.NodeSyncInfo;
import com.seltaza.starring.struct.admin.LogParam;
import com.seltaza.starring.struct.data.Sql;
import com.seltaza.starring.struct.datacache.DataCache;
import com.seltaza.starring.struct.datacache.KeyItem;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.struct.task.Task;
import com.seltaza.starring.struct.task.Time;
import com.seltaza.starring.util.SpringUtil;

import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedisPool;

/**
 * 数据缓存任务（数据库为 test 范围的 H2 内存库，不在 classpath 上时跳过）：启动时 DataCacheGetCom 按缓存定义的 SQL 从数据库取行，按主键项放入缓存池；
 * 之后 DataCacheJobEngine 按更新任务的时间表由 Quartz 触发，经 DataCacheEngine 以 DataCacheJoFactory 的执行器重新取数，
 * 整体替换缓存池中的快照，DataCacheInter 按主键读出。
 */
public class DataCacheJobTest {

	/**
	 * One key for both the resource pool and the parameter pool; setUp also makes it the current
	 * version of each.
	 */
	private static final String VER = "DATACACHE_TEST";

	private static ClassPathXmlApplicationContext ctx;

	/**
	 * Shared RATES definition; tests change its update-task time table and data-source alias, and
	 * those changes persist across tests unless reset.
	 */
	private static DataCache cache;

	@BeforeClass
	public static void setUp() throws Exception {
		try {
			Class.forName("org.h2.Driver");
		} catch (ClassNotFoundException e) {
			// An assumption that fails in @BeforeClass skips the whole class instead of failing
			// it; since ctx is still null then, tearDown's null check skips the cleanup.
			Assume.assumeTrue("H2 (test scope) not on the classpath", false);
		}
		ResPool pool = new ResPool();
		DataDictXML dict = new DataDictXML(resource("DataDict.xml"), "", pool);
		dict.init();
		dict.LoadDataToResPool();
		DataElementXML elem = new DataElementXML(resource("DataElement.xml"), "", pool);
		elem.init();
		elem.LoadDataToResPool();
		// The Sql entry holds only the id selectRate and the output name RATE; no statement text
		// is set here.
		Sql sql = new Sql();
		sql.setId("selectRate");
		sql.setOutParm("RATE");
		pool.getSqlHashMap().put("selectRate", sql);
		cache = new DataCache();
		cache.setName("RATES");
		cache.setSqlName("selectRate");
		// CUR is the only key item, so a row is cached under "CUR:<value>"; for example, the row
		// USD,7 is found under CUR:USD in the assertions.
		KeyItem key = new KeyItem();
		key.setItemName("CUR");
		cache.setKeyItemTab(new ArrayList<KeyItem>(Arrays.asList(key)));
		// An empty update task; the first test later gives it a time table so that it is
		// scheduled.
		cache.setUpdateTask(new Task());
		pool.getDataCacheHashMap().put("RATES", cache);
		PoolManager.getInstance().getResPoolMap().put(VER, pool);
		PoolManager.getInstance().setCurrResVersion(VER);

		// 参数：DATATASK 在本机 M1 上 1~2 个实例，数据域 D1 只有数据源 cacheDb
		ESAdmin admin = new ESAdmin();
		admin.setLogParam(new LogParam());
		admin.setMaster("M1");
		DtaParm dataTask = new DtaParm();
		dataTask.setDbDomain("D1");
		DtaMch mch = new DtaMch();
		// One instance to start and at most two; the failure test queues exactly MaxInst failing
		// refreshes.
		mch.setInstNum(1);
		mch.setMaxInst(2);
		dataTask.getDtaMchMap().put("M1", mch);
		admin.getDtaParmMap().put("DATATASK", dataTask);
		DBDomain domain = new DBDomain();
		domain.setName("D1");
		domain.setDataSoucreList(new ArrayList<String>(Arrays.asList("cacheDb")));
		admin.getDbDomainMap().put("D1", domain);
		ParmPool parm = new ParmPool();
		parm.setEsadmin(admin);
		PoolManager.getInstance().getParmPoolMap().put(VER, parm);
		PoolManager.getInstance().setCurrParmVersion(VER);
		// The local machine name M1 matches both the master name and the DtaMch key under
		// DATATASK.
		LocalInfo local = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
		local.setLocMchName("M1");
		local.setCurResNewVer(VER);
		local.setCurParNewVer(VER);
		RuntimePool.getInstance().getPlatAllInfo().getNodeInfoMap().put("M1", new NodeSyncInfo());
		DtaInfo.getInstance().setParVersion(VER);
		DtaInfo.getInstance().setDepVersion(VER);

		// The context is built only after the pools are registered, and the mapper is registered
		// under cacheDb only after SpringUtil holds that context.
		ctx = new ClassPathXmlApplicationContext("datacache/beans.xml");
		SpringUtil.setContext(ctx);
		Ibatis3SessionFactory.loadMapperFile("cacheDb", "datacache/RateMapper.xml");
	}

	@Before
	public void fillTable() throws Exception {
		// Drop and recreate so that every test starts with exactly the rows USD/7/us and EUR/8/eu,
		// whatever an earlier test updated, deleted or inserted.
		sql("DROP TABLE IF EXISTS RATE", "CREATE TABLE RATE (CUR VARCHAR(3) PRIMARY KEY, RATE INT, NOTE VARCHAR(32))",
				"INSERT INTO RATE VALUES ('USD', 7, 'us')", "INSERT INTO RATE VALUES ('EUR', 8, 'eu')");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// A null ctx means setUp stopped before the context existed, so there is no table or
		// context to clean up.
		if (ctx != null) {
			sql("DROP TABLE IF EXISTS RATE");
			ctx.close();
		}
		if (redisServer != null) {
			// waitFor after destroy ensures the redis process has exited before the class
			// finishes.
			redisServer.destroy();
			redisServer.waitFor();
		}
	}

	private static Process redisServer;

	private static RedisClientTemplate redis;

	/** 集群库 bean cache：只起一次的 redis-server */
	private static RedisClientTemplate clusterDb() throws Exception {
		// Built once per class. Spring's registerSingleton rejects a second bean with the same
		// name, and "cache" is the name that the cluster tests set as DATATASK's ClusterDB.
		if (redis == null) {
			RedisDataSourceImpl source = new RedisDataSourceImpl();
			source.setShardedJedisPool(new ShardedJedisPool(new JedisPoolConfig(),
					Arrays.asList(new JedisShardInfo("127.0.0.1", startRedis()))));
			redis = new RedisClientTemplate();
			redis.setRedisDataSource(source);
			ctx.getBeanFactory().registerSingleton("cache", redis);
		}
		return redis;
	}

	/** 登记一个集群（redis）数据缓存，更新任务取自返回值 */
	private static Task clusterCache(String name) {
		// Uses the same SQL and the same key-item list as RATES, with a cluster-queue update task;
		// callers remove the name from the resource pool in finally.
		DataCache cluster = new DataCache();
		cluster.setName(name);
		cluster.setSqlName("selectRate");
		cluster.setKeyItemTab(cache.getKeyItemTab());
		Task update = new Task();
		update.setClusterQueue(true);
		cluster.setUpdateTask(update);
		PoolManager.getInstance().getResPoolMap().get(VER).getDataCacheHashMap().put(name, cluster);
		// The returned task is not the update task: it names the cache through taskLogic and is
		// used only to build the JobInfo.
		Task task = new Task();
		task.setTaskLogic(name);
		task.setClusterQueue(true);
		return task;
	}

	private static JobInfo job(Task task) {
		JobInfo job = new JobInfo();
		// The job name is the task name with the suffix _0.
		job.setJobName(task.getName() + "_0");
		job.setTaskInfo(task);
		return job;
	}

	/** 在 127.0.0.1 的空闲端口启动 redis-server（不落盘），未安装时跳过 */
	private static int startRedis() throws Exception {
		String exe = null;
		// Every PATH entry is checked, and a later match overwrites an earlier one, so the last
		// directory that holds an executable redis-server wins.
		for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
			if (new File(dir, "redis-server").canExecute()) {
				exe = new File(dir, "redis-server").getPath();
			}
		}
		Assume.assumeTrue("redis-server not installed", exe != null);
		int port;
		// Binding port 0 lets the OS choose a free port; the socket is closed before redis-server
		// is given that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// An empty --save and --appendonly no stop redis from writing snapshots or an append log;
		// its output is discarded.
		redisServer = new ProcessBuilder(exe, "--port", String.valueOf(port), "--bind", "127.0.0.1", "--save", "",
				"--appendonly", "no").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Polls up to 100 times at 50 ms, about 5 s, until a TCP connection succeeds; the probe
		// socket is closed right away.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return port;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		throw new IllegalStateException("redis-server did not start on port " + port);
	}

	private static String resource(String name) throws Exception {
		// getResource returns null for a missing file, which makes the toURI call throw.
		return new File(DataCacheJobTest.class.getResource("/datacache/" + name).toURI()).getPath();
	}

	private static void sql(String... statements) throws Exception {
		// Each call takes a new connection from the cacheDb bean and runs the statements in order
		// on one Statement.
		try (Connection conn = ctx.getBean("cacheDb", DataSource.class).getConnection();
				Statement st = conn.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}

	/** 缓存键为主键项的 FieldSDO 文本（项名:值）。启动加载后，定时的数据缓存任务重新取数：新快照整体替换旧快照，删掉的行随之消失 */
	@Test
	public void startupLoadThenJobReloadsSnapshot() throws Exception {
		// Every test runs putMap and then getDataCacheMap as the startup load before it touches
		// the cache.
		DataCacheGetCom com = (DataCacheGetCom) SpringUtil.getBean("dataCacheGetCom");
		com.putMap();
		com.getDataCacheMap();
		DataCacheInter reader = new DataCacheInter();
		DataCachePool first = reader.getMap("RATES");
		assertEquals(new TreeSet<String>(Arrays.asList("CUR:EUR", "CUR:USD")), new TreeSet<String>(first.getDataCacheHashMap().keySet()));
		assertEquals("RATE:7", reader.getMap("RATES", "CUR:USD").getFieldSDO("RATE").toString());
		// The startup load counts as one finished run for RATES.
		assertEquals(1, DataCacheManager.getInstance().getDataTaskRunHashMap().get("RATES").getFinishCount().get());

		// USD goes from 7 to 9, EUR is removed and JPY is added; a merge would keep EUR, so the
		// key set {JPY, USD} shows the snapshot was replaced.
		sql("UPDATE RATE SET RATE = 9 WHERE CUR = 'USD'", "DELETE FROM RATE WHERE CUR = 'EUR'",
				"INSERT INTO RATE VALUES ('JPY', 5, 'jp')");
		// 定时刷新：每秒触发的 Quartz 作业（StandardJob）把任务交给数据缓存引擎
		Time time = new Time();
		// A whole-day window with a cron expression that fires every second, so a refresh fires
		// within about a second of start at any time of day.
		time.setTaskBeginTime("00:00:00");
		time.setTaskEndTime("23:59:59");
		time.setTrrigerTab(new ArrayList<String>(Arrays.asList("* * * * * ?")));
		cache.getUpdateTask().setTimeTab(new ArrayList<Time>(Arrays.asList(time)));
		// The engine needs its executor factory before the job engine starts handing it work.
		DataCacheEngine.getInstance().setFactory(new DataCacheJoFactory());
		DataCacheJobEngine jobs = DataCacheJobEngine.getInstance();
		jobs.loadConfig();
		jobs.start();
		try {
			// Compares by reference: the reload installs a new pool object. The wait gives up
			// after about 5 s.
			for (int i = 0; i < 100 && reader.getMap("RATES") == first; i++) {
				Thread.sleep(50);
			}
		} finally {
			// Stopped in finally so that the per-second trigger does not go on refreshing during
			// later tests.
			jobs.stop();
		}
		DataCachePool second = reader.getMap("RATES");
		assertNotSame(first, second);
		assertTrue(second.isChk());
		assertEquals(new TreeSet<String>(Arrays.asList("CUR:JPY", "CUR:USD")), new TreeSet<String>(second.getDataCacheHashMap().keySet()));
		assertEquals("RATE:9", reader.getMap("RATES", "CUR:USD").getFieldSDO("RATE").toString());
		// A key missing from the new snapshot reads as null and does not throw.
		assertNull(reader.getMap("RATES", "CUR:EUR"));
	}

	/** 控制台手工刷新（DataCacheInter.update，线程上没有交易上下文）按缓存自己的数据域重新取数，整体替换快照 */
	@Test
	public void manualReloadReplacesTheSnapshot() throws Exception {
		DataCacheGetCom com = (DataCacheGetCom) SpringUtil.getBean("dataCacheGetCom");
		com.putMap();
		com.getDataCacheMap();
		// The update comes after the startup load, so the value 4 can only come from the manual
		// reload.
		sql("UPDATE RATE SET RATE = 4 WHERE CUR = 'USD'");
		ESAdmin admin = PoolManager.getInstance().getParmPoolMap().get(VER).getEsadmin();
		// The cache's own domain D1 has cacheDb, while the admin-wide domain OTHER is not in the
		// domain map; the reload succeeds only if it uses D1.
		cache.setDsAlias("D1");
		admin.setDbDomain("OTHER");
		try {
			DataCacheInter reader = new DataCacheInter();
			assertTrue(reader.update("RATES"));
			assertEquals("RATE:4", reader.getMap("RATES", "CUR:USD").getFieldSDO("RATE").toString());
		} finally {
			// The cache and the admin are shared static state, so both are reset even when an
			// assertion fails.
			cache.setDsAlias(null);
			admin.setDbDomain(null);
		}
	}

	/** 手工刷新（DataCacheInter.update）与定时任务的每次取数都归还其申请的数据池，反复刷新不积累数据池 */
	@Test
	public void reloadsGiveBackTheirDataPool() throws Exception {
		DataCacheGetCom com = (DataCacheGetCom) SpringUtil.getBean("dataCacheGetCom");
		com.putMap();
		com.getDataCacheMap();
		// Reads the private static poolList by reflection; get(null) works only because the field
		// is static.
		Field field = DataPoolManager.class.getDeclaredField("poolList");
		field.setAccessible(true);
		Map<?, ?> pools = (Map<?, ?>) field.get(null);
		int before = pools.size();
		assertTrue(new DataCacheInter().update("RATES"));
		assertEquals(before, pools.size());
		Task task = new Task();
		task.setTaskLogic("RATES");
		// Calls doJob directly on the factory's executor, with no engine thread, so the size check
		// runs after the run has fully returned.
		new DataCacheJoFactory().getInstance(job(task)).doJob();
		assertEquals(before, pools.size());
	}

	/** 缓存行的 PO：私有属性，经公有 get 方法读出 */
	public static class RatePo {
		/**
		 * Upper-case field names make the getters getCUR, getRATE and getNOTE match the SDO item
		 * names; NOTE stays null.
		 */
		private String CUR = "USD";
		private int RATE = 7;
		private String NOTE;

		public String getCUR() {
			return CUR;
		}

		public int getRATE() {
			return RATE;
		}

		public String getNOTE() {
			return NOTE;
		}
	}

	/** 数据集装配（缓存库的 Dos 所用）：普通 PO 经 get 方法赋给 SDO，值为空的项不赋 */
	@Test
	public void poWithPrivateFieldsIsCopiedThroughItsGetters() throws Exception {
		CompSDO sdo = new CompSDO("RATE");
		new DataAssignImpl().poToSdo(new RatePo(), sdo);
		assertEquals("USD", sdo.getValue("CUR"));
		// Checked through Number, so the test does not depend on the exact boxed type that is
		// stored.
		assertEquals(7, ((Number) sdo.getValue("RATE")).intValue());
		// NOTE is null in the PO, so it is not assigned and reads back as null.
		assertNull(sdo.getValue("NOTE"));
	}

	/** 取数出错(表不在)的刷新也结束任务、让出引擎线程：失败 MaxInst(2) 次后表放回，下一次刷新取到新行 */
	@Test
	public void failedRefreshesEndTheirJobsSoTheNextOneLoadsNewRows() throws Exception {
		DataCacheGetCom com = (DataCacheGetCom) SpringUtil.getBean("dataCacheGetCom");
		com.putMap();
		com.getDataCacheMap();
		Task task = new Task();
		task.setTaskLogic("RATES");
		DataCacheEngine engine = DataCacheEngine.getInstance();
		engine.setFactory(new DataCacheJoFactory());
		// refresh comes before start, as in the engine test; 500 ms is the smallest cycle start
		// accepts.
		engine.refresh();
		engine.start(500);
		try {
			// With the table renamed, the selectRate query fails on each refresh.
			sql("ALTER TABLE RATE RENAME TO RATE_AWAY");
			// Two failing jobs fill the two instances that MaxInst allows for DATATASK.
			engine.putOne(job(task));
			engine.putOne(job(task));
			// Waits up to about 5 s for the running count to drop to 0, meaning both failed jobs
			// have ended.
			AtomicInteger running = DataCacheManager.getInstance().getDataTaskRunHashMap().get("RATES").getRunningCount();
			for (int i = 0; i < 100 && running.get() != 0; i++) {
				Thread.sleep(50);
			}
			// The table is restored and USD is set to 6, so a later successful refresh is visible.
			sql("ALTER TABLE RATE_AWAY RENAME TO RATE", "UPDATE RATE SET RATE = 6 WHERE CUR = 'USD'");
			engine.putOne(job(task));
			DataCacheInter reader = new DataCacheInter();
			// The CUR:USD entry from the startup load is still present, so the lookup in the loop
			// does not return null.
			for (int i = 0; i < 100 && !"RATE:6".equals(reader.getMap("RATES", "CUR:USD").getFieldSDO("RATE").toString()); i++) {
				Thread.sleep(50);
			}
			assertEquals("RATE:6", reader.getMap("RATES", "CUR:USD").getFieldSDO("RATE").toString());
		} finally {
			engine.stop();
		}
	}

	/**
	 * 集群缓存：未配置集群库报 14109；配置后每次取数写入当前版本之外的另一份 hash（A/B 交替），
	 * 写完才切换版本指针，DataCacheInter 按指针从 redis 读出。
	 */
	@Test
	public void clusterJobWritesOtherSlotThenSwitchesVersion() throws Exception {
		// The first doJob runs before clusterDb, while DATATASK has no ClusterDB yet.
		JobInfo job = job(clusterCache("RATESC"));
		DtaParm dataTask = PoolManager.getInstance().getParmPoolMap().get(VER).getEsadmin().getDtaParm("DATATASK");
		DataCacheJoFactory factory = new DataCacheJoFactory();
		try {
			try {
				factory.getInstance(job).doJob();
				fail("cluster cache without cluster database");
			} catch (BaseException e) {
				assertEquals("14109", e.getErrorCode());
			}

			// Registers the "cache" bean that the ClusterDB setting on the next line refers to.
			RedisClientTemplate redis = clusterDb();
			dataTask.setClusterDB("cache");
			DataCacheInter reader = new DataCacheInter();
			factory.getInstance(job).doJob();
			// After the first write the version pointer is A; the reader follows it to that slot.
			assertEquals("A", redis.hget("DATA_CACHE_TASK_VERSION", "RATESC"));
			assertEquals("RATE:7", reader.getMap("RATESC", "CUR:USD").getFieldSDO("RATE").toString());

			// USD becomes 17; the second run writes slot B and moves the pointer to B.
			sql("UPDATE RATE SET RATE = RATE + 10 WHERE CUR = 'USD'");
			factory.getInstance(job).doJob();
			assertEquals("B", redis.hget("DATA_CACHE_TASK_VERSION", "RATESC"));
			// Both slots hold the same keys, CUR:EUR and CUR:USD, because each run writes a full
			// snapshot.
			assertEquals(redis.hkeys("DATA_CACHE_TASK_DATA-RATESC-A"), redis.hkeys("DATA_CACHE_TASK_DATA-RATESC-B"));
			assertEquals("RATE:17", reader.getMap("RATESC", "CUR:USD").getFieldSDO("RATE").toString());
		} finally {
			// Reset so that other tests see no cluster database and no RATESC cache.
			dataTask.setClusterDB(null);
			PoolManager.getInstance().getResPoolMap().get(VER).getDataCacheHashMap().remove("RATESC");
		}
	}

	/**
	 * 集群串行任务（非主控机）：引擎先以 hsetnx 取 redis 锁 DATA_CACHE_TASK_LOCK；锁被别的机器占用时放弃本次触发
	 * （非队列任务移出队列）并记状态 1；取得锁才执行，执行完删除锁。
	 */
	@Test
	public void clusterSerialJobRunsOnlyUnderRedisLock() throws Exception {
		Task task = clusterCache("RATESS");
		task.setSerial(true);
		Task update = PoolManager.getInstance().getResPoolMap().get(VER).getDataCacheHashMap().get("RATESS").getUpdateTask();
		// The update task is made non-queue and placed directly in the manager's task map, where
		// the engine looks it up.
		update.setIsQueue(false);
		DataCacheManager.getInstance().getDataTaskHashMap().put("RATESS", update);
		DtaParm dataTask = PoolManager.getInstance().getParmPoolMap().get(VER).getEsadmin().getDtaParm("DATATASK");
		RedisClientTemplate redis = clusterDb();
		dataTask.setClusterDB("cache");
		DataCacheEngine engine = DataCacheEngine.getInstance();
		engine.setFactory(new DataCacheJoFactory());
		engine.refresh();
		engine.start(500);
		try {
			// hsetnx writes only when the field is absent, so this puts a lock owned by machine M2
			// in place before the job is queued.
			redis.hsetnx("DATA_CACHE_TASK_LOCK", "RATESS", "{\"mchName\":\"M2\"}");
			engine.putOne(job(task));
			// Waits for status 1; the pointer check that follows shows the blocked run wrote no
			// data.
			for (int i = 0; i < 100 && !statuses(redis, "RATESS").contains("1"); i++) {
				Thread.sleep(50);
			}
			assertEquals(Arrays.asList("1"), statuses(redis, "RATESS"));
			assertNull(redis.hget("DATA_CACHE_TASK_VERSION", "RATESS"));

			// Removing the lock stands in for the other machine finishing.
			redis.hdel("DATA_CACHE_TASK_LOCK", "RATESS");
			engine.putOne(job(task));
			// Waits until the pointer is set, the lock is deleted and no job is running, so the
			// assertions do not race the engine thread.
			for (int i = 0; i < 100 && (redis.hget("DATA_CACHE_TASK_VERSION", "RATESS") == null
					|| redis.hget("DATA_CACHE_TASK_LOCK", "RATESS") != null || engine.getRunningNumber() != 0); i++) {
				Thread.sleep(50);
			}
			assertEquals("A", redis.hget("DATA_CACHE_TASK_VERSION", "RATESS"));
			assertNull(redis.hget("DATA_CACHE_TASK_LOCK", "RATESS"));
		} finally {
			engine.stop();
			dataTask.setClusterDB(null);
			PoolManager.getInstance().getResPoolMap().get(VER).getDataCacheHashMap().remove("RATESS");
		}
	}

	/** 本机 M1 记在 DATA_CACHE_TASK_INFO 中的任务状态（按记录时间排序） */
	private static List<String> statuses(RedisClientTemplate redis, String taskName) {
		List<String> list = new ArrayList<String>();
		// The TreeMap orders the hash fields by key; only fields that start with "<task>|M1|" are
		// kept, and the status is read from each JSON value.
		for (Map.Entry<String, String> e : new TreeMap<String, String>(redis.hgetAll("DATA_CACHE_TASK_INFO")).entrySet()) {
			if (e.getKey().startsWith(taskName + "|M1|")) {
				list.add(JSON.parseObject(e.getValue()).getString("status"));
			}
		}
		return list;
	}
}
