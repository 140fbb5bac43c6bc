/*
 * Extends the base request with the environment and phone type that settings are requested for,
 * adding both keys after the base request's own fields on read and write.
 */
package com.braromex.smartMove.common.ralratia.json;

import com.braromex.smartMove.common.ralratia.model.Environment;
import com.braromex.smartMove.common.ralratia.model.PhoneType;

import org.json.JSONException;
import org.json.JSONObject;

public class RAppSettingsRequest extends RRequest {

	private static final String KEY_ENVIRONMENT = "environment";
	private static final String KEY_PHONE_TYPE = "phoneType";

	private Environment environment;
	/**
	 * Phone type defaults to ANDROID, and environment stays null until set or read.
	 */
	private PhoneType phoneType = PhoneType.ANDROID;

	public Environment getEnvironment() {
		return environment;
	}

	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	public PhoneType getPhoneType() {
		return phoneType;
	}

	public void setPhoneType(PhoneType phoneType) {
		this.phoneType = phoneType;
	}

	@Override
	public void readObject(JSONObject jsonObject) throws JSONException,
			IllegalArgumentException {
		super.readObject(jsonObject);
		// Both keys are required and must match a constant name exactly. A missing key throws
		// JSONException, and an unknown name throws IllegalArgumentException, as the signature
		// declares.
		environment = Environment.valueOf(jsonObject.getString(KEY_ENVIRONMENT));
		phoneType = PhoneType.valueOf(jsonObject.getString(KEY_PHONE_TYPE));
	}

	@Override
	public void writeObject(JSONObject jsonObject) throws JSONException {
		super.writeObject(jsonObject);
		jsonObject.put(KEY_ENVIRONMENT,environment);
		jsonObject.put(KEY_PHONE_TYPE,phoneType);
	}

}
