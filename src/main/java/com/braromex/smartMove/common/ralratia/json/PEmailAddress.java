package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents an email address element within the message data parts.
 */
public class PEmailAddress extends PItem {
	private String address;
	private int action;

	/*
	 * Constructor
	 */
	public PEmailAddress() {
		super();
	}

	@Override
	public void readObject(JSONObject source) throws JSONException {
		// The email key is mandatory; getString throws JSONException when it is absent.
		this.address = source.getString("email");
		this.action = source.optInt("action");
	}

	@Override
	public void writeObject(JSONObject target) throws JSONException {
		target.put("email", this.address);
		// Omitting action when it is 0 keeps the round trip stable, since readObject maps a
		// missing key back to 0.
		if (this.action != 0) {
			target.put("action", this.action);
		}
	}

	@Override
	public String toString() {
		return "PEmailAddress " + "[address=" + address + ", action=" + action + "]";
	}

	/**
	 * @return the address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * @param address
	 *            the address to set
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * @return the action
	 */
	public int getAction() {
		return action;
	}

	/**
	 * @param action
	 *            the action to set
	 */
	public void setAction(int action) {
		this.action = action;
	}

}
