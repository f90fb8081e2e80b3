/*
 * Static fixtures shared by the tests. They build TicketInfo objects from JSON text through
 * GenerateTickets, seed and read the mock Redis in REDIS, and drain replies from the mock
 * producer. They also fake Storm tuples and collectors with dynamic proxies. REDIS and PRODUCER
 * are shared across the process, so state carries over between tests unless reset runs first; the
 * test classes here call it from their @Before methods.
 */
package com.mibetra.booker;

import backtype.storm.spout.ISpoutOutputCollector;
import backtype.storm.spout.SpoutOutputCollector;
import backtype.storm.task.IOutputCollector;
import backtype.storm.task.OutputCollector;
import backtype.storm.tuple.Tuple;

import com.mibetra.booker.producer.impl.MockProducer;
import com.mibetra.booker.redis.impl.MockRedisOps;
import com.mibetra.booker.util.GenerateTickets;
import com.mibetra.vb.dto.TicketInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

/**
 * Test helpers: tickets built from JSON the way the platform's are, the TEST Redis and producer,
 * and tuples and collectors for the bolts.
 */
public class TestTickets {
    public static final MockRedisOps REDIS = MockRedisOps.getRedisOps();
    public static final MockProducer PRODUCER = MockProducer.getProducer();
    /**
     * A fixed day that the tests expect in dated keys, as in 1:HAD:20261218:singleInvest and
     * fbTotal:20261218.
     */
    public static final String DAY = "20261218";

    /**
     * Empties the whole mock store, so any seeding must come after this call.
     */
    public static void reset() {
        REDIS.getRedis().clear();
        PRODUCER.cleanQueue();
    }

    /**
     * A single on one match: product, option, stake and total price (stake times odds).
     */
    public static TicketInfo single(String tid, int ballType, String code, String prod, String opt, double stake, double totalPrice) {
        // %s on a double writes 100.0 or 1000.01, which the JSON reads as a number. Statistics are
        // always 0-0, so findInplayMatch reports a single's match.
        String match = String.format("{\"l_code\":\"%s\",\"l_prod\":\"%s\",\"l_opt\":\"%s\",\"inv_match\":%s,\"local_m\":1,\"statistics\":\"0-0\"}",
                code, prod, opt, stake);
        // The detail sits under key "1" with sid 1 and local_m 1, so tests reach it with
        // getMap().get(1).
        return ticket(tid, ballType, stake, String.format("\"1\":{\"sid\":1,\"local_m\":1,\"currentProduct\":\"%s\",\"inv_allup\":%s,\"total_price\":%s,\"list\":[%s]}",
                prod, stake, totalPrice, match));
    }

    /**
     * A 2-leg all-up of two matches on the same product.
     */
    public static TicketInfo allUp(String tid, String code1, String opt1, String code2, String opt2, double stake, double totalPrice) {
        // These legs carry no statistics, so findInplayMatch reports none of an all-up's matches;
        // each leg's inv_match is the whole stake.
        String matches = String.format("{\"l_code\":\"%s\",\"l_prod\":\"HAD\",\"l_opt\":\"%s\",\"inv_match\":%s,\"local_m\":1},"
                + "{\"l_code\":\"%s\",\"l_prod\":\"HAD\",\"l_opt\":\"%s\",\"inv_match\":%s,\"local_m\":1}", code1, opt1, stake, code2, opt2, stake);
        // local_m 2 marks a two-leg all-up, and the sport is fixed to soccer (1).
        return ticket(tid, 1, stake, String.format("\"1\":{\"sid\":1,\"local_m\":2,\"currentProduct\":\"HAD\",\"inv_allup\":%s,\"total_price\":%s,\"list\":[%s]}",
                stake, totalPrice, matches));
    }

    private static TicketInfo ticket(String tid, int ballType, double total, String details) {
        // Every ticket belongs to user u1 of agent A1, is early (deathOrInplay 0) and is sold at
        // 10:00 on the fixed day; tests switch a ticket to in-play afterwards.
        TicketInfo ticketInfo = GenerateTickets.generateTicketInfo(String.format("{\"tid\":\"%s\",\"uid\":\"u1\",\"agentId\":\"A1\","
                + "\"sellingTime\":\"2026-12-18 10:00:00\",\"deathOrInplay\":0,\"ballType\":%d,\"totalInvestment\":%s,\"map\":{%s}}",
                tid, ballType, total, details));
        // The send time is set after parsing to the current clock, so an in-play delay counted
        // from it ends in the future.
        ticketInfo.setMsgSendTime(System.currentTimeMillis());
        return ticketInfo;
    }

    /**
     * Limits under which a soccer HAD single on match 001 or an all-up of it is accepted.
     */
    public static void seedSoccerLimits() {
        // With a default largest stake of 5000 and position limits of -10000, the test tickets
        // pass every check; a test that needs a refusal overwrites one key.
        hset("0:allBigInvest", "HAD", 5000);
        hset("001:HAD:positionLimit", "1", -10000);
        set("HAD:1:positionLimitMax", -10000);
        set("1:HAD:2:allUpPositionLimit", -10000);
        set("1:bigDealAlertLine", 1000);
        set("1:HAD:maxNetlossInit", 50);
        set("1:HAD:maxNetlossIncr", 10);
        set("1:HAD:maxNetlossBounceBack", 5);
    }

    public static void set(String key, Object value) {
        // Values are stored as strings, as Redis holds them: 50 becomes "50".
        REDIS.getRedis().put(key, String.valueOf(value));
    }

    @SuppressWarnings("unchecked")
    public static void hset(String hash, String field, Object value) {
        // A hash is a nested Map in the mock store; the first field written creates it, and later
        // fields go into the same map.
        Map<String, String> map = (Map<String, String>) REDIS.getRedis().get(hash);
        if (map == null) {
            map = new HashMap<>();
            REDIS.getRedis().put(hash, map);
        }
        map.put(field, String.valueOf(value));
    }

    public static double get(String key) {
        return REDIS.getDouble(key);
    }

    /**
     * Every reply sent so far, oldest first, emptying the producer's queue.
     */
    public static List<MockProducer.Message> replies() {
        // Each obtainLastEntity call yields the newest remaining message; inserting each at index
        // 0 turns newest-first into oldest-first. The loop ends only when NoSuchElementException
        // signals an empty queue.
        List<MockProducer.Message> replies = new ArrayList<>();
        while (true) {
            try {
                replies.add(0, PRODUCER.obtainLastEntity());
            } catch (java.util.NoSuchElementException e) {
                return replies;
            }
        }
    }

    public static Tuple tuple(Object... values) {
        final List<Object> list = Arrays.asList(values);
        // The proxy answers only getValue(i) from the given values; every other Tuple call returns
        // null, so code under test may only read values this way.
        return (Tuple) Proxy.newProxyInstance(Tuple.class.getClassLoader(), new Class[]{Tuple.class},
                (proxy, method, args) -> method.getName().equals("getValue") ? list.get((Integer) args[0]) : null);
    }

    /**
     * A collector that puts each emission into emitted as (stream, values...).
     */
    public static OutputCollector collector(final BlockingQueue<List<Object>> emitted) {
        // OutputCollector passes emit to IOutputCollector.emit(streamId, anchors, tuple), so
        // args[0] is the stream and args[2] the values; ack, fail and other calls do nothing.
        return new OutputCollector((IOutputCollector) Proxy.newProxyInstance(IOutputCollector.class.getClassLoader(),
                new Class[]{IOutputCollector.class}, (proxy, method, args) -> {
                    if (method.getName().equals("emit")) {
                        List<Object> emission = new ArrayList<>();
                        emission.add(args[0]);
                        emission.addAll((List<?>) args[2]);
                        emitted.add(emission);
                    }
                    return null;
                }));
    }

    /**
     * A spout collector that puts each emitted tuple's values into emitted.
     */
    public static SpoutOutputCollector spoutCollector(final BlockingQueue<List<Object>> emitted) {
        // No delegate is given; only this one-argument emit is overridden, so spouts under test
        // may use only it.
        return new SpoutOutputCollector((ISpoutOutputCollector) null) {
            @Override
            public List<Integer> emit(List<Object> tuple) {
                emitted.add(tuple);
                return null;
            }
        };
    }
}
