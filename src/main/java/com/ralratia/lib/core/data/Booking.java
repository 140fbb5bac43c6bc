/*
 * Holds one stored booking row: identifying numbers, the PBooking request body, fleet display
 * details, the raw status name with its parsed PhoneBookingStatus, and creation, deletion and read
 * flags. Most fields are fixed at construction; only the rating and the arrival-notified flag can
 * change afterwards. Equality compares booking content, while hashCode uses only the server, fleet
 * and booking ids, and getIdentifier turns those same three ids into the string key passed to the
 * booking manager.
 */
package com.ralratia.lib.core.data;

import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.ralratia.lib.core.model.PhoneBookingStatus;

public class Booking {

    private final long rowid;
    private final Long requestMessageId;
    private final int serverId;
    private final int fleetId;
    private final long bookingId;
    private final PBooking booking;
    private final String pickupAddressSource;
    private final String destinationAddressSource;
    private final String statusStr;
    private final long statusServerMessageTime;
    private final String fleetName;
    private final String fleetTimeZoneId;
    private final String fleetPhoneNumber;
    private final boolean clientCancelled;
    /**
     * transient keeps the parsed status out of Java serialization and out of serializers that skip
     * transient fields; the constructor derives it from statusStr.
     */
    private final transient PhoneBookingStatus status;
    private final long timeCreated;
    /**
     * Boxed, so unlike timeCreated it may be null.
     */
    private final Long timeDeleted;
    private final boolean read;
    private Rating rating = null;
    private boolean arrivalNotified;

    public Booking(final long rowid, final Long requestMessageId, final int serverId, final int fleetId, final long bookingId, final PBooking booking, final String pickupAddressSource, final String destinationAddressSource, final String statusStr, final long statusServerMessageTime, final String fleetName, final String fleetTimeZoneId, final String fleetPhoneNumber, final boolean clientCancelled, final long timeCreated, final Long timeDeleted, final boolean read, final boolean arrivalNotified) {
        // Only these three are checked; every other reference argument, including statusStr, may
        // be null.
        if (booking == null || fleetName == null || fleetTimeZoneId == null) {
            throw new NullPointerException("arguments must not be null");
        }
        this.rowid = rowid;
        this.requestMessageId = requestMessageId;
        this.serverId = serverId;
        this.fleetId = fleetId;
        this.bookingId = bookingId;
        this.timeCreated = timeCreated;
        this.booking = booking;
        this.pickupAddressSource = pickupAddressSource;
        this.destinationAddressSource = destinationAddressSource;
        this.statusStr = statusStr;
        this.statusServerMessageTime = statusServerMessageTime;
        this.fleetName = fleetName;
        this.fleetTimeZoneId = fleetTimeZoneId;
        this.fleetPhoneNumber = fleetPhoneNumber;
        this.clientCancelled = clientCancelled;
        PhoneBookingStatus ps = null;
        // An unknown status name is swallowed so that the row still loads, with status left null.
        // A null statusStr is skipped and likewise leaves status null.
        try {
            if (statusStr != null) {
                ps = PhoneBookingStatus.valueOf(statusStr);
            }
        } catch (IllegalArgumentException ex) {
        }
        this.status = ps;
        this.timeDeleted = timeDeleted;
        this.read = read;
        this.arrivalNotified = arrivalNotified;
    }

    public long getRowid() {
        return rowid;
    }

    public Long getRequestMessageId() {
        return requestMessageId;
    }

    public int getServerId() {
        return serverId;
    }

    public int getFleetId() {
        return fleetId;
    }

    public long getBookingId() {
        return bookingId;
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

    public String getStatusStr() {
        return statusStr;
    }

    public long getStatusServerMessageTime() {
        return statusServerMessageTime;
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

    public boolean isClientCancelled() {
        return clientCancelled;
    }

    public PhoneBookingStatus getStatus() {
        return status;
    }

    public long getTimeCreated() {
        return timeCreated;
    }

    public Long getTimeDeleted() {
        return timeDeleted;
    }

    public boolean isRead() {
        return read;
    }

    public Rating getRating() {
        return rating;
    }

    public void setRating(Rating rating) {
        this.rating = rating;
    }

    public boolean isArrivalNotified() {
        return arrivalNotified;
    }

    public void setArrivalNotified(boolean arrivalNotified) {
        this.arrivalNotified = arrivalNotified;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Booking)) {
            return false;
        }
        final Booking booking = (Booking)o;
        // rowid, requestMessageId, statusServerMessageTime, fleetPhoneNumber, timeCreated,
        // timeDeleted, rating and arrivalNotified are left out, so two loads of the same booking
        // that differ only in those still compare equal. status is skipped too, but it follows
        // from statusStr.
        return equals(this.booking, booking.booking) && serverId == booking.serverId && fleetId == booking.fleetId && bookingId == booking.bookingId && equals(pickupAddressSource, booking.pickupAddressSource) && equals(destinationAddressSource, booking.destinationAddressSource) && equals(statusStr, booking.statusStr) && equals(fleetName, booking.fleetName) && equals(fleetTimeZoneId, booking.fleetTimeZoneId) && clientCancelled == booking.clientCancelled && read == booking.read;
    }

    /**
     * Null-safe equality: two nulls match, a single null never does, otherwise it defers to
     * o1.equals.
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

    @Override
    public int hashCode() {
        // Hashes only ids that equals also compares, so equal bookings share a hash. Example:
        // serverId 1, fleetId 2, bookingId 5 gives 1, then 1*31+2=33, then 33*31+5=1028; the long
        // is folded to 32 bits by XOR of its two halves.
        int res = serverId;
        res = res * 31 + fleetId;
        res = res * 31 + (int)(bookingId ^ (bookingId >>> 32));
        return res;
    }

    public String getIdentifier() {
        return getIdentifier(bookingId, fleetId, serverId);
    }

    /**
     * Key format is bookingId_fleetId_serverId, so booking 123 in fleet 4 on server 2 gives
     * "123_4_2"; the order is the reverse of this method's parameter list.
     */
    public static String getIdentifier(final long bookingId, final int fleetId, final int serverId) {
        return Long.toString(bookingId) + "_" + Integer.toString(fleetId) + "_" + Integer.toString(serverId);
    }

    /**
     * Reads back only the booking id: "123_4_2" yields 123. It returns -1 for null, for any string
     * that does not split into exactly three parts, or when the first part is not a long; the
     * fleet and server parts are never checked. A real booking id of -1 cannot be told apart from
     * these failures.
     */
    public static long getIdFromIdentifier(final String identifier) {
        if (identifier != null) {
            final String[] parts = identifier.split("_");
            if (parts.length == 3) {
                try {
                    final long id = Long.parseLong(parts[0]);
                    return id;
                } catch (final NumberFormatException ex) {

                }
            }
        }
        return -1;
    }
}
