package com.ralratia.lib.core.bookings;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A wall-clock pickup time chosen by the user, not yet tied to a time zone. month counts from 0,
 * as in Calendar.
 */
public class LocalTime {

    public final int year;
    public final int month;
    public final int dayOfMonth;
    public final int hourOfDay;
    public final int minute;

    public LocalTime(int year, int month, int dayOfMonth, int hourOfDay, int minute) {
        this.year = year;
        this.month = month;
        this.dayOfMonth = dayOfMonth;
        this.hourOfDay = hourOfDay;
        this.minute = minute;
    }

    public static LocalTime now() {
        Calendar cal = Calendar.getInstance();
        return new LocalTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    /**
     * The instant this wall time has in the given zone; a null zone means the device's zone.
     */
    public Date toDate(TimeZone timeZone) {
        Calendar cal = timeZone != null ? Calendar.getInstance(timeZone) : Calendar.getInstance();
        cal.clear();
        cal.set(year, month, dayOfMonth, hourOfDay, minute);
        return cal.getTime();
    }
}
