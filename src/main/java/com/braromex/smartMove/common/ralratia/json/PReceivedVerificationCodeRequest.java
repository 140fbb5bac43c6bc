/*
 * Carries a receivedVerificationCode request whose only payload is the code string, read and
 * written after the parent's header handling.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class PReceivedVerificationCodeRequest extends PRequest {

	private String code = "";

	public PReceivedVerificationCodeRequest() {
		super();
		header.setRequestType("receivedVerificationCode");
	}

	/* Read Object */
	@Override
	public void readObject(JSONObject jo) throws JSONException {
		super.readObject(jo);
		// getString throws JSONException if code is missing, so the field is required on every
		// read.
		code = jo.getString("code");
	}

	/* Write Object */
	@Override
	public void writeObject(JSONObject jo) throws JSONException {
		super.writeObject(jo);
		jo.put("code", code);
	}

	public String getCode() {
		return this.code;
	}

	/**
	 * @param code
	 *            the code to set
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Prints the phone id from the header alongside the code.
		return "PReceivedVerificationCodeRequest [phoneId=" + header.getPhoneId() + ", code=" + code + "]";
	}

	@Override
	protected String getMessageDataType() {
		return "receivedVerificationCode";
	}
}
