package com.ralratia.lib.bookings;

import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.core.model.PhoneBookingStatus;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Splits bookings into past ones, future ones and the one current booking, filling the two maps
 * given, keyed by booking identifier.
 */
public class BookingSorter {

    /**
     * A booking whose pickup is at most this far ahead is under way, so it may be the current one.
     */
    static final long CURRENT_WINDOW_MS = TimeUnit.MINUTES.toMillis(30);

    private final Map<String, Booking> pastBookings;
    private final Map<String, Booking> futureBookings;
    private final Collection<Booking> bookings;

    public BookingSorter(Map<String, Booking> pastBookings, Map<String, Booking> futureBookings, Collection<Booking> bookings) {
        this.pastBookings = pastBookings;
        this.futureBookings = futureBookings;
        this.bookings = bookings;
    }

    /**
     * Complete, Cancelled, NoShow and unknown statuses are past. Of the others, an Engaged booking
     * or one whose pickup is now (0), past or soon is a candidate, and the one with the earliest
     * pickup is current, Engaged first. Every other booking is future.
     */
    public Booking sortAndReturnCurrentBooking() {
        long now = System.currentTimeMillis();
        Booking current = null;
        for (Booking booking : bookings) {
            PhoneBookingStatus status = booking.getStatus();
            if (status == null || status == PhoneBookingStatus.Complete || status == PhoneBookingStatus.Cancelled
                    || status == PhoneBookingStatus.NoShow) {
                pastBookings.put(booking.getIdentifier(), booking);
            } else if (isUnderWay(booking, now) && (current == null || comesFirst(booking, current))) {
                if (current != null) {
                    futureBookings.put(current.getIdentifier(), current);
                }
                current = booking;
            } else {
                futureBookings.put(booking.getIdentifier(), booking);
            }
        }
        return current;
    }

    private static boolean isUnderWay(Booking booking, long now) {
        return booking.getStatus() == PhoneBookingStatus.Engaged || pickupTime(booking) <= now + CURRENT_WINDOW_MS;
    }

    private static boolean comesFirst(Booking booking, Booking other) {
        boolean engaged = booking.getStatus() == PhoneBookingStatus.Engaged;
        if (engaged != (other.getStatus() == PhoneBookingStatus.Engaged)) {
            return engaged;
        }
        return pickupTime(booking) < pickupTime(other);
    }

    private static long pickupTime(Booking booking) {
        return booking.getBooking() != null ? booking.getBooking().getPickupTime() : 0;
    }
}
