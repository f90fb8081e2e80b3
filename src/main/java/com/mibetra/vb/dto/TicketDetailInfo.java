/*
 * Serializable holder for one bet of a ticket: its sid, its leg count, product, stake, total price
 * and the list of its match legs; it has no logic beyond getters and setters.
 */
package com.mibetra.vb.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * One bet of a ticket: a single (local_m 1) or an all-up of several matches.
 */
public class TicketDetailInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Equals the key under which TicketInfo.map stores this detail; the test tickets use sid 1
     * under key "1".
     */
    private Integer sid;
    /**
     * The number of legs: the tests build singles with 1 and two-leg all-ups with 2, and the
     * checks refuse a detail with 0.
     */
    private int local_m;
    private String currentProduct;
    /**
     * The stake on this bet; the test helpers set it to the same value as inv_match.
     */
    private BigDecimal inv_allup;
    /**
     * The payout of the bet: stake 100 at price 250 leaves the chosen option's position at 100 -
     * 250 = -150 in the booking tests.
     */
    private BigDecimal total_price;
    private List<TicketMatchInfo> list;

    public Integer getSid() {
        return sid;
    }

    public void setSid(Integer sid) {
        this.sid = sid;
    }

    public int getLocal_m() {
        return local_m;
    }

    public void setLocal_m(int local_m) {
        this.local_m = local_m;
    }

    public String getCurrentProduct() {
        return currentProduct;
    }

    public void setCurrentProduct(String currentProduct) {
        this.currentProduct = currentProduct;
    }

    public BigDecimal getInv_allup() {
        return inv_allup;
    }

    public void setInv_allup(BigDecimal inv_allup) {
        this.inv_allup = inv_allup;
    }

    public BigDecimal getTotal_price() {
        return total_price;
    }

    public void setTotal_price(BigDecimal total_price) {
        this.total_price = total_price;
    }

    public List<TicketMatchInfo> getList() {
        return list;
    }

    public void setList(List<TicketMatchInfo> list) {
        this.list = list;
    }
}
