package com.ralratia.lib.core.data;

import java.util.List;

/**
 * A booking with all of its messages, oldest first.
 */
public class BookingWithMessages {

    public final Booking booking;
    public final List<BookingMessage> messages;

    public BookingWithMessages(final Booking booking, final List<BookingMessage> messages) {
        this.booking = booking;
        this.messages = messages;
    }
}
