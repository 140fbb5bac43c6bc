/*
 * Carries user settings in a request message; the RRequest base reads and writes its own fields
 * first, then PUserSettings uses the same JSON object, so the settings fields sit at the root.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class RSetUserSettingsRequest extends RRequest {
    private PUserSettings settings = null;

    @Override
    public void readObject(JSONObject value) throws JSONException {
        super.readObject(value);

        settings = new PUserSettings();
        settings.readObject(value);
    }

    @Override
    public void writeObject(JSONObject value) throws JSONException {
        super.writeObject(value);
        // Requires settings to be set, by readObject or setSettings, before writing.
        settings.writeObject(value);
    }

    public PUserSettings getSettings() {
        return settings;
    }

    public void setSettings(PUserSettings settings) {
        this.settings = settings;
    }


    @Override
    public String toString() {
        return "RSetUserSettingsRequest{" +
                "settings=" + settings +
                '}';
    }
}
