/*
 * Hands out ShardedJedis clients from an injected ShardedJedisPool and takes them back. A flag
 * decides whether a returned client goes back to the pool for reuse or is discarded as broken.
 */
package com.seltaza.starring.data.redis;

import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

/**
 * redis连接池管理实现：从 &lt;db&gt;ShardedJedisPool 连接池取客户端并归还。
 * 
 * Spring配置为 bean &lt;db&gt;RedisDataSource，注入 shardedJedisPool。
 */
public class RedisDataSourceImpl implements RedisDataSource {

	/** 分片连接池 */
	private ShardedJedisPool shardedJedisPool;

	public ShardedJedisPool getShardedJedisPool() {
		return shardedJedisPool;
	}

	public void setShardedJedisPool(ShardedJedisPool shardedJedisPool) {
		this.shardedJedisPool = shardedJedisPool;
	}

	/**
	 * 从连接池取一个客户端；取不到时抛出连接池的异常。
	 */
	public ShardedJedis getRedisClient() {
		return shardedJedisPool.getResource();
	}

	public void returnResource(ShardedJedis client) {
		// The single-argument form treats the client as healthy.
		returnResource(client, false);
	}

	/**
	 * 归还客户端：使用中出错的客户端作废，不再放回连接池。
	 */
	public void returnResource(ShardedJedis client, boolean broken) {
		// A null client is ignored, so callers can return a client in a finally block without
		// checking it first.
		if (client == null) {
			return;
		}
		if (broken) {
			shardedJedisPool.returnBrokenResource(client);
		} else {
			shardedJedisPool.returnResource(client);
		}
	}
}
