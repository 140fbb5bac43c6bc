/*
 * Holds the app configuration sent to a client (version text, store and logging addresses,
 * environment, phone type, minimum protocol version) and maps it to and from a flat JSON object
 * using the FIELD_NAME_* keys. readObject and writeObject use the same six keys, so a written
 * object can be read back. The no-argument constructor gives empty strings, PROD, IOS and 0 as
 * starting values.
 */
package com.braromex.smartMove.common.ralratia.json;

import com.braromex.smartMove.common.ralratia.model.Environment;
import com.braromex.smartMove.common.ralratia.model.PhoneType;

import org.json.JSONException;
import org.json.JSONObject;

public class PAppSettings extends PItem
{
	/**
	 * These keys are shared by readObject and writeObject, so renaming one changes the wire format
	 * on both the reading and the writing side.
	 */
	public final static String FIELD_NAME_CURRENT_VERSION = "currentVersion";
	public final static String FIELD_NAME_APPSTORE_URL = "appstoreURL";
	public final static String FIELD_NAME_LOGGING_SERVLET_URL = "loggingServletURL";
	public final static String FIELD_NAME_ENVIRONMENT = "environment";
	public final static String FIELD_NAME_PHONETYPE = "phoneType";
	public final static String FIELD_NAME_MINIMUM_PROTOCOL_VERSION = "minimumProtocolVersion";

	private String currentVersion = null;
	private String appstoreURL = null;
	private String loggingServletURL = null;
	private Environment environment = null;
	private PhoneType phoneType;
	private int minimumProtocolVersion;

	/**
	 * Gives every field a non-null starting value, so settings that are never read can still be
	 * used and printed.
	 */
	public PAppSettings()
	{
		currentVersion = "";
		appstoreURL = "";
		loggingServletURL = "";
		environment = Environment.PROD;
		phoneType = PhoneType.IOS;
		minimumProtocolVersion = 0;
	}

	/**
	 * Stores the arguments as given, with no null or range checks.
	 */
	public PAppSettings(String currentVersion, String appstoreURL, String loggingServletURL, Environment environment, PhoneType phoneType, int minimumProtocolVersion)
	{
		this.currentVersion = currentVersion;
		this.appstoreURL = appstoreURL;
		this.loggingServletURL = loggingServletURL;
		this.environment = environment;
		this.phoneType = phoneType;
		this.minimumProtocolVersion = minimumProtocolVersion;
	}

	@Override
	public void readObject(JSONObject jObj) throws JSONException {
		currentVersion = jObj.getString(FIELD_NAME_CURRENT_VERSION);
		appstoreURL = jObj.getString(FIELD_NAME_APPSTORE_URL);
		loggingServletURL = jObj.getString(FIELD_NAME_LOGGING_SERVLET_URL);
		environment = Environment.valueOf(jObj.getString(FIELD_NAME_ENVIRONMENT));
		phoneType = PhoneType.valueOf(jObj.getString(FIELD_NAME_PHONETYPE));

		minimumProtocolVersion = jObj.getInt(FIELD_NAME_MINIMUM_PROTOCOL_VERSION);
	}

	@Override
	public void writeObject(JSONObject jObj) throws JSONException {
		jObj.put(FIELD_NAME_CURRENT_VERSION, currentVersion);
		jObj.put(FIELD_NAME_APPSTORE_URL, appstoreURL);
		jObj.put(FIELD_NAME_LOGGING_SERVLET_URL, loggingServletURL);
		jObj.put(FIELD_NAME_ENVIRONMENT, environment);
		jObj.put(FIELD_NAME_PHONETYPE, phoneType);
		jObj.put(FIELD_NAME_MINIMUM_PROTOCOL_VERSION, minimumProtocolVersion);
	}

	public String getCurrentVersion() {
		return currentVersion;
	}

	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}

	public String getAppstoreURL() {
		return appstoreURL;
	}

	public void setAppstoreURL(String appstoreURL) {
		this.appstoreURL = appstoreURL;
	}

	public String getLoggingServletURL() {
		return loggingServletURL;
	}

	public void setLoggingServletURL(String loggingServletURL) {
		this.loggingServletURL = loggingServletURL;
	}

	public Environment getEnvironment() {
		return environment;
	}

	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	public PhoneType getPhoneType() {
		return phoneType;
	}

	public void setPhoneType(PhoneType phoneType)
	{
		this.phoneType = phoneType;
	}

	public int getMinimumProtocolVersion()
	{
		return minimumProtocolVersion;
	}

	public void setMinimumProtocolVersion(int minimumProtocolVersion)
	{
		this.minimumProtocolVersion = minimumProtocolVersion;
	}

	@Override
	public String toString() {
		return "AppSettings ["
				+ "currentVersion=" + currentVersion
				+ ", appstoreURL=" + appstoreURL
				+ ", loggingServletURL=" + loggingServletURL
				+ ", environment=" + environment
				+ ", phoneType=" + phoneType
				+ ", minimumProtocolVersion=" + minimumProtocolVersion
				+ "]";
	}

}
