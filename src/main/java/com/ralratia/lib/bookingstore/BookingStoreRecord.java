package com.ralratia.lib.bookingstore;

import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.braromex.smartMove.common.ralratia.json.PBookingStatus;
import com.ralratia.lib.core.model.PhoneBookingStatus;

/**
 * <p>
 * A class for holding a booking information and associated fleet information.
 * 
 */
public class BookingStoreRecord {

	/**
	 * The booking information.
	 */
	private final PBooking booking;

	/**
	 * The booking status information.
	 */
	private final PBookingStatus bookingStatus;

	/**
	 * The fleet name.
	 */
	private final String fleetName;

	/**
	 * The fleet time zone identifier.
	 */
	private final String fleetTimeZoneId;

	/**
	 * The cancellation flag.
	 */
	private final boolean clientCancelled;

	/**
	 * A time stamp (milliseconds from epoch) for the time the booking was created or stored, or 0 if
	 * it was absent from the stored data.
	 */
	private final long timeCreated;

	/**
	 * Whether the booking status has been read
	 */
	private final boolean read;

	/**
	 * The booking status, derived from the bookingStatus variable.
	 */
	private final transient PhoneBookingStatus status;

	/**
	 * Create a new instance from non-null values of each data object.
	 * 
	 * @param booking The booking information.
	 * @param bookingStatus The booking status information.
	 * @param fleetName The fleet name.
	 * @param fleetTimeZoneId The fleet time zone identifier.
	 * @param clientCancelled The cancellation flag.
	 * @param timeCreated Time booking was created (ms since epoch)
	 * @param read Whether the booking status has been read
	 * @throws NullPointerException if a non-null check failed for any argument.
	 */
	public BookingStoreRecord(PBooking booking, PBookingStatus bookingStatus, String fleetName,
			String fleetTimeZoneId, boolean clientCancelled, long timeCreated, boolean read) {
		// These values must be non-null because storeBookingList puts them into JSON. A null put
		// removes the key, and the stored record would then fail to decode.
		if (null == booking || null == bookingStatus || null == fleetName || null == fleetTimeZoneId) {
			throw new NullPointerException("arguments must not be null");
		}
		this.timeCreated = timeCreated;
		this.booking = booking;
		this.bookingStatus = bookingStatus;
		this.fleetName = fleetName;
		this.fleetTimeZoneId = fleetTimeZoneId;
		this.clientCancelled = clientCancelled;
		PhoneBookingStatus status;
		try {
			// The status name must match a constant exactly, including case. Unknown names give a
			// null status instead of failing construction. A null status name makes valueOf throw
			// NullPointerException, which is not caught here.
			status = PhoneBookingStatus.valueOf(bookingStatus.getStatus());
		}
		catch (IllegalArgumentException ignore) {
			status = null; // Cannot map the status name to a PhoneBookingStatus constant
		}
		this.status = status;
		this.read = read;
	}

	/**
	 * Get the booking information.
	 * 
	 * @return The booking information.
	 */
	public PBooking getBooking() {
		return booking;
	}

	/**
	 * Get the booking status information.
	 * 
	 * @return The booking status information.
	 */
	public PBookingStatus getBookingStatus() {
		return bookingStatus;
	}

	/**
	 * Get the fleet name.
	 * 
	 * @return The fleet name.
	 */
	public String getFleetName() {
		return fleetName;
	}

	/**
	 * Get the fleet time zone identifier.
	 * 
	 * @return The fleet time zone identifier.
	 */
	public String getFleetTimeZoneId() {
		return fleetTimeZoneId;
	}

	/**
	 * Get the cancellation flag.
	 * 
	 * @return The cancellation flag.
	 */
	public boolean isClientCancelled() {
		return clientCancelled;
	}

	/**
	 * The mapping of the booking status name string to a {@link PhoneBookingStatus} constant.
	 * 
	 * @return The mapped constant. If no constant maps to the status name, then null is returned.
	 */
	public PhoneBookingStatus getStatus() {
		return status;
	}

	/**
	 * The time booking was created.
	 * 
	 * @return Milliseconds since epoch.
	 */
	public long getTimeCreated() {
		return timeCreated;
	}

	/**
	 * Get the booking status read flag.
	 * 
	 * @return whether the booking status has been read
	 */
	public boolean isRead() {
		return read;
	}

	/**
	 * Check if this object equal to another object. It is equal if and only if the other object is a
	 * {@link BookingStoreRecord} and all components of both objects except the creation time are
	 * equal (using {@link Object#equals(Object)}).
	 */
	@Override
	public boolean equals(Object another) {
		if (this == another) {
			return true;
		}
		if (!(another instanceof BookingStoreRecord)) {
			return false;
		}
		BookingStoreRecord that = (BookingStoreRecord) another;
		if (!isEqual(this.booking, that.booking)) {
			return false;
		}
		if (!isEqual(this.bookingStatus, that.bookingStatus)) {
			return false;
		}
		if (!isEqual(this.fleetName, that.fleetName)) {
			return false;
		}
		if (!isEqual(this.fleetTimeZoneId, that.fleetTimeZoneId)) {
			return false;
		}
		if (this.clientCancelled != that.clientCancelled) {
			return false;
		}
		if (this.read != that.read) {
			return false;
		}
		// timeCreated is left out, so records differing only in creation time are equal. status
		// needs no separate check because it is derived from bookingStatus.
		return true;
	}

	/**
	 * Hash code consistent with {@link #equals(Object)}: the creation time is left out.
	 */
	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + (null == booking ? 0 : booking.hashCode());
		result = 31 * result + (null == bookingStatus ? 0 : bookingStatus.hashCode());
		result = 31 * result + (null == fleetName ? 0 : fleetName.hashCode());
		result = 31 * result + (null == fleetTimeZoneId ? 0 : fleetTimeZoneId.hashCode());
		result = 31 * result + (clientCancelled ? 1 : 0);
		result = 31 * result + (read ? 1 : 0);
		return result;
	}

	/**
	 * Null-safe comparison: two nulls are equal, and a null and a non-null are not.
	 */
	private static boolean isEqual(Object a, Object b) {
		if (a == b) {
			return true;
		}
		if (null == a || null == b) {
			return false;
		}
		return a.equals(b);
	}
}
