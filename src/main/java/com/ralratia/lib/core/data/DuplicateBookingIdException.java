package com.ralratia.lib.core.data;

/**
 * A booking with the same serverId, fleetId and bookingId is already stored.
 */
public class DuplicateBookingIdException extends DataStoreException {

    public DuplicateBookingIdException(Throwable cause) {
        super(cause);
    }
}
