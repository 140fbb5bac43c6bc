package com.ralratia.lib.util;

import android.content.Context;

import com.ralratia.lib.R;

import java.util.Formatter;
import java.util.TimeZone;

/**
 * Date helpers for booking times.
 */
public class DateUtils {

    /**
     * Formats a pickup time in the given time zone id, with abbreviated weekday, date and time but
     * no year. A time of 0 or less means "as soon as possible" and gives that label.
     */
    public static String formatBookingTime(Context context, long millis, String timeZoneId) {
        if (millis <= 0) {
            return context.getString(R.string.button_picker_asap);
        }
        return android.text.format.DateUtils.formatDateRange(context, new Formatter(), millis, millis,
                android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY
                        | android.text.format.DateUtils.FORMAT_ABBREV_WEEKDAY
                        | android.text.format.DateUtils.FORMAT_SHOW_DATE
                        | android.text.format.DateUtils.FORMAT_NO_YEAR
                        | android.text.format.DateUtils.FORMAT_SHOW_TIME,
                timeZoneId).toString();
    }

    /**
     * Moves a time from one zone's wall clock to another's: the result shows, read as UTC, the
     * wall-clock time in the target zone at that instant.
     */
    public static long convert(long millis, TimeZone from, TimeZone to) {
        return millis - from.getOffset(millis) + to.getOffset(millis);
    }
}
