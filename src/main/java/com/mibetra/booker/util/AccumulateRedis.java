/*
 * Sums Double values in memory across four maps. Plain keys and key-plus-field pairs each have one
 * map for the incr methods and a separate map for the incrExpire methods. Each call adds its value
 * to the existing total or stores it as the first value. The getters return the live maps, so a
 * caller can read or clear the totals directly.
 */
package com.mibetra.booker.util;

import cn.hutool.core.collection.CollUtil;

import java.util.Map;

public class AccumulateRedis {


    private final Map<String, Double> strings = CollUtil.newHashMap();
    private final Map<String, Double> expireStrings = CollUtil.newHashMap();
    private final Map<String, Map<String, Double>> hash = CollUtil.newHashMap();
    private final Map<String, Map<String, Double>> expireHash = CollUtil.newHashMap();

    /**
     * For example, incr("a", 2.0) followed by incr("a", 3.5) leaves 5.5 under "a". A null value is
     * stored as is for a new key, but it throws on unboxing when the key already exists.
     */
    public void incr(final String key, final Double value) {
        if (strings.containsKey(key)) {
            strings.put(key, strings.get(key) + value);
        } else {
            strings.put(key, value);
        }
    }

    public void incrExpire(final String key, final Double value) {
        if (expireStrings.containsKey(key)) {
            expireStrings.put(key, expireStrings.get(key) + value);
        } else {
            expireStrings.put(key, value);
        }
    }

    /**
     * The inner map is created the first time a field is written under a key; for example, calling
     * incr("k", "f", 1.0) twice gives {k={f=2.0}}.
     */
    public void incr(final String key, final String field, final Double value) {
        if (hash.containsKey(key)) {
            Map<String, Double> map = hash.get(key);
            if (map.containsKey(field)) {
                map.put(field, map.get(field) + value);
            } else {
                map.put(field, value);
            }
        } else {
            Map<String, Double> map = CollUtil.newHashMap();
            map.put(field, value);
            hash.put(key, map);
        }
    }

    /**
     * Uses the same summing as the hash incr, but keeps the totals in expireHash, apart from the
     * plain hash totals.
     */
    public void incrExpire(final String key, final String field, final Double value) {
        if (expireHash.containsKey(key)) {
            Map<String, Double> map = expireHash.get(key);
            if (map.containsKey(field)) {
                map.put(field, map.get(field) + value);
            } else {
                map.put(field, value);
            }
        } else {
            Map<String, Double> map = CollUtil.newHashMap();
            map.put(field, value);
            expireHash.put(key, map);
        }
    }

    /**
     * Returns the backing map itself rather than a copy, so changes made by the caller affect
     * later sums.
     */
    public Map<String, Double> getStrings() {
        return strings;
    }

    public Map<String, Double> getExpireStrings() {
        return expireStrings;
    }

    public Map<String, Map<String, Double>> getHash() {
        return hash;
    }

    public Map<String, Map<String, Double>> getExpireHash() {
        return expireHash;
    }

    @Override
    public String toString() {
        return "AccumulateRedis{" +
                "strings=" + strings +
                ", expireStrings=" + expireStrings +
                ", hash=" + hash +
                ", expireHash=" + expireHash +
                '}';
    }


}
