/*
 * Contract turning a ticket and message id into an InplayReduceInfo for implementations to fill
 * in.
 */
package com.mibetra.booker.service;

import com.mibetra.booker.producer.Producer;
import com.mibetra.booker.redis.RedisOps;
import com.mibetra.vb.dto.InplayReduceInfo;
import com.mibetra.vb.dto.TicketInfo;

import java.io.Serializable;

/**
 * 计算服务
 */
public interface CalculateService extends Serializable {

    /**
     * Interface fields are static final, so all implementations share these handles.
     */
    RedisOps REDIS_OPS = RedisOps.getRedisOps();

    Producer PRODUCER = Producer.getProducer();

    InplayReduceInfo calculate(TicketInfo ticketInfo, String msgId);
}
