/*
 * Serializable ticket as received: identity fields, selling and send times, early or in-play flag,
 * sport, total stake, and its details keyed by sid. It only carries data through checking, booking
 * and delayed settlement.
 */
package com.mibetra.vb.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * A betting ticket as the platform sends it. map holds the ticket's details keyed by sid.
 */
public class TicketInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Ticket id, for example S1 or T4 in the tests.
     */
    private String tid;
    private String uid;
    /**
     * agentId and uid are joined, agent first, as the field of per-user hashes: A1 and u1 give
     * A1u1, as in stealChickenUserLimit. The agentId also begins agent keys such as
     * A1fbInvestment.
     */
    private String agentId;

    /**
     * yyyy-MM-dd HH:mm:ss
     */
    private String sellingTime;

    /**
     * Time in ms at which the platform sent the ticket.
     */
    private long msgSendTime;

    /**
     * 0 early, 1 in-play.
     */
    private int deathOrInplay;

    /**
     * 1 soccer, 2 esports, 3 basketball, 4 event.
     */
    private int ballType;
    /**
     * The whole ticket's stake; the per-user limit is checked against this total, so 100 against a
     * limit of 99 is refused, while a limit of 100 passes.
     */
    private BigDecimal totalInvestment;
    /**
     * Keyed by each detail's sid; InplayReduceInfo.findInplayMatch walks every detail here and
     * every leg in its list.
     */
    private Map<Integer, TicketDetailInfo> map;

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getSellingTime() {
        return sellingTime;
    }

    public void setSellingTime(String sellingTime) {
        this.sellingTime = sellingTime;
    }

    /**
     * In-play delays are counted from this time: in the tests delayTime minus msgSendTime is the
     * chosen delay, such as 3000 ms.
     */
    public long getMsgSendTime() {
        return msgSendTime;
    }

    public void setMsgSendTime(long msgSendTime) {
        this.msgSendTime = msgSendTime;
    }

    /**
     * In the tests an in-play ticket (1) gets an InplayReduceInfo from calculate and no immediate
     * success reply from check.
     */
    public int getDeathOrInplay() {
        return deathOrInplay;
    }

    public void setDeathOrInplay(int deathOrInplay) {
        this.deathOrInplay = deathOrInplay;
    }

    public int getBallType() {
        return ballType;
    }

    public void setBallType(int ballType) {
        this.ballType = ballType;
    }

    public BigDecimal getTotalInvestment() {
        return totalInvestment;
    }

    public void setTotalInvestment(BigDecimal totalInvestment) {
        this.totalInvestment = totalInvestment;
    }

    public Map<Integer, TicketDetailInfo> getMap() {
        return map;
    }

    public void setMap(Map<Integer, TicketDetailInfo> map) {
        this.map = map;
    }
}
