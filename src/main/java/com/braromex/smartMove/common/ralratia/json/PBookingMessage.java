/*
 * Carries a text message about a booking, tagged with fleet, server and booking ids and with
 * whether the driver or the server sent it. It maps to flat JSON using the FIELD_NAME_ constants
 * as keys. readObject needs every key and throws JSONException when one is missing or has the
 * wrong type; writeObject writes all five.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class PBookingMessage extends PItem {
	/**
	 * A sender travels as its enum name. writeObject uses toString and readObject uses valueOf, so
	 * the JSON text must be exactly "Driver" or "Server"; any other text makes valueOf throw
	 * IllegalArgumentException.
	 */
	public enum Sender {Driver, Server};
	// Field names
	public static final String FIELD_NAME_FLEET_ID  = "fleetId";
	public static final String FIELD_NAME_SERVER_ID  = "serverId";
	public static final String FIELD_NAME_BOOKING_ID = "bookingId";
	public static final String FIELD_NAME_MESSAGE_TEXT = "messageText";
	public static final String FIELD_NAME_SENDER = "sender";
	
	private int fleetId = 0;
	private int serverId = 0;
	private int bookingId = 0;
	private String messageText = "";
	/**
	 * A message built in code counts as sent by the server until setSender is called.
	 */
	private Sender sender = Sender.Server;
	
	public PBookingMessage() {
	}

	@Override
	public void readObject(JSONObject jsonObject) throws JSONException {
		bookingId = jsonObject.getInt(FIELD_NAME_BOOKING_ID);
		fleetId = jsonObject.getInt(FIELD_NAME_FLEET_ID);
		serverId = jsonObject.getInt(FIELD_NAME_SERVER_ID);
		sender = Sender.valueOf(jsonObject.getString(FIELD_NAME_SENDER));
		messageText = jsonObject.getString(FIELD_NAME_MESSAGE_TEXT);
	}

	@Override
	public void writeObject(JSONObject jsonObject) throws JSONException {
		jsonObject.put(FIELD_NAME_BOOKING_ID, bookingId);
		jsonObject.put(FIELD_NAME_FLEET_ID, fleetId);
		jsonObject.put(FIELD_NAME_SERVER_ID, serverId);
		jsonObject.put(FIELD_NAME_SENDER, sender.toString());
		jsonObject.put(FIELD_NAME_MESSAGE_TEXT, messageText);
	}

	@Override
	public String toString() {
		return "PBookingMessage [" +
				"fleetId=" + fleetId +
				", serverId=" + serverId +
				", bookingId=" + bookingId +
				", messageText=" + messageText +
				", sender=" + sender +
				"]";
	}

	public void setFleetId(int fleetId) {
		this.fleetId = fleetId;
	}

	public int getFleetId() {
		return fleetId;
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public int getBookingId() {
		return bookingId;
	}

	public void setBookingId(int bookingId) {
		this.bookingId = bookingId;
	}

	public String getMessageText() {
		return messageText;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	public Sender getSender() {
		return sender;
	}

	public void setSender(Sender sender) {
		this.sender = sender;
	}
}
