/*
 * Carries a driverRating request: fleet and server identifiers plus a nested PRating, serialised
 * around the parent's header handling.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class PRatingRequest extends PRequest {

	private int fleetId = 0;
	private int serverId = 0;
	private PRating rating = new PRating();

	public PRatingRequest() {
		super();
		header.setRequestType("driverRating");
	}

	/* Read Object */
	@Override
	public void readObject(JSONObject jo) throws JSONException {
		super.readObject(jo);

		// Both identifiers are required; getInt throws JSONException if either is missing.
		fleetId = jo.getInt("fleetId");
		serverId = jo.getInt("serverId");

		// A fresh PRating replaces the old one before reading, so an absent rating object yields
		// an all-zero rating with a null comment rather than keeping earlier data.
		rating = new PRating();
		JSONObject obj = jo.optJSONObject("rating");
		if (obj != null) {
			rating.readObject(obj);
		}
	}

	/* Write Object */
	@Override
	public void writeObject(JSONObject jo) throws JSONException {
		super.writeObject(jo);

		jo.put("fleetId", fleetId);
		jo.put("serverId", serverId);

		// rating is null only after setRating(null), in which case the key is left out.
		if (rating != null) {
			JSONObject obj = new JSONObject();
			rating.writeObject(obj);
			jo.put("rating", obj);
		}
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

	public PRating getRating() {
		return this.rating;
	}

	/**
	 * @param rating
	 *            the rating to set
	 */
	public void setRating(PRating rating) {
		this.rating = rating;
	}

	@Override
	protected String getMessageDataType() {
		return "driverRating";
	}

}
