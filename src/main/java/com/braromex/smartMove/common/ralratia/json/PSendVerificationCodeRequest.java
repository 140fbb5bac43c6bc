/*
 * A request made of the header alone, with the type sendVerificationCode. The constructor presets
 * that type so the base class's check passes on write, and read and write simply delegate to the
 * base class.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class PSendVerificationCodeRequest extends PRequest {

	public PSendVerificationCodeRequest() {
		super();
		header.setRequestType("sendVerificationCode");
	}

	@Override
	public void readObject(JSONObject mainObject) throws JSONException {
		super.readObject(mainObject);
	}

	@Override
	public void writeObject(JSONObject mainObject) throws JSONException {
		super.writeObject(mainObject);
	}

	@Override
	public String toString() {
		return "PSendVerificationCodeRequest [phoneId=" + header.getPhoneId() + "]";
	}

	@Override
	protected String getMessageDataType() {
		return "sendVerificationCode";
	}
}
