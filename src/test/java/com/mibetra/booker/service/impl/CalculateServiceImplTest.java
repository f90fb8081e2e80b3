/*
 * Tests CalculateServiceImpl.calculate on the mock Redis seeded with soccer limits: the counters a
 * single and an all-up add, how all-up pool positions move, when position warnings go out, and
 * which delay an in-play ticket gets. calculate returns null for an early ticket and an
 * InplayReduceInfo for an in-play one; its delayTime minus the ticket's msgSendTime is the chosen
 * delay.
 */
package com.mibetra.booker.service.impl;

import static com.mibetra.booker.TestTickets.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mibetra.booker.producer.impl.MockProducer;
import com.mibetra.vb.dto.InplayReduceInfo;
import com.mibetra.vb.dto.TicketInfo;
import com.mibetra.vb.dto.WarningTicket;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class CalculateServiceImplTest {
    /**
     * Hash prefix of the soccer (1) two-leg (2) HAD all-up pool of matches 001 and 002; its
     * investment, liability and position hashes are each keyed by selection.
     */
    private static final String POOL = "allUp:1:2:HAD:001HAD:002HAD:";

    private final CalculateServiceImpl calculateService = new CalculateServiceImpl();

    @Before
    public void setUp() {
        reset();
        seedSoccerLimits();
    }

    @Test
    public void singleBooking() {
        // An early ticket is booked at once, so no settlement record comes back.
        assertNull(calculateService.calculate(single("S1", 1, "001", "HAD", "1", 100, 250), "m"));
        assertEquals(100d, get("001:HAD:1:invest"), 0);
        assertEquals(100d, get("001:HAD:totalInvest"), 0);
        assertEquals(250d, get("001:HAD:1:totalPrice"), 0);
        assertEquals(100d, get("1:HAD:" + DAY + ":singleInvest"), 0);
        assertEquals(100d, get("TotalAliveInvestment"), 0);
        assertEquals(100d, get("fbTotal:" + DAY), 0);
        // Every stake counter gets the stake, 100, including the daily, live, sport and agent
        // totals.
        assertEquals(100d, get("A1fbInvestment"), 0);
        // the chosen option loses the price, the others win the stake
        assertEquals(-150d, get("001:HAD:1:position"), 0);
        // Option 1 takes 100 and pays 250, giving 100 - 250 = -150; X and 2 keep the 100.
        assertEquals(100d, get("001:HAD:X:position"), 0);
        assertEquals(100d, get("001:HAD:2:position"), 0);
    }

    @Test
    public void allUpBooking() {
        set("1:HAD:2:allUpInitial", 50);
        // A two-leg all-up with stake 100 that pays 600 if both legs win.
        calculateService.calculate(allUp("A1", "001", "1", "002", "2", 100, 600), "m");
        assertEquals(100d, get("1:HAD:" + DAY + ":allUpInvest"), 0);
        // The selection field joins each leg's match, product and option, each followed by a
        // colon.
        assertEquals(100d, REDIS.hGetDouble(POOL + "investment", "001HAD1:002HAD2:"), 0);
        assertEquals(600d, REDIS.hGetDouble(POOL + "liability", "001HAD1:002HAD2:"), 0);
        // Each leg's banker counter gets the whole stake.
        assertEquals(100d, get("001:HAD:1:allUpBankerInvest"), 0);
        assertEquals(100d, get("002:HAD:2:allUpBankerInvest"), 0);
        // The chosen selection stands at 100 - 600 = -500, while every other selection holds the
        // stake in others.
        assertEquals(-500d, REDIS.hGetDouble(POOL + "position", "001HAD1:002HAD2:"), 0);
        assertEquals(100d, REDIS.hGetDouble(POOL + "position", "001HAD:002HAD:others"), 0);

        // another selection of the pool starts from the others position
        calculateService.calculate(allUp("A2", "001", "2", "002", "1", 100, 600), "m");
        // The new selection starts from others (100), gains 100 and pays 600: 100 + 100 - 600 =
        // -400.
        assertEquals(-400d, REDIS.hGetDouble(POOL + "position", "001HAD2:002HAD1:"), 0);
        // The first selection gains the second stake: -500 + 100 = -400, and others grows to 200.
        assertEquals(-400d, REDIS.hGetDouble(POOL + "position", "001HAD1:002HAD2:"), 0);
        assertEquals(200d, REDIS.hGetDouble(POOL + "position", "001HAD:002HAD:others"), 0);
        // -500 on -10000 is 5 %, under the 50 % start set above, so nothing is sent.
        assertTrue(replies().isEmpty());
    }

    @Test
    public void positionWarnings() {
        // -6000 on a line of -10000 is 60 %, past the 50 % start: the next line becomes 70 %
        calculateService.calculate(single("W1", 1, "001", "HAD", "1", 100, 6100), "m");
        // The single stands at 100 - 6100 = -6000.
        List<MockProducer.Message> replies = replies();
        assertEquals(1, replies.size());
        assertEquals("positionWarning", replies.get(0).getTag());
        WarningTicket warning = (WarningTicket) replies.get(0).getObject();
        assertEquals("001HAD1", warning.getComb());
        assertEquals(-6000d, warning.getCombPosition(), 0);
        assertEquals(-10000d, warning.getLimit(), 0);
        assertEquals("0.6", warning.getWarning());

        // The position moves to -6000 + 100 - 600 = -6500, or 65 %.
        calculateService.calculate(single("W2", 1, "001", "HAD", "1", 100, 600), "m");
        assertTrue("65 % is below the next line", replies().isEmpty());
        // The position moves to -6500 + 100 - 1100 = -7500, or 75 %, past the 70 % line, so one
        // warning is sent.
        calculateService.calculate(single("W3", 1, "001", "HAD", "1", 100, 1100), "m");
        assertEquals(1, replies().size());

        // all-up: -500 on -10000 is 5 %, past a 3 % start
        set("1:HAD:2:allUpInitial", 3);
        set("1:HAD:2:allUpIncremental", 1);
        calculateService.calculate(allUp("W4", "001", "1", "002", "2", 100, 600), "m");
        replies = replies();
        assertEquals(1, replies.size());
        warning = (WarningTicket) replies.get(0).getObject();
        assertEquals("001HAD1:002HAD2:", warning.getComb());
        assertEquals(-500d, warning.getCombPosition(), 0);
        // The all-up ratio is written with four decimals, unlike the single's 0.6.
        assertEquals("0.0500", warning.getWarning());
    }

    /**
     * Marks the ticket in-play and returns its chosen delay in ms.
     */
    private long delay(TicketInfo ticketInfo) {
        ticketInfo.setDeathOrInplay(1);
        InplayReduceInfo inplayReduceInfo = calculateService.calculate(ticketInfo, "m");
        assertEquals(ticketInfo, inplayReduceInfo.getTicketInfo());
        return inplayReduceInfo.getDelayTime() - ticketInfo.getMsgSendTime();
    }

    @Test
    public void inplayDelayChoice() {
        // stake line 1000: 3000 ms up to it, 8000 ms above it
        assertEquals(3000, delay(single("D1", 1, "001", "HAD", "1", 1000, 2000)));
        assertEquals(8000, delay(single("D2", 1, "001", "HAD", "1", 1000.01, 2000)));
        // a match delay in seconds wins when longer; 0 takes the sport's default
        hset("inplayDelayTime", "001", 20);
        // The match delay is in seconds: 20 gives 20000, longer than the 3000 default.
        assertEquals(20000, delay(single("D3", 1, "001", "HAD", "1", 100, 250)));
        hset("inplayDelayTime", "001", 0);
        set("1:DelayTime", 12);
        // With the match delay at 0, the sport key 1:DelayTime is used: 12 s gives 12000.
        assertEquals(12000, delay(single("D4", 1, "001", "HAD", "1", 100, 250)));
        // the user's own delay replaces all of it
        hset("stealChickenUserDelay", "A1u1", 500);
        // The user delay is used unscaled, so 500 means 500 ms, even though it is shorter than the
        // others.
        assertEquals(500, delay(single("D5", 1, "001", "HAD", "1", 100, 250)));
    }
}
