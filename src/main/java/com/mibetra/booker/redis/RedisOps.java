/*
 * Picks the store that backs the application's counters from the redis.type setting, and declares
 * the reads, double writes and batched increments that both stores provide. Callers get the store
 * through getRedisOps and then use only the abstract methods, so switching between the
 * Sentinel-backed store and the in-memory store needs only a config change.
 */
package com.mibetra.booker.redis;

import com.mibetra.booker.config.ConfigReader;
import com.mibetra.booker.redis.impl.MockRedisOps;
import com.mibetra.booker.redis.impl.SentinelRedisOps;
import com.mibetra.booker.util.AccumulateRedis;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class RedisOps {

    /**
     * Shared with subclasses, which read their own settings through it.
     */
    protected static ConfigReader configReader = ConfigReader.getConfigReader();

    public static RedisOps getRedisOps() {
        String redisType = configReader.get("redis.type");
        // Matching ignores case, so "sentinel" and "Test" also work; any other value fails here
        // with an IllegalArgumentException naming the value.
        if (redisType.equalsIgnoreCase("SENTINEL")) {
            return SentinelRedisOps.getRedisOps();
        } else if (redisType.equalsIgnoreCase("TEST")) {
            return MockRedisOps.getRedisOps();
        } else {
            throw new IllegalArgumentException("Wrong redis type[" + redisType + "]. Please check config file");
        }
    }

    public abstract String get(String key);

    public abstract double getDouble(String key);

    public abstract double[] multiGetDouble(String... key);

    public abstract void setDouble(String key, double value);

    public abstract Map<String, Double> hGetAllDouble(String hash);

    public abstract double hGetDouble(String hash, String field);

    public abstract Map<String, String> hGetAll(String hash);

    public abstract String hGet(String hash, String field);

    public abstract List<Double> hMGetDouble(String hash, Collection<String> fields);

    public abstract void batchExec(AccumulateRedis accumulateRedis);

    public abstract void batchExecReverse(AccumulateRedis accumulateRedis);
}
