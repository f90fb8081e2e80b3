/*
 * Integration tests against a live Redis reached through Sentinel. One applies an AccumulateRedis
 * batch of increments, checks each read method, then undoes the batch with batchExecReverse. The
 * other cuts the backend's connections before a reversal and expects an exception rather than a
 * silent return.
 */
package com.mibetra.booker.redis.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import cn.hutool.core.util.StrUtil;

import com.mibetra.booker.config.ConfigReader;
import com.mibetra.booker.util.AccumulateRedis;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * Needs the Redis master and Sentinel of stubs/services.sh.
 */
public class SentinelRedisOpsTest {
    private static final ConfigReader CONFIG_READER = ConfigReader.getConfigReader();
    private final SentinelRedisOps redisOps = SentinelRedisOps.getRedisOps();
    /**
     * JUnit builds a new instance for each test method, so each test gets its own nanoTime key
     * prefix.
     */
    private final String k = "test:" + System.nanoTime() + ":";

    @Test
    public void batchThenReverseBringsEveryCounterBack() {
        AccumulateRedis batch = new AccumulateRedis();
        batch.incr(k + "s", 1.5);
        // Both increments land on the same key: 1.5 + 1.0 = 2.5.
        batch.incr(k + "s", 1.0);
        // incrExpire adds like incr; the reads below cannot tell the two apart.
        batch.incrExpire(k + "e", -4.0);
        batch.incr(k + "h", "f", 3.0);
        batch.incrExpire(k + "eh", "f1", 5.0);
        batch.incrExpire(k + "eh", "f2", -6.0);

        redisOps.batchExec(batch);
        assertEquals("2.5", redisOps.get(k + "s"));
        // Values come back in argument order, and a missing key reads as 0.
        assertArrayEquals(new double[]{2.5, -4.0, 0}, redisOps.multiGetDouble(k + "s", k + "e", k + "missing"), 0);
        assertEquals(3.0, redisOps.hGetDouble(k + "h", "f"), 0);
        // The stored text of 5.0 reads back as "5", while 2.5 stays "2.5".
        assertEquals("5", redisOps.hGet(k + "eh", "f1"));
        assertEquals(2, redisOps.hGetAll(k + "eh").size());
        assertEquals(-6.0, redisOps.hGetAllDouble(k + "eh").get("f2"), 0);
        // The list follows the requested fields, and the missing f3 reads 0.0.
        assertEquals(Arrays.asList(5.0, -6.0, 0.0), redisOps.hMGetDouble(k + "eh", Arrays.asList("f1", "f2", "f3")));

        // Reversal subtracts each increment of the same batch object, bringing every counter back
        // to 0.
        redisOps.batchExecReverse(batch);
        assertEquals(0, redisOps.getDouble(k + "s"), 0);
        assertEquals(0, redisOps.getDouble(k + "e"), 0);
        assertEquals(0, redisOps.hGetDouble(k + "h", "f"), 0);
        // After reversal f1 is still in the hash with 0.0: fields are set back to zero, not
        // deleted.
        assertEquals(Collections.singletonMap("f1", 0.0), Collections.singletonMap("f1", redisOps.hGetAllDouble(k + "eh").get("f1")));
        assertEquals(0, redisOps.hGetDouble(k + "eh", "f2"), 0);

        redisOps.setDouble(k + "d", 1.25);
        assertEquals(1.25, redisOps.getDouble(k + "d"), 0);
        // A missing hash gives null from hGet, while the double readers give 0.
        assertNull(redisOps.hGet(k + "none", "f"));
    }

    @Test
    public void failedReversalReachesTheCaller() {
        AccumulateRedis batch = new AccumulateRedis();
        batch.incr(k + "s", 1.0);
        // The counter is first brought to 1.0 so a lost reversal can be seen.
        redisOps.batchExec(batch);

        // the master drops this backend's connections (database 6) before the reversal
        HostAndPort sentinel = HostAndPort.parseString(CONFIG_READER.get("redis.sentinels").split(";")[0]);
        // Asks the first configured Sentinel, from the ;-separated host:port list, for the current
        // master's host and port.
        List<String> master;
        try (Jedis jedis = new Jedis(sentinel.getHost(), sentinel.getPort())) {
            master = jedis.sentinelGetMasterAddrByName(CONFIG_READER.get("sentinels.master.name"));
        }
        try (Jedis jedis = new Jedis(master.get(0), Integer.parseInt(master.get(1)))) {
            jedis.auth(CONFIG_READER.get("redis.password"));
            // Each CLIENT LIST line that contains db=6 is killed by its addr value.
            for (String client : jedis.clientList().split("\n")) {
                if (client.contains(" db=6 ")) {
                    jedis.clientKill(StrUtil.subBetween(client, " addr=", " "));
                }
            }
        }
        try {
            // The reversal must throw JedisConnectionException; reaching fail means the error was
            // swallowed.
            redisOps.batchExecReverse(batch);
            fail("the failed reversal was reported as done");
        } catch (JedisConnectionException expected) {
        }
        // A later read succeeds and still shows 1.0, so the failed reversal subtracted nothing.
        assertEquals(1.0, redisOps.getDouble(k + "s"), 0);
    }
}
