package com.ralratia.lib.core.payment;

/**
 * Card details read by the card scanner, kept until the card form takes them.
 */
public class ScannedCardDetails {

    public final String number;
    public final String name;
    public final int expMonth;
    public final int expYear;
    public final String ccv;

    public ScannedCardDetails(String number, String name, int expMonth, int expYear, String ccv) {
        this.number = number;
        this.name = name;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.ccv = ccv;
    }
}
