/*
 * Contract for lending out sharded Redis clients and taking them back, optionally with a broken
 * flag.
 */
package com.seltaza.starring.data.redis;

import redis.clients.jedis.ShardedJedis;

/**
 * redis连接池管理对外接口。
 */

public interface RedisDataSource {

    public ShardedJedis getRedisClient();

    public void returnResource(redis.clients.jedis.ShardedJedis client);

    public void returnResource(redis.clients.jedis.ShardedJedis client, boolean broken);
}
