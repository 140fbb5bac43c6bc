package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains the information that is required for cancel booking
 * response messages.
 */
public class PCancelBookingResponse extends PResponse {

	private int fleetId = 0;
	private int bookingId = 0;
	private int serverId = 0;
	
	/*
	 * Constructor
	 */
	public PCancelBookingResponse() {
		super();
		this.header.setResponseType("cancelBooking");
	}
	
	@Override
	public void readObject(JSONObject source) throws JSONException {
		super.readObject(source);
		
		// Reset before checking the header so a non-OK response reads as zeros, not as values left
		// from an earlier message.
		this.fleetId = 0;
		this.bookingId = 0;
		this.serverId = 0;
		// On an OK header all three ids are mandatory; getInt throws JSONException when one is
		// absent.
		if (this.header.isOk()) {
			this.serverId  = source.getInt("serverId");
			this.fleetId   = source.getInt("fleetId");
			this.bookingId = source.getInt("bookingId");
		}
	}

	@Override
	public void writeObject(JSONObject target) throws JSONException {
		super.writeObject(target);
		// Ids are sent only with an OK header, matching readObject.
		if (this.header.isOk()) {
			target.put("serverId",  this.serverId);
			target.put("fleetId",   this.fleetId);
			target.put("bookingId", this.bookingId);
		}
	}
	
	/**
	 * @param fleetId the fleetId to set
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
	 * @param serverId the serverId to set
	 */
	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	/**
	 * @param bookingId the bookingId to set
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

	
	@Override
	public String toString() {
		return "PCancelBookingResponse " 
				+ "[fleetId=" + fleetId 
				+ ", bookingId=" + bookingId 
				+ ", serverId=" + serverId 
				+ "]";
	}

	@Override
	protected String getMessageDataType() {
		return "cancelBooking";
	}
	
}
