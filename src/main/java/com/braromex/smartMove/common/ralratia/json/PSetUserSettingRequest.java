package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings fields sit flat in the same object as the request header, not under a nested key.
 */
public class PSetUserSettingRequest
extends PRequest {
	
	// Instance fields
	
	private PUserSettings settings = null;
	
	
	// Constructor
	
	public PSetUserSettingRequest() {
		header.setRequestType("setUserSettings");
	}
	
	
	// JSON methods
	
	@Override
	public void readObject(JSONObject jsonObject) throws JSONException {
		// First read super
		super.readObject(jsonObject);
		// Read the user settings
		settings = new PUserSettings();
		// Settings are always created on read, even when none of their fields are present.
		settings.readObject(jsonObject);
	}

	
	/**
	 * settings must be set before writing. Left at its default null, the write fails with
	 * NullPointerException after the header has been written.
	 */
	@Override
	public void writeObject(JSONObject jsonObject) throws JSONException {
		// Write the super class
		super.writeObject(jsonObject);
		// Write the user settings
		settings.writeObject(jsonObject);
	}
	
	
	// Getters/Setters

	public PUserSettings getSettings() {
		return settings;
	}

	
	public void setSettings(PUserSettings settings) {
		this.settings = settings;
	}

	
	// Object methods
	
	@Override
	public String toString() {
		return "PSetUserSettingRequest{" +
				"settings=" + settings +
				'}';
	}
	
	
	// Abstract methods implementation
	
	@Override
	protected String getMessageDataType() {
		return "setUserSettings";
	}

}
