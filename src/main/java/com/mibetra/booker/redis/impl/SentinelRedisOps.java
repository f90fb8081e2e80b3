/*
 * Runs the store operations against a Redis master located through Sentinel, using one connection
 * pool built when the singleton is created. Every method borrows a Jedis connection, and the try
 * block returns it to the pool when it closes. Reads turn missing values into 0. setDouble and the
 * expiring groups set a time to live taken from expire.time. The batch methods send all increments
 * of an AccumulateRedis in one MULTI/EXEC transaction and retry the whole transaction when EXEC
 * returns null.
 */
package com.mibetra.booker.redis.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.mibetra.booker.redis.RedisOps;
import com.mibetra.booker.util.AccumulateRedis;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.Transaction;

public class SentinelRedisOps extends RedisOps {

    /**
     * Published through double-checked locking; the constructor also sets the static pool, so the
     * pool can be used only after the first getRedisOps call.
     */
    private static volatile SentinelRedisOps sentinelRedisOps = null;
    private static JedisSentinelPool jedisSentinelPool = null;
    /**
     * Read once when the class loads and passed to SETEX and EXPIRE, which take seconds; a missing
     * or non-numeric setting makes class loading fail.
     */
    private static int EXPIRE_TIME = Integer.parseInt(configReader.get("expire.time"));

    public static SentinelRedisOps getRedisOps() {
        if (sentinelRedisOps == null) {
            synchronized (SentinelRedisOps.class) {
                if (sentinelRedisOps == null) {
                    sentinelRedisOps = new SentinelRedisOps();
                }
            }
        }
        return sentinelRedisOps;
    }

    private SentinelRedisOps() {
        JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
        // A negative maximum removes the pool's limit on open connections, so borrowing does not
        // block on an exhausted pool.
        jedisPoolConfig.setMaxTotal(-1);
        // The arguments are the master name, the sentinel addresses split on ';', the pool
        // settings, a 2000 ms timeout, the password and database index 6.
        jedisSentinelPool = new JedisSentinelPool(
                configReader.get("sentinels.master.name"),
                Sets.newHashSet(configReader.get("redis.sentinels").split(";")),
                jedisPoolConfig,
                2000,
                configReader.get("redis.password"),
                6);
    }

    public String get(String key) {
        try (Jedis jedis = jedisSentinelPool.getResource()) {
            return jedis.get(key);
        }
    }

    public double getDouble(String key) {
        try (Jedis jedis = jedisSentinelPool.getResource()) {
            String value = jedis.get(key);
            if (null == value) {
                return 0;
            }
            return Double.valueOf(value);
        }
    }

    public double[] multiGetDouble(String... keys) {
        try (Jedis jedis = jedisSentinelPool.getResource()) {
            // MGET returns one value per key in the same order, with null where a key is absent,
            // so result indexes match the keys passed in.
            List<String> values = jedis.mget(keys);
            double[] result = new double[values.size()];
            for (int i = 0; i < values.size(); i++) {
                if (values.get(i) != null) {
                    result[i] = Double.parseDouble(values.get(i));
                } else {
                    result[i] = 0;
                }
            }
            return result;
        }
    }

    public void setDouble(String key, double value) {
        try (Jedis jedis = jedisSentinelPool.getResource()) {
            // SETEX writes the value and sets the time to live in one command, so every value
            // stored here expires after EXPIRE_TIME seconds.
            jedis.setex(key, EXPIRE_TIME, String.valueOf(value));
        }
    }

    /**
     * accumulate strings,string with expire time and hash without expire time(use key with expire time)
     */
    public void batchExec(AccumulateRedis accumulateRedis) {

        try (Jedis jedis = jedisSentinelPool.getResource()) {
            while (true) {
                // Commands issued on the transaction are only queued; nothing changes in Redis
                // until exec, which applies the whole batch at once.
                Transaction transaction = jedis.multi();
                Map<String, Double> stringMap = accumulateRedis.getStrings();
                for (Map.Entry<String, Double> keyValue : stringMap.entrySet()) {
                    transaction.incrByFloat(keyValue.getKey(), keyValue.getValue());
                }

                Map<String, Double> expireStringMap = accumulateRedis.getExpireStrings();
                for (Map.Entry<String, Double> keyValue : expireStringMap.entrySet()) {
                    transaction.incrByFloat(keyValue.getKey(), keyValue.getValue());
                    // The expiry is reset on every batch, so the key lives EXPIRE_TIME seconds
                    // past its latest update.
                    transaction.expire(keyValue.getKey(), EXPIRE_TIME);
                }

                Map<String, Map<String, Double>> hashMap = accumulateRedis.getHash();
                for (Map.Entry<String, Map<String, Double>> mapEntry : hashMap.entrySet()) {
                    for (Map.Entry<String, Double> fieldValue : mapEntry.getValue().entrySet()) {
                        transaction.hincrByFloat(mapEntry.getKey(), fieldValue.getKey(), fieldValue.getValue());
                    }
                }

                Map<String, Map<String, Double>> expireHashMap = accumulateRedis.getExpireHash();
                for (Map.Entry<String, Map<String, Double>> mapEntry : expireHashMap.entrySet()) {
                    for (Map.Entry<String, Double> fieldValue : mapEntry.getValue().entrySet()) {
                        transaction.hincrByFloat(mapEntry.getKey(), fieldValue.getKey(), fieldValue.getValue());
                    }
                    // One EXPIRE per hash, queued after all its fields, covers the whole key;
                    // hashes from getHash get no expiry.
                    transaction.expire(mapEntry.getKey(), EXPIRE_TIME);
                }

                // A null result means Redis discarded the transaction; the loop then rebuilds
                // every command from the same AccumulateRedis on the same connection and tries
                // again, with no limit on attempts.
                List<Object> result = transaction.exec();
                if (result == null) {
                    continue;
                }
                break;
            }
        }
    }

    /**
     * Same transaction as batchExec with each amount negated. Any exception here, including a
     * failed connection borrow, is printed and passed on to the caller.
     */
    public void batchExecReverse(AccumulateRedis accumulateRedis) {
        try (Jedis jedis = jedisSentinelPool.getResource()) {
            while (true) {
                // Each amount is negated, so applying this after batchExec with the same data
                // brings the values back: a key raised by 2.5 is lowered by 2.5. The expiries are
                // still refreshed.
                Transaction transaction = jedis.multi();
                Map<String, Double> stringMap = accumulateRedis.getStrings();
                for (Map.Entry<String, Double> keyValue : stringMap.entrySet()) {
                    transaction.incrByFloat(keyValue.getKey(), -keyValue.getValue());
                }

                Map<String, Double> expireStringMap = accumulateRedis.getExpireStrings();
                for (Map.Entry<String, Double> keyValue : expireStringMap.entrySet()) {
                    transaction.incrByFloat(keyValue.getKey(), -keyValue.getValue());
                    transaction.expire(keyValue.getKey(), EXPIRE_TIME);
                }

                Map<String, Map<String, Double>> hashMap = accumulateRedis.getHash();
                for (Map.Entry<String, Map<String, Double>> mapEntry : hashMap.entrySet()) {
                    for (Map.Entry<String, Double> fieldValue : mapEntry.getValue().entrySet()) {
                        transaction.hincrByFloat(mapEntry.getKey(), fieldValue.getKey(), -fieldValue.getValue());
                    }
                }

                Map<String, Map<String, Double>> expireHashMap = accumulateRedis.getExpireHash();
                for (Map.Entry<String, Map<String, Double>> mapEntry : expireHashMap.entrySet()) {
                    for (Map.Entry<String, Double> fieldValue : mapEntry.getValue().entrySet()) {
                        transaction.hincrByFloat(mapEntry.getKey(), fieldValue.getKey(), -fieldValue.getValue());
                    }
                    transaction.expire(mapEntry.getKey(), EXPIRE_TIME);
                }

                List<Object> result = transaction.exec();
                if (result == null) {
                    continue;
                }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public Map<String, Double> hGetAllDouble(String hash) {
        // HGETALL returns an absent hash as an empty map, which gives an empty result; any field
        // that is not a number makes Double.valueOf throw.
        try (Jedis jedis = jedisSentinelPool.getResource()) {
            Map<String, Double> result = Maps.newHashMap();
            Map<String, String> hgetAll = jedis.hgetAll(hash);
            for (Map.Entry<String, String> entry : hgetAll.entrySet()) {
                result.put(entry.getKey(), Double.valueOf(entry.getValue()));
            }
            return result;
        }
    }

    @Override
    public double hGetDouble(String hash, String field) {
        try (Jedis jedis = jedisSentinelPool.getResource()) {
            // A missing hash or field reads as 0.
            String value = jedis.hget(hash, field);
            if (null == value) {
                return 0;
            }
            return Double.parseDouble(value);
        }
    }

    @Override
    public Map<String, String> hGetAll(String hash) {
        try (Jedis jedis = jedisSentinelPool.getResource()) {
            return jedis.hgetAll(hash);
        }
    }

    @Override
    public String hGet(String hash, String field) {
        try (Jedis jedis = jedisSentinelPool.getResource()) {
            return jedis.hget(hash, field);
        }
    }

    @Override
    public List<Double> hMGetDouble(String hash, Collection<String> fields) {
        try (Jedis jedis = jedisSentinelPool.getResource()) {
            // HMGET returns one slot per field in order, with null for absent fields;
            // StrUtil.isEmpty maps both null and an empty string to 0, so the list has one entry
            // per requested field.
            List<String> values = jedis.hmget(hash, fields.toArray(new String[]{}));
            List<Double> result = CollUtil.newArrayList();
            for (String value : values) {
                result.add(StrUtil.isEmpty(value) ? 0 : Double.valueOf(value));
            }
            return result;
        }
    }

}
