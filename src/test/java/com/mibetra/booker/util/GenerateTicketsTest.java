/*
 * Checks that GenerateTickets.generateTicketInfo maps a JSON ticket onto TicketInfo. This includes
 * its detail map, whose JSON key "7" is read back with the Integer key 7, and its BigDecimal
 * amounts.
 */
package com.mibetra.booker.util;

import static org.junit.Assert.assertEquals;

import com.mibetra.vb.dto.TicketDetailInfo;
import com.mibetra.vb.dto.TicketInfo;

import java.math.BigDecimal;

import org.junit.Test;

public class GenerateTicketsTest {

    @Test
    public void buildsATicketFromJson() {
        TicketInfo ticketInfo = GenerateTickets.generateTicketInfo("{\"tid\":\"T1\",\"uid\":\"u1\",\"agentId\":\"A1\","
                + "\"sellingTime\":\"2026-12-18 10:00:00\",\"deathOrInplay\":1,\"ballType\":3,\"totalInvestment\":100.5,"
                + "\"map\":{\"7\":{\"sid\":7,\"local_m\":1,\"currentProduct\":\"HDC\",\"inv_allup\":100.5,\"total_price\":190,"
                + "\"list\":[{\"l_code\":\"B1\",\"l_prod\":\"HDC\",\"l_opt\":\"1\",\"inv_match\":100.5,\"local_m\":1,\"statistics\":\"Q1\"}]}}}");
        assertEquals("T1", ticketInfo.getTid());
        assertEquals(1, ticketInfo.getDeathOrInplay());
        assertEquals(3, ticketInfo.getBallType());
        // BigDecimal.equals also compares scale, so the JSON number must arrive as exactly
        // "100.5".
        assertEquals(new BigDecimal("100.5"), ticketInfo.getTotalInvestment());
        TicketDetailInfo detail = ticketInfo.getMap().get(7);
        assertEquals(1, detail.getLocal_m());
        // 190 is written without a decimal point, so it must come back with scale 0 to equal new
        // BigDecimal("190").
        assertEquals(new BigDecimal("190"), detail.getTotal_price());
        assertEquals("B1", detail.getList().get(0).getL_code());
        assertEquals("Q1", detail.getList().get(0).getStatistics());
    }
}
