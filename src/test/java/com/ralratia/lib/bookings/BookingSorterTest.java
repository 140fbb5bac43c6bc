/*
 * Gives BookingSorter three bookings and checks the split. A completed booking picked up an hour
 * ago (now - 3600000 ms) goes into the past map. A booked one a day ahead (now + 86400000 ms) goes
 * into the future map. The booked one with pickup time 0 must come back as the current booking,
 * and it appears in neither map.
 */
package com.ralratia.lib.bookings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.ralratia.lib.core.data.Booking;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class BookingSorterTest {

    private static Booking booking(long id, String status, long pickupTime) {
        PBooking pBooking = new PBooking();
        pBooking.setPickupTime(pickupTime);
        // Only id, status and pickup time vary; the id is passed both as the first and the fifth
        // argument.
        return new Booking(id, null, 1, 2, id, pBooking, null, null, status, 0, "Fleet", "UTC", null,
                false, 0, null, false, false);
    }

    @Test
    public void picksBookingUnderWayAsCurrent() {
        long now = System.currentTimeMillis();
        Booking done = booking(1, "Complete", now - 3600000);
        Booking later = booking(2, "Booked", now + 86400000);
        Booking now1 = booking(3, "Booked", 0);
        Map<String, Booking> past = new HashMap<>();
        Map<String, Booking> future = new HashMap<>();

        Booking current = new BookingSorter(past, future, Arrays.asList(done, later, now1)).sortAndReturnCurrentBooking();

        assertEquals(now1, current);
        assertTrue(past.containsValue(done) && past.size() == 1);
        assertTrue(future.containsValue(later) && future.size() == 1);
    }
}
