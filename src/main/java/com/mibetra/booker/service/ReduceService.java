/*
 * Serializable contract that applies an InplayReduceInfo, the type CalculateService produces;
 * implementations share one static Redis handle.
 */
package com.mibetra.booker.service;

import com.mibetra.booker.redis.RedisOps;
import com.mibetra.vb.dto.InplayReduceInfo;

import java.io.Serializable;

/**
 * 扣钱服务
 */
public interface ReduceService extends Serializable {

    RedisOps REDIS_OPS = RedisOps.getRedisOps();

    /**
     * 扣钱
     */
    void reduce(InplayReduceInfo reduceInfo);
}
