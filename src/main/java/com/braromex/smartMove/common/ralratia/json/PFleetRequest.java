/*
 * Request for available fleets that wraps one PBooking under the booking key and sets its header
 * to the availableFleets request type. PRequest handles the shared fields first, then the
 * booking's own readObject and writeObject handle its contents.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class PFleetRequest extends PRequest {

	private PBooking booking;

	public PFleetRequest()
	{
		this.booking = new PBooking();
		this.header.setRequestType("availableFleets");
	}

	@Override
	public void readObject(JSONObject jsonObject) throws JSONException {
		super.readObject(jsonObject);

		// A fresh PBooking replaces the old one before the optional key is checked. After a read,
		// getBooking is therefore never null and holds defaults when the key is absent.
		this.booking = new PBooking();
		JSONObject jsonValue = jsonObject.optJSONObject("booking");
		if (jsonValue != null) {
			booking.readObject(jsonValue);
		}
	}

	@Override
	public void writeObject(JSONObject jsonObject) throws JSONException {
		super.writeObject(jsonObject);

		// A booking set to null by a caller produces JSON with no booking key.
		if (booking != null) {
			JSONObject jsonValue = new JSONObject();
			booking.writeObject(jsonValue);
			jsonObject.put("booking", jsonValue);
		}
	}

	public PBooking getBooking() {
		return booking;
	}

	public void setBooking(PBooking booking) {
		this.booking = booking;
	}

	@Override
	protected String getMessageDataType() {
		return "availableFleets";
	}
}
