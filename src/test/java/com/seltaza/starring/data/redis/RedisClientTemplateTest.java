/*
 * Loads a Redis client bean definition file, then overrides its shard address with a definition
 * generated by JedisShardInfoFile, so tests can point the cache bean at any host and port. One
 * test only checks the overridden address. One points at a port with nothing listening and expects
 * a BaseException. One starts a real redis-server and runs the hash commands used for task locks
 * and versioned data caches. The server process is kept in a static field so stopServer can end it
 * after all tests.
 */
package com.seltaza.starring.data.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.seltaza.starring.exception.BaseException;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;

import redis.clients.jedis.JedisShardInfo;

/**
 * Redis 数据库 bean 按数据源文件装载，分片地址由 JedisShardInfoFile 生成的定义替换（微服务取址），
 * 再经 bean &lt;db&gt; 的 RedisClientTemplate 操作 hash。
 * 操作 redis 的测试需要本机的 redis-server（未安装时跳过），它在 127.0.0.1 的空闲端口上启动并在结束时停止。
 */
public class RedisClientTemplateTest {

	/**
	 * Stays null unless startServer launched a server; stopServer checks for that.
	 */
	private static Process server;

	/** 装载数据源文件 cache.xml，再以指定地址替换 cacheJedisShardInfo */
	private static DefaultListableBeanFactory load(String host, int port) {
		DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
		XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(factory);
		// With validation on, the generated XML must also satisfy the schema or DTD it declares.
		reader.setValidating(true);
		reader.loadBeanDefinitions(new ClassPathResource("com/seltaza/starring/data/redis/cache.xml"));
		String fileStr = new JedisShardInfoFile().getFileString("cache", host, String.valueOf(port));
		// Read into the same factory after cache.xml, so its cacheJedisShardInfo definition
		// replaces the one from the file; the reverse order would keep the file's address.
		reader.loadBeanDefinitions(new ByteArrayResource(fileStr.getBytes(StandardCharsets.UTF_8)));
		return factory;
	}

	private static int freePort() throws IOException {
		// Port 0 asks the OS for a free port; the socket is closed on return so the port can be
		// reused.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void shardInfoFileReplacesAddress() {
		JedisShardInfo info = (JedisShardInfo) load("127.0.0.1", 6390).getBean("cacheJedisShardInfo");
		assertEquals("127.0.0.1", info.getHost());
		assertEquals(6390, info.getPort());
	}

	@Test
	public void unreachableServerGivesBaseException() throws IOException {
		// The port from freePort has been released and has no listener, so hget cannot connect and
		// gives error code 10000.
		RedisClientTemplate redis = (RedisClientTemplate) load("127.0.0.1", freePort()).getBean("cache");
		try {
			redis.hget("DATA_CACHE_TASK_VERSION", "T1");
			fail("no redis server, but hget answered");
		} catch (BaseException e) {
			assertEquals("10000", e.getErrorCode());
		}
	}

	/** 集群串行任务锁：hsetnx 取锁，已被占用时取不到，hdel 释放后可再取 */
	@Test
	public void hashLockAndDataCacheVersions() throws Exception {
		RedisClientTemplate redis = (RedisClientTemplate) load("127.0.0.1", startServer()).getBean("cache");

		// hsetnx returns 1 when it creates the field and 0 when it already exists; after hdel
		// removes it (returning 1), the lock can be taken again.
		assertEquals(Long.valueOf(1), redis.hsetnx("AUTO_TASK_LOCK", "T1", "{\"status\":\"2\"}"));
		assertEquals(Long.valueOf(0), redis.hsetnx("AUTO_TASK_LOCK", "T1", "{\"status\":\"2\"}"));
		assertEquals(Long.valueOf(1), redis.hdel("AUTO_TASK_LOCK", "T1"));
		assertEquals(Long.valueOf(1), redis.hsetnx("AUTO_TASK_LOCK", "T1", "{\"status\":\"2\"}"));

		// 数据缓存：数据写入版本 A 后切换版本指针
		String key = "DATA_CACHE_TASK_DATA-T1-A";
		redis.hset(key, "k1", "{\"v\":1}");
		redis.hset(key, "k2", "{\"v\":2}");
		// The version pointer is written after both data fields, so a reader that follows it finds
		// every key of version A.
		redis.hset("DATA_CACHE_TASK_VERSION", "T1", "A");
		assertEquals("A", redis.hget("DATA_CACHE_TASK_VERSION", "T1"));
		assertEquals(new HashSet<String>(Arrays.asList("k1", "k2")), redis.hkeys(key));
		assertEquals("{\"v\":2}", redis.hgetAll(key).get("k2"));
		// A field that was never set reads as null.
		assertNull(redis.hget(key, "k3"));
	}

	/** 在 127.0.0.1 的空闲端口启动 redis-server（不落盘），未安装时跳过测试 */
	private static int startServer() throws Exception {
		String exe = null;
		// Every PATH entry is checked and a later match overwrites an earlier one, so the last
		// directory holding an executable redis-server wins.
		for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
			if (new File(dir, "redis-server").canExecute()) {
				exe = new File(dir, "redis-server").getPath();
			}
		}
		Assume.assumeTrue("redis-server not installed", exe != null);
		int port = freePort();
		// An empty --save and --appendonly no turn persistence off; output is discarded so the
		// process cannot block on a full pipe.
		server = new ProcessBuilder(exe, "--port", String.valueOf(port), "--bind", "127.0.0.1", "--save", "",
				"--appendonly", "no").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Polls up to 100 times at 50 ms (about five seconds) until a connection succeeds.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return port;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		throw new IllegalStateException("redis-server did not start on port " + port);
	}

	@AfterClass
	public static void stopServer() throws InterruptedException {
		if (server != null) {
			// waitFor blocks until the process has ended, so the port is free when the class
			// finishes.
			server.destroy();
			server.waitFor();
		}
	}
}
