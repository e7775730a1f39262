package com.seltaza.starring.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.seltaza.starring.data.data.DataCacheGetCom;
import com.seltaza.starring.data.data.DataCacheInter;
import com.seltaza.starring.data.data.DataCacheManager;
import com.seltaza.starring.data.data.DataCachePool;
import com.seltaza.starring.data.ibatis.Ibatis3SessionFactory;
import com.seltaza.starring.data.redis.RedisClientTemplate;
import com.seltaza.starring.data.redis.RedisDataSourceImpl;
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
import com.seltaza.starring.struct.admin.LogParam;
import com.seltaza.starring.struct.data.Sql;
import com.seltaza.starring.struct.datacache.DataCache;
import com.seltaza.starring.struct.datacache.KeyItem;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.struct.task.Task;
import com.seltaza.starring.util.SpringUtil;

import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedisPool;

/**
 * 数据缓存任务：启动时 DataCacheGetCom 按缓存定义的 SQL 从数据库(H2 内存库)取行，按主键项放入缓存池；
 * 之后 DataCacheEngine 以 DataCacheJoFactory 的执行器重新取数，整体替换缓存池中的快照，DataCacheInter 按主键读出。
 */
public class DataCacheJobTest {

	private static final String VER = "DATACACHE_TEST";

	private static ClassPathXmlApplicationContext ctx;

	private static DataCache cache;

	@BeforeClass
	public static void setUp() throws Exception {
		ResPool pool = new ResPool();
		DataDictXML dict = new DataDictXML(resource("DataDict.xml"), "", pool);
		dict.init();
		dict.LoadDataToResPool();
		DataElementXML elem = new DataElementXML(resource("DataElement.xml"), "", pool);
		elem.init();
		elem.LoadDataToResPool();
		Sql sql = new Sql();
		sql.setId("selectRate");
		sql.setOutParm("RATE");
		pool.getSqlHashMap().put("selectRate", sql);
		cache = new DataCache();
		cache.setName("RATES");
		cache.setSqlName("selectRate");
		KeyItem key = new KeyItem();
		key.setItemName("CUR");
		cache.setKeyItemTab(new ArrayList<KeyItem>(Arrays.asList(key)));
		cache.setUpdateTask(new Task());
		pool.getDataCacheHashMap().put("RATES", cache);
		PoolManager.getInstance().getResPoolMap().put(VER, pool);
		PoolManager.getInstance().setCurrResVersion(VER);

		// 参数：DATATASK 在本机 M1 上 1~2 个实例，数据域 D1 只有数据源 cacheDb
		ESAdmin admin = new ESAdmin();
		admin.setLogParam(new LogParam());
		DtaParm dataTask = new DtaParm();
		dataTask.setDbDomain("D1");
		DtaMch mch = new DtaMch();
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
		LocalInfo local = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
		local.setLocMchName("M1");
		local.setCurResNewVer(VER);
		local.setCurParNewVer(VER);
		DtaInfo.getInstance().setParVersion(VER);
		DtaInfo.getInstance().setDepVersion(VER);

		ctx = new ClassPathXmlApplicationContext("datacache/beans.xml");
		SpringUtil.setContext(ctx);
		Ibatis3SessionFactory.loadMapperFile("cacheDb", "datacache/RateMapper.xml");
	}

	@Before
	public void fillTable() throws Exception {
		sql("DROP TABLE IF EXISTS RATE", "CREATE TABLE RATE (CUR VARCHAR(3) PRIMARY KEY, RATE INT, NOTE VARCHAR(32))",
				"INSERT INTO RATE VALUES ('USD', 7, 'us')", "INSERT INTO RATE VALUES ('EUR', 8, 'eu')");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		sql("DROP TABLE RATE");
		ctx.close();
		if (redisServer != null) {
			redisServer.destroy();
			redisServer.waitFor();
		}
	}

	private static Process redisServer;

	/** 在 127.0.0.1 的空闲端口启动 redis-server（不落盘），未安装时跳过 */
	private static int startRedis() throws Exception {
		String exe = null;
		for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
			if (new File(dir, "redis-server").canExecute()) {
				exe = new File(dir, "redis-server").getPath();
			}
		}
		Assume.assumeTrue("redis-server not installed", exe != null);
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		redisServer = new ProcessBuilder(exe, "--port", String.valueOf(port), "--bind", "127.0.0.1", "--save", "",
				"--appendonly", "no").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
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
		return new File(DataCacheJobTest.class.getResource("/datacache/" + name).toURI()).getPath();
	}

	private static void sql(String... statements) throws Exception {
		try (Connection conn = ctx.getBean("cacheDb", DataSource.class).getConnection();
				Statement st = conn.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}

	/** 缓存键为主键项的 FieldSDO 文本（项名:值）。启动加载后，数据缓存任务经引擎重新取数：新快照整体替换旧快照，删掉的行随之消失 */
	@Test
	public void startupLoadThenJobReloadsSnapshot() throws Exception {
		DataCacheGetCom com = (DataCacheGetCom) SpringUtil.getBean("dataCacheGetCom");
		com.putMap();
		com.getDataCacheMap();
		DataCacheInter reader = new DataCacheInter();
		DataCachePool first = reader.getMap("RATES");
		assertEquals(new TreeSet<String>(Arrays.asList("CUR:EUR", "CUR:USD")), new TreeSet<String>(first.getDataCacheHashMap().keySet()));
		assertEquals("RATE:7", reader.getMap("RATES", "CUR:USD").getFieldSDO("RATE").toString());
		assertEquals(1, DataCacheManager.getInstance().getDataTaskRunHashMap().get("RATES").getFinishCount().get());

		sql("UPDATE RATE SET RATE = 9 WHERE CUR = 'USD'", "DELETE FROM RATE WHERE CUR = 'EUR'",
				"INSERT INTO RATE VALUES ('JPY', 5, 'jp')");
		DataCacheEngine engine = DataCacheEngine.getInstance();
		engine.setFactory(new DataCacheJoFactory());
		engine.refresh();
		engine.start(500);
		try {
			Task task = new Task();
			task.setTaskLogic("RATES");
			JobInfo job = new JobInfo();
			job.setJobName("RATES_0");
			job.setTaskInfo(task);
			engine.putOne(job);
			for (int i = 0; i < 100 && reader.getMap("RATES") == first; i++) {
				Thread.sleep(50);
			}
		} finally {
			engine.stop();
		}
		DataCachePool second = reader.getMap("RATES");
		assertNotSame(first, second);
		assertTrue(second.isChk());
		assertEquals(new TreeSet<String>(Arrays.asList("CUR:JPY", "CUR:USD")), new TreeSet<String>(second.getDataCacheHashMap().keySet()));
		assertEquals("RATE:9", reader.getMap("RATES", "CUR:USD").getFieldSDO("RATE").toString());
		assertNull(reader.getMap("RATES", "CUR:EUR"));
		assertEquals(2, DataCacheManager.getInstance().getDataTaskRunHashMap().get("RATES").getFinishCount().get());
	}

	/**
	 * 集群缓存：未配置集群库报 14109；配置后每次取数写入当前版本之外的另一份 hash（A/B 交替），
	 * 写完才切换版本指针，DataCacheInter 按指针从 redis 读出。
	 */
	@Test
	public void clusterJobWritesOtherSlotThenSwitchesVersion() throws Exception {
		DataCache cluster = new DataCache();
		cluster.setName("RATESC");
		cluster.setSqlName("selectRate");
		cluster.setKeyItemTab(cache.getKeyItemTab());
		Task update = new Task();
		update.setClusterQueue(true);
		cluster.setUpdateTask(update);
		PoolManager.getInstance().getResPoolMap().get(VER).getDataCacheHashMap().put("RATESC", cluster);
		DtaParm dataTask = PoolManager.getInstance().getParmPoolMap().get(VER).getEsadmin().getDtaParm("DATATASK");
		Task task = new Task();
		task.setTaskLogic("RATESC");
		task.setClusterQueue(true);
		JobInfo job = new JobInfo();
		job.setJobName("RATESC_0");
		job.setTaskInfo(task);
		DataCacheJoFactory factory = new DataCacheJoFactory();
		try {
			try {
				factory.getInstance(job).doJob();
				fail("cluster cache without cluster database");
			} catch (BaseException e) {
				assertEquals("14109", e.getErrorCode());
			}

			RedisDataSourceImpl source = new RedisDataSourceImpl();
			source.setShardedJedisPool(new ShardedJedisPool(new JedisPoolConfig(),
					Arrays.asList(new JedisShardInfo("127.0.0.1", startRedis()))));
			RedisClientTemplate redis = new RedisClientTemplate();
			redis.setRedisDataSource(source);
			ctx.getBeanFactory().registerSingleton("cache", redis);
			dataTask.setClusterDB("cache");

			DataCacheInter reader = new DataCacheInter();
			factory.getInstance(job).doJob();
			assertEquals("A", redis.hget("DATA_CACHE_TASK_VERSION", "RATESC"));
			assertEquals("RATE:7", reader.getMap("RATESC", "CUR:USD").getFieldSDO("RATE").toString());

			sql("UPDATE RATE SET RATE = RATE + 10 WHERE CUR = 'USD'");
			factory.getInstance(job).doJob();
			assertEquals("B", redis.hget("DATA_CACHE_TASK_VERSION", "RATESC"));
			assertEquals(redis.hkeys("DATA_CACHE_TASK_DATA-RATESC-A"), redis.hkeys("DATA_CACHE_TASK_DATA-RATESC-B"));
			assertEquals("RATE:17", reader.getMap("RATESC", "CUR:USD").getFieldSDO("RATE").toString());
		} finally {
			dataTask.setClusterDB(null);
			PoolManager.getInstance().getResPoolMap().get(VER).getDataCacheHashMap().remove("RATESC");
		}
	}
}
