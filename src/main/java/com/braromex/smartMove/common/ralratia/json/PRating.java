/*
 * Holds one rating record (server, fleet and booking identifiers, an integer rating time, driver
 * and vehicle scores and a comment) and maps it to and from a JSONObject using the FIELD_NAME
 * keys. readObject requires every key, and writeObject writes the same seven keys back. equals and
 * hashCode use the same seven fields, which keeps the two consistent for hash-based collections.
 */
package com.braromex.smartMove.common.ralratia.json;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PRating extends PItem {

	public static final String FIELD_NAME_SERVER_ID = "serverId";
	public static final String FIELD_NAME_FLEET_ID = "fleetId";
	public static final String FIELD_NAME_BOOKING_ID = "bookingId";
	public static final String FIELD_NAME_RATING_TIME = "ratingTime";
	public static final String FIELD_NAME_RATING_DRIVER = "ratingDriver";
	public static final String FIELD_NAME_RATING_VEHICLE = "ratingVehicle";
	public static final String FIELD_NAME_RATING_COMMENT = "ratingComment";

	private static final Logger log = Logger.getLogger(PRating.class.getName());

	/**
	 * Primitive fields default to 0 and the comment to null until they are set or read.
	 */
	private int serverId;
	private int fleetId;
	private int bookingId;
	private int ratingTime;
	private int ratingDriver;
	private int ratingVehicle;
	private String comment;

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "PRating [serverId=" + this.serverId + ", fleetId=" + this.fleetId + ", bookingId=" + this.bookingId
				+ ", ratingTime=" + this.ratingTime + ", ratingDriver=" + this.ratingDriver + ", ratingVehicle="
				+ this.ratingVehicle + ", comment=" + this.comment + "]";
	}

	/* Read Object */
	@Override
	public void readObject(JSONObject jo) throws JSONException {

		// The isLoggable guard keeps the indented toString(3) from being built unless FINEST
		// logging is on.
		if (log.isLoggable(Level.FINEST)) {
			log.log(Level.FINEST, "JSON Object: [" + jo.toString(3) + "].");
		}

		// getInt and getString throw JSONException on a missing key, so a JSON object lacking any
		// one field, such as ratingComment, fails the whole read; fields read before the failure
		// stay assigned.
		bookingId = jo.getInt(FIELD_NAME_BOOKING_ID);
		serverId = jo.getInt(FIELD_NAME_SERVER_ID);
		fleetId = jo.getInt(FIELD_NAME_FLEET_ID);

		ratingTime = jo.getInt(FIELD_NAME_RATING_TIME);
		ratingDriver = jo.getInt(FIELD_NAME_RATING_DRIVER);
		ratingVehicle = jo.getInt(FIELD_NAME_RATING_VEHICLE);
		comment = jo.getString(FIELD_NAME_RATING_COMMENT);

	}

	/* Write Object */
	@Override
	public void writeObject(JSONObject jo) throws JSONException {
		jo.put(FIELD_NAME_BOOKING_ID, bookingId);
		jo.put(FIELD_NAME_SERVER_ID, serverId);
		jo.put(FIELD_NAME_FLEET_ID, fleetId);

		jo.put(FIELD_NAME_RATING_TIME, ratingTime);
		jo.put(FIELD_NAME_RATING_DRIVER, ratingDriver);
		jo.put(FIELD_NAME_RATING_VEHICLE, ratingVehicle);
		// put drops a null comment, so the output would lack ratingComment and then fail
		// readObject.
		jo.put(FIELD_NAME_RATING_COMMENT, comment);
	}

	public int getServerId() {
		return this.serverId;
	}

	/**
	 * @param serverId
	 *            the serverId to set
	 */
	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public int getFleetId() {
		return this.fleetId;
	}

	/**
	 * @param fleetId
	 *            the fleetId to set
	 */
	public void setFleetId(int fleetId) {
		this.fleetId = fleetId;
	}

	public int getBookingId() {
		return this.bookingId;
	}

	/**
	 * @param bookingId
	 *            the bookingId to set
	 */
	public void setBookingId(int bookingId) {
		this.bookingId = bookingId;
	}

	public int getRatingTime() {
		return this.ratingTime;
	}

	/**
	 * @param ratingTime
	 *            the ratingTime to set
	 */
	public void setRatingTime(int ratingTime) {
		this.ratingTime = ratingTime;
	}

	public int getRatingDriver() {
		return this.ratingDriver;
	}

	/**
	 * @param ratingDriver
	 *            the ratingDriver to set
	 */
	public void setRatingDriver(int ratingDriver) {
		this.ratingDriver = ratingDriver;
	}

	public int getRatingVehicle() {
		return this.ratingVehicle;
	}

	/**
	 * @param ratingVehicle
	 *            the ratingVehicle to set
	 */
	public void setRatingVehicle(int ratingVehicle) {
		this.ratingVehicle = ratingVehicle;
	}

	public String getComment() {
		return this.comment;
	}

	/**
	 * @param comment
	 *            the comment to set
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		// getClass rather than instanceof means a subclass instance never equals a plain PRating.
		if ((o == null) || (this.getClass() != o.getClass())) {
			return false;
		}

		final PRating pRating = (PRating) o;

		if (this.serverId != pRating.serverId) {
			return false;
		}
		if (this.fleetId != pRating.fleetId) {
			return false;
		}
		if (this.bookingId != pRating.bookingId) {
			return false;
		}
		if (this.ratingTime != pRating.ratingTime) {
			return false;
		}
		if (this.ratingDriver != pRating.ratingDriver) {
			return false;
		}
		if (this.ratingVehicle != pRating.ratingVehicle) {
			return false;
		}
		// comment is the only nullable field; two null comments count as equal.
		return (this.comment != null) ? this.comment.equals(pRating.comment) : pRating.comment == null;
	}

	@Override
	public int hashCode() {
		// Folds the fields with multiplier 31 in the same order equals checks them; for example
		// serverId 1, fleetId 2, every other number 0 and a null comment gives (1*31+2)*31^5 =
		// 33*28629151 = 944761983. Larger values wrap silently on int overflow, as Java int
		// arithmetic does.
		int result = this.serverId;
		result = (31 * result) + this.fleetId;
		result = (31 * result) + this.bookingId;
		result = (31 * result) + this.ratingTime;
		result = (31 * result) + this.ratingDriver;
		result = (31 * result) + this.ratingVehicle;
		result = (31 * result) + ((this.comment != null) ? this.comment.hashCode() : 0);
		return result;
	}

}
