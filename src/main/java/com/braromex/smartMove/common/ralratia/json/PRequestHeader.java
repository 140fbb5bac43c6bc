/*
 * Holds the common fields of every request and maps them to and from a flat JSON object under the
 * field-name constants. Reading requires the request type and phone id, while app id, environment
 * and message id fall back to defaults. Writing also logs mainObject at info level, as it stands
 * at that moment, whenever the environment is not production.
 */
package com.braromex.smartMove.common.ralratia.json;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PRequestHeader extends PItem {

	public static final String FIELD_NAME_REQUEST_TYPE = "requestType";
	public static final String FIELD_NAME_PHONE_ID = "phoneId";
	public static final String FIELD_NAME_APP_ID = "appId";
	public static final String FIELD_NAME_ENVIRONMENT = "environment";
	public static final String FIELD_NAME_MESSAGE_ID = "messageId";

	private String requestType = "";
	private String phoneId = "";
	private String appId = "";
	/**
	 * Null means unset; readObject leaves it unchanged when the key is absent or JSON null.
	 */
	private String environment = null;
	/**
	 * Stays 0 until set; readObject also falls back to 0 when messageId is missing or not numeric.
	 */
	private long messageId = 0;
	
	public PRequestHeader() {
	}

	public void setRequestType(final String requestType) {
		this.requestType = requestType;
	}

	public String getRequestType() {
		return requestType;
	}

	public void setPhoneId(final String phoneId) {
		this.phoneId = phoneId;
	}

	public String getPhoneId() {
		return phoneId;
	}
	
	public void setMessageId(final long messageId) {
		this.messageId = messageId;
	}

	public long getMessageId() {
		return messageId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(final String appId) {
		this.appId = appId;
	}

	public String getEnvironment() {
		return environment;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	@Override
	public void readObject(JSONObject mainObject) throws JSONException {
        requestType = mainObject.getString(FIELD_NAME_REQUEST_TYPE);
        phoneId = mainObject.getString(FIELD_NAME_PHONE_ID);
        appId = mainObject.optString(FIELD_NAME_APP_ID, "");
        
        // isNull is true for both a missing key and an explicit JSON null, so in either case the
        // previous environment value is kept rather than overwritten.
        if (!mainObject.isNull(FIELD_NAME_ENVIRONMENT)) {
            environment = mainObject.optString(FIELD_NAME_ENVIRONMENT);
        }
        
		setMessageId(mainObject.optLong(FIELD_NAME_MESSAGE_ID, 0));
	}

	@Override
	public void writeObject(JSONObject mainObject) throws JSONException {
        mainObject.put(FIELD_NAME_REQUEST_TYPE, requestType);
        mainObject.put(FIELD_NAME_PHONE_ID, phoneId);
        mainObject.put(FIELD_NAME_MESSAGE_ID, getMessageId());
        // With org.json, putting a null environment removes the key instead of writing a JSON
        // null.
        mainObject.put(FIELD_NAME_ENVIRONMENT, environment);
        
        // Do not send APP ID for default app.
        if (appId.equals("com.ralratia.booking") == false) {
            mainObject.put(FIELD_NAME_APP_ID, appId);
        }
        // The constant comes first, so a null environment counts as non-production and is logged
        // too, with a three-space indent.
        if (!"PROD".equals(environment)) {
            Log.i("Request", mainObject.toString(3));
        }
	}

	@Override
	public String toString() {
		return "PRequestHeader{" +
				"requestType=" + requestType +
				", phoneId=" + phoneId +
				", appId=" + appId +
				", environment=" + environment +
				", messageId=" + messageId +
				'}';
	}
}
