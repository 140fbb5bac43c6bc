/*
 * Represents the server's sendVerificationCode reply, adding a sent flag and an optional error
 * text after the response header. Its type name matches that of the request of the same name, and
 * the constructor presets it so the base class's check passes on write.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class PSendVerificationCodeResponse extends PResponse {

	private boolean sent = false;
	private String errorMessage = null;
	
	public PSendVerificationCodeResponse() {
		super();
		header.setResponseType("sendVerificationCode");
	}

	@Override
	public void readObject(JSONObject mainObject) throws JSONException {
		super.readObject(mainObject);

		// sent is mandatory, so a missing key throws JSONException, while errorMessage falls back
		// to an empty string.
		sent = mainObject.getBoolean("sent");
		errorMessage = mainObject.optString("errorMessage");
	}

	@Override
	public void writeObject(JSONObject mainObject) throws JSONException {
		super.writeObject(mainObject);

		mainObject.put("sent", sent);	
		// putOpt skips a null errorMessage, so the key is simply omitted.
		mainObject.putOpt("errorMessage", errorMessage);
	}

	// --- Getters/Setters -----------------------------------------------------------------------

	public boolean isSent() {
		return sent;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "PSendVerificationCodeResponse [messageId=" + header.getMessageId()
				+ ", sent=" + sent + ", errorMessage=" + errorMessage + "]";
	}

	@Override
	protected String getMessageDataType() {
		return "sendVerificationCode";
	}
}
