package com.ralratia.lib.ui.mapfragment.picker;

import com.braromex.smartMove.common.ralratia.json.PFleet;
import com.ralratia.lib.core.bookings.LocalTime;
import com.ralratia.lib.core.messages.ProblemReportInterface;
import com.ralratia.lib.ui.base.PresenterModel;
import com.ralratia.lib.util.CalendarUtil;
import com.ralratia.lib.util.TimeZoneUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * The pickup time chosen in the date and time pickers, as a wall-clock time in the pickup's time
 * zone, and the instant it was validated to. The zone is the one shared by the fleets at the
 * pickup, else the booking time zone.
 */
public class PickupTimeModel extends PresenterModel {
    public static final String EVENT_TIME_SET = "time_set";
    public static final String EVENT_DATE_SET = "date_set";
    public static final String EVENT_AMBIGUOUS_TIME = "ambiguous_time";
    public static final String EVENT_INVALID_TIME = "invalid_time";

    /**
     * How far ahead a pickup may be booked; the date picker offers no later day.
     */
    public static final int MAX_DAYS_AHEAD = 365;
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final ProblemReportInterface problemReporter;
    private LocalTime pickupLocalTime;
    private Date pickupValidatedTime;
    private Collection<PFleet> fleetsAtPickup;
    private TimeZone fleetTimeZone;
    private TimeZone bookingTimeZone;

    public PickupTimeModel(ProblemReportInterface problemReporter) {
        this.problemReporter = problemReporter;
    }

    public void setBookingTimeZone(String timeZoneId) {
        try {
            bookingTimeZone = TimeZoneUtil.getTimeZone(timeZoneId);
        } catch (IllegalArgumentException e) {
            Timber.w(e, "Booking time zone %s", timeZoneId);
        }
    }

    public LocalTime getPickupLocalTime() {
        return pickupLocalTime;
    }

    /**
     * A new time (null for as soon as possible) drops the validated instant.
     */
    public void setPickupLocalTime(LocalTime pickupLocalTime) {
        this.pickupLocalTime = pickupLocalTime;
        this.pickupValidatedTime = null;
    }

    /**
     * Sets the day picked in the calendar, so the time picker can follow.
     */
    public void setPickupDate(LocalTime date) {
        LocalTime previous = pickupLocalTime;
        setPickupLocalTime(date);
        broadcast(EVENT_DATE_SET, previous, date);
    }

    public Date getPickupValidatedTime() {
        return pickupValidatedTime;
    }

    /**
     * A validated instant completes the choice, so it is announced as EVENT_TIME_SET.
     */
    public void setPickupValidatedTime(Date pickupValidatedTime) {
        this.pickupValidatedTime = pickupValidatedTime;
        if (pickupValidatedTime != null) {
            fireTimeSet();
        }
    }

    public void fireTimeSet() {
        broadcast(EVENT_TIME_SET, null, pickupLocalTime);
    }

    /**
     * Checks the chosen time in the pickup's zone. A time in the past or more than MAX_DAYS_AHEAD
     * ahead is moved to the nearest allowed time and EVENT_INVALID_TIME is sent. A time that
     * occurs twice (daylight-saving overlap) sends EVENT_AMBIGUOUS_TIME with both instants, and
     * the choice then comes back through setPickupValidatedTime. Otherwise the time is validated.
     */
    public void validatePickupTime() {
        LocalTime local = pickupLocalTime;
        if (local == null) {
            fireTimeSet();
            return;
        }
        TimeZone tz = getPickupTimeZone();
        Date[] single = new Date[1];
        Date[] possible = CalendarUtil.getPossibleTimes(Calendar.getInstance(tz), local.year, local.month,
                local.dayOfMonth, local.hourOfDay, local.minute, single);
        Date time = possible != null ? possible[0] : single[0];

        long now = System.currentTimeMillis();
        long latest = now + MAX_DAYS_AHEAD * DAY_MILLIS;
        if (time.getTime() < now || time.getTime() > latest) {
            Date adjusted = new Date(time.getTime() < now ? now : latest);
            Calendar cal = Calendar.getInstance(tz);
            cal.setTime(adjusted);
            pickupLocalTime = new LocalTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
            broadcast(EVENT_INVALID_TIME, time, adjusted);
            time = adjusted;
        } else if (possible != null) {
            broadcast(EVENT_AMBIGUOUS_TIME, null, possible);
            return;
        }
        setPickupValidatedTime(time);
    }

    public Collection<PFleet> getFleetsAtPickup() {
        return fleetsAtPickup;
    }

    /**
     * Keeps only the fleets listed in fleetIds, when any are listed. Null means not known yet.
     */
    public void setFleetsAtPickup(Collection<PFleet> fleets, List<Integer> fleetIds) {
        if (fleets != null && fleetIds != null && !fleetIds.isEmpty()) {
            List<PFleet> listed = new ArrayList<>();
            for (PFleet fleet : fleets) {
                if (fleetIds.contains(fleet.getFleetId())) {
                    listed.add(fleet);
                }
            }
            fleets = listed;
        }
        fleetsAtPickup = fleets;
        fleetTimeZone = TimeZoneUtil.getTimeZoneIfUnique(fleets, problemReporter);
    }

    public TimeZone getPickupTimeZone() {
        if (fleetTimeZone != null) {
            return fleetTimeZone;
        }
        return bookingTimeZone != null ? bookingTimeZone : TimeZone.getDefault();
    }

    public Calendar getPickupTimeZoneCalendar() {
        return Calendar.getInstance(getPickupTimeZone());
    }
}
