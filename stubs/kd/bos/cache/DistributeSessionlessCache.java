/*
 * Hash calls build byte keys through key(), each timed write also renews the whole key's expiry,
 * and addToSet without a timeout leaves any existing expiry unchanged.
 */
package kd.bos.cache;

import java.util.Map;

import redis.clients.jedis.UnifiedJedis;
import redis.clients.jedis.util.SafeEncoder;

/**
 * Stand-in for the platform's shared cache: hands each call on to Redis, with every key prefixed by
 * the cache's region. Timeouts are in seconds.
 */
public class DistributeSessionlessCache {

	private final UnifiedJedis redis;
	private final String prefix;

	DistributeSessionlessCache(UnifiedJedis redis, String region) {
		this.redis = redis;
		this.prefix = region + ':';
	}

	private byte[] key(String key) {
		return SafeEncoder.encode(prefix + key);
	}

	public void put(String key, String value, int timeout) {
		redis.setex(prefix + key, timeout, value);
	}

	public Object get(String key) {
		return redis.get(prefix + key);
	}

	public void remove(String key) {
		redis.del(prefix + key);
	}

	public void remove(String key, String field) {
		redis.hdel(prefix + key, field);
	}

	public void hset(String key, byte[] field, byte[] value, int timeout) {
		byte[] hashKey = key(key);
		redis.hset(hashKey, field, value);
		redis.expire(hashKey, timeout);
	}

	public void hmset(String key, Map<byte[], byte[]> map, int timeout) {
		byte[] hashKey = key(key);
		redis.hset(hashKey, map);
		redis.expire(hashKey, timeout);
	}

	public byte[] hget(String key, byte[] field) {
		return redis.hget(key(key), field);
	}

	public Map<byte[], byte[]> hgetAll(String key) {
		return redis.hgetAll(key(key));
	}

	public void addToSet(String key, String[] values, int timeout) {
		addToSet(key, values);
		redis.expire(prefix + key, timeout);
	}

	public void addToSet(String key, String[] values) {
		redis.sadd(prefix + key, values);
	}

	public String[] getSetValues(String key) {
		return redis.smembers(prefix + key).toArray(new String[0]);
	}

	public void removeSetValues(String key, String[] values) {
		redis.srem(prefix + key, values);
	}

	public long inc(String key, int timeout) {
		long value = redis.incr(prefix + key);
		redis.expire(prefix + key, timeout);
		return value;
	}
}
