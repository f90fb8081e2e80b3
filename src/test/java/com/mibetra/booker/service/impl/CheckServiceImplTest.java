/*
 * Tests CheckServiceImpl.check. Each refusal returns false and sends one fail reply carrying the
 * same ticket and a reason. An accepted early ticket gets a success reply, preceded by a bigAlert
 * when its stake is over 1000. The refusal steps run in order on shared Redis, each loosening the
 * previous limit so the next ticket reaches a later rule.
 */
package com.mibetra.booker.service.impl;

import static com.mibetra.booker.TestTickets.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mibetra.booker.producer.impl.MockProducer;
import com.mibetra.vb.dto.RefusedTicket;
import com.mibetra.vb.dto.TicketInfo;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class CheckServiceImplTest {
    /**
     * Reason expected for the stake, position and broken-detail refusals; the per-user limit uses
     * a different text.
     */
    private static final String POSITION_REJECT_INFO = "因风险控制原因，交易拒绝，请稍后尝试";

    private final CheckServiceImpl checkService = new CheckServiceImpl();

    @Before
    public void setUp() {
        reset();
        seedSoccerLimits();
    }

    private RefusedTicket assertRefused(TicketInfo ticketInfo, String reason) {
        // The helper also drains every reply, so the next refusal sees only its own.
        assertFalse(checkService.check(ticketInfo, "m"));
        List<MockProducer.Message> replies = replies();
        assertEquals(1, replies.size());
        assertEquals("fail", replies.get(0).getTag());
        RefusedTicket refusedTicket = (RefusedTicket) replies.get(0).getObject();
        assertSame(ticketInfo, refusedTicket.getTicketInfo());
        assertEquals(reason, refusedTicket.getReason());
        return refusedTicket;
    }

    @Test
    public void refusals() {
        // per-user limit: the whole ticket's total against the agent+uid field
        hset("stealChickenUserLimit", "A1u1", 99);
        assertRefused(single("T1", 1, "001", "HAD", "1", 100, 250), "用户限额原因");
        // Raising the limit to the total of 100 lets later tickets pass: a total equal to the
        // limit is allowed.
        hset("stealChickenUserLimit", "A1u1", 100);

        // largest single stake: the agent's own limit wins over the default one
        hset("0:allBigInvest", "HAD", 50);
        // The default largest HAD stake, 50, is below the stake of 100.
        assertRefused(single("T2", 1, "001", "HAD", "1", 100, 250), POSITION_REJECT_INFO);
        // The agent's own limit of 100 replaces the default, and a stake equal to it passes.
        hset("A1:allBigInvest", "HAD", 100);
        assertTrue(checkService.check(single("T3", 1, "001", "HAD", "1", 100, 250), "m"));
        // Drains the success reply so the next refusal finds exactly one message.
        replies();

        // single position: 0 - 250 + 100 = -150 is below -100
        hset("001:HAD:positionLimit", "1", -100);
        set("HAD:1:positionLimitMax", -100);
        TicketInfo t4 = single("T4", 1, "001", "HAD", "1", 100, 250);
        // A position refusal names the detail that failed, by the same object.
        assertSame(t4.getMap().get(1), assertRefused(t4, POSITION_REJECT_INFO).getTicketDetailInfo());

        // all-up position: 0 - 600 + 100 = -500 is below -400
        set("1:HAD:2:allUpPositionLimit", -400);
        // The all-up is judged on its own limit key: 100 - 600 = -500, below -400.
        assertRefused(allUp("T5", "001", "1", "002", "2", 100, 600), POSITION_REJECT_INFO);

        // a detail with local_m 0 is an error: refused with no detail named
        TicketInfo broken = single("T6", 1, "001", "HAD", "1", 100, 250);
        broken.getMap().get(1).setLocal_m(0);
        // The refusal carries no detail.
        assertNull(assertRefused(broken, POSITION_REJECT_INFO).getTicketDetailInfo());
    }

    @Test
    public void bigAlertAndSuccessReply() {
        TicketInfo big = single("T7", 1, "001", "HAD", "1", 1000.01, 2000);
        // 1000.01 is over the 1000 alert line, so a bigAlert goes out before the success reply.
        assertTrue(checkService.check(big, "m"));
        List<MockProducer.Message> replies = replies();
        assertEquals("bigAlert", replies.get(0).getTag());
        assertEquals("success", replies.get(1).getTag());
        assertSame(big, replies.get(1).getObject());

        // at the line: no alert; in-play: no success reply yet
        TicketInfo inplay = single("T8", 1, "001", "HAD", "1", 1000, 2000);
        inplay.setDeathOrInplay(1);
        assertTrue(checkService.check(inplay, "m"));
        // Stake 1000 does not pass the line, and an in-play ticket gets no success reply here, so
        // nothing is sent.
        assertTrue(replies().isEmpty());
    }
}
