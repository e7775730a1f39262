/*
 * Wraps single Redis hash commands so that each borrows a ShardedJedis client from the injected
 * RedisDataSource, runs one command and gives the client back. Every public method goes through
 * execute. execute turns any runtime failure into BaseException code 10000 naming the operation,
 * and returns the client marked as broken.
 */
package com.seltaza.starring.data.redis;

import com.seltaza.starring.exception.BaseException;

import java.util.Map;
import java.util.Set;

import redis.clients.jedis.ShardedJedis;

/**
 * redis操作模板：hash 结构的存取（数据缓存版本、集群串行任务锁与任务信息）。
 * 
 * Spring配置为以数据库名命名的 bean &lt;db&gt;，注入 redisDataSource（bean &lt;db&gt;RedisDataSource）。
 * 每次操作从数据源取客户端，操作后归还；操作出错时客户端作废并抛出 BaseException。
 */
public class RedisClientTemplate {

	/** redis连接池管理 */
	private RedisDataSource redisDataSource;

	public RedisDataSource getRedisDataSource() {
		return redisDataSource;
	}

	public void setRedisDataSource(RedisDataSource redisDataSource) {
		this.redisDataSource = redisDataSource;
	}

	/** 一次redis操作 */
	private interface RedisCallback<T> {
		/**
		 * One command run against a borrowed client; execute passes its result back unchanged.
		 */
		T doInRedis(ShardedJedis jedis);
	}

	/**
	 * 取客户端执行操作并归还客户端。
	 * 
	 * @param oper
	 *            操作名称，出错时写入异常信息
	 * @param callback
	 *            操作
	 * @return 操作结果
	 */
	private <T> T execute(String oper, RedisCallback<T> callback) {
		// jedis stays null if borrowing fails, so nothing is returned to the pool in that case,
		// but the failure is still wrapped in BaseException.
		ShardedJedis jedis = null;
		boolean broken = false;
		try {
			jedis = redisDataSource.getRedisClient();
			return callback.doInRedis(jedis);
		} catch (RuntimeException e) {
			// broken is set before the finally block runs, so a client that failed mid-command is
			// handed back as broken instead of being put back for reuse.
			broken = true;
			throw new BaseException("10000", e, new Object[] { "redis操作[" + oper + "]失败:" + e.getMessage() });
		} finally {
			if (jedis != null) {
				redisDataSource.returnResource(jedis, broken);
			}
		}
	}

	/**
	 * 设置 hash 中字段的值。
	 * 
	 * @return 1 新建字段，0 覆盖已有字段
	 */
	public Long hset(final String key, final String field, final String value) {
		return execute("hset", new RedisCallback<Long>() {
			public Long doInRedis(ShardedJedis jedis) {
				return jedis.hset(key, field, value);
			}
		});
	}

	/**
	 * 字段不存在时才设置（用作锁）。
	 * 
	 * @return 1 设置成功，0 字段已存在
	 */
	public Long hsetnx(final String key, final String field, final String value) {
		// Because the value is set only when the field is absent, a caller can treat a result of 1
		// as taking the lock held under key and field; 0 means another holder set it first.
		return execute("hsetnx", new RedisCallback<Long>() {
			public Long doInRedis(ShardedJedis jedis) {
				return jedis.hsetnx(key, field, value);
			}
		});
	}

	/**
	 * 取 hash 中字段的值，不存在时为 null。
	 */
	public String hget(final String key, final String field) {
		return execute("hget", new RedisCallback<String>() {
			public String doInRedis(ShardedJedis jedis) {
				return jedis.hget(key, field);
			}
		});
	}

	/**
	 * 删除 hash 中的字段。
	 * 
	 * @return 删除的字段数
	 */
	public Long hdel(final String key, final String field) {
		return execute("hdel", new RedisCallback<Long>() {
			public Long doInRedis(ShardedJedis jedis) {
				return jedis.hdel(key, field);
			}
		});
	}

	/**
	 * 取 hash 的全部字段名。
	 */
	public Set<String> hkeys(final String key) {
		return execute("hkeys", new RedisCallback<Set<String>>() {
			public Set<String> doInRedis(ShardedJedis jedis) {
				return jedis.hkeys(key);
			}
		});
	}

	/**
	 * 取 hash 的全部字段与值，不存在时为空表。
	 */
	public Map<String, String> hgetAll(final String key) {
		return execute("hgetAll", new RedisCallback<Map<String, String>>() {
			public Map<String, String> doInRedis(ShardedJedis jedis) {
				return jedis.hgetAll(key);
			}
		});
	}
}
