/*
 * Drives CheckBolt, CalculateBolt and InplayReduceBolt by hand, feeding each the values the
 * previous one emitted into the shared emitted queue. An early ticket gets its success reply at
 * check and is booked by calculate without emitting anything further. An in-play ticket gets no
 * reply at check. CalculateBolt, run as a thread, books it at once and emits it again only after
 * the user's delay. The reduce bolt then sends the reply.
 */
package com.mibetra.booker.topo.bolt;

import static com.mibetra.booker.TestTickets.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mibetra.booker.producer.impl.MockProducer;
import com.mibetra.vb.dto.InplayReduceInfo;
import com.mibetra.vb.dto.TicketInfo;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

/**
 * Tickets pass check, calculate and in-play reduce as the topology joins the bolts.
 */
public class TopologyFlowTest {
    /**
     * Every collector in a test writes here, and the tests poll with a timeout so a missing
     * emission fails instead of hanging.
     */
    private final LinkedBlockingQueue<List<Object>> emitted = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        reset();
        seedSoccerLimits();
    }

    /**
     * The bolt is prepared with null config and context and emits into emitted. Polling returns
     * null if nothing arrives within one second.
     */
    private List<Object> check(TicketInfo ticketInfo) throws Exception {
        CheckBolt checkBolt = new CheckBolt();
        checkBolt.prepare(null, null, collector(emitted));
        checkBolt.execute(tuple(ticketInfo, "msg-" + ticketInfo.getTid()));
        return emitted.poll(1, TimeUnit.SECONDS);
    }

    @Test
    public void earlyTicketIsAnsweredAndBooked() throws Exception {
        List<Object> emission = check(single("E1", 1, "001", "HAD", "1", 100, 250));
        assertEquals("early", emission.get(0));
        assertEquals("success", replies().get(0).getTag());

        new CalculateBolt().execute(tuple(emission.get(1), emission.get(2)));
        assertEquals(100d, get("TotalInvestment"), 0);
        assertEquals(-150d, get("001:HAD:1:position"), 0);
        // An early ticket must leave calculate without a further emission.
        assertTrue(emitted.isEmpty());
    }

    @Test
    public void inplayTicketIsHeldThenSettled() throws Exception {
        hset("stealChickenUserDelay", "A1u1", 300);
        hset("statistics", "001", "0-0");
        TicketInfo ticketInfo = single("I1", 1, "001", "HAD", "1", 100, 250);
        ticketInfo.setDeathOrInplay(1);

        List<Object> emission = check(ticketInfo);
        assertEquals("inplay", emission.get(0));
        assertTrue("no reply before the delay", replies().isEmpty());

        CalculateBolt calculateBolt = new CalculateBolt();
        // prepare is not called here, so the collector is set on the field directly before the
        // drain thread can emit.
        calculateBolt.outputCollector = collector(emitted);
        Thread drain = new Thread(calculateBolt);
        // As a daemon thread, the drain loop cannot keep the JVM alive after the test ends.
        drain.setDaemon(true);
        drain.start();
        calculateBolt.execute(tuple(emission.get(1), emission.get(2)));
        // The investment is booked during execute, before the delay has passed.
        assertEquals(100d, get("TotalInvestment"), 0);

        List<Object> held = emitted.poll(5, TimeUnit.SECONDS);
        assertNotNull(held);
        assertEquals("inplay", held.get(0));
        assertTrue(System.currentTimeMillis() >= ticketInfo.getMsgSendTime() + 300);

        InplayReduceBolt reduceBolt = new InplayReduceBolt();
        reduceBolt.prepare(null, null, null);
        reduceBolt.execute(tuple((InplayReduceInfo) held.get(1)));
        MockProducer.Message reply = replies().get(0);
        assertEquals("success", reply.getTag());
        assertEquals("I1", ((TicketInfo) reply.getObject()).getTid());
    }
}
