/*
 * Serializable message for one position warning: the selection it concerns, its position, the
 * limit it is measured against and the ratio reached, plus stake figures and a trade time. It
 * carries data only.
 */
package com.mibetra.vb.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * Position warning sent on the position warning tag.
 */
public class WarningTicket implements Serializable {
    private static final long serialVersionUID = 1L;

    private String ballType;
    /**
     * For a single, the match, product and option run together, as in 001HAD1; for an all-up, each
     * leg is followed by a colon, as in 001HAD1:002HAD2:.
     */
    private String comb;
    private String percentage;
    /**
     * Position over limit as text, with the scale the producing code gives it: 0.6 for -6000 on
     * -10000 for a single, 0.0500 for -500 on -10000 for an all-up.
     */
    private String warning;
    private Date tradeTime;
    private double bookInvest;
    /**
     * Position of comb after the booking that raised the warning, negative when the selection
     * loses money, such as -6000.
     */
    private double combPosition;
    /**
     * Position limit, negative like the position, such as -10000, so the ratio of the two is
     * positive.
     */
    private double limit;
    private double combInvest;

    public String getBallType() {
        return ballType;
    }

    public void setBallType(String ballType) {
        this.ballType = ballType;
    }

    public String getComb() {
        return comb;
    }

    public void setComb(String comb) {
        this.comb = comb;
    }

    public String getPercentage() {
        return percentage;
    }

    public void setPercentage(String percentage) {
        this.percentage = percentage;
    }

    public String getWarning() {
        return warning;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }

    public Date getTradeTime() {
        return tradeTime;
    }

    public void setTradeTime(Date tradeTime) {
        this.tradeTime = tradeTime;
    }

    public double getBookInvest() {
        return bookInvest;
    }

    public void setBookInvest(double bookInvest) {
        this.bookInvest = bookInvest;
    }

    public double getCombPosition() {
        return combPosition;
    }

    public void setCombPosition(double combPosition) {
        this.combPosition = combPosition;
    }

    public double getLimit() {
        return limit;
    }

    public void setLimit(double limit) {
        this.limit = limit;
    }

    public double getCombInvest() {
        return combInvest;
    }

    public void setCombInvest(double combInvest) {
        this.combInvest = combInvest;
    }
}
