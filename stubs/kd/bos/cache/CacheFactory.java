package kd.bos.cache;

import redis.clients.jedis.RedisClient;

/**
 * Stand-in for the platform's cache factory: every cache it gives out shares one Redis client,
 * pointed at the server named by the system properties redis.host and redis.port.
 */
public class CacheFactory {

	private static final CacheFactory COMMON = new CacheFactory();

	private final RedisClient redis = RedisClient.create(System.getProperty("redis.host", "localhost"),
			Integer.getInteger("redis.port", 6379));

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
		return new DistributeSessionlessCache(redis, region);
	}
}
