/*
 * Checks the Redis keys KeyFormer builds for a one-leg ticket of each sport: the position keys a
 * single's option affects, plus sample limit and total keys. The helper gets a KeyFormer for the
 * ticket and then sets its detail and leg before any key is read. Products without a fixed outcome
 * set read their option count from a match:product:options key, so those tests seed it first.
 */
package com.mibetra.booker.key;

import static com.mibetra.booker.TestTickets.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mibetra.vb.dto.TicketInfo;

import org.junit.Before;
import org.junit.Test;

public class KeyFormerTest {

    @Before
    public void setUp() {
        reset();
    }

    /**
     * The stake 10 and price 20 play no part in the keys; ballType chooses the sport and prod and
     * opt fill the leg.
     */
    private KeyFormer former(int ballType, String prod, String opt) throws Exception {
        TicketInfo ticketInfo = single("K", ballType, "M", prod, opt, 10, 20);
        KeyFormer keyFormer = KeyFormer.getKeyFormer(ticketInfo);
        keyFormer.setTicketDetailInfo(ticketInfo.getMap().get(1));
        keyFormer.setTicketMatchInfo(ticketInfo.getMap().get(1).getList().get(0));
        return keyFormer;
    }

    private String[] pool(int ballType, String prod, String opt) throws Exception {
        return former(ballType, prod, opt).getSinglePositionPool();
    }

    @Test
    public void soccerPools() throws Exception {
        // A soccer HAD pool lists all three outcomes, whatever option was chosen.
        assertArrayEquals(new String[]{"M:HAD:1:position", "M:HAD:X:position", "M:HAD:2:position"}, pool(1, "HAD", "X"));
        // For HHAD, the opposite handicap options 1[-1] and 2[1] give the same pool, and its draw
        // key is written from the first team's line as X[-1].
        assertArrayEquals(pool(1, "HHAD", "1[-1]"), pool(1, "HHAD", "2[1]"));
        assertEquals("M:HHAD:X[-1]:position", pool(1, "HHAD", "2[1]")[2]);
        set("M:FGS:options", 2);
        // FGS has no fixed outcome set: the pool runs from option 1 to n, with n read from
        // M:FGS:options, here 2.
        assertArrayEquals(new String[]{"M:FGS:1:position", "M:FGS:2:position"}, pool(1, "FGS", "1"));
        // The agent investment key is agentId followed by fbInvestment for soccer.
        assertEquals("A1fbInvestment", former(1, "HAD", "1").getAgentInvestment());
    }

    @Test
    public void esportsPools() throws Exception {
        // CRS[3] gives these four scores in this order for the option 2-1.
        assertArrayEquals(new String[]{"M:CRS[3]:2-0:position", "M:CRS[3]:0-2:position", "M:CRS[3]:2-1:position",
                "M:CRS[3]:1-2:position"}, pool(2, "CRS[3]", "2-1"));
        // CRS[2] gives three keys, esports HAD three and ML two.
        assertEquals(3, pool(2, "CRS[2]", "1-1").length);
        assertEquals(3, pool(2, "HAD", "1").length);
        assertEquals(2, pool(2, "ML", "1").length);
        // Esports reads its default largest stake from a key with an esport part.
        assertEquals("0:esport:allBigInvest", former(2, "HAD", "1").getDefaultAllBigInvest());
    }

    @Test
    public void basketballPools() throws Exception {
        // WNM gives twelve position keys.
        assertEquals(12, pool(3, "WNM", "1[1-5]").length);
        // For basketball HDC the line stays in the product part and the pool has two sides.
        assertArrayEquals(new String[]{"M:HDC[-3.5]:1:position", "M:HDC[-3.5]:2:position"}, pool(3, "HDC[-3.5]", "1"));
        // The basketball daily total is bkTotal: followed by the day.
        assertEquals("bkTotal:" + DAY, former(3, "HDC", "1").getTotalDateInvestment());
    }

    @Test
    public void eventPools() throws Exception {
        set("M:WIN:options", 3);
        // Event WIN, like FGS, takes its option count from a stored key, here 3.
        assertArrayEquals(new String[]{"M:WIN:1:position", "M:WIN:2:position", "M:WIN:3:position"}, pool(4, "WIN", "2"));
        // The all-up limit key joins ballType, product and the detail's local_m, which is 1 here;
        // the seeded soccer all-up key uses 2.
        assertEquals("4:WIN:1:allUpPositionLimit", former(4, "WIN", "2").getAllUpPositionLimit());
    }

    @Test(expected = Exception.class)
    public void unknownSportIsRefused() throws Exception {
        // ballType 5 matches no sport, so building the KeyFormer throws.
        former(5, "HAD", "1");
    }

    @Test
    public void statisticsChangeRules() throws Exception {
        // Any change of a soccer score string counts.
        assertTrue(former(1, "HAD", "1").hasStatisticsChanged("1-0", "1-1"));
        // For basketball, a change in the third dash-separated part alone does not count, while a
        // change in the second part does.
        assertFalse(former(3, "HDC", "1").hasStatisticsChanged("Q1-10-8", "Q1-10-9"));
        assertTrue(former(3, "HDC", "1").hasStatisticsChanged("Q1-10-8", "Q1-11-8"));
        // For esports, a change before the colon alone does not count, while a change in the score
        // after it does.
        assertFalse(former(2, "HAD", "1").hasStatisticsChanged("g1:1-0", "g2:1-0"));
        assertTrue(former(2, "HAD", "1").hasStatisticsChanged("g1:1-0", "g1:2-0"));
    }
}
