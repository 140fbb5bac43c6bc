package com.ralratia.lib.util;

import android.content.res.Resources;

import java.util.Locale;

/**
 * Fares travel in cents and are shown in dollars.
 */
public class FareUtil {

    public static float centsToDollars(int cents) {
        return cents / 100f;
    }

    /**
     * For example 1250 cents gives "$12.50", with the decimal mark of the resources' locale.
     */
    public static String toDisplayInDollars(Resources resources, int cents) {
        Locale locale = resources.getConfiguration().getLocales().get(0);
        return String.format(locale, "$%.2f", centsToDollars(cents));
    }
}
