/*
 * Holds the single boolean answer to a vehicle availability query and maps it to and from the JSON
 * key "available".
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result object for vehicle availability query
 */
public class PBooleanAvailability extends PItem {

    public static final String FIELD_NAME_AVAILABLE     =   "available";


    /**
     * Boxed, so it stays null until readObject or setAvailability assigns it.
     */
    private Boolean available;

    @Override
    public void readObject(JSONObject source) throws JSONException {
        // getBoolean throws JSONException when the key is absent, so the field is mandatory on
        // read.
        this.available = source.getBoolean(FIELD_NAME_AVAILABLE);
    }

    @Override
    public void writeObject(JSONObject target) throws JSONException {
        target.put(FIELD_NAME_AVAILABLE, this.available);
    }

    public Boolean getAvailable() {
        return available;
    }

    public void setAvailable(Boolean available) {
        this.available = available;
    }

    @Override
    public String toString() {
        return "PBooleanAvailability{" +
                "available=" + available +
                '}';
    }
}
