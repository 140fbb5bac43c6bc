/*
 * Reply listing nearby vehicles. The "locations" array is read from and written into the same
 * top-level JSON object as the header fields, rather than being nested.
 */
package com.braromex.smartMove.common.ralratia.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Returns a list of available vehicles near to a given location.
 *
 */
public class PAvailableVehiclesResponse extends PResponse
{
    private PAvailableVehicles availableVehicles = new PAvailableVehicles();

    public PAvailableVehiclesResponse()
    {
        super();
        header.setResponseType("availableVehicles");
    }

    @Override
    public void readObject( JSONObject jObj ) throws JSONException {
        header.readObject( jObj );
        // A new empty container replaces the old one before the header check, so a failed response
        // reads as zero locations.
        this.availableVehicles = new PAvailableVehicles();

        if (header.isOk())
        {
            // Passes the whole message object, so PAvailableVehicles looks up "locations" beside
            // the header keys; when the header reports success, that key must be present.
            this.availableVehicles.readObject(jObj);
        }
    }

    @Override
    public void writeObject( JSONObject jObj ) throws JSONException {
        header.writeObject( jObj );
        if (header.isOk() && this.availableVehicles != null)
        {
            this.availableVehicles.writeObject(jObj);
        }
    }

    public PAvailableVehicles getAvailableVehicles() {
        return availableVehicles;
    }

    public void setAvailableVehicles( PAvailableVehicles availableVehicles ) {
        this.availableVehicles = availableVehicles;
    }

    @Override
    public String toString() {
        return "PAvailableVehiclesResponse{" +
        "availableVehicles=" + availableVehicles +
        '}';
    }
    @Override
    protected String getMessageDataType() {
        return "availableVehicles";
    }

}
