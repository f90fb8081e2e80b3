package com.mibetra.vb.dto;

import com.mibetra.booker.util.AccumulateRedis;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * An in-play ticket held in the delay queue until delayTime, with the amounts booked for it.
 */
public class InplayReduceInfo implements Delayed {

    private TicketInfo ticketInfo;
    private AccumulateRedis reduceData;

    /**
     * Absolute time in ms at which the ticket is settled.
     */
    private long delayTime;

    /**
     * Match code to the statistics the platform saw, for every match that carries statistics.
     */
    public Map<String, String> findInplayMatch() {
        Map<String, String> inplayMatch = new HashMap<>();
        for (TicketDetailInfo ticketDetailInfo : ticketInfo.getMap().values()) {
            for (TicketMatchInfo ticketMatchInfo : ticketDetailInfo.getList()) {
                if (ticketMatchInfo.getStatistics() != null) {
                    inplayMatch.put(ticketMatchInfo.getL_code(), ticketMatchInfo.getStatistics());
                }
            }
        }
        return inplayMatch;
    }

    @Override
    public long getDelay(TimeUnit unit) {
        return unit.convert(delayTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed o) {
        return Long.compare(getDelay(TimeUnit.MILLISECONDS), o.getDelay(TimeUnit.MILLISECONDS));
    }

    public TicketInfo getTicketInfo() {
        return ticketInfo;
    }

    public void setTicketInfo(TicketInfo ticketInfo) {
        this.ticketInfo = ticketInfo;
    }

    public AccumulateRedis getReduceData() {
        return reduceData;
    }

    public void setReduceData(AccumulateRedis reduceData) {
        this.reduceData = reduceData;
    }

    public long getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(long delayTime) {
        this.delayTime = delayTime;
    }
}
