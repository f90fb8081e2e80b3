package com.mibetra.booker.service;

import com.mibetra.vb.dto.TicketInfo;

import java.io.Serializable;

/**
 * 检查投注单服务
 */
public interface CheckService extends Serializable {

    /**
     * 投注单校验
     */
    boolean check(TicketInfo ticketInfo, String msgId);
}
