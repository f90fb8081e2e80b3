/*
 * Builds the string keys under which booking totals, limits and positions for one soccer ticket
 * are stored and looked up, using the ticket, match and detail fields and the formatted date
 * inherited from KeyFormer. Most keys join the match code, product and option, or the ball type
 * and the product after removeBracket; a few are fixed strings that every ticket shares. Only
 * getSinglePositionPool branches: it returns one position key per possible outcome, with the
 * outcomes taken from a static table, from the handicap in the option, or from a count read
 * through RedisOps.
 */
package com.mibetra.booker.key.impl;

import com.mibetra.booker.key.KeyFormer;
import com.mibetra.booker.redis.RedisOps;
import com.mibetra.vb.dto.TicketInfo;
import com.google.common.collect.Maps;

import java.util.Map;

public class SoccerKeyFormer extends KeyFormer {
    private static final long serialVersionUID = 1L;

    /**
     * Maps a product code to all the outcomes it can settle on. FHAD and NTS reuse the HAD array,
     * and AHC, FAHC, HL and FHL share the two-outcome array. The static block below fills the map
     * once, and the class only reads it after that.
     */
    private static Map<String, String[]> PRODUCTS_POOL = Maps.newHashMap();
    private static final String[] HAD_RESULT_SET = {"1", "X", "2"};
    private static final String[] HAFU_RESULT_SET = {"1-1", "1-X", "1-2", "X-1", "X-X", "X-2", "2-1", "2-X", "2-2"};
    private static final String[] TTG_RESULT_SET = {"0", "1", "2", "3", "4", "5", "6", "7+"};
    private static final String[] CRS_RESULT_SET = {"1-0", "2-0", "2-1", "3-0", "3-1", "3-2", "4-0", "4-1", "4-2",
            "5-0", "5-1", "5-2", "HO", "0-1", "0-2", "1-2", "0-3", "1-3", "2-3", "0-4", "1-4", "2-4", "0-5", "1-5",
            "2-5", "AO", "0-0", "1-1", "2-2", "3-3", "DO"};
    private static final String[] BINARY_RESULT_SET = {"1", "2"};

    static {
        PRODUCTS_POOL.put("HAD", HAD_RESULT_SET);
        PRODUCTS_POOL.put("HAFU", HAFU_RESULT_SET);
        PRODUCTS_POOL.put("TTG", TTG_RESULT_SET);
        PRODUCTS_POOL.put("CRS", CRS_RESULT_SET);
        PRODUCTS_POOL.put("FHAD", HAD_RESULT_SET);
        PRODUCTS_POOL.put("AHC", BINARY_RESULT_SET);
        PRODUCTS_POOL.put("FAHC", BINARY_RESULT_SET);
        PRODUCTS_POOL.put("HL", BINARY_RESULT_SET);
        PRODUCTS_POOL.put("FHL", BINARY_RESULT_SET);
        PRODUCTS_POOL.put("NTS", HAD_RESULT_SET);
    }

    public SoccerKeyFormer(TicketInfo ticketInfo) {
        super(ticketInfo);
    }

    @Override
    public String getAgentInvestment() {
        return ticketInfo.getAgentId() + "fbInvestment";
    }

    @Override
    public String getTotalDateInvestment() {
        return "fbTotal:" + formattedDate;
    }

    @Override
    public String getSinglePositionLimit() {
        String matchCode = ticketMatchInfo.getL_code();
        String product = ticketMatchInfo.getL_prod();
        return matchCode + ":" + product + ":positionLimit";
    }

    @Override
    public String getSinglePositionLimitMax() {
        // Unlike getSinglePositionLimit, this key covers a product and ball type, not a single
        // match, and the product goes through removeBracket first.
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
        // The table lookup uses the product after removeBracket, but the keys built at the end use
        // the raw L_prod, so both forms of the product matter to the result.
        String product = removeBracket(ticketMatchInfo.getL_prod());
        String[] options;

        if (PRODUCTS_POOL.containsKey(product)) {
            options = PRODUCTS_POOL.get(product);
        } else if (product.equals("HHAD")) {
            String option = ticketMatchInfo.getL_opt();
            // The option must hold an integer between "[" and "]", or substring throws; for
            // example, "1[-1]" gives a handicap of -1.
            Integer handicap = new Integer(option.substring(option.indexOf("[") + 1, option.indexOf("]")));

            // Both sides of a handicap give the same three keys. "1[-1]" gives {1[-1], 2[1],
            // X[-1]}, and "2[1]" gives a handicap of 1, which the else branch turns into the same
            // {1[-1], 2[1], X[-1]}.
            if (!option.startsWith("2")) {
                options = new String[]{"1[" + handicap + "]", "2[" + -handicap + "]", "X[" + handicap + "]"};
            } else {
                options = new String[]{"1[" + -handicap + "]", "2[" + handicap + "]", "X[" + -handicap + "]"};
            }
        } else if (product.equals("FGS")) {
            // The outcome count is read from "<code>:FGS:options". A count of n gives options "1"
            // to "n", zero gives no keys, and a non-integer value makes parseInt throw
            // NumberFormatException.
            int poolSize = Integer.parseInt(RedisOps.getRedisOps()
                    .get(ticketMatchInfo.getL_code() + ":FGS:options"));
            options = new String[poolSize];
            for (int i = 0; i < poolSize; i++) {
                options[i] = String.valueOf(i + 1);
            }
        } else {
            throw new IllegalArgumentException("wrong product. tid:" + ticketInfo.getTid());
        }

        String[] result = new String[options.length];
        String codeProduct = ticketMatchInfo.getL_code() + ":" + ticketMatchInfo.getL_prod() + ":";

        for (int i = 0; i < result.length; i++) {
            // For code M1 and product HAD, this gives M1:HAD:1:position, M1:HAD:X:position and
            // M1:HAD:2:position, in the order of the options array.
            result[i] = codeProduct + options[i] + ":position";
        }

        return result;
    }

    @Override
    public String getPreviousBBKey() {
        // Here and in getNextKey, the code, product and option are joined with no colons between
        // them.
        return ticketMatchInfo.getL_code() + ticketMatchInfo.getL_prod() + ticketMatchInfo.getL_opt() + ":previousBB";
    }

    @Override
    public String getNextKey() {
        return ticketMatchInfo.getL_code() + ticketMatchInfo.getL_prod() + ticketMatchInfo.getL_opt() + ":next";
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
        // Keyed by ball type, the detail's current product after removeBracket, and local_m, all
        // taken from ticketDetailInfo and not from the match info.
        return ticketInfo.getBallType() + ":" + removeBracket(ticketDetailInfo.getCurrentProduct()) + ":"
                + ticketDetailInfo.getLocal_m() + ":allUpPositionLimit";
    }

    @Override
    public String getStealChickenUserLimit() {
        return "stealChickenUserLimit";
    }

    @Override
    public String getStealChickenUserDelay() {
        return "stealChickenUserDelay";
    }

    @Override
    public String getAllBigInvest() {
        return ticketInfo.getAgentId() + ":allBigInvest";
    }

    @Override
    public String getDefaultAllBigInvest() {
        // Same pattern as getAllBigInvest, but with the fixed agent part "0" in place of the
        // ticket's agent id.
        return "0:allBigInvest";
    }

    @Override
    public String getAllUpBankerAliveInvest() {
        return ticketMatchInfo.getL_code() + ":" + ticketMatchInfo.getL_prod() + ":" + ticketMatchInfo.getL_opt() +
                ":allUpBankerAliveInvest";
    }

    @Override
    public String getAllUpBankerInvest() {
        return ticketMatchInfo.getL_code() + ":" + ticketMatchInfo.getL_prod() + ":" + ticketMatchInfo.getL_opt() +
                ":allUpBankerInvest";
    }
}
