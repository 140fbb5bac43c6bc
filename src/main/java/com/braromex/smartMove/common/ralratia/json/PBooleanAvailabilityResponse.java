/*
 * Parses and writes the availability reply: the response header, then, only when the header is ok,
 * the PBooleanAvailability body in the same JSON object.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

public class PBooleanAvailabilityResponse extends PResponse {

    private PBooleanAvailability availability = new PBooleanAvailability();

    @Override
    public void readObject(JSONObject source) throws JSONException {
        this.header.readObject(source);
        // Replaced on every read, so after a failed header getAvailability returns an empty object
        // whose flag is null.
        this.availability = new PBooleanAvailability();
        if (this.header.isOk()) {
            availability.readObject(source);
        }
    }

    @Override
    public void writeObject(JSONObject target) throws JSONException {
        this.header.writeObject(target);
        // The null check lets a caller clear the body with setAvailability(null) without
        // writeObject failing.
        if (this.header.isOk() && availability != null) {
            availability.writeObject(target);
        }
    }

    public PBooleanAvailability getAvailability() {
        return availability;
    }

    public void setAvailability(PBooleanAvailability availability) {
        this.availability = availability;
    }

    @Override
    public String toString() {
        return "PBooleanAvailabilityResponse{" +
                "availability=" + availability +
                '}';
    }

    @Override
    protected String getMessageDataType() {
        return "availableVehicleBoolean";
    }
}
