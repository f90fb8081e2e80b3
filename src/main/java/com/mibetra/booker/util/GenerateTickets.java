/*
 * Parses a JSON string into a TicketInfo using fastjson, mapping object keys to the class's
 * fields.
 */
package com.mibetra.booker.util;

import com.alibaba.fastjson.JSON;
import com.mibetra.vb.dto.TicketInfo;

public class GenerateTickets {

    public static TicketInfo generateTicketInfo(String json) {
        return JSON.parseObject(json, TicketInfo.class);
    }
}
