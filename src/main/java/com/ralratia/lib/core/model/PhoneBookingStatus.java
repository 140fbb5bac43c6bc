package com.ralratia.lib.core.model;

/**
 * Booking status as the server sends it; the names travel as text, so valueOf reads them back.
 */
public enum PhoneBookingStatus {
    Created,
    Queued,
    Booked,
    Engaged,
    Action,
    Complete,
    Cancelled,
    NoShow
}
