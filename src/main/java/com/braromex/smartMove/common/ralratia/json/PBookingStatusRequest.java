package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains the information that is required for booking status
 * messages.
 */
public class PBookingStatusRequest extends PRequest {
	/**
	 * All four fields are mandatory on read; these defaults only apply to requests built locally
	 * before the setters are called.
	 */
	private int bookingId = 0;
	private int fleetId = 0;
	private int serverId = 0;
	private String phoneNumber = "";

	/*
	 * Constructor
	 */
	public PBookingStatusRequest() {
		super();
		// Tags the header as a booking status request, so a new instance only needs its fields
		// set.
		this.header.setRequestType("bookingStatus");
	}

	@Override
	public void readObject(JSONObject source) throws JSONException {
		// The header is read first; each getInt or getString below throws JSONException when its
		// key is missing or has the wrong type.
		super.readObject(source);
		this.bookingId = source.getInt("bookingId");
		this.fleetId = source.getInt("fleetId");
		this.serverId = source.getInt("serverId");
		this.phoneNumber = source.getString("phoneNumber");
	}

	@Override
	public void writeObject(JSONObject target) throws JSONException {
		super.writeObject(target);
		target.put("bookingId", this.bookingId);
		target.put("fleetId", this.fleetId);
		target.put("serverId", this.serverId);
		target.put("phoneNumber", this.phoneNumber);
	}

	/**
	 * @param bookingId
	 *            the bookingId to set
	 */
	public void setBookingId(int bookingId) {
		this.bookingId = bookingId;
	}

	/**
	 * @return the bookingId
	 */
	public int getBookingId() {
		return bookingId;
	}

	/**
	 * @param fleetId
	 *            the fleetId to set
	 */
	public void setFleetId(int fleetId) {
		this.fleetId = fleetId;
	}

	/**
	 * @return the fleetId
	 */
	public int getFleetId() {
		return fleetId;
	}

	/**
	 * @return the serverId
	 */
	public int getServerId() {
		return serverId;
	}

	/**
	 * @param serverId
	 *            the serverId to set
	 */
	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	/**
	 * @return the phoneNumber
	 */
	public String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * @param phoneNumber
	 *            the phoneNumber to set
	 */
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	@Override
	public String toString() {
		return "PBookingStatusRequest " + "[bookingId=" + bookingId + ", fleetId=" + fleetId
				+ ", serverId=" + serverId + ", phoneNumber=" + phoneNumber + "]";
	}

	@Override
	protected String getMessageDataType() {
		return "bookingStatus";
	}

}
