/*
 * Imitates the Redis store in process memory so code can run without a server. Every key lives in
 * one static concurrent map shared by all callers. Plain keys hold the number as a String, and
 * hash keys hold a nested Map of field to String. The batch methods walk an AccumulateRedis and
 * fold each amount into that map through the two private increment helpers: batchExec adds and
 * batchExecReverse subtracts. Nothing here expires, so the expiring groups behave exactly like the
 * plain ones.
 */
package com.mibetra.booker.redis.impl;

import cn.hutool.core.collection.CollUtil;

import com.mibetra.booker.redis.RedisOps;
import com.mibetra.booker.util.AccumulateRedis;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MockRedisOps extends RedisOps {

    /**
     * Created lazily by double-checked locking; volatile makes the fully built instance visible to
     * threads that skip the lock.
     */
    private static volatile MockRedisOps mockRedisOps = null;
    /**
     * Static, so its contents outlive any single use and last for the whole JVM; one test sees the
     * values left by earlier ones.
     */
    private static final Map<String, Object> REDIS = Maps.newConcurrentMap();

    public static MockRedisOps getRedisOps() {
        if (mockRedisOps == null) {
            synchronized (MockRedisOps.class) {
                if (mockRedisOps == null) {
                    mockRedisOps = new MockRedisOps();
                }
            }
        }
        return mockRedisOps;
    }

    @Override
    public String get(String key) {
        return (String) REDIS.get(key);
    }

    /**
     * A missing key reads as 0 rather than failing, as it does in the Sentinel implementation.
     */
    public double getDouble(String key) {
        double result = 0;
        if (REDIS.containsKey(key)) {
            result = Double.parseDouble((String) REDIS.get(key));
        }
        return result;
    }

    @Override
    public double[] multiGetDouble(String... keys) {
        // Result slots line up with the keys by index, and absent keys stay 0.
        double[] result = new double[keys.length];
        for (int i = 0; i < keys.length; i++) {
            if (REDIS.containsKey(keys[i])) {
                result[i] = Double.parseDouble((String) REDIS.get(keys[i]));
            } else {
                result[i] = 0;
            }
        }
        return result;
    }

    public void setDouble(String key, double value) {
        // Stored as text so that the increment helpers and the readers parse it back the same way
        // as a Redis value; no expiry is kept.
        REDIS.put(key, String.valueOf(value));
    }

    @Override
    public void batchExec(AccumulateRedis accumulateRedis) {
        Map<String, Double> stringMap = accumulateRedis.getStrings();
        for (Map.Entry<String, Double> keyValue : stringMap.entrySet()) {
            this.incrByFloat(keyValue.getKey(), keyValue.getValue());
        }

        Map<String, Double> expireStringMap = accumulateRedis.getExpireStrings();
        for (Map.Entry<String, Double> keyValue : expireStringMap.entrySet()) {
            this.incrByFloat(keyValue.getKey(), keyValue.getValue());
        }

        Map<String, Map<String, Double>> hashMap = accumulateRedis.getHash();
        for (Map.Entry<String, Map<String, Double>> mapEntry : hashMap.entrySet()) {
            for (Map.Entry<String, Double> fieldValue : mapEntry.getValue().entrySet()) {
                this.hIncrByFloat(mapEntry.getKey(), fieldValue.getKey(), fieldValue.getValue());
            }
        }

        Map<String, Map<String, Double>> expireHashMap = accumulateRedis.getExpireHash();
        for (Map.Entry<String, Map<String, Double>> mapEntry : expireHashMap.entrySet()) {
            for (Map.Entry<String, Double> fieldValue : mapEntry.getValue().entrySet()) {
                this.hIncrByFloat(mapEntry.getKey(), fieldValue.getKey(), fieldValue.getValue());
            }
        }
    }

    /**
     * Reads the stored text, adds the amount and writes the sum back, so "1.5" plus 2.0 becomes
     * "3.5"; an absent key starts from the amount itself, for example "2.0".
     */
    private void incrByFloat(String key, Double value) {
        if (REDIS.containsKey(key)) {
            REDIS.put(key, String.valueOf(Double.valueOf((String) REDIS.get(key)) + value));
        } else {
            REDIS.put(key, value.toString());
        }
    }

    /**
     * Does the same read, add and write on one field of a nested map; a new hash key gets a fresh
     * HashMap holding just this field, and later calls change that map in place.
     */
    private void hIncrByFloat(String key, String field, Double value) {
        if (REDIS.containsKey(key)) {
            Map<String, String> map = (Map<String, String>) REDIS.get(key);
            if (map.containsKey(field)) {
                map.put(field, String.valueOf(Double.valueOf(map.get(field)) + value));
            } else {
                map.put(field, value.toString());
            }
        } else {
            Map<String, String> map = CollUtil.newHashMap();
            map.put(field, value.toString());
            REDIS.put(key, map);
        }
    }

    /**
     * Returns the live store itself, not a copy, so tests can inspect or reset its state.
     */
    public Map<String, Object> getRedis() {
        return REDIS;
    }

    @Override
    public void batchExecReverse(AccumulateRedis accumulateRedis) {
        Map<String, Double> stringMap = accumulateRedis.getStrings();
        for (Map.Entry<String, Double> keyValue : stringMap.entrySet()) {
            this.incrByFloat(keyValue.getKey(), -keyValue.getValue());
        }

        Map<String, Double> expireStringMap = accumulateRedis.getExpireStrings();
        for (Map.Entry<String, Double> keyValue : expireStringMap.entrySet()) {
            this.incrByFloat(keyValue.getKey(), -keyValue.getValue());
        }

        Map<String, Map<String, Double>> hashMap = accumulateRedis.getHash();
        for (Map.Entry<String, Map<String, Double>> mapEntry : hashMap.entrySet()) {
            for (Map.Entry<String, Double> fieldValue : mapEntry.getValue().entrySet()) {
                this.hIncrByFloat(mapEntry.getKey(), fieldValue.getKey(), -fieldValue.getValue());
            }
        }

        Map<String, Map<String, Double>> expireHashMap = accumulateRedis.getExpireHash();
        for (Map.Entry<String, Map<String, Double>> mapEntry : expireHashMap.entrySet()) {
            for (Map.Entry<String, Double> fieldValue : mapEntry.getValue().entrySet()) {
                this.hIncrByFloat(mapEntry.getKey(), fieldValue.getKey(), -fieldValue.getValue());
            }
        }
    }

    @Override
    public Map<String, Double> hGetAllDouble(String hash) {
        // An absent hash yields an empty map rather than null; each stored text is parsed back to
        // a Double.
        Map<String, String> map = (Map<String, String>) REDIS.getOrDefault(hash, Collections.emptyMap());
        Map<String, Double> res = Maps.newHashMap();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            res.put(entry.getKey(), Double.valueOf(entry.getValue()));
        }
        return res;
    }

    @Override
    public double hGetDouble(String hash, String field) {
        Map<String, String> map = (Map<String, String>) REDIS.get(hash);
        // A missing or empty hash, or a missing field, reads as 0.
        if (null == map || map.size() == 0) {
            return 0;
        }
        String string = map.get(field);
        return string == null ? 0 : Double.parseDouble(string);
    }

    public Map<String, String> hGetAll(String hash) {
        // Returns the stored map itself, so a caller's changes reach the store; an absent hash
        // gives null.
        return (Map<String, String>) REDIS.get(hash);
    }

    public String hGet(String hash, String field) {
        if (REDIS.containsKey(hash)) {
            return ((Map<String, String>) REDIS.get(hash)).get(field);
        }
        return null;
    }

    public List<Double> hMGetDouble(String hash, Collection<String> fields) {
        List<Double> result = CollUtil.newArrayList();
        // With no such hash the list is empty rather than one zero per field; otherwise it has one
        // entry per field in iteration order, with 0 for missing fields.
        if (REDIS.containsKey(hash)) {
            Map<String, String> map = (Map<String, String>) REDIS.get(hash);
            for (String field : fields) {
                result.add(map.containsKey(field) ? Double.valueOf(map.get(field)) : 0);
            }
        }
        return result;
    }

}
