/*
 * Serializable holder for one match leg of a bet: match code, product, option, stake, leg count
 * and the statistics seen at sale.
 */
package com.mibetra.vb.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One match (leg) of a ticket detail.
 */
public class TicketMatchInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Match code that begins each position key built for this leg, as in 001:HAD:1:position.
     */
    private String l_code;
    private String l_prod;
    /**
     * Chosen option, such as 1, X or 2 for HAD. Handicap products such as HHAD carry the line in
     * brackets, as in 1[-1].
     */
    private String l_opt;
    /**
     * Stake on this leg; in the two-leg all-up helper each leg carries the whole stake.
     */
    private BigDecimal inv_match;
    private int local_m;

    /**
     * The match's statistics as the platform saw them when the ticket was sold.
     */
    private String statistics;

    public String getL_code() {
        return l_code;
    }

    public void setL_code(String l_code) {
        this.l_code = l_code;
    }

    public String getL_prod() {
        return l_prod;
    }

    public void setL_prod(String l_prod) {
        this.l_prod = l_prod;
    }

    public String getL_opt() {
        return l_opt;
    }

    public void setL_opt(String l_opt) {
        this.l_opt = l_opt;
    }

    public BigDecimal getInv_match() {
        return inv_match;
    }

    public void setInv_match(BigDecimal inv_match) {
        this.inv_match = inv_match;
    }

    public int getLocal_m() {
        return local_m;
    }

    public void setLocal_m(int local_m) {
        this.local_m = local_m;
    }

    /**
     * findInplayMatch keeps only legs where this is non-null, keyed by l_code, so a later leg with
     * the same match code overwrites an earlier one in its map.
     */
    public String getStatistics() {
        return statistics;
    }

    public void setStatistics(String statistics) {
        this.statistics = statistics;
    }
}
