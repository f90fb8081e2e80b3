/*
 * Tests that TicketSpout emits a ticket with its message id, whether delivered by a RocketMQ push
 * consumer or through the ONS consume method. It also checks that any body is acknowledged with
 * CommitMessage even when it is not a ticket, and that concurrent deliveries never emit at the
 * same time. Each test opens the spout on a collector that puts emissions into the emitted queue.
 */
package com.mibetra.booker.topo.spout;

import static com.mibetra.booker.TestTickets.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import backtype.storm.spout.ISpoutOutputCollector;
import backtype.storm.spout.SpoutOutputCollector;

import cn.hutool.core.thread.ThreadUtil;

import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.common.consumer.ConsumeFromWhere;
import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Message;
import com.mibetra.booker.config.ConfigReader;
import com.mibetra.booker.producer.impl.RocketMQProducer;
import com.mibetra.booker.util.SerializeUtil;
import com.mibetra.vb.dto.TicketInfo;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;

public class TicketSpoutTest {
    private static final ConfigReader CONFIG_READER = ConfigReader.getConfigReader();
    private static final String TOPIC = CONFIG_READER.get("mq.trade.topic");

    private final LinkedBlockingQueue<List<Object>> emitted = new LinkedBlockingQueue<>();
    private final TicketSpout ticketSpout = new TicketSpout();

    @Before
    public void setUp() {
        // mq.type TEST: open subscribes to nothing, the tests hand the spout its messages
        ticketSpout.open(null, null, spoutCollector(emitted));
    }

    /**
     * Needs the RocketMQ name server and broker of stubs/services.sh.
     */
    @Test
    public void rocketMQTicketIsEmitted() throws Exception {
        // A tag and consumer group unique to each run keep the subscription from matching messages
        // left on the topic by earlier runs.
        String tag = "test" + System.nanoTime();
        DefaultMQPushConsumer consumer = new DefaultMQPushConsumer("booker_test_" + tag);
        consumer.setNamesrvAddr(CONFIG_READER.get("mq.namesrv.addr"));
        // A new group starting from the first offset does not skip the message sent just after
        // start.
        consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
        consumer.subscribe(TOPIC, tag);
        consumer.registerMessageListener(ticketSpout);
        consumer.start();
        try {
            RocketMQProducer.getProducer().send(TOPIC, tag, single("Q1", 1, "001", "HAD", "1", 100, 250));
            // The broker round trip can be slow, so the test waits up to 60 seconds before failing
            // on null.
            List<Object> emission = emitted.poll(60, TimeUnit.SECONDS);
            assertNotNull(emission);
            assertEquals("Q1", ((TicketInfo) emission.get(0)).getTid());
            // The total price of detail 1 must survive serialisation and delivery unchanged.
            assertEquals(250d, ((TicketInfo) emission.get(0)).getMap().get(1).getTotal_price().doubleValue(), 0);
            assertNotNull(emission.get(1));
        } finally {
            // Shutting down in finally keeps a failed assertion from leaving the consumer running.
            consumer.shutdown();
        }
    }

    /**
     * Wraps the body in an ONS message on the configured trade tag with the fixed id "ons-1",
     * which the test expects back as the second emitted value.
     */
    private Action consume(byte[] body) {
        Message message = new Message(TOPIC, CONFIG_READER.get("mq.trade.tag"), body);
        message.setMsgID("ons-1");
        return ticketSpout.consume(message, new ConsumeContext());
    }

    @Test
    public void onsTicketIsEmitted() {
        assertEquals(Action.CommitMessage, consume(SerializeUtil.serialize(single("O1", 1, "001", "HAD", "1", 100, 250))));
        List<Object> emission = emitted.poll();
        assertEquals("O1", ((TicketInfo) emission.get(0)).getTid());
        assertEquals("ons-1", emission.get(1));

        // a body that is no ticket is logged, not emitted
        assertEquals(Action.CommitMessage, consume(SerializeUtil.serialize("not a ticket")));
        // Raw bytes that are not a serialised object are also acknowledged and not emitted.
        assertEquals(Action.CommitMessage, consume(new byte[]{1, 2, 3}));
        assertTrue(emitted.isEmpty());
    }

    @Test
    public void concurrentDeliveriesEmitOneAtATime() throws Exception {
        final AtomicInteger emitting = new AtomicInteger();
        final AtomicInteger mostAtOnce = new AtomicInteger();
        // Reopening replaces the collector with one whose emit counts overlapping calls.
        ticketSpout.open(null, null, new SpoutOutputCollector((ISpoutOutputCollector) null) {
            @Override
            public List<Integer> emit(List<Object> tuple) {
                mostAtOnce.accumulateAndGet(emitting.incrementAndGet(), Math::max);
                // Sleeping 200 ms keeps each emit in progress long enough for a second concurrent
                // emit to push the count to 2.
                ThreadUtil.sleep(200);
                emitting.decrementAndGet();
                return null;
            }
        });
        final byte[] body = SerializeUtil.serialize(single("O2", 1, "001", "HAD", "1", 100, 250));
        // Two threads deliver the same body at once.
        Thread other = new Thread(() -> consume(body));
        other.start();
        consume(body);
        other.join();
        // A peak of 1 means the two emits never overlapped.
        assertEquals(1, mostAtOnce.get());
    }
}
