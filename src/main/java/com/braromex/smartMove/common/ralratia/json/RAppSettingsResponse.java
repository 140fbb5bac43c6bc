/*
 * Converts a response holding an appSettings object to and from JSON, after the message code and
 * error message that RResponse handles. The settings object is created with the response and
 * filled in place on read.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class RAppSettingsResponse extends RResponse
{
    private static final String KEY_APP_SETTINGS = "appSettings";

    private RAppSettings appSettings = new RAppSettings();

    public RAppSettingsResponse()
    {
        super();
    }

    /**
     * @return the appSettings
     */
    public RAppSettings getAppSettings()
    {
        return appSettings;
    }

    /**
     * @param appSettings the appSettings to set
     */
    public void setAppSettings(RAppSettings appSettings)
    {
        this.appSettings = appSettings;
    }

    @Override
    public void readObject(JSONObject jsonObject) throws JSONException
    {
        super.readObject(jsonObject);
        // Fails with JSONException when appSettings is absent or not an object, after the base
        // fields are already set.
        appSettings.readObject(jsonObject.getJSONObject(KEY_APP_SETTINGS));
    }

    @Override
    public void writeObject(JSONObject jsonObject) throws JSONException
    {
        super.writeObject(jsonObject);
        JSONObject writeObjectTo = new JSONObject();
        appSettings.writeObject(writeObjectTo);
        jsonObject.put(KEY_APP_SETTINGS, writeObjectTo);
    }
}
