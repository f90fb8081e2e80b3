package com.mibetra.vb.dto;

import java.io.Serializable;

/**
 * Reply for a refused ticket: the ticket, the detail that was refused (null when none is named)
 * and the reason.
 */
public class RefusedTicket implements Serializable {
    private static final long serialVersionUID = 1L;

    private TicketInfo ticketInfo;
    private TicketDetailInfo ticketDetailInfo;
    private String reason;

    public RefusedTicket(TicketInfo ticketInfo, TicketDetailInfo ticketDetailInfo, String reason) {
        this.ticketInfo = ticketInfo;
        this.ticketDetailInfo = ticketDetailInfo;
        this.reason = reason;
    }

    public TicketInfo getTicketInfo() {
        return ticketInfo;
    }

    public TicketDetailInfo getTicketDetailInfo() {
        return ticketDetailInfo;
    }

    public String getReason() {
        return reason;
    }
}
