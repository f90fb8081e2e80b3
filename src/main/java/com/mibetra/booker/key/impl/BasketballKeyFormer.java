/*
 * Builds the string keys under which basketball ticket totals, limits, rate settings and
 * per-outcome positions are kept, reading the ticket, match and detail fields held by the
 * KeyFormer base. Keys for one market join match code and product with colons. Rate and
 * limit-configuration keys pair the ball type with the product after removeBracket. Agent and date
 * keys carry a "bk" marker. getSinglePositionPool expands one market into one key per outcome
 * using a static product table, and hasStatisticsChanged compares only the leading six characters
 * of two strings.
 */
package com.mibetra.booker.key.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.mibetra.booker.key.KeyFormer;
import com.mibetra.vb.dto.TicketInfo;

import java.util.Map;

/**
 * 与篮球投注相关的keyFormer
 */
public class BasketballKeyFormer extends KeyFormer {

    private static final long serialVersionUID = 1L;

    public BasketballKeyFormer(TicketInfo ticketInfo) {
        super(ticketInfo);
    }

    // 篮球投注产品池
    private final static String[] BINARY_RESULT_SET = {"1", "2"};
    /**
     * Twelve outcome labels, six per side, so a WNM market expands to twelve position keys.
     */
    private final static String[] WNM_RESULT_SET = {"1[1-5]", "1[6-10]", "1[11-15]", "1[16-20]", "1[21-25]", "1[26+]", "2[1-5]", "2[6-10]", "2[11-15]", "2[16-20]", "2[21-25]", "2[26+]"};

    /**
     * Filled once by the static block and only read afterwards. HDC, HILO, MNL and ODEV all hold
     * the same BINARY_RESULT_SET array instance, so editing that array would change the outcomes
     * of all four.
     */
    private static Map<String, String[]> PRODUCTS_POOL= CollUtil.newHashMap();

    static{
        PRODUCTS_POOL.put("HDC", BINARY_RESULT_SET);
        PRODUCTS_POOL.put("HILO", BINARY_RESULT_SET);
        PRODUCTS_POOL.put("MNL", BINARY_RESULT_SET);
        PRODUCTS_POOL.put("WNM", WNM_RESULT_SET);
        PRODUCTS_POOL.put("ODEV", BINARY_RESULT_SET);
    }

    @Override
    public String getAgentInvestment() {
        // No separator between agent id and suffix, so agent 12 gives "12bkInvestment".
        return ticketInfo.getAgentId() + "bkInvestment";
    }

    @Override
    public String getTotalDateInvestment() {
        return "bkTotal:" + formattedDate;
    }

    @Override
    public String getSinglePositionLimit() {
        String matchCode = ticketMatchInfo.getL_code();
        String product = ticketMatchInfo.getL_prod();
        return matchCode + ":" + product + ":positionLimit";
    }

    @Override
    public String getSinglePositionLimitMax() {
        // Product comes before ball type here, the reverse of the rate keys further down.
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
        // The product after removeBracket must be one of the five table keys; any other product
        // makes get return null, and options.length then throws.
        String[] options = PRODUCTS_POOL.get(removeBracket(ticketMatchInfo.getL_prod()));
        String[] result = new String[options.length];
        // The lookup uses the product after removeBracket, but the key keeps the full l_prod. For
        // example, code "M1" with product "HDC" gives "M1:HDC:1:position" and "M1:HDC:2:position".
        String codeProduct = ticketMatchInfo.getL_code() + ":" + ticketMatchInfo.getL_prod() + ":";
        for (int i = 0; i < result.length; i++) {
            result[i] = codeProduct + options[i] + ":position";
        }
        return result;
    }

    @Override
    public String getPreviousBBKey() {
        // Parts are joined with no separators, so code "M1", product "HDC" and option "1" give
        // "M1HDC1:previousBB". getNextKey below follows the same pattern.
        return ticketMatchInfo.getL_code() + ticketMatchInfo.getL_prod() + ticketMatchInfo.getL_opt()  + ":previousBB";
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
        // Built from ticketDetailInfo's current product and Local_m rather than from the match
        // fields used by the other limit keys.
        return ticketInfo.getBallType() + ":" + removeBracket(ticketDetailInfo.getCurrentProduct()) + ":"+ ticketDetailInfo.getLocal_m() + ":allUpPositionLimit";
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
        return ticketInfo.getAgentId() + ":bk:allBigInvest";
    }

    @Override
    public String getDefaultAllBigInvest() {
        // Same shape as getAllBigInvest, with the agent id fixed to 0.
        return "0:bk:allBigInvest";
    }

    @Override
    public boolean hasStatisticsChanged(String origin, String current) {
        // Only the first six characters are compared, so "ABCDEF1" and "ABCDEF2" count as
        // unchanged and the method returns false.
        return !StrUtil.sub(origin, 0, 6).equals(StrUtil.sub(current, 0, 6));
    }
}
