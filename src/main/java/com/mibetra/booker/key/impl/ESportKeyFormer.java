/*
 * Builds the string keys for e-sport ticket totals, limits, rate settings and per-outcome
 * positions from the ticket, match and detail fields held by the KeyFormer base. The key shapes
 * match the other sport key formers, apart from the "es" and "esport" markers.
 * getSinglePositionPool works out the outcome list from the product itself: for correct-score
 * (CRS) markets it uses the series length written inside the brackets, for HAD it adds a draw, and
 * for every other product it uses two sides. hasStatisticsChanged compares only the last four
 * characters of two strings.
 */
package com.mibetra.booker.key.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.mibetra.booker.key.KeyFormer;
import com.mibetra.vb.dto.TicketInfo;

import java.util.List;

/**
 * 与电子竞技运动相关的keyFormer
 */
public class ESportKeyFormer extends KeyFormer {

    private static final long serialVersionUID = 1L;

    public ESportKeyFormer(TicketInfo ticketInfo) {
        super(ticketInfo);
    }

    @Override
    public String getAgentInvestment() {
        return ticketInfo.getAgentId() + "esInvestment";
    }

    @Override
    public String getTotalDateInvestment() {
        return "esTotal:" + formattedDate;
    }

    @Override
    public String getSinglePositionLimit() {
        String matchCode = ticketMatchInfo.getL_code();
        String product = ticketMatchInfo.getL_prod();
        return matchCode + ":" + product + ":positionLimit";
    }

    @Override
    public String getSinglePositionLimitMax() {
        String product = removeBracket(ticketMatchInfo.getL_prod());
        int sport = ticketInfo.getBallType();
        return product + ":" + sport + ":positionLimitMax";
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

    @Override
    public String[] getSinglePositionPool() {
        String codeProduct = ticketMatchInfo.getL_code() + ":" + ticketMatchInfo.getL_prod() + ":";
        // Only the CRS check goes through removeBracket. The HAD check below compares the raw
        // l_prod, so only an exact "HAD" takes that branch.
        if (removeBracket(ticketMatchInfo.getL_prod()).equals("CRS")) {
            // The series length is parsed from the brackets of the full product.
            int boNumber = getBONumber(ticketMatchInfo.getL_prod());
            if (boNumber != 2) {
                // Scores are listed where the winner reaches maxNumber and the loser has fewer.
                // For example, boNumber 3 gives maxNumber 2 and the scores 2-0, 0-2, 2-1 and 1-2;
                // boNumber 5 gives six scores, from 3-0 to 2-3.
                int maxNumber = (boNumber / 2) + 1;
                List<String> options = CollUtil.newArrayList();
                for (int i = 0; i < maxNumber; i++) {
                    // Each loser score adds the home-win key first and then its mirror, so the
                    // keys alternate between the two sides.
                    options.add(codeProduct + maxNumber + "-" + i + ":position");
                    options.add(codeProduct + i + "-" + maxNumber + ":position");
                }
                return options.toArray(new String[0]);
            }
            // A series of two can end level, so 1-1 is added next to 2-0 and 0-2.
            return new String[]{codeProduct + "2-0:position", codeProduct + "0-2:position", codeProduct + "1-1:position"};
        } else if (ticketMatchInfo.getL_prod().equals("HAD")) {
            // Three outcomes, with X as the draw.
            return new String[]{codeProduct + "1:position", codeProduct + "2:position", codeProduct + "X:position"};
        }
        // Any product other than CRS or HAD gets just the two side outcomes, 1 and 2.
        return new String[]{codeProduct + "1:position", codeProduct + "2:position"};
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
        return ticketInfo.getBallType() + ":" + removeBracket(ticketMatchInfo.getL_prod()) + ":minNextProfitInit";
    }

    @Override
    public String getSinglePositiveLimitDecrRate() {
        return ticketInfo.getBallType() + ":" + removeBracket(ticketMatchInfo.getL_prod()) + ":minNextProfitDecr";
    }

    @Override
    public String getSinglePositiveLimitBounceBackRate() {
        return ticketInfo.getBallType() + ":" + removeBracket(ticketMatchInfo.getL_prod()) + ":minNextProfitBounceBack";
    }

    @Override
    public String getSingleNegativeLimitInitRate() {
        return ticketInfo.getBallType() + ":" + removeBracket(ticketMatchInfo.getL_prod()) + ":maxNetlossInit";
    }

    @Override
    public String getSingleNegativeLimitIncrRate() {
        return ticketInfo.getBallType() + ":" + removeBracket(ticketMatchInfo.getL_prod()) + ":maxNetlossIncr";
    }

    @Override
    public String getSingleNegativeLimitBounceBackRate() {
        return ticketInfo.getBallType() + ":" + removeBracket(ticketMatchInfo.getL_prod()) + ":maxNetlossBounceBack";
    }

    @Override
    public String getAllUpPositionLimit() {
        return ticketInfo.getBallType() + ":" + removeBracket(ticketDetailInfo.getCurrentProduct()) + ":"+ ticketDetailInfo.getLocal_m()  + ":allUpPositionLimit";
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
        return ticketInfo.getAgentId() + ":esport:allBigInvest";
    }

    @Override
    public String getDefaultAllBigInvest() {
        return "0:esport:allBigInvest";
    }

    @Override
    public String getAllUpBankerAliveInvest() {
        return ticketMatchInfo.getL_code() + ":" + ticketMatchInfo.getL_prod() + ":" + ticketMatchInfo.getL_opt() + ":allUpBankerAliveInvest";
    }

    @Override
    public String getAllUpBankerInvest() {
        return ticketMatchInfo.getL_code() + ":" + ticketMatchInfo.getL_prod() + ":" + ticketMatchInfo.getL_opt() + ":allUpBankerInvest";
    }

    @Override
    public boolean hasStatisticsChanged(String origin, String current) {
        // Only the last four characters are compared, so "2024A1B2" and "1999A1B2" count as
        // unchanged.
        return !StrUtil.subSufByLength(origin, 4).equals(StrUtil.subSufByLength(current, 4));
    }

    private int getBONumber(String crsProduct) {
        // Reads the text between the first "[" and the following "]", so "CRS[3]" gives 3. If the
        // brackets are missing or the text is not a decimal integer, parseInt throws
        // NumberFormatException.
        return Integer.parseInt(StrUtil.subBetween(crsProduct, "[", "]"));
    }
}
