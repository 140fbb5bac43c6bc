package com.ralratia.lib.bookingstore;

/**
 * Thrown when the file based booking store cannot be read, written or deleted.
 */
public class BookingStoreException extends Exception {

    public BookingStoreException(String message) {
        super(message);
    }

    public BookingStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
