/*
 * Carries a booking status reply: the shared response header plus one PBookingStatus body, which
 * is read and written only when the header reports success.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains the information that is required for booking status
 * response messages.
 */
public class PBookingStatusResponse extends PResponse {
	private PBookingStatus bookingStatus = new PBookingStatus();

	/* Constructor
	 */
	public PBookingStatusResponse() {
		super();
		this.header.setResponseType("bookingStatus");
	}

	@Override
	public void readObject(JSONObject source) throws JSONException {
		super.readObject(source);
		// A fresh body on each read, so a failed reply does not keep status data from an earlier
		// read into this object.
		this.bookingStatus = new PBookingStatus();
		if (this.header.isOk()) {
			this.bookingStatus.readObject(source);
		}
	}

	@Override
	public void writeObject(JSONObject target) throws JSONException {
		super.writeObject(target);
		// On a failed header only the header is written; the body fields are left out of the
		// target.
		if (this.header.isOk()) {
			this.bookingStatus.writeObject(target);
		}
	}

	/**
	 * @param bookingStatus
	 *            the bookingStatus to set
	 */
	public void setBookingStatus(PBookingStatus bookingStatus) {
		this.bookingStatus = bookingStatus;
	}

	/**
	 * @return the bookingStatus
	 */
	public PBookingStatus getBookingStatus() {
		return bookingStatus;
	}

	@Override
	public String toString() {
		return "Booking status response " + "[" + bookingStatus + "].";
	}

	@Override
	protected String getMessageDataType() {
		return "bookingStatus";
	}

}
