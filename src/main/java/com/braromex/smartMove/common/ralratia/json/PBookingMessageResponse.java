/*
 * Wraps a booking message in a response whose header type is "bookingMessage". The message's
 * fields are read from and written into the same JSON object as the inherited header, but only
 * when the header reports OK.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Booking message response
 *
 */
public class PBookingMessageResponse extends PResponse {
	private PBookingMessage bookingMessage = new PBookingMessage();

	public PBookingMessageResponse() {
		super();
		header.setResponseType("bookingMessage");
	}

	@Override
	public void readObject(JSONObject jsonObject) throws JSONException {
		super.readObject(jsonObject);
		// A new empty message is created before the header check. A response that is not OK
		// therefore ends with an empty message, never the one from an earlier read.
		bookingMessage = new PBookingMessage();
		if (header.isOk()) bookingMessage.readObject(jsonObject);
	}

	@Override
	public void writeObject(JSONObject jsonObject) throws JSONException {
		super.writeObject(jsonObject);
		// When the header is not OK, only the superclass's output is written.
		if (header.isOk()) bookingMessage.writeObject(jsonObject);
	}

	public void setBookingMessage(PBookingMessage bookingMessage) {
		this.bookingMessage = bookingMessage;
	}

	public PBookingMessage getBookingMessage() {
		return bookingMessage;
	}

	@Override
	public String toString() {
		return "Booking message response [" + bookingMessage + "].";
	}

	@Override
	protected String getMessageDataType() {
		return "bookingMessage";
	}
}
