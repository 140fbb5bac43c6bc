/*
 * Represents the server's reply on whether a received verification code was accepted, adding a
 * verified flag and an optional error text after the response header. The constructor presets the
 * response type so the base class's type check passes on write. On read, the base class parses and
 * checks the header before these two fields are read.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class PReceivedVerificationCodeResponse extends PResponse {

	private boolean verified = false;
	private String errorMessage = null;
	
	public PReceivedVerificationCodeResponse() {
		super();
		header.setResponseType("receivedVerificationCode");
	}

	@Override
	public void readObject(JSONObject mainObject) throws JSONException {
		super.readObject(mainObject);

		// A missing verified key throws JSONException, unlike errorMessage, which falls back to an
		// empty string.
		verified = mainObject.getBoolean("verified");
		errorMessage = mainObject.optString("errorMessage");
	}

	@Override
	public void writeObject(JSONObject mainObject) throws JSONException {
		super.writeObject(mainObject);

		mainObject.put("verified", verified);	
		mainObject.putOpt("errorMessage", errorMessage);
	}

	// --- Getters/Setters -----------------------------------------------------------------------

	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "PReceivedVerificationCodeResponse [messageId=" + header.getMessageId()
				+ ", verified=" + verified + ", errorMessage=" + errorMessage + "]";
	}

	@Override
	protected String getMessageDataType() {
		return "receivedVerificationCode";
	}

}
