/*
 * Response to a send-text-message request that holds a verified flag and an optional error
 * message. After super.readObject it reads these fields without checking header.isOk(), and
 * writeObject writes them unconditionally.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class PTextMessageResponse
extends PResponse {

	// Instance fields
	
	private boolean verified = false;
	private String errorMessage = null;
	
	
	// Constructors
	
	public PTextMessageResponse() {
		header.setResponseType("sendTextMessage");
	}

	
	// JSON methods
	
	@Override
	public void readObject(org.json.JSONObject jsonObject)
	throws JSONException {
		// First read header
		super.readObject(jsonObject);
		// Read fields
		this.verified = jsonObject.getBoolean("verified");
		// The verified read above uses getBoolean, which throws JSONException when the key is
		// missing, so verified is required, while a missing errorMessage becomes an empty string.
		this.errorMessage = jsonObject.optString("errorMessage");
	}

	
	@Override
	public void writeObject(JSONObject jsonObject)
	throws JSONException {
		super.writeObject(jsonObject);
		// verified is a primitive and is always written; putOpt leaves errorMessage out when it is
		// null.
		jsonObject.put("verified", verified);
		jsonObject.putOpt("errorMessage", errorMessage);
	}

	
	// Getters/Setters
	
	public boolean isVerified() {
		return verified;
	}


	public void setVerified(boolean verified) {
		this.verified = verified;
	}


	public String getErrorMessage() {
		return this.errorMessage;
	}


	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}


	// Object methods

	@Override
	public String toString() {
		// Shows the header's message id in place of the response type.
		return "PTextMessageResponse " + "[" + "messageId=" + header.getMessageId() 
				+ ", verified=" + verified + ", errorMessage=" + errorMessage + "]";
	}


	// Abstract methods implementation
	
	@Override
	protected String getMessageDataType() {
		return "sendTextMessage";
	}

	
}
