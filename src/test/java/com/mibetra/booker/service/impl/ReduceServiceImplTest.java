/*
 * Tests how the in-play reduce step settles a booking already made by CalculateServiceImpl: it
 * keeps the booking, or refuses and reverses it when the match score changed, when the ticket is
 * too old, or when the statistics hash is gone. Every test books one single through book() and
 * then settles it through settle(). settle() expects exactly one reply and returns the refused
 * ticket for checking. setUp rebuilds the shared store through the TestTickets helpers and records
 * match 001 at 0-0, so the score seen at booking is fixed.
 */
package com.mibetra.booker.service.impl;

import static com.mibetra.booker.TestTickets.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.mibetra.booker.producer.impl.MockProducer;
import com.mibetra.vb.dto.InplayReduceInfo;
import com.mibetra.vb.dto.RefusedTicket;
import com.mibetra.vb.dto.TicketInfo;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ReduceServiceImplTest {
    private final ReduceServiceImpl reduceService = new ReduceServiceImpl();

    @Before
    public void setUp() {
        reset();
        seedSoccerLimits();
        hset("statistics", "001", "0-0");
    }

    /**
     * sentAgo backdates the message send time by that many milliseconds, so a test can make the
     * ticket look old by the time reduce runs. The replies() call clears what booking sent, so
     * settle's count of one covers only the reduce reply.
     */
    private InplayReduceInfo book(long sentAgo) {
        TicketInfo ticketInfo = single("R1", 1, "001", "HAD", "1", 100, 250);
        ticketInfo.setDeathOrInplay(1);
        ticketInfo.setMsgSendTime(System.currentTimeMillis() - sentAgo);
        InplayReduceInfo inplayReduceInfo = new CalculateServiceImpl().calculate(ticketInfo, "m");
        assertEquals(100d, get("TotalInvestment"), 0);
        replies();
        return inplayReduceInfo;
    }

    private RefusedTicket settle(InplayReduceInfo inplayReduceInfo, String tag) {
        reduceService.reduce(inplayReduceInfo);
        List<MockProducer.Message> replies = replies();
        assertEquals(1, replies.size());
        assertEquals(tag, replies.get(0).getTag());
        // Only a "fail" reply carries a RefusedTicket. For "success" the method returns null and
        // the caller ignores it.
        return tag.equals("fail") ? (RefusedTicket) replies.get(0).getObject() : null;
    }

    @Test
    public void acceptedKeepsTheBooking() {
        settle(book(0), "success");
        assertEquals(100d, get("TotalInvestment"), 0);
        // The position is the stake minus the total price: 100 - 250 = -150.
        assertEquals(-150d, get("001:HAD:1:position"), 0);
    }

    @Test
    public void changedMatchIsRefusedAndReversed() {
        InplayReduceInfo inplayReduceInfo = book(0);
        // Changing the score after booking but before reduce is what makes reduce treat the match
        // as having a key event.
        hset("statistics", "001", "1-0");
        RefusedTicket refused = settle(inplayReduceInfo, "fail");
        assertEquals("001比赛发生关键事件，交易拒绝", refused.getReason());
        // The refused detail must be the very map entry 1 of the booked ticket, not a copy.
        assertSame(inplayReduceInfo.getTicketInfo().getMap().get(1), refused.getTicketDetailInfo());
        assertEquals(0d, get("TotalInvestment"), 0);
        assertEquals(0d, get("001:HAD:1:position"), 0);
        // Reversal must leave the other outcome of the same market at zero as well.
        assertEquals(0d, get("001:HAD:X:position"), 0);
    }

    @Test
    public void timedOutIsRefusedAndReversed() {
        // A send time 120001 ms in the past makes reduce refuse the ticket as timed out rather
        // than for a score change.
        RefusedTicket refused = settle(book(120001), "fail");
        assertEquals("因风险控制原因，交易拒绝，请稍后尝试", refused.getReason());
        // A timeout refusal carries no ticket detail, unlike a score-change refusal.
        assertNull(refused.getTicketDetailInfo());
        assertEquals(0d, get("TotalInvestment"), 0);
    }

    @Test
    public void missingStatisticsIsRefused() {
        InplayReduceInfo inplayReduceInfo = book(0);
        // With the whole statistics hash removed, the reason text no longer starts with the match
        // id.
        REDIS.getRedis().remove("statistics");
        assertEquals("比赛发生关键事件，交易拒绝", settle(inplayReduceInfo, "fail").getReason());
        assertEquals(0d, get("TotalInvestment"), 0);
    }
}
