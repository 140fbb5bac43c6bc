package com.ralratia.lib.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Turns a wall-clock time into instants in a time zone.
 */
public class CalendarUtil {

    /**
     * Finds the instants at which the given wall-clock time occurs in cal's time zone; month is
     * 0-based as in Calendar. When the time falls in a daylight-saving overlap it occurs twice and
     * both instants are returned, earlier first. Otherwise null is returned and singleTime[0] holds
     * the one instant; a time skipped by a daylight-saving gap gives the instant the calendar
     * moves it to.
     */
    public static Date[] getPossibleTimes(Calendar cal, int year, int month, int dayOfMonth,
                                          int hourOfDay, int minute, Date[] singleTime) {
        TimeZone tz = cal.getTimeZone();
        cal.clear();
        cal.set(year, month, dayOfMonth, hourOfDay, minute);
        long time = cal.getTimeInMillis();
        long shift = tz.getDSTSavings();

        List<Date> found = new ArrayList<>();
        for (long candidate : new long[]{time - shift, time, time + shift}) {
            Calendar check = Calendar.getInstance(tz);
            check.setTimeInMillis(candidate);
            if (check.get(Calendar.YEAR) == year && check.get(Calendar.MONTH) == month
                    && check.get(Calendar.DAY_OF_MONTH) == dayOfMonth
                    && check.get(Calendar.HOUR_OF_DAY) == hourOfDay && check.get(Calendar.MINUTE) == minute
                    && !found.contains(new Date(candidate))) {
                found.add(new Date(candidate));
            }
        }

        if (found.size() > 1) {
            return found.toArray(new Date[0]);
        }
        singleTime[0] = found.isEmpty() ? new Date(time) : found.get(0);
        return null;
    }
}
