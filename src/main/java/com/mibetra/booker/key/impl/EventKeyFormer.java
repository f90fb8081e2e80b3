/*
 * Builds the string keys for event-bet totals, limits, rate settings and per-outcome positions
 * from the ticket, match and detail fields held by the KeyFormer base. Unlike the sport key
 * formers, it uses the product exactly as stored in every key, with no removeBracket step.
 * getSinglePositionPool has no fixed outcome table. It asks Redis how many options a market has
 * and creates one numbered position key per option, so the count must be stored under the market's
 * "options" key before the pool is requested.
 */
package com.mibetra.booker.key.impl;

import com.mibetra.booker.key.KeyFormer;
import com.mibetra.booker.redis.RedisOps;
import com.mibetra.vb.dto.TicketInfo;

/**
 * 与事件投注相关的keyFormer
 */
public class EventKeyFormer extends KeyFormer {

    private static final long serialVersionUID = 1L;

    public EventKeyFormer(TicketInfo ticketInfo) {
        super(ticketInfo);
    }

    @Override
    public String getAgentInvestment() {
        return ticketInfo.getAgentId() + "etInvestment";
    }

    @Override
    public String getTotalDateInvestment() {
        return "etTotal:" + formattedDate;
    }

    @Override
    public String getSinglePositionLimit() {
        String matchCode = ticketMatchInfo.getL_code();
        String product = ticketMatchInfo.getL_prod();
        return matchCode + ":" + product + ":positionLimit";
    }

    @Override
    public String getSinglePositionLimitMax() {
        // The raw l_prod is used here, so products that differ only by a bracketed suffix get
        // separate limit keys.
        return ticketMatchInfo.getL_prod() + ":" + ticketInfo.getBallType() + ":positionLimitMax";
    }

    @Override
    public String getBigAlertLine() {
        return ticketInfo.getBallType() + ":bigDealAlertLine";
    }

    @Override
    public String getTotalInvestment() {
        return "TotalInvestment";
    }

    @Override
    public String getSingleTotalInvest() {
        return ticketMatchInfo.getL_code() + ":" + ticketMatchInfo.getL_prod() + ":totalInvest";
    }

    @Override
    public String getTotalAliveInvestment() {
        return "TotalAliveInvestment";
    }

    /**
     * 选项数量从Redis的"options"键读取，选项编号为1..n
     */
    @Override
    public String[] getSinglePositionPool() {
        String codeProduct = ticketMatchInfo.getL_code() + ":" + ticketMatchInfo.getL_prod() + ":";
        // The count lives under the same code:product prefix as the position keys, for example
        // "M1:X:options". The stored value must parse as a decimal integer, or parseInt throws; a
        // negative count makes the array allocation throw.
        int poolSize = Integer.parseInt(RedisOps.getRedisOps().get(codeProduct + "options"));
        String[] options = new String[poolSize];
        for(int i = 0; i < poolSize; i++) {
            options[i] = String.valueOf(i + 1);
        }
        // With a count of 3, code "M1" and product "X", the loop gives "M1:X:1:position",
        // "M1:X:2:position" and "M1:X:3:position". A count of 0 gives an empty array.
        String[] result = new String[options.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = codeProduct + options[i] + ":position";
        }
        return result;
    }

    @Override
    public String getPreviousBBKey() {
        return ticketMatchInfo.getL_code() + ticketMatchInfo.getL_prod() + ticketMatchInfo.getL_opt() + ":previousBB";
    }

    @Override
    public String getNextKey() {
        return ticketMatchInfo.getL_code() + ticketMatchInfo.getL_prod() + ticketMatchInfo.getL_opt()  + ":next";
    }

    @Override
    public String getSinglePositiveLimitInitRate() {
        // The rate keys here and below use the raw product, unlike the basketball and e-sport
        // versions.
        return ticketInfo.getBallType() + ":" + ticketMatchInfo.getL_prod() + ":minNextProfitInit";
    }

    @Override
    public String getSinglePositiveLimitDecrRate() {
        return ticketInfo.getBallType() + ":" + ticketMatchInfo.getL_prod() + ":minNextProfitDecr";
    }

    @Override
    public String getSinglePositiveLimitBounceBackRate() {
        return ticketInfo.getBallType() + ":" + ticketMatchInfo.getL_prod() + ":minNextProfitBounceBack";
    }

    @Override
    public String getSingleNegativeLimitInitRate() {
        return ticketInfo.getBallType() + ":" + ticketMatchInfo.getL_prod() + ":maxNetlossInit";
    }

    @Override
    public String getSingleNegativeLimitIncrRate() {
        return ticketInfo.getBallType() + ":" + ticketMatchInfo.getL_prod() + ":maxNetlossIncr";
    }

    @Override
    public String getSingleNegativeLimitBounceBackRate() {
        return ticketInfo.getBallType() + ":" + ticketMatchInfo.getL_prod() + ":maxNetlossBounceBack";
    }

    @Override
    public String getAllUpPositionLimit() {
        // The detail's current product is used without removeBracket, together with Local_m.
        return ticketInfo.getBallType() + ":" + ticketDetailInfo.getCurrentProduct() + ":"+ ticketDetailInfo.getLocal_m()  + ":allUpPositionLimit";
    }

    @Override
    public String getStealChickenUserLimit() {
        return "stealChickenUserLimit";
    }

    @Override
    public String getStealChickenUserDelay() {
        return "stealChickenUserDelay";
    }

    /**
     * 代理商大额限制的Key
     */
    @Override
    public String getAllBigInvest() {
        // Agent id 7 gives "7:event:allBigInvest". getDefaultAllBigInvest below uses the same
        // shape with agent 0.
        return ticketInfo.getAgentId() + ":event:allBigInvest";
    }

    @Override
    public String getDefaultAllBigInvest() {
        return "0:event:allBigInvest";
    }

    @Override
    public String getAllUpBankerAliveInvest() {
        return ticketMatchInfo.getL_code() + ":" + ticketMatchInfo.getL_prod() + ":" + ticketMatchInfo.getL_opt() + ":allUpBankerAliveInvest";
    }

    @Override
    public String getAllUpBankerInvest() {
        return ticketMatchInfo.getL_code() + ":" + ticketMatchInfo.getL_prod() + ":" + ticketMatchInfo.getL_opt() + ":allUpBankerInvest";
    }
}
