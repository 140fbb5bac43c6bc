/*
 * Tests how PickupTimeModel validates a local pickup time in the booking's time zone, recording
 * the names of the property events it fires in events. A pickup time in the past or too far ahead
 * is moved into range and reported as invalid, then set. A wall-clock time that occurs twice at a
 * daylight-saving change is not set; instead the two candidate instants are offered, and choosing
 * one sets the time.
 */
package com.ralratia.lib.ui.mapfragment.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralratia.lib.core.bookings.LocalTime;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class PickupTimeModelTest {

    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    private PickupTimeModel model(String zone) {
        PickupTimeModel model = new PickupTimeModel(null);
        model.setBookingTimeZone(zone);
        // Only these three names are recorded, in the order they are fired.
        for (String name : new String[]{"time_set", "ambiguous_time", "invalid_time"}) {
            model.addListener(name, e -> events.add(e.getPropertyName()));
        }
        return model;
    }

    /**
     * Calendar.MONTH is zero-based and is passed on unchanged; the overlap test subtracts 1 from
     * getMonthValue to match.
     */
    private static LocalTime local(Calendar cal) {
        return new LocalTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    @Test
    public void pastOrTooFarAheadIsAdjustedAndReportedInvalid() {
        PickupTimeModel model = model("Australia/Sydney");
        // One day in the past, and five days past the allowed limit.
        for (int days : new int[]{-1, PickupTimeModel.MAX_DAYS_AHEAD + 5}) {
            Calendar cal = model.getPickupTimeZoneCalendar();
            cal.add(Calendar.DAY_OF_MONTH, days);
            model.setPickupLocalTime(local(cal));
            model.validatePickupTime();
            long adjusted = model.getPickupValidatedTime().getTime();
            // A past time moves to now, and a far one to now plus MAX_DAYS_AHEAD days of 86400000
            // ms each; the 60 s tolerance allows for the time the test takes to run.
            long expected = System.currentTimeMillis() + (days < 0 ? 0 : PickupTimeModel.MAX_DAYS_AHEAD * 86400000L);
            assertEquals(expected, adjusted, 60000);
        }
        // Each of the two tries fires invalid_time and then time_set.
        assertEquals(List.of("invalid_time", "time_set", "invalid_time", "time_set"), events);
    }

    @Test
    public void timeInDaylightSavingOverlapAsksWhichInstant() {
        // The next hour that happens twice in London or Sydney, whichever comes first.
        ZoneOffsetTransition overlap = null;
        String zone = null;
        for (String id : new String[]{"Europe/London", "Australia/Sydney"}) {
            // Steps through the coming transitions until one is an overlap, where clocks go back.
            ZoneOffsetTransition t = ZoneId.of(id).getRules().nextTransition(java.time.Instant.now());
            while (!t.isOverlap()) {
                t = ZoneId.of(id).getRules().nextTransition(t.getInstant());
            }
            // Keeps whichever zone's overlap comes sooner.
            if (overlap == null || t.getInstant().isBefore(overlap.getInstant())) {
                overlap = t;
                zone = id;
            }
        }
        // In an overlap the wall clock repeats from getDateTimeAfter; for example, a change from
        // 02:00 back to 01:00 gives 01:30, which happens twice.
        LocalDateTime wall = overlap.getDateTimeAfter().plusMinutes(30);
        PickupTimeModel model = model(zone);
        List<Date[]> prompts = new ArrayList<>();
        model.addListener("ambiguous_time", e -> prompts.add((Date[]) e.getNewValue()));
        model.setPickupLocalTime(new LocalTime(wall.getYear(), wall.getMonthValue() - 1, wall.getDayOfMonth(),
                wall.getHour(), wall.getMinute()));
        model.validatePickupTime();

        // Only the question is fired; no time is set until the user chooses.
        assertEquals(List.of("ambiguous_time"), events);
        assertNull(model.getPickupValidatedTime());
        // The two offered instants are one overlap apart, for example 3600000 ms for a one-hour
        // change.
        long hour = overlap.getDuration().abs().toMillis();
        assertEquals(hour, prompts.get(0)[1].getTime() - prompts.get(0)[0].getTime());

        // Choosing the later instant sets it and fires time_set.
        model.setPickupValidatedTime(prompts.get(0)[1]);
        assertEquals("time_set", events.get(1));
    }
}
