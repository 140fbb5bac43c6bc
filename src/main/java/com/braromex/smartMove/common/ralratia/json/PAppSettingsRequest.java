/*
 * Client request for app settings. It carries the caller's phone type and environment on top of
 * the common request header, and tags the header with request type "appSettings".
 */
package com.braromex.smartMove.common.ralratia.json;

import com.braromex.smartMove.common.ralratia.model.Environment;
import com.braromex.smartMove.common.ralratia.model.PhoneType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Gets the properties for the requesting app.
 *
 */
public class PAppSettingsRequest extends PRequest
{
	public final static String FIELD_NAME_PHONETYPE = "phoneType";
	public final static String FIELD_NAME_ENVIRONMENT = "environment";

	private PhoneType phoneType;
	private Environment environment;


	public PAppSettingsRequest()
	{
		super();
		// Sets the header's request type in the constructor, so every new instance is tagged
		// before writeObject runs.
		header.setRequestType("appSettings");
	}


	@Override
	public String toString() {
		return "AppSettingsRequest ["
				+ "header=" + header
				+ "]";
	}


	@Override
	public void readObject(JSONObject jObj) throws JSONException {
		super.readObject(jObj);

		// Both keys are optional. Phone type falls back to IOS and is upper-cased first, so "ios"
		// or "Ios" both become PhoneType.IOS.
		String phoneTypeStr = jObj.optString( FIELD_NAME_PHONETYPE, PhoneType.IOS.toString() ).toUpperCase();
		phoneType = PhoneType.valueOf( phoneTypeStr );

		// Environment is not upper-cased, so its text must match a constant name exactly or
		// valueOf throws IllegalArgumentException.
		String environmentStr = jObj.optString( FIELD_NAME_ENVIRONMENT, Environment.PROD.toString() );
		environment = Environment.valueOf( environmentStr );
	}

	@Override
	public void writeObject(JSONObject jObj) throws JSONException {
		super.writeObject(jObj);
		jObj.put( FIELD_NAME_PHONETYPE, phoneType);
		jObj.put( FIELD_NAME_ENVIRONMENT, environment );
	}

	public PhoneType getPhoneType() {
		return phoneType;
	}

	public void setPhoneType( PhoneType phoneType ) {
		this.phoneType = phoneType;
	}

	public Environment getEnvironment() {
		return environment;
	}

	public void setEnvironment( Environment environment ) {
		this.environment = environment;
	}

	@Override
	protected String getMessageDataType() {
		return "appSettings";
	}

}
