/*
 * Server reply to an app settings request. After the common response header, the settings travel
 * as a nested JSON object under "settings", present only when the header reports success.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class PAppSettingsResponse extends PResponse
{
	public final static String FIELD_NAME_SETTINGS = "settings";

	private PAppSettings settings = new PAppSettings();

	public PAppSettingsResponse()
	{
		super();
		header.setResponseType("appSettings");
	}

	@Override
	public void readObject(JSONObject jObj) throws JSONException {

		super.readObject(jObj);
		// When the header is not ok or "settings" is absent, the existing settings instance is
		// left untouched, so a fresh response keeps the PAppSettings defaults.
		if (header.isOk()) {
			JSONObject cmdObj = jObj.optJSONObject(FIELD_NAME_SETTINGS);
			if (cmdObj != null) {
				settings.readObject(cmdObj);
			}
		}
	}

	@Override
	public void writeObject(JSONObject jObj) throws JSONException {
		super.writeObject(jObj);
		if (header.isOk() && settings != null) {
			JSONObject cmdObj = new JSONObject();
			settings.writeObject(cmdObj);
			jObj.put(FIELD_NAME_SETTINGS, cmdObj);
		}
	}

	@Override
	public String toString() {
		return "AppSettingsResponse ["
		+ "header=" + header
		+ ", settings=" + settings
		+ "]";
	}

	public PAppSettings getSettings() {
		return settings;
	}

	public void setSettings(PAppSettings settings) {
		this.settings = settings;
	}

	@Override
	protected String getMessageDataType() {
		return "appSettings";
	}

}
