package com.ralratia.lib.util;

import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.core.data.Rating;
import com.ralratia.lib.core.model.PhoneBookingStatus;

/**
 * Rules for when a booking can be rated and how its rating is shown.
 */
public class RatingUtil {

    /**
     * Average of the rated categories; categories left at 0 are not counted. An unrated booking
     * gives 0.
     */
    public static float getAverageRating(Booking booking) {
        Rating rating = booking != null ? booking.getRating() : null;
        if (rating == null) {
            return 0;
        }
        int sum = 0;
        int count = 0;
        for (int value : new int[]{rating.getRatingTime(), rating.getRatingDriver(), rating.getRatingVehicle()}) {
            if (value > 0) {
                sum += value;
                count++;
            }
        }
        return count == 0 ? 0 : (float) sum / count;
    }

    /**
     * Completed trips can be rated. A no-show, or a cancellation not made by the passenger, can
     * still be commented on.
     */
    public static boolean showFeedbackForBooking(Booking booking) {
        PhoneBookingStatus status = booking.getStatus();
        return status == PhoneBookingStatus.Complete
                || status == PhoneBookingStatus.NoShow
                || (status == PhoneBookingStatus.Cancelled && !booking.isClientCancelled());
    }

    /**
     * True once more than expiryMillis have passed since the server time, which is given in the
     * fleet's time zone. An unknown zone counts as expired.
     */
    public static boolean isTimerExpired(long serverTime, String timeZoneId, long expiryMillis) {
        if (timeZoneId == null) {
            return true;
        }
        try {
            return TimeZoneUtil.getTimeSinceServerTime(timeZoneId, serverTime) > expiryMillis;
        } catch (IllegalArgumentException e) {
            return true;
        }
    }
}
