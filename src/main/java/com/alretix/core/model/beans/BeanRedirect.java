/*
 * Holds one stored call forwarding as primitives, so an unset instance reads zeros rather than
 * nulls. It can be built empty and filled through the setters, or in one step through the full
 * constructor; toString lists every field.
 */
package com.alretix.core.model.beans;

/**
 * Call forwarding kept on the device: the target number, its country prefix (stored as zipcode),
 * the account user id, the window in milliseconds and the flags as 1/0.
 */
public class BeanRedirect {
    /**
     * Held as a long, so leading zeros of a dialled number are lost; for example, "0123" is stored
     * as 123.
     */
    private long phoneNumber;
    private int zipcode;
    private int userId;
    private long fromDate;
    private long toDate;
    /**
     * Uses 1 and 0 as described above; the setter does no checking, so any other int is stored
     * unchanged.
     */
    private int flagPermanent;
    private int flagActive;

    public BeanRedirect() {
    }

    /**
     * Parameters follow field order. zipcode, userId and both flags are int, and phoneNumber and
     * both dates are long, so arguments swapped within those groups still compile.
     */
    public BeanRedirect(long phoneNumber, int zipcode, int userId, long fromDate, long toDate, int flagPermanent, int flagActive) {
        this.phoneNumber = phoneNumber;
        this.zipcode = zipcode;
        this.userId = userId;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.flagPermanent = flagPermanent;
        this.flagActive = flagActive;
    }

    public long getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(long phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public int getZipcode() {
        return zipcode;
    }

    public void setZipcode(int zipcode) {
        this.zipcode = zipcode;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public long getFromDate() {
        return fromDate;
    }

    public void setFromDate(long fromDate) {
        this.fromDate = fromDate;
    }

    public long getToDate() {
        return toDate;
    }

    public void setToDate(long toDate) {
        this.toDate = toDate;
    }

    public int getFlagPermanent() {
        return flagPermanent;
    }

    public void setFlagPermanent(int flagPermanent) {
        this.flagPermanent = flagPermanent;
    }

    public int getFlagActive() {
        return flagActive;
    }

    public void setFlagActive(int flagActive) {
        this.flagActive = flagActive;
    }

    @Override
    public String toString() {
        return "BeanRedirect{phoneNumber=" + phoneNumber + ", zipcode=" + zipcode + ", userId=" + userId
                + ", fromDate=" + fromDate + ", toDate=" + toDate + ", flagPermanent=" + flagPermanent
                + ", flagActive=" + flagActive + "}";
    }
}
