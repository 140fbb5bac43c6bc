/*
 * Carries a driverRating response: a required verified flag and an optional error message, on top
 * of the parent header.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class PRatingResponse extends PResponse {

	private boolean verified = false;
	private String errorMessage = null;

	public PRatingResponse() {
		super();
		header.setResponseType("driverRating");
	}

	/* Read Object */
	@Override
	public void readObject(JSONObject jo) throws JSONException {
		super.readObject(jo);
		// getBoolean makes verified mandatory, while optString turns a missing errorMessage into
		// an empty string.
		verified = jo.getBoolean("verified");
		errorMessage = jo.optString("errorMessage");
	}

	/* Write Object */
	@Override
	public void writeObject(JSONObject jo) throws JSONException {
		super.writeObject(jo);
		jo.put("verified", verified);
		// putOpt skips a null message, so an unset errorMessage is written as absent and reads
		// back as an empty string, not null.
		jo.putOpt("errorMessage", errorMessage);
	}

	public boolean isVerified() {
		return this.verified;
	}

	/**
	 * @param verified
	 *            the verified to set
	 */
	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	/**
	 * @param errorMessage
	 *            the errorMessage to set
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Identifies the message by its header id instead of printing the whole header.
		return "PRatingResponse [messageId=" + this.header.getMessageId() + ", verified=" + this.verified
				+ ", errorMessage=" + this.errorMessage + "]";
	}

	@Override
	protected String getMessageDataType() {
		return "driverRating";
	}

}
