/*
 * Holds a booking that has been asked for but not yet confirmed: the request message id, a due
 * time, the target server and fleet with its display details, the PBooking body and the sources of
 * the pickup and destination addresses. All fields are final and set once by the constructor,
 * which rejects a null booking, fleet name or time zone id.
 */
package com.ralratia.lib.core.data;

import com.braromex.smartMove.common.ralratia.json.PBooking;

import java.util.Arrays;

public class BookingRequest {

    /**
     * A primitive long here, whereas Booking keeps its requestMessageId as a nullable Long.
     */
    private final long requestMessageId;
    private final long dueTime;
    private final int serverId;
    private final int fleetId;
    private final String fleetName;
    private final String fleetTimeZoneId;
    private final String fleetPhoneNumber;
    private final PBooking booking;
    private final String pickupAddressSource;
    private final String destinationAddressSource;

    public BookingRequest(final long requestMessageId, final long dueTime, final int serverId, final int fleetId, final String fleetName, final String fleetTimeZoneId, final String fleetPhoneNumber, final PBooking booking, final String pickupAddressSource, final String destinationAddressSource) {
        if (booking == null || fleetName == null || fleetTimeZoneId == null) {
            throw new NullPointerException("arguments must not be null");
        }
        this.requestMessageId = requestMessageId;
        this.dueTime = dueTime;
        this.serverId = serverId;
        this.fleetId = fleetId;
        this.fleetName = fleetName;
        this.fleetTimeZoneId = fleetTimeZoneId;
        this.fleetPhoneNumber = fleetPhoneNumber;
        this.booking = booking;
        this.pickupAddressSource = pickupAddressSource;
        this.destinationAddressSource = destinationAddressSource;
    }

    public long getRequestMessageId() {
        return requestMessageId;
    }

    public long getDueTime() {
        return dueTime;
    }

    public int getServerId() {
        return serverId;
    }

    public int getFleetId() {
        return fleetId;
    }

    public String getFleetName() {
        return fleetName;
    }

    public String getFleetTimeZoneId() {
        return fleetTimeZoneId;
    }

    public String getFleetPhoneNumber() {
        return fleetPhoneNumber;
    }

    public PBooking getBooking() {
        return booking;
    }

    public String getPickupAddressSource() {
        return pickupAddressSource;
    }

    public String getDestinationAddressSource() {
        return destinationAddressSource;
    }

    @Override
    public String toString() {
        // booking.toString() cannot meet null because the constructor refuses a null booking.
        return String.format("%s[requestMessageId=%d, dueTime=%d, serverId=%d, fleetId=%d, fleetName=\"%s\", fleetTimeZoneId=\"%s\", fleetPhoneNumber=\"%s\", booking=[%s], pickupAddressSource=\"%s\", destinationAddressSource=\"%s\"", BookingRequest.class.getName(), requestMessageId, dueTime, serverId, fleetId, fleetName, fleetTimeZoneId, fleetPhoneNumber, booking.toString(), pickupAddressSource, destinationAddressSource);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BookingRequest)) {
            return false;
        }
        final BookingRequest bookingRequest = (BookingRequest)o;
        // dueTime and fleetPhoneNumber are not compared, so two requests that differ only in those
        // are equal.
        return requestMessageId == bookingRequest.requestMessageId && serverId == bookingRequest.serverId && fleetId == bookingRequest.fleetId && equals(fleetName, bookingRequest.fleetName) && equals(fleetTimeZoneId, bookingRequest.fleetTimeZoneId) && equals(booking, bookingRequest.booking) && equals(pickupAddressSource, bookingRequest.pickupAddressSource) && equals(destinationAddressSource, bookingRequest.destinationAddressSource);
    }

    @Override
    public int hashCode() {
        // Covers exactly the fields equals compares, so equal requests hash alike; Arrays.hashCode
        // boxes the primitives and counts null elements as 0, which matters for the nullable
        // address sources.
        return Arrays.hashCode(new Object[] {requestMessageId, serverId, fleetId, fleetName, fleetTimeZoneId, booking, pickupAddressSource, destinationAddressSource});
    }

    /**
     * Same null-safe comparison as in Booking: both null match, one null does not, otherwise
     * o1.equals decides.
     */
    private static boolean equals(final Object o1, final Object o2) {
        if (o1 == o2) {
            return true;
        }
        if (o1 == null || o2 == null) {
            return false;
        }
        return o1.equals(o2);
    }
}
