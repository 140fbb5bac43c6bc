package com.ralratia.lib.util;

import com.braromex.smartMove.common.ralratia.json.PBookingStatus;
import com.ralratia.lib.bookingstore.BookingStoreRecord;
import com.ralratia.lib.core.data.Booking;

import java.util.List;

/**
 * Converts bookings between the formats the app has stored them in.
 */
public class BookingVersionConvert {

    /**
     * The old file store kept no address sources, so converted bookings carry this marker, as
     * rows upgraded from before the address source columns do.
     */
    public static final String ADDRESS_SOURCE_BOOKINGS_FILE_V1 = "bookingsFileV1";

    /**
     * Appends one Booking to out for every record of the bookings.json store (format version 1).
     * Records written before the file kept a serverId have serverId 0; the data store's import
     * replaces it from the booking's messages. The creation time stands for the time of the last
     * status, which the file did not keep.
     */
    public static void convertBookingsFileV1ToDb(List<BookingStoreRecord> records, List<Booking> out) {
        for (BookingStoreRecord record : records) {
            PBookingStatus status = record.getBookingStatus();
            out.add(new Booking(
                    0, null,
                    status.getServerId(), status.getFleetId(), status.getBookingId(),
                    record.getBooking(),
                    ADDRESS_SOURCE_BOOKINGS_FILE_V1, null,
                    status.getStatus(), record.getTimeCreated(),
                    record.getFleetName(), record.getFleetTimeZoneId(), null,
                    record.isClientCancelled(),
                    record.getTimeCreated(), null,
                    record.isRead(), false));
        }
    }
}
